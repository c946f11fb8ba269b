package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import bank.app.AppContext;
import bank.net.ChatMessage;
import bank.service.NetService;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import server.ImTestClient;
import server.StubServer;

/**
 * The search over everything, as 张三 (10001) uses it after 李四 (10002) wrote to him: the hit in
 * the chat records, that chat's matching records, and the history opened at the record.
 */
@RunWith(RobolectricTestRunner.class)
public class Gp_sessioinSearchTest {
	private static final String SESSION = "F2F_10001_10002";

	private StubServer server;
	private ServiceController<NetService> service;
	private ImTestClient lisi;

	@Before
	public void startServer() throws Exception {
		ChatLogin.freshProcess();
		server = StubServer.start(StubServer.IM_PORT);
	}

	@After
	public void stop() throws Exception {
		if (lisi != null) {
			lisi.close();
		}
		if (service != null) {
			service.destroy();
		}
		server.stop();
	}

	@Test
	public void aWordSentInAChatIsFoundAndItsRecordOpensTheHistoryAtIt() throws Exception {
		service = ChatLogin.login("zhangsan", "zs123456");
		lisi = ImTestClient.login("lisi", "ls123456");
		lisi.chatToUser("10001", "李四", 0, "周五交周报");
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
