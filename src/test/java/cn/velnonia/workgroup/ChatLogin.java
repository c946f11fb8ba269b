package cn.velnonia.workgroup;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import bank.app.AppContext;
import bank.app.ServiceStarter;
import bank.app.ServiceStarter$1;
import bank.app.crash.CrashHandler;
import bank.database.SessionDatabase;
import bank.service.NetService;
import bank.tools.ChatDatabase;
import bank.tools.Preferences;
import bank.userdb.SqliteUserStore;
import server.ImTestClient;
import server.StubServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Logs the app in to the IM stand-in as RtxActivity does (NetService, then ServiceStarter with the
 * login name and password), and waits on the main looper for what the program posts to it.
 */
final class ChatLogin {

	private ChatLogin() {
	}

	/**
	 * A fresh process, the IM stand-in, the app logged in as zhangsan (10001) and lisi (10002) as a
	 * second client, before each test of a class; all closed after it.
	 */
	static final class WithLisi extends ExternalResource {
		StubServer server;
		ServiceController<NetService> service;
		ImTestClient lisi;

		@Override
		protected void before() throws Throwable {
			freshProcess();
			server = StubServer.start(StubServer.IM_PORT);
			service = login("zhangsan", "zs123456");
			lisi = ImTestClient.login("lisi", "ls123456");
		}

		@Override
		protected void after() {
			try {
				lisi.close();
			} catch (IOException e) {
				throw new AssertionError(e);
			}
			service.destroy();
			server.stop();
		}
	}

	/**
	 * What a new process starts with, though the tests share one: the stores and settings opened on
	 * this test's files, no screens on the stack, no connection, tasks run one after another on a
	 * thread of this test, and the crash handler not chained to itself.
	 */
	static void freshProcess() throws Exception {
		for (Class<?> store : new Class<?>[] { ChatDatabase.class, SessionDatabase.class, SqliteUserStore.class,
				Preferences.class }) {
			for (Field field : store.getDeclaredFields()) {
				if (field.getType() == store && java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		AppContext.preferences = Preferences.getInstance(RuntimeEnvironment.getApplication());
		// nobody has logged in yet, and no service is to be started again
		AppContext.getInstance().userId = null;
		AppContext.restartService = false;
		BaseActivity.activityStack.clear();
		NetService.connected = false;
		ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
		if (CrashHandler.getInstance().defaultHandler == CrashHandler.getInstance()) {
			CrashHandler.getInstance().defaultHandler = null;
		}
	}

	/**
	 * Starts NetService and logs in as RtxActivity does (ServiceStarter$1 once the connection
	 * manager is there); returns the service to destroy after the test.
	 */
	static ServiceController<NetService> login(String loginName, String password) throws Exception {
		AppContext.preferences.put("serverHost", "127.0.0.1");
		// what the host app hands RtxActivity
		AppContext.deviceId = "test-device";
		AppContext.token = "test-token";
		ServiceController<NetService> service = Robolectric.buildService(NetService.class).create().startCommand(0, 1);
		ServiceStarter starter = new ServiceStarter(RuntimeEnvironment.getApplication(), loginName, password);
		AppContext.getInstance().userId = starter.userId;
		AppContext.getInstance().sessionKey = starter.sessionKey;
		AppContext.getInstance().serviceRunning = true;
		new Thread(new ServiceStarter$1(starter)).start();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return NetService.connectionManager != null && NetService.connectionManager.manager.currentUser.isLogin();
			}
		}, 20000);
		return service;
	}

	/** Runs the main looper until the condition holds; fails after timeoutMillis. */
	static void waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(50);
		}
	}
}
