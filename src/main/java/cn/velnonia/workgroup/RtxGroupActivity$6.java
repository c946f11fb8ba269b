/*
 * On click, hides the meeting list of the group chat screen and changes nothing else;
 * RtxGroupActivity$1 reopens it.
 */
package cn.velnonia.workgroup;

import android.view.View;

/**
 * 点击隐藏会议列表
 *
 * @ClassName RtxGroupActivity$6.java
 */
final class RtxGroupActivity$6 implements android.view.View.OnClickListener {

    final RtxGroupActivity owner;  //引用对象
    RtxGroupActivity$6(RtxGroupActivity activity) {
        owner = activity;
    }
    
    @Override
    public final void onClick(View view) {
        owner.webrtcPanel.setVisibility(View.GONE);
    }
}
