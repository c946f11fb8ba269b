/*
 * Each test starts a stub IM server on the local host, opens the lost-password screen with a phone
 * number filled in, and stops the server afterwards. One test asks for a code and expects the sent
 * toast and the number saved under vName. The other submits a code the server rejects and expects
 * its error toast, with the progress dialog closed.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import bank.app.AppContext;
import server.StubServer;

/** The lost-password requests go out on their own connection and their replies come back. */
@RunWith(RobolectricTestRunner.class)
public class LostPwdActivityTest {
	private StubServer server;
	private LostPwdActivity screen;

	@Before
	public void open() throws Exception {
		// The host is set before the screen is built, so anything the screen reads at creation
		// already sees it.
		AppContext.preferences.put("serverHost", "127.0.0.1");
		server = StubServer.start(StubServer.IM_PORT);
		screen = Robolectric.buildActivity(LostPwdActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.phoneEt)).setText("13800000002");
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Only the latest toast is compared, so an earlier toast with the same text that is still the
	 * latest would satisfy the wait too.
	 */
	private static void awaitToast(final String text) throws Exception {
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void aCodeIsSentToTheUsersPhone() throws Exception {
		screen.findViewById(R.id.btnSms).performClick();
		awaitToast("验证码已发送");
		assertEquals("13800000002", AppContext.preferences.get("vName", ""));
	}

	@Test
	public void aWrongCodeIsRefused() throws Exception {
		((EditText) screen.findViewById(R.id.yan)).setText("12345");
		((EditText) screen.findViewById(R.id.pwd)).setText("new123456");
		screen.findViewById(R.id.nextBtn).performClick();
		awaitToast("参数错误");
		// The dialog must also be dismissed when the reply is an error.
		assertFalse(screen.progressDialog.isShowing());
	}
}
