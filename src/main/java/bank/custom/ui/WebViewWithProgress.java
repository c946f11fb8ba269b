/*
 * Places a WebView under a progress indicator, either a horizontal bar or a full-size circle
 * layout, chosen once at construction. The WebChromeClient progress callback drives the indicator:
 * it is shown and updated while a page loads and hidden at 100. Link navigation is loaded in the
 * same WebView, and callers reach it through getWebView.
 */
package bank.custom.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.velnonia.workgroup.R;

public class WebViewWithProgress extends RelativeLayout {

	public static final class ProgressStyle {

		public static final int STYLE_HORIZONTAL = 0x00000001;
		public static final int STYLE_CIRCLE = 0x00000002;

		private static final int[] VALUES = new int[] { STYLE_HORIZONTAL, STYLE_CIRCLE };

		protected ProgressStyle() {
		}
	}

	private Context context;
	private WebView webView = null;
	private ProgressBar progressBar = null;
	private RelativeLayout circleProgress = null;
	// styles are stored as zero-based ordinals
	private int progressStyle = ProgressStyle.STYLE_HORIZONTAL - 1;
	/**
	 * Static fields are initialized when the class loads, before any instance field, so this
	 * starts at 8 unless defaultProgressHeight was changed before construction.
	 */
	private int progressHeight = defaultProgressHeight;
	public static int defaultProgressHeight = 8;

	public WebViewWithProgress(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	public WebViewWithProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.gp_WebViewWithProgress);
		// Attribute index 0 holds the style: the default 0 selects the horizontal bar, and any
		// other value selects the circle.
		progressStyle = a.getInt(0, ProgressStyle.STYLE_HORIZONTAL - 1);
		progressHeight = a.getDimensionPixelSize(1,
				defaultProgressHeight);
		a.recycle();

		initViews();
	}

	private void initViews() {
		webView = new WebView(context);
		// The WebView is added first, so the indicator added next is drawn above it.
		addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		if (progressStyle == ProgressStyle.STYLE_HORIZONTAL - 1) {
			progressBar = (ProgressBar) LayoutInflater.from(context).inflate(R.layout.gp_progress_horizontal, null);
			progressBar.setMax(100);
			progressBar.setProgress(0);
			addView(progressBar, LayoutParams.MATCH_PARENT, progressHeight);
		} else {
			circleProgress = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.gp_progress_circle, null);
			addView(circleProgress, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps navigation inside this WebView.
				view.loadUrl(url);
				return true;
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);

				if (newProgress == 100) {
					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}
					if (circleProgress != null) {
						circleProgress.setVisibility(View.GONE);
					}
				} else {
					// Only the view for the construction-time style exists, so this check decides
					// which one to touch.
					if (progressStyle == ProgressStyle.STYLE_HORIZONTAL - 1) {
						progressBar.setVisibility(View.VISIBLE);
						progressBar.setProgress(newProgress);
					} else {
						circleProgress.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	public WebView getWebView() {
		return webView;
	}
}
