/*
 * Orders camera sizes ascending by height and breaks ties by width, so sorting a list with it puts
 * the smallest height first.
 */
package bank.util;

import android.hardware.Camera;

import java.util.Comparator;

/**
 * 摄像头的尺寸比较器
 */
public final class CameraSizeComparator implements Comparator {

	/**
	 * 先比较高度，高度相同再比较宽度
	 */
	@Override
	public final int compare(final Object lhs, final Object rhs) {

		Camera.Size size1 = (Camera.Size) lhs;
		Camera.Size size2 = (Camera.Size) rhs;
		if (size1.height != size2.height) {

			return size1.height - size2.height;
		} else {

			return size1.width - size2.width;
		}
	}

}
