package bank.net;

/**
 * The server's receipt for a sent chat message: who sent it, to whom, and the local random number
 * the message went out with.
 */
public final class RecallNotice {

	public String senderId;
	public String receiverId;
	public int priority;

	public RecallNotice(String senderId, String receiverId, int priority) {
		this.senderId = senderId;
		this.receiverId = receiverId;
		this.priority = priority;
	}
}
