/*
 * Holds one chat message: identifiers, sender and receiver, group, subject, body, time text and
 * delivery state such as read, acknowledgement, encoding and order. Instances sort by their time
 * text read as yyyy-MM-dd HH:mm and then by order. Equality and hashing use only group id,
 * priority, flag, message id and time. Objects can be shallow-copied through clone or copy.
 */
package bank.message;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 消息实体
 */
public final class Message3 implements Serializable, Cloneable, Comparable {

	protected int sequence;
	public String payload;
	protected String sender;

	public enum MessageStatus {
		SENDING, FAILED, SUCC
	};

	/* 消息状态 */
	public MessageStatus status;

	/* id */
	protected String msgId;

	/**
	 * Starts at 9 unless setPriority changes it, and it takes part in equals and hashCode.
	 */
	protected int priority = 9;
	protected int flag;
	protected String version = "0";
	protected int groupId;

	/* 群组nearid */
	protected String group;

	/* 发送者 */
	protected String from;

	/* 消息主题 */
	protected String subject;

	/* 消息内容 */
	protected String message = "";

	/* 接收者 */
	protected String receiver;
	protected String nearId;
	protected String to;

	/* 是否已读 */
	protected boolean read;

	/* 是否需要回销 */
	protected boolean needAck;
	protected boolean self;
	protected String note = "";
	protected String time;

	/* 消息编码 */
	public byte encoding = 0;
	public int order = 0;// 消息序號

	/* 消息状态 */
	public int state = 0;
	public long timestamp = 0L;
	
	/* 尝试发送次数 */
	public int maxRetry = 100;
	public int packetIndex;

	public Message3() {
	}

	/**
	 * Marks the message read and takes the acknowledgement need from isMulti; the note argument is
	 * stored in to, while the note field keeps its empty default.
	 */
	public Message3(String msgId, String receiver, String group, String title,
			String sender, String time, String note, boolean isMulti, byte encoding, int order) {
		this.msgId = msgId;
		this.receiver = receiver;
		this.group = group;
		this.subject = title;
		this.from = sender;
		this.time = time;
		this.to = note;
		this.read = true;
		this.needAck = isMulti;
		this.encoding = encoding;
		this.order = order;
	}

	/**
	 * Leaves message id, receiver, group and subject null and read false, and always requires
	 * acknowledgement.
	 */
	public Message3(String from, String time, String to, byte encoding, int order) {
		this.from = from;
		this.time = time;
		this.to = to;
		this.needAck = true;
		
        this.encoding = encoding;
        this.order = order;
	}

	/**
	 * Matches the ten-argument constructor except that acknowledgement is always required and
	 * order stays 0.
	 */
	public Message3(String msgId, String receiver, String group, String title,
			String sender, String time, String note, byte encoding) {
		this.msgId = msgId;
		this.receiver = receiver;
		this.group = group;
		this.subject = title;
		this.from = sender;
		this.time = time;
		this.to = note;
		this.read = true;
		this.needAck = true;
		
        this.encoding = encoding;
	}
	
	public final int getMaxRetry() {
		return maxRetry;
	}

	public final int getPriority() {
		return priority;
	}

	public final void setPriority(int priority) {
		this.priority = priority;
	}

	public final String getMessage() {
		return message;
	}

	public final void setMessage(String message) {
		this.message = message;
	}

	public final boolean isSelf() {
		return self;
	}

	public final void setSelf(boolean isSelf) {
		this.self = isSelf;
	}
	
	public final MessageStatus getStatus() {
		return status;
	}

	public final void setFlag(int flag) {
		this.flag = flag;
	}

	public final void setVersion(String version) {
		this.version = version;
	}

	public final void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public final void setGroup(String nearId) {
		this.group = nearId;
	}

	public final void setFrom(String from) {
		this.from = from;
	}

	/**
	 * Returns 0 when either time is null or empty, or when either fails to parse (the parse error
	 * is printed), so such a message compares as equal to any other.
	 */
	private int compareTime(Message3 messageInfo) {
		String addtime1 = this.time;
		String addtime2 = ((Message3) messageInfo).time;
		int flag1 = 0;
		if (addtime1 == null || "".equals(addtime1) || addtime2 == null
				|| "".equals(addtime2)) {
			return flag1;
		}
		DateFormat df = null;
		Date d1 = null;
		Date d2 = null;

		// A new formatter is made for each call, so comparisons never share a SimpleDateFormat
		// instance across threads.
		df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			d1 = df.parse(addtime1);
		} catch (ParseException e) {
			d1 = null;
			e.printStackTrace();
		}
		try {
			d2 = df.parse(addtime2);
		} catch (ParseException e) {
			d2 = null;
			e.printStackTrace();
		}
		if (d1 != null && d2 != null) {
			int result;

			result = d1.compareTo(d2);
			// 当两条消息时间戳相同时，
			if (result == 0) {
				int order2 = ((Message3) messageInfo).order;
				// When the times tie, order decides: orders 3 and 5 give -1, and equal orders give
				// 0.
				result = this.order < order2 ? -1 : (this.order == order2 ? 0 : 1);
			}
			flag1 = result;
		}
		return flag1;
	}

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Makes the same shallow copy as clone, returned already typed as Message3.
     */
    public  final Message3  copy() throws CloneNotSupportedException {
        return  (Message3) super.clone();
    }

	@Override
	public final int compareTo(Object msg2) {
		return compareTime((Message3) msg2);
	}

	public final void setNearId(String nearId) {
		this.nearId = nearId;
	}

	public final String getNearId() {
		return nearId;
	}

	public final int getFlag() {
		return flag;
	}

	public final String getVersion() {
		return version;
	}

	public final String getGroup() {
		return group;
	}

	public final String getFrom() {
		return from;
	}

	public final void setTime(String time) {
		this.time = time;
	}

	public final String getTime() {
		return time;
	}

	public final void setNeedAck(boolean needAck) {
		this.needAck = needAck;
	}

	public final boolean isNeedAck() {
		return needAck;
	}

    public final boolean isRead() {
        return read;
    }

    /**
     * This is the only way to clear read after construction, and nothing here sets it back to
     * true.
     */
    public final void markUnread() {
        this.read = false;
    }

	public final String getTo() {
		return to;
	}

	public final String getNote() {
		return note;
	}

	public final void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public final void setSender(String sender) {
		this.sender = sender;
	}

	public final void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public final String getMsgId() {
		return msgId;
	}

	public final String getReceiver() {
		return receiver;
	}

	public final void setSubject(String title) {
		this.subject = title;
	}

	public final String getSubject() {
		return subject;
	}

	public final void setSequence(int seqeuence) {
		this.sequence = seqeuence;
	}

	public final int getSequence() {
		return sequence;
	}

	public final String getSender() {
		return sender;
	}

	public final void setNote(String note) {
		this.note = note;
	}

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Message3 other = (Message3) obj;
        if (groupId != other.groupId)
            return false;
        if (priority != other.priority)
            return false;
        if (flag != other.flag)
            return false;
        if (msgId == null) {
            if (other.msgId != null)
                return false;
        } else if (!msgId.equals(other.msgId))
            return false;
        if (time == null) {
            if (other.time != null)
                return false;
        } else if (!time.equals(other.time))
            return false;
        return true;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + groupId;
        result = prime * result + priority;
        result = prime * result + flag;
        result = prime * result + (msgId == null ? 0 : msgId.hashCode());
        result = prime * result + (time == null ? 0 : time.hashCode());
        return result;
    }
}
