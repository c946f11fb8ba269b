package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The chat's album: pictures picked in a folder go back to the chat as one "###"-joined path. */
@RunWith(RobolectricTestRunner.class)
public class ImagePickerActivityTest {

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	private String picture(String folder, String name) throws Exception {
		File dir = new File(storage.getRoot(), folder);
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file.getPath();
	}

	/** The device's media store: the pictures' paths (column _data), oldest first. */
	public static final class Pictures extends ContentProvider {
		static final List<String> paths = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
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

	@Before
	public void fillTheMediaStore() throws Exception {
		Pictures.paths.clear();
		Pictures.paths.add(picture("Camera", "a.jpg"));
		Pictures.paths.add(picture("Camera", "b.jpg"));
		Pictures.paths.add(picture("Screenshots", "c.jpg"));
		Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
	}

	@Test
	public void picturesPickedInAFolderGoBackJoined() {
		ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, new Intent()).setup().get();
		assertEquals("Screenshots (1张)", ((TextView) picker.findViewById(R.id.picker_folder)).getText().toString());

		picker.findViewById(R.id.picker_folder).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		GridView grid = (GridView) picker.findViewById(R.id.picker_grid);
		assertEquals(2, grid.getAdapter().getCount());
		// newest first
		View first = grid.getAdapter().getView(0, null, grid);
		View second = grid.getAdapter().getView(1, null, grid);
		first.findViewById(R.id.id_item_select).performClick();
		second.findViewById(R.id.id_item_select).performClick();
		picker.findViewById(R.id.picker_done).performClick();

		String b = Pictures.paths.get(1);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(b + "###" + Pictures.paths.get(0), result.getStringExtra("path"));
		assertEquals(Uri.fromFile(new File(b)), result.getData());
	}
}
