package cn.velnonia.workgroup;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import bank.app.AppContext;
import bank.data.model.Department2;
import bank.data.model.GroupMember;
import bank.data.model.SessionInfo;
import bank.userdb.MessageDao;
import bank.userdb.MessageStore;
import bank.userdb.SqliteUserStore;

/**
 * What the contact screens' tests share, on top of GroupScreens (the stand-in and the login as
 * 张三): a clean start, waiting for the root departments the login loads, a department's people,
 * the local users, and the names a list shows.
 */
final class ContactScreens {

	static SqliteUserStore users() {
		return SqliteUserStore.getInstance(AppContext.getInstance().context);
	}

	/** GroupScreens.LoggedIn from a clean start, with the root departments the login loads stored. */
	static GroupScreens.LoggedIn loggedIn() {
		return new GroupScreens.LoggedIn() {
			@Override
			protected void before() throws Throwable {
				forgetContacts();
				super.before();
				awaitLoginLoads();
			}
		};
	}

	/** Waits until the root departments the login asks for are stored, so their reply is not pending. */
	static void awaitLoginLoads() throws Exception {
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !MessageStore.getInstance(AppContext.getInstance().context)
						.getContactList(GroupScreens.SELF).isEmpty();
			}
		});
	}

	/**
	 * Opens a department's members as its card does and waits for them. The people are stored off
	 * the main thread, and the list reads them when the reply is handled, so that waits for them.
	 */
	static MemberActivity openDepartment(Intent members, String id, int people, int rows) throws Exception {
		MemberActivity screen = open(MemberActivity.class, members);
		long end = System.currentTimeMillis() + 10000;
		while (users().getUsersByDept(GroupScreens.SELF, "Z" + id).size() < people
				&& System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		final ListView list = (ListView) screen.findViewById(R.id.dataList);
		final int count = rows;
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == count;
			}
		});
		return screen;
	}

	static Department2 department(String id, String name) {
		Department2 d = new Department2();
		d.setId("Z" + id);
		d.setName(name);
		return d;
	}

	/**
	 * The stores outlive a test in this process: drops 张三's contacts, notices, root departments
	 * and 总部's departments an earlier test left, so a test starts with none and awaitLoginLoads
	 * waits for the login's own. Called before the login.
	 */
	static void forgetContacts() {
		// the connection opens some stores on the last screen's context: not one of an earlier test
		BaseActivity.appContext = AppContext.getInstance().context;
		for (GroupMember user : users().getUsersExceptSelf(GroupScreens.SELF)) {
			users().deleteUser(GroupScreens.SELF, user.getId());
		}
		MessageDao.getInstance(AppContext.getInstance().context).deleteNotices(GroupScreens.SELF);
		MessageStore.getInstance(AppContext.getInstance().context).clearCache(GroupScreens.SELF);
		MessageStore.getInstance(AppContext.getInstance().context).clearCache(GroupScreens.SELF, "Z1");
	}

	/** Waits until the user is (or is no longer) one of 张三's contacts. */
	static void awaitContact(final String id, final boolean present) throws Exception {
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return (users().getUserDetail(GroupScreens.SELF, id) != null) == present;
			}
		});
	}

	/** The names of the rows of a list whose items are members, groups or departments. */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof SessionInfo) {
				names.add(((SessionInfo) item).getName());
			}
		}
		return names;
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static GroupMember member(String id, String name) {
		GroupMember m = new GroupMember();
		m.setId(id);
		m.setName(name);
		return m;
	}
}
