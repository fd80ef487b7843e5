/*
 * Renders multi-line text into a bitmap sized to the measured text. The size is capped by a share
 * of the output width and by the suggested height. The bitmap is then stretched horizontally when
 * the output width is not twice the height. generateTitleBlock fixes a title style: bold, white,
 * centred text on a transparent background.
 */
package com.obrorex.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

public class TextUtil {

    public static Bitmap generateTextBlock(int width, int suggestedHeight, String text, double blockWidth4K360, double fontSize, double lineSpacing, boolean centering, int textColor, int bkColor, boolean bold, boolean hasShadow, int shadowColor) {

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

        if(bold) {
            textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        } else {

            textPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        }

        if(centering) {

            textPaint.setTextAlign(Paint.Align.CENTER);
        } else {

            textPaint.setTextAlign(Paint.Align.LEFT);
        }

        textPaint.setColor(textColor);
        // Text size is a fraction of the suggested height, so 1440 * 0.036 gives about 51.8
        // pixels.
        textPaint.setTextSize((float)(suggestedHeight * fontSize));
        textPaint.setStrokeWidth(2f);

        if(hasShadow) {

            textPaint.setShadowLayer(2f, 0f, 0f, shadowColor);
        }

        Rect textBounds = new Rect();

        String[] lines = text.split("\n");
        int[] lineWidthArray = new int[lines.length];
        int[] lineHeightArray = new int[lines.length];

        int textWidth = -1, textHeight = 0, lineYDiff = 0;
        for(int i=0; i<lines.length; ++i) {

            String lineStr = lines[i];

            textPaint.getTextBounds(lineStr, 0, lineStr.length(), textBounds);

            // Width rounds the measured advance up. Height comes from the glyph bounds, so lines
            // without descenders come out shorter.
            lineWidthArray[i] = (int)(textPaint.measureText(lineStr) + 0.99);
            lineHeightArray[i] = textBounds.bottom - textBounds.top + 1;

            textHeight += lineHeightArray[i];

            if(i == 0) {

                // The line gap is taken from the first line only and reused between every pair of
                // lines.
                lineYDiff = (int)(lineHeightArray[0] * lineSpacing + 0.5);
            } else {

                textHeight += lineYDiff;
            }

            if(lineWidthArray[i] > textWidth) {

                textWidth = lineWidthArray[i];
            }
        }

        // blockWidth4K360 is a share of 360, so 80 on a width of 3840 caps the block at 853
        // pixels. Wider lines are clipped, not wrapped.
        int blockBaseWidth = (int)(width * blockWidth4K360 / 360);

        if(textWidth > blockBaseWidth) {

            textWidth = blockBaseWidth;
        }

        // Adds 30% of the first line's height as a bottom margin; the compound assignment
        // truncates the result to int.
        textHeight += lineHeightArray[0]*0.3;

        if(textHeight > suggestedHeight) {

            textHeight = suggestedHeight;
        }

        Bitmap textBitmap = Bitmap.createBitmap(textWidth, textHeight, Bitmap.Config.ARGB_8888);
        textBitmap.eraseColor(bkColor);

        Canvas canvas = new Canvas(textBitmap);

        int drawX = 0;
        if(centering) {

            drawX = textWidth / 2;
        }

        // Each baseline sits at the bottom of its line's measured height, and the fixed gap
        // follows it.
        for(int i=0, drawY=0; i<lines.length; ) {

            drawY += lineHeightArray[i];
            canvas.drawText(lines[i], drawX, drawY, textPaint);
            drawY += lineYDiff;

            ++i;
        }

        if(width == suggestedHeight * 2) {

            return textBitmap;
        }

        // Rescales only the width, by width / (2 * suggestedHeight). For example, width 3840 with
        // height 1440 turns 600 pixels into 800.
        return Bitmap.createScaledBitmap(textBitmap, (int)(textWidth*(double)width/(suggestedHeight*2)), textHeight, true);
    }

    public static Bitmap generateTitleBlock(int width, int suggestedTitleBlockHeight, String title) {

        return generateTextBlock(width, suggestedTitleBlockHeight, title, 80, 0.036, 0.4, true, Color.WHITE, Color.TRANSPARENT, true, false, 0);
    }
}
