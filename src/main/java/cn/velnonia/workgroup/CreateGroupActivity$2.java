/*
 * Refilters the group list on each edit by passing the field's current text, including the empty
 * string after clearing, to the activity's filterGroups; the before and after callbacks do
 * nothing.
 */
package cn.velnonia.workgroup;

import android.text.Editable;
import android.text.TextWatcher;

final class CreateGroupActivity$2 implements TextWatcher {
    final CreateGroupActivity activity;
    CreateGroupActivity$2(CreateGroupActivity createGroupActivity) {
        activity = createGroupActivity;
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count,
                                        int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before,
                                    int count) {
        // The whole current text is sent, not only the changed range.
        activity.filterGroups(s.toString());
    }
}
