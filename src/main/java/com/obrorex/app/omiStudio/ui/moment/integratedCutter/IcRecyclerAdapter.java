/*
 * Turns a list of SrcMedia into cells showing a thumbnail, a photo or video label and a mm:ss
 * time. The constructor queues a thumbnail fetch for every item. Results come back through
 * mediaThumbnailFetched, which stores the bitmap on the matching item and tells the activity. A
 * tap on an unselected cell clears every other item's flag, selects it and reports its path and
 * position to the activity. Both bind and attach redraw the selection border from the flag.
 * releaseResource frees the thumbnail helper.
 */
package com.obrorex.app.omiStudio.ui.moment.integratedCutter;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ui.moment.SrcMedia;
import com.obrorex.support._360.MediaThumbnailUtil;

import java.util.ArrayList;
import java.util.List;

public class IcRecyclerAdapter extends RecyclerView.Adapter<IcRecyclerAdapter.ViewHolder> implements
        MediaThumbnailUtil.MediaThumbnaiListener {
    /**
     * Per-media state for one cell. thumbnail stays null until a fetch for its filePath succeeds.
     */
    public class IcRecyclerItem {
        Bitmap thumbnail;
        String filePath;
        String eyePath;
        double eyeOffsetTime;
        Boolean isVideo;
        Boolean isSelected;
    }

    private static final String TAG = "IcRecyclerAdapter";

    private ArrayList<IcRecyclerItem> icRecyclerItemList = new ArrayList<>();

    IntegratedCutterActivity icActivity;
    MediaThumbnailUtil mediaThumbnailUtil;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View cellView;
        public ImageView imageView;
        public ImageView icoVideo;
        public TextView tvType;
        public TextView tvDuration;

        /**
         * Set on each bind, so a recycled holder carries the path of the item it shows now.
         */
        String filePath;

        public ViewHolder(View v) {
            super(v);
            cellView = v;
            imageView = (ImageView) v.findViewById(R.id.imageView);
            icoVideo = (ImageView) v.findViewById(R.id.icoVideo);
            tvType = (TextView) v.findViewById(R.id.tvType);
            tvDuration = (TextView) v.findViewById(R.id.tvDuration);
        }
    }

    public IcRecyclerAdapter(IntegratedCutterActivity icActivity, List<SrcMedia> list) {
        this.icActivity = icActivity;
        // Passing itself as listener routes fetch results back to mediaThumbnailFetched and
        // mediaThumbnailFetcheFailed.
        this.mediaThumbnailUtil = new MediaThumbnailUtil(this);

        for (SrcMedia src : list) {
            IcRecyclerItem item = new IcRecyclerItem();
            item.isSelected = false;
            item.filePath = src.cameraMedia.getPreFile();
            item.eyePath = src.cameraMedia.getEyeFile();
            item.eyeOffsetTime = src.cameraMedia.getEyeFileOffsetTime();
            item.isVideo = src.cameraMedia.isVideo();
            icRecyclerItemList.add(item);
            //Thumbnail
            Log.e(TAG, "IcRecyclerAdapter: item.filePath" +item.filePath );
            // The extension is what picks video or photo, not isVideo. For example, "/x/clip.MP4"
            // gives "MP4", which matches case-insensitively and queues a video thumb at offset 0,
            // sized 80 by 80. A path with no dot yields the whole path, which takes the photo
            // branch.
            String ext = item.filePath.substring(item.filePath.lastIndexOf(".") + 1);
            if (ext.compareToIgnoreCase("mp4") == 0) {
                mediaThumbnailUtil.queueGetVideoThumb(item.filePath, 0, null, item.eyePath, item.eyeOffsetTime, 80, 80);
            } else {
                mediaThumbnailUtil.queueGetPhotoThumb(item.filePath, null, item.eyePath, 80, 80);
            }
        }
    }

    public void releaseResource() {
        if (mediaThumbnailUtil != null) {
            mediaThumbnailUtil.releaseResouse();
        }
    }

    /**
     * Clears flags only and sends no notify, so cells already on screen keep their border until
     * they are rebound or reattached.
     */
    public void unselectAllItem() {
        for (IcRecyclerItem item: icRecyclerItemList) {
            item.isSelected = false;
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public IcRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                           int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ic_recycler_cell, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(IcRecyclerAdapter.ViewHolder holder, final int position) {
        // Captured at bind time and passed to the activity when this cell is tapped.
        final int positionInAdapter = holder.getAdapterPosition();
        final IcRecyclerItem item = icRecyclerItemList.get(position);

        holder.filePath = item.filePath;
        // A null thumbnail, while still loading, clears the image so a recycled cell shows no old
        // bitmap.
        holder.imageView.setImageBitmap(item.thumbnail);

        if (item.isVideo) {
            holder.icoVideo.setVisibility(View.VISIBLE);
            String type = icActivity.getBaseContext().getString(R.string.VIDEO);
            holder.tvType.setText(type);
        } else {
            holder.icoVideo.setVisibility(View.INVISIBLE);
            String type = icActivity.getBaseContext().getString(R.string.PHOTO);
            holder.tvType.setText(type);
        }

        // Rounds seconds half up. For example, 125.6 becomes 126, which shows as "02:06". Minutes
        // are not wrapped, so 3700 shows as "61:40".
        int eyeDuration = (int)(item.eyeOffsetTime + 0.5);

        int sec = eyeDuration % 60;
        int min = eyeDuration / 60;

        String durationStr = String.format("%02d:%02d", min, sec);
        holder.tvDuration.setText(durationStr);

        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the already selected cell does nothing and does not notify the activity
                // again.
                if (item.isSelected) {
                    return;
                }
                // Keeps single selection: every flag is cleared before the tapped item is marked.
                for (IcRecyclerItem item : icRecyclerItemList) {
                    item.isSelected = false;
                }
                item.isSelected = true;
                icActivity.onRecyclerCellSelected(item.filePath, positionInAdapter);
            }
        });
        if (item.isSelected) {
            holder.imageView.setBackgroundResource(R.drawable.round_border_blue);
        } else {
            holder.imageView.setBackgroundResource(0);
        }
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        // Redraws the border on attach, since flags may have changed while the cell was off screen
        // without a notify.
        int pos = holder.getAdapterPosition();
        IcRecyclerItem item = icRecyclerItemList.get(pos);
        if (item.isSelected) {
            holder.imageView.setBackgroundResource(R.drawable.round_border_blue);
        } else {
            holder.imageView.setBackgroundResource(0);
        }
    }

    @Override
    public int getItemCount() {
        return icRecyclerItemList.size();
    }

    @Override
    public void mediaThumbnailFetched(Bitmap thumbnail, String filePath, double offsetTime, Object tag){
        // Only the first item with an equal path gets the bitmap. The activity is told even when
        // no item matched.
        for (int i = 0; i < icRecyclerItemList.size(); i++) {
            IcRecyclerItem item = icRecyclerItemList.get(i);
            if (item.filePath.compareTo(filePath) == 0) {
                item.thumbnail = thumbnail;
                break;
            }
        }
        icActivity.updateRecyclerCellThumbnail(filePath, thumbnail);
    }
    @Override
    public void mediaThumbnailFetcheFailed(int errorCode, String cameraUrl, double offsetTime, Object tag){
    }
}
