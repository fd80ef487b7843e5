package com.obrorex.app.omiStudio;

import android.content.Intent;
import android.view.View;

/** StartTest's helpers for tests in other packages. */
public class StartTestAccess {
    public static Intent runSplash() throws InterruptedException { return StartTest.runSplash(); }
    public static String screen(View v) { return StartTest.screen(v); }
}
