/*
 * Square grid cell for the selector. It shows the media's thumbnail, its time of day, and for a
 * video, a video mark and its duration. It passes taps to selection and long presses to the viewer
 * through the owning selector. syncSelected redraws the selection mask and icon from the
 * selector's list.
 */
package com.obrorex.app.omiStudio.ui.moment.delete;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ui.common.CommonResource;

import java.text.SimpleDateFormat;

public class MDSelectMediaCell extends MDCameraMediaBrowser.MediaCell {
    MDCameraMediaSelector selector;

    public MDSelectMediaCell(MDCameraMediaSelector selector) {
        super(selector.getContext());
        inflate(selector.getContext(), R.layout.moment_delete_selector_mcell, this);
        this.selector = selector;
    }

    /**
     * Called when the cell is bound to new media; it also updates the thumbnail and selection
     * look, because a recycled cell may still show the previous media's state.
     */
    @Override
    protected void mediaSet() {
        boolean video = this.media.cameraMedia.isVideo();
        TextView tvTime = this.findViewById(R.id.tvTime);
        TextView tvDuration = this.findViewById(R.id.tvDuration);
        this.findViewById(R.id.ivVideoMark).setVisibility(video ? VISIBLE : GONE);
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
        tvTime.setText(sdfTime.format(this.media.cameraMedia.getTime()));
        tvDuration.setVisibility(video ? VISIBLE : GONE);
        if (video) {
            // The estimated duration is rounded to whole seconds; for example, 125.6 becomes 126
            // and shows as "02:06".
            int duration = (int)(media.cameraMedia.getEstimatedDuration() + 0.5);
            int min = duration / 60, sec = duration % 60;
            tvDuration.setText(String.format("%02d:%02d", min, sec));
        }
        thumbnailLoaded();
        syncSelected();
    }

    @Override
    protected void thumbnailLoaded() {
        ImageView ivThumbnail = this.findViewById(R.id.ivThumbnail);
        Bitmap thumbnail = media.cameraMedia.getThumbnail();
        // Shows a default thumbnail until the real one is available.
        ivThumbnail.setImageBitmap(thumbnail != null ? thumbnail : CommonResource.defaultThumbnail());
    }

    @Override
    protected void onClicked() {
        selector.trySwitchSelect(this);
    }

    @Override
    protected void onLongPressed() {
        selector.openViewer(media);
    }

    /**
     * Membership is checked with contains, which uses SrcMedia equality.
     */
    protected void syncSelected() {
        boolean selected = selector.selectedMediaList.contains(this.media);
        this.findViewById(R.id.selectedMask).setVisibility(selected ? VISIBLE : GONE);
        ImageView ivSelect = this.findViewById(R.id.ivSelect);
        ivSelect.setImageResource(selected ? R.drawable.ico_picked : R.drawable.ico_unpicked);
    }
}
