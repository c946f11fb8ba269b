/*
 * Mutable link tying a position number to a Stop and a Note.
 */
package bank.model;

public final class Bookmark  {

	 public Bookmark() {
		 
	 }
	 
	 public int position;
	 
	 public Stop stop;
	 
	 public Note note;
	 
}
