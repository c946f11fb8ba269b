package bank.tools;

import android.text.Editable;

/**
 * 过滤输入框中的表情符号 (emoji: other symbols and the surrogate pairs outside the basic plane).
 */
public final class TextFilter {

	private TextFilter() {
	}

	/**
	 * true when the text holds a character that filter removes.
	 */
	public static boolean needsFilter(Editable s) {
		return !filter(s).equals(s.toString());
	}

	/**
	 * The text without its emoji; other characters keep their order.
	 */
	public static String filter(Editable s) {
		String text = s.toString();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int type = Character.getType(c);
			if (type != Character.SURROGATE && type != Character.OTHER_SYMBOL) {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
