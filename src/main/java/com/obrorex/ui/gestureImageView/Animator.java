/*
 * Background thread that drives one Animation at a time on a GestureImageView. After start, run
 * sleeps until activate or play wakes it. It then calls update with the milliseconds since the
 * last frame, redraws the view, and loops on waitForDraw until it returns true before computing
 * the next frame. An interrupt ends the current animation, and finish ends the loop.
 */
package com.obrorex.ui.gestureImageView;

public class Animator extends Thread {
    private GestureImageView view;
    private boolean running = false;
    private boolean active = false;
    private Animation animation;
    private long lastTime = -1;

    public Animator(GestureImageView view, String name) {
        super(name);
        this.view = view;
    }

    @Override
    public void run() {
        this.running = true;

        while (running) {
            while (active && this.animation != null) {
                long now = System.currentTimeMillis();

                active = this.animation.update(this.view, now - lastTime);
                view.redraw();
                lastTime = now;

                while (active) {
                    try {
                        if (view.waitForDraw(32)) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        active = false;
                    }
                }
            }

            synchronized (this) {
                // The state is rechecked under the same lock that activate and finish hold while
                // notifying, so a wake-up sent before this point is not lost.
                if (running && !(active && this.animation != null)) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    public synchronized void finish() {
        this.running = false;
        this.active = false;
        this.notifyAll();
    }

    public void play(Animation animation) {
        if (active) {
            cancel();
        }

        this.animation = animation;
        activate();
    }

    public synchronized void activate() {
        // Resetting lastTime makes the first update's duration count from activation rather than
        // from an earlier frame.
        this.lastTime = System.currentTimeMillis();
        this.active = true;

        this.notifyAll();
    }

    public void cancel() {
        this.active = false;
    }

}
