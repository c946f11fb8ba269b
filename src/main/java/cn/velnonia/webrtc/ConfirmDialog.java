/*
 * Builds a confirm dialog from a layout: a message with confirm and cancel buttons, labelled 升序
 * and 降序 in sort mode, or the confirm button alone when showCancel is false. onCreate sizes the
 * reminder line, the message and the button row from the screen width, then sets the window to 80%
 * of that width and to the sum of their heights plus about one dp. A click on either button is
 * passed to the listener, which must be set before the dialog is used.
 */
package cn.velnonia.webrtc;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velnonia.workgroup.R;

public final class ConfirmDialog extends Dialog {
	private ViewGroup.LayoutParams layoutParams;
	private Context context;
	private boolean showCancel;
	private Button ensureButton;
	private boolean sortMode;

	private TextView titleText;
	private String message;
	private TextView remindText;

	private Button cancelButton;
	private LinearLayout buttonLayout;
	private TextView lineView;
	/**
	 * Receives onConfirm or onCancel; it has package access, so it is set by code in this package
	 * rather than through the constructor.
	 */
	ConfirmListener listener;

	public ConfirmDialog(final Context context, final String message, final boolean showCancel, final boolean sortMode) {
		super(context, R.style.gp_dialog);
		this.context = context;
		this.message = message;
		this.showCancel = showCancel;
		this.sortMode = sortMode;
	}

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final View inflate = LayoutInflater.from(context).inflate(R.layout.gp_mywebrtc_member_dialog, null);
		super.setContentView(inflate);
		(titleText = (TextView) inflate.findViewById(R.id.textView1)).setText(message);
		remindText = (TextView) inflate.findViewById(R.id.tv_remind);
		(ensureButton = (Button) inflate.findViewById(R.id.bt_ensure)).setOnClickListener(new MemberDialogClickListener());
		(cancelButton = (Button) inflate.findViewById(R.id.bt_cancel)).setOnClickListener(new MemberDialogClickListener());
		lineView = (TextView) inflate.findViewById(R.id.line);
		buttonLayout = (LinearLayout) inflate.findViewById(R.id.ll);
		// 排序模式下两个按钮显示为升序/降序
		if (sortMode) {
			ensureButton.setText("升序");
			cancelButton.setText("降序");
		}
		final Window window = this.getWindow();
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		// All sizes scale with the screen width in pixels; with a width of 1080, each row is 864
		// wide and the heights are 108, 216 and 108.
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

		layoutParams = remindText.getLayoutParams();
		layoutParams.width = (int) (screenWidth * 0.8);
		layoutParams.height = (int) (screenWidth * 0.1);
		remindText.setLayoutParams(layoutParams);
		// n adds up the heights of the three rows to give the window height, 432 for a width of
		// 1080.
		int n = layoutParams.height + 0;

		layoutParams = titleText.getLayoutParams();
		layoutParams.width = (int) (screenWidth * 0.8);
		layoutParams.height = (int) (screenWidth * 0.2);
		titleText.setLayoutParams(layoutParams);
		n = n + layoutParams.height;

		layoutParams = buttonLayout.getLayoutParams();
		layoutParams.width = (int) (screenWidth * 0.8);
		layoutParams.height = (int) (screenWidth * 0.1);
		buttonLayout.setLayoutParams(layoutParams);
		n = n + layoutParams.height;
		// With no cancel button, its divider is hidden too, and the confirm button takes a
		// drawable that fits it as the only button.
		if (!showCancel) {
			lineView.setVisibility(View.GONE);
			cancelButton.setOnClickListener(null);
			cancelButton.setVisibility(View.GONE);
			ensureButton.setBackgroundResource(R.drawable.gp_webrtc_dialog_bt);
		}
		final WindowManager.LayoutParams attributes = window.getAttributes();
		int screenWidthActual = (int) (screenWidth * 0.8);
		attributes.width = screenWidthActual;
		// The extra height is one dp, rounded: with density 3, 432 + 3.5 truncates to 435.
		attributes.height = (int) (n + (1.0f * context.getResources().getDisplayMetrics().density + 0.5f));
		window.setAttributes(attributes);

	}

	public interface ConfirmListener {
		void onConfirm();

		void onCancel();
	}

	private final class MemberDialogClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			int id = v.getId();
			// Both buttons share this listener class, so the view id decides which callback runs.
			if (id == R.id.bt_ensure) {
				listener.onConfirm();
			} else if (id == R.id.bt_cancel) {
				listener.onCancel();
			}
		}

	}
}
