/*
 * Click listener that sends message 3 to the activity's handler only when none is already queued,
 * so repeated taps do not stack duplicates.
 */
package cn.velnonia.videolive;

import android.view.View;

final class VideoLiveActivity$2
	implements android.view.View.OnClickListener
{
	final VideoLiveActivity activity;

	VideoLiveActivity$2(VideoLiveActivity liveActivity)
	{
		activity = liveActivity;
	}

	@Override
	public final void onClick(View view)
	{
		if (!activity.handler.hasMessages(3))
		{
			activity.handler.sendEmptyMessage(3);
		}
	}
}
