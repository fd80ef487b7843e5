/*
 * Receives a fling's per-frame displacement and a final completion call.
 */
package com.obrorex.ui.gestureImageView;

public interface FlingAnimationListener {

    public void onMove(float moveX, float moveY);

    public void onComplete();
}
