/*
 * A draggable, tappable caption overlay that sits inside a FrameLayout parent and shows either
 * black text on white or white text on black, with an orange border drawn over it. Touches go
 * first to a GestureDetector, so a confirmed single tap opens an edit dialog, while drags change
 * the FrameLayout margins inside the parent size read at construction. Dialog edits update the
 * text field, and to360Text copies that text and style into a _360Text.
 */
package com.obrorex.app.omiStudio.ui.moment.preview.textEditor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.obrorex.app.omiStudio.R;
import com.obrorex.support._360.videoGenerator._360Text;
import com.obrorex.util.StrUtil;

public class EditingTextView extends AppCompatTextView {
    Context context;
    View parentView;
    Paint borderPaint;
    /**
     * Read once in the constructor and used only to clamp drag margins, so they don't change if
     * the parent is resized later.
     */
    int parentWidth, parentHeight;
    _360Text.TEXT_STYLE textStyle;
    String text;
    GestureDetector gestureDetector;

    public EditingTextView(Context context, View parentView, String text, _360Text.TEXT_STYLE textStyle) {
        super(context);
        this.context = context;
        this.parentView = parentView;
        this.text = text;
        this.textStyle = textStyle;
        this.parentWidth = parentView.getWidth();
        this.parentHeight = parentView.getHeight();
        float density = context.getResources().getDisplayMetrics().density;

        borderPaint = new Paint();
        borderPaint.setStrokeWidth(4 * density);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.parseColor("#F5AA2D"));
        // The 8dp padding keeps the text clear of the 4dp border drawn in onDraw.
        int padding = (int) (8 * density);
        setPadding(padding, padding, padding, padding);

        setStyle(textStyle);

        gestureDetector = new GestureDetector(context, simpleOnGestureListener);
        setOnTouchListener(onTouchListener);

        // Only the parameter is reassigned, so the field keeps the caller's value: with empty
        // input the hint is shown, but to360Text still returns null.
        text = StrUtil.isValid(text) ? text : context.getString(R.string.editTextHint);
        setText(text);
    }

    void setStyle(_360Text.TEXT_STYLE textStyle) {
        this.textStyle = textStyle;
        if (textStyle == _360Text.TEXT_STYLE.WHITE_BACKGROUND) {
            setTextColor(Color.BLACK);
            setBackgroundColor(Color.WHITE);
        } else {
            setTextColor(Color.WHITE);
            setBackgroundColor(Color.BLACK);
        }
    }

    void editingText() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.editText);

        final EditText input = new EditText(context);
        input.setText(this.text);
        input.setHint(R.string.editTextHint);
        input.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setSingleLine(false);
        input.setLines(5);
        input.setMaxLines(5);
        input.addTextChangedListener(new TextWatcher() {
            final int MAX_LENGTH = 50;
            final int MAX_LINE = 4;
            private int cou = 0;
            int selectionEnd = 0;
            String oldStr;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // split drops trailing empty strings, so "a\nb\nc\nd\n" counts as 4 lines and is
                // allowed; typing "e" after it makes 5, and the text is reverted to the copy taken
                // in beforeTextChanged.
                if (s.toString().split("\n").length > MAX_LINE) {
                    input.setText(oldStr);
                    input.setSelection(input.length());
                }
                // Stores the post-change length for afterTextChanged, which runs after this
                // method.
                cou = input.length();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                oldStr = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: pasting up to 60 characters with the cursor at 60 deletes characters 50
                // to 60 and puts the cursor at 50. The setText call re-enters the watcher with
                // length 50, so no further trimming happens.
                if (cou > MAX_LENGTH) {
                    selectionEnd = input.getSelectionEnd();
                    s.delete(MAX_LENGTH, cou);
                    input.setText(s.toString());
                    if (selectionEnd > MAX_LENGTH) {
                        selectionEnd = MAX_LENGTH;
                    }
                    input.setSelection(selectionEnd);
                }
            }
        });
        input.setGravity(Gravity.LEFT | Gravity.TOP);
        builder.setView(input);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Writes the field, so an empty entry shows the hint on screen but makes to360Text
                // return null.
                text = input.getText().toString();
                setText(StrUtil.isValid(text) ? text : context.getString(R.string.editTextHint));
                invalidate();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        builder.create().show();
    }

    /**
     * Returns null for invalid text; otherwise the text colour matches setStyle and the shadow
     * takes the background colour.
     */
    _360Text to360Text() {
        if (!StrUtil.isValid(text))
            return null;
        _360Text t = new _360Text();
        t.text = text;
        t.textStyle = textStyle;
        if (textStyle == _360Text.TEXT_STYLE.WHITE_BACKGROUND) {
            t.color = Color.BLACK;
            t.shadowColor = Color.WHITE;
        } else {
            t.color = Color.WHITE;
            t.shadowColor = Color.BLACK;
        }
        return t;
    }

    GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Waiting for confirmation keeps a double tap from opening the dialog, and drags never
            // reach this callback.
            editingText();
            return true;
        }
    };

    /**
     * Touch-down position in the view's own coordinates, set on ACTION_DOWN and read on every
     * move.
     */
    int startMoveX, startMoveY;
    View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every event reaches the detector first, because this listener returns true and so
            // consumes every event itself.
            gestureDetector.onTouchEvent(event);
            int x = (int) event.getX();
            int y = (int) event.getY();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startMoveX = x;
                startMoveY = y;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {

            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // The coordinates are relative to this view, which moves by each delta, so the
                // finger's offset returns to the down point and each delta is incremental.
                // Example: down at x=20, move to 25, then dx=5, the margin grows by 5, and the
                // finger is at x=20 again.
                int dx = x - startMoveX;
                int dy = y - startMoveY;
                if (dx == 0 && dy == 0)
                    return true;
                // Move the view, keeping it inside the parent bounds
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
                int leftMargin = params.leftMargin + dx;
                if (leftMargin < 0) {
                    leftMargin = 0;
                } else if (getWidth() + leftMargin + 10 > parentWidth) {
                    leftMargin = parentWidth - getWidth() - 10;
                }
                int topMargin = params.topMargin + dy;
                if (topMargin < 0) {
                    topMargin = 0;
                } else if (getHeight() + topMargin + 10 > parentHeight) {
                    topMargin = parentHeight - getHeight() - 10;
                }
                params.leftMargin = leftMargin;
                params.topMargin = topMargin;
                setLayoutParams(params);
            }

            return true;
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after super so the border sits on top of the background and the text.
        canvas.drawRect(0, 0, getWidth(), getHeight(), borderPaint);
    }
}
