package cn.velnonia.videolive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import bank.app.AppContext;
import bank.app.ServiceStarter;
import bank.service.NetService;

import cn.velnonia.workgroup.BaseActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What the live tests share: the app logged in to the stand-in, and waiting for what comes back. */
public final class LiveSession {

	/** A screen on top that keeps the messages the connection posts to it. */
	public static final class Probe extends BaseActivity {
		public final List<Message> messages = new ArrayList<Message>();

		@Override
		public void handleMessage2(Message msg) {
			messages.add(Message.obtain(msg));
		}
	}

	/**
	 * Starts the app's NetService against 127.0.0.1 and logs in, as the host app's start does; the
	 * test destroys the service it returns.
	 */
	public static ServiceController<NetService> login(String loginName, String password) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppContext.preferences.putString("serverHost", "127.0.0.1");
		// what the host app hands RtxActivity (a login without one reads ANDROID_ID, null in a later test)
		AppContext.deviceId = "test-device";
		ServiceController<NetService> service = Robolectric.buildService(NetService.class).create().startCommand(0, 0);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return NetService.connectionManager != null;
			}
		});
		new ServiceStarter(app, loginName, password);
		ServiceStarter.login(loginName, password);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return NetService.connectionManager.manager.currentUser.isLogin();
			}
		});
		return service;
	}

	/** Sends a live command as the screens do (sendQuad) and returns the data of the message what it brings back. */
	public static Bundle command(final int what, String... params) throws Exception {
		final Probe probe = Robolectric.buildActivity(Probe.class).setup().get();
		NetService.connectionManager.sendQuad(params[0], params[1], params[2], params[3]);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Message m : probe.messages) {
					if (m.what == what) {
						return true;
					}
				}
				return false;
			}
		});
		probe.finish();
		for (Message m : probe.messages) {
			if (m.what == what) {
				return m.getData();
			}
		}
		return null;
	}

	/** Runs the main looper, 50 ms at a time, until condition holds; for at most 20 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}
}
