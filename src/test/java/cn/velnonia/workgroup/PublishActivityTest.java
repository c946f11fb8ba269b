/*
 * Covers the share editor on three paths: picking an emoji from the panel, publishing with a
 * camera photo, and publishing with a picture chosen from the album screen. Each test mounts
 * external storage and starts the stub servers. The two publishing tests also log in through the
 * network service, which is destroyed afterwards. On both publishing paths, every picture the
 * share names must have been uploaded byte for byte, which is checked by fetching each one from
 * the server's chatPic path.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import bank.custom.ui.BusinessView;
import bank.service.NetService;
import bank.tools.FileUtils;
import server.StubServer;

/** 张三 writes a share: an emoji goes into its text; with a photo, or a picture from the album, it is published, its pictures served under the names it records. */
@RunWith(RobolectricTestRunner.class)
public class PublishActivityTest {
	private StubServer server;
	/**
	 * Only the publishing tests set this; stop checks it for null because the emoji test never
	 * logs in.
	 */
	private ServiceController<NetService> service;
	private PublishActivity screen;
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	@Before
	public void start() throws Exception {
		// The screen writes pictures to external storage, so storage is marked mounted before any
		// screen opens.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = GroupScreens.startServer();
	}

	@After
	public void stop() {
		if (service != null) {
			service.destroy();
		}
		server.stop();
	}

	@Test
	public void anEmojiPickedGoesIntoTheText() throws Exception {
		screen = Robolectric.buildActivity(PublishActivity.class).setup().get();
		screen.findViewById(R.id.pop_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		BusinessView pages = (BusinessView) screen.findViewById(R.id.businessView);
		// The emoji panel is paged, and three pages are expected.
		assertEquals(3, pages.getAdapter().getCount());
		GridView first = (GridView) pages.getChildAt(0).findViewById(R.id.gridView1);
		// Clicking position 0 of the first page inserts the first emoji; a null view and id 0 are
		// enough for performItemClick to call the listener with that position.
		first.performItemClick(null, 0, 0);
		EditText text = (EditText) screen.findViewById(R.id.et_message);
		ImageSpan[] emoji = text.getText().getSpans(0, text.length(), ImageSpan.class);
		assertEquals(1, emoji.length);
		// The span's source is the bracketed code that stands in the text, while its drawable
		// shows the picture.
		assertEquals("[1F600]", emoji[0].getSource());
		assertNotNull(emoji[0].getDrawable());
	}

	@Test
	public void aShareWithAPhotoIsPublished() throws Exception {
		service = GroupScreens.login("zhangsan", "zs123456");
		screen = Robolectric.buildActivity(PublishActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.et_message)).setText("今天的项目进展");
		screen.findViewById(R.id.camare_btn).performClick();
		// The camera is never run: the test reads the output uri the screen asked for and writes a
		// 120x160 JPEG there itself before returning RESULT_OK.
		Intent camera = shadowOf(screen).getNextStartedActivity();
		File photo = new File(((Uri) camera.getParcelableExtra("output")).getPath());
		// The parent folders may not exist yet in the test's storage, so they are made before
		// writing.
		photo.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The data intent is null because the photo is found through the output path the screen
		// chose.
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);

		screen.findViewById(R.id.rightTv).performClick();
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// The photo file itself must survive publishing.
		assertTrue(new File(photo.getPath()).exists());
		// the share names its thumbnail and its compressed picture, each uploaded (before the share is sent) under its name
		File[] named = new File(FileUtils.externalRoot + "workgroup" + File.separator + "images").listFiles();
		// The images folder must hold nothing else, so a leftover or duplicated file would fail
		// this count.
		assertEquals(2, named.length);
		for (File picture : named) {
			assertArrayEquals(Files.readAllBytes(picture.toPath()),
					AddNoticePicActivityTest.bytes("http://127.0.0.1:8080/chatPic/" + picture.getName()));
		}
	}

	@Test
	public void aShareWithAnAlbumPictureIsPublished() throws Exception {
		// Fills the temporary folder with pictures for the album screen to list.
		GetAlbumActivityTest.Pictures.fill(storage.getRoot());
		service = GroupScreens.login("zhangsan", "zs123456");
		screen = Robolectric.buildActivity(PublishActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.et_message)).setText("相册里的照片");
		screen.findViewById(R.id.alum_btn).performClick();
		Intent albumIntent = shadowOf(screen).getNextStartedActivity();
		assertEquals(GetAlbumActivity.class.getName(), albumIntent.getComponent().getClassName());
		// The album screen is built from the intent the share screen started, so it gets the same
		// extras.
		GetAlbumActivity album = Robolectric.buildActivity(GetAlbumActivity.class, albumIntent).setup().get();
		final ListView albums = (ListView) album.findViewById(R.id.list_view);
		// The album list's adapter is set only once the folder scan is done, and clicking before
		// that would find no rows.
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return albums.getAdapter() != null;
			}
		});
		shadowOf(albums).performItemClick(0);
		((GridView) album.findViewById(R.id.grid_view)).performItemClick(null, 1, 1);
		album.findViewById(R.id.rightTv).performClick();
		// The album's result is handed back by hand, as the system would do when the album screen
		// finishes.
		shadowOf(screen).receiveResult(albumIntent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());

		screen.findViewById(R.id.rightTv).performClick();
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// the share (the server's first content) names the picture's thumbnail and compressed copy, each uploaded under its name
		String share = AddNoticePicActivityTest.fetch("http://127.0.0.1:8080/sjzb/index.php/home/index/detail?id=60001");
		assertTrue(share, share.contains("<p>相册里的照片</p>"));
		// Captures the file name after the last slash of each img src; for example
		// ".../chatPic/abc.jpg" gives "abc.jpg", which must name a file in the local images
		// folder.
		Matcher names = Pattern.compile("<img src=\"[^\"]*/([^\"/]+)\"").matcher(share);
		int count = 0;
		for (; names.find(); count++) {
			File picture = new File(FileUtils.externalRoot + "workgroup" + File.separator + "images", names.group(1));
			assertArrayEquals(Files.readAllBytes(picture.toPath()),
					AddNoticePicActivityTest.bytes("http://127.0.0.1:8080/chatPic/" + picture.getName()));
		}
		// count is incremented only after the loop body's assertion passes, so 2 means two names
		// were found and each matched its upload.
		assertEquals(2, count);
	}
}
