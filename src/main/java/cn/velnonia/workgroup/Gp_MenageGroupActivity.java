/*
 * Group management menu. It shows a count built from the group's members and opens
 * Gp_SetMenagerActivity or Gp_RemoveOwnerActivity, passing along the "GroupInfo" extra. The count
 * is reloaded from ChatManager in onCreate and again in onResume, so it reflects changes made in
 * either opened screen. A result code of 1 coming back to this activity closes it.
 */
package cn.velnonia.workgroup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bank.app.AppContext;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.userdb.ChatManager;

import java.util.List;

public class Gp_MenageGroupActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView titleView;
	private ImageView backIcon;
	private RelativeLayout setManagerLayout;
	private RelativeLayout removeOwnerLayout;
	private ChatManager manager;
	private GroupInfo group;
	private List<GroupMember> members;
	private GroupMember currentUser;
	private TextView countView;

	/**
	 * The first count is role "1" members regardless of join status. The second is role "0" or "1"
	 * members whose status is "1". For example, 2 admins among 10 joined members shows "2/10".
	 */
	private void updateMemberCount() {
		// Fetches the members again on every call instead of keeping the earlier list.
		members = manager.queryGroupMembers(
				group.getGroupId(),
				currentUser.getUserId());
		int managerCount = 0;
		int ownerCount = 0;
		for (GroupMember item : members) {
			if ("1".equals(item.role)) {
				managerCount++;
			}
			// Members with role "2" are counted in neither number.
			if ("0".equals(item.role)||"1".equals(item.role)) {
				if("1".equals(item.status)){
					ownerCount++;

				}
			}
		}
		countView.setText(managerCount + "/" + ownerCount);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Switches on resultCode, not requestCode. Only the remove screen is started for a result,
		// so a 1 from it closes this screen as well.
		switch (resultCode) {
		case 1:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void handleMessage2(Message msg1) {
		switch (msg1.what) {

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.backIcon:
			finish();
			break;
		case R.id.gp_setmenager:
			intent = new Intent(Gp_MenageGroupActivity.this,
					Gp_SetMenagerActivity.class);
			intent.putExtra("GroupInfo", group);
			startActivity(intent);
			break;
		case R.id.gp_removeowner:
			intent = new Intent(Gp_MenageGroupActivity.this,
					Gp_RemoveOwnerActivity.class);
			intent.putExtra("GroupInfo", group);
			// Started with request code 0 so that its result reaches onActivityResult.
			startActivityForResult(intent, 0);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_menage_group);
		backIcon = (ImageView) findViewById(R.id.backIcon);
		titleView = (TextView) findViewById(R.id.titleName);
		titleView.setText("群管理");
		setManagerLayout = (RelativeLayout) findViewById(R.id.gp_setmenager);
		removeOwnerLayout = (RelativeLayout) findViewById(R.id.gp_removeowner);

		countView = (TextView) findViewById(R.id.gp_menagercount);
		manager = ChatManager.getInstance();
		backIcon.setOnClickListener(this);
		setManagerLayout.setOnClickListener(this);
		removeOwnerLayout.setOnClickListener(this);
		group = (GroupInfo) getIntent().getSerializableExtra("GroupInfo");
		currentUser = AppContext.CurrentUser;
		// Relies on the "GroupInfo" extra and AppContext.CurrentUser being set, since
		// updateMemberCount reads both.
		updateMemberCount();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate on first launch too, so the count is queried twice then.
		updateMemberCount();
	}

}
