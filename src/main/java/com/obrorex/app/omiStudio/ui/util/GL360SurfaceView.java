/*
 * Turns touch input on a GLSurfaceView into rotation and zoom for a GL360Render, and reports each
 * confirmed single tap to registered listeners together with its position in view pixels. Taps are
 * detected before the VR check, so they work in every mode. Pinch and drag run only while VR mode
 * is off, and a pinch blocks drag rotation until the next down or up event. The renderer has to be
 * set before touches arrive or VR mode is enabled.
 */
package com.obrorex.app.omiStudio.ui.util;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.util.ArrayList;

public class GL360SurfaceView extends GLSurfaceView implements ScaleGestureDetector.OnScaleGestureListener {

    public interface GL360SurfaceViewListener {
        void onScreenSingleTap(float x, float y);
    }

    class GestureTap extends GestureDetector.SimpleOnGestureListener {
        /**
         * Waits for the double-tap timeout before firing, so double taps, consumed by onDoubleTap,
         * produce no listener call. The coordinates passed on are those of the tapped point
         * relative to this view.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            for (int i = 0;i < mListeners.size(); i++) {
                mListeners.get(i).onScreenSingleTap(e.getX(),e.getY());
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }
    }

    private GL360Render mRenderer;
    ArrayList<GL360SurfaceViewListener> mListeners = new ArrayList<>();
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    private float mPreviousX = 0;
    private float mPreviousY = 0;
    /**
     * Raised by onScaleBegin and cleared on down or up. While it is raised, drag rotation is
     * skipped and the previous point is left untouched.
     */
    private boolean isScrolling = false;
    private boolean isVREnable = false;
    private int count = 0;

    public GL360SurfaceView(Context context) {
        super(context);
        mScaleDetector = new ScaleGestureDetector(context, this);
        mGestureDetector = new GestureDetector(context, new GestureTap());
    }


    public GL360SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, this);
        mGestureDetector = new GestureDetector(context, new GestureTap());
    }

    public void registerListener(GL360SurfaceViewListener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(GL360SurfaceViewListener listener) {
        mListeners.remove(listener);
    }

    public void setRenderer(GL360Render renderer) {
        mRenderer = renderer;
        super.setRenderer(renderer);
    }

    public void setVREnable(boolean enable) {
        isVREnable = enable;

        // Entering VR mode resets the drag rotation in the renderer.
        if (isVREnable) {
            mRenderer.resetFingerRotation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        mGestureDetector.onTouchEvent(e);
        // Returning here skips pinch and drag, but tap detection has already seen the event.
        if (isVREnable) {
            return true;
        }
        mScaleDetector.onTouchEvent(e);
        float x = e.getX();
        float y = e.getY();

        switch (e.getAction()) {
        case MotionEvent.ACTION_DOWN:
            isScrolling = false;
            count = 0;
            break;

        case MotionEvent.ACTION_UP:
            isScrolling = false;
            break;

        default:
        }

        if (isScrolling) {
            return true;
        }

        // Movement is scaled by 0.1: a move of 30 px right and 10 px up gives
        // setFingerRotation(3.0, -1.0).
        if (e.getAction() == MotionEvent.ACTION_MOVE) {
            float dx = x - mPreviousX;
            float dy = y - mPreviousY;
            mRenderer.setFingerRotation(dx * 0.1f, dy
                    * 0.1f);
            requestRender();
        }

        // Recorded on down as well, so each new drag starts its deltas from where the finger
        // landed.
        mPreviousX = x;
        mPreviousY = y;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        count++;
        // Zoom is applied on every third onScale callback and the count then restarts; the count
        // is also cleared on each finger-down.
        if(count >=3){
            mRenderer.setScaleFactor(detector.getScaleFactor());
            requestRender();
            count = 0;
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        isScrolling = true;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }
}
