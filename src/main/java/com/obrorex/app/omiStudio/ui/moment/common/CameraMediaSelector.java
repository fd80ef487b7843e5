/*
 * Turns the browser into a picker: it uses 44 dp headers, enables long press and installs an
 * adapter that builds MSelectHeaderCell and MSelectMediaCell views bound to this selector.
 * Selection lives in selectedMediaList. Before adding an item it asks SelectAdapter.trySelect,
 * then tells the visible cells to syncSelected and reports selectedListChanged. In full-video mode
 * an item is added or removed together with its neighbours in SrcDateGroup.allMediaList that share
 * its group index. The select calls use selectAdapter without a check, so setSelectAdapter must
 * come first.
 */
package com.obrorex.app.omiStudio.ui.moment.common;

import android.content.Context;
import android.util.AttributeSet;

import com.obrorex.app.omiStudio.ui.moment.SrcDateGroup;
import com.obrorex.app.omiStudio.ui.moment.SrcMedia;

import java.util.ArrayList;
import java.util.List;

public class CameraMediaSelector extends CameraMediaBrowser {
    /**
     * Membership tests and removals go through List.contains and remove, so they use the items'
     * equals.
     */
    public List<SrcMedia> selectedMediaList = new ArrayList<>();
    private SelectAdapter selectAdapter = null;
    private boolean byFullVideo = false;

    public CameraMediaSelector(Context context) {
        this(context, null);
    }

    public CameraMediaSelector(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraMediaSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Calls this class's own private init; the base constructor has already run the browser's
        // init.
        init();
    }

    private void init() {
        setHeaderDPs(44);
        setCanLongPress(true);
        setAdapter(new CameraMediaBrowser.Adapter() {
            @Override
            public CameraMediaBrowser.HeaderCell newHeaderCell() {
                return new MSelectHeaderCell(getContext(), CameraMediaSelector.this);
            }

            @Override
            public CameraMediaBrowser.MediaCell newMediaCell() {
                return new MSelectMediaCell(CameraMediaSelector.this);
            }
        });
    }

    public interface SelectAdapter {
        boolean trySelect(SrcMedia m);

        void selectedListChanged();

        void openViewer(SrcMedia first);
    }

    public void setSelectAdapter(SelectAdapter a) {
        selectAdapter = a;
    }


    public void setByFullVideo(boolean by) {
        byFullVideo = by;
    }

    /**
     * Clears the selection, then tries up to five items of the header's group: every item when
     * there are at most five, otherwise indices spread by (int)(count/10 * (2i+1)). Example for 23
     * items: 2.3 gives indices 2, 6, 11, 16 and 20, all below count.
     */
    public void tryAutoPick(MSelectHeaderCell header) {
        selectedMediaList.clear();
        List<SrcMedia> list = header.group.mediaList;
        int count = list.size();
        if (count <= 5) {
            for (SrcMedia m : list) {
                if (selectAdapter.trySelect(m)) {
                    // In full-video mode the first accepted item selects its whole video group,
                    // and picking stops there.
                    if (byFullVideo) {
                        setSelect4FullVideo(m, true);
                        return;
                    }
                    selectedMediaList.add(m);
                    for (CameraMediaBrowser.MediaCell c : workingMediaCells)
                        ((MSelectMediaCell) c).syncSelected();
                    selectAdapter.selectedListChanged();
                }
            }
        } else {
            float underNumber = count / 10f;
            for (int i = 0; i < 5; i++) {
                SrcMedia m = list.get((int) (underNumber * (i * 2 + 1)));
                if (selectAdapter.trySelect(m)) {
                    if (byFullVideo) {
                        setSelect4FullVideo(m, true);
                        return;
                    }
                    selectedMediaList.add(m);
                    for (CameraMediaBrowser.MediaCell c : workingMediaCells)
                        ((MSelectMediaCell) c).syncSelected();
                    selectAdapter.selectedListChanged();
                }
            }
        }
    }

    /**
     * workingHeaderCells is filled top to bottom, so this uses the topmost visible group and does
     * nothing when no header is visible.
     */
    public void tryAutoPickFirstDate() {
        for (CameraMediaBrowser.HeaderCell c : workingHeaderCells) {
            tryAutoPick((MSelectHeaderCell) c);
            break;
        }

    }

    /**
     * Toggles one cell. Deselecting needs no approval, but selecting must pass trySelect; in
     * full-video mode both directions apply to the whole video group.
     */
    protected void trySwitchSelect(MSelectMediaCell c) {
        SrcMedia m = c.media;
        if (selectedMediaList.contains(m)) {
            if (byFullVideo) {
                setSelect4FullVideo(m, false);
                return;
            }
            selectedMediaList.remove(m);
            c.syncSelected();
            selectAdapter.selectedListChanged();
        } else {
            if (selectAdapter.trySelect(m)) {
                if (byFullVideo) {
                    setSelect4FullVideo(m, true);
                    return;
                }
                selectedMediaList.add(m);
                c.syncSelected();
                selectAdapter.selectedListChanged();
            }
        }

    }

    /**
     * Collects m plus the unbroken run of entries on either side of it in the global list with the
     * same group index. A negative group index affects m alone; removeAll drops every copy of each
     * affected item.
     */
    private void setSelect4FullVideo(SrcMedia m, boolean isAdd) {
        List<SrcMedia> affectedList = new ArrayList<>();
        affectedList.add(m);
        int groupIdx = m.cameraMedia.getGroupIndex();
        if (groupIdx >= 0) {
            List<SrcMedia> global = SrcDateGroup.allMediaList;
            int index = global.indexOf(m);
            int count = global.size();
            for (int i = index - 1; i >= 0; --i) {
                SrcMedia pre = global.get(i);
                if (pre.cameraMedia.getGroupIndex() != groupIdx)
                    break;
                affectedList.add(pre);
            }
            for (int i = index + 1; i < count; ++i) {
                SrcMedia next = global.get(i);
                if (next.cameraMedia.getGroupIndex() != groupIdx)
                    break;
                affectedList.add(next);
            }
        }
        if (isAdd) {
            selectedMediaList.addAll(affectedList);
        } else {
            selectedMediaList.removeAll(affectedList);
        }
        for (CameraMediaBrowser.MediaCell c : workingMediaCells)
            ((MSelectMediaCell) c).syncSelected();
        selectAdapter.selectedListChanged();
    }

    /**
     * Copies the given list, refreshes the visible cells and scrolls its first item's row to the
     * bottom edge; the list must not be empty because of get(0).
     */
    public void setSelectedMediaList(List<SrcMedia> list) {
        selectedMediaList = new ArrayList<>(list);
        for (CameraMediaBrowser.MediaCell c : workingMediaCells) {
            ((MSelectMediaCell) c).syncSelected();
        }
        scrollToBottom(list.get(0));
    }

    protected void openViewer(SrcMedia m) {
        selectAdapter.openViewer(m);
    }

    /**
     * Refreshes the visible cells but does not call selectedListChanged.
     */
    public void clear() {
        selectedMediaList.clear();
        for (CameraMediaBrowser.MediaCell c : workingMediaCells) {
            ((MSelectMediaCell) c).syncSelected();
        }
    }
}
