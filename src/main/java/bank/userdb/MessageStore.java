/*
 * Caches a per-user department tree in the SQLite table rtx_depart. A row whose parentId equals
 * its departId is a root, and every other row sits under the department named by its parentId.
 * Each method locks the EMPTY constant it shares with MessageDao through EmptyBytes, opens a new
 * helper and writable database, works in a transaction and closes the helper in finally.
 * insertOrUpdateDepart keys rows on parentId, departId and selfuin, while the root and child
 * queries and deletes split rows with the parentId = departId test. The alias methods forward
 * their arguments unchanged.
 */
package bank.userdb;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import bank.app.AppContext;
import bank.data.model.Department2;
import bank.data.model.SessionInfo;
import bank.database.EmptyBytes;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 组织部门数据库
 * 
 */
public final class MessageStore implements EmptyBytes
{
	/**
	 * 数据库管理的单例实例
	 */
	private static MessageStore instance;
	/**
	 * 操作数据库的上下文
	 */
	private Context context = null;
	/**
	 * 数据库帮助类对象
	 */
	private DepartOpenHelper helper = null;
	/**
	 * 数据库操作对象
	 */
	private SQLiteDatabase database = null;
	
	/**
	 * 私有化构造方法，初始化数据库管理的上下文
	 * @param context : 操作数据库的上下文
	 */
	private MessageStore(Context context)
	{
		// The context may be null. In that case openDatabase falls back to the AppContext context.
		this.context = context;
	}
	
	/**
	 * 获取/创建数据库操作对象实例
	 * @param context : 上下文环境
	 * @return MessageStore : 数据库操作对象
	 */
	public static MessageStore getInstance(Context context)
	{
		// The first call fixes the context and later arguments are ignored, so if the first
		// context is null, every later open falls back to AppContext.
		if (null == instance)
		{
			instance = new MessageStore(context);
		}
		return instance;
	}
	
	/**
	 * 打开数据库
	 */
	private void openDatabase()
	{
		// The fallback is not stored, so AppContext is read again on each open while context is
		// null.
		Context mContext = null == context ? AppContext.getInstance().context : context;
		helper = new DepartOpenHelper(mContext);
		// helper and database are replaced on every call, and closing helper in a caller's finally
		// block also closes this database.
		database = helper.getWritableDatabase();
	}
	
	/**
	 * 插入/更新部门信息
	 * @param department : 部门对象
	 */
	public final long insertOrUpdateDepart(Department2 department, String selfuin)
	{
		// The lookup and the write share one transaction. For example, saving id "B" under parent
		// "A" twice leaves one row carrying the second call's name, time and info. Saving "B"
		// under "C" adds a second row for "B". time is stored as departTime and info as sortFlag.
		synchronized (EMPTY)
		{
			//1、准备数据库操作环境以及SQL语句
			Cursor cursor = null;
			openDatabase();
			SQLiteDatabase db = database;
			db.beginTransaction();
			try
			{
				//2、查询数据库
				cursor = db.rawQuery("select * from rtx_depart where parentId= ? " + "and departId = ? and selfuin = ? ", 
						new String[]{department.parentId, department.getId(), selfuin});
				
				//3、判断查询结果集
				if(cursor.moveToFirst())
				{
					//3.1、游标移动到第一行则：更新数据库
					db.execSQL("update rtx_depart set selfuin = ?, parentId = ?, departId = ?, departName = ?, departTime = ?,sortFlag=?  " + 
							"where parentId = ? and departId = ? and selfuin = ?", 
							new Object[]{selfuin, department.parentId, department.getId(), 
							department.getName(), department.time, department.info, 
							department.parentId, department.getId(), selfuin});
				}
				else
				{
					//3.2、否则，插入部门数据
					db.execSQL("insert into rtx_depart(selfuin, parentId, departId, " + 
							"departName, departTime, sortFlag) " + 
							"values (?, ?, ?, ?, ?, ?)", 
							new Object[]{selfuin, department.parentId, department.getId(), 
							department.getName(), department.time, department.info});
				}
				
				//4、设置事务提交标志并提交修改
				db.setTransactionSuccessful();
			}
			catch (SQLException e)
			{
				//5、事务中途出错，返回错误标志
				new StringBuilder("Error inserting ").append(department.getId());
				// Only a SQLException yields -1, and finally still ends the transaction
				// uncommitted and closes the cursor and helper. Other exceptions reach the caller.
				return -1;
			}
			finally
			{
				//6、无论成功与失败，结束事务
				db.endTransaction();
				//7、关闭游标，关闭数据库帮助类
				if(null != cursor)
				{
					cursor.close();
				}
				helper.close();
			}
			// 0 means the transaction committed, whether it ran the update or the insert.
			return 0;
		}
	}
	
	/**
	 * 获取根部门
	 * @param selfuin : 当前用户uin
	 * @return ArrayList<SessionInfo> : 根部门对象集合
	 */
	public final ArrayList<SessionInfo> queryRootDeparts(String selfuin)
	{
		synchronized (EMPTY)
		{
			//1、准备数据库操作环境以及SQL语句
			openDatabase();
			SQLiteDatabase db = database;
			Cursor cursor = null;
			// Filled from belows after sorting. addAll compiles only because Department2 is a
			// SessionInfo type, so callers get Department2 objects behind the SessionInfo type.
			ArrayList<SessionInfo> list = new ArrayList<SessionInfo>();
			ArrayList<Department2> belows = new ArrayList<Department2>();
			
			//2、开始执行数据库事务
			db.beginTransaction();
			// There is no catch here, so a SQLException from the query reaches the caller after
			// finally closes the cursor, ends the transaction uncommitted and closes the helper.
			try
			{
				cursor = db.rawQuery("select * from rtx_depart where parentId = departId " 
						+ "and selfuin = ? ", new String[] { selfuin });
				Department2 department = null;
				while (cursor.moveToNext())
				{
					//3、循环获取所有部门数据并保存到部门对象中
					department = new Department2();
					// This reverses the mapping used by insertOrUpdateDepart: departTime fills
					// time and sortFlag fills info.
					department.parentId = cursor.getString(cursor.getColumnIndex("parentId"));
					department.setId(cursor.getString(cursor.getColumnIndex("departId")));
					department.setName(cursor.getString(cursor.getColumnIndex("departName")));
					department.time = cursor.getString(cursor.getColumnIndex("departTime"));
					department.info = cursor.getString(cursor.getColumnIndex("sortFlag"));
					belows.add(department);
				}
				// The order comes from Department2's own comparison. If sorting throws, the error is
				// printed and the list is returned in cursor order.
				try
				{
					//4、升序排序，出错捕获异常
					Collections.sort(belows);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				list.addAll(belows);
				//5、提交事务
				db.setTransactionSuccessful();
			}
			finally
			{
				//6、关闭游标，结束事务
				if (null != cursor)
				{
					cursor.close();
				}
				db.endTransaction();
				//7、关闭数据库帮助类
				helper.close();
			}
			
			//8、方法结束，返回部门集合
			return list;
		}
	}
	
	/**
	 * 获取子部门对象
	 * @param parentKey : 父组织键值
	 * @param selfuin : 当前用户的uin
	 * @return ArrayList<Department2> : 子部门对象集合
	 */
	public final ArrayList<Department2> queryChildDeparts(String parentKey, String selfuin)
	{
		// Returns this user's rows whose parentId is parentKey, leaving out the root row whose
		// parentId and departId both equal parentKey. Only one level is returned, so a row under
		// "B" does not appear for parentKey "A". Rows come in cursor order without the sort that
		// the roots get.
		synchronized (EMPTY)
		{
			//1、准备数据库操作环境以及SQL语句
			Cursor cursor = null;
			ArrayList<Department2> departs = new ArrayList<Department2>();
			openDatabase();
			SQLiteDatabase db = database;
			
			//2、开始执行数据库事务
			db.beginTransaction();
			try
			{
				//3、查询数据
				cursor = db.rawQuery("select * from rtx_depart where parentId!=departId " 
						+ "and parentId = ? and selfuin = ? ", new String[] { parentKey, selfuin });
				Department2 department = null;
				
				//4、循环获取所有部门数据并保存到部门对象中
				while (cursor.moveToNext())
				{
					department = new Department2();
					// The column-to-field mapping is the same as in queryRootDeparts.
					department.parentId = cursor.getString(cursor.getColumnIndex("parentId"));
					department.setId(cursor.getString(cursor.getColumnIndex("departId")));
					department.setName(cursor.getString(cursor.getColumnIndex("departName")));
					department.time = cursor.getString(cursor.getColumnIndex("departTime"));
					department.info = cursor.getString(cursor.getColumnIndex("sortFlag"));
					departs.add(department);
				}
				
				//5、提交事务
				db.setTransactionSuccessful();
			}
			finally
			{
				//6、关闭游标、结束事务
				if (null != cursor)
				{
					cursor.close();
				}
				db.endTransaction();
				//7、关闭数据库帮助类
				helper.close();
			}
			
			//8、方法结束，返回部门对象集合
			return departs;
		}
	}
	
	/**
	 * 删除根部门
	 * @param selfuin : 当前登陆用户的uin
	 */
	public final void deleteRootDeparts(String selfuin)
	{
		// Removes only root rows, so their children stay and are still returned by
		// queryChildDeparts for their parentId.
		synchronized (EMPTY)
		{
			//1、准备数据库操作环境以及SQL语句
			openDatabase();
			SQLiteDatabase db = database;
			
			//2、开始数据库事务操作
			db.beginTransaction();
			try
			{
				db.execSQL("delete from rtx_depart  where selfuin = ? and parentId = departId", new String[] { selfuin });
				
				//3、提交事务修改
				db.setTransactionSuccessful();
			}
			catch (SQLException e)
			{
				// Returning from catch still runs finally, so the transaction ends uncommitted and
				// the helper closes, and the caller gets no sign of the failure.
				return;
			}
			finally
			{
				//4、无论成功与失败，结束事务
				db.endTransaction();
				//5、关闭数据库帮助类
				helper.close();
			}
		}
	}
	
	/**
	 * 删除子部门
	 * @param selfuin : 当前登陆用户的uin
	 * @param parentId : 父部门编号
	 */
	public final void deleteChildDeparts(String selfuin, String parentId)
	{
		synchronized (EMPTY)
		{
			//1、准备数据库操作环境以及SQL语句
			openDatabase();
			SQLiteDatabase db = database;
			
			//2、开始数据库事务操作
			db.beginTransaction();
			try
			{
				// Removes one level under parentId. Rows whose parentId is one of those children
				// stay, so clearing a whole subtree takes one call per parent.
				db.execSQL("delete from rtx_depart  where selfuin = ? and parentId != departId " + "and parentId=?", new String[] { selfuin, parentId });
			
				//3、提交事务修改
				db.setTransactionSuccessful();
			}
			catch (SQLException e)
			{
				return;
			}
			finally
			{
				//4、无论成功与失败，结束事务操作
				db.endTransaction();
				//5、关闭数据库帮助类
				helper.close();
			}
		}
	}
	
	// 以下方法是上面方法在界面和连接层中使用的名称
	public final long saveDepartment(Department2 department, String selfuin)
	{
		return insertOrUpdateDepart(department, selfuin);
	}
	
	public final ArrayList<SessionInfo> getDepartments(String selfuin)
	{
		return queryRootDeparts(selfuin);
	}
	
	public final ArrayList<SessionInfo> getContactList(String selfuin)
	{
		return queryRootDeparts(selfuin);
	}
	
	public final ArrayList<SessionInfo> loadSessions(String selfuin)
	{
		return queryRootDeparts(selfuin);
	}
	
	public final ArrayList<Department2> getSubDepartments(String parentKey, String selfuin)
	{
		return queryChildDeparts(parentKey, selfuin);
	}
	
	/**
	 * This overload takes a parent key and returns that parent's children, while the one-argument
	 * getContactList returns the roots.
	 */
	public final ArrayList<Department2> getContactList(String parentKey, String selfuin)
	{
		return queryChildDeparts(parentKey, selfuin);
	}
	
	public final ArrayList<Department2> loadSessionsByDept(String parentKey, String selfuin)
	{
		return queryChildDeparts(parentKey, selfuin);
	}
	
	public final void clearDepartments(String selfuin)
	{
		deleteRootDeparts(selfuin);
	}
	
	public final void clearCache(String selfuin)
	{
		deleteRootDeparts(selfuin);
	}
	
	public final void clearSubDepartments(String selfuin, String parentId)
	{
		deleteChildDeparts(selfuin, parentId);
	}
	
	/**
	 * With a parentId, clearCache deletes that parent's children, while with selfuin alone it
	 * deletes the roots.
	 */
	public final void clearCache(String selfuin, String parentId)
	{
		deleteChildDeparts(selfuin, parentId);
	}
	
	public final void deleteSessionsByDept(String selfuin, String parentId)
	{
		deleteChildDeparts(selfuin, parentId);
	}
	
	/**
	 * 按部门编号（即部门会话名 "Z" + 编号）获取部门名称，没有该部门时返回null
	 */
	public final String queryDepartName(String departId, String selfuin)
	{
		// Matches departId under any parent, so a department stored under two parents yields the
		// name from the first row the cursor returns. Returns null when there is no such row.
		synchronized (EMPTY)
		{
			openDatabase();
			SQLiteDatabase db = database;
			Cursor cursor = null;
			String name = null;
			db.beginTransaction();
			try
			{
				cursor = db.rawQuery("select departName from rtx_depart where departId = ? and selfuin = ? ",
						new String[] { departId, selfuin });
				if (cursor.moveToFirst())
				{
					// Column 0 is departName, the only column selected.
					name = cursor.getString(0);
				}
				db.setTransactionSuccessful();
			}
			finally
			{
				if (null != cursor)
				{
					cursor.close();
				}
				db.endTransaction();
				helper.close();
			}
			return name;
		}
	}
	
	/**
	 * 部门表帮助类库
	 * 
	 */
	final class DepartOpenHelper extends SQLiteOpenHelper
	{
		/**
		 * 构造方法
		 * @param context ：上下文
		 */
		public DepartOpenHelper(Context context)
		{
			// Raising version 3 makes onUpgrade drop rtx_depart and recreate it empty, which loses
			// every stored department.
			super(context, "depart.db", null, 3);
		}
		
		/* (non-Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
		 */
		@Override
		public final void onCreate(SQLiteDatabase db)
		{
			// There is no key or unique constraint, so only the lookup in insertOrUpdateDepart
			// keeps one row per parentId, departId and selfuin.
			db.execSQL("create table if not exists rtx_depart(selfuin varhcar, parentId varchar, departId varchar, " + 
					"departName varchar,  departTime varchar, sortFlag varchar)");
		}
		
		/* (non-Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
		 */
		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			db.execSQL(" drop table rtx_depart ");
			// Rebuilding through onCreate gives an upgraded database the same schema as a new
			// install.
			onCreate(db);
		}
	}
	
}
