/*
 * Renders the header of one date group in the media browser. When a group is set, it shows the
 * capture date of the group's first media in year/month/day form, with the month and day not
 * zero-padded. The group must hold at least one media, since get(0) on an empty list throws.
 */
package com.obrorex.app.omiStudio.ui.moment;

import android.view.View;
import android.widget.TextView;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ui.moment.common.CameraMediaBrowser;

import java.text.SimpleDateFormat;

public class MomentHeaderCell extends CameraMediaBrowser.HeaderCell {
    MMainActivity momemntMainActivity;
    View viewAutoMake;

    public MomentHeaderCell(MMainActivity momemntMainActivity) {
        super(momemntMainActivity);
        inflate(momemntMainActivity, R.layout.moment_header_cell, this);
        this.momemntMainActivity = momemntMainActivity;
    }

    @Override
    protected void groupSet() {
        TextView textView = (TextView)findViewById(R.id.tvDate);
        textView.setText(new SimpleDateFormat("yyyy/M/d").format(group.mediaList.get(0).cameraMedia.getTime()));
    }
}
