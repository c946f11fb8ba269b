/*
 * Wraps an AlertDialog.Builder behind a chain of calls. builder() must come first, since every
 * setter and show use the Builder it creates; calling it again starts a fresh dialog. Each setter
 * returns this so calls can be chained. Button clicks reach the caller's View.OnClickListener
 * through ButtonListener.
 */
package bank.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * 提示框：标题、内容和确定/取消按钮，按钮点击后对话框关闭。
 * setMsg 与 setMessage、applyDefaults 与 setNotCancelable 是同一操作的两个名字。
 */
public final class DialogBuilder {
	private final Context context;
	private AlertDialog.Builder builder;

	public DialogBuilder(Context context) {
		this.context = context;
	}

	public DialogBuilder builder() {
		builder = new AlertDialog.Builder(context);
		return this;
	}

	public DialogBuilder setTitle(String title) {
		builder.setTitle(title);
		return this;
	}

	public DialogBuilder setMessage(String message) {
		builder.setMessage(message);
		return this;
	}

	public DialogBuilder setMsg(String message) {
		return setMessage(message);
	}

	/** 返回键和点击外部都不能关闭 */
	public DialogBuilder setNotCancelable() {
		builder.setCancelable(false);
		return this;
	}

	public DialogBuilder applyDefaults() {
		return setNotCancelable();
	}

	public DialogBuilder setPositiveButton(String text, final View.OnClickListener listener) {
		builder.setPositiveButton(text, new ButtonListener(listener));
		return this;
	}

	public DialogBuilder setNegativeButton(String text, final View.OnClickListener listener) {
		builder.setNegativeButton(text, new ButtonListener(listener));
		return this;
	}

	public void show() {
		builder.show();
	}

	/** 把按钮点击交给调用者的 View.OnClickListener，参数为被点的按钮 */
	private static final class ButtonListener implements DialogInterface.OnClickListener {
		private final View.OnClickListener listener;

		ButtonListener(View.OnClickListener listener) {
			this.listener = listener;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the DialogInterface button constant, such as BUTTON_POSITIVE, and getButton
			// maps it back to the Button view; the cast holds because only AlertDialog.Builder
			// dialogs get this listener.
			listener.onClick(((AlertDialog) dialog).getButton(which));
		}
	}
}
