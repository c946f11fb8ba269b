/*
 * Lists a group's admins taken from SharedData.contacts, with role "2" entries first and role "1"
 * entries after, in a ContactCheckAdapter list; the back icon finishes the screen.
 */
package cn.velnonia.workgroup;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bank.app.AppContext;
import bank.userdb.SqliteUserStore;
import bank.data.model.GroupMember;
import bank.custom.adapter.ContactCheckAdapter;
import bank.tools.SharedData;

import gp_BounceView.BounceScrollView;

import java.util.ArrayList;

public class Gp_AdminUser extends BaseActivity {
	private TextView titleView;//标题
	private SqliteUserStore userManager;
	
	private ImageView backButton;//返回
	
	private BounceScrollView scrollView;
	
	private GroupMember currentUser;//当前用户
	
	/**
	 * No messages are handled on this screen.
	 */
	@Override
	public void handleMessage2(Message message) {
		
	}
	private ListView adminListView;
	private ContactCheckAdapter adminAdapter;
	@SuppressLint("WrongViewCast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_adminuserlist);
		
		userManager = SqliteUserStore.getInstance(appContext);
		currentUser = AppContext.CurrentUser;
		titleView = (TextView)findViewById(R.id.titleName);
		titleView.setText("管理员");
		backButton = (ImageView)findViewById(R.id.backIcon);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		scrollView = (BounceScrollView)findViewById(R.id.id_scrollView);
		
		adminListView = (ListView) findViewById(R.id.admin_user_list);
		
		
		//管理员名单
		
		ArrayList<GroupMember> admins = new ArrayList<GroupMember>();
		
		// Two passes keep contacts order within each role while putting role "2" before role "1":
		// contacts [A:1, B:2, C:1] give [B, A, C].
		for (int i = 0; i < SharedData.contacts.size(); i++) {
			if ("2".equals(SharedData.contacts.get(i).role)) {
				admins.add(SharedData.contacts.get(i));
				
			}
		}
		
		for (int i = 0; i < SharedData.contacts.size(); i++) {
			if ("1".equals(SharedData.contacts.get(i).role)) {
				admins.add(SharedData.contacts.get(i));
				
			}
		}
		
		adminAdapter = new ContactCheckAdapter(getLayoutInflater(), admins, getResources());
		adminListView.setAdapter(adminAdapter);
	}
}
