/*
 * Picks contacts to invite into an existing group: local users and saved strangers are merged,
 * cleaned of duplicates, the current user and current members, sorted by pinyin and listed under
 * two fixed header rows. Taps in the list, the search overlay or the strip of selected avatars all
 * change the same GroupMember checked flags. Each row-count refresh of the main list turns those
 * flags into the strip, selectedCount and the done button state. Done sends the checked members
 * through CreateGroupTask, and handleMessage2 saves them and closes on success. Strangers found by
 * phone search return through onActivityResult and go in front of the sorted contacts.
 */
package cn.velnonia.workgroup;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bank.app.AppContext;
import bank.userdb.ChatManager;
import bank.userdb.SqliteUserStore;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.custom.adapter.MemberListAdapter;
import bank.custom.ui.HorizontalListView;
import bank.custom.ui.TimeoutProgressDialog;
import bank.service.NetService;
import bank.tools.ImageOptions;
import bank.tools.InputMethodUtils;

import bank.tools.PinyinComparator;
import cn.changxin.app.widget.SideBar;
import cn.changxin.app.widget.PinyinHelper;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The activity itself handles clicks on the done, add, cancel and back views and item clicks on
 * the main contact list; the search results and the avatar strip have their own listeners.
 */
public class CreatChatRoomActivity extends BaseActivity implements OnClickListener, OnItemClickListener {
    private TextView titleText;

    private ImageView backIcon;

    /**
     * Main list whose adapter puts two header rows first, so list position p shows contact p − 2.
     */
    ListView contactListView;

    private SideBar sideBar;

    private TextView dialogText;

    private SqliteUserStore contactDao;

    private ChatManager strangerDao;

    /**
     * Backing list for the main list. contactAdapter.contacts is this same list, because
     * setContacts is only ever given contactList, so a flag changed through either is seen by
     * both. Strangers added in onActivityResult sit at the front, the pinyin-sorted contacts after
     * them.
     */
    List<GroupMember> contactList;

    FriendListAdapter contactAdapter;

    /**
     * Result list inside the search overlay, hidden while the keyword is empty.
     */
    ListView searchListView;

    MemberListAdapter searchAdapter;

    EditText searchEdit;

    /**
     * Prompt shown only when a non-empty keyword matches no contact.
     */
    LinearLayout addStrangerLayout;

    Button addButton;

    /**
     * Search overlay, opened by tapping the search field in header row 0.
     */
    RelativeLayout searchLayout;

    PinyinHelper pinyinHelper;

    private TextView doneButton;

    private HorizontalListView selectedHeadList;

    /**
     * Horizontal strip of checked members, kept in step with the flags by
     * FriendListAdapter.getCount.
     */
    SelectedHeadAdapter selectedAdapter;

    private GroupMember currentUser;

    /**
     * Distinct first letters of the sorted contacts in list order, rebuilt in onResume and handed
     * to the side bar.
     */
    private ArrayList<Character> letters = new ArrayList<Character>();

    /**
     * Number of checked contacts, recounted from zero on every FriendListAdapter.getCount; the
     * done handler uses it to decide whether to send.
     */
    private int selectedCount = 0;

    /** 通过搜索添加到列表顶部的陌生人数 */
    private int strangerCount = 0;

    /** 列表取消Button */
    private TextView cancelButton;

    /** 已选择的联系人 */
    private List<GroupMember> selectedUsers = new ArrayList<GroupMember>();

    /**
     * Target group from the "Group" intent extra; its id is used both for sending and for saving
     * invitees.
     */
    private GroupInfo group;

    /**
     * Used by SelectedHeadAdapter to post the strip scroll after a member is added.
     */
    public Handler handler = new Handler();

    /** 对话框 */
    private TimeoutProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gp_creategroup);
        contactDao = SqliteUserStore.getInstance(this);
        strangerDao = ChatManager.getInstance();
        currentUser = AppContext.CurrentUser;
        progressDialog = new TimeoutProgressDialog(this);

        pinyinHelper = PinyinHelper.getInstance();

        findViewById(R.id.line).setVisibility(View.VISIBLE);
        selectedHeadList = (HorizontalListView) findViewById(R.id.hs_head);
        selectedHeadList.setVisibility(View.VISIBLE);
        // Tapping an avatar in the strip unchecks that member and drops it from the strip at once,
        // then refreshes the main list so its checkbox and the done button follow.
        selectedHeadList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a tap on a position that no longer exists after the strip shrank.
                if (selectedAdapter.selectedList != null && position < selectedAdapter.selectedList.size()) {
                    GroupMember member = selectedAdapter.selectedList.get(position);
                    member.checked = false;
                    selectedAdapter.updateSelected(member);
                    for (int i = 0; i < contactList.size(); i++) {
                        if (contactList.get(i).getId().equals(member.getId())) {
                            contactList.get(i).checked = member.checked;
                            contactAdapter.setContacts(contactList);
                            break;
                        }
                    }
                }

            }
        });
        selectedAdapter = new SelectedHeadAdapter();
        selectedHeadList.setAdapter(selectedAdapter);

        doneButton = (TextView) findViewById(R.id.rightTv);
        doneButton.setOnClickListener(this);
        doneButton.setTextColor(getResources().getColor(R.color.gp_gray));
        doneButton.setText("完成");
        doneButton.setClickable(false);

        searchLayout = (RelativeLayout) findViewById(R.id.ll_Add);
        addButton = (Button) findViewById(R.id.bt_add);
        addButton.setOnClickListener(this);
        cancelButton = (TextView) findViewById(R.id.tv_cancel);
        cancelButton.setOnClickListener(this);
        searchListView = (ListView) findViewById(R.id.lv_searched);
        // Picking a search result toggles it through searchAdapter, copies its flag onto the
        // contact with the same id, closes the overlay and refreshes the main list, which in turn
        // updates the strip and the done button.
        searchListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (searchAdapter.getItem(position) != null) {
                    searchAdapter.toggleSelection(position);
                    GroupMember contact = (GroupMember) searchAdapter.getItem(position);
                    for (int i = 0; i < contactList.size(); i++) {
                        if (contactList.get(i).getId().equals(contact.getId())) {
                            contactList.get(i).checked = contact.checked;
                            break;
                        }
                    }
                    InputMethodUtils.hideSoftInput(searchEdit, CreatChatRoomActivity.this);
                    searchLayout.setVisibility(View.GONE);
                    contactAdapter.setContacts(contactList);
                }
            }
        });
        searchAdapter = new MemberListAdapter(this);
        searchListView.setAdapter(searchAdapter);

        backIcon = (ImageView) findViewById(R.id.backIcon);
        backIcon.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.titleName);
        titleText.setText("添加人员");

        sideBar = (SideBar) findViewById(R.id.sidrbar);
        dialogText = (TextView) findViewById(R.id.dialog);
        sideBar.setTextView(dialogText);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnLetterChangedListener() {
            @Override
            public void onLetterChanged(String s) {
                int position = contactAdapter.getPositionForLetter(s.charAt(0));
                // Contacts start after the two header rows (search box, stranger search).
                if (position != -1) {
                    contactListView.setSelection(position + 2);
                }
            }
        });

        contactListView = (ListView) findViewById(R.id.lv_group);
        searchEdit = (EditText) findViewById(R.id.gp_group_name_search);
        // Every edit reruns the search, including the clear done by the cancel button, which
        // resets the overlay through the empty-keyword branch.
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable edt) {
                searchContacts(edt.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        ViewGroup.LayoutParams editParams = searchEdit.getLayoutParams();
        // The two widths split the full screen width (0.8125 + 0.1875 = 1); at 1080 px the field
        // gets 877 px and the cancel text 202 px after truncation.
        editParams.width = (int) (screenWidth * 0.8125);
        searchEdit.setLayoutParams(editParams);
        ViewGroup.LayoutParams cancelParams = cancelButton.getLayoutParams();
        cancelParams.width = (int) (screenWidth * 0.1875);
        cancelButton.setLayoutParams(cancelParams);

        addStrangerLayout = (LinearLayout) findViewById(R.id.ll_addstranger);
        addStrangerLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        group = (GroupInfo) getIntent().getSerializableExtra("Group");
        List<GroupMember> temp = new ArrayList<GroupMember>();
        // Local users other than self plus strangers saved for the current user; the same id can
        // appear in both sources, which filterValidContacts resolves.
        temp.addAll(contactDao.getUsersExceptSelf(currentUser.getId()));
        temp.addAll(strangerDao.getStrangers(currentUser.getId()));
        contactList = filterValidContacts(temp);

        List<GroupMember> groupMembers = new ArrayList<GroupMember>();
        // Ids already in the group are removed so only new invitees can be chosen; after
        // deduplication each id occurs at most once, so stopping at the first match is enough.
        ArrayList<String> groupMemberIds = getIntent().getStringArrayListExtra("Member");
        for (int k = 0; k < groupMemberIds.size(); k++) {
            for (int j = 0; j < contactList.size(); j++) {
                if (contactList.get(j).getId().equals(groupMemberIds.get(k))) {
                    contactList.remove(j);
                    break;
                }
            }
        }
        // Shared GroupMember objects may still have a checked flag from earlier use, so every row
        // starts unchecked.
        for (int i = 0; i < contactList.size(); i++) {
            contactList.get(i).checked = false;
        }

        // If a comparison throws, the error is only logged and the screen still opens with the
        // list in whatever order the sort left it.
        try {
            Collections.sort(contactList, new PinyinComparator() {
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        contactAdapter = new FriendListAdapter(contactList);
        contactAdapter.showCheckBox = true;
        contactListView.setAdapter(contactAdapter);
        contactListView.setOnItemClickListener(this);
    }

    /**
     * Takes the pinyin of the first character of the given text and returns its first letter in
     * upper case, "#" when that letter is not A–Z, or null when the pinyin is null or empty.
     * Callers wrap it in try/catch, so a null result ends in a caught exception and that contact
     * is skipped.
     */
    public static String getFirstLetter(String pinyin) {
        String r = new PinyinHelper().toPinyin(pinyin.substring(0, 1));
        if (r != null && !"".equals(r)) {
            String s = r.substring(0, 1).toUpperCase();
            return s.matches("[A-Z]") ? s.toUpperCase() : "#";
        }
        return null;
    }

    /**
     * Keeps the first entry seen for each id and drops the current user and entries with a null or
     * empty name.
     */
    private List<GroupMember> filterValidContacts(List<GroupMember> contacts) {
        HashMap<String, GroupMember> map = new HashMap<String, GroupMember>();
        List<GroupMember> l = new ArrayList<GroupMember>();
        for (GroupMember temp : contacts) {
            String id = temp.getId();
            if (!map.containsKey(id) && !id.equals(currentUser.getId())
                    && temp.getName() != null && !temp.getName().isEmpty()) {
                map.put(id, temp);
            }
        }
        // Output follows HashMap iteration order, not input order, so the caller has to sort
        // afterwards, as onCreate does.
        Set<String> key = map.keySet();
        for (Iterator<String> it = key.iterator(); it.hasNext(); ) {
            String tempKey = it.next();
            l.add(map.get(tempKey));
        }
        return l;
    }

    /** 按名字或拼音前缀筛选联系人并刷新搜索结果 */
    private void searchContacts(String keyword) {
        List<GroupMember> results = new ArrayList<GroupMember>();
        // An empty keyword restores the overlay's first state: add button shown, results and
        // stranger prompt hidden.
        if (TextUtils.isEmpty(keyword)) {
            addStrangerLayout.setVisibility(View.GONE);
            searchListView.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
            searchAdapter.setMembers(null);
        } else {
            // The add button and the results list swap only on the first non-empty keyword; later
            // keystrokes leave their visibility alone.
            if (addButton.getVisibility() == View.VISIBLE) {
                addButton.setVisibility(View.GONE);
                searchListView.setVisibility(View.VISIBLE);
            }
            results.clear();
            for (GroupMember member : contactList) {
                String name = member.getName();
                // A contact matches when the keyword occurs anywhere in its name or starts its
                // pinyin; both checks are case-sensitive. For example "an" matches a name
                // containing "an" and a name whose pinyin begins with "an".
                if (name.indexOf(keyword) == -1 && !pinyinHelper.toPinyin(name).startsWith(keyword)) {
                    continue;
                }
                results.add(member);
            }
            try {
                Collections.sort(results, new PinyinComparator());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (results.size() == 0) {
                addStrangerLayout.setVisibility(View.VISIBLE);
            } else {
                addStrangerLayout.setVisibility(View.GONE);
            }
            searchAdapter.setMembers(results);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rightTv:
                // selectedCount reflects the flags as of the last getCount pass.
                if (selectedCount == 0) {
                    Toast.makeText(this, "请选择用户", Toast.LENGTH_LONG).show();
                } else if (selectedCount > 0) {
                    progressDialog.setMessage("正在创建群聊...");
                    progressDialog.show();
                    selectedUsers.clear();
                    // selectedUsers is rebuilt from the flags, not from the strip, and stays set
                    // so handleMessage2 can save the same members once the send succeeds.
                    for (int i = 0; i < contactList.size(); i++) {
                        if (contactList.get(i).checked) {
                            selectedUsers.add(contactList.get(i));
                            contactList.get(i);
                        }
                    }
                    new CreateGroupTask(group.getId(), selectedUsers).execute();
                }
                break;
            case R.id.bt_add:
                InputMethodUtils.hideSoftInput(searchEdit, this);
                searchLayout.setVisibility(View.GONE);
                break;
            case R.id.tv_cancel:
                // Clearing the text fires the watcher, which runs searchContacts with an empty
                // keyword and empties the result list.
                searchEdit.setText("");
                addStrangerLayout.setVisibility(View.GONE);
                InputMethodUtils.hideSoftInput(searchEdit, this);
                searchLayout.setVisibility(View.GONE);
                break;
            case R.id.backIcon:
                InputMethodUtils.hideSoftInput(searchEdit, this);
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (contactAdapter.getItem(position) != null) {
            GroupMember contact = (GroupMember) contactAdapter.getItem(position);
            int index = position - 2;
            if (contactAdapter.contacts.get(index).checked) {
                contactAdapter.contacts.get(index).checked = false;
            } else {
                contactAdapter.contacts.get(index).checked = true;
            }
            // The refresh makes the list call getCount, which updates the strip, selectedCount and
            // the done button.
            contactAdapter.notifyDataSetChanged();
            // contact is contacts.get(index) itself, so its flag already holds the toggled value
            // when it is copied.
            for (int i = 0; i < contactList.size(); i++) {
                if (contactList.get(i).getId().equals(contact.getId())) {
                    contactList.get(i).checked = contact.checked;
                    break;
                }
            }
        }
    }

    @Override
    public final void handleMessage2(Message msg) {
        switch (msg.what) {
            // On 2001 each invited user gets status "2" and is saved under this group before
            // result 1 is returned; on 326 only the dialog is closed and the screen stays open.
            case 2001:
                for (int i = 0; i < selectedUsers.size(); i++) {
                    selectedUsers.get(i).status = "2";
                    strangerDao.saveStranger(group.getId(), currentUser.getId(), selectedUsers.get(i));
                }
                Intent intent = new Intent();
                // Result code 1 reports to the caller that the invitations went out.
                setResult(1, intent);
                progressDialog.dismiss();
                finish();
                Toast.makeText(this, "邀请发送成功", Toast.LENGTH_SHORT).show();
                break;
            case 326:
                Toast.makeText(this, "邀请好友失败", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
                break;
        }
    }

    @Override
    protected void onResume() {
        // Only contacts past the stranger prefix are scanned, so strangers at the front add no
        // letters; a contact whose first letter can't be found hits the catch and is left out.
        letters.clear();
        for (int i = strangerCount; i < contactList.size(); i++) {
            try {
                char l = getFirstLetter(contactList.get(i).getName()).toUpperCase().charAt(0);
                if (!letters.contains(l)) {
                    letters.add(l);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        sideBar.setB(letters);
        sideBar.invalidate();

        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        // Side bar height grows with the number of letters; with a 1920 px screen and 6 letters it
        // is 1920 × 0.8 × 6/24 = 384 px.
        int height = (int) (metric.heightPixels * 0.8 * (letters.size() * 1.0 / 24));
        ViewGroup.LayoutParams params = sideBar.getLayoutParams();
        params.height = height;
        sideBar.setLayoutParams(params);

        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1) {
            // Only result code 1 with a "strangerInfo" extra is handled; the request code is not
            // checked.
            if (data != null && data.getSerializableExtra("strangerInfo") != null) {
                // An open search overlay is closed and cleared before the stranger is shown in the
                // main list.
                if (searchLayout.getVisibility() == View.VISIBLE) {
                    searchEdit.setText("");
                    addStrangerLayout.setVisibility(View.GONE);
                    InputMethodUtils.hideSoftInput(searchEdit, this);
                    searchLayout.setVisibility(View.GONE);
                }
                GroupMember stranger = (GroupMember) data.getSerializableExtra("strangerInfo");
                for (int i = 0; i < contactList.size(); i++) {
                    if (contactList.get(i).getId().equals(stranger.getId())) {
                        new StringBuilder().append(i).append(" ").append(stranger.getName())
                                .append(" ").append(stranger.getId());
                        if (!contactList.get(i).checked) {
                            contactList.get(i).checked = true;
                            contactAdapter.setContacts(contactList);
                        }
                        contactListView.setSelection(i);
                        return;
                    }
                }
                // A new stranger goes to index 0 already checked, and strangerCount grows so
                // letter lookups and section headers keep skipping the front of the list.
                stranger.checked = true;
                contactList.add(0, stranger);
                strangerCount++;
                contactAdapter.setContacts(contactList);
                contactListView.setSelection(0);
            }
        }
    }

    /**
     * Main list adapter: rows 0 and 1 are the search entry and the stranger-search entry, every
     * later row is contacts[position − 2].
     */
    public final class FriendListAdapter extends BaseAdapter {
        /**
         * Controls whether contact rows show their checkbox; onCreate turns it on.
         */
        boolean showCheckBox = false;

        LayoutInflater inflater;

        List<GroupMember> contacts;

        public FriendListAdapter(List<GroupMember> contacts) {
            inflater = LayoutInflater.from(CreatChatRoomActivity.this);
            this.contacts = contacts;
        }

        /**
         * Returns the index in contacts of the first contact, past the stranger prefix, whose
         * first letter equals the given character code, or −1 if none. Both the side bar jump and
         * the section headers rely on it.
         */
        public final int getPositionForLetter(int letter) {
            int p = -1;
            int size = contacts.size();
            for (int index = strangerCount; index < size; index++) {
                try {
                    String firstLetter = getFirstLetter(contacts.get(index).getName()).toUpperCase();
                    int tempChar = firstLetter.charAt(0);
                    if (tempChar == letter) {
                        return index;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return p;
        }

        /**
         * Returns the character code of the contact's first letter, or 0 if the lookup throws;
         * getPositionForLetter never matches 0, so such a row gets no header.
         */
        private int getLetterAt(int position) {
            // Reference getView(int, View, ViewGroup)
            int head = 0;
            try {
                head = getFirstLetter(contacts.get(position).getName()).charAt(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return head;
        }

        /**
         * Always called with contactList here, so the adapter keeps sharing that one list.
         */
        public final void setContacts(List<GroupMember> contacts) {
            this.contacts = contacts;
            this.notifyDataSetChanged();
        }

        /**
         * The ListView calls this on every data change, so besides the size it recomputes
         * selectedCount, pushes each contact's flag into the selected-heads strip and enables or
         * greys the done button. Any change to a checked flag shows up only after setContacts or
         * notifyDataSetChanged.
         */
        @Override
        public final int getCount() {
            selectedCount = 0;
            for (int i = 0; i < contacts.size(); i++) {
                selectedAdapter.updateSelected(contacts.get(i));
                if (contacts.get(i).checked) {
                    selectedCount++;
                }
            }
            if (selectedCount == 0) {
                doneButton.setTextColor(getResources().getColor(R.color.gp_gray));
                doneButton.setText("完成");
                doneButton.setClickable(false);
            } else if (selectedCount > 0) {
                doneButton.setTextColor(getResources().getColor(R.color.gp_white));
                doneButton.setText("完成(" + String.valueOf(selectedCount) + ")");
                doneButton.setClickable(true);
            }
            // Two extra rows for the headers: 10 contacts give 12 rows, positions 2 to 11 showing
            // contacts 0 to 9.
            return contacts.size() + 2;
        }

        @Override
        public final Object getItem(int position) {
            // Null for the header rows is what lets the item-click handler ignore them.
            if (position <= 1) {
                return null;
            }
            return contacts.get(position - 2);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final int getItemViewType(int position) {
            // Header rows and contact rows use separate view types so a recycled header view is
            // never handed to a contact row.
            return position <= 1 ? 0 : 1;
        }

        @Override
        public final int getViewTypeCount() {
            return 2;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // Header rows are inflated anew on every call; convertView is only reused for contact
            // rows.
            View v = null;
            if (getItemViewType(position) == 0) {
                if (position == 0) {
                    v = inflater.inflate(R.layout.gp_item_search, null);
                    EditText search = (EditText) v.findViewById(R.id.gp_group_name_search);
                    // Tapping the in-list field opens the overlay with the add button shown and
                    // results hidden, then moves focus and the keyboard to the overlay's own
                    // search field.
                    search.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (searchLayout.getVisibility() == View.GONE) {
                                searchLayout.setVisibility(View.VISIBLE);
                                addButton.setVisibility(View.VISIBLE);
                                searchListView.setVisibility(View.GONE);
                                searchEdit.requestFocus();
                                InputMethodUtils.showSoftInput(searchEdit, CreatChatRoomActivity.this);
                            }
                        }
                    });
                } else if (position == 1) {
                    v = inflater.inflate(R.layout.gp_searchstranger_fromjoingroup, null);
                    RelativeLayout addFriend = (RelativeLayout) v.findViewById(R.id.gp_searchfriend);
                    View header = v.findViewById(R.id.header);
                    header.setVisibility(View.VISIBLE);
                    // Opens the phone search screen for a result with request code 0; the found
                    // stranger comes back through onActivityResult.
                    addFriend.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(CreatChatRoomActivity.this,
                                    SearchFriendByPhoneActivity.class);
                            intent.putExtra("isFromAddStranger", true);
                            startActivityForResult(intent, 0);
                        }
                    });
                }
            } else if (getItemViewType(position) == 1) {
                ContactViewHolder viewHolder;
                if (convertView == null) {
                    viewHolder = new ContactViewHolder();
                    convertView = inflater.inflate(R.layout.gp_item_contactlist_listview_checkbox,
                            null);
                    viewHolder.avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
                    viewHolder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
                    viewHolder.sourceText = (TextView) convertView.findViewById(R.id.tv_come);
                    viewHolder.headerText = (TextView) convertView.findViewById(R.id.header);
                    viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                    // The checkbox takes no taps itself, so touches reach the row and toggling
                    // always goes through onItemClick.
                    viewHolder.checkBox.setClickable(false);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ContactViewHolder) convertView.getTag();
                }
                if (showCheckBox) {
                    viewHolder.checkBox.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.checkBox.setVisibility(View.INVISIBLE);
                }
                int curPosition = position - 2;

                // Rows in the stranger prefix get a fixed "from stranger search" label and no
                // section header; all other rows get a header check and a source label.
                if (strangerCount == 0 || curPosition >= strangerCount) {
                    int titleChar = getLetterAt(curPosition);
                    // A header shows only on the first row of its letter: with first letters A, A,
                    // B at indexes 0, 1, 2, getPositionForLetter gives 0 for A and 2 for B, so
                    // rows 0 and 2 get headers and row 1 does not.
                    if (curPosition == getPositionForLetter(titleChar)) {
                        viewHolder.headerText.setVisibility(View.VISIBLE);
                        try {
                            viewHolder.headerText.setText(getFirstLetter(contacts.get(curPosition)
                                    .getName()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        viewHolder.headerText.setVisibility(View.GONE);
                    }
                    // The source label starts from the remark stored for this user and contact, or
                    // stays empty without one.
                    String remark = strangerDao.getRemark(currentUser.getId(), contacts
                            .get(curPosition).getId());
                    if (remark != null) {
                        viewHolder.sourceText.setText("来自于:" + remark);
                    } else {
                        viewHolder.sourceText.setText("");
                    }
                    // Having a local user record overrides any remark and labels the contact as a
                    // friend.
                    if (contactDao.getUserDetail(currentUser.getId(),
                            contactList.get(curPosition).getId()) != null) {
                        viewHolder.sourceText.setText("来自于:" + "好友");
                    }
                } else {
                    viewHolder.headerText.setVisibility(View.GONE);
                    viewHolder.sourceText.setText("来自于:陌生人搜索");
                }
                if (contacts.get(curPosition).checked) {
                    viewHolder.checkBox.setChecked(true);
                } else {
                    viewHolder.checkBox.setChecked(false);
                }
                ImageLoader.getInstance().displayImage(contacts.get(curPosition).getAvatarUrl(),
                        viewHolder.avatar, ImageOptions.defaultOptions);
                viewHolder.nameText.setText(contacts.get(curPosition).getName());
                v = convertView;
            }
            return v;
        }

        private final class ContactViewHolder {
            ImageView avatar;

            TextView headerText;

            TextView nameText;

            TextView sourceText;

            CheckBox checkBox;
        }
    }

    /**
     * Holds the avatar view of a recycled strip cell.
     */
    private static final class AvatarViewHolder {
        ImageView avatar;
    }

    /**
     * Feeds the horizontal strip with the members whose checked flag is set, in the order they
     * were added.
     */
    final class SelectedHeadAdapter extends BaseAdapter {
        private List<GroupMember> selectedList;

        public SelectedHeadAdapter() {
            this.selectedList = new ArrayList<GroupMember>();
        }

        /**
         * Adds or removes the member to match its checked flag. Calling it again with the same
         * flag changes nothing, so getCount can call it for every row on each refresh. Membership
         * uses GroupMember.equals.
         */
        public final void updateSelected(GroupMember friend) {
            if (friend.checked) {
                if (!selectedList.contains(friend)) {
                    selectedList.add(friend);
                    this.notifyDataSetChanged();
                    // The scroll to the newest avatar is posted so it runs after the strip has
                    // handled the data change.
                    handler.post(new Runnable() {
                        public void run() {
                            selectedHeadList.setSelection(selectedList.size() - 1);
                        }
                    });
                }
            } else {
                if (selectedList.contains(friend)) {
                    selectedList.remove(friend);
                    this.notifyDataSetChanged();
                }
            }
        }

        @Override
        public final int getCount() {
            return selectedList == null ? 0 : selectedList.size();
        }

        @Override
        public final Object getItem(int position) {
            return selectedList.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            AvatarViewHolder holder;
            if (convertView == null) {
                holder = new AvatarViewHolder();
                convertView = LayoutInflater.from(CreatChatRoomActivity.this).inflate(
                        R.layout.gp_item_hsimage, null);
                holder.avatar = (ImageView) convertView.findViewById(R.id.iv_head);
                convertView.setTag(holder);
            } else {
                holder = (AvatarViewHolder) convertView.getTag();
            }
            ImageLoader.getInstance().displayImage(selectedList.get(position).getAvatarUrl(),
                    holder.avatar, ImageOptions.defaultOptions);
            return convertView;
        }
    }

    /**
     * Sends the member list for the group off the UI thread and reports only failure itself.
     */
    public final class CreateGroupTask extends AsyncTask {
        private String groupId;

        private List<GroupMember> members;

        public CreateGroupTask(String groupId, List<GroupMember> members) {
            super();
            this.members = members;
            this.groupId = groupId;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns false without sending when no connection manager exists; otherwise returns
            // whatever sendMemberList gives.
            return NetService.connectionManager == null ? false : NetService.connectionManager.sendMemberList(groupId, members);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Anything other than Boolean.TRUE closes the dialog with a failure toast; on success
            // the dialog stays up until handleMessage2 handles 2001 or 326.
            if (!Boolean.TRUE.equals(result)) {
                progressDialog.dismiss();
                Toast.makeText(CreatChatRoomActivity.this, "邀请好友失败", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
