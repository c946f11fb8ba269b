/*
 * Puts plain text on the system clipboard as its primary clip, with no label; copyText is another
 * name for copy.
 */
package bank.tools;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * 复制文字到剪贴板
 */
public final class ClipboardUtil {

	private ClipboardUtil() {
	}

	public static void copy(String text, Context context) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
	}

	public static void copyText(String text, Context context) {
		copy(text, context);
	}
}
