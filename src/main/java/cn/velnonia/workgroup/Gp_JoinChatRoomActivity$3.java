/*
 * Handles a tap on a search result. It flips that member's tick and copies the new tick to every
 * contact with the same user id. It then closes the search overlay and keyboard, and refreshes the
 * main contact list so the done count and the avatar strip follow.
 */
package cn.velnonia.workgroup;

import android.view.View;
import android.widget.AdapterView;

import bank.data.model.GroupMember;
import bank.tools.InputMethodUtils;

final class Gp_JoinChatRoomActivity$3 implements AdapterView.OnItemClickListener
{

    final Gp_JoinChatRoomActivity this$0;

    Gp_JoinChatRoomActivity$3(Gp_JoinChatRoomActivity activity)
    {
        this$0 = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterview, View view, int i, long l)
    {
        if (this$0.searchAdapter.getItem(i) != null)
        {
            this$0.searchAdapter.toggleSelection(i);
            GroupMember groupmember = (GroupMember) this$0.searchAdapter.getItem(i);
            // 同步contacts中相同联系人的选择状态
            for (int j = 0; j < this$0.contacts.size(); j++)
            {
                // There is no break here, so duplicate entries for one user id all receive the
                // same flag.
                if (this$0.contacts.get(j).getUserId().equals(groupmember.getUserId()))
                    this$0.contacts.get(j).checked = groupmember.checked;
            }

            InputMethodUtils.hideSoftInput(this$0.searchEdit, this$0);
            this$0.addLayout.setVisibility(View.GONE);
            this$0.contactAdapter.setItems(this$0.contacts);
        }
    }
}
