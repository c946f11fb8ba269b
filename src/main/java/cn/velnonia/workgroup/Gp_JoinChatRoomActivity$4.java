package cn.velnonia.workgroup;

import cn.changxin.app.widget.SideBar;

final class Gp_JoinChatRoomActivity$4 implements SideBar.OnLetterChangedListener
{

    final Gp_JoinChatRoomActivity this$0;

    Gp_JoinChatRoomActivity$4(Gp_JoinChatRoomActivity activity)
    {
        this$0 = activity;
    }

    @Override
    public final void onLetterChanged(String s)
    {
        int i = this$0.contactAdapter.getPositionForSection(s.charAt(0));
        // -1 means no contact has that letter, so the list stays where it is. Contacts start
        // after the list's four fixed rows.
        if (i != -1)
            this$0.groupListView.setSelection(i + 4);
    }
}
