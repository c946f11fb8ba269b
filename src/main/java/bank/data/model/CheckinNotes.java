package bank.data.model;

import java.io.Serializable;

/**
 * A check-in record; time is in seconds.
 */
public class CheckinNotes implements Serializable {

	public String id;
	public String time;
}
