/*
 * Base class for the workgroup screens: it keeps a static stack of live activities and routes
 * posted events to the top one. Callers post codes through sendMessage, sendTextMessage or
 * enqueueMessage. The shared handler runs on the main looper and turns common codes into toasts,
 * vibration or sound. It passes every other code to handleMessage2 of the last activity on the
 * stack. onCreate pushes each instance and sets the shared context, vibrator and dialogs, while
 * finish and onDestroy pop it. onResume starts a thread that waits for the network and, when
 * asked, restarts NetService and logs in again; onPause interrupts that thread.
 */
package cn.velnonia.workgroup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import bank.app.AppContext;
import bank.app.ServiceStarter;
import bank.custom.ui.MessageDialog;
import bank.custom.ui.SimpleDialog;
import bank.custom.ui.TimeoutProgressDialog;
import bank.service.NetService;
import bank.service.PlayerService;
import bank.tools.ContextHolder;
import bank.tools.DialogFactory;
import bank.tools.NetworkUtil;

import cn.velnonia.webrtc.Logger;
import cn.jpush.android.api.JPushInterface;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

/**
 * 工作组UI Activity基类，封装了Toast、通知声音、振动、进度对话框等代码，以及Activity堆栈管理机制
 *
 */
@SuppressLint("SimpleDateFormat")
public abstract class BaseActivity extends Activity {
	/**
	 * The last entry is the activity that receives handler messages and toasts. Entries are added
	 * in onCreate and removed in finish and onDestroy.
	 */
	public static LinkedList<BaseActivity> activityStack = new LinkedList<BaseActivity>();
	/**
	 * While true, each success code 425 is counted in sentCount toward sendTotal instead of
	 * toasting every time.
	 */
	protected static boolean batchSending = false;
	protected static int sentCount = 0, sendTotal;

	/**
	 * 发送给定类型的空消息
	 * 
	 * @param messageType
	 *            消息类型
	 */
	public static void sendMessage(int messageType) {
		// Goes through the main-looper handler, so the code is handled on the UI thread; it is
		// dropped if the stack is empty when it is handled.
		messageHandler.sendEmptyMessage(messageType);
	}

	/**
	 * 将给定类型和内容的消息入队列
	 * 
	 * @param messageType
	 *            消息类型
	 * @param messageContent
	 *            消息内容
	 */
	public static void sendTextMessage(int messageType, String messageContent) {
		// Message.obtain takes a pooled message; obj carries the text that code 900 shows as a
		// toast, or that a subclass reads in handleMessage2.
		Message message = Message.obtain();
		message.obj = messageContent;
		message.what = messageType;
		enqueueMessage(message);
	}

	/**
	 * 将给定的消息入队列，由绑定好的消息处理方法处理
	 * 
	 * @param message
	 *            消息
	 */
	public static void enqueueMessage(Message message) {
		messageHandler.sendMessage(message);
	}

	/**
	 * 播放声音
	 * 
	 * @param loop
	 *            是否循环播放
	 */
	protected static void playSound(boolean loop) {
		// The isLooping and play extras go to PlayerService, started from appContext, so an
		// activity must have run onCreate first.
		Intent soundService = new Intent();
		soundService.putExtra("isLooping", loop);
		soundService.putExtra("play", true);
		soundService.setClass(appContext, PlayerService.class);
		appContext.startService(soundService);
	}

	/**
	 * 关闭所有Activity
	 */
	public static void finishAll() {
		// Each pass finishes the top activity; the loop ends only because finish removes that
		// entry, so any override of finish must still call super.finish.
		while (activityStack.size() > 0) {
			activityStack.getLast().finish();
		}
	}

	/**
	 * 振动
	 */
	protected static void vibrate() {
		// Vibrates for 500 ms; vibrator is set in the first onCreate, so an activity must have
		// been created.
		vibrator.vibrate(500);
	}

	/**
	 * Handles each message on the main thread. Fixed codes are handled here against the top
	 * activity, and other codes go to its handleMessage2, whose exceptions are caught and printed
	 * so they do not leave the handler.
	 */
	private static Handler messageHandler = new Handler(Looper.getMainLooper()) {

		public final void handleMessage(final Message msg) {
			if (!activityStack.isEmpty()) {
				switch (msg.what) {
				case 330:
					vibrate();
					break;
				case 425:
					if (batchSending) {
						// Example: with sendTotal 3, the first two 425 messages raise sentCount to
						// 1 and 2 silently, and the third reaches 3 and shows the toast once.
						if (++sentCount == sendTotal) {
							activityStack.getLast().showShortToast("发送成功");
						}
					} else {
						activityStack.getLast().showShortToast("发送成功");
					}
					break;
				case 426:
					activityStack.getLast().showShortToast("发送失败");
					break;
				case 473:
					activityStack.getLast().showShortToast("评论成功");
					break;
				case 474:
					activityStack.getLast().showShortToast("评论失败");
					break;
				case 900:
					// obj must be non-null here, as sendTextMessage sets it.
					activityStack.getLast().showShortToast(msg.obj.toString());
					break;
				case 903:
					activityStack.getLast().showShortToast("...已离线");
					break;
				case 500:
					// arg1 of 1 plays looped, 0 plays once, and any other value plays nothing.
					if (msg.arg1 == 1) {
						playSound(true);
					} else if (msg.arg1 == 0) {
						playSound(false);
					}
					break;
				case 415:
					activityStack.getLast().showShortToast("签到完成.");
					break;
				case 416:
					activityStack.getLast().showShortToast("签到失败.");
					break;
				default:
					try {
						activityStack.getLast().handleMessage2(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * 处理handler消息中的事件
	 * 
	 * @param msg
	 */
	public abstract void handleMessage2(final Message msg);

	/**
	 * Shared by all instances: utilHelper is built once, appContext is overwritten with each new
	 * activity, and timeOffset is milliseconds added to the device clock.
	 */
	private static ContextHolder utilHelper;
	public static Context appContext;
	public static long timeOffset;
	/** 全局对话框（目前仅用于确认对话框） */
	private static SimpleDialog confirmDialog;
	/** 全局Toast提示对话框 */
	protected MessageDialog toastDialog;
	/** class-level的vibrator实例 */
	protected static Vibrator vibrator;
	/** 提示对话框 */
	private TimeoutProgressDialog progressDialog = null;
	/** 表示是否在等待网络恢复 */
	private boolean waitingForNetwork = false;
	/** 等待网络恢复的线程 */
	private Thread networkThread = null;

	/**
	 * 显示一个简短的Toast信息提示
	 * 
	 * @param message
	 *            信息内容
	 */
	public final void showShortToast(final String message) {
		Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 显示一个长的Toast信息提示
	 * 
	 * @param message
	 *            信息内容
	 */
	public final void showLongToast(final String message) {
		Toast.makeText(BaseActivity.this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * 显示进度对话框
	 */
	public void showProgress() {
		// Does nothing until createProgressDialog has run; the layout is set after show, and the
		// isShowing check keeps repeated calls from showing it again.
		if (progressDialog != null) {
			if (!progressDialog.isShowing()) {
				progressDialog.show();
				progressDialog.setContentView(R.layout.gp_process_bar);
			}
		}
	}

	/**
	 * 关闭进度对话框
	 */
	public void hideProgress() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	public static String getCurrentTimeString() {
		// Example: a timeOffset of 60000 gives the device time plus one minute, to minute
		// precision.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(
				new Date().getTime() + timeOffset));
	}

	/**
	 * 重写finish方法，移除对应的activity出堆栈
	 */
	@Override
	public void finish() {
		// Removes this activity's own entry, wherever it stands.
		super.finish();
		activityStack.remove(this);
	}

	/**
	 * 创建提示对话框
	 */
	protected final void createProgressDialog() {
		// Must run before showProgress or hideProgress, which otherwise skip; the window
		// attributes are read, changed and written back to make the dialog half transparent over a
		// dimmed screen.
		progressDialog = new TimeoutProgressDialog(this, (byte) 0);
		WindowManager.LayoutParams lp = progressDialog.getWindow()
				.getAttributes();
		lp.alpha = 0.5f; // 透明度
		lp.dimAmount = 0.8f; // 黑暗度
		progressDialog.getWindow().setAttributes(lp);
	}

	/**
	 * 结束Activity
	 */
	public final void finishActivity() {
		// Unlike finish(), this leaves the activity's entry on the stack until onDestroy.
		super.finish();
	}

	/**
	 * 每个Activity创建时执行此处
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.getInstance().addActivity(this);
		// appContext always points to the newest activity, not the application, and static helpers
		// such as playSound use it.
		appContext = this;
		// The vibrator and ContextHolder are built only once, from the first activity created.
		if (vibrator == null) {
			vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		}
		if (utilHelper == null) {
			utilHelper = new ContextHolder(this);
		}
		// The contains check keeps the same instance from being pushed twice.
		if (!activityStack.contains(this)) {
			activityStack.add(this);
		}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Each activity gets its own toast dialog, while the static confirmDialog is replaced on
		// every onCreate and bound to the newest activity.
		MessageDialog dialog = new MessageDialog(appContext);
		dialog.setContentView(R.layout.gp_custom_dialog_toast);
		dialog.setCanceledOnTouchOutside(true);
		toastDialog = dialog;
		confirmDialog = DialogFactory.createDialog(appContext, "确定");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through finish so the stack entry is removed; the method returns false for
		// every key, leaving the event unconsumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
		// The interrupt wakes the polling thread from its sleep so it ends; a login thread it has
		// already started keeps running.
		if (networkThread != null) {
			networkThread.interrupt();
			networkThread = null;
		}
	}

	@Override
	protected void onDestroy() {
		// The entry is removed here as well, for activities destroyed without going through
		// finish.
		activityStack.remove(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 清空所有通知栏推送信息
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// All of the app's notifications are cleared on every resume.
		notificationManager.cancelAll();

		// 重新登录服务器
		if (!NetworkUtil.isNetworkConnected(this)) {
			// The flag the polling loop waits on; it is cleared only once the thread sees a
			// connection.
			waitingForNetwork = true;
		}
		networkThread = new Thread(new Runnable() {
			public void run() {
				try {
					// Polls once a second until connected or the flag is cleared; an interrupt
					// from onPause ends the thread through the catch below.
					while (!NetworkUtil.isNetworkConnected(BaseActivity.this)
							&& waitingForNetwork) {
						Thread.sleep(1000);
					}
					if (NetworkUtil.isNetworkConnected(BaseActivity.this)) {
						waitingForNetwork = false;

						try {
							// NetService is restarted only when takeRestartService returns true;
							// reconnecting keeps the helper thread below waiting.
							if (AppContext.takeRestartService()) {// 需要重新登录
								Intent serviceIntent = new Intent(
										BaseActivity.this, NetService.class);
								BaseActivity.this.getApplication().startService(serviceIntent);
								AppContext.getInstance().reconnecting = true;
								new Thread(new Runnable() {
									public void run() {
										// Waits, logging each second, until NetService has a
										// connectionManager or reconnecting is cleared elsewhere;
										// login is sent only when the manager, userId and
										// sessionKey are all present.
										while (NetService.connectionManager == null && AppContext.getInstance().reconnecting) {
											Logger.log("NetService Null");
											try {
												Thread.sleep(1000);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
										if (NetService.connectionManager != null
												&& AppContext.getInstance().userId != null
												&& AppContext.getInstance().sessionKey != null) {

											ServiceStarter.login(
													AppContext.getInstance().userId,
													AppContext.getInstance().sessionKey);
										} else {
											Logger.log("NetService Null");
										}
									}
								}).start();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		networkThread.start();
	}
}
