/*
 * Lets the user walk a department tree, tick members, and then either create a group or add the
 * members to an existing one. Each level is shown as a page. When online, the cached rows are
 * cleared and refetched, and a reply code of 1219 or 1221 reloads the page from the local stores;
 * offline or after a failed request, the page is read straight from the cache. pageHistory keeps
 * one list per depth so that going back restores the earlier list without a new query. Confirming
 * a new group runs CreateGroupTask; code 317 records the group and adds the members, and code 2001
 * saves each member, dispatches notices and opens RtxGroupActivity.
 */
package cn.velnonia.workgroup;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bank.app.AppContext;
import bank.data.model.Department2;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMessage;
import bank.data.model.SessionInfo;
import bank.userdb.ChatManager;
import bank.userdb.MessageStore;
import bank.userdb.SqliteUserStore;
import bank.data.model.GroupMember;
import bank.net.MessageDispatcher;
import bank.custom.adapter.FastCreateGroupAdapter;
import bank.service.NetService;
import bank.tools.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ChooseGroupMemberActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private ImageView backButton;
	private TextView titleView, confirmButton, emptyView;
	private ListView memberList;

	private GroupMember currentUser;
	private GroupInfo group;
	/**
	 * Selected members keyed by id; this map, not the adapter's checkbox state, decides what
	 * confirm sends.
	 */
	private HashMap<String, GroupMember> groupMember;

	private MessageStore contactDao;
	private SqliteUserStore memberDao;
	private ChatManager groupDao;

	private MessageDispatcher transportWorker;

	private FastCreateGroupAdapter adapter;

	private ArrayList<SessionInfo> currentList;
	/**
	 * Maps each depth (1 = root) to the list shown there; entries above pageIndex are removed when
	 * going back.
	 */
	private HashMap<Integer, ArrayList<SessionInfo>> pageHistory;
	private int pageIndex = 1;

	/**
	 * Ids that start checked and cannot be unticked: the passed-in member for a new group, or the
	 * current members in add mode.
	 */
	private ArrayList<String> groupMemberIds;
	private String groupNames, selectedId, newGroupName, memberIds;

	private GroupMember newMember;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_activity_fast_create_group);

		// header view
		backButton = (ImageView) findViewById(R.id.backIcon);
		titleView = (TextView) findViewById(R.id.titleName);
		confirmButton = (TextView) findViewById(R.id.rightTv);

		memberList = (ListView) findViewById(R.id.dataList);
		emptyView = (TextView) findViewById(R.id.noResult);
		titleView.setText(getResources().getString(R.string.gp_choose_member));
		confirmButton.setText(getResources().getString(R.string.gp_queding));
		if (NetService.connectionManager != null)
			transportWorker = NetService.connectionManager.manager.dispatcher;
		groupDao = ChatManager.getInstance();
		memberDao = SqliteUserStore.getInstance(BaseActivity.appContext);
		contactDao = MessageStore.getInstance(BaseActivity.appContext);
		currentUser = AppContext.CurrentUser;
		pageHistory = new HashMap<Integer, ArrayList<SessionInfo>>();
		groupMemberIds = new ArrayList<String>();
		groupMember = new HashMap<String, GroupMember>();
		backButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		memberList.setOnItemClickListener(this);
		createProgressDialog();
		showProgress();
		Intent intent = getIntent();
		newGroupName = intent.getStringExtra("newGroup");

		newMember = (GroupMember) intent.getSerializableExtra("newMember");
		// An empty or missing "newGroup" extra means add mode. In new-group mode the "newMember"
		// extra must be present, or getId throws.
		if (newGroupName == null || "".equals(newGroupName))
		{
			// 向已有群添加成员
			groupMemberIds = intent.getStringArrayListExtra("Member");
			group = (GroupInfo) intent.getSerializableExtra("GroupId");
		}
		else
		{
			// 新建群,预先选中传入的成员
			groupMemberIds.clear();
			groupMemberIds.add(newMember.getId());
			groupMember.put(newMember.getId(), newMember);
		}
		currentList = new ArrayList<SessionInfo>();
		// The adapter keeps this id list to pre-check rows. In add mode it is the list from the
		// intent, not the one created above.
		adapter = new FastCreateGroupAdapter(this, currentList, groupMemberIds);
		memberList.setAdapter(adapter);
		if (!NetworkUtil.isNetworkConnected(getApplicationContext()))
		{
			loadFirstPage();
		}
		else
		{
			// The root departments are cleared first, so the reply repopulates them instead of
			// mixing with old rows.
			contactDao.clearDepartments(currentUser.getId());
			new LoadGroupsTask().execute();
		}
	}

	final class LoadGroupsTask extends AsyncTask<String, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... params)
		{
			if (NetService.connectionManager == null)
			{
				return false;
			}
			// 请求根部门, 回复 1219 时显示
			return NetService.connectionManager.requestDeptList("0");
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// false or null (no connection manager, or the request failed) falls back to whatever
			// the local store holds.
			if (!Boolean.TRUE.equals(result))
			{
				loadFirstPage();
			}
		}
	}

	private void loadFirstPage()
	{
		currentList = contactDao.getDepartments(currentUser.getId());
		pageIndex = 1;
		pageHistory.put(pageIndex, currentList);
		adapter.setContacts(currentList);
		refreshList();
		hideProgress();
	}

	private void loadNextPage()
	{
		// Users in the selected department are listed first, then its sub-departments are appended
		// after them.
		currentList = memberDao.getUsersByDept(currentUser.getId(), selectedId);
		currentList.addAll(contactDao.getSubDepartments(selectedId, currentUser.getId()));
		// Each drill-down pushes a new depth; onClick and onKeyDown pop it.
		pageIndex++;
		pageHistory.put(pageIndex, currentList);
		adapter.setContacts(currentList);
		refreshList();
		hideProgress();
	}

	private void refreshList()
	{
		adapter.notifyDataSetChanged();
		if (adapter.getCount() > 0)
			emptyView.setVisibility(View.GONE);
		else
			emptyView.setVisibility(View.VISIBLE);
	}

	@Override
	public final void handleMessage2(Message msg)
	{
		switch (msg.what)
		{
		case 1219:
		{

			loadFirstPage();
			break;
		}
		case 1221:
		{
			loadNextPage();
			break;
		}
		case 317:
		{// 建群成功
			group = (GroupInfo) msg.obj;
			// The created group is named after the selected members' names joined by commas, as
			// built in onClick.
			group.groupType = "G";// 群类型
			group.setName(groupNames);
			if (NetService.connectionManager != null)
				NetService.connectionManager.manager.getRooms().put(group.getId(), group);
			GroupMessage g = new GroupMessage();
			g.group = group;
			g.userId = currentUser.getId();
			// 306 saves the group (MessageDispatcher)
			g.type = 306;
			// The dispatcher is fetched lazily, because onCreate may have run before a connection
			// manager existed.
			if (transportWorker == null && NetService.connectionManager != null)
				transportWorker = NetService.connectionManager.manager.dispatcher;
			if (transportWorker != null)
				transportWorker.dispatch(g);

			// The members chosen before creation are then added under the new group's id.
			new AddMemberTask().execute(group.getId(), memberIds);
			break;
		}
		case 318:
		{
			showLongToast("创建群失败,请检查网络!");
			break;
		}
		case 2001:
		{
			// The server's id is kept as serverId, while members are saved under the local
			// group id. group must already be set, either from the intent or by case 317.
			String groupId = msg.obj.toString();
			// With nothing selected, neither saves nor navigation happen.
			if (groupMember.size() > 0)
			{
				// 保存每个已选成员并发送通知
				for (Object key : groupMember.keySet().toArray())
				{
					GroupMember m = groupMember.get(key);
					if (m != null && group != null)
					{
						group.serverId = groupId;
						GroupMessage g = new GroupMessage();
						g.group = group;
						g.member = m;
						g.userId = currentUser.getId();
						groupDao.saveGroupMember(group.getId(), currentUser.getId(), m);
						g.type = 332;
						if (transportWorker == null && NetService.connectionManager != null)
							transportWorker = NetService.connectionManager.manager.dispatcher;
						if (transportWorker != null)
							transportWorker.dispatch(g);
					}
				}
				Intent intent2 = new Intent(this, RtxGroupActivity.class);
				intent2.putExtra("from", "group");
				intent2.putExtra("Bean", group);
				// Request code 0 is what onActivityResult matches to close this screen too.
				startActivityForResult(intent2, 0);
			}
			break;
		}
		case 326:
		{
			showLongToast("拉取成员不成功");
			break;
		}
		default:
		{
			break;
		}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 0:
		{
			// Whatever RtxGroupActivity returns is passed up with result 1, whatever its own
			// resultCode was.
			setResult(1, data);
			finish();
			break;
		}
		default:
		{
			break;
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.backIcon)
		{
			// On the root page, back ends the activity with result 0. Deeper pages step back to
			// the cached list without a query.
			if (pageIndex == 1)
			{
				setResult(0);
				finish();
			}
			else if (pageIndex > 1)
			{
				pageHistory.remove(pageIndex);
				pageIndex--;
				currentList = pageHistory.get(pageIndex);
				adapter.setContacts(currentList);
				refreshList();
			}
		}
		else if (id == R.id.rightTv)
		{// 确定
			memberIds = "";
			groupNames = "";
			if (groupMember.size() > 0)
			{
				for (Object key : groupMember.keySet().toArray())
				{
					GroupMember g = groupMember.get(key);
					memberIds += g.getId() + "|";
					groupNames += g.getName() + ",";
				}
				// The trailing separator is stripped: ids a and b give "a|b|", which becomes
				// "a|b", and names "A,B," become "A,B". The order follows HashMap iteration.
				memberIds = memberIds.substring(0, memberIds.lastIndexOf("|"));
				groupNames = groupNames.substring(0, groupNames.lastIndexOf(","));

				if (newGroupName != null && !"".equals(newGroupName))
				{
					// 创建群
					// 发送数据给服务器
					new CreateGroupTask().execute(groupNames, "G");
				}
				else
				{
					// 发送添加群成员信息给服务器
					new AddMemberTask().execute(group.getId(), memberIds);
				}
			}
			else
			{
				showLongToast("请选择群成员");
			}
		}
	}

	final class CreateGroupTask extends AsyncTask<String, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... params)
		{
			if (NetService.connectionManager == null)
			{
				return false;
			}
			return NetService.connectionManager.createGroup(params[0], params[1]);
		}
	}

	final class AddMemberTask extends AsyncTask<String, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... params)
		{
			if (NetService.connectionManager == null)
			{
				return false;
			}
			return NetService.connectionManager.addGroupMembers(params[0], params[1]);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		SessionInfo c = adapter.getContact(position);
		if (c instanceof Department2)
		{
			Department2 d = (Department2) c;
			selectedId = d.getId();
			if (!NetworkUtil.isNetworkConnected(getApplicationContext()))
			{
				loadNextPage();
			}
			else
			{
				contactDao.clearSubDepartments(currentUser.getId(), selectedId);
				memberDao.deleteUsersByDept(currentUser.getId(), selectedId);

				showProgress();
				// 取"Z"之后的部分作为请求的部门id
				String deptId = selectedId.substring(selectedId.indexOf("Z") + 1);
				new FetchTask().execute(deptId);
			}
		}
		else if (c instanceof GroupMember)
		{
			GroupMember member = (GroupMember) c;
			// The checkbox is toggled on the row's own holder, so the visual state flips before
			// the checks below run.
			FastCreateGroupAdapter.ContactHolder holder = (FastCreateGroupAdapter.ContactHolder) view.getTag();
			holder.checkBox.toggle();
			// 已经是群成员的保持选中
			for (String id2 : groupMemberIds)
			{
				// A member already in groupMemberIds is forced back to checked and is never put
				// into or removed from groupMember here.
				if (member.getId().equals(id2))
				{
					adapter.checkedMap.put(member.getId(), true);
					adapter.notifyDataSetChanged();
					return;
				}
			}
			// Only members not fixed above are added to or removed from the selection by the new
			// checkbox state.
			if (holder.checkBox.isChecked())
			{
				adapter.checkedMap.put(member.getId(), true);
				groupMember.put(member.getId(), member);
			}
			else
			{
				adapter.checkedMap.put(member.getId(), false);
				groupMember.remove(member.getId());
			}
			adapter.notifyDataSetChanged();
		}

	}

	final class FetchTask extends AsyncTask<String, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... params)
		{
			if (NetService.connectionManager == null)
			{
				return false;
			}
			return NetService.connectionManager.requestDeptList(params[0]);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// The same fallback as LoadGroupsTask: on failure the selected department is built
			// from the local store.
			if (!Boolean.TRUE.equals(result))
			{
				loadNextPage();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Unlike the back icon, this leaves without setting a result.
			if (pageIndex == 1)
			{
				finish();
			}
			else if (pageIndex > 1)
			{
				pageHistory.remove(pageIndex);
				pageIndex--;
				currentList = pageHistory.get(pageIndex);
				adapter.setContacts(currentList);
				refreshList();
			}
		}
		// false is returned for every key, including back, so the event is reported as not
		// handled.
		return false;
	}
}
