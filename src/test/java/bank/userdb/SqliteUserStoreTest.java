package bank.userdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bank.data.model.GroupMember;

/** Contacts in user.db (rtx_user), keyed by the logged-in user and the contact's id. */
@RunWith(RobolectricTestRunner.class)
public class SqliteUserStoreTest {

	private SqliteUserStore store;

	/** The store and its helper are per-process singletons; each test has its own application. */
	@Before
	public void open() throws Exception {
		for (Class<?> c : new Class<?>[] { SqliteUserStore.class, SqliteUserStore.UserDbHelper.class }) {
			Field instance = c.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		store = SqliteUserStore.getInstance(RuntimeEnvironment.getApplication());
	}

	private static GroupMember user() {
		GroupMember user = new GroupMember();
		user.setUin("10002");
		user.setName("李四");
		user.setMood("忙");
		user.setHeadId("h2");
		user.setSex("1");
		user.deptId = "Z3";
		user.setDeptName("研发部");
		user.mobilePhone = "13800000000";
		user.mail = "lisi@example.com";
		user.post = "工程师";
		user.role = "0";
		user.setOnline(true);
		return user;
	}

	@Test
	public void savedUserReadsBackAsDetail() {
		assertEquals(0, store.saveUser(user(), "10001"));
		GroupMember read = store.getUserDetail("10001", "10002");
		assertEquals("10002", read.getUin());
		assertEquals("李四", read.getName());
		assertEquals("忙", read.getMood());
		assertEquals("h2", read.getHeadId());
		assertEquals("1", read.getSex());
		assertEquals("Z3", read.getDeptId());
		assertEquals("研发部", read.getDeptName());
		assertEquals("13800000000", read.getMobilePhone());
		assertEquals("lisi@example.com", read.mail);
		assertEquals("工程师", read.post);
		assertTrue(read.isOnline());
		assertNull(store.getUserDetail("10003", "10002"));
		// the department list carries the pinyin sort key written with the user
		GroupMember inDept = (GroupMember) store.getUsersByDept("10001", "Z3").get(0);
		assertEquals("LISI", inDept.sortKey);
	}

	/** The presence reply stores "1" or "0", which the readers turn back into online. */
	@Test
	public void presenceUpdateReachesTheContact() {
		store.saveUser(user(), "10001");
		GroupMember self = new GroupMember();
		self.setId("10001");
		store.updateMember("10002", "0", self);
		assertFalse(store.getUserDetail("10001", "10002").isOnline());
		store.updateMember("10002", "1", self);
		assertTrue(store.findFriend("10001", "10002").isOnline());
	}
}
