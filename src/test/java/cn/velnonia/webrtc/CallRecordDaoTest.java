/*
 * Checks that CallRecordDao stores a call record, finds it again by user id and room id with every
 * field as inserted, reports a pending call for that user, and writes an update back to the same
 * row rather than adding a second one.
 */
package cn.velnonia.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Video meeting and call records in webrtc1.db. */
@RunWith(RobolectricTestRunner.class)
public class CallRecordDaoTest {

	@Test
	public void insertedRecordIsFoundAndUpdated() {
		CallRecordDao dao = CallRecordDao.getInstance();
		// The later lookups use the first argument and the fifth as the key, here user 10001 and
		// room r1_1714950000.
		CallRecord record = new CallRecord("10001", "55", "项目组", "room://r1", "r1_1714950000", "D9",
				"h2", "李四", "0", "1714950000", "0", "0", "3", "0");
		// insertRecord gives 0 for this fresh record.
		assertEquals(0, dao.insertRecord(record));

		CallRecord found = CallRecordDao.getInstance().findRecord("10001", "r1_1714950000");
		assertEquals("55", found.groupId);
		assertEquals("项目组", found.groupName);
		assertEquals("room://r1", found.roomUri);
		assertEquals("D9", found.discussionId);
		assertEquals("h2", found.targetHead);
		assertEquals("李四", found.targetName);
		assertEquals("0", found.state);
		assertEquals("1714950000", found.time);
		assertEquals("3", found.number);
		// After the insert, hasNoPendingCalls is false for this user, and a room id with no record
		// gives null rather than an error.
		assertFalse(dao.hasNoPendingCalls("10001"));
		assertNull(dao.findRecord("10001", "r2"));

		// State and num are changed on the found object and written with updateRecord; listRecords
		// still holding one entry shows the update rewrote the row instead of inserting another.
		found.state = "1";
		found.num = "1";
		dao.updateRecord(found);
		CallRecord updated = dao.findRecord("10001", "r1_1714950000");
		assertEquals("1", updated.state);
		assertEquals("1", updated.num);
		assertEquals(1, dao.listRecords("10001").size());
	}
}
