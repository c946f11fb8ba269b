/*
 * Reads the screen's pixel size and density from the context's resources. dip2px adds 0.5 before
 * truncating, so it rounds; e.g. 10dp at density 2.75 is 27.5, plus 0.5, truncated to 28.
 */
package bank.tools;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸与密度工具。
 */
public final class DensityUtils {

	public static DisplayMetrics getDisplayMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/** dp to pixels, rounded (the group card's grid height). */
	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
