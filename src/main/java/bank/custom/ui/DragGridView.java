package bank.custom.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import bank.custom.adapter.DragSortable;

/**
 * A grid whose items are reordered by dragging: a long press picks an item up, moving over another
 * item moves it there (the adapter, which must be a DragSortable, moves its data and the
 * OnExchangeListener hears of each step), and lifting the finger puts it down.
 */
public class DragGridView extends GridView {

	public interface OnExchangeListener {
		void swapItems(int from, int to);
	}

	private OnExchangeListener exchangeListener;
	/** The position of the item being dragged, or -1. */
	private int dragPosition = -1;

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				dragPosition = position;
				((DragSortable) getAdapter()).setSelectedPosition(position);
				return true;
			}
		});
	}

	public void setExchangeListener(OnExchangeListener listener) {
		this.exchangeListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragPosition == -1) {
			return super.onTouchEvent(ev);
		}
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (position != INVALID_POSITION && position != dragPosition) {
				((DragSortable) getAdapter()).moveItem(dragPosition, position);
				if (exchangeListener != null) {
					exchangeListener.swapItems(dragPosition, position);
				}
				dragPosition = position;
				((DragSortable) getAdapter()).setSelectedPosition(position);
			}
		} else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			dragPosition = -1;
			((DragSortable) getAdapter()).setSelectedPosition(-1);
		}
		return true;
	}
}
