/*
 * Shows date-grouped media as a fixed-width grid with a header row above each group, and keeps as
 * child views only the cells that intersect the visible window [contentShowStart, contentShowStart
 * + viewHeight). On each data change or scroll, prepareLayout walks all groups in content
 * coordinates. It reuses or creates cells for the visible parts, records their view positions, and
 * moves cells that went out of view into recycle pools. onLayout then places the cells at those
 * positions. Call setHeaderDPs, setMaxHeight and setAdapter before setDateGroups, since that
 * method computes heights from the first two and prepareLayout calls the adapter. Its own
 * GestureDetector drives scrolling and routes taps to the cell under the finger.
 */
package com.obrorex.app.omiStudio.ui.instantSharing.pick;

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

public class ISCameraMediaBrowser extends ViewGroup {
	/**
	 * y is the cell's top relative to this view, written by prepareLayout and read by onLayout;
	 * group is assigned before groupSet is called.
	 */
	public static abstract class HeaderCell extends ConstraintLayout {
		protected SrcDateGroup group;
		private int y;

		public HeaderCell(Context context) {
			super(context);
		}

		protected abstract void groupSet();

		protected void onClicked(int x, int y) {}
	}

	public static abstract class MediaCell extends ConstraintLayout {
		protected SrcMedia media;
		private int x;
		private int y;

		public MediaCell(Context context) {
			super(context);
		}

		protected abstract void mediaSet();
		protected abstract void thumbnailLoaded();

		protected void onClicked() { }
		protected void onLongPressed() { }
	}

	/**
	 * Called only when the recycle pool is empty; each new cell is added as a child once and
	 * reused afterwards.
	 */
	public static interface Adapter {
		public HeaderCell newHeaderCell();
		public MediaCell newMediaCell();
	}

	/**
	 * Taken from the screen width rather than from measure specs, and always reported by
	 * onMeasure.
	 */
	private int viewWidth;
	private int maxViewHeight = 0;
	private int viewHeight = 0;
	private int headerHeight;

	private int itemSize;
	private int itemSpace;
	private int columns;

	private Adapter adapter;
	private List<SrcDateGroup> dateGroups;
	private int fullHeight;

	/**
	 * Scroll offset: the content y shown at the top edge, kept by scrollTo in [0, fullHeight -
	 * viewHeight].
	 */
	private int contentShowStart = 0;

	protected List<HeaderCell> workingHeaderCells = new ArrayList<>();
	protected List<MediaCell> workingMediaCells = new ArrayList<>();

    /**
     * Pooled cells are GONE and hold no data until reassigned.
     */
    private List<HeaderCell> recycledHeaderCells = new ArrayList<>();
	private List<MediaCell> recycledMediaCells = new ArrayList<>();

	private GestureDetector gestureDetector;
	private boolean canLongPress = false;

	public ISCameraMediaBrowser(Context context) {
		this(context, null);
	}

	public ISCameraMediaBrowser(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ISCameraMediaBrowser(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		viewWidth = displayMetrics.widthPixels;
		itemSize = (int)(100 * displayMetrics.density);
		itemSpace = (int)(3 * displayMetrics.density);

		// For example, at 1080 px width and density 3: itemSize 300 and itemSpace 9 give 3
		// columns, and itemSize becomes (1080 - 4*9) / 3 = 348, so 3 cells and 4 gaps fill the
		// width.
		columns = viewWidth / itemSize;
		itemSize = (viewWidth - (columns+1)*itemSpace) / columns;

		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent motionEvent) {
				// Returning true from onDown lets the detector go on to report scrolls and taps
				// for the gesture.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
				// distanceY is positive when the finger moves up, which moves the content offset
				// down the list.
				ISCameraMediaBrowser.this.onScroll((int)distanceY);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent motionEvent) {
				int x = (int)(motionEvent.getX()+0.5);
				int y = (int)(motionEvent.getY()+0.5);

				Rect r = new Rect();
				// Headers are tested before media cells, and a header gets the tap point relative
				// to its own top-left corner.
				for (HeaderCell c : workingHeaderCells) {
					c.getHitRect(r);
					if (r.contains(x, y)) {
						c.onClicked(x-c.getLeft(), y-c.getTop());
						return true;
					}
				}
				for (MediaCell c : workingMediaCells) {
					c.getHitRect(r);
					if (r.contains(x, y)) {
						c.onClicked();
						return true;
					}
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent motionEvent) {
				if (!canLongPress) { return; }

				int x = (int)(motionEvent.getX()+0.5);
				int y = (int)(motionEvent.getY()+0.5);
				Rect r = new Rect();
				for (MediaCell c : workingMediaCells) {
					c.getHitRect(r);
					if (r.contains(x, y)) {
						c.onLongPressed();
						return;
					}
				}
			}
		});
	}

	public void setMaxHeight(final int maxHeight) {
		maxViewHeight = maxHeight;
	}

	public void setHeaderDPs(int dp) {
		DisplayMetrics d = Resources.getSystem().getDisplayMetrics();
		headerHeight = (int)(d.density * dp);
	}

	public void setCanLongPress(boolean can) {
		canLongPress = can;
		gestureDetector.setIsLongpressEnabled(canLongPress);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		return gestureDetector.onTouchEvent(e);
	}

	public void setAdapter(final Adapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Height per group is the header plus rows and gaps. For example, 7 media in 3 columns give
	 * (7+2)/3 = 3 rows, adding 3*itemSize + 4*itemSpace.
	 */
	public void setDateGroups(final List<SrcDateGroup> dateGroups) {
		this.dateGroups = dateGroups;

		fullHeight = 0;
		for (SrcDateGroup dg : dateGroups) {
			fullHeight += headerHeight;
			int r = (dg.mediaList.size() + columns-1) / columns;
			fullHeight += itemSize*r + itemSpace*(r+1);
		}
		viewHeight = fullHeight < maxViewHeight
				? fullHeight
				: maxViewHeight;
		// When content is shorter than the maximum height, viewHeight equals fullHeight and the
		// offset is pulled back to 0.
		if (contentShowStart > fullHeight - viewHeight) {
			contentShowStart = fullHeight - viewHeight;
		}

		prepareLayout();
		requestLayout();
	}

    /**
     * Reuse order for each visible item: the cell that already showed the same object, then a
     * pooled cell, then a new cell from the adapter. Cells left in keepHeaders or keepMedias at
     * the end were not visible this pass.
     */
    public void prepareLayout() {

		List<HeaderCell> keepHeaders = workingHeaderCells;
		List<MediaCell> keepMedias = workingMediaCells;

		workingHeaderCells = new ArrayList<>();
		workingMediaCells = new ArrayList<>();

		int ngroups = dateGroups.size();

		int currY = 0;
		int currX = 0;
		outerloop:
		for (SrcDateGroup dg : dateGroups) {
			boolean prepareHeader = false;

			// An item spanning [currY, currY + height - 1] is visible when it overlaps
			// [contentShowStart, contentShowStart + viewHeight - 1].
			if (currY <= contentShowStart + viewHeight - 1) {
				// show this header
				if (currY + headerHeight - 1 >= contentShowStart) {
					prepareHeader = true;
				}
			} else {
				// out of view
				break;
			}
			if (prepareHeader) {
				HeaderCell holder = null;
				for (HeaderCell ht : keepHeaders) {
					if (ht.group == dg) {
						holder = ht;
						// The loop breaks right after the removal, so the iterator is not used
						// again.
						keepHeaders.remove(ht);
						break;
					}
				}
				if (holder == null) {
					// find from recycle
					if (recycledHeaderCells.size() > 0) {
						holder = recycledHeaderCells.get(0);
						recycledHeaderCells.remove(0);
					} else {
						holder = adapter.newHeaderCell();
						addView(holder);
					}
					// fullfill it
					holder.group = dg;
					holder.groupSet();
					holder.setVisibility(VISIBLE);
				}
				// make visible
				workingHeaderCells.add(holder);
				holder.y = currY - contentShowStart;
			}
			// The added itemSpace is the gap above the group's first row.
			currY += headerHeight + itemSpace;
			currX = 0;
			for (SrcMedia ps : dg.mediaList) {
				boolean prepareItem = false;
				// Wraps currX back to 0 after the last column.
				currX %= columns;

				if (currY <= contentShowStart + viewHeight - 1) {
					if (currY + itemSize - 1 >= contentShowStart) {
						prepareItem = true;
					}
				} else {
					break;
				}
				if (prepareItem) {
					MediaCell holder = null;
					for (MediaCell it : keepMedias) {
						if (it.media == ps) {
							holder = it;
							keepMedias.remove(it);
							break;
						}
					}
					if (holder == null) {
						if (recycledMediaCells.size() > 0) {
							holder = recycledMediaCells.get(0);
							recycledMediaCells.remove(0);
						} else {
							holder = adapter.newMediaCell();
							addView(holder);
						}
						// fullfill it
						holder.media = ps;
						holder.mediaSet();
						// Thumbnail loading is requested only when none exists yet;
						// thumbnailLoaded later notifies the visible cell.
						if (ps.cameraMedia.getThumbnail() == null) {
							ps.cameraMedia.loadThumbnail();
						}
						holder.setVisibility(VISIBLE);
					}
					// make visible
					workingMediaCells.add(holder);
					// For example, column 2 with itemSize 348 and itemSpace 9 sits at 696 + 27 =
					// 723.
					holder.x = itemSize*currX + itemSpace*(currX + 1);
					holder.y = currY - contentShowStart;
				} else if (currY > contentShowStart + viewHeight - 1) {
					// out of view
					break;
				}

				if (currX == columns - 1) {
					currY += itemSize + itemSpace;
				}
				currX += 1;
			}
			// currX equals columns only when the last row was exactly full and already advanced.
			// For example, 7 items in 3 columns end with currX at 1, so the partial third row is
			// added here.
			if (currX != columns) {
				currY += itemSize + itemSpace;
			}
			// check again, just ahead of next group outer loop
			if (currY > contentShowStart + viewHeight - 1) {
				// out of view
				break;
			}
		}

		// move the ones no longer shown into recycle pool
		for (HeaderCell ht : keepHeaders) {
			ht.setVisibility(GONE);
			ht.group = null;
			recycledHeaderCells.add(ht);
		}
		// Cells going out of view have their queued thumbnail load cancelled before their data is
		// cleared and they are pooled.
		for (MediaCell pit : keepMedias) {
			pit.setVisibility(GONE);
			pit.media.cameraMedia.deQueueLoadThumbnail();
			pit.media = null;
			recycledMediaCells.add(pit);
		}
	}

	private void onScroll(int off) {
		scrollTo(contentShowStart + off);
	}

	/**
	 * For example, with fullHeight 2000 and viewHeight 800 the offset is clamped to [0, 1200];
	 * layout is redone only when the offset actually changes.
	 */
	private void scrollTo(final int pos) {
		int p = pos;

		// trim
		if (p < 0) { p = 0; }
		else if (p > fullHeight - viewHeight) { p = fullHeight - viewHeight; }

		if (p != contentShowStart) {
			contentShowStart = p;
			prepareLayout();
			requestLayout();
		}
	}

	/**
	 * Scrolls so that the row holding media ends at the bottom edge. For example, index 4 in 3
	 * columns is in row 2, so y adds the header, 2*itemSize and 3*itemSpace before scrolling to y
	 * - viewHeight. Media that is not found causes no scroll.
	 */
	public void scrollToBottom(SrcMedia media) {
		int y = 0;
		for (SrcDateGroup dg : dateGroups) {
			y += headerHeight;

			int idx = dg.mediaList.indexOf(media);
			if (idx >= 0) {
				int r = idx / columns + 1;
				y += itemSize*r + itemSpace*(r+1);
				scrollTo(y - viewHeight);
				return;
			}

			int r = (dg.mediaList.size() + columns-1) / columns;
			y += itemSize*r + itemSpace*(r+1);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(viewWidth, viewHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Positions come only from the x and y set in prepareLayout; the bounds passed in are not
		// used.
		int w = viewWidth;
		int h = headerHeight;

		int pw = itemSize;
		int ph = pw;

		for (HeaderCell ht : workingHeaderCells) {
			ht.measure(
					MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			ht.layout(0, ht.y, viewWidth, ht.y + headerHeight);
		}
		for (MediaCell pit : workingMediaCells) {
			pit.measure(
					MeasureSpec.makeMeasureSpec(pw, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(ph, MeasureSpec.EXACTLY));
			pit.layout(pit.x, pit.y, pit.x + itemSize, pit.y + itemSize);
		}
	}

	/**
	 * Only the first visible cell showing that media is updated; media without a working cell is
	 * ignored.
	 */
	public void thumbnailLoaded(CameraMedia cameraMedia) {
		for (MediaCell c : workingMediaCells) {
			if (c.media.cameraMedia == cameraMedia) {
				c.thumbnailLoaded();
				break;
			}
		}
	}
}
