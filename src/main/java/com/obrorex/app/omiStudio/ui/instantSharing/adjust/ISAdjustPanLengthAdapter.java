/*
 * Shows each selected source media item as a thumbnail cell with a video badge and a
 * single-selection border, and reports taps to the owning activity. The constructor wraps every
 * ISSrcMedia in an item that carries its own selection flag. A click clears all flags, sets the
 * tapped item's flag and calls onRecyclerCellSelected with the media and the position captured at
 * bind time. Clicks do not notify the adapter, so borders are repainted from the flags only when a
 * cell is bound or reattached.
 */
package com.obrorex.app.omiStudio.ui.instantSharing.adjust;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ui.instantSharing.ISSrcMedia;

import java.util.ArrayList;
import java.util.List;

public class ISAdjustPanLengthAdapter extends RecyclerView.Adapter<ISAdjustPanLengthAdapter.ViewHolder>{

    private static final String TAG = "ISAdjustPanLengthAdapter";

    /**
     * Caches the inflated cell's views; isSrcMedia is set on each bind, so the holder knows which
     * media it currently shows.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View cellView;
        public ImageView imageView;
        public ImageView icoVideo;
        ISSrcMedia isSrcMedia;

        public ViewHolder(View v) {
            super(v);
            cellView = v;
            imageView = v.findViewById(R.id.imageView);
            icoVideo = v.findViewById(R.id.icoVideo);
        }
    }

    private ISAdjustPanLengthActivity isAdjustPanLengthActivity;

    /**
     * Pairs a media item with its selection flag; after any click at most one item is selected,
     * because the handler clears all flags first.
     */
    public class ISAdjustRecyclerItem {
        Boolean isSelected;
        ISSrcMedia isSrcMedia;
    }
    private ArrayList<ISAdjustRecyclerItem> isAdjustRecyclerItemList = new ArrayList<>();

    /**
     * Clears every flag without redrawing; visible borders change only on the next bind or attach.
     */
    public void unselectAllItem() {
        for (ISAdjustRecyclerItem isAdjustRecyclerItem: isAdjustRecyclerItemList) {
            isAdjustRecyclerItem.isSelected = false;
        }
    }

    /**
     * Items keep the order of selectedMedia and all start unselected; an empty list gives an
     * adapter with no cells.
     */
    public ISAdjustPanLengthAdapter(ISAdjustPanLengthActivity isAdjustPanLengthActivity, List<ISSrcMedia> selectedMedia) {
        for (int i=0; i < selectedMedia.size(); ++i) {
            ISSrcMedia isSrcMedia = selectedMedia.get(i);
            ISAdjustRecyclerItem ar = new ISAdjustRecyclerItem();
            ar.isSelected = false;
            ar.isSrcMedia = isSrcMedia;
            isAdjustRecyclerItemList.add(ar);
        }
        this.isAdjustPanLengthActivity = isAdjustPanLengthActivity;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ISAdjustPanLengthAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                     int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.is_adjust_pan_length_recycler_cell, parent, false);
        ISAdjustPanLengthAdapter.ViewHolder vh = new ISAdjustPanLengthAdapter.ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ISAdjustPanLengthAdapter.ViewHolder holder, final int position) {
        // Read once here, so a later click reports the position this holder had when it was bound.
        final int positionInAdapter = holder.getAdapterPosition();
        final ISAdjustRecyclerItem item = isAdjustRecyclerItemList.get(position);
        holder.isSrcMedia = item.isSrcMedia;
        holder.imageView.setImageBitmap(item.isSrcMedia.cameraMedia.getThumbnail());
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the cell that is already selected does nothing and does not call back
                // the activity.
                if (item.isSelected)
                    return;
                for (ISAdjustRecyclerItem ir : isAdjustRecyclerItemList) {
                    ir.isSelected = false;
                }
                item.isSelected = true;
                isAdjustPanLengthActivity.onRecyclerCellSelected(item.isSrcMedia, positionInAdapter);
            }
        });

        // Photos hide the video badge with INVISIBLE, which keeps the badge's layout space.
        if (item.isSrcMedia.cameraMedia.isPhoto())
            holder.icoVideo.setVisibility(View.INVISIBLE);
        else
            holder.icoVideo.setVisibility(View.VISIBLE);

        // Resource 0 removes the background, so unselected cells show no border.
        if (item.isSelected) {
            holder.imageView.setBackgroundResource(R.drawable.round_border_blue);
        } else
            holder.imageView.setBackgroundResource(0);

    }

    /**
     * Recomputes the border from the item's flag each time a holder reappears, so a cell scrolled
     * back into view shows selection changes made by clicks since it was bound.
     */
    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        int position = holder.getAdapterPosition();
        ISAdjustRecyclerItem item = isAdjustRecyclerItemList.get(position);
        if (item.isSelected) {
            holder.imageView.setBackgroundResource(R.drawable.round_border_blue);
        } else
            holder.imageView.setBackgroundResource(0);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return isAdjustRecyclerItemList.size();
    }

    public void releaseResource() {

    }
}
