package bank.tools;

import android.content.Context;
import android.view.View;

import bank.custom.ui.ListActionDialog;
import bank.custom.ui.SimpleDialog;

import cn.velnonia.workgroup.R;

/**
 * Builds the app's dialogs.
 */
public final class DialogFactory {

	/**
	 * A title and one button that carries the given text and closes the dialog.
	 */
	public static SimpleDialog createDialog(Context context, String buttonText) {
		final SimpleDialog dialog = new SimpleDialog(context);
		dialog.setContentView(R.layout.gp_simple_dialog);
		dialog.leftButton.setText(buttonText);
		dialog.setLeftClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	public static SimpleDialog createConfirmDialog(Context context, String buttonText) {
		return createDialog(context, buttonText);
	}

	/**
	 * A title and a list of the string array's rows (my groups' long-press menus).
	 */
	public static ListActionDialog createDialog(Context context, int itemsId) {
		ListActionDialog dialog = new ListActionDialog(context);
		dialog.setContentView(R.layout.gp_custom_split_dialog);
		dialog.setItems(itemsId);
		return dialog;
	}
}
