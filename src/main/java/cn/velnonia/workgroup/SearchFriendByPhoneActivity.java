/*
 * Looks up one user by name and phone number together. onCreate can prefill both fields and the
 * title from intent extras. The search button starts PhoneSearchTask, which sends a packet with 33
 * as its second byte and the sub-field "Q", name and number joined by tabs. The reply comes back
 * to handleMessage2 as 427 when no user matches, or 410 with the found GroupMember. When launched
 * with "isFromAddStranger", the found user goes to AddStrangerToJoinGroupActivity, and a result of
 * 1 from there is passed back to this screen's caller with the user as "strangerInfo"; otherwise
 * the user's card is shown.
 */
package cn.velnonia.workgroup;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bank.data.model.GroupMember;
import bank.net.ServerRequests;
import bank.net.Packet;
import bank.net.PacketWrapper;
import bank.custom.ui.TimeoutProgressDialog;
import bank.service.NetService;
import bank.tools.InputMethodUtils;
import bank.app.AppContext;

public class SearchFriendByPhoneActivity extends BaseActivity implements
        View.OnClickListener {
    private EditText nameEdit, phoneEdit;
    private Button searchButton;
    private ImageView backIcon;
    private TextView titleView;

    private TimeoutProgressDialog progressDialog;
    /**
     * Set only in the add-stranger path, where onActivityResult returns it to the caller.
     */
    private GroupMember foundUser;

    @Override
    public void handleMessage2(Message paramMessage) {
        switch (paramMessage.what) {
            case 427:
                progressDialog.dismiss();
                showShortToast("用户不存在!");
                break;
            case 410:
                progressDialog.dismiss();
                InputMethodUtils.hideKeyboard(nameEdit, this);
                boolean b = this.getIntent().getBooleanExtra("isFromAddStranger", false);
                if (b) {
                    //判断是否是自己！！！
                    foundUser = (GroupMember) paramMessage.obj;
                    // The signed-in user's own id is rejected with a toast, so they cannot add
                    // themselves.
                    if (foundUser.getId().equals(AppContext.CurrentUser.getId())) {
                        Toast.makeText(this, "操作无效，请搜索其他人的信息。", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(appContext, AddStrangerToJoinGroupActivity.class);
                        intent.putExtra("info", (GroupMember) paramMessage.obj);
                        startActivityForResult(intent, 0);
                    }
                } else {
                    Intent intent = new Intent(appContext, RtxPersonCardsActivity.class);
                    intent.putExtra("info", (GroupMember) paramMessage.obj);
                    startActivity(intent);
                }
                // After either path the fields are cleared and focus returns to the name field,
                // ready for another search.
                nameEdit.setText("");
                phoneEdit.setText("");
                nameEdit.requestFocus();
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The keyboard is hidden after the finish call; the back icon and the result path both end
        // here.
        InputMethodUtils.hideKeyboard(nameEdit, this);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code counts and only the result value 1 is checked; the caller receives this
        // screen's own launch intent with the found user added.
        if (resultCode == 1) {
            Intent intent = this.getIntent();
            intent.putExtra("strangerInfo", foundUser);
            this.setResult(1, intent);
            finish();
        }
    }

    @Override
    public void onClick(View paramView) {
        int id = paramView.getId();
        if (id == R.id.bt_search) {
            String name = nameEdit.getText().toString();
            String num = phoneEdit.getText().toString();
            // Both fields must be non-empty, and they are sent as typed, without trimming.
            if (!name.isEmpty() && !num.isEmpty()) {
                progressDialog.setMessage("正在搜索，请稍后...");
                progressDialog.show();
                PhoneSearchTask task = new PhoneSearchTask();
                task.execute(name, num);
            } else {
                Toast.makeText(this, "必须填写姓名与手机号才能匹配人员", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.backIcon) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gp_activity_search_friend_by_phone);
        progressDialog = new TimeoutProgressDialog(this);
        nameEdit = (EditText) findViewById(R.id.et_name);
        phoneEdit = (EditText) findViewById(R.id.et_num);

        String name = this.getIntent().getStringExtra("name");
        String num = this.getIntent().getStringExtra("num");
        if (name != null && !name.isEmpty()) {
            nameEdit.setText(name);
            nameEdit.setSelection(name.length());
        }
        if (num != null && !num.isEmpty()) {
            // The phone field takes focus when a number is prefilled, though showKeyboard at the
            // end of onCreate targets the name field.
            phoneEdit.requestFocus();
            phoneEdit.setText(num);
            phoneEdit.setSelection(num.length());
        }
        searchButton = (Button) findViewById(R.id.bt_search);
        searchButton.setOnClickListener(this);
        backIcon = (ImageView) findViewById(R.id.backIcon);
        backIcon.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.titleName);
        // A "title" extra overrides the default heading.
        if (getIntent().getStringExtra("title") != null) {
            titleView.setText(getIntent().getStringExtra("title"));
        } else {
            titleView.setText("添加陌生人");
        }
        InputMethodUtils.showKeyboard(nameEdit, this);
    }

    class PhoneSearchTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            // A missing connection manager returns false, which onPostExecute turns into the
            // failure toast.
            if (NetService.connectionManager == null) {
                return false;
            }
            ServerRequests manager = NetService.connectionManager;
            String name = params[0];
            String num = params[1];
            Packet packet = new Packet((byte) 0, (byte) 33, manager.manager.currentUser.getId(), "00001");
            packet.setSubField("Q\t" + name + "\t" + num);
            return manager.sendPacket(new PacketWrapper(packet));
        }

        protected void onPostExecute(Boolean result) {
            if (!result) {
                showShortToast("查询失败");
            }
            super.onPostExecute(result);
        }
    }
}
