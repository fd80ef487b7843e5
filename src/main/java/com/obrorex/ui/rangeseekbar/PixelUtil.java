/*
 * Converts density-independent pixels to whole screen pixels using the display density.
 */
package com.obrorex.ui.rangeseekbar;

import android.content.Context;

public class PixelUtil {

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
