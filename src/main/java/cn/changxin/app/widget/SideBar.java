/*
 * Splits the view's height into one equal slot per letter and draws each letter centred in its
 * slot. Touch events map the finger's y to a slot index, kept in chosen, which both highlights the
 * letter on the next draw and decides when the listener and hint view are updated.
 */
package cn.changxin.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The letter bar beside a sorted list: shows the letters it is given, one under the other, and
 * reports the letter under the finger while it is touched, showing it in the hint TextView.
 */
public class SideBar extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	public interface OnLetterChangedListener {
		void onLetterChanged(String s);
	}

	private List<Character> letters = new ArrayList<Character>();
	private OnTouchingLetterChangedListener listener;
	private TextView hintView;
	/** The index of the touched letter, -1 while not touched. */
	private int chosen = -1;
	private final Paint paint = new Paint();

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTextView(TextView hintView) {
		this.hintView = hintView;
	}

	public void setB(List<Character> letters) {
		this.letters = letters;
	}

	public void setLetters(List<Character> letters) {
		setB(letters);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * Wraps the second listener type in an adapter, so only one listener is held and setting
	 * either kind replaces the other.
	 */
	public void setOnTouchingLetterChangedListener(final OnLetterChangedListener listener) {
		this.listener = new OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				listener.onLetterChanged(s);
			}
		};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (letters.isEmpty()) {
			return;
		}
		int width = getWidth();
		float slot = (float) getHeight() / letters.size();
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		// Text is 80% of the slot height or the width, whichever is smaller.
		paint.setTextSize(Math.min(slot * 0.8f, width * 0.8f));
		for (int i = 0; i < letters.size(); i++) {
			String letter = String.valueOf(letters.get(i));
			paint.setColor(i == chosen ? Color.rgb(0x33, 0x99, 0xFF) : Color.rgb(0x66, 0x66, 0x66));
			float x = (width - paint.measureText(letter)) / 2;
			// y is the text baseline, half of (slot + text size) below the slot top; with height
			// 260 and 26 letters, slot is 10 and size 8, so letter 2 sits at 20 + 9 = 29.
			float y = slot * i + (slot + paint.getTextSize()) / 2;
			canvas.drawText(letter, x, y, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Events are consumed even with nothing to show, so touches never reach views beneath.
		if (letters.isEmpty() || getHeight() == 0) {
			return true;
		}
		// With height 260 and 26 letters, y 55 gives 5.5, truncated to 5; y slightly above the top
		// truncates to 0, and y past the bottom gives an index the range check rejects.
		int index = (int) (event.getY() / getHeight() * letters.size());
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			chosen = -1;
			if (hintView != null) {
				hintView.setVisibility(View.INVISIBLE);
			}
		} else if (index != chosen && index >= 0 && index < letters.size()) {
			chosen = index;
			String letter = String.valueOf(letters.get(index));
			if (listener != null) {
				listener.onTouchingLetterChanged(letter);
			}
			if (hintView != null) {
				hintView.setText(letter);
				hintView.setVisibility(View.VISIBLE);
			}
		}
		invalidate();
		return true;
	}
}
