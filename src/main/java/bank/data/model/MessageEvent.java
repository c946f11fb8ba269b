package bank.data.model;

import android.os.Bundle;

/**
 * An event posted on the event bus: its name and its data.
 */
public class MessageEvent {

	public String name;
	public Bundle data;

	public MessageEvent(String name) {
		this.name = name;
	}
}
