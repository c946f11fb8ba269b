/*
 * Shows three full-screen guide images in a ViewPager with a row of dot indicators below. One dot
 * is created per page, and each page change whitens the selected dot and greys the rest. The Back
 * key stops the network service, finishes all activities and ends the process instead of returning
 * to a previous screen.
 */
package cn.velnonia.workgroup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import bank.custom.adapter.GuidePagerAdapter;
import bank.tools.PageItemFactory;

import java.util.ArrayList;
import java.util.List;

public class GuidePageActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener {
	private ViewPager vp;
	private List<View> pageItems;
	private ImageView[] dots;
	private int viewCount;
	private LinearLayout dotView;

	/**
	 * Builds one dot per page, so it needs viewCount and dotView set first. The dots are kept in
	 * the dots array so onPageSelected can recolour them.
	 */
	private void addDots() {
		//允许多张引导页
		dots = new ImageView[viewCount];
		for (int i = 0; i < viewCount; i++) {

			ImageView imgView = new ImageView(this);

			// Only the first dot starts white, to match page 0, which the pager shows first.
			if (i == 0) {
				imgView.setBackgroundResource(R.drawable.gp_dot_white);
			} else {
				imgView.setBackgroundResource(R.drawable.gp_dot_gray);
			}

			dots[i] = imgView;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// The margins are raw pixels, 7 on each side, with no density conversion.
			params.setMargins(7, 0, 7, 0);
			imgView.setLayoutParams(params);

			dotView.addView(dots[i]);
		}
	}

	@Override
	public final void handleMessage2(Message msg) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_activity_guide_page);
		dotView = (LinearLayout) findViewById(R.id.layout_dotView);
		vp = (ViewPager) findViewById(R.id.vp_guide);
		vp.setOnPageChangeListener(this);
		pageItems = new ArrayList<View>();
		pageItems.add(PageItemFactory.createPageItem(this,
				R.drawable.gp_guidepage1));

		pageItems.add(PageItemFactory.createPageItem(this,
				R.drawable.gp_guidepage2));

		pageItems.add(PageItemFactory.createPageItem(this,
				R.drawable.gp_guidepage3));
		
		// viewCount must be set before addDots runs, since both the array size and the loop bound
		// come from it.
		viewCount = pageItems.size();
		addDots();
		PagerAdapter mPagerAdapter = new GuidePagerAdapter(pageItems);
		vp.setAdapter(mPagerAdapter);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops the service named by that action string, finishes every activity and exits
		// the process; other keys return false and are left unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			stopService(new Intent("bank.service.NetService"));
			finishAll();
			System.exit(0);
		}
		return false;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Recolours every dot on each selection, so exactly one dot is white.
		for (int i = 0; i < viewCount; i++) {

			if (i == position) {
				dots[i].setBackgroundResource(R.drawable.gp_dot_white);

			} else {
				dots[i].setBackgroundResource(R.drawable.gp_dot_gray);
			}
		}

		if (position == pageItems.size() - 1) {
			View view = pageItems.get(position);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

		}
	}
}
