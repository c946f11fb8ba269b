/*
 * Shows one department's action card, using the Department2 passed as "Depart" (required, since it
 * is dereferenced at once). From the card the user can open the department chat, its chat history
 * or its member list, and the role of the current user decides whether the work log, check-in and
 * task rows show. The back icon simply closes the card.
 */
package cn.velnonia.workgroup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bank.app.AppContext;
import bank.data.model.Department2;
import bank.data.model.GroupMember;
import bank.userdb.SqliteUserStore;

public class DepartmentCardActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backIcon;
    private TextView titleView;

    private RelativeLayout sendAllButton;//发消息
    private RelativeLayout workLog;//工作日志
    private RelativeLayout chatNotes;//聊天记录
    private RelativeLayout checkin;    //考勤
    private RelativeLayout departTask;
    private RelativeLayout memberButton;//成员

    private String departmentId;

    private Department2 department;

    private SqliteUserStore dataManager;
    private GroupMember currentUser;

    @Override
    public final void handleMessage2(Message msg) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gp_activity_department_card);

        // Both callers in DepartmentActivity pass the department under "Depart"; without it the id
        // lookup below throws.
        department = (Department2) getIntent().getSerializableExtra(
                "Depart");

        // Keeps the text after the first "Z", e.g. "Z12" gives "12". With no "Z", indexOf returns
        // -1, so the whole id is kept.
        departmentId = department.getId().substring(
                department.getId().indexOf("Z") + 1);
        backIcon = (ImageView) findViewById(R.id.backIcon);
        titleView = (TextView) findViewById(R.id.titleName);

        sendAllButton = (RelativeLayout) findViewById(R.id.sendAll);
        workLog = (RelativeLayout) findViewById(R.id.workLog);
        checkin = (RelativeLayout) findViewById(R.id.checkin);
        departTask = (RelativeLayout) findViewById(R.id.departTask);
        chatNotes = (RelativeLayout) findViewById(R.id.chatNotes);
        memberButton = (RelativeLayout) findViewById(R.id.member);

        titleView.setText(department.getName());

        dataManager = SqliteUserStore.getInstance(appContext);
        currentUser = AppContext.CurrentUser;

        // Role "0" hides the three rows and role "1" shows them. Any other role leaves the
        // layout's default visibility.
        if ("0".equals(currentUser.role)) {
            workLog.setVisibility(View.GONE);
            checkin.setVisibility(View.GONE);
            departTask.setVisibility(View.GONE);
        } else if ("1".equals(currentUser.role)) {
            workLog.setVisibility(View.VISIBLE);
            checkin.setVisibility(View.VISIBLE);
            departTask.setVisibility(View.VISIBLE);
        }

        backIcon.setOnClickListener(this);
        sendAllButton.setOnClickListener(this);
        workLog.setOnClickListener(this);
        checkin.setOnClickListener(this);
        departTask.setOnClickListener(this);
        chatNotes.setOnClickListener(this);
        memberButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.backIcon:
                finish();
                break;
            case R.id.sendAll:
                // a department's session is its "Z" id, as the conversation list keeps it
                department.setSessionName(department.getId());
                // The full id, not the trimmed departmentId, is stored under "sessionName" and
                // sent to the department chat screen.
                AppContext.preferences.put("sessionName", department.getId());
                intent = new Intent(this, RtxDeptChatActivity.class);
                intent.putExtra("Bean", department);
                startActivity(intent);
                break;
            case R.id.chatNotes:
                intent = new Intent(this, RtxHistoryActivity.class);
                // The history screen gets the chat type 16 and the full department id.
                intent.putExtra("CHAT_TYPE", 16);
                intent.putExtra("TARGET_ID", department.getId());
                startActivity(intent);
                break;
            case R.id.member:
                intent = new Intent(this, MemberActivity.class);
                intent.putExtra("Depart", department);
                startActivity(intent);
                break;
        }
    }

}
