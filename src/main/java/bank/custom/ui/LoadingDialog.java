/*
 * Shows a loading dialog with a flipping icon and a message fixed at construction. The flipping
 * starts in the constructor, before the dialog is shown.
 */
package bank.custom.ui;

import android.app.Dialog;
import android.content.Context;

import bank.scroll.layout.FlippingImageView;
import bank.scroll.layout.HandyTextView;

import cn.velnonia.workgroup.R;

public final class LoadingDialog extends Dialog {
	private String message;
	private FlippingImageView flipIv;
	private HandyTextView hTextView;

	public LoadingDialog(Context context, String message) {
		super(context, R.style.gp_qZoneInputDialog);
		this.message = message;
		setContentView(R.layout.gp_common_flipping_loading_diloag);
		flipIv = (FlippingImageView) findViewById(R.id.loadingdialog_fiv_icon);
		hTextView = (HandyTextView) findViewById(R.id.loadingdialog_htv_text);
		flipIv.startFlipping();
		hTextView.setText(this.message);
	}

	/**
	 * Calling dismiss on a dialog that is not showing does nothing, so callers may call it more
	 * than once.
	 */
	public void dismiss() {
		if (this.isShowing()) {
			super.dismiss();
		}
	}
}
