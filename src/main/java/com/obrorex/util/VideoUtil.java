/*
 * Exposes a single native method that takes a video path and returns a double.
 */
package com.obrorex.util;

public class VideoUtil {

    public static native double getDuration(String videoPath);
}
