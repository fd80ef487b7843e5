/*
 * One frame step of a view animation; update returns whether to continue.
 */
package com.obrorex.ui.gestureImageView;

public interface Animation {
    public boolean update(GestureImageView view, long duration);
}
