/*
 * Header row for one group in the media selector. When a group is assigned, groupSet shows the
 * group's date and makes the auto-pick button hand this cell to the selector.
 */
package com.obrorex.app.omiStudio.ui.moment.common;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obrorex.app.omiStudio.R;

import java.text.SimpleDateFormat;

public class MSelectHeaderCell extends CameraMediaBrowser.HeaderCell {

    CameraMediaSelector selector;

    public MSelectHeaderCell(Context context, CameraMediaSelector selector) {
        super(context);
        inflate(context, R.layout.moment_selector_hcell, this);
        this.selector = selector;
    }

    @Override
    protected void groupSet() {
        TextView tvDate = (TextView) findViewById(R.id.tvDate);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/M/d");
        // The date comes from the first media in the group, so the group must hold at least one
        // media or get(0) throws.
        tvDate.setText(formatter.format(group.mediaList.get(0).cameraMedia.getTime()));

        Button btnAutoPick = (Button) findViewById(R.id.btnAutoPick);
        btnAutoPick.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                selector.tryAutoPick(MSelectHeaderCell.this);

            }
        });
    }
}
