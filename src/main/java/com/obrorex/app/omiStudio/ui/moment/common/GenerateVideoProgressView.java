/*
 * A progress panel with three text lines: the estimated time left, download progress shown as
 * item, total and percent, and a generate-or-transfer line. The format of that last line is picked
 * by set4CutAndGlue, set4Square or set4Cloud. Methods that take a float expect a fraction from 0
 * to 1, and lines that finish or fail turn grey.
 */
package com.obrorex.app.omiStudio.ui.moment.common;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrorex.app.omiStudio.R;

public class GenerateVideoProgressView extends RelativeLayout {
    TextView tvGenVideoTimeLeft;
    TextView tvDownloadProgress;
    TextView tvGenerateProgress;
    /**
     * These flags choose the failure message; is4Cloud is only recorded.
     */
    boolean is4CutAndGlue = false;
    boolean is4Square = false;
    boolean is4Cloud = false;
    int curIdx;
    int total;
    int estimateTime;
    /**
     * Format for the third line, filled with a single integer percent.
     */
    String fmtTrasnProgress;

    public GenerateVideoProgressView(Context context, int total, int estimateTime) {
        super(context);
        this.total = total;
        this.estimateTime = estimateTime;
        // Must be set before initView, which formats it.
        this.fmtTrasnProgress = getResources().getString(R.string.generateVideoTransProgress);
        initView();
    }

    /**
     * Switches the third line's format and resets it to 0 percent.
     */
    public void set4CutAndGlue() {
        is4CutAndGlue = true;
        fmtTrasnProgress = getResources().getString(R.string.savingProgress);
        tvGenerateProgress.setText(String.format(fmtTrasnProgress, 0));
    }

    public void set4Square() {
        is4Square = true;
        fmtTrasnProgress = getResources().getString(R.string.generateSVideoTransProgress);
        tvGenerateProgress.setText(String.format(fmtTrasnProgress, 0));
    }

    public void set4Cloud() {
        is4Cloud = true;
        fmtTrasnProgress = getResources().getString(R.string.upload2OmiCloudProgress);
        tvGenerateProgress.setText(String.format(fmtTrasnProgress, 0));
    }

    private void initView() {
        // Inflated without a parent, then added as this layout's only child.
        View view = View.inflate(getContext(),
                R.layout.view_generate_video_progress,
                null);
        tvGenVideoTimeLeft = (TextView) view.findViewById(R.id.tvGenVideoTimeLeft);
        tvDownloadProgress = (TextView) view.findViewById(R.id.tvDownloadProgress);
        tvGenerateProgress = (TextView) view.findViewById(R.id.tvGenerateProgress);

        Resources res = getResources();
        tvGenVideoTimeLeft.setText(String.format(res.getString(R.string.generateVideoTimeLeft), estimateTime));
        // Download starts at item 1 of total with 0 percent.
        tvDownloadProgress.setText(String.format(res.getString(R.string.generateVideoDownloadProgress), 1, total, 0));
        tvGenerateProgress.setText(String.format(fmtTrasnProgress, 0));

        addView(view);
    }

    /**
     * The fraction is truncated to a whole percent, so 0.456 shows 45.
     */
    public void updateDownloadProgress(int idx, float percent) {
        this.curIdx = idx;
        tvDownloadProgress.setText(String.format(getResources().getString(R.string.generateVideoDownloadProgress),
                this.curIdx,
                total,
                (int) (percent * 100)));
    }

    /**
     * Overload for a single download, always shown as 1 of 1.
     */
    public void updateDownloadProgress(float percent) {
        tvDownloadProgress.setText(String.format(getResources().getString(R.string.generateVideoDownloadProgress),
                1,
                1,
                (int) (percent * 100)));
    }

    public void updateDownloadProgressComplete() {
        tvDownloadProgress.setText(String.format(getResources().getString(R.string.generateVideoDownloadProgress),
                total, total,
                100));
        // Grey text marks the line as finished.
        tvDownloadProgress.setTextColor(0xFFCECECE);
    }

    public void updateCloudUoloadProgress(float percent) {
        tvGenerateProgress.setText(String.format(fmtTrasnProgress,
                (int) (percent * 100)));
    }

    public void updateCloudUoloadProgressCompleted() {
        tvGenerateProgress.setText(String.format(fmtTrasnProgress, 100));
        tvGenerateProgress.setTextColor(0xFFCECECE);
    }

    /**
     * percent is already a whole number here; idx is only stored.
     */
    public void updateGenVideoProgress(int idx, int percent) {
        this.curIdx = idx;
        tvGenerateProgress.setText(String.format(fmtTrasnProgress, percent));
    }

    public void updateGenVideoProgressComplete() {
        tvGenerateProgress.setText(String.format(fmtTrasnProgress, 100));
        tvGenerateProgress.setTextColor(0xFFCECECE);
    }

    /**
     * Cut-and-glue is checked before square, and cloud mode uses the general failure message.
     */
    public void updateGenVideoFailed() {
        if (is4CutAndGlue)
            tvGenerateProgress.setText(getResources().getString(R.string.cutAndGlueFailed));
        else if (is4Square)
            tvGenerateProgress.setText(getResources().getString(R.string.generateSVideoTransFailed));
        else
            tvGenerateProgress.setText(getResources().getString(R.string.generateVideoTransFailed));
        tvGenerateProgress.setTextColor(0xFFCECECE);
    }
}
