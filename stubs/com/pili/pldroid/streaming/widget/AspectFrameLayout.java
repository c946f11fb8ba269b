// Stand-in for the Pili streaming SDK's AspectFrameLayout (the SDK can't be had here): a FrameLayout; the preview fills it.
package com.pili.pldroid.streaming.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AspectFrameLayout extends FrameLayout {

	public enum SHOW_MODE {
		REAL, FULL
	}

	SHOW_MODE showMode = SHOW_MODE.REAL;

	public AspectFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setShowMode(SHOW_MODE showMode) {
		this.showMode = showMode;
	}
}
