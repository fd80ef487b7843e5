/*
 * Checks that the splash screen hands off to the home screen and that the home grid shows six
 * cells. runSplash and screen are reused by other tests.
 */
package com.obrorex.app.omiStudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.obrorex.app.omiStudio.ui.main.MainActivity;
import com.obrorex.app.omiStudio.ui.main.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


/** The start: StartActivity's splash to MainActivity's home grid of six cells. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Runs StartActivity with storage granted until it starts its next activity, and returns that intent. */
    static Intent runSplash() throws InterruptedException {
        // Granted before the splash is built, so it finds storage access already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = null;
        // Polls up to 100 rounds: each sleeps 50 ms of real time and then advances the main looper
        // by 100 ms. Returns null if nothing starts.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            next = shadowOf(start).getNextStartedActivity();
        }
        return next;
    }

    static String screen(View v) {
        StringBuilder sb = new StringBuilder();
        dump(v, "", sb);
        return sb.toString();
    }

    private static void dump(View v, String indent, StringBuilder sb) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        sb.append(indent).append(v.getClass().getSimpleName());
        // Views without an id have a non-positive id and get no name.
        if (v.getId() > 0) sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
        // Only non-empty text is quoted after the view's name.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(" \"").append(((TextView) v).getText()).append('"');
        sb.append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ", sb);
    }

    @Test
    public void startShowsHomeGridWithSixCells() throws Exception {
        Intent next = runSplash();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        ShadowLooper.idleMainLooper();
        Activity a = main.get();
        GridView grid = a.findViewById(R.id.gridview);
        // An adapter count of 6 and a child count of 6 together show that every cell was laid out,
        // not just backed by data.
        assertEquals(6, grid.getAdapter().getCount());
        assertEquals(6, grid.getChildCount());
        String shown = screen(a.getWindow().getDecorView());
        System.out.println("Screen of " + a.getClass().getSimpleName() + ":\n" + shown);
        assertTrue(shown.contains("#gridview"));
    }
}
