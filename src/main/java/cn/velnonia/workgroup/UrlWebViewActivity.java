/*
 * Shows a web page in a WebView and stacks extra WebViews on top of it for links the page opens.
 * When a loaded URL carries #uploadImgByClient, its query gives the image count, server URL and
 * size limit, and a menu offers camera or album. Each chosen image is downscaled, recompressed as
 * JPEG until it fits the limit, Base64-encoded, gzipped, Base64-encoded again and posted on a
 * worker thread. The reply arrives as message 1 and is passed to the page's uploadImgOver function
 * in the topmost WebView. The back icon unwinds child history, then child windows, then the main
 * page.
 */
package cn.velnonia.workgroup;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bank.app.AppContext;
import bank.tools.FileUtils;
import bank.tools.GzipUtils;
import bank.tools.HttpUtils;
import bank.tools.Base64Encoder;
import bank.tools.Md5;

import cn.velnonia.webrtc.ActionMenu;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Date;
import java.util.LinkedList;

public class UrlWebViewActivity extends BaseActivity implements View.OnClickListener {
	private WebView webView;
	private WebSettings webSettings;
	private ImageView backButton;
	private TextView titleView;
	private TextView rightView;
	private RelativeLayout rootLayout;
	private String url;
	private String originalUrl;
	/**
	 * Kept as parsed from the page URL and sent back with every upload.
	 */
	private String imgNum;// 上传张数
	private String serverUrl;
	private Md5 idGen;

	private int selectType = 1;
	private String photoName;
	private String storageDir = "";// 存储文件夹
	/**
	 * Upper bound in KB for the compressed JPEG; replaced by imgSize when the page gives one.
	 */
	private int maxSizeKb = 200;// 压缩后大小
	/**
	 * Milliseconds of the last child window opened, used to drop a second open within 800 ms.
	 */
	private long lastClickTime = 0;// 上次打开新窗口的时间

	/**
	 * Child windows in opening order; the last one is on top and gets the upload result. The main
	 * webView is never in it.
	 */
	private LinkedList<WebView> webViews;

	/**
	 * Picks a decode sample size from the stream length: e.g. 3 MB falls between 2.5 MB and 4 MB,
	 * so inSampleSize 4 decodes at a quarter of each side. Any failure, including a null bitmap,
	 * is caught and nothing is sent.
	 */
	private void compressAndSend(InputStream is) {
		try {
			int options = 100;
			BitmapFactory.Options bt = new BitmapFactory.Options();
			// For a FileInputStream this is the bytes left in the file.
			int count = is.available();
			if (count < 50 * 1024) {
				bt.inSampleSize = 1;
			} else if (count < 2.5 * 1024 * 1024) {
				bt.inSampleSize = 2;
			} else if (count < 4 * 1024 * 1024) {
				bt.inSampleSize = 4;
			} else if (count < 8 * 1024 * 1024) {
				bt.inSampleSize = 8;
			} else {
				bt.inSampleSize = 16;
			}
			Bitmap bitmap = null;
			BufferedInputStream bif = new BufferedInputStream(is, 0x4000);
			bitmap = BitmapFactory.decodeStream(bif, null, bt);
			// 开始压缩
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, options, bOut);
			// The loop recompresses at the current quality before lowering it: 350 KB at 100, then
			// 260 KB at 90, then 190 KB at 80 stops with a 200 KB limit. It also stops after a
			// pass at quality 0.
			while (bOut.toByteArray().length / 1024 > maxSizeKb && options >= 0) {
				bOut.reset();
				bitmap.compress(Bitmap.CompressFormat.JPEG, options, bOut);
				options -= 10;
			}
			final String encode = Base64Encoder.encode(bOut.toByteArray());
			final byte[] compressEncode = GzipUtils.gzipCompress(encode);
			// 上传图片
			final String body = "imgBase64=" + Base64Encoder.encode(compressEncode) + "&imgNum=" + imgNum;
			new Thread() {
				@Override
				public void run() {
					Message result = Message.obtain();
					result.what = 1;
					// serverUrl was cut out of a URL, so it is decoded first; the reply becomes
					// message 1 for handleMessage2.
					result.obj = HttpUtils.postForm(URLDecoder.decode(serverUrl), body);
					BaseActivity.enqueueMessage(result);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 检查存储空间 创建存储文件夹
	private void prepareStorageDir() {
		// Per-user folder workgroup/<userId>, relative to FileUtils.externalRoot.
		storageDir = "workgroup" + File.separator + AppContext.CurrentUser.getUserId();
		if (!FileUtils.externalDirExists(storageDir)) {
			FileUtils.createExternalDirs(storageDir);
		}
	}

	/**
	 * The child copies the main view's layout params and settings and is added above it in
	 * rootLayout; it uses the same client, so its own links also go through
	 * shouldOverrideUrlLoading.
	 */
	private void openNewWindow(String url) {
		final WebView childWebView = new WebView(this);
		childWebView.setLayoutParams(webView.getLayoutParams());
		// The webSettings field now points to the newest child's settings.
		webSettings = childWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setDomStorageEnabled(true);
		webSettings.setSupportMultipleWindows(true);
		childWebView.setWebViewClient(new UrlWebViewClient());
		rootLayout.addView(childWebView);
		childWebView.loadUrl(url);
		webViews.add(childWebView);
	}

	final class UrlWebViewClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = false;
			if (url != null && url.contains("http://")) {
				if (lastClickTime == 0 
						|| (new Date().getTime() - lastClickTime > 800 && !url.contains("target=self"))) {
					lastClickTime = new Date().getTime();
					openNewWindow(url);
				} else if (url.contains("target=self")) {
					view.loadUrl(url);
				}
				result = true;
			}
			return result;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Parses e.g. #uploadImgByClient?imgNum=3&serverurl=...&imgSize=150&selectPhotoType=1
			// into imgNum "3", the text between serverurl= and &imgSize=, and maxSizeKb 150. The
			// keys must appear in this order or substring throws.
			if (url != null && url.contains("#uploadImgByClient")) {
				// Only the one character after imgNum= is kept.
				imgNum = url.substring(url.indexOf("imgNum=") + 7, url.indexOf("imgNum=") + 8);
				serverUrl = url.substring(url.indexOf("serverurl=") + 10, url.indexOf("&imgSize="));
				String imgSize = url.substring(url.indexOf("imgSize=") + 8, url.indexOf("&selectPhotoType="));
				if (!imgSize.isEmpty()) {
					maxSizeKb = Integer.valueOf(imgSize);
				}
				final String finalImgNum = imgNum;
				final String finalServerUrl = serverUrl;
				// The menu cannot be dismissed by cancel or an outside tap; the camera uses
				// request 1 and the album request 0.
				new ActionMenu(UrlWebViewActivity.this).builder().disableCancel().disableCancelOnTouchOutside()
						.addItem("拍照", ActionMenu.ItemColor.Red, new ActionMenu.OnItemClickListener() {
					@Override
					public void onClick(int which) {
						if (FileUtils.isExternalStorageAvailable()) {
							Intent iCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							prepareStorageDir();
							// Kept in a field so the camera result can reopen the same file under
							// storageDir.
							photoName = "msg_p2g_" + System.currentTimeMillis() + "_"
									+ idGen.newUniqueId("tuwentuisong") + ".jpeg";
							Uri out = Uri
									.fromFile(new File(FileUtils.externalRoot + storageDir + File.separator + photoName));
							iCamera.putExtra(MediaStore.EXTRA_OUTPUT, out);
							UrlWebViewActivity.this.startActivityForResult(iCamera, 1);
						} else {
							Toast.makeText(UrlWebViewActivity.this, "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
						}
					}
				}).addItem("相册", ActionMenu.ItemColor.Red, new ActionMenu.OnItemClickListener() {
					@Override
					public void onClick(int which) {
						if (FileUtils.isExternalStorageAvailable()) {
							prepareStorageDir();
							Intent iPhoto = new Intent(UrlWebViewActivity.this, ImagePickerActivity.class);
							// The picker's reply is read as a "path" extra in onActivityResult.
							iPhoto.putExtra("from", "head");
							UrlWebViewActivity.this.startActivityForResult(iPhoto, 0);
						} else {
							Toast.makeText(UrlWebViewActivity.this, "未找到存储卡，无法找到相册！", Toast.LENGTH_SHORT)
									.show();
						}
					}
				}).show();
			}

		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			super.onScaleChanged(view, oldScale, newScale);
		}
	}

	@Override
	public final void handleMessage2(Message msg) {
		switch (msg.what) {
		case 1: {
			// Only replies beginning with "ok" reach the page. Backslashes are escaped first so
			// the later escapes are not doubled: ok'1 becomes ok\'1.
			if (msg.obj.toString().startsWith("ok")) {
				// 转义后作为 JS 字符串字面量传入
				String escaped = msg.obj.toString().replace("\\", "\\\\").replace("'", "\\'")
						.replace("\n", "\\n").replace("\r", "\\r");
				if (webViews.size() == 0){
					webView.loadUrl("javascript:uploadImgOver('" + escaped + "')");
				} else {
					webViews.getLast().loadUrl("javascript:uploadImgOver('" + escaped + "')");
				}
			}
		}
			break;
		}
	}

	@Override
	public void finish() {
		// Only child windows are destroyed here; the main webView belongs to the layout.
		for (WebView childWebView : webViews) {
			childWebView.removeAllViews();
			childWebView.destroy();
		}
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 0) {
			return;
		} else {
			switch (requestCode) {
			case 0:// 相册
				if (data != null) {
					try {
						String photopaths = data.getStringExtra("path");
						// Paths are joined by "###"; "a.jpg###b.jpg" gives two separate uploads
						// and two results.
						String[] photos = photopaths.split("###");
						for (String p : photos){
							if (p != null) {
								try {
									FileInputStream fin = new FileInputStream(p);
									compressAndSend(fin);
									fin.close();
								} catch (FileNotFoundException e1) {
									e1.printStackTrace();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case 1:// 拍照
				try {
					// The file exists only if the camera saved into the path built from storageDir
					// and photoName.
					if (FileUtils.externalFileExists(photoName, storageDir)) {
						FileInputStream fin = new FileInputStream(
								FileUtils.externalRoot + storageDir + File.separator + photoName);
						compressAndSend(fin);
						fin.close();
					} else {
						Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backIcon:
			// Back goes back in the top child's history, else closes that child; with no children
			// it goes back in the main view unless it is at originalUrl, else finishes.
			if (webViews.size() > 0) {
				WebView childWebView = webViews.getLast();
				if (childWebView.canGoBack()) {
					childWebView.goBack();
				} else {
					webViews.removeLast();
					rootLayout.removeView(childWebView);
					childWebView.removeAllViews();
					childWebView.destroy();
				}
			} else {
				if (webView.canGoBack() && !webView.getUrl().equals(originalUrl)) {
					webView.goBack();
				} else {
					finish();
				}
			}
			break;
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_url_web_view);
		rootLayout = (RelativeLayout) findViewById(R.id.rl_root);
		webView = (WebView) findViewById(R.id.webview);
		webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setDomStorageEnabled(true);
		webSettings.setSupportMultipleWindows(true);
		webView.setWebViewClient(new UrlWebViewClient());
		backButton = (ImageView) findViewById(R.id.backIcon);
		titleView = (TextView) findViewById(R.id.titleName);
		rightView = (TextView) findViewById(R.id.rightTv);
		String tT = getIntent().getStringExtra("title");
		url = getIntent().getStringExtra("webview");
		// Kept so Back finishes instead of stepping past the first page.
		originalUrl = url;
		titleView.setText(tT);
		if (url != null && !"".equals(url)) {
			webView.loadUrl(url);
		}
		backButton.setOnClickListener(this);
		idGen = new Md5();
		webViews = new LinkedList<WebView>();
	}
}
