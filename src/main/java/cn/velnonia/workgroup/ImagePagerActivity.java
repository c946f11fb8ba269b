/*
 * Shows the strings of the "image_urls" extra as swipeable pages, each built by
 * MediaDetailFragment.newInstance. It opens at the page given by "image_index", or 0 when that
 * extra is absent.
 */
package cn.velnonia.workgroup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import talratro.MediaDetailFragment;

/**
 * 图片/视频翻页查看：image_urls 每项一页（"2|…" 图片，"3|…" 视频，见 MediaDetailFragment），从 image_index 页开始。
 */
public class ImagePagerActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_activity_image_pager);
		// Declared final so the anonymous adapter below can read it.
		final String[] urls = getIntent().getStringArrayExtra("image_urls");
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// The state adapter keeps only the fragments near the current page and saves the others'
		// state, which suits long media lists.
		pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return MediaDetailFragment.newInstance(urls[position]);
			}

			@Override
			public int getCount() {
				return urls.length;
			}
		});
		pager.setCurrentItem(getIntent().getIntExtra("image_index", 0));
	}
}
