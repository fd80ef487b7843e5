package com.obrorex.ui.rangeseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.obrorex.app.omiStudio.ui.instantSharing.ISSrcMedia.VGEN_LENGTH_TYPE;

/**
 * The instant-sharing variant of RangeSeekBar: the selection is a window of fixed length (0 for a
 * snap photo, 5 s or 10 s) that is dragged along the clip as a whole. The selected min value is
 * the window start and the max value its end. The listener gets the window start as both values,
 * while dragging and, with isSeekBarEnd true, when the drag ends.
 */
public class ISRangeSeekBar extends RangeSeekBar {

    public interface OnISRangeSeekBarChangeListener {
        void onISRangeSeekBarValuesChanged(ISRangeSeekBar bar, Number minValue, Number maxValue, boolean isSeekBarEnd);
    }

    private OnISRangeSeekBarChangeListener isListener;
    private int windowLength = 5000;
    private float downX;
    private int downValue;

    public ISRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnISRangeSeekBarChangeListener(OnISRangeSeekBarChangeListener listener) {
        isListener = listener;
    }

    /**
     * Sets the window length and fits the window, keeping its start where possible.
     */
    public void setLengthType(VGEN_LENGTH_TYPE lengthType) {
        if (lengthType == VGEN_LENGTH_TYPE.VLT_SNAP_PHOTO) {
            windowLength = 0;
        } else if (lengthType == VGEN_LENGTH_TYPE.VLT_5_SEC) {
            windowLength = 5000;
        } else {
            windowLength = 10000;
        }
        moveWindowTo(selectedMinValue);
    }

    public int getISRangeSeekBarWidth() {
        return getRangeSeekBarWidth();
    }

    private void moveWindowTo(int start) {
        selectedMinValue = clamp(start, absoluteMinValue, Math.max(absoluteMinValue, absoluteMaxValue - windowLength));
        selectedMaxValue = Math.min(selectedMinValue + windowLength, absoluteMaxValue);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downX = event.getX();
            downValue = selectedMinValue;
            getParent().requestDisallowInterceptTouchEvent(true);
            break;

        case MotionEvent.ACTION_MOVE:
            moveWindowTo(downValue + deltaXToValue(event.getX() - downX));
            notifyWindow(false);
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            notifyWindow(true);
            break;

        default:
        }
        return true;
    }

    private void notifyWindow(boolean isSeekBarEnd) {
        if (isListener != null) {
            isListener.onISRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMinValue(), isSeekBarEnd);
        }
    }
}
