package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import bank.custom.ui.WebViewWithProgress;
import server.StubServer;

/** The data news page and a shared page load from the web server; a shared text that is no web address is not opened. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
	private StubServer server;

	@Before
	public void start() throws Exception {
		AppContext.preferences.put("serverHost", "127.0.0.1");
		server = StubServer.start(StubServer.IM_PORT);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void theDataNewsPageLoads() throws Exception {
		Gp_DataNewsActivity news = Robolectric.buildActivity(Gp_DataNewsActivity.class).setup().get();
		String url = shadowOf(((WebViewWithProgress) news.findViewById(R.id.gp_data_news)).getWebView()).getLastLoadedUrl();
		assertEquals("http://127.0.0.1:8080/testsjzb/index.php/home/index/index", url);
		assertTrue(AddNoticePicActivityTest.fetch(url).contains("图文推送"));
	}

	@Test
	public void aSharedPageLoadsAndAnythingElseIsNot() throws Exception {
		String url = "http://127.0.0.1:8080/sjzb/index.php/home/index/index?group_id=20001";
		LoadUrlWebViewActivity shared = Robolectric.buildActivity(LoadUrlWebViewActivity.class,
				new Intent().putExtra("webview", url)).setup().get();
		assertEquals(url, shadowOf((WebView) shared.findViewById(R.id.webview)).getLastLoadedUrl());
		assertTrue(AddNoticePicActivityTest.fetch(url).contains("项目组 图文推送"));

		LoadUrlWebViewActivity other = Robolectric.buildActivity(LoadUrlWebViewActivity.class,
				new Intent().putExtra("webview", "javascript:alert(1)")).setup().get();
		assertNull(shadowOf((WebView) other.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}
