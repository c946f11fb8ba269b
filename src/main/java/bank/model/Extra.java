package bank.model;

import java.io.Serializable;

/**
 * Adds one string value to a Ledge (bank.data.model.Notice) and is itself Serializable.
 */
public final class Extra extends bank.data.model.Notice implements Serializable {

	public String extraValue; 
	
}
