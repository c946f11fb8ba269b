/*
 * Shows or hides the soft keyboard for a given view through the system InputMethodManager;
 * showKeyboard and hideKeyboard only forward to the soft-input methods.
 */
package bank.tools;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 显示与隐藏软键盘
 */
public final class InputMethodUtils {

	private InputMethodUtils() {
	}

	public static void showSoftInput(View view, Context context) {
		// Focus is requested first so the input method attaches to this view; SHOW_IMPLICIT asks
		// for the keyboard without forcing it.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hideSoftInput(View view, Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hiding goes by the view's window token, so the view must already be attached to a
		// window.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showKeyboard(View view, Context context) {
		showSoftInput(view, context);
	}

	public static void hideKeyboard(View view, Context context) {
		hideSoftInput(view, context);
	}
}
