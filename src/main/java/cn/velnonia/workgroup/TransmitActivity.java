/*
 * Shows a picker of recent chat sessions to which one ChatMessage, passed in the launching intent,
 * can be forwarded, then builds and queues the forwarded packet and its local record. onCreate
 * loads the sessions from ChatDatabase into TransmitListAdapter. That list puts two fixed rows
 * ahead of the sessions: a search row, and a row that opens separate group and friend pickers.
 * Typing in searchEdit runs searchSessions over the same sessionList and feeds
 * SearchResultAdapter, which draws matches with the same row layout and icon rules. A tap on a
 * session in either list reaches onItemClick, which sends the message and closes the screen; a
 * picker that returns result code 1 closes it too.
 */
package cn.velnonia.workgroup;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bank.data.model.GroupMember;
import bank.data.model.SessionInfo;
import bank.userdb.ChatManager;
import bank.net.ChatMessage;
import bank.net.Packet;
import bank.net.PacketWrapper;
import bank.custom.ui.MyRecentListView;
import bank.custom.ui.RoundAngleImageView;
import bank.service.NetService;
import bank.tools.BitmapUtils;
import bank.tools.ChatDatabase;
import bank.tools.EmojiParser;
import bank.tools.ImageOptions;
import bank.tools.InputMethodUtils;

import cn.changxin.app.widget.PinyinHelper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Serves as click listener for bt_add and tv_cancel and as item-click listener for both recentList
 * and searchList, so one onItemClick handles taps from either list.
 */
public class TransmitActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener{

    TextView noResultView;
    private MyRecentListView recentList;
    private TransmitListAdapter recentAdapter;
    /**
     * Loaded once at the end of onCreate and shared: recentAdapter shows it as its items, and
     * searchSessions filters it without changing the list itself.
     */
    List<SessionInfo> sessionList ;
    private GroupMember selfInfo;

    private RelativeLayout addLayout;
    Button addButton;
    private TextView cancelView;
    EditText searchEdit;
    ListView searchList;

    private SearchResultAdapter searchAdapter;
    /**
     * The message to forward, read from the "msgInfo" extra; onItemClick sets its msgType and
     * copies its format and receiver name into what is sent.
     */
    private ChatMessage messageInfo;
    /**
     * The "id" extra; it is the second argument of the recent-contact query and is handed
     * unchanged to the group and friend pickers.
     */
    private String targetId;

    // 按名称或名称转换后的前缀筛选最近会话
    private void searchSessions(String keyword) {
        // Runs on every text change. An empty keyword restores the idle state: no hint, no result
        // list, the add button back, and the search adapter emptied. Otherwise a session matches
        // when its name contains the keyword anywhere, or when the PinyinHelper string for the
        // name starts with it; both tests are case-sensitive. A new result list is built on each
        // call, so the search adapter never holds sessionList itself.
        List<SessionInfo> result = new ArrayList<>();
        if (TextUtils.isEmpty(keyword)) {
            noResultView.setVisibility(View.GONE);
            searchList.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
            searchAdapter.updateItems(null);
        } else {
            // The add button and the result list swap only on the first non-empty keyword after an
            // empty one; later keystrokes find the button already gone and leave both as they are.
            if (addButton.getVisibility() == View.VISIBLE) {
                addButton.setVisibility(View.GONE);
                searchList.setVisibility(View.VISIBLE);
            }
            result.clear();
            for (SessionInfo session : sessionList) {
                String name = session.getName();
                // A session is skipped only when both tests fail. So text matching the start of
                // the converted name finds a session even when the raw name does not contain that
                // text.
                if (name.indexOf(keyword) == -1
                        && !PinyinHelper.getInstance().getPinyin(name).startsWith(keyword)) {
                    continue;
                }
                result.add(session);
            }
            // An empty result shows the no-result hint, but the empty list is still handed to the
            // adapter, so matches from the previous keystroke disappear.
            if (result.size() == 0) {
                // 无结果
                noResultView.setVisibility(View.VISIBLE);
            } else {
                noResultView.setVisibility(View.GONE);
            }
            searchAdapter.updateItems(result);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode is examined; both pickers in the list's second row are started with
        // request code 0. A result code of 1 from either picker closes this screen as well, and
        // any other code leaves it open.
        switch (resultCode) {
            case 1:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Both views hide the keyboard and addLayout. Cancel first clears the text, which fires
        // the TextWatcher and so calls searchSessions with an empty keyword. That hides the result
        // list and shows the add button before the layout itself is hidden.
        int id = view.getId();
        if (id == R.id.bt_add) {
            InputMethodUtils.hideSoftInput(searchEdit, this);
            addLayout.setVisibility(View.GONE);
        } else if (id == R.id.tv_cancel) {
            searchEdit.setText(""); // 清空搜索
            noResultView.setVisibility(View.GONE); // 隐藏没有结果的提示文字
            InputMethodUtils.hideSoftInput(searchEdit, this); // 隐藏输入法
            addLayout.setVisibility(View.GONE); // 隐藏部分内容
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gp_activity_transmit);
        noResultView = (TextView) findViewById(R.id.tv_noresult); // 没有搜索结果的View
        // The close view hides the soft keyboard attached to searchEdit before finishing the
        // activity.
        findViewById(R.id.tv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodUtils.hideSoftInput(searchEdit, TransmitActivity.this);
                finish();
            }
        });

        recentList = (MyRecentListView) findViewById(R.id.lv_recent); // 最近联系人的ListView
        // Starts with an empty list and a count of 0; the real sessions arrive through updateItems
        // at the end of onCreate, which also sets the row count.
        recentAdapter = new TransmitListAdapter(this, getLayoutInflater(),
                new ArrayList<SessionInfo>(), getResources());
        recentList.setAdapter(recentAdapter);
        // recentList positions include the two fixed rows; onItemClick ignores taps on them
        // because their getItem returns null.
        recentList.setOnItemClickListener(this);

        addLayout = (RelativeLayout) findViewById(R.id.ll_Add); // 搜索框所在布局
        addButton = (Button) findViewById(R.id.bt_add); // 添加按钮
        addButton.setOnClickListener(this); // 添加按钮的监听器
        cancelView = (TextView) findViewById(R.id.tv_cancel); // 取消View
        cancelView.setOnClickListener(this);
        searchList = (ListView) findViewById(R.id.lv_searched); //搜索结果的ListView
        searchList.setOnItemClickListener(this);
        // The search adapter also starts with its own empty list. It is built before the
        // TextWatcher is attached, so searchSessions always finds it in place.
        searchAdapter = new SearchResultAdapter(this, this.getLayoutInflater(), new ArrayList<SessionInfo>(), getResources());
        searchList.setAdapter(searchAdapter);

        searchEdit = (EditText) findViewById(R.id.gp_group_name_search);
        // Every edit re-runs the search on the whole current text; the before and after callbacks
        // do nothing.
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                searchSessions(text.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // The signed-in user supplies the sender id, name and peer id for every packet and record
        // built in onItemClick.
        selfInfo = bank.app.AppContext.CurrentUser;

        // 获取传过来的消息
        messageInfo = (ChatMessage) getIntent().getSerializableExtra("msgInfo");
        // Both extras are read once here; targetId is reused for the contact query below and for
        // both picker intents.
        targetId = getIntent().getStringExtra("id");

        //从数据库获取最近联系人存进list
        sessionList = ChatDatabase.getInstance(this).loadOtherNearContacts(
                bank.app.AppContext.CurrentUser.getId(),targetId);
        // After this call recentAdapter's count equals sessionList.size(), so the list shows that
        // many session rows after its two fixed rows.
        recentAdapter.updateItems(sessionList);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Nothing is sent when the message's receiver name is the empty string. A null receiver
        // name passes this test, because equals on a literal returns false for null.
        if ("".equals(messageInfo.getReceiverName())) {
            return;
        }
        // Null is what recentList's fixed rows at positions 0 and 1 return, so taps on them end
        // here. Rows from searchList always return a session.
        if (parent.getAdapter().getItem(position) == null) {
            return;
        }

        SessionInfo target = (SessionInfo) parent.getAdapter().getItem(position);
        Packet mPacket;

        // A "G" at the start of the session id selects the group path. The first character is
        // removed on the SessionInfo object itself, so "G123" becomes "123", and the packet, the
        // record and the session id below all use the shortened id. Any other id takes the friend
        // path unchanged. The msgType set on messageInfo in each branch, 10 or 9, is copied into
        // the record further down.
        if (target.getId().startsWith("G")) {
            // 单条转发群聊
            messageInfo.setMsgType(10);
            target.setId(target.getId().substring(1));
            // The two paths differ in the first byte argument, 44 here and 40 for friends; the
            // second byte is 100 on both. Sender and receiver ids follow.
            mPacket = new Packet((byte) 44, (byte) 100, selfInfo.getId(), target.getId());
        } else {
            // 单条转发好友
            messageInfo.setMsgType(9);

            // 添加包头说明 单条转发好友
            mPacket = new Packet((byte) 40, (byte) 100, selfInfo.getId(), target.getId());
        }
        // The record takes the sender's id and name, the target's id and name, the original
        // receiver name, the current time, the sender id again and the original format.
        ChatMessage mChatMsg = new ChatMessage(selfInfo.getId(), selfInfo.getName(),
                target.getId(), target.getName(), messageInfo.getReceiverName(),
                this.getCurrentTimeString(), selfInfo.getId(), messageInfo.format);
        mChatMsg.setMsgType(messageInfo.getMsgType());
        mChatMsg.setSelf(true);
        mChatMsg.setSessionId(target.getId());
        mChatMsg.content = target.getSessionName();
        mChatMsg.setPeerId(selfInfo.getPeerId());
        // One random value from ImageOptions.randomNum becomes the record's priority and is copied
        // into the packet's num, so the sent packet and its record carry the same number.
        mChatMsg.setPriority(ImageOptions.randomNum());
        mChatMsg.status = ChatMessage.SendState.SENDING;
        mPacket.num = mChatMsg.getPriority();
        // 查看remark
        ChatManager db = ChatManager.getInstance();
        // The remark key is the session name without its first character, so "X42" gives "42"; the
        // current user's id fills both remaining arguments. A null remark makes the user's own
        // name the packet's name.
        String remark = db.getRemark(target.getSessionName().substring(1, target.getSessionName().length()),
                selfInfo.getId(), selfInfo.getId());
        if (remark == null) {
            mPacket.name = selfInfo.getName();
        } else {
            mPacket.name = remark;
        }
        // The packet carries the original receiver name as its sub-field and the original format
        // as its subtype, matching what the record stores.
        mPacket.setSubField(messageInfo.getReceiverName());
        mPacket.subtype = messageInfo.format;

        // The packet goes to the dispatcher queue and the record to the reporter queue, then the
        // manager's pending items are cleared. All three are reached through the static
        // NetService.connectionManager.
        NetService.connectionManager.dispatcher.enqueue(new PacketWrapper(mPacket));// 将消息发出去
        NetService.connectionManager.reporter.enqueue(mChatMsg);// 记录发出去的消息
        NetService.connectionManager.manager.pendingItems.clear();
        InputMethodUtils.hideSoftInput(searchEdit, this);
        // The success toast is shown right after the enqueue calls return, and the keyboard is
        // hidden before the screen finishes.
        Toast.makeText(cn.velnonia.workgroup.TransmitActivity.this, "转发成功", Toast.LENGTH_SHORT)
                .show();
        finish();
    }

    /**
     * Empty override of a BaseActivity hook; any message passed to it is ignored.
     */
    @Override
    public final void handleMessage2(Message msg) {

    }

    /**
     * Adapter for recentList. Positions 0 and 1 are fixed rows, and session i sits at position i +
     * 2. Each call to getView inflates a new row.
     */
    public final class TransmitListAdapter extends BaseAdapter {
        // 星期名称
        private String[] weekNames = { "星期日", "星期一", "星期二", "星期三", "星期四",
                "星期五", "星期六" };
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // 获取当前日期
        String today = dateFormat.format(new Date());

        Calendar calendar = Calendar.getInstance();
        private int lastPosition = 0;
        private int pageSize = 0;

        /**
         * Set only in updateItems, so it stays 0 until the first update even though the
         * constructor receives a list.
         */
        private int count = 0;// 记录当前表格长度

        protected LayoutInflater inflater;

        /**
         * Held by reference; after onCreate it is the same list object as sessionList, so changes
         * made to a SessionInfo in getView are visible through both.
         */
        protected List<SessionInfo> items;
        /**
         * Supplies inline images when Html.fromHtml parses a session's content line. Each source
         * is looked up through EmojiParser and drawn at a third of its natural size, so a 90 by 90
         * drawable gets bounds of 30 by 30.
         */
        private Html.ImageGetter imgGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                // A non-numeric source, or one with no such drawable, yields no drawable.
                Drawable localDrawable = EmojiParser.drawable(resources, source);
                if (localDrawable == null) {
                    return null;
                }
                localDrawable.setBounds(0, 0,
                        localDrawable.getIntrinsicWidth() / 3,
                        localDrawable.getIntrinsicHeight() / 3);
                return localDrawable;
            }
        };

        private Activity activity;
        /**
         * Read by imgGetter, which is created before the constructor runs but uses this field only
         * when Html.fromHtml calls it during getView.
         */
        private Resources resources;

        public TransmitListAdapter(Activity activity,
                                   LayoutInflater inflater, List<SessionInfo> list,
                                   Resources resource) {
            this.inflater = inflater;
            this.items = list;
            this.resources = resource;
            this.activity = activity;
        }

        /**
         * The list must be non-null here, because its size is read at once to become the row
         * count.
         */
        public final void updateItems(List<SessionInfo> list) {
            this.items = list;
            this.count = items.size();
            notifyDataSetChanged();
        }

        /**
         * 获取群拼图
         */
        public void loadGroupImage(final List<String> urlArray,
                                   final ImageView imageView, final int deep,
                                   final ArrayList<Bitmap> bitmaps, final String urlKey) {

            // Loads the tile URLs one at a time. Each completion adds its bitmap to the shared
            // list and starts the next index, so bitmaps ends up in urlArray order. With three
            // URLs, deep runs 0, 1, 2; after the third completion the three bitmaps are merged for
            // imageView and the result is stored and shown. Only onLoadingComplete moves the chain
            // on. urlArray must not be empty, and deep must be a valid index into it.
            ImageLoader.getInstance().loadImage(urlArray.get(deep),
                    ImageOptions.tileOptions, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri,
                                                      View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            bitmaps.add(loadedImage);
                            if (deep == urlArray.size() - 1) {
                                // 生成拼图
                                Bitmap bitmap = BitmapUtils.mergeBitmap(imageView,
                                        bitmaps);

                                try {
                                    // Caching under urlKey lets getView find the merged picture in
                                    // memory or on disk next time and skip the downloads. A failed
                                    // disk save is only logged, and the bitmap is still shown.
                                    ImageLoader.getInstance().getMemoryCache()
                                            .put(urlKey, bitmap);
                                    ImageLoader.getInstance().getDiskCache()
                                            .save(urlKey, bitmap);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                imageView.setImageBitmap(bitmap);
                            } else {
                                loadGroupImage(urlArray, imageView, deep + 1,
                                        bitmaps, urlKey);
                            }

                        }
                    });
        }


        @Override
        public final int getCount() {
            // Two fixed rows come first, so 0 sessions give a count of 2 and 5 sessions give 7.
            return this.count+2;
        }

        @Override
        public final Object getItem(int position) {
            // 前面多了两个固定项，所以位移
            if (position <= 1) {
                return null;
            }
            // Position 2 maps to items index 0; position 4 returns the third session.
            return this.items.get(position - 2);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView,
                                  ViewGroup parent) {

            View v;
            // Position 0 is the search row. Its edit field is only a tap target: a tap reveals
            // addLayout and the add button, hides the result list, and gives focus and the
            // keyboard to the activity's searchEdit. Nothing happens when addLayout is already
            // visible.
            if (position == 0) {
                v = getLayoutInflater().inflate(R.layout.gp_item_search, null);

                ((EditText) v.findViewById(R.id.gp_group_name_search))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (addLayout.getVisibility() == View.GONE) {
                                    addLayout.setVisibility(View.VISIBLE);
                                    addButton.setVisibility(View.VISIBLE);
                                    searchList.setVisibility(View.GONE);
                                    searchEdit.requestFocus();
                                    InputMethodUtils.showSoftInput(searchEdit, TransmitActivity.this);
                                }
                            }
                        });
            } else if(position == 1){
                // Position 1 holds the group and friend picker entries. Both start their picker
                // with request code 0 and pass messageInfo under "messageInfo" and targetId under
                // "id".
                v = getLayoutInflater().inflate(R.layout.gp_item_transmit_select, null);
                v.findViewById(R.id.rl_group).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(TransmitActivity.this, TransmitToGroupActivity.class);
                        intent.putExtra("messageInfo", messageInfo);
                        intent.putExtra("id", targetId);
                        startActivityForResult(intent,0);
                    }
                });
                v.findViewById(R.id.rl_friend).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(TransmitActivity.this, TransmitToFriendActivity.class);
                        intent.putExtra("messageInfo", messageInfo);
                        intent.putExtra("id", targetId);
                        startActivityForResult(intent,0);
                    }
                });

                TextView tv = (TextView) v.findViewById(R.id.tv);
                // The tv label is hidden when getCount() is 2, that is, when there are no sessions
                // after the fixed rows.
                if(getCount() == 2) {
                    tv.setVisibility(View.GONE);
                }else {
                    tv.setVisibility(View.VISIBLE);
                }

            } else {
                // Every other position is a session row built from gp_item_transmit. The unread
                // counters and the last-message time are always hidden in this picker.
                ItemHolder holder = new ItemHolder();
                v = inflater.inflate(
                        R.layout.gp_item_transmit, null);
                holder.icon = (RoundAngleImageView) v.findViewById(R.id.icon); // 头像或表情
                holder.unreadMsg = (TextView) v.findViewById(R.id.unreadmsg); // 未读信息
                holder.noDisturbUnread = (TextView) v
                        .findViewById(R.id.gp_nodisturbe_unreadmsg);
                holder.noDisturbUnread.setVisibility(View.GONE);
                holder.unreadMsg.setVisibility(View.GONE);

                holder.lastMsgTime = (TextView) v.findViewById(R.id.lastMsgTime); // 最终消息时间
                holder.lastMsgTime.setVisibility(View.GONE); // 隐藏最终消息时间
                holder.nameText = (TextView) v.findViewById(android.R.id.text1); // 名称
                holder.contentText = (TextView) v.findViewById(android.R.id.text2); // 消息内容
                holder.contentText.setMaxEms(12);
                holder.contentText.setEllipsize(TextUtils.TruncateAt.END);
                holder.itemLayout = (RelativeLayout) v
                        .findViewById(R.id.relativeItem); // 布局背景
                holder.noDisturbIcon = (ImageView) v
                        .findViewById(R.id.go_isnodisturbe);// 免打扰图标
                v.setTag(holder);

                final SessionInfo sessionInfo = (SessionInfo) getItem(position);

                // 显示名称
                holder.nameText.setText(sessionInfo.getName());

                // For session id "00001", when the content contains "http" and one of the two
                // bracket tags, the content is cut to the second field of a split on "|", so
                // "a|b|c" becomes "b". The content must then hold at least one "|". The cut is
                // written back into the SessionInfo, which is the same object held in sessionList.
                if (sessionInfo.getId().equals("00001")
                        && sessionInfo.content.contains("http")) {
                    if (sessionInfo.content.contains("[专报]")
                            || sessionInfo.content.contains("[链接]")) {
                        String str = sessionInfo.content
                                .split("\\|", -1)[1];
                        sessionInfo.content = str;
                    }
                }
                String content = sessionInfo.content;

                // top 1 uses the pinned background and 0 the normal one. Any other value keeps
                // the layout's own background.
                if (sessionInfo.top == 1) {
                    // 置顶会话
                    holder.itemLayout.setBackgroundResource(R.drawable.gp_contact_list_item_bg_istop_selector);
                } else if (sessionInfo.top == 0) {
                    // 非置顶
                    holder.itemLayout.setBackgroundResource(R.drawable.gp_contact_list_item_bg_selector);
                }

                // Null content shows an empty line; otherwise the content is parsed as HTML, with
                // imgGetter supplying the inline images.
                if (content != null) {
                    holder.contentText.setText(Html.fromHtml(content, imgGetter,
                            null));
                } else {
                    holder.contentText.setText("");
                }

                // Type 27 rows hide itemLayout and put a fixed notice in place of the content.
                // Their icon is still chosen further down.
                if (sessionInfo.type == 27) {
                    holder.itemLayout.setVisibility(View.GONE);
                    holder.contentText.setText("系统自动为您的组织创建的群，群内成员未经验证，请谨慎加入。");
                }

                // A null icon becomes the empty string, so the contains checks below never see
                // null.
                String sessionIconUri = "";
                if (sessionInfo.getIcon() != null) {
                    sessionIconUri = sessionInfo.getIcon();
                }

                // 设置头像显示
                if (sessionInfo.type == 9 ||
                        sessionInfo.type == 3 ||
                        sessionInfo.type == 5 ||
                        sessionInfo.type == 7
                        ) {
                    // 单聊设置
                    if (sessionInfo.getId().equals("00001")) {
                        // Types 9, 3, 5 and 7 share this path. Session id "00001" among them is
                        // hidden and gets an empty URI with the system icon options; any other id
                        // loads its icon URI with the avatar options.
                        holder.itemLayout.setVisibility(View.GONE);
                        ImageLoader.getInstance().displayImage("", holder.icon,
                                ImageOptions.systemIconOptions);
                    } else {
                        // 设置头像图片
                        ImageLoader.getInstance().displayImage(sessionIconUri,
                                holder.icon, ImageOptions.avatarOptions);
                    }
                } else if (sessionInfo.type == 10) {

                    // 群聊设置
                    try {
                        // The group is looked up under the current user with the session id minus
                        // its first character. No group found gives the default group picture, and
                        // groupType "C" loads the icon URI with the default-group options.
                        if (ChatManager.getInstance().findGroup(bank.app.AppContext.CurrentUser.getId(),
                                sessionInfo.getId().substring(1)) != null) {
                            if (ChatManager.getInstance().findGroup(bank.app.AppContext.CurrentUser.getId(),
                                    sessionInfo.getId().substring(1)).groupType
                                    .equals("C")) {
                                ImageLoader.getInstance().displayImage(
                                        sessionIconUri, holder.icon,
                                        ImageOptions.defaultGroupOptions);
                            } else {

                                // An icon URI containing "http" is loaded directly. Otherwise a
                                // merged picture of the group's images is used, searched for in
                                // this order: memory cache, disk cache, then fresh downloads. The
                                // default picture is set first so the row shows something while
                                // the loads run.
                                if (sessionIconUri.contains("http")) {
                                    ImageLoader.getInstance().displayImage(
                                            sessionIconUri, holder.icon,
                                            ImageOptions.groupIconOptions);
                                } else {
                                    //先设置一个默认图片显示
                                    holder.icon.setImageBitmap(BitmapFactory
                                            .decodeResource(activity
                                                            .getResources(),
                                                    R.drawable.gp_groups));

                                    // url and bmp start as null, so a failure in getCacheKey or in
                                    // the memory lookup is only logged and falls through to the
                                    // disk-cache check.
                                    String url = null;
                                    Bitmap bmp = null;
                                    try {
                                        url = BitmapUtils.getCacheKey(sessionInfo
                                                .getId().substring(1, sessionInfo.getId()
                                                        .length()));
                                        bmp = ImageLoader.getInstance().getMemoryCache().get(url);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    if(bmp != null ){
                                        //内存中存在，则直接显示
                                        holder.icon.setImageBitmap(bmp);
                                    } else {
                                        File file = ImageLoader.getInstance().getDiskCache().get(url);
                                        // A disk hit counts only if the file exists and is not
                                        // empty; it is then decoded during this getView call.
                                        if(file != null && file.exists() && file.length()>0){
                                            //磁盘中存在，则显示磁盘
                                            Bitmap b = BitmapFactory.decodeFile(file.getPath());
                                            holder.icon.setImageBitmap(b);
                                        } else{
                                            //都没有，则加载
                                            //获取群图片列表
                                            List<String> urlArray = BitmapUtils.listImages(sessionInfo
                                                    .getId().substring(1, sessionInfo.getId()
                                                            .length()));
                                            // An empty image list leaves the default group
                                            // picture. Otherwise loadGroupImage starts at index 0
                                            // with a new bitmap list and the same cache key, so
                                            // the finished picture is found in the caches on a
                                            // later call.
                                            if (urlArray.size() == 0) {
                                                //没有图片，则显示默认图片
                                                holder.icon.setImageBitmap(BitmapFactory
                                                        .decodeResource(activity
                                                                        .getResources(),
                                                                R.drawable.gp_groups));
                                            }else{
                                                ArrayList<Bitmap> bitmaps = new ArrayList<>();
                                                loadGroupImage(urlArray, holder.icon, 0, bitmaps,url);
                                            }
                                        }
                                    }

                                }


                            }
                        } else {
                            // 默认群头像
                            holder.icon.setImageBitmap(BitmapFactory
                                    .decodeResource(activity.getResources(),
                                            R.drawable.gp_groups));
                        }
                    } catch (Exception e) {
                        // Any exception in the group branch, including a failed group lookup, ends
                        // with the default group picture.
                        e.printStackTrace();
                        // 默认群头像
                        holder.icon.setImageBitmap(BitmapFactory.decodeResource(
                                activity.getResources(), R.drawable.gp_groups));
                    }

                } else if (sessionInfo.type == 16) {
                    // Type 16 loads its icon URI with the group-icon options.
                    ImageLoader.getInstance().displayImage(sessionIconUri,
                            holder.icon, ImageOptions.groupIconOptions);

                } else if (sessionInfo.type == 21) {
                    // Type 21 rows are hidden, as for id "00001", and get an empty URI with the
                    // public-icon options.
                    holder.itemLayout.setVisibility(View.GONE);
                    ImageLoader.getInstance().displayImage("", holder.icon,
                            ImageOptions.publicIconOptions);

                } else if (sessionInfo.type == 27) {
                    // Type 27 loads its icon URI with the default-group options. Any type not
                    // named above gets an empty URI with the public-icon options.
                    ImageLoader.getInstance().displayImage(sessionIconUri,
                            holder.icon, ImageOptions.defaultGroupOptions);
                } else {
                    //其他会话
                    ImageLoader.getInstance().displayImage("",
                            holder.icon, ImageOptions.publicIconOptions);
                }
            }
            return v;
        }

        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Holds the row's child views found in getView and is attached to the row as its tag.
         */
        private final class ItemHolder {
            RoundAngleImageView icon; // 头像或表情
            TextView unreadMsg;
            // 未读信息
            TextView noDisturbUnread;

            TextView lastMsgTime; // 最终消息时间

            TextView nameText; // 名称
            TextView contentText; // 消息内容
            RelativeLayout itemLayout; // 布局背景
            ImageView noDisturbIcon;// 免打扰图标
        }
    }

    /**
     * Adapter for searchList, with the same row layout and icon rules as TransmitListAdapter's
     * session rows but no fixed rows: position i is items index i.
     */
    public final class SearchResultAdapter extends BaseAdapter {
        // 星期名称
        private String[] weekNames = { "星期日", "星期一", "星期二", "星期三", "星期四",
                "星期五", "星期六" };
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // 获取当前日期
        String today = dateFormat.format(new Date());

        Calendar calendar = Calendar.getInstance();
        private int lastPosition = 0;
        private int pageSize = 0;

        private int count = 0;// 记录当前表格长度

        protected LayoutInflater inflater;

        /**
         * Starts as the empty list created in onCreate and is replaced by each non-null result
         * list from searchSessions.
         */
        protected List<SessionInfo> items;
        /**
         * Same emoji lookup as in TransmitListAdapter, drawn at a third of the natural size.
         */
        private Html.ImageGetter imgGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                Drawable localDrawable = EmojiParser.drawable(resources, source);
                if (localDrawable == null) {
                    return null;
                }
                localDrawable.setBounds(0, 0,
                        localDrawable.getIntrinsicWidth() / 3,
                        localDrawable.getIntrinsicHeight() / 3);
                return localDrawable;
            }
        };

        private Activity activity;
        private Resources resources;

        public SearchResultAdapter(Activity activity,
                                   LayoutInflater inflater, List<SessionInfo> list,
                                   Resources resource) {
            this.inflater = inflater;
            this.items = list;
            this.resources = resource;
            this.activity = activity;
        }

        public final void updateItems(List<SessionInfo> list) {
            // A null list clears the list currently held, in place, instead of replacing it.
            // Because searchSessions always passes a new list, this clear never touches
            // sessionList.
            if(list == null){
                items.clear();
                notifyDataSetChanged();
            } else{
                // A non-null list replaces the reference, and its size becomes the row count.
                this.items = list;
                this.count = items.size();
                notifyDataSetChanged();
            }

        }

        /**
         * 获取群拼图
         */
        public void loadGroupImage(final List<String> urlArray,
                                   final ImageView imageView, final int deep,
                                   final ArrayList<Bitmap> bitmaps, final String urlKey) {

            // Same one-after-another tile loading as TransmitListAdapter.loadGroupImage: bitmaps
            // collect in URL order, and once the last index completes the merged picture is cached
            // under urlKey and shown.
            ImageLoader.getInstance().loadImage(urlArray.get(deep),
                    ImageOptions.tileOptions, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri,
                                                      View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            bitmaps.add(loadedImage);
                            if (deep == urlArray.size() - 1) {
                                // 生成拼图
                                Bitmap bitmap = BitmapUtils.mergeBitmap(imageView,
                                        bitmaps);

                                try {
                                    ImageLoader.getInstance().getMemoryCache()
                                            .put(urlKey, bitmap);
                                    ImageLoader.getInstance().getDiskCache()
                                            .save(urlKey, bitmap);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                imageView.setImageBitmap(bitmap);
                            } else {
                                loadGroupImage(urlArray, imageView, deep + 1,
                                        bitmaps, urlKey);
                            }

                        }
                    });
        }

        @Override
        public final int getCount() {
            // The row count is the size recorded at the last non-null update.
            return this.count;
        }

        @Override
        public final Object getItem(int position) {
            // No offset here, unlike TransmitListAdapter; onItemClick casts whatever this returns
            // straight to SessionInfo.
            return this.items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView,
                                  ViewGroup parent) {

            View v;

            // Each call builds a new session row with the unread counters and the time hidden, as
            // in the recent list.
            ViewHolder holder = new ViewHolder();
            v = inflater.inflate(
                    R.layout.gp_item_transmit, null);
            holder.icon = (RoundAngleImageView) v.findViewById(R.id.icon); // 头像或表情
            holder.unreadMsg = (TextView) v.findViewById(R.id.unreadmsg); // 未读信息
            holder.noDisturbUnread = (TextView) v
                    .findViewById(R.id.gp_nodisturbe_unreadmsg);
            holder.noDisturbUnread.setVisibility(View.GONE);
            holder.unreadMsg.setVisibility(View.GONE);

            holder.lastMsgTime = (TextView) v.findViewById(R.id.lastMsgTime); // 最终消息时间
            holder.lastMsgTime.setVisibility(View.GONE); // 隐藏最终消息时间
            holder.nameText = (TextView) v.findViewById(android.R.id.text1); // 名称
            holder.contentText = (TextView) v.findViewById(android.R.id.text2); // 消息内容
            holder.contentText.setMaxEms(12);
            holder.contentText.setEllipsize(TextUtils.TruncateAt.END);
            holder.itemLayout = (RelativeLayout) v
                    .findViewById(R.id.relativeItem); // 布局背景
            holder.noDisturbIcon = (ImageView) v
                    .findViewById(R.id.go_isnodisturbe);// 免打扰图标
            v.setTag(holder);

            final SessionInfo sessionInfo = (SessionInfo) getItem(position);

            // 显示名称
            holder.nameText.setText(sessionInfo.getName());

            // Same "00001" content cut as in the recent list. It writes into the SessionInfo,
            // which is shared with sessionList because searchSessions adds references to the
            // existing objects.
            if (sessionInfo.getId().equals("00001")
                    && sessionInfo.content.contains("http")) {
                if (sessionInfo.content.contains("[专报]")
                        || sessionInfo.content.contains("[链接]")) {
                    String str = sessionInfo.content
                            .split("\\|", -1)[1];
                    sessionInfo.content = str;
                }
            }
            String content = sessionInfo.content;

            // top values other than 1 and 0 keep the layout's own background.
            if (sessionInfo.top == 1) {
                // 置顶会话
                holder.itemLayout.setBackgroundResource(R.drawable.gp_contact_list_item_bg_istop_selector);
            } else if (sessionInfo.top == 0) {
                // 非置顶
                holder.itemLayout.setBackgroundResource(R.drawable.gp_contact_list_item_bg_selector);
            }

            if (content != null) {
                holder.contentText.setText(Html.fromHtml(content, imgGetter,
                        null));
            } else {
                holder.contentText.setText("");
            }

            // Type 27 hides itemLayout and shows the fixed notice; its icon is chosen below.
            if (sessionInfo.type == 27) {
                holder.itemLayout.setVisibility(View.GONE);
                holder.contentText.setText("系统自动为您的组织创建的群，群内成员未经验证，请谨慎加入。");
            }

            // A null icon becomes the empty string before the contains checks.
            String sessionIconUri = "";
            if (sessionInfo.getIcon() != null) {
                sessionIconUri = sessionInfo.getIcon();
            }

            // 设置头像显示
            if (sessionInfo.type == 9 ||
                    sessionInfo.type == 3 ||
                    sessionInfo.type == 5 ||
                    sessionInfo.type == 7
                    ) {
                // 单聊设置
                if (sessionInfo.getId().equals("00001")) {
                    // Id "00001" in the avatar path is hidden and gets an empty URI with the
                    // system icon options.
                    holder.itemLayout.setVisibility(View.GONE);
                    ImageLoader.getInstance().displayImage("", holder.icon,
                            ImageOptions.systemIconOptions);
                } else {
                    // 设置头像图片
                    ImageLoader.getInstance().displayImage(sessionIconUri,
                            holder.icon, ImageOptions.avatarOptions);
                }
            } else if (sessionInfo.type == 10) {

                // 群聊设置
                try {
                    // The group is looked up by the session id minus its first character. A
                    // missing group gives the default picture, and groupType "C" uses the
                    // default-group options.
                    if (ChatManager.getInstance().findGroup(bank.app.AppContext.CurrentUser.getId(),
                            sessionInfo.getId().substring(1)) != null) {
                        if (ChatManager.getInstance().findGroup(bank.app.AppContext.CurrentUser.getId(),
                                sessionInfo.getId().substring(1)).groupType
                                .equals("C")) {
                            ImageLoader.getInstance().displayImage(
                                    sessionIconUri, holder.icon,
                                    ImageOptions.defaultGroupOptions);
                        } else {

                            // An "http" icon URI loads directly; otherwise the merged picture is
                            // looked for in memory, then on disk, then built from downloads.
                            if (sessionIconUri.contains("http")) {
                                ImageLoader.getInstance().displayImage(
                                        sessionIconUri, holder.icon,
                                        ImageOptions.groupIconOptions);
                            } else {
                                //先设置一个默认图片显示
                                holder.icon.setImageBitmap(BitmapFactory
                                        .decodeResource(activity
                                                        .getResources(),
                                                R.drawable.gp_groups));

                                // A logged failure in getCacheKey or the memory lookup leaves bmp
                                // null and falls through to the disk check.
                                String url = null;
                                Bitmap bmp = null;
                                try {
                                    url = BitmapUtils.getCacheKey(sessionInfo
                                            .getId().substring(1, sessionInfo.getId()
                                                    .length()));
                                    bmp = ImageLoader.getInstance().getMemoryCache().get(url);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if(bmp != null ){
                                    //内存中存在，则直接显示
                                    holder.icon.setImageBitmap(bmp);
                                } else {
                                    File file = ImageLoader.getInstance().getDiskCache().get(url);
                                    // Only an existing, non-empty cache file is decoded and shown.
                                    if(file != null && file.exists() && file.length()>0){
                                        //磁盘中存在，则显示磁盘
                                        Bitmap b = BitmapFactory.decodeFile(file.getPath());
                                        holder.icon.setImageBitmap(b);
                                    } else{
                                        //都没有，则加载
                                        //获取群图片列表
                                        List<String> urlArray = BitmapUtils.listImages(sessionInfo
                                                .getId().substring(1, sessionInfo.getId()
                                                        .length()));
                                        // With no images the default picture stays; otherwise the
                                        // tile chain starts at index 0 under the same cache key.
                                        if (urlArray.size() == 0) {
                                            //没有图片，则显示默认图片
                                            holder.icon.setImageBitmap(BitmapFactory
                                                    .decodeResource(activity
                                                                    .getResources(),
                                                            R.drawable.gp_groups));
                                        }else{
                                            ArrayList<Bitmap> bitmaps = new ArrayList<>();
                                            loadGroupImage(urlArray, holder.icon, 0, bitmaps,url);
                                        }
                                    }
                                }

                            }


                        }
                    } else {
                        // 默认群头像
                        holder.icon.setImageBitmap(BitmapFactory
                                .decodeResource(activity.getResources(),
                                        R.drawable.gp_groups));
                    }
                } catch (Exception e) {
                    // Any exception while choosing a group icon falls back to the default group
                    // picture.
                    e.printStackTrace();
                    // 默认群头像
                    holder.icon.setImageBitmap(BitmapFactory.decodeResource(
                            activity.getResources(), R.drawable.gp_groups));
                }

            } else if (sessionInfo.type == 16) {
                // Type 16 uses its icon URI with the group-icon options.
                ImageLoader.getInstance().displayImage(sessionIconUri,
                        holder.icon, ImageOptions.groupIconOptions);

            } else if (sessionInfo.type == 21) {
                // Type 21 rows are hidden and get an empty URI with the public-icon options.
                holder.itemLayout.setVisibility(View.GONE);
                ImageLoader.getInstance().displayImage("", holder.icon,
                        ImageOptions.publicIconOptions);

            } else if (sessionInfo.type == 27) {
                // Type 27 uses its icon URI with the default-group options; every other type gets
                // an empty URI with the public-icon options.
                ImageLoader.getInstance().displayImage(sessionIconUri,
                        holder.icon, ImageOptions.defaultGroupOptions);
            } else {
                //其他会话
                ImageLoader.getInstance().displayImage("",
                        holder.icon, ImageOptions.publicIconOptions);
            }

            return v;
        }

        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Holds the child views found in getView and is stored as the row's tag.
         */
        private final class ViewHolder {
            RoundAngleImageView icon; // 头像或表情
            TextView unreadMsg;
            // 未读信息
            TextView noDisturbUnread;

            TextView lastMsgTime; // 最终消息时间

            TextView nameText; // 名称
            TextView contentText; // 消息内容
            RelativeLayout itemLayout; // 布局背景
            ImageView noDisturbIcon;// 免打扰图标
        }
    }

}
