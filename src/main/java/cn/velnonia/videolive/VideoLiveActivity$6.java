/*
 * Click listener that posts startStreamTask after 100 ms; earlier pending posts are removed first,
 * so rapid clicks run the task once.
 */
package cn.velnonia.videolive;

import android.view.View;

final class VideoLiveActivity$6
	implements android.view.View.OnClickListener
{
	final VideoLiveActivity activity;

	VideoLiveActivity$6(VideoLiveActivity liveActivity)
	{
		activity = liveActivity;
	}

	@Override
	public final void onClick(View view)
	{
		activity.handler.removeCallbacks(activity.startStreamTask);
		activity.handler.postDelayed(activity.startStreamTask, 100L);
	}
}
