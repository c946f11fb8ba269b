/*
 * Pager adapter backed directly by the activity's pageViews list: each page is the list's own
 * view, added to the pager when instantiated and removed when destroyed.
 */
package cn.velnonia.webrtc;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

final class WebRtcChatActivity$5 extends PagerAdapter
{
	final WebRtcChatActivity activity;
	
	WebRtcChatActivity$5(WebRtcChatActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void destroyItem(ViewGroup container, int position, Object object)
	{
		((ViewPager) container).removeView((View) this.activity.pageViews.get(position));
	}
	
	@Override
	public final int getCount()
	{
		return this.activity.pageViews.size();
	}
	
	/**
	 * Returning the view itself as the page key lets isViewFromObject match by identity; with
	 * three views, positions 0 to 2 map to list indexes 0 to 2.
	 */
	@Override
	public final Object instantiateItem(ViewGroup container, int position)
	{
		((ViewPager) container).addView((View) this.activity.pageViews.get(position));
		return this.activity.pageViews.get(position);
	}
	
	@Override
	public final boolean isViewFromObject(View v1, Object v2)
	{
		return v1 == v2;
	}
}
