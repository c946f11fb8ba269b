/*
 * Trip variant whose key and value live in its own name2 and address2 fields rather than the
 * inherited ones; it also holds a first Stop and a stops2 list.
 */
package bank.model;

import java.io.Serializable;
import java.util.List;

public final class Line extends Trip implements Serializable, Cloneable, Comparable {

	public Line() {
	}

	/**
	 * Sorts by name2, the same string getKey returns.
	 */
	public final int compareTo(Object other) {
		Line o = (Line) other;
		return name2.compareTo(o.name2);
	}

	@Override
	public final String getKey() {
		return name2;
	}

	@Override
	public final void setKey(String newKey) {
		name2 = newKey;
	}

	@Override
	public final String getValue() {
		return address2;
	}

	@Override
	public final void setValue(String newValue) {
		address2 = newValue;
	}

	public Stop firstStop = null;
	 
	public List<Stop> stops2;
	
	private String name2;
	private String address2 = "";

}
