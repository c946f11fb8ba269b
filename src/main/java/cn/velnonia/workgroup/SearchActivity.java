/*
 * Searches server notices by keyword and shows them in a pull-to-refresh list that pages on
 * load-more. The search button, every text edit and a pull-down each start a fresh SearchTask with
 * cursor "0", while load-more sends the contentId of the last row instead. SearchTask only sends
 * the request, and the answer arrives later in handleMessage2 as message 1223 with a list of
 * Notice or 1224 with error text. The refreshing flag, set by whichever action sent the request,
 * tells that handler whether to replace or append rows and which finish call to make on the
 * layout.
 */
package cn.velnonia.workgroup;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bank.data.model.Notice;
import bank.net.ServerRequests;
import bank.net.PacketWrapper;
import bank.net.Packet;
import bank.custom.adapter.SearchResultAdapter;
import bank.custom.ui.PullToRefreshLayout;
import bank.service.NetService;

import java.util.ArrayList;

public class SearchActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshLayout.RefreshListener {
    private EditText searchEdit;
    private ImageView searchButton;
    private ImageView cleanButton;

    private PullToRefreshLayout refreshLayout;
    private ListView resultList;
    private TextView emptyView;

    private SearchResultAdapter adapter;
    private ArrayList<Notice> results;
    /**
     * Starts true so a reply with no prior action is treated as a refresh; onLoadMore sets it
     * false, and the 1223 reply sets it back once appending is done.
     */
    private boolean refreshing = true;
    private String keyword = "";

    @Override
    public void handleMessage2(Message paramMessage) {
        switch (paramMessage.what) {
            case 1223:
                ArrayList<Notice> lists = new ArrayList<Notice>();
                lists = (ArrayList<Notice>) paramMessage.obj;
                // A refresh replaces the items; one that returns no rows empties the list.
                if (refreshing) {
                    adapter.results.clear();
                    if (lists.size() > 0) {
                        adapter.results.addAll(lists);

                        resultList
                                .setSelection(1);
                    }
                    updateEmptyState();
                    refreshLayout.refreshFinished(0);
                } else {
                    // An empty page leaves the rows untouched and only ends the load animation.
                    if (lists.size() > 0) {
                        int additionSize = lists.size();
                        int initSize = adapter.getCount();
                        adapter.addItems(lists);
                        // With one row or fewer before the append, the list jumps to position 1.
                        // Otherwise it jumps to the new count minus the added count: 20 rows plus
                        // 10 new gives a count of 30 and selects 20.
                        if (initSize <= 1) {
                            resultList
                                    .setSelection(1);
                        } else {
                            resultList.setSelection(adapter.getCount()
                                    - additionSize);
                        }
                    }
                    updateEmptyState();
                    refreshing = true;
                    refreshLayout.loadFinished(0);
                }

                break;
            case 1224:
                // Any failure, whether from a refresh or a load-more, empties the list before
                // showing the server's text.
                adapter.results.clear();
                updateEmptyState();
                showLongToast(paramMessage.obj.toString().trim());
                if (refreshing) {
                    refreshLayout.refreshFinished(1);
                } else {
                    refreshLayout.loadFinished(1);
                }
                break;
        }
    }

    @Override
    public void onRefresh(final PullToRefreshLayout layout) {
        refreshing = true;
        keyword = searchEdit.getText().toString().trim();
        // An empty keyword sends nothing; a one-shot Handler ends the spinner after three seconds
        // so the pull gesture still completes.
        if (keyword != null && !"".equals(keyword)) {
            SearchTask searchTask = new SearchTask();
            searchTask.execute(keyword, "0");
        } else {
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    layout.refreshFinished(0);
                }

            };
            handler.sendEmptyMessageDelayed(0, 3000);
            showLongToast("请输入关键字");
        }
    }

    @Override
    public void onLoadMore(final PullToRefreshLayout layout) {
        refreshing = false;
        keyword = searchEdit.getText().toString().trim();
        if (keyword != null && !"".equals(keyword)) {
            // Paging needs more than ten rows and a last contentId other than "0". For example, 15
            // rows ending in contentId "987" request the page after "987", while 8 rows, or a last
            // id of "0", only end the spinner after three seconds.
            if (adapter.getCount() > 10) {
                String lastItemId = adapter.results.get(adapter.getCount() - 1).contentId;
                if (!"0".equals(lastItemId)) {
                    SearchTask searchTask = new SearchTask();
                    searchTask.execute(keyword,
                            lastItemId);
                } else {
                    Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            layout.loadFinished(0);
                        }
                    };
                    handler.sendEmptyMessageDelayed(0, 3000);
                    showLongToast("已全部返回");
                }
            } else {
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        layout.loadFinished(0);
                    }

                };
                handler.sendEmptyMessageDelayed(0, 3000);

            }
        } else {
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    layout.loadFinished(0);
                }

            };
            handler.sendEmptyMessageDelayed(0, 3000);

            showLongToast("请输入关键字");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.search) {
            refreshing = true;
            keyword = searchEdit.getText().toString().trim();
            if (keyword != null && !"".equals(keyword)) {
                SearchTask searchTask = new SearchTask();
                searchTask.execute(keyword, "0");
            } else {
                showLongToast("请输入关键字");
            }
        } else if (id == R.id.btn_clean_search) {
            // Clearing the field fires keywordWatcher, which shows the enter-keyword toast rather
            // than searching.
            searchEdit.setText("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gp_activity_search);
        searchEdit = (EditText) findViewById(R.id.edit_search);
        searchButton = (ImageView) findViewById(R.id.search);
        cleanButton = (ImageView) findViewById(R.id.btn_clean_search);
        refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
        resultList = (ListView) findViewById(R.id.content_view);
        emptyView = (TextView) findViewById(R.id.noResult);
        results = new ArrayList<Notice>();
        adapter = new SearchResultAdapter(this, results);

        resultList.setAdapter(adapter);
        searchButton.setOnClickListener(this);
        cleanButton.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
        resultList.setOnItemClickListener(this);
        searchEdit.addTextChangedListener(keywordWatcher);
    }

    /**
     * 当查询结果为空时加载的emptyView
     */
    private void updateEmptyState() {
        // Notifies first so the count reflects the latest change to adapter.results before
        // choosing whether the no-result label shows.
        adapter.notifyDataSetChanged();
        if (adapter.getCount() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Searches on every change to the text, each edit starting its own SearchTask with cursor "0";
     * an emptied field only shows a toast.
     */
    TextWatcher keywordWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable arg0) {
            refreshing = true;
            keyword = searchEdit.getText().toString().trim();
            if (keyword != null && !"".equals(keyword)) {
                SearchTask searchTask = new SearchTask();
                searchTask.execute(keyword, "0");
            } else {
                showLongToast("请输入关键字");
            }
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {
        }
    };

    class SearchTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            ServerRequests manager = NetService.connectionManager;
            String query = params[0];
            String lastId = params[1];
            // The packet carries 118 as its second byte and the current user's id, with the query
            // and cursor tab-separated in the sub-field. The returned Boolean reflects only the
            // send; the results come back as a message.
            Packet packet = new Packet((byte) 0, (byte) 118, manager.manager.currentUser.getId(), "00001");
            packet.setSubField(query + "\t" + lastId);
            return manager.sendPacket(new PacketWrapper(packet));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // The row's type picks the detail screen: "KNOWLEDGE" opens KnowInfoActivity and "EXAM"
        // opens ExamInfoActivity. The Notice goes along as the "GeneralInit" extra.
        Notice clickItem = adapter.getEntry(arg2);

        String type = clickItem.type;

        Intent intent = new Intent();
        if ("KNOWLEDGE".equals(type)) {
            intent.setClass(this, KnowInfoActivity.class);
        } else if ("EXAM".equals(type)) {
            intent.setClass(this, ExamInfoActivity.class);
        }
        intent.putExtra("GeneralInit", clickItem);
        startActivity(intent);
    }
}
