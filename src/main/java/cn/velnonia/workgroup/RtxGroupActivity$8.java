/*
 * When the soft keyboard appears on the group chat screen, resets the emotion button image and
 * hides the adapter's emotion panel; a hiding keyboard changes nothing.
 */
package cn.velnonia.workgroup;

import cn.dreamtobe.kpswitch.util.KeyboardUtil;

/**
 * 判断显示键盘
 * @ClassName RtxGroupActivity$8.java
 */
final class RtxGroupActivity$8 implements KeyboardUtil.OnKeyboardShowingListener {
    final RtxGroupActivity owner; //引用对象

    RtxGroupActivity$8(RtxGroupActivity activity) {
        owner = activity;
    }

    @Override
    public final void onKeyboardShowing(boolean isShow) {
        if (isShow) {
            owner.popEmotionButton.setBackgroundResource(R.drawable.gp_pop_emotion);
            owner.messageAdapter.hideEmotion();
        }
    }
}
