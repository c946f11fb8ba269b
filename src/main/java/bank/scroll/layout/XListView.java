/*
 * Tracks vertical drags on the list. While the first row is showing, a downward move grows the
 * header by the distance moved. Lifting the finger after pulling at least pullDistance (60dp) asks
 * the listener for a refresh; a shorter pull collapses the header. The footer is shown by
 * setPullLoadEnable and starts a load when clicked. The refreshing and loading flags block repeat
 * requests until stopRefresh or stopLoadMore clears them.
 */
package bank.scroll.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list with a pull-down header (pulling the top down past the header's height asks for a
 * refresh) and a "load more" footer row. One header row comes before the adapter's rows, so item
 * positions are one past the adapter's.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	public interface XListViewListener extends IXListViewListener {
	}

	private IXListViewListener listener;
	private final TextView header;
	private final TextView footer;
	private final int pullDistance;
	/**
	 * -1 means no drag is in progress; a MOVE that comes with no DOWN before it takes its own Y as
	 * the starting point.
	 */
	private float lastY = -1;
	private int pulled;
	private boolean refreshing;
	private boolean loading;

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pullDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
				context.getResources().getDisplayMetrics());
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setPadding(0, 0, 0, 0);
		addHeaderView(header, null, false);
		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		footer.setPadding(0, pullDistance / 4, 0, pullDistance / 4);
		footer.setText("查看更多");
		footer.setVisibility(View.GONE);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		footer.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void stopRefresh() {
		refreshing = false;
		showPulled(0);
	}

	public void stopLoadMore() {
		loading = false;
		footer.setText("查看更多");
	}

	private void showPulled(int distance) {
		pulled = distance;
		// Half the distance goes above the text and half below, so the header grows by the full
		// distance; e.g. 120px pulled gives 60px on each side.
		header.setPadding(0, distance / 2, 0, distance / 2);
		if (refreshing) {
			header.setText("正在刷新...");
		} else if (distance == 0) {
			header.setText("");
		} else {
			header.setText(distance >= pullDistance ? "松开刷新" : "下拉刷新");
		}
	}

	private void startLoadMore() {
		if (!loading && listener != null) {
			loading = true;
			footer.setText("正在加载...");
			listener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (lastY == -1) {
				lastY = ev.getRawY();
			}
			float dy = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// The header only grows when the list is at its top. Once it is pulled, upward moves
			// shrink it, never below 0. The event is consumed so the list does not scroll
			// meanwhile.
			if (!refreshing && getFirstVisiblePosition() == 0 && (pulled > 0 || dy > 0)) {
				showPulled(Math.max(0, pulled + (int) dy));
				if (pulled > 0) {
					return true;
				}
			}
			break;
		// UP, CANCEL and every other action end the drag; while a refresh is running, neither
		// branch runs and the header stays at pullDistance.
		default:
			lastY = -1;
			if (pulled >= pullDistance && !refreshing && listener != null) {
				refreshing = true;
				showPulled(pullDistance);
				listener.onRefresh();
			} else if (!refreshing) {
				showPulled(0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
