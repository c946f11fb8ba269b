/*
 * Touch listener for the group chat screen that, on a finger move, closes both the panel under
 * panelLayout and the keyboard and resets the emotion button image.
 */
package cn.velnonia.workgroup;

import android.view.MotionEvent;
import android.view.View;

import cn.dreamtobe.kpswitch.util.KPSwitchConflictUtil;

/**
 * 键盘修改图片，隐藏面板
 * @ClassName RtxGroupActivity$9.java
 */
final class RtxGroupActivity$9 implements View.OnTouchListener{
	 final RtxGroupActivity owner;//引用对象
	 RtxGroupActivity$9(RtxGroupActivity activity) {
	        owner = activity;
	    }
	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		 switch (event.getAction()) {
         case MotionEvent.ACTION_MOVE:
        	// 隐藏面板
             KPSwitchConflictUtil.hidePanelAndKeyboard(owner.panelLayout);
             // 键盘修改图片
             owner.popEmotionButton.setBackgroundResource((R.drawable.gp_pop_emotion));
             break;
         default:
             break;
     }
		// Returning false leaves the event unconsumed, so the touched view still handles it.
		return false;
	}
}
