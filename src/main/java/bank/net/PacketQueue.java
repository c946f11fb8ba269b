package bank.net;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 接收报文缓冲区
 */
public final class PacketQueue { 
    
    /* 期望包数 */
    private int expectedCount = 0; 
    
    /* 当前批次 */
    private int currentGroup = 0;  
    
    /* 收到的包数 */
    private int receivedCount = 0; 
    
    /* 最大序号 */
    private int maxSeq = 0;
    
    /* 收包缓冲 */
    public ConcurrentLinkedQueue<Packet> queue = new ConcurrentLinkedQueue<Packet>();
    
    /**
     * 保存包
     */
    public final void add(Packet p) {
        // id/10000 is the batch number. Example: id 120005 is batch 12. A packet from another
        // batch drops everything buffered so far.
        if ( queue.isEmpty() || (!queue.isEmpty() && (p.index/10000) != currentGroup) ) {
            reset();
            currentGroup = (p.index/10000);
        }
        // Only a priority-3 packet sets the total. For id 120005 that total is 5, and completion is
        // impossible until it arrives.
        if ( p.priority == 3 ) {
            expectedCount = p.index%10000;
        }
        queue.add(p);
        receivedCount++;
        if ( maxSeq < p.num ) maxSeq = p.num;
    }
    
    public final void offer(Packet p) {
        add(p);
    }

    /**
     * 包是否已接收完成
     */
    public final boolean isComplete() {
        // Duplicates are counted too, so a resent packet can push receivedCount past the total and
        // the batch never reports complete.
        return expectedCount > 0 && expectedCount == receivedCount;
    }
    
    public final boolean hasPackets() {
        return isComplete();
    }

    /**
     * Drops the packet at the head of the queue.
     */
    public final void discardHead() {
        queue.poll();
    }

    /**
     * 获取最大序号
     */
    public final int getSyncNumber() {
        return maxSeq;
    }
    
    /**
     * 清空包缓冲
     */
    public final void reset() {
        queue.clear();
        expectedCount = 0;
        currentGroup = 0;
        receivedCount = 0;
        maxSeq = 0;
    }
}
