/*
 * Sends packets from a queue on its own thread. Callers add PacketWrapper objects with enqueue,
 * which wakes the worker; run encodes each head packet with PacketCodec, passes the bytes to the
 * ChatConnection, then waits for the next wake-up. A Timer adds a heartbeat packet every 30
 * seconds while the worker runs and NetService is connected. setRunning(false) ends the loop after
 * the next wake-up, and the timer is then cancelled.
 */
package bank.net;

import bank.service.NetService;
import bank.tools.PacketCodec;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class SendWorker extends Thread {

    protected ChatConnection connection;

    protected Queue<PacketWrapper> sendQueue;
    protected Timer timer;

    protected TimerTask heartbeatTask;

    protected final long heartbeatIntervalMs = 30 * 1000;

    protected volatile boolean running = true;


    public SendWorker(ChatConnection connection) {
        this.connection = connection;
        sendQueue = new ConcurrentLinkedQueue<PacketWrapper>();
        timer = new Timer();
        // periodically queues a heartbeat packet while connected
        heartbeatTask = new TimerTask() {
            // Heartbeat counter: the first queued heartbeat gets num 1, the next 2, and so on,
            // counting only ticks that find the worker running and connected.
            int i = 1;

            @Override
            public void run() {
                if (running && NetService.isConnected()) {
                    Packet packet = new Packet((byte) 8, (byte) 90, "00001", "00001");
                    new StringBuilder("i:").append(i);
                    packet.num = i++;
                    PacketWrapper wrapper = new PacketWrapper(packet);
                    enqueue(wrapper);
                    wakeUp();
                }
            }
        };
        // The first heartbeat comes after 30 seconds, then one every 30 seconds.
        timer.schedule(heartbeatTask, heartbeatIntervalMs, heartbeatIntervalMs);
    }


    /**
     * Synchronized because notify needs the worker's monitor. run holds that monitor except while
     * in wait, so a wake-up issued during a send pass blocks until the worker waits and is then
     * delivered, not lost.
     */
    public final synchronized void wakeUp() {
        this.notify();
    }


    public final void enqueue(PacketWrapper PacketWrapper) {
        this.sendQueue.add(PacketWrapper);
        this.wakeUp();
    }


    public final boolean isRunning() {
        return running;
    }

    public final void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * An exception in a pass, including an interrupt during wait, is printed, and the loop carries
     * on while running is true.
     */
    @Override
    public final synchronized void run() {
        while (this.running) {
            try {
                new StringBuilder("worker.self.isOnline").append(connection.currentUser.isOnline());
                new StringBuilder("sendQueue.size()").append(sendQueue.size());


                // The head packet is removed only after a successful send; on failure it stays at
                // the head and is tried again at the next wakeUp. One that can't be encoded is
                // dropped.
                while (running && NetService.isConnected() && sendQueue != null && sendQueue.size() > 0) {
                    PacketWrapper task = sendQueue.peek();
                    ByteBuffer frame = PacketCodec.writePacket(task.packet);

                    if (frame == null) {
                        sendQueue.poll();
                    } else if (connection.send(frame.array())) {
                        connection.heartbeatEnabled = true;
                        sendQueue.poll();
                    } else break;


                }
                wait();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        timer.cancel();
    }
}
