/*
 * Touch listener that calls the activity's onSoftShow on every touch event and returns false, so
 * the touched view still handles the event itself.
 */
package cn.velnonia.webrtc;

import android.view.MotionEvent;
import android.view.View;

final class WebRtcChatActivity$4 implements View.OnTouchListener
{
	final WebRtcChatActivity activity;
	
	WebRtcChatActivity$4(WebRtcChatActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final boolean onTouch(View v, MotionEvent event)
	{
		WebRtcChatActivity activity = this.activity;
		int keyboardHeight = this.activity.oneThirdHeight;
		activity.onSoftShow();
		return false;
	}
}
