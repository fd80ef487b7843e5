/*
 * A popup for picking the playback resolution from rows for 2160, 1440, 1080 and 720. init hides
 * rows above the largest available link or the allowed maximum, and marks the current link's row
 * in the selected color. Tapping a row looks up a link of exactly that height and passes it to the
 * callback; cancel passes null. Either way the view then hides itself.
 */
package com.obrorex.app.omiStudio.ui.omiSocial;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrorex.app.omiStudio.R;
import com.obrorex.omiSocial.OmiSocialVideo;

import java.util.List;

public class SelectVideoResolutionView extends RelativeLayout {
    public interface SVROnDone {
        void onResolutionSelect(OmiSocialVideo.LinkInfo resolution);
    }

	RelativeLayout layout2160P, layout1440P, layout1080P, layout720P;
    TextView tv2160P, tv1440P, tv1080P, tv720P;
    List<OmiSocialVideo.LinkInfo> allLinkList;
    SVROnDone onDone;
    Context context;

	/**
	 * The inflated layout is added as this view's child. Each row's listener passes a fixed
	 * height, and cancel passes 0.
	 */
	SelectVideoResolutionView(Context context) {
		super(context);

        this.context = context;
		View view = inflate(getContext(), R.layout.view_select_video_resolution2, null);

        layout2160P = (RelativeLayout)view.findViewById(R.id.layout2160P);
        layout1440P = (RelativeLayout)view.findViewById(R.id.layout1440P);
        layout1080P = (RelativeLayout)view.findViewById(R.id.layout1080P);
        layout720P = (RelativeLayout)view.findViewById(R.id.layout720P);
        tv2160P = (TextView)view.findViewById(R.id.tv2160P);
        tv1440P = (TextView)view.findViewById(R.id.tv1440P);
        tv1080P = (TextView)view.findViewById(R.id.tv1080P);
        tv720P = (TextView)view.findViewById(R.id.tv720P);
		
		layout2160P.setOnClickListener(on2160PClicked);
        layout1440P.setOnClickListener(on1440PClicked);
        layout1080P.setOnClickListener(on1080PClicked);
        layout720P.setOnClickListener(on720PClicked);
		
		view.findViewById(R.id.layoutCancel).setOnClickListener(onCancelClicked);
		addView(view);
	}

    View.OnClickListener on2160PClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onResolutionClicked(2160);
        }
    };

    View.OnClickListener on1440PClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onResolutionClicked(1440);
        }
    };

    View.OnClickListener on1080PClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onResolutionClicked(1080);
        }
    };

    View.OnClickListener on720PClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onResolutionClicked(720);
        }
    };

    View.OnClickListener onCancelClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onResolutionClicked(0);
        }
    };

	/**
	 * allLinkList must be non-empty, and its last entry is taken as the largest. With a last
	 * height of 1440 and maxResolution 2160, only the 2160 row is hidden; with maxResolution 1080,
	 * the 2160 and 1440 rows are hidden. The 720 row is never hidden, and rows are only ever set
	 * to GONE, never shown again.
	 */
	void init(List<OmiSocialVideo.LinkInfo> allLinkList, OmiSocialVideo.LinkInfo currentLink, int maxResolution, SVROnDone onDone) {
        this.allLinkList = allLinkList;
        this.onDone = onDone;

        OmiSocialVideo.LinkInfo maxLinkInfo = allLinkList.get(allLinkList.size()-1);
        if (maxLinkInfo.height < 2160 || maxResolution < 2160)
            layout2160P.setVisibility(GONE);
        if (maxLinkInfo.height < 1440 || maxResolution < 1440)
            layout1440P.setVisibility(GONE);
        if (maxLinkInfo.height < 1080 || maxResolution < 1080)
            layout1080P.setVisibility(GONE);

        int silverColor = Color.parseColor("#007AFF");
        int selectedColor = Color.parseColor("#F5AA2D");
        // Every label is reset to the normal color first. Then only the row matching the current
        // link's height gets the selected color; a height outside the four marks none.
        tv2160P.setTextColor(silverColor);
        tv1440P.setTextColor(silverColor);
        tv1080P.setTextColor(silverColor);
        tv720P.setTextColor(silverColor);

		if (currentLink.height == 2160)
            tv2160P.setTextColor(selectedColor);
        else if (currentLink.height == 1440)
            tv1440P.setTextColor(selectedColor);
        else if (currentLink.height == 1080)
            tv1080P.setTextColor(selectedColor);
        else if (currentLink.height == 720)
            tv720P.setTextColor(selectedColor);
	}

    /**
     * Height 0 skips the search, and a height with no exact match also yields null, so the
     * callback gets null in both cases. The callback is cleared after this one call.
     */
    void onResolutionClicked(int height) {
        OmiSocialVideo.LinkInfo selected = null;
        if (height > 0) {
            for (OmiSocialVideo.LinkInfo link : allLinkList) {
                if (link.height == height) {
                    selected = link;
                    break;
                }
            }
        }

        onDone.onResolutionSelect(selected);
        onDone = null;

        this.setVisibility(GONE);
    }
}
