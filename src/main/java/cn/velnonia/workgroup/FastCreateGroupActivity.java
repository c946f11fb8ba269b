/*
 * Lets the user browse the department tree and tick people, either to create a chat group or, when
 * an "executor" extra is given, to return the chosen people to the caller. Browsing works like the
 * department screen: a depth-keyed history of lists, filled from the local stores once
 * handleMessage2 gets 1219 (root) or 1221 (department) replies to NetService requests. Creating a
 * group is a chain of replies. CreateGroupTask leads to 317, which registers the group, dispatches
 * it and starts AddMembersTask. That leads to 2001, which dispatches per-member messages and opens
 * the group screen. The group screen's result is handed back up through onActivityResult.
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
import bank.custom.adapter.CheckableContactAdapter;
import bank.data.model.Department2;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.data.model.GroupMessage;
import bank.data.model.SessionInfo;
import bank.net.MessageDispatcher;
import bank.userdb.MessageStore;
import bank.userdb.SqliteUserStore;
import bank.service.NetService;
import bank.tools.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 快速创建群页面
 */
public class FastCreateGroupActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ImageView backIcon;
    private TextView titleView;
    private TextView rightButton;
    private ListView listView;
    private TextView emptyView;

    private MessageStore contactStore;
    private SqliteUserStore dataManager;
    private CheckableContactAdapter adapter;

    private MessageDispatcher messageSender;

    private GroupMember currentUser;
    private GroupInfo currentGroup;

    private ArrayList<SessionInfo> members;
    private HashMap<Integer, ArrayList<SessionInfo>> listHistory;
    /**
     * The full id of the last tapped department, used to request and read that department's
     * members.
     */
    private String selectedDeptId;
    /**
     * Ticked people keyed by id, so the same person reached through two departments counts once.
     */
    private HashMap<String, GroupMember> selectedMembers;
    /**
     * Built on confirm: names joined by ",", ids joined by "|". The names become the group name,
     * and the ids are sent to AddMembersTask.
     */
    private String selectedNames;
    private String selectedIds;
    //选择执行人
    private String executor;
    private int depth = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gp_activity_fast_create_group);
        // A non-empty "executor" extra switches the screen into pick-and-return mode instead of
        // group creation.
        executor = getIntent().getStringExtra("executor");

        backIcon = (ImageView) findViewById(R.id.backIcon);
        titleView = (TextView) findViewById(R.id.titleName);
        rightButton = (TextView) findViewById(R.id.rightTv);
        listView = (ListView) findViewById(R.id.dataList);
        emptyView = (TextView) findViewById(R.id.noResult);

        if (executor == null || "".equals(executor)) {
            titleView.setText(getResources().getString(R.string.gp_choose_member));
        } else {
            titleView.setText(getResources().getString(R.string.gp_choose_executor));
        }

        rightButton.setText(getResources().getString(R.string.gp_queding));

        // May stay null here; each dispatch site below retries the lookup before sending.
        if (NetService.connectionManager != null) {
            messageSender = NetService.connectionManager.manager.dispatcher;
        }

        dataManager = SqliteUserStore.getInstance(appContext);
        contactStore = MessageStore.getInstance(appContext);
        currentUser = AppContext.CurrentUser;

        selectedMembers = new HashMap<String, GroupMember>();
        listHistory = new HashMap<Integer, ArrayList<SessionInfo>>();
        members = new ArrayList<SessionInfo>();
        adapter = new CheckableContactAdapter(this, members);

        listView.setAdapter(adapter);

        backIcon.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);

        createProgressDialog();
        showProgress();
        // Offline, the root list is read locally. Online, the cache is cleared and the root
        // department list is requested; the 1219 reply fills the list.
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            loadRootContacts();
        } else {
            contactStore.clearCache(currentUser.getId());
            new LoadContactsTask().execute();
        }
    }

    @Override
    public final void handleMessage2(Message msg) {
        switch (msg.what) {
            case 1219:
                loadRootContacts();
                break;
            case 1221:
                // The requested department's data has arrived, so one level is pushed from the
                // local stores.
                loadDeptMembers();
                break;
            case 1222:
            case 1220:
                showLongToast(msg.obj.toString());
                break;
            case 317:
                //创建群成功后进行的操作
                currentGroup = ((GroupInfo) msg.obj);
                currentGroup.groupType = "G";
                currentGroup.setName(selectedNames);
                if (NetService.connectionManager != null) {
                    // Registers the new group in the connection manager's room map under its id,
                    // when a manager exists.
                    NetService.connectionManager.manager.getRooms().put(currentGroup.getId(), currentGroup);
                }
                GroupMessage message = new GroupMessage();
                message.group = currentGroup;
                message.userId = currentUser.getId();
                // 306 saves the group (MessageDispatcher)
                message.type = 306;
                if (messageSender == null && NetService.connectionManager != null) {
                    messageSender = NetService.connectionManager.manager.dispatcher;
                }
                if (messageSender != null) {
                    messageSender.dispatch(message);
                }
                //客户端群创建成功后，通知服务端添加群成员
                new AddMembersTask().execute(currentGroup.getId(), selectedIds);
                break;
            case 318:
                showLongToast("创建群失败,请检查网络!");
                break;
            case 2001:
                //向每个选中的成员分发入群消息
                String groupId = msg.obj.toString();
                if (selectedMembers.size() > 0) {
                    Object[] ids = selectedMembers.keySet().toArray();
                    for (Object key : ids) {
                        GroupMember member = selectedMembers.get(key);
                        if (member == null || currentGroup == null) {
                            continue;
                        }
                        currentGroup.serverId = groupId;
                        // One GroupMessage per member is dispatched twice, first as type 325 and
                        // then as type 332. People skipped by the null check get no messages.
                        GroupMessage actMessage = new GroupMessage();
                        actMessage.group = currentGroup;
                        actMessage.member = member;
                        actMessage.userId = currentUser.getId();
                        actMessage.type = 325;
                        if (messageSender == null && NetService.connectionManager != null) {
                            messageSender = NetService.connectionManager.manager.dispatcher;
                        }
                        if (messageSender != null) {
                            messageSender.dispatch(actMessage);
                        }
                        actMessage.type = 332;
                        if (messageSender == null && NetService.connectionManager != null) {
                            messageSender = NetService.connectionManager.manager.dispatcher;
                        }
                        if (messageSender != null) {
                            messageSender.dispatch(actMessage);
                        }
                    }

                    // The group screen opens only when people were selected; its result comes back
                    // through onActivityResult with request code 0.
                    Intent intent = new Intent(this, RtxGroupActivity.class);
                    intent.putExtra("from", "group");
                    intent.putExtra("Bean", currentGroup);
                    startActivityForResult(intent, 0);
                }
                break;
            case 326:
                showLongToast("拉取成员不成功");
                break;
            default:
                break;
        }
    }

    /**
     * The Boolean result is not read; the flow continues only when handleMessage2 receives 317,
     * and 318 reports failure.
     */
    final class CreateGroupTask extends AsyncTask<String, String, Boolean> {

        @Override
        protected final Boolean doInBackground(String[] array) {
            if (NetService.connectionManager == null) {
                return false;
            } else {
                return NetService.connectionManager.createGroup(array[0], array[1]);
            }
        }

    }

    final class AddMembersTask extends AsyncTask<String, String, Boolean> {
        @Override
        protected final Boolean doInBackground(String[] array) {
            if (NetService.connectionManager == null) {
                return false;
            } else {
                return NetService.connectionManager.addGroupMembers(array[0], array[1]);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The group screen's result is passed to this screen's caller with result code 1, and
            // this screen closes.
            case 0:
                setResult(1, data);
                finish();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backIcon:
                // Pops one browsing level. The selection in selectedMembers is kept across levels,
                // and depth 1 closes the screen.
                if (depth == 1) {
                    finish();
                } else if (depth > 1) {
                    listHistory.remove(depth);
                    depth = depth - 1;
                    members = listHistory.get(depth);
                    adapter.setItems(members);
                    refreshList();
                }
                break;
            case R.id.rightTv:
                // Builds both strings from the selection. For example, Ann (id a1) and Bo (id b2)
                // give "Ann,Bo" and "a1|b2" after the trailing separator is cut, with order
                // following HashMap iteration.
                selectedNames = "";
                selectedIds = "";
                if (selectedMembers.size() > 0) {
                    Object[] ids = selectedMembers.keySet().toArray();
                    for (Object key : ids) {
                        GroupMember member = selectedMembers.get(key);
                        selectedNames += member.getName() + ",";
                        selectedIds += member.getId() + "|";
                    }
                    selectedNames = selectedNames.substring(0,
                            selectedNames.lastIndexOf(","));
                    selectedIds = selectedIds.substring(0,
                            selectedIds.lastIndexOf("|"));

                    // Group mode starts creation with the names and type "G". Executor mode
                    // returns the ids as "executorid" and the names as "executor" with RESULT_OK.
                    if (executor == null || "".equals(executor)) {
                        new CreateGroupTask().execute(selectedNames, "G");
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("executorid", selectedIds);
                        intent.putExtra("executor", selectedNames);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } else {
                    if (executor == null || "".equals(executor)) {
                        showLongToast("请选择群成员");
                    } else {
                        showLongToast("请选择执行人");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resets the history to the root contact list at depth 1 and closes the progress dialog.
     */
    private void loadRootContacts() {
        members = contactStore.getContactList(currentUser.getId());
        depth = 1;
        listHistory.put(depth, members);
        adapter.setItems(members);
        refreshList();
        hideProgress();
    }

    /**
     * Pushes the department's users followed by its stored contact entries, with no sorting. Both
     * the 1221 reply and the offline and failure paths call this, so each call adds one level.
     */
    private void loadDeptMembers() {
        members = dataManager.getUsersByDept(currentUser.getId(), selectedDeptId);
        members.addAll(contactStore.getContactList(selectedDeptId, currentUser.getId()));
        depth = depth + 1;
        listHistory.put(depth, members);
        adapter.setItems(members);
        refreshList();
        hideProgress();
    }

    private void refreshList() {
        adapter.notifyDataSetChanged();
        if (adapter.getCount() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    final class LoadContactsTask extends AsyncTask<String, String, Boolean> {
        LoadContactsTask() {
        }

        @Override
        protected Boolean doInBackground(String[] paramArrayOfString) {
            if (NetService.connectionManager == null) {
                return false;
            } else {
                // 请求根部门, 回复 1219 时显示
                return NetService.connectionManager.requestDeptList("0");
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Covers both false and null; either way the root list is loaded locally.
            if (!Boolean.TRUE.equals(result)) {
                loadRootContacts();
            }
        }

    }

    final class LoadDeptMembersTask extends AsyncTask<String, String, Boolean> {

        @Override
        protected final Boolean doInBackground(String[] array) {
            if (NetService.connectionManager == null) {
                return false;
            } else {
                return NetService.connectionManager.requestDeptList(array[0]);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On failure the level is still pushed, built from whatever the local stores hold for
            // selectedDeptId.
            if (!Boolean.TRUE.equals(result)) {
                loadDeptMembers();
            }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SessionInfo info = adapter.getItemAt(position);
        if (info instanceof Department2) {
            Department2 thisDeptment = (Department2) info;
            selectedDeptId = thisDeptment.getId();
            if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
                loadDeptMembers();
                return;
            }
            // Clears this department's cached contacts and users so that the reply's data is not
            // mixed with old rows.
            contactStore.clearCache(currentUser.getId(), selectedDeptId);
            dataManager.deleteUsersByDept(currentUser.getId(), selectedDeptId);
            showProgress();
            // The request uses only the text after the first "Z" of the department id, while the
            // local stores keep the full id.
            String deptId = selectedDeptId.substring(selectedDeptId.indexOf("Z") + 1);
            new LoadDeptMembersTask().execute(deptId);
        } else if (info instanceof GroupMember) {
            GroupMember thisUser = (GroupMember) info;
            // The tapped row's holder is toggled directly, and checkedStates is updated so the
            // adapter redraws the same state when the row is rebuilt.
            CheckableContactAdapter.ViewHolder holder = (CheckableContactAdapter.ViewHolder) view.getTag();
            holder.checkBox.toggle();
            if (holder.checkBox.isChecked()) {
                adapter.checkedStates.put(thisUser.getId(), true);
                selectedMembers.put(thisUser.getId(), thisUser);
            } else {
                adapter.checkedStates.put(thisUser.getId(), false);
                selectedMembers.remove(thisUser.getId());
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (depth == 1) {
                finish();
            } else if (depth > 1) {
                listHistory.remove(depth);
                depth = depth - 1;
                members = listHistory.get(depth);
                adapter.setItems(members);
                refreshList();
            }
        }
        return false;
    }

}
