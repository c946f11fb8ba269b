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

	public FlippingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startFlipping() {
		ObjectAnimator flip = ObjectAnimator.ofFloat(this, "rotationY", 0f, 360f);
		flip.setDuration(1000);
		flip.setRepeatCount(ValueAnimator.INFINITE);
		flip.start();
	}
}
