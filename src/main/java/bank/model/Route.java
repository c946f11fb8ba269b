/*
 * Item sorted by its order string; comparison is lexicographic, so "10" sorts before "9".
 */
package bank.model;

import java.io.Serializable;

public final class Route extends BaseItem implements Serializable,
		Comparable {
	
	public String order = "0";
	public String code;
	public int sequence;

	public final int compareTo(Object other) {
		Route o = (Route) other;
		return order.compareTo(o.order);
	}

}
