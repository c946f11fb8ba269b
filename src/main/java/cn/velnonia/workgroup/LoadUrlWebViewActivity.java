/*
 * Displays a shared web page in a WebView with JavaScript enabled. The "webview" extra is loaded
 * only if its scheme is http or https; otherwise the page stays blank. The back icon closes the
 * screen, and the message hook does nothing.
 */
package cn.velnonia.workgroup;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 应用分享
 * 
 * 
 */
@SuppressLint("SetJavaScriptEnabled")
public class LoadUrlWebViewActivity extends BaseActivity {
	// 顶部icon 返回 标题
	private ImageView backButton;
	private TextView titleView;

	// 分享的URL
	private String url;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_activity_load_url_web_view);

		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);

		backButton = (ImageView) findViewById(R.id.backIcon);
		titleView = (TextView) findViewById(R.id.titleName);

		url = getIntent().getStringExtra("webview");
		titleView.setText("分享");

		if (url != null && !"".equals(url) && isWebUrl(url)) {
			webView.loadUrl(url);
		}

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LoadUrlWebViewActivity.this.finish();
			}
		});

	}

	private static boolean isWebUrl(String value) {
		String scheme = Uri.parse(value).getScheme();
		return "http".equalsIgnoreCase(scheme)
				|| "https".equalsIgnoreCase(scheme);
	}

	/**
	 * Overrides BaseActivity's message hook with no action, since this screen handles no messages.
	 */
	@Override
	public void handleMessage2(Message msg) {
	}
}
