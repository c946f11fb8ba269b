/*
 * Lists the chat files for one conversation of the current user. It asks ChatDatabase for the URLs
 * of the group session or the friend session given in the extras, then shows them in a grid, or a
 * "no file" text when the list is empty.
 */
package cn.velnonia.workgroup;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import bank.app.AppContext;
import bank.custom.adapter.ChatFileGridAdapter;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.tools.ChatDatabase;

import java.util.ArrayList;

public class ChatFileActivity extends BaseActivity implements OnClickListener
{
	private TextView titleName = null;
	private TextView rightTv = null;
	private ChatDatabase fileManager = null;
	private ImageView backIcon = null;
	private GridView fileGrid = null;
	private ChatFileGridAdapter fileAdapter = null;

	private ArrayList<String> fileUrls;

	private GroupInfo groupInfo = null;
	private GroupMember friendInfo = null;

	private GroupMember currentUser;

	@Override
	public final void handleMessage2(Message msg)
	{
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.backIcon)
		{
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_activity_chat_file);

		// Read from the static AppContext.CurrentUser, whose user id keys the database lookup.
		currentUser = AppContext.CurrentUser;

		backIcon = (ImageView) findViewById(R.id.backIcon);
		titleName = (TextView) findViewById(R.id.titleName);
		rightTv = (TextView) findViewById(R.id.rightTv);

		fileGrid = (GridView) findViewById(R.id.myGridView);

		titleName.setText("聊天文件");
		rightTv.setVisibility(View.GONE);
		backIcon.setOnClickListener(this);

		fileManager = ChatDatabase.getInstance(appContext);
		groupInfo = (GroupInfo) getIntent().getSerializableExtra("GroupInfo");
		friendInfo = (GroupMember) getIntent().getSerializableExtra("friendInfo");

		// Both lookups use the session name from the extra object together with the current user's
		// id.
		if (groupInfo != null)
		{
			// 加载群聊天文件
			this.fileUrls = fileManager.loadSpecialMessages(
					currentUser.getUserId(), groupInfo.getSessionName());
		}

		// If both extras are given, the friend's list replaces the group's.
		if (friendInfo != null)
		{
			// 加载好友聊天文件
			this.fileUrls = fileManager.loadSpecialMessages(
					currentUser.getUserId(), friendInfo.getSessionName());
		}

		fileAdapter = new ChatFileGridAdapter(this, fileUrls);

		fileGrid.setAdapter(fileAdapter);

		// At least one of the "GroupInfo" and "friendInfo" extras must be present so that fileUrls
		// is set before its size is read here.
		if (fileUrls.size() == 0)
		{
			fileGrid.setVisibility(View.GONE);
			findViewById(R.id.tv_nofile).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.tv_nofile).setVisibility(View.GONE);
			fileGrid.setVisibility(View.VISIBLE);
		}
	}
}
