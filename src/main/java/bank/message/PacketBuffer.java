package bank.message;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 接收报文缓冲区
 */
public final class PacketBuffer { 
    
    /* 期望包数 */
    private int expectedCount = 0; 
    
    /* 当前批次 */
    private int currentGroup = 0;  
    
    /* 收到的包数 */
    private int receivedCount = 0; 
    
    /* 最大序号 */
    private int maxSeq = 0;
    
    /* 收包缓冲 */
    public ConcurrentLinkedQueue<Message2> packets = new ConcurrentLinkedQueue<Message2>();
    
    /**
     * 保存包
     */
    public final void addPacket(Message2 p) {
        // id/10000 is the batch number. Example: id 120005 is batch 12. A packet from another
        // batch drops everything buffered so far.
        if ( packets.isEmpty() || (!packets.isEmpty() && (p.id/10000) != currentGroup) ) {
            clear();
            currentGroup = (p.id/10000);
        }
        // Only a type-3 packet sets the total. For id 120005 that total is 5, and completion is
        // impossible until it arrives.
        if ( p.type == 3 ) {
            expectedCount = p.id%10000;
        }
        packets.add(p);
        receivedCount++;
        if ( maxSeq < p.sequence ) maxSeq = p.sequence;
    }
    
    /**
     * 包是否已接收完成
     */
    public final boolean isComplete() {
        // Duplicates are counted too, so a resent packet can push receivedCount past the total and
        // the batch never reports complete.
        return expectedCount > 0 && expectedCount == receivedCount;
    }
    
    /**
     * 获取最大序号
     */
    public final int getMaxSeq() {
        return maxSeq;
    }
    
    /**
     * 清空包缓冲
     */
    public final void clear() {
        packets.clear();
        expectedCount = 0;
        currentGroup = 0;
        receivedCount = 0;
        maxSeq = 0;
    }
}
