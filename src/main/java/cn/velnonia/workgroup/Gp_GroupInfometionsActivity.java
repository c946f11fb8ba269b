/*
 * Shows a group's profile: name, description, member counts, avatars and a blurred header
 * background. The group arrives as a GroupInfo intent extra. If it has an id, SharedData is reset,
 * a progress dialog is shown and LoadGroupInfoTask is run; message 2010 then dismisses the dialog
 * and renders the views. The bottom button either opens the group chat when the user is a member,
 * or applies to join. Applying uses ApplyJoinGroupTask for type-27 groups and AdviseActivity
 * otherwise. Messages 2001/2002 mark the session, save a rebuilt group record and open the chat.
 */
package cn.velnonia.workgroup;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bank.app.AppContext;
import bank.data.model.GroupInfo;
import bank.data.model.SessionInfo;
import bank.userdb.ChatManager;
import bank.database.SessionDatabase;
import bank.net.ChatConnection;
import bank.net.MessageSyncTask;
import bank.net.SessionSyncTask;
import bank.custom.ui.CustomerScrollView;
import bank.custom.ui.TimeoutProgressDialog;
import bank.service.NetService;
import bank.tools.ChatDatabase;
import bank.tools.ImageOptions;
import bank.tools.BlurUtil;
import bank.tools.SharedData;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class Gp_GroupInfometionsActivity extends BaseActivity implements
        OnClickListener {
    /**
     * ChatManager singleton used here to save the rebuilt group record.
     */
    private ChatManager sessionDao;

    /**
     * Shown while loading or applying; dismissed by the handleMessage2 cases.
     */
    private TimeoutProgressDialog pro9;

    /**
     * Rounded corners (7), memory and disk caching; used only for the blurred background image.
     */
    private DisplayImageOptions options;

    private ImageView backIcon, groupHead, background_head, member_head1,
            member_head2, member_head3, member_head4, owner_head1,
            owner_head2, owner_head3, owner_head4;
    private TextView titleView, lookfor_owners, lookfor_members,
            introductions;
    private LinearLayout owners, member_head;

    private Button apply_to_join;
    private GroupInfo bean;
    /**
     * These arrays are built while the view fields are still null; onCreate replaces each slot
     * with the view found from HeadsId or HeadsId2 at the same index.
     */
    private ImageView[] NMemberHeads = {member_head1, member_head2,
            member_head3, member_head4};
    private ImageView[] NOwnerHeads = {owner_head1, owner_head2, owner_head3,
            owner_head4};
    private int[] HeadsId = {R.id.iv_head1, R.id.iv_head2, R.id.iv_head3,
            R.id.iv_head4};
    private int[] HeadsId2 = {R.id.iv_head11, R.id.iv_head22,
            R.id.iv_head33, R.id.iv_head44};
    /**
     * Image URI from the GP_HEADID extra, loaded into both the group head and the blurred
     * background.
     */
    private String headid = null;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gp_group_infometions);

        pro9 = new TimeoutProgressDialog(this);
        backIcon = (ImageView) findViewById(R.id.backIcon);
        titleView = (TextView) findViewById(R.id.titleName);
        titleView.setText("群资料");
        groupHead = (ImageView) findViewById(R.id.gp_group_head);
        background_head = (ImageView) findViewById(R.id.gp_background_head);
        apply_to_join = (Button) findViewById(R.id.gp_apply_to_join);
        lookfor_owners = (TextView) findViewById(R.id.gp_lookfor_owners);
        lookfor_members = (TextView) findViewById(R.id.gp_lookfor_members);
        introductions = (TextView) findViewById(R.id.gp_introductions);
        member_head = (LinearLayout) findViewById(R.id.gp_member_head);
        owners = (LinearLayout) findViewById(R.id.gp_group_owners);
        // Four iterations match the four-slot arrays and id tables.
        for (int i = 0; i < 4; i++) {
            NMemberHeads[i] = (ImageView) findViewById(HeadsId[i]);
            NOwnerHeads[i] = (ImageView) findViewById(HeadsId2[i]);
        }
        final CustomerScrollView view = (CustomerScrollView) findViewById(R.id.scrollView);
        // Posted so the scroll runs after the layout pass, once the content has a measured height
        // to scroll to.
        view.post(new Runnable() {
            @Override
            public void run() {
                view.fullScroll(View.FOCUS_DOWN);
            }
        });

        backIcon.setOnClickListener(this);
        apply_to_join.setOnClickListener(this);
        lookfor_owners.setOnClickListener(this);
        lookfor_members.setOnClickListener(this);
        owners.setOnClickListener(this);
        options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(7)).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).build();
        sessionDao = ChatManager.getInstance();
        bean = (GroupInfo) getIntent().getSerializableExtra("group");
        headid = getIntent().getStringExtra("GP_HEADID");
        // Without an id, the screen renders straight away from the intent's GroupInfo and whatever
        // SharedData already holds.
        if (bean.getId() == null || bean.getId().isEmpty()) {
            updateViews();
        } else {
            // The shared contact becomes a fresh GroupInfo carrying only this id, and the contact
            // list is emptied.
            SharedData.currentContact = null;
            SharedData.contacts = null;
            SharedData.currentContact = new GroupInfo();
            SharedData.contacts = new ArrayList<>();
            SharedData.currentContact.setId(bean.getId());
            pro9.setMessage("正在拉取群信息，请稍后……");
            pro9.show();
            // The task has no onPostExecute, so the dialog is dismissed and the views are filled
            // by handleMessage2 when message 2010 arrives.
            new LoadGroupInfoTask(bean.getId()).execute();
        }
    }

    @Override
    public final void handleMessage2(Message msg) {
        // 326 and 412 report failures and 411 a sent application; each dismisses the progress
        // dialog first.
        switch (msg.what) {
            case 326: {
                pro9.dismiss();
                showShortToast("加入失败");
                break;
            }
            case 412: {
                pro9.dismiss();
                showShortToast("申请发送失败");
                break;
            }
            case 411: {
                pro9.dismiss();
                showShortToast("申请发送成功，请等待管理员同意");
                break;
            }
            case 2001:
            case 2002: {
                // Sends an edit with value "0" for the current group in the background; its result
                // is not read.
                new QuitGroupTask().execute(SharedData.currentContact.getId());
                // 将该群会话的类型改为10
                ChatDatabase chatDatabase = AppContext.chatDatabase;
                String selfId = AppContext.CurrentUser.getUserId();
                String nearSessionName = "G" + SharedData.currentContact.getId();
                // Writes are serialized on ChatDatabase.lock, and the type update runs inside a
                // transaction.
                synchronized (ChatDatabase.lock) {
                    SQLiteDatabase database = null;
                    try {
                        database = chatDatabase.getWritableDatabase();
                        database.beginTransaction();
                        database.execSQL("update rtx_near set type = 10  where selfId =? and sessionName =?",
                                new Object[]{selfId, nearSessionName});
                        database.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        database.endTransaction();
                        if (database != null) {
                            database.close();
                        }
                    }
                }
                // The record is rebuilt from the shared contact plus the intent's name and time.
                // memberCount "0", groupType "C" and quit=false are fixed.
                GroupInfo newGroup = new GroupInfo();
                newGroup.setId(SharedData.currentContact.getId());
                newGroup.description = SharedData.currentContact.description;
                newGroup.setHeadId(SharedData.currentContact.getHeadID());
                newGroup.setName(getIntent().getStringExtra("name"));
                newGroup.quit = false;
                newGroup.memberCount = "0";
                newGroup.role = "";
                newGroup.remark = "";
                newGroup.groupType = "C";
                newGroup.time = getIntent().getStringExtra("time");
                sessionDao.saveGroup(newGroup, AppContext.CurrentUser.getUserId());

                pro9.dismiss();
                // The chat is opened with session name "G" plus the id, e.g. id 123 gives G123,
                // and this screen then finishes.
                Intent newIntent = new Intent(this, RtxGroupActivity.class);
                newIntent.putExtra("needzhuan", "no");
                String sessionName = "G"
                        + newGroup.getId();
                newGroup.sessionName = sessionName;
                newIntent.putExtra("Bean", newGroup);
                this.startActivity(newIntent);
                String[] params = {sessionName, "0"};
                this.finish();
                break;
            }
            // The button is disabled here and re-enabled at the end of updateViews, so it only
            // accepts taps once rendering has finished.
            case 2010: {
                pro9.dismiss();
                apply_to_join.setClickable(false);
                apply_to_join.setEnabled(false);
                updateViews();
                break;
            }
        }
    }

    /**
     * Renders from the intent's bean, SharedData.contacts and SharedData.currentContact, and sets
     * isJoined, which onClick reads to pick between chat and join.
     */
    private void updateViews() {
        titleView.setText(bean.getName());
        // Only an empty description gets the placeholder text.
        if ("".equals(bean.description)) {
            introductions.setText("暂无介绍");
        } else {
            introductions.setText(bean.description);
        }
        // Membership means the local store has a record for this user and group.
        if (ChatManager.getInstance().findGroup(AppContext.CurrentUser.getUserId(), bean.getId()) == null) {
            isJoined = false;
            apply_to_join
                    .setText(this.getResources().getString(R.string.gp_joingroup));
        } else {
            isJoined = true;
            apply_to_join.setText(this.getResources().getString(R.string.gp_joinchat));
        }
        int large = getIntent().getIntExtra("type", 0);
        // Type 27 groups get a fixed warning text and no owners section. Membership also requires
        // the stored record not to be marked quit.
        if (large == 27) {

            introductions.setText("系统自动为该组织创建的群，群内成员未经验证，请谨慎加入。");
            owners.setVisibility(View.GONE);
            this.findViewById(R.id.gp_space1).setVisibility(View.GONE);
            if (ChatManager.getInstance().findGroup(AppContext.CurrentUser.getUserId(), bean.getId()) == null
                    || ChatManager.getInstance().findGroup(AppContext.CurrentUser.getUserId(), bean.getId()).quit) {
                apply_to_join
                        .setText(this.getResources().getString(R.string.gp_joingroup));
                isJoined = false;
            } else {
                apply_to_join.setText(this.getResources().getString(R.string.gp_joinchat));
                isJoined = true;
            }
        }
        int i2 = 0;
        // Counts the entries whose role is "1" or "2"; the count is subtracted from memberCount
        // below.
        for (int i = 0; i < SharedData.contacts.size(); i++) { // 统计角色为"1"或"2"的成员个数
            String count = String.valueOf(SharedData.contacts.size());
            if ("1".equals(SharedData.contacts.get(i).role)
                    || "2".equals(SharedData.contacts.get(i).role)) {
                i2++;
            }
        }
        // E.g. memberCount "10" with two role-1/2 contacts shows "8人".
        int count = Integer.valueOf(SharedData.currentContact.memberCount);
        int membersConut = count - i2;
        lookfor_members
                .setText(String.valueOf(membersConut) + "人");
        Bitmap bitmap;
        // The fallback bitmap depends on the group type and is blurred whenever the real
        // background is loading, fails or cannot be blurred.
        if (large == 27) {
            ImageLoader.getInstance().displayImage(headid, groupHead,
                    ImageOptions.orgGroupOptions);
            BitmapDrawable d = (BitmapDrawable) getResources().getDrawable(
                    R.drawable.gp_group_defult_corp);
            bitmap = d.getBitmap();
        } else {
            ImageLoader.getInstance().displayImage(headid, groupHead,
                    ImageOptions.groupOptions);
            BitmapDrawable d = (BitmapDrawable) getResources().getDrawable(
                    R.drawable.gp_groups);
            bitmap = d.getBitmap();
        }
        final Bitmap defaultBitmap = bitmap;
        // 群背景头像
        ImageLoader.getInstance().displayImage(headid, background_head,
                options, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        background_head
                                .setImageBitmap(BlurUtil
                                        .blur(defaultBitmap));
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        background_head
                                .setImageBitmap(BlurUtil
                                        .blur(defaultBitmap));
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        try {
                            // The loaded image is blurred in place of the default; any exception
                            // falls back to the blurred default.
                            background_head.setImageBitmap(BlurUtil
                                    .blur(loadedImage));
                        } catch (Exception e) {
                            background_head
                                    .setImageBitmap(BlurUtil
                                            .blur(defaultBitmap));
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });

        // 群成员头像
        int k = 0;
        // Up to four role-1/2 contacts fill NMemberHeads and up to four others fill NOwnerHeads;
        // later contacts get no slot. E.g. 3 admins and 6 others load 3 and 4 images.
        int ownerIndex = 0;
        for (int i = 0; i < SharedData.contacts.size(); i++) {
            String count1 = String.valueOf(SharedData.contacts.size());
            if ("1".equals(SharedData.contacts.get(i).role)
                    || "2".equals(SharedData.contacts.get(i).role)) {
                if (ownerIndex < 4) {
                    ImageLoader.getInstance().displayImage(
                            SharedData.contacts.get(i).getHeadID(),
                            NMemberHeads[ownerIndex], ImageOptions.avatarOptions);
                    ownerIndex++;
                }
            } else {
                if (k < 4) {
                    ImageLoader.getInstance().displayImage(
                            SharedData.contacts.get(i).getHeadID(), NOwnerHeads[k],
                            ImageOptions.avatarOptions);
                    k++;
                }
            }
        }
        // With no non-role-1/2 contacts, the member_head row is hidden.
        if (k == 0) {
            member_head.setVisibility(View.GONE);
        }
        apply_to_join.setClickable(true);
        apply_to_join.setEnabled(true);
    }

    /**
     * False until updateViews finds the group in the local store.
     */
    private boolean isJoined = false;

    @Override
    public void finish() {
        // Clearing the flag here resets it on every path that closes the screen.
        AppContext.groupPageOpen = false;
        super.finish();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.backIcon) {
            // Result code 8 is the value Gp_FaceToFace_CreGro checks for request 9 before it
            // finishes itself.
            setResult(8);
            finish();
        } else if (viewId == R.id.gp_group_owners) {// 群管理员按钮点击跳转
            startActivity(new Intent(this, Gp_AdminUser.class));
        } else if (viewId == R.id.gp_lookfor_members) {
        } else if (viewId == R.id.gp_apply_to_join) {
            if (isJoined) {
                SessionInfo bean = this.bean;
                // The session key is built with type byte 12 from the user and group ids before
                // the id is modified below.
                String sessionName = ChatConnection.buildSessionKey(
                        (byte) 12,
                        AppContext.CurrentUser.getUserId(), bean.getId());
                AppContext.preferences.putString("sessionName",
                        sessionName);
                bean.setSessionName(sessionName);
                try {
                    Intent intent = new Intent(this, RtxGroupActivity.class);
                    String id = bean.getId();
                    // A leading "G" is stripped from the id, e.g. "G123" becomes "123".
                    if (id.startsWith("G")) {
                        id = id.substring(id.indexOf("G") + 1);
                        bean.setId(id);
                    }
                    // 比较两处记录的最新序号
                    int localCurSeq = SessionDatabase.getInstance(this).getLastSeq(
                            AppContext.CurrentUser.getUserId(), bean.getSessionName());
                    // Both sequence numbers come from local stores: SessionDatabase and the
                    // near-session table.
                    int serverSeq = AppContext.chatDatabase
                            .getLastNearSeq(
                                    AppContext.CurrentUser.getUserId(),
                                    bean.getSessionName());
                    String[] params = new String[]{bean.getSessionName(),
                            String.valueOf(localCurSeq)};
                    // Equal non-zero sequence numbers run MessageSyncTask and open the chat with
                    // needzhuan "no". Any other pair clears needRefresh, opens the chat and runs
                    // SessionSyncTask. Both receive the session name and the local sequence.
                    if (localCurSeq == serverSeq && localCurSeq != 0) {
                        new MessageSyncTask().execute(params);
                        intent.putExtra("Bean", bean);
                        intent.putExtra("needzhuan", "no");
                        this.startActivityForResult(intent, 5);
                    } else {
                        AppContext.needRefresh = false;
                        intent.putExtra("Bean", bean);
                        this.startActivityForResult(intent, 5);
                        new SessionSyncTask().execute(params);
                    }
                } catch (Exception e) {
                }
            } else {
                int large = getIntent().getIntExtra("type", 0);
                // Type 27 groups send the application directly, and messages 411/412 report the
                // outcome. Other groups open AdviseActivity with the group id and type "group".
                if (large == 27) {
                    pro9.setMessage("正在发送申请，请稍后");
                    pro9.show();
                    new ApplyJoinGroupTask(
                            SharedData.currentContact.getId(),
                            AppContext.CurrentUser.getUserId()).execute();
                } else {
                    Intent intent = new Intent(this, AdviseActivity.class);
                    intent.putExtra("GUID", SharedData.currentContact.getId());
                    intent.putExtra("AdviseType", "group");
                    this.startActivity(intent);
                }
            }
        }
    }

    final class QuitGroupTask extends AsyncTask<String, Void, Object> {
        /**
         * Returns false without a connection manager; otherwise calls sendEdit with the first id
         * and "0".
         */
        protected final Object doInBackground(final String... guids) {
            return NetService.connectionManager == null ? false
                    : NetService.connectionManager.sendEdit(guids[0], "0");
        }
    }

    /**
     * Ids come through the constructor; the execute arguments are ignored.
     */
    final class ApplyJoinGroupTask extends AsyncTask<String, Void, Object> {
        private String groupId;
        private String userId;

        public ApplyJoinGroupTask(String groupId, String userId) {
            this.groupId = groupId;
            this.userId = userId;
        }

        protected final Object doInBackground(final String... temp) {
            return NetService.connectionManager == null ? false
                    : NetService.connectionManager.applyJoinGroup(groupId, userId);
        }
    }

    final class LoadGroupInfoTask extends AsyncTask<String, Void, Object> {
        private String groupId;

        public LoadGroupInfoTask(String groupId) {
            this.groupId = groupId;
        }

        protected final Object doInBackground(final String... guids) {
            // Returns false without a connection manager; otherwise asks it to notifyGroup for the
            // id given to the constructor.
            return NetService.connectionManager == null ? false
                    : NetService.connectionManager.notifyGroup(groupId);
        }
    }
}
