/*
 * Shows media grouped by date as a vertically scrolling grid, where each group is a full-width
 * header followed by rows of square cells, and only the part on screen gets child views.
 * setDateGroups works out the full content height and the view's own height, which is capped by
 * maxViewHeight. prepareLayout then walks the groups from the top, reusing cells that already show
 * the same group or media, taking other cells from the recycled pools or the adapter, and hiding
 * and pooling the rest. Scroll gestures move contentShowStart within the content and rerun
 * prepareLayout and requestLayout, and onLayout places each working cell at the offsets
 * prepareLayout stored. Heights and cell creation depend on setHeaderDPs, setMaxHeight and
 * setAdapter, so those must be called before setDateGroups.
 */
package com.obrorex.app.omiStudio.ui.moment.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.obrorex.app.omiStudio.dataModel.camera.CameraMedia;
import com.obrorex.app.omiStudio.ui.moment.SrcDateGroup;
import com.obrorex.app.omiStudio.ui.moment.SrcMedia;

import java.util.ArrayList;
import java.util.List;

public class CameraMediaBrowser extends ViewGroup {
    private Adapter adapter;
    private List<SrcDateGroup> dateGroups;
    /**
     * viewHeight is the smaller of fullHeight and maxViewHeight, so the view shrinks to fit short
     * content.
     */
    private int maxViewHeight = 0, viewWidth, viewHeight = 0;
    private int headerHeight, fullHeight, itemSize, columns, itemSpace;
    /**
     * Pixel offset of the view's top edge within the whole content; scrollTo keeps it between 0
     * and fullHeight - viewHeight.
     */
    private int contentShowStart = 0;//显示内容开始位置
    private GestureDetector gestureDetector;

    protected List<HeaderCell> workingHeaderCells = new ArrayList<>();//正在显示的HeaderCell
    protected List<MediaCell> workingMediaCells = new ArrayList<>();//正在显示的MediaCell
    /**
     * Pooled cells are set to GONE but stay attached as children, and they are reused before the
     * adapter is asked for a new one.
     */
    private List<HeaderCell> recycledHeaderCells = new ArrayList<>();
    private List<MediaCell> recycledMediaCells = new ArrayList<>();

    private boolean canLongPress = false;

    public CameraMediaBrowser(Context context) {
        this(context, null);
    }

    public CameraMediaBrowser(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraMediaBrowser(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The grid comes from the screen width, not the measured width. Example at 1080 px and density
     * 3: itemSize starts at 300, itemSpace is 9, columns is 3, and the final itemSize is (1080 -
     * 9*4) / 3 = 348.
     */
    private void init() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        viewWidth = dm.widthPixels;
        itemSize = (int) (dm.density * 100);
        itemSpace = (int) (dm.density * 3);
        columns = viewWidth / itemSize;
        itemSize = (viewWidth - itemSpace * (columns + 1)) / columns;

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is positive when the finger moves up, which raises contentShowStart
                // and moves the content up.
                CameraMediaBrowser.this.onScroll((int) distanceY);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Adding 0.5 rounds the touch point to the nearest pixel before the hit test.
                int x = (int) (e.getX() + 0.5);
                int y = (int) (e.getY() + 0.5);
                Rect r = new Rect();
                // Headers are tested before media cells, and a header gets the tap point relative
                // to its own top-left corner.
                for (HeaderCell cell : workingHeaderCells) {
                    cell.getHitRect(r);
                    if (r.contains(x, y)) {
                        cell.onClicked(x - cell.getLeft(), y - cell.getTop());
                        return true;
                    }
                }
                for (MediaCell cell : workingMediaCells) {
                    cell.getHitRect(r);
                    if (r.contains(x, y)) {
                        cell.onClicked();
                        return true;
                    }
                }
                // The tap counts as consumed even when no cell was hit.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (!canLongPress) return;
                int x = (int) (e.getX() + 0.5);
                int y = (int) (e.getY() + 0.5);
                Rect r = new Rect();

                for (MediaCell cell : workingMediaCells) {
                    cell.getHitRect(r);
                    if (r.contains(x, y)) {
                        cell.onLongPressed();
                        return;
                    }
                }
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down makes the detector report the view as handling the
                // gesture, so the later move and up events keep arriving.
                return true;
            }
        });
    }


    public void setMaxHeight(int maxHeight) {
        maxViewHeight = maxHeight;
    }

    /**
     * Converts dp to pixels, for example 44 dp at density 3 gives 132 px.
     */
    public void setHeaderDPs(int dps) {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        headerHeight = (int) (dps * dm.density);
    }

    public void setCanLongPress(boolean canLongPress) {
        this.canLongPress = canLongPress;
        // Keeps the detector's own long-press handling in step with the flag checked in
        // onLongPress.
        gestureDetector.setIsLongpressEnabled(canLongPress);
    }


    /**
     * Base class for header views: prepareLayout assigns group and then calls groupSet so a
     * subclass can redraw, and y holds the header's top edge in view coordinates, which may be
     * negative while it scrolls off.
     */
    public static abstract class HeaderCell extends ConstraintLayout {
        public HeaderCell(Context context) {
            super(context);
        }

        protected SrcDateGroup group;
        private int y;

        protected abstract void groupSet();

        protected void onClicked(int offsetX, int offsetY) {

        }

    }

    /**
     * Base class for grid cells: prepareLayout assigns media and then calls mediaSet, the
     * browser's thumbnailLoaded forwards to thumbnailLoaded, and x and y hold the top-left
     * position used by onLayout.
     */
    public static abstract class MediaCell extends ConstraintLayout {
        public MediaCell(Context context) {
            super(context);
        }

        protected SrcMedia media;
        private int x, y;

        protected abstract void mediaSet();

        protected abstract void thumbnailLoaded();

        protected void onClicked() {
        }

        protected void onLongPressed() {
        }
    }

    /**
     * Called only when no matching cell is still working and the pool is empty; the browser adds
     * the returned view as a child.
     */
    public interface Adapter {
        CameraMediaBrowser.HeaderCell newHeaderCell();

        CameraMediaBrowser.MediaCell newMediaCell();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Each group takes header + ceil(n / columns) rows, plus one gap above each row and one below
     * the last. Example: 7 items in 3 columns gives 3 rows, so the height is header + 3*itemSize +
     * 4*itemSpace, which matches how prepareLayout advances nextPos.
     */
    public void setDateGroups(List<SrcDateGroup> groups) {
        this.dateGroups = groups;
        fullHeight = 0;
        for (SrcDateGroup g : groups) {
            fullHeight += headerHeight;
            int rowCount = (g.mediaList.size() + columns - 1) / columns;
            fullHeight += rowCount * itemSize + (rowCount + 1) * itemSpace;
        }

        viewHeight = fullHeight > maxViewHeight ? maxViewHeight : fullHeight;
        // When the content is shorter than the cap, viewHeight equals fullHeight, so this pulls
        // the start back to 0.
        if (contentShowStart > fullHeight - viewHeight)
            contentShowStart = fullHeight - viewHeight;
        prepareLayout();
        requestLayout();
    }

    /**
     * endScreen is the last visible content pixel. An element covering [nextPos, nextPos + size -
     * 1] gets a cell when that range overlaps [contentShowStart, endScreen]; elements above the
     * window still advance nextPos, and the walk stops once nextPos passes endScreen.
     */
    public void prepareLayout() {
        List<HeaderCell> oldHeaderCells = workingHeaderCells;
        List<MediaCell> oldMediaCells = workingMediaCells;
        workingHeaderCells = new ArrayList<>();
        workingMediaCells = new ArrayList<>();
        int totalCount = dateGroups.size();
        int nextPos = 0;
        int endScreen = contentShowStart + viewHeight - 1;
        for (SrcDateGroup g : dateGroups) {
            if (nextPos <= endScreen && nextPos + headerHeight - 1 >= contentShowStart) {//画上这个header

                HeaderCell cell = null;
                // A header already showing this group is kept without rebinding. Taking it out of
                // the old list keeps it from being pooled at the end, and the break ends the loop
                // right after the removal.
                for (HeaderCell oc : oldHeaderCells)
                    if (oc.group == g) {
                        cell = oc;
                        oldHeaderCells.remove(oc);
                        break;
                    }
                if (cell == null) {
                    if (recycledHeaderCells.size() > 0) {
                        cell = recycledHeaderCells.get(0);
                        recycledHeaderCells.remove(0);
                    } else {
                        cell = adapter.newHeaderCell();
                        // A cell is added as a child only when it is created, and it remains a
                        // child through later recycling.
                        addView(cell);
                    }
                    cell.group = g;
                    cell.groupSet();
                    cell.setVisibility(VISIBLE);
                }
                workingHeaderCells.add(cell);
                cell.y = nextPos - contentShowStart;
            } else if (nextPos > endScreen) {
                break;
            }

            nextPos += headerHeight + itemSpace;//itemSpace for gap between header & first row

            int x = 0;
            boolean needBreak = false;
            for (SrcMedia m : g.mediaList) {
                // x runs 0 to columns - 1 and is wrapped after reaching columns. With 3 columns it
                // goes 0, 1, 2, the row advances at 2, then x becomes 3 and wraps to 0.
                x = x % columns;
                if (nextPos <= endScreen && nextPos + itemSize - 1 >= contentShowStart) {//画上这个cell

                    CameraMediaBrowser.MediaCell cell = null;
                    for (CameraMediaBrowser.MediaCell oc : oldMediaCells)
                        if (oc.media == m) {
                            cell = oc;
                            oldMediaCells.remove(oc);
                            break;
                        }
                    if (cell == null) {
                        if (recycledMediaCells.size() > 0) {
                            cell = recycledMediaCells.get(0);
                            recycledMediaCells.remove(0);
                        } else {
                            cell = adapter.newMediaCell();
                            addView(cell);
                        }
                        cell.media = m;
                        cell.mediaSet();
                        // Requests a thumbnail load when the item has no thumbnail yet; a later
                        // thumbnailLoaded call refreshes the cell.
                        if (m.cameraMedia.getThumbnail() == null)
                            m.cameraMedia.loadThumbnail();
                        cell.setVisibility(VISIBLE);
                    }
                    workingMediaCells.add(cell);
                    // Column offset: for x = 2, itemSize 348 and itemSpace 9 this gives 2*348 +
                    // 3*9 = 723.
                    cell.x = x * itemSize + (x + 1) * itemSpace;
                    cell.y = nextPos - contentShowStart;

                } else if (nextPos > endScreen) {
                    needBreak = true;
                    break;
                }
                if (x == columns - 1) {
                    nextPos += itemSize + itemSpace;
                }
                x++;

            }
            if (needBreak) break;
            // After a full last row x equals columns and the row was already advanced; a partial
            // row such as 7 items in 3 columns ends with x = 1 and needs this advance.
            if (x != columns)
                nextPos += itemSize + itemSpace;
            if (nextPos > endScreen)
                break;

        }
        // Cells left in the old lists are no longer on screen, so they are hidden, unbound and
        // pooled; media cells also dequeue their pending thumbnail load.
        for (CameraMediaBrowser.HeaderCell c : oldHeaderCells) {
            c.setVisibility(GONE);
            c.group = null;
            recycledHeaderCells.add(c);
        }
        for (CameraMediaBrowser.MediaCell c : oldMediaCells) {
            c.setVisibility(GONE);
            c.media.cameraMedia.deQueueLoadThumbnail();
            c.media = null;
            recycledMediaCells.add(c);
        }
    }

    private void onScroll(int offset) {
        scrollTo(contentShowStart + offset);
    }

    /**
     * Clamps the target to the scrollable range and relays out only when the start actually
     * changes.
     */
    private void scrollTo(int targetStart) {
        if (targetStart < 0) targetStart = 0;
        else if (targetStart > fullHeight - viewHeight)
            targetStart = fullHeight - viewHeight;
        if (targetStart != contentShowStart) {
            contentShowStart = targetStart;
            prepareLayout();
            requestLayout();
        }
    }

    /**
     * Scrolls so that the bottom of the row holding the given media meets the bottom edge. Example
     * with 3 columns and index 4: row = 2, and the target is that group's top + header +
     * 2*itemSize + 3*itemSpace - viewHeight, which scrollTo clamps. Nothing happens if the media
     * is in no group.
     */
    public void scrollToBottom(SrcMedia bottom) {
        int y = 0;
        for (SrcDateGroup g : dateGroups) {
            y += headerHeight;
            int index = g.mediaList.indexOf(bottom);
            if (index < 0) {
                int rowCount = (g.mediaList.size() + columns - 1) / columns;
                y += rowCount * itemSize + (rowCount + 1) * itemSpace;
            } else {
                int row = (index / columns + 1);
                scrollTo(y + row * itemSize + (row + 1) * itemSpace - viewHeight);
                return;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's specs and always reports the screen width and the computed
        // viewHeight.
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each child is measured exactly and placed at the x and y offsets stored by
        // prepareLayout.
        for (HeaderCell cell : workingHeaderCells) {
            cell.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY));
            cell.layout(0, cell.y, viewWidth, cell.y + headerHeight);
        }
        for (CameraMediaBrowser.MediaCell cell : workingMediaCells) {
            cell.measure(MeasureSpec.makeMeasureSpec(itemSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemSize, MeasureSpec.EXACTLY));
            cell.layout(cell.x, cell.y, cell.x + itemSize, cell.y + itemSize);
        }
    }

    /**
     * Only on-screen cells are notified, and only the first match; media off screen is refreshed
     * by mediaSet when it scrolls into view.
     */
    public void thumbnailLoaded(CameraMedia m) {
        for (CameraMediaBrowser.MediaCell c : workingMediaCells) {
            if (c.media.cameraMedia == m) {
                c.thumbnailLoaded();
                break;
            }
        }
    }
}
