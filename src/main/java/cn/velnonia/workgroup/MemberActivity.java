/*
 * Shows the members and sessions of one department as a list, keeping a back stack of earlier
 * lists keyed by level. onCreate takes the department from the "Depart" extra. Offline, it lists
 * the cached rows at once. Online, it deletes the cached rows for that department and starts
 * DepartTask, and a failed request falls back to showDepartment. showDepartment merges users and
 * sessions and pushes the list, title and department onto three maps under a new level; the back
 * icon or the Back key pops one level, and at level 1 the activity finishes.
 */
package cn.velnonia.workgroup;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bank.app.AppContext;
import bank.custom.adapter.DepartmentListAdapter;
import bank.data.model.Department2;
import bank.data.model.GroupMember;
import bank.data.model.SessionInfo;
import bank.userdb.MessageStore;
import bank.userdb.SqliteUserStore;
import bank.service.NetService;
import bank.tools.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class MemberActivity extends BaseActivity implements OnClickListener,
		OnItemClickListener {
	private ImageView backIcon;
	private TextView titleText;
	private TextView rightTv;
	private ArrayList<SessionInfo> items;
	private DepartmentListAdapter adapter;
	/**
	 * Lists shown at each level, keyed from 1 upward; titleHistory and departHistory hold the
	 * matching title and department under the same key, so all three are written and read
	 * together.
	 */
	private HashMap<Integer, ArrayList<SessionInfo>> itemsHistory;
	private HashMap<Integer, String> titleHistory;
	private HashMap<Integer, Department2> departHistory;
	/**
	 * Depth of the current view: 0 before anything is shown, set to 1 by message 1219, raised by
	 * each showDepartment and lowered by back navigation.
	 */
	private int level = 0;
	private GroupMember currentUser;
	private Department2 currentDepart;
	private ListView dataList;
	private TextView noResult;
	private SqliteUserStore dbHelper;
	private MessageStore dataManager;

	/**
	 * The search action is visible only while a department is selected; a level stored with a null
	 * department hides it.
	 */
	private void refreshSearchButton() {
		if (currentDepart != null)
			rightTv.setVisibility(View.VISIBLE);
		else
			rightTv.setVisibility(View.GONE);
	}

	/**
	 * Reads the department's users from the user store and appends its sessions, so users come
	 * first in the list. currentUser and currentDepart must be non-null. Each call pushes a new
	 * level: from level 0 the first call stores the list, title and department under key 1.
	 */
	private void showDepartment() {
		items = dbHelper.getUsersByDept(currentUser.getId(),
				currentDepart.getId());
		items.addAll(dataManager.loadSessionsByDept(currentDepart.getId(),
				currentUser.getId()));
		level++;
		itemsHistory.put(level, items);
		titleHistory.put(level, currentDepart.getName());
		departHistory.put(level, currentDepart);
		// The adapter reads this field directly, so it must be repointed before refreshList
		// notifies it.
		adapter.items = items;
		refreshList();
		titleText.setText(currentDepart.getName());
		refreshSearchButton();
		hideProgress();
	}

	/**
	 * Shows the empty-result label only when the adapter has no rows after the change is notified.
	 */
	private void refreshList() {
		adapter.notifyDataSetChanged();
		if (adapter.getCount() > 0) {
			noResult.setVisibility(View.GONE);
		} else {
			noResult.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void handleMessage2(Message message) {
		switch (message.what) {
		// Case 1219 resets the stack root: level becomes 1 and the user's sessions are stored with
		// the contacts title and a null department, so coming back to this level hides the search
		// action.
		case 1219:
			items = dataManager.loadSessions(currentUser.getId());
			level = 1;
			itemsHistory.put(level, items);
			titleHistory.put(level,
					getResources().getString(R.string.gp_main_activity_contacts));
			departHistory.put(level, null);
			adapter.items = items;
			refreshList();
			hideProgress();
			break;
		case 1220:
			// Cases 1220 and 1222 carry a displayable text in obj; they only show it and close the
			// progress dialog.
			showLongToast(message.obj.toString());
			hideProgress();
			break;
		case 1221:
			showDepartment();
			break;
		case 1222:
			showLongToast(message.obj.toString());
			hideProgress();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backIcon:
			// At level 1 there is nothing to pop, so the screen closes; at level 0 the tap does
			// nothing.
			if (level == 1) {
				finish();
			} else if (level > 1) {
				// Pops the current level and restores the list, title and department of the level
				// below; currentDepart must be restored as well so that the search action matches
				// the shown level.
				itemsHistory.remove(level);
				--level;
				items = itemsHistory.get(level);
				adapter.items = items;
				refreshList();
				titleText.setText(titleHistory.get(level));
				currentDepart = departHistory.get(level);
				refreshSearchButton();
			}
			break;
		case R.id.rightTv:
			if (currentDepart != null) {
				startActivity(new Intent(MemberActivity.this,
						SearchFriendActivity.class));
			} else {
				showShortToast("已是最高部门");
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_activity_member);
		backIcon = (ImageView) findViewById(R.id.backIcon);
		titleText = (TextView) findViewById(R.id.titleName);
		rightTv = (TextView) findViewById(R.id.rightTv);
		dataList = (ListView) findViewById(R.id.dataList);
		noResult = (TextView) findViewById(R.id.noResult);
		titleText.setText(getResources().getString(
				R.string.gp_main_activity_contacts));
		rightTv.setBackgroundResource(R.drawable.gp_title_search_icon);
		refreshSearchButton();
		dbHelper = SqliteUserStore.getInstance(MemberActivity.appContext);
		dataManager = MessageStore.getInstance(MemberActivity.appContext);
		currentUser = AppContext.CurrentUser;
		// The "Depart" extra must hold a department, because both branches below read
		// currentDepart.
		currentDepart = (Department2) getIntent().getSerializableExtra("Depart");
		itemsHistory = new HashMap<Integer, ArrayList<SessionInfo>>();
		titleHistory = new HashMap<Integer, String>();
		departHistory = new HashMap<Integer, Department2>();
		items = new ArrayList<SessionInfo>();
		adapter = new DepartmentListAdapter(this, items);
		dataList.setAdapter(adapter);
		backIcon.setOnClickListener(this);
		rightTv.setOnClickListener(this);
		dataList.setOnItemClickListener(this);
		createProgressDialog();
		showProgress();
		// Offline, the cached rows for the department are shown at once. Online, the cached users
		// and sessions of this department are deleted first, so a later showDepartment lists only
		// rows stored after this point.
		if (!NetworkUtil
				.isNetworkConnected(getApplicationContext())) {
			showDepartment();
		} else {
			String departId = currentDepart.getId();
			dataManager.deleteSessionsByDept(currentUser.getId(), departId);
			dbHelper.deleteUsersByDept(currentUser.getId(), departId);
			showProgress();
			// 请求时只取部门编号中"Z"之后的部分
			String id = departId.substring(departId.indexOf("Z") + 1);
			new DepartTask().execute(id);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A tapped department opens its own card screen instead of drilling down in place, but
		// currentDepart is still overwritten with it while this list stays on its level.
		SessionInfo bean = adapter.getContact(position);
		if (bean instanceof Department2) {
			currentDepart = (Department2) bean;
			Intent intent = new Intent(appContext,
					DepartmentCardActivity.class);
			intent.putExtra("Depart", currentDepart);
			startActivity(intent);
		} else if (bean instanceof GroupMember) {
			Intent intent = new Intent(this, RtxChatActivity.class);
			intent.putExtra("Bean", bean);
			startActivityForResult(intent, 0);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Mirrors the back icon in onClick: finish at level 1, otherwise pop one level.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (level == 1) {
				finish();
			} else if (level > 1) {
				itemsHistory.remove(level);
				--level;
				items = itemsHistory.get(level);
				adapter.items = items;
				refreshList();
				titleText.setText(titleHistory.get(level));
				currentDepart = departHistory.get(level);
				refreshSearchButton();
			}
		}
		return false;
	}

	//获取部门信息
	final class DepartTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected final Boolean doInBackground(String... params) {
			String id = params[0];
			Boolean result = false;
			if (NetService.connectionManager == null) {
				result = false;
			} else {
				result = NetService.connectionManager.requestDeptList(id);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A false or null result lists whatever the cache now holds. On success nothing is
			// shown from here, and showDepartment is otherwise reached through message 1221 in
			// handleMessage2.
			if (!Boolean.TRUE.equals(result)) {
				showDepartment();
			}
		}
	}
}
