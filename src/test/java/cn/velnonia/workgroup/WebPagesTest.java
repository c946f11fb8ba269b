package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import bank.app.AppContext;
import bank.custom.ui.WebViewWithProgress;
import bank.service.NetService;
import bank.tools.SessionEncoder;
import server.StubServer;

/**
 * The data news page and a shared page load from the web server; a shared text that is no web
 * address is not opened; a picture a page asks for is kept and the page told where.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
	private StubServer server;
	private ServiceController<NetService> service;

	@Before
	public void start() throws Exception {
		AppContext.preferences.put("serverHost", "127.0.0.1");
		server = StubServer.start(StubServer.IM_PORT);
	}

	@After
	public void stop() {
		if (service != null) {
			service.destroy();
		}
		server.stop();
	}

	@Test
	public void theDataNewsPageLoads() throws Exception {
		Gp_DataNewsActivity news = Robolectric.buildActivity(Gp_DataNewsActivity.class).setup().get();
		// Reads the last address the wrapped WebView loaded from its shadow, then fetches it
		// directly to check the content.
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
		// A javascript: text loads nothing, so the last loaded URL stays null.
		assertNull(shadowOf((WebView) other.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void aPictureThePageAsksForIsKeptAndThePageToldWhere() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		service = GroupScreens.login("zhangsan", "zs123456");
		// userId is php followed by the encoded user id 10001.
		String list = "http://127.0.0.1:8080/sjzb/index.php/home/index/index?group_id=20001&userId=php"
				+ new SessionEncoder().encode("10001");
		UrlWebViewActivity screen = Robolectric.buildActivity(UrlWebViewActivity.class,
				new Intent().putExtra("webview", list).putExtra("title", "图文推送")).setup().get();
		final WebView page = (WebView) screen.findViewById(R.id.webview);
		// the page's link that asks for a picture; the WebView tells the page with it finished
		String ask = AddNoticePicActivityTest.first("href=\"(#uploadImgByClient[^\"]+)\"", AddNoticePicActivityTest.fetch(list));
		// Reports the page finished at the list address with the ask link appended; this makes the
		// screen open its action dialog.
		shadowOf(page).getWebViewClient().onPageFinished(page, list + ask);
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.ll_action_items)).getChildAt(0).performClick(); // 拍照
		// The camera intent names its output file in EXTRA_OUTPUT, and the test writes a 120 by
		// 160 JPEG there as the photo.
		Intent camera = shadowOf(screen).getNextStartedActivity();
		FileOutputStream out = new FileOutputStream(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// Returns RESULT_OK with no data, because the picture is already at the output path.
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);

		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The upload counts as done once the WebView loads a javascript: URL.
				return shadowOf(page).getLastLoadedUrl().startsWith("javascript:");
			}
		});
		// Expects exactly uploadImgOver('ok|1|…') and captures the http address that follows
		// ok|1|.
		String kept = AddNoticePicActivityTest.first("^javascript:uploadImgOver\\('ok\\|1\\|(http://[^']+)'\\)$", shadowOf(page).getLastLoadedUrl());
		// Downloads the kept picture and checks that its height is 160, matching the bitmap
		// written above.
		assertEquals(160, ImageIO.read(new ByteArrayInputStream(AddNoticePicActivityTest.bytes(kept))).getHeight());
	}
}
