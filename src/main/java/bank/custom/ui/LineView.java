package bank.custom.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 录制进度条：一条横线，宽度 (layoutWidth) 由动画从满屏缩到 0，表示剩余的录制时间
 */
public class LineView extends View {

	public LineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Called by the ObjectAnimator of the property "layoutWidth". */
	public void setLayoutWidth(int width) {
		ViewGroup.LayoutParams params = getLayoutParams();
		params.width = width;
		setLayoutParams(params);
	}
}
