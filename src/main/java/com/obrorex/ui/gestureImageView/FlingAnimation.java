/*
 * Animation step for a fling. Each update reports a move of velocity times elapsed seconds to the
 * listener, then multiplies both velocities by factor once per frame, whatever the frame's length.
 */
package com.obrorex.ui.gestureImageView;

public class FlingAnimation implements Animation {

    private float velocityX;
    private float velocityY;
    private FlingAnimationListener listener;
    private float factor = 0.95f;
    private float threshold = 10f;

    @Override
    public boolean update(GestureImageView view, long duration) {
        // For example, a velocityX of 1000 over a 16 ms frame moves 16 and, with the default
        // factor, leaves velocityX at 950.
        float delta = duration / 1000f;
        float moveX = velocityX * delta;
        float moveY = velocityY * delta;

        velocityX *= factor;
        velocityY *= factor;
        // The fling stops once both axes drop to 10 or below, so a fling with one axis at zero
        // continues along the other axis.
        boolean continuing = Math.abs(velocityX) > threshold || Math.abs(velocityY) > threshold;

        if (listener != null) {
            listener.onMove(moveX, moveY);
            if (!continuing) {
                // onComplete follows the last onMove in the same frame.
                listener.onComplete();
            }
        }
        return continuing;
    }

    public void setVelocityX(float velocityX) {
        this.velocityX = velocityX;
    }

    public void setVelocityY(float velocityY) {
        this.velocityY = velocityY;
    }

    public void setFactor(float factor) {
        this.factor = factor;
    }

    public void setListener(FlingAnimationListener listener) {
        this.listener = listener;
    }
}
