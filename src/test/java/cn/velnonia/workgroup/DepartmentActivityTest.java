package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import bank.service.NetService;
import server.StubServer;

/** The organisation tree from the server: 总部, its departments, 技术部's people. */
@RunWith(RobolectricTestRunner.class)
public class DepartmentActivityTest {
	private StubServer server;
	private ServiceController<NetService> service;

	@Before
	public void logIn() throws Exception {
		ContactScreens.forgetContacts();
		server = GroupScreens.startServer();
		service = GroupScreens.login("zhangsan", "zs123456");
		ContactScreens.awaitLoginLoads();
	}

	@After
	public void stop() {
		service.destroy();
		server.stop();
	}

	private static Callable<Boolean> rows(final ListView list, final int count) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == count;
			}
		};
	}

	/** A department row opens its card; the card's 成员 opens its members. */
	private static Intent members(Activity list) {
		DepartmentCardActivity card = ContactScreens.open(DepartmentCardActivity.class,
				shadowOf(list).getNextStartedActivity());
		card.findViewById(R.id.member).performClick();
		return shadowOf(card).getNextStartedActivity();
	}

	@Test
	public void theTreeOpensFromTheRootToADepartmentsPeople() throws Exception {
		DepartmentActivity tree = ContactScreens.open(DepartmentActivity.class, new Intent());
		ListView roots = (ListView) tree.findViewById(R.id.dataList);
		GroupScreens.idleUntil(rows(roots, 1));
		assertEquals(Arrays.asList("总部"), ContactScreens.names(roots));

		shadowOf(roots).performItemClick(0);
		MemberActivity head = ContactScreens.openDepartment(members(tree), "1", 0, 2);
		ListView departments = (ListView) head.findViewById(R.id.dataList);
		assertEquals(Arrays.asList("技术部", "市场部"), ContactScreens.names(departments));

		shadowOf(departments).performItemClick(0);
		MemberActivity tech = ContactScreens.openDepartment(members(head), "2", 2, 2);
		assertEquals(new HashSet<String>(Arrays.asList("张三", "李四")),
				new HashSet<String>(ContactScreens.names((ListView) tech.findViewById(R.id.dataList))));
	}
}
