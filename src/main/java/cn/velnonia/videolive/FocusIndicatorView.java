package cn.velnonia.videolive;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the focus mark: child is its first child view, the one whose background shows the focus
 * state.
 */
public class FocusIndicatorView extends FrameLayout
{
	protected View child;

	public FocusIndicatorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		child = getChildAt(0);
	}
}
