/*
 * Lets the user search for groups by keyword and opens the screens for adding friends or joining
 * groups. A keyword of two or more characters, entered through the search/cancel label, the
 * search-groups row or the keyboard's Done key, starts SearchGroupTask. The task signs, encrypts
 * and POSTs the query, then decrypts the reply. onPostExecute parses the reply into the shared
 * groups list and posts message 4, which handleMessage2 uses to sort by name and show the list or
 * the empty view. The groups list is the same instance held by GroupListAdapter, so it is refilled
 * in place and never replaced.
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
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import bank.app.AppContext;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.custom.adapter.GroupListAdapter;
import bank.tools.ImageOptions;
import bank.tools.Md5;
import bank.tools.SessionEncoder;

import cn.dreamtobe.kpswitch.util.KeyboardUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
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

public class AddContactsActivity extends BaseActivity implements OnClickListener {
	private LinearLayout searchLayout;
	EditText searchEdit;
	TextView cancelView;
	Button addButton;
	ListView resultList;
	GroupListAdapter resultAdapter;
	/**
	 * Written on the UI thread before each search starts and read by requestGroups on the
	 * background thread.
	 */
	String keyword;
	private Md5 signHelper;
	private SessionEncoder cryptoHelper;
	/**
	 * Created in onCreate before the adapter and passed to it, so clear/addAll here is what the
	 * adapter displays.
	 */
	private List<GroupInfo> groups;
	private GroupMember currentUser;
	LinearLayout emptyLayout;

	/**
	 * Only message 4, posted after a successful parse, is handled. Any other what value is
	 * ignored.
	 */
	@Override
	public final void handleMessage2(Message msg) {
		switch (msg.what) {
		case 4:
			try {
				// Sorting is skipped for fewer than two groups. For example, names ["b","a"]
				// become ["a","b"].
				if (groups.size() > 1) {
					Collections.sort(groups, new Comparator<Object>() {

						@Override
						public int compare(Object lhs, Object rhs) {
							GroupInfo first = (GroupInfo) lhs;
							GroupInfo second = (GroupInfo) rhs;

							return first.getGroupName().compareTo(
									second.getGroupName());
						}

					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The empty view is hidden first and shown again only when the refreshed list has no
			// groups.
			emptyLayout.setVisibility(View.GONE);
			resultAdapter.notifyDataSetChanged();
			resultList.setVisibility(View.VISIBLE);
			if (groups.size() == 0) {
				Toast.makeText(AddContactsActivity.this, "无结果",
						Toast.LENGTH_SHORT).show();
				emptyLayout.setVisibility(View.VISIBLE);
				resultList.setVisibility(View.GONE);

			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backIcon) {
			finish();
		} else if (v.getId() == R.id.gp_ftofcreate) {
			Intent intent = new Intent(this, Gp_FaceToFace_CreGro.class);
			startActivity(intent);

		} else if (v.getId() == R.id.gp_addbykey) {
			Intent intent = new Intent(this, Gp_QryGpByKey.class);
			startActivity(intent);

		} else if (v.getId() == R.id.gp_contactsingroup) {
			Intent intent = new Intent(this, Gp_friendsIngroupsActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.et_search) {
			resultList.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.GONE);
			searchLayout.setVisibility(View.VISIBLE);
			addButton.setVisibility(View.VISIBLE);
			KeyboardUtil.showKeyboard(searchEdit);
		} else if (v.getId() == R.id.gp_tv_cancel) {
			// The text watcher in onCreate sets this label to search when the field has text and
			// to cancel when it is empty. The same view therefore runs the search or closes the
			// panel and clears the field.
			if (cancelView.getText().equals("搜索")) {
				keyword = searchEdit.getText().toString();
				// One character or fewer is rejected: "a" shows a toast, while "ab" starts the
				// task. The same check guards the other two search entry points.
				if (keyword.length() <= 1) {
					Toast.makeText(AddContactsActivity.this, "至少输入两个关键字",
							Toast.LENGTH_SHORT).show();
				} else {
					new SearchGroupTask().execute();
				}
			} else {
				KeyboardUtil.hideKeyboard(searchEdit);
				searchLayout.setVisibility(View.GONE);
				searchEdit.setText("");
			}
		} else if (v.getId() == R.id.bt_add) {
			KeyboardUtil.hideKeyboard(searchEdit);
			searchLayout.setVisibility(View.GONE);
		} else if (v.getId() == R.id.gp_searchgroups) {
			keyword = searchEdit.getText().toString();
			if (keyword.length() <= 1) {
				Toast.makeText(AddContactsActivity.this, "至少输入两个关键字",
						Toast.LENGTH_SHORT).show();
			} else {
				new SearchGroupTask().execute();
			}
		} else if (v.getId() == R.id.rl_searchfriend1) {
			Intent intent = new Intent(this, SearchFriendByPhoneActivity.class);
			// Digits-only text is sent to the friend search as "num" and anything else as "name".
			// For example, "13800" becomes num and "Li" becomes name.
			if (searchEdit.getText().toString().matches("[0-9]*")) {
				intent.putExtra("num", searchEdit.getText().toString());
			} else {
				intent.putExtra("name", searchEdit.getText().toString());
			}
			intent.putExtra("title", "查找好友");
			startActivity(intent);
		}else if (v.getId() == R.id.rl_searchfriend) {
			Intent intent = new Intent(this, SearchFriendByPhoneActivity.class);
			intent.putExtra("title", "查找好友");
			startActivity(intent);
		} 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_activity_add_contacts);
		findViewById(R.id.rl_searchfriend).setOnClickListener(this); 
		findViewById(R.id.rl_searchfriend1).setOnClickListener(this);
		findViewById(R.id.gp_searchgroups).setOnClickListener(this);
		signHelper = new Md5();
		cryptoHelper = new SessionEncoder();
		groups = new ArrayList<GroupInfo>();
		currentUser = AppContext.CurrentUser;
		findViewById(R.id.split_line).setVisibility(View.GONE);
		findViewById(R.id.backIcon).setOnClickListener(this);

		TextView name = (TextView) findViewById(R.id.titleName);

		name.setText("添加朋友");
		findViewById(R.id.gp_ftofcreate).setOnClickListener(this);
		findViewById(R.id.gp_addbykey).setOnClickListener(this);
		findViewById(R.id.gp_contactsingroup).setOnClickListener(this);
		findViewById(R.id.et_search).setOnClickListener(this);
		searchLayout = (LinearLayout) findViewById(R.id.gp_name_search_group);
		emptyLayout = (LinearLayout) findViewById(R.id.ll_item);
		searchEdit = (EditText) findViewById(R.id.gp_name_search);
		// The watcher uses cancelView, which is looked up a few lines below. This works because
		// the callback only fires on later typing.
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2,
					int arg3) {
				if (cs.length() <= 0) {
					cancelView.setText("取消");
				} else {
					cancelView.setText("搜索");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});
		searchEdit.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView tv, int key, KeyEvent arg2) {
				// Only the Done action starts a search. Returning true consumes every editor
				// action, including ones that are ignored.
				if (key == EditorInfo.IME_ACTION_DONE) {
					keyword = tv.getText().toString();
					if (keyword.length() <= 1) {
						Toast.makeText(AddContactsActivity.this, "至少输入两个关键字",
								Toast.LENGTH_SHORT).show();
					} else {
						new SearchGroupTask().execute();
					}
				}
				return true;
			}
		});

		// cancel
		cancelView = (TextView) findViewById(R.id.gp_tv_cancel);
		cancelView.setOnClickListener(this);
		addButton = (Button) findViewById(R.id.bt_add);
		addButton.setOnClickListener(this);
		resultList = (ListView) findViewById(R.id.gp_search_list);
		resultAdapter = new GroupListAdapter(this, this, groups);
		resultList.setAdapter(resultAdapter);
		resultList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int index,
					long id) {
				// guards against opening the detail screen twice
				if (!AppContext.groupPageOpen) {
					AppContext.groupPageOpen = true;
					GroupInfo group = (GroupInfo) resultAdapter.getItem(index);
					Intent intent = new Intent(AddContactsActivity.this,
							Gp_GroupInfometionsActivity.class);
					intent.putExtra("group", group);
					intent.putExtra("GP_HEADID", group.getHeadUrl());
					startActivity(intent);

				}
			}
		});
	}

	/**
	 * doInBackground returns the decrypted reply string, which onPostExecute receives on the UI
	 * thread.
	 */
	final class SearchGroupTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			return requestGroups();
		}

		private String requestGroups() {
			String requestTime = String.valueOf(ImageOptions.getTime());
			// The MD5 digest covers the three fields plus a "|" suffix. The sent body repeats the
			// same fields without the suffix and appends the digest. For example,
			// keyword=ab&request_time=T&request_userid=U|… is hashed, then
			// keyword=ab&request_time=T&request_userid=U&sign=<hex> is sent.
			String body = "keyword=" + keyword + "&request_time="
					+ requestTime + "&request_userid="
					+ currentUser.getUserId() + "|YOUR_SIGN_SALT";
			String digest = signHelper.md5Hex(body);
			body = "keyword=" + keyword + "&request_time="
					+ requestTime + "&request_userid="
					+ currentUser.getUserId() + "&sign=" + digest;
			String encrypted = "";
			// If UTF-8 encoding fails, encrypted stays empty and the body sent is just the "and"
			// prefix.
			try {
				encrypted = cryptoHelper.encrypt(body.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			body = "and" + encrypted;
			String response = "";
			HttpURLConnection conn = null;
			try {
				String path = "http://" + AppContext.serverHost("203.0.113.10") + ":8080/searchGroup";
				URL url = new URL(path);
				conn = (HttpURLConnection) url
						.openConnection();
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setRequestMethod("POST");
				conn.setUseCaches(false);
				conn.setInstanceFollowRedirects(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				conn.connect();
				DataOutputStream dos = new DataOutputStream(
						conn.getOutputStream());
				// writeBytes keeps only the low byte of each char, so every character of the body
				// goes out as one byte.
				dos.writeBytes(body);
				dos.flush();
				dos.close();
				// 以下是获取回应的内容
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				InputStream is = conn.getInputStream();
				int ch;
				// Reads the reply one byte at a time into the buffer until end of stream.
				while ((ch = is.read()) != -1) {
					bos.write(ch);
				}
				is.close();
				// Decodes with the platform default charset before decrypting.
				response = new String(bos.toByteArray());
				response = cryptoHelper.decrypt(response);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			return response;
		}

		@Override
		protected void onPostExecute(Object result) {
			String json = (String) result;
			super.onPostExecute(json);
			// A null or empty reply does nothing: no toast and no change to the views.
			if (json != null && !"".equals(json)) {
				try {
					JSONObject obj = new JSONObject(json);
					String res = obj.getString("result").toString();
					if (res.equals("success")) {
						JSONArray array = obj.getJSONArray("group_list");
						// Parsing goes into a separate list first, so a JSONException partway
						// through leaves the previous results untouched.
						List<GroupInfo> parsed = new ArrayList<GroupInfo>();
						for (int i = 0; i < array.length(); i++) {
							JSONObject o = (JSONObject) array.get(i);
							GroupInfo group = new GroupInfo();
							group.setGroupId(o.getString("group_id"));
							group.setGroupName(o.getString("group_name"));
							group.setHeadUrl(o.getString("group_image"));
							group.description = o.getString("group_note");
							group.groupType = o.getString("group_type");
							parsed.add(group);
						}
						// Refilled in place rather than reassigned, so the adapter and
						// handleMessage2 keep seeing the same list.
						groups.clear();
						groups.addAll(parsed);
						Message msg = Message.obtain();
						msg.what = 4;
						enqueueMessage(msg);
					} else {
						// Any result other than "success" hides the list and shows the empty view
						// without changing groups.
						resultList.setVisibility(View.GONE);
						Toast.makeText(AddContactsActivity.this, "无结果",
								Toast.LENGTH_SHORT).show();
						emptyLayout.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse error only shows a toast and leaves the current visibility as it is.
					Toast.makeText(AddContactsActivity.this, "无结果",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

}
