/*
 * Chat details screen for a single member: it shows the member passed in the intent, lets the user
 * pin or mute the session, opens the profile, group creation, history search and file screens, and
 * can clear the chat history. The two switches store their state in the chat database through
 * handleMessage2. The clear dialog's handler, RtxFriendActivity$3, sets cleared, and that flag
 * decides whether leaving returns result 10 or 9 to the caller.
 */
package cn.velnonia.workgroup;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bank.app.AppContext;
import bank.data.model.GroupMember;
import bank.custom.switchbutton.GiftSwitch;
import bank.tools.ImageOptions;
import bank.tools.Md5;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * @ClassName RtxFriendActivity.java
 * @Description 临时会话详情界面
 */
public class RtxFriendActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleText;

    private ImageView backButton;

    private ImageView headImage;

    private TextView nameText;

    private ImageView createGroupButton;

    private RelativeLayout firstChatLayout;

    private RelativeLayout blockGroupMsgLayout;

    private RelativeLayout historyLayout;

    private RelativeLayout picVideoLayout;

    private RelativeLayout clearChatLayout;

    /**
     * The member shown here, read from the intent extra userInfo; it is package-visible so
     * RtxFriendActivity$3 can read its session name and id.
     */
    GroupMember friendInfo;

    /**
     * 美观提示数据是否已清除。cleared=true <br>表示了将要清除掉数据然后返回上一界面
     */
    boolean cleared = false;

    private Md5 tools;

    /**
     * The signed-in user from AppContext; its owner id keys every database write made from this
     * screen.
     */
    GroupMember currentUser;

    private GiftSwitch chatSwitch;

    private GiftSwitch disturbSwitch;

    /**
     * <b>置顶</b>，普通状态：0，置顶状态：1
     */
    boolean topEnabled;

    /**
     * <b>免打扰</b>，关闭：0，开启：1
     */
    boolean disturbEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gp_activity_rtx_friend);
        tools = new Md5();
        currentUser = AppContext.CurrentUser;
        // A missing extra gives null, and the next use of friendInfo would then throw; any
        // non-GroupMember value fails the cast.
        friendInfo = (GroupMember) getIntent().getSerializableExtra("userInfo");
        backButton = (ImageView) findViewById(R.id.backIcon);
        backButton.setOnClickListener(this);
        headImage = (ImageView) findViewById(R.id.iv_head);
        nameText = (TextView) findViewById(R.id.tv_name);
        titleText = (TextView) findViewById(R.id.titleName);
        titleText.setText("聊天详情");
        ImageLoader.getInstance().displayImage(friendInfo.getHeadUrl(), headImage, ImageOptions.headOptions, null);
        nameText.setText(friendInfo.getName());
        headImage.setOnClickListener(this);
        createGroupButton = (ImageView) findViewById(R.id.iv_creategroup);
        createGroupButton.setOnClickListener(this);
        firstChatLayout = (RelativeLayout) findViewById(R.id.firstChatLayout);
        blockGroupMsgLayout = (RelativeLayout) findViewById(R.id.rl_switch_block_groupmsg);
        historyLayout = (RelativeLayout) findViewById(R.id.gp_foudhistroy);
        historyLayout.setOnClickListener(this);
        picVideoLayout = (RelativeLayout) findViewById(R.id.chatpicvid);
        picVideoLayout.setOnClickListener(this);
        clearChatLayout = (RelativeLayout) findViewById(R.id.clearChatLayout);
        clearChatLayout.setOnClickListener(this);

        chatSwitch = (GiftSwitch) findViewById(R.id.gp_firstChatSwitch);

        //根据本地数据库现有状态，设置开关按钮
        if (friendInfo.top == 0) {
            // Only 0 shows the switch off. Any other top value shows it on.
            chatSwitch.setSwitchStatues(false);
        } else {
            chatSwitch.setSwitchStatues(true);
        }
        // updateView redraws the switch from the status just set; the listener is attached
        // afterwards, so this initial state is not written back to the database.
        chatSwitch.updateView();
        chatSwitch.setOnCheckedChangeListener(new GiftSwitch.OnSwitchChangeListener() {

            @Override
            public void onChanged(boolean checked) {
                topEnabled = checked;
                // Calls handleMessage2 directly on this thread, with what set to 2008 and the type
                // in obj, rather than posting it to a handler.
                handleMessage2(Message.obtain(null, 2008, "TOP"));
            }
        });
        disturbSwitch = (GiftSwitch) findViewById(R.id.gp_noDisturbe);

        //根据本地数据库现有状态，设置开关按钮
        if (friendInfo.noDisturb == 0) {
            // Only 0 shows the switch off. Any other noDisturb value shows it on.
            disturbSwitch.setSwitchStatues(false);
        } else {
            disturbSwitch.setSwitchStatues(true);
        }
        disturbSwitch.updateView();
        disturbSwitch.setOnCheckedChangeListener(new GiftSwitch.OnSwitchChangeListener() {

            @Override
            public void onChanged(boolean checked) {
                disturbEnabled = checked;
                handleMessage2(Message.obtain(null, 2008, "DISTURB"));
            }
        });
    }

    /**
     * Only what 2008 is handled, and obj must be the String DISTURB or TOP; any other string does
     * nothing, and a non-String obj fails the cast. Each branch writes 1 or 0 for this owner and
     * session, then sets the switch from the same flag.
     */
    @Override
    public final void handleMessage2(Message msg) {
        switch (msg.what) {
            /**
             *   置顶、免打扰开关的响应事件
             */
            case 2008:
                String type = (String) msg.obj;
                if (type.equals("DISTURB")) {
                    if (disturbEnabled) {
                        AppContext.chatDatabase.updateNoDisturbe(currentUser.getOwnerId(), friendInfo.getSessionName(), 1);
                    } else {

                        AppContext.chatDatabase.updateNoDisturbe(currentUser.getOwnerId(), friendInfo.getSessionName(), 0);
                    }
                    disturbSwitch.setSwitchStatues(disturbEnabled);
                    disturbSwitch.updateView();
                } else if (type.equals("TOP")) {

                    if (topEnabled) {
                        AppContext.chatDatabase.updateTop(currentUser.getOwnerId(), friendInfo.getSessionName(), 1);
                    } else {
                        AppContext.chatDatabase.updateTop(currentUser.getOwnerId(), friendInfo.getSessionName(), 0);
                    }
                    chatSwitch.setSwitchStatues(topEnabled);
                    chatSwitch.updateView();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the app-wide state reports finished, this screen also closes as soon as a child
        // screen returns, for example the profile opened with request code 0.
        if (AppContext.getState().finished) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.backIcon:
                // Result 10 tells the caller the history was cleared during this visit, and 9 that
                // it was not; the back key below does the same.
                if (cleared) {
                    setResult(10);
                } else {
                    setResult(9);
                }
                finish();
                break;
            case R.id.iv_head:
                intent = new Intent(this, RtxPersonCardsActivity.class);
                intent.putExtra("info", friendInfo);
                startActivityForResult(intent, 0);
                break;
            case R.id.iv_creategroup:
                intent = new Intent(this, CreateChatFromFriendCardActivity.class);
                intent.putExtra("friendInfo", friendInfo);
                startActivity(intent);
                break;
            case R.id.gp_foudhistroy:
                intent = new Intent(appContext, Gp_SearchHisActivity.class);
                // Sets type to 9 on the shared friendInfo before passing it, so the change also
                // stays on this screen's object.
                friendInfo.type = 9;
                intent.putExtra("GroupInfo", friendInfo);
                startActivity(intent);
                break;
            case R.id.chatpicvid:
                intent = new Intent(appContext, ChatFileActivity.class);
                intent.putExtra("friendInfo", friendInfo);
                startActivity(intent);
                break;
            case R.id.clearChatLayout:
                // Yes runs RtxFriendActivity$3, which deletes the local history and session,
                // starts a GroupSettingTask with CLEAR and then sets cleared; No only dismisses
                // the dialog.
                AlertDialog.Builder builder1 = new AlertDialog.Builder(new ContextThemeWrapper(this,
                        R.style.gp_MyDialog2));
                builder1.setTitle("清空聊天记录?");
                builder1.setPositiveButton("是", new RtxFriendActivity$3(this));
                builder1.setNegativeButton("否", null);
                builder1.show();
                break;
        }
    }

    /**
     * 重写返回键，改变返回数据
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean f;
        // Only the first press is handled here; repeats from holding the key, and all other keys,
        // go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (cleared) {
                setResult(10);
            } else {
                setResult(9);
            }
            finish();
            f = true;
        } else {
            f = super.onKeyDown(keyCode, event);
        }
        return f;
    }
}
