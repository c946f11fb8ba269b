package cn.velnonia.workgroup;

import cn.dreamtobe.kpswitch.b.c_2;

final class RtxChatActivity$2 implements c_2.b_2 {
	 final RtxChatActivity owner; //引用对象

	    RtxChatActivity$2(RtxChatActivity activity)
	    {
	        owner = activity;
	    }

	@Override
	public final void a(boolean visible)
	{
		// Only a true flag acts, resetting the emotion icon and panel. False is ignored.
		if(visible)
        {
            owner.emotionButton.setBackgroundResource(R.drawable.gp_pop_emotion);
            owner.messageAdapter.hideEmotion();
        }
	}
}
