/*
 * Click listener that toggles the torch: on the calling thread it flips the activity's torchOn
 * flag and swaps the button image, then it starts a new thread to call turnLightOn or
 * turnLightOff, so the click handler does not wait on the streaming manager.
 */
package cn.velnonia.videolive;

import android.view.View;

import cn.velnonia.workgroup.R;

final class VideoLiveActivity$4
	implements android.view.View.OnClickListener
{
	final VideoLiveActivity activity;

	VideoLiveActivity$4(VideoLiveActivity liveActivity)
	{
		activity = liveActivity;
	}

	@Override
	public final void onClick(View view)
	{
		// The flag and image change before the thread starts, so they show the requested state
		// even if the light call has not finished yet.
		if (!activity.torchOn)
		{
			activity.torchOn = true;
			activity.torchButton.setBackground(activity.getResources().getDrawable(R.drawable.gp_videolive_torch_on));
			final Thread torchThread = new Thread(new Runnable() {
				@Override
				public final void run()
				{
					activity.streamingManager.turnLightOn();
				}
			});
			torchThread.start();
		} else
		{
			activity.torchOn = false;
			activity.torchButton.setBackground(activity.getResources().getDrawable(R.drawable.gp_videolive_torch_off));
			final Thread torchThread = new Thread(new Runnable() {
				@Override
				public final void run()
				{
					activity.streamingManager.turnLightOff();
				}
			});
			torchThread.start();
		}
	}
}
