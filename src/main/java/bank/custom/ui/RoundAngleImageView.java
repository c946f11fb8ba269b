/*
 * Gives an image view rounded corners by drawing it into an offscreen bitmap and then erasing the
 * four corner wedges outside quarter ellipses. The horizontal and vertical corner radii are set up
 * once in initAttributes, called by each constructor, which also builds the erasing paint. draw
 * then applies the same steps to each corner and copies the result to the real canvas.
 */
package bank.custom.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 图片圆角类
 * 
 */
public class RoundAngleImageView extends ImageView {

	/**
	 * Default corner radius; initAttributes turns it into pixels.
	 */
	private int radiusX = 10;
	private int radiusY = 10;
	private Paint maskPaint;
	private Paint bitmapPaint;

	public RoundAngleImageView(Context context) {
		super(context);
		initAttributes(context, null);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs);
	}

	@SuppressLint("Recycle")
	private void initAttributes(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray array = context.obtainStyledAttributes(attrs,
					cn.velnonia.workgroup.R.styleable.gp_RoundAngleImageView);
			// Styleable indices 0 and 1 give the x and y radius. An attribute left out keeps 10 as
			// raw pixels, unscaled.
			radiusX = array.getDimensionPixelSize(0, radiusX);
			radiusY = array.getDimensionPixelSize(1, radiusY);
			array.recycle();
		} else {
			// With no attributes, the default is scaled by density: at 2.0 it becomes 20 pixels.
			float density = context.getResources().getDisplayMetrics().density;
			radiusX = (int) (radiusX * density);
			radiusY = (int) (radiusY * density);
		}

		maskPaint = new Paint();
		maskPaint.setColor(0xffffffff);
		maskPaint.setAntiAlias(true);

		// DST_OUT clears the pixels under each opaque mask shape, so the corners become
		// transparent.
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

		bitmapPaint = new Paint();
		bitmapPaint.setXfermode(null);
	}

	@Override
	public void draw(Canvas canvas) {
		// Drawing offscreen limits the erasing to this view's own pixels.
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		super.draw(c);
		Path path = new Path();
		path.moveTo(0, radiusY);
		path.lineTo(0, 0);
		path.lineTo(radiusX, 0);
		// The arc runs from its top point (radiusX, 0) back to (0, radiusY). The closed shape is
		// therefore the corner area outside the curve.
		path.arcTo(new RectF(0, 0, radiusX * 2, radiusY * 2), -90, -90);
		path.close();
		c.drawPath(path, maskPaint);
		path = new Path();
		path.moveTo(getWidth(), radiusY);
		path.lineTo(getWidth(), 0);
		path.lineTo(getWidth() - radiusX, 0);
		path.arcTo(new RectF(getWidth() - radiusX * 2, 0, getWidth(), radiusY * 2 + 0), -90, 90);
		path.close();
		c.drawPath(path, maskPaint);

		path = new Path();
		path.moveTo(0, getHeight() - radiusY);
		path.lineTo(0, getHeight());
		path.lineTo(radiusX, getHeight());
		path.arcTo(new RectF(0, getHeight() - radiusY * 2, radiusX * 2 + 0, getHeight()), 90, 90);
		path.close();
		c.drawPath(path, maskPaint);

		path = new Path();
		path.moveTo(getWidth() - radiusX, getHeight());
		path.lineTo(getWidth(), getHeight());
		path.lineTo(getWidth(), getHeight() - radiusY);
		path.arcTo(new RectF(getWidth() - radiusX * 2, getHeight() - radiusY * 2, getWidth(),
				getHeight()), 0, 90);
		path.close();
		c.drawPath(path, maskPaint);

		// The masked bitmap is copied onto the canvas without a transfer mode.
		canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
		// A new bitmap is made on every draw; it is freed at once only on a software canvas.
		if (!canvas.isHardwareAccelerated()) {
			bitmap.recycle();
		}
	}
}
