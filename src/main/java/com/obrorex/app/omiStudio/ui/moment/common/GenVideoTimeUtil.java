/*
 * Estimates video generation time in minutes for each output size and learns from finished runs.
 * The learned rate is stored in SharedPreferences under a per-size key. MERGE is never estimated
 * or learned.
 */
package com.obrorex.app.omiStudio.ui.moment.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.support._360.VideoRotationFeeder;
import com.obrorex.support._360.videoGenerator.V360Generator;

public class GenVideoTimeUtil {
    public enum VIDEO_SIZE {
        SIZE_1080P,
        SIZE_1440P,
        SIZE_4K,
        SQUARE_1024,
        MERGE
    }

    /**
     * A separate key is used when both V360Generator.isIASupport() and
     * VideoRotationFeeder.isUsingEye() are true, so those runs learn their own rate.
     */
    private static String keyForSize(VIDEO_SIZE size) {
        if (V360Generator.isIASupport() && VideoRotationFeeder.isUsingEye()) {
            return size.toString() + "IA";
        } else {
            return size.toString();
        }
    }

    /**
     * The stored value is minutes of work per minute of video, with defaults of 6, 8 or 10 until a
     * rate is learned. Example: 4K with no stored value and a 90 s video gives (int)(10*90/60) + 2
     * = 17.
     */
    public static int measureGenerateTime(double videoLenSec, VIDEO_SIZE size) {
        if (size == VIDEO_SIZE.MERGE)
            return 1;
        int minutes = AppSystem.getAppContext()
                .getSharedPreferences("GenVideoTimeUtil", Context.MODE_PRIVATE)
                .getInt(keyForSize(size), -1);
        if (minutes < 0) {
            switch (size) {
                case SQUARE_1024:
                case SIZE_1080P:
                    minutes = 6;
                    break;
                case SIZE_1440P:
                    minutes = 8;
                    break;
                case SIZE_4K:
                    minutes = 10;
                    break;
            }
        }

        return (int) (minutes * videoLenSec / 60) + 1 + 1;
    }

    public static void setGenerateTime(int timeCost, double videoLenSec, VIDEO_SIZE size) {
        if (size == VIDEO_SIZE.MERGE)
            return;
        // timeCost is treated as seconds here, since it is averaged with the stored minutes times
        // 60. Example: 540 s for 60 s of video with 10 stored gives (600 + 540) / 2 = 570, and
        // 570/60 + 1 = 10 is stored.
        int minutePerMin = (int) (timeCost / videoLenSec * 60);
        SharedPreferences sp = AppSystem.getAppContext()
                .getSharedPreferences("GenVideoTimeUtil", Context.MODE_PRIVATE);
        int lastV = sp.getInt(keyForSize(size), -1);
        if (lastV > 0)
            minutePerMin = (lastV * 60 + minutePerMin) / 2;
        lastV = minutePerMin / 60 + 1;
        // commit writes synchronously, so the next estimate sees the new rate.
        sp.edit().putInt(keyForSize(size), lastV).commit();
    }
}
