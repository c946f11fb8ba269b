/*
 * Serializable wrapper around a list of Segment objects, null until assigned.
 */
package bank.model;

import java.io.Serializable;
import java.util.List;

public final class SegmentList implements Serializable {
	
	public SegmentList() {

	}

	public List<Segment> segments; 
	 
}
