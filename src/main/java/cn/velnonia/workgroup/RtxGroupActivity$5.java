/*
 * Opens the chosen video meeting from the group chat's meeting list: it hides the list, reads the
 * CallRecord at the tapped position and starts WebRtcChatActivity with its room and group
 * identifiers.
 */
package cn.velnonia.workgroup;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import cn.velnonia.webrtc.CallRecord;
import cn.velnonia.webrtc.WebRtcChatActivity;

/**
 * 点击会议列表项进入视频会议
 *
 *
 * @ClassName RtxGroupActivity$5.java
 */
final class RtxGroupActivity$5 implements AdapterView.OnItemClickListener {
    final RtxGroupActivity owner; //引用对象

    RtxGroupActivity$5(RtxGroupActivity activity) {
        owner = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        owner.webrtcPanel.setVisibility(View.GONE);
        //进入所选的电视会议
        CallRecord data = (CallRecord) owner.webrtcRecords.get(position);
        Intent intent = new Intent(owner, WebRtcChatActivity.class);
        intent.putExtra("roomUri", data.roomUri);
        intent.putExtra("roomId", data.roomId);
        intent.putExtra("discussionId", data.discussionId);
        intent.putExtra("groupId", data.groupId);
        // Request code 10 comes back to onActivityResult when the meeting screen closes.
        owner.startActivityForResult(intent, 10);
    }
}
