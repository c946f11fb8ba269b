/*
 * Stores three history rows for a friend's session (a picture, a text and a video) and opens
 * ChatFileActivity for that friend. Only the two media rows must reach the grid. Clicking the
 * video opens ImagePagerActivity with every media entry and the index of the one clicked.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import bank.app.AppContext;
import bank.data.model.GroupMember;
import bank.net.ChatMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A friend's chat files: its pictures and short videos, which open in the pages. */
@RunWith(RobolectricTestRunner.class)
public class ChatFileActivityTest {
	/**
	 * The session name ties the stored rows to the friend through setSessionName.
	 */
	private static final String SESSION = "F2F_10001_10002";

	/**
	 * content carries the session and version the sequence number; that number later leads each
	 * entry as "seq|body".
	 */
	private static void store(int seq, int format, String body) {
		ChatMessage message = new ChatMessage("10002", "李四", "10001", "张三", body, "2026-12-01 09:30", "10001",
				(byte) format);
		message.content = SESSION;
		message.version = seq;
		AppContext.chatDatabase.insertHistory(message);
	}

	@Test
	public void showsThePicturesAndVideosOfTheChatAndOpensThemInThePages() {
		// The current user is set before the rows are stored and the screen reads them.
		AppContext.CurrentUser.setId("10001");
		// A picture body has four '|' fields and a video body two; format 0 is the plain text that
		// must not show.
		store(1, 2, "http://h/t.jpg|8|8|http://h/p.jpg");
		store(2, 0, "你好");
		store(3, 3, "http://h/v.jpg|http://h/v.mp4");
		GroupMember friend = new GroupMember();
		friend.setId("10002");
		friend.setSessionName(SESSION);
		ChatFileActivity screen = Robolectric.buildActivity(ChatFileActivity.class,
				new Intent().putExtra("friendInfo", friend)).setup().get();

		GridView grid = (GridView) screen.findViewById(R.id.myGridView);
		// Two items, because the text row at sequence 2 is left out.
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(View.GONE, screen.findViewById(R.id.tv_nofile).getVisibility());
		// Position 1 is the second media row, the video, so its flag is shown.
		View video = grid.getAdapter().getView(1, null, grid);
		assertEquals(View.VISIBLE, video.findViewById(R.id.iv_videoflag).getVisibility());

		video.findViewById(R.id.iv_pic).performClick();
		Intent pages = shadowOf(screen).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), pages.getComponent().getClassName());
		// Entries keep store order, each prefixed with its sequence: 2 for the picture, 3 for the
		// video.
		assertArrayEquals(new String[] { "2|http://h/t.jpg|8|8|http://h/p.jpg", "3|http://h/v.jpg|http://h/v.mp4" },
				pages.getStringArrayExtra("image_urls"));
		// Index 1 opens the pager on the clicked video rather than the first entry.
		assertEquals(1, pages.getIntExtra("image_index", -1));
	}
}
