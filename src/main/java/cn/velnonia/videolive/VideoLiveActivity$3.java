/*
 * Click listener for the action text: while streaming it finishes the activity; otherwise it locks
 * the text, greys it, marks the record state as not recording, and schedules startStreamTask after
 * 100 ms.
 */
package cn.velnonia.videolive;

import android.view.View;

import cn.velnonia.workgroup.R;

final class VideoLiveActivity$3
	implements android.view.View.OnClickListener
{
	final VideoLiveActivity activity;

	VideoLiveActivity$3(VideoLiveActivity liveActivity)
	{
		activity = liveActivity;
	}

	@Override
	public final void onClick(View view)
	{
		if (activity.streaming)
		{
			activity.finish();
		} else
		{
			// The text is disabled and made unclickable before scheduling, so further taps cannot
			// queue another start while this one is pending.
			activity.actionText.setEnabled(false);
			activity.actionText.setClickable(false);
			activity.actionText.setTextColor(activity.getResources().getColor(R.color.gp_gray));
			// Removing any pending startStreamTask first keeps at most one queued, so the 100 ms
			// delay restarts instead of stacking.
			activity.handler.removeCallbacks(activity.startStreamTask);
			activity.handler.postDelayed(activity.startStreamTask, 100L);
			activity.updateRecordState(false);
			activity.recordButton.setBackground(activity.getResources().getDrawable(R.drawable.gp_video_recorder_start_btn_pressed));
		}
	}
}
