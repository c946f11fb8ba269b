/*
 * Shows one contact's card and, depending on friendship and intent flags, offers messaging,
 * adding, re-inviting or deleting. onCreate takes the contact from the "info" extra and binds the
 * views. onResume calls refreshView, which checks the local database for friendship and rebuilds
 * the texts, the button labels and the more-menu. The send button branches into a group re-invite
 * task, opening a chat with a message sync, or the AdviseActivity request. The menu deletes a
 * friend through DeleteFriendTask behind a progress dialog. handleMessage2 closes that dialog on
 * 310 or 311, and 310 sets friendChanged, which finish publishes to AppContext.
 */
package cn.velnonia.workgroup;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bank.app.AppContext;
import bank.custom.adapter.TitleItem;
import bank.custom.adapter.TitlePopupWindow;
import bank.custom.ui.TimeoutProgressDialog;
import bank.data.model.GroupMember;
import bank.data.model.SessionInfo;
import bank.net.ChatConnection;
import bank.im.core.DeleteFriendTask;
import bank.net.MessageSyncTask;
import bank.net.SessionSyncTask;
import bank.database.SessionDatabase;
import bank.userdb.SqliteUserStore;
import bank.service.NetService;
import bank.tools.ImageOptions;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 个人名片
 */
public class RtxPersonCardsActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView leftView;
	private TextView titleView;
	private ImageView moreButton;
	private ImageView backButton;
	private ImageView headImage;
	private TextView moodView;
	private TextView mobileView;

	private Button sendMsgButton;

	private GroupMember contactInfo;// 查看联系人详情
	private GroupMember selfContact;// 登录用户

	private SqliteUserStore database;
	private String userId;
	private boolean isFriend;// 标记当前联系人是否是用户的好友

	private LinearLayout workAddressLayout;
	private TitlePopupWindow moreMenu;
	private TimeoutProgressDialog progressDialog;

	private boolean friendChanged = false; // 是否更新了好友关系
	private boolean fromChat = false;

	private String workgroupPath = "workgroup" + File.separator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_person_cards);

		// When a userId extra is given and the contact exists in the local database, it is reloaded
		// from there, replacing the "info" extra.
		database = SqliteUserStore.getInstance(this);// 数据库
		selfContact = AppContext.CurrentUser;// 获取当前登录者信息
		contactInfo = (GroupMember) getIntent().getSerializableExtra("info");// 获取当前联系人信息
		userId = getIntent().getStringExtra("userId");// 获取当前联系人id
		if (userId != null) {
			GroupMember detail = database.getUserDetail(selfContact.getId(), userId);
			if (detail != null) {
				contactInfo = detail;
			}
		}
		// Read once here; refreshView uses it last to override the visibility of the send button.
		fromChat = getIntent().getBooleanExtra("isFromChat", false);

		progressDialog = new TimeoutProgressDialog(this);
		findView();
	}

	// 初始化控件
	private void findView() {
		leftView = (TextView) findViewById(R.id.leftTv);
		leftView.setVisibility(View.GONE);
		titleView = (TextView) findViewById(R.id.titleName);
		moreButton = (ImageView) findViewById(R.id.rightTv);
		moreButton.setOnClickListener(this);
		backButton = (ImageView) findViewById(R.id.backIcon);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		headImage = (ImageView) findViewById(R.id.head);
		moodView = (TextView) findViewById(R.id.mood);
		mobileView = (TextView) findViewById(R.id.mobile);

		sendMsgButton = (Button) findViewById(R.id.sendMsgBtn);
		sendMsgButton.setOnClickListener(this);

		workAddressLayout = (LinearLayout) findViewById(R.id.gp_linWorkAddress);
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so friendship and contact details are re-read each time the screen
		// returns.
		refreshView();
		super.onResume();
	}

	private void refreshView() {
		// 获取是否是用户好友
		// 如果为好友则查询数据库
		if (contactInfo.getId() != null
				&& database.getUserDetail(selfContact.getId(),
						contactInfo.getId()) != null) {
			// A contact counts as a friend exactly when the database has a detail row for it under
			// the logged-in user's id.
			isFriend = true;
			// 不是通过分组进入时，从数据库读取最新信息
			if (!getIntent().getBooleanExtra("isFromGroup", false)) {
				// When opened from a group, the passed-in member data is kept instead of the
				// database copy.
				contactInfo = database.getUserDetail(selfContact.getId(),
						contactInfo.getId());
			}
		} else {
			isFriend = false;
		}

		titleView.setText(contactInfo.getName());

		// 加载图片
		ImageLoader.getInstance().displayImage(contactInfo.getHeadUrl(), headImage, ImageOptions.avatarOptions);

		// Only an empty mood string is shown as "-".
		if ("".equals(contactInfo.getMood())) {
			moodView.setText("-");
		} else {
			moodView.setText(contactInfo.getMood());
		}

		// A new menu is built on every refresh, so the delete item is not added twice when
		// refreshView runs again.
		moreMenu = new TitlePopupWindow(this);
		// 以下为处理是否好友功能添加
		if (getIntent().getBooleanExtra("inviteagain", false)) {
			// 如果是群聊加人
			if (isFriend) {
				if (null != contactInfo.mobilePhone
						&& !contactInfo.mobilePhone.equals("null")) {
					mobileView.setText(contactInfo.mobilePhone);
				}
			} else {
				mobileView.setText("仅好友可见");
			}
			// A re-invite overrides both friend layouts: the button label changes and the menu is
			// hidden.
			sendMsgButton.setText("再次邀请");
			moreButton.setVisibility(View.GONE);

		} else if (isFriend) {// 好友
			if (null != contactInfo.mobilePhone
					&& !contactInfo.mobilePhone.equals("null")) {
				mobileView.setText(contactInfo.mobilePhone);
			}
			sendMsgButton.setText("发消息");
			moreButton.setVisibility(View.VISIBLE);
			TitlePopupWindow menu = moreMenu;
			TitleItem deleteItem = new TitleItem("删除好友");
			menu.titles.add(deleteItem);
			menu.itemsChanged = true;
		} else {// 非好友
			mobileView.setText("仅好友可见");
			sendMsgButton.setText("加好友");
			moreButton.setVisibility(View.GONE);
		}
		// 删除好友按钮设置
		moreMenu.listener = new TitlePopupWindow.TitleSelectListener() {
			@Override
			public final void onTitleSelected() {
				if (isFriend) {// 好友
					moreMenu.dismiss();
					// 删除好友操作
					new DeleteFriendTask(contactInfo.getId())
							.execute(new String[0]);
					// The dialog stays open until handleMessage2 receives 310 or 311.
					progressDialog.setMessage("正在删除");
					progressDialog.show();
				} else {// 非好友
					moreMenu.dismiss();
					Intent lintent = new Intent(RtxPersonCardsActivity.this,
							AdviseActivity.class);
					lintent.putExtra("GUID", contactInfo.getId());
					lintent.putExtra("AdviseType", "user");
					startActivityForResult(lintent, 8);
				}
			}
		};
		// 查看自己的时候
		if (contactInfo.getId()
				.equals(selfContact.getId())) {
			findViewById(R.id.sendMsgBtn).setVisibility(View.GONE);
			findViewById(R.id.rightTv).setVisibility(View.GONE);
		}
		// This runs last, so it overrides the visibility set above, including the own-card case.
		if (fromChat) {
			if (isFriend) {
				sendMsgButton.setVisibility(View.GONE);
			} else {
				sendMsgButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Has no onPostExecute, so the result of sendMemberList is discarded.
	 */
	public final class InviteTask extends AsyncTask {
		private List<GroupMember> contacts;
		private String groupId;

		public InviteTask(String groupId, List<GroupMember> contacts) {
			this.contacts = contacts;
			this.groupId = groupId;
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			return NetService.connectionManager.sendMemberList(groupId, contacts);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// 发信息按钮
		case R.id.sendMsgBtn:
			if (getIntent().getBooleanExtra("inviteagain", false)) {
				List<GroupMember> invitecontacts = new ArrayList<GroupMember>();
				invitecontacts.add(contactInfo);
				new InviteTask(getIntent()
						.getStringExtra("invitegroup"), invitecontacts)
						.execute(new String[0]);
				// The toast appears as soon as the task starts, not after the send completes.
				showShortToast("邀请已发送");
			} else if (isFriend) {// 好友
				SessionInfo bean = contactInfo;
				// The session key is built from type byte 8, the user's id and the contact's id.
				// It is then stored in preferences under "sessionName".
				String sessionName = ChatConnection.buildSessionKey(
						(byte) 8, selfContact.getId(), bean.getId());
				bean.setSessionName(sessionName);
				bean.unreadCount = 0;
				bean.atCount = 0;

				AppContext.preferences.putString(
						"sessionName", bean.getSessionName());

				try {
					Intent chat = new Intent(this, RtxChatActivity.class);

					int lastLocalChatId = SessionDatabase.getInstance(this).getLastSeq(selfContact.getId(),
							bean.getSessionName());

					int lastServerChatId = AppContext.chatDatabase.getLastNearSeq(selfContact.getId(), bean.getSessionName());

					String params[] = { bean.getSessionName(), String.valueOf(lastServerChatId) };
					// When the local and stored last sequence numbers match and are nonzero, only
					// newer messages are synced. For example, 120 on both sides runs
					// MessageSyncTask with "120"; a local 0 opens the chat and then runs
					// SessionSyncTask.
					if (lastLocalChatId == lastServerChatId && lastLocalChatId != 0) {//如果本地有记录就拉取id之后的消息记录
						new MessageSyncTask().execute(params);

						chat.putExtra("Bean", bean);
						chat.putExtra("needzhuan", "no");
						startActivityForResult(chat, 5);
					} else {
						chat.putExtra("Bean", bean);
						startActivityForResult(chat, 5);
						new SessionSyncTask().execute(params);
					}

				} catch (Exception e) {
					// On any exception, falls back to the max sequence for type 9 and a message
					// sync, and still opens the chat.
					Intent chat = new Intent(this, RtxChatActivity.class);
					int lastLocalChatId = AppContext.chatDatabase.getMaxSeq(selfContact.getId(), bean.getId(), 9);
					String params[] = { bean.getSessionName(), String.valueOf(lastLocalChatId) };
					new MessageSyncTask().execute(params);

					chat.putExtra("Bean", bean);
					chat.putExtra("needzhuan", "no");
					startActivityForResult(chat, 5);
				}
				// The card closes after the chat is launched.
				finish();

			} else {// 非好友
				Intent intent1 = new Intent(RtxPersonCardsActivity.this,
						AdviseActivity.class);
				intent1.putExtra("GUID", contactInfo.getId());
				intent1.putExtra("AdviseType", "user");
				startActivityForResult(intent1, 8);
			}
			break;
		// 返回按钮
		case R.id.backIcon:
			finish();
			break;
		case R.id.rightTv:
			moreMenu.show(v);
			break;
		default:
			break;
		}
	}

	@Override
	public void finish() {
		// Set before super.finish so other screens can see whether the friend list changed.
		AppContext.getInstance().friendsChanged = friendChanged;
		super.finish();
	}

	@Override
	public final void handleMessage2(Message msg) {
		switch (msg.what) {
		case 310:
			friendChanged = true;
			progressDialog.dismiss();
			// refreshView re-reads the database so the card reflects the changed relation.
			refreshView();
			break;
		case 311:
			progressDialog.dismiss();
			showShortToast("删除好友失败");
			break;
		default:
			break;
		}
	}
}
