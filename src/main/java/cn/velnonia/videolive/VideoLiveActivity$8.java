/*
 * Touch listener that hides the soft keyboard for the chat input on every touch. It returns false
 * on both paths, so the touch still reaches the view's normal handling, and any exception is only
 * logged.
 */
package cn.velnonia.videolive;

import android.view.MotionEvent;
import android.view.View;

import bank.tools.InputMethodUtils;

final class VideoLiveActivity$8
	implements android.view.View.OnTouchListener
{
	final VideoLiveActivity activity;

	VideoLiveActivity$8(VideoLiveActivity liveActivity)
	{
		activity = liveActivity;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event)
	{
		try
		{
			InputMethodUtils.hideSoftInput(activity.chatInput, activity);
			return false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
}
