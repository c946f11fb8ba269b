/*
 * Click listener that queues clickTask on the handler without delay, removing any queued copy
 * first so at most one run is pending.
 */
package cn.velnonia.videolive;

import android.view.View;

final class VideoLiveActivity$7
	implements android.view.View.OnClickListener
{
	final VideoLiveActivity activity;

	VideoLiveActivity$7(VideoLiveActivity liveActivity)
	{
		activity = liveActivity;
	}

	@Override
	public final void onClick(View view)
	{
		activity.handler.removeCallbacks(activity.clickTask);
		activity.handler.post(activity.clickTask);
	}
}
