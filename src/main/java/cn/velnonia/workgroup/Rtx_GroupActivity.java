/*
 * Lists the groups the signed-in user belongs to and lets them open, create, dissolve or leave
 * one. onCreate builds the adapter around an empty list, and onResume fills it through
 * refreshGroups, which reloads from ChatManager by the user's id and toggles the empty-state
 * label. Results from the create and add-member screens, and the quit reply in handleMessage2,
 * call refreshGroups again. A long press picks a menu from the user's role in the group.
 * Confirming a dissolve or quit stores the group id in the static ChatConnection.currentGroupId
 * before a background task sends the request, and that field is the only link to the later reply,
 * so it holds one pending group at a time.
 */
package cn.velnonia.workgroup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bank.userdb.ChatManager;
import bank.userdb.SqliteUserStore;
import bank.data.model.GroupMember;
import bank.data.model.GroupInfo;
import bank.net.ChatConnection;
import bank.custom.adapter.GroupListAdapter;
import bank.custom.ui.ListActionDialog;
import bank.service.NetService;

import bank.app.AppContext;
import bank.tools.DialogFactory;
import cn.velnonia.webrtc.SelectWebRtcToJoinActivity;
import cn.velnonia.webrtc.CallRecordDao;
import cn.velnonia.webrtc.WebRtcInvite;

import java.io.File;
import java.util.ArrayList;

public class Rtx_GroupActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private TextView webRtcView, titleView, rightButton, no_group;
    private ImageView backIcon;

    protected GroupListAdapter adapter;
    protected ListView groupList;
    /**
     * Replaced wholesale by refreshGroups rather than edited in place, so every reload hands the
     * adapter a new list object.
     */
    private ArrayList<GroupInfo> groups;
    private ChatManager chatManager;
    GroupMember currentUser;
    private ListActionDialog quitDialog;
    /**
     * The row last clicked or long-pressed; the menu listeners read it when an item is chosen, so
     * it must still name the pressed group while its menu is open.
     */
    private GroupInfo selectedGroup;
    private SqliteUserStore userStore;

    private String dirPrefix = "workgroup" + File.separator;
    private CallRecordDao callRecordDao;
    /**
     * Invites for the WebRTC button; the button acts only when this holds exactly one entry.
     */
    private ArrayList<WebRtcInvite> invites;

    private void refreshGroups() {
        // 根据自己UserId到数据库中查询组信息
        groups = (ArrayList<GroupInfo>) chatManager.getGroups(currentUser.getId());
        // The adapter was built around an earlier list object, so it is given the new one before
        // being told to redraw.
        adapter.setGroups(groups);
        adapter.notifyDataSetChanged();
        // The empty label is decided from the adapter's count after the swap: zero groups shows
        // it, one or more hides it.
        if (adapter.getCount() <= 0) {
            no_group.setVisibility(View.VISIBLE);
        } else {
            no_group.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Code 0 comes from both the create-group screen and the add-member screen, which may
        // change membership, so the list reloads unconditionally. Code 2 is the group screen,
        // which causes a reload only when it returns result 1. Code 3 is the WebRTC join screen
        // and changes nothing here.
        switch (requestCode) {
            case 0:
                refreshGroups();// 更新群列表
                break;
            case 1:
                refreshGroups();// 更新群列表
                break;

            case 2:
                if (resultCode == 1) {
                    refreshGroups();
                }
                break;
            case 3:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.backIcon) {
            finish();
        } else if (id == R.id.rightTv) {
            startActivityForResult(new Intent(this,
                    FastCreateGroupActivity.class), 0);
        } else if (id == R.id.tv_webrtc) {
            // The join screen opens only with exactly one invite held; with none or several the
            // tap does nothing.
            if (invites.size() == 1) {
                Intent webRtcIntent = new Intent(this,
                        SelectWebRtcToJoinActivity.class);
                webRtcIntent.putExtra("inviteInfo", invites.get(0));
                startActivityForResult(webRtcIntent, 3);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gp_pull_refresh_layout);

        backIcon = (ImageView)findViewById(R.id.backIcon);
        titleView = (TextView)findViewById(R.id.titleName);
        rightButton = (TextView)findViewById(R.id.rightTv);

        groupList = (ListView)findViewById(R.id.pullrefershlistview);

        no_group = (TextView) findViewById(R.id.no_group);
        titleView.setText(R.string.gp_contact_message);
        rightButton.setBackgroundResource(R.drawable.gp_fzz);
        webRtcView = (TextView) findViewById(R.id.tv_webrtc);
        backIcon.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        groupList.setOnItemClickListener(this);
        groupList.setOnItemLongClickListener(this);
        webRtcView.setOnClickListener(this);

        quitDialog = DialogFactory.createDialog(this,
                R.array.gp_group_quit);
        chatManager = ChatManager.getInstance();
        userStore = SqliteUserStore.getInstance(appContext);
        currentUser = AppContext.CurrentUser;
        groups = new ArrayList<GroupInfo>();
        adapter = new GroupListAdapter(this, appContext, groups);// 初始化GroupListAdapter

        groupList.setAdapter(adapter);

        callRecordDao = CallRecordDao.getInstance();

        invites = new ArrayList<WebRtcInvite>();
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // The counters are zeroed on the object before it goes into the intent, so the group
        // screen receives it with no unread or @ marks.
        selectedGroup = (GroupInfo)adapter.getItem(arg2);// GroupInfo
        selectedGroup.unreadCount = 0;
        selectedGroup.atCount = 0;
        Intent intent = new Intent(appContext, RtxGroupActivity.class);// 组信息Activity
        intent.putExtra("Bean", selectedGroup);
        // Request code 2 lets onActivityResult reload only when the group screen reports result 1;
        // onResume reloads in any case.
        startActivityForResult(intent, 2);// 跳入组操作
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
                                   long arg3) {
        selectedGroup = (GroupInfo)adapter.getItem(arg2);
        // Locked groups and groups of type 14 get no menu; returning false reports the long press
        // as not handled.
        if (selectedGroup.locked || selectedGroup.type == 14)
            return false;
        String groupName = selectedGroup.getName();
        // The quit dialog is titled with the group name before the role check, even though only
        // the non-admin branch shows it.
        quitDialog.titleView.setText(groupName);
        GroupMember gm = chatManager.findMember(selectedGroup.getId(), currentUser.getId(),
                currentUser.getId());
        // The role defaults to "0" when the user is not found in the group, which leads to the
        // quit-only menu. Roles "1" and "2" get the menu whose first item dissolves the group and
        // whose second adds members.
        String flags = "0";
        if (gm != null) {
            flags = gm.role;// 返回群员的标识
        }
        if ("2".equals(flags) || "1".equals(flags)) {
            // A new dialog is built on each long press, while the quit dialog is created once in
            // onCreate and gets a fresh item listener each time.
            final ListActionDialog dialog = DialogFactory.createDialog(
                    this, R.array.gp_group_all);
            dialog.show();
            dialog.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int arg2, long arg3) {
                    dialog.dismiss();
                    if (arg2 == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                new ContextThemeWrapper(
                                        appContext,
                                        R.style.gp_MyDialog));
                        builder.setIcon(android.R.drawable.ic_dialog_info);
                        builder.setTitle("确定要" + "解散" + "群吗?");
                        // The group id is read when the menu item is chosen and kept inside the
                        // listener, so a later change to selectedGroup does not change which group
                        // the confirmation acts on.
                        builder.setPositiveButton("确认", new DialogListenerDissolveGroup(selectedGroup.getId(), "解散"));
                        builder.setNegativeButton("取消",
                                new DialogListener());
                        builder.create().show();

                    } else if (arg2 == 1) {
                        Intent intent = new Intent(Rtx_GroupActivity.this, AddFriendActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("flagActivity", "addGrouper");
                        bundle.putSerializable("group", selectedGroup);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 0);
                    }
                }
            });
        } else {

            quitDialog.show();
            quitDialog.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int arg2, long arg3) {
                    quitDialog.dismiss();
                    if (arg2 == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                new ContextThemeWrapper(
                                        appContext,
                                        R.style.gp_MyDialog));
                        builder.setIcon(android.R.drawable.ic_dialog_info);
                        builder.setTitle("确定要" + "退出" + "群吗?");
                        builder.setPositiveButton("确认", new DialogListenerDissolveGroup(selectedGroup.getId(), "退出"));
                        builder.setNegativeButton("取消",
                                new DialogListener());
                        builder.create().show();


                    }
                }
            });
        }

        return true;
    }

    @Override
    public void handleMessage2(Message s) {
        // Message 1 is accepted and ignored, and any other code falls through to default.
        switch (s.what) {
            case 1:

                break;
            case 322:
                // the quit's reply: the group left is the one ChatConnection.currentGroupId names
                chatManager.deleteGroup(currentUser.getId(), ChatConnection.currentGroupId);
                refreshGroups();
                break;

            default:
                break;
        }
    }

    /**
     * Confirmation handler that carries the group id and the literal action word from the menu to
     * the background request: "解散" takes the dissolve path, and any other word takes the quit
     * path.
     */
    class DialogListenerDissolveGroup implements
            DialogInterface.OnClickListener {
        private String groupId;
        private String quitOrDissolve;

        public DialogListenerDissolveGroup(String groupId, String quitOrDissolve) {
            this.groupId = groupId;
            this.quitOrDissolve = quitOrDissolve;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();// 不管是确认或者取消对话框一定要dismiss
            if (which == Dialog.BUTTON_POSITIVE)// 如果确认退群
            {
                // The reply's handler reads the group from ChatConnection.currentGroupId, so it is
                // set before the request goes out.
                ChatConnection.currentGroupId = groupId;
                if ("解散".equals(quitOrDissolve)) {
                    // The command and the group id travel as two args; DissolveGroupTask joins
                    // them with a tab into a single text command.
                    String[] args = {"SRDG\tCMGDTG", groupId};
                    DissolveGroupTask task = new DissolveGroupTask();
                    task.execute(args);// 移除组操作
                } else {
                    // 退群离线调用
                    String[] args = {"SRMG\tDGCANNEL", groupId};
                    QuitGroupTask task = new QuitGroupTask();
                    task.execute(args);// 退出组操作
                }
            }
        }

    }

    /**
     * 取消
     *
     */
    class DialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();// 不管是确认或者取消对话框一定要dismiss
        }
    }

    /**
     * Returns false when there is no connection. It does not reload the list.
     */
    final class DissolveGroupTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            // Runs off the main thread; a null connection manager yields false instead of a send.
            return NetService.connectionManager == null ? Boolean.valueOf(false)
                    : Boolean.valueOf(NetService.connectionManager.sendTextCommand(params[0] + "\t" + params[1]));
        }

    }

    /**
     * Same contract as DissolveGroupTask, but through the member-change request (sendEdit).
     */
    final class QuitGroupTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            return NetService.connectionManager == null ? Boolean.valueOf(false)
                    : Boolean.valueOf(NetService.connectionManager.sendEdit(params[0], params[1]));
        }

    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen, after any onActivityResult, so it also covers
        // group-screen results other than 1.
        refreshGroups();
        super.onResume();
    }
}
