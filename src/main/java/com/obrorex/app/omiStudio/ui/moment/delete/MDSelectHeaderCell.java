/*
 * Header cell for the selector grid. When a group is bound, it shows the date of the group's first
 * media and a time label, taken from the times of its first and last media.
 */
package com.obrorex.app.omiStudio.ui.moment.delete;

import android.content.Context;
import android.widget.TextView;

import com.obrorex.app.omiStudio.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MDSelectHeaderCell extends MDCameraMediaBrowser.HeaderCell {
    MDCameraMediaSelector selector;

    public MDSelectHeaderCell(Context context, MDCameraMediaSelector selector) {
        super(context);
        inflate(context, R.layout.moment_delete_selector_hcell, this);
        this.selector = selector;
    }

    /**
     * Expects a group with at least one media. Formats use the default locale.
     */
    @Override
    protected void groupSet() {
        TextView tvDate = findViewById(R.id.tvDate);
        TextView tvPeriod = findViewById(R.id.tvPeriod);

        SimpleDateFormat dateSDF1 = new SimpleDateFormat("yyyy/M/d");
        SimpleDateFormat timeSDF = new SimpleDateFormat("HH:mm");
        Date date = this.group.mediaList.get(0).cameraMedia.getTime();
        tvDate.setText(dateSDF1.format(date));
        String t1 = timeSDF.format(date);
        int cnt = this.group.mediaList.size();
        // When the first and last times differ, the label reads the last item's time, then "~",
        // then the first item's time.
        if (cnt > 1) {
            date = this.group.mediaList.get(cnt - 1).cameraMedia.getTime();
            String t2 = timeSDF.format(date);
            if (t1.equals(t2)) {
                tvPeriod.setText(t1);
            } else {
                tvPeriod.setText(t2 + "~" + t1);
            }
        } else {
            tvPeriod.setText(t1);
        }
    }
}
