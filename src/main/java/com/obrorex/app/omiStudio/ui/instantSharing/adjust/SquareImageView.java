/*
 * Image view whose measured size is forced to a square, using the smaller of the two sides the
 * normal measure produced.
 */
package com.obrorex.app.omiStudio.ui.instantSharing.adjust;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class SquareImageView extends AppCompatImageView {
    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Lets the superclass measure first, then shrinks the longer side: a 300x200 result becomes
     * 200x200, and 150x400 becomes 150x150.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        if (w > h)
            setMeasuredDimension(h, h);
        else
            setMeasuredDimension(w, w);
    }
}
