/*
 * Reacts to the switch between the input panel and the keyboard on the chat screen: opening the
 * panel restores the hidden text input row, and closing it gives focus back to the text box.
 */
package cn.velnonia.workgroup;

import android.view.View;

import cn.dreamtobe.kpswitch.util.KPSwitchConflictUtil;

final class RtxChatActivity$1 implements KPSwitchConflictUtil.SwitchClickListener {
    final RtxChatActivity owner;  //引用对象

    RtxChatActivity$1(RtxChatActivity activity) 
    {
        owner = activity;
    }

    @Override
    public final void onClickSwitch(boolean flag)
    {
        //显示输入框，界面做相应的改变
        if(flag)
        {
        	owner.inputEdit.clearFocus();
            // The row is rebuilt only when the text box is hidden, so an already visible row is
            // left as it is.
            if(owner.inputEdit.getVisibility() == View.GONE)
        	{
                owner.inputLine.setBackgroundResource(R.drawable.gp_below_line_fucosed);
                // Send replaces the pop button only if text is already typed; empty text leaves
                // both buttons unchanged.
                if(owner.inputEdit.getText().length() != 0)
            	{
                    owner.popButton.setVisibility(View.GONE);
                    owner.sendButton.setVisibility(View.VISIBLE);
            	}
                owner.inputGroup.setVisibility(View.VISIBLE);
                owner.sendVoiceButton.setVisibility(View.GONE);
                owner.keyboardButton.setVisibility(View.GONE);
                owner.voiceButton.setVisibility(View.VISIBLE);
                owner.inputEdit.setVisibility(View.VISIBLE);
        	}
        }
        else
        {
        	owner.inputEdit.requestFocus();
        }
    }
}
