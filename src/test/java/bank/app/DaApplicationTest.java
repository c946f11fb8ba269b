/*
 * Checks that DaApplication.onCreate fills AppContext's shared state and installs CrashHandler as
 * the default uncaught-exception handler. It runs twice: first with no stored user, then after a
 * user is saved, when CurrentUser must be restored from the user store. The reflection helper
 * clears the stores' static instance fields so they are rebuilt against this test's application.
 */
package bank.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bank.app.crash.CrashHandler;
import bank.core.data.AccountStore;
import bank.data.model.GroupMember;
import bank.userdb.SqliteUserStore;

/** The application fills AppContext when the process starts. */
@RunWith(RobolectricTestRunner.class)
public class DaApplicationTest {

	/** The stores are process singletons; each Robolectric test has an application of its own. */
	private static void newProcess() throws Exception {
		// Without this reset, a store kept from an earlier test would still hold that test's
		// application and database.
		for (Class<?> c : new Class<?>[] { AccountStore.class, SqliteUserStore.class,
				SqliteUserStore.UserDbHelper.class }) {
			Field instance = c.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	@Test
	public void startFillsAppContextAndRestoresTheStoredUser() throws Exception {
		newProcess();
		DaApplication app = (DaApplication) RuntimeEnvironment.getApplication();
		app.onCreate();
		assertSame(app, AppContext.getInstance().context);
		assertNotNull(AppContext.preferences);
		assertNotNull(AppContext.chatDatabase);
		assertNull(AppContext.CurrentUser.getId());
		assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

		GroupMember self = new GroupMember();
		self.setId("10001");
		self.setName("张三");
		SqliteUserStore store = SqliteUserStore.getInstance(app);
		store.saveUser(self, "10001");
		store.clearSelfId("10001");

		// The second start must read back the user saved above, so CurrentUser's id and name come
		// from the store rather than from the empty first start.
		app.onCreate();
		assertEquals("10001", AppContext.CurrentUser.getId());
		assertEquals("张三", AppContext.CurrentUser.getName());
	}
}
