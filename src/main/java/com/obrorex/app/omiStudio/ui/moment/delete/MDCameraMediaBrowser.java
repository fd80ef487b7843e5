/*
 * Shows date groups of camera media as a vertically scrollable grid. Each group is a full-width
 * header row followed by square cells laid out in columns. It draws only what is visible.
 * setDateGroups works out the total content height, and each scroll moves a window offset;
 * prepareLayout then keeps the cells that are still in view, takes others from a recycle pool or
 * the Adapter, and sets their positions, which onLayout then applies. Set setMaxHeight,
 * setHeaderDPs and setAdapter before setDateGroups, because the height and cell creation depend on
 * them. The touch handlers find the tapped or long-pressed cell by its hit rectangle.
 */
package com.obrorex.app.omiStudio.ui.moment.delete;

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

/**
 * Handles its own touch scrolling rather than wrapping a scroll container, so every child is
 * placed at its offset relative to the visible top.
 */
public class MDCameraMediaBrowser extends ViewGroup {
    public interface Adapter {
        HeaderCell newHeaderCell();
        MediaCell newMediaCell();
    }

    private Adapter adapter;
    private List<SrcDateGroup> dateGroups;
    private int maxViewHeight = 0;
    private int fullHeight;
    private int viewWidth, viewHeight = 0;
    private int headerHeight;
    private int columns, itemSize, itemSpace;
    /**
     * Content offset, in pixels, of the top of the visible window, kept within
     * 0..fullHeight-viewHeight.
     */
    private int contentShowStart = 0;
    /**
     * Cells currently placed on screen, rebuilt on every prepareLayout; subclasses read these to
     * refresh visible cells.
     */
    protected List<HeaderCell> workingHeaderCells = new ArrayList<>();
    protected List<MediaCell> workingMediaCells = new ArrayList<>();
    /**
     * Cells hidden with GONE but still attached as children, reused before the adapter is asked
     * for new ones.
     */
    private List<HeaderCell> recycledHeaderCells = new ArrayList<>();
    private List<MediaCell> recycledMediaCells = new ArrayList<>();
    private GestureDetector gestureDetector;
    private boolean canLongPress = false;

    public MDCameraMediaBrowser(Context context) {
        this(context, null);
    }

    public MDCameraMediaBrowser(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MDCameraMediaBrowser(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Cell size comes from the screen width, not from the measure spec. For example, width 1080 at
     * density 2 gives a first size of 200 and a spacing of 6, so columns = 5 and itemSize = (1080
     * - 6*6)/5 = 208.
     */
    private void init() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        viewWidth = dm.widthPixels;
        itemSize = (int)(100.0f * dm.density);
        itemSpace = (int)(3.0f * dm.density);
        columns = viewWidth / itemSize;
        itemSize = (viewWidth - (columns + 1) * itemSpace) / columns;

        gestureDetector = new GestureDetector(this.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true claims the gesture, so that the scroll and tap callbacks that
                // follow are delivered.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is the previous position minus the current one, so dragging upward
                // moves the window further down the content.
                MDCameraMediaBrowser.this.onScroll((int)distanceY);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int x = (int)(e.getX() + 0.5), y = (int)(e.getY() + 0.5);
                Rect rect = new Rect();
                // Headers are checked before media cells, and the header gets the tap point in its
                // own coordinates.
                for (HeaderCell hcell: workingHeaderCells) {
                    hcell.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        hcell.onClicked(x - hcell.getLeft(), y - hcell.getTop());
                        return true;
                    }
                }
                for (MediaCell mcell: workingMediaCells) {
                    mcell.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        mcell.onClicked();
                        return true;
                    }
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (!canLongPress) {
                    return;
                }
                int x = (int)(e.getX() + 0.5), y = (int)(e.getY() + 0.5);
                Rect rect = new Rect();
                for (MediaCell cell : workingMediaCells) {
                    cell.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        cell.onLongPressed();
                        return;
                    }
                }
            }
        });
    }

    public void setMaxHeight(int max) {
        maxViewHeight = max;
    }

    /**
     * Converts dp to pixels using the system display density; it must be called before
     * setDateGroups, which uses headerHeight.
     */
    public void setHeaderDPs(int dps) {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        headerHeight = (int)(dps * dm.density);
    }

    public void setCanLongPress(boolean can) {
        canLongPress = can;
        // Also disables the detector's long-press detection, so a held finger is not held back
        // from scrolling or tapping.
        gestureDetector.setIsLongpressEnabled(can);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Total height per group is header + rows*itemSize + (rows+1)*itemSpace, where rows rounds up;
     * for example, 7 items in 5 columns give 2 rows and 3 spacings.
     */
    public void setDateGroups(List<SrcDateGroup> dateGroups) {
        this.dateGroups = dateGroups;

        this.fullHeight = 0;
        for (SrcDateGroup group: dateGroups) {
            fullHeight += headerHeight;
            int rows = (group.mediaList.size() + columns - 1) / columns;
            fullHeight += (itemSize * rows) + (itemSpace * (rows + 1));
        }

        // The view height is capped at maxViewHeight, which defaults to 0. The offset is then
        // pulled back so the window does not extend past the new end of the content.
        viewHeight = (fullHeight > maxViewHeight) ? maxViewHeight : fullHeight;
        if (contentShowStart > fullHeight - viewHeight) {
            contentShowStart = fullHeight - viewHeight;
        }

        prepareLayout();
        requestLayout();
    }

    /**
     * Walks the content top to bottom and creates a cell only where its pixel span [top,
     * top+size-1] overlaps the window [contentShowStart, contentShowStart+viewHeight-1]. It stops
     * once it passes the window's bottom.
     */
    public void prepareLayout() {
        List<HeaderCell> oldHeaderCells = workingHeaderCells;
        List<MediaCell> oldMediaCells = workingMediaCells;
        workingHeaderCells = new ArrayList<>();
        workingMediaCells = new ArrayList<>();

        int groupCount = dateGroups.size();
        int maxContentHeight = contentShowStart + viewHeight - 1;
        int contentHeight = 0;

        for (SrcDateGroup group: dateGroups) {
            if (contentHeight <= maxContentHeight && contentHeight + headerHeight - 1 >= contentShowStart) {
                HeaderCell hcell = null;
                // Cells are matched by identity with the previous pass, so a cell that stays
                // visible keeps its bound data, and groupSet or mediaSet is not called again.
                for (HeaderCell cell: oldHeaderCells) {
                    if (cell.group == group) {
                        hcell = cell;
                        oldHeaderCells.remove(hcell);
                        break;
                    }
                }
                if (hcell == null) {
                    if (recycledHeaderCells.size() > 0) {
                        hcell = recycledHeaderCells.get(0);
                        recycledHeaderCells.remove(0);
                    } else {
                        hcell = adapter.newHeaderCell();
                        this.addView(hcell);
                    }
                    hcell.group = group;
                    hcell.groupSet();
                    hcell.setVisibility(VISIBLE);
                }
                workingHeaderCells.add(hcell);
                // This offset is negative when the header is partly scrolled above the top.
                hcell.y = contentHeight - contentShowStart;
            } else if (contentHeight > maxContentHeight) {
                break;
            }

            // The header is followed by one spacing, and each completed row adds
            // itemSize+itemSpace, which matches the height formula in setDateGroups.
            contentHeight += headerHeight + itemSpace;
            int col = 0;
            for (SrcMedia media: group.mediaList) {
                // Wraps the column back to 0 after a full row has been counted.
                col = col % columns;
                if (contentHeight <= maxContentHeight && contentHeight + itemSize - 1 >= contentShowStart) {
                    MediaCell mcell = null;
                    for (MediaCell cell: oldMediaCells) {
                        if (cell.media == media) {
                            mcell = cell;
                            oldMediaCells.remove(mcell);
                            break;
                        }
                    }
                    if (mcell == null) {
                        if (recycledMediaCells.size() > 0) {
                            mcell = recycledMediaCells.get(0);
                            recycledMediaCells.remove(0);
                        } else {
                            mcell = adapter.newMediaCell();
                            this.addView(mcell);
                        }
                        mcell.media = media;
                        mcell.mediaSet();
                        // Thumbnails are requested only for cells that have just been bound;
                        // thumbnailLoaded later refreshes the cell.
                        if (media.cameraMedia.getThumbnail() == null) {
                            media.cameraMedia.loadThumbnail();
                        }
                        mcell.setVisibility(VISIBLE);
                    }
                    workingMediaCells.add(mcell);
                    mcell.x = ( itemSize * col) + ( itemSpace * (col + 1));
                    mcell.y = contentHeight - contentShowStart;
                } else if (contentHeight > maxContentHeight) {
                    break;
                }
                if (col == columns - 1) {
                    contentHeight += itemSize + itemSpace;
                }
                col++;
            }
            // col equals columns only when the last row was full and has already been counted;
            // otherwise the partial last row still needs its height added.
            if (col != columns) {
                contentHeight += itemSize + itemSpace;
            }
            if (contentHeight > maxContentHeight) {
                break;
            }
        }

        // Any previous cells not reused are hidden, unbound and pooled. Pending thumbnail loads
        // for their media are dequeued.
        for (HeaderCell hcell: oldHeaderCells) {
            hcell.setVisibility(GONE);
            hcell.group = null;
            recycledHeaderCells.add(hcell);
        }
        for (MediaCell mcell: oldMediaCells) {
            mcell.setVisibility(GONE);
            mcell.media.cameraMedia.deQueueLoadThumbnail();
            mcell.media = null;
            recycledMediaCells.add(mcell);
        }
    }

    private void onScroll(int distanceY) {
        scrollTo(contentShowStart + distanceY);
    }

    /**
     * Clamps to the scrollable range; if the content fits within the view, that range is only 0.
     * Layout is redone only when the offset actually changes.
     */
    private void scrollTo(int y) {
        if (y < 0) {
            y = 0;
        } else if (y > fullHeight - viewHeight) {
            y = fullHeight - viewHeight;
        }
        if (y != contentShowStart) {
            contentShowStart = y;
            prepareLayout();
            requestLayout();
        }
    }

    /**
     * Finds the bottom of the row that holds the media, including its trailing space, and scrolls
     * so that edge lines up with the bottom of the view. For example, index 7 in 5 columns means
     * row 2, so it adds 2*itemSize + 3*itemSpace after the header.
     */
    public void scrollToBottom(SrcMedia media) {
        int ypos = 0;
        for (SrcDateGroup group: dateGroups) {
            ypos += headerHeight;
            int idx = group.mediaList.indexOf(media);
            if (idx >= 0) {
                int defRow = (idx / columns) + 1;
                ypos += (itemSize * defRow) + (itemSpace * (defRow + 1));
                scrollTo(ypos - viewHeight);
                break;
            }
            int rows = (group.mediaList.size() + columns - 1) / columns;
            ypos += (itemSize * rows) + (itemSpace * (rows + 1));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and reports the screen width and the computed
        // viewHeight.
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Applies the positions stored by prepareLayout, with every child measured at an exact
        // size.
        for (HeaderCell hcell: workingHeaderCells) {
            hcell.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY));
            hcell.layout(0, hcell.y, viewWidth, hcell.y + headerHeight);
        }
        for (MediaCell mcell: workingMediaCells) {
            mcell.measure(MeasureSpec.makeMeasureSpec(itemSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(itemSize, MeasureSpec.EXACTLY));
            mcell.layout(mcell.x, mcell.y, mcell.x + itemSize, mcell.y + itemSize);
        }
    }

    /**
     * Refreshes only an on-screen cell whose media matches by identity. Off-screen media are drawn
     * later when they are bound.
     */
    public void thumbnailLoaded(CameraMedia media) {
        for (MediaCell mcell: workingMediaCells) {
            if (mcell.media.cameraMedia == media) {
                mcell.thumbnailLoaded();
                break;
            }
        }
    }

    public abstract static class HeaderCell extends ConstraintLayout {
        protected SrcDateGroup group;
        /**
         * Vertical offset from the top of the view, written by prepareLayout and read by onLayout.
         */
        private int y;

        public HeaderCell(Context context) {
            super(context);
        }

        protected abstract void groupSet();

        protected void onClicked(int x, int y) {}
    }

    public abstract static class MediaCell extends ConstraintLayout {
        protected SrcMedia media;
        /**
         * Pixel position within the view, written by prepareLayout and read by onLayout.
         */
        private int x, y;

        public MediaCell(Context context) {
            super(context);
        }

        protected abstract void mediaSet();

        protected abstract void thumbnailLoaded();

        protected void onClicked() {}

        protected void onLongPressed() {}
    }
}
