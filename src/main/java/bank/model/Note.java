/*
 * Item keyed through the inherited key, adding public owner and body strings.
 */
package bank.model;

import java.io.Serializable;

public final class Note extends BaseItem implements Serializable {

		public Note() {
			
		}
		
		public Note(String k) { 
		    key = k; 
		} 

		/**
		 * Distinct from the value read and written by the inherited getOwner and setOwner.
		 */
		public String owner; 
      
    	public String body;  
}
