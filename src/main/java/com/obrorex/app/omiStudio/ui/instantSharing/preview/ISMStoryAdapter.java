/*
 * Backs a RecyclerView strip of media thumbnails for the story sharing screen. Each
 * InstantSharingMedia is wrapped in an item that also holds a selected flag and its loaded
 * thumbnail. The constructor marks the first item selected and starts an ISThumbnailLoader. The
 * loader's callbacks store each bitmap in the matching item and forward it to the activity.
 * Tapping a cell makes it the only selected item and reports it to the activity. A cell shows a
 * check mark when its media's share was already clicked, and a blue border when it is selected.
 */
package com.obrorex.app.omiStudio.ui.instantSharing.preview;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ui.instantSharing.InstantSharingMedia;

import java.util.ArrayList;
import java.util.List;

public class ISMStoryAdapter extends  RecyclerView.Adapter<ISMStoryAdapter.ViewHolder> implements ISThumbnailLoader.ISThumbnailLoaderListener {
    private static final String TAG = "ISMStoryAdapter";

    private ArrayList<ISMStoryRecyclerItem> ismStoryRecyclerItemList = new ArrayList<ISMStoryRecyclerItem>();
    private ISShareStoryActivity isShareStoryActivity;
    private ISThumbnailLoader isThumbnailLoader;

    public ISMStoryAdapter(ISShareStoryActivity activity, List<InstantSharingMedia> isMediaList){
        // Only index 0 starts selected, so an empty list leaves nothing selected.
        for (int i=0; i<isMediaList.size(); i++){
            InstantSharingMedia ismItem = isMediaList.get(i);
            ISMStoryRecyclerItem item = new ISMStoryRecyclerItem();
            if (i == 0)
                item.isSelected = true;
            else
                item.isSelected = false;
            item.sharingMedia = ismItem;
            ismStoryRecyclerItemList.add(item);
        }
        isShareStoryActivity = activity;
        // The loader gets the same media list, and results come back through onThumbnailInfoLoaded
        // until releaseResource unregisters this adapter.
        isThumbnailLoader = new ISThumbnailLoader(activity, isMediaList);
        isThumbnailLoader.registerListener(this);
        isThumbnailLoader.startToLoad();
    }

    public void releaseResource() {
        if (isThumbnailLoader != null)
            isThumbnailLoader.unregisterListener(this);
    }

    /**
     * Only the flags are cleared; the RecyclerView is not notified, so the borders change on the
     * next bind or attach.
     */
    public void unselectAllItem(){
        for (ISMStoryRecyclerItem item: ismStoryRecyclerItemList){
            item.isSelected = false;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View cellView;
        cellView = layoutInflater.inflate(R.layout.is_share_story_recycler_cell, parent, false);
            return new ViewHolder(cellView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int pos) {
        // The adapter position is read once here and captured by the click listener, so a click
        // reports the position from this bind.
        final int positionInAdapter = holder.getAdapterPosition();
        final ISMStoryRecyclerItem item = ismStoryRecyclerItemList.get(pos);
        holder.sharingMedia = item.sharingMedia;

        // The thumbnail stays null until the loader delivers it, so the image is empty until then.
        holder.imageView.setImageBitmap(item.thumbnail);
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the cell that is already selected does nothing. Otherwise every other
                // flag is cleared so only one item stays selected. The adapter is not notified
                // here, so visible borders follow only when cells are rebound or reattached.
                if (item.isSelected == true)
                    return;
                for (ISMStoryRecyclerItem cellItem: ismStoryRecyclerItemList)
                    cellItem.isSelected = false;
                item.isSelected = true;
                isShareStoryActivity.onRecyclerCellSelected(item.sharingMedia, positionInAdapter);
            }
        });
        if (item.sharingMedia.isShareClicked == true)
            holder.ivChecked.setVisibility(View.VISIBLE);
        else
            holder.ivChecked.setVisibility(View.GONE);

        if(item.isSelected)
            holder.imageView.setBackgroundResource(R.drawable.round_border_blue);
        else
            holder.imageView.setBackgroundResource(0);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View cellView;
        public ImageView imageView;
        public ImageView ivChecked;
        InstantSharingMedia sharingMedia;

        public ViewHolder(View cellView) {
            super(cellView);
            this.cellView = cellView;
            this.imageView = (ImageView) cellView.findViewById(R.id.imageView);
            this.ivChecked = (ImageView) cellView.findViewById(R.id.ivChecked);
        }
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        // The border is applied again on attach because the selected flags can change after a cell
        // was bound.
        final int positionInAdapter = holder.getAdapterPosition();
        final ISMStoryRecyclerItem item = ismStoryRecyclerItemList.get(positionInAdapter);
        if(item.isSelected)
            holder.imageView.setBackgroundResource(R.drawable.round_border_blue);
        else
            holder.imageView.setBackgroundResource(0);
    }

    @Override
    public int getItemCount() {
        return ismStoryRecyclerItemList.size();
    }

    @Override
    public void onThumbnailInfoLoaded(String localPath, Bitmap thumb) {
        for(int i=0; i<ismStoryRecyclerItemList.size(); i++) {
            ISMStoryRecyclerItem cellItem = ismStoryRecyclerItemList.get(i);
            // Items are matched by exact localPath, and only the first match gets the bitmap. The
            // activity is notified even when no item matched.
            if (cellItem.sharingMedia.localPath.compareTo(localPath) == 0) {
                cellItem.thumbnail = thumb;
                break;
            }
        }
        isShareStoryActivity.updateRecyclerCellThumbnail(localPath, thumb);
    }

    public class ISMStoryRecyclerItem {
        InstantSharingMedia sharingMedia;
        Boolean isSelected;
        Bitmap thumbnail;
    }
}
