package bank.custom.listener;

import bank.net.ChatMessage;
import bank.net.RecallNotice;

/**
 * Told by the connection of each incoming chat message and of each send receipt.
 */
public interface ChatListener {

	/** Returns true when this listener consumed the message. */
	boolean onChatMessage(ChatMessage message);

	boolean onRecall(RecallNotice notice);
}
