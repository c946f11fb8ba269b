package bank.custom.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The recent-session list. RecentListAdapter binds no row while isBusy is set.
 */
public class MyRecentListView extends ListView {

	public boolean isBusy = false;

	public MyRecentListView(Context context) {
		super(context);
	}

	public MyRecentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
