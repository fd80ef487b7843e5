package com.obrorex.app.omiStudio.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Bitmaps shared by many screens, made once at start-up.
 */
public class CommonResource {
    private static Bitmap defaultThumbnail;

    public static void init(Context context) {
        // A 16:9 dark-grey placeholder, shown until the real thumbnail arrives.
        defaultThumbnail = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        defaultThumbnail.eraseColor(Color.DKGRAY);
    }

    public static Bitmap defaultThumbnail() {
        return defaultThumbnail;
    }
}
