/*
 * Handles a tap on a row of the search results: unless the row is the friend the screen was opened
 * with, it toggles that row in the search adapter and copies the row's new checked flag onto the
 * friendList entry with the same id. It then closes the keyboard and the search overlay and
 * refreshes the main contact list, so the selection count and head strip follow.
 */
package cn.velnonia.workgroup;

import android.view.View;
import android.widget.AdapterView;

import bank.data.model.GroupMember;
import bank.tools.InputMethodUtils;

final class CreateChatFromFriendCardActivity$3 implements AdapterView.OnItemClickListener {
    final CreateChatFromFriendCardActivity this$0;

    CreateChatFromFriendCardActivity$3(CreateChatFromFriendCardActivity createGroupActivity) {
        this.this$0 = createGroupActivity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (this.this$0.searchAdapter.getItem(position) != null) {
            // Tapping the preset friend never changes its selection; it only closes the overlay.
            if (!((GroupMember) this.this$0.searchAdapter.getItem(position)).getId().equals(this.this$0.friendInfo.getId())) {
                this.this$0.searchAdapter.toggleSelection(position);
                GroupMember groupMember = (GroupMember) this.this$0.searchAdapter.getItem(position);
                for (int i = 0; i < this.this$0.friendList.size(); i++) {
                    if (((GroupMember) this.this$0.friendList.get(i)).getId().equals(groupMember.getId())) {
                        ((GroupMember) this.this$0.friendList.get(i)).checked = groupMember.checked;
                        break;
                    }
                }
                InputMethodUtils.hideSoftInput(this.this$0.searchEdit, this.this$0);
                this.this$0.addLayout.setVisibility(View.GONE);
                this.this$0.contactAdapter.updateList(this.this$0.friendList);
            } else {
                InputMethodUtils.hideSoftInput(this.this$0.searchEdit, this.this$0);
                this.this$0.addLayout.setVisibility(View.GONE);
            }
        }
    }
}
