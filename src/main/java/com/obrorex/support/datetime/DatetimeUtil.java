/*
 * Calendar helpers that truncate a Date to its day, compare days, order dates that may be null,
 * and build a Date from calendar fields. Every calendar except the GMT branch of fromYMDHMS uses
 * the JVM default time zone, so day boundaries follow the local zone.
 */
package com.obrorex.support.datetime;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DatetimeUtil {
	public static Date cutToDate(Date d) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(d);
		int year = gc.get(Calendar.YEAR);
		int month = gc.get(Calendar.MONTH);
		int day = gc.get(Calendar.DAY_OF_MONTH);
		// Rebuilding from year, month and day alone zeroes hours, minutes, seconds and
		// milliseconds, which gives local midnight.
		gc = new GregorianCalendar(year, month, day);
		return gc.getTime();
	}

	public static long cutToDate(long d) {
		return cutToDate(new Date(d)).getTime();
	}

	public static Date lastSecondOfTheDate(Date d) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(d);
		int year = gc.get(Calendar.YEAR);
		int month = gc.get(Calendar.MONTH);
		int day = gc.get(Calendar.DAY_OF_MONTH);
		gc = new GregorianCalendar(year, month, day, 23, 59, 59);
		return gc.getTime();
	}

	public static boolean isSameDay(Date d1, Date d2) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(d1);
		int year0 = gc.get(Calendar.YEAR);
		int month0 = gc.get(Calendar.MONTH);
		int day0 = gc.get(Calendar.DAY_OF_MONTH);
		gc.setTime(d2);
		int year1 = gc.get(Calendar.YEAR);
		int month1 = gc.get(Calendar.MONTH);
		int day1 = gc.get(Calendar.DAY_OF_MONTH);
		return year0 == year1 && month0 == month1 && day0 == day1;
	}

	/**
	 * Null is treated as later than any date: before(d, null) is true for non-null d, and
	 * before(null, anything) is false.
	 */
	public static boolean before(Date d0, Date d1) {
		if( d0 != null ) {
			if( d1 == null ) {
				return true;
			} else {
				return d0.before(d1);
			}
		}
		
		return false;
	}
	
	/**
	 * Same ordering as before: after(null, d) is true for non-null d, and after(null, null) is
	 * false.
	 */
	public static boolean after(Date d0, Date d1) {
		if( d0 != null ) {
			if( d1 == null ) {
				return false;
			} else {
				return d0.after(d1);
			}
		} else {
			return d1 != null;
		}
	}
	
	/**
	 * @param useLocalZone true: local timezone, false: GMT+0
	 */
	public static Date fromYMDHMS(int year, int month, int day, int hour, int minute, int second,
			boolean useLocalZone) {
		if (year < 1970 || month < 1 || month > 12 || day < 1 || day > 31) {
			return null;
		}
		if (useLocalZone) {
			// The month parameter is 1-based, so month 3 becomes Calendar index 2, which is March.
			return new GregorianCalendar(year, month - 1, day, hour, minute, second).getTime();
		}
		GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
		calendar.set(year, month - 1, day, hour, minute, second);
		return calendar.getTime();
	}
}
