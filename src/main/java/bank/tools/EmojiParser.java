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
			Drawable drawable;
			try {
				int code = Integer.parseInt(matcher.group().replaceAll("[^0-9]", ""));
				drawable = context.getResources().getDrawable(2130837730 + code);
			} catch (NumberFormatException e) {
				continue;
			} catch (Resources.NotFoundException e) {
				continue;
			}
			drawable.setBounds(0, 0, size, size);
			spannable.setSpan(new ImageSpan(drawable), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}
}
