package bank.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the emoji codes of a message text as pictures: each match of the pattern (such as
 * "<img src='005'>") becomes drawable 2130837730 + the number in it, drawn at the text's height;
 * a number with no such drawable stays as text.
 */
public final class EmojiParser {

	private static EmojiParser instance;

	public static synchronized EmojiParser getInstance() {
		if (instance == null) {
			instance = new EmojiParser();
		}
		return instance;
	}

	public SpannableString getExpressionString(Context context, String text, String pattern, TextView textView) {
		SpannableString spannable = new SpannableString(text);
		int size = (int) textView.getTextSize();
		Matcher matcher = Pattern.compile(pattern).matcher(text);
		while (matcher.find()) {
			Drawable drawable = drawable(context.getResources(), matcher.group().replaceAll("[^0-9]", ""));
			if (drawable == null) {
				continue;
			}
			drawable.setBounds(0, 0, size, size);
			spannable.setSpan(new ImageSpan(drawable), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}

	/**
	 * The emoji drawable of code N ("<img src='N'>"), 2130837730 + N; null when the code is no
	 * number or names no drawable.
	 */
	public static Drawable drawable(Resources resources, String code) {
		try {
			return resources.getDrawable(2130837730 + Integer.parseInt(code));
		} catch (NumberFormatException e) {
			return null;
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}
}
