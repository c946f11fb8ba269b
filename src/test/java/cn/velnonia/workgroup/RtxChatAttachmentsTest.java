/*
 * Checks the media paths of the chat screen: an album picture, a camera photo, a voice note, a
 * short video and a map location. Setup reports external storage as mounted, starts the IM
 * StubServer, signs zhangsan in, logs lisi in as a second client and opens the chat with lisi.
 * Sending tests fake the picker, camera or recorder result with receiveResult, wait for the
 * message body lisi gets, and download each address in it to compare the bytes with the local
 * file. Receiving tests upload through HttpUploader directly, have lisi send the bodies, then
 * click the left bubbles and check which screen or player opens.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import bank.app.AppContext;
import bank.data.model.GroupMember;
import bank.service.NetService;
import bank.tools.HttpUploader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import server.ImTestClient;
import server.StubServer;

/**
 * Pictures (album and camera), a voice note and a short video sent by zhangsan (10001) in his chat
 * with lisi (10002) go up to the upload stand-in (HTTP 8080) and reach lisi, a second client of the
 * IM stand-in, as the addresses the stand-in serves them back from, and so does a place picked on
 * the map; what lisi sends opens on zhangsan's side.
 */
@RunWith(RobolectricTestRunner.class)
public class RtxChatAttachmentsTest {
	private static final String SESSION = "F2F_10001_10002";

	/**
	 * Gives each test its own folder for the files it creates, deleted afterwards.
	 */
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	private StubServer server;
	private ServiceController<NetService> service;
	private ImTestClient lisi;
	private RtxChatActivity chat;

	@Before
	public void openTheChat() throws Exception {
		// Set before the activity is built, so it sees storage it can write its media files to.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = StubServer.start(StubServer.IM_PORT);
		service = ChatLogin.login("zhangsan", "zs123456");
		lisi = ImTestClient.login("lisi", "ls123456");
		GroupMember bean = new GroupMember();
		bean.setId("10002");
		bean.setName("李四");
		bean.setSessionName(SESSION);
		bean.type = 9;
		AppContext.preferences.put("sessionName", SESSION);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RtxChatActivity.class);
		intent.putExtra("Bean", bean);
		intent.putExtra("needzhuan", "no");
		chat = Robolectric.buildActivity(RtxChatActivity.class, intent).setup().get();
	}

	@After
	public void stop() throws Exception {
		if (lisi != null) {
			lisi.close();
		}
		if (service != null) {
			service.destroy();
		}
		// Setup always assigns the server, so no null check is needed here.
		server.stop();
	}

	/**
	 * Writes a blank JPEG of the given size; the size matters because the sent width and height
	 * are asserted.
	 */
	private File picture(File file, int width, int height) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	private static File write(File file, byte[] data) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Stops at end of stream, where read returns -1.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static byte[] read(File file) throws Exception {
		return read(new java.io.FileInputStream(file));
	}

	/** What the stand-in serves at the address. */
	private static byte[] download(String url) throws Exception {
		return read(new URL(url).openStream());
	}

	/** The body of lisi's next chat message, the main looper running meanwhile. */
	private String received() throws Exception {
		// A one-element array lets the anonymous class hand the body back out.
		final String[] body = new String[1];
		ChatLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Each poll waits only 50 ms so waitFor can run the main looper between polls; the
				// 15 s overall allows for the uploads.
				body[0] = lisi.await((byte) 100, "", 50);
				return body[0] != null;
			}
		}, 15000);
		return body[0];
	}

	@Test
	public void aPictureFromTheAlbumReachesTheOtherSide() throws Exception {
		// For this 400x300 picture the body carries 200 and 150, while the 120x160 camera photo
		// below keeps its size.
		File photo = picture(storage.newFile("a.jpg"), 400, 300);
		chat.openGallery();
		Intent picker = shadowOf(chat).getNextStartedActivity();
		assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());
		// The picker returns the file path in the path extra.
		shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("path", photo.getPath()));

		String[] fields = received().split("\\|");
		assertEquals(4, fields.length);
		assertEquals("200", fields[1]);
		assertEquals("150", fields[2]);
		// Field 3 is the full picture, which must match the file byte for byte; field 0 only has
		// to be a non-empty download.
		assertArrayEquals(read(photo), download(fields[3]));
		assertTrue(download(fields[0]).length > 0);
	}

	@Test
	public void aCameraPhotoReachesTheOtherSide() throws Exception {
		chat.openCamera();
		Intent camera = shadowOf(chat).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the camera writes its photo where it was told
		File photo = picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 120, 160);
		// Read before the result is delivered, so the comparison uses exactly what the camera
		// wrote.
		byte[] taken = read(photo);
		// The camera returns no data; the activity has to use the output path it put in the
		// intent.
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);

		String[] fields = received().split("\\|");
		assertEquals("120", fields[1]);
		assertEquals("160", fields[2]);
		assertArrayEquals(taken, download(fields[3]));
	}

	@Test
	public void aVoiceNoteReachesTheOtherSideWithItsLength() throws Exception {
		// Granted so the press on the voice button records instead of asking for the permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// the uploads wait until the test has put down what the microphone recorded
		final List<Runnable> uploads = new ArrayList<Runnable>();
		// Async tasks are queued in the list instead of running, so the upload cannot read the
		// file before the test has written it.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				uploads.add(command);
			}
		});
		View button = chat.findViewById(R.id.chat_sendvoice);
		// Press, hold 2.1 s of real time and release; the event times are also 2100 ms apart.
		long down = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Thread.sleep(2100);
		button.dispatchTouchEvent(MotionEvent.obtain(down, down + 2100, MotionEvent.ACTION_UP, 5, 5, 0));

		// The last row holds the length label and the local file path, separated by a pipe.
		String[] shown = chat.messageAdapter.getMessage(chat.messageAdapter.getCount() - 1).getReceiverName().split("\\|");
		// A 2100 ms press is shown as 2''.
		assertEquals("2''", shown[0]);
		byte[] voice = "#!AMR\n voice".getBytes("UTF-8");
		// The recorded file gets known bytes at the shown path before the queued uploads run.
		write(new File(shown[1]), voice);
		for (Runnable upload : uploads) {
			upload.run();
		}

		String[] fields = received().split("\\|");
		// Field 0 is the length label, field 1 the address of the uploaded audio.
		assertEquals("2''", fields[0]);
		assertArrayEquals(voice, download(fields[1]));
	}

	@Test
	public void aShortVideoReachesTheOtherSideAsItsPictureAndVideo() throws Exception {
		File thumb = picture(storage.newFile("clip.jpeg"), 250, 250);
		byte[] video = "....ftypmp42 video".getBytes("UTF-8");
		File clip = write(storage.newFile("clip.mp4"), video);
		chat.openVideoRecord();
		Intent record = shadowOf(chat).getNextStartedActivity();
		assertEquals(RecordVideoActivity.class.getName(), record.getComponent().getClassName());
		// The recorder returns the thumbnail path in pictureName and the clip in videoName.
		shadowOf(chat).receiveResult(record, Activity.RESULT_OK,
				new Intent().putExtra("pictureName", thumb.getPath()).putExtra("videoName", clip.getPath()));

		String[] fields = received().split("\\|");
		// Two fields: the picture address first, then the video address.
		assertEquals(2, fields.length);
		assertArrayEquals(read(thumb), download(fields[0]));
		assertArrayEquals(video, download(fields[1]));
	}

	@Test
	public void whatTheOtherSideSendsOpensAPictureAndAVideoInThePagesAndAVoicePlays() throws Exception {
		// Upload addresses on the StubServer HTTP port.
		String upload = "http://127.0.0.1:" + StubServer.HTTP_PORT_8080;
		JSONObject picture = new JSONObject(new HttpUploader(null).upload(upload + "/chatPic",
				picture(storage.newFile("p.jpg"), 80, 60).getPath())).getJSONObject("uploadFile_response");
		// Same layout as a sent picture: thumbnail address, width, height and full picture
		// address.
		String pictureBody = picture.getString("thumbnail_id") + "|80|60|" + picture.getString("file_id");
		String voiceUrl = new JSONObject(HttpUploader.uploadAudio(upload + "/audio", "3''",
				write(storage.newFile("v.amr"), new byte[] { 1, 2, 3 }).getPath()))
				.getJSONObject("uploadFile_response").getString("file_id");
		// The video body reuses the uploaded picture as its preview.
		String videoBody = picture.getString("file_id") + "|" + new JSONObject(new HttpUploader(null).uploadLive(
				upload + "/picLive", write(storage.newFile("c.mp4"), new byte[] { 4, 5, 6 }).getPath()))
				.getJSONObject("uploadFile_response").getString("file_id");
		lisi.chatToUser("10001", "李四", 2, pictureBody);
		lisi.chatToUser("10001", "李四", 1, "3''|" + voiceUrl);
		lisi.chatToUser("10001", "李四", 3, videoBody);
		// Rows 0, 1 and 2 hold the picture, the voice note and the video, in the order lisi sent
		// them.
		ChatLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return chat.messageAdapter.getCount() == 3;
			}
		}, 5000);

		bubble(0).performClick();
		Intent pages = shadowOf(chat).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), pages.getComponent().getClassName());
		// The pager gets one entry, the message type and the body joined by a pipe.
		assertArrayEquals(new String[] { "2|" + pictureBody }, pages.getStringArrayExtra("image_urls"));
		final ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, pages).setup().get();
		// Done once the first page shows a drawable 80 wide, the width of the uploaded picture.
		ChatLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Fragment page = pager.getSupportFragmentManager().getFragments().get(0);
				Drawable shown = ((ImageView) page.getView().findViewById(R.id.image)).getDrawable();
				return shown != null && shown.getIntrinsicWidth() == 80;
			}
		}, 5000);

		// Registering a 3000 ms source lets the shadow player prepare this address; the create
		// listener keeps the shadow of the player the chat makes.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voiceUrl), new ShadowMediaPlayer.MediaInfo(3000, 0));
		final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
				player[0] = shadow;
			}
		});
		bubble(1).performClick();
		ChatLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// STARTED means playback has begun, not just that the player was created.
				return player[0] != null && player[0].getState() == ShadowMediaPlayer.State.STARTED;
			}
		}, 5000);
		assertEquals(DataSource.toDataSource(voiceUrl), player[0].getDataSource());

		bubble(2).performClick();
		pages = shadowOf(chat).getNextStartedActivity();
		// The video opens the same pager, with its own type in front of the body.
		assertArrayEquals(new String[] { "3|" + videoBody }, pages.getStringArrayExtra("image_urls"));
	}

	@Test
	public void aPlacePickedOnTheMapReachesTheOtherSideAndTheirsOpensOnTheMap() throws Exception {
		chat.openLocation();
		Intent picker = shadowOf(chat).getNextStartedActivity();
		assertEquals(LocationDemo.class.getName(), picker.getComponent().getClassName());
		// The place arrives as a longitude and latitude pair plus an address text.
		shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent()
				.putExtra("location", new double[] { 118.78, 32.06 }).putExtra("loc_msg", "新街口,中山路1号"));
		// Only the part of the address before the comma is sent, followed by longitude and
		// latitude: 新街口,中山路1号 at 118.78, 32.06 becomes 新街口|118.78|32.06.
		assertEquals("新街口|118.78|32.06", received());

		lisi.chatToUser("10001", "李四", 4, "鼓楼|118.77|32.07");
		ChatLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return chat.messageAdapter.getCount() == 2;
			}
		}, 5000);
		// Row 0 is the place sent above, so lisi's place is row 1.
		bubble(1).performClick();
		Intent map = shadowOf(chat).getNextStartedActivity();
		assertEquals(ShowLocationActivity.class.getName(), map.getComponent().getClassName());
		// The map screen gets the whole body, name and coordinates.
		assertEquals("鼓楼|118.77|32.07", map.getStringExtra("loc_msg"));
	}

	/** The bubble of the other side's message in row position. */
	private View bubble(int position) {
		// Rows from the other side use the left text view.
		return chat.messageAdapter.getView(position, null, chat.chatList).findViewById(R.id.chat_left_text);
	}
}
