package bank.custom.adapter;

import android.view.View;

import java.util.List;

/**
 * The emoji pages: the same adapter as ViewPagerAdapter under the name the chat screens give it.
 */
public final class EmotionPagerAdapter extends ViewPagerAdapter {

	public EmotionPagerAdapter(List<? extends View> views) {
		super(views);
	}
}
