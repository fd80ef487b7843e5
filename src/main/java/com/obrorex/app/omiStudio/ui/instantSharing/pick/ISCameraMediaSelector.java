/*
 * Turns the media browser into a selection grid. Its header and media cells receive this selector
 * and work with its protected methods, which ask a SelectAdapter before adding media and notify it
 * after most changes. The public selectedMediaList is the shared state, and after each change the
 * visible media cells are resynced from it. When byFullVideo is set, choosing one clip also
 * selects or deselects its neighbours in the same camera group. setSelectAdapter must be called
 * before any selection happens, because selectAdapter starts as null and is used without a check.
 */
package com.obrorex.app.omiStudio.ui.instantSharing.pick;

import android.content.Context;
import android.util.AttributeSet;

import com.obrorex.app.omiStudio.ui.moment.SrcDateGroup;
import com.obrorex.app.omiStudio.ui.moment.SrcMedia;

import java.util.ArrayList;
import java.util.List;

public class ISCameraMediaSelector extends ISCameraMediaBrowser {
    
    public ISCameraMediaSelector(Context context) {
        this(context, null, 0);
    }
    
    public ISCameraMediaSelector(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public ISCameraMediaSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    /**
     * Holds the selected media in the order they were added, and the cells read it when they sync.
     */
    public List<SrcMedia> selectedMediaList = new ArrayList<>();
    private SelectAdapter selectAdapter = null;
    
    private void init() {
        setHeaderDPs(44);
        setCanLongPress(true);
        
        // Both cell factories hand this selector to the new cells, which ties every cell to its
        // selection state.
        setAdapter(new Adapter(){
            
            @Override
            public HeaderCell newHeaderCell() {
                return new ISSelectHeaderCell(getContext(), ISCameraMediaSelector.this);
            }
            
            @Override
            public MediaCell newMediaCell() {
                return new ISSelectMediaCell(ISCameraMediaSelector.this);
            }
        });
    }
    
    public void setSelectAdapter(SelectAdapter selectAdapter) {
        this.selectAdapter = selectAdapter;
    }
    
    /**
     * When true, selection works on whole camera video groups through setSelect4FullVideo instead
     * of on single media.
     */
    private boolean byFullVideo = false;
    public void setByFullVideo(boolean b) {
        byFullVideo = b;
    }
    
    // Picks all media of a small group, otherwise five media spread evenly across it
    protected void tryAutoPick(ISSelectHeaderCell headerCell) {
        
        // Auto-picking replaces any earlier selection rather than adding to it.
        selectedMediaList.clear();
        
        List<SrcMedia> mediaList = headerCell.group.mediaList;
        int count = mediaList.size();
        if (count <= 5) {
            for (SrcMedia srcMedia : mediaList) {
                if (selectAdapter.trySelect(srcMedia)) {
                    // In full-video mode the first media that trySelect accepts brings in its
                    // whole group, and picking stops there.
                    if (byFullVideo) {
                        setSelect4FullVideo(srcMedia,true);
                        break;
                    } else {
                        selectedMediaList.add(srcMedia);
                        
                        for (MediaCell mediaCell : workingMediaCells) {
                            ((ISSelectMediaCell)mediaCell).syncSelected();
                        }
                        selectAdapter.selectedListChanged();
                    }
                }
            }
        } else {
            // Takes the middle of each fifth of the group. With 20 media, space is 2 and the
            // indices are 2, 6, 10, 14 and 18. With 6 media, the indices are 0, 1, 3, 4 and 5. The
            // largest index is 0.9 times count, so it stays in range.
            float space = count / 10f;
            for(int i = 0; i < 5; ++i) {
                SrcMedia srcMedia = mediaList.get((int) (space * (i * 2 + 1)));
                if (selectAdapter.trySelect(srcMedia)) {
                    if (byFullVideo) {
                        setSelect4FullVideo(srcMedia,true);
                        break;
                    } else {
                        selectedMediaList.add(srcMedia);
                        
                        for (MediaCell mediaCell : workingMediaCells) {
                            ((ISSelectMediaCell)mediaCell).syncSelected();
                        }
                        selectAdapter.selectedListChanged();
                    }
                }
            }
        }
    }
    
    protected void tryAutoPickFirstDate() {
        // Only the first working header cell is auto-picked, and nothing happens if there is none.
        for (HeaderCell headerCell : workingHeaderCells) {
            tryAutoPick((ISSelectHeaderCell) headerCell);
            break;
        }
    }
    
    protected void trySwitchSelect(ISSelectMediaCell mediaCell) {
        SrcMedia srcMedia = mediaCell.media;
    
        // A media that is already selected gets deselected. In full-video mode this removes its
        // whole group.
        if (selectedMediaList.contains(srcMedia)) {
            if (byFullVideo) {
                setSelect4FullVideo(srcMedia,false);
            } else {
                selectedMediaList.remove(srcMedia);
                mediaCell.syncSelected();
                selectAdapter.selectedListChanged();
            }
        } else {
            // The adapter can refuse the media, and then nothing changes.
            if (selectAdapter.trySelect(srcMedia)) {
                if (byFullVideo) {
                    setSelect4FullVideo(srcMedia,true);
                } else {
                    selectedMediaList.add(srcMedia);
                    mediaCell.syncSelected();
                    selectAdapter.selectedListChanged();
                }
            }
        }
    }
    
    // selectMedia is video in camera
    private void setSelect4FullVideo(SrcMedia selectMedia,boolean select) {
        
        List<SrcMedia> fullVideoList = new ArrayList<>();
        
        fullVideoList.add(selectMedia);
        
        // A negative group index marks a standalone media, and then the list holds only that
        // media.
        int srcGroupIndex = selectMedia.cameraMedia.getGroupIndex();
        
        if (srcGroupIndex >= 0) {
            List<SrcMedia> allMediaList = SrcDateGroup.allMediaList;
            
            // Scans outward from the media in both directions and stops at the first neighbour
            // with a different group index. With group indexes 3,5,5,5,2, choosing any 5 collects
            // all three 5s.
            int index = allMediaList.indexOf(selectMedia);
            
            int count = allMediaList.size();
            
            for (int i = index - 1; i >= 0; --i) {
                SrcMedia srcMedia = allMediaList.get(i);
                int gi = srcMedia.cameraMedia.getGroupIndex();
                if (gi == srcGroupIndex) {
                    fullVideoList.add(srcMedia);
                } else {
                    break;
                }
            }
            for (int j = index + 1; j < count; ++j) {
                SrcMedia srcMedia = allMediaList.get(j);
                int gi = srcMedia.cameraMedia.getGroupIndex();
                if (gi == srcGroupIndex) {
                    fullVideoList.add(srcMedia);
                } else {
                    break;
                }
            }
        }
        
        if (select) selectedMediaList.addAll(fullVideoList);
        else selectedMediaList.removeAll(fullVideoList);
        
        for (MediaCell mediaCell : workingMediaCells) {
            ((ISSelectMediaCell)mediaCell).syncSelected();
        }
        selectAdapter.selectedListChanged();
    }
    
    public void setSelectedMediaList(List<SrcMedia> selectedMediaList) {
        // Copies the argument, so later changes to the caller's list do not affect the selection.
        // The list must hold at least one media, because its first media is the scroll target.
        this.selectedMediaList = new ArrayList<>(selectedMediaList);
        
        for (MediaCell mediaCell : workingMediaCells) {
            ((ISSelectMediaCell)mediaCell).syncSelected();
        }
        
        // scroll to bottom
        scrollToBottom(selectedMediaList.get(0));
    }
    
    protected void openViewer(SrcMedia media) {
        selectAdapter.openViewer(media);
    }
    
    /**
     * Like setSelectedMediaList, this method does not call selectedListChanged.
     */
    public void clear() {
        selectedMediaList.clear();
        for (MediaCell mediaCell : workingMediaCells) {
            ((ISSelectMediaCell)mediaCell).syncSelected();
        }
    }
    
    /**
     * Implemented by the host. trySelect can veto each selection, selectedListChanged is called
     * after selection changes, and openViewer receives media that a cell asks to view.
     */
    public interface SelectAdapter {
        
        boolean trySelect(SrcMedia srcMedia);
        
        void selectedListChanged();
        
        void openViewer(SrcMedia media);
    }
}
