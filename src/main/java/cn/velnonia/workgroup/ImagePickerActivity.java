package cn.velnonia.workgroup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import bank.custom.adapter.ImagePickerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 选择图片: the pictures of the device's media store, one folder at a time (the bar below lists
 * the folders); a tap on a picture shows it, a tap on its mark selects it (ImagePickerAdapter: up
 * to nine, one when "from" is "head"). 完成 returns the selected paths joined by "###" as the
 * extra "path" (the chats) and the first one as the result's data (the group head).
 */
public class ImagePickerActivity extends Activity implements View.OnClickListener {

	/** "head" while a head picture is picked (one only), as the adapter reads it. */
	public static String pickType;

	/** Folder path to the names of its pictures, oldest first; folders in the order met. */
	private final LinkedHashMap<String, List<String>> folders = new LinkedHashMap<String, List<String>>();
	private GridView grid;
	private TextView folderView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_activity_image_picker);
		pickType = getIntent().getStringExtra("from");
		ImagePickerAdapter.selectedImages.clear();
		grid = (GridView) findViewById(R.id.picker_grid);
		folderView = (TextView) findViewById(R.id.picker_folder);
		findViewById(R.id.backIcon).setOnClickListener(this);
		findViewById(R.id.picker_done).setOnClickListener(this);
		folderView.setOnClickListener(this);

		// newest last: the adapter turns the list round, so the newest come first
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media.DATE_ADDED + " asc");
		String newest = null;
		if (cursor != null) {
			while (cursor.moveToNext()) {
				File file = new File(cursor.getString(0));
				String folder = file.getParent();
				if (!folders.containsKey(folder)) {
					folders.put(folder, new ArrayList<String>());
				}
				folders.get(folder).add(file.getName());
				newest = folder;
			}
			cursor.close();
		}
		if (newest != null) {
			showFolder(newest);
		} else {
			folderView.setText("没有图片");
		}
	}

	private void showFolder(String folder) {
		List<String> names = new ArrayList<String>(folders.get(folder));
		folderView.setText(new File(folder).getName() + " (" + names.size() + "张)");
		grid.setAdapter(new ImagePickerAdapter(this, names, folder));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backIcon) {
			finish();
		} else if (v.getId() == R.id.picker_folder) {
			final String[] paths = folders.keySet().toArray(new String[0]);
			String[] names = new String[paths.length];
			for (int i = 0; i < paths.length; i++) {
				names[i] = new File(paths[i]).getName() + " (" + folders.get(paths[i]).size() + "张)";
			}
			new AlertDialog.Builder(this).setTitle("选择相册").setItems(names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showFolder(paths[which]);
				}
			}).show();
		} else if (v.getId() == R.id.picker_done) {
			if (ImagePickerAdapter.selectedImages.isEmpty()) {
				Toast.makeText(this, "请选择图片", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent data = new Intent();
			data.putExtra("path", TextUtils.join("###", ImagePickerAdapter.selectedImages));
			data.setData(Uri.fromFile(new File(ImagePickerAdapter.selectedImages.get(0))));
			ImagePickerAdapter.selectedImages.clear();
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
