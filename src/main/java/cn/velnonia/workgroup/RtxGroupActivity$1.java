/*
 * Toggles the list of video meetings at the top of the group chat screen each time it is clicked.
 */
package cn.velnonia.workgroup;

import android.view.View;

/**  最上面专属电视会议
 * 
* @ClassName RtxGroupActivity$1.java
 */
final class RtxGroupActivity$1 implements android.view.View.OnClickListener {

    final RtxGroupActivity owner; //引用对象
    RtxGroupActivity$1(RtxGroupActivity activity) {
        owner = activity;
    }

    @Override
    public final void onClick(View view) {
    	//显示电视会议列表
        if (owner.webrtcPanel.getVisibility() == View.GONE) {
            // The adapter is notified before the panel shows, so the list is redrawn from its
            // current data each time it opens.
            owner.webrtcAdapter.notifyDataSetChanged();
            owner.webrtcPanel.setVisibility(View.VISIBLE);
        } 
        //隐藏电视会议列表
        else {
            owner.webrtcPanel.setVisibility(View.GONE);
        }
    }
}
