/*
 * Forwards every edit of a search field to the activity's filterContacts as a plain string, so the
 * contact list is refiltered as the user types; the other two callbacks do nothing.
 */
package cn.velnonia.workgroup;

import android.text.Editable;
import android.text.TextWatcher;

final class CreateChatFromFriendCardActivity$5
        implements TextWatcher {
    /**
     * Kept so the callback can reach filterContacts on the activity that created this watcher.
     */
    final CreateChatFromFriendCardActivity activity;

    CreateChatFromFriendCardActivity$5(CreateChatFromFriendCardActivity createChatFromFriendCardActivity) {
        activity = createChatFromFriendCardActivity;
    }

    /**
     * Left empty because onTextChanged already receives the full new text.
     */
    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int j,
                                        int k) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int j,
                                    int k) {
        // Called once per change, including when the text is cleared, so filterContacts also sees
        // the empty string.
        activity.filterContacts(charSequence.toString());
    }
}
