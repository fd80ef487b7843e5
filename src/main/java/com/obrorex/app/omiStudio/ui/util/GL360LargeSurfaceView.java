/*
 * Turns touch input on a GLSurfaceView into view rotation and zoom for a GL360LargeRender, and
 * reports confirmed single taps to registered listeners. Every event goes first to a
 * GestureDetector for taps. Unless VR mode is on, it then goes to a ScaleGestureDetector and to
 * drag handling that turns finger movement into setFingerRotation calls. A pinch stops drag
 * rotation from the moment it begins until the next down or up event. setRenderer must be called
 * before touches arrive, before setVREnable(true) and before getSurfaceTexture, because each of
 * them uses the stored renderer.
 */
package com.obrorex.app.omiStudio.ui.util;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.util.ArrayList;

public class GL360LargeSurfaceView extends GLSurfaceView implements ScaleGestureDetector.OnScaleGestureListener {

    public interface GL360LargeSurfaceViewListener {
        void onScreenSingleTap();
    }

    class GestureTap extends GestureDetector.SimpleOnGestureListener {
        /**
         * Runs only after the double-tap timeout passes with no second tap, so a double tap, which
         * onDoubleTap swallows, never reaches the listeners.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            for (int i = 0;i < mListeners.size(); i++) {
                mListeners.get(i).onScreenSingleTap();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }
    }

    private GL360LargeRender mRenderer;
    ArrayList<GL360LargeSurfaceViewListener> mListeners = new ArrayList<>();
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    private float mPreviousX = 0;
    private float mPreviousY = 0;
    /**
     * Set when a pinch begins. While it is set, move events neither rotate the view nor update the
     * previous touch point.
     */
    private boolean isScrolling = false;
    private boolean isVREnable = false;
    /**
     * Counts onScale callbacks since the last finger-down or the last applied zoom step, for the
     * throttle in onScale.
     */
    private int count = 0;

    public GL360LargeSurfaceView(Context context) {
        super(context);
        mScaleDetector = new ScaleGestureDetector(context, this);
        mGestureDetector = new GestureDetector(context, new GestureTap());
    }


    public GL360LargeSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, this);
        mGestureDetector = new GestureDetector(context, new GestureTap());
    }

    public void registerListener(GL360LargeSurfaceViewListener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(GL360LargeSurfaceViewListener listener) {
        mListeners.remove(listener);
    }

    public void setRenderer(GL360LargeRender renderer) {
        mRenderer = renderer;
        super.setRenderer(renderer);
    }

    public void setVREnable(boolean enable) {
        isVREnable = enable;

        // Entering VR mode clears any rotation built up by dragging; leaving it makes no renderer
        // call.
        if (isVREnable) {
            mRenderer.resetFingerRotation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        mGestureDetector.onTouchEvent(e);
        if (isVREnable) {
            // In VR mode taps are still delivered, because the gesture detector already ran, but
            // pinch and drag input is ignored.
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

        // A drag of 50 px right and 20 px down between two events gives setFingerRotation(5.0,
        // 2.0), followed by one redraw request.
        if (e.getAction() == MotionEvent.ACTION_MOVE) {
            float dx = x - mPreviousX;
            float dy = y - mPreviousY;
            mRenderer.setFingerRotation(dx * 0.1f, dy
                    * 0.1f);
            requestRender();
        }

        // Stored after every event that is not skipped, including the down, so the first move is
        // measured from the touch-down point and not from the previous gesture.
        mPreviousX = x;
        mPreviousY = y;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        count++;
        // Only every fifth onScale call forwards that callback's scale factor and restarts the
        // count; the calls in between change nothing.
        if(count >=5){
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

    public SurfaceTexture getSurfaceTexture(){
        return mRenderer.createSurfaceTexture();
    }

    void stopRendering() {
        mRenderer = null;
    }
}
