/*
 * Runnable that switches the activity's view pager to its second page, index 1.
 */
package cn.velnonia.webrtc;

final class WebRtcChatActivity$6 implements Runnable
{
	final WebRtcChatActivity activity;
	
	WebRtcChatActivity$6(WebRtcChatActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		this.activity.viewPager.setCurrentItem(1);
	}
}
