/*
 * A Java handle to a native video decoder, built the same way as the audio decoder. Init returns a
 * long handle for a file, and each public method forwards that handle to a static native
 * counterpart. Besides frame size, pixel format, buffer size, duration and frame rate, it accepts
 * dewarp settings before frames are read. Callers seek and read frames into their own byte array,
 * then call release.
 */
package com.obrorex._3rdParty.ffmpeg;

public class FFMpegDecoder {

    long decoder;

    /**
     * Both boolean flags go straight to native init. They fix the decoder's behaviour for the
     * lifetime of this handle.
     */
    public FFMpegDecoder(String inputFile, boolean isThree60, boolean ragRotate) {
        decoder = init(inputFile, isThree60, ragRotate);
    }

    private static native long init(String inputFile, boolean isThree60, boolean ragRotate);

    private static native void setDewarpInfos(long decoder, String parms, double x_dist, double y_dist, int exit_width, int exit_height);

    /**
     * Forwards a parameter string, two distances and an output width and height to the native
     * decoder behind this handle.
     */
    public void setDewarpInfos(String s_parms, double x_dist, double y_dist, int exit_width, int exit_height) {
        setDewarpInfos(decoder, s_parms, x_dist, y_dist, exit_width, exit_height);
    }

    public int getWidth() {
        return getWidth(decoder);
    }

    private static native int getWidth(long decoder);

    public int getHeight() {
        return getHeight(decoder);
    }

    private static native int getHeight(long decoder);

    public int getPixelFormat() {
        return getPixelFormat(decoder);
    }

    private static native int getPixelFormat(long decoder);

    public int getFrameBufferSize() {
        return getFrameBufferSize(decoder);
    }

    private static native int getFrameBufferSize(long decoder);

    public double getDuration() {
        return getDuration(decoder);
    }

    private static native double getDuration(long decoder);

    public double getFrameRate() {
        return getFrameRate(decoder);
    }

    public void seekTo(double timeIndexInSec) {
        seekTo(decoder, timeIndexInSec);
    }

    /**
     * The native side writes into the caller's byte array and may report a timestamp through the
     * one-slot double array. The boolean result tells the caller whether a frame was produced.
     */
    public boolean readNextFrame(byte[] buffer, double[] timestamp) {
        return readNextFrame(decoder, buffer, timestamp);
    }

    public void release() {
        release(decoder);
    }

    private static native double getFrameRate(long decoder);

    private static native void seekTo(long decoder, double timeIndexInSec);

    private static native boolean readNextFrame(long decoder, byte[] buffer, double[] timestamp);

    private static native void release(long decoder);
}
