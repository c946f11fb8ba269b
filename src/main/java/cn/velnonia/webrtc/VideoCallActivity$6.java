/*
 * Image-loading callback: once the avatar bitmap arrives, it shows the bitmap in the avatar view
 * and the BlurUtil.blur result in the background view, then makes both views visible; any
 * exception is logged.
 */
package cn.velnonia.webrtc;

import android.graphics.Bitmap;
import android.view.View;

import bank.tools.BlurUtil;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * 加载头像
 * 同时设置背景毛玻璃效果
 */
final class VideoCallActivity$6 extends SimpleImageLoadingListener {

	final VideoCallActivity activity;

	VideoCallActivity$6(VideoCallActivity videoCallActivity){
		activity = videoCallActivity;
	}

	@Override
	public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		try {
			activity.blurBackgroundView.setImageBitmap(BlurUtil.blur(loadedImage));
			activity.avatarView.setImageBitmap(loadedImage);
			activity.blurBackgroundView.setVisibility(View.VISIBLE);
			activity.avatarView.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
