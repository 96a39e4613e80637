/*
 * Stand-in for com.devsmart.android.ui.HorizontalListView (DevsmartLib-Android), which no
 * registry serves: a small horizontal AdapterView<ListAdapter> that lays its items out left to
 * right, scrolls them on a horizontal drag, reports taps as item clicks with the adapter position
 * and follows the adapter's DataSetObserver. Written from the app's calls.
 */
package com.devsmart.android.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	private boolean dataChanged = true;
	private int firstPosition = 0;
	private int firstLeft = 0;
	private final List<List<View>> scrap = new ArrayList<List<View>>();
	private final int touchSlop;
	private float downX, downY, lastX;
	private boolean dragging;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			dataChanged = true;
			firstPosition = 0;
			firstLeft = 0;
			requestLayout();
			invalidate();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter newAdapter) {
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
		}
		adapter = newAdapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		scrap.clear();
		removeAllViewsInLayout();
		firstPosition = 0;
		firstLeft = 0;
		dataChanged = true;
		requestLayout();
		invalidate();
	}

	@Override
	public int getCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/**
	 * Keeps the given position at the left padding edge on the next layout and ignores a position
	 * outside the adapter; the library's own setSelection does nothing.
	 */
	@Override
	public void setSelection(int position) {
		if (position < 0 || position >= getCount()) {
			return;
		}
		firstPosition = position;
		firstLeft = getPaddingLeft();
		requestLayout();
	}

	@Override
	public int getFirstVisiblePosition() {
		return firstPosition;
	}

	@Override
	public int getLastVisiblePosition() {
		return firstPosition + getChildCount() - 1;
	}

	@Override
	public int getPositionForView(View view) {
		View child = view;
		while (child != null && child.getParent() != this) {
			child = child.getParent() instanceof View ? (View) child.getParent() : null;
		}
		if (child == null) {
			return INVALID_POSITION;
		}
		int index = indexOfChild(child);
		return index < 0 ? INVALID_POSITION : firstPosition + index;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY) {
			int childHeight = 0;
			if (getCount() > 0) {
				View child = getChildCount() > 0 && !dataChanged ? getChildAt(0) : obtainView(firstPosition < getCount() ? firstPosition : 0, true);
				measureItem(child, heightMeasureSpec);
				childHeight = child.getMeasuredHeight();
			}
			childHeight += getPaddingTop() + getPaddingBottom();
			height = heightMode == MeasureSpec.AT_MOST ? Math.min(childHeight, height) : childHeight;
		}
		setMeasuredDimension(width, Math.max(height, getSuggestedMinimumHeight()));
	}

	private void measureItem(View child, int parentHeightSpec) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = generateDefaultLayoutParams();
			child.setLayoutParams(lp);
		}
		int widthSpec;
		int available = getWidth() - getPaddingLeft() - getPaddingRight();
		if (lp.width >= 0) {
			widthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
		} else if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT && available > 0) {
			widthSpec = MeasureSpec.makeMeasureSpec(available, MeasureSpec.EXACTLY);
		} else {
			widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(widthSpec, getChildMeasureSpec(parentHeightSpec, getPaddingTop() + getPaddingBottom(), lp.height));
	}

	private View obtainView(int position, boolean keepAsScrap) {
		int type = adapter.getItemViewType(position);
		View convert = null;
		List<View> views = type >= 0 && type < scrap.size() ? scrap.get(type) : null;
		if (views != null && !views.isEmpty()) {
			convert = views.remove(views.size() - 1);
		}
		View view = adapter.getView(position, convert, this);
		if (keepAsScrap) {
			addScrap(view, type);
		}
		return view;
	}

	private void addScrap(View view, int type) {
		if (type < 0) {
			return;
		}
		while (scrap.size() <= type) {
			scrap.add(new ArrayList<View>());
		}
		scrap.get(type).add(view);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		layoutItems();
		int count = getCount();
		int right = getWidth() - getPaddingRight();
		if (count > 0 && getChildCount() > 0 && firstPosition + getChildCount() == count) {
			View last = getChildAt(getChildCount() - 1);
			int gap = right - last.getRight();
			if (gap > 0 && (firstPosition > 0 || firstLeft < getPaddingLeft())) {
				firstLeft += gap;
				layoutItems();
			}
		}
	}

	private void layoutItems() {
		int count = getCount();
		SparseArray<View> active = new SparseArray<View>();
		Map<View, Integer> detached = new HashMap<View, Integer>();
		if (dataChanged) {
			for (int i = 0; i < getChildCount(); i++) {
				addScrap(getChildAt(i), adapter == null || firstPosition + i >= count ? 0 : adapter.getItemViewType(firstPosition + i));
			}
			removeAllViewsInLayout();
		} else {
			for (int i = 0; i < getChildCount(); i++) {
				active.put(firstPosition + i, getChildAt(i));
				detached.put(getChildAt(i), firstPosition + i);
			}
			detachAllViewsFromParent();
		}
		dataChanged = false;
		if (count == 0) {
			firstPosition = 0;
			firstLeft = getPaddingLeft();
			return;
		}
		if (firstPosition >= count) {
			firstPosition = count - 1;
		}
		int heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
		int left = getPaddingLeft();
		int right = getWidth() - getPaddingRight();
		// items come in from the left while the first one starts inside the view
		while (firstLeft > left && firstPosition > 0) {
			View child = itemView(active, firstPosition - 1, heightSpec);
			firstPosition--;
			firstLeft -= child.getMeasuredWidth();
			active.put(firstPosition, child);
		}
		if (firstPosition == 0 && firstLeft > left) {
			firstLeft = left;
		}
		int x = firstLeft;
		int position = firstPosition;
		while (position < count && (x < right || getChildCount() == 0)) {
			View child = itemView(active, position, heightSpec);
			int w = child.getMeasuredWidth();
			if (x + w <= left && position < count - 1 && getChildCount() == 0) {
				// wholly off to the left: it is not shown
				if (!detached.containsKey(child)) {
					addScrap(child, adapter.getItemViewType(position));
				}
				x += w;
				position++;
				firstPosition = position;
				firstLeft = x;
				continue;
			}
			if (detached.remove(child) != null) {
				attachViewToParent(child, -1, child.getLayoutParams());
			} else {
				addViewInLayout(child, -1, child.getLayoutParams(), true);
			}
			int top = getPaddingTop();
			child.layout(x, top, x + w, top + child.getMeasuredHeight());
			x += w;
			position++;
		}
		for (int i = 0; i < active.size(); i++) {
			View unused = active.valueAt(i);
			if (unused.getParent() == null && !detached.containsKey(unused)) {
				addScrap(unused, adapter.getItemViewType(active.keyAt(i)));
			}
		}
		for (Map.Entry<View, Integer> unused : detached.entrySet()) {
			removeDetachedView(unused.getKey(), false);
			addScrap(unused.getKey(), adapter.getItemViewType(Math.min(unused.getValue(), count - 1)));
		}
	}

	private View itemView(SparseArray<View> active, int position, int heightSpec) {
		View child = active.get(position);
		if (child != null) {
			active.remove(position);
		} else {
			child = obtainView(position, false);
		}
		measureItem(child, heightSpec);
		return child;
	}

	private void scrollByPixels(int dx) {
		if (dx == 0 || getCount() == 0) {
			return;
		}
		int count = getCount();
		if (dx > 0 && firstPosition + getChildCount() >= count && getChildCount() > 0) {
			// at the end: the last item does not go left of the right edge
			int room = getChildAt(getChildCount() - 1).getRight() - (getWidth() - getPaddingRight());
			dx = Math.min(dx, Math.max(room, 0));
		}
		firstLeft -= dx;
		requestLayout();
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			lastX = downX;
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(ev.getX() - downX) > touchSlop && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
				startDrag();
			}
			break;
		default:
			break;
		}
		return dragging;
	}

	private void startDrag() {
		dragging = true;
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	/**
	 * Scrolling here follows the finger only while it moves. The library drives scrolling with a
	 * GestureDetector and a Scroller, so there a released drag flings on and a long press reports
	 * an item long click; neither happens in this stub.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			lastX = downX;
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
				startDrag();
			}
			if (dragging) {
				scrollByPixels((int) (lastX - ev.getX()));
				lastX = ev.getX();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				tapAt((int) ev.getX(), (int) ev.getY());
			}
			dragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			return true;
		default:
			return super.onTouchEvent(ev);
		}
	}

	private void tapAt(int x, int y) {
		Rect frame = new Rect();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.getHitRect(frame);
			if (frame.contains(x, y)) {
				int position = firstPosition + i;
				performItemClick(child, position, adapter.getItemId(position));
				return;
			}
		}
	}
}
