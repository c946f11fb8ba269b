/*
 * Animates a focus indicator through three states held in state. showStart moves idle to focusing
 * with a slow grow to 1.5x. showSuccess or showFail moves focusing to shown, with a quick shrink
 * back to normal size and the matching drawable. ClearIndicatorTask returns the indicator to idle
 * by removing the background. Calls made out of order are ignored, so a new showStart only takes
 * effect after a reset. Below API 16 every public method returns at once, because the withLayer
 * and withEndAction animator calls need that level.
 */
package cn.velnonia.videolive;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewPropertyAnimator;

import cn.velnonia.workgroup.R;

import com.pili.pldroid.streaming.ui.FocusIndicator;

public class FocusIndicatorRotateLayout extends FocusIndicatorView implements FocusIndicator
{
    public FocusIndicatorRotateLayout(Context paramContext, AttributeSet paramAttributeSet)
    {
        super(paramContext, paramAttributeSet);
    }
    
    /**
     * Clears the background drawable and sets state to 0. clear() runs it directly, and
     * scheduleTask posts it.
     */
    private Runnable resetTask = new ClearIndicatorTask();
    /**
     * End action of the result animation; it waits a further 200 ms before posting resetTask.
     */
    private Runnable scheduleTask = new ScheduleClearTask();
    // 0: idle, 1: focusing, 2: focus result shown
    private int state;

    private void setDrawable(int paramInt)
    {
        this.child.setBackgroundDrawable(getResources().getDrawable(paramInt));
    }

    @Override
    @TargetApi(16)
    public void clear()
    {
        if (Build.VERSION.SDK_INT < 16)
            return;
        // Cancels any running scale and drops a pending delayed reset so it cannot fire later,
        // then resets at once and restores normal scale.
        animate().cancel();
        removeCallbacks(this.resetTask);
        this.resetTask.run();
        setScaleX(1.0F);
        setScaleY(1.0F);
    }

    @Override
    @TargetApi(16)
    public void showFail(boolean paramBoolean)
    {
        if (Build.VERSION.SDK_INT < 16)
            return;
        if (this.state == 1)
        {
            setDrawable(R.drawable.gp_ic_focus_failed);
            ViewPropertyAnimator localViewPropertyAnimator = animate().withLayer().setDuration(200L).scaleX(1.0F).scaleY(1.0F);
            Runnable localRunnable;
            // With false no reset is scheduled, so state stays 2 until clear() is called and later
            // showStart calls are ignored.
            if (paramBoolean)
                localRunnable = this.scheduleTask;
            else
                localRunnable = null;
            localViewPropertyAnimator.withEndAction(localRunnable);
            this.state = 2;
        }
    }

    @Override
    @TargetApi(16)
    public void showStart()
    {
        if (Build.VERSION.SDK_INT < 16)
            return;
        if (this.state == 0)
        {
            setDrawable(R.drawable.gp_ic_focus_focusing);
            animate().withLayer().setDuration(1000L).scaleX(1.5F).scaleY(1.5F);
            this.state = 1;
        }
    }

    @Override
    @TargetApi(16)
    public void showSuccess(boolean paramBoolean)
    {
    	if (Build.VERSION.SDK_INT < 16)
            return;
        if (this.state == 1)
        {
            setDrawable(R.drawable.gp_ic_focus_focused);
            ViewPropertyAnimator localViewPropertyAnimator = animate().withLayer().setDuration(200L).scaleX(1.0F).scaleY(1.0F);
            Runnable localRunnable;
            if (paramBoolean)
                localRunnable = this.scheduleTask;
            else
                localRunnable = null;
            localViewPropertyAnimator.withEndAction(localRunnable);
            this.state = 2;
        }
    }

    private final class ClearIndicatorTask
      implements Runnable
    {

        @Override
        public final void run()
        {
            child.setBackgroundDrawable(null);
            state = 0;
        }
    }

    private final class ScheduleClearTask
      implements Runnable
    {

        @Override
        public final void run()
        {
            postDelayed(resetTask, 200L);
        }
    }
}
