package cn.velnonia.workgroup;

import android.content.Intent;
import android.view.View;

final class CreateChatFromFriendCardActivity$6
        implements android.view.View.OnClickListener {
    final CreateChatFromFriendCardActivity activity;

    CreateChatFromFriendCardActivity$6(CreateChatFromFriendCardActivity createChatFromFriendCardActivity) {
        activity = createChatFromFriendCardActivity;
    }

    @Override
    public final void onClick(View view) {
        // Opens the phone search for adding a stranger, seeded with whatever is typed in the search
        // box at the time of the click.
        Intent intent = new Intent(activity, SearchFriendByPhoneActivity.class);
        intent.putExtra("isFromAddStranger", true);
        intent.putExtra("name", activity.searchEdit.getText().toString());
        (new StringBuilder("et1.getText():")).append(activity.searchEdit.getText());
        // Request code 0 tells the activity's result handler that this search is the one
        // returning.
        activity.startActivityForResult(intent, 0);
    }
}
