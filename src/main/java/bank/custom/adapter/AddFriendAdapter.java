/*
 * Binds a list of GroupMember rows, each with an add button whose action depends on the mode
 * string given at construction. In "addFriend" mode the member is checked against the online
 * member map and against the locally stored contacts of three roles, and only then is a
 * friend-request dialog opened. In "addGrouper" mode an invite dialog is opened for the public
 * group field. Confirming either dialog starts an AsyncTask that calls
 * NetService.connectionManager off the UI thread and finishes the hosting activity when the call
 * returns true. With any other mode the button does nothing.
 */
package bank.custom.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bank.app.AppContext;
import bank.userdb.SqliteUserStore;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.service.NetService;
import bank.tools.ImageOptions;

import cn.velnonia.workgroup.BaseActivity;
import cn.velnonia.workgroup.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class AddFriendAdapter extends BaseAdapter {

	Activity activity;

	private LayoutInflater inflater;

	/**
	 * Starts empty, so a null list passed to the constructor still gives a count of 0; a non-null
	 * list is held by reference, so the caller's later changes show after a refresh.
	 */
	private List<GroupMember> items = new ArrayList<GroupMember>();

	private String mode;

	/**
	 * Copy of AppContext.CurrentUser taken at construction; the addFriend check compares against
	 * this copy, while the addGrouper branch rereads AppContext.CurrentUser at click time.
	 */
	private GroupMember currentUser;

    /**
     * Target of invitations in addGrouper mode; it must be assigned before the user confirms an
     * invite dialog, because its id is only read at that moment.
     */
    public GroupInfo group;

    SqliteUserStore groupDao;

    private SqliteUserStore friendDao;

	public AddFriendAdapter(Activity context, List<GroupMember> items, String mode) {
		this.inflater = LayoutInflater.from(context);
        if (items != null) {
            this.items = items;
        }
		this.mode = mode;
		this.activity = context;
		friendDao = SqliteUserStore.getInstance(context);
        groupDao = SqliteUserStore.getInstance(BaseActivity.appContext);
		currentUser = AppContext.CurrentUser;
	}

	private GroupMember itemAt(int position) {
		return this.items.get(position);
	}

	/**
	 * Shows a dialog with the member's name locked and a free-text reason; the positive button
	 * sends the member's user id and that reason to SubmitTask.
	 */
	private void showFriendRequestDialog(final GroupMember member) {
		View dialogView = View.inflate(activity, R.layout.gp_customer_dialog, null);
		EditText accountText = (EditText) dialogView.findViewById(R.id.frdit_edit_account);
		accountText.setText(member.getName());
		accountText.setFocusable(false);
		accountText.setFilters(new InputFilter[] { new InputFilter() {
			// Keeps the account field read-only.
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// A typed insertion (non-empty source) is replaced by nothing, and a deletion
				// (empty source) is replaced by the very span it would remove, so neither changes
				// the text; the name set above is unaffected because setText ran before
				// setFilters.
				return source.length() < 1 ? dest.subSequence(dstart, dend) : "";
			}
		} });
		final EditText reasonText = (EditText) dialogView.findViewById(R.id.frdit_edit_reson);
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.gp_CustomerDialog));
		builder.setView(dialogView);
		builder.setPositiveButton("添加", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The reason is read when the button is pressed, not when the dialog was built, so
				// it holds whatever the user typed.
				new SubmitTask().execute(member.getUserId(), reasonText.getText().toString());
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Same locked-name layout as showFriendRequestDialog, but the reason field is never read; the
	 * positive button passes the group id and then the member's user id to InviteTask.
	 */
	private void showGroupInviteDialog(final GroupInfo targetGroup, final GroupMember member) {
		View dialogView = View.inflate(activity, R.layout.gp_customer_dialog, null);
		EditText accountText = (EditText) dialogView.findViewById(R.id.frdit_edit_account);
		accountText.setText(member.getName());
		accountText.setFocusable(false);
		accountText.setFilters(new InputFilter[] { new InputFilter() {
			// Keeps the account field read-only.
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				return source.length() < 1 ? dest.subSequence(dstart, dend) : "";
			}
		} });
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.gp_CustomerDialog));
		builder.setView(dialogView);
		builder.setPositiveButton("添加", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new InviteTask().execute(targetGroup.id, member.getUserId());
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	public int getCount() {
		return this.items.size();
	}

	public Object getItem(int position) {
		return itemAt(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Reuses FriendAdapter.ViewHolder kept as the view tag, so findViewById runs only when a row
	 * is first inflated. Each bind refills every field and sets a new click listener capturing
	 * this row's member; without that, a recycled view would act on the member it showed before.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		FriendAdapter.ViewHolder holder = null;
		if (convertView == null) {
			holder = new FriendAdapter.ViewHolder();
			convertView = inflater.inflate(R.layout.gp_add_friend_list_item, null);
			holder.avatar = (ImageView) convertView.findViewById(R.id.face);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.sex = (TextView) convertView.findViewById(R.id.sex);
			holder.phone = (TextView) convertView.findViewById(R.id.phone);
			holder.addButton = (LinearLayout) convertView.findViewById(R.id.add);
			convertView.setTag(holder);
		} else {
			holder = (FriendAdapter.ViewHolder) convertView.getTag();
		}
		final GroupMember member = itemAt(position);
		holder.avatar.setImageBitmap(ImageOptions.createAvatar(activity.getResources(), member.getAvatarUrl(),
				member.getGroupId(), member.getUserId()));
		holder.name.setText(member.getName());
		// Sex "1" shows 男 (male); any other value, null included, shows 女 (female).
		holder.sex.setText("1".equals(member.getSex()) ? "男" : "女");
		holder.phone.setText(member.phone);
		holder.addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ("addFriend".equals(mode)) {
					// Adding oneself is refused before any lookup is made.
					if (!member.getUserId().equals(currentUser.getUserId())) {
						// Online members are matched by user id over the map's values rather than
						// by key; the first match ends the click with an already-a-friend toast.
						HashMap<String, GroupMember> onlineMembers = NetService.transportWorker.getMemberById();
						Object[] array = onlineMembers.keySet().toArray();
						for (Object object : array) {
							if (onlineMembers.get(object).getUserId().equals(member.getUserId())) {
								Toast.makeText(activity, "此联系人已是我的好友，不能重复添加！", Toast.LENGTH_SHORT).show();
								return;
							}
						}

						// Roles "0", "1" and "2" are checked in turn in the local store, each with
						// its own refusal message; only a member found in none of the three lists
						// reaches the dialog.
						List<GroupMember> groupMemberList2 = friendDao.getFriendsByRole(currentUser.getUserId(), "0");
						for (GroupMember m : groupMemberList2) {
							if (m.getUserId().equals(member.getUserId())) {
								Toast.makeText(activity, "此联系人是我的团长，不能添加！", Toast.LENGTH_SHORT).show();
								return;
							}
						}
						List<GroupMember> groupMemberList4 = friendDao.getFriendsByRole(currentUser.getUserId(), "1");
						for (GroupMember m : groupMemberList4) {
							if (m.getUserId().equals(member.getUserId())) {
								Toast.makeText(activity, "此联系人是我的铁杆，不能添加！", Toast.LENGTH_SHORT).show();
								return;
							}
						}
						List<GroupMember> groupMemberList6 = friendDao.getFriendsByRole(currentUser.getUserId(), "2");
						for (GroupMember m : groupMemberList6) {
							if (m.getUserId().equals(member.getUserId())) {
								Toast.makeText(activity, "此联系人是我的团粉，不能添加！", Toast.LENGTH_SHORT).show();
								return;
							}
						}

						showFriendRequestDialog(member);
					} else {
						Toast.makeText(activity, "不能添加自己为好友！", Toast.LENGTH_SHORT).show();
					}
				} else if ("addGrouper".equals(mode)) {
                    groupDao = SqliteUserStore.getInstance(BaseActivity.appContext);
                    GroupMember user = AppContext.CurrentUser;
					// Compares against AppContext.CurrentUser as it is now, not the constructor's
					// copy.
					if (member.getUserId().equals(user.getUserId())) {
                        Toast.makeText(activity, "不能添加自己到自己建的群中！", Toast.LENGTH_SHORT).show();
					} else {
                        showGroupInviteDialog(group, member);
					}
				}
			}
		});
		return convertView;
	}

	final class SubmitTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			// Runs on a background thread; params are the user id then the reason, in the order
			// showFriendRequestDialog passes them.
			return NetService.connectionManager.requestNewFd(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On true the whole activity closes; on false nothing is shown and the screen stays
			// open.
			if (result) {
				activity.finish();
			}
			super.onPostExecute(result);
		}
	}

	final class InviteTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			// Params are the group id then the member's user id, matching the order
			// showGroupInviteDialog passes them.
			return NetService.connectionManager.addGroupMembers(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Same outcome rule as SubmitTask: only a true result closes the activity.
			if (result) {
                activity.finish();
			}
			super.onPostExecute(result);
		}
	}
}
