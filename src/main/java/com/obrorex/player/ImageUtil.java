/*
 * Wraps native image routines. createEndImage renders the logo and a text block to bitmaps, copies
 * their pixels into byte arrays and has native code compose them into one frame buffer. Color
 * filters work through a long handle: newColorFilter creates it, applyColorFilter and
 * setColorFilter use it, and deleteColorFilter frees it. Other natives add titles, fades, text and
 * two-image blends on raw byte buffers.
 */
package com.obrorex.player;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obrorex.app.omiStudio.ui.common.LogoManager;
import com.obrorex.util.TextUtil;

import java.nio.ByteBuffer;

public class ImageUtil {
    static String TAG = "ImageUtil";
    public native static void genTitleImage(int hasTitle, byte[] sourceData, int width, int height, byte[] titleData, int dw, int dh);

    public native static void fadeOut(int width, int height, byte[] sourceData, float fadeIn, byte[] destData);

    public native static void genEndImage(byte[] endImageData, int width, int height, byte[] logoData, int logoDataW, int logoDataH, byte[] textData, int dw, int dh);


    //创建片尾
    public static byte[] createEndImage(int width, int height) {
        // Output buffer at 4 bytes per pixel, e.g. 1920×1080 gives 8,294,400 bytes.
        byte[] finalImageData = new byte[width *4*height];

        Bitmap logoBitmap = LogoManager.getCurLogo().getThumbnail();

        // The buffer is sized to getByteCount so copyPixelsToBuffer has room for every pixel; its
        // backing array goes to native code with the bitmap's own width and height.
        ByteBuffer logoBuffer = ByteBuffer.allocate(logoBitmap.getByteCount());
        logoBitmap.copyPixelsToBuffer(logoBuffer);

        double textLineHeight = 0.019;
        double textLineSpace = 80;

        Bitmap textBitmap = TextUtil.generateTextBlock(width, height, "Directed by OMI Studio",
                textLineSpace, textLineHeight,
                0, true, Color.WHITE,
                0xFF000000, false, false,
                0xFF000000);

        ByteBuffer textBuffer = ByteBuffer.allocate(textBitmap.getByteCount());
        textBitmap.copyPixelsToBuffer(textBuffer);

        // Native code fills finalImageData in place, composing the logo and text pixels at the
        // requested output size.
        genEndImage(finalImageData, width, height, logoBuffer.array(), logoBitmap.getWidth(), logoBitmap.getHeight(), textBuffer.array(), textBitmap.getWidth(), textBitmap.getHeight());
        return finalImageData;
    }


    //颜色滤镜
    native static long newColorFilter(double hue, double saturation, double brightness);
    /**
     * nativeFilter must be a handle from newColorFilter that has not yet been passed to
     * deleteColorFilter.
     */
    native static void applyColorFilter(long nativeFilter, byte[] sourceData, int width, int height);
    native static void setColorFilter(long nativeFilter, double hue, double saturation, double brightness);
    native static void deleteColorFilter(long nativeFilter);


    native static void applyText(byte[] sourceData, int width, int height, int scrollPos, int direction, Bitmap textBitmap);

    //两张图片融合
    native static void compose(int width, int height, byte[] destData, double ratio, byte[] composeData1, byte[] composeData2);
}
