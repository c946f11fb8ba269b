/*
 * Keeps, per selfId and sessionId pair, ranges of sequence numbers (minSeq to maxSeq) in the
 * rtx_seq_section table of session.db, and answers lookups about which stored range holds a given
 * number. Each core method locks the shared EMPTY monitor, opens a fresh helper and writable
 * database, runs one query or statement inside a transaction, then ends the transaction and closes
 * the helper, so no connection outlives a call. Lookups return 0 when no row matches, and the last
 * row read when several do. The methods after the Chinese marker comment only forward to those
 * core methods under other names.
 */
package bank.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.velnonia.workgroup.BaseActivity;

public final class SessionDatabase implements EmptyBytes{
	
	/**
	 * The context may be null; openDatabase then falls back to BaseActivity.appContext.
	 */
	private SessionDatabase(Context c){
		super();
		this.context = c;
	}
	
	private Context context = null;
	
	/**
	 * Built on the first getInstance call; the context given to any later call is ignored.
	 */
	private static SessionDatabase instance = null;
	
	/**
	 * Replaced by every openDatabase call and closed at the end of the same method, so it is only
	 * valid inside one locked call.
	 */
	private SessionDbHelper helper = null;
	
	private SQLiteDatabase database = null;
	
	private static String tableName = "rtx_seq_section";
	
	/**
	 * Unsynchronized lazy creation: the first caller's context is the one kept.
	 */
	public static SessionDatabase getInstance(Context context) {
		if (SessionDatabase.instance == null) {
			SessionDatabase.instance = new SessionDatabase(context);
		}
		return instance;
	}
	
	/**
	 * getWritableDatabase runs SessionDbHelper.onCreate when the file has no schema yet, and
	 * onUpgrade when the stored version is below 3.
	 */
	private void openDatabase(){
		Context c = this.context;
		if(this.context == null){
			c = BaseActivity.appContext;
		}
		this.helper = new SessionDbHelper(c);
		this.database = helper.getWritableDatabase();
	}
	
	/**
	 * 查询最小seq值
	 */
	public final int queryMinSeq(String selfId,String roomId,int time){
		// All methods lock the same monitor, because each one reassigns this.helper and closes it
		// in finally; without the lock one call could close the helper another call has just
		// opened.
		synchronized (SessionDatabase.EMPTY) {
			int minSeq = 0;	
			this.openDatabase();
			SQLiteDatabase database = this.database;
			Cursor cursor = null;
			try {
				database.beginTransaction();
				StringBuffer sql = new StringBuffer();
				sql.append("select minSeq from ");
				sql.append(tableName);
				// The int is appended straight into the SQL and selects every row whose range
				// contains it. Example: with rows (10,20) and (15,30) and time 18, both rows
				// match, and the loop leaves the minSeq of whichever row comes back last.
				sql.append(" where  selfId=? and sessionId=?  and minSeq <=");
				sql.append(time);
				sql.append(" and maxSeq>=");
				sql.append(time);
				cursor = database.rawQuery(sql.toString(), new String[] { selfId,roomId});
				
				while (cursor.moveToNext()) {
					minSeq = cursor.getInt(0);
				}
				// Reached only when the query succeeded; on an exception endTransaction rolls back
				// and the exception leaves the method, since the query methods catch nothing.
				database.setTransactionSuccessful();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				database.endTransaction();
				// Closing the helper closes the database too, so the next call must reopen it
				// through openDatabase.
				this.helper.close();
			}
			return minSeq;
		}
	}
	
	/**
	 * 根据会话id删除
	 */
	public final void deleteBySession(String selfId,String sessionId){
		synchronized (SessionDatabase.EMPTY) {
			this.openDatabase();
			SQLiteDatabase database = this.database;
			try {
				database.beginTransaction();
				StringBuffer sql = new StringBuffer();
				sql.append("delete from ");
				sql.append(tableName);
				sql.append("  where selfId=? and sessionId=?");
				database.execSQL(sql.toString(),new Object[]{selfId,sessionId});
				database.setTransactionSuccessful();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				this.helper.close();
			}
		}
	}
	
	/**
	 * 根据最小最大序列号重复性检查
	 */
	public final void insertIfAbsent(String selfId,String sessionId,int minSeq,int maxSeq){
		synchronized (SessionDatabase.EMPTY) {
			this.openDatabase();
			SQLiteDatabase database = this.database;
			try {
				database.beginTransaction();
				StringBuffer sql = new StringBuffer();
				sql.append("select * from ");
				sql.append(tableName);
				sql.append(" where  selfId=? and sessionId=?  and minSeq = ");
				sql.append(minSeq);
				sql.append(" and maxSeq = ");
				sql.append(maxSeq);
				Cursor cursor = database.rawQuery(sql.toString(), new String[] {selfId,sessionId});
				boolean found;
				try {
					found = cursor.moveToNext();
				} finally {
					// The cursor is closed before the insert runs on the same database.
					cursor.close();
				}
				if(!found){
					StringBuffer sql2 = new StringBuffer();
					sql2.append("insert into "+tableName);
					sql2.append("(selfId,sessionId,minSeq,maxSeq) ");
					sql2.append(" values (?, ?,?,?) ");
					database.execSQL(sql2.toString(), new Object[] {selfId,sessionId,minSeq,maxSeq});
				}
				database.setTransactionSuccessful();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				this.helper.close();
			}
		}
	}
	
	/**
	 * 查询最大序列号top
	 */
	public final int queryMaxSeqTop(String selfId,String sessionId){
		synchronized (SessionDatabase.EMPTY) {
			int maxSeq = 0;	
			this.openDatabase();
			SQLiteDatabase database = this.database;
			Cursor cursor = null;
			try {
				database.beginTransaction();
				StringBuffer sql = new StringBuffer();
				sql.append("select maxSeq from ");
				sql.append(tableName);
				sql.append(" where  selfId=? and sessionId=?  order by maxSeq desc limit 0,1 ");
				cursor = database.rawQuery(sql.toString(), new String[] {selfId,sessionId});
				
				while (cursor.moveToNext()) {
					maxSeq = cursor.getInt(0);
				}
				database.setTransactionSuccessful();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				database.endTransaction();
				this.helper.close();
			}
			return maxSeq;
		}
	}
	
	/**
	 * 查询最小seq值
	 */
	public final int queryMinSeqByMaxSeq(String selfId,String sessionId,int maxSeq){
		synchronized (SessionDatabase.EMPTY) {
			int minSeq = 0;	
			this.openDatabase();
			SQLiteDatabase database = this.database;
			Cursor cursor = null;
			try {
				database.beginTransaction();
				StringBuffer sql = new StringBuffer();
				sql.append("select minSeq from ");
				sql.append(tableName);
				sql.append(" where  selfId=? and sessionId=?  and maxSeq =");
				sql.append(maxSeq);
				cursor = database.rawQuery(sql.toString(), new String[] { selfId,sessionId});
				
				while (cursor.moveToNext()) {
					minSeq = cursor.getInt(0);
				}
				database.setTransactionSuccessful();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				database.endTransaction();
				this.helper.close();
			}
			return minSeq;
		}
	}
	
	
	/**
	 * 更新最小序列号
	 */
	public final void updateMinSeq(String selfId,String sessionId,int item,int minSeq){
		synchronized (SessionDatabase.EMPTY) {
			this.openDatabase();
			SQLiteDatabase database = this.database;
			try {
				database.beginTransaction();
				StringBuffer sql = new StringBuffer();
				sql.append(" update ");
				sql.append(tableName);
				sql.append(" set minSeq=?  where selfId=? and sessionId=? and minSeq = ?");
				database.execSQL(sql.toString(), new Object[] {item,selfId,sessionId,minSeq});
				database.setTransactionSuccessful();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				this.helper.close();
			}
		}
	}
	
	/**
	 * 查询最大序列号
	 */
	public final int queryMaxSeq(String selfId,String sessionId,int time){
		synchronized (SessionDatabase.EMPTY) {
			int maxSeq = 0;	
			this.openDatabase();
			SQLiteDatabase database = this.database;
			Cursor cursor = null;
			try {
				database.beginTransaction();
				StringBuffer sql = new StringBuffer();
				sql.append("select * from ");
				sql.append(tableName);
				sql.append(" where  selfId=? and sessionId=?  and minSeq <=");
				sql.append(time);
				sql.append(" and maxSeq >=");
				sql.append(time);
				cursor = database.rawQuery(sql.toString(), new String[] { selfId,sessionId});
				
				while (cursor.moveToNext()) {
					// The column is looked up by name because "select *" does not fix its
					// position.
					maxSeq = cursor.getInt(cursor.getColumnIndex("maxSeq"));
				}
				database.setTransactionSuccessful();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				database.endTransaction();
				this.helper.close();
			}
			return maxSeq;
		}
	}
	
	
	/**
	 * 更新最大序列号
	 */
	public final void updateMaxSeq(String selfId,String sessionId,int item,int maxSeq){
		synchronized (SessionDatabase.EMPTY) {
			this.openDatabase();
			SQLiteDatabase database = this.database;
			try {
				database.beginTransaction();
				StringBuffer sql = new StringBuffer();
				sql.append(" update ");
				sql.append(tableName);
				sql.append(" set maxSeq=?  where selfId=? and sessionId=? and maxSeq =?");
				database.execSQL(sql.toString(), new Object[] {item,selfId,sessionId,maxSeq});
				database.setTransactionSuccessful();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				this.helper.close();
			}
		}
	}
	
	/**
	 * 查询最小值
	 */
	public final int queryMinSeqByColumn(String selfId,String sessionId,int time){
		synchronized (SessionDatabase.EMPTY) {
			int maxSeq = 0;	
			this.openDatabase();
			SQLiteDatabase database = this.database;
			Cursor cursor = null;
			try {
				database.beginTransaction();
				StringBuffer sql = new StringBuffer();
				sql.append("select * from ");
				sql.append(tableName);
				sql.append(" where  selfId=? and sessionId=?  and minSeq <=");
				sql.append(time);
				sql.append(" and maxSeq >=");
				sql.append(time);
				cursor = database.rawQuery(sql.toString(), new String[] { selfId,sessionId});
				
				while (cursor.moveToNext()) {
					maxSeq = cursor.getInt(cursor.getColumnIndex("minSeq"));
				}
				database.setTransactionSuccessful();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				database.endTransaction();
				this.helper.close();
			}
			return maxSeq;
		}
	}
	
	/**
	 * 根据最小最大序列号删除
	 */
	public final void deleteSeq(String selfId,String sessionId,int minSeq,int maxSeq){
		synchronized (SessionDatabase.EMPTY) {
			this.openDatabase();
			SQLiteDatabase database = this.database;
			try {
				database.beginTransaction();
				StringBuffer sql = new StringBuffer();
				sql.append("delete from ");
				sql.append(tableName);
				sql.append("  where selfId=? and sessionId=? and minSeq=? and maxSeq=?");

				database.execSQL(sql.toString(),new Object[]{selfId,sessionId,minSeq,maxSeq});
				database.setTransactionSuccessful();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				this.helper.close();
			}
		}
	}
	
	// 以下方法是上面方法在连接层中使用的名称
	public final int findRangeByEnd(String selfId,String sessionId,int seq){
		// Returns the end of a stored range containing seq.
		return queryMaxSeq(selfId, sessionId, seq);
	}
	
	public final int findRangeByStart(String selfId,String sessionId,int seq){
		// Returns the start of a stored range containing seq.
		return queryMinSeq(selfId, sessionId, seq);
	}
	
	/**
	 * Despite the name, returns the minSeq of the row whose maxSeq equals the argument.
	 */
	public final int getRangeEnd(String selfId,String sessionId,int maxSeq){
		return queryMinSeqByMaxSeq(selfId, sessionId, maxSeq);
	}
	
	public final int getLastSeq(String selfId,String sessionId){
		return queryMaxSeqTop(selfId, sessionId);
	}
	
	/**
	 * Both insertRange and recordSeq add the range only when that exact range is not yet stored.
	 */
	public final void insertRange(String selfId,String sessionId,int minSeq,int maxSeq){
		insertIfAbsent(selfId, sessionId, minSeq, maxSeq);
	}
	
	public final void recordSeq(String selfId,String sessionId,int minSeq,int maxSeq){
		insertIfAbsent(selfId, sessionId, minSeq, maxSeq);
	}
	
	public final void updateRangeStart(String selfId,String sessionId,int item,int minSeq){
		updateMinSeq(selfId, sessionId, item, minSeq);
	}
	
	public final void updateRangeEnd(String selfId,String sessionId,int item,int maxSeq){
		updateMaxSeq(selfId, sessionId, item, maxSeq);
	}
	
	/**
	 * Same call as updateRangeEnd.
	 */
	public final void markSeqRange(String selfId,String sessionId,int item,int maxSeq){
		updateMaxSeq(selfId, sessionId, item, maxSeq);
	}
	
	public final void removeRange(String selfId,String sessionId,int minSeq,int maxSeq){
		deleteSeq(selfId, sessionId, minSeq, maxSeq);
	}
	
	/**
	 * These three names all delete every range of the pair.
	 */
	public final void deleteRanges(String selfId,String sessionId){
		deleteBySession(selfId, sessionId);
	}
	
	public final void removeSession(String selfId,String sessionId){
		deleteBySession(selfId, sessionId);
	}
	
	public final void deleteNearBySession(String selfId,String sessionId){
		deleteBySession(selfId, sessionId);
	}
	
	/**
	 * The file name is "session.db" at schema version 3.
	 */
	final class SessionDbHelper extends SQLiteOpenHelper{
		 public SessionDbHelper(Context context) {
			 super(context, "session.db", null, 3);
		 }
		 
		 /**
		  * The table has no key or unique constraint; duplicate ranges are kept out only by
		  * insertIfAbsent.
		  */
		 @Override
		 public final void onCreate(SQLiteDatabase database) {
			 StringBuffer sql = new StringBuffer();
			 sql.append("create table if not exists ");
			 sql.append(SessionDatabase.tableName + "(");
			 sql.append("selfId  varchar,");
			 sql.append("sessionId varchar,");
			 sql.append("minSeq INTEGER,");
			 sql.append("maxSeq INTEGER) ");
			 String createNews = sql.toString();
			 database.execSQL(createNews);
		 }
	 
		 /**
		  * Any upgrade drops the table and recreates it empty, so all stored ranges are lost.
		  */
		 @Override
		 public final void onUpgrade(SQLiteDatabase database, int oldVersion,int newVersion) {
			 database.execSQL("drop table  if exists " + SessionDatabase.tableName + " ");
			 onCreate(database);
		 }
	 }

}
