/*
 * Adds nothing to EditText; its one constructor is the form used when inflating from XML.
 */
package bank.custom.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The chat screens' input box.
 */
public class MyEditText extends EditText {

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
