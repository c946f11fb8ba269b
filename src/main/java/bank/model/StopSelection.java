/*
 * Serializable choice of a Stop, recording its index and label; the setters mirror the public
 * fields.
 */
package bank.model;

import java.io.Serializable;

public final class StopSelection implements Serializable {

	public StopSelection() {

	}

	public int index;
	public String label;
	public Stop stop;

	public final void setIndex(int avalue) {
		index = avalue;
	}

	public final void setStop(Stop avalue) {
		stop = avalue;
	}

	public final void setLabel(String avalue) {
		label = avalue;
	}
}
