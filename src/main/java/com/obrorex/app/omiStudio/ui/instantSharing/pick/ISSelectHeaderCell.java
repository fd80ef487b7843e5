/*
 * Header cell for a date group in the camera media selector; it shows the group's date and an
 * auto-pick button that hands this cell to the selector.
 */
package com.obrorex.app.omiStudio.ui.instantSharing.pick;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obrorex.app.omiStudio.R;

import java.text.SimpleDateFormat;

public class ISSelectHeaderCell extends ISCameraMediaBrowser.HeaderCell {

    ISCameraMediaSelector selector;

    public ISSelectHeaderCell(Context context, ISCameraMediaSelector sel) {
        super(context);
        inflate(context, R.layout.is_pick_selector_hcell, this);
        selector = sel;
    }

    /**
     * Reads the time of the first media in the base class's group, so the group must hold at least
     * one. The date prints as year, unpadded month and day separated by slashes. The click
     * listener is reattached on each call.
     */
    @Override
    protected void groupSet() {
        TextView tv = findViewById(R.id.tvDate);

        Button button = findViewById(R.id.btnAutoPick);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selector.tryAutoPick(ISSelectHeaderCell.this);
            }
        });

        tv.setText(new SimpleDateFormat("yyyy/M/d").format(group.mediaList.get(0).cameraMedia.getTime()));

    }

}
