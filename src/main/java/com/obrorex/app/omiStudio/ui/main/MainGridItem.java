/*
 * A RelativeLayout that hands its width measure spec to the parent as the height spec too, so a
 * cell's height follows the column width the grid gives it. The constructors just forward to the
 * platform ones for code and XML inflation.
 */
package com.obrorex.app.omiStudio.ui.main;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MainGridItem extends RelativeLayout {
    public MainGridItem(Context context) {
        super(context);
    }

    public MainGridItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainGridItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Use the width spec for both dimensions so the cell is square
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
