package com.obrorex.ui.gestureImageView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * An ImageView whose bitmap can be dragged, flung and pinch-zoomed. The bitmap is drawn centred on
 * (getImageX, getImageY) at getScale view pixels per bitmap pixel. Scales are limited to a range
 * relative to the fit scale, the scale at which the scale type (CENTER_CROP fills the view, any
 * other type fits inside it) places the bitmap. A bitmap larger than the view always covers it; a
 * smaller one stays centred on that axis.
 */
public class GestureImageView extends ImageView {

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Semaphore drawLock = new Semaphore(0);
    private Animator animator;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    private Bitmap bitmap;
    private float x = 0, y = 0;
    private float scale = 1.0f;
    private float fitScale = 1.0f;
    private float minFitScale = 1.0f;
    private float maxFitScale = 5.0f;
    private float startingFitScale = 1.0f;

    public GestureImageView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                animator.cancel();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!scaleDetector.isInProgress()) {
                    move(-distanceX, -distanceY);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                FlingAnimation fling = new FlingAnimation();
                fling.setVelocityX(velocityX);
                fling.setVelocityY(velocityY);
                fling.setListener(new FlingAnimationListener() {
                    @Override
                    public void onMove(float moveX, float moveY) {
                        move(moveX, moveY);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
                animator.play(fling);
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newScale = Math.max(fitScale * minFitScale, Math.min(scale * detector.getScaleFactor(), fitScale * maxFitScale));
                // The point under the fingers' focus stays where it is.
                x = detector.getFocusX() - (detector.getFocusX() - x) * newScale / scale;
                y = detector.getFocusY() - (detector.getFocusY() - y) * newScale / scale;
                scale = newScale;
                clampPosition();
                redraw();
                return true;
            }
        });
    }

    /**
     * Zoom limits as multiples of the fit scale, e.g. (1, 3): from the fit scale up to three times
     * it.
     */
    public void setFitScale(float min, float max) {
        minFitScale = min;
        maxFitScale = max;
    }

    /**
     * The scale, as a multiple of the fit scale, that a new bitmap or a new view size starts at.
     */
    public void setStartingFitScale(float startingFitScale) {
        this.startingFitScale = startingFitScale;
        reset();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        reset();
    }

    public float getScale() {
        return scale;
    }

    public int getImageWidth() {
        return bitmap.getWidth();
    }

    public int getImageHeight() {
        return bitmap.getHeight();
    }

    /**
     * The bitmap's centre in view coordinates.
     */
    public float getImageX() {
        return x;
    }

    public float getImageY() {
        return y;
    }

    /**
     * Asks for a draw from any thread; waitForDraw returns once it has happened.
     */
    public void redraw() {
        postInvalidate();
    }

    /**
     * Waits up to timeout ms for the next draw. Returns false if none happened in time.
     */
    public boolean waitForDraw(long timeout) throws InterruptedException {
        return drawLock.tryAcquire(timeout, TimeUnit.MILLISECONDS);
    }

    /**
     * Centres the bitmap at the starting scale. Needs both a bitmap and a laid-out size.
     */
    private void reset() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float sx = (float) getWidth() / bitmap.getWidth();
        float sy = (float) getHeight() / bitmap.getHeight();
        fitScale = getScaleType() == ScaleType.CENTER_CROP ? Math.max(sx, sy) : Math.min(sx, sy);
        scale = fitScale * startingFitScale;
        x = getWidth() / 2.0f;
        y = getHeight() / 2.0f;
        redraw();
    }

    private void move(float dx, float dy) {
        x += dx;
        y += dy;
        clampPosition();
        redraw();
    }

    private void clampPosition() {
        float halfWidth = bitmap.getWidth() * scale / 2.0f;
        float halfHeight = bitmap.getHeight() * scale / 2.0f;
        x = halfWidth * 2 >= getWidth() ? Math.max(getWidth() - halfWidth, Math.min(x, halfWidth)) : getWidth() / 2.0f;
        y = halfHeight * 2 >= getHeight() ? Math.max(getHeight() - halfHeight, Math.min(y, halfHeight)) : getHeight() / 2.0f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        reset();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        animator = new Animator(this, "GestureImageViewAnimator");
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.finish();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            canvas.save();
            canvas.translate(x, y);
            canvas.scale(scale, scale);
            canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2.0f, -bitmap.getHeight() / 2.0f, paint);
            canvas.restore();
        }
        // At most one pending permit, so a draw long before an animation does not satisfy its
        // first wait.
        if (drawLock.availablePermits() == 0) {
            drawLock.release();
        }
    }
}
