/*
 * Serializable place record with text, location, motion and rating fields, copyable through clone.
 */
package bank.model;

import java.io.Serializable;

public final class Snapshot  implements Serializable,Cloneable {

	public Snapshot() {

	}

	public String title;
	 
	public String id;

	public String description;

	public String address;
	
	public int index;

	public String region;

	public String country;

	public String city;

	public String phone;

	public float distance;

	public int count;

	public int rating;

	public float speed;
   
	public Double latitude;
	public Double longitude;

	public  String time ;
	
	public float bearing;

	/**
	 * Field-by-field copy; every field is a primitive, String or Double, all immutable, so the
	 * copy shares no mutable state with the original.
	 */
	public final Object clone() {
		Snapshot obj = null;
		try {
			obj = (Snapshot) super.clone();
		} catch (CloneNotSupportedException e) {
			// the class is Cloneable, so this is not expected
		}
		return obj;
	}

}
