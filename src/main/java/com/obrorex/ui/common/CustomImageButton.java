/*
 * Image button with a transparent background that builds its pressed and focused look from XML
 * attributes. Every constructor runs init. When attributes are given, init defaults the scale type
 * and, if an image is set, wraps it in a StateListDrawable that swaps in the styleable's pressed
 * drawable. Without a pressed drawable, it instead adds a semi-transparent white background on
 * press or focus. setEnabled dims the button while it is disabled.
 */
package com.obrorex.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obrorex.app.omiStudio.R;

public class CustomImageButton extends AppCompatImageButton {

    public CustomImageButton(Context context) {
        super(context);

        init(context, null);
    }

    public CustomImageButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        init(context, attributeSet);
    }

    public CustomImageButton(Context context, AttributeSet attributeSet, int defStyleAttr)
    {
        super(context, attributeSet, defStyleAttr);

        init(context, attributeSet);
    }

    private void init(Context context, AttributeSet attributeSet) {
        setBackgroundColor(Color.TRANSPARENT);

        if (attributeSet != null) {
            // The scale type is forced to FIT_CENTER only when the layout omits android:scaleType,
            // so an explicit value is kept.
            String scaleType = attributeSet.getAttributeValue("http://schemas.android.com/apk/res/android", "scaleType");
            if (scaleType == null) {
                this.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.CustomImageButton);
            // first attribute of the styleable: drawable shown while pressed or focused
            Drawable onPress = typedArray.getDrawable(0);

            // The superclass constructor has already applied the XML image, so this is that image
            // or null. When it is null, no state drawable is built.
            Drawable _default = getDrawable();
            if (_default != null) {
                if (onPress != null) {
                    // Order matters because the first matching entry wins, so the empty state set
                    // goes last as the fallback.
                    StateListDrawable listDrawable = new StateListDrawable();
                    listDrawable.addState(new int[]{android.R.attr.state_pressed}, onPress);
                    listDrawable.addState(new int[]{android.R.attr.state_focused}, onPress);
                    listDrawable.addState(new int[]{}, _default);

                    setImageDrawable(listDrawable);
                } else {
                    StateListDrawable listDrawable = new StateListDrawable();
                    listDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.argb(153, 255, 255, 255)));
                    listDrawable.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(Color.argb(153, 255, 255, 255)));
                    listDrawable.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));

                    // This replaces the transparent background set above and leaves the image
                    // unchanged.
                    setBackground(listDrawable);
                }
            }

            typedArray.recycle();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (enabled) {
            this.setAlpha(1.0f);
        } else {
            // A disabled button is drawn at 40 percent opacity.
            this.setAlpha(0.4f);
        }

        super.setEnabled(enabled);
    }
}
