package bank.tools;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import bank.app.AppContext;
import bank.data.model.DiscussContact;
import bank.data.model.Department2;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.model.Page;
import bank.data.model.SessionInfo;
import bank.net.ChatMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 即时消息数据库
 */
public final class ChatDatabase extends SQLiteOpenHelper {
	public static final byte[] LOCK = new byte[0];
	public static final byte[] lock = LOCK;

	private ChatDatabase(Context context, String name) {
		super(context, name, null, 24);
	}

	// 以下两个构造方法的最后一个参数只用于区分重载
	public ChatDatabase(Context context, String name, byte unused) {
		this(context, name, '\0');
	}

	private ChatDatabase(Context context, String name, char unused) {
		this(context, name);
	}

	// the app's one chat database (DaApplication opens it), not a second handle kept apart
	public static ChatDatabase getInstance(Context context) {
		if (AppContext.chatDatabase == null) {
			AppContext.chatDatabase = new ChatDatabase(context, "BANK.db", (byte) 0);
		}
		return AppContext.chatDatabase;
	}

	public final String getNearName(String selfId, String sessionName) {
		synchronized (LOCK) {
			String nearName = null;
			SQLiteDatabase database = null;
			String sql = "select nearName from rtx_near where selfId ='"
					+ selfId + "' and sessionName ='" + sessionName
					+ "' limit 0,1 ";
			Cursor cursor = null;
			try {
				database = getWritableDatabase();
				database.beginTransaction();
				cursor = database.rawQuery(sql, null);
				while (cursor.moveToNext()) {
					nearName = cursor.getString(0);
				}
				database.setTransactionSuccessful();
				return nearName;
			} catch (Exception e) {
				e.printStackTrace();
				return nearName;
			} finally {
				database.endTransaction();
				if (cursor != null) {
					cursor.close();
				}
				if (database != null) {
					database.close();
				}
			}

		}

	}

	private int countHistory(String selfId, String sessionName, String msgType) {
		synchronized (LOCK) {
			String sql = "select * from rtx_history where selfUin = '"
					+ selfId + "' and uin = '" + sessionName + "' and msgType='" + msgType + "'";
			SQLiteDatabase database = null;
			Cursor cursor = null;
			int i = 0;
			try {
				database = getWritableDatabase();
				database.beginTransaction();
				cursor = database.rawQuery(sql, null);
				i = cursor.getCount();
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (cursor != null) {
					cursor.close();
				}
				if (database != null) {
					database.close();
				}
			}
			return i;
		}

	}

	public final int getNearMsgNo(String selfId, String nearId) {
		synchronized (LOCK) {
			SQLiteDatabase database = null;
			int msgNo = 0;
			Cursor cursor = null;
			String sql = "select msgNo from rtx_near where selfId ='" + selfId
					+ "' and sessionName ='" + nearId + "' limit 0,1 ";
			try {
				database = getWritableDatabase();
				database.beginTransaction();
				cursor = database.rawQuery(sql, null);

				while (cursor.moveToNext()) {
					msgNo = cursor.getInt(0);
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (cursor != null) {
					cursor.close();
				}
				if (database != null) {
					database.close();
				}
			}
			return msgNo;
		}

	}

	public final int hasHistorySeq(String selfId, String sessionName, int seq) {
		synchronized (LOCK) {
			SQLiteDatabase database = null;
			int result = 0;
			String sql = "select * from rtx_history where selfUin ='" + selfId
					+ "' and uin ='" + sessionName + "' and seq ='" + seq
					+ "' and seq != 0";
			Cursor cursor = null;
			try {
				database = getWritableDatabase();
				database.beginTransaction();
				cursor = database.rawQuery(sql, null);
				while (cursor.moveToNext()) {
					result = 1;
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (cursor != null) {
					cursor.close();
				}
				if (database != null) {
					database.close();
				}
			}
			return result;
		}

	}

	public final Page<ChatMessage> fillHistoryPage(
			Page<ChatMessage> historyPage, String selfId,
			String sessionName, String msgType) {
		synchronized (LOCK) {
			int pageSize = historyPage.getPageSize();
			int pageNo = historyPage.getPageIndex();
			SQLiteDatabase database = null;
			Cursor cursor = null;
			List<ChatMessage> list = new ArrayList<ChatMessage>();
			StringBuilder sb = new StringBuilder();
			sb.append("select _ID, \tselfUin, \tuin, \tmsgType, \tsenderUin, \tsenderName, \tsenderHead, \treceiverUin, \treceiverName, \ttime, \tmsgBodyType, \tmsgBody,  issend,  isread,  sysType,  sysUid,  sysGid,  msgSubType,  seq");
			sb.append(" from rtx_history  where selfUin='" + selfId
					+ "' and uin='" + sessionName + "' and msgType="
					+ msgType
					+ " order by  _ID desc  Limit "
					+ String.valueOf(pageSize) + " Offset "
					+ String.valueOf(pageSize * pageNo));
			try {
				database = getWritableDatabase();
				cursor = database.rawQuery(sb.toString(), null);
				while (cursor.moveToNext()) {
					ChatMessage msg = new ChatMessage(cursor.getString(4),
							cursor.getString(5), cursor.getString(7),
							cursor.getString(8), cursor.getString(11),
							cursor.getString(9), selfId,
							cursor.getInt(12) == 1,
							(byte) cursor.getInt(17),
							cursor.getInt(18));
					msg.setKind(cursor.getInt(0));
					msg.setMsgType(cursor.getInt(3));
					msg.setSelf(selfId.equals(cursor.getString(4)));
					msg.setSessionId(sessionName);
					msg.setPeerId(cursor.getString(6));
					if (msg.getPeerId() != null
							&& msg.getPeerId().startsWith("IMAGE")) {
						msg.setPeerId("");
					}
					msg.setFilePath(cursor.getString(10));
					msg.setRetryCount(cursor.getInt(14));
					msg.setExtraInfo(cursor.getString(15));
					msg.setSendTime(cursor.getString(16));
					list.add(msg);
				}

				int total = countHistory(selfId, sessionName, msgType);
				historyPage.setTotalCount(total);
				historyPage.setItems(list);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (database != null) {
					database.close();
				}
			}
			return historyPage;
		}
	}

	public final String searchMessageBody(String msgBody1) {
		synchronized (LOCK) {
			String msgBody2 = null;
			SQLiteDatabase database = getWritableDatabase();
			database.beginTransaction();
			Cursor cursor = null;
			try {
				cursor = database
						.rawQuery(
								" select msgBody from rtx_history where msgBody like ? order by time desc",
								new String[] { "%" + msgBody1 + "%" });
				while (cursor.moveToNext()) {
					msgBody2 = cursor.getString(0);
				}
				database.setTransactionSuccessful();

			} finally {
				database.endTransaction();
				if (cursor != null) {
					cursor.close();
				}
				close();
			}
			return msgBody2;
		}
	}

	// 加载尚未发送成功的本地消息
	public final List<ChatMessage> loadPendingMessages(String selfUin,
			String uin, int msgType, int reserve) {
		synchronized (LOCK) {
			SQLiteDatabase database = null;
			Cursor cursor = null;
			List<ChatMessage> list = new ArrayList<ChatMessage>();
			try {
				database = getWritableDatabase();
				database.beginTransaction();
				String sql = "select  _ID,selfUin,uin,msgType,senderUin,senderName,senderHead,receiverUin,receiverName,time,msgBodyType,msgBody,issend,isread,sysType,sysUid,sysGid,msgSubType,isSelfInfo,seq,randomNum  from rtx_history where selfUin="
						+ selfUin
						+ " and uin= '"
						+ uin
						+ "' and msgType="
						+ msgType
						+ " and locseq ="
						+ reserve
						+ " and seq = 0 order by mstime asc";
				cursor = database.rawQuery(sql, null);
				while (cursor.moveToNext()) {
					String msgBody = cursor.getString(11);
					ChatMessage msg = new ChatMessage(cursor.getString(4),
							cursor.getString(5), cursor.getString(7),
							cursor.getString(8), msgBody,
							cursor.getString(9), selfUin,
							cursor.getInt(cursor.getColumnIndex("issend")) == 1,
							(byte) cursor.getInt(17),
							cursor.getInt(19));
					msg.setKind(cursor.getInt(0));
					msg.setMsgType(cursor.getInt(3));
					msg.setSelf(selfUin.equals(cursor.getString(4)));
					msg.setSessionId(uin);
					msg.setPeerId(cursor.getString(6));
					msg.setFilePath(cursor.getString(10));
					msg.setRetryCount(cursor.getInt(14));
					msg.setExtraInfo(cursor.getString(15));
					msg.setSendTime(cursor.getString(16));
					msg.content = uin;
					msg.setPriority(cursor.getInt(20));
					msg.status = ChatMessage.SendState.FAILED;
					if (cursor.getInt(18) == 1) {
						msg.setSelf(true);
					} else {
						msg.setSelf(false);
					}
					list.add(msg);
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (cursor != null) {
					cursor.close();
				}
				if (database != null) {
					database.close();
				}

			}

			return list;
		}
	}

	public final List<ChatMessage> loadMessagesBySeqRange(String selfUin,
			String uin, int msgType, int startSeq, int endSeq) {
		synchronized (LOCK) {
			SQLiteDatabase database = null;
			Cursor cursor = null;
			List<ChatMessage> list = new ArrayList<ChatMessage>();
			try {
				database = getWritableDatabase();
				database.beginTransaction();
				String sql = "select  _ID,selfUin,uin,msgType,senderUin,senderName,senderHead,receiverUin,receiverName,time,msgBodyType,msgBody,issend,isread,sysType,sysUid,sysGid,msgSubType,isSelfInfo,seq  from rtx_history where selfUin="
						+ selfUin
						+ " and uin= '"
						+ uin
						+ "' and msgType="
						+ msgType
						+ " and seq >= "
						+ startSeq
						+ " and seq <="
						+ endSeq
						+ " order by seq desc limit 0,20";
				cursor = database.rawQuery(sql, null);
				while (cursor.moveToNext()) {
					String msgBody = cursor.getString(11);
					ChatMessage msg = new ChatMessage(cursor.getString(4),
							cursor.getString(5), cursor.getString(7),
							cursor.getString(8), msgBody,
							cursor.getString(9), selfUin,
							cursor.getInt(cursor.getColumnIndex("issend")) == 1,
							(byte) cursor.getInt(17),
							cursor.getInt(19));
					msg.setKind(cursor.getInt(0));
					msg.setMsgType(cursor.getInt(3));
					msg.setSelf(selfUin.equals(cursor.getString(4)));
					msg.setSessionId(uin);

					if (cursor.getString(6) == null) {
						msg.setPeerId("");
					} else {
						msg.setPeerId(cursor.getString(6));
					}

					if (msg.getPeerId() != null
							&& msg.getPeerId().startsWith("IMAGE")) {
						msg.setPeerId("");
					}
					msg.setFilePath(cursor.getString(10));
					msg.setRetryCount(cursor.getInt(14));
					msg.setExtraInfo(cursor.getString(15));
					msg.setSendTime(cursor.getString(16));
					msg.content = uin;
					if (cursor.getInt(18) == 1) {
						msg.setSelf(true);
					} else {
						msg.setSelf(false);
					}
					list.add(msg);
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (cursor != null) {
					cursor.close();
				}
				if (database != null) {
					database.close();
				}
			}
			if (list.size() > 0)
				try {
					Collections.sort(list);
				} catch (Exception e) {
					e.printStackTrace();
				}
			return list;
		}
	}

	// 查询所有包含关键字的聊天记录
	public final List<SessionInfo> searchContactsByBody(String keyword,
			String selfUin, SessionInfo gp) {
		synchronized (LOCK) {
			List<SessionInfo> list;
			Cursor cursor = null;
			SQLiteDatabase database = getWritableDatabase();
			database.beginTransaction();
			list = new ArrayList<SessionInfo>();
			try {
				cursor = database
						.rawQuery(
								"select msgBody,seq,msgType from rtx_history where selfUin = ? and msgSubType = 0 and msgBody like ? and msgBody not like ? and uin = ? ",
								new String[] { selfUin, "%" + keyword + "%",
										"%@%<@%" + keyword + "%>%", gp.getSessionName() });
				if (cursor.moveToFirst()) {
					do {
						SessionInfo sessionBody = new SessionInfo();
						sessionBody.setNearId(gp.getNearId());
						sessionBody.setSessionName(gp.getSessionName());
						sessionBody.setHeadId(gp.getHeadId());
						if (sessionBody.getHeadId() != null
								&& sessionBody.getHeadId().startsWith("IMAGE")) {
							sessionBody.setHeadId("");
						}
						sessionBody.setNearName(gp.getNearName());
						sessionBody.content = cursor.getString(0);
						sessionBody.seq = cursor.getInt(1);
						sessionBody.type = cursor.getInt(2);
						list.add(sessionBody);
					} while (cursor.moveToNext());
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
				if (cursor != null) {
					cursor.close();
				}
				close();
			}
			return list;
		}
	}

	// 删除最近联系人
	public final void deleteNearContact(SessionInfo bean, String selfId) {
		synchronized (LOCK) {
			SQLiteDatabase database = getWritableDatabase();
			database.beginTransaction();
			try {
				database.execSQL("delete from rtx_near "
						+ " where selfId='" + selfId
						+ "'  and nearId='" + bean.getNearId()
						+ "'");
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (database != null) {
					database.close();
				}
			}
		}
	}

	// 添加或更新最近联系人
	public final void saveNearContact(SessionInfo session, String selfId,
			String gpMsg, int msgNo) {
		synchronized (LOCK) {
			SQLiteDatabase database = getWritableDatabase();
			Cursor cursor = null;
			String sql = "";
			try {
				database.beginTransaction();
				sql = "select msgNo from rtx_near where selfId='" + selfId
						+ "'  and nearId='" + session.getNearId() + "' and type='"
						+ session.type + "'";
				cursor = database.rawQuery(sql, null);
				if (!cursor.moveToFirst()) {
					database.execSQL(" insert into rtx_near(selfId,nearId,nearName,sessionName,type,time,gp_msg,msgNo,msgSubType,headid,seq,isTop,noDisturbe,atcontainself) values (?,?,?, ?, ?,?,?,?,?,?,?,?,?,?)",
							new Object[] { selfId, session.getNearId(), session.getNearName(),
									session.getSessionName(), session.type,
									ImageOptions.formatTime(Long.parseLong(session.time)), gpMsg,
									msgNo, (byte) 0, session.getHeadId(), session.seq, session.top, session.noDisturb, session.atContainSelf });

				} else {
					database.execSQL(" update rtx_near set selfId = ?, "
							+ "nearId = ?,  nearName = ?, "
							+ " sessionName = ? , type = ?, "
							+ "time = ?, gp_msg = ? ,msgNo = ?,msgSubType = ?, headid = ?,seq = ?,isTop = ?,noDisturbe = ?,atcontainself = ? where "
							+ "selfId = ? and nearId = ? and type = ? ",
							new Object[] { selfId, session.getNearId(), session.getNearName(),
									session.getSessionName(), session.type,
									ImageOptions.formatTime(Long.parseLong(session.time)), gpMsg,
									msgNo, (byte) 0, session.getHeadId(), session.seq, session.top, session.noDisturb, session.atContainSelf,
									selfId, session.getNearId(), session.type });
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (cursor != null) {
					cursor.close();
				}
				if (database != null) {
					database.close();
				}
			}
		}
	}

	// 将消息的发送状态重置为0
	public final void resetSendStatus(ChatMessage msg) {
		synchronized (LOCK) {
			SQLiteDatabase database = null;
			try {
				database = getWritableDatabase();
				database.beginTransaction();

				database.execSQL(" update rtx_history set issend = 0 "
						+ " where selfUin = ? "
						+ " and uin = ? "
						+ " and msgType = ? "
						+ " and senderUin = ? "
						+ " and receiverUin = ? "
						+ " and time = ? ",
						new Object[] { msg.getChatId(), msg.getSessionId(),
								msg.getMsgType(), msg.getMessageId(),
								msg.getNearId(), msg.getSendTime() });
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (database != null) {
					database.close();
				}
			}
		}
	}

	public final void deleteUnsentMessage(String selfId, int randomNum) {
		synchronized (LOCK) {
			SQLiteDatabase database = getWritableDatabase();
			database.execSQL("delete from rtx_history where selfUin='"
					+ selfId + "' and seq =0 and randomNum="
					+ randomNum);
			database.close();
		}

	}

	public final void updateUnsentBody(String selfId, int randomNum,
			String msgBody, String uin) {
		synchronized (LOCK) {
			SQLiteDatabase database = null;
			try {
				database = getWritableDatabase();
				database.beginTransaction();

				database.execSQL(" update rtx_history set msgBody = ? "
						+ " where selfUin = ? "
						+ " and seq =0 and randomNum = ? and uin = ?",
						new Object[] { msgBody, selfId, randomNum, uin });
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (database != null) {
					database.close();
				}
			}
		}

	}

	public final void updateNearName(String selfId, String sessionName,
			String userName) {
		synchronized (LOCK) {
			SQLiteDatabase database = null;
			try {
				database = getWritableDatabase();
				database.beginTransaction();
				database.execSQL("update rtx_near set nearName = ? "
						+ " where selfId =? and sessionName =?", new Object[] {
						userName, selfId, sessionName });
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (database != null) {
					database.close();
				}
			}
		}

	}

	public final void updateNearGpMsg(String selfId, String sessionName,
			String gpMsg, int seq) {
		synchronized (LOCK) {
			SQLiteDatabase database = null;
			try {
				database = getWritableDatabase();
				database.beginTransaction();
				database.execSQL("update rtx_near set gp_msg = ? "
						+ " where selfId =? and sessionName =? and seq= ?",
						new Object[] { gpMsg, selfId, sessionName, seq });
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (database != null) {
					database.close();
				}
			}
		}
	}

	// 更新未读消息数目
	public final void updateNearMsgNo(String selfId, String sessionName,
			String gpMsg, int msgNo, String time) {
		synchronized (LOCK) {
			SQLiteDatabase database = null;
			try {
				database = getWritableDatabase();
				database.beginTransaction();
				database.execSQL("update rtx_near set msgNo = ? ,"
						+ " gp_msg =? , time =?" + " where selfId =? and sessionName =?",
						new Object[] { msgNo, gpMsg, time, selfId, sessionName });
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (database != null) {
					database.close();
				}
			}
		}
	}

	public final boolean upsertNearHead(String selfId, String sessionName,
			String nearName, String headId) {
		synchronized (LOCK) {
			boolean flag = true;
			SQLiteDatabase database = null;
			try {
				Cursor cursor;
				boolean found;
				try {
					database = getWritableDatabase();
					database.beginTransaction();
					String sql = "select * from rtx_near where selfId =? and sessionName =?";
					cursor = database.rawQuery(sql, new String[] { selfId,
							sessionName });
					found = cursor.moveToFirst();
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				// 更新失败时仍返回已找到该联系人
				try {
					if (found) {
						database.execSQL("update rtx_near set headid = ? , nearName = ?  where selfId =? and sessionName =?",
								new Object[] { headId, nearName, selfId,
										sessionName });
					} else {
						flag = false;
					}
					database.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return flag;
			} finally {
				database.endTransaction();
				if (database != null) {
					database.close();
				}
			}
		}
	}

	public final int getMsgSubType(String selfId, String sessionName,
			int seq) {
		synchronized (LOCK) {
			String sql = "select msgSubType from rtx_history where selfUin ='"
					+ selfId + "' and uin ='" + sessionName
					+ "' and seq ='" + seq + "'";
			SQLiteDatabase database = null;
			Cursor cursor = null;
			int i = 0;
			try {
				database = getWritableDatabase();
				database.beginTransaction();
				cursor = database.rawQuery(sql, null);
				while (cursor.moveToNext()) {
					i = cursor.getInt(0);
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (cursor != null) {
					cursor.close();
				}
				if (database != null) {
					database.close();
				}
			}
			return i;
		}
	}

	// 插入一条消息
	public final long insertHistory(ChatMessage message) {
		synchronized (LOCK) {
			SQLiteDatabase database = getWritableDatabase();
			try {
				database.beginTransaction();
				database.execSQL(
						" insert into rtx_history(selfUin, uin, msgType, "
								+ "senderUin,  senderName, senderHead, receiverUin, receiverName,  time, "
								+ "msgBodyType, msgBody,  issend,  isread, sysType, sysUid, sysGid, msgSubType,isSelfInfo,seq,randomNum,locseq,mstime "
								+ ") " + " values (?,?,?, ?, ?,?,?, ?, " + "?, ?, ?, ?, ?, ?,?, ?, ?,?,?,?,?,?)",
						new Object[] {

								message.getChatId(), message.content,
								message.getMsgType(),
								message.getMessageId(),
								message.getMediaUrl(), message.getPeerId(),
								message.getNearId(), message.getSenderName(),
								message.getSendTime(), message.getFilePath(),
								message.getReceiverName(), message.isRead(),
								message.isSending(),
								message.getRetryCount(), message.getExtraInfo(),
								message.getSendTime(), message.format,
								message.isSelf() ? 1 : 0,
								message.version, message.getPriority(), message.index, message.timestamp });

				database.setTransactionSuccessful();
			} catch (SQLException e) {
				e.printStackTrace();
				return -1;
			} finally {
				database.endTransaction();
				if (database != null)
					database.close();
			}
			return 1;
		}
	}

	public final ArrayList<String> loadSpecialMessages(String selfUin,
			String uin) {
		synchronized (LOCK) {
			SQLiteDatabase database = null;
			Cursor cursor = null;
			ArrayList<String> list = new ArrayList<String>();
			try {
				database = getWritableDatabase();
				database.beginTransaction();
				cursor = database
						.rawQuery(
								"select msgBody,msgSubType from rtx_history where selfUin =? and uin=? and (msgSubType=2 or msgSubType=3) order by seq asc",
								new String[] { selfUin, uin });
				while (cursor.moveToNext()) {
					list.add(cursor.getString(cursor
							.getColumnIndex("msgSubType"))
							+ "|"
							+ cursor.getString(cursor
							.getColumnIndex("msgBody")));
				}
				database.setTransactionSuccessful();
				return list;
			} catch (Exception e) {
				e.printStackTrace();
				return list;
			} finally {
				database.endTransaction();
				if (cursor != null) {
					cursor.close();
				}
				if (database != null) {
					database.close();
				}
			}
		}

	}

	public final ArrayList<ChatMessage> loadOlderMessages(String selfUin,
			String uin, int msgType, int startSeq) {
		synchronized (LOCK) {
			SQLiteDatabase database = null;
			Cursor cursor = null;
			ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();
			try {
				database = getWritableDatabase();
				database.beginTransaction();
				String sql = "select _ID,selfUin,uin,msgType,senderUin,senderName,senderHead,receiverUin,receiverName,time,msgBodyType,msgBody,issend,isread,sysType,sysUid,sysGid,msgSubType,isSelfInfo,seq from rtx_history where selfUin="
						+ selfUin
						+ " and uin= '"
						+ uin
						+ "' and msgType="
						+ msgType
						+ " and seq <= "
						+ startSeq
						+ " order by seq desc limit 0,10";
				cursor = database.rawQuery(sql, null);
				while (cursor.moveToNext()) {
					String msgBody = cursor.getString(11);
					ChatMessage msg = new ChatMessage(cursor.getString(4),
							cursor.getString(5), cursor.getString(7),
							cursor.getString(8), msgBody,
							cursor.getString(9), selfUin,
							cursor.getInt(cursor.getColumnIndex("issend")) == 1,
							(byte) cursor.getInt(17),
							cursor.getInt(19));
					msg.setKind(cursor.getInt(0));
					msg.setMsgType(cursor.getInt(3));
					msg.setSelf(selfUin.equals(cursor.getString(4)));
					msg.setSessionId(uin);
					msg.setPeerId(cursor.getString(6));
					if (msg.getPeerId() != null
							&& msg.getPeerId().startsWith("IMAGE")) {
						msg.setPeerId("");
					}
					msg.setFilePath(cursor.getString(10));
					msg.setRetryCount(cursor.getInt(14));
					msg.setExtraInfo(cursor.getString(15));
					msg.setSendTime(cursor.getString(16));
					if (cursor.getInt(18) == 1) {
						msg.setSelf(true);
					} else {
						msg.setSelf(false);
					}
					list.add(msg);
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (cursor != null) {
					cursor.close();
				}
				if (database != null) {
					database.close();
				}
			}
			if (list.size() > 0)
				try {
					Collections.sort(list);
				} catch (Exception e) {
					e.printStackTrace();
				}
			return list;
		}
	}

	/**加载最近联系人*/
	public final List<SessionInfo> loadNearContacts(String selfUin) {
		synchronized (LOCK) {
			Cursor cursor = null;
			List<SessionInfo> grouplist = new ArrayList<SessionInfo>();
			String sql = "select nearId,nearName,sessionName,type,time,gp_msg,msgNo,msgSubType,headid,isTop,noDisturbe,atcontainself from rtx_near where selfId ='"
					+ selfUin + "' order by isTop desc,time desc ";
			SQLiteDatabase database = null;
			try {
				database = getWritableDatabase();
				database.beginTransaction();
				cursor = database.rawQuery(sql, null);
				while (cursor.moveToNext()) {

					SessionInfo sBean = null;
					if (cursor.getInt(3) == 9 || cursor.getInt(3) == 13
							|| cursor.getInt(3) == 3 || cursor.getInt(3) == 5
							|| cursor.getInt(3) == 7) {
						sBean = new GroupMember();
					} else if (cursor.getInt(3) == 10
							|| cursor.getInt(3) == 14) {
						sBean = new GroupInfo(cursor.getString(0));
					} else if (cursor.getInt(3) == 16) {
						sBean = new Department2();
					} else if (cursor.getInt(3) == 15) {
						sBean = new DiscussContact(cursor.getString(0));
					} else if (cursor.getInt(3) == 21 || cursor.getInt(3) == 23
							|| cursor.getInt(3) == 22 || cursor.getInt(3) == 24
							|| cursor.getInt(3) == 25 || cursor.getInt(3) == 26
							|| cursor.getInt(3) == 11 || cursor.getInt(3) == 18
							|| cursor.getInt(3) == 20 || cursor.getInt(3) == 2
							|| cursor.getInt(3) == 17 || cursor.getInt(3) == 19) {
						sBean = new GroupInfo(cursor.getString(0));
					} else {
						sBean = new SessionInfo();
					}
					sBean.setNearId(cursor.getString(0));
					sBean.setNearName(cursor.getString(1));
					sBean.setSessionName(cursor.getString(2));
					sBean.type = cursor.getInt(3);
					sBean.time = cursor.getString(4);
					sBean.content = cursor.getString(5);
					try {
						sBean.unreadCount = cursor.getInt(6);
					} catch (Exception e) {
						sBean.unreadCount = 0;
					}
					sBean.msgSubType = (byte) cursor.getInt(7);
					sBean.setHeadId(cursor.getString(8));
					if (sBean.getHeadId() != null && sBean.getHeadId().startsWith("IMAGE")) {
						sBean.setHeadId("");
					}
					sBean.top = cursor.getInt(9);
					sBean.noDisturb = cursor.getInt(10);

					sBean.atContainSelf = cursor.getString(11);
					grouplist.add(sBean);
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (cursor != null) {
					cursor.close();
				}
				if (database != null) {
					database.close();
				}

			}

			return grouplist;
		}
	}

	// 在会话中按关键字查找聊天记录
	public final List<ChatMessage> searchMessages(String selfUin, String sessionId,
			String msgBody) {
		synchronized (LOCK) {
			SQLiteDatabase database = null;
			Cursor cursor = null;
			List<ChatMessage> list = new ArrayList<ChatMessage>();
			try {
				database = getWritableDatabase();
				database.beginTransaction();
				StringBuilder sb = new StringBuilder();
				sb.append("select _ID, \tselfUin, \tuin, \tmsgType, \tsenderUin, \tsenderName, \tsenderHead, \treceiverUin, \treceiverName, \ttime, \tmsgBodyType, \tmsgBody,  issend,  isread,  sysType,  sysUid,  sysGid,  msgSubType,  seq");
				sb.append("  from rtx_history where selfUin='" + selfUin
						+ "' and uin='" + sessionId + "'and msgSubType = '0' and msgBody like ?"
						+ " order by seq desc ");
				cursor = database.rawQuery(sb.toString(),
						new String[] { "%" + msgBody + "%" });
				while (cursor.moveToNext()) {
					ChatMessage temp = new ChatMessage(cursor.getString(4),
							cursor.getString(5), cursor.getString(7),
							cursor.getString(8), cursor.getString(11),
							cursor.getString(9), selfUin,
							cursor.getInt(12) == 1,
							(byte) cursor.getInt(17),
							cursor.getInt(18));
					temp.setKind(cursor.getInt(0));
					temp.setMsgType(cursor.getInt(3));
					temp.setSelf(selfUin.equals(cursor.getString(4)));
					temp.setSessionId(sessionId);

					temp.setPeerId(cursor.getString(6));
					if (temp.getPeerId() != null
							&& temp.getPeerId().startsWith("IMAGE")) {
						temp.setPeerId("");
					}
					temp.setFilePath(cursor.getString(10));
					temp.setRetryCount(cursor.getInt(14));
					temp.setExtraInfo(cursor.getString(15));
					temp.setSendTime(cursor.getString(16));
					list.add(temp);
				}

				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (cursor != null) {
					cursor.close();
				}
				if (database != null) {
					database.close();
				}
			}

			return list;
		}
	}

	// 修改消息内容
	public final void updateMsgBodyBySeq(String gpMsg, int seqNo,
			String sessionName, String selfId) {
		synchronized (LOCK) {
			SQLiteDatabase database = null;
			try {
				database = getWritableDatabase();
				database.beginTransaction();
				database.execSQL("update rtx_history set msgBody =?,msgSubType = 7 where seq = ?  and  uin =? and selfUin = ?",
						new Object[] { gpMsg, seqNo, sessionName, selfId });
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (database != null) {
					database.close();
				}
			}
		}

	}

	// 按新的seq累加未读消息数,并更新最后一条消息和时间
	public final void shiftNearMsgNo(String selfId, String sessionName,
			String gpMsg, int seqNo, String sendTime) {
		synchronized (LOCK) {
			SQLiteDatabase database = null;
			try {
				database = getWritableDatabase();
				database.beginTransaction();
				database.execSQL("update rtx_near set msgNo = msgNo+(?-seq) ,"
						+ " gp_msg =? , time =?"
						+ " where selfId =? and sessionName =? and seq < ?",
						new Object[] { seqNo, gpMsg, sendTime, selfId,
								sessionName, seqNo });
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (database != null) {
					database.close();
				}

			}
		}

	}

	// 查询最大seq值
	public final int getMaxSeq(String selfId, String sessionName, int msgType) {
		synchronized (LOCK) {
			int i = 0;
			SQLiteDatabase database = null;
			Cursor cursor = null;
			String sql = "select seq from rtx_history where selfUin ='"
					+ selfId + "' and uin ='" + sessionName
					+ "' and msgType ='" + msgType
					+ "' order by seq desc limit 0,1 ";
			try {
				database = getWritableDatabase();
				database.beginTransaction();
				cursor = database.rawQuery(sql, null);
				while (cursor.moveToNext()) {
					i = cursor.getInt(0);
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (cursor != null) {
					cursor.close();
				}
				if (database != null) {
					database.close();
				}
			}
			return i;
		}

	}

	public final ArrayList<ChatMessage> loadSpecialMessageItems(String selfUin,
			String uin) {
		synchronized (LOCK) {
			SQLiteDatabase database = null;
			Cursor cursor = null;
			ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();
			try {
				database = getWritableDatabase();
				database.beginTransaction();
				cursor = database
						.rawQuery(
								"select msgBody,msgSubType,Seq from rtx_history where selfUin =? and uin=? and (msgSubType=2 or msgSubType=3) order by seq asc",
								new String[] { selfUin, uin });
				while (cursor.moveToNext()) {
					ChatMessage msg = new ChatMessage();
					msg.setReceiverName(cursor.getString(1) + "|" + cursor.getString(0));
					msg.version = cursor.getInt(2);
					list.add(msg);
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (cursor != null) {
					cursor.close();
				}
				if (database != null) {
					database.close();
				}
			}
			return list;
		}
	}

	public final ArrayList<ChatMessage> loadNewerMessages(String selfUin,
			String uin, int msgType, int minSeq) {
		synchronized (LOCK) {
			SQLiteDatabase database = null;
			Cursor cursor = null;
			ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();
			try {
				database = getWritableDatabase();
				database.beginTransaction();
				String sql = "select _ID,selfUin,uin,msgType,senderUin,senderName,senderHead,receiverUin,receiverName,time,msgBodyType,msgBody,issend,isread,sysType,sysUid,sysGid,msgSubType,isSelfInfo,seq from rtx_history where selfUin="
						+ selfUin
						+ " and uin= '"
						+ uin
						+ "' and msgType="
						+ msgType
						+ " and seq >= "
						+ minSeq
						+ " order by seq asc limit 0,10";
				cursor = database.rawQuery(sql, null);
				while (cursor.moveToNext()) {
					String msgBody = cursor.getString(11);
					ChatMessage mg = new ChatMessage(cursor.getString(4),
							cursor.getString(5), cursor.getString(7),
							cursor.getString(8), msgBody,
							cursor.getString(9), selfUin,
							cursor.getInt(cursor.getColumnIndex("issend")) == 1,
							(byte) cursor.getInt(17),
							cursor.getInt(19));
					mg.setKind(cursor.getInt(0));
					mg.setMsgType(cursor.getInt(3));
					mg.setSelf(selfUin.equals(cursor.getString(4)));
					mg.setSessionId(uin);
					mg.setPeerId(cursor.getString(6));
					if (mg.getPeerId() != null
							&& mg.getPeerId().startsWith("IMAGE")) {
						mg.setPeerId("");
					}
					mg.setFilePath(cursor.getString(10));
					mg.setRetryCount(cursor.getInt(14));
					mg.setExtraInfo(cursor.getString(15));
					mg.setSendTime(cursor.getString(16));
					if (cursor.getInt(18) == 1) {
						mg.setSelf(true);
					} else {
						mg.setSelf(false);
					}
					list.add(mg);
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (cursor != null) {
					cursor.close();
				}
				if (database != null) {
					database.close();
				}
			}
			if (list.size() > 0)
				try {
					Collections.sort(list);
				} catch (Exception e) {
					e.printStackTrace();
				}
			return list;
		}
	}

	/**更新会话的atcontainself标记*/
	public final void updateAtContainSelf(String selfId, String sessionName,
                                          String atcontainself) {
		synchronized (LOCK) {
			SQLiteDatabase database = null;
			try {
				database = getWritableDatabase();
				database.beginTransaction();
				database.execSQL(
						"update rtx_near set atcontainself = ? where selfId =? and sessionName = ?",
						new Object[]{atcontainself, selfId, sessionName});
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (database != null) {
					database.close();
				}
			}
		}

	}

	public final String getLastMessageBody(String selfUin, String uin) {
		synchronized (LOCK) {
			String msgBody = "";
			Cursor cursor = null;
			SQLiteDatabase database = null;
			String sql = "select msgBody from rtx_history where selfUin ='"
					+ selfUin + "' and uin ='" + uin
					+ "' order by seq desc limit 0,1 ";
			try {
				database = getWritableDatabase();
				database.beginTransaction();
				cursor = database.rawQuery(sql, null);
				while (cursor.moveToNext()) {
					msgBody = cursor.getString(0);
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (cursor != null) {
					cursor.close();
				}
				if (database != null) {
					database.close();
				}
			}
			return msgBody;
		}
	}

	// 更新联系人是否置顶
	public final void updateTop(String selfId, String sessionName, int isTop) {
		synchronized (LOCK) {
			SQLiteDatabase database = null;
			try {
				database = getWritableDatabase();
				database.beginTransaction();
				database.execSQL("update rtx_near set isTop = ? "
						+ " where selfId =? and sessionName =?", new Object[] {
						isTop, selfId, sessionName });
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (database != null) {
					database.close();
				}
			}
		}

	}

	public final void deleteNearBySession(String sessionName, String selfId) {
		synchronized (LOCK) {
			SQLiteDatabase database = getWritableDatabase();
			database.beginTransaction();
			try {
				database.execSQL("delete from rtx_near "
						+ " where selfId='" + selfId + "'  and sessionName='"
						+ sessionName + "'");
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (database != null) {
					database.close();
				}
			}
		}
	}

	// 保存会话是否免打扰的状态
	public final void updateNoDisturbe(String selfId, String sessionName,
			int noDisturbe) {
		synchronized (LOCK) {
			SQLiteDatabase database = null;
			try {
				database = getWritableDatabase();
				database.beginTransaction();
				database.execSQL("update rtx_near set noDisturbe = ? "
						+ " where selfId =? and sessionName =?", new Object[] {
						noDisturbe, selfId, sessionName });
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (database != null) {
					database.close();
				}
			}
		}
	}

	public final String getNearGpMsg(String selfId, String nearId) {
		synchronized (LOCK) {
			String sql = "select gp_msg from rtx_near where selfId ='"
					+ selfId + "' and nearId = '" + nearId + "'";
			SQLiteDatabase database = null;
			Cursor cursor = null;
			String gp_msg = null;
			try {
				database = getWritableDatabase();
				database.beginTransaction();
				cursor = database.rawQuery(sql, null);
				while (cursor.moveToNext()) {
					gp_msg = cursor
							.getString(cursor.getColumnIndex("gp_msg"));
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (cursor != null) {
					cursor.close();
				}
				if (database != null) {
					database.close();
				}
			}
			return gp_msg;
		}
	}

	public final void updateNearSeq(String selfId, String nearId, int seq) {
		synchronized (LOCK) {
			SQLiteDatabase database = null;
			try {
				database = getWritableDatabase();
				database.beginTransaction();
				database.execSQL(" update rtx_near set seq = ? "
						+ "where selfId = ? and sessionName = ? and seq < ?",
						new Object[] { seq, selfId, nearId, seq });
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (database != null) {
					database.close();
				}

			}
		}

	}

	public final SessionInfo loadNearContact(String selfUin, String uin) {
		synchronized (LOCK) {
			Cursor cursor = null;
			SessionInfo sBean = new SessionInfo();
			String sql = "select * from rtx_near where selfId ='" + selfUin
					+ "' and sessionName = '" + uin + "'";
			SQLiteDatabase database = null;
			try {
				database = getWritableDatabase();
				database.beginTransaction();
				cursor = database.rawQuery(sql, null);
				while (cursor.moveToNext()) {
					sBean.setNearId(cursor.getString(cursor
							.getColumnIndex("nearId")));
					sBean.setNearName(cursor.getString(cursor
							.getColumnIndex("nearName")));
					sBean.setSessionName(cursor.getString(cursor
							.getColumnIndex("sessionName")));
					sBean.type = cursor.getInt(cursor
							.getColumnIndex("type"));
					sBean.time = cursor.getString(cursor
							.getColumnIndex("time"));

					sBean.top = cursor.getInt(cursor
							.getColumnIndex("isTop"));
					sBean.noDisturb = cursor.getInt(cursor
							.getColumnIndex("noDisturbe"));

				}

				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (cursor != null) {
					cursor.close();
				}
				if (database != null) {
					database.close();
				}

			}

			return sBean;
		}
	}

	public final List<SessionInfo> loadOtherNearContacts(
            String selfId, String nearId) {
		synchronized (LOCK) {
			Cursor cursor = null;
			List<SessionInfo> list = new ArrayList<SessionInfo>();
			String sql = "select nearId,nearName,sessionName,type,time,gp_msg,msgNo,msgSubType,headid,isTop,noDisturbe,atcontainself from rtx_near where selfId ='"
					+ selfId
					+ "' and nearId != '"
					+ nearId
					+ "' and (type = '9' or type = '10') order by isTop desc,time desc ";
			SQLiteDatabase database = null;
			try {
				database = getWritableDatabase();
				database.beginTransaction();
				cursor = database.rawQuery(sql, null);
				while (cursor.moveToNext()) {
					SessionInfo sessionInfo = null;
					if (cursor.getInt(3) == 9 || cursor.getInt(3) == 13
							|| cursor.getInt(3) == 3 || cursor.getInt(3) == 5
							|| cursor.getInt(3) == 7) {
						sessionInfo = new GroupMember();
					} else if (cursor.getInt(3) == 10
							|| cursor.getInt(3) == 14) {
						sessionInfo = new GroupInfo(cursor.getString(0));
					} else if (cursor.getInt(3) == 16) {
						sessionInfo = new Department2();
					} else if (cursor.getInt(3) == 15) {
						sessionInfo = new DiscussContact(cursor.getString(0));
					} else if (cursor.getInt(3) == 21 || cursor.getInt(3) == 23
							|| cursor.getInt(3) == 22 || cursor.getInt(3) == 24
							|| cursor.getInt(3) == 25 || cursor.getInt(3) == 26
							|| cursor.getInt(3) == 11 || cursor.getInt(3) == 18
							|| cursor.getInt(3) == 20 || cursor.getInt(3) == 2
							|| cursor.getInt(3) == 17 || cursor.getInt(3) == 19) {
						sessionInfo = new GroupInfo(cursor.getString(0));
					} else {
						sessionInfo = new SessionInfo();
					}
					sessionInfo.setNearId(cursor.getString(0));
					sessionInfo.setNearName(cursor.getString(1));
					sessionInfo.setSessionName(cursor.getString(2));
					sessionInfo.type = cursor.getInt(3);
					sessionInfo.time = cursor.getString(4);
					sessionInfo.content = cursor.getString(5);

					try {
						sessionInfo.unreadCount = cursor.getInt(6);
					} catch (Exception e) {
						sessionInfo.unreadCount = 0;
					}
					sessionInfo.msgSubType = (byte) cursor.getInt(7);
					sessionInfo.setHeadId(cursor.getString(8));

					if (sessionInfo.getHeadId() != null
							&& sessionInfo.getHeadId().startsWith("IMAGE")) {
						sessionInfo.setHeadId("");
					}

					sessionInfo.top = cursor.getInt(9);
					sessionInfo.noDisturb = cursor.getInt(10);
					sessionInfo.atContainSelf = cursor.getString(11);
					list.add(sessionInfo);
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (cursor != null) {
					cursor.close();
				}
				if (database != null) {
					database.close();
				}
			}
			return list;
		}
	}

	public final void clearNearGpMsg(String selfId, String sessionName) {
		synchronized (ChatDatabase.LOCK) {
			synchronized (ChatDatabase.LOCK) {
				SQLiteDatabase database = null;
				try {
					database = getWritableDatabase();
					database.beginTransaction();
					database.execSQL(
							"update rtx_near set gp_msg = ? "
									+ " where selfId =? and sessionName =?",
							new Object[] { "", selfId, sessionName });
					database.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					database.endTransaction();
					if (database != null) {
						database.close();
					}
				}
			}
		}
	}

	public final int getLastNearSeq(String selfId, String nearId) {
		synchronized (ChatDatabase.LOCK) {
			int i = 0;
			Cursor cursor = null;
			SQLiteDatabase database = null;
			String sql = "select seq from rtx_near where selfId ='"
					+ selfId + "' and sessionName ='" + nearId
					+ "' order by seq desc limit 0,1 ";
			try {
				database = getWritableDatabase();
				database.beginTransaction();
				cursor = database.rawQuery(sql, null);
				while (cursor.moveToNext()) {
					i = cursor.getInt(0);
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (cursor != null) {
					cursor.close();
				}
				if (database != null) {
					database.close();
				}
			}
			return i;
		}
	}

	public final int hasNearContact(String selfId, String sessionId) {
		synchronized (ChatDatabase.LOCK) {
			String sql = "select * from rtx_near where selfId ='"
					+ selfId + "' and sessionName ='" + sessionId + "'";
			SQLiteDatabase database = null;
			Cursor cursor = null;
			int result = 0;
			try {
				database = getWritableDatabase();
				database.beginTransaction();
				cursor = database.rawQuery(sql, null);
				while (cursor.moveToNext()) {
					result = 1;
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (cursor != null) {
					cursor.close();
				}
				if (database != null) {
					database.close();
				}
			}
			return result;
		}
	}

	// 重置最近联系人未读取消息数目
	public final void resetNearMsgNo(String selfId, String nearId) {
		synchronized (ChatDatabase.LOCK) {
			SQLiteDatabase database = null;
			try {
				database = getWritableDatabase();
				database.beginTransaction();
				database.execSQL("update rtx_near set msgNo =? where selfId =? and nearId =?",
						new Object[] { 0, selfId, nearId });
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (database != null) {
					database.close();
				}
			}
		}
	}

	public final int getNoDisturbe(String selfId, String sessionId) {
		synchronized (ChatDatabase.LOCK) {
			String sql = "select noDisturbe from rtx_near where selfId ='"
					+ selfId + "' and sessionName ='" + sessionId
					+ "' limit 0,1 ";
			SQLiteDatabase database = null;
			Cursor cursor = null;
			int i = 0;
			try {
				database = getWritableDatabase();
				database.beginTransaction();
				cursor = database.rawQuery(sql, null);
				while (cursor.moveToNext()) {
					i = cursor.getInt(0);
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				if (cursor != null) {
					cursor.close();
				}
				if (database != null) {
					database.close();
				}
			}
			return i;
		}
	}

	// 按关键字统计各会话中相关聊天记录的条数
	public final List<SessionInfo> loadConversationSummaries(String keyword,
			String selfUin) {
		synchronized (LOCK) {
			List<SessionInfo> list;
			Cursor cursor = null;
			SQLiteDatabase database = getWritableDatabase();
			database.beginTransaction();
			list = new ArrayList<SessionInfo>();
			try {
				cursor = database
						.rawQuery(
								"select a.uin,b.nearName,b.headid,count(*) num from rtx_history a, rtx_near b where a.selfUin = ? and a.msgSubType = 0 and a.msgBody like ? and a.msgBody not like ? and a.uin not like 'D%' and a.uin not like '%00001%' and a.uin = b.sessionName and b.selfId = ? group by a.uin  ",
                                new String[]{selfUin,
                                        "%" + keyword + "%",
                                        "%@%<@%" + keyword + "%>%", selfUin});
				if (cursor.moveToFirst()) {
					do {
						SessionInfo sessionBody = new SessionInfo();
						sessionBody.setNearId(cursor.getString(0).substring(1));
						sessionBody.setSessionName(cursor.getString(0));
						sessionBody.setHeadId(cursor.getString(2));
						if (sessionBody.getHeadId() != null &&
								sessionBody.getHeadId().startsWith("IMAGE")) {
							sessionBody.setHeadId("");
						}
						sessionBody.setNearName(cursor.getString(1));
						sessionBody.content = cursor.getInt(3) + "条相关的聊天记录";
						list.add(sessionBody);
					} while (cursor.moveToNext());
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
				if (cursor != null) {
					cursor.close();
				}
				close();
			}
			return list;
		}
	}

	// 删除指定uin的所有消息记录
	public final void deleteHistoryByUin(String selfId, String uin) {
		synchronized (LOCK) {
			SQLiteDatabase database = getWritableDatabase();
			database.execSQL("delete from rtx_history where selfUin='"
					+ selfId + "' and uin='" + uin + "'");
			database.close();
		}
	}

	// 以下方法是上面方法在连接层中使用的名称
	public final int getUnreadCount(String selfId, String sessionName) {
		return getNearMsgNo(selfId, sessionName);
	}

	public final void updateConversation(String selfId, String sessionName,
			String gpMsg, int msgNo, String time) {
		updateNearMsgNo(selfId, sessionName, gpMsg, msgNo, time);
	}

	public final void updateNearLastMsg(String selfId, String sessionName,
			String gpMsg, int msgNo, String time) {
		updateNearMsgNo(selfId, sessionName, gpMsg, msgNo, time);
	}

	public final void updateSessionName(String selfId, String sessionName,
			String nearName, String description) {
		updateNearName(selfId, sessionName, nearName);
	}

	public final void touchNearContact(String selfId, String sessionName) {
		clearNearGpMsg(selfId, sessionName);
	}

	public final void deleteSession(SessionInfo bean, String selfId) {
		deleteNearContact(bean, selfId);
	}

	public final void saveNearSession(SessionInfo bean, String selfId) {
		deleteNearContact(bean, selfId);
	}

	public final void deleteMessages(String selfId, String uin) {
		deleteHistoryByUin(selfId, uin);
	}

	public final void deleteRecord(String sessionName, String selfId) {
		deleteNearBySession(sessionName, selfId);
	}

	public final void saveNearContact(SessionInfo session, String selfId) {
		saveNearContact(session, selfId, "", 0);
	}

	public final void initSession(SessionInfo session, String selfId) {
		saveNearContact(session, selfId, "", 0);
	}

	public final void saveRecentSession(SessionInfo session, String selfId,
			String gpMsg, int msgNo) {
		saveNearContact(session, selfId, gpMsg, msgNo);
	}

	public final void saveSession(SessionInfo session, String selfId,
			String gpMsg, int msgNo) {
		saveNearContact(session, selfId, gpMsg, msgNo);
	}

	@Override
	public final void onCreate(SQLiteDatabase database) {
		database.execSQL(" create table if not exists rtx_history ( " +
				"\t_ID INTEGER PRIMARY KEY autoincrement, " + "\tselfUin TEXT, "
				+ "\tuin TEXT, " + "\tmsgType INTEGER, " + "\tsenderUin TEXT, "
				+ "\tsenderName TEXT, " + "\tsenderHead INTEGER, "
				+ "\treceiverUin TEXT, " + "\treceiverName TEXT, "
				+ "\ttime TEXT, " + "\tmsgBodyType TEXT, " + "\tmsgBody TEXT,  "
				+ "seq INTEGER, isread INTEGER,  issend INTEGER, "
				+ "sysType INTEGER, sysUid TEXT, sysGid TEXT, " + "msgSubType INTEGER," +
                "isSelfInfo INTEGER," +
                "randomNum INTEGER," +//唯一标示符
                "locseq INTEGER," +
                "mstime LONG" +
				") ");

		database.execSQL(" create table if not exists rtx_near ( " +
				"\t_ID INTEGER PRIMARY KEY autoincrement, " + "\tselfId TEXT, "
				+ "\tnearId TEXT, " + "\tnearName TEXT,  sessionName TEXT, " +
				"type INTEGER, time TEXT, gp_msg TEXT, " + "seq INTEGER, " +
				"msgNo INTEGER, msgSubType INTEGER, isTop INTEGER, " +
				"noDisturbe INTEGER, headid TEXT,atcontainself VARCHAR" + ") ");
		database.execSQL(" create table if not exists rtx_recent ( " +
				"\t_ID INTEGER PRIMARY KEY autoincrement, " + "\tselfId TEXT, "
				+ "\tnearId TEXT, " + "\tnearName TEXT,  sessionName TEXT, "
				+ "type INTEGER, time TEXT, headid TEXT" + ") ");
	}
   
	@Override
	public final void onUpgrade(SQLiteDatabase database, int oldVersionCode,
			int newVersionCode) {
		if (oldVersionCode != newVersionCode) {
			database.execSQL("DROP TABLE rtx_history");
			database.execSQL("DROP TABLE rtx_near");
			database.execSQL("drop table rtx_recent");
			onCreate(database);
		}
	}
}
