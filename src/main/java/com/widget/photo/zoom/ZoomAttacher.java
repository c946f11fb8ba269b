package com.widget.photo.zoom;

import android.view.View;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * PhotoView's zoom attacher (pinch, double tap, drag) with a tap listener as a public field.
 */
public class ZoomAttacher extends PhotoViewAttacher {

	public interface OnTapListener {
		void onTap();
	}

	public OnTapListener tapListener;

	public ZoomAttacher(ImageView imageView) {
		super(imageView);
		setOnViewTapListener(new OnViewTapListener() {
			@Override
			public void onViewTap(View view, float x, float y) {
				if (tapListener != null) {
					tapListener.onTap();
				}
			}
		});
	}
}
