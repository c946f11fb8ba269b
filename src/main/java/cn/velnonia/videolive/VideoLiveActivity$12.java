/*
 * Runnable that sets the activity's streaming flag and updates the record button. Because
 * recording is a constant true, each run sets streaming to true, shows the stop image and leaves
 * the button in its pressed state.
 */
package cn.velnonia.videolive;

import cn.velnonia.workgroup.R;

final class VideoLiveActivity$12 implements Runnable
{
	final boolean recording = true;
	final VideoLiveActivity activity;

	VideoLiveActivity$12(VideoLiveActivity liveActivity)
	{
		activity = liveActivity;
	}

	@Override
	public final void run()
	{
		activity.streaming = recording;
		if (recording)
		{
			activity.recordButton.setBackground(activity.getResources().getDrawable(R.drawable.gp_video_recorder_stop_btn));
		} else
		{
			activity.recordButton.setBackground(activity.getResources().getDrawable(R.drawable.gp_video_recorder_start_btn));
		}
		activity.recordButton.setPressed(recording);
	}
}
