/*
 * Lets the user search groups by name and open a chosen result. Each edit to the input resets the
 * hint and switches the right-hand button between a cancel label and a search label. Pressing it
 * in search mode with at least two characters starts GroupSearchTask, which signs the parameters
 * with Md5, encodes them with SessionEncoder, POSTs them and decrypts the reply. onPostExecute
 * parses the JSON into GroupInfo objects and refills the groups list shared with the adapter, then
 * enqueues message 4. handleMessage2 handles that message by sorting and showing the list.
 */
package cn.velnonia.workgroup;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.app.AppContext;
import bank.custom.adapter.GroupListAdapter;
import bank.tools.Md5;
import bank.tools.ImageOptions;
import bank.tools.SessionEncoder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索群
 */
public class SearchGroupNameActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
    
    /**
     * Acts only on code 4, which onPostExecute enqueues after groups has been refilled; every
     * other code is ignored.
     */
    @Override
    public final void handleMessage2(Message message) {
        switch (message.what) {
            // 搜索结果已加载
            case 4:
                noResultView.setVisibility(View.GONE);
                try {
                    if(groups.size()>1){
                        // Sorts ascending with String.compareTo, so ordering follows UTF-16 code
                        // units, e.g. "Abc" sorts before "abc". If the sort throws, for instance
                        // on a null name, the error is logged and the list is shown unsorted.
                        Collections.sort(groups,new Comparator<GroupInfo>() {
                            @Override
                            public int compare(GroupInfo lhs, GroupInfo rhs) {
                                return lhs.getGroupName().compareTo(rhs.getGroupName());
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The adapter was built on this same list instance, so notifying it is enough to
                // redraw the sorted contents.
                resultAdapter.notifyDataSetChanged();
                resultList.setVisibility(View.VISIBLE);
                // An empty result hides the list again and swaps the hint for the "no result"
                // text.
                if(groups.size() == 0) {
                	noResultView.setText("无结果");
                    noResultView.setVisibility(View.VISIBLE);
                    resultList.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }
    
    private TextView cancelButton, noResultView, titleView;
    private ImageView backIcon;
    private ListView resultList;
    
    /**
     * Created once in onCreate and handed to the adapter; afterwards it is only cleared and
     * refilled, never reassigned, so the adapter keeps seeing it.
     */
    private List<GroupInfo> groups; 
    private Md5 signer;
    private SessionEncoder cipher;
    
    /**
     * Copied from AppContext.CurrentUser in onCreate; the background task reads it for
     * request_userid.
     */
    private static GroupMember currentUser;
    
    EditText searchInput;
    
    /**
     * Captured from the input when search is pressed and read later on the task's background
     * thread.
     */
    String keyword;
    
    GroupListAdapter resultAdapter;
	
    @SuppressWarnings("unchecked")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gp_search_group_by_name);
        signer = new Md5();
        cipher = new SessionEncoder();
        
        cancelButton = (TextView)findViewById(R.id.gp_tv_cancel);
        backIcon = (ImageView) findViewById(R.id.backIcon);
        noResultView = (TextView)findViewById(R.id.noResult);
        titleView = (TextView) findViewById(R.id.titleName);
        titleView.setText("查找群");
        searchInput = (EditText)findViewById(R.id.gp_name_search);
        resultList = (ListView) findViewById(R.id.gp_search_list);
         
        //添加监听
        backIcon.setOnClickListener(this);
        searchInput.addTextChangedListener(this);
        cancelButton.setOnClickListener(this);

		// AppContext.groupPageOpen is set to true before the detail screen starts; while it stays
		// true, further taps do nothing, which blocks opening the page twice.
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(!AppContext.groupPageOpen){
					AppContext.groupPageOpen = true;
	                GroupInfo group = (GroupInfo)resultAdapter.getItem(position);
	                Intent intent = new Intent(SearchGroupNameActivity.this,Gp_GroupInfometionsActivity.class);
	                intent.putExtra("group", group);
	                intent.putExtra("GP_HEADID", group.getHeadUrl());
	                SearchGroupNameActivity.this.startActivity(intent);
				}
				
			}
		});
		
        // Returning false leaves the keyboard action to its default handling.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				return false;
			}
		});
		
		// The list must exist before the adapter is created, because the adapter holds this exact
		// list.
		groups = new ArrayList<GroupInfo>();
		resultAdapter = new GroupListAdapter(this, this, groups);
        resultList.setAdapter(resultAdapter);
        
        //加载当前用户信息
        currentUser = AppContext.CurrentUser;
        noResultView.setText("根据群名称搜索");
        noResultView.setVisibility(View.VISIBLE);
    }
    
	/**
	 * The cancel button doubles as the search button: its label, set in onTextChanged, decides
	 * whether a tap searches or closes the screen.
	 */
	@Override
    public void onClick(View view) {
        switch(view.getId())  {
            case R.id.backIcon:
                finish();
                break;
            case R.id.gp_tv_cancel:
            	if(cancelButton.getText().equals("搜索")){
            		keyword = searchInput.getText().toString();
			        // The length check counts characters: "a" shows the toast and returns, while
			        // "ab" starts the search.
			        if(keyword.length() <= 1) {
			            Toast.makeText(SearchGroupNameActivity.this, "至少输入两个关键字", Toast.LENGTH_SHORT).show();
			            return;
			        }
			        new GroupSearchTask().execute();
			        return;
			    }
                // Reached when the label is not the search label, e.g. after the input was
                // cleared.
                finish();
                break;
        }
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }
    
    /**
     * Any edit hides old results until a new search runs. Empty text restores the cancel label;
     * anything else shows the search label.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        noResultView.setText("根据群名称搜索");
        noResultView.setVisibility(View.VISIBLE);
        resultList.setVisibility(View.GONE);
        if(s.toString().equals("")) {
        	cancelButton.setText("取消");
        } else {
        	cancelButton.setText("搜索");
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
    
    
	final class GroupSearchTask extends AsyncTask<Object, Object, Object> {

		protected Object doInBackground(Object... arg0) {

			return searchGroups();
		}
		
		/**
		 * The signature is the MD5 hex of the query string with a '|'-separated fixed suffix
		 * appended. The sent string repeats the same three parameters, adds &sign=, and is then
		 * encoded and prefixed. Any failure is logged, and whatever result holds at that moment is
		 * returned, which is "" if the request failed before the reply was read.
		 */
		private String searchGroups() {
			String result = "";
			String requestTime = "" + ImageOptions.getTime();
			String parameters = "keyword=" + keyword + "&request_time="
					+ requestTime + "&request_userid=" + SearchGroupNameActivity.currentUser.getUserId()
					+ "|SIGN_KEY_PLACEHOLDER";
	        // The same requestTime is reused in the second string below, so the signed and sent
	        // values match.
	        parameters = Md5.md5Hex(parameters);
	        parameters = "keyword=" + keyword + "&request_time="
	        		 + requestTime + "&request_userid=" + SearchGroupNameActivity.currentUser.getUserId() +"&sign=" + parameters;
	        String parametersDecode = "";
	        try {
				// If UTF-8 is unavailable, the encoded value stays "" and only the prefix is sent.
				parametersDecode = cipher.encode(parameters.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	        // The literal "and" goes in front of the encoded parameters to form the whole POST
	        // body.
	        parametersDecode = "and" + parametersDecode;
	        try{
				URL url=new URL("http://" + AppContext.serverHost("203.0.113.10") + ":8080/searchGroup");

				HttpURLConnection conn= (HttpURLConnection)url.openConnection();//打开链接
				DataOutputStream out = null;
				InputStream is = null;
				try {
				conn.setDoOutput(true);// 使用 URL 连接进行输出
				conn.setDoInput(true);// 使用 URL 连接进行输入
				conn.setRequestMethod("POST");// 设置URL请求方法

				String requestString = parametersDecode;

				conn.setUseCaches(false);
				conn.setInstanceFollowRedirects(true);
				conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				conn.connect();
				out = new DataOutputStream(conn.getOutputStream());
				out.writeBytes(requestString);
				out.flush();
				out.close();

				// Reads byte by byte until read() returns -1. The bytes become a String in the
				// platform default charset, which is then passed to cipher.decrypt.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				is = conn.getInputStream();
				int b = -1;
				while ((b = is.read()) != -1) {
					baos.write(b);
				}
				result = new String(baos.toByteArray());
				result = cipher.decrypt(result);
				} finally {
					if (out != null) {
						try { out.close(); } catch (IOException ignored) { }
					}
					if (is != null) {
						try { is.close(); } catch (IOException ignored) { }
					}
					conn.disconnect();
				}
			}
			catch(Exception e){
				e.printStackTrace();
				
			}

			return result;
		}
		
		/**
		 * Runs on the UI thread. A null or empty result does nothing at all: no message and no
		 * toast.
		 */
		protected void onPostExecute(Object result) {

			super.onPostExecute(result);

			if (result != null && !"".equals(result)) {

				try {

					JSONObject resultJson = new JSONObject(result.toString());
					String returnResult = resultJson.getString("result");
					if (returnResult.equals("success")) {
						// Every item must carry all five keys. A missing one makes getString throw
						// JSONException, which discards the whole batch and shows the toast,
						// leaving groups unchanged.
						JSONArray groupInfoList = resultJson.getJSONArray("group_list");
						List<GroupInfo> parsed = new ArrayList<GroupInfo>();
						for(int i=0; i<groupInfoList.length(); i++) {
			                JSONObject object = (JSONObject)groupInfoList.get(i);
			                GroupInfo group = new GroupInfo();
			                group.setGroupId(object.getString("group_id"));
			                group.setGroupName(object.getString("group_name"));
			                group.setHeadUrl(object.getString("group_image"));
			                group.description = object.getString("group_note");
			                group.groupType = object.getString("group_type");
			                parsed.add(group);
			            }
						// The shared list is replaced only after every item parsed, so a failed
						// parse never leaves it half filled.
						groups.clear();
						groups.addAll(parsed);
						// Code 4 is the one handleMessage2 acts on to sort and display.
						Message msg = Message.obtain();
						msg.what = 4;
						BaseActivity.enqueueMessage(msg);
					}
					else {
						// A non-success result shows "no result" directly without clearing groups.
						noResultView.setText("无结果");
                        resultList.setVisibility(View.GONE);
                        noResultView.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
					Toast.makeText(SearchGroupNameActivity.this, "无结果", Toast.LENGTH_SHORT).show();
				}
			}
		}

	}
}
