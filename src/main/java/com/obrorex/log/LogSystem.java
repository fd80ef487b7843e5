/*
 * Mirrors every log call to Android logcat and appends a timestamped line to a dated log file on
 * external storage. startFileLog resets the shared static state, registers a receiver for media
 * mount and removal broadcasts, and calls tryRestart. When storage is mounted, tryRestart prunes
 * old files, picks a file name, opens the file for appending and writes out the lines cached in
 * memory while no writer was open. A Timer calls cutTimeReached at hour boundaries that are
 * multiples of autoCutRule; that closes the file and starts the next numbered one, or defers the
 * cut until the file is next opened. Public log methods and most state changes hold the
 * LogSystem.class monitor.
 */
package com.obrorex.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.util.Log;

import com.obrorex.BasicResultCodes;
import com.obrorex.util.Holder;
import com.obrorex.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A system logging utility class that writes log messages both to the
 * Android logcat and to a log file.
 * <p>
 * Upper layer should make the following calls:<br>
 * [Sequence 1] As soon as the app starts or any time after it starts.<br>
 *   {@code startFileLog}.<br>
 * [Sequence 2] As soon as the app quits.<br>
 *   {@code closeFileLog}.<br>
 * While external storage is not mounted, log messages are cached into memory
 * and written to the file once the storage becomes available.
 * </p>
 */
public class LogSystem implements BasicResultCodes {

  /*
   * Native side initialization, called on every startFileLog.
   */
  private native static void initJNIBridge();

  /**
   * Auto-cutting is not allowed, meaning only one file log is all that we
   * can make use of during the whole life time that the app runs.
   */
  public final static int AUTO_CUT_NONE = 0;
  /**
   * Counts appendMsgStr calls, not characters, so a whole stack trace is one entry; beyond this
   * count a single overflow warning is appended and later lines are dropped until the buffer is
   * written to the file.
   */
  public final static int MAX_LOGS_IN_STRING_BUFFER = 200;
  /**
   * Auto-cutting occurs every length of time is passed, while
   * its value should be one of 1, 2, 4, 12, 24, that is,
   * in hours.
   */
  public final static int AUTO_CUT_BY_HOUR = 1;
  public final static int AUTO_CUT_BY_TWO_HOUR = 2;
  public final static int AUTO_CUT_BY_FOUR_HOUR = 4;
  public final static int AUTO_CUT_BY_HALF_DAY = 12;
  public final static int AUTO_CUT_BY_DAY = 24;
  
  private final static String TAG = "LogSystem";
  
  /**
   * Returned while storage is not mounted; lines keep going to the memory buffer, and the file is
   * opened when the mount broadcast reaches handleExtStorageStatusChange.
   */
  public final static int STARTED_BUT_TEMPORARAILY_UNAVAILABLE = 10000000;
  
  /**
   * Every level label is four characters, so "DBG " carries a trailing space to keep the file's
   * columns aligned.
   */
  private final static String DEBUG = "DBG ";
  private final static String ERROR = "ERR ";
  private final static String INFO = "INFO";
  private final static String VERBOSE = "VRBS";
  private final static String WARN = "WARN";
  private final static String ASSERT = "ASRT";
  
  /**
   * Set once the overflow warning has been appended, so the warning appears only once; cleared
   * after the buffer reaches the file along with a recovery note.
   */
  private static boolean isLogBufferOverflowed;
  
  /**
   * Holds time of day only, because the date is carried in the file name.
   */
  private static SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss", Locale.US);
  
  private static Context appContext;
  
  /*
   * The log file name contains this base, followed by year, month, day
   * and a sequence number of the day.
   */
  private static String filenameBase;
  
  private static File logFile;
  private static int keepDays;
  private static int autoCutRule;
  private static BroadcastReceiver extStorageStatusListener;
  
  /**
   * Non-null only while the log file is open; appendMsgStr picks the file or the memory buffer by
   * testing it.
   */
  private static OutputStreamWriter osw;
  /*
   * Messages are cached here while the log file is not open.
   */
  private static int logsInStringBuffer;
  private static StringBuffer logStringBuffer;
  
  /**
   * False means tryRestart must call syncLogInfoAndCut to choose a new file first; it is cleared
   * on start and on each cut, so reopening after a storage removal appends to the same file.
   */
  private static boolean infoSynced;
  /**
   * Once set by a failed write, create or open, log returns early and tryRestart will not open a
   * writer; only startFileLog clears it.
   */
  private static boolean withCannotRecoverError;
  
  private static boolean started;

  private static Timer timer;
  /**
   * Set when a cut time passes while no file is open; handleAutoCutRule performs the cut on the
   * next successful reopen.
   */
  private static boolean delayedCut;
  
  /**
   * 
   * @param ctxt
   * @param filenameBase should belongs to {a-z, A-Z, 0-9, ".", "-", "_"}.
   * @param keepDays
   * @param autoCutRule Uses one of
   *   {@link #AUTO_CUT_NONE},
   *   {@link #AUTO_CUT_BY_HOUR},
   *   {@link #AUTO_CUT_BY_TWO_HOUR},
   *   {@link #AUTO_CUT_BY_FOUR_HOUR},
   *   {@link #AUTO_CUT_BY_HALF_DAY},
   *   {@link #AUTO_CUT_BY_DAY}.
   * @return Returns 0 on success, 1000 if already started,
   *   {@link #STARTED_BUT_TEMPORARAILY_UNAVAILABLE} if external storage is
   *   not mounted, or a negative value on error.
   */
  public static int startFileLog(Context ctxt, String filenameBase, int keepDays, int autoCutRule) {
    // Runs before the started check, so it also runs on calls that return 1000.
    initJNIBridge();
    
    // Test and set under the class lock, so a second concurrent call sees started and returns
    // 1000.
    synchronized (LogSystem.class) {
      if (started) {
        return 1000; 
      }
      started = true;
    }
    withCannotRecoverError = false;

    infoSynced = false;
    appContext = ctxt.getApplicationContext();
    
    LogSystem.filenameBase = filenameBase;
    LogSystem.keepDays = keepDays;
    // Any other value, such as 3, becomes AUTO_CUT_NONE, so the modulus in handleAutoCutRule only
    // ever sees 1, 2, 4, 12 or 24.
    LogSystem.autoCutRule =
      autoCutRule == LogSystem.AUTO_CUT_BY_HOUR||
      autoCutRule == LogSystem.AUTO_CUT_BY_TWO_HOUR||
      autoCutRule == LogSystem.AUTO_CUT_BY_FOUR_HOUR||
      autoCutRule == LogSystem.AUTO_CUT_BY_HALF_DAY||
      autoCutRule == LogSystem.AUTO_CUT_BY_DAY? autoCutRule: LogSystem.AUTO_CUT_NONE;
    
    isLogBufferOverflowed = false;
    logsInStringBuffer = 0;
    logStringBuffer = new StringBuffer();
    // Cancels any leftover timer so that at most one cut schedule exists.
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    delayedCut = false;

    extStorageStatusListener = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        handleExtStorageStatusChange();
      }
    };
    
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
    filter.addAction(Intent.ACTION_MEDIA_REMOVED);
    // Media broadcasts carry a file: URI, and without this data scheme the filter would not match
    // them.
    filter.addDataScheme("file");

    appContext.registerReceiver(extStorageStatusListener, filter);
    
    // startFileLog's result is this value: 0, STARTED_BUT_TEMPORARAILY_UNAVAILABLE, or -3.
    return tryRestart();
  }

  public static void closeFileLog() {
    synchronized (LogSystem.class) {
    if (!started) {
      return; 
    }
    started = false;

    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    // A second closeFileLog returns early on started, so the receiver is unregistered once per
    // start.
    appContext.unregisterReceiver(extStorageStatusListener);
    extStorageStatusListener = null;

    if (osw != null) {
      try {
        osw.close();
        osw = null;
      }
      catch (IOException e) {
        Log.e(TAG, "Cannot close LogSystem file!", e);
      }
    }
    // Cached lines that never reached the file are discarded; log returns early once started is
    // false, so the null buffer is not reached through it.
    logStringBuffer = null;
    }
  }
  
  /**
   * Not synchronized itself; the public level methods call it while holding the class lock.
   * Produces lines such as "12:30:05 INFO MyTag: hello".
   */
  static void log(String level_str, String tag, String msg_str) {
    if (!started) {
      return; 
    }
    
    if (withCannotRecoverError) {
      return;
    }
    
    Date now = new Date();
    String timeStr = timeFormatter.format(now);
    String text = String.format("%s %s %s: %s\n", timeStr, level_str, tag, msg_str);
    appendMsgStr(text);
  }
  
  /**
   * Writes the message line and then the full stack trace as a second buffer entry; a null message
   * is printed as "null".
   */
  static void log(Throwable t) {
    if (!started) {
      return; 
    }
    
    if (withCannotRecoverError) {
      return;
    }
    
    String tag = "Exception";

    Date now = new Date();
    String timeStr = timeFormatter.format(now);
    String msgStr = t.getMessage();
    String text = String.format("%s %s: %s\n", timeStr, tag, msgStr == null? "null": msgStr);
    appendMsgStr(text);
    
    StringWriter swriter = new StringWriter();
    
    t.printStackTrace(new PrintWriter(swriter));
    appendMsgStr(swriter.toString());
  }
  
  /**
   * Writes straight to the file when it is open, otherwise caches the text in memory up to
   * MAX_LOGS_IN_STRING_BUFFER entries.
   */
  static void appendMsgStr(String str) {
    if (osw != null) {
      try {
        osw.write(str, 0, str.length());
      }
      catch (IndexOutOfBoundsException e) {
        /*
         * Ignore wrongly-setted range values. 
         */
      }
      catch (IOException e) {
        // A failed write stops all further file logging for this session.
        withCannotRecoverError = true;
        Log.e(TAG, "Cannot write log!", e);
      }
    }
    else if (logsInStringBuffer < MAX_LOGS_IN_STRING_BUFFER) {
      logStringBuffer.append(str);
      logsInStringBuffer++;
    }
    else if (!isLogBufferOverflowed) {
      Date now = new Date();
      String timeStr = timeFormatter.format(now);
      
      String tg = "LogSystem";
      String msg = "Log string buffer overflowed, further file logs will be dropped!";
      String text = String.format("%s %s %s: %s\n", timeStr, WARN, tg, msg);
      logStringBuffer.append(text);
      
      isLogBufferOverflowed = true;
    }
  }

  /**
   * @return the result of the matching {@link Log} call.
   */
  public static int d(String tag,String msg) {
    // Replaces null so that both the file line and the logcat call get printable text.
    if (msg == null) {
      msg = "null"; 
    }
    
    // The class lock orders this file append with tryRestart, the cut timer and other threads' log
    // calls.
    synchronized (LogSystem.class) {
      log(DEBUG, tag, msg);
      return Log.d(tag, msg);
    }
  }

  public static int d(String tag,String msg,Throwable t) {
    if (msg == null) {
      msg = "null"; 
    }
    
    synchronized (LogSystem.class) {
      log(DEBUG, tag, msg);
      log(t);
      return Log.d(tag, msg, t);
    }
  }
  
  /**
   * @return same with {@link #i}
   */
  public static int e(String tag,String msg) {
    if (msg == null) {
      msg = "null"; 
    }
    
    synchronized (LogSystem.class) {
      log(ERROR, tag, msg);
      return Log.e(tag, msg);
    }
  }

  /**
   * @return same with {@link #i}
   */
  public static int e(String tag,String msg,Throwable t) {
    if (msg == null) {
      msg = "null"; 
    }
    
    synchronized (LogSystem.class) {
      log(ERROR, tag, msg);
      log(t);
      return Log.e(tag, msg, t);
    }
  }
  
  /**
   * @return the result of the matching {@link Log} call.
   */
  public static int i(String tag,String msg) {
    if (msg == null) {
      msg = "null"; 
    }
    
    synchronized (LogSystem.class) {
      log(INFO, tag, msg);
      return Log.i(tag, msg);
    }
  }

  public static int i(String tag,String msg,Throwable t) {
    if (msg == null) {
      msg = "null"; 
    }
    
    synchronized (LogSystem.class) {
      log(INFO, tag, msg);
      log(t);
      return Log.i(tag, msg, t);
    }
  }

  /**
   * @return same with {@link #i}
   */
  public static int v(String tag,String msg) {
    if (msg == null) {
      msg = "null"; 
    }
    
    synchronized (LogSystem.class) {
      log(VERBOSE, tag, msg);
      return Log.v(tag, msg);
    }
  }

  public static int v(String tag,String msg,Throwable t) {
    if (msg == null) {
      msg = "null"; 
    }
    
    synchronized (LogSystem.class) {
      log(VERBOSE, tag, msg);
      log(t);
      return Log.v(tag, msg, t);
    }
  }
 
  public static int w(String tag,Throwable t) {
    synchronized (LogSystem.class) {
      // Only the throwable's message reaches the file, written as "null" if it has none; the stack
      // trace goes to logcat only, and a null throwable writes no file line.
      if (t != null) {
        log(WARN, tag, t.getMessage());
      }
      return Log.w(tag, t);
    }
  }
  
  /**
   * @return same with {@link #i}
   */
  public static int w(String tag,String msg) {
    if (msg == null) {
      msg = "null"; 
    }
    
    synchronized (LogSystem.class) {
      log(WARN, tag, msg);
      return Log.w(tag, msg);
    }
  }

  public static int w(String tag,String msg,Throwable t) {
    if (msg == null) {
      msg = "null"; 
    }
    
    synchronized (LogSystem.class) {
      log(WARN, tag, msg);
      log(t);
      return Log.w(tag, msg, t);
    }
  }

  public static int wtf(String tag,Throwable t) {
    synchronized (LogSystem.class) {
      // Like w(tag, t): only the message is written to the file, and a null throwable skips the
      // file line.
      if (t != null) {
        log(ASSERT, tag, t.getMessage());
      }
      return Log.wtf(tag, t);
    }
  }
  
  public static int wtf(String tag,String msg) {
    if (msg == null) {
      msg = "null"; 
    }
    
    synchronized (LogSystem.class) {
      log(ASSERT, tag, msg);
      return Log.wtf(tag, msg);
    }
  }

  public static int wtf(String tag,String msg,Throwable t) {
    if (msg == null) {
      msg = "null"; 
    }
    
    synchronized (LogSystem.class) {
      log(ASSERT, tag, msg);
      log(t);
      return Log.wtf(tag, msg, t);
    }
  }

  /*
   * Returns STARTED_BUT_TEMPORARAILY_UNAVAILABLE, 0, or -3 on an
   * unrecoverable error.
   */
  private static int tryRestart() {
    // Checked before taking the lock; while storage is unmounted, buffered lines stay in memory.
    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      return STARTED_BUT_TEMPORARAILY_UNAVAILABLE;
    }
    
    synchronized (LogSystem.class) {
      // A new file name is chosen only after a start or a cut; a reopen after a remount skips this
      // and reuses logFile.
      if (!infoSynced) {
        int ret = syncLogInfoAndCut();
        if (ret < 0) {
          return ret;
        }
      }
      
      // Skipped after an unrecoverable error, or when the writer is already open, as when the
      // mount broadcast arrives after startFileLog has already opened it.
      if (!withCannotRecoverError&&osw == null) {
        try {
          // Append mode keeps the existing content when the same file is reopened after a remount.
          osw = new OutputStreamWriter(new FileOutputStream(logFile, true));
          
          if (logsInStringBuffer > 0) {
            // The whole buffer is written in one call and then replaced, so no line is written
            // twice.
            osw.write(logStringBuffer.toString(), 0, logStringBuffer.length());
            logStringBuffer = new StringBuffer();
            logsInStringBuffer = 0;

            if (isLogBufferOverflowed) {
              Date now = new Date();
              String timeStr = timeFormatter.format(now);
              
              String tg = "LogSystem";
              String msg = "File log returns to work normally!";
              String text = String.format("%s %s %s: %s\n", timeStr, INFO, tg, msg);
              osw.write(text, 0, text.length());

              isLogBufferOverflowed = false;
            }
          }

        }
        catch (IOException e) {
          withCannotRecoverError = true;

          Log.e(TAG, "Cannot re-open log file!", e);
          return -3;
        }
      }
      // Runs after every successful pass, so a cut missed while closed is performed now and the
      // next cut is scheduled.
      handleAutoCutRule();
      
      return 0;
    }
  }

  private static void handleAutoCutRule() {
    // cutAndStartNewLog calls tryRestart again, which reaches this method with timer null and
    // schedules the next cut.
    if (delayedCut) {
      cutAndStartNewLog();
    }
    else if (autoCutRule != LogSystem.AUTO_CUT_NONE&&timer == null) {
      /*
       * Schedule the cut at the next hour boundary that is a multiple of autoCutRule.
       */
      GregorianCalendar now = new GregorianCalendar();
      int y4 = now.get(Calendar.YEAR);
      int m4 = now.get(Calendar.MONTH);
      int day = now.get(Calendar.DAY_OF_MONTH);
      int hour = now.get(Calendar.HOUR_OF_DAY);
  
      // Rounds the hour down to a multiple of the rule and adds one period. At 14:37 with rule 4,
      // 14 - 14 % 4 = 12, so the timer fires at 16:00. At 23:10 with rule 12 the base is 12:00,
      // plus 12 gives 00:00 on the next day.
      GregorianCalendar nowWithoutMinsAndSecs = new GregorianCalendar(y4, m4, day, hour - hour % autoCutRule, 0);
      nowWithoutMinsAndSecs.add(Calendar.HOUR, autoCutRule);
      
      // One-shot timer; cutTimeReached clears timer so the following tryRestart can schedule the
      // next one.
      timer = new Timer();
      timer.schedule(
      new TimerTask() {
        @Override
        public void run() {
          cutTimeReached();
        }
      },
      nowWithoutMinsAndSecs.getTime());
    }
  }
  
  /**
   * Synchronized on the class, so it never runs during a log call or a storage change.
   */
  private static synchronized void cutTimeReached() {
    timer = null;
    if (osw != null) {
      cutAndStartNewLog();
    }
    else {
      /*
       * The log file is not open, so auto-cut is processed when it is
       *   opened later.
       */
      delayedCut = true;
    }
  }
  
  private static void cutAndStartNewLog() {
    delayedCut = false;
    // Written to the old file before it is closed; if the close fails, the writer is dropped and
    // no new file is opened here.
    d(TAG, "Auto cut current log file and use new log file.");

    try {
      osw.close();
    }
    catch (IOException e) {
      Log.e(TAG, "Cannot close LogSystem file!", e);
      osw = null;
      return;
    }
    
    // Forces syncLogInfoAndCut to choose the next sequence number for today.
    infoSynced = false;
    osw = null;
    
    // If storage is unmounted, osw stays null and later lines go to the buffer.
    tryRestart();
    if (osw != null) {
      d(TAG, "New log file is started by schedule.");
    }
  }
  
  /*
   * Deletes expired log files, picks the new log file name and creates it.
   * Returns 0 or -3(with infoSynced).
   */
  private static int syncLogInfoAndCut() {
    List<String> logs = StorageUtil.getAllDataFilePaths(appContext, "Log");

    GregorianCalendar now = new GregorianCalendar();
    int y4 = now.get(Calendar.YEAR);
    int m4 = now.get(Calendar.MONTH);
    int day = now.get(Calendar.DAY_OF_MONTH);

    // Midnight today minus keepDays; with keepDays 7 on the 10th the bound is the 3rd, and files
    // dated on or before it are deleted.
    GregorianCalendar keepBound = new GregorianCalendar(y4, m4, day);
    keepBound.add(Calendar.DAY_OF_MONTH, -keepDays);

    int len = filenameBase.length();
    // Expected names are base-YYYY-MM-DD_N.log: the base, 12 characters for "-YYYY-MM-DD_", at
    // least one digit and ".log". Dashes sit at len, len+5 and len+8, and the underscore at
    // len+11.
    int min = len + 12 + 1 + 4;
    int max = 0;
    
    for (String l : logs) {
      String filename = StorageUtil.getFilename(l);
      
      // Requiring the first ".log" to sit at length - 4 makes it the suffix only.
      if (filename.indexOf(filenameBase)!= 0||filename.length() < min||
          filename.indexOf(".log")!= filename.length() - 4||
          filename.charAt(len)!= '-'||
          filename.charAt(len + 5)!= '-'||
          filename.charAt(len + 8)!= '-'||
          filename.charAt(len + 11)!= '_'){
        continue; 
      }
      
      String y4Str = filename.substring(len + 1, len + 5);
      String m4Str = filename.substring(len + 6, len + 8);
      String dStr = filename.substring(len + 9, len + 11);
      String nStr = filename.substring(len + 12, filename.length() - 4);
      
      try {
        int y4Tmp = Integer.valueOf(y4Str).intValue();
        // Calendar months are zero-based, so the file's 01 becomes 0.
        int m4Tmp = Integer.valueOf(m4Str).intValue() - 1;
        int day2 = Integer.valueOf(dStr).intValue();
        int nTmp = Integer.valueOf(nStr).intValue();
  
        GregorianCalendar dateWithoutHoursAndSnds = new GregorianCalendar(y4Tmp, m4Tmp, day2);
  
        // Today's files only raise the highest sequence number; other dates are deleted when old
        // enough, and later dates are kept.
        if (y4Tmp == y4&&m4Tmp == m4&&day2 == day){
          if (nTmp > max) {
            max = nTmp;
          }
        }
        else if (dateWithoutHoursAndSnds.compareTo(keepBound)<= 0) {
          File f = new File(l);
          f.delete();
        }
      }
      catch (NumberFormatException e) { /* skip invalid tokens */ }
    }

    // With today's _1 and _3 present, max is 3 and the new file is _4; the first file of a day is
    // _1.
    String filename = String.format(Locale.US, "%s-%04d-%02d-%02d_%d.log", filenameBase, y4, m4 + 1, day, max + 1);
    Log.i(TAG, "\"" + filename + "\" is created to log messages.");

    Holder<String> targetFilenameHolder = new Holder<String>();
    StorageUtil.getTargetDataFilePath(
      appContext, "Log", filename, 4096, targetFilenameHolder);
    logFile = new File(targetFilenameHolder.get());

    try {
      // An existing file is not an error here; it is simply opened for appending later.
      logFile.createNewFile();
      infoSynced = true;
      return 0;
    }
    catch (IOException e) {
      withCannotRecoverError = true;
      // Set even on failure so tryRestart does not retry; withCannotRecoverError then blocks the
      // open.
      infoSynced = true;
      Log.e(TAG, "Cannot create log file!", e);
      return -3;
    }
  }
  
  /**
   * Receiver callback. Mounting reopens the file. Removal closes the writer so later lines are
   * buffered, leaving infoSynced unchanged so the same file is reused.
   */
  private static synchronized void handleExtStorageStatusChange() {
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      tryRestart();
    }
    else {
      if (osw != null) {
        try {
          osw.close();
        }
        catch (IOException e) {/* ignore error */}
        osw = null;
      }
    }
  }
  
  /**
   * Pushes text held by the OutputStreamWriter to the file; closing the writer in closeFileLog or
   * a cut also does this.
   */
  public static synchronized void flush() {
    if (osw != null) {
      try {
        osw.flush();
      }
      catch (IOException e) { /* ignore error */ }
    }
  }
}
