/*
 * Wraps a dialog whose title, preview text and left button are looked up again each time a layout
 * resource is set, and exposes them as public fields.
 */
package bank.custom.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.velnonia.workgroup.R;

public final class SimpleDialog extends Dialog {

	public TextView titleView;
	public TextView previewView;
	public TextView leftButton;

	public SimpleDialog(Context context) {
		super(context, R.style.gp_qZoneInputDialog);
	}

	/**
	 * Both setters use fields that are assigned only in setContentView(int), so that call must
	 * come first or the fields are still null.
	 */
	public void setLeftClickListener(View.OnClickListener clickListener) {
		this.leftButton.setOnClickListener(clickListener);
	}

	public void setTitle(String title) {
		this.titleView.setText(title);
	}

	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		titleView = (TextView) findViewById(R.id.V_dialogTitle);
		previewView = (TextView) findViewById(R.id.previewImage);
		leftButton = (TextView) findViewById(R.id.dialogLeftBtn);
	}
}
