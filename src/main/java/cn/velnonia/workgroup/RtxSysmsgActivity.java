/*
 * Lists system notices, such as group join requests, for the logged-in user from MessageDao. They
 * are reloaded in reverse DAO order on every resume, after clearing, and after each reply handled
 * in handleMessage2. The adapter shares this screen's progress dialog; handlers dismiss it, update
 * the stored notice status by guid, then reload.
 */
package cn.velnonia.workgroup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bank.app.AppContext;
import bank.custom.adapter.JoinNoticeAdapter;
import bank.custom.ui.TimeoutProgressDialog;
import bank.data.model.GroupMember;
import bank.data.model.JoinNotice;
import bank.userdb.MessageDao;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统消息(群通知 入群申请等)
 */
public class RtxSysmsgActivity extends BaseActivity implements View.OnClickListener {

	private TextView titleView, clearButton;
	private ImageView backButton;
	ListView noticeList;
	JoinNoticeAdapter noticeAdapter;
	List<JoinNotice> notices;

	MessageDao noticeService;
	GroupMember currentUser;

	private TimeoutProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_system_message);
		currentUser = AppContext.CurrentUser;
		getWindow().setBackgroundDrawableResource(R.color.gp_window_bg);
		noticeList = (ListView) findViewById(R.id.systemList);
		titleView = (TextView) findViewById(R.id.titleName);
		titleView.setText(getResources().getString(R.string.gp_system_msg));
		backButton = (ImageView) findViewById(R.id.backIcon);
		backButton.setOnClickListener(this);
		clearButton = (TextView) findViewById(R.id.rightTv);
		clearButton.setText("清空");
		clearButton.setOnClickListener(this);

		notices = new ArrayList<JoinNotice>();
		noticeAdapter = new JoinNoticeAdapter(this, this, notices, currentUser);
		noticeList.setAdapter(noticeAdapter);

		noticeService = MessageDao.getInstance(appContext);

		progressDialog = new TimeoutProgressDialog(this);
		// The adapter shows this dialog while a request runs; the message cases in handleMessage2
		// dismiss it.
		noticeAdapter.progressDialog = progressDialog;
		progressDialog.setMessage("正在发送请求，请稍后...");
	}

	/**
	 * More than one notice is copied in reverse, so [A, B, C] becomes [C, B, A]; zero or one
	 * notice is passed on as it is.
	 */
	private void reloadNotices() {
		List<JoinNotice> noticess = noticeService.getNotices(currentUser.getId());
		List<JoinNotice> notices1 = new ArrayList<JoinNotice>();

		// 多于一条时倒序显示
		if (noticess.size() > 1) {
			for (int i = noticess.size() - 1; i >= 0; i--) {
				notices1.add(noticess.get(i));
			}
			noticess.clear();
		} else {
			notices1 = noticess;
		}

		noticeAdapter.replaceItems(notices1);
		noticeAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		reloadNotices();
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			finish();
		} else if (v == clearButton) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					new ContextThemeWrapper(this, R.style.gp_MyDialog2));
			alertDialog.setTitle("是否清空系统通知?");
			alertDialog.setPositiveButton("是", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Removes every notice for the current user, and the reload then shows an
					// empty list.
					noticeService.deleteNotices(currentUser.getId());
					reloadNotices();
				}
			});
			alertDialog.setNegativeButton("否", null);
			alertDialog.show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key always finishes the screen, and the method returns false for every key.
			finish();
		}
		return false;
	}

	@Override
	public final void handleMessage2(Message msg) {

		switch (msg.what) {
		case 316:
			progressDialog.dismiss();
			String guid = (String) msg.obj;

			// Applies the status pair "SF" and "AF" to the notice whose guid arrives in msg.obj.
			noticeService.updateStatus(guid, currentUser.getId(),
					"SF",
					"AF");
			reloadNotices();
			break;
		case 2001:
			progressDialog.dismiss();
			String guid1 = (String) msg.obj;
			// Applies both status pairs for the same guid, "N"/"IN" and then "IJ"/"J".
			noticeService.updateStatus(guid1, currentUser.getId(), "N",
					"IN");
			noticeService.updateStatus(guid1, currentUser.getId(),
					"IJ", "J");
			reloadNotices();

			break;
		case 326:
			progressDialog.dismiss();
			String guid2 = (String) msg.obj;

			noticeService.updateStatus(guid2, currentUser.getId(),
					"HF",
					"IN");
			JoinNotice JoinNotice2 = noticeService.getNotice(guid2,
					currentUser.getId());
			new StringBuilder("HKHKHKHK2 joinNoticType=")
					.append(JoinNotice2.joinType);
			reloadNotices();
			break;
		case 1999:
			progressDialog.dismiss();
			// Only closes the dialog and reloads, with no status change.
			reloadNotices();
			break;
		case 411:
			// Closes the dialog without reloading the list.
			progressDialog.dismiss();
			break;

		default:
			break;
		}
	}
}
