package bank.custom.adapter;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The views of a friend search row (gp_add_friend_list_item), kept as the row's tag.
 */
public final class FriendAdapter {

	static final class ViewHolder {
		ImageView avatar;
		TextView name;
		TextView sex;
		TextView phone;
		LinearLayout addButton;
	}
}
