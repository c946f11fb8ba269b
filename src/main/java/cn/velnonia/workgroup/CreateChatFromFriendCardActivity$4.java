package cn.velnonia.workgroup;

import cn.changxin.app.widget.SideBar;

/**
 * Jumps the contact list to the first non-stranger contact whose initial matches the touched
 * sidebar letter.
 */
final class CreateChatFromFriendCardActivity$4 implements SideBar.OnLetterChangedListener {
    final CreateChatFromFriendCardActivity this$0;

    CreateChatFromFriendCardActivity$4(CreateChatFromFriendCardActivity createGroupActivity) {
        this.this$0 = createGroupActivity;
    }

    @Override
    public final void onLetterChanged(String s) {
        int position = this.this$0.contactAdapter.findSectionPosition(s.charAt(0));
        // -1 means no contact has that initial, so the list is not scrolled. The list's rows start
        // after its two header rows (search box, stranger search).
        if (position != -1) {
            this.this$0.groupListView.setSelection(position + 2);
        }
    }
}
