package cn.velnonia.workgroup;

import cn.dreamtobe.kpswitch.b.c_2;

/**
 * 判断显示键盘
 * @ClassName RtxGroupActivity$8.java
 */
final class RtxGroupActivity$8 implements c_2.b_2 {
    final RtxGroupActivity owner; //引用对象

    RtxGroupActivity$8(RtxGroupActivity activity) {
        owner = activity;
    }

    @Override
    public final void a(boolean isShow) {
        // Only a true flag resets the emotion icon and hides the emoji panel. False is ignored.
        if (isShow) {
            owner.emotionButton.setBackgroundResource(R.drawable.gp_pop_emotion);
            owner.emojiPanel.hideEmotion();
        }
    }
}
