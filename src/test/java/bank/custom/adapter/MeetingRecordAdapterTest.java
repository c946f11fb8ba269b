/*
 * Checks the second text line of a MeetingRecordAdapter row for meetings three to six days old. It
 * must read the invite text followed by the weekday name of the meeting's date.
 */
package bank.custom.adapter;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.velnonia.webrtc.CallRecord;

/** The meeting records' relative times: a meeting of the last week shows its weekday. */
@RunWith(RobolectricTestRunner.class)
public class MeetingRecordAdapterTest {
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, since Calendar numbers Sunday 1 through Saturday
	 * 7.
	 */
	private static final String[] WEEKDAYS = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	@Test
	public void aMeetingThreeToSixDaysAgoShowsItsWeekday() {
		MeetingRecordAdapter adapter = new MeetingRecordAdapter(RuntimeEnvironment.getApplication());
		for (int days = 3; days <= 6; days++) {
			Calendar when = Calendar.getInstance();
			when.add(Calendar.DAY_OF_MONTH, -days);
			adapter.records.clear();
			// The meeting time is passed as epoch seconds in a string, hence the division of the
			// milliseconds by 1000.
			adapter.records.add(new CallRecord("10002", "20001", "项目组", "127.0.0.1", "CONF_" + days, "D1", "",
					"张三", "0", String.valueOf(when.getTimeInMillis() / 1000), "0", "0", "3", "0"));
			View row = adapter.getView(0, null, null);
			assertEquals("邀请您加入视频会议 " + WEEKDAYS[when.get(Calendar.DAY_OF_WEEK) - 1],
					((TextView) row.findViewById(android.R.id.text2)).getText().toString());
		}
	}
}
