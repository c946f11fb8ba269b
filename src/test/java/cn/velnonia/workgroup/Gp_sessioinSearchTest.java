package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import bank.app.AppContext;
import bank.net.ChatMessage;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The search over everything, as 张三 (10001) uses it after 李四 (10002) wrote to him: the hit in
 * the chat records, that chat's matching records, and the history opened at the record.
 */
@RunWith(RobolectricTestRunner.class)
public class Gp_sessioinSearchTest {
	private static final String SESSION = "F2F_10001_10002";

	@Rule
	public final ChatLogin.WithLisi session = new ChatLogin.WithLisi();

	@Test
	public void aWordSentInAChatIsFoundAndItsRecordOpensTheHistoryAtIt() throws Exception {
		session.lisi.chatToUser("10001", "李四", 0, "周五交周报");
		ChatLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppContext.chatDatabase.getMaxSeq("10001", SESSION, 9) == 1;
			}
		}, 5000);

		Gp_sessioinSearch search = Robolectric.buildActivity(Gp_sessioinSearch.class).setup().get();
		((EditText) search.findViewById(R.id.gp_name_search)).setText("周报");
		ListView records = (ListView) search.findViewById(R.id.gp_seahis_list);
		assertEquals(1, records.getAdapter().getCount());
		shadowOf(records).performItemClick(0);

		Intent hits = shadowOf(search).getNextStartedActivity();
		Gp_hisrecordlist recordList = Robolectric.buildActivity(Gp_hisrecordlist.class, hits).setup().get();
		ListView hitList = (ListView) recordList.findViewById(R.id.gp_histrcord_list);
		assertEquals(1, hitList.getAdapter().getCount());
		shadowOf(hitList).performItemClick(0);

		Intent history = shadowOf(recordList).getNextStartedActivity();
		Gp_sessionHisAct historyScreen = Robolectric.buildActivity(Gp_sessionHisAct.class, history).setup().get();
		ListView messages = (ListView) historyScreen.findViewById(R.id.gp_list_search_his);
		// row 0 is the list's pull-down header
		ChatMessage shown = (ChatMessage) messages.getAdapter().getItem(1);
		assertEquals("周五交周报", shown.getReceiverName());
	}
}
