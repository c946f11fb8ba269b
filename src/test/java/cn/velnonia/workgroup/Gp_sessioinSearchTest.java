/*
 * Checks the global search screen Gp_sessioinSearch in three cases. In the first, a word from a
 * received message leads through Gp_hisrecordlist to Gp_sessionHisAct opened at that message; each
 * screen is built from the intent the one before it started. In the second, the group list shows a
 * group matched by its own name. In the third, two notices are published and the "search more"
 * page is fetched to confirm that only the notice holding the word is listed.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import bank.app.AppContext;
import bank.net.ChatMessage;
import bank.userdb.ChatManager;

import java.net.URI;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The search over everything, as 张三 (10001) uses it after 李四 (10002) wrote to him: the hit in
 * the chat records, that chat's matching records, and the history opened at the record; a group
 * found by its own name; the 图文推送 search page.
 */
@RunWith(RobolectricTestRunner.class)
public class Gp_sessioinSearchTest {
	/**
	 * The one-to-one session between 10001 and 10002, the same name the history screens look up.
	 */
	private static final String SESSION = "F2F_10001_10002";

	@Rule
	public final ChatLogin.WithLisi session = new ChatLogin.WithLisi();

	@Test
	public void aWordSentInAChatIsFoundAndItsRecordOpensTheHistoryAtIt() throws Exception {
		session.lisi.chatToUser("10001", "李四", 0, "周五交周报");
		ChatLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The search runs over stored records, so it must wait until 李四's message has been
				// saved (seq 1).
				return AppContext.chatDatabase.getMaxSeq("10001", SESSION, 9) == 1;
			}
		}, 5000);

		Gp_sessioinSearch search = Robolectric.buildActivity(Gp_sessioinSearch.class).setup().get();
		((EditText) search.findViewById(R.id.gp_name_search)).setText("周报");
		ListView records = (ListView) search.findViewById(R.id.gp_seahis_list);
		// One hit: the only message sent holds "周报".
		assertEquals(1, records.getAdapter().getCount());
		shadowOf(records).performItemClick(0);

		Intent hits = shadowOf(search).getNextStartedActivity();
		Gp_hisrecordlist recordList = Robolectric.buildActivity(Gp_hisrecordlist.class, hits).setup().get();
		ListView hitList = (ListView) recordList.findViewById(R.id.gp_histrcord_list);
		// The chat's records list has one entry, the matching message.
		assertEquals(1, hitList.getAdapter().getCount());
		shadowOf(hitList).performItemClick(0);

		Intent history = shadowOf(recordList).getNextStartedActivity();
		Gp_sessionHisAct historyScreen = Robolectric.buildActivity(Gp_sessionHisAct.class, history).setup().get();
		ListView messages = (ListView) historyScreen.findViewById(R.id.gp_list_search_his);
		// row 0 is the list's pull-down header
		ChatMessage shown = (ChatMessage) messages.getAdapter().getItem(1);
		assertEquals("周五交周报", shown.getReceiverName());
	}

	@Test
	public void aGroupFoundByItsOwnNameShowsNoMembers() throws Exception {
		ChatLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The group's member rows arrive with the login sync. Waiting for 王五's row ensures
				// the group is stored before searching.
				return ChatManager.getInstance().getMember(GroupScreens.GROUP, GroupScreens.SELF, GroupScreens.WANGWU) != null;
			}
		}, 5000);

		Gp_sessioinSearch search = Robolectric.buildActivity(Gp_sessioinSearch.class).setup().get();
		((EditText) search.findViewById(R.id.gp_name_search)).setText("项目");
		ListView groups = (ListView) search.findViewById(R.id.gp_seagroup_list);
		assertEquals(1, groups.getAdapter().getCount());
		View row = groups.getAdapter().getView(0, null, groups);
		assertEquals("项目组", ((TextView) row.findViewById(R.id.text1)).getText().toString());
		// The hit is on the group's name, not on a member, so the second line is empty.
		assertEquals("", ((TextView) row.findViewById(R.id.text2)).getText().toString());
	}

	@Test
	public void searchingMoreNoticesShowsThoseHoldingTheWord() throws Exception {
		// Each notice is published through AddNoticePicActivity, and the screen finishing is taken
		// as the sign that the publish is done.
		for (String text : new String[] { "周五交周报", "周五下午三点开会" }) {
			final AddNoticePicActivity notice = Robolectric.buildActivity(AddNoticePicActivity.class,
					new Intent().putExtra("NoticeContent", text)).setup().get();
			notice.findViewById(R.id.rightTv).performClick();
			ChatLogin.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return notice.isFinishing();
				}
			}, 5000);
		}

		Gp_sessioinSearch search = Robolectric.buildActivity(Gp_sessioinSearch.class).setup().get();
		((EditText) search.findViewById(R.id.gp_name_search)).setText("周报");
		// "Search more" starts UrlWebViewActivity. Its WebView's last URL carries the keyword.
		search.findViewById(R.id.searchmore).performClick();
		UrlWebViewActivity web = Robolectric.buildActivity(UrlWebViewActivity.class,
				shadowOf(search).getNextStartedActivity()).setup().get();
		String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
		// the keyword's characters percent-encoded (UTF-8)
		assertTrue(url, url.endsWith("&keyword=%E5%91%A8%E6%8A%A5"));
		// The URL is fetched in ASCII form, because the keyword part is percent-encoded.
		String page = AddNoticePicActivityTest.fetch(new URI(url).toASCIIString());
		assertTrue(page, page.contains(">周五交周报</a>"));
		// The second notice shares "周五" but not "周报", so its absence shows the page matches the
		// whole keyword.
		assertFalse(page, page.contains("周五下午三点开会"));
	}
}
