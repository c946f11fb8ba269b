/*
 * Serializable choice of a Route with its list index and label.
 */
package bank.model;

import java.io.Serializable;

public final class RouteSelection implements Serializable {

	public RouteSelection() {

	}

	public int index = 0;
	public String label;
	public Route route;

}
