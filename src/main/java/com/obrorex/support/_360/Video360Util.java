/*
 * Reads the size, duration, capture period and time zone of a 360 MP4 through one native call and
 * converts them into Java types. getThumbnailAndInfo lets native code fill a private _Video360Info
 * holder and a bitmap of the caller's size. It then maps the raw millisecond and seconds-from-GMT
 * values onto Date and TimeZone. When no start time is stored, the file's modification time and
 * the device zone stand in.
 */
package com.obrorex.support._360;

import android.graphics.Bitmap;

import com.obrorex.BasicResultCodes;

import java.io.File;
import java.util.Date;
import java.util.TimeZone;

public class Video360Util implements BasicResultCodes
{
	private static final String TAG = "V360Util";
	
	/**
	 * dtTill stays null when no end is known; timeZone is either the offset stored in the file or
	 * the device default.
	 */
	public static class
	Video360ThumbnailAndInfo
	{
		public Date  dtStart;
		public Date  dtTill;
		public TimeZone timeZone;
		public int   width;
		public int   height;
		public double duration; 
		
		public
		Bitmap    thumbnail;
	}
	
	/**
	 * Returns the negative native code on failure, before out_info is touched, otherwise 0. The
	 * bitmap is always allocated because the native call takes one, but it reaches out_info only
	 * when bNeedThumbnail is set.
	 */
	public static int
	getThumbnailAndInfo(String sourceMP4, int wThumbnail, int hThumbnail, int dewTotalPixels, Video360ThumbnailAndInfo out_info, boolean bNeedThumbnail)
	{
		int  outRes;
		
		_Video360Info pubInfo;
		
		pubInfo = new _Video360Info();
		{
			Bitmap  thumbnail;
			
			thumbnail = Bitmap.createBitmap(wThumbnail, hThumbnail, Bitmap.Config.ARGB_8888);
			
			outRes = _getThumbnailAndInfo(sourceMP4, dewTotalPixels, thumbnail, pubInfo, bNeedThumbnail);
			if ( outRes < 0 )
			{
				return outRes;
			}
		
			if ( bNeedThumbnail )
				out_info.thumbnail = thumbnail;
		}

		out_info.width      = pubInfo.width;
		out_info.height     = pubInfo.height;
		out_info.duration   = pubInfo.duration;
		
		// A zero start means the file stores no start time, so the file time and the device zone
		// stand in and no end is reported.
		if ( pubInfo.dtStart == 0 )
		{
			File    fDetail;
			fDetail = new File(sourceMP4);
			
			out_info.dtStart = new Date(fDetail.lastModified());
			
			out_info.timeZone = TimeZone.getDefault();
			out_info.dtTill = null;
		}
		else
		{
			out_info.dtStart = new Date(pubInfo.dtStart);
			
			int dir, tzHH, tzMM, totalMin;
			
			// totalMin holds seconds until the division below. For -19800 s: sign '-', 19800/60 =
			// 330 minutes, 5 h 30 min, giving "GMT-05:30".
			totalMin = pubInfo.secondsFromGMT;
			dir      = totalMin >= 0 ? 1 : 0;
			if ( dir == 0 )
				totalMin = -totalMin;
			
			totalMin = totalMin / 60;
			tzHH = totalMin / 60;
			tzMM = totalMin % 60;
			
			String tzID;
			tzID = String.format("GMT%c%02d:%02d", 
					dir == 1 ? '+' : '-', tzHH, tzMM);
			
			// TimeZone.getTimeZone accepts custom GMT+hh:mm IDs, so the file's offset is kept as a
			// fixed zone.
			out_info.timeZone = TimeZone.getTimeZone(tzID);
			
			if ( pubInfo.period == 0 )
				out_info.dtTill = null;
			else
				out_info.dtTill = new Date(pubInfo.dtStart + pubInfo.period);
		}
		return 0;
	}
	
	
	/**
	 * Written by the native _getThumbnailAndInfo and read only in getThumbnailAndInfo.
	 */
	private static class _Video360Info
	{
		int  width, height;
		double duration;
		long dtStart;      // milli-sec since epoch, zero if unknown
		long period;       // If zero, no end time
		int  secondsFromGMT;
	};
	
	public native static int
	_getThumbnailAndInfo(String sourceMP4, int totalPixels, Bitmap out_thumbnail, _Video360Info out_pubInfo, boolean bNeedThumbnail);
	
	public native static String
	getPeriodString(String mp4);
	
	public native static int
	_cutOMIVideoAndGlueEye(String outputPath, String originalPath, String eyePath, String workingFolder, double startSec, double endSec); 
}
