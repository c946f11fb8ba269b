/*
 * onMeasure pins the view to the size given through the two setters once both are positive, and
 * otherwise measures as usual; performClick finishes the set activity when no click listener took
 * the tap.
 */
package bank.custom.ui;

import android.app.Activity;
import android.content.Context;

/**
 * 全屏查看的图片：可缩放 (TouchImageView)，大小为屏幕去掉状态栏的可见区域；
 * 单击时若没有点击监听，则关闭所在的界面
 */
public class FullScreenImageView extends TouchImageView {
	private Activity mActivity;
	private int screenW;
	private int screenH;

	public FullScreenImageView(Context context) {
		super(context, null);
	}

	public void setmActivity(Activity activity) {
		mActivity = activity;
	}

	public void setScreen_W(int width) {
		// Layout is requested only on an actual change.
		if (screenW != width) {
			screenW = width;
			requestLayout();
		}
	}

	public void setScreen_H(int height) {
		if (screenH != height) {
			screenH = height;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (screenW > 0 && screenH > 0) {
			setMeasuredDimension(screenW, screenH);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public boolean performClick() {
		if (!super.performClick() && mActivity != null) {
			mActivity.finish();
		}
		// True either way, so the click always counts as handled.
		return true;
	}
}
