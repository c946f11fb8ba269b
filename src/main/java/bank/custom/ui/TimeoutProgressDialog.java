/*
 * Shows a progress dialog only while the network is connected; otherwise it shows just a toast.
 * Each show schedules a check ten seconds later. If the dialog has not been dismissed and the
 * activity is neither finishing nor destroyed, the check dismisses it and shows a timeout toast.
 * The dismissed flag links dismiss to that delayed check.
 */
package bank.custom.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import bank.tools.NetworkUtil;

import cn.velnonia.workgroup.R;

public final class TimeoutProgressDialog extends ProgressDialog {

	private Context context;
	private boolean dismissed = false;

	public TimeoutProgressDialog(Context context) {
		super(context);
		this.context = context;
	}

	public TimeoutProgressDialog(Context context, byte bytes) {
		super(context, R.style.gp_ShareDialog);
		this.context = context;
	}

	public void dismiss() {
		super.dismiss();
		this.dismissed = true;
	}

	public void show() {

		boolean networkOk = NetworkUtil.isNetworkConnected(context);
		if (!networkOk) {
			Toast.makeText(context, "网络连接不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
		} else {
			super.show();
			dismissed = false;
			// The context must be an Activity for the check to work; an exception from the cast or
			// the calls is caught and printed.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						// isDestroyed needs API level 17, so older devices check only isFinishing.
						if (Build.VERSION.SDK_INT >= 17) {
							if (context != null && !((Activity) context).isFinishing()
									&& !((Activity) context).isDestroyed() && !dismissed) {
								dismiss();
								Toast.makeText(context, "连接超时，请稍后再试!", Toast.LENGTH_SHORT).show();

							}
						}
						else{
							 if(context != null && !((Activity)context).isFinishing() && !dismissed) {
								 dismiss();
									Toast.makeText(context, "连接超时，请稍后再试!", Toast.LENGTH_SHORT).show();
							 }
						 }
							
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 10000);
		}
	}
}
