/*
 * A RelativeLayout that shows video-generation progress: a remaining-time line fixed at
 * construction and a transition-percentage line that callers rewrite as frames advance, then mark
 * finished or failed. The constructor reads the percentage format before inflating, and every
 * later update reuses that format on the same text view.
 */
package com.obrorex.app.omiStudio.ui.play;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrorex.app.omiStudio.R;

public class PlayGenVideoProgressView extends RelativeLayout {
    int total;
    int estimateTime;
    int curIdx;
    TextView tvGenerateProgress;
    TextView tvGenVideoTimeLeft;
    String fmtTrasnProgress;
    public PlayGenVideoProgressView(Context context, int total, int estimateTime) {
        super(context);
        this.total = total;
        this.estimateTime = estimateTime;
        // Must be set before initView runs, because initView formats the initial 0% with it.
        fmtTrasnProgress =  getResources().getString(R.string.generateVideoTransProgress);
        this.initView();

    }

    private void initView() {
        // With a null parent the root's layout attributes from XML are not applied; addView below
        // gives it this RelativeLayout's default params.
        View rootView = LayoutInflater.from(this.getContext()).inflate(R.layout.view_play_gen_video_progress, null);
        tvGenVideoTimeLeft = rootView.findViewById(R.id.tvGenVideoTimeLeft);
        tvGenerateProgress = rootView.findViewById(R.id.tvGenerateProgress);
        Resources res = this.getResources();

        // 初始化状态 视频生成剩余时长
        tvGenVideoTimeLeft.setText(String.format(res.getString(R.string.generateVideoTimeLeft), estimateTime));
        // 初始化状态 视频转场进度
        tvGenerateProgress.setText(String.format(fmtTrasnProgress, 0));

        this.addView(rootView);
    }

    /**
     * The percent goes into the format unchanged, with no clamping, so 42 shows the template with
     * 42.
     */
    public void updateGenVideoProgress(int curFrameIdx, int percent) {
        curIdx = curFrameIdx;
        tvGenerateProgress.setText(String.format(fmtTrasnProgress, percent));
    }

    /**
     * Forces 100 whatever the last percent was, and greys the text with opaque ARGB 0xFFCECECE.
     */
    public void updateGenVideoProgressComplete() {
        tvGenerateProgress.setText(String.format(fmtTrasnProgress, 100));
        tvGenerateProgress.setTextColor(0xFFCECECE);
    }

    public void updateGenVideoFailed() {
        // Replaces the percentage text with the failure string, using the same grey as completion.
        tvGenerateProgress.setText(String.format(getResources().getString(R.string.generateVideoTransFailed)));
        tvGenerateProgress.setTextColor(0xFFCECECE);
    }
}
