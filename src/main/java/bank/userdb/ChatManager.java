/*
 * Keeps the account's groups and their members in the local SQLite file group.db, in two tables,
 * rtx_group and rtx_group_mem, whose rows carry the owning account's id in selfuin. Each data
 * method takes EmptyBytes.LOCK, calls openDatabase for a fresh helper and connection, runs its
 * work inside one transaction and closes the connection in finally, so nothing stays open between
 * calls. Writers look a row up first and then update or insert it. Readers copy columns into
 * GroupInfo or GroupMember objects. The short methods at the end forward to these under other
 * names.
 */
package bank.userdb;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import bank.app.AppContext;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.database.EmptyBytes;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public final class ChatManager implements EmptyBytes {

	/**
	 * Holds the object that the latest getInstance call built.
	 */
	private static ChatManager instance;

	/**
	 * 获得 新的实例对象
	 * 
	 * @return 返回 新创建的实例对象
	 */
	public static ChatManager getInstance() {
		// Each call builds a new ChatManager and stores it in instance, so callers do not share
		// one object. Their context, helper and db fields are separate, and only EmptyBytes.LOCK
		// orders their database work.
		return instance = new ChatManager();
	}

	private ChatManager() {
	}

	/**
	 * Taken from AppContext by the first openDatabase call that finds one there, then kept for
	 * later calls.
	 */
	private Context context = null;
	/**
	 * helper and db are replaced on every openDatabase call. db is usable only until the running
	 * method closes the helper, or in updateMemberName and updateMemberRole the connection itself,
	 * in its finally block.
	 */
	private GroupDbHelper helper = null;
	public SQLiteDatabase db = null;

	/**
	 * 打开数据库
	 */
	public void openDatabase() {
		if (context == null)
			context = AppContext.getInstance().context;
		if (context == null)
			context = AppContext.getInstance().context;
		// Because each call makes a new helper, group.db is opened, and created or upgraded when
		// needed, every time a method runs. An exception from here reaches the caller directly,
		// because every caller invokes openDatabase before its try block.
		helper = new GroupDbHelper(context);
		db = helper.getWritableDatabase();
	}

	/**
	 * Creates both tables on first use and rebuilds them, empty, when an older schema version is
	 * opened.
	 */
	static final class GroupDbHelper extends SQLiteOpenHelper {

		public GroupDbHelper(Context context) {
			// group.db is at schema version 20. Opening a file stored at a lower version runs
			// onUpgrade.
			super(context, "group.db", null, 20);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// All columns are text (varchar) except seq. There is no primary key or unique index,
			// so one row per selfuin and _id holds only because the save methods look the row up
			// before inserting. _temp holds the quit flag, _time the version and g_type the group
			// type.
			db.execSQL(" create table if not exists rtx_group ( " + " selfuin varchar, "
					+ "_id varchar, " + "_name varchar, " + " _info varchar, "
					+ "_notice varchar, " + "_temp varchar, "
					+ "_time varchar, g_type varchar,_headID " + "varchar,seq INTEGER ,invitecode varchar,memberNum varchar) ");

			// One row per selfuin, group_id and uin, again kept unique only by the look-up before
			// each insert. comName holds the member's department name and state the member's
			// status.
			db.execSQL(" create table if not exists rtx_group_mem ( " + " selfuin varchar, "
					+ "group_id varchar, " + "uin varchar, " + "name varchar, "
					+ " mood varchar, " + "headid varchar, " + "sex varchar, "
					+ "birthdate varchar, " + " nation varchar, " + "deptId varchar, "
					+ "ophone varchar, " + "mphone varchar, " + " mail varchar, "
					+ "online varchar, " + "role varchar,comName varchar,state varchar  ) ");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops both tables and recreates them as in onCreate, so every
			// stored group and member of every account is lost and must be saved again.
			if (oldVersion != newVersion) {
				db.execSQL(" DROP TABLE rtx_group ");
				db.execSQL(" DROP TABLE rtx_group_mem ");
				db.execSQL(" create table if not exists rtx_group ( " + " selfuin varchar, "
						+ "_id varchar, " + "_name varchar, " + " _info varchar, "
						+ "_notice varchar, " + "_temp varchar, "
						+ "_time varchar, g_type varchar,_headID "
						+ "varchar,seq INTEGER,invitecode varchar,memberNum varchar) ");

				db.execSQL(" create table if not exists" + " rtx_group_mem ( " + " selfuin varchar, "
						+ "group_id varchar, " + "uin varchar, "
						+ "name varchar, " + " mood varchar, " + "headid varchar, "
						+ "sex varchar, " + "birthdate varchar, "
						+ " nation varchar, " + "deptId varchar, "
						+ "ophone varchar, " + "mphone varchar, "
						+ " mail varchar, " + "online varchar, "
						+ "role varchar,comName varchar,state varchar ) ");
			}
		}

	}

	/**
	 * 更新群 内容
	 * 
	 * @param group 需要更新的群消息
	 * @param selfuin 自身的uin
	 * @return 0 更新成功 <0 表示失败
	 */
	public long updateGroup(GroupInfo group, String selfuin) {
		// Returns 0 only when a stored row was found and the update committed. Returns -1 when the
		// group is not stored or a statement throws. It never inserts; saveGroup does that.
		long flag = -1;
		synchronized (EmptyBytes.LOCK) {
			Cursor cursor = null;
			openDatabase();
			final SQLiteDatabase database = db;
			database.beginTransaction();
			PrintStream printStream1 = System.out;
			try {
				cursor = database.rawQuery("select * from rtx_group "
						+ "where _id = ? and selfuin = ? ", new String[] {
						group.getId(), selfuin });
				PrintStream printStream = System.out;
				new StringBuilder().append(cursor.moveToFirst()).append(
						"ProtocolConst.CMD_MOD_GP_SUCCESS==").append(group.getName());
				if (cursor.moveToFirst()) {
					// Only the listed columns change; g_type and invitecode keep their stored
					// values. quit goes into _temp, and a boolean argument is stored as 1 or
					// 0, which getGroup reads back with getInt == 1.
					database.execSQL(" update rtx_group set selfuin = ?, _id = ?, "
							+ " _name = ?,  _notice = ? , _info = ?, "
							+ "_temp = ?, _time=? ,_headID =?,memberNum = ? "
							+ "where selfuin = ? and _id = ? ",
							new Object[] { selfuin, group.getId(), group.getName(),
									group.notice, group.description, group.quit, group.version,
									group.getHeadId(), group.memberCount,
									selfuin, group.getId() });

					PrintStream printStream2 = System.out;
					new StringBuilder("group.getName()==").append(
							group.getName());
				} else {
					// With no stored row nothing was written, so committing the empty transaction
					// changes nothing. -1 is returned after finally ends the transaction and
					// closes the helper.
					database.setTransactionSuccessful();
					return flag;
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {
				// setTransactionSuccessful was not reached, so endTransaction in finally rolls
				// back any partial update before -1 is returned.
				return flag;
			} finally {
				database.endTransaction();
				if (cursor != null)
					cursor.close();
				helper.close();
			}
			// Reached only after the committed update, because both other paths return inside the
			// try.
			flag = 0;

		}
		return flag;

	}

	/**
	 * 更新群的时间
	 * 
	 * @param group 需要更新的群消息
	 * @param selfuin 自身的uin
	 * @return 0 更新成功 <0 表示失败
	 */
	public long updateGroupTime(GroupInfo group, String selfuin) {
		// Changes only _time, copied from group.version, and leaves every other column as stored.
		long flag = -1;
		synchronized (EmptyBytes.LOCK) {
			openDatabase();
			final SQLiteDatabase database = db;
			Cursor cursor = null;
			database.beginTransaction();
			try {
				cursor = database.rawQuery(" select * from rtx_group " + "where _id = ? and selfuin = ? ", new String[] {
						group.getId(), selfuin });
				if (cursor.moveToFirst()) {
					database.execSQL(" update rtx_group " + "set _time = ?  "
									+ "where selfuin = ? and _id = ? ",
							new Object[] { group.version,
									selfuin, group.getId() });
					flag = 0;
				} else {
					flag = -1;
				}
				// The transaction commits on both branches, and the result tells them apart: 0
				// when the row existed, -1 when it did not.
				database.setTransactionSuccessful();
			} catch (Exception e) {
				return flag;
			} finally {
				database.endTransaction();
				if (cursor != null)
					cursor.close();
				helper.close();
			}

		}
		return flag;

	}

	/**
	 * 更新群的成员数和时间
	 * 
	 * @param group 需要更新的群消息
	 * @param selfuin 自身的uin
	 * @return 0 更新成功 <0 表示失败
	 */
	public long updateMemberNum(GroupInfo group, String selfuin) {
		// Writes memberNum and _time from group.memberCount and group.version. Like updateGroup,
		// it returns -1 without inserting when the group is not stored.
		long flag = -1;
		synchronized (EmptyBytes.LOCK) {
			openDatabase();
			final SQLiteDatabase database = db;
			Cursor cursor = null;
			database.beginTransaction();
			try {
				cursor = database.rawQuery(" select * from rtx_group "
						+ "where _id = ? and selfuin = ? ", new String[] {
						group.getId(), selfuin });
				PrintStream printStream = System.out;
				new StringBuilder("group.getMemberNum()").append(group.memberCount).append("group.getSysTime()").append(group.version).append("groupid").append(group.getId());
				if (cursor.moveToFirst()) {
					database.execSQL(" update rtx_group set memberNum = ?,_time = ? "
							+ " where selfuin = ? and _id = ? ",
							new Object[] { group.memberCount,group.version,
									selfuin, group.getId() });

				} else {
					database.setTransactionSuccessful();
					return flag;
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {
				return flag;
			} finally {
				database.endTransaction();
				if (cursor != null)
					cursor.close();
				helper.close();
			}
			flag = 0;

		}
		return flag;

	}

	/**
	 * 保存群 消息
	 * 
	 * @param group 需要保存的消息
	 * @param selfuin 自身的uin
	 * @return 0表示保存成功 负数表示保存失败
	 */
	public long saveGroup(GroupInfo group, String selfuin) {
		// Inserts or updates one group row. Returns 0 once either statement commits, or -1 on any
		// exception, with the transaction then rolled back. Unlike updateGroup, the update here
		// also overwrites invitecode.
		long flag = -1;
		synchronized (EmptyBytes.LOCK) {
			openDatabase();
			final SQLiteDatabase database = db;
			Cursor cursor = null;
			try {
				database.beginTransaction();
				cursor = database.rawQuery(" select * from rtx_group " + "where _id = ? and selfuin = ? ", new String[] {
						group.getId(), selfuin });
				// A new row is inserted with g_type taken from groupType, while an existing row is
				// updated. The update path leaves g_type unchanged, so groupType is stored only the
				// first time a group is saved. invitecode is written from group.inviteNumber on both
				// paths, which is where getGroup puts it back.
				if (!cursor.moveToFirst())
					database.execSQL(" insert into rtx_group(" + "selfuin, _id, _name, "
									+ "_notice, _info, _temp, _time, "
									+ "g_type,_headID," + "invitecode,memberNum)  "
									+ "values (?, ?, ?, ?, ?, ?, ?, ?,?,?,?) ",
							new Object[] { selfuin, group.getId(),
									group.getName(), group.notice,
									group.description, group.quit, group.version,
									group.groupType, group.getHeadId(), group.inviteNumber,group.memberCount });
				else
					database.execSQL(" update rtx_group set selfuin = ?, _id = ?, invitecode = ?, "
									+ " _name = ?,  _notice = ? , _info = ?, "
									+ "_temp = ?, _time = ? ,_headID = ?,memberNum = ? "
									+ "where selfuin = ? and _id = ? ",
							new Object[] { selfuin,
									group.getId(), group.inviteNumber, group.getName(),
									group.notice, group.description, group.quit,
									group.version, group.getHeadId(),group.memberCount,
									selfuin, group.getId() });
				// Commits for both the insert and the update. flag becomes 0 only after finally
				// has ended the transaction and closed the helper.
				database.setTransactionSuccessful();
			} catch (Exception e) {
				flag = -1;
				return flag;
			} finally {
				database.endTransaction();
				if (cursor != null)
					cursor.close();
				helper.close();
			}
			flag = 0;
		}

		return flag;
	}

	/**
	 * 保存群成员
	 * 
	 * @param group 群的实列对象
	 * @param selfuin 自身的uin
	 * @param buddy 需要保存的群成员
	 * @return 0表示保存成功 <0表示保存失败
	 */
	public long saveGroupMember(final GroupInfo group, final String selfuin,
			final GroupMember buddy) {
		// Inserts or updates a member under the GroupInfo's id, without checking that the group
		// row exists. Both paths store null in birthdate, nation, ophone and mail, so a phone
		// saved through saveGroupMemberByIds is cleared when this method rewrites the row. Only
		// SQLException is caught; any other exception leaves the method after finally ends the
		// uncommitted transaction.
		long flag = -1;
		synchronized (EmptyBytes.LOCK) {
			openDatabase();
			final SQLiteDatabase database = db;
			Cursor cursor = null;
			try {
				database.beginTransaction();
				cursor = database.rawQuery(" select * from rtx_group_mem  "
						+ "where selfuin = ? and group_id = ? and uin = ? ",
						new String[] { selfuin, group.getId(), buddy.getUin() });
				if (!cursor.moveToFirst()) {
					database.execSQL(" insert into rtx_group_mem(selfuin, group_id, uin, name, "
									+ " mood, headid, sex, birthdate, nation, deptId, ophone, "
									+ " mphone, mail, online, role,comName ,state)  "
									+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?) ",
							new Object[] { selfuin,
									group.getId(), buddy.getUin(),
									buddy.getName(), buddy.getMood(),
									buddy.getHeadId(), buddy.getSex(),
									null, null, buddy.getDeptId(), null,
									buddy.mobilePhone, null,
									buddy.isOnline(), buddy.role,
									buddy.getDeptName(),buddy.status });

				} else {
					database.execSQL(" update rtx_group_mem set name = ?, "
									+ "mood = ?, headid = ?,  sex = ?, birthdate = ?, "
									+ "nation = ? , deptId = ?, ophone = ?, "
									+ " mphone = ?, mail = ?, online = ?, "
									+ "role = ? ,comName = ?,state = ? "
									+ "where selfuin = ? and group_id = ? "
									+ "and uin = ? ",
							new Object[] { buddy.getName(),
									buddy.getMood(), buddy.getHeadId(),
									buddy.getSex(), null, null,
									buddy.getDeptId(), null, buddy.mobilePhone,
									null, buddy.isOnline(),
									buddy.role, buddy.getDeptName(),buddy.status, selfuin,
									group.getId(), buddy.getUin() });
				}
				// Commits before flag is set. Since both branches write, 0 means the member row
				// now holds these values.
				database.setTransactionSuccessful();
				flag = 0;
			} catch (SQLException e) {
				flag = -1;
				return flag;
			} finally {
				database.endTransaction();
				if (cursor != null)
					cursor.close();
				helper.close();
			}

		}
		return flag;
	}

	/**
	 * 保存群成员
	 * 
	 * @param groupid 群的ID
	 * @param selfuin 自身的uin
	 * @param buddy 需要保存的群成员
	 * @return 0表示保存成功 <0表示保存失败
	 */
	public long saveGroupMemberByIds(final String groupid, final String selfuin,
			final GroupMember buddy) {
		// Writes the member only when the group itself is stored for this account. When it is not,
		// nothing is written and 0 is still returned. Unlike saveGroupMember, both paths also
		// store buddy.phone in ophone.
		long flag = -1;
		synchronized (EmptyBytes.LOCK) {
			openDatabase();
			final SQLiteDatabase database = db;
			Cursor cursor = null;
			try {
				database.beginTransaction();
				cursor = database.rawQuery(" select * from rtx_group "
						+ "where _id = ? and selfuin = ? ", new String[] {
						groupid, selfuin });
				if (cursor.moveToFirst()) {
					// The group cursor is closed before the variable is reused, so the finally
					// block has only the member cursor left to close.
					cursor.close();
					cursor = database.rawQuery(" select * from rtx_group_mem "
							+ " where selfuin = ? and group_id = ? and uin=? ", new String[] {
							selfuin, groupid, buddy.getUin() });
					if (cursor.moveToFirst())
						database.execSQL(" update rtx_group_mem set name = ?, "
										+ "mood = ?, headid = ?,  sex = ?, birthdate = ?, "
										+ "nation = ? , deptId = ?, ophone = ?, "
										+ " mphone = ?, mail = ?, online = ?, "
										+ "role = ? , comName = ? , state = ? "
										+ "where selfuin = ? and group_id = ? "
										+ "and uin = ? ",
								new Object[] { buddy.getName(),
										buddy.getMood(), buddy.getHeadId(),
										buddy.getSex(), null, null,
										buddy.getDeptId(), buddy.phone, buddy.mobilePhone,
										null, buddy.isOnline(),
										buddy.role, buddy.getDeptName(),buddy.status, selfuin,
										groupid, buddy.getUin() });

					else
						database.execSQL(" insert into rtx_group_mem(selfuin, group_id, uin, name, "
										+ " mood, headid, sex, birthdate, nation, deptId, ophone, "
										+ " mphone, mail, online, role,comName ,state)  "
										+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?) ",
								new Object[] { selfuin,
										groupid, buddy.getUin(),
										buddy.getName(), buddy.getMood(),
										buddy.getHeadId(), buddy.getSex(),
										null, null, buddy.getDeptId(),buddy.phone, buddy.mobilePhone, null, buddy.isOnline(), buddy.role,
										buddy.getDeptName(),buddy.status });
				}

				// Set for both the written case and the skipped case. -1 comes only from a
				// SQLException.
				flag = 0;
				database.setTransactionSuccessful();
			} catch (SQLException e) {
				flag = -1;
				return flag;
			} finally {
				database.endTransaction();
				if (cursor != null)
					cursor.close();
				helper.close();
			}

		}

		return flag;
	}

	/**
	 * 更新已存在的群成员信息
	 * 
	 * @param groupid 群的ID
	 * @param selfuin 自身的uin
	 * @param buddy 需要更新的群成员
	 * @return 0表示更新成功 <0表示更新失败
	 */
	public long updateGroupMember(final String groupid, final String selfuin,
			final GroupMember buddy) {
		// Updates the member only when its row exists and never inserts. Returns 0 whether or not
		// a row matched, and -1 only on SQLException.
		long flag = -1;
		synchronized (EmptyBytes.LOCK) {
			openDatabase();
			final SQLiteDatabase database = db;
			Cursor cursor = null;
			database.beginTransaction();
			try {
				cursor = database.rawQuery(" select * from rtx_group_mem  "
						+ "where selfuin = ? and group_id = ? and uin = ? ",
						new String[] { selfuin, groupid, buddy.getUin() });
				if (cursor.moveToFirst())
					database.execSQL(" update rtx_group_mem set name = ?, "
									+ "mood = ?, headid = ?,  sex = ?, birthdate = ?, "
									+ "nation = ? , deptId = ?, ophone = ?, "
									+ " mphone = ?, mail = ?, online = ?, "
									+ "role = ? ,comName = ?,state = ?  "
									+ "where selfuin = ? and group_id = ? "
									+ "and uin = ? ",
							new Object[] { buddy.getName(),
									buddy.getMood(), buddy.getHeadId(),
									buddy.getSex(), null, null,
									buddy.getDeptId(), buddy.phone, buddy.mobilePhone,
									null, buddy.isOnline(),
									buddy.role, buddy.getDeptName(),buddy.status, selfuin,
									groupid, buddy.getUin() });
				database.setTransactionSuccessful();
			} catch (SQLException e) {
				return flag;
			} finally {
				database.endTransaction();
				if (cursor != null)
					cursor.close();
				helper.close();
			}
			flag = 0;

		}
		return flag;
	}

	/**
	 * 更新群成员的名称
	 * 
	 * @param groupId 群对象ID
	 * @param uin 群成员的uin
	 * @param name 新的群成员名
	 */
	public void updateMemberName(String groupId, String uin, String name) {
		// Renames the member in one group. The where clause has no selfuin, so the row is changed
		// for every account stored in group.db that holds this group and uin. Errors are printed
		// and swallowed, and the caller gets no result.
		synchronized (EmptyBytes.LOCK) {
			openDatabase();
			SQLiteDatabase database = null;
			try {
				database = db;
				database.beginTransaction();
				database.execSQL(" update rtx_group_mem set name = ?  "
						+ "where group_id = ? and uin = ? ", new Object[] {
						name, groupId, uin });
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			finally {
				database.endTransaction();
				// This method and updateMemberRole close the connection itself instead of calling
				// helper.close().
				if (database != null)
					database.close();
			}
		}

	}

	/**
	 * 更新群成员的角色
	 * 
	 * @param groupId 群对象ID
	 * @param uin 群成员的uin
	 * @param role 新的群成员角色
	 */
	public void updateMemberRole(String groupId, String uin, String role) {
		// Same shape as updateMemberName, for the role column: no selfuin filter and no result for
		// the caller.
		synchronized (EmptyBytes.LOCK) {
			openDatabase();
			SQLiteDatabase database = null;
			try {
				database = db;
				database.beginTransaction();
				database.execSQL(" update rtx_group_mem set role = ?  "
						+ "where group_id = ? and uin = ? ", new Object[] {
						role, groupId, uin });
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			finally {
				database.endTransaction();
				if (database != null)
					database.close();
			}
		}

	}

	/**
	 * 刷新某一群成员的在线状态
	 * 
	 * @param groupid 群的ID
	 * @param selfuin 自身的uin
	 * @param buddy 需要保存的群成员
	 * @return 0表示保存成功 <0表示保存失败
	 */
	public long updateMemberOnline(final String groupid, final String selfuin,
			final GroupMember buddy) {
		// Only the online column changes. A member who is not stored is skipped, and the method
		// still returns 0.
		long flag = -1;
		synchronized (EmptyBytes.LOCK) {
			openDatabase();
			Cursor cursor = null;
			final SQLiteDatabase database = db;
			database.beginTransaction();
			try {
				cursor = database.rawQuery(" select * from rtx_group_mem  "
						+ "where selfuin = ? and group_id = ? and uin = ? ",
						new String[] { selfuin, groupid, buddy.getUin() });
				if (cursor.moveToFirst())
					database.execSQL(" update rtx_group_mem set online = ?  "
							+ "where selfuin = ? and group_id = ? "
							+ "and uin = ? ", new Object[] {
							buddy.isOnline(), selfuin, groupid, buddy.getUin() });
				database.setTransactionSuccessful();
			} catch (SQLException e) {
				return flag;
			} finally {
				database.endTransaction();
				if (cursor != null)
					cursor.close();
				helper.close();
			}
			flag = 0;

		}
		return flag;
	}

	/**
	 * 删除一个群成员(群组的人员退出该群)
	 * 
	 * @param groupid 群的ID
	 * @param selfuin 自身的uin
	 * @param uin 系统人员ID
	 * @return 0表示删除成功 <0表示删除失败
	 */
	public long deleteGroupMember(final String groupid, final String selfuin, final String uin) {
		// Returns 0 even when no row matched, and -1 only when the delete throws SQLException.
		long flag = -1;
		synchronized (EmptyBytes.LOCK) {
			openDatabase();
			final SQLiteDatabase database = db;
			database.beginTransaction();
			try {
				database.execSQL(" delete from rtx_group_mem "
						+ "where group_id = ? and selfuin = ? and uin = ? ",
						new String[] { groupid, selfuin, uin });
				database.setTransactionSuccessful();
			} catch (SQLException e) {
				return flag;
			} finally {
				database.endTransaction();
				helper.close();
			}
			flag = 0;
		}
		return flag;
	}

	/**
	 * 删除一个群组(群主用户解散该群; 非群主用户退出该群)
	 * 
	 * @param selfuin
	 * @param groupid
	 * @return 0表示删除成功 <0表示删除失败
	 */
	public long deleteGroup(final String selfuin, String groupid) {
		// Members are deleted before the group row, in one transaction. A SQLException in either
		// statement therefore rolls both back, and neither is removed.
		long flag = -1;
		synchronized (EmptyBytes.LOCK) {
			openDatabase();
			final SQLiteDatabase database = db;
			try {
				database.beginTransaction();
				database.execSQL(" delete from rtx_group_mem "
						+ "where group_id = ? and selfuin = ? ",
						new String[] { groupid, selfuin });

				new StringBuilder().append(groupid).append(" ").append(selfuin);
				database.execSQL(" delete from rtx_group " + "where _id = ? and selfuin = ? ", new String[] { groupid,
						selfuin });
				database.setTransactionSuccessful();
			} catch (SQLException e) {
				return flag;
			} finally {
				database.endTransaction();
				helper.close();
			}
			flag = 0;
		}
		return flag;
	}

	/**
	 * 查看是否有本地群消息
	 * 
	 * @return true 有群消息 false 无群消息
	 */
	public boolean hasGroups() {
		// The query has no selfuin filter, so a group stored for any account makes this true.
		boolean flag = false;
		synchronized (EmptyBytes.LOCK) {

			Cursor cursor = null;
			openDatabase();
			final SQLiteDatabase database = db;
			try {
				database.beginTransaction();
				cursor = database.rawQuery(" select * from rtx_group", null);
				if (cursor.moveToFirst())
					flag = true;
				else
					flag = false;
				database.setTransactionSuccessful();
			} catch (Exception e) {
				flag = false;
				return flag;
			} finally {
				database.endTransaction();
				if (cursor != null)
					cursor.close();
				helper.close();
			}

		}
		return flag;
	}

	/**
	 * 获得本地保存的一个群
	 * 
	 * @param selfuin
	 * @param groupId
	 * @return 本地群的实列对象,不存在时为null
	 */
	public GroupInfo getGroup(String selfuin, String groupId) {
		// Returns null when the group is not stored for this account. There is no catch: an
		// exception passes to the caller after finally ends the transaction and closes the cursor
		// and helper.
		GroupInfo group = null;
		synchronized (EmptyBytes.LOCK) {

			openDatabase();
			final SQLiteDatabase database = db;
			database.beginTransaction();
			Cursor cursor = null;
			try {
				cursor = database.rawQuery(" select * from rtx_group " + "where _id = ? and selfuin = ? ", new String[] {
						groupId, selfuin });
				if (cursor.moveToFirst()) {
					String groupid = cursor.getString(cursor
							.getColumnIndex("_id"));
					String groupName = cursor.getString(cursor
							.getColumnIndex("_name"));
					String groupInfo = cursor.getString(cursor
							.getColumnIndex("_info"));
					String groupNotice = cursor.getString(cursor
							.getColumnIndex("_notice"));
					String groupHeadUrl = "";

					groupHeadUrl = cursor.getString(cursor
							.getColumnIndex("_headID"));
					// A head id starting with "IMAGE" is handed back as an empty string; null and
					// other values pass unchanged. Every reader below that reads a head id applies
					// the same rule.
					if (groupHeadUrl != null)
						if (groupHeadUrl.startsWith("IMAGE"))
							groupHeadUrl = "";
					// _temp holds quit, which updateGroup and saveGroup write from a boolean. Only
					// a stored 1 reads back as true.
					boolean temp = cursor.getInt(cursor
							.getColumnIndex("_temp")) == 1;
					String grade = cursor.getString(cursor
							.getColumnIndex("g_type"));
					String invitecode = cursor.getString(cursor
							.getColumnIndex("invitecode"));
					String memberNum = cursor.getString(cursor
							.getColumnIndex("memberNum"));
					group = new GroupInfo(groupid);
					group.setName(groupName);
					group.notice = groupNotice;
					group.description = groupInfo;
					group.quit = temp;
					group.setHeadId(groupHeadUrl);
					group.groupType = grade;
					// invitecode travels on inviteNumber, the same field saveGroup writes it from.
					group.inviteNumber = invitecode;
					group.memberCount = memberNum;
					group.version = cursor.getString(cursor.getColumnIndex("_time"));
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
				if (cursor != null)
					cursor.close();
				helper.close();
			}
		}
		return group;
	}

	/**
	 * 获得一个群的更新时间
	 * 
	 * @param groupId
	 * @param selfuin
	 * @return 群的更新时间,不存在时为"0"
	 */
	public String getGroupTime(String groupId, String selfuin) {
		// Returns "0" when the group is not stored. If several rows matched, the loop keeps the
		// last row's _time, and a null _time is returned as null.
		String flag = "0";
		synchronized (EmptyBytes.LOCK) {

			openDatabase();
			final SQLiteDatabase database = db;
			database.beginTransaction();
			Cursor cursor = null;
			try {
				cursor = database.rawQuery(" select _time from rtx_group " + "where _id = ? and selfuin = ? ", new String[] {
						groupId, selfuin });
				while (cursor.moveToNext()) {
					String groupTime = cursor.getString(cursor
							.getColumnIndex("_time"));
					flag = groupTime;
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
				if (cursor != null)
					cursor.close();
				helper.close();
			}

		}
		return flag;
	}

	/**
	 * 根据自身信息找到群信息
	 * 
	 * @param selfuin
	 * @return List<GroupInfo> list
	 */
	public List<GroupInfo> getGroups(String selfuin) {
		// Lists every group stored for the account, in the order SQLite returns them. The result
		// is an empty list, not null, when there are none.
		List<GroupInfo> list = null;
		synchronized (EmptyBytes.LOCK) {

			list = new ArrayList<GroupInfo>();
			Cursor cursor = null;
			openDatabase();
			final SQLiteDatabase database = db;
			database.beginTransaction();
			boolean temp;
			try {
				cursor = database.rawQuery(" select * from rtx_group " + "where selfuin = ?", new String[] { selfuin });
				while (cursor.moveToNext()) {
					String groupId = cursor.getString(cursor
							.getColumnIndex("_id"));
					String groupName = cursor.getString(cursor
							.getColumnIndex("_name"));
					String groupInfo = cursor.getString(cursor
							.getColumnIndex("_info"));
					String groupNotice = cursor.getString(cursor
							.getColumnIndex("_notice"));
					String groupHeadUrl = cursor.getString(cursor
							.getColumnIndex("_headID"));
					if (groupHeadUrl != null)
						if (groupHeadUrl.startsWith("IMAGE"))
							groupHeadUrl = "";
					String grade = cursor.getString(cursor
							.getColumnIndex("g_type"));
					temp = cursor.getInt(cursor.getColumnIndex("_temp")) == 1;
					GroupInfo group = new GroupInfo(groupId);
					group.setName(groupName);
					group.notice = groupNotice;
					group.description = groupInfo;
					group.setHeadId(groupHeadUrl);
					// Every group from this list gets type 10. invitecode and memberNum are
					// not read here, unlike in getGroup.
					group.type = 10;
					group.quit = temp;
					group.groupType = grade;
					list.add(group);
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
				if (cursor != null)
					cursor.close();
				helper.close();
			}

		}
		return list;
	}

	/**
	 * 按关键字查找群(匹配群名称或群成员名称)
	 * 
	 * @return 找到的群列表
	 */
	public List<GroupInfo> searchGroups(String searchKey, String selfuin) {
		// Finds groups whose own name, or any stored member's name, contains searchKey. LIKE
		// matches ASCII letters regardless of case, and a % or _ inside the key acts as a
		// wildcard. For the key "an", a group named "Planning" and a group with a member "Dana"
		// both match.
		List<GroupInfo> list = null;
		synchronized (EmptyBytes.LOCK) {

			Cursor cursor = null;
			Cursor cursor2 = null;
			openDatabase();
			final SQLiteDatabase database = db;
			database.beginTransaction();
			list = new ArrayList<GroupInfo>();
			try {
				// Both halves select name, head id, id and type in that order, so the loop reads
				// them by position 0 to 3. union all keeps duplicates: a group matched both by a
				// member and by its own name yields two rows and two list entries.
				cursor2 = (database.rawQuery("select distinct b._name,b._headID,b._id,b.g_type from rtx_group_mem a,rtx_group b"
						+ " where a.name like ? and a.group_id = b._id and b.selfuin = ? group by b._id "
						+ "union all select _name,_headID,_id,g_type from rtx_group "
						+ "where _name like ? and selfuin = ? ", new String[] {
						"%" + searchKey + "%", selfuin, "%" + searchKey + "%", selfuin }));
				if (cursor2.moveToFirst())
					do {
						GroupInfo group = new GroupInfo();
						group.setId(cursor2.getString(2));
						// The session name is the id with a leading "G"; group "123" becomes "G123".
						group.setSessionName(new StringBuilder("G").append(cursor2
								.getString(2)).toString());
						group.setHeadId(cursor2.getString(1));
						if (group.getHeadId() != null) {
							if (group.getHeadId().startsWith("IMAGE"))
								group.setHeadId("");
						}
						group.setName(cursor2.getString(0));
						group.groupType = (cursor2.getString(3));
						StringBuffer memberNames;
						// The member cursor from the previous group is closed before the next
						// query, and the last one is closed in finally.
						if (cursor != null)
							cursor.close();
						cursor = database.rawQuery("select name from rtx_group_mem  "
								+ "where name like ? and group_id = ?"
								+ "and selfuin = ? ", new String[] {
								"%" + searchKey + "%", cursor2.getString(2),
								selfuin });

						memberNames = new StringBuffer();
						if (cursor.moveToFirst()) {
							PrintStream printStream = System.out;
							new StringBuilder(
									"222").append(cursor.getCount());
							do
								memberNames.append(cursor.getString(0)+",");
							while (cursor.moveToNext());
							// Each name is followed by a comma and the last comma is dropped, so
							// "Ann" and "Bob" give "Ann,Bob". A group found only by its own name
							// gets "" (no member matched).
							if (memberNames.length() != 0)
								memberNames.deleteCharAt(memberNames.length() - 1);
						}
						group.matchedMembers = memberNames.toString();
						list.add(group);
					} while (cursor2.moveToNext());
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
				if (cursor2 != null) {
					cursor2.close();
				}
				if (cursor != null) {
					cursor.close();
				}
				helper.close();
			}

		}
		return list;
	}

	/**
	 * 判断一个群成员在数据库中是否存在
	 * 
	 * @param groupId
	 * @param selfuin
	 * @param uin
	 * @return 存在成员的实列对象,否则为null
	 */
	public GroupMember getGroupMember(String groupId, String selfuin, String uin) {
		// Returns null when the member is not stored. Unlike the list readers, a null or empty
		// role becomes "0" and a null head id becomes "".
		GroupMember buddy = null;
		synchronized (EmptyBytes.LOCK) {

			openDatabase();
			final SQLiteDatabase database = db;
			database.beginTransaction();
			Cursor cursor = null;
			try {
				cursor = database.rawQuery(" select * from rtx_group_mem "
						+ " where selfuin = ? and group_id = ? and uin = ? ", new String[] {
						selfuin, groupId, uin });
				if (cursor.moveToFirst()) {
					String uins = cursor.getString(cursor
							.getColumnIndex("uin"));
					String name = cursor.getString(cursor
							.getColumnIndex("name"));
					String mood = cursor.getString(cursor
							.getColumnIndex("mood"));
					String sex = cursor.getString(cursor
							.getColumnIndex("sex"));
					String headUrl = cursor.getString(cursor
							.getColumnIndex("headid"));
					if (headUrl != null)
						if (headUrl.startsWith("IMAGE"))
							headUrl = "";
					boolean online = cursor.getInt(cursor
							.getColumnIndex("online")) == 1;
					String depId = cursor.getString(cursor
							.getColumnIndex("deptId"));
					String mphone = cursor.getString(cursor
							.getColumnIndex("mphone"));
					String role = cursor.getString(cursor
							.getColumnIndex("role"));
					String ophone = cursor.getString(cursor
							.getColumnIndex("ophone"));
					String companyName = cursor.getString(cursor
							.getColumnIndex("comName"));
					String state = cursor.getString(cursor.getColumnIndex("state"));
					buddy = new GroupMember();
					buddy.setUin(uins);
					buddy.setName(name);
					buddy.setMood(mood);
					buddy.setSex(sex);
					buddy.deptId = depId;
					buddy.mobilePhone = mphone;
					buddy.setOnline(online);
					if ((role != null) && (!role.isEmpty()))
						buddy.role = role;
					else
						buddy.role = "0";
					buddy.setTelephone(ophone);
					buddy.setDeptName(companyName);
					buddy.status = state;

					if(headUrl == null)
						buddy.setHeadId("");
					else
						buddy.setHeadId(headUrl);
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
				if (cursor != null)
					cursor.close();
				helper.close();
			}

		}
		return buddy;
	}

	/**
	 * 获得群成员的名字
	 * 
	 * @param groupId
	 * @param selfuin
	 * @param uin
	 * @return 群成员的名字,不存在时为null
	 */
	public String getMemberName(String groupId, String selfuin, String uin) {
		// Returns null when no row matches, or when the stored name is null.
		String name = null;
		synchronized (EmptyBytes.LOCK) {

			openDatabase();
			final SQLiteDatabase database = db;
			database.beginTransaction();
			Cursor cursor = null;
			try {
				cursor = database.rawQuery(" select name from rtx_group_mem "
						+ " where selfuin = ? and group_id = ? and uin = ? ", new String[] {
						selfuin, groupId, uin });
				if (cursor.moveToFirst())
					name = cursor.getString(0);
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
				if (cursor != null)
					cursor.close();
				helper.close();
			}

		}

		return name;
	}

	/**
	 * 获得自身所在各群的全部群成员
	 * 
	 * @param selfuin
	 * @return 群成员列表
	 */
	public List<GroupMember> getGroupMembers(String selfuin) {
		// Reads every member row of the account across all its groups, so someone in two groups
		// appears twice. The group id is not copied into the objects.
		List<GroupMember> list = null;
		synchronized (EmptyBytes.LOCK) {

			openDatabase();
			final SQLiteDatabase database = db;
			database.beginTransaction();
			list = new ArrayList<GroupMember>();

			Cursor cursor = null;
			try {
				cursor = database.rawQuery(" select * from rtx_group_mem  " + "where selfuin = ? ",
						new String[] { selfuin });
				while (cursor.moveToNext()) {
					String uins = cursor.getString(cursor
							.getColumnIndex("uin"));
					String name = cursor.getString(cursor
							.getColumnIndex("name"));
					String mood = cursor.getString(cursor
							.getColumnIndex("mood"));
					String sex = cursor.getString(cursor
							.getColumnIndex("sex"));
					String headUrl = cursor.getString(cursor
							.getColumnIndex("headid"));
					if (headUrl != null)
						if (headUrl.startsWith("IMAGE"))
							headUrl = "";
					boolean online = cursor.getInt(cursor
							.getColumnIndex("online")) == 1;
					String depId = cursor.getString(cursor
							.getColumnIndex("deptId"));
					String mphone = cursor.getString(cursor
							.getColumnIndex("mphone"));
					String role = cursor.getString(cursor
							.getColumnIndex("role"));
					String ophone = cursor.getString(cursor
							.getColumnIndex("ophone"));
					String companyName = cursor.getString(cursor
							.getColumnIndex("comName"));
					String state = cursor.getString(cursor.getColumnIndex("state"));

					GroupMember buddy = new GroupMember();
					buddy.setUin(uins);
					buddy.setName(name);
					buddy.setMood(mood);
					buddy.setSex(sex);
					buddy.deptId = depId;
					buddy.mobilePhone = mphone;
					buddy.setOnline(online);
					buddy.role = role;
					buddy.setTelephone(ophone);
					buddy.setHeadId(headUrl);
					buddy.setDeptName(companyName);
					buddy.status = state;
					list.add(buddy);
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
				if (cursor != null)
					cursor.close();
				helper.close();
			}

		}

		return list;
	}

	/**
	 * 获得有特定关系的群成员
	 */
	public List<GroupMember> getGroupMembersByState(String groupId, String selfuin,
			String state) {
		// Uses the same column mapping as getGroupMemberList, limited to rows whose state equals
		// the given text exactly.
		List<GroupMember> list = null;
		synchronized (EmptyBytes.LOCK) {

			openDatabase();
			final SQLiteDatabase database = db;
			database.beginTransaction();
			list = new ArrayList<GroupMember>();
			Cursor cursor = null;
			try {
				cursor = database.rawQuery(" select * from rtx_group_mem "
						+ " where selfuin = ? and group_id = ? and state = ?",
						new String[] { selfuin, groupId, state});
				while (cursor.moveToNext()) {
					String uins = cursor.getString(cursor
							.getColumnIndex("uin"));
					String name = cursor.getString(cursor
							.getColumnIndex("name"));
					String mood = cursor.getString(cursor
							.getColumnIndex("mood"));
					String sex = cursor.getString(cursor
							.getColumnIndex("sex"));
					String headUrl = cursor.getString(cursor
							.getColumnIndex("headid"));
					if (headUrl != null)
						if (headUrl.startsWith("IMAGE"))
							headUrl = "";
					boolean online = cursor.getInt(cursor
							.getColumnIndex("online")) == 1;
					String depId = cursor.getString(cursor
							.getColumnIndex("deptId"));
					String mphone = cursor.getString(cursor
							.getColumnIndex("mphone"));
					String role = cursor.getString(cursor
							.getColumnIndex("role"));
					String ophone = cursor.getString(cursor
							.getColumnIndex("ophone"));
					String companyName = cursor.getString(cursor
							.getColumnIndex("comName"));
					String vstate = cursor.getString(cursor.getColumnIndex("state"));

					GroupMember buddy = new GroupMember();
					buddy.setUin(uins);
					buddy.setName(name);
					buddy.setMood(mood);
					buddy.setSex(sex);
					buddy.deptId = depId;
					buddy.mobilePhone = mphone;
					buddy.setOnline(online);
					buddy.role = role;
					buddy.setTelephone(ophone);
					buddy.setHeadId(headUrl);
					buddy.setDeptName(companyName);
					buddy.status = vstate;
					list.add(buddy);
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
				if (cursor != null)
					cursor.close();
				helper.close();
			}

		}

		return list;
	}

	/**
	 * 获得群成员的头像地址
	 * 
	 * @param groupId
	 * @param selfuin
	 * @return 群成员的headurl列表
	 */
	public ArrayList<String> getMemberHeadUrls(String groupId, String selfuin) {
		// Reads only rows whose headid begins with "http" in any letter case and whose state is
		// '1'. uin is text, so the descending order compares characters: "9" comes before "10".
		ArrayList<String> flag = null;
		synchronized (EmptyBytes.LOCK) {

			openDatabase();
			final SQLiteDatabase database = db;
			database.beginTransaction();
			flag = new ArrayList<String>();

			Cursor cursor = null;
			try {
				cursor = database.rawQuery(" select headid from rtx_group_mem  "
						+ "where headid like ? and  selfuin = ?  and group_id = ? and state = '1' order by uin desc",
						new String[] { "http%", selfuin, groupId });
				while (cursor.moveToNext()) {
					String headUrl = cursor.getString(cursor
							.getColumnIndex("headid"));
					if (headUrl != null)
						if (headUrl.startsWith("IMAGE"))
							headUrl = "";
					flag.add(headUrl);
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
				if (cursor != null)
					cursor.close();
				helper.close();
			}

		}

		return flag;
	}

	/**
	 * 获得群名称
	 * 
	 * @param selfuin
	 * @param groupId
	 * @return 返回群名称
	 */
	public String getGroupName(String selfuin, String groupId) {
		// Returns "" when the group is not stored, and null when the stored name is null.
		String groupName = "";
		synchronized (EmptyBytes.LOCK) {

			openDatabase();
			final SQLiteDatabase database = db;
			database.beginTransaction();
			Cursor cursor = null;
			try {
				cursor = database.rawQuery(" select _name from rtx_group " + "where _id = ? and selfuin = ? ",
						new String[] { groupId, selfuin });
				if (cursor.moveToFirst())
					groupName = cursor.getString(0);
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
				if (cursor != null)
					cursor.close();
				helper.close();
			}

		}

		return groupName;
	}

	/**
	 * 获得群成员
	 * 
	 * @param groupId
	 * @param selfuin
	 * @return 群成员列表
	 */
	public List<GroupMember> getGroupMemberList(String groupId, String selfuin) {
		// Returns all members of one group for the account. Role and head id are passed on as
		// stored, so a null stays null here, unlike in getGroupMember.
		List<GroupMember> list = null;
		synchronized (EmptyBytes.LOCK) {

			openDatabase();
			final SQLiteDatabase database = db;
			database.beginTransaction();
			list = new ArrayList<GroupMember>();

			Cursor cursor = null;
			try {
				cursor = database.rawQuery(" select * from rtx_group_mem  "
						+ "where selfuin = ? and group_id = ? ", new String[] {
						selfuin, groupId });
				while (cursor.moveToNext()) {
					String uins = cursor.getString(cursor
							.getColumnIndex("uin"));
					String name = cursor.getString(cursor
							.getColumnIndex("name"));
					String mood = cursor.getString(cursor
							.getColumnIndex("mood"));
					String sex = cursor.getString(cursor
							.getColumnIndex("sex"));
					String headUrl = cursor.getString(cursor
							.getColumnIndex("headid"));
					if (headUrl != null)
						if (headUrl.startsWith("IMAGE"))
							headUrl = "";
					boolean online = cursor.getInt(cursor
							.getColumnIndex("online")) == 1;
					String depId = cursor.getString(cursor
							.getColumnIndex("deptId"));
					String mphone = cursor.getString(cursor
							.getColumnIndex("mphone"));
					String role = cursor.getString(cursor
							.getColumnIndex("role"));
					String ophone = cursor.getString(cursor
							.getColumnIndex("ophone"));
					String companyName = cursor.getString(cursor
							.getColumnIndex("comName"));
					String state = cursor.getString(cursor.getColumnIndex("state"));

					GroupMember buddy = new GroupMember();
					buddy.setUin(uins);
					buddy.setName(name);
					buddy.setMood(mood);
					buddy.setSex(sex);
					buddy.deptId = depId;
					buddy.mobilePhone = mphone;
					buddy.setOnline(online);
					buddy.role = role;
					buddy.setTelephone(ophone);
					buddy.setHeadId(headUrl);
					buddy.setDeptName(companyName);
					buddy.status = state;
					list.add(buddy);
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
				if (cursor != null)
					cursor.close();
				helper.close();
			}

		}

		return list;
	}

	/**
	 * 获得群成员(不包括自己)
	 * 
	 * @param groupId
	 * @param selfuin
	 * @return 群成员列表
	 */
	public List<GroupMember> getGroupMembersExcludingSelf(String groupId, String selfuin) {
		// Leaves out the signed-in user, whose uin comes from AppContext.CurrentUser, and members
		// whose state is '2'. Rows with a null state or uin are left out as well, since a
		// comparison with NULL is never true in SQL.
		List<GroupMember> list = null;
		synchronized (EmptyBytes.LOCK) {

			openDatabase();
			final SQLiteDatabase database = db;
			database.beginTransaction();
			list = new ArrayList<GroupMember>();

			Cursor cursor = null;
			try {
				cursor = database.rawQuery(" select * from rtx_group_mem  "
							+ "where selfuin = ? and group_id = ? and state != '2'"
							+ "and uin != ?",
						new String[] { selfuin, groupId, AppContext.CurrentUser.getUin() });
				while (cursor.moveToNext()) {
					String uins = cursor.getString(cursor
							.getColumnIndex("uin"));
					String name = cursor.getString(cursor
							.getColumnIndex("name"));
					String mood = cursor.getString(cursor
							.getColumnIndex("mood"));
					String sex = cursor.getString(cursor
							.getColumnIndex("sex"));
					String headUrl = cursor.getString(cursor
							.getColumnIndex("headid"));
					if (headUrl != null)
						if (headUrl.startsWith("IMAGE"))
							headUrl = "";
					boolean online = cursor.getInt(cursor
							.getColumnIndex("online")) == 1;
					String depId = cursor.getString(cursor
							.getColumnIndex("deptId"));
					String mphone = cursor.getString(cursor
							.getColumnIndex("mphone"));
					String role = cursor.getString(cursor
							.getColumnIndex("role"));
					String ophone = cursor.getString(cursor
							.getColumnIndex("ophone"));
					String companyName = cursor.getString(cursor
							.getColumnIndex("comName"));
					String state = cursor.getString(cursor.getColumnIndex("state"));

					GroupMember buddy = new GroupMember();
					buddy.setUin(uins);
					buddy.setName(name);
					buddy.setMood(mood);
					buddy.setSex(sex);
					buddy.deptId = depId;
					buddy.mobilePhone = mphone;
					buddy.setOnline(online);
					buddy.role = role;
					buddy.setTelephone(ophone);
					buddy.setHeadId(headUrl);
					buddy.setDeptName(companyName);
					buddy.status = state;
					list.add(buddy);
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
				if (cursor != null)
					cursor.close();
				helper.close();
			}

		}

		return list;
	}

	/**
	 * 通过成员ID查找所在的群组名称
	 * 
	 * @param selfuin
	 * @param memberId
	 * @return 群名称
	 */
	public String getGroupNameOfMember(String selfuin, String memberId) {
		// The where clause tests rtx_group.selfuin, which is null for member rows with no matching
		// group, so the left outer join keeps only matched rows, as an inner join would. limit 0,1
		// yields at most one name, from whichever group SQLite reads first. Returns "" when the
		// member is in no stored group.
		String name = new String("");
		synchronized (EmptyBytes.LOCK) {

			openDatabase();
			final SQLiteDatabase database = db;
			database.beginTransaction();
			Cursor cursor = null;

			try {
				cursor = database.rawQuery(" select _name from rtx_group_mem left outer join rtx_group "
						+ "on rtx_group_mem.group_id = rtx_group._id "
						+ "where rtx_group.selfuin = ? and  rtx_group_mem.uin=? limit 0,1", new String[] {
						selfuin, memberId });
				while (cursor.moveToNext()) {
					String groupName = cursor.getString(0);
					name = groupName;
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
				if (cursor != null) {
					cursor.close();
				}
				helper.close();
			}

		}
		return name;
	}

	/**
	 * 获得本地群最近一次的更新时间
	 * 
	 * @param uin
	 * @return 最近一次的更新时间,没有时为0
	 */
	public long getLastGroupTime(String uin) {
		long flag = 0;
		synchronized (EmptyBytes.LOCK) {

			openDatabase();
			SQLiteDatabase database = db;
			database.beginTransaction();
			Cursor cursor = null;
			try {
				// _time is text, so order by desc compares characters: of "99" and "100", "99" is
				// taken as the latest.
				cursor = database.rawQuery(" select _time from rtx_group " + "where selfuin = ? order by _time desc limit 0,1", new String[] { uin });
				while (cursor.moveToNext()) {
					PrintStream printStream = System.out;
					new StringBuilder(
							"cursor.getColumnIndex").append(
							cursor.getColumnIndex("_time"));
					// The single row gives 0 for "" or "0". Any other value, null included, goes
					// through Long.parseLong, which throws NumberFormatException for anything but
					// digits and passes it to the caller. An account with no groups leaves flag at
					// 0.
					flag = "".equals(cursor.getString(cursor.getColumnIndex("_time"))) ? 0
							: "0".equals(cursor.getString(cursor
									.getColumnIndex("_time"))) ? 0
									: Long.parseLong(cursor.getString(cursor
											.getColumnIndex("_time")));
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
				if (cursor != null)
					cursor.close();
				helper.close();
			}
		}
		return flag;
	}

	/**
	 * 获得成员所在的一个群的ID
	 * 
	 * @param uin
	 * @param selfuin
	 * @return 群ID,不存在时为null
	 */
	public String getGroupId(String uin, String selfuin) {
		// Returns one group id of the member, from the first matching row, or null when the member
		// is in no stored group.
		String groupId = null;
		synchronized (EmptyBytes.LOCK) {

			openDatabase();
			final SQLiteDatabase database = db;
			database.beginTransaction();
			Cursor cursor = null;
			try {
				cursor = database.rawQuery(" select group_id from rtx_group_mem "
						+ " where selfuin = ? and uin = ? limit 0,1", new String[] {
						selfuin, uin });
				if (cursor.moveToFirst())
					groupId = cursor.getString(0);
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
				if (cursor != null)
					cursor.close();
				helper.close();
			}

		}
		return groupId;
	}

	/**
	 * 获得群成员的ID,以逗号分隔
	 * 
	 * @param groupId
	 * @param selfuin
	 * @return 群成员ID串,无成员时为""
	 */
	public String getGroupMemberIds(String groupId, String selfuin) {
		// Joins the member uins with commas and no trailing comma: uins u1 and u2 give "u1,u2". No
		// members gives "".
		StringBuilder ids = new StringBuilder();
		synchronized (EmptyBytes.LOCK) {

			openDatabase();
			final SQLiteDatabase database = db;
			database.beginTransaction();
			Cursor cursor = null;
			try {
				cursor = database.rawQuery(" select uin from rtx_group_mem "
						+ " where selfuin = ? and group_id = ? ", new String[] {
						selfuin, groupId });
				while (cursor.moveToNext()) {
					if (ids.length() != 0)
						ids.append(",");
					ids.append(cursor.getString(0));
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
				if (cursor != null)
					cursor.close();
				helper.close();
			}

		}
		return ids.toString();
	}

	// 以下方法是上面方法在界面和连接层中使用的名称
	public GroupInfo findGroup(String selfuin, String groupId) {
		return getGroup(selfuin, groupId);
	}

	public GroupInfo getGroupInfo(String selfuin, String groupId) {
		return getGroup(selfuin, groupId);
	}

	public GroupInfo loadGroupInfo(String selfuin, String groupId) {
		return getGroup(selfuin, groupId);
	}

	public long insertGroup(GroupInfo group, String selfuin) {
		return saveGroup(group, selfuin);
	}

	public long saveGroupInfo(GroupInfo group, String selfuin) {
		return saveGroup(group, selfuin);
	}

	public boolean hasData() {
		return hasGroups();
	}

	/**
	 * getMaxSeq and getMaxTime both return the latest _time value from getLastGroupTime, not the
	 * seq column.
	 */
	public long getMaxSeq(String uin) {
		return getLastGroupTime(uin);
	}

	public long getMaxTime(String uin) {
		return getLastGroupTime(uin);
	}

	/**
	 * Both return the group's _time text, or "0" when the group is not stored.
	 */
	public String getGroupVersion(String groupId, String selfuin) {
		return getGroupTime(groupId, selfuin);
	}

	public String getGroupStatus(String groupId, String selfuin) {
		return getGroupTime(groupId, selfuin);
	}

	/**
	 * Takes selfuin first and deletes the whole group with all its member rows, not one member.
	 * removeMember below deletes a single member.
	 */
	public long removeGroupMember(String selfuin, String groupid) {
		return deleteGroup(selfuin, groupid);
	}

	/**
	 * This overload takes a String group id, so it goes through saveGroupMemberByIds, which writes
	 * nothing unless the group row is stored. The GroupInfo overload above writes either way.
	 */
	public long saveGroupMember(String groupid, String selfuin, GroupMember buddy) {
		return saveGroupMemberByIds(groupid, selfuin, buddy);
	}

	public long addGroupMember(String groupid, String selfuin, GroupMember buddy) {
		return saveGroupMemberByIds(groupid, selfuin, buddy);
	}

	public long saveMember(String groupid, String selfuin, GroupMember buddy) {
		return saveGroupMemberByIds(groupid, selfuin, buddy);
	}

	public long saveStranger(String groupid, String selfuin, GroupMember buddy) {
		return saveGroupMemberByIds(groupid, selfuin, buddy);
	}

	public long removeMember(String groupid, String selfuin, String uin) {
		return deleteGroupMember(groupid, selfuin, uin);
	}

	public void updateRole(String groupId, String uin, String role) {
		updateMemberRole(groupId, uin, role);
	}

	public void setMemberRole(String groupId, String uin, String role) {
		updateMemberRole(groupId, uin, role);
	}

	/**
	 * Stores name as the member's name in that group for every account holding it, through
	 * updateMemberName.
	 */
	public void saveGroupAlias(String groupId, String uin, String name) {
		updateMemberName(groupId, uin, name);
	}

	public GroupMember findMember(String groupId, String selfuin, String uin) {
		return getGroupMember(groupId, selfuin, uin);
	}

	public GroupMember getMember(String groupId, String selfuin, String uin) {
		return getGroupMember(groupId, selfuin, uin);
	}

	public String getNickName(String groupId, String selfuin, String uin) {
		return getMemberName(groupId, selfuin, uin);
	}

	public String getNickname(String groupId, String selfuin, String uin) {
		return getMemberName(groupId, selfuin, uin);
	}

	public String queryName(String groupId, String selfuin, String uin) {
		return getMemberName(groupId, selfuin, uin);
	}

	/**
	 * With three arguments getRemark gives the member's name in one group. The two-argument form
	 * below gives the name of a group the member belongs to.
	 */
	public String getRemark(String groupId, String selfuin, String uin) {
		return getMemberName(groupId, selfuin, uin);
	}

	public String getRemark(String selfuin, String memberId) {
		return getGroupNameOfMember(selfuin, memberId);
	}

	public String getRemarkName(String selfuin, String memberId) {
		return getGroupNameOfMember(selfuin, memberId);
	}

	public String getSource(String selfuin, String memberId) {
		return getGroupNameOfMember(selfuin, memberId);
	}

	public String getSourceGroupName(String selfuin, String memberId) {
		return getGroupNameOfMember(selfuin, memberId);
	}

	/**
	 * getStrangers and getContacts both return every member row of every group of the account.
	 */
	public List<GroupMember> getStrangers(String selfuin) {
		return getGroupMembers(selfuin);
	}

	public List<GroupMember> getContacts(String selfuin) {
		return getGroupMembers(selfuin);
	}

	public List<GroupMember> getGroupMembers(String groupId, String selfuin) {
		return getGroupMemberList(groupId, selfuin);
	}

	public List<GroupMember> getAllMembers(String groupId, String selfuin) {
		return getGroupMemberList(groupId, selfuin);
	}

	public List<GroupMember> queryGroupMembers(String groupId, String selfuin) {
		return getGroupMemberList(groupId, selfuin);
	}

	/**
	 * Leaves out the signed-in user and members whose state is '2'.
	 */
	public List<GroupMember> queryMembersToSelect(String groupId, String selfuin) {
		return getGroupMembersExcludingSelf(groupId, selfuin);
	}

	public List<GroupMember> getMembers(String groupId, String selfuin, String state) {
		return getGroupMembersByState(groupId, selfuin, state);
	}

	/**
	 * Returns the http head ids of the members with state '1' in one group.
	 */
	public ArrayList<String> getImages(String groupId, String selfuin) {
		return getMemberHeadUrls(groupId, selfuin);
	}

}
