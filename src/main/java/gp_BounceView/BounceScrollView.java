/*
 * Adds nothing to ScrollView; its three constructors forward to the platform's, so it can be built
 * in code or inflated from layout XML.
 */
package gp_BounceView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 管理员列表的滚动容器 (a plain ScrollView the layout names).
 */
public class BounceScrollView extends ScrollView {

	public BounceScrollView(Context context) {
		super(context);
	}

	public BounceScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BounceScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
