/*
 * A PhotoView that keeps its pinch, double-tap zoom and drag, and turns a single tap on the
 * picture into an ordinary click of this view.
 */
package bank.custom.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 可缩放的图片：双指或双击缩放、拖动 (PhotoView)；单击交给控件的点击监听
 */
public class TouchImageView extends PhotoView {

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
			@Override
			public void onViewTap(View view, float x, float y) {
				// performClick runs whatever listener setOnClickListener registered.
				performClick();
			}
		});
	}
}
