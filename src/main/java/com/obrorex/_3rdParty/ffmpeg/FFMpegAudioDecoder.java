/*
 * A Java handle to a native audio decoder. The constructor asks the native init for a long handle
 * for the input file, and each instance method passes that handle to a matching static native
 * method. Callers construct the decoder, query its stream properties, optionally seek, and read
 * frames before calling release.
 */
package com.obrorex._3rdParty.ffmpeg;

public class FFMpegAudioDecoder {

    /**
     * Opaque native handle returned by init. It is passed unchanged to every native call, and it
     * is not reset after release.
     */
    long decoder;

    public FFMpegAudioDecoder(String inputFile) {
        decoder = init(inputFile);
    }

    private static native long init(String inputFile);

    public double getDuration() {
        return getDuration(decoder);
    }

    public int getSampleRate() { return getSampleRate(decoder); }

    public int getChannels() {
        return getChannels(decoder);
    }

    public void seekTo(double timeIndexInSec) {
        seekTo(decoder, timeIndexInSec);
    }

    /**
     * The double array lets the native side hand back a timestamp alongside the returned frame
     * bytes.
     */
    public byte[] readNextAudioFrame(double[] timestamp) {
        return readNextAudioFrame(decoder, timestamp);
    }

    public void release() {
        release(decoder);
    }

    private static native void release(long decoder);

    private static native double getDuration(long decoder);

    private static native int getSampleRate(long decoder);

    private static native void seekTo(long decoder, double timeIndexInSec);

    private static native byte[] readNextAudioFrame(long decoder, double[] timestamp);

    private static native int getChannels(long decoder);
}
