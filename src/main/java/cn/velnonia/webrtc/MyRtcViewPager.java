/*
 * A ViewPager whose page swiping can be switched off. setScanScroll sets a flag that both touch
 * methods read. While the flag is false, they return false without calling the superclass, so the
 * pager neither intercepts nor consumes touches.
 */
package cn.velnonia.webrtc;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyRtcViewPager extends ViewPager {

    /**
     * Starts as true, so the pager swipes normally until setScanScroll(false) is called.
     */
    private boolean scanScrollEnabled = true; //是否可以左右滑动

    public MyRtcViewPager(Context context) {
        super(context);
    }

    public MyRtcViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 禁止Viewpager左右滑动
        if (scanScrollEnabled) {
            return super.onInterceptTouchEvent(ev);
        } else {
            // Returning false leaves the gesture to the child views.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 禁止Viewpager左右滑动
        if (scanScrollEnabled) {
            return super.onTouchEvent(event);
        } else {
            // Not consuming the event means no drag can move the pages.
            return false;
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    /**
     * 设置Viewpager的onTouchEvent是否可用
     *
     * @param enabled
     *            false是禁用、true是启用
     */
    public void setScanScroll(boolean enabled) {
        scanScrollEnabled = enabled;
    }
}
