/*
 * Shows chat records that match a search. The text under "seatext" and the SessionInfo under
 * "hisgp" from the starting intent go to AppContext.chatDatabase.searchContactsByBody for the
 * current user, and the results fill a MessageSearchAdapter list. Tapping a result opens
 * Gp_sessionHisAct with that SessionInfo under "BeanInfo", and the back icon closes the screen.
 */
package cn.velnonia.workgroup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bank.app.AppContext;
import bank.data.model.GroupMember;
import bank.data.model.SessionInfo;
import bank.custom.adapter.MessageSearchAdapter;
import bank.userdb.ChatManager;
import bank.userdb.SqliteUserStore;

import java.util.ArrayList;
import java.util.List;

public class Gp_hisrecordlist extends BaseActivity implements OnClickListener,
		OnItemClickListener {

	private ImageView backButton;
	private TextView titleText;
	private GroupMember currentUser;
	private ChatManager recordStore;
	private SqliteUserStore userStore;
	private List<SessionInfo> records;
	private ListView recordList;
	private MessageSearchAdapter recordAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.gp_hisrecord_layout);
		recordStore = ChatManager.getInstance();
		userStore = SqliteUserStore.getInstance(BaseActivity.appContext);
		currentUser = AppContext.CurrentUser;
		backButton = (ImageView) findViewById(R.id.backIcon);
		titleText = (TextView) findViewById(R.id.titleName);
		titleText.setText("聊天记录");
		backButton.setOnClickListener(this);

		// 初始化数据
		Intent intent = getIntent();
		SessionInfo inser = (SessionInfo) intent.getSerializableExtra("hisgp");
		recordList = (ListView) findViewById(R.id.gp_histrcord_list);
		records = new ArrayList<SessionInfo>();
		String seatext = intent.getStringExtra("seatext");
		// The search runs once, inside onCreate, and the list is not refreshed afterwards.
		records = AppContext.chatDatabase.searchContactsByBody(seatext, currentUser.getId(), inser);
		recordAdapter = new MessageSearchAdapter(this, records);
		recordList.setAdapter(recordAdapter);
		recordList.setOnItemClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backIcon:
			this.finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long arg3) {
		// The list has no header row, so the tapped position maps straight to a record through the
		// adapter.
		final SessionInfo msgs = recordAdapter.getItemAt(position);
		Intent intent = new Intent(Gp_hisrecordlist.this,
				Gp_sessionHisAct.class);
		intent.putExtra("BeanInfo", msgs);
		startActivity(intent);
	}

	/**
	 * This screen takes no action on handler messages.
	 */
	@Override
	public final void handleMessage2(Message paramMessage) {

	}

}
