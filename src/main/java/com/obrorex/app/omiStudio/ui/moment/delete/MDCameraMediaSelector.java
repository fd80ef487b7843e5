/*
 * Adds selection to the media grid. Taps toggle a media item in selectedMediaList, and long
 * presses open a viewer, both through the SelectAdapter callbacks. trySelect decides whether an
 * item may be added. In full-video mode, selecting or deselecting also covers the neighbouring
 * items in SrcDateGroup.allMediaList that share the item's group index. After every change the
 * visible cells resync their selected look.
 */
package com.obrorex.app.omiStudio.ui.moment.delete;

import android.content.Context;
import android.util.AttributeSet;

import com.obrorex.app.omiStudio.ui.moment.SrcDateGroup;
import com.obrorex.app.omiStudio.ui.moment.SrcMedia;

import java.util.ArrayList;
import java.util.List;

public class MDCameraMediaSelector extends MDCameraMediaBrowser {
    public interface SelectAdapter {
        void selectedListChanged();

        void openViewer(SrcMedia initialMedia);

        boolean trySelect(SrcMedia media);
    }

    public List<SrcMedia> selectedMediaList = new ArrayList<>();
    private SelectAdapter selectAdapter = null;
    private boolean byFullVideo = false;

    public MDCameraMediaSelector(Context context) {
        this(context, null);
    }

    public MDCameraMediaSelector(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MDCameraMediaSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs after the base constructor. The adapter installed here makes every cell an MDSelect
     * cell, and the casts in this class rely on that.
     */
    private void init() {
        setHeaderDPs(44);
        setCanLongPress(true);
        setAdapter(new Adapter() {
            @Override
            public HeaderCell newHeaderCell() {
                return new MDSelectHeaderCell(getContext(), MDCameraMediaSelector.this);
            }

            @Override
            public MediaCell newMediaCell() {
                return new MDSelectMediaCell(MDCameraMediaSelector.this);
            }
        });
    }

    public void setSelectAdapter(SelectAdapter selectAdapter) {
        this.selectAdapter = selectAdapter;
    }

    public void setByFullVideo(boolean byFullVideo) {
        this.byFullVideo = byFullVideo;
    }

    /**
     * Replaces the selection with up to five picks from the group. A group of five or fewer is
     * tried in full. A larger one is sampled at odd tenths: for 12 items the step is 1.2, giving
     * indices 1, 3, 6, 8 and 10. In full-video mode the first accepted item selects its whole run,
     * and picking stops.
     */
    public void tryAutoPick(MDSelectHeaderCell hcell) {
        selectedMediaList.clear();
        List<SrcMedia> mediaList = hcell.group.mediaList;
        int size = mediaList.size();
        if (size <= 5) {
            for (SrcMedia media: mediaList) {
                if (selectAdapter.trySelect(media)) {
                    if (byFullVideo) {
                        setSelect4FullVideo(media, true);
                        break;
                    }
                    selectedMediaList.add(media);
                    for (MediaCell mcell : workingMediaCells) {
                        MDSelectMediaCell selectCell = (MDSelectMediaCell) mcell;
                        selectCell.syncSelected();
                    }
                    selectAdapter.selectedListChanged();
                }
            }
        } else {
            float step = size / 10.0f;
            for (int idx = 0; idx < 5; ++idx) {
                SrcMedia media = mediaList.get((int)(step * (1 + idx * 2)));
                if (selectAdapter.trySelect(media)) {
                    if (byFullVideo) {
                        setSelect4FullVideo(media, true);
                        break;
                    }
                    selectedMediaList.add(media);
                    for (MediaCell mcell : workingMediaCells) {
                        MDSelectMediaCell selectCell = (MDSelectMediaCell) mcell;
                        selectCell.syncSelected();
                    }
                    selectAdapter.selectedListChanged();
                }
            }
        }
    }

    /**
     * Uses only the first working header, which is the topmost visible group. If no headers are
     * visible, nothing is picked.
     */
    public void tryAutoPickFirstDate() {
        for (HeaderCell hcell: workingHeaderCells) {
            MDSelectHeaderCell selectHCell = (MDSelectHeaderCell)hcell;
            tryAutoPick(selectHCell);
            break;
        }
    }

    /**
     * Removing an item is not checked through trySelect; only adding one is.
     */
    protected void trySwitchSelect(MDSelectMediaCell cell) {
        SrcMedia media = cell.media;
        if (selectedMediaList.contains(media)) {
            if (byFullVideo) {
                setSelect4FullVideo(media, false);
            } else {
                selectedMediaList.remove(media);
                cell.syncSelected();
                selectAdapter.selectedListChanged();
            }
        } else {
            if (selectAdapter.trySelect(media)) {
                if (byFullVideo) {
                    setSelect4FullVideo(media, true);
                } else {
                    selectedMediaList.add(media);
                    cell.syncSelected();
                    selectAdapter.selectedListChanged();
                }
            }
        }
    }

    /**
     * Gathers the run of adjacent items in allMediaList that share a non-negative group index,
     * scanning both ways from the item. A negative index affects the item alone.
     */
    private void setSelect4FullVideo(SrcMedia media, boolean selected) {
        List<SrcMedia> batchList = new ArrayList<>();
        batchList.add(media);
        int idx0 = media.cameraMedia.getGroupIndex();
        if (idx0 >= 0) {
            List<SrcMedia> allMediaList = SrcDateGroup.allMediaList;
            int idx = allMediaList.indexOf(media);
            int cnt = allMediaList.size();
            for (int i = idx - 1; i >= 0; --i) {
                SrcMedia m = allMediaList.get(i);
                if (m.cameraMedia.getGroupIndex() != idx0) {
                    break;
                }
                batchList.add(m);
            }
            for (int i = idx + 1; i < cnt; ++i) {
                SrcMedia m = allMediaList.get(i);
                if (m.cameraMedia.getGroupIndex() != idx0) {
                    break;
                }
                batchList.add(m);
            }
        }
        if (selected) {
            selectedMediaList.addAll(batchList);
        } else {
            selectedMediaList.removeAll(batchList);
        }
        for (MediaCell mcell : workingMediaCells) {
            MDSelectMediaCell selectCell = (MDSelectMediaCell) mcell;
            selectCell.syncSelected();
        }
        selectAdapter.selectedListChanged();
    }

    /**
     * Keeps a copy of the given list. It then scrolls so the row of its first item sits at the
     * bottom of the view.
     */
    public void setSelectedMediaList(List<SrcMedia> mediaList) {
        selectedMediaList = new ArrayList<>(mediaList);
        for (MediaCell mcell: workingMediaCells) {
            MDSelectMediaCell selectCell = (MDSelectMediaCell)mcell;
            selectCell.syncSelected();
        }
        if (!mediaList.isEmpty()) {
            scrollToBottom(mediaList.get(0));
        }
    }

    protected void openViewer(SrcMedia media) {
        selectAdapter.openViewer(media);
    }

    /**
     * Resyncs the visible cells without calling selectedListChanged.
     */
    public void clear() {
        selectedMediaList.clear();
        for (MediaCell mcell: workingMediaCells) {
            MDSelectMediaCell selectCell = (MDSelectMediaCell)mcell;
            selectCell.syncSelected();
        }
    }
}
