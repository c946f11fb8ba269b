/*
 * Serializable named span given by start and length; nextId is one static value shared by all
 * instances.
 */
package bank.model;

import java.io.Serializable;

public final class Segment implements Serializable {
	
	public Segment() {

	}

	public int start;
	
	public int length;
	
	public String name;
	
	public static int nextId = -1;
	
}
