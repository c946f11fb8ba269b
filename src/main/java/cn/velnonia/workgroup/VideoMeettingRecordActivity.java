/*
 * Lists the current user's call records from CallRecordDao and lets a tap rejoin a call. Records
 * reload on each resume and on handler codes 1304, 1316 and 1317. Leaving through finish marks
 * them read and resets the VideoMeeting counter in ChatDatabase before the base class pops the
 * stack entry. A tap starts WebRtcChatActivity with the record's room details only when a
 * connection exists, the record has a groupId other than VIDEOCALL and state "0", and the
 * camera-audio check returns false.
 */
package cn.velnonia.workgroup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bank.app.AppContext;
import bank.custom.adapter.MeetingRecordAdapter;
import bank.service.NetService;
import bank.tools.ChatDatabase;
import bank.tools.PermissionUtil;

import cn.velnonia.webrtc.CallRecord;
import cn.velnonia.webrtc.CallRecordDao;
import cn.velnonia.webrtc.WebRtcChatActivity;

/**
 * 通话记录Activity
 */
public class VideoMeettingRecordActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private ListView recordList;
	private MeetingRecordAdapter recordAdapter;
	private CallRecordDao webRtcManager;

	/**
	 * 重新加载通话记录集合
	 */
	private void refreshRecords() {
		// Replaces the adapter's records with a fresh query for the current user, then redraws the
		// list.
		webRtcManager = CallRecordDao.getInstance();
		recordAdapter.records = webRtcManager.listRecords(AppContext.CurrentUser.getUserId());
		recordAdapter.notifyDataSetChanged();
	}

	/**
	 * 处理handler消息中的事件
	 * 
	 * @param msg
	 */
	@Override
	public final void handleMessage2(final Message msg) {
		switch (msg.what) {
		case 1304:
		case 1316:
		case 1317:
			refreshRecords();
			break;
		}
	}

	@Override
	public void finish() {
		// Skipped when there is no user id; super.finish must still run so the base class removes
		// this activity from its stack.
		if (AppContext.CurrentUser.getUserId() != null) {
			CallRecordDao.getInstance().markRead(AppContext.CurrentUser.getUserId());
			ChatDatabase.getInstance(VideoMeettingRecordActivity.this).resetNearMsgNo(AppContext.CurrentUser.getUserId(), "VideoMeeting");
		}
		super.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backIcon:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_meetting_record);
		((TextView) findViewById(R.id.titleName)).setText("通话记录");
		findViewById(R.id.backIcon).setOnClickListener(this);

		recordList = (ListView) findViewById(R.id.systemList);
		recordList.setOnItemClickListener(this);
		recordAdapter = new MeetingRecordAdapter(this);
		recordList.setAdapter(recordAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshRecords();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Only the camera-audio request is handled here; a toast is shown when the check, run
		// again with false, returns true.
		if (requestCode == PermissionUtil.requestCameraAudio) {
			if (grantResults.length > 0
					&& PermissionUtil.requestCameraAudioPermission(this, false)) {
				Toast.makeText(this, "请开启权限", Toast.LENGTH_SHORT).show();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Without a connection manager nothing is started, and a toast asks the user to retry
		// later.
		if (NetService.connectionManager == null) {
			Toast.makeText(getApplicationContext(), "网络异常，请稍后再试", Toast.LENGTH_LONG).show();
		} else {
			if (recordAdapter.getItem(position) != null) {
				CallRecord item = (CallRecord) recordAdapter.getItem(position);
				// The permission check is run with true and must return false for the launch;
				// VIDEOCALL records and states other than "0" are never relaunched.
				if(item.groupId!= null && !item.groupId.equals("VIDEOCALL") && item.state.equals("0") && !PermissionUtil.requestCameraAudioPermission(this, true)){
					Intent intent = new Intent(VideoMeettingRecordActivity.this, WebRtcChatActivity.class);
					intent.putExtra("roomUri", item.roomUri);
					intent.putExtra("roomId", item.roomId);
					intent.putExtra("discussionId", item.discussionId);
					intent.putExtra("groupId", item.groupId);
					startActivity(intent);
				}
			}
		}
	}
}
