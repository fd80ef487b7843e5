package com.obrorex.app.omiStudio.ui.util;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * The live preview's surface for GL360DewarpRender: the drag and pinch handling of
 * GL360SurfaceView, without tap listeners.
 */
public class GL360DewarpSurfaceView extends GLSurfaceView implements ScaleGestureDetector.OnScaleGestureListener {

    private GL360DewarpRender mRenderer;
    private ScaleGestureDetector mScaleDetector;

    private float mPreviousX = 0;
    private float mPreviousY = 0;
    private boolean isScrolling = false;
    private int count = 0;

    public GL360DewarpSurfaceView(Context context) {
        super(context);
        mScaleDetector = new ScaleGestureDetector(context, this);
    }

    public void setRenderer(GL360DewarpRender renderer) {
        mRenderer = renderer;
        super.setRenderer(renderer);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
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

        // After a pinch has begun, moves are ignored until the next gesture.
        if (isScrolling) {
            return true;
        }

        if (e.getAction() == MotionEvent.ACTION_MOVE) {
            // 0.1 degree per pixel moved since the last handled event.
            mRenderer.setFingerRotation((x - mPreviousX) * 0.1f, (y - mPreviousY) * 0.1f);
            requestRender();
        }

        mPreviousX = x;
        mPreviousY = y;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Every third scale callback reaches the renderer.
        count++;
        if (count >= 3) {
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
