/*
 * Shows the question and answer of a knowledge item for the current user. onCreate reads a Notice
 * from the "GeneralInit" extra and shows the question and answer cached in InfoStore under
 * contentId plus ":Q" or ":A". If no question is cached, it starts a FetchContentTask. Each
 * successful fetch comes back as message 0. The ":Q" result switches contentKey to ":A" and
 * fetches the answer. The ":A" result starts SysReadTask if the notice is unread. Message 826
 * marks the ledger row read and lowers the unread count, and the back icon or back key then
 * returns the new "AlreadyFlag" to the caller.
 */
package cn.velnonia.workgroup;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import bank.app.AppContext;
import bank.data.model.GroupMember;
import bank.data.model.Notice;
import bank.net.Packet;
import bank.net.PacketWrapper;
import bank.net.ServerRequests;
import bank.database.InfoStore;
import bank.chat.userdb.LedgerDb;
import bank.userdb.SqliteUserStore;
import bank.core.userdb.UnreadCountStore;
import bank.service.NetService;
import bank.tools.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 知识详情界面
 * 
 * 
 */
public class KnowInfoActivity extends BaseActivity implements View.OnClickListener {
	private TextView titleView, questionView, answerView; // 标题顶部，问题，答案
	private ImageView backButton; // 返回按钮
	private InfoStore configStore; // 问题与答案的本地缓存
	private GroupMember account;
	private LedgerDb dbHelper;
	private UnreadCountStore unreadCounter;
	private SqliteUserStore messageStore;

	/**
	 * Its suffix tells handleMessage2 whether an incoming result is the question or the answer, so
	 * it must be switched before the answer request goes out.
	 */
	private String contentKey; // 问题主键
	private final int defaultValue = 0;
	private Notice generalInit; // 初始化信息
	/**
	 * Set only when message 826 marks the item read; back navigation returns a result only when it
	 * is true.
	 */
	private boolean flagChanged = false;

	@Override
	public void handleMessage2(Message msg) {
		switch (msg.what) {
		case 0:
			if (contentKey != null && !"".equals(contentKey)) {
				String result = msg.obj.toString();
				if (contentKey.contains(":Q")) { // msg的值为查询结果
					questionView.setText(result);
					// 保存结果并改变key为答案的key
					configStore.saveInfo(account.getUin(), contentKey, result);
					// Example: contentId "42" moves the key from "42:Q" to "42:A", so the next
					// message 0 lands in the answer branch.
					contentKey = generalInit.contentId + ":A";
					/**
					 * 查询答案
					 */
					String param = "content_id=" + contentKey
							+ "&content_type=" + generalInit.type;
					new FetchContentTask()
							.execute("http://" + AppContext.serverHost("203.0.113.10") + ":8081/app/GetContent",
									param);
				} else if (contentKey.contains(":A")) { // msg的值为查询结果
					answerView.setText(result);
					configStore.saveInfo(account.getUin(), contentKey, result);
					if ("0".equals(generalInit.alreadyFlag)) { // 0未读，1已读，有答案对答案已读发送通知
						new SysReadTask().execute(generalInit.type,
								generalInit.contentId);
					}
				}
			} else {
				showLongToast("参数错误");
			}
			break;
		case 826: // 标记为已读
			// TYPE and ID in the bundle select the ledger row and the unread counter to update.
			Bundle data = msg.getData();
			String type = data.getString("TYPE");
			String ledgeId = data.getString("ID");
			String selfUin = account.getUin();
			// The helper is opened, updated in a transaction and closed while LedgerDb.lock is
			// held. The finally block ends the transaction and closes the helper even when the
			// update throws.
			synchronized (LedgerDb.lock) {
				dbHelper.open();
				SQLiteDatabase db = dbHelper.db;
				db.beginTransaction();
				try {
					db.execSQL("update " + LedgerDb.TABLE_NAME
							+ " set alreadyFlag=? where selfuin=? and type=? and ledgeId=?",
							new Object[] { "1", selfUin, type, ledgeId });
					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					db.endTransaction();
					dbHelper.openHelper.close();
				}
			}
			// The stored count for this type is reduced by one; for example, 3 becomes 2.
			int notread = unreadCounter.getCount(account.getUin(), type) - 1;
			unreadCounter.setCount(account.getUin(), type, notread);
			generalInit.alreadyFlag = "1";
			flagChanged = true;
			break;
		case 827: // 显示错误信息
			showLongToast(msg.obj.toString());
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.backIcon:
			// Without a change the caller receives no result data.
			if (flagChanged) {
				Intent intent = new Intent();
				intent.putExtra("AlreadyFlag", generalInit.alreadyFlag);
				this.setResult(Activity.RESULT_OK, intent);
			}
			KnowInfoActivity.this.finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_activity_know_info);

		titleView = (TextView) findViewById(R.id.titleName);
		backButton = (ImageView) findViewById(R.id.backIcon);
		questionView = (TextView) findViewById(R.id.knowQ);
		answerView = (TextView) findViewById(R.id.knowA);

		titleView.setText(getResources().getString(R.string.gp_know_info));
		configStore = InfoStore.getInstance(appContext);
		unreadCounter = UnreadCountStore.getInstance(appContext);
		dbHelper = LedgerDb.getInstance(appContext);
		messageStore = SqliteUserStore.getInstance(appContext);
		account = AppContext.CurrentUser;

		backButton.setOnClickListener(this);

		// If the extra is absent, nothing is requested and both text views stay empty.
		generalInit = (Notice) getIntent().getSerializableExtra("GeneralInit");
		if (generalInit != null) {
			// 设置问题主键
			contentKey = generalInit.contentId + ":Q";

			// 如果本地有缓存就直接显示，没有则网络请求查询
			String question = configStore.getInfo(account.getUin(), contentKey);
			// A cached question is taken to mean the answer is cached as well, so neither is
			// requested.
			if (question != null && !"".equals(question)) {
				questionView.setText(question);
				String answer = configStore.getInfo(account.getUin(),
						generalInit.contentId + ":A");
				answerView.setText(answer);
			} else {
				/**
				 * 查询问题
				 */
				String param = "content_id=" + contentKey + "&content_type="
						+ generalInit.type;
				new FetchContentTask()
						.execute("http://" + AppContext.serverHost("203.0.113.10") + ":8081/app/GetContent",
								param);

			}
		}
	}

	/**
	 * Posts the form body params[1] to the URL params[0] off the UI thread, then parses the JSON
	 * reply on the UI thread.
	 */
	final class FetchContentTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			HttpUtils hu = new HttpUtils();
			String json = hu.postForm(params[0], params[1]);
			return json;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			JSONObject object;
			try {
				// On success, "content" is posted as message 0 to handleMessage2. On failure the
				// reason is shown. A JSONException is logged and shown as a toast.
				object = new JSONObject(result);
				String resultstr = object.getString("result");
				if (resultstr.equals("success")) {// 成功
					String content = object.optString("content");
					Message msg = Message.obtain();
					msg.what = 0;
					msg.obj = content;
					BaseActivity.enqueueMessage(msg);
				} else {
					String reason = object.optString("reason");
					showLongToast("失败原因：" + reason);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showLongToast("失败原因：" + e.getMessage());
			}
		}
	}

	/**
	 * 向服务器发送单个已读
	 * 
	 */
	final class SysReadTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			boolean isSuccess = true;
			if (NetService.connectionManager != null) {
				ServerRequests requests = NetService.connectionManager;
				Packet packet = new Packet((byte) 0, (byte) 54,
						requests.manager.currentUser.getUin(), "00001");
				// The subfield carries the notice type and contentId, separated by a tab.
				packet.setSubField(params[0] + "\t" + params[1]);
				if (!requests.sendPacket(new PacketWrapper(packet))) {
					isSuccess = false;
				}
			} else {
				isSuccess = false;
			}

			// False when there is no connection manager or sendPacket reports failure.
			return isSuccess;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (flagChanged) {
				Intent intent = new Intent();
				intent.putExtra("AlreadyFlag", generalInit.alreadyFlag);
				this.setResult(Activity.RESULT_OK, intent);
			}
			KnowInfoActivity.this.finish();
			break;

		default:
			break;
		}
		// Returns false for every key, so the event is reported as not consumed even after the
		// back key has finished the activity.
		return false;
	}
}
