/*
 * Builds a panel of three privacy choices, each with a title and a description, for either
 * Facebook or YouTube. The constructor inflates the layout, finds the six text views and fills
 * them in, with index 0 holding the most restricted option and index 2 the public one.
 */
package com.obrorex.app.omiStudio.ui.play;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrorex.app.omiStudio.R;

public class SelectPrivacyView extends RelativeLayout {

    /*
     * Views
     */
    TextView tvTitle0;
    TextView tvTitle1;
    TextView tvTitle2;

    TextView tvDescription0;
    TextView tvDescription1;
    TextView tvDescription2;

    public SelectPrivacyView(Context context, ShareActivity.PRIVACY_TYPE type) {
        super(context);
        initView(type);
    }

    private void initView(ShareActivity.PRIVACY_TYPE type) {
        View rootView;

        // The layout is inflated without a parent and attached afterwards by addView, so this
        // RelativeLayout wraps the inflated root.
        rootView = inflate(getContext(), R.layout.view_select_privacy, null);

        tvTitle0 = (TextView)rootView.findViewById(R.id.tvTitle0);
        tvTitle1 = (TextView)rootView.findViewById(R.id.tvTitle1);
        tvTitle2 = (TextView)rootView.findViewById(R.id.tvTitle2);
        tvDescription0 = (TextView)rootView.findViewById(R.id.tvDescription0);
        tvDescription1 = (TextView)rootView.findViewById(R.id.tvDescription1);
        tvDescription2 = (TextView)rootView.findViewById(R.id.tvDescription2);

        // Any type other than PRIVACY_TYPE_FACEBOOK, including null, gets the YouTube labels.
        if (type == ShareActivity.PRIVACY_TYPE.PRIVACY_TYPE_FACEBOOK) {
            tvTitle0.setText(R.string.fbOnlymeTitle);
            tvTitle1.setText(R.string.fbFriendsTitle);
            tvTitle2.setText(R.string.fbPublicTitle);
            tvDescription0.setText(R.string.fbOnlymeContent);
            tvDescription1.setText(R.string.fbFriendsContent);
            tvDescription2.setText(R.string.fbPublicContent);

        } else {
            tvTitle0.setText(R.string.youtubePrivateTitle);
            tvTitle1.setText(R.string.youtubeUnlistedTitle);
            tvTitle2.setText(R.string.youtubePublicTitle);
            tvDescription0.setText(R.string.youtubePrivateContent);
            tvDescription1.setText(R.string.youtubeUnlistedContent);
            tvDescription2.setText(R.string.youtubePublicContent);

        }

        addView(rootView);
    }

}
