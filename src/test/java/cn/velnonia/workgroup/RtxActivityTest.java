/*
 * Starts the chat app as its host would, through RtxActivity with login extras, against a local
 * stub IM server. The test plays the system's part itself: it runs the main looper, builds and
 * starts each service the screens ask for, destroys those they stop, and tells ActivityManager
 * which ones are running. waitFor repeats that step every 100 ms until a condition holds. The
 * tests cover a first login that lists an offline message, a second user or a corrected password
 * starting over a live screen, reconnecting after the home key, and the unread-count report to the
 * host.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import bank.app.AppContext;
import bank.userdb.ChatManager;
import bank.service.NetService;
import bank.service.PlayerService;
import server.ImTestClient;
import server.StubServer;

/**
 * The start as the host app does it: RtxActivity with the login name, password, token and device
 * id; the test does the system's part (the main looper, the services the screens start and stop).
 * The README's start command runs this class: it prints the screen's visible text and writes
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RtxActivityTest {

	/**
	 * Started before each test on the IM port and stopped after it.
	 */
	private StubServer server;
	/** The services the screens started and the system runs, by class name. */
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<String, ServiceController<? extends Service>>();
	/**
	 * Counts start commands across a test, so each start gets a fresh, rising start id as the
	 * system would give.
	 */
	private int startId;

	@Before
	public void start() throws Exception {
		// Clears process-wide state from earlier tests, so each launch is treated as a first
		// start.
		ChatLogin.freshProcess();
		server = StubServer.start(StubServer.IM_PORT);
		AppContext.preferences.put("serverHost", "127.0.0.1");
	}

	@After
	public void stop() {
		// Every service still held is destroyed before the server stops, so none keeps a
		// connection open into the next test.
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
		server.stop();
	}

	/**
	 * The token and device id are fixed, and only the name and password vary between tests; setup
	 * runs create, start and resume.
	 */
	private static ActivityController<RtxActivity> launch(String name, String password) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RtxActivity.class);
		intent.putExtra("name", name);
		intent.putExtra("password", password);
		intent.putExtra("token", "host-token");
		intent.putExtra("deviceId", "host-device");
		return Robolectric.buildActivity(RtxActivity.class, intent).setup();
	}

	/**
	 * connectionManager is null until the network service has created it, so that is checked
	 * first.
	 */
	private static final Callable<Boolean> LOGGED_IN = new Callable<Boolean>() {
		@Override
		public Boolean call() {
			return NetService.connectionManager != null && NetService.connectionManager.manager.currentUser.isLogin();
		}
	};

	/**
	 * The system's part: runs the main looper, creates and starts the services the screens start,
	 * destroys those they stop, and reports the running ones to ActivityManager.
	 */
	@SuppressWarnings("unchecked")
	private void systemRuns() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		// Drains every pending startService intent. A class seen for the first time is built and
		// created once, and later starts of it only deliver startCommand again, as happens with a
		// service that is already running.
		for (Intent started; (started = application.getNextStartedService()) != null;) {
			String name = started.getComponent().getClassName();
			if (!services.containsKey(name)) {
				services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create());
			}
			services.get(name).withIntent(started).startCommand(0, ++startId);
		}
		// Stopped services are removed from the map as well as destroyed, so a later start builds
		// a new instance; a stop for a service never started is ignored.
		for (Intent stopped; (stopped = application.getNextStoppedService()) != null;) {
			ServiceController<? extends Service> service = services.remove(stopped.getComponent().getClassName());
			if (service != null) {
				service.destroy();
			}
		}
		// The running list is rebuilt from the map on every pass, so code that asks
		// ActivityManager sees exactly the services still held.
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<ActivityManager.RunningServiceInfo>();
		for (String name : services.keySet()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(RuntimeEnvironment.getApplication(), name);
			running.add(info);
		}
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(running);
	}

	/** Lets the system run until the condition holds or millis have passed. */
	private boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
		// Checks the condition after each system step and sleeps 100 ms between tries. On timeout
		// it returns false instead of failing, so callers assert on the result, and one test
		// asserts that it stays false.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			systemRuns();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	private static String visibleText(View view) {
		StringBuilder out = new StringBuilder();
		collectText(view, out);
		return out.toString();
	}

	/**
	 * Walks the view tree depth first and skips any view that is not VISIBLE, together with its
	 * children. Each non-empty TextView adds its text and a newline, and buttons count too because
	 * they are TextViews.
	 */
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

	/**
	 * Login is required as well as the text, so text shown before the login completes does not
	 * count.
	 */
	private static Callable<Boolean> shows(final RtxActivity screen, final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return LOGGED_IN.call() && visibleText(screen.getWindow().getDecorView()).contains(text);
			}
		};
	}

	@Test
	public void startLogsInAndListsTheSessionOfAMessageSentMeMeanwhile() throws Exception {
		// the manifest lets the system find the services and grant what they use
		Context app = RuntimeEnvironment.getApplication();
		// resolveService returns null when the manifest does not declare the service.
		assertNotNull(app.getPackageManager().resolveService(new Intent(app, NetService.class), 0));
		assertNotNull(app.getPackageManager().resolveService(new Intent(app, PlayerService.class), 0));
		assertTrue(Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions).containsAll(Arrays.asList(
				"android.permission.WAKE_LOCK", "android.permission.VIBRATE", "android.permission.WRITE_EXTERNAL_STORAGE")));

		// The other user sends before this user logs in, so the message has to arrive from the
		// server at login.
		ImTestClient lisi = ImTestClient.login("lisi", "ls123456");
		lisi.chatToUser("10001", "李四", 0, "明天上午九点开会");
		lisi.close();

		final ActivityController<RtxActivity> controller = launch("zhangsan", "zs123456");
		final View screen = controller.get().getWindow().getDecorView();
		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// and the groups the server holds him in are loaded
				return shows(controller.get(), "明天上午九点开会").call()
						&& ChatManager.getInstance().getGroup("10001", "20001") != null;
			}
		}, 60000));

		System.out.println("---- screen ----\n" + visibleText(screen) + "----------------");
		// Width and height are kept at least 1, because createBitmap rejects zero sizes when the
		// layout has not been measured.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream png = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		// Ends the screen's lifecycle before the After step destroys the services.
		controller.pause().stop().destroy();
	}

	/** Opens the list's first session and sends a text from the chat screen, as the user taps. */
	private static void sendFromFirstSession(RtxActivity list, String text) {
		// The tap starts the chat screen through an intent; the test builds that screen from the
		// captured intent, since nothing else launches it.
		shadowOf((ListView) list.findViewById(R.id.recent_list)).performItemClick(0);
		RtxChatActivity chat = Robolectric.buildActivity(RtxChatActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		chat.inputEdit.setText(text);
		chat.sendButton.performClick();
	}

	@Test
	public void aStartForAnotherUserWhileTheFirstScreenIsAliveLogsHimInAndHisTextsGoOut() throws Exception {
		ImTestClient wangwu = ImTestClient.login("wangwu", "ww123456");
		wangwu.chatToUser("10002", "王五", 0, "下午三点评审");
		// The first user's screen stays alive during the second launch; waiting for "消息" only
		// shows that the first login has finished.
		ActivityController<RtxActivity> zhangsan = launch("zhangsan", "zs123456");
		assertTrue(waitFor(shows(zhangsan.get(), "消息"), 30000));

		ActivityController<RtxActivity> lisi = launch("lisi", "ls123456");
		assertTrue(waitFor(shows(lisi.get(), "下午三点评审"), 30000));
		// The current user is now the second login's id, so the connection has moved over to him.
		assertEquals("10002", NetService.connectionManager.manager.currentUser.getId());
		sendFromFirstSession(lisi.get(), "收到");
		assertEquals("收到", wangwu.await((byte) 100, "收到", 10000));
		wangwu.close();
	}

	@Test
	public void aStartWithTheCorrectedPasswordWhileTheRefusedScreenIsAliveLogsInAndTextsGoOut() throws Exception {
		ImTestClient lisi = ImTestClient.login("lisi", "ls123456");
		lisi.chatToUser("10003", "李四", 0, "周报发我");
		// The refused screen is left alive, and no login may happen within five seconds.
		launch("wangwu", "wrong");
		assertFalse(waitFor(LOGGED_IN, 5000));

		ActivityController<RtxActivity> again = launch("wangwu", "ww123456");
		assertTrue(waitFor(shows(again.get(), "周报发我"), 30000));
		assertEquals("10003", NetService.connectionManager.manager.currentUser.getId());
		sendFromFirstSession(again.get(), "马上");
		assertEquals("马上", lisi.await((byte) 100, "马上", 10000));
		lisi.close();
	}

	@Test
	public void backFromTheHomeKeyAnOpenChatConnectsAgainAndMessagesGoBothWays() throws Exception {
		ImTestClient lisi = ImTestClient.login("lisi", "ls123456");
		lisi.chatToUser("10001", "李四", 0, "在吗");
		final ActivityController<RtxActivity> list = launch("zhangsan", "zs123456");
		assertTrue(waitFor(shows(list.get(), "在吗"), 30000));
		shadowOf((ListView) list.get().findViewById(R.id.recent_list)).performItemClick(0);
		list.pause().stop();
		final ActivityController<RtxChatActivity> chat = Robolectric.buildActivity(RtxChatActivity.class,
				shadowOf(list.get()).getNextStartedActivity()).setup();

		// Sends the broadcast a home-key press produces, then stops the chat screen.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		chat.pause().stop();
		// The app must stop the network service, so that it drops out of the services map within
		// ten seconds.
		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !services.containsKey(NetService.class.getName());
			}
		}, 10000));

		// Bringing the chat screen back has to start the service and log in again.
		chat.restart().resume();
		assertTrue(waitFor(LOGGED_IN, 30000));
		chat.get().inputEdit.setText("我在");
		chat.get().sendButton.performClick();
		assertEquals("我在", lisi.await((byte) 100, "我在", 10000));
		lisi.chatToUser("10001", "李四", 0, "好的");
		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Three messages: the one received before the home key, the one just sent, and the
				// one just received.
				return chat.get().messageAdapter.getCount() == 3;
			}
		}, 10000));
		lisi.close();
	}

	@Test
	public void theFirstStartOfAProcessReportsTheUnreadCountToTheHostForTheLoginName() throws Exception {
		final ActivityController<RtxActivity> controller = launch("zhangsan", "zs123456");
		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for the first activity the screen starts, which carries the unread-count
				// report as its data uri.
				return shadowOf(controller.get()).peekNextStartedActivity() != null;
			}
		}, 10000));
		// The count is 0 because nothing was sent to this user before the start.
		assertEquals("mynjreq://updateunreadcount?oemid=cs_gzq&userid=zhangsan&callbackuri=changeunreadcallbacknj&count=0",
				shadowOf(controller.get()).getNextStartedActivity().getDataString());
		// the service's connect and login end here, not in the next test of this process
		assertTrue(waitFor(LOGGED_IN, 30000));
	}
}
