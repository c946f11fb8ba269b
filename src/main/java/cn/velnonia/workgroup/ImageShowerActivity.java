/*
 * Shows one image in a zoomable view that closes the screen when tapped. An http or https address
 * is loaded asynchronously through the shared ImageLoader, and the progress bar is hidden once
 * loading completes. Any other value is treated as a local file path: it is decoded at once with a
 * downsampling factor chosen from the stream's reported size, or a default drawable is shown if
 * the file does not exist.
 */
package cn.velnonia.workgroup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import bank.custom.ui.TouchImageView;
import bank.tools.FileUtils;
import bank.tools.ImageOptions;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片的显示跟缩放
 * 
 */
public class ImageShowerActivity extends Activity implements View.OnClickListener {
	private TouchImageView imageView;
	private ProgressBar loadingBar;

	/**
	 * Set from the "imgName" extra; its prefix decides between network and local loading, so the
	 * extra must be present before the startsWith checks run.
	 */
	private String imageName;
	private Context appContext;

	/**
	 * 采用缩放对图片进行加载
	 */
	private static Bitmap decodeSampled(InputStream stream) {
		// Stays null when decoding throws or runs out of memory, because both are caught and only
		// logged; callers must accept a null bitmap.
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The factor comes from the byte count that available() reports. Example: 3 * 1024 *
			// 1024 = 3145728 is not below 2621440 but is below 4194304, so inSampleSize is 4 and
			// each side is decoded at a quarter.
			int size = stream.available();

			if (size < 50 * 1024) {// 0-50K
				options.inSampleSize = 1;
			} else if (size < 2.5 * 1024 * 1024) {// 50K-2.5MB
				options.inSampleSize = 2;
			} else if (size < 4 * 1024 * 1024) {// 2.5MB-4MB
				options.inSampleSize = 4;
			} else if (size < 8 * 1024 * 1024) {// 4MB-8MB
				options.inSampleSize = 8;
			} else { // 8MB-
				options.inSampleSize = 16;
			}

			// 进行缓冲
			stream = new BufferedInputStream(stream, 16 * 1024);
			// The buffered wrapper is not closed here; the caller closes the underlying
			// FileInputStream.
			bitmap = BitmapFactory.decodeStream(stream, null, options);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	@Override
	public void onClick(View v) {
		// Any click on the image ends the activity.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_activity_imageshower);

		appContext = getApplicationContext();

		imageName = getIntent().getStringExtra("imgName"); // 获取图片地址
		imageView = (TouchImageView) findViewById(R.id.id_imgshower);
		loadingBar = (ProgressBar) findViewById(R.id.gp_imgLoading);
		imageView.setOnClickListener(this);

		// 图片地址是网络地址时
		if (imageName.startsWith("http://") || imageName.startsWith("https://")) {
			// Only onLoadingComplete hides the progress bar; the started, failed and cancelled
			// callbacks do nothing.
			ImageLoader.getInstance().displayImage(imageName, imageView,
					ImageOptions.displayOptions, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String s, View view) {
					
				}

				@Override
				public void onLoadingFailed(String s, View view, FailReason failReason) {

				}

				@Override
				public void onLoadingComplete(String s, View view, Bitmap bitmap) {
					loadingBar.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingCancelled(String s, View view) {

				}
			});
		} else {// 图片是本地地址时的解码显示
			// Local decoding runs synchronously on the UI thread, so the bar is hidden before it
			// starts.
			loadingBar.setVisibility(View.GONE);
			if (FileUtils.fileExists(imageName)) {
				Bitmap result = null;
				FileInputStream in = null;
				try {
					in = new FileInputStream(imageName);
					result = decodeSampled(in);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// A failed decode passes null here and leaves the view without an image.
				imageView.setImageBitmap(result);
			} else {
				imageView.setBackgroundResource(R.drawable.gp_img_default);
			}
		}

	}
}
