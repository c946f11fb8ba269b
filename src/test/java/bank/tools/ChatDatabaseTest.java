/*
 * Round-trips chat history and recent sessions through ChatDatabase, opened anew before each test.
 * History tests store the message built by groupMessage, then load it back by seq range. They
 * check how each column returns through ChatMessage's getters, several of which read differently
 * named fields. Session tests save rows with saveNearContact, then shift the unread count and seq
 * in the order the packet handler uses. They also check that saving one session type leaves
 * another with the same id untouched.
 */
package bank.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bank.data.model.DiscussContact;
import bank.data.model.SessionInfo;
import bank.net.ChatMessage;

/** Chat history (rtx_history) and recent sessions (rtx_near) in BANK.db. */
@RunWith(RobolectricTestRunner.class)
public class ChatDatabaseTest {

	private static final String SELF = "10001";

	private ChatDatabase db;

	@Before
	public void open() {
		db = new ChatDatabase(RuntimeEnvironment.getApplication(), "BANK.db", (byte) 0);
	}

	/** A group message as the connection builds it and the history writer stores it. */
	private static ChatMessage groupMessage(int seq) {
		ChatMessage message = new ChatMessage("10002", "李四", "55", "", "大家好",
				"2024-05-06 07:08", SELF, true, (byte) 0, seq);
		message.setMsgType(10);
		message.setPeerId("head2");
		message.setSelf(false);
		message.setSessionId("55");
		message.setFilePath("1");
		// content carries the session key "G55", which hasHistorySeq and the loader search by. It
		// comes back as the session id, while the "55" set above comes back as the near id.
		message.content = "G55";
		return message;
	}

	private ChatMessage storeAndLoad(ChatMessage message) {
		// Stores the message only when no row already has this chat id, session key and seq, so a
		// repeated seq is not stored twice.
		if (db.hasHistorySeq(message.getChatId(), message.content, message.getVersion()) == 0) {
			db.insertHistory(message);
		}
		List<ChatMessage> loaded = db.loadMessagesBySeqRange(SELF, "G55", 10, 1, 20);
		assertEquals(1, loaded.size());
		return loaded.get(0);
	}

	@Test
	public void historyRowReadsBackThroughTheChatScreenLoader() {
		ChatMessage loaded = storeAndLoad(groupMessage(5));
		assertEquals("10002", loaded.getMessageId());
		assertEquals("55", loaded.getNearId());
		// The sender name comes back empty; the name "李四" is read back through getMediaUrl
		// instead, as a later test checks.
		assertEquals("", loaded.getSenderName());
		assertEquals("head2", loaded.getPeerId());
		assertEquals(10, loaded.getMsgType());
		assertEquals(5, loaded.getVersion());
		assertEquals("G55", loaded.getSessionId());
		assertTrue(loaded.isRead());
		assertEquals(false, loaded.isSelf());
		// hasHistorySeq now returns 1 for the stored seq, the count that makes storeAndLoad skip a
		// second insert.
		assertEquals(1, db.hasHistorySeq(SELF, "G55", 5));
	}

	/** msgBodyType was written from the seq and read back as the file path. */
	@Test
	public void filePathAndSendTimeRoundTrip() {
		ChatMessage loaded = storeAndLoad(groupMessage(5));
		assertEquals("1", loaded.getFilePath());
		assertEquals("2024-05-06 07:08", loaded.getSendTime());
	}

	/** The body (getReceiverName) and the sender's name (getMediaUrl) are what the screens show. */
	@Test
	public void bodyAndSenderNameRoundTrip() {
		ChatMessage loaded = storeAndLoad(groupMessage(5));
		assertEquals("大家好", loaded.getReceiverName());
		assertEquals("李四", loaded.getMediaUrl());
	}

	/** issend holds 1 or 0; Boolean.parseBoolean read every row as unread. */
	@Test
	public void searchReadsTheStoredSendFlag() {
		db.insertHistory(groupMessage(5));
		List<ChatMessage> found = db.searchMessages(SELF, "G55", "");
		assertEquals(1, found.size());
		assertTrue(found.get(0).isRead());
	}

	/** handlePacket: count, then store the new session, then add the next message. */
	@Test
	public void recentSessionKeepsItsUnreadCount() {
		String key = "F2F_10001_10002";
		assertEquals(0, db.hasNearContact(SELF, key));
		SessionInfo recent = new SessionInfo();
		recent.setUserId("10002");
		recent.setSessionName(key);
		recent.setName("李四");
		recent.setHeadId("head2");
		recent.type = 9;
		recent.time = "1714950000";
		recent.seq = 5;
		// Saved with an unread count of 1; shiftNearMsgNo below raises it to 2 while setting the
		// newest text and time.
		db.saveNearContact(recent, SELF, "你好", 1);

		db.shiftNearMsgNo(SELF, key, "在吗", 6, ImageOptions.formatTime(1714950060));
		// The seq is recorded by its own call, and getLastNearSeq returns it (6) at the end.
		db.updateNearSeq(SELF, key, 6);
		assertEquals(1, db.hasNearContact(SELF, key));

		List<SessionInfo> sessions = db.loadNearContacts(SELF);
		assertEquals(1, sessions.size());
		SessionInfo session = sessions.get(0);
		assertEquals(key, session.getSessionName());
		assertEquals("10002", session.getNearId());
		assertEquals("李四", session.getNearName());
		assertEquals("在吗", session.content);
		assertEquals(2, session.unreadCount);
		assertEquals(2, db.getNearMsgNo(SELF, key));
		assertEquals(6, db.getLastNearSeq(SELF, key));
	}

	/** saveNearContact finds a row by nearId and type; its update must not touch another type. */
	@Test
	public void savingASessionLeavesAnotherTypeWithTheSameNearIdAlone() {
		SessionInfo user = new SessionInfo();
		user.setNearId("77");
		user.setSessionName("F2F_10001_77");
		user.type = 9;
		user.time = "1714950000";
		db.saveNearContact(user, SELF, "a", 1);
		// Both rows share near id 77 and differ only in type, 9 and 15.
		SessionInfo discussion = new DiscussContact("77");
		discussion.setSessionName("D77");
		discussion.type = 15;
		discussion.time = "1714950000";
		db.saveNearContact(discussion, SELF, "b", 1);

		user.time = "1714950100";
		// Re-saving the user with count 3 must update only its own row: the discussion keeps count
		// 1 and no third row appears.
		db.saveNearContact(user, SELF, "c", 3);

		assertEquals(1, db.getNearMsgNo(SELF, "D77"));
		assertEquals(3, db.getNearMsgNo(SELF, "F2F_10001_77"));
		assertEquals(2, db.loadNearContacts(SELF).size());
	}
}
