package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bank.app.AppContext;
import bank.data.model.Notice;
import server.StubServer;

/** The exam paper page loads from the exam server for the user. */
@RunWith(RobolectricTestRunner.class)
public class ExamInfoActivityTest {
	private StubServer server;

	@Before
	public void start() throws Exception {
		// Set before the server starts and the activity is built, because the loaded URL's host
		// comes from this preference.
		AppContext.preferences.put("serverHost", "127.0.0.1");
		server = StubServer.start(StubServer.IM_PORT);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void thePaperLoadsForTheUser() throws Exception {
		AppContext.CurrentUser.setId("10001");
		Notice exam = new Notice();
		exam.type = "EXAM";
		exam.contentId = "50001";
		ExamInfoActivity screen = Robolectric.buildActivity(ExamInfoActivity.class,
				new Intent().putExtra("GeneralInit", exam)).setup().get();
		String url = shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl();
		// contentId 50001 becomes exam_id and the current user 10001 becomes user_id in the query
		// string.
		assertEquals("http://127.0.0.1:8081/EXAM_ADM/PaperServlet?exam_id=50001&user_id=10001", url);
		// Reuses AddNoticePicActivityTest.fetch to read the page at that URL as text.
		String paper = AddNoticePicActivityTest.fetch(url);
		assertTrue(paper.contains("<h3>信息安全考试</h3>"));
		assertTrue(paper.contains("考生：张三"));
		assertTrue(paper.contains("<li>发现可疑邮件应如何处理？</li>"));
	}
}
