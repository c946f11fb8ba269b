package bank.widget.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list that lets a PullToRefreshLayout pull its header down when the first row is fully shown
 * (or the list is empty), and its footer up when the last row is fully shown.
 */
public class PullableListView extends ListView implements PullableView {

	public PullableListView(Context context) {
		super(context);
	}

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean canPullDown() {
		if (getCount() == 0) {
			return true;
		}
		return getFirstVisiblePosition() == 0 && getChildCount() > 0
				&& getChildAt(0).getTop() >= 0;
	}

	@Override
	public boolean canPullUp() {
		if (getCount() == 0) {
			return true;
		}
		int last = getChildCount() - 1;
		return getLastVisiblePosition() == getCount() - 1 && last >= 0
				&& getChildAt(last).getBottom() <= getMeasuredHeight();
	}
}
