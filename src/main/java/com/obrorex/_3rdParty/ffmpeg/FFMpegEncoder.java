/*
 * Static native encoder entry points: init with an output file, feed ARGB frames, then endEncode.
 */
package com.obrorex._3rdParty.ffmpeg;

public class FFMpegEncoder {

    public static native void init(String outFile);

    public static native void encodeArgbData(byte[] data);

    public static native void endEncode();

}
