/*
 * Shows one camera media item as a selectable cell in the media selector grid. When the base class
 * sets the media, the cell fills in the capture time, a duration badge and video mark for videos,
 * the thumbnail, and the selection marks. Taps go to the selector to toggle selection, and long
 * presses ask it to open the viewer. The selector's selectedMediaList is the state the two share:
 * the cell reads it to decide how it looks.
 */
package com.obrorex.app.omiStudio.ui.instantSharing.pick;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ui.common.CommonResource;

import java.text.SimpleDateFormat;

public class ISSelectMediaCell extends ISCameraMediaBrowser.MediaCell {

   ISCameraMediaSelector selector;

   public ISSelectMediaCell(ISCameraMediaSelector selector) {
      super(selector.getContext());
      // The layout is inflated into this cell itself, so each findViewById call in the other
      // methods searches only this cell's own children.
      inflate(selector.getContext(), R.layout.is_pick_selector_mcell, this);
      this.selector = selector;
   }

   @Override
   protected void mediaSet() {
      boolean isVideo = media.cameraMedia.isVideo();

      TextView tvTime = (TextView) findViewById(R.id.tvTime);
      TextView tvDuration = (TextView) findViewById(R.id.tvDuration);
      ImageView ivVideoMark = (ImageView) findViewById(R.id.ivVideoMark);

      SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
      String timeString = dateFormat.format(media.cameraMedia.getTime());
      tvTime.setText(timeString);

      if (isVideo) {
         // The estimated duration in seconds is rounded to the nearest whole second before it is
         // split, so 125.6 becomes 126 and shows as 02:06.
         int intDuration = (int)(media.cameraMedia.getEstimatedDuration()+0.5);
         int minutes = intDuration / 60; int seconds = intDuration % 60;
         tvDuration.setText(String.format("%02d:%02d", minutes, seconds));
         tvDuration.setVisibility(View.VISIBLE);
         ivVideoMark.setVisibility(View.VISIBLE);
      }
      else {
         tvDuration.setVisibility(View.GONE);
         ivVideoMark.setVisibility(View.GONE);
      }

      // The thumbnail may not have loaded yet, so the current bitmap or the default image is shown
      // now, and thumbnailLoaded runs again when the bitmap arrives.
      thumbnailLoaded();
      syncSelected();  // Show whether this cell is selected
   }

   @Override
   protected void thumbnailLoaded() {
      ImageView ivThumbnail = (ImageView) findViewById(R.id.ivThumbnail);
      Bitmap thumbnail = media.cameraMedia.getThumbnail();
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

   protected void syncSelected() {
      // Membership is checked with contains, so it depends on the media object's equals. Call this
      // again after the selection list changes so the mask and icon stay in step.
      boolean selected = selector.selectedMediaList.contains(media);
      findViewById(R.id.selectedMask).setVisibility(selected ? VISIBLE : GONE);
      ImageView ivSelect = (ImageView) findViewById(R.id.ivSelect);
      ivSelect.setImageResource(selected ? R.drawable.ico_picked : R.drawable.ico_unpicked);
   }
}
