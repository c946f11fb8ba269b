package cn.velnonia.workgroup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import bank.app.AppContext;
import bank.app.ServiceStarter;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.data.model.SessionInfo;
import bank.service.NetService;
import bank.userdb.ChatManager;
import server.StubServer;

/**
 * What the group screens' tests share: the IM stand-in, the app logged in as 张三 (10001) the way
 * the host app starts it, and the seed group 项目组 (20001: 张三 the owner, 李四, 王五) as the login
 * sync leaves it in the local stores.
 */
public final class GroupScreens {
	static final String SELF = "10001", LISI = "10002", WANGWU = "10003", GROUP = "20001";

	static StubServer startServer() throws Exception {
		return StubServer.start(StubServer.IM_PORT);
	}

	/**
	 * Starts NetService and logs in as the host app's RtxActivity does; waits for the login. The
	 * test destroys the service it answers when done.
	 */
	static ServiceController<NetService> login(String name, String password) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppContext.preferences.putString("serverHost", "127.0.0.1");
		// what the host app hands RtxActivity (a login without one reads ANDROID_ID, null here)
		AppContext.deviceId = "test-device";
		ServiceController<NetService> service = Robolectric.buildService(NetService.class).create().startCommand(0, 1);
		new ServiceStarter(app, name, password);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return NetService.connectionManager != null;
			}
		});
		ServiceStarter.login(name, password);
		// CurrentUser outlives a test; the new connection's own user tells that this login is done
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return NetService.connectionManager.manager.currentUser.isLogin() && SELF.equals(AppContext.CurrentUser.getId());
			}
		});
		// and the groups the login loads, the member list of each coming last
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ChatManager.getInstance().getMember(GROUP, SELF, WANGWU) != null;
			}
		});
		return service;
	}

	/** The stand-in started and 张三 logged in before each test of a class; both stopped after it. */
	static class LoggedIn extends ExternalResource {
		StubServer server;
		ServiceController<NetService> service;

		@Override
		protected void before() throws Throwable {
			server = startServer();
			service = login("zhangsan", "zs123456");
		}

		@Override
		protected void after() {
			service.destroy();
			server.stop();
		}
	}

	/** Runs the main looper (handler messages, AsyncTask results) until the condition holds. */
	static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The group and its members in the local stores, and its row on the conversation list. */
	public static GroupInfo seedGroup() {
		return seedGroup("G");
	}

	/** The same group of the given type: "G", or "C" for a face-to-face group. */
	static GroupInfo seedGroup(String type) {
		GroupInfo group = new GroupInfo(GROUP, "项目组", "", "1");
		group.groupType = type;
		group.owner = SELF;
		group.notice = "";
		group.setHeadUrl("");
		group.inviteNumber = "";
		group.sessionName = "G" + GROUP;
		group.type = 10;
		group.time = String.valueOf(System.currentTimeMillis() / 1000);
		ChatManager store = ChatManager.getInstance();
		store.saveGroup(group, SELF);
		store.saveGroupMember(group, SELF, member(SELF, "张三", "2"));
		store.saveGroupMember(group, SELF, member(LISI, "李四", "0"));
		store.saveGroupMember(group, SELF, member(WANGWU, "王五", "0"));
		SessionInfo near = new SessionInfo(GROUP, "项目组");
		near.sessionName = "G" + GROUP;
		near.type = 10;
		near.time = group.time;
		AppContext.chatDatabase.saveNearContact(near, SELF);
		return group;
	}

	private static GroupMember member(String id, String name, String role) {
		GroupMember m = new GroupMember();
		m.setId(id);
		m.setName(name);
		m.role = role;
		m.status = "1";
		return m;
	}

	public static Intent chatIntent(GroupInfo group) {
		return new Intent().putExtra("Bean", group).putExtra("needzhuan", "no");
	}
}
