package bank.model;

import java.io.Serializable;

/**
 * Adds one string value to Ledge and is itself Serializable.
 */
public final class Extra extends Ledge implements Serializable {

	public String extraValue; 
	
}
