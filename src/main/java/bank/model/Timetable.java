/*
 * Serializable schedule for a date: a count, a Line list, a note and the next Stop.
 */
package bank.model;

import java.io.Serializable;
import java.util.List;

public final class Timetable implements Serializable {

 public Timetable() {
	
}

 public String date;
 public int count;
 public List<Line> lines;
 public String note; 
 public Stop nextStop;
}
