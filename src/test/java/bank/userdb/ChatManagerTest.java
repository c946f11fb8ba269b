/*
 * Exercises ChatManager's singleton over one group and its members. saveGroup and addGroupMember
 * write the rows, then the finders read every saved field back. Lookups under another owner find
 * nothing. A role update and a member removal must change what later reads return. Most calls are
 * scoped by both the owning user SELF and the group id.
 */
package bank.userdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;

/** Groups (rtx_group) and their members (rtx_group_mem) in group.db. */
@RunWith(RobolectricTestRunner.class)
public class ChatManagerTest {

	private static final String SELF = "10001";

	private static GroupMember member(String id, String name, String role) {
		GroupMember member = new GroupMember();
		member.setId(id);
		member.setName(name);
		member.setHeadId("http://h/" + id);
		member.role = role;
		member.status = "1";
		member.setOnline(true);
		return member;
	}

	@Test
	public void groupWithMembersReadsBack() {
		ChatManager manager = ChatManager.getInstance();
		// The fourth argument comes back as the version and the fifth as the head id, as the
		// asserts below check.
		GroupInfo group = new GroupInfo("55", "项目组", "", "1714950000", "gh55");
		group.notice = "周五开会";
		group.setDescription("项目讨论");
		group.groupType = "G";
		group.memberCount = "2";
		manager.saveGroup(group, SELF);
		manager.addGroupMember("55", SELF, member(SELF, "张三", "2"));
		manager.addGroupMember("55", SELF, member("10002", "李四", "0"));

		GroupInfo read = manager.findGroup(SELF, "55");
		assertEquals("55", read.getId());
		assertEquals("项目组", read.getName());
		assertEquals("周五开会", read.notice);
		assertEquals("项目讨论", read.getDescription());
		assertEquals("gh55", read.getHeadId());
		assertEquals("G", read.groupType);
		assertEquals("2", read.memberCount);
		assertEquals("1714950000", read.version);
		assertEquals("1714950000", manager.getGroupVersion("55", SELF));
		assertEquals(1, manager.getGroups(SELF).size());
		assertEquals("项目组", manager.getGroupName(SELF, "55"));
		// A different owner id sees no group, so groups are kept per logged-in user.
		assertNull(manager.findGroup("10009", "55"));

		List<GroupMember> members = manager.getGroupMembers("55", SELF);
		assertEquals(2, members.size());
		GroupMember lisi = manager.getMember("55", SELF, "10002");
		assertEquals("李四", lisi.getName());
		assertEquals("0", lisi.role);
		assertEquals("1", lisi.status);
		assertTrue(lisi.isOnline());
		assertEquals("李四", manager.getNickName("55", SELF, "10002"));
		// The member's id alone leads back to the name of the group holding it, here the only one
		// saved.
		assertEquals("项目组", manager.getSourceGroupName(SELF, "10002"));

		// updateRole takes no owner id, yet its change must be visible through findMember for
		// SELF.
		manager.updateRole("55", "10002", "1");
		assertEquals("1", manager.findMember("55", SELF, "10002").role);
		manager.removeMember("55", SELF, "10002");
		// After the removal, only SELF remains of the two members.
		assertEquals(1, manager.getAllMembers("55", SELF).size());
	}
}
