package bank.message;

import bank.service.NetService;
import bank.tools.PacketEncoder;

import java.util.Queue;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 发送包线程
 */
public final class SendWorker extends Thread {

	/* CLIENT对象 */
	protected Connection client;

	/* 是否在运行中 */
	protected volatile boolean running = true;

	/* 操作队列 */
	protected Queue<FramedRequest> sendQueue;

	/* 定时器的启动类 */
	protected java.util.Timer timer;

	/* 定时任务 */
	protected java.util.TimerTask heartbeatTask;

	/* 发送心跳包 */
	protected final long heartbeatInterval = 30000;

	/**
	 * The timer runs on its own thread. Heartbeats reach this worker only through enqueue.
	 */
	public SendWorker(Connection client) {
		this.client = client;
		sendQueue = new ConcurrentLinkedQueue<FramedRequest>();
		timer = new java.util.Timer();
		//发送心跳的线程
        heartbeatTask = new TimerTask() {
            int i = 1;

            @Override
            public final void run() {
                // Heartbeats are queued only while running and connected. Their sequence starts at
                // 1 and rises once per queued heartbeat.
                if ( running && NetService.isConnected()) {
                    Message2 message = new Message2((byte) 8, (byte) 90, "00001", "00001");
                    new StringBuilder("i:").append(i);
                    message.sequence = i++;
                    FramedRequest frame = new FramedRequest(message);
                    enqueue(frame);
                    wakeUp();
                }
            }
        };

        // First heartbeat after 30 s, then one every 30 s.
        timer.schedule(heartbeatTask, heartbeatInterval, heartbeatInterval);
    }

	/**
	 * 唤醒本线程
	 */
	public final synchronized void wakeUp() {
		notify();
	}

	public final void enqueue(FramedRequest message) {
		sendQueue.add(message);
		wakeUp();
	}

	/**
	 * Clearing the flag stops heartbeats from being queued; the worker ends at its next wakeUp()
	 * and then cancels the timer.
	 */
	public final void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public final synchronized void run() {
		while (running) {
			try {
                new StringBuilder("worker.self.isOnline").append(client.self.isEnabled());
                new StringBuilder("sendQueue.size()").append(sendQueue.size());
                while (running && NetService.isConnected() && sendQueue != null && sendQueue.size() > 0) {
                    // A frame leaves the queue when send returns true. A failed frame stays
                    // at the head and is sent again first, keeping order. A frame that throws
                    // while encoding or sending is dropped.
                    FramedRequest messageInfo = sendQueue.peek();
                    boolean sent;
                    try {
                        //encode
                        byte[] data = PacketEncoder.encode(messageInfo.frame).array();
                        //Send Packet
                        sent = client.send(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendQueue.poll();
                        continue;
                    }
                    if (sent) {
                        //mark as sent
                        client.sent = true;
                        sendQueue.poll();
                    }
                }
                // Queued frames left over after a disconnect wait here until the next enqueue or
                // heartbeat wakes the thread.
                wait();
			} catch (Exception e) {
			    e.printStackTrace();
			}
		}
		timer.cancel();
    }
}
