/*
 * Touch listener that hides the soft keyboard for chatInput and then calls the activity's
 * onSoftPop, returning false so the touched view still receives the event.
 */
package cn.velnonia.webrtc;

import android.view.MotionEvent;
import android.view.View;

import bank.tools.InputMethodUtils;

final class WebRtcChatActivity$9 implements View.OnTouchListener
{
	final WebRtcChatActivity activity;
	
	WebRtcChatActivity$9(WebRtcChatActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final boolean onTouch(View v, MotionEvent event)
	{
		InputMethodUtils.hideSoftInput(this.activity.chatInput, this.activity);
		this.activity.onSoftPop();
		return false;
	}
}
