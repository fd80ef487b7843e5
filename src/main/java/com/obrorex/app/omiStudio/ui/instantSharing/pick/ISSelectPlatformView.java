/*
 * Shows the share targets and records the user's pick in the InstantSharingManager singleton. IG
 * and FB each have a story and a feed option, and YT has one video option. Each button writes a
 * platform into the manager, plus a share type for IG and FB. updateButtonState then reads both
 * back and highlights the matching icon and label, after resetButtonState has returned every
 * option to its idle or disabled look. canShare decides which buttons are disabled during
 * inflation and which options are drawn greyed on each refresh. The view keeps no selection of its
 * own, so the manager's values are the only record of the choice.
 */
package com.obrorex.app.omiStudio.ui.instantSharing.pick;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ResultCodes;
import com.obrorex.app.omiStudio.ui.instantSharing.InstantSharingManager;

public class ISSelectPlatformView extends RelativeLayout implements ResultCodes {
    private static final String TAG = "ISSelectPlatformView";
    ImageView ivIGStory;
    ImageView ivIGFeed;
    ImageView ivFBStory;
    ImageView ivFBFeed;
    ImageView ivYTVideo;
    TextView tvIGStory;
    TextView tvIGFeed;
    TextView tvFBStory;
    TextView tvFBFeed;
    TextView tvYTVideo;
    Button btnIGStory;
    Button btnIGFeed;
    Button btnFBStory;
    Button btnFBFeed;
    Button btnYTVideo;
    Context mContext = null;


    public ISSelectPlatformView(Context context) {
        this(context, null, 0);
        mContext = context;

    }

    public ISSelectPlatformView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mContext = context;
    }

    /**
     * Every constructor path ends here, so the layout and listeners are set up exactly once per
     * instance, whichever constructor the inflater or caller uses.
     */
    public ISSelectPlatformView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initView();
    }

    private void initView() {
        View view = inflate(getContext(), R.layout.view_instant_sharing_select_platform, this);
        // An empty click listener makes the root clickable, so taps on the panel background are
        // consumed here and do not reach views underneath.
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // This instance is used only for the canShare checks during setup; each click handler
        // calls getManager again when it runs.
        InstantSharingManager ismManager = InstantSharingManager.getManager();
        ivIGStory = (ImageView) view.findViewById(R.id.ivIGStory);
        ivIGFeed = (ImageView) view.findViewById(R.id.ivIGFeed);
        ivFBStory = (ImageView) view.findViewById(R.id.ivFBStory);
        ivFBFeed = (ImageView) view.findViewById(R.id.ivFBFeed);
        ivYTVideo = (ImageView) view.findViewById(R.id.ivYTVideo);
        tvIGStory = (TextView) view.findViewById(R.id.tvIGStory);
        tvIGFeed = (TextView) view.findViewById(R.id.tvIGFeed);
        tvFBStory = (TextView) view.findViewById(R.id.tvFBStory);
        tvFBFeed = (TextView) view.findViewById(R.id.tvFBFeed);
        tvYTVideo = (TextView) view.findViewById(R.id.tvYTVideo);

        //ig
        btnIGStory = (Button) view.findViewById(R.id.btnIGStory);
        // Picking IG story stores both the platform and the story type, then redraws every option
        // from the manager's state.
        btnIGStory.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InstantSharingManager.getManager().setSharePlatform(InstantSharingManager.ISM_PLATFORM.ISM_PLATFORM_IG);
                InstantSharingManager.getManager().setShareType(InstantSharingManager.ISM_TYPE.ISM_TYPE_STORY);
                updateButtonState();
            }
        });
        btnIGFeed = (Button) view.findViewById(R.id.btnIGFeed);
        btnIGFeed.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InstantSharingManager.getManager().setSharePlatform(InstantSharingManager.ISM_PLATFORM.ISM_PLATFORM_IG);
                InstantSharingManager.getManager().setShareType(InstantSharingManager.ISM_TYPE.ISM_TYPE_FEED);
                updateButtonState();
            }
        });

        // Disabling only blocks clicks. The greyed icons and labels come from resetButtonState,
        // which runs when updateButtonState is called, not during this setup.
        if (ismManager.canShare(InstantSharingManager.ISM_PLATFORM.ISM_PLATFORM_IG) == false){
            btnIGStory.setEnabled(false);
            btnIGFeed.setEnabled(false);
        }

        //fb
        btnFBStory = (Button) view.findViewById(R.id.btnFBStory);
        btnFBStory.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InstantSharingManager.getManager().setSharePlatform(InstantSharingManager.ISM_PLATFORM.ISM_PLATFORM_FB);
                InstantSharingManager.getManager().setShareType(InstantSharingManager.ISM_TYPE.ISM_TYPE_STORY);
                updateButtonState();
            }
        });
        btnFBFeed = (Button) view.findViewById(R.id.btnFBFeed);
        btnFBFeed.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InstantSharingManager.getManager().setSharePlatform(InstantSharingManager.ISM_PLATFORM.ISM_PLATFORM_FB);
                InstantSharingManager.getManager().setShareType(InstantSharingManager.ISM_TYPE.ISM_TYPE_FEED);
                updateButtonState();
            }
        });

        if (ismManager.canShare(InstantSharingManager.ISM_PLATFORM.ISM_PLATFORM_FB) == false){
            btnFBStory.setEnabled(false);
            btnFBFeed.setEnabled(false);
        }

        //yt
        btnYTVideo = (Button) view.findViewById(R.id.btnYTVideo);
        // The video option sets only the platform. Any share type left from an earlier IG or FB
        // pick stays in the manager, and updateButtonState ignores the type for YT.
        btnYTVideo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InstantSharingManager.getManager().setSharePlatform(InstantSharingManager.ISM_PLATFORM.ISM_PLATFORM_YT);
                updateButtonState();
            }
        });
        if (ismManager.canShare(InstantSharingManager.ISM_PLATFORM.ISM_PLATFORM_YT) == false){
            btnYTVideo.setEnabled(false);
        }
    }

    /**
     * Public so callers can refresh after changing the manager from outside this view. Example:
     * with platform FB and type FEED, every option is reset, and then only the FB feed icon and
     * label get the highlight. For IG and FB, any type other than STORY counts as feed.
     */
    public void updateButtonState(){
        InstantSharingManager.ISM_PLATFORM platform = InstantSharingManager.getManager().getSharePlatfoem();
        InstantSharingManager.ISM_TYPE ismType = InstantSharingManager.getManager().getShareType();
        // Resetting first clears the previous highlight. For example, switching from IG story to
        // FB feed leaves only FB feed lit.
        resetButtonState();

        if (platform == InstantSharingManager.ISM_PLATFORM.ISM_PLATFORM_IG) {
            if (ismType == InstantSharingManager.ISM_TYPE.ISM_TYPE_STORY) {
                ivIGStory.setImageResource(R.drawable.ico_select_story_on);
                // 0xFFFF9933 is the highlight text colour in fully opaque ARGB. The white and grey
                // used in resetButtonState follow the same format.
                tvIGStory.setTextColor(0xFFFF9933);
            }
            else {
                ivIGFeed.setImageResource(R.drawable.ico_select_feed_on);
                tvIGFeed.setTextColor(0xFFFF9933);
            }
        }
        else if (platform == InstantSharingManager.ISM_PLATFORM.ISM_PLATFORM_FB) {
            if (ismType == InstantSharingManager.ISM_TYPE.ISM_TYPE_STORY){
                ivFBStory.setImageResource(R.drawable.ico_select_story_on);
                tvFBStory.setTextColor(0xFFFF9933);
            }
            else {
                ivFBFeed.setImageResource(R.drawable.ico_select_feed_on);
                tvFBFeed.setTextColor(0xFFFF9933);
            }
        }
        else if (platform == InstantSharingManager.ISM_PLATFORM.ISM_PLATFORM_YT) {
            ivYTVideo.setImageResource(R.drawable.ico_select_video_on);
            tvYTVideo.setTextColor(0xFFFF9933);
        }
    }

    /**
     * Every option first gets the idle look: white text and off icons. Platforms the manager
     * cannot share to then get grey text and disabled icons. The order matters, because the
     * disabled look must overwrite the idle one. updateButtonState still highlights a disabled
     * platform if the manager already holds it.
     */
    private void resetButtonState(){
        ivIGStory.setImageResource(R.drawable.ico_select_story_off);
        ivIGFeed.setImageResource(R.drawable.ico_select_feed_off);
        ivFBStory.setImageResource(R.drawable.ico_select_story_off);
        ivFBFeed.setImageResource(R.drawable.ico_select_feed_off);
        ivYTVideo.setImageResource(R.drawable.ico_select_video_off);
        tvIGStory.setTextColor(0xFFFFFFFF);
        tvIGFeed.setTextColor(0xFFFFFFFF);
        tvFBStory.setTextColor(0xFFFFFFFF);
        tvFBFeed.setTextColor(0xFFFFFFFF);
        tvYTVideo.setTextColor(0xFFFFFFFF);

        InstantSharingManager ismManager = InstantSharingManager.getManager();
        if (ismManager.canShare(InstantSharingManager.ISM_PLATFORM.ISM_PLATFORM_IG) == false){
            tvIGStory.setTextColor(0xFF999999);
            tvIGFeed.setTextColor(0xFF999999);
            ivIGStory.setImageResource(R.drawable.ico_select_story_dis);
            ivIGFeed.setImageResource(R.drawable.ico_select_feed_dis);
        }
        if (ismManager.canShare(InstantSharingManager.ISM_PLATFORM.ISM_PLATFORM_FB) == false){
            tvFBStory.setTextColor(0xFF999999);
            tvFBFeed.setTextColor(0xFF999999);
            ivFBStory.setImageResource(R.drawable.ico_select_story_dis);
            ivFBFeed.setImageResource(R.drawable.ico_select_feed_dis);
        }
        if (ismManager.canShare(InstantSharingManager.ISM_PLATFORM.ISM_PLATFORM_YT) == false){
            tvYTVideo.setTextColor(0xFF999999);
            ivYTVideo.setImageResource(R.drawable.ico_select_video_dis);
        }
    }
}
