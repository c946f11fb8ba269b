/*
 * Shows the contacts screen: other users sorted by pinyin with a letter side bar, plus a search
 * layer that looks up groups and users by keyword. onResume reloads the contacts, sorts them,
 * reapplies the current search text, refreshes ContactsAdapter and rebuilds the side bar's
 * letters. ContactsAdapter puts two fixed rows (search box and group entry) above the contacts, so
 * list positions are contact indices plus two. Typing calls filterContacts on each change, which
 * refills the group and friend result lists in place. Tapping a contact or a result builds a
 * session key, saves it under "sessionName", compares two sequence values, starts a sync task and
 * opens the chat or card screen.
 */
package cn.velnonia.workgroup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import bank.app.AppContext;
import bank.database.SessionDatabase;
import bank.userdb.ChatManager;
import bank.userdb.SqliteUserStore;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.data.model.SessionInfo;
import bank.net.ChatConnection;
import bank.net.MessageSyncTask;
import bank.net.SessionSyncTask;
import bank.custom.adapter.ContactSearchAdapter;
import bank.custom.adapter.GroupSearchAdapter;
import bank.custom.adapter.MyListView;
import bank.tools.ImageOptions;
import bank.tools.InputMethodUtils;

import bank.tools.PinyinComparator;
import cn.changxin.app.widget.PinyinHelper;
import cn.changxin.app.widget.SideBar;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 通讯录
 *
 */
public class ContactsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

    /**
     * Loads the full contact list in onResume; friendSearchHelper comes from the same
     * getInstance(appContext) call and serves the search results.
     */
    private SqliteUserStore contactManager;
    private ChatManager groupManager;
    /**
     * Copied from AppContext.CurrentUser in onCreate; its id keeps the user out of every list and
     * is part of each session key.
     */
    private GroupMember currentUser;
    /**
     * Supplies getLastSeq, which the click handlers compare against the chat database's value.
     */
    private SessionDatabase cardManager;
    private TextView titleView;
    private PinyinHelper letterIndexer;
    private PinyinComparator pinyinComparator;
    private SideBar sideBar;
    private TextView dialogText;
    private TextView cancelView;
    // 联系人列表
    private List<GroupMember> contactList;
    /**
     * Row 0 is the search box, row 1 the group entry, and contacts begin at row 2.
     */
    ListView contactsListView;
    ContactsAdapter contactsAdapter;
    /**
     * Distinct section letters in the order they first appear in the sorted contacts; cleared and
     * rebuilt on each onResume, then handed to sideBar.
     */
    private ArrayList<Character> letters=new ArrayList<Character>();

    private EditText searchEdit;
    //通讯录为空显示的提示内容
    private TextView emptyView;
    //无搜索结果提示
    private TextView noResultView;
    //导航栏左侧图标
    private ImageView backIcon;
    //搜索页面位于搜索结果上方的搜索栏
    private RelativeLayout addLayout;
    //添加按钮
    private Button addButton;

    private ChatManager searchHelper;
    private SqliteUserStore friendSearchHelper;
    private MyListView groupListView;
    private  GroupSearchAdapter groupAdapter;
    /**
     * filterContacts clears and refills this list in place, so groupAdapter keeps the same
     * reference; friendList is handled the same way for friendAdapter.
     */
    private  List<GroupInfo> groupList;
    private List<GroupMember> friendList;
    private MyListView  friendListView;
    private ContactSearchAdapter friendAdapter;
    private TextView groupLabel;
    private TextView friendLabel;

    private RelativeLayout searchFriendLayout;//根据手机查找联系人
    private ScrollView rootScroll;
    private ImageView addContactButton;

    /**
     * Converts only the first character of name to pinyin and keeps its first letter upper-cased:
     * a result in A-Z is returned as is, anything else becomes "#", and empty pinyin gives null.
     * An empty name makes substring throw, and callers catch the null or exception themselves.
     */
    public static String toSectionLetter(String name) {
        // 返回排序字母表
        String sortStr = new PinyinHelper().getPinyin(name.substring(0, 1));
        if (sortStr == null || "".equals(sortStr))
            return null;
        String retStr = sortStr.substring(0, 1).toUpperCase();
        if (retStr.matches("[A-Z]")) {
            retStr = retStr.toUpperCase();
        } else {
            retStr = "#";
        }
        return retStr;
    }

    /**
     * Both labels are hidden first, then shown again only for a non-empty result section.
     */
    final void filterContacts(String mKeyword) {
        groupLabel.setVisibility(View.GONE);
        friendLabel.setVisibility(View.GONE);
        List<GroupMember> filterList = new ArrayList<GroupMember>();
        // An empty keyword closes the results and brings back the add button, which is the state
        // the cancel button leads to through setText("").
        if(TextUtils.isEmpty(mKeyword)){
            noResultView.setVisibility(View.GONE);
            groupListView.setVisibility(View.GONE);
            friendListView.setVisibility(View.GONE);
            rootScroll.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
        }else{
            // The switch from the add button to the results scroll happens only on the first
            // non-empty keyword after the add button was showing.
            if(addButton.getVisibility()==View.VISIBLE){
                addButton.setVisibility(View.GONE);
                rootScroll.setVisibility(View.VISIBLE);
            }
            List<GroupInfo> groupTemp = new ArrayList<GroupInfo>();
            if(!"".equals(mKeyword)){
                // Groups matching the keyword for the current user's id.
                groupTemp = searchHelper.searchGroups(mKeyword, currentUser.getId());
            }
            // With no match the section is hidden and its list emptied; with matches the list is
            // replaced and the adapter notified.
            if(groupTemp.size()==0){
                groupLabel.setVisibility(View.GONE);
                groupListView.setVisibility(View.GONE);
                groupList.clear();
            }else{
                groupLabel.setVisibility(View.VISIBLE);
                groupListView.setVisibility(View.VISIBLE);
                groupList.clear();
                groupList.addAll(groupTemp);
                groupAdapter.notifyDataSetChanged();
            }
            List<GroupMember> friendTemp=new ArrayList<GroupMember>();
            if(!"".equals(mKeyword)){
                // Users matching the keyword by name, looked up with the current user's id.
                friendTemp = friendSearchHelper.searchUsersByName(mKeyword, currentUser.getId());
            }
            if(friendTemp.size()==0){
                friendLabel.setVisibility(View.GONE);
                friendListView.setVisibility(View.GONE);
                friendList.clear();
            }else{
                friendLabel.setVisibility(View.VISIBLE);
                friendListView.setVisibility(View.VISIBLE);
                friendList.clear();
                friendList.addAll(friendTemp);
                friendAdapter.notifyDataSetChanged();
            }

        }

    }

    /**
     * Binds the views, sizes the search bar, and creates every adapter and click handler; onResume
     * then fills the contact list, so all these fields must be set before it runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gp_creategroup);
        emptyView = (TextView) findViewById(R.id.tv_havenogroup);
        emptyView.setText(getResources().getString(R.string.gp_havenofriend));
        addLayout = (RelativeLayout) findViewById(R.id.ll_Add);
        addButton = (Button) findViewById(R.id.bt_add);
        addButton.setOnClickListener(this);
        cancelView = (TextView) findViewById(R.id.tv_cancel);
        cancelView.setOnClickListener(this);
        backIcon = (ImageView) findViewById(R.id.backIcon);
        noResultView = (TextView) findViewById(R.id.tv_noresult);
        titleView = (TextView) findViewById(R.id.titleName);
        titleView.setText("通讯录");

        sideBar = (SideBar) findViewById(R.id.sidrbar);
        dialogText = (TextView) findViewById(R.id.dialog);
        // sideBar shows the touched letter in dialogText while a finger is on it.
        sideBar.setTextView(dialogText);

        // 设置右侧[A-Z]快速导航栏触摸监听
        sideBar.setOnTouchingLetterChangedListener(new LetterListViewListener());

        contactsListView = (ListView) findViewById(R.id.lv_group);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 0);
        contactsListView.setLayoutParams(params);

        searchEdit = (EditText) findViewById(R.id.gp_group_name_search);
        //监听edittext输入的搜索内容
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Runs on every edit, including the programmatic clear in onClick, so results
                // always match the text in the box.
                filterContacts(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        ViewGroup.LayoutParams searchParam = searchEdit.getLayoutParams();
        // The search box and cancel text split the screen width 81.25% to 18.75%; on a 1080 px
        // screen that is 877 and 202 px after truncation.
        searchParam.width = (int)(width*0.8125);
        searchEdit.setLayoutParams(searchParam);

        ViewGroup.LayoutParams cancelParam = cancelView.getLayoutParams();
        cancelParam.width = (int)(width*0.1875);
        cancelView.setLayoutParams(cancelParam);

        backIcon.setOnClickListener(this);

        letterIndexer = PinyinHelper.getInstance();
        pinyinComparator = new PinyinComparator();

        cardManager = SessionDatabase.getInstance(this);
        groupManager = ChatManager.getInstance();
        contactManager = SqliteUserStore.getInstance(appContext);
        currentUser = AppContext.CurrentUser;
        contactList = new ArrayList<GroupMember>();
        // Starts with an empty list; onResume replaces adapter.items with the loaded and sorted
        // contacts.
        contactsAdapter = new ContactsAdapter(contactList);
        contactsListView.setAdapter(contactsAdapter);
        contactsListView.setOnItemClickListener(this);

        searchHelper = ChatManager.getInstance();
        friendSearchHelper = SqliteUserStore.getInstance(appContext);
        groupLabel = (TextView) findViewById(R.id.textView1);
        friendLabel = (TextView) findViewById(R.id.textView1111);
        friendListView = (MyListView) findViewById(R.id.gp_seafriend_list);
        friendList = new ArrayList<GroupMember>();
        friendAdapter = new ContactSearchAdapter(this, friendList);
        friendListView.setAdapter(friendAdapter);
        friendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Resets both counters on the tapped result and gives it a session key built with
                // type byte 8 from the user's id and the result's id.
                SessionInfo bean=friendAdapter.getItemAt(position);
                bean.unreadCount=0;
                bean.atCount=0;
                bean.setSessionName((ChatConnection.buildSessionKey((byte)8, currentUser.getId(),bean.getId())));
                // The key is stored under "sessionName" before the card screen opens.
                AppContext.preferences.put("sessionName",bean.getSessionName());
                try{
                    final Intent intent = new Intent(ContactsActivity.this,
                            RtxPersonCardsActivity.class);
                    // Its return value is not used, but if it throws, the card screen is not
                    // opened and only the stack trace is printed.
                    cardManager.getLastSeq(currentUser.getId(), bean.getSessionName());
                    intent.putExtra("info", bean);
                    intent.putExtra("needzhuan", "no");
                    // Request code 5 is used by every screen opened from this activity.
                    startActivityForResult(intent, 5);
                }catch(Exception e){
                    e.printStackTrace();
                }

            }
        });


        groupListView = (MyListView) findViewById(R.id.gp_seagroup_list);
        groupList =new ArrayList<GroupInfo>();
        groupAdapter = new GroupSearchAdapter(this, groupList);
        groupListView.setAdapter(groupAdapter);
        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,final  int position, long id) {
                SessionInfo bean=groupAdapter.getItemAt(position);
                // Type byte 12 marks a group key, built from the id before any "G" prefix is
                // removed.
                final String sessionName=ChatConnection.buildSessionKey((byte)12, currentUser.getId(),bean.getId());
                new StringBuilder("=========bean.getId()").append(bean.getId());
                AppContext.preferences.put("sessionName", sessionName);
                bean.setSessionName(sessionName);
                try{
                    final Intent intent = new Intent(ContactsActivity.this,
                            RtxGroupActivity.class);
                    String groupId=bean.getId();
                    // Drops everything up to and including the first "G", so an id "G42" is passed
                    // on as "42" while the session key still holds the original id.
                    if(groupId.startsWith("G")){
                        String tmp=groupId.substring(groupId.indexOf("G")+1);
                        bean.setId(tmp);
                    }
                    // Both sequence values are read with the same session key; params carries the
                    // key and the getLastSeq value.
                    int localUnread = cardManager.getLastSeq(currentUser.getId(), sessionName);
                    int serverUnread = AppContext.chatDatabase.getLastNearSeq(currentUser.getId(), sessionName);
                    final String[] params = {sessionName, String.valueOf(localUnread)};
                    // When the two values match, MessageSyncTask runs before the group screen
                    // opens with needzhuan "no"; otherwise syncing is cleared, the screen opens
                    // first, and SessionSyncTask runs afterwards.
                    if(localUnread == serverUnread){
                        MessageSyncTask task = new MessageSyncTask();
                        task.execute(params);
                        intent.putExtra("Bean", bean);
                        intent.putExtra("needzhuan", "no");
                        startActivityForResult(intent, 5);
                    }else{
                        AppContext.syncing = false;
                        intent.putExtra("Bean", bean);
                        startActivityForResult(intent, 5);
                        SessionSyncTask task = new SessionSyncTask();
                        task.execute(params);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

        searchFriendLayout = (RelativeLayout) findViewById(R.id.rl_searchfriend);
        // Opens the phone lookup screen, passing the current search text as "name".
        searchFriendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ContactsActivity.this,SearchFriendByPhoneActivity.class);
                intent.putExtra("name",searchEdit.getText().toString());
                startActivity(intent);
            }
        });

        rootScroll = (ScrollView) findViewById(R.id.sv_root);

        addContactButton = (ImageView) findViewById(R.id.rightIvadd);
        addContactButton.setVisibility(View.VISIBLE);
        addContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the add-contact screen from the title bar's right icon.
                startActivity(new Intent(ContactsActivity.this,AddContactsActivity.class));
            }
        });

    }

    /**
     * Jumps the list to the first contact under the letter touched on the side bar.
     */
    private class LetterListViewListener implements SideBar.OnTouchingLetterChangedListener {
        @Override
        public void onTouchingLetterChanged(final String s) {
            if (contactsAdapter == null)
                return;

            final Character selectCharacter = Character.valueOf(s.charAt(0));
            // Adds the two header rows to the contact index; when no contact has the letter, -1 +
            // 2 = 1 selects the group row.
            int position = contactsAdapter.getPositionForSection(selectCharacter) + 2;

            // Only positions inside the adapter's count of contacts plus two are selected.
            if (position < contactList.size() + 2) {
                contactsListView.setSelection(position);
            }
        }
    }

    /**
     * Handles the add button, the cancel text and the back icon; each hides the keyboard first.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_add:
                InputMethodUtils.hideKeyboard(searchEdit, this);
                addLayout.setVisibility(View.GONE);
                break;
            case R.id.tv_cancel:
                // 清空
                this.searchEdit.setText("");
                noResultView.setVisibility(View.GONE);
                InputMethodUtils.hideKeyboard(searchEdit, this);
                addLayout.setVisibility(View.GONE);
                break;
            case R.id.backIcon:
                InputMethodUtils.hideKeyboard(searchEdit,this);
                finish();
                break;
        }

    }

    /**
     * Handles taps on the main contact list; the header rows return null from getItem and are
     * skipped.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
        if(parent.getAdapter().getItem(position)!=null){
            SessionInfo bean=(SessionInfo) parent.getAdapter().getItem(position);
            bean.unreadCount=0;
            bean.atCount=0;
            // A key built with type byte 8 is used only when the contact has none yet.
            if(bean.getSessionName()==null){
                bean.setSessionName((ChatConnection.buildSessionKey((byte)8, currentUser.getId(),bean.getId())));
            }
            AppContext.preferences.put("sessionName",bean.getSessionName());
            try{
                final Intent intent = new Intent(this,
                        RtxPersonCardsActivity.class);
                int localUnread = cardManager.getLastSeq(currentUser.getId(), bean.getSessionName());
                int serverUnread = AppContext.chatDatabase.getLastNearSeq(currentUser.getId(), bean.getSessionName());
                final String[] params = {bean.getSessionName(), String.valueOf(serverUnread)};
                // MessageSyncTask runs only when both sequence values are equal and non-zero; in
                // every other case the card screen opens first and SessionSyncTask runs after it.
                // Here params carries the getLastNearSeq value.
                if(localUnread == serverUnread&&  localUnread != 0){
                    MessageSyncTask task = new MessageSyncTask();
                    task.execute(params);
                    intent.putExtra("info", bean);
                    intent.putExtra("needzhuan", "no");
                    startActivityForResult(intent, 5);
                }else{
                    intent.putExtra("info", bean);
                    startActivityForResult(intent, 5);
                    SessionSyncTask task = new SessionSyncTask();
                    task.execute(params);
                }
            }catch(Exception ex){
                final Intent intent = new Intent(this,
                        RtxPersonCardsActivity.class);
                // If anything in the try block throws, getMaxSeq with the contact's id and 9
                // supplies the sequence value and MessageSyncTask runs.
                int serverUnread = AppContext.chatDatabase.getMaxSeq(currentUser.getId(), bean.getId(), 9);
                final String[] params = {bean.getSessionName(), String.valueOf(serverUnread)};
                MessageSyncTask task = new MessageSyncTask();
                task.execute(params);
                intent.putExtra("info", bean);
                intent.putExtra("needzhuan", "no");
                startActivityForResult(intent, 5);
            }
        }
    }

    /**
     * Caches the three views of a contact row so a recycled row skips findViewById.
     */
    private static final class ViewHolder {
        ImageView avatarView;
        TextView nameView;
        TextView catalogView;
    }

    /**
     * Serves the two header rows and then one row per contact, and maps side-bar letters to
     * contact indices.
     */
    public final class ContactsAdapter extends BaseAdapter implements SectionIndexer {
        List<GroupMember> items = null;
        LayoutInflater inflater = LayoutInflater.from(ContactsActivity.this);
        private int itemCount;

        public ContactsAdapter(List<GroupMember> items) {
            this.items = items;
            this.itemCount=items.size();
        }

        @Override
        public int getCount() {
            // Always two rows more than the contact count, so an empty or null list still shows
            // both headers.
            return items == null ? 2 : items.size() + 2;
        }

        @Override
        public int getViewTypeCount() {
            // Three view types keep recycling apart: ListView passes a row back only to the same
            // type, which lets the contact branch cast the tag to ViewHolder.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            } else if (position == 1) {
                return 1;
            } else {
                return 2;
            }
        }

        @Override
        public Object getItem(int position) {
            // Positions 0 and 1 have no item, and position p maps to items.get(p - 2).
            return position < 2 ? null : items.get(position - 2);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Scans from the start for the first contact whose section letter equals section, which is
         * the first of its group because onResume sorts the list. Names that fail toSectionLetter
         * are skipped, and -1 means no match.
         */
        @Override
        public int getPositionForSection(int section) {
            int len = items.size();

            for (int idx = 0; idx < len; idx++) {
                try {
                    if (toSectionLetter(items.get(idx).getName()).toUpperCase().charAt(0) == section) {
                        return idx;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return -1;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Stays 0 when toSectionLetter fails, and getPositionForSection(0) then finds no
            // match.
            char leter = 0;

            try {
                leter = toSectionLetter(items.get(position).getName()).charAt(0);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return leter;
        }

        @Override
        public Object[] getSections() {
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows 0 and 1 are inflated on every call without reusing convertView.
            if (getItemViewType(position) == 0) {
                convertView = inflater.inflate(R.layout.gp_item_search, null);

                final EditText searchView = (EditText) convertView
                        .findViewById(R.id.gp_group_name_search);

                //点击搜索框显示搜索栏，隐藏搜索结果，获得焦点
                searchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clicked) {
                        // Tapping the list's own search box opens the search layer only when it is
                        // hidden: the results are hidden, the add button is shown, and focus and
                        // the keyboard move to searchEdit.
                        if(addLayout.getVisibility() == View.GONE){
                            rootScroll.setVisibility(View.GONE);
                            addLayout.setVisibility(View.VISIBLE);
                            addButton.setVisibility(View.VISIBLE);
                            groupListView.setVisibility(View.GONE);
                            friendListView.setVisibility(View.GONE);
                            searchEdit.requestFocus();
                            InputMethodUtils.showKeyboard(searchEdit, ContactsActivity.this);
                        }
                    }
                });
            } else if (getItemViewType(position) == 1) {
                convertView = inflater
                        .inflate(R.layout.gp_item_mygroup, null);
                RelativeLayout myGroup = (RelativeLayout) convertView.findViewById(R.id.gp_joingroup);
                myGroup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Row 1 opens the group creation screen.
                        Intent intent = new Intent(ContactsActivity.this, CreateGroupActivity.class);
                        startActivity(intent);
                    }
                });
            } else if (getItemViewType(position) == 2) {
                ViewHolder holder = null;

                int realPosition = position - 2;

                if (convertView == null) {
                    holder = new ViewHolder();

                    convertView = LayoutInflater.from(ContactsActivity.this).inflate(
                            R.layout.gp_item_contacts_listview, null);
                    holder.avatarView = (ImageView) convertView.findViewById(R.id.iv_head);
                    holder.nameView = (TextView) convertView.findViewById(R.id.tv_name_contacts);
                    holder.catalogView = (TextView) convertView.findViewById(R.id.catalog);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                int section = getSectionForPosition(realPosition);

                // The letter header shows only on the first contact of each letter. For two names
                // under A followed by one under B, index 0 shows "A", index 1 hides it, and index
                // 2 shows "B".
                if (realPosition == getPositionForSection(section)) {
                    holder.catalogView.setVisibility(View.VISIBLE);

                    try {
                        holder.catalogView.setText(toSectionLetter(items.get(realPosition).getName()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    holder.catalogView.setVisibility(View.GONE);
                }

                String url = items.get(realPosition).getHeadUrl();
                // The avatar URL is loaded with the shared avatar options.
                ImageLoader.getInstance().displayImage(url, holder.avatarView, ImageOptions.avatarOptions, null);

                holder.nameView.setText(items.get(realPosition).getName());
            }

            return convertView;
        }
    }

    /**
     * Runs on each return to the screen, so contacts added elsewhere appear without recreating the
     * activity.
     */
    @Override
    protected void onResume() {
        letters.clear();
        // Replaces the field with a new list, so the adapter's items are updated further down to
        // match.
        contactList= contactManager.getUsersExceptSelf(currentUser.getId());

        if(contactList.size()==0){
            emptyView.setVisibility(View.VISIBLE);
        }else{
            emptyView.setVisibility(View.GONE);
        }

        for(int i=0;i<contactList.size();i++){
            new StringBuilder().append((contactList.get(i).getName())).append(" ").append(
                    contactList.get(i).getHeadUrl());
        }
        try{
            // A comparator failure is caught and leaves the list unsorted, which breaks the letter
            // grouping but keeps the screen working.
            Collections.sort(contactList,pinyinComparator);
        }catch(Exception e){
            e.printStackTrace();
        }
        // Reapplies whatever is still in the search box, so the results stay in step with the
        // reloaded data.
        filterContacts(searchEdit.getText().toString());
        contactsAdapter.items=contactList;
        contactsAdapter.notifyDataSetChanged();

        for(int i=0;i<contactList.size();i++) {
            try {
                char temp = toSectionLetter(contactList.get(i).getName()).toUpperCase().charAt(0);
                // The list is sorted, so letters come out in display order and each appears once.
                if (!letters.contains(temp)) {
                    letters.add(Character.valueOf(temp));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        sideBar.setB(letters);
        sideBar.invalidate();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;

        ViewGroup.LayoutParams lp = sideBar.getLayoutParams();
        // Side bar height is 80% of screen height scaled by the letter count over 24; on a 1920 px
        // screen with 12 letters that is 1920 × 0.8 × 0.5 = 768 px.
        lp.height = (int)(height * 0.8 * (letters.size() * 1.0 / (26 - 2)));
        sideBar.setLayoutParams(lp);
        super.onResume();
    }


    @Override
    public final void handleMessage2(Message msg) {
    }
}
