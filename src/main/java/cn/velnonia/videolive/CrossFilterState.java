/*
 * Holds package-visible fields only: eleven raw resource ids, start, end and current indexes, a
 * step count, an enabled flag that starts false, and a renderer. Nothing here changes them.
 */
package cn.velnonia.videolive;

import cn.velnonia.workgroup.R;

public final class CrossFilterState
{
  private static int[] crossResIds = { R.raw.gp_cross_1, R.raw.gp_cross_2, R.raw.gp_cross_3, R.raw.gp_cross_4, R.raw.gp_cross_5, R.raw.gp_cross_6, R.raw.gp_cross_7, R.raw.gp_cross_8, R.raw.gp_cross_9, R.raw.gp_cross_10, R.raw.gp_cross_11 };
  int currentIndex;
  boolean enabled = false;
  int endIndex;
  FrameRenderer filterHolder;
  private int maxCount = 10;
  int startIndex;
  int stepCount;
}
