/*
 * A RelativeLayout that reports its own height changes to one registered listener, passing the new
 * and old heights. Each size change notifies the listener on a newly started thread rather than
 * the thread that delivered the change.
 */
package bank.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class HeightChangedLayout extends RelativeLayout {
	
	/**
	 * 控件容器变化监听接口。
	 *
	 */
	public interface OnLayoutSizeChangedListener {
		/**
		 * 当控件容器高度发生变化时调用。
		 * @param height 当前容器高度
		 * @param oldHeight 之前容器高度
		 */
		void onLayoutSizeChanged(int height, int oldHeight);
	}
	
	/**
	 * Holds at most one listener; while null, size changes are not reported.
	 */
	private OnLayoutSizeChangedListener sizeListener;
	
	public HeightChangedLayout(Context context) {
		super(context);
	}
	
	public HeightChangedLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Only heights are passed on and widths are dropped; on the first size assignment the old
	 * height arrives as 0.
	 */
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// A new thread is started for every size change, so the listener runs on that thread.
		new Thread(new Runnable() {
			@Override public void run() {
				// The field is read when the thread runs, so whatever listener is set at that
				// moment gets the call.
				if (sizeListener != null) sizeListener.onLayoutSizeChanged(h, oldh);
			}
		}).start();
	}
	
	/**
	 * Replaces any earlier listener; passing null stops notifications.
	 */
	public void setLayoutSizeChangedListener(OnLayoutSizeChangedListener listener) {
		this.sizeListener = listener;
	}

	
}
