/*
 * Holds one chat message as a serializable value object: sender, receiver, ids, text, file and
 * media locations, send time, delivery flags and counters. equals and hashCode agree on five
 * fields (kind, msgType, priority, messageId, sendTime), while compareTo orders messages by their
 * minute-precision send time and then by version, so sorting and equality use different keys. The
 * three constructors differ in which fields they set and in their sending and read flags; the rest
 * is plain getters and setters.
 */
package bank.net;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class ChatMessage implements Serializable, Cloneable, Comparable {


    protected boolean self;

    protected String senderName;

    protected String receiverName;

    protected String messageId;

    public String content;

    /**
     * msgType starts at 9, text and extraInfo at an empty string and filePath at "0", so a message
     * built with the no-argument constructor has non-null text and filePath.
     */
    protected int msgType = 9;

    protected String text = "";

     protected String filePath = "0";

    protected int kind;

    protected String extraInfo = "";

    protected String sendTime;

    protected int priority;

    /**
     * Public and has no setter here; it stays null until other code assigns it, and getStatus
     * returns it as is.
     */
    public SendState status;

    protected String nearId;

    protected String sessionId;

    protected String chatId;

    protected boolean sending;

    protected String mediaUrl; 

    protected boolean read; 

    protected int retryCount;

    /**
     * These public fields are read and written directly. version breaks ties in compareTo when two
     * send times fall in the same minute, and ttl starts at 100.
     */
    public byte format = 0;
    public int version = 0;
    public int count;
    public int index = 0;
    public long timestamp = 0;
    public int ttl = 100;

    protected String peerId;


    public ChatMessage() {
    }


    public final String getMessageId() {
        return messageId;
    }


    public final void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public static enum SendState {
        SENDING, FAILED, SUCC;
    }


    public final String getChatId() {
        return this.chatId;
    }


    /**
     * Marks the message as still sending and already read; version stays 0 and the text and file
     * fields keep their defaults.
     */
    public ChatMessage(String messageId, String mediaUrl, String nearId, String senderName,
                       String receiverName, String sendTime, String chatId,
                       byte format) {
        this.messageId = messageId;
        this.mediaUrl = mediaUrl;
        this.nearId = nearId;
        this.senderName = senderName;
        this.receiverName = receiverName;
        this.sendTime = sendTime;
        this.chatId = chatId;
        this.sending = true;
        this.read = true;
        this.format = format;
    }

    /**
     * Same as the constructor above, but the read flag and version come from the caller.
     */
    public ChatMessage(String messageId, String mediaUrl, String nearId, String senderName,
                       String receiverName, String sendTime, String chatId,
                       boolean read, byte format, int version) {
        this.messageId = messageId;
        this.mediaUrl = mediaUrl;
        this.nearId = nearId;
        this.senderName = senderName;
        this.receiverName = receiverName;
        this.sendTime = sendTime;
        this.chatId = chatId;
        this.sending = true;
        this.read = read;
        this.format = format;
        this.version = version;
    }

    /**
     * The first argument is stored as receiverName, not sessionId, and sessionId stays null.
     * sending stays false, so isSending reports false for messages built this way.
     */
    public ChatMessage(String sessionId, String sendTime, String chatId,
                       byte format, int version) {
        this.receiverName = sessionId;
        this.sendTime = sendTime;
        this.chatId = chatId;
        this.read = true;
        this.format = format;
        this.version = version;
    }

    public final boolean isSelf() {
        return this.self;
    }


    public final void setSelf(boolean self) {
        this.self = self;
    }


    public final String getSenderName() {
        return this.senderName;
    }

    public final void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public final String getPeerId() {
        return this.peerId;
    }

    public final void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    public final void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }


    public final String getExtraInfo() {
        return this.extraInfo;
    }

    public final void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public final String getReceiverName() {
        return this.receiverName;
    }

    public final void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public final String getMediaUrl() {
        return this.mediaUrl;
    }

    public final String getSendTime() {
        return this.sendTime;
    }

    public final void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public final boolean isSending() {
        return this.sending;
    }

    /**
     * Only clears the sending flag; the send state held in status is not changed.
     */
    public final void markSent() {
        this.sending = false;
    }

    public final void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public final int getMsgType() {
        return this.msgType;
    }

    public final int getRetryCount() {
        return this.retryCount;
    }

    public final void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public final boolean isRead() {
        return this.read;
    }

    public final void setRead(boolean read) {
        this.read = read;
    }

    public final void setKind(int kind) {
        this.kind = kind;
    }

    public final void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public final String getSessionId() {
        return this.sessionId;
    }

    public final SendState getStatus() {
        return this.status;
    }


    public final void setPriority(int priority) {
        this.priority = priority;
    }

    public final int getPriority() {
        return this.priority;
    }

    public final String getText() {
        return this.text;
    }

    public final void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public final String getFilePath() {
        return this.filePath;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final void setNearId(String nearId) {
        this.nearId = nearId;
    }

    public final String getNearId() {
        return this.nearId;
    }

    /**
     * Object.clone makes a shallow copy, so the copy shares the same String and SendState
     * references; copy and clone behave the same.
     */
    public final ChatMessage copy() throws CloneNotSupportedException {
        return (ChatMessage) super.clone();
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return (ChatMessage) super.clone();
    }

    /**
     * Uses the same five fields as equals, so equal messages get equal hash codes; a null
     * messageId or sendTime contributes 0.
     */
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + kind;
        result = prime * result + msgType;
        result = prime * result + priority;
        result = prime * result + ((messageId == null) ? 0 : messageId.hashCode());
        result = prime * result + ((sendTime == null) ? 0 : sendTime.hashCode());
        return result;
    }

    /**
     * Two messages with the same kind, type, priority, id and send time are equal even when their
     * text, sender or flags differ.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ChatMessage other = (ChatMessage) obj;
        if (kind != other.kind)
            return false;
        if (msgType != other.msgType)
            return false;
        if (priority != other.priority)
            return false;
        if (messageId == null) {
            if (other.messageId != null)
                return false;
        } else if (!messageId.equals(other.messageId))
            return false;
        if (sendTime == null) {
            if (other.sendTime != null)
                return false;
        } else if (!sendTime.equals(other.sendTime))
            return false;
        return true;
    }

    /**
     * Returns 0 when either send time is null or empty, or when either fails to parse, so such
     * messages compare as tied with the message they are compared against.
     */
    private final int compareByTime(ChatMessage another) {
        Date thisDate = null;
        Date anotherDate = null;
        int ret = 0;

        boolean thisHasDate = sendTime != null && !"".equals(sendTime);
        boolean anotherHasDate = another.sendTime != null &&
                !"".equals(another.sendTime);

        if (!thisHasDate || !anotherHasDate) {
            return 0;
        }

        // Only the pattern up to the minute is parsed, so two messages sent within the same minute
        // reach the version tie-break. For example, equal minutes with versions 2 and 5 give a
        // negative result, and version 2 sorts first.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            thisDate = sdf.parse(sendTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            anotherDate = sdf.parse(another.sendTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (thisDate != null && anotherDate != null
                ) {
            // When the minutes match, the lower version sorts first; equal versions give 0.
            if (thisDate.compareTo(anotherDate) == 0)
                ret = Integer.compare(version, another.version);
            else
                ret = thisDate.compareTo(anotherDate);
        }

        return ret;
    }

    /**
     * The cast throws ClassCastException when o is not a ChatMessage.
     */
    @Override
    public final int compareTo(Object o) {
        return compareByTime((ChatMessage) o);
    }


    public final int getCount() {
        return count;
    }


    public final int getVersion() {
        return version;
    }


    public final int getTtl() {
        return ttl;
    }
}
