package cn.velnonia.webrtc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import bank.app.AppContext;
import bank.app.ServiceStarter;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.service.NetService;
import bank.userdb.ChatManager;
import server.ImTestClient;
import server.StubServer;

/**
 * What the meeting tests share: the stand-in servers (IM and meeting signaling), the app logged in
 * as one user of the seed data the way the host app starts it, and the seed group 项目组 (20001:
 * 张三 10001 its owner, 李四 10002, 王五 10003) in the local stores.
 */
final class MeetingScreens {
	static final String ZHANGSAN = "10001", LISI = "10002", WANGWU = "10003", GROUP = "20001";

	static StubServer startServer() throws Exception {
		return StubServer.start(StubServer.IM_PORT);
	}

	/**
	 * The stand-ins, the app logged in as 李四 with the seed group, and 张三 as a second client,
	 * before each test of a class; all closed after it.
	 */
	static final class LisiInvitedByZhangsan extends ExternalResource {
		StubServer server;
		ServiceController<NetService> service;
		ImTestClient zhangsan;

		@Override
		protected void before() throws Throwable {
			server = startServer();
			service = login("lisi", "ls123456", LISI);
			seedGroup();
			zhangsan = ImTestClient.login("zhangsan", "zs123456");
		}

		@Override
		protected void after() {
			try {
				zhangsan.close();
			} catch (IOException e) {
				throw new AssertionError(e);
			}
			service.destroy();
			server.stop();
		}
	}

	/** Starts NetService and logs in as the host app's RtxActivity does; waits for the login. */
	static ServiceController<NetService> login(String name, String password, final String id) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppContext.preferences.putString("serverHost", "127.0.0.1");
		AppContext.deviceId = "test-device";
		ServiceController<NetService> service = Robolectric.buildService(NetService.class).create().startCommand(0, 1);
		new ServiceStarter(app, name, password);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return NetService.connectionManager != null;
			}
		});
		ServiceStarter.login(name, password);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return NetService.connectionManager.manager.currentUser.isLogin() && id.equals(AppContext.CurrentUser.getId());
			}
		});
		return service;
	}

	/** Runs the main looper (handler messages, AsyncTask results) until the condition holds. */
	static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The seed group and its three members in the stores of the logged-in user. */
	static void seedGroup() {
		String self = AppContext.CurrentUser.getId();
		GroupInfo group = new GroupInfo(GROUP, "项目组", "", "1");
		group.groupType = "G";
		group.owner = ZHANGSAN;
		group.sessionName = "G" + GROUP;
		group.type = 10;
		ChatManager store = ChatManager.getInstance();
		store.saveGroup(group, self);
		store.saveGroupMember(group, self, member(ZHANGSAN, "张三", "2"));
		store.saveGroupMember(group, self, member(LISI, "李四", "0"));
		store.saveGroupMember(group, self, member(WANGWU, "王五", "0"));
	}

	private static GroupMember member(String id, String name, String role) {
		GroupMember m = new GroupMember();
		m.setId(id);
		m.setName(name);
		m.role = role;
		m.status = "1";
		return m;
	}
}
