/*
 * Renders one media tile in the browser: the capture time as HH:mm, a video mark and duration for
 * videos, and the thumbnail. Tapping the tile opens the media through MMainActivity.openMedia.
 */
package com.obrorex.app.omiStudio.ui.moment;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ui.common.CommonResource;
import com.obrorex.app.omiStudio.ui.moment.common.CameraMediaBrowser;

import java.text.SimpleDateFormat;

public class MomentMediaCell extends CameraMediaBrowser.MediaCell {
    MMainActivity momemntMainActivity;

    public MomentMediaCell(MMainActivity momemntMainActivity) {
        super(momemntMainActivity);

        inflate(momemntMainActivity, R.layout.moment_media_cell, this);
        this.momemntMainActivity = momemntMainActivity;
    }

    @Override
    protected void mediaSet() {
        boolean isVideo = media.cameraMedia.isVideo();

        TextView tvTime = (TextView)findViewById(R.id.tvTime);
        TextView tvDuration = (TextView)findViewById(R.id.tvDuration);
        findViewById(R.id.ivVideoMark).setVisibility(isVideo ? View.VISIBLE : View.GONE);

        tvTime.setText(new SimpleDateFormat("HH:mm").format(media.cameraMedia.getTime()));
        tvDuration.setVisibility(isVideo ? View.VISIBLE : View.GONE);
        if (isVideo) {
            // The estimated duration is rounded to whole seconds and split into minutes and
            // seconds; for example, 125.6 becomes 126 and shows as 02:06.
            int duration = (int)(media.cameraMedia.getEstimatedDuration() + 0.5);
            int mins = duration / 60;
            int secs = duration % 60;
            String durationString = String.format("%02d:%02d", mins, secs);
            tvDuration.setText(durationString);
        }

        // The thumbnail is drawn here too, so a tile that is bound again shows whatever bitmap the
        // media already holds.
        thumbnailLoaded();
    }

    @Override
    protected void thumbnailLoaded() {
        ImageView ivThumbnail = (ImageView)findViewById(R.id.ivThumbnail);
        Bitmap thumbnail = media.cameraMedia.getThumbnail();
        // While the camera has not delivered a bitmap, the shared default thumbnail is shown in
        // its place.
        if (thumbnail == null)
            thumbnail = CommonResource.defaultThumbnail();
        ivThumbnail.setImageBitmap(thumbnail);
    }

    @Override
    protected void onClicked() {
        momemntMainActivity.openMedia(media);
    }
}
