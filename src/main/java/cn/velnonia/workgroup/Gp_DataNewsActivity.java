/*
 * Opens a web page inside the app, using the WebView held by a WebViewWithProgress container.
 * JavaScript, zoom, wide viewport, caching and DOM storage are enabled before the page loads, and
 * the back icon closes the screen.
 */
package cn.velnonia.workgroup;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import bank.app.AppContext;
import bank.custom.ui.WebViewWithProgress;

public class Gp_DataNewsActivity extends BaseActivity implements View.OnClickListener{
	private TextView titleText;
	private ImageView backButton;	
	private WebViewWithProgress webContainer;
	private WebView webView;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_data_news);
		titleText=(TextView) findViewById(R.id.titleName);
		titleText.setText(R.string.gp_datanews);
		backButton=(ImageView) findViewById(R.id.backIcon);
		backButton.setOnClickListener(this);	
		
		webContainer = (WebViewWithProgress) findViewById(R.id.gp_data_news);
		this.webView= webContainer.getWebView();
		
		// Every setting is applied before loadUrl so that the first page load already uses them.
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(
				true);
		this.webView.getSettings().setJavaScriptEnabled(true);
		// 设置可以支持缩放
		this.webView.getSettings().setSupportZoom(true);
		// 设置出现缩放工具
		this.webView.getSettings().setBuiltInZoomControls(true);
		// 扩大比例的缩放
		this.webView.getSettings().setUseWideViewPort(true);
		// 自适应屏幕
		this.webView.getSettings().setLoadWithOverviewMode(true);
		// 启用应用缓存
		this.webView.getSettings().setAppCacheEnabled(true);
		// 启用webStorage
		this.webView.getSettings().setDomStorageEnabled(true);
		this.webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		
		// The host comes from AppContext.serverHost, given a fixed fallback, and is joined with
		// port 8080 and a fixed path.
		this.webView.loadUrl("http://" + AppContext.serverHost("203.0.113.10") + ":8080/testsjzb/index.php/home/index/index");
				
		
				
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backIcon:
			finish();
			break;

		default:
			break;
		}
		
	}
	/**
	 * Deliberately empty; this screen starts no tasks whose replies need handling.
	 */
	@Override
	public final void handleMessage2(Message msg) {
		
	}

}
