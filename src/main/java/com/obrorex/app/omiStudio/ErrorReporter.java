/*
 * Init installs this object as the process-wide default handler and keeps the one that was there
 * before; uncaughtException logs the exception with the thread's name, flushes the log, then
 * passes the same thread and exception to that earlier handler, if there was one.
 */
package com.obrorex.app.omiStudio;

import android.content.Context;

import com.obrorex.log.LogSystem;

/**
 * Writes uncaught exceptions to the file log before the previous handler ends the process.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "ErrorReporter";
    private Thread.UncaughtExceptionHandler previousHandler;

    public void Init(Context context) {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        LogSystem.e(TAG, "Uncaught exception in thread \"" + thread.getName() + "\"", ex);
        LogSystem.flush();
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
