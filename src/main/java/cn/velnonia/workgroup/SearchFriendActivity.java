/*
 * Finds contacts by first showing the locally stored users other than the signed-in one, then
 * asking the server for a fuzzy match on request. The find button clears the list and starts
 * SearchFriendTask, which sends the pair ("S", keyword) through sendAckPair and shows a progress
 * indicator when the send succeeds. Matches arrive as message 410 in handleMessage2, which
 * replaces the list and hides the progress. Tapping a row opens a chat with that person.
 */
package cn.velnonia.workgroup;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bank.app.AppContext;
import bank.data.model.GroupMember;
import bank.custom.adapter.PersonAdapter;
import bank.service.NetService;
import bank.userdb.SqliteUserStore;

import java.util.ArrayList;
import java.util.List;

public class SearchFriendActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    private TextView titleView;
    private ImageView backIcon;
    private EditText keywordEdit;
    private Button searchButton, clearButton;
    private ListView friendsList;
    private PersonAdapter adapter;
    /**
     * The one list the adapter shows; local contacts, cleared results and server matches all pass
     * through it.
     */
    private ArrayList<GroupMember>friends;

    @Override
    public void handleMessage2(Message paramMessage) {
        switch (paramMessage.what) {
            case 410:
                List<GroupMember> result = (List<GroupMember>)paramMessage.obj;
                // Old rows are dropped even when the server returns nothing, so an empty reply
                // leaves an empty list plus the failure toast.
                friends.clear();
                if (result.size() > 0) {
                    for (GroupMember member : result) {
                        friends.add(member);
                    }
                } else {
                    showShortToast("查找好友失败!");
                }
                // Reassigns the same list object the adapter already holds, then redraws.
                adapter.persons = friends;
                adapter.notifyDataSetChanged();
                hideProgress();
                break;
        }

    }

    @Override
    public void onClick(View paramV) {
        int id = paramV.getId();
        if (id == R.id.backIcon) {
            finish();
        } else if (id == R.id.find) {
            // The list is cleared before the keyword is checked, so tapping find with an empty
            // field also empties it.
            friends.clear();
            adapter.notifyDataSetChanged();
            friendsList.setVisibility(View.VISIBLE);
            String keyword = keywordEdit.getText().toString().trim();
            if ("".equals(keyword)) {
                Toast.makeText(this, "请输入查询条件", Toast.LENGTH_SHORT).show();
            } else {
                // 使用借口到服务端去模糊查询好友
                String[] Msg = new String[]{"S", keyword};
                SearchFriendTask task = new SearchFriendTask();
                task.execute(Msg);
            }
        } else if (id == R.id.clear_text) {
            keywordEdit.setText("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gp_activity_search_friend);
        titleView = (TextView) findViewById(R.id.titleName);
        backIcon = (ImageView) findViewById(R.id.backIcon);
        keywordEdit = (EditText) findViewById(R.id.editText1);
        searchButton = (Button) findViewById(R.id.find);
        clearButton = (Button)findViewById(R.id.clear_text);
        friendsList = (ListView) findViewById(R.id.friends_list);
        titleView.setText("搜索联系人");

        friends = new ArrayList<GroupMember>();
        adapter = new PersonAdapter(this, friends);
        friendsList.setAdapter(adapter);
        // 触发监听
        backIcon.setOnClickListener(this);
        keywordEdit.addTextChangedListener(keywordWatcher);
        searchButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        friendsList.setOnItemClickListener(this);
        loadFriendList();

    }

    // 搜索之前先列出本地的联系人
    private void loadFriendList() {
        // Loaded once from onCreate; nothing reloads it after a search replaces the rows.
        friends.addAll(SqliteUserStore.getInstance(this).getUsersExceptSelf(AppContext.CurrentUser.getId()));
        adapter.notifyDataSetChanged();
    }

    // 有输入时显示清除按钮
    TextWatcher keywordWatcher = new TextWatcher() {
        // Only toggles the clear button; typing does not search here, unlike the notice search.
        public void afterTextChanged(Editable paramAnonymousEditable) {
            if (paramAnonymousEditable.length() != 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }

        public void beforeTextChanged(CharSequence paramAnonymousCharSequence, int paramAnonymousInt1, int paramAnonymousInt2,
                                      int paramAnonymousInt3) {
        }

        public void onTextChanged(CharSequence paramAnonymousCharSequence, int paramAnonymousInt1, int paramAnonymousInt2,
                                  int paramAnonymousInt3) {

        }
    };

    class SearchFriendTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            if (NetService.connectionManager == null) {
                return false;
            }
            return NetService.connectionManager.sendAckPair(params[0], params[1]);
        }

        protected void onPostExecute(Boolean result) {
            // A failed send shows the failure toast and no progress; on success the progress stays
            // up until the 410 reply hides it.
            if (!result) {
                showShortToast("查找好友失败!");
            } else {
                showProgress();
            }
            super.onPostExecute(result);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong) {
        GroupMember clickItem = adapter.getPerson(paramInt);
        Intent intent = new Intent(this, RtxChatActivity.class);
        intent.putExtra("Bean", clickItem);
        startActivity(intent);
    }
}
