/*
 * Registers a ContentProvider under MediaStore's authority that lists three JPEGs written into a
 * temporary folder: two under Camera and one under Screenshots. It also makes AsyncTasks run
 * inline on the thread that starts them. Each test builds GetAlbumActivity with a dataSourceList
 * and a totalSize of 9, then idles the main looper so the album list is filled. The tests then
 * open an album and check the grid, the title, the confirm label and the returned pictures, or
 * check that back leads from a picture grid to the album list after a stop and restart.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import bank.data.model.GridImageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The albums list the device's pictures by folder, and the pictures picked in one go back to the caller. */
@RunWith(RobolectricTestRunner.class)
public class GetAlbumActivityTest {

	/** The device's media store: the pictures' paths (column _data), oldest first. */
	public static final class Pictures extends ContentProvider {
		/**
		 * Static, so it is shared by the tests; fill clears it first, so each test sees exactly
		 * three paths, which query returns and the first test compares against.
		 */
		static final List<String> paths = new ArrayList<String>();

		/** Two pictures in Camera and one in Screenshots under root, and the store listing them. */
		static void fill(File root) throws Exception {
			paths.clear();
			paths.add(picture(root, "Camera", "a.jpg"));
			paths.add(picture(root, "Camera", "b.jpg"));
			paths.add(picture(root, "Screenshots", "c.jpg"));
			// Registration comes after the files are written, so any query reaching this provider
			// lists pictures that exist on disk.
			Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
		}

		private static String picture(File root, String folder, String name) throws Exception {
			File dir = new File(root, folder);
			dir.mkdirs();
			File file = new File(dir, name);
			FileOutputStream out = new FileOutputStream(file);
			// An 8x8 bitmap compressed at JPEG quality 90 makes each file a decodable picture
			// rather than an empty file.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return file.getPath();
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Ignores the uri, projection, selection and sort order: every query gets one DATA
			// column holding all paths in list order, a.jpg first.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns.DATA });
			for (String path : paths) {
				cursor.addRow(new Object[] { path });
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	@Before
	public void fillTheMediaStore() throws Exception {
		Pictures.fill(storage.getRoot());
		// The albums are read where the task is started, so they are in when the main looper idles.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
	}

	@Test
	public void aPictureChosenInAnAlbumGoesBackAsTheFirstPage() {
		// The caller's current list holds only a tile with imagePath "gp_addimg", and it does not
		// come back in the result, which has size 1.
		ArrayList<GridImageItem> current = new ArrayList<GridImageItem>();
		GridImageItem addTile = new GridImageItem();
		addTile.imagePath = "gp_addimg";
		current.add(addTile);
		GetAlbumActivity screen = Robolectric.buildActivity(GetAlbumActivity.class,
				new Intent().putExtra("dataSourceList", current).putExtra("totalSize", 9)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		ListView albums = (ListView) screen.findViewById(R.id.list_view);
		// The three paths fall under two parent folders, so there are two albums.
		assertEquals(2, albums.getAdapter().getCount());
		// Position 0 is Camera, as the title check confirms, and it holds a.jpg and b.jpg.
		shadowOf(albums).performItemClick(0);
		GridView pictures = (GridView) screen.findViewById(R.id.grid_view);
		assertEquals(2, pictures.getAdapter().getCount());
		assertEquals("Camera", ((TextView) screen.findViewById(R.id.titleName)).getText().toString());

		// Position 1 in Camera is b.jpg, which is paths.get(1) in the check below.
		pictures.performItemClick(null, 1, 1);
		// One picture chosen out of the totalSize of 9.
		assertEquals("确定(1/9)", ((TextView) screen.findViewById(R.id.rightTv)).getText().toString());
		screen.findViewById(R.id.rightTv).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		@SuppressWarnings("unchecked")
		ArrayList<GridImageItem> chosen = (ArrayList<GridImageItem>) shadowOf(screen).getResultIntent()
				.getSerializableExtra("dataList");
		assertEquals(1, chosen.size());
		assertEquals(Pictures.paths.get(1), chosen.get(0).imagePath);
		// The single chosen picture is labelled as page 1.
		assertEquals("第1页", chosen.get(0).label);
	}

	@Test
	public void afterLeavingAndComingBackAnAlbumOpensAndBackReturnsToTheAlbums() {
		ActivityController<GetAlbumActivity> controller = Robolectric.buildActivity(GetAlbumActivity.class,
				new Intent().putExtra("dataSourceList", new ArrayList<GridImageItem>()).putExtra("totalSize", 9)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// A full pause, stop, restart, start and resume cycle before use; the album list must
		// still open its albums afterwards.
		controller.pause().stop().restart().start().resume();
		GetAlbumActivity screen = controller.get();

		// Position 1 is Screenshots, which holds only c.jpg.
		shadowOf((ListView) screen.findViewById(R.id.list_view)).performItemClick(1);
		TextView title = (TextView) screen.findViewById(R.id.titleName);
		assertEquals("Screenshots", title.getText().toString());
		assertEquals(1, ((GridView) screen.findViewById(R.id.grid_view)).getAdapter().getCount());

		// Back is sent as a down and up pair while the grid shows, and it returns the title to 相册
		// instead of finishing the activity.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("相册", title.getText().toString());
		assertFalse(screen.isFinishing());
	}
}
