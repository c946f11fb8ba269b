/*
 * Spins the image about its vertical axis. startFlipping cancels any earlier animation, then
 * starts an endless one-second rotationY turn from 0 to 360 degrees and keeps it in mFlip.
 * Detaching from the window cancels it, and attaching again restarts it if it is not running.
 */
package bank.scroll.layout;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The icon of LoadingDialog: once started it turns about its vertical axis, once a second, until
 * it is gone.
 */
public class FlippingImageView extends ImageView {

	private ObjectAnimator mFlip;

	public FlippingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startFlipping() {
		if (mFlip != null) {
			mFlip.cancel();
		}
		ObjectAnimator flip = ObjectAnimator.ofFloat(this, "rotationY", 0f, 360f);
		flip.setDuration(1000);
		flip.setRepeatCount(ValueAnimator.INFINITE);
		mFlip = flip;
		flip.start();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mFlip != null && !mFlip.isStarted()) {
			mFlip.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mFlip != null) {
			mFlip.cancel();
		}
		super.onDetachedFromWindow();
	}
}
