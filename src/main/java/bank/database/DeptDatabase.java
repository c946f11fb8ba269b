/*
 * Keeps a per-login-user copy of a contact directory in one SQLite table, rtx_dept, where
 * department rows and member contact rows share the same columns. Every public write method locks
 * the shared EMPTY array and then calls openDatabase, which builds a new helper and a writable
 * database. Each one runs its statements inside one transaction, then in finally ends the
 * transaction and closes the helper. A method returns 0 when no SQLException occurred. It returns
 * -1 when one was caught; the transaction is then never marked successful, so its changes roll
 * back. Rows are always scoped by selfuin, the login user's key.
 */
package bank.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import bank.app.AppContext;
import bank.model.Line;
import bank.model.Stop;

/**
 * 通讯录数据库类
 * 
 */
public final class DeptDatabase implements EmptyBytes
{
	/**
	 * 数据库管理对象
	 */
	private static DeptDatabase instance;
	/**
	 * 上下文环境静态变量
	 */
	private static Context appContext = null;
	/**
	 * 上下文环境
	 */
	private Context context = null;
	/**
	 * 数据库管理帮助类
	 */
	private DeptOpenHelper helper = null;
	/**
	 * SQLite数据库
	 */
	private SQLiteDatabase database = null;
	
	/**
	 * 私有化地址通讯录构造方法，初始化数据库管理类的上下文
	 * @param context : 操作数据库的上下文
	 */
	private DeptDatabase(Context context)
	{
		// A null context is allowed here; openDatabase falls back to the application-wide context
		// in that case.
		this.context = context;
	}
	
	/**
	 * 获取地址通讯录数据库操作对象实例
	 * @param context : 上下文环境
	 * @return DeptDatabase : 数据库操作对象
	 */
	public static DeptDatabase getInstance(Context context)
	{
		// Each call builds a new instance and replaces the static one, so two calls never return
		// the same object.
		instance = new DeptDatabase(context);
		appContext = context;
		return instance;
	}
	
	/**
	 * 打开数据库
	 */
	private void openDatabase()
	{
		//1、判断数据库管理类成员变量是否为空，未空则取默认值
		Context mContext = context;
		new StringBuilder().append(appContext).append("+++mContext");
		if (null == context)
		{
			// Covers instances made with getInstance(null) by taking the context from AppContext's
			// singleton.
			mContext = AppContext.getInstance().context;
		}
		
		//2、实例化数据库帮助类对象
		helper = new DeptOpenHelper(mContext);
		// On first use this creates dept.db through onCreate; if the stored version is below 3 it
		// runs onUpgrade. The helper made here is closed in each caller's finally block, so every
		// write reopens the database.
		database = helper.getWritableDatabase();
	}
	
	/**
	 * 更新/插入联系人表
	 * @param contact : 联系人对象
	 * @param departId : 部门编号
	 */
	public final long insertOrUpdateUser(Stop contact, String departId, Stop loginUser)
	{
		// All write methods lock the same EMPTY array, so only one thread at a time uses the
		// shared helper and database fields between open and close.
		synchronized (EMPTY)
		{
			//1、准备数据库操作环境
			Cursor cursor = null;
			openDatabase();
			SQLiteDatabase db = database;
			db.beginTransaction();
			
			try
			{
				//2、查询联系人数据
				cursor = db.rawQuery("select * from rtx_dept where pid = ? " + "and selfuin = ? and userid = ? ", 
						new String[] { departId, loginUser.getKey(), contact.getKey() });
				
				//3、判断查询结果集
				//3.1、如果查询结果游标移动到第一行，则更新联系人数据
				if (cursor.moveToFirst())
				{
					// A row that matches the department, login user and contact is rewritten in
					// full, with opttime set to the current time. contact.getKey() fills both id
					// and userid, and contact.title goes into mobile.
					db.execSQL("update rtx_dept set selfuin = ?, id = ?, pid = ?, " + 
							"name = ?, userid = ?, username = ?, mood = ?," +
							"headid = ?,online = ?, mobile = ?, opttime = ?, profession = ? " + 
							"where userid = ? and pid = ? and selfuin = ?", 
							new Object[]{loginUser.getKey(), contact.getKey(), departId, 
								contact.getLocation(), contact.getKey(), contact.getValue(), contact.getLastSeen(), 
								contact.getHeadId(), contact.isOnline(), contact.title, System.currentTimeMillis(), 
								contact.getCategory(), contact.getKey(), departId, loginUser.getKey()});
				}
				else
				{
					//3.2、如果查询结果集没有记录，则插入新数据
					db.execSQL(" insert into rtx_dept(selfuin, id, pid, " + 
							"name, userid, username,  mood, headid, " + 
							"online, mobile, opttime, profession) " + 
							" values (?, ?, ?, ?, ?, " + 
							"?, ?, ?, ?, " + 
							"?, ?, ?)", 
							new Object[]{loginUser.getKey(), contact.getKey(), departId, 
								contact.getLocation(), contact.getKey(), 
								contact.getValue(), contact.getLastSeen(), contact.getHeadId(), 
								contact.isOnline(), contact.title, System.currentTimeMillis(), contact.getCategory()});
				}
				//4、设置事务提交标志和提交数据库修改
				db.setTransactionSuccessful();
			}
			catch (SQLException e)
			{
				//5、出错则返回
				return -1;
			}
			finally
			{
				//6、关闭游标，结束数据库事务
				if (null != cursor)
				{
					cursor.close();
				}
				// The transaction commits only if setTransactionSuccessful ran; after an
				// SQLException the -1 return leaves it unset, so the write is rolled back.
				db.endTransaction();
				// Closing the helper also closes the database, which is why each call must start
				// with openDatabase.
				helper.close();
			}
			return 0;
		}
	}

	/**
	 * 更新/插入部门表
	 * @param department : 部门对象
	 * @param departId : 上级部门编号
	 */
	public final long insertOrUpdateDept(Line department, String departId, Stop loginUser)
	{
		synchronized (EMPTY)
		{
			//1、准备数据库操作环境以及SQL语句
			Cursor cursor = null;
			openDatabase();
			SQLiteDatabase db = database;
			db.beginTransaction();
			// Department rows are matched on id, pid and selfuin and leave the contact columns
			// empty. A new department row starts with servertimes "0", which updateServerTimes
			// later replaces; the update branch leaves servertimes as it was.
			try
			{
				//2、查询数据库
				cursor = db.rawQuery("select * from rtx_dept where id = ?" + " and pid = ? and selfuin = ? ", 
						new String[] { department.getKey(), departId, loginUser.getKey() });
				
				//3、判断查询结果集是否存在，并移动游标
				if (cursor.moveToFirst())
				{
					//3.1、如果查询结果集存在则更新数据表
					db.execSQL("update rtx_dept set selfuin = ?, id = ?, pid = ?," +
							" name = ?, opttime = ? " + 
							"where id = ? and pid = ? and selfuin = ?", 
							new Object[]{loginUser.getKey(), department.getKey(), departId, 
								department.getValue(), System.currentTimeMillis(), 
								department.getKey(), departId, loginUser.getKey()});
				}
				else
				{
					//3.2、否则插入新数据项
					db.execSQL("insert into rtx_dept(selfuin, id, pid, name, " + 
							"opttime, servertimes) values (?, ?, ?, ?, ?, ?)", 
							new Object[]{loginUser.getKey(), department.getKey(), departId, 
								department.getValue(), System.currentTimeMillis(), "0"});
				}
				
				//4、设置事务提交标志、提交事务修改
				db.setTransactionSuccessful();
			}
			catch (SQLException e)
			{
				//5、如果出错，则返回
				return -1;
			}
			finally
			{
				//6、结束事务，关闭游标，关闭数据库帮助类
				db.endTransaction();
				// Here the transaction ends before the cursor is closed; both steps still finish
				// before helper.close.
				if (null != cursor)
				{
					cursor.close();
				}
				helper.close();
			}
			return 0;
		}
	}
	
	/**
	 * 部门编号，更新服务器同步时间
	 * @param key : 部门编号（ID）
	 * @param times : 部门同步时间
	 * @param loginUser : 当前登录用户
	 */
	public final long updateServerTimes(String key, String times, Stop loginUser)
	{
		synchronized (EMPTY)
		{
			//1、准备数据库操作环境以及SQL语句
			Cursor cursor = null;
			openDatabase();
			SQLiteDatabase db = database;
			db.beginTransaction();
			
			// Rows are matched only on selfuin and id, so every row with that id under the login
			// user gets the same servertimes whatever its pid. If nothing matches, nothing is
			// written and 0 is still returned.
			try
			{
				//2、查询数据库
				cursor = db.rawQuery("select * from rtx_dept where selfuin = ? and " 
						+ "id = ?", new String[] { loginUser.getKey(), key });
				//3、如果游标存在，更新数据项
				if (cursor.moveToFirst())
				{
					db.execSQL("update rtx_dept set servertimes = ? where selfuin = ? " 
									+ "and id = ?", 
									new Object[] { times, loginUser.getKey(), key });
				}
				//4、设置事务提交标志，提交事务修改
				db.setTransactionSuccessful();
			}
			catch (SQLException e)
			{
				//5、捕获异常，返回（退出）
				return -1;
			}
			finally
			{
				//6、关闭游标，结束事务，关闭数据库帮助类
				if (null != cursor)
				{
					cursor.close();
				}
				db.endTransaction();
				helper.close();
			}
			return 0;
		}
	}
	
	/**
	 * 更新部门成员
	 * @param department : 部门对象
	 * @param departId : 部门编号
	 * @param loginUser : 当前登录用户
	 */
	public final long insertDeptMembers(Line department, String departId, Stop loginUser)
	{
		synchronized (EMPTY)
		{
			//1、准备数据库操作环境以及SQL语句
			openDatabase();
			SQLiteDatabase db = database;
			db.beginTransaction();
			// All members are written in one transaction, so one failing statement rolls back the
			// whole batch and the method returns -1. Each member's old row is deleted and then
			// inserted again, so repeated calls do not duplicate rows. The name column gets the
			// department's value, not the contact's location as in insertOrUpdateUser. An empty
			// stops2 commits nothing and returns 0.
			try
			{
				//2、循环添加部门成员联系人信息
				for (Stop contact : department.stops2)
				{
					//2.1、删除原有数据
					db.execSQL("delete from rtx_dept where pid = ? " + 
							"and selfuin = ? and id = ? ", 
							new String[] { departId, loginUser.getKey(), contact.getKey() });
					//2.2、插入联系人首部门信息
					db.execSQL(" insert into rtx_dept(selfuin, id, pid, " + 
							"name, userid, username,  mood, headid, " + 
							"online, mobile, opttime, profession) " + 
							" values (?, ?, ?, ?, ?, " + 
							"?, ?, ?, ?, " + 
							"?, ?, ?)", 
							new Object[] { loginUser.getKey(), contact.getKey(), departId, 
								department.getValue(), contact.getKey(), 
								contact.getValue(), contact.getLastSeen(), contact.getHeadId(), 
								contact.isOnline(), contact.title, System.currentTimeMillis(), contact.getCategory() });
				}
				db.setTransactionSuccessful();
			}
			catch (SQLException e)
			{
				new StringBuilder("Error inserting ").append(department.getKey());
				return -1;
			}
			finally
			{
				// No cursor is opened here, so cleanup only ends the transaction and closes the
				// helper.
				db.endTransaction();
				helper.close();
			}
			return 0;
		}
	}
	

	
	/**
	 * 更新联系人在线状态
	 * @param key : 联系人uin
	 * @param state : 联系人状态
	 * @param loginUser : 当前登陆用户
	 */
	public final long updateOnlineState(String key, String state, Stop loginUser)
	{
		synchronized (EMPTY)
		{
			//1、准备数据库操作环境以及SQL语句
			Cursor cursor = null;
			openDatabase();
			SQLiteDatabase db = database;
			db.beginTransaction();
			
			// Rows are matched on selfuin and userid, so a contact listed under several
			// departments gets the new state in every row. Department rows have no userid and are
			// never matched. An unknown key changes nothing and returns 0.
			try
			{
				//2、查询数据并返回游标结果集
				cursor = db.rawQuery("select * from rtx_dept where selfuin = ? and " 
						+ "userid = ?", new String[] { loginUser.getKey(), key });
				
				//3、如果游标存在，则更新数据项
				if (cursor.moveToFirst())
				{
					db.execSQL("update rtx_dept set online = ? where selfuin = ? and " 
							+ "userid = ?", 
							new Object[] { state, loginUser.getKey(), key });
				}
				db.setTransactionSuccessful();
			}
			catch (SQLException e)
			{
				//4、如果出错则返回
				return -1;
			}
			finally
			{
				//5、关闭游标、结束事务、关闭数据库帮助类
				if (null != cursor)
				{
					cursor.close();
				}
				db.endTransaction();
				helper.close();
			}
			return 0;
		}
	}

	/**
	 * 通讯录帮助类库
	 * 
	 */
	final class DeptOpenHelper extends SQLiteOpenHelper
	{
		public DeptOpenHelper(Context context)
		{
			// The database file is dept.db at schema version 3; changing the version number
			// triggers onUpgrade on existing installs.
			super(context, "dept.db", null, 3);
		}
		
		@Override
		public final void onCreate(SQLiteDatabase db)
		{
			// Every column holds text. Contacts use online, mood and headid; departments use
			// servertimes.
			db.execSQL("create table if not exists rtx_dept(selfuin varhcar, id varchar, pid varchar, " + 
					"name varchar,  userid varchar, username varchar, mood varhcar, headid varchar, " + 
					" online varchar, mobile varchar, sign varchar, opttime varchar, servertimes varchar, profession varchar)");
		}
		
		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Any version change drops the table and rebuilds it empty, discarding all stored rows
			// until the data is synced again.
			db.execSQL(" drop table rtx_dept ");
			db.execSQL("create table if not exists rtx_dept(selfuin varhcar, id varchar, pid varchar, " + 
					"name varchar,  userid varchar, username varchar, mood varhcar, headid varchar, " + 
					" online varchar, mobile varchar, sign varchar, opttime varchar, servertimes varchar, profession varchar)");
		}
	}
}
