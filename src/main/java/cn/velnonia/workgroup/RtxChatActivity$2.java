/*
 * When the soft keyboard appears on the chat screen, resets the emotion button image and hides the
 * adapter's emotion panel; a hiding keyboard changes nothing.
 */
package cn.velnonia.workgroup;

import cn.dreamtobe.kpswitch.util.KeyboardUtil;

final class RtxChatActivity$2 implements KeyboardUtil.OnKeyboardShowingListener {
	 final RtxChatActivity owner; //引用对象

	    RtxChatActivity$2(RtxChatActivity activity)
	    {
	        owner = activity;
	    }

	@Override
	public final void onKeyboardShowing(boolean visible)
	{
		if(visible)
        {
            owner.popEmotionButton.setBackgroundResource(R.drawable.gp_pop_emotion);
            owner.messageAdapter.hideEmotion();
        }
	}
}
