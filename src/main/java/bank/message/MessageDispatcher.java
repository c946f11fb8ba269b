/*
 * Runs a thread that drains queued messages into the chat database, saving each one only when no
 * entry matches its to field, payload and order. Callers add messages through enqueue, which wakes
 * the thread, and the thread waits again once the queue is empty.
 */
package bank.message;

import bank.app.AppContext;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 消息分发器
 */
public final class MessageDispatcher extends Thread {
    
    /* 是否在运行中 */
    protected boolean running = true;
	
	/* 操作队列 */
	protected Queue<Message3> queue = new ConcurrentLinkedQueue<Message3>();
	
	/**
	 * 唤醒本线程
	 */
	private synchronized void wakeUp() {
        // notify needs this object's monitor, and run holds it except while waiting, so a caller
        // blocks here until the dispatcher reaches wait.
        notify();
    }
    
    public final void enqueue(Message3 message) {
        queue.add(message);
        wakeUp();
    }
    
    /**
     * The loop reads the flag only after the thread wakes, so clearing it takes effect at the next
     * wake-up.
     */
    public final void setRunning(boolean running) {
    	this.running = running;
    }

    @Override
    public final synchronized void run() {
    	while ( running ) {
    		try {
    		    new StringBuilder("dbMsgQueue:        ").append(queue.size());
    			while(queue.size() > 0) {
                    //获取任务对象
                    Message3 messageInfo = queue.peek();
                    new StringBuilder("nearId:  ").append(messageInfo.getGroup()).append("    ").append(messageInfo.getSubject())
                            .append("           messageInfo.getMsgType():       ").append(messageInfo.getPriority())
                            .append("是否是自己：").append(messageInfo.isSelf());
                    if ( messageInfo != null ) {
                        //数据库中尚无该消息时保存
                        try {
                            if(AppContext.chatDatabase.queryCount(messageInfo.to, messageInfo.payload, messageInfo.order) == 0){
                                AppContext.chatDatabase.saveMessage(messageInfo);
                            }
                        }catch (Exception exception){
                            exception.printStackTrace();
                        }
                        // The message is removed even when saving threw, so a failing message is
                        // dropped rather than retried.
                        queue.poll();
                    }
                }
                wait();
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    }
    
}
