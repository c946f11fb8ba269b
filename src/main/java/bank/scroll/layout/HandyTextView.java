/*
 * A TextView subclass that adds nothing beyond its layout-inflation constructor.
 */
package bank.scroll.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text of LoadingDialog.
 */
public class HandyTextView extends TextView {

	public HandyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
