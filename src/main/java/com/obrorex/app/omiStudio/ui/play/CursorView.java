/*
 * Draws a white, anti-aliased circle outline whose radius is half the view's measured width. The
 * radius is captured once, after the first layout, by a one-shot global layout listener. shrink
 * and enlarge animate the whole view between full and one-third scale around its centre. The
 * isEnlarged flag makes each of them run only when the view is in the opposite state.
 */
package com.obrorex.app.omiStudio.ui.play;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class CursorView extends View {

    private Paint drawPaint;
    private float size;
    /**
     * Starts true because the view begins at full scale, so the first enlarge call returns at once
     * and the first shrink call animates.
     */
    boolean isEnlarged=true;

    public CursorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        drawPaint = new Paint();
        drawPaint.setColor(Color.WHITE);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setAntiAlias(true);
        setOnMeasureCallback();
    }

    public void shrink() {
        if(!isEnlarged)
            return;
        isEnlarged=false;

        // Scales from 1.0 to 0.33 about the view's centre over 500 ms. setFillAfter keeps the
        // reduced scale once the animation ends instead of snapping back.
        Animation animation = new ScaleAnimation(
                1.0f, 0.33f, // Start and end values for the X axis scaling
                1.0f, 0.33f,
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point Relative x axis
                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point Relative y axis
        animation.setDuration(500); // Duration in ms
        animation.setStartOffset(0);
        animation.setFillAfter(true);
        startAnimation(animation);
    }

    public void enlarge() {
        if(isEnlarged)
            return;
        isEnlarged=true;

        // Mirror of shrink: it grows from 0.33 back to 1.0 about the centre, and fill-after holds
        // the full scale.
        Animation animation = new ScaleAnimation(
                0.33f, 1.0f, // Start and end values for the X axis scaling
                0.33f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point Relative x axis
                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point Relative y axis
        animation.setDuration(500); // Duration in ms
        animation.setStartOffset(0);
        animation.setFillAfter(true);
        startAnimation(animation);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Centring at (size, size) with radius size makes the circle touch the left and top edges.
        // For example, width 60 gives size 30, so the circle spans 0 to 60. Until the first
        // layout, size is 0.
        canvas.drawCircle(size, size, size, drawPaint);
    }

    private void setOnMeasureCallback(){
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so size comes only from the first layout
                // pass.
                removeOnGlobalLayoutListener(this);
                // Integer division happens before the float conversion, so a width of 61 gives a
                // size of 30.
                size = getMeasuredWidth()/2;
            }
        });
    }

    private void removeOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener listener){
        ViewTreeObserver observer = getViewTreeObserver();
        observer.removeOnGlobalLayoutListener(listener);
    }
}
