/*
 * Shows a full-width sheet at the bottom of the screen with two capture presets, passes taps on
 * the two preset rows to a listener the caller supplies, and onClick then updates the check marks
 * and labels to match the choice. The constructor inflates the layout, wires the rows and sets up
 * the Dialog window, but never shows it; the caller shows the public dialog field. onClick acts on
 * the tapped view's id and responds only to rl_media, rl_high and rl_cancel.
 */
package cn.velnonia.webrtc;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bank.tools.DensityUtils;

import cn.velnonia.workgroup.R;

public final class CaptureSelectDialog {
	private Context context;
	private RelativeLayout mediaLayout, highLayout;
	private ImageView mediaImage, highImage;
	private TextView mediaText, highText;
	private Display display;
	public Dialog dialog;
	
	public CaptureSelectDialog(Context context, View.OnClickListener listener) {
		this.context = context;
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay();
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.gp_capture_select_layout, null);
		// A minimum width equal to the screen width makes the sheet span the whole screen instead
		// of wrapping its content.
		view.setMinimumWidth(DensityUtils.getScreenWidth(context));
		
		mediaLayout = (RelativeLayout) view.findViewById(R.id.rl_media);
		mediaLayout.setOnClickListener(listener);
		highLayout = (RelativeLayout) view.findViewById(R.id.rl_high);
		highLayout.setOnClickListener(listener);
		
		mediaImage = (ImageView) view.findViewById(R.id.iv_media);
		highImage = (ImageView) view.findViewById(R.id.iv_high);
		
		mediaText = (TextView) view.findViewById(R.id.tv_media);
		highText = (TextView) view.findViewById(R.id.tv_high);
		
		dialog = new Dialog(context, R.style.gp_ActionSheetDialogStyle);
		dialog.setContentView(view);
		Window dialogWindow = dialog.getWindow();
		// Bottom gravity with zero x and y offsets pins the sheet flush to the bottom edge.
		dialogWindow.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams p = dialogWindow.getAttributes();
		p.x = 0;
		p.y = 0;
		dialogWindow.setAttributes(p);
		
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(true);
		// Returning true for every back-key event consumes it, so back never closes the sheet,
		// while a touch outside still cancels it.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(final DialogInterface d, final int keyCode, final KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
	}
	
	/**
	 * Dismisses first, then marks the chosen preset: exactly one check image is visible and its
	 * label carries the "(已选择)" (selected) suffix. Tapping rl_high, for example, hides mediaImage,
	 * shows highImage and moves the suffix to the 1500kbps label. Any other id leaves the views
	 * unchanged.
	 */
	public final void onClick(View v) {
		dialog.dismiss();
		int viewId = v.getId();
		if (viewId == R.id.rl_media) {
			mediaImage.setVisibility(View.VISIBLE);
			highImage.setVisibility(View.INVISIBLE);
			
			mediaText.setText("标准 30fps 1000kbps (已选择)");
			highText.setText("清晰 30fps 1500kbps");
		} else if (viewId == R.id.rl_high) {
			mediaImage.setVisibility(View.INVISIBLE);
			highImage.setVisibility(View.VISIBLE);
			
			mediaText.setText("标准 30fps 1000kbps");
			highText.setText("清晰 30fps 1500kbps (已选择)");
		}else if (viewId == R.id.rl_cancel) {
			dialog.dismiss();
		}
	}
}
