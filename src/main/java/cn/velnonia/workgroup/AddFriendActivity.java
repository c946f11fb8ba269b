/*
 * Searches for friends or group members and shows the matches in a list. The launch extras give a
 * flagActivity value, which picks the title and is passed to AddFriendAdapter along with a group.
 * The search button clears the list and runs SearchFriendTask, which sends type "S" and the query
 * through NetService.connectionManager.sendAckPair. The task's boolean only decides whether a
 * loading dialog appears. Results arrive later as message 410 carrying a List<GroupMember>; that
 * message dismisses the dialog and fills the list.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.custom.adapter.AddFriendAdapter;
import bank.custom.ui.TimeoutProgressDialog;
import bank.service.NetService;

import java.util.ArrayList;
import java.util.List;

public class AddFriendActivity extends BaseActivity implements OnClickListener {

	private Intent launchIntent;
	private Bundle extras;
	private TextView titleView;
	private ImageView backButton;
	private TextView queryEdit;
	private Button searchButton;
	Button clearButton;
	private ListView friendsList;
	private AddFriendAdapter friendsAdapter;
	private List<GroupMember> friends = new ArrayList<GroupMember>();
	private TimeoutProgressDialog loadingDialog;
	private String flagActivity;
	private GroupInfo group;

	/**
	 * Message 410 appends to friends, which the search button cleared beforehand. An empty result
	 * clears the list, hides it and shows a failure toast.
	 */
	@Override
	public final void handleMessage2(Message msg) {
		switch (msg.what) {
		case 410:
			// The null check covers a 410 that arrives before the task has created any dialog.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			List<GroupMember> lists = (List<GroupMember>) msg.obj;
			if (lists.size() > 0) {
				for (GroupMember friend : lists) {
					friends.add(friend);
				}
				friendsAdapter.notifyDataSetChanged();
			} else {
				friends.clear();
				friendsList.setVisibility(View.GONE);
				Toast.makeText(AddFriendActivity.this, "查找好友失败!",
						Toast.LENGTH_SHORT).show();
			}
			break;
		// Codes 313, 421, 325 and 326 only show a toast and leave the list unchanged.
		case 313:
			showLongToast("添加好友请求发送成功");
			break;
		case 421:
			showLongToast("添加好友请求发送失败");
			break;
		case 325:
			showShortToast("添加群成员成功!");
			break;
		case 326:
			showShortToast("添加群成员失败!");
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			finish();
		} else if (v == searchButton) {
			// The list is cleared and shown before the query is checked, so even a rejected blank
			// query empties the previous results.
			friends.clear();
			friendsAdapter.notifyDataSetChanged();
			friendsList.setVisibility(View.VISIBLE);
			String temp = queryEdit.getText().toString().trim();
			if ("".equals(temp)) {
				Toast.makeText(this, "请输入查询条件", Toast.LENGTH_SHORT).show();
			} else {
				// Without a connection manager, nothing is sent and no message is shown.
				if (NetService.connectionManager != null) {
					String searchType = "S";
					new SearchFriendTask().execute(searchType, temp);
					NetService.connectionManager.manager.accountMap.clear();
				}
			}
		} else if (v == clearButton) {
			queryEdit.setText("");
			clearButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_add_friend);
		launchIntent = getIntent();
		extras = launchIntent.getExtras();
		flagActivity = extras.getString("flagActivity");
		group = (GroupInfo) extras.getSerializable("group");
		titleView = (TextView) findViewById(R.id.titleName);
		backButton = (ImageView) findViewById(R.id.backIcon);
		// Any value other than "addFriend" or "addGrouper" leaves the layout's default title.
		if ("addFriend".equals(flagActivity)) {
			titleView.setText("添加好友");
		} else if ("addGrouper".equals(flagActivity)) {
			titleView.setText("加入群");
		}
		clearButton = (Button) findViewById(R.id.clear_text);
		queryEdit = (TextView) findViewById(R.id.editText1);
		searchButton = (Button) findViewById(R.id.find);
		friendsList = (ListView) findViewById(R.id.friends_list);
		friendsAdapter = new AddFriendAdapter(this, friends, flagActivity);
		// The group from the extras is handed to the adapter so its rows can act on that group.
		friendsAdapter.group = group;
		friendsList.setAdapter(friendsAdapter);
		backButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);

		queryEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2,
					int arg3) {
				if (cs.length() <= 0) {
					clearButton.setVisibility(View.GONE);
				} else {
					clearButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the screen and reports the event as consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Takes params[0] as the search type and params[1] as the query. It returns sendAckPair's
	 * result, or false when there is no connection manager.
	 */
	final class  SearchFriendTask extends AsyncTask<Object, Object, Object>{
		@Override
		protected Object doInBackground(Object... params) {
			Object[] temp = params;
			if (NetService.connectionManager != null) {
				return NetService.connectionManager.sendAckPair(
						(String) temp[0], (String) temp[1]);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean bool = (Boolean) result;
			// False shows a failure toast. True means the request was sent, so a loading dialog
			// stays up until message 410 dismisses it.
			if(!bool){
				Toast.makeText(AddFriendActivity.this, "查找好友失败!",
						Toast.LENGTH_SHORT).show();
			}else{
				loadingDialog = new TimeoutProgressDialog(
						AddFriendActivity.this);
				loadingDialog.setMessage("正在查找好友......");
				loadingDialog.show();
			}
			super.onPostExecute(bool);
		}
		
	}
}
