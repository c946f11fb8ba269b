/*
 * A Dialog using the app's input-dialog style that, once a layout is set, keeps the layout's
 * dialogText view in messageView; until then messageView is null.
 */
package bank.custom.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import cn.velnonia.workgroup.R;

/**
 * 消息弹窗类
 */
public final class MessageDialog extends Dialog {
	
	public TextView messageView;
	
	public MessageDialog(Context context) {
		super(context, R.style.gp_qZoneInputDialog);
	}
	
	@Override
	public final void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		
		messageView = (TextView) this.findViewById(R.id.dialogText);
	}
}
