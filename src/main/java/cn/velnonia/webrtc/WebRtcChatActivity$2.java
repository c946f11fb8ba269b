/*
 * Blocks the thread that runs it, polling once a second, until the signalling socket connects or
 * the activity is destroyed. It then posts message 1 to the activity's handler, but only if the
 * socket is connected.
 */
package cn.velnonia.webrtc;

final class WebRtcChatActivity$2 implements Runnable
{
	final WebRtcChatActivity activity;
	
	WebRtcChatActivity$2(WebRtcChatActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		// Wait until the signalling socket is connected or the activity is gone
		while ((!this.activity.signalClient.isWebSocketConnected()) && (!this.activity.destroyed))
		{
			Logger.log("isWebSocketConnected false");
			try
			{
				Thread.sleep(1000L);
			}
			catch (InterruptedException e1)
			{
				e1.printStackTrace();
			}
		}
		// The second check tells the two loop exits apart, so a destroyed activity that never
		// connected posts nothing.
		if (this.activity.signalClient.isWebSocketConnected())
		{
			Logger.log("isWebSocketConnected");
			this.activity.handler.sendMessage(this.activity.handler.obtainMessage(1));
		}
		else
		{
			Logger.log("isWebSocketConnected false");
		}
	}
}
