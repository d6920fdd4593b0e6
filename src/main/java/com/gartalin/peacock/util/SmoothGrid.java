/*
 * Draws a scrollable grid or film strip of cells from a Supplier, which gives the count and cell
 * size, draws each cell and handles selection. All geometry is derived on demand from the view and
 * cell sizes. A single scroll offset is clamped to the content whenever it is read. Drags move the
 * offset and snap to a page on release. Taps and the centre key select a cell, and the d-pad moves
 * the selection and scrolls to its page. Smooth scrolls repost a Runnable each frame until the
 * target is reached.
 */
package com.gartalin.peacock.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lays the supplier's cells out in lines. When more than one row fits, a line is a row of
 * cells and the grid scrolls vertically; when only one row fits (a film strip), a line is a
 * single cell and the strip scrolls horizontally. A page is as many lines as the view shows.
 */
public class SmoothGrid extends View {
	public static interface Supplier {
		/**
		 * status is STATUS_SELECTED (1) for the selected cell and 0 otherwise. The return values
		 * of drawItem and onSelect are never read here.
		 */
		int drawItem(Canvas canvas, Paint paint, Rect rect, int index, int status);

		int getCount();

		int itemWidth();

		int itemHeight();

		int onSelect(int index);
	}

	public static interface OnScrollListener {
		/**
		 * selected receives the first visible index, not the current selection.
		 */
		void onSmoothScroll(SmoothGrid view, int selected, int total);
	}

	private static final int STATUS_SELECTED = 1;
	private static final int FRAME_DELAY = 16;

	private Supplier mSupplier;
	private OnScrollListener mListener;
	private boolean mLoopFocus = false;
	private int mSelected = 0;
	// scroll offset in pixels along the scroll axis
	private int mScroll = 0;
	/**
	 * This is the offset a smooth scroll is heading for, and it is read only while mScrolling is
	 * set.
	 */
	private int mTarget = 0;
	private boolean mScrolling = false;

	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect mRect = new Rect();
	private final int mTouchSlop;
	private float mDownX, mDownY;
	private int mDownScroll;
	private boolean mDragging = false;

	private final Runnable mScrollStep = new Runnable() {
		public void run() {
			if (!mScrolling)
				return;
			int dist = mTarget - mScroll;
			// Each frame moves at least half a line, or a tenth of the remaining distance when
			// that is larger. With 100-pixel lines and 900 pixels to go, the steps run 90, 81, 72
			// and so on, until the 50-pixel floor takes over.
			int step = Math.max(Math.max(1, lineSize() / 2), Math.abs(dist) / 10);
			// The last step lands exactly on the target and ends the loop instead of overshooting.
			if (step >= Math.abs(dist)) {
				mScroll = mTarget;
				mScrolling = false;
			} else {
				mScroll += (dist > 0) ? step : -step;
			}
			reportScroll();
			invalidate();
			if (mScrolling)
				postDelayed(this, FRAME_DELAY);
		}
	};

	public SmoothGrid(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setFocusable(true);
		setFocusableInTouchMode(true);
		setDefaultFocusHighlightEnabled(false);
	}

	public void setSupplier(Supplier supplier) {
		mSupplier = supplier;
		invalidate();
	}

	public void setLoopFocus(boolean loop) {
		mLoopFocus = loop;
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mListener = listener;
	}

	public int getSelected() {
		return mSelected;
	}

	public void setSelected(int index) {
		mSelected = index;
		invalidate();
	}

	public void moveToSelectedPage(boolean smooth) {
		int target = pageStartOf(mSelected);
		// Jumps at once when asked to, or before layout, because smooth stepping needs real sizes.
		if (!smooth || getWidth() == 0 || getHeight() == 0) {
			stopScroll();
			mScroll = target;
			invalidate();
			return;
		}
		// The offset is clamped first so the animation starts from where the content is actually
		// drawn.
		mScroll = currentScroll();
		mTarget = target;
		if (mTarget == mScroll) {
			stopScroll();
			return;
		}
		// A running animation simply picks up the new target, so a second Runnable is never
		// posted.
		if (!mScrolling) {
			mScrolling = true;
			postDelayed(mScrollStep, FRAME_DELAY);
		}
	}

	public void onSelect(int index) {
		mSupplier.onSelect(index);
	}

	public void invalidateItem(int index) {
		// Redraws the whole view, but only when the item is on screen.
		if (isItemVisible(index))
			invalidate();
	}

	public boolean isItemVisible(int index) {
		if (index < 0 || index >= mSupplier.getCount())
			return false;
		itemRect(index, currentScroll(), mRect);
		return mRect.intersects(0, 0, getWidth(), getHeight());
	}

	public void reset() {
		stopScroll();
		mSelected = 0;
		mScroll = 0;
		invalidate();
	}

	public void stopScroll() {
		mScrolling = false;
		removeCallbacks(mScrollStep);
	}

	// Geometry. A strip has one row; its lines are single cells.

	private boolean isStrip() {
		// A view shorter than two cells makes a strip, so the scroll direction follows the view
		// size.
		return rows() <= 1;
	}

	private int cols() {
		return Math.max(1, getWidth() / mSupplier.itemWidth());
	}

	private int rows() {
		return Math.max(1, getHeight() / mSupplier.itemHeight());
	}

	private int itemsPerLine() {
		return isStrip() ? 1 : cols();
	}

	private int lineSize() {
		return isStrip() ? mSupplier.itemWidth() : mSupplier.itemHeight();
	}

	private int linesPerPage() {
		return isStrip() ? cols() : rows();
	}

	private int extent() {
		return isStrip() ? getWidth() : getHeight();
	}

	private int maxScroll() {
		int perLine = itemsPerLine();
		// Lines are rounded up to whole lines. 25 items at 4 per line take 7 lines; with 100-pixel
		// lines in a 500-pixel view, the offset ranges from 0 to 200.
		int lines = (mSupplier.getCount() + perLine - 1) / perLine;
		return Math.max(0, lines * lineSize() - extent());
	}

	private int clampScroll(int scroll) {
		return Math.max(0, Math.min(scroll, maxScroll()));
	}

	// The offset in use; the content may have shrunk since it was set.
	private int currentScroll() {
		return clampScroll(mScroll);
	}

	private int pageStartOf(int index) {
		int line = Math.max(0, index) / itemsPerLine();
		int page = line / linesPerPage();
		return clampScroll(page * linesPerPage() * lineSize());
	}

	private int firstVisibleIndex(int scroll) {
		return (scroll / lineSize()) * itemsPerLine();
	}

	private void itemRect(int index, int scroll, Rect rect) {
		int w = mSupplier.itemWidth();
		int h = mSupplier.itemHeight();
		int left, top;
		if (isStrip()) {
			left = index * w - scroll;
			// Strip cells are centred vertically, and grid columns are centred horizontally in the
			// leftover width.
			top = (getHeight() - h) / 2;
		} else {
			int cols = cols();
			left = (getWidth() - cols * w) / 2 + (index % cols) * w;
			top = (index / cols) * h - scroll;
		}
		rect.set(left, top, left + w, top + h);
	}

	private int indexAt(float x, float y) {
		int count = mSupplier.getCount();
		int scroll = currentScroll();
		int first = firstVisibleIndex(scroll);
		// Only items on lines that overlap the visible extent are tested, from the line at the
		// first visible pixel through the line at the last one.
		int last = Math.min(count, firstVisibleIndex(scroll + extent() - 1) + itemsPerLine());
		for (int i = first; i < last; i++) {
			itemRect(i, scroll, mRect);
			if (mRect.contains((int) x, (int) y))
				return i;
		}
		return -1;
	}

	private void reportScroll() {
		if (mListener != null)
			mListener.onSmoothScroll(this, firstVisibleIndex(currentScroll()),
					mSupplier.getCount());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// line and page sizes follow the view size: show the selection's page again
		if (mSupplier != null)
			moveToSelectedPage(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mSupplier == null)
			return;
		int count = mSupplier.getCount();
		if (count <= 0)
			return;
		int scroll = currentScroll();
		int first = firstVisibleIndex(scroll);
		int last = Math.min(count, firstVisibleIndex(scroll + extent() - 1) + itemsPerLine());
		for (int i = first; i < last; i++) {
			itemRect(i, scroll, mRect);
			mSupplier.drawItem(canvas, mPaint, mRect, i,
					(i == mSelected) ? STATUS_SELECTED : 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float pos;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A touch stops any smooth scroll and clamps the offset, so the drag starts from what
			// is shown.
			stopScroll();
			mScroll = currentScroll();
			mDownX = event.getX();
			mDownY = event.getY();
			mDownScroll = mScroll;
			mDragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			// Dragging left, or up in a grid, makes pos positive and increases the offset.
			pos = isStrip() ? mDownX - event.getX() : mDownY - event.getY();
			// Moves that stay within the touch slop leave the gesture a tap.
			if (!mDragging && Math.abs(pos) > mTouchSlop)
				mDragging = true;
			if (mDragging) {
				int scroll = clampScroll(mDownScroll + (int) pos);
				if (scroll != mScroll) {
					mScroll = scroll;
					reportScroll();
					invalidate();
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				mDragging = false;
				snapToPage();
			} else {
				// A tap that misses every cell, for example one in the side margins, selects
				// nothing.
				int index = indexAt(event.getX(), event.getY());
				if (index >= 0) {
					setSelected(index);
					onSelect(index);
				}
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				snapToPage();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	// Scrolls smoothly to the page start nearest the current offset.
	private void snapToPage() {
		int pageSize = linesPerPage() * lineSize();
		// Rounds to the nearest page. With 300-pixel pages, offset 140 snaps to 0 and offset 160
		// snaps to 300.
		int page = (mScroll + pageSize / 2) / pageSize;
		mTarget = clampScroll(page * pageSize);
		if (mTarget != mScroll && !mScrolling) {
			mScrolling = true;
			postDelayed(mScrollStep, FRAME_DELAY);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int step;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			step = -1;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			step = 1;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			// Up and down move a whole row in a grid, but only one cell in a strip, like left and
			// right.
			step = -itemsPerLine();
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			step = itemsPerLine();
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			onSelect(mSelected);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}

		int count = mSupplier.getCount();
		if (count <= 0)
			return true;
		int old = mSelected;
		int sel = old + step;
		// Past either end the selection stays put. With looping on, it wraps to the other end
		// instead: stepping down past the last row goes to index 0, not to the same column.
		if (sel < 0 || sel >= count) {
			if (!mLoopFocus)
				return true;
			sel = (sel < 0) ? count - 1 : 0;
		}
		setSelected(sel);

		int scroll = currentScroll();
		itemRect(sel, scroll, mRect);
		boolean shown = isStrip() ? (mRect.left >= 0 && mRect.right <= getWidth())
				: (mRect.top >= 0 && mRect.bottom <= getHeight());
		int perPage = itemsPerLine() * linesPerPage();
		// Scrolls when the selection crosses into another page or ends up even partly off screen.
		// A negative old selection counts as 0.
		if (Math.max(0, old) / perPage != sel / perPage || !shown)
			moveToSelectedPage(true);
		return true;
	}
}
