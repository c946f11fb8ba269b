/*
 * Serializable type with no fields; instances carry no state.
 */
package bank.model;

import java.io.Serializable;

public final class Marker2 implements Serializable {
	
	public Marker2(){
		
	}

}
