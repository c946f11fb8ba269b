/*
 * Toggles the activity's more-menu popup: a click while it is hidden shows it as a dropdown
 * anchored to the clicked view, and a click while it is showing dismisses it.
 */
package cn.velnonia.workgroup;

import android.view.View;

import bank.custom.ui.CreateGroupPopupWindow;

final class CreateGroupActivity$3 implements View.OnClickListener {
    final CreateGroupActivity activity;

    CreateGroupActivity$3(CreateGroupActivity createGroupActivity) {
        activity = createGroupActivity;
    }

    @Override
    public final void onClick(View view) {
        CreateGroupPopupWindow dropdown = activity.moreMenu;
        if (!dropdown.isShowing()) {
            dropdown.showAsDropDown(view, 0, 0);
        } else {
            dropdown.dismiss();
        }
    }
}
