/*
 * Grid cell for one media item in the selector. mediaSet fills the time label, the video mark, the
 * duration and the thumbnail, then reflects whether the selector's selectedMediaList holds this
 * media. Taps ask the selector to toggle this cell, and long presses open the viewer on its media.
 */
package com.obrorex.app.omiStudio.ui.moment.common;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ui.common.CommonResource;

import java.text.SimpleDateFormat;

public class MSelectMediaCell extends CameraMediaBrowser.MediaCell {

    CameraMediaSelector selector;

    public MSelectMediaCell(CameraMediaSelector selector) {
        super(selector.getContext());
        inflate(selector.getContext(), R.layout.moment_selector_mcell, this);
        this.selector = selector;
    }

    protected void mediaSet() {

        boolean isVideo = media.cameraMedia.isVideo();

        TextView tvTime = (TextView) findViewById(R.id.tvTime);
        TextView tvDuration = (TextView) findViewById(R.id.tvDuration);

        findViewById(R.id.ivVideoMark).setVisibility(isVideo ? VISIBLE: GONE);
        ImageView ivVideoMark = (ImageView) findViewById(R.id.ivVideoMark);

        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        tvTime.setText(formatter.format(media.cameraMedia.getTime()));

        if (isVideo) {

            // Adding 0.5 before the int cast rounds to whole seconds. For example, 125.6 s becomes
            // 126 and shows as 02:06. Minutes are not wrapped into hours, so 3700 s shows as
            // 61:40.
            int dur = (int) (media.cameraMedia.getEstimatedDuration() + 0.5);
            int min = dur / 60;
            int sec = dur % 60;

            tvDuration.setText(String.format("%02d:%02d", min, sec));
            tvDuration.setVisibility(VISIBLE);

            ivVideoMark.setVisibility(VISIBLE);

        } else {

            tvDuration.setVisibility(GONE);

            ivVideoMark.setVisibility(GONE);
        }

        // Thumbnail and selection state are refreshed last, after the labels, every time the media
        // is set.
        thumbnailLoaded();

        syncSelected();
    }

    protected void thumbnailLoaded() {

        ImageView ivThumbnail = (ImageView) findViewById(R.id.ivThumbnail);

        Bitmap bmThumbnail = media.cameraMedia.getThumbnail();

        // When the media has no thumbnail bitmap, the shared default thumbnail is shown instead.
        if (bmThumbnail == null) {
            bmThumbnail = CommonResource.defaultThumbnail();
        }

        ivThumbnail.setImageBitmap(bmThumbnail);
    }

    protected void onClicked() {

        selector.trySwitchSelect(this);
    }

    protected void onLongPressed() {

        selector.openViewer(media);
    }

    protected void syncSelected() {

        // Membership is decided by the list's contains check against this cell's media. The mask
        // and the picked/unpicked icon both follow that single result.
        boolean isSelected = selector.selectedMediaList.contains(media);

        findViewById(R.id.selectedMask).setVisibility(isSelected ? VISIBLE : GONE);

        ImageView ivSelect = (ImageView) findViewById(R.id.ivSelect);

        ivSelect.setImageResource(isSelected ? R.drawable.ico_picked : R.drawable.ico_unpicked);
    }
}
