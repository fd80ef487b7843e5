/*
 * Holds one text label placed on a 360 image by latitude and longitude, together with its
 * rendered, positioned bitmap. regenerateTextBlock wraps lng into range, renders the text at twice
 * the view size, and has native code project it for that position. The result is halved into
 * workingTextBlock, with its center in workingX and workingY. hitTest then checks taps against
 * that box, and getTextBlock stays null until a projection produces a bitmap.
 */
package com.obrorex.support._360.videoGenerator;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obrorex.util.TextUtil;

import java.util.List;

public class _360Text {
    public _360Text(){}
    /**
     * Copies every field except textStyle; the working bitmap is shared by reference, not
     * duplicated.
     */
    public _360Text(_360Text _360Text) {
        start = _360Text.start;
        end = _360Text.end;
        lat = _360Text.lat;
        lng = _360Text.lng;
        text = _360Text.text;
        color = _360Text.color;
        shadowColor = _360Text.shadowColor;
        workingTextBlock = _360Text.workingTextBlock;
        workingX = _360Text.workingX;
        workingY = _360Text.workingY;
    }
    public double start, end, lat, lng;
    public String text;
    public int color = Color.WHITE, shadowColor = Color.BLACK;
    public enum TEXT_STYLE{
        WHITE_BACKGROUND,
        BLACK_BACKGROUND
    };
    //////////////// following are some working data
    public TEXT_STYLE textStyle = TEXT_STYLE.BLACK_BACKGROUND;
    public Bitmap workingTextBlock;
    public int workingX, workingY;
    public Bitmap getTextBlock(){
        return workingTextBlock;
    }

    // bring lng to [-180, 180]
    public void normalize(){
        // Shifts by whole turns of 360: lng -200 becomes 160, 200 becomes -160, and 540 becomes
        // -180.
        if(lng<-180)
            lng += (int)((180-lng)/360)*360;
        else if(lng > 180)
            lng -= (int)((lng+180)/360)*360;
    }

    /**
     * When the projection yields no bitmap, the previous block and position are kept. Because the
     * block is halved, the position is halved too: a projected box at x 400 with width 300 becomes
     * a 150-wide block centered at 200+75=275.
     */
    public void regenerateTextBlock(final int viewWidth, final int viewHeight){
        normalize();
        final int textWidth = viewWidth * 2;
        final int textHeight = viewHeight * 2;
        Bitmap textBitmap = TextUtil.generateTextBlock(textWidth, textHeight, text,
                80, 0.036, 0.2, false, color, Color.TRANSPARENT, true, false, shadowColor);
        DewarpedText dewarpedText = new DewarpedText();
        _360Text.dewarpImageNative(textBitmap, textWidth, textHeight, (float)lat, (float)lng, dewarpedText);
        dewarpedText.toBitmap();
        if(dewarpedText.bitmap!= null){
            Bitmap tinyBitmap = Bitmap.createScaledBitmap(dewarpedText.bitmap, dewarpedText.bitmap.getWidth()/2, dewarpedText.bitmap.getHeight()/2, false);
            workingX = dewarpedText.x/2 + tinyBitmap.getWidth()/2;
            workingY = dewarpedText.y/2 + tinyBitmap.getHeight()/2;
            workingTextBlock = tinyBitmap;
        }
    }
    public static void regenerateTextBlocks(final int viewWidth, final int viewHeight, List<_360Text> _360Texts){
        for(_360Text _360Text : _360Texts){
            _360Text.regenerateTextBlock(viewWidth, viewHeight);
        }
    }
    /**
     * Accepts points up to 10 pixels outside the block's box. A 150-wide block centered at 275
     * spans 200 to 350, so any x from 190 to 360 passes.
     */
    public boolean hitTest(int x, int y){
        final int towidth = 10;
        final int toheight = 10;

        if(null == workingTextBlock)
            return false;
        final int width = workingTextBlock.getWidth();
        final int height = workingTextBlock.getHeight();
        int startX = workingX - width/2;
        if(startX - towidth > x || startX + towidth + width < x)
            return false;
        int startY = workingY - height/2;
        if(startY - toheight > y || startY + toheight + height < y)
            return false;
        return true;
    }
    static public native void dewarpImageNative(Bitmap srcBitmap, int textWidth, int textHeight, float lat, float lng, DewarpedText dewarpedText);
    private native static void fillImageAndReleaseNative(long nativeImage, Bitmap textBitmap);

    /**
     * Receives the native projection result; nativeImgPtr stays -1 when there is no image to copy.
     */
    static public class DewarpedText{
        public DewarpedText(){}
        public int x, y;
        public int width, height;
        public long  nativeImgPtr = -1;
        public Bitmap bitmap = null;
        /**
         * Converts at most once. After the image is copied into a new ARGB_8888 bitmap the pointer
         * is reset to -1, so it is never passed to native code twice and the bitmap is kept.
         */
        public void toBitmap(){
            if(nativeImgPtr < 0)
                return;
            if(bitmap!=null)
                return;
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            fillImageAndReleaseNative(nativeImgPtr, bitmap);
            nativeImgPtr=-1;
        }
    }
}
