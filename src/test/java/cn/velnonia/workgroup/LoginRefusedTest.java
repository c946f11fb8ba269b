/*
 * Runs a login with a wrong password against a local stub server and waits up to 20 seconds for a
 * message with what 301 to reach the probe activity. It checks that the message carries the
 * server's reason text and that the network service's current user stays logged out. The service
 * and server are torn down in finally, so a failed wait does not leave the port bound for later
 * tests.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import bank.app.AppContext;
import bank.app.ServiceStarter;
import bank.app.ServiceStarter$1;
import bank.service.NetService;
import cn.velnonia.videolive.LiveSession;
import server.StubServer;

import java.util.concurrent.Callable;

/** A wrong password: the login reply's failure reaches the screen on top as 301 with the server's reason. */
@RunWith(RobolectricTestRunner.class)
public class LoginRefusedTest {

	@Test
	public void aWrongPasswordIsRefusedWith301AndTheUserStaysOffline() throws Exception {
		// Resets process-wide state left by earlier tests before any service starts.
		ChatLogin.freshProcess();
		StubServer server = StubServer.start(StubServer.IM_PORT);
		AppContext.preferences.put("serverHost", "127.0.0.1");
		// The probe is built first so that it is the screen on top when the refusal is posted.
		final LiveSession.Probe probe = Robolectric.buildActivity(LiveSession.Probe.class).setup().get();
		// startCommand(0, 1) passes no flags and start id 1.
		ServiceController<NetService> service = Robolectric.buildService(NetService.class).create().startCommand(0, 1);
		try {
			// as RtxActivity hands the host's login on
			AppContext.getInstance().userId = "zhangsan";
			AppContext.getInstance().sessionKey = "wrong";
			// The login runs on its own thread, so the main thread stays free while
			// ChatLogin.waitFor polls.
			new Thread(new ServiceStarter$1(new ServiceStarter(RuntimeEnvironment.getApplication(), "zhangsan", "wrong"))).start();
			ChatLogin.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return refusal(probe) != null;
				}
			}, 20000);
			assertEquals("用户名或密码错误", refusal(probe).obj);
			assertFalse(NetService.connectionManager.manager.currentUser.isLogin());
		} finally {
			service.destroy();
			server.stop();
		}
	}

	/**
	 * Returns the first collected message whose what is 301, or null when none has arrived yet,
	 * which keeps the wait polling.
	 */
	private static Message refusal(LiveSession.Probe probe) {
		for (Message m : probe.messages) {
			if (m.what == 301) {
				return m;
			}
		}
		return null;
	}
}
