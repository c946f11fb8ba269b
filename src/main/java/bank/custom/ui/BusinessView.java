/*
 * Turns any ListAdapter into sideways pages, one page per row, and forwards page selection to an
 * OnPageSelectedListener. Each page is built by the list adapter with no view to reuse, and
 * removed when the pager discards it.
 */
package bank.custom.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * The emoji panel's pages: each row of a list adapter is one page, paged sideways; the flow
 * indicator hears the page shown.
 */
public class BusinessView extends ViewPager {

	public BusinessView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(final ListAdapter pages) {
		// The argument is a PagerAdapter, so this resolves to ViewPager's own setAdapter, not back
		// to this overload.
		setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.getCount();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = pages.getView(position, null, container);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}

	public void setFlowIndicator(final OnPageSelectedListener listener) {
		// Each call adds a further listener, and earlier ones keep firing.
		addOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				listener.onPageSelected(position);
			}
		});
	}
}
