/*
 * Wraps one inflated dot view in a FrameLayout, found once at construction, and lets callers swap
 * its background resource.
 */
package bank.custom.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import cn.velnonia.workgroup.R;

public final class DotView extends FrameLayout {
	private View dot;

	public DotView(Context context) {
		super(context, null, 0);
		inflate(context, R.layout.gp_dot_view, this);
		dot = findViewById(R.id.dot);
	}

	public void setDotBackground(int resid) {
		dot.setBackgroundResource(resid);
	}
}
