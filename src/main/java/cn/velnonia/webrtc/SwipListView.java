/*
 * A ListView whose rows slide left to reveal an action area at the right of each row, and slide
 * back when another row is touched or the list scrolls. onInterceptTouchEvent records the press
 * point and the row under it. onTouchEvent decides once per gesture whether the move is horizontal
 * or vertical, drags the row with scrollTo and, on release, opens it to the action width or closes
 * it. Opening and closing run through ScrollAnimHandler, which steps the row's scroll position on
 * a timer. The fields currentItem, previousItem, itemOpened and horizontalSwipe carry state from
 * the press through the moves to the release.
 */
package cn.velnonia.webrtc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.PrintStream;

/**
 * 滑动ListView
 * 用来实现侧滑
 */
public class SwipListView extends ListView {

    // 最大纵向越界滚动距离
    private int buttonWidth;
    // 浮动窗口 宽度
    private int actionWidth = 0;
    // 当前选中View
    private View currentItem;
    // 打开的View
    private View previousItem;
    // 是否已经打开
    private boolean itemOpened; 
    // 判断是否是水平滑动
    private Boolean horizontalSwipe; // 水平滑动
    // 记录手指按下时的屏幕坐标
    private float downX;
    private float downY;
    // 动画时间 ms
    private final int animDuration = 100;
    // 动画停止阈值 px
    private final int animThreshold = 10;
    
    private boolean debugEnabled = false;
    
    /**
     * Animates one view's horizontal scroll: the first message carries the view and the start and
     * end X, and each later self-sent empty message moves the view by step pixels every 10 ms
     * until it reaches the end.
     */
    final class ScrollAnimHandler extends Handler {
        
        View targetView; // 目标View
        int currentX; // 当前X坐标
        int targetX;// 目标X坐标
        int step = 0; // 每次移动间距
        
        /**
         * Kept per handler instance; scrollItemBack and the open path each create a new handler,
         * so this only blocks a second start message sent to the same instance.
         */
        private boolean animating = false; // 动画执行锁

        private void resetState() {
            animating = false;
            step = 0;
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            // step is 0 only before a run starts or after resetState, so this branch reads the
            // start message; the follow-up messages are empty and use the stored fields.
            if (step == 0) {
                if (animating) return;
                animating = true;
                targetView = (View)msg.obj;
                currentX = msg.arg1;
                targetX = msg.arg2;
                // Moves a tenth of the distance per tick: from 0 to 120 px, step is 120 × 10 / 100
                // = 12, so ten ticks 10 ms apart take about the 100 ms animation time; the cast
                // truncates toward zero, so −15 gives −1.
                step = (int)((targetX - currentX) * animThreshold * 1.0 / animDuration);
                if (step < 0 && step >= 0) {
                    step = -1;
                } else if (step > 0 && step <= 0) {
                    step = 1;
                }
                // Distances under 10 px jump straight to the end; from 10 px up, step is at least
                // 1 in magnitude, so the loop below always advances.
                if (Math.abs(targetX - currentX) < animThreshold) {
                    targetView.scrollTo(targetX, 0);
                    resetState();
                    return;
                }
            }
            
            currentX += step;
            // Stops once currentX passes the target and clamps it there; with step 12 from 0 to
            // 120, the tick landing on 120 does not stop, and the next one (132) is clamped back
            // to 120.
            boolean stop = ((step > 0 && currentX > targetX) || (step < 0 && currentX < targetX));
            if (stop) currentX = targetX;
            
            targetView.scrollTo(currentX, 0);
            
            // Redraws the list itself as well as the scrolled row.
            invalidate();
            
            if (!stop) {
                // Reschedules using the 10 ms threshold as the delay.
                sendEmptyMessageDelayed(0, animThreshold);
            }
            else {
                // Clearing step lets the next start message set up a new run.
                resetState();
            }
        }
    };

    private Context appContext;

    public SwipListView(Context context) {
        super(context);
        appContext = context;
        initButtonWidth();
    }

    public SwipListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        appContext = context;
        initButtonWidth();
    }

    public SwipListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        appContext = context;
        initButtonWidth();
    }
    
    private void initButtonWidth() {
        // 40 dp in pixels, e.g. 80 px at density 2, used as the vertical over-scroll limit.
        buttonWidth = (int)(appContext.getResources().getDisplayMetrics().density * 40);
    }
    
    private void logDebug() {
        if (debugEnabled) {
            PrintStream out = System.out;
        }
    }
    
    /**
     * 用于监听 屏幕滑动坐标时间
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	try {
	        final float x = ev.getX();
	        final float y = ev.getY();
	        switch(ev.getAction()) {
	            case MotionEvent.ACTION_DOWN: { // 按下
	                // null means this gesture's direction is undecided until onTouchEvent
	                // classifies it.
	                horizontalSwipe = null;
	                
	                logDebug();
	
	                // 获取手指按下屏幕位置
	                downX = x;
	                downY = y;
	
	                int position = pointToPosition((int)downX, (int)downY);
	                // The row touched before this press becomes previousItem, so later checks can
	                // tell whether the same row was pressed again; if the press hits no row,
	                // currentItem keeps its old value and both stay equal.
	                previousItem = currentItem;
	                if (position >= 0) {
	                    // pointToPosition returns an adapter position; subtracting the first
	                    // visible position gives the index among the child views on screen.
	                    View item = getChildAt(position - getFirstVisiblePosition());
	                    currentItem = item;
	                    // 记住具体宽度所以仅需获取一次
	                    if (actionWidth == 0 && (item instanceof LinearLayout)) {
	                        // The action area is taken as the second child of a LinearLayout row,
	                        // measured once and then reused for every row.
	                        actionWidth = ((LinearLayout)item).getChildAt(1).getWidth();
	                    }
	                }
	                break;
	            }
	            case MotionEvent.ACTION_UP: // 抬起
	            case MotionEvent.ACTION_CANCEL: {
	                logDebug();
	                if (!itemOpened) break;
	                // True when the release is left of the action area; with width 1080 and
	                // actionWidth 240, the area starts at x 840.
	                boolean opendAction = x < getWidth() - actionWidth;
	                // 在同一项的操作区内抬起时保持打开
	                if (previousItem == currentItem && !opendAction) break;
	                // Releasing elsewhere, or after pressing another row, closes the open row.
	                scrollItemBack(previousItem);
	                break;
	            }
	            case MotionEvent.ACTION_MOVE: { // 移动
	                float dx = x - downX;
	                float dy = y - downY;
	                // Movement of at least 5 px on both axes claims the gesture, so the following
	                // events go to this list's onTouchEvent.
	                if (Math.abs(dx) >= 5 && Math.abs(dy) >= 5) return true;
	                break;
	            }
	        }
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
        return super.onInterceptTouchEvent(ev);
    }
    
    /**
     * 用于控制 放开事件
     */
    @SuppressLint("NewApi")
	@Override
    public boolean onTouchEvent(MotionEvent ev) {
    	try {
	        float x = ev.getX();
	        float y = ev.getY();
	        float dx = x - downX;
	        float dy = y - downY;
	        switch (ev.getAction()) {
	            case MotionEvent.ACTION_DOWN: {
	                logDebug();
	                break;
	            }
	            case MotionEvent.ACTION_CANCEL:
	            case MotionEvent.ACTION_UP: {
	                logDebug();
	                try {
	                    // currentItem is null if no row has been pressed yet, hence the local
	                    // catch.
	                    currentItem.setPressed(false);
	                    setPressed(false);
	                    refreshDrawableState();
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	                // 滑动 -- 关闭打开
	                if (itemOpened && !(horizontalSwipe != null && horizontalSwipe && previousItem == currentItem)) {
	                    scrollItemBack(previousItem);
	                }
	                // 水平移动
	                if (horizontalSwipe != null && horizontalSwipe) {
	                    // Opens when dragged left by more than half the action width, e.g. more
	                    // than 120 px for a width of 240; otherwise the row snaps back.
	                    if ((downX - x) > actionWidth / 2) {
	                        // 线性匀速移动到展开位置
	                        int startX = currentItem.getScrollX();
	                        Message msg = new ScrollAnimHandler().obtainMessage();
	                        msg.obj = currentItem;
	                        msg.arg1 = startX;
	                        msg.arg2 = actionWidth;
	                        msg.sendToTarget();
	                        itemOpened = true;
	                    }
	                    else {
	                        scrollItemBack(currentItem);
	                    }
	                    // Returning here skips super.onTouchEvent, so the ListView does not treat
	                    // the swipe as a click.
	                    return true;
	                }
	                break;
	            }
	            case MotionEvent.ACTION_MOVE: { // 移动
	                boolean show = false;
	                if (horizontalSwipe == null) {
	                    // Classifies the gesture once: a direction wins after moving over 30 px
	                    // and more than twice the other axis; dx −40 with dy 10 is horizontal,
	                    // while dx −40 with dy 25 stays undecided.
	                    if (Math.abs(dx) > 30 && Math.abs(dx) > Math.abs(dy)*2) {
	                        horizontalSwipe = true;
	                        show = true;
	                    }
	                    else if (Math.abs(dy) > 30 && Math.abs(dy) > Math.abs(dx)*2) {
	                        horizontalSwipe = false;
	                        show = true;
	                    }
	                    if (!show) break;
	                }
	                
	                if (horizontalSwipe) { // 水平移动
	                    // Dragging a different row closes the one already open.
	                    if (itemOpened && previousItem != currentItem) {
	                        scrollItemBack(previousItem);
	                    }
	                    if (itemOpened && previousItem == currentItem) {
	                        // Continues from the open position: with actionWidth 240, dragging 60
	                        // px right gives dx −180, so the row scrolls to 180.
	                        dx = dx - actionWidth;

	                        logDebug();
	                    }
	                    // Only offsets strictly between 0 and the action width are applied; beyond
	                    // that range the row keeps its last position.
	                    if (dx < 0 && dx > -actionWidth) {
	                        currentItem.scrollTo((int)-dx, 0);
	                    }
	                    return true;
	                }
	                else if (itemOpened) {
	                    // A vertical move closes any open row and lets the list scroll.
	                    scrollItemBack(previousItem);
	                }
	                break;
	            }
	        }
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
        return super.onTouchEvent(ev);
    }

    /**
     * Animates targetView back to scroll 0 and marks no row open at once, before the animation
     * ends; it does nothing until some row has been pressed.
     */
    private void scrollItemBack(View targetView) {
        if (currentItem != null) {
            // 线性匀速移动回原位
            Message msg = new ScrollAnimHandler().obtainMessage();
            msg.obj = targetView;
            msg.arg1 = targetView.getScrollX();
            msg.arg2 = 0;
            msg.sendToTarget();
            itemOpened = false;
        }
    }
    
    /**
     * 将纵向越界滚动距离限制为 buttonWidth
     */
    @Override
    @SuppressLint("NewApi")
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Passes buttonWidth in place of the requested vertical limit; the horizontal arguments go
        // through unchanged.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, buttonWidth, isTouchEvent);
    }
}
