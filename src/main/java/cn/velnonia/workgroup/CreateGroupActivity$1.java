package cn.velnonia.workgroup;

import cn.changxin.app.widget.SideBar;

/**
 * Scrolls the group list to the first group under the touched side bar letter.
 */
final class CreateGroupActivity$1 implements SideBar.OnLetterChangedListener {
    final CreateGroupActivity activity;

    CreateGroupActivity$1(CreateGroupActivity createGroupActivity) {
        activity = createGroupActivity;
    }

    @Override
    public final void onLetterChanged(String s) {
        int i = activity.groupAdapter.getPositionForSection(s.charAt(0));
        // -1 means no group has that initial, so the list does not move. Row 0 is the search
        // header, so group i is row i + 1.
        if (i != -1)
            activity.groupListView.setSelection(i + 1);
    }
}
