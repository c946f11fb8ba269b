package bank.net;

/**
 *缩略图过滤
 * EmojiTable: the four emoji pages of the chat screens (code "N" is drawable 0x7f0200e2 + N, "142" the
 * delete key) and the conversion of the input's HTML to the message text.
 */
public final class EmojiTable {

	/**
	 * 缩略图资源ID表
	 */
	public static String[] thumbIds1 = new String[36];
	public static String[] thumbIds2 = new String[36];
	public static String[] thumbIds3 = new String[36];
	public static String[] thumbIds4 = new String[36];
	public static final String[] page1 = thumbIds1, page2 = thumbIds2, page3 = thumbIds3, page4 = thumbIds4;
	public static final String[] PAGE_1 = thumbIds1, PAGE_2 = thumbIds2, PAGE_3 = thumbIds3, PAGE_4 = thumbIds4;

	static {

		// Slots 0..34 get zero-padded ids "001".."035"; the last slot of every table is always
		// "142".
		for (int i = 0; i < thumbIds1.length; i++) {
			if (i < 9) {
				thumbIds1[i] = "00" + (i + 1);
			} else if (i == 35) {
				thumbIds1[i] = "142";
			} else {
				thumbIds1[i] = "0" + (i + 1);
			}

		}
		for (int i = 0; i < thumbIds2.length; i++) {
			if (i == 35) {
				thumbIds2[i] = "142";
			} else {
				// Yields "036".."070".
				thumbIds2[i] = "0" + (i + 36);
			}
		}

		for (int i = 0; i < thumbIds3.length; i++) {

			if (i == 35) {
				thumbIds3[i] = "142";
			} else if (i < 29) {
				thumbIds3[i] = "0" + (i + 71);
			} else {
				thumbIds3[i] = "" + (i + 71);
			}
		}

		for (int i = 0; i < thumbIds4.length; i++) {

			if (i == 35) {
				thumbIds4[i] = "142";
			} else {
				// Yields "106".."140".
				thumbIds4[i] = "" + (i + 106);
			}
		}
	}

	public static String filterHtml(String str) {

		str = str.replaceAll("<(?!br|img)[^>]+>", "");

		// Keeps img tags but switches their quotes to single quotes; any other "\">" in the text
		// also becomes "'>".
		str = str.replaceAll("<img src=\"", "<img src='").replaceAll("\">","'>");

		return decodeEntities(str);
	}

	/**
	 * Same as filterHtml, but trims surrounding whitespace after the tags are removed. The chat
	 * screens send what this returns.
	 */
	public static String convertHtml(String str) {
		return filterHtmlTrimmed(str);
	}

	public static String toMessageText(String str) {
		return filterHtmlTrimmed(str);
	}

	public static String toEmojiCode(String str) {
		return filterHtmlTrimmed(str);
	}

	public static String convert(String str) {
		return filterHtmlTrimmed(str);
	}

	public static String fromHtml(String str) {
		return filterHtmlTrimmed(str);
	}

	/**
	 * Same as filterHtml, but trims surrounding whitespace after the tags are removed.
	 */
	public static String filterHtmlTrimmed(String str) {

		//去除标签并去掉首尾空白
		str = str.replaceAll("<(?!br|img)[^>]+>","").trim();


		//图片标签改用单引号
		str = str.replaceAll("<img src=\"", "<img src='").replaceAll("\">","'>");

		return decodeEntities(str);
	}


	/**
	 * 解码字符实体
	 * @param s
	 * @return
	 */
	private static String decodeEntities(String s) {

		String str = "";
		String[] strs = s.split(";", -1);
		String s1 = "";
		String s2 = "";

		for (int i = 0; i < strs.length; i++) {

			s2 = strs[i];
			int inde = s2.lastIndexOf('&');
			s1 = (i < strs.length - 1 && inde >= 0) ? decodeEntity(s2.substring(inde + 1)) : null;
			if (s1 != null) {

				str += s2.substring(0, inde) + s1;
			} else {

				str += s2;
				if (i < strs.length - 1) {
					str += ";";
				}
			}
		}
		return str;
	}

	/**
	 * The character of a named or decimal entity, given without its "&" and ";" ("amp", "#66");
	 * null for any other text. EmojiNames decodes with it too.
	 */
	static String decodeEntity(String name) {
		if (name.equals("nbsp")) return " ";
		if (name.equals("amp")) return "&";
		if (name.equals("lt")) return "<";
		if (name.equals("gt")) return ">";
		if (name.equals("quot")) return "\"";
		if (name.equals("apos")) return "'";
		// The char cast keeps only the low 16 bits.
		if (name.matches("#\\d+")) return String.valueOf((char) Integer.parseInt(name.substring(1)));
		return null;
	}
}
