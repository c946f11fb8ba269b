/*
 * Click listener that schedules delayedClickTask 100 ms later, removing any pending copy first so
 * a burst of clicks leaves only one queued run.
 */
package cn.velnonia.videolive;

import android.view.View;

final class VideoLiveActivity$5
	implements android.view.View.OnClickListener
{
	final VideoLiveActivity activity;

	VideoLiveActivity$5(VideoLiveActivity liveActivity)
	{
		activity = liveActivity;
	}

	@Override
	public final void onClick(View view)
	{
		activity.handler.removeCallbacks(activity.delayedClickTask);
		activity.handler.postDelayed(activity.delayedClickTask, 100L);
	}
}
