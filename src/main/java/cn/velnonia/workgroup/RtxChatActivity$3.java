/*
 * Touch listener for the chat screen that, on a finger move, closes both the panel under panelRoot
 * and the keyboard and resets the emotion button image.
 */
package cn.velnonia.workgroup;

import android.view.MotionEvent;
import android.view.View;

import cn.dreamtobe.kpswitch.util.KPSwitchConflictUtil;

/**
 * 触摸面板隐藏，键盘修改
 * @ClassName RtxChatActivity$3.java
 */
final class RtxChatActivity$3 implements View.OnTouchListener {
    final RtxChatActivity owner; //引用对象

    RtxChatActivity$3(RtxChatActivity activity) {
        owner = activity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
            	// 触摸面板隐藏
                KPSwitchConflictUtil.hidePanelAndKeyboard(owner.panelRoot);
                // 键盘修改
                owner.popEmotionButton.setBackgroundResource((R.drawable.gp_pop_emotion));
                break;
            default:
                break;
        }
        // Returning false leaves the event unconsumed, so the touched view still handles it, for
        // example to scroll.
        return false;
    }
}
