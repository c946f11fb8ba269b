package bank.data.model;

/**
 * A discussion session (rtx_near type 15).
 */
public class DiscussContact extends SessionInfo {

	public DiscussContact(String nearId) {
		id = nearId;
	}
}
