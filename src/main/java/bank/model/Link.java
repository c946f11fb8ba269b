/*
 * Serializable directed pair of from and to strings.
 */
package bank.model;

import java.io.Serializable;

public final class Link implements Serializable {
	
	public Link() {

	}

	public String from;
	
	public String to;
	
}
