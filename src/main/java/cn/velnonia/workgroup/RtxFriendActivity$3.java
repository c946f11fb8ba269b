package cn.velnonia.workgroup;

import android.content.DialogInterface;

import bank.app.AppContext;
import bank.database.SessionDatabase;
import bank.net.GroupSettingTask;

/**
 * 点击清空聊天记录，对应的删除事件
 *
 * @ClassName RtxFriendActivity$3.java
 */
final class RtxFriendActivity$3 implements DialogInterface.OnClickListener {
    final RtxFriendActivity owner; //引用对象

    RtxFriendActivity$3(RtxFriendActivity activity) {
        owner = activity;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        // Steps run in this order: local messages, the session, its seq ranges, then the server clear.
        // Any exception skips the remaining steps and leaves cleared false, so back still returns
        // 9.
        try {
            AppContext.chatDatabase.deleteHistoryByUin(owner.currentUser.getOwnerId(), owner.friendInfo.getSessionName());
            AppContext.chatDatabase.deleteNearBySession(owner.friendInfo.getSessionName(), owner.currentUser.getOwnerId());
            SessionDatabase.getInstance(owner).deleteBySession(owner.currentUser.getOwnerId(), owner.friendInfo.getSessionName());
            (new GroupSettingTask("CLEAR", owner.friendInfo.getId(), "")).execute();
            owner.cleared = true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
