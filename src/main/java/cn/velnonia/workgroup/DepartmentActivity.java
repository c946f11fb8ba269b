/*
 * Shows the organization tree as a drill-down list: the root contact list first, then a
 * department's users and entries each time the server reports that department's data ready.
 * onCreate asks NetService for the root department list when online and falls back to the local
 * MessageStore when offline or when the request fails. Replies arrive in handleMessage2. Code 1219
 * reloads the root, and 1221 pushes a new level built from SqliteUserStore and MessageStore for
 * currentDept. Each level's list, title and department are kept in three maps keyed by depth, so
 * the back icon and the back key can pop one level until depth 1, which closes the screen.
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
import bank.custom.adapter.DepartmentListAdapter;
import bank.data.model.Department2;
import bank.data.model.GroupMember;
import bank.data.model.SessionInfo;
import bank.data.sort.ContactComparator;
import bank.userdb.MessageStore;
import bank.userdb.SqliteUserStore;
import bank.service.NetService;
import bank.tools.NetworkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Tapping a department opens its card screen, and tapping a person opens a chat.
 */
public class DepartmentActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    private ImageView backIcon;
    private TextView titleView;
    private TextView rightButton;
    private ListView listView;
    private TextView emptyView;

    private SqliteUserStore dataManager;
    private MessageStore contactStore;
    private DepartmentListAdapter adapter;

    private GroupMember currentUser;
    private Department2 currentDept;

    // 按层级保存的列表、标题和部门，用于返回上一级
    private ArrayList<SessionInfo> members;
    /**
     * Keys run from 1 to depth. Level 1 is the root, whose deptHistory entry is null, so the right
     * button stays hidden there.
     */
    private HashMap<Integer, ArrayList<SessionInfo>> listHistory;
    private HashMap<Integer, String> titleHistory;
    private HashMap<Integer, Department2> deptHistory;
    /**
     * The current level. 1 means the root list, and each 1221 reply adds one.
     */
    private int depth = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gp_activity_department);

        backIcon = (ImageView) findViewById(R.id.backIcon);
        titleView = (TextView) findViewById(R.id.titleName);
        rightButton = (TextView) findViewById(R.id.rightTv);
        listView = (ListView) findViewById(R.id.dataList);
        emptyView = (TextView) findViewById(R.id.noResult);

        titleView.setText(getResources().getString(R.string.gp_organization));
        rightButton.setBackgroundResource(R.drawable.gp_title_icon);
        updateRightButton();

        dataManager = SqliteUserStore.getInstance(appContext);
        contactStore = MessageStore.getInstance(appContext);
        currentUser = AppContext.CurrentUser;
        listHistory = new HashMap<Integer, ArrayList<SessionInfo>>();
        titleHistory = new HashMap<Integer, String>();
        deptHistory = new HashMap<Integer, Department2>();
        members = new ArrayList<SessionInfo>();
        adapter = new DepartmentListAdapter(this, members);
        listView.setAdapter(adapter);

        backIcon.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);

        createProgressDialog();
        showProgress();
        // Offline, the root list comes straight from the local store and no request is made.
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            loadRootDepartments();
        } else {
            // Cached contacts are cleared first so that the reply to the request below refills
            // them.
            contactStore.clearCache(currentUser.getId());
            new LoadDepartmentsTask().execute();
        }
    }

    /**
     * The right button opens the current department's card, so it is only shown when a department
     * is selected (every level above the root).
     */
    private void updateRightButton() {
        if (currentDept != null) {
            rightButton.setVisibility(View.VISIBLE);
        } else {
            rightButton.setVisibility(View.GONE);
        }
    }

    @Override
    public final void handleMessage2(Message msg) {
        switch (msg.what) {
            case 1221:
                // Users of currentDept come first, and the store's entries for that department are
                // appended. refreshList then sorts the combined list.
                members = dataManager.getUsersByDept(currentUser.getId(),
                        currentDept.getId());
                members.addAll(contactStore.getContactList(currentDept.getId(),
                        currentUser.getId()));
                // Pushes a level. For example, going from depth 1 to 2 stores the list, title and
                // department under key 2, which the back handling pops later.
                depth = depth + 1;
                listHistory.put(depth, members);
                titleHistory.put(depth, currentDept.getName());
                deptHistory.put(depth, currentDept);
                adapter.items = members;
                refreshList();
                titleView.setText(currentDept.getName());
                updateRightButton();
                hideProgress();
                break;
            case 1220:
                showLongToast(msg.obj.toString());
                break;
            case 1222:
                showLongToast(msg.obj.toString());
                break;
            // The root department list has arrived, so the list is rebuilt from the local store at
            // depth 1.
            case 1219:
                loadRootDepartments();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backIcon:
                // At the root, back leaves the screen. Otherwise the top level is dropped, and the
                // list, title and department saved for the level below are restored.
                if (depth == 1) {
                    finish();
                } else if (depth > 1) {
                    listHistory.remove(depth);
                    depth = depth - 1;
                    members = listHistory.get(depth);
                    adapter.items = members;
                    refreshList();
                    titleView.setText(titleHistory.get(depth));
                    currentDept = deptHistory.get(depth);
                    updateRightButton();
                }
                break;
            case R.id.rightTv:
                // The null check matters only at the root, where the button is hidden anyway; a
                // toast reports that this is already the top department.
                if (currentDept != null) {
                    Intent intent = new Intent(appContext,
                            DepartmentCardActivity.class);
                    intent.putExtra("Depart", currentDept);
                    startActivity(intent);
                } else {
                    showShortToast("已是最高部门");
                }
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        SessionInfo info = adapter.getContact(position);
        // Selecting a department makes it currentDept and opens its card, passing it as "Depart".
        if (info instanceof Department2) {
            Department2 thisDeptment = (Department2) info;

            currentDept = thisDeptment;

            Intent intent = new Intent(appContext,
                    DepartmentCardActivity.class);
            intent.putExtra("Depart", currentDept);
            startActivity(intent);

        } else if (info instanceof GroupMember) {
            // People open a chat with the SessionInfo passed as "Bean".
            Intent ChatIntent = new Intent(this, RtxChatActivity.class);
            ChatIntent.putExtra("Bean", info);
            startActivityForResult(ChatIntent, 0);
        }

    }

    final class LoadDepartmentsTask extends AsyncTask<String, String, Boolean> {
        LoadDepartmentsTask() {
        }

        @Override
        protected final Boolean doInBackground(String[] arr) {
            // With no connection manager the task reports failure, and onPostExecute then falls
            // back to local data.
            if (NetService.connectionManager == null) {
                return false;
            }
            // 请求根部门, 回复 1219 时显示
            return NetService.connectionManager.requestDeptList("0");
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A false or null result means no reply will come, so the root list is loaded locally
            // to clear the progress dialog.
            if (result == null || !result) {
                loadRootDepartments();
            }
        }

    }

    /**
     * Resets the history to a single root level, titled with the contacts string, with no
     * department.
     */
    private void loadRootDepartments() {
        members = contactStore.getContactList(currentUser.getId());
        depth = 1;
        listHistory.put(depth, members);
        titleHistory.put(depth,
                getResources().getString(R.string.gp_main_activity_contacts));
        deptHistory.put(depth, null);
        adapter.items = members;
        refreshList();
        hideProgress();
    }

    /**
     * Sorts the adapter's own list in place. A failing sort is only logged, so the adapter is
     * still notified and the empty view is still updated.
     */
    private void refreshList() {
        try {
            Collections.sort(adapter.items, new ContactComparator());
        } catch (Exception e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
        if (adapter.getCount() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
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
                adapter.items = members;
                refreshList();
                titleView.setText(titleHistory.get(depth));
                currentDept = deptHistory.get(depth);
                updateRightButton();
            }
        }
        return false;
    }
}
