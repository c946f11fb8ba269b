/*
 * Checks that GuidePageActivity shows three pages and three dots, with the white dot on the shown
 * page. Moving to page 2 must turn dots 0 and 1 gray and dot 2 white.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The three guide pages page through, the white dot following the page shown. */
@RunWith(RobolectricTestRunner.class)
public class GuidePageActivityTest {

	/**
	 * Dots are told apart by the drawable resource their background was created from.
	 */
	private static int dot(LinearLayout dots, int i) {
		return shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId();
	}

	@Test
	public void theDotFollowsThePage() {
		GuidePageActivity guide = Robolectric.buildActivity(GuidePageActivity.class).setup().get();
		ViewPager pages = (ViewPager) guide.findViewById(R.id.vp_guide);
		LinearLayout dots = (LinearLayout) guide.findViewById(R.id.layout_dotView);
		assertEquals(3, pages.getAdapter().getCount());
		assertEquals(3, dots.getChildCount());
		assertEquals(R.drawable.gp_dot_white, dot(dots, 0));

		pages.setCurrentItem(2);
		// Idling runs the pager's page-change handling, which recolours the dots.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, pages.getCurrentItem());
		assertEquals(R.drawable.gp_dot_gray, dot(dots, 0));
		assertEquals(R.drawable.gp_dot_gray, dot(dots, 1));
		assertEquals(R.drawable.gp_dot_white, dot(dots, 2));
	}
}
