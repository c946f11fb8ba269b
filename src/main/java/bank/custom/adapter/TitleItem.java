package bank.custom.adapter;

import android.graphics.drawable.Drawable;

/**
 * One entry of the title bar's "more" menu: its text and an optional icon.
 */
public final class TitleItem {

	public CharSequence text;
	public Drawable icon;

	public TitleItem(String text) {
		this.text = text;
	}
}
