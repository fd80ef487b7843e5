/*
 * Shows one hashtag chip, made of "#"-prefixed text and a remove icon. Tapping the icon passes the
 * chip itself to its ShareTagViewListener, so the owner can decide how to remove it.
 */
package com.obrorex.app.omiStudio.ui.play;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrorex.app.omiStudio.R;

public class ShareTagView extends FrameLayout {
    private static final String TAG = "ShareTagView";

    public interface ShareTagViewListener {
        void onRemoveTagClicked(ShareTagView tag);
    }

    String tagText;
    int index;
    TextView tvTagText;
    ImageView ivRemove;
    ShareTagViewListener listener;

    View.OnClickListener onRemoveClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(listener != null) {
                listener.onRemoveTagClicked(ShareTagView.this);
            }
        }
    };

    /**
     * The text gets a "#" prefix, so "travel" is shown as "#travel". The fields are set before
     * initView, which reads tagText.
     */
    public ShareTagView(Context context, String tagText, int index, ShareTagViewListener listener) {
        super(context);

        this.tagText = "#"+tagText;
        this.index = index;
        this.listener = listener;

        initView();
    }

    /**
     * This constructor leaves tagText and listener null, so the label shows no text and remove
     * taps are ignored.
     */
    public ShareTagView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    private void initView() {
        // The layout is inflated without a parent and then added as this frame's only child.
        View view = this.inflate(getContext(), R.layout.view_share_tag, null);
        tvTagText = (TextView) view.findViewById(R.id.tvTagText);
        tvTagText.setText(tagText);
        ivRemove = (ImageView) view.findViewById(R.id.ivRemove);
        ivRemove.setOnClickListener(onRemoveClicked);
        addView(view);
    }
}
