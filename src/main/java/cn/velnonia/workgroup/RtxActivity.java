package cn.velnonia.workgroup;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.widget.Toast;

import bank.app.AppContext;
import bank.app.ServiceStarter;
import bank.app.ServiceStarter$1;
import bank.data.model.SessionInfo;
import bank.scroll.content.ConversationFragment;
import bank.service.NetService;
import bank.service.PlayerService;
import bank.tools.ChatDatabase;
import bank.tools.NetworkUtil;

import cn.velnonia.webrtc.MyReceiver;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.service.DownloadService;

import java.util.List;

public class RtxActivity extends FragmentActivity {

	public HomeKeyReceiver homeKeyReceiver;

	MyReceiver messageReceiver;

	@Override
	public void onBackPressed() {
		finish();
	}

	private void notifyUnreadCount() {
		try {
			ChatDatabase chatDatabase = ChatDatabase
					.getInstance(RtxActivity.this);
			List<SessionInfo> recentContactsList = chatDatabase
					.loadNearContacts(AppContext.CurrentUser.getId());
			int unread = 0;
			for (SessionInfo session : recentContactsList) {
				unread += session.unreadCount;
			}

			String scheme = AppContext.getInstance().scheme
					+ "://updateunreadcount?oemid=cs_gzq&userid="
					+ AppContext.getInstance().userId + "&callbackuri="
					+ AppContext.getInstance().callbackUri + "&count="
					+ String.valueOf(unread);
			Intent intent = new Intent(Intent.ACTION_SEND,Uri.parse(scheme));
			startActivityForResult(intent, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private boolean networkLost = false;
	private boolean waitingNetworkOnResume = false;
	private Thread resumeThread;

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ConversationFragment.resetInstance();

		AppContext.getInstance().init(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gp_activity_main);
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.test, ConversationFragment.getInstance());
		transaction.commit();

		if (homeKeyReceiver == null) {
			homeKeyReceiver = new HomeKeyReceiver();
			registerReceiver(homeKeyReceiver, new IntentFilter(
					Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		}
	
		if (!NetworkUtil.isNetworkConnected(RtxActivity.this)) {
			networkLost = true;
		}
		new Thread(new Runnable() {

			public void run() {

				try {
					while (!NetworkUtil.isNetworkConnected(RtxActivity.this)
							&& networkLost) {
						Thread.sleep(1000);
					}
					if (NetworkUtil.isNetworkConnected(RtxActivity.this)) {
						networkLost = false;

						final RtxActivity rtxActivity = RtxActivity.this;
						if ((AppContext.getInstance().userId == null && rtxActivity
								.getIntent().getStringExtra("name") != null)
								|| (rtxActivity.getIntent().getStringExtra(
										"name") != null
										&& AppContext.getInstance().userId != null && !AppContext
										.getInstance().userId.equals(rtxActivity
										.getIntent().getStringExtra("name")))
								|| (rtxActivity.getIntent().getStringExtra("password") != null && !rtxActivity
										.getIntent().getStringExtra("password").equals(AppContext.getInstance().sessionKey))) {

							if (NetService.connectionManager != null
									&& NetService.connectionManager.dispatcher
											.isRunning()) {
								NetService.connectionManager.dispatcher
										.setRunning(false);
							}
							Intent intent = new Intent(rtxActivity
									.getApplicationContext(), NetService.class);
							rtxActivity.getApplicationContext().startService(
									intent);
							final String name = rtxActivity.getIntent()
									.getStringExtra("name");
							final String password = rtxActivity.getIntent()
									.getStringExtra("password");
							AppContext.token = rtxActivity.getIntent()
									.getStringExtra("token");
							AppContext.deviceId = rtxActivity.getIntent()
									.getStringExtra("deviceId");
							AppContext appContext = AppContext.getInstance();
							// Fixed build flavour: only the first branch is taken
							if ("0".equals("0")) {
								appContext.platformCode = "2";
								appContext.scheme = "mynjreq";
								appContext.callbackUri = "changeunreadcallbacknj";
							} else if ("0".equals("1")) {
								appContext.platformCode = "1";
								appContext.scheme = "mygcreq";
								appContext.callbackUri = "changeunreadcallbackgc";
							}

							AppContext.deviceId.isEmpty();

							ServiceStarter serviceStarter = new ServiceStarter(
									AppContext.getInstance().context, name,
									password);
							AppContext.getInstance().userId = serviceStarter.userId;
							AppContext.getInstance().sessionKey = serviceStarter.sessionKey;
							AppContext.getInstance().serviceRunning = true;
							new Thread(new ServiceStarter$1(serviceStarter)).start();
							messageReceiver = new MyReceiver();
							IntentFilter filter = new IntentFilter();
							filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
							filter.addAction("cn.velnonia.workgroup.MESSAGE_RECEIVED_ACTION");
							rtxActivity.registerReceiver(messageReceiver,
									filter);
						}
						// told once the host's login name and link are known
						runOnUiThread(new Runnable() {
							public void run() {
								notifyUnreadCount();
							}
						});
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}).start();
	}

	@Override
	protected void onDestroy() {

		AppContext.getInstance().serviceRunning = false;

		networkLost = false;
		waitingNetworkOnResume = false;
		if (homeKeyReceiver != null) {
			this.unregisterReceiver(homeKeyReceiver);
			homeKeyReceiver = null;
		}
		if (messageReceiver != null) {
			this.unregisterReceiver(messageReceiver);
		}
		if (!NetworkUtil.isNetworkConnected(this)) {
			Toast.makeText(this, "请检查网络是否正常", Toast.LENGTH_SHORT).show();
		} else {
			AppContext.restartService = true;
			if (NetService.connectionManager != null) {
				NetService.connectionManager.dispatcher
						.setRunning(false);
				NetService.transportWorker.setRunning(false);
				NetService.heartbeatThread.setRunning(false);
				NetService.senderThread.setRunning(false);
				NetService.receiverThread.setRunning(false);
				NetService.soundThread.setRunning(false);
			}
		}

		new ServiceCheckTask().execute();

		IntentFilter filter = new IntentFilter();
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction("cn.velnonia.workgroup.MESSAGE_RECEIVED_ACTION");
		registerReceiver(messageReceiver, filter);
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<RunningServiceInfo> serviceInfos = activityManager
				.getRunningServices(Integer.MAX_VALUE);
		for (RunningServiceInfo runningServiceInfo : serviceInfos) {
			if ("bank.service.PlayerService"
					.equals(runningServiceInfo.service.getClassName())) {
				Intent intent = new Intent(this, PlayerService.class);
				this.stopService(intent);
			}
			if ("bank.service.DownloadService"
					.equals(runningServiceInfo.service.getClassName())) {
				Intent intent = new Intent(this, DownloadService.class);
				this.stopService(intent);
			}
			if ("bank.service.NetService"
					.equals(runningServiceInfo.service.getClassName())) {
				Intent intent = new Intent(this, NetService.class);
				this.stopService(intent);
			}

		}

		super.onDestroy();

	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
		if (resumeThread != null) {
			resumeThread.interrupt();
			resumeThread = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!NetworkUtil.isNetworkConnected(this)) {
			waitingNetworkOnResume = true;
		}
		resumeThread = new Thread(new Runnable() {

			public void run() {
				try {
					while (!NetworkUtil.isNetworkConnected(RtxActivity.this)
							&& waitingNetworkOnResume) {
						Thread.sleep(1000);
					}

					if (NetworkUtil.isNetworkConnected(RtxActivity.this)) {
						waitingNetworkOnResume = false;

						try {
							if (AppContext.takeRestartService()) {
								Intent intent = new Intent(RtxActivity.this,
										NetService.class);
								getApplication().startService(intent);
								AppContext.getInstance().serviceRunning = true;
								new Thread(new RtxActivity$3(RtxActivity.this)).start();

							}
						} catch (Exception e) {
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}

		});
		resumeThread.start();
		JPushInterface.onResume(this);
	}

	final class ServiceCheckTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected final Object doInBackground(Object... params) {
			if (NetService.connectionManager == null) {
				return false;
			}
			return NetService.connectionManager.sendPing("S");
		}
	}

	final class HomeKeyReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra("reason");
				if (reason != null && reason.equals("homekey")) {
					AppContext.getInstance().serviceRunning = false;
					AppContext.restartService = true;
					BaseActivity.sendMessage(3003);

					if (!NetworkUtil.isNetworkConnected(RtxActivity.this)) {
						Toast.makeText(RtxActivity.this, "请检查网络是否正常",
								Toast.LENGTH_SHORT).show();
					} else {

						if (NetService.connectionManager != null) {
							NetService.connectionManager.dispatcher
									.setRunning(false);
							NetService.transportWorker.setRunning(false);
							NetService.heartbeatThread.setRunning(false);
							NetService.senderThread.setRunning(false);
							NetService.receiverThread.setRunning(false);
							NetService.soundThread.setRunning(false);

						}
					}
					new ServiceCheckTask().execute();
					IntentFilter filter = new IntentFilter();
					filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
					filter.addAction("cn.velnonia.workgroup.MESSAGE_RECEIVED_ACTION");
					registerReceiver(messageReceiver, filter);
					ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
					List<RunningServiceInfo> serviceInfos = activityManager
							.getRunningServices(Integer.MAX_VALUE);
					for (RunningServiceInfo runningServiceInfo : serviceInfos) {
						if ("bank.service.PlayerService"
								.equals(runningServiceInfo.service
										.getClassName())) {
							Intent intent1 = new Intent(RtxActivity.this,
									PlayerService.class);
							RtxActivity.this.stopService(intent1);
						}
						if ("bank.service.DownloadService"
								.equals(runningServiceInfo.service
										.getClassName())) {
							Intent intent2 = new Intent(RtxActivity.this,
									DownloadService.class);
							RtxActivity.this.stopService(intent2);
						}
						if ("bank.service.NetService"
								.equals(runningServiceInfo.service
										.getClassName())) {
							Intent intent3 = new Intent(RtxActivity.this,
									NetService.class);
							RtxActivity.this.stopService(intent3);
						}

					}
				}
			}
		}
	}

}
