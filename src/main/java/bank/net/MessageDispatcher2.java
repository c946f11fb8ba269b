package bank.net;

import bank.app.AppContext;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A single thread that writes queued messages into chat history, skipping any whose chat, content
 * and version are already stored.
 */
public final class MessageDispatcher2 extends Thread {

    protected Queue<ChatMessage> queue;

    protected boolean running;

    public MessageDispatcher2() {
        this.running = true;
        this.queue = new ConcurrentLinkedQueue<ChatMessage>();
    }

    /**
     * notify needs this object's monitor, hence synchronized; it wakes run() out of wait().
     */
    private synchronized void wakeUp() {
        this.notify();
    }


    public final void enqueue(ChatMessage message) {
        this.queue.add(message);
        this.wakeUp();
    }

    public final void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Holds the monitor for the whole loop and releases it only inside wait(), so a caller's
     * wakeUp blocks until the queue is drained.
     */
    @Override
    public final synchronized void run() {
        while (running) {
            try {
                new StringBuilder("dbMsgQueue:        ").append(queue.size());

                while (queue.size() > 0) {
                    ChatMessage messageInfo = queue.peek();

                    new StringBuilder("nearId:  ").append(messageInfo.getNearId()).append("    ").append(messageInfo.getSenderName())
                            .append("           messageInfo.getMsgType():       ").append(messageInfo.getMsgType())
                            .append("是否是自己：").append(messageInfo.isSelf());

                    if (messageInfo != null) {
                        /**
                         * 消息入库
                         */
                        try {
                            if (AppContext.chatDatabase.hasHistorySeq(messageInfo.getChatId(), messageInfo.content, messageInfo.getVersion()) == 0) {
                                AppContext.chatDatabase.insertHistory(messageInfo);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Polled even when the lookup or insert throws, so a failing message is
                        // dropped rather than retried endlessly.
                        queue.poll();
                    }
                }
                wait();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
