/*
 * Empty AVPlayerListener implementation, so callers override only the callbacks they need.
 */
package com.obrorex.player;

public class SimpleAVPlayerListener implements AVPlayer.AVPlayerListener {
    @Override
    public void videoFrameUpdated(byte[] frameData, int width, int height) {

    }

    @Override
    public void videoPlayTimeUpdated(double seconds) {

    }

    @Override
    public void videoPlayToEnd() {

    }
}
