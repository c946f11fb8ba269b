/*
 * Builds a dialog anchored to the bottom of the screen with three resolution rows (low, medium,
 * high), all reporting to one caller-supplied click listener. Callers reach the dialog through the
 * public field. onClick closes the dialog, then moves the selection icon and the "(已选择)" suffix to
 * the tapped row and leaves the other two plain.
 */
package cn.velnonia.webrtc;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bank.tools.DensityUtils;

import cn.velnonia.workgroup.R;

public final class ResolutionSelectDialog {
	private Context context;
	public Dialog dialog;
	private Display display;
	private ImageView lowIcon;
	private ImageView mediaIcon;
	private ImageView highIcon;
	private RelativeLayout highLayout;
	private RelativeLayout lowLayout;
	private TextView lowText;
	private TextView mediaText;
	private RelativeLayout mediaLayout;
	private TextView highText;

	public ResolutionSelectDialog(final Context context, final View.OnClickListener onClickListener) {
		this.context = context;
		display = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
		final View inflate = View.inflate(context,R.layout.gp_capture_select_layout,null);

		// Stretches the content to the full screen width so the sheet spans the bottom edge.
		inflate.setMinimumWidth(DensityUtils.getScreenWidth(context));

		lowLayout = (RelativeLayout) inflate.findViewById(R.id.rl_low);
		// The same listener serves all three rows; onClick tells them apart by view id.
		lowLayout.setOnClickListener(onClickListener);
		mediaLayout = (RelativeLayout) inflate.findViewById(R.id.rl_media);
		mediaLayout.setOnClickListener(onClickListener);
		highLayout = (RelativeLayout) inflate.findViewById(R.id.rl_high);
		highLayout.setOnClickListener(onClickListener);

		lowIcon = (ImageView) inflate.findViewById(R.id.iv_low);
		mediaIcon = (ImageView) inflate.findViewById(R.id.iv_media);
		highIcon = (ImageView) inflate.findViewById(R.id.iv_high);

		lowText = (TextView) inflate.findViewById(R.id.tv_low);
		mediaText = (TextView) inflate.findViewById(R.id.tv_media);
		highText = (TextView) inflate.findViewById(R.id.tv_high);

		dialog = new Dialog(context, R.style.gp_ActionSheetDialogStyle);
		dialog.setContentView(inflate);
		final Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		final WindowManager.LayoutParams attributes = window.getAttributes();
		attributes.x = 0;
		attributes.y = 0;
		window.setAttributes(attributes);
		// Back cannot cancel the dialog, but a touch outside still cancels it.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(final DialogInterface d, final int keyCode, final KeyEvent event) {
				// Returning true consumes the back key before the dialog sees it, so back neither
				// cancels nor dismisses.
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
	}

	public final void onClick(final View v) {
		// Dismissing first means any id, including cancel or an unknown one, closes the dialog;
		// the id checks below only update the marks.
		dialog.dismiss();
		int m = v.getId();
		// Each branch leaves exactly one icon VISIBLE and one text with the suffix. For example,
		// tapping rl_media shows mediaIcon and hides the other two.
		if (m == R.id.rl_low) {
			lowIcon.setVisibility(View.VISIBLE);
			mediaIcon.setVisibility(View.INVISIBLE);
			highIcon.setVisibility(View.INVISIBLE);

			lowText.setText("流畅 30fps 512kbps (已选择)");
			mediaText.setText("标准 30fps 1000kbps");
			highText.setText("清晰 30fps 1500kbps");
		} else if (m == R.id.rl_media) {
			lowIcon.setVisibility(View.INVISIBLE);
			mediaIcon.setVisibility(View.VISIBLE);
			highIcon.setVisibility(View.INVISIBLE);

			lowText.setText("流畅 30fps 512kbps");
			mediaText.setText("标准 30fps 1000kbps (已选择)");
			highText.setText("清晰 30fps 1500kbps");
		} else if (m == R.id.rl_high) {
			lowIcon.setVisibility(View.INVISIBLE);
			mediaIcon.setVisibility(View.INVISIBLE);
			highIcon.setVisibility(View.VISIBLE);

			lowText.setText("流畅 30fps 512kbps");
			mediaText.setText("标准 30fps 1000kbps");
			highText.setText("清晰 30fps 1500kbps (已选择)");

		} else if (m == R.id.rl_cancel) {
			dialog.dismiss();
		}
	}
}
