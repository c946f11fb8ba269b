/*
 * Checks the chat's album. After the media store is filled, ImagePickerActivity opens on one
 * folder. Choosing the first folder from the dialog shows two pictures, and picking both and
 * pressing done returns RESULT_OK. The result carries the paths joined in pick order and the first
 * pick's file URI as its data.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.velnonia.workgroup.GetAlbumActivityTest.Pictures;

/** The chat's album: pictures picked in a folder go back to the chat as one "###"-joined path. */
@RunWith(RobolectricTestRunner.class)
public class ImagePickerActivityTest {

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	@Before
	public void fillTheMediaStore() throws Exception {
		// Pictures.fill puts files under the temporary root into the media store and records their
		// paths in Pictures.paths.
		Pictures.fill(storage.getRoot());
	}

	@Test
	public void picturesPickedInAFolderGoBackJoined() {
		ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, new Intent()).setup().get();
		// The opening folder's label shows its name and its picture count.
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
		// The first row is picked first, so the joined path reads paths[1] "###" paths[0].
		assertEquals(b + "###" + Pictures.paths.get(0), result.getStringExtra("path"));
		// The data URI is that of the first picture picked.
		assertEquals(Uri.fromFile(new File(b)), result.getData());
	}
}
