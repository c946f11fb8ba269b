/*
 * Lays every adapter row side by side in one strip, rebuilt on each layout pass and shifted left
 * by scrollOffset. Drags change the offset and request layout; setSelection leaves a pending
 * position that the next layout scrolls into view. Finger travel under 10 pixels counts as a tap
 * on the child beneath it.
 */
package bank.custom.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * 横向排列的列表（已选成员头像条）：条目从左到右排开，放不下时可左右拖动；
 * setSelection 把该条目滚到可见处，点击条目交给 OnItemClickListener。
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	private int scrollOffset;
	private int selection = -1;
	private float downX;
	private float lastX;
	/**
	 * Any data change simply rebuilds the whole strip, since onLayout asks the adapter for every
	 * row.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			requestLayout();
			invalidate();
		}
	};

	public HorizontalListView(Context context) {
		super(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		// A new adapter starts at the left end.
		scrollOffset = 0;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return selection < 0 ? null : getChildAt(selection);
	}

	/** 滚动到 position 条目，使它落在可见区域内 */
	@Override
	public void setSelection(int position) {
		selection = position;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Children are discarded and each row is made again with no view to reuse.
		removeAllViewsInLayout();
		if (adapter == null) {
			return;
		}
		int height = bottom - top;
		int[] lefts = new int[adapter.getCount() + 1];
		for (int i = 0; i < adapter.getCount(); i++) {
			View child = adapter.getView(i, null, this);
			LayoutParams params = child.getLayoutParams();
			if (params == null) {
				params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			}
			addViewInLayout(child, -1, params, true);
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			// lefts holds running edges: row i spans lefts[i] to lefts[i+1], so widths 40 and 60
			// give 0, 40, 100.
			lefts[i + 1] = lefts[i] + child.getMeasuredWidth();
		}
		int width = right - left;
		// A total of 100 in a strip 70 wide gives maxOffset 30; narrower content gives 0.
		int maxOffset = Math.max(0, lefts[adapter.getCount()] - width);
		if (selection >= 0 && selection < adapter.getCount()) {
			// Scrolls only as far as needed: a row cut off on the left gets its left edge at 0,
			// and one cut off on the right gets its right edge at the strip's right.
			if (lefts[selection] < scrollOffset) {
				scrollOffset = lefts[selection];
			} else if (lefts[selection + 1] > scrollOffset + width) {
				scrollOffset = lefts[selection + 1] - width;
			}
			selection = -1;
		}
		// Dragging only adds to the offset, so this clamp is what stops it at either end.
		scrollOffset = Math.min(Math.max(scrollOffset, 0), maxOffset);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(lefts[i] - scrollOffset, 0, lefts[i + 1] - scrollOffset, height);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			return true;
		case MotionEvent.ACTION_MOVE:
			scrollOffset += (int) (lastX - event.getX());
			lastX = event.getX();
			requestLayout();
			return true;
		case MotionEvent.ACTION_UP:
			if (Math.abs(event.getX() - downX) < 10) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (event.getX() >= child.getLeft() && event.getX() < child.getRight()) {
						performItemClick(child, i, adapter.getItemId(i));
						break;
					}
				}
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
