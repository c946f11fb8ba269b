/*
 * Edits one of three group fields chosen by the "ModG" extra: the group name, the user's nickname
 * in the group, or the group notice, each with its own length limit. The save action snapshots the
 * old name and notice, then either edits the group in place and sends it through GroupUpdateTask,
 * or sends a new member record through MemberUpdateTask for the nickname. Failures restore the
 * snapshot and show a toast. Handled success messages persist the change, put the group in the
 * result intent and finish with code 2 for the nickname or 3 for the name and notice, the same
 * codes the back paths use.
 */
package cn.velnonia.workgroup;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import bank.app.AppContext;
import bank.custom.ui.TimeoutProgressDialog;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.userdb.ChatManager;
import bank.userdb.SqliteUserStore;
import bank.service.NetService;
import bank.tools.TextFilter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 修改群名称、群昵称或群公告
 */
public class ModGroupActivity extends BaseActivity implements
		OnClickListener {
	private SqliteUserStore dataManager;
	private ChatManager dbHelper;
	EditText inputEdit;
	/**
	 * Set in onCreate to 10 for the name and the nickname and to 80 for the notice; any other mode
	 * leaves it 0.
	 */
	int maxLength;
	private GroupMember currentUser;
	private GroupInfo group;
	private GroupMember member;
	private TextView titleText;
	TextView rightTv;
	private ImageView backIcon;
	/**
	 * Must be set from the "ModG" extra before use, because onCreate and every handler call equals
	 * on it.
	 */
	private String mode = "";
	private TimeoutProgressDialog loadingDialog;
	/**
	 * Snapshot taken just before each save, so that message 409 and a failed GroupUpdateTask can
	 * restore the group object that was edited in place.
	 */
	private String savedName;
	private String savedNotice;

	/**
	 * Removes every character that is not an ASCII letter, a digit or an ideograph in the range
	 * U+4E00 to U+9FA5, then trims the result; for example "a b-1群!" becomes "ab1群".
	 */
	public static String filterInput(String input) {
		String regex = "[^a-zA-Z0-9\u4e00-\u9fa5]";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(input);
		String replace = m.replaceAll("");
		replace = replace.trim();
		return replace;
	}

	@Override
	public final void handleMessage2(Message message) {
		switch (message.what) {
		// Case 2017 carries a group id in obj. The screen finishes with result 1 only when that id
		// equals this group's sessionName; otherwise only the dialog closes.
		case 2017:
			loadingDialog.dismiss();
			String gid = message.obj.toString();
			if (gid.equals(group.sessionName)) {
				setResult(1);
				finish();
			}
			break;
		// When the nickname change is confirmed, the alias is stored both as its own record and
		// inside the saved group row, and the group goes back to the caller with result code 2.
		case 406:
			String result = (String) message.obj;
			group.setUpdateTime(result);
			// The alias is the trimmed field text; message.obj is the server time.
			String nickName = inputEdit.getText().toString().trim();
			group.alias = nickName;
			dbHelper.saveGroupAlias(group.getId(),
					currentUser.getId(), nickName);
			dbHelper.saveGroup(group, currentUser.getId());
			Intent intent = new Intent();
			intent.putExtra("Group", group);
			setResult(2, intent);
			loadingDialog.dismiss();
			finish();
			break;
		case 407:
			showLongToast("修改失败");
			loadingDialog.dismiss();
			break;
		case 408:// 修改群信息成功
			group.setUpdateTime(message.obj.toString());
			dbHelper.saveGroup(group, currentUser.getId());
			// The recent-session entry is keyed by the group id with a "G" prefix, so for id 15
			// the entry "G15" takes the new group name.
			AppContext.chatDatabase.updateNearName(
					currentUser.getId(), "G" + group.getId(),
					group.getName());
			Intent intent2 = new Intent();
			intent2.putExtra("Group", group);
			setResult(3, intent2);
			loadingDialog.dismiss();
			finish();
			break;
		// Restores the snapshot taken by the save action, undoing the in-place edit of the name or
		// the notice.
		case 409:
			group.setName(savedName);
			group.notice = savedNotice;
			loadingDialog.dismiss();
			showLongToast("修改失败");
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The result codes match the success paths, 2 for the nickname and 3 for the name and the
		// notice, so the caller handles both ways out alike.
		case R.id.backIcon:
			Intent intent = new Intent();
			intent.putExtra("Group", group);
			if (mode.equals("groupName")) {
				setResult(3, intent);
			} else if (mode.equals("nickName")) {
				setResult(2, intent);
			} else if (mode.equals("GroupNotic")) {
				setResult(3, intent);
			}
			finish();
			break;
		case R.id.rightTv:
			// The text is trimmed before the empty check, so input made only of whitespace is
			// rejected with a toast.
			String inputText = inputEdit.getText().toString().trim();
			if (inputText != null && !"".equals(inputText)) {
				loadingDialog.setMessage("正在修改，请稍后...");
				loadingDialog.show();
				// The snapshot is taken before any mode edits the group, so every failure path can
				// restore it.
				savedName = group.getName();
				savedNotice = group.notice;
				if (mode.equals("groupName")) {
					group.setName(inputText);
					new GroupUpdateTask().execute(group);
				} else if (mode.equals("nickName")) {
					// The nickname goes out as a fresh member carrying the current user's id and
					// avatar; the group itself is not changed until message 406.
					member = new GroupMember();
					member.setId(currentUser.getId());
					member.setName(inputText);
					member.headUrl = currentUser.headUrl;
					new MemberUpdateTask().execute(member);
				} else if (mode.equals("GroupNotic")) {
					group.notice = inputText;
					new GroupUpdateTask().execute(group);
				}
			} else {
				showLongToast("输入框不能为空");
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_activity_mod_group);
		loadingDialog = new TimeoutProgressDialog(this);
		backIcon = (ImageView) findViewById(R.id.backIcon);
		titleText = (TextView) findViewById(R.id.titleName);
		rightTv = (TextView) findViewById(R.id.rightTv);
		inputEdit = (EditText) findViewById(R.id.info);
		dataManager = SqliteUserStore.getInstance(appContext);
		dbHelper = ChatManager.getInstance();
		backIcon.setOnClickListener(this);
		rightTv.setOnClickListener(this);
		// onTextChanged strips disallowed characters with filterInput; afterTextChanged then
		// applies TextFilter, updates the counter label and blocks saving past maxLength.
		inputEdit.addTextChangedListener(new TextWatcher() {
			private CharSequence lastText;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Past the limit the save label turns red and stops taking clicks, for example 11
				// characters in name mode. Empty text only greys the label and leaves it
				// clickable, so the empty check in onClick still applies.
				if (s.length() > maxLength) {
					rightTv.setTextColor(getResources().getColor(
							R.color.gp_red));
					rightTv.setClickable(false);
				} else {
					rightTv.setTextColor(getResources().getColor(
							R.color.gp_white));
					rightTv.setClickable(true);
				}
				if (s.length() == 0) {
					rightTv.setTextColor(getResources().getColor(
							R.color.gp_gray));
				}
				boolean text = TextFilter.needsFilter(s);
				if (text) {
					String filterText = TextFilter.filter(s);
					// Setting the text calls this watcher again, and the caret is moved to the end
					// because setText does not keep its position.
					inputEdit.setText(filterText);
					inputEdit.setSelection(filterText.length());
				}
				int length = inputEdit.getText().toString().length();
				// The counter counts the text after filtering, for example "确定(4/10)" for four
				// characters in name mode.
				rightTv.setText(String
						.valueOf("确定(" + length + "/" + maxLength + ")"));
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				lastText = s;
				// Reads the field rather than s and rewrites it only when filtering changed
				// something, so the nested call caused by setText finds equal strings and stops.
				String current = inputEdit.getText().toString();
				String replace = filterInput(current.toString());
				if (!current.equals(replace)) {
					inputEdit.setText(replace);
					inputEdit.setSelection(replace.length());
				}
			}
		});
		currentUser = AppContext.CurrentUser;
		Intent intent = getIntent();
		// The "GroupInfo" extra is required, because every mode reads or edits the group.
		group = (GroupInfo) intent.getSerializableExtra("GroupInfo");
		mode = intent.getStringExtra("ModG");
		String nickName = intent.getStringExtra("NickName");
		String GroupNotic = intent.getStringExtra("GroupNotic");
		// Fills the field from the group name or from the passed nickname or notice, then the
		// lines after the branch put the caret at the end.
		if (mode.equals("groupName")) {
			maxLength = 10;
			titleText.setText(getResources().getString(R.string.gp_groupName));
			inputEdit.setText(group.getName());
		} else if (mode.equals("nickName")) {
			maxLength = 10;
			titleText.setText(getResources().getString(R.string.gp_nickName));
			inputEdit.setText(nickName);
		} else if (mode.equals("GroupNotic")) {
			maxLength = 80;
			titleText.setText(getResources()
					.getString(R.string.gp_groupnotice));
			inputEdit.setText(GroupNotic);
		}
		int length = inputEdit.getText().length();
		inputEdit.setSelection(length);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent();
			intent.putExtra("Group", group);
			if (mode.equals("groupName")) {
				setResult(3, intent);
			} else if (mode.equals("nickName")) {
				setResult(2, intent);
			} else if (mode.equals("GroupNotic")) {
				setResult(3, intent);
			}
			finish();
			break;
		}
		return false;
	}

	// 修改群组信息
	final class GroupUpdateTask extends AsyncTask<GroupInfo, Integer, Boolean> {
		/**
		 * Sends the edited group; a missing connection manager counts as failure.
		 */
		@Override
		protected final Boolean doInBackground(GroupInfo... params) {
			GroupInfo group = params[0];
			Boolean result = false;
			if (NetService.connectionManager == null) {
				result = false;
			} else {
				result = NetService.connectionManager.sendMessage(group);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Only failure is handled here: the snapshot is restored, the dialog is closed and a
			// toast is shown. On success the dialog stays open until handleMessage2 dismisses it.
			if (!Boolean.TRUE.equals(result)) {
				group.setName(savedName);
				group.notice = savedNotice;
				loadingDialog.dismiss();
				showLongToast("修改失败");
			}
		}
	}

	// 修改群昵称
	final class MemberUpdateTask extends
			AsyncTask<GroupMember, Integer, Boolean> {
		/**
		 * Sends the member under this activity's group id with the type string "GPM"; the id comes
		 * from the outer group field, not from the task's parameters.
		 */
		@Override
		protected final Boolean doInBackground(GroupMember... params) {
			GroupMember member = params[0];
			Boolean result = false;
			if (NetService.connectionManager == null) {
				result = false;
			} else {
				result = NetService.connectionManager.sendRoleMember(group.getId(),
						member, "GPM");
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A failed nickname send needs no rollback, because the group object was not edited.
			if (!Boolean.TRUE.equals(result)) {
				loadingDialog.dismiss();
				showLongToast("修改失败");
			}
		}
	}
}
