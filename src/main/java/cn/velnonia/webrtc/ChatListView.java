/*
 * A ListView whose content can be pulled past its top or bottom edge by a fixed distance. Each
 * constructor stores the context and converts 40 density-independent pixels to physical pixels,
 * and overScrollBy uses that value as the vertical limit.
 */
package cn.velnonia.webrtc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ListView;

// 弹性 ListView
public class ChatListView extends ListView {
    /**
     * Maximum vertical overscroll in physical pixels, for example 80 at density 2.0.
     */
    private int overScrollDistance;
    private Context context;

    public ChatListView(Context context) {
        super(context);
        this.context = context;
        initOverScrollDistance();
    }

    public ChatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initOverScrollDistance();
    }

    public ChatListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initOverScrollDistance();
    }

    /**
     * 初始化可过度的滑动距离
     */
    private void initOverScrollDistance() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The cast truncates toward zero: density 1.5 gives 60 and density 2.625 gives 105.
        overScrollDistance = (int) (40 * dm.density);
    }

    // 重写ListView的overScrollBy()
    @SuppressLint("NewApi")
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Only maxOverScrollY is replaced and every other argument passes through unchanged, so
        // the horizontal limit stays as the framework supplies it.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
                overScrollDistance, isTouchEvent);
    }
}
