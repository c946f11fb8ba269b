/*
 * Serializable pair of a contact's name and number, both public strings.
 */
package bank.model;

import java.io.Serializable;

public final class Contact implements Serializable {
	
    public Contact(){
    	
    }

	public String name;
	
	public String number;
	
}
