/*
 * Keeps one socket connection to the chat server alive and owns the worker threads that use it.
 * The first onStartCommand takes a partial wake lock and registers a connectivity receiver. It
 * also schedules a timer that calls connect3 every pollPeriod while the static connected flag is
 * false, and starts a helper thread that waits for that flag, then creates or resumes the receive,
 * send, heartbeat, dispatch and sound threads and the ServerRequests built over them. Those
 * threads and the connection manager live in static fields so other classes reach them without
 * binding. onDestroy stops them, nulls the fields and closes the channel, so the next start builds
 * fresh ones.
 */
package bank.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import bank.app.AppContext;
import bank.custom.listener.ChatListener;
import bank.net.ChatConnection;
import bank.net.ConnectCheckTask;
import bank.net.MessageDispatcher;
import bank.net.MessageDispatcher2;
import bank.net.SendWorker;
import bank.net.ServerRequests;
import bank.net.SoundThread;

import cn.velnonia.workgroup.BaseActivity;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Timer;
import java.util.TimerTask;

public class NetService extends Service {
	/**
	 * Argument array for the reflective stopForeground call in onDestroy; its one slot is set to
	 * Boolean.TRUE just before the invoke.
	 */
	private Object[] invokeArgs = new Object[1];
	private NetworkReceiver networkReceiver;
	private Method stopForegroundMethod;
	private PowerManager.WakeLock wakeLock;

	/* 连接管理器 */
	public static ServerRequests connectionManager;

	public static NetService instance;

	/**
	 * Created by connect3 and handed to the receive thread together with socketChannel; onDestroy
	 * closes both and sets them back to null.
	 */
	protected Selector selector = null;
	protected SocketChannel socketChannel = null;

	public static SoundThread soundThread;
	public static ChatConnection transportWorker;// 接包线程
	public static SendWorker senderThread;// 发包线程

	public static MessageDispatcher2 heartbeatThread;// 心跳

	public static MessageDispatcher receiverThread;// 调度

	protected Timer reconnectTimer;// 连接

	protected TimerTask reconnectTask;// 连接

	/**
	 * Milliseconds between reconnect attempts by reconnectTask; the first attempt runs at once
	 * because the timer is scheduled with zero delay.
	 */
	protected final long pollPeriod = 3000;// 间隔

	/**
	 * Shared connection flag: connect3 sets it true once the socket is up, while markDisconnected
	 * and failed attempts set it false, and while it is false the reconnect timer keeps calling
	 * connect3.
	 */
	public static boolean connected = false;
	/**
	 * Makes the setup in onStartCommand run only once per service life; onDestroy sets it back to
	 * true.
	 */
	private boolean firstStart = true;

	public NetService() {
	}

	/**
	 * Clearing the flag is enough to trigger a reconnect, since the next timer tick sees connected
	 * false and calls connect3.
	 */
	public static void markDisconnected() {
		connected = false;
	}

	public static boolean isConnected() {
		return connected;
	}

	/** A chat screen listens to the connection while it is open (RtxGroupActivity). */
	public final void registerListener(ChatListener listener) {
		// Does nothing until the startup thread has built connectionManager, or after onDestroy
		// has cleared it, so a listener registered at those times is not kept.
		if (connectionManager != null)
			connectionManager.registerListener(listener);
	}

	public final void unregisterListener(ChatListener listener) {
		if (connectionManager != null)
			connectionManager.unregisterListener(listener);
	}

	/**
	 * 创建socket连接
	 * 
	 */
	public final void connect3() {
		try {
			// Each attempt opens a new selector and channel; on failure both are closed below and
			// the timer retries after pollPeriod.
			selector = Selector.open();
			String ipaddr = AppContext.serverHost("203.0.113.10");
			int port = 10038;
			InetSocketAddress inetAddress = new InetSocketAddress(ipaddr, port);
			socketChannel = SocketChannel.open();
			// The connect runs while the channel is still blocking and waits up to 30000 ms,
			// because socket().connect on a channel requires blocking mode.
			socketChannel.socket().connect(inetAddress, 30000);

			socketChannel.socket().setSoTimeout(30000);
			socketChannel.socket().setKeepAlive(true);
			// Non-blocking mode must be set before register, because registering a blocking
			// channel with a selector throws IllegalBlockingModeException.
			socketChannel.configureBlocking(false);
			socketChannel.register(selector, SelectionKey.OP_READ);
			if (socketChannel.isConnected()) {
				connected = true;
				// On the first connection transportWorker is still null, so this block is skipped
				// and the startup thread builds the receive thread from selector and
				// socketChannel; on later reconnects the existing thread is given the new channel
				// and selector instead.
				if (transportWorker != null) {
					transportWorker.setChannel(socketChannel);
					transportWorker.setSelector(selector);
					transportWorker.markConnected();
					// 等待接包线程进入运行状态
					while (transportWorker.getState() != Thread.State.RUNNABLE) {
						// A receive thread parked in WAITING is woken so it picks up the new
						// channel; the loop spins without sleeping until the state reads RUNNABLE.
						if (transportWorker.getState() == Thread.State.WAITING) {
							transportWorker.wakeUp();
						}
					}
					new ConnectCheckTask().execute();
				}
			} else {
				markDisconnected();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a connect timeout, leaves connected false, so the next timer
			// tick starts over with a new selector and channel.
			markDisconnected();
			try {
				if (socketChannel != null)
					socketChannel.close();
				if (selector != null)
					selector.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		instance = this;
	}

	@Override
	public void onDestroy() {
		// Clearing netServiceRunning ends the startup thread's wait loop in onStartCommand if it
		// is still waiting.
		AppContext.getInstance().netServiceRunning = false;
		firstStart = true;
		// Each worker is told to stop before its static field is nulled; the next start then finds
		// the fields null and creates new threads.
		if (transportWorker != null)
			transportWorker.setRunning(false);
		if (heartbeatThread != null)
			heartbeatThread.setRunning(false);
		if (senderThread != null) {
			senderThread.setRunning(false);
			// wakes the sender out of wait() so it ends and cancels its heartbeat timer
			senderThread.wakeUp();
		}
		if (receiverThread != null)
			receiverThread.setRunning(false);
		if (soundThread != null)
			soundThread.setRunning(false);

		transportWorker = null;
		senderThread = null;
		heartbeatThread = null;
		receiverThread = null;
		soundThread = null;
		connectionManager = null;

		try {
			if (reconnectTask != null) {
				reconnectTask.cancel();
			}
			if (reconnectTimer != null) {
				reconnectTimer.cancel();
			}
			// onStartCommand clears this static flag again on the next first start.
			ChatConnection.stopped = true;

			if (socketChannel != null) {
				// Both socket and channel are closed and the fields nulled so a later connect3 or
				// onDestroy does not reuse them.
				socketChannel.socket().close();
				socketChannel.close();
				socketChannel = null;
			}
			if (selector != null) {
				selector.close();
				selector = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The receiver exists only after the first onStartCommand, so a service destroyed before
		// any start skips the unregister.
		if (networkReceiver != null) {
			unregisterReceiver(networkReceiver);
		}

		if (stopForegroundMethod != null) {
			invokeArgs[0] = Boolean.TRUE;
			try {
				stopForegroundMethod.invoke(this, invokeArgs);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		} else {
			stopForeground(false);
		}

		// Released and nulled so the lock taken in onStartCommand is let go once.
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}

		connectionManager = null;

		AppContext.netServiceStopped = true;

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Later start commands skip all setup, so the timer, receiver, wake lock and startup
		// thread are created once per service life.
		if (firstStart) {
			AppContext.getInstance().netServiceRunning = true;
			firstStart = false;
			// onDestroy set the static stop flag; a new start clears it so the heartbeat runs.
			ChatConnection.stopped = false;

			// A partial wake lock keeps the CPU running with the screen off so the timer and
			// socket threads keep working; it is held until onDestroy.
			wakeLock = ((PowerManager) getApplicationContext().getSystemService(
					Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NetSerivce");
			wakeLock.acquire();

			networkReceiver = new NetworkReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter
					.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(networkReceiver, intentFilter);

			NetService.connected = false;
			reconnectTimer = new Timer();
			reconnectTask = new TimerTask() {// 连接
				@Override
				public void run() {
					// Ticks while connected do nothing, so the timer only calls connect3 while
					// disconnected.
					if (!NetService.connected) {
						connect3();
					}
				}
			};
			reconnectTimer.schedule(reconnectTask, 0, pollPeriod);// 时间间隔

			(new Thread(new Runnable() {// 自动工作
				@Override
				public void run() {
					// Polls once a second until connected or until onDestroy clears
					// netServiceRunning; only the connected case goes on to build the workers.
					while (!connected && AppContext.getInstance().netServiceRunning) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (connected) {
						// The receive thread comes first because the send thread and
						// ServerRequests below take it as an argument.
						if (transportWorker == null) {// 接包
							transportWorker = new ChatConnection(selector,
									socketChannel, getApplicationContext());
							transportWorker.markConnected();
							transportWorker.start();
						} else {
							transportWorker.setRunning(true);
						}

						if (senderThread == null) {// 发包
							senderThread = new SendWorker(transportWorker);
							senderThread.start();
						} else {
							senderThread.setRunning(true);
						}

						// The heartbeat, dispatch and sound threads are linked into the receive
						// thread only when newly created; resumed ones keep their earlier links.
						if (heartbeatThread == null) {// 心跳
							heartbeatThread = new MessageDispatcher2();
							heartbeatThread.start();
							transportWorker
									.setCallback(NetService.heartbeatThread);
						} else {
							heartbeatThread.setRunning(true);
						}

						if (receiverThread == null) {// 调度
							receiverThread = new MessageDispatcher();
							receiverThread.start();
							transportWorker.dispatcher = NetService.receiverThread;
						} else {
							receiverThread.setRunning(true);
						}

						if (soundThread == null) {// 声音
							soundThread = new SoundThread();
							soundThread.start();
							transportWorker.notifier = NetService.soundThread;
						} else {
							soundThread.setRunning(true);
						}

						// Built last from the receive, send and heartbeat threads;
						// registerListener and unregisterListener forward to it.
						if (connectionManager == null) {
							connectionManager = new ServerRequests(
									transportWorker, senderThread,
									heartbeatThread, getApplicationContext());
						}
					}
				}
			})).start();
		} else if (senderThread != null) {
			// RtxActivity stops the sender before it starts this service for another login.
			senderThread.setRunning(true);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 网络状态改变
	 */
	private final class NetworkReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager)
					context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Wi-Fi and mobile are checked separately, and each connected one queues its own
			// message, so with both up two messages with what 424 are queued.
			NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(
					ConnectivityManager.TYPE_WIFI);
			boolean isConnectedWifi = wifiInfo != null
					&& NetworkInfo.State.CONNECTED == wifiInfo.getState();
			
			NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(
					ConnectivityManager.TYPE_MOBILE);
			boolean isConnectedMmobile = mobileInfo != null
					&& NetworkInfo.State.CONNECTED == mobileInfo.getState();

			if (isConnectedWifi) {
				Message msg = Message.obtain();
				msg.what = 424;
				BaseActivity.enqueueMessage(msg);
			}
			if (isConnectedMmobile) {
				Message msg = Message.obtain();
				msg.what = 424;
				BaseActivity.enqueueMessage(msg);
			}
			// Only when neither network type is connected is a single message with what 423
			// queued.
			if (!isConnectedWifi && !isConnectedMmobile) {
				Message msg = Message.obtain();
				msg.what = 423;
				BaseActivity.enqueueMessage(msg);
			}
		}
	}
}
