/*
 * Reacts to the switch between the input panel and the keyboard on the group chat screen: opening
 * the panel restores the hidden text input row, and closing it gives focus back to chatInput.
 */
package cn.velnonia.workgroup;

import android.view.View;

import cn.dreamtobe.kpswitch.util.KPSwitchConflictUtil;

/**
 * @ClassName RtxGroupActivity$7.java
 */
final class RtxGroupActivity$7 implements KPSwitchConflictUtil.SwitchClickListener {
    final RtxGroupActivity owner; //引用对象

    RtxGroupActivity$7(RtxGroupActivity activity) {
        owner = activity;
    }

    @Override
    public final void onClickSwitch(boolean visible) {
        if (visible) {
            owner.chatInput.clearFocus();
        	//聊天输入框隐藏
            if (owner.chatInput.getVisibility() == View.GONE) {
                // This block runs only while chatInput is hidden, so an already visible text row
                // is not touched.
                owner.focusedLine.setBackgroundResource(R.drawable.gp_below_line_fucosed);
              //判断输入框是否为空
                if (owner.chatInput.getText().length() != 0) {
                    owner.popButton.setVisibility(View.GONE);
                    owner.sendButton.setVisibility(View.VISIBLE);
                }
                // The send button replaces the pop button only when text is already present; an
                // empty box leaves both as they were.
                owner.newInputGroup.setVisibility(View.VISIBLE);
                owner.keyboardButton.setVisibility(View.GONE);
                owner.sendVoiceButton.setVisibility(View.GONE);
                owner.voiceButton.setVisibility(View.VISIBLE);
                owner.chatInput.setVisibility(View.VISIBLE);
            }
        }
        //聊天输入框获取焦点
        else {
            owner.chatInput.requestFocus();
        }
    }
}
