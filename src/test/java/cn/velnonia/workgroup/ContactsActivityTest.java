/*
 * Saves 22 users as contacts of GroupScreens.SELF, then opens ContactsActivity. The rows after the
 * search box and groups must be every user but oneself, ordered by the letter
 * ContactsActivity.toSectionLetter gives each. A touch on the bottom of the SideBar must scroll
 * the last section into view. Contacts are dropped before and after the test, so neither earlier
 * nor later tests see these users.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bank.app.AppContext;
import bank.data.model.GroupMember;
import cn.changxin.app.widget.SideBar;

/** The address book: the stored users but oneself, by pinyin, and the letter bar. */
@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {

	/**
	 * The saved users stay in the shared store, so they are removed for the tests that follow.
	 */
	@After
	public void forget() {
		ContactScreens.forgetContacts();
	}

	@Test
	public void theContactsAreSortedByPinyinAndTheLastLetterJumpsToItsSection() {
		// The current user must be SELF for that user's own row to be left out of the list.
		AppContext.CurrentUser.setId(GroupScreens.SELF);
		ContactScreens.forgetContacts();
		String[] names = { "张三", "赵六", "王五", "阿明", "李四", "白雪", "陈晨", "邓超", "方芳", "高洁", "何欢",
				"江涛", "孔明", "刘备", "马云", "牛顿", "欧阳", "潘安", "秦琼", "任我行", "孙权", "唐僧" };
		// Ids run from 10001 in name order, so 张三 gets 10001.
		for (int i = 0; i < names.length; i++) {
			GroupMember user = ContactScreens.member(String.valueOf(10001 + i), names[i]);
			ContactScreens.users().saveUser(user, GroupScreens.SELF);
		}
		ContactsActivity contacts = ContactScreens.open(ContactsActivity.class, new Intent());
		ListView list = (ListView) contacts.findViewById(R.id.lv_group);

		// rows 0 and 1 are the search box and my groups
		List<String> shown = new ArrayList<String>();
		StringBuilder initials = new StringBuilder();
		// Starts after the two fixed rows.
		for (int i = 2; i < list.getAdapter().getCount(); i++) {
			String name = ((GroupMember) list.getAdapter().getItem(i)).getName();
			shown.add(name);
			initials.append(ContactsActivity.toSectionLetter(name));
		}
		// 21 of the 22 names show: one saved user is oneself and is left out.
		assertEquals(names.length - 1, shown.size());
		// Sorted by letter, 阿明 gives A and 赵六 gives Z. 李四 and 刘备 both give L, and no name gives E,
		// I, U, V, X or Y, which makes 21 letters.
		assertEquals("ABCDFGHJKLLMNOPQRSTWZ", initials.toString());
		assertEquals("赵六", shown.get(shown.size() - 1));

		int zhao = list.getAdapter().getCount() - 1;
		// 赵六 starts below the visible rows, so the final check proves the bar scrolled.
		assertTrue(zhao > list.getLastVisiblePosition());
		SideBar bar = (SideBar) contacts.findViewById(R.id.sidrbar);
		// The bar's bottom pixel row, where its last letter sits.
		float lastLetter = bar.getHeight() - 1;
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point make a tap.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, lastLetter, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, lastLetter, 0));
		// Idling lets the scroll the letter started take effect.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.getFirstVisiblePosition() <= zhao && zhao <= list.getLastVisiblePosition());
	}
}
