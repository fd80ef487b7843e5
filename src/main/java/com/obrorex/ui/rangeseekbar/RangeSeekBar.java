package com.obrorex.ui.rangeseekbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obrorex.support._360.videoGenerator._360Text;

import java.util.ArrayList;
import java.util.List;

/**
 * A time range bar in milliseconds: a strip of thumbnail images with a min thumb at the left and a
 * max thumb at the right of the selected range; the parts outside the range are dimmed. The
 * listener is told when a thumb is released. By default the selection is at least 1 s and a drag
 * cannot widen it beyond 15 s.
 */
public class RangeSeekBar extends View {

    public interface OnRangeSeekBarChangeListener {
        /**
         * isMaxThumb is true when the max thumb was moved, false for the min thumb.
         */
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, Number minValue, Number maxValue, boolean isMaxThumb);
    }

    static final int MAX_GAP_FIFTEEN_SECONDS = 15000;
    static final int NO_THUMB = 0, MIN_THUMB = 1, MAX_THUMB = 2;
    static final int FRAME_COLOR = 0xFFFF9900;
    static final int TEXT_MARK_COLOR = 0xCC3399FF;

    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final int thumbWidth;
    final int thumbImageHeight;

    int absoluteMinValue = 0, absoluteMaxValue = 1000;
    int selectedMinValue = 0, selectedMaxValue = 1000;
    int minGap = 1000;
    boolean limitMaxGapToFifteenSecond = true;
    int totalBackgroundImageCount = 0;
    final List<Bitmap> backgroundImages = new ArrayList<>();
    List<_360Text> texts = null;
    boolean selectedUiVisible = true;

    private OnRangeSeekBarChangeListener listener;
    private int pressedThumb = NO_THUMB;
    private float downX;
    private int downValue;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbWidth = PixelUtil.dpToPx(context, 12);
        thumbImageHeight = PixelUtil.dpToPx(context, 40);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the bounds and selects all of them.
     */
    public void setRangeValues(int min, int max) {
        absoluteMinValue = min;
        absoluteMaxValue = max;
        selectedMinValue = min;
        selectedMaxValue = max;
        invalidate();
    }

    public Integer getAbsoluteMinValue() {
        return absoluteMinValue;
    }

    public Integer getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    public Integer getSelectedMinValue() {
        return selectedMinValue;
    }

    public Integer getSelectedMaxValue() {
        return selectedMaxValue;
    }

    /**
     * Clamped to the bounds only, so min and max may be set in either order.
     */
    public void setSelectedMinValue(int value) {
        selectedMinValue = clamp(value, absoluteMinValue, absoluteMaxValue);
        invalidate();
    }

    public void setSelectedMaxValue(int value) {
        selectedMaxValue = clamp(value, absoluteMinValue, absoluteMaxValue);
        invalidate();
    }

    public void setLimitMaxGapToFifteenSecond(boolean limit) {
        limitMaxGapToFifteenSecond = limit;
    }

    public void setCustomMinGap(int minGap) {
        this.minGap = minGap;
    }

    /**
     * With a count above 0, each background image takes that fraction of the bar width; otherwise
     * each is a square of the thumb image height.
     */
    public void setTotalBackgroundImageCount(int count) {
        totalBackgroundImageCount = count;
    }

    public void addBackgroundImage(Bitmap bitmap) {
        backgroundImages.add(bitmap);
    }

    public void clearBackgroundImage() {
        backgroundImages.clear();
        invalidate();
    }

    /**
     * Each text's start..end (seconds) is marked under the strip.
     */
    public void setTexts(List<_360Text> texts) {
        this.texts = texts;
        invalidate();
    }

    /**
     * Hidden, the thumbs and dimming are not drawn and touches are ignored.
     */
    public void setSelectedUiVisible(boolean visible) {
        selectedUiVisible = visible;
        invalidate();
    }

    public int getThumbImageHeight() {
        return thumbImageHeight;
    }

    /**
     * The width of the strip between the two thumb areas, over which the values are spread.
     */
    public int getRangeSeekBarWidth() {
        return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbWidth);
    }

    int barLeft() {
        return getPaddingLeft() + thumbWidth;
    }

    float valueToX(int value) {
        return barLeft() + (float) (value - absoluteMinValue) / (absoluteMaxValue - absoluteMinValue) * getRangeSeekBarWidth();
    }

    int deltaXToValue(float dx) {
        return Math.round(dx / getRangeSeekBarWidth() * (absoluteMaxValue - absoluteMinValue));
    }

    static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 200 : MeasureSpec.getSize(widthMeasureSpec);
        int height = resolveSize(thumbImageHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || !selectedUiVisible) {
            return false;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // The nearer thumb is taken if the touch is within two thumb widths of it.
            float minDistance = Math.abs(event.getX() - (valueToX(selectedMinValue) - thumbWidth / 2.0f));
            float maxDistance = Math.abs(event.getX() - (valueToX(selectedMaxValue) + thumbWidth / 2.0f));
            pressedThumb = Math.min(minDistance, maxDistance) > 2 * thumbWidth ? NO_THUMB : (minDistance < maxDistance ? MIN_THUMB : MAX_THUMB);
            if (pressedThumb == NO_THUMB) {
                return false;
            }
            downX = event.getX();
            downValue = pressedThumb == MIN_THUMB ? selectedMinValue : selectedMaxValue;
            getParent().requestDisallowInterceptTouchEvent(true);
            break;

        case MotionEvent.ACTION_MOVE:
            int value = downValue + deltaXToValue(event.getX() - downX);
            if (pressedThumb == MIN_THUMB) {
                // A drag may narrow a selection that is wider than the maximum gap, never widen it.
                int low = absoluteMinValue;
                if (limitMaxGapToFifteenSecond) {
                    low = Math.max(low, Math.min(selectedMinValue, selectedMaxValue - MAX_GAP_FIFTEEN_SECONDS));
                }
                selectedMinValue = Math.max(low, Math.min(value, selectedMaxValue - minGap));
            } else {
                int high = absoluteMaxValue;
                if (limitMaxGapToFifteenSecond) {
                    high = Math.min(high, Math.max(selectedMaxValue, selectedMinValue + MAX_GAP_FIFTEEN_SECONDS));
                }
                selectedMaxValue = Math.min(high, Math.max(value, selectedMinValue + minGap));
            }
            invalidate();
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (listener != null) {
                listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue(), pressedThumb == MAX_THUMB);
            }
            pressedThumb = NO_THUMB;
            break;

        default:
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = barLeft();
        int right = left + getRangeSeekBarWidth();
        int top = getPaddingTop();
        int bottom = top + thumbImageHeight;

        // Background strip, in the order the images were added.
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        float imageWidth = totalBackgroundImageCount > 0 ? (float) (right - left) / totalBackgroundImageCount : thumbImageHeight;
        for (int i = 0; i < backgroundImages.size(); i++) {
            Bitmap image = backgroundImages.get(i);
            RectF dst = new RectF(left + i * imageWidth, top, left + (i + 1) * imageWidth, bottom);
            canvas.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()), dst, paint);
        }
        canvas.restore();

        if (texts != null) {
            paint.setColor(TEXT_MARK_COLOR);
            float markHeight = thumbImageHeight / 8.0f;
            for (_360Text text : texts) {
                canvas.drawRect(valueToX((int) (text.start * 1000)), bottom - markHeight, valueToX((int) (text.end * 1000)), bottom, paint);
            }
        }

        if (!selectedUiVisible) {
            return;
        }
        float minX = valueToX(selectedMinValue);
        float maxX = valueToX(selectedMaxValue);

        paint.setColor(Color.argb(153, 0, 0, 0));
        canvas.drawRect(left, top, minX, bottom, paint);
        canvas.drawRect(maxX, top, right, bottom, paint);

        paint.setColor(FRAME_COLOR);
        float line = thumbWidth / 4.0f;
        canvas.drawRect(minX, top, maxX, top + line, paint);
        canvas.drawRect(minX, bottom - line, maxX, bottom, paint);
        canvas.drawRoundRect(new RectF(minX - thumbWidth, top, minX, bottom), line, line, paint);
        canvas.drawRoundRect(new RectF(maxX, top, maxX + thumbWidth, bottom), line, line, paint);
    }
}
