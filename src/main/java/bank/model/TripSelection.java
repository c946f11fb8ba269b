/*
 * Serializable choice of a Trip with index and label; stop has no setter and is assigned directly.
 */
package bank.model;

import java.io.Serializable;

public final class TripSelection implements Serializable {

	public TripSelection() {

	}

	public int index;
	public String label;
	public Trip trip;
	public Stop stop;

	public final void setIndex(int avalue) {
		index = avalue;
	}

	public final void setTrip(Trip avalue) {
		trip = avalue;
	}

	public final void setLabel(String avalue) {
		label = avalue;
	}
}
