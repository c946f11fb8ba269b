package bank.custom.adapter;

import android.view.View;

import java.util.List;

/**
 * The guide pages: the same adapter as ViewPagerAdapter under the name GuidePageActivity gives it.
 */
public final class GuidePagerAdapter extends ViewPagerAdapter {

	public GuidePagerAdapter(List<View> views) {
		super(views);
	}
}
