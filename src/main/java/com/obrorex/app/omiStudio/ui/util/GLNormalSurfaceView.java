/*
 * Shows frames drawn by a GLNormalRender and reports confirmed single taps to registered
 * listeners. It has no pinch or drag handling. getSurfaceTexture asks the stored renderer for a
 * new SurfaceTexture, so setRenderer must be called first.
 */
package com.obrorex.app.omiStudio.ui.util;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.ArrayList;

public class GLNormalSurfaceView extends GLSurfaceView {

    public interface GLNormalSurfaceViewListener {
        void onScreenSingleTap();
    }

    class GestureTap extends GestureDetector.SimpleOnGestureListener {
        /**
         * Fires only after the double-tap timeout expires with no second tap. Double taps are
         * swallowed by onDoubleTap, so listeners never see them.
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

    private GLNormalRender mRenderer;
    ArrayList<GLNormalSurfaceViewListener> mListeners = new ArrayList<>();

    private GestureDetector mGestureDetector;

    public GLNormalSurfaceView(Context context) {
        super(context);
        mGestureDetector = new GestureDetector(context, new GestureTap());
    }


    public GLNormalSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureTap());
    }

    public void registerListener(GLNormalSurfaceViewListener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(GLNormalSurfaceViewListener listener) {
        mListeners.remove(listener);
    }

    public void setRenderer(GLNormalRender renderer) {
        mRenderer = renderer;
        super.setRenderer(renderer);
    }

    /**
     * Each call makes the renderer create a new texture and SurfaceTexture that replace the ones
     * it draws, and it needs the renderer's GL context current on the calling thread.
     */
    public SurfaceTexture getSurfaceTexture(){
        return mRenderer.createSurfaceTexture();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning true for every event, including the first down, keeps the rest of the gesture
        // coming to this view, which the detector needs in order to recognise taps.
        mGestureDetector.onTouchEvent(e);
        return true;
    }
}
