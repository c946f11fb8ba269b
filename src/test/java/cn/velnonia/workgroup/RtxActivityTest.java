package cn.velnonia.workgroup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import bank.app.AppContext;
import bank.app.ServiceStarter;
import bank.userdb.ChatManager;
import bank.service.NetService;
import server.ImTestClient;
import server.StubServer;

/**
 * The start as the host app does it: RtxActivity with the login name, password, token and device
 * id. The README's start command runs this class: it prints the screen's visible text and writes
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RtxActivityTest {

	private StubServer server;

	@Before
	public void start() throws Exception {
		ChatLogin.freshProcess();
		server = StubServer.start(StubServer.IM_PORT);
		AppContext.preferences.put("serverHost", "127.0.0.1");
	}

	@After
	public void stop() {
		server.stop();
	}

	private static ActivityController<RtxActivity> launch(String name, String password) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RtxActivity.class);
		intent.putExtra("name", name);
		intent.putExtra("password", password);
		intent.putExtra("token", "host-token");
		intent.putExtra("deviceId", "host-device");
		return Robolectric.buildActivity(RtxActivity.class, intent).setup();
	}

	private static boolean loggedIn() {
		return NetService.connectionManager != null && NetService.connectionManager.manager.currentUser.isLogin();
	}

	/** Runs the main looper until the condition holds, logging in again as RtxActivity$3 does. */
	private static boolean waitFor(Callable<Boolean> condition, String name, String password, long millis)
			throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			ChatLogin.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return true;
				}
			}, 100);
			if (condition.call()) {
				return true;
			}
			// The system runs the services the screen starts.
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (started != null && NetService.class.getName().equals(started.getComponent().getClassName())) {
				Robolectric.buildService(NetService.class, started).create().startCommand(0, 1);
			}
			if (!loggedIn() && NetService.connectionManager != null && NetService.transportWorker != null) {
				ServiceStarter.start(name, password);
			}
			Thread.sleep(200);
		}
		return false;
	}

	private static void collectText(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectText(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	@Test
	public void startLogsInAndListsTheSessionOfAMessageSentMeMeanwhile() throws Exception {
		ImTestClient lisi = ImTestClient.login("lisi", "ls123456");
		lisi.chatToUser("10001", "李四", 0, "明天上午九点开会");
		lisi.close();

		final ActivityController<RtxActivity> controller = launch("zhangsan", "zs123456");
		final View screen = controller.get().getWindow().getDecorView();
		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				StringBuilder text = new StringBuilder();
				collectText(screen, text);
				// and the groups the server holds him in are loaded
				return loggedIn() && text.indexOf("明天上午九点开会") >= 0
						&& ChatManager.getInstance().getGroup("10001", "20001") != null;
			}
		}, "zhangsan", "zs123456", 60000));

		StringBuilder text = new StringBuilder();
		collectText(screen, text);
		System.out.println("---- screen ----\n" + text + "----------------");
		Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream png = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		controller.pause().stop().destroy();
	}
}
