/*
 * ImageView that overlays processing progress on its image. The top part, whose height shrinks as
 * progress grows, is shaded translucent black. While progress is at most 99, a white percentage
 * label is drawn centered. setProgress stores the value and schedules a redraw.
 */
package bank.custom.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import bank.tools.DensityUtils;

public class ProcessImageView extends ImageView {
	int offsetX = 0;
	int offsetY = 0;
	Context context = null;
	int progress = 0;
	private Paint paint;

	public ProcessImageView(Context context) {
		super(context);
		this.context = context;
		paint = new Paint();
	}

	public ProcessImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ProcessImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		paint = new Paint();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setAntiAlias(true); // 设置画笔为抗锯齿
		paint.setStyle(Paint.Style.FILL); // 设置画笔样式为填充
		paint.setColor(Color.parseColor("#70000000")); // 半透明黑色
		// Shaded height is height - height * progress / 100 in integer math. With height 200 and
		// progress 30 it covers rows 0..140.
		canvas.drawRect(0, 0, this.getWidth(), this.getHeight() - this.getHeight() * progress / 100, paint);

		// A fully transparent fill, so the lower, finished part shows the image unchanged.
		paint.setColor(Color.parseColor("#00000000")); // 正常显示色
		canvas.drawRect(0, this.getHeight() - this.getHeight() * progress / 100,
				this.getWidth(), this.getHeight(), paint);

		// From 100 up the label is skipped and only the image remains.
		if (progress <= 99) {
			// 处理进度显示
			paint.setTextSize(15 * DensityUtils.getDisplayMetrics(context).density); // 设置字体大小
			paint.setColor(Color.parseColor("#FFFFFF"));// 白色字体
			paint.setStrokeWidth(2); // 设置边框宽度
			Rect bounds = new Rect(); // 设置显示字体的范围
			paint.setTextAlign(Paint.Align.LEFT);// 左对齐
			paint.getTextBounds(progress + "%", 0, (progress + "%").length(),
					bounds);
			Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();

			// 计算文字高度
			int fontTotalHeight = fontMetrics.bottom - fontMetrics.top;
			// 计算文字baseline
			int baseline = (this.getMeasuredHeight() - fontTotalHeight) / 2
					- fontMetrics.top;
			canvas.drawText(progress + "%", (this.getMeasuredWidth() / 2)
					- bounds.width() / 2, baseline, paint);
		}
	}

	public void setProgress(int i) {
		progress = i;
		// postInvalidate works from any thread, so progress may be reported from a background
		// worker.
		postInvalidate();
	}

}
