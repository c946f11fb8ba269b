package cn.velnonia.webrtc;

import android.view.View;

final class WebRtcChatActivity$7 implements View.OnLayoutChangeListener
{
	final WebRtcChatActivity activity;
	
	WebRtcChatActivity$7(WebRtcChatActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
	{
		// A height change of more than a third of the screen means the soft keyboard opened or closed
		int threshold = this.activity.screenHeight / 3;
		// Zero bottoms are skipped. With screenHeight 1920 the threshold is 640, so oldBottom 1920
		// and bottom 1200 store 720.
		if ((oldBottom != 0) && (bottom != 0) && (oldBottom - bottom > threshold))
		{
			this.activity.oneThirdHeight = (oldBottom - bottom);
		}
		else if ((oldBottom != 0) && (bottom != 0) && (bottom - oldBottom > threshold))
		{
			this.activity.onSoftPop();
		}
	}
}
