/*
 * Tests the group chat screen against a StubServer with the app logged in as zhangsan, while lisi
 * and wangwu are logged in as separate ImTestClient connections that send to the group and wait
 * for what reaches them. Setup starts the server before any login and seeds one group. It also
 * sets the sessionName preference to the group's key, "G" followed by the group id. Tests that
 * must find messages already stored set that preference to "NO" while the messages arrive, then
 * restore it before building the activity. Teardown releases everything in reverse order, the
 * server last.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import bank.app.AppContext;
import bank.database.SessionDatabase;
import bank.data.model.GroupInfo;
import bank.service.NetService;
import server.ImTestClient;
import server.StubServer;

/**
 * The group chat: text to the group reaches every other member, members' messages show, stored
 * messages show on opening and older ones on the pull, @mention.
 */
@RunWith(RobolectricTestRunner.class)
public class RtxGroupActivityTest {
	/**
	 * Started first and stopped last, so every connection below has a server for its whole life.
	 */
	private StubServer server;
	private ServiceController<NetService> service;
	private ImTestClient lisi, wangwu;
	private GroupInfo group;

	@Before
	public void logInThreeMembers() throws Exception {
		// The server must be up before the app's service and the two clients log in.
		server = GroupScreens.startServer();
		service = GroupScreens.login("zhangsan", "zs123456");
		lisi = ImTestClient.login("lisi", "ls123456");
		wangwu = ImTestClient.login("wangwu", "ww123456");
		group = GroupScreens.seedGroup();
		// The same "G" + GROUP key is used below to read seqs and stored history for this group.
		AppContext.preferences.put("sessionName", "G" + GroupScreens.GROUP);
	}

	@After
	public void stop() throws Exception {
		// Clients and the service go before the server, so none of them is cut off mid-connection.
		lisi.close();
		wangwu.close();
		service.destroy();
		server.stop();
	}

	@Test
	public void textSentToTheGroupReachesTheOtherMembers() throws Exception {
		RtxGroupActivity chat = Robolectric.buildActivity(RtxGroupActivity.class, GroupScreens.chatIntent(group)).setup().get();
		((EditText) chat.findViewById(R.id.chat_input)).setText("明天上午开会");
		chat.findViewById(R.id.chat_send).performClick();

		// Each member waits up to 5000 ms for a frame of type 100 whose body contains 明天. The body
		// is trimmed because the comparison is with the bare text.
		assertEquals("明天上午开会", lisi.await((byte) 100, "明天", 5000).trim());
		assertEquals("明天上午开会", wangwu.await((byte) 100, "明天", 5000).trim());
		// The sender's own message appears once in its own list. It is not counted again when the
		// server relays it.
		assertEquals(1, chat.messageAdapter.getCount());
	}

	@Test
	public void aMembersMessageShowsInTheOpenChat() throws Exception {
		final RtxGroupActivity chat = Robolectric.buildActivity(RtxGroupActivity.class, GroupScreens.chatIntent(group)).setup().get();
		lisi.chatToGroup(GroupScreens.GROUP, "李四", 0, "收到");

		// idleUntil re-checks the condition while the app runs, so the count reaches 1 only after
		// lisi's frame has been received and handed to the open screen.
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return chat.messageAdapter.getCount() == 1;
			}
		});
		ListView list = (ListView) chat.findViewById(R.id.chat_list);
		// The ListView shows the same single item, so the adapter is the one attached to the list.
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void storedMessagesShowOnOpeningAndTheFirstOneEndsThePull() throws Exception {
		// With the open session set to "NO", the two arrivals are only stored, and the screen
		// opened later must load them from the store.
		AppContext.preferences.put("sessionName", "NO");
		lisi.chatToGroup(GroupScreens.GROUP, "李四", 0, "一");
		lisi.chatToGroup(GroupScreens.GROUP, "李四", 0, "二");
		final SessionDatabase seqs = SessionDatabase.getInstance(AppContext.getInstance().context);
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Both the session's last seq (2) and the history row with seq 2 must exist, so
				// both messages are stored before the chat opens.
				return seqs.getLastSeq(GroupScreens.SELF, "G" + GroupScreens.GROUP) == 2
						&& AppContext.chatDatabase.hasHistorySeq(GroupScreens.SELF, "G" + GroupScreens.GROUP, 2) == 1;
			}
		});
		// the arrivals' notes to open screens go by while no chat is open
		shadowOf(Looper.getMainLooper()).idle();

		AppContext.preferences.put("sessionName", "G" + GroupScreens.GROUP);
		RtxGroupActivity chat = Robolectric.buildActivity(RtxGroupActivity.class, GroupScreens.chatIntent(group)).setup().get();
		// Opening loads both stored messages. Since fewer than a page exist, the first message is
		// already on screen.
		assertEquals(2, chat.messageAdapter.getCount());

		// There is nothing older than seq 1, so the pull shows the "no more chat records" toast
		// instead of adding rows.
		chat.onRefresh();
		assertEquals("没有更多聊天记录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pullingDownAddsTheOlderPageFromTheStore() throws Exception {
		AppContext.preferences.put("sessionName", "NO");
		// Twenty-two messages, stored with seqs 1 to 22, more than one page.
		for (int i = 1; i <= 22; i++) {
			lisi.chatToGroup(GroupScreens.GROUP, "李四", 0, "第" + i + "条");
		}
		final SessionDatabase seqs = SessionDatabase.getInstance(AppContext.getInstance().context);
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return seqs.getLastSeq(GroupScreens.SELF, "G" + GroupScreens.GROUP) == 22
						&& AppContext.chatDatabase.hasHistorySeq(GroupScreens.SELF, "G" + GroupScreens.GROUP, 22) == 1;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();

		AppContext.preferences.put("sessionName", "G" + GroupScreens.GROUP);
		RtxGroupActivity chat = Robolectric.buildActivity(RtxGroupActivity.class, GroupScreens.chatIntent(group)).setup().get();
		// Opening shows 20 of the 22 stored messages.
		assertEquals(20, chat.messageAdapter.getCount());
		chat.onRefresh();
		// The pull adds the remaining 2 (22 − 20). The item at position 0 now has version 1, so
		// the older page goes in front of the list.
		assertEquals(22, chat.messageAdapter.getCount());
		assertEquals(1, chat.messageAdapter.getMessage(0).version);
	}

	@Test
	public void typingAtPicksAMemberAndTheMentionGoesOutTagged() throws Exception {
		RtxGroupActivity chat = Robolectric.buildActivity(RtxGroupActivity.class, GroupScreens.chatIntent(group)).setup().get();
		EditText input = (EditText) chat.findViewById(R.id.chat_input);
		input.setText("请");
		// Typing "@" alone starts the member picker; no send is involved.
		input.append("@");

		Intent pick = shadowOf(chat).getNextStartedActivity();
		assertNotNull(pick);
		assertEquals(Gp_MemberListAcitvity.class.getName(), pick.getComponent().getClassName());
		// The pick comes back with request code 8 and lisi's id and name. The input becomes "请@李四
		// ", with a space after the name so the typing can continue.
		shadowOf(chat).receiveResult(pick, 8, new Intent().putExtra("userId", GroupScreens.LISI).putExtra("userName", "李四"));
		assertEquals("请@李四 ", input.getText().toString());

		input.append("看一下");
		chat.findViewById(R.id.chat_send).performClick();
		String body = wangwu.await((byte) 100, "请", 5000);
		// The sent body keeps the visible "@李四" and also carries the tag "<@" + id + ">" for the
		// picked member.
		assertTrue(body, body.contains("@李四") && body.contains("<@" + GroupScreens.LISI + ">"));
	}

	@Test
	public void aPictureFromTheAlbumReachesTheOtherMembers() throws Exception {
		// Mounted external storage and both storage permissions are granted before the album path
		// is used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		// A real 400×300 JPEG is written to the cache directory, so the upload has bytes to send
		// and its length can be compared later.
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		RtxGroupActivity chat = Robolectric.buildActivity(RtxGroupActivity.class, GroupScreens.chatIntent(group)).setup().get();
		// the app grid's first item, 发照片
		ViewPager pager = (ViewPager) chat.findViewById(R.id.myviewpager);
		// The pager's first page is the app grid, and its item 0 starts the image picker.
		GridView apps = (GridView) pager.getAdapter().instantiateItem(pager, 0);
		apps.performItemClick(null, 0, 0);
		Intent picker = shadowOf(chat).getNextStartedActivity();
		assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());
		// The picker's result carries the file path under "path".
		shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("path", photo.getPath()));

		final String[] body = new String[1];
		// Each round waits only 50 ms with an empty filter, so the main looper keeps idling
		// between tries while the upload finishes. The one-element array carries the body out of
		// the anonymous class.
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				body[0] = lisi.await((byte) 100, "", 50);
				return body[0] != null;
			}
		});
		// The body splits on "|" into four fields, and the fourth is a URL. Its content length
		// must equal the photo's file length, so the whole file was uploaded.
		String[] fields = body[0].trim().split("\\|");
		assertEquals(4, fields.length);
		assertEquals(photo.length(), new URL(fields[3]).openConnection().getContentLengthLong());
		// wangwu also gets the picture message.
		assertNotNull(wangwu.await((byte) 100, "", 5000));
	}
}
