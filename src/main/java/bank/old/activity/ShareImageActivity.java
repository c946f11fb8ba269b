/*
 * Full-screen image gallery whose image URLs and starting position come from the launching
 * Intent's "url" and "index" extras. onCreate builds the gallery with an ImageGalleryAdapter,
 * selects the start image and shows a loading indicator. With no network it shows a confirm dialog
 * and hides the loading indicator. onTouch steps through the images on horizontal swipes, wrapping
 * at both ends, while taps, item clicks, the back key and onClick all close the activity.
 * currentIndex is shared by onCreate and onTouch.
 */
package bank.old.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import bank.custom.adapter.ImageGalleryAdapter;
import bank.custom.ui.SimpleDialog;
import bank.custom.ui.TimeoutProgressDialog;
import bank.scroll.layout.GuideGallery;
import bank.tools.DialogFactory;
import bank.tools.NetworkUtil;

import cn.velnonia.workgroup.BaseActivity;
import cn.velnonia.workgroup.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ShareImageActivity extends BaseActivity implements
		View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
	public HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
	public ArrayList<String> imageUrls;
	public GuideGallery gallery;
	private ImageGalleryAdapter galleryAdapter;
	private int currentIndex = 0;
	private int lastIndex = 0;
	private int touchDownX;
	private int touchUpX;
	private SimpleDialog networkDialog;
	private TimeoutProgressDialog loadingDialog;

	@Override
	public final void handleMessage2(Message msg) {
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gp_url_connection_image);
		loadingDialog = new TimeoutProgressDialog(this);
		Intent intent = getIntent();
		// Defaults to the first image when no "index" extra is given.
		currentIndex = intent.getIntExtra("index", 0);
		// getStringArrayListExtra returns null when the Intent has no "url" extra.
		this.imageUrls = intent.getStringArrayListExtra("url");
		gallery = (GuideGallery) this.findViewById(R.id.image_wall_gallery);
		galleryAdapter = new ImageGalleryAdapter(getLayoutInflater(),
				imageUrls, ShareImageActivity.this, this);
		gallery.setAdapter(galleryAdapter);
		gallery.setSelection(currentIndex);
		gallery.setOnItemClickListener(this);
		// 当画廊为空时给定占位视图
		View emptyView = findViewById(R.layout.gp_process_bar);
		gallery.setEmptyView(emptyView);
		showProgress();
		if (!NetworkUtil.isNetworkConnected(ShareImageActivity.this)) {
			networkDialog = DialogFactory.createConfirmDialog(this, "确定");
			networkDialog.setTitle("网络未连接");
			networkDialog.setLeftClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					networkDialog.dismiss();
				}
			});
			networkDialog.show();
			// Hidden right after the dialog is shown so the loading indicator does not stay up
			// without a connection.
			hideProgress();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		finish();
	}



	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Each change of selected image shows the loading indicator again.
		showProgress();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		// Back closes the activity; returning false leaves every key event unconsumed.
		return false;
	}



	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) { // 按下
			// Stored on DOWN and compared on UP, so an UP with no DOWN before it uses the last
			// stored value.
			touchDownX = (int) event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_UP) { // 抬起
			touchUpX = (int) event.getX();
			// Example: down at 300, up at 250 gives −50, which moves to the previous image,
			// wrapping from index 0 to the last one.
			if (touchUpX - touchDownX < -10) {
				if (currentIndex != 0) {
					currentIndex = currentIndex - 1;
				} else {
					currentIndex = gallery.getCount() - 1;
				}
				gallery.setSelection(currentIndex);
			} else if (touchUpX - touchDownX > 10) {
				// A move of more than 10 px the other way goes to the next image, wrapping from
				// the last one to index 0.
				if (currentIndex != gallery.getCount() - 1) {
					currentIndex = currentIndex + 1;
				} else {
					currentIndex = 0;
				}
				gallery.setSelection(currentIndex);
			} else {
				// A move of 10 px or less in either direction counts as a tap and closes the
				// gallery.
				finish();
				return false; // 不需要执行后续点击事件
			}
		} else {
			// Events other than DOWN and UP are left unconsumed; DOWN and swipe UPs return true.
			return false;
		}
		return true;
	}
}
