/*
 * Drives an AnimationDrawable's frame changes through a TextView: each scheduled frame posts a
 * redraw of the view and posts this drawable again as a Runnable after the current frame's
 * duration, until stop sets the stopped flag.
 */
package bank.tools;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

/**
 * 此类用于创建，操作转动图标
 */
public final class LoadingDrawable extends AnimationDrawable {
	private int currentFrame = -1;

	private TextView target;

	private boolean stopped = false;

	public LoadingDrawable(TextView target) {
		this.target = target;
	}

	@Override
	public void invalidateDrawable(Drawable who) {
		super.invalidateDrawable(who);
	}

	@Override
	public void scheduleSelf(Runnable what, long when) {
		if (!stopped) {
			target.postInvalidate();
			target.postDelayed(this, this.getDuration(currentFrame));
		}
	}

	@Override
	public boolean selectDrawable(int idx) {
		currentFrame = idx;
		return super.selectDrawable(idx);
	}

	@Override
	public void stop() {
		super.stop();
		stopped = true;
	}

	@Override
	public void start() {
		// Cleared before super.start, which schedules the first frame through scheduleSelf.
		stopped = false;
		super.start();
	}
}
