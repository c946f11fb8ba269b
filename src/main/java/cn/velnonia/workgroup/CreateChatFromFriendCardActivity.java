/*
 * Lets the user choose contacts for a new group chat that always includes the friend passed in the
 * intent. The candidate list merges two local stores, drops duplicate ids and the current user,
 * and sorts by pinyin. Selection lives in the checked flags of the GroupMember objects in
 * friendList. Each time ContactAdapter.getCount runs, it recounts those flags and rebuilds the
 * head strip and the done button. A search overlay filters the same list, and strangers returned
 * by the phone search are put at its front and counted by strangerStartIndex. The done button
 * sends the checked members through CreateGroupTask, and handleMessage2 stores the new group's
 * members and opens its chat screen.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import bank.custom.adapter.MemberListAdapter;
import bank.custom.ui.HorizontalListView;
import bank.custom.ui.TimeoutProgressDialog;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.userdb.ChatManager;
import bank.userdb.SqliteUserStore;
import bank.service.NetService;
import bank.tools.ImageOptions;
import bank.tools.InputMethodUtils;

import bank.tools.PinyinComparator;
import cn.changxin.app.widget.PinyinHelper;
import cn.changxin.app.widget.SideBar;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CreateChatFromFriendCardActivity extends BaseActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    LinearLayout addStrangerLayout;
    /**
     * Shared selection state: ContactAdapter holds this same list object, so a flag changed
     * through either reference shows in both. Its first strangerStartIndex entries are strangers
     * added from the search screen.
     */
    List<GroupMember> friendList;
    Button addButton;
    /**
     * Search overlay. While it is visible, a stranger returned by the search screen first clears
     * and closes it.
     */
    RelativeLayout addLayout;
    ListView groupListView;
    EditText searchEdit;
    MemberListAdapter searchAdapter;
    ListView searchListView;

    SelectedAdapter selectedAdapter;
    private TextView doneButton;
    private ImageView backIcon;
    private TextView cancelButton;
    private HorizontalListView selectedHeadList;

    private TimeoutProgressDialog progressDialog;

    ContactAdapter contactAdapter;
    private TextView titleView;
    private GroupMember selfInfo;
    private SqliteUserStore contactManager;
    private SideBar sideBar;
    private TextView letterDialog;
    /**
     * Distinct initials shown on the side bar, rebuilt in onResume.
     */
    private ArrayList<Character> letters = new ArrayList<Character>();
    /**
     * Friend passed in the intent. It starts checked, and none of the click handlers here uncheck
     * it.
     */
    GroupMember friendInfo;

    /**
     * Number of checked entries, recomputed in ContactAdapter.getCount. The done button reads it,
     * so it is only current after the list has counted its rows.
     */
    private int selectedCount = 0;
    private List<GroupMember> selectedFriends = new ArrayList<>();
    private ChatManager friendStore;

    PinyinHelper pinyinHelper;

    public Handler handler = new Handler();

    /**
     * Number of strangers at the front of friendList (indexes 0 to strangerStartIndex - 1). These
     * entries are left out of the side bar letters and the section headers.
     */
    private int strangerStartIndex = 0;

    /**
     * Returns the uppercased first letter of the pinyin of str's first character, "#" when that
     * letter is not A to Z, or null when the pinyin is null or empty. For example, pinyin "wang"
     * gives "W". An empty str throws from substring, and a null result makes charAt throw, so
     * callers wrap their use in try/catch.
     */
    public static String getInitial(String str) {
        String pinyin = new PinyinHelper().getPinyin(str.substring(0, 1));
        String shouzi = null;
        if (pinyin != null && !"".equals(pinyin)) {
            shouzi = pinyin.substring(0, 1).toUpperCase();
            if (shouzi.matches("[A-Z]")) {
                shouzi = shouzi.toUpperCase();
            } else {
                shouzi = "#";
            }
        }
        return shouzi;
    }

    /**
     * Keeps the first entry for each id and drops the current user; each id must be non-null
     * because key.equals is called on it. The result comes out in HashMap order, not input order,
     * which is why onCreate sorts it afterwards.
     */
    private List<GroupMember> removeDuplicates(List<GroupMember> list) {
        HashMap<String, GroupMember> hashMap = new HashMap<String, GroupMember>();

        for (GroupMember comparetorBean : list) {
            String key = comparetorBean.getId();
            if (!hashMap.containsKey(key) && !key.equals(selfInfo.getId())) {
                hashMap.put(key, comparetorBean);
            }
        }
        ArrayList<GroupMember> newList = new ArrayList<GroupMember>();
        for (String key : hashMap.keySet()) {
            newList.add(hashMap.get(key));
        }

        return newList;
    }

    /**
     * Fills the search overlay from friendList. An empty keyword resets the overlay to its
     * add-button state. Otherwise it lists members whose name contains the keyword or whose pinyin
     * starts with it, sorted by pinyin, and shows the stranger prompt only when nothing matches.
     */
    void filterContacts(String keyword) {
        List<GroupMember> result = new ArrayList<GroupMember>();
        if (TextUtils.isEmpty(keyword)) {
            addStrangerLayout.setVisibility(View.GONE);
            searchListView.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
            searchAdapter.setMembers(null);
        } else {
            // Swaps the add button for the results list on the first non-empty keyword; later
            // keystrokes leave visibility as it is.
            if (addButton.getVisibility() == View.VISIBLE) {
                addButton.setVisibility(View.GONE);
                searchListView.setVisibility(View.VISIBLE);
            }
            result.clear();
            for (GroupMember member : friendList) {
                String name = member.getName();
                // matches on the name itself or on the start of its pinyin
                if (name.indexOf(keyword) == -1 && !pinyinHelper.getPinyin(name).startsWith(keyword)) {
                    continue;
                }
                result.add(member);
            }
            // A comparator failure is only logged, and the unsorted matches are still shown.
            try {
                Collections.sort(result, new PinyinComparator());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (result.size() == 0) {
                addStrangerLayout.setVisibility(View.VISIBLE);
            } else {
                addStrangerLayout.setVisibility(View.GONE);
            }
            searchAdapter.setMembers(result);
        }
    }

    @Override
    public final void handleMessage2(Message msg) {
        switch (msg.what) {
            case 2002:
                GroupInfo groupInfo = (GroupInfo) msg.obj;
                progressDialog.dismiss();
                // selectedFriends was filled in onClick and never holds the current user, because
                // removeDuplicates removed it from friendList.
                for (int i = 0; i < selectedFriends.size(); i++) {
                    selectedFriends.get(i).role = "0";
                    friendStore.saveMember(groupInfo.getId(), selfInfo.getId(), selectedFriends.get(i));
                }
                selfInfo.memberFlag = "1";
                selfInfo.role = "2";
                friendStore.saveMember(groupInfo.getId(), selfInfo.getId(), selfInfo);
                AppContext.preferences.putString("sessionName", "G" + groupInfo.getId());
                Intent intent2 = new Intent(this, RtxGroupActivity.class);
                intent2.putExtra("needzhuan", "no");
                intent2.putExtra("Bean", groupInfo);
                startActivity(intent2);
                CreateChatFromFriendCardActivity.this.finish();
                break;

            case 326:
                progressDialog.dismiss();
                Toast.makeText(this, "创建群组失败", Toast.LENGTH_LONG).show();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1 && data != null && data.getSerializableExtra("strangerInfo") != null) {
            if (addLayout.getVisibility() == View.VISIBLE) {
                searchEdit.setText("");
                addStrangerLayout.setVisibility(View.GONE);
                InputMethodUtils.hideSoftInput(searchEdit, this);
                addLayout.setVisibility(View.GONE);
            }
            GroupMember stranger = (GroupMember) data.getSerializableExtra("strangerInfo");
            // If an entry with the same id already exists, it is checked and scrolled to instead
            // of being added twice. The list is refreshed only when that entry's flag actually
            // changed.
            for (int i = 0; i < friendList.size(); i++) {
                if (friendList.get(i).getId().equals(stranger.getId())) {
                    new StringBuilder().append(i).append(" ").append(stranger.getName()).append(" ")
                            .append(stranger.getId());
                    if (!friendList.get(i).checked) {
                        friendList.get(i).checked = true;
                        contactAdapter.updateList(friendList);
                    }
                    groupListView.setSelection(i);
                    return;
                }
            }
            // A new stranger goes to the front, already checked, and strangerStartIndex grows so
            // it stays outside the alphabetical sections. After two new strangers, indexes 0 and 1
            // are strangers and the sections start at index 2.
            stranger.checked = true;
            friendList.add(0, stranger);
            strangerStartIndex++;
            contactAdapter.updateList(friendList);
            groupListView.setSelection(0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_add:
                InputMethodUtils.hideSoftInput(searchEdit, this);
                addLayout.setVisibility(View.GONE);
                break;
            case R.id.tv_cancel:
                searchEdit.setText("");
                addStrangerLayout.setVisibility(View.GONE);
                InputMethodUtils.hideSoftInput(searchEdit, this);
                addLayout.setVisibility(View.GONE);
                break;
            case R.id.rightTv:
                // selectedCount includes the preset friend, so 1 means no one else was chosen; a
                // count of 0 does nothing.
                if (selectedCount == 1) {
                    Toast.makeText(this, "请选择用户", Toast.LENGTH_LONG).show();
                } else if (selectedCount > 1) {
                    progressDialog.setMessage("正在创建群聊...");
                    progressDialog.show();
                    // Cleared first so that a retry after a failure does not repeat members. Only
                    // the checked entries of friendList are sent, in list order.
                    selectedFriends.clear();
                    for (int i = 0; i < friendList.size(); i++) {
                        if (friendList.get(i).checked) {
                            selectedFriends.add(friendList.get(i));
                            friendList.get(i);
                        }
                    }
                    // The progress dialog stays open until handleMessage2 or a failed
                    // CreateGroupTask dismisses it.
                    new CreateGroupTask("NEW", selectedFriends).execute();
                }
                break;
            case R.id.backIcon:
                InputMethodUtils.hideSoftInput(searchEdit, this);
                this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gp_creategroup);
        contactManager = SqliteUserStore.getInstance(this);
        friendStore = ChatManager.getInstance();
        selfInfo = AppContext.CurrentUser;
        // The intent must carry friendInfo: getId is called on it in several handlers without a
        // null check.
        friendInfo = (GroupMember) getIntent().getSerializableExtra("friendInfo");
        progressDialog = new TimeoutProgressDialog(this);

        pinyinHelper = PinyinHelper.getInstance();

        selectedHeadList = (HorizontalListView) findViewById(R.id.hs_head);
        selectedHeadList.setVisibility(View.VISIBLE);
        // Tapping a head in the strip unchecks that member, except the preset friend. The refresh
        // then makes getCount remove the member from the strip through setSelected.
        selectedHeadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GroupMember groupMember = (GroupMember) selectedAdapter.getItem(position);
                if (groupMember.getId().equals(friendInfo.getId())) {
                    return;
                }
                groupMember.checked = false;
                for (int i = 0; i < friendList.size(); i++) {
                    if (friendList.get(i).getId().equals(groupMember.getId())) {
                        friendList.get(i).checked = groupMember.checked;
                        break;
                    }
                }
                contactAdapter.updateList(friendList);
            }
        });

        selectedAdapter = new SelectedAdapter();
        selectedHeadList.setAdapter(selectedAdapter);

        doneButton = (TextView) findViewById(R.id.rightTv);
        doneButton.setOnClickListener(this);
        // Starts gray and unclickable with no count; getCount relabels it once the list has
        // counted the selections.
        doneButton.setTextColor(getResources().getColor(R.color.gp_gray));
        doneButton.setText("完成");
        doneButton.setClickable(false);

        addLayout = (RelativeLayout) findViewById(R.id.ll_Add);
        addButton = (Button) findViewById(R.id.bt_add);
        addButton.setOnClickListener(this);
        cancelButton = (TextView) findViewById(R.id.tv_cancel);
        cancelButton.setOnClickListener(this);

        searchListView = (ListView) findViewById(R.id.lv_searched);
        searchListView.setOnItemClickListener(new CreateChatFromFriendCardActivity$3(this));
        searchAdapter = new MemberListAdapter(this);
        searchListView.setAdapter(searchAdapter);

        backIcon = (ImageView) findViewById(R.id.backIcon);
        backIcon.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.titleName);
        titleView.setText("加入群");

        sideBar = (SideBar) findViewById(R.id.sidrbar);
        letterDialog = (TextView) findViewById(R.id.dialog);
        sideBar.setTextView(letterDialog);
        sideBar.setOnTouchingLetterChangedListener(new CreateChatFromFriendCardActivity$4(this));

        groupListView = (ListView) findViewById(R.id.lv_group);

        searchEdit = (EditText) findViewById(R.id.gp_group_name_search);
        searchEdit.addTextChangedListener(new CreateChatFromFriendCardActivity$5(this));

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        ViewGroup.LayoutParams searchEditLayoutParams = searchEdit.getLayoutParams();
        // Splits the screen width 13/16 to the search box and 3/16 to the cancel button. On a 1080
        // px wide screen, truncation gives 877 and 202 px.
        searchEditLayoutParams.width = (int) (0.8125 * screenWidth);
        searchEdit.setLayoutParams(searchEditLayoutParams);

        ViewGroup.LayoutParams cancelButtonLayoutParams = cancelButton.getLayoutParams();
        cancelButtonLayoutParams.width = (int) (0.1875 * screenWidth);
        cancelButton.setLayoutParams(cancelButtonLayoutParams);

        addStrangerLayout = (LinearLayout) findViewById(R.id.ll_addstranger);
        addStrangerLayout.setOnClickListener(new CreateChatFromFriendCardActivity$6(this));

        List<GroupMember> nativePeople = new ArrayList<GroupMember>();
        // Merges friends from the local user store with contacts from the chat store;
        // removeDuplicates then drops repeated ids and the current user.
        nativePeople.addAll((ArrayList<GroupMember>) contactManager.getFriends(selfInfo.getId()));
        nativePeople.addAll(friendStore.getContacts(selfInfo.getId()));
        friendList = (ArrayList<GroupMember>) removeDuplicates(nativePeople);
        // Selection always starts with only the preset friend, overriding any checked value the
        // loaded objects carry.
        for (int i = 0; i < friendList.size(); i++) {
            if (friendList.get(i).getId().equals(friendInfo.getId())) {
                friendList.get(i).checked = true;
            } else {
                friendList.get(i).checked = false;
            }
        }

        // A sorting failure is only logged, which leaves the list in HashMap order.
        try {
            Collections.sort(friendList, new PinyinComparator() {

            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        contactAdapter = new ContactAdapter(friendList);
        // Must be set before any row is created, because the checkbox visibility is applied only
        // when a row view is first inflated.
        contactAdapter.showCheckbox = true;
        groupListView.setAdapter(contactAdapter);
        groupListView.setOnItemClickListener(this);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (contactAdapter.getItem(position) != null) {
            GroupMember group = (GroupMember) contactAdapter.getItem(position);
            if (!group.getId().equals(friendInfo.getId())) {
                int index = position - 2;
                if (contactAdapter.friends.get(index).checked) {
                    contactAdapter.friends.get(index).checked = false;
                } else {
                    contactAdapter.friends.get(index).checked = true;
                }
                // After notifyDataSetChanged the list calls getCount, which recounts the
                // selections and updates the head strip and the done button.
                contactAdapter.notifyDataSetChanged();
                for (int i = 0; i < friendList.size(); i++) {
                    if (friendList.get(i).getId().equals(group.getId())) {
                        friendList.get(i).checked = group.checked;
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        letters.clear();
        for (int i = strangerStartIndex; i < friendList.size(); i++) {
            try {
                char initial = getInitial(friendList.get(i).getName()).toUpperCase().charAt(0);
                if (!letters.contains(initial)) {
                    letters.add(initial);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        sideBar.setB(letters);
        sideBar.invalidate();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;
        ViewGroup.LayoutParams layoutParams = sideBar.getLayoutParams();
        layoutParams.height = (int) (0.8 * screenHeight * ((letters.size() * 1.0) / 24));
        sideBar.setLayoutParams(layoutParams);

        super.onResume();
    }

    private static final class HeadHolder {
        ImageView headImage;
    }

    /**
     * Backs the horizontal head strip of chosen members. ContactAdapter.getCount calls setSelected
     * for every contact each time it runs.
     */
    final class SelectedAdapter extends BaseAdapter {
        private List<GroupMember> selectedList = new ArrayList<GroupMember>();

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

        /**
         * Adds a checked member or removes an unchecked one, using List.contains and so
         * GroupMember.equals; calling it again with an unchanged flag does nothing. After an add,
         * the scroll to the last head is posted so that it runs after the strip has handled the
         * data change.
         */
        public final void setSelected(GroupMember groupMember) {
            if (groupMember.checked) {
                if (!selectedList.contains(groupMember)) {
                    selectedList.add(groupMember);
                    notifyDataSetChanged();
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            selectedHeadList.setSelection(selectedList.size() - 1);
                        }
                    });
                }
            } else {
                if (selectedList.contains(groupMember)) {
                    selectedList.remove(groupMember);
                    notifyDataSetChanged();
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HeadHolder headHolder = null;
            if (convertView == null) {
                headHolder = new HeadHolder();
                getLayoutInflater();
                convertView = LayoutInflater.from(CreateChatFromFriendCardActivity.this).
                        inflate(R.layout.gp_item_hsimage, null);
                headHolder.headImage = (ImageView) convertView.findViewById(R.id.iv_head);
                convertView.setTag(headHolder);
            } else {
                headHolder = (HeadHolder) convertView.getTag();
            }
            ImageLoader.getInstance().displayImage(selectedList.get(position).getAvatarUrl(), headHolder.headImage, ImageOptions.displayOptions);
            return convertView;
        }
    }

    private static final class ContactHolder {
        ImageView avatar;
        TextView nameText;
        TextView sourceText;
        TextView headerText;
        CheckBox checkBox;
    }

    /**
     * Main contact list with two fixed header rows before the contacts, so adapter position p maps
     * to friends[p - 2]. friends is the list passed in, not a copy, which keeps it shared with
     * friendList.
     */
    public final class ContactAdapter extends BaseAdapter {
        List<GroupMember> friends;
        LayoutInflater inflater = LayoutInflater.from(CreateChatFromFriendCardActivity.this);
        boolean showCheckbox = false;

        public ContactAdapter(List<GroupMember> friends) {
            this.friends = friends;
        }

        /**
         * Returns the initial as a char code, or 0 when getInitial fails or returns null. Since an
         * initial is a letter or "#", 0 matches no section in findSectionPosition.
         */
        private int getSectionChar(int position) {
            try {
                char initial = getInitial(friends.get(position).getName()).charAt(0);
                return initial;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }

        /**
         * Returns the first index from strangerStartIndex onward whose uppercased initial equals
         * section, or -1 if none does; entries whose initial fails are skipped. Used both for side
         * bar jumps and to choose which row shows a section header.
         */
        public final int findSectionPosition(int section) {
            int size = friends.size();
            for (int i = strangerStartIndex; i < size; i++) {
                try {
                    if (getInitial(friends.get(i).getName()).toUpperCase().charAt(0) == section) {
                        return i;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return -1;
        }

        /**
         * Stores the given list reference without copying it, then redraws.
         */
        public final void updateList(List<GroupMember> friendList) {
            this.friends = friendList;
            this.notifyDataSetChanged();
        }

        @Override
        public final int getViewTypeCount() {
            return 3;
        }

        @Override
        public final int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            } else if (position == 1) {
                return 1;
            } else {
                return 2;
            }
        }

        /**
         * Besides giving the row count, it recomputes selectedCount and syncs the head strip from
         * every contact's checked flag on each call. It then relabels the done button: gray and
         * unclickable at 1, white and clickable with the count above 1 (three checked gives
         * "完成(3)"). At 0 the button is left as it was.
         */
        @Override
        public final int getCount() {
            selectedCount = 0;
            for (int i = 0; i < friends.size(); i++) {
                selectedAdapter.setSelected(friends.get(i));
                if (friends.get(i).checked) {
                    selectedCount += 1;
                }
            }
            if (selectedCount == 1) {
                doneButton.setTextColor(getResources().getColor(R.color.gp_gray));
                doneButton.setText("完成(1)");
                doneButton.setClickable(false);
            } else if (selectedCount > 1) {
                doneButton.setTextColor(getResources().getColor(R.color.gp_white));
                doneButton.setText("完成(" + String.valueOf(selectedCount) + ")");
                doneButton.setClickable(true);
            }

            // two extra rows: the search box and the stranger search entry
            return (friends.size() + 2);
        }

        @Override
        public final Object getItem(int position) {
            // Positions 0 and 1 are the header rows and have no member.
            if (position <= 1) {
                return null;
            }
            return friends.get(position - 2);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // Both header rows are inflated again on every call and ignore convertView.
            if (getItemViewType(position) == 0) {
                convertView = inflater.inflate(R.layout.gp_item_search, null);
                EditText ed = (EditText) convertView.findViewById(R.id.gp_group_name_search);
                ed.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the search overlay in its starting state: add button shown,
                        // results hidden, and focus and keyboard on the overlay's own search box
                        // rather than this row's.
                        if (addLayout.getVisibility() == View.GONE) {
                            addLayout.setVisibility(View.VISIBLE);
                            addButton.setVisibility(View.VISIBLE);
                            searchListView.setVisibility(View.GONE);
                            searchEdit.requestFocus();
                            InputMethodUtils.showSoftInput(searchEdit, CreateChatFromFriendCardActivity.this);
                        }
                    }
                });
            } else if (getItemViewType(position) == 1) {
                convertView = inflater.inflate(R.layout.gp_searchstranger_fromjoingroup, null);
                RelativeLayout ll = (RelativeLayout) convertView.findViewById(R.id.gp_searchfriend);
                TextView tv = (TextView) convertView.findViewById(R.id.header);
                tv.setVisibility(View.VISIBLE);
                ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses request code 0; the picked stranger comes back through
                        // onActivityResult.
                        Intent intent = new Intent(CreateChatFromFriendCardActivity.this, SearchFriendByPhoneActivity.class);
                        intent.putExtra("isFromAddStranger", true);
                        startActivityForResult(intent, 0);
                    }
                });
            } else if (getItemViewType(position) == 2) {
                ContactHolder holder = null;
                // From here on, position is the index into friends.
                position -= 2;
                if (convertView == null) {
                    holder = new ContactHolder();
                    convertView = inflater.inflate(R.layout.gp_item_contactlist_listview_checkbox, null);
                    holder.avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
                    holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
                    holder.sourceText = (TextView) convertView.findViewById(R.id.tv_come);
                    holder.headerText = (TextView) convertView.findViewById(R.id.header);
                    holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                    // The checkbox ignores touches, so a tap on the row reaches onItemClick, which
                    // does the toggling.
                    holder.checkBox.setClickable(false);
                    convertView.setTag(holder);

                    if (showCheckbox) {
                        holder.checkBox.setVisibility(CheckBox.VISIBLE);
                    } else {
                        holder.checkBox.setVisibility(CheckBox.INVISIBLE);
                    }
                } else {
                    holder = (ContactHolder) convertView.getTag();
                }
                // Stranger rows get no section header and a fixed stranger-search source label.
                if (strangerStartIndex != 0 && position < strangerStartIndex) {
                    holder.headerText.setVisibility(View.GONE);
                    holder.sourceText.setText("来自于:陌生人搜索");
                } else {
                    // A header shows only on the first contact with a given initial. If indexes 3
                    // and 4 both start with L, findSectionPosition returns 3, so only index 3
                    // shows "L".
                    int section = getSectionChar(position);
                    int position2 = findSectionPosition(section);
                    if (position == position2) {
                        holder.headerText.setVisibility(View.VISIBLE);
                        try {
                            holder.headerText.setText(getInitial(friends.get(position).getName()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        holder.headerText.setVisibility(View.GONE);
                    }
                    // Falls back to the friend label when the chat store gives no source.
                    String source = friendStore.getSource(selfInfo.getId(), friends.get(position).getId());
                    if (source != null) {
                        holder.sourceText.setText("来自于:" + source);
                    } else {
                        holder.sourceText.setText("来自于:好友");
                    }
                    // The preset friend's checkbox is shown disabled.
                    if (friends.get(position).getId().equals(friendInfo.getId())) {
                        holder.checkBox.setEnabled(false);
                    } else {
                        holder.checkBox.setEnabled(true);
                    }
                }

                if (friends.get(position).checked) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }

                ImageLoader.getInstance().displayImage(friends.get(position).getAvatarUrl(), holder.avatar, ImageOptions.displayOptions);
                holder.nameText.setText(friends.get(position).getName());

            }
            return convertView;
        }
    }

    /**
     * Sends the chosen members with the given action off the UI thread; its result is used only to
     * detect failure.
     */
    public final class CreateGroupTask extends AsyncTask<Object, Object, Object> {
        private String action;
        private List<GroupMember> friends;

        public CreateGroupTask(String action, List<GroupMember> friends) {
            this.friends = friends;
            this.action = action;
        }

        @Override
        protected final Object doInBackground(Object... params) {
            if (NetService.connectionManager != null) {
                // Whatever sendMemberList returns is passed on to onPostExecute.
                return NetService.connectionManager.sendMemberList(action, friends);
            } else {
                // a toast can only be shown from the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CreateChatFromFriendCardActivity.this, "网络连接失败，请稍后再试。", Toast.LENGTH_SHORT).show();
                    }
                });
                // Without a connection manager nothing is sent, and false is returned after the
                // toast.
                return false;
            }
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Anything other than Boolean.TRUE, including the false returned when there is no
            // connection, closes the dialog and shows a failure toast; so with no connection the
            // user sees both toasts. On TRUE the dialog stays open for handleMessage2.
            if (!Boolean.TRUE.equals(result)) {
                progressDialog.dismiss();
                Toast.makeText(CreateChatFromFriendCardActivity.this, "创建群组失败", Toast.LENGTH_LONG).show();
            }
        }
    }
}
