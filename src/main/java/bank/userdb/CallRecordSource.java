/*
 * Declares the user store's operations on GroupMember rows, most keyed by the local account id
 * self together with a member uin. Writers return a long status. Readers return one member, a
 * list, or a string.
 */
package bank.userdb;

import java.util.ArrayList;
import java.util.List;

import bank.data.model.GroupMember;
import bank.data.model.SessionInfo;
import bank.database.EmptyBytes;

/**
 * The user store's operations; LOCK is the lock that all the stores share.
 */
public interface CallRecordSource extends EmptyBytes {

	long saveUser(GroupMember user, String self);

	long updateUser(GroupMember user, String self);

	long updateUserPartial(GroupMember user, String self);

	String getSelfId();

	long clearSelfId(String id);

	long deleteUser(String self, String uin);

	long deleteUsersByDept(String self, String dept);

	GroupMember getUser(String uin);

	String getLastTime(String uin);

	List<GroupMember> getUsersExceptSelf(String uin);

	GroupMember getUserDetail(String self, String uin);

	List<GroupMember> getUsersByFirstChar(String text, String uin);

	/**
	 * Unlike the other list readers, this one returns SessionInfo entries rather than members.
	 */
	ArrayList<SessionInfo> getUsersByDept(String self, String dept);
}
