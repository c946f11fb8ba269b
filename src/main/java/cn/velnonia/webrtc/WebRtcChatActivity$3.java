/*
 * A Runnable bound to the activity whose run method does nothing.
 */
package cn.velnonia.webrtc;

final class WebRtcChatActivity$3 implements Runnable
{
	final WebRtcChatActivity activity;
	
	WebRtcChatActivity$3(WebRtcChatActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
	}
}
