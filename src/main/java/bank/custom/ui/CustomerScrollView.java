/*
 * Adds no behavior: all three constructors pass their arguments to ScrollView unchanged, so it
 * scrolls and measures just as ScrollView does.
 */
package bank.custom.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 群资料页的滚动容器 (a plain ScrollView the layout names).
 */
public class CustomerScrollView extends ScrollView {

	public CustomerScrollView(Context context) {
		super(context);
	}

	public CustomerScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomerScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
