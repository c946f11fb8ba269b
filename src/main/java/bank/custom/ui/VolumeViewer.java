package bank.custom.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The volume bars of the voice-recording dialog: the louder the recorder's amplitude (0 to 32767),
 * the more of its seven bars are lit, from the bottom up.
 */
public class VolumeViewer extends View {

	private static final int BARS = 7;
	private int value;
	private Paint paint = new Paint();

	public VolumeViewer(Context context) {
		super(context);
	}

	public VolumeViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVolumeValue(int value) {
		this.value = value;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int lit = Math.min(BARS, value * BARS / 32767 + 1);
		float barHeight = getHeight() / (float) (BARS * 2);
		for (int i = 0; i < BARS; i++) {
			paint.setColor(i < lit ? Color.WHITE : Color.GRAY);
			float bottom = getHeight() - i * 2 * barHeight;
			float width = getWidth() * (i + 3) / (float) (BARS + 2);
			canvas.drawRect(0, bottom - barHeight, width, bottom, paint);
		}
	}
}
