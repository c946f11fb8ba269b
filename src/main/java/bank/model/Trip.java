/*
 * Item for a trip holding stops, favorites and photos, with owner mapped onto label and kind code
 * onto grade. Constructors differ in which lists they create, and both stop lists are returned
 * sorted by Stop key.
 */
package bank.model;

import bank.message.Message3;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class Trip extends BaseItem implements Serializable, Cloneable {

	public Trip() {

	}

	/**
	 * Returns grade, "G" by default, instead of BaseItem's fixed kind code.
	 */
	public final String getKindCode() {
		return grade;
	}

	public final String getOwner() {
		return label;
	}

	public final void setOwner(String avalue) {
		label = avalue;
	}

	public String label;
	public String address = ""; 
	public String grade = "G"; 
	
	public ArrayList<Stop> stops;
	private ArrayList<Stop> favorites; 
	
	protected ArrayList<Message3> photos;
	public String image;
	
	public final void setAddress(String avalue) {
		address = avalue;
	}

	/**
	 * Creates photos and stops but not favorites, so getFavorites returns null for trips built
	 * this way; the no-argument constructor creates none of the three.
	 */
	public Trip(String k) {
		key = k;
		photos = new ArrayList<Message3>();
		stops = new ArrayList<Stop>();
	}

	public Trip(String k, String v, String t, String a) {
		key = k;
		value = v;
		title = t;
		address = a;
		photos = new ArrayList<Message3>();
		stops = new ArrayList<Stop>();
		favorites = new ArrayList<Stop>(); 
	}

	public Trip(String k, String v, String t, String a, String s) {
		key = k;
		value = v;
		title = t;
		address = a;
		text = s;
		photos = new ArrayList<Message3>();
		stops = new ArrayList<Stop>();
		favorites = new ArrayList<Stop>(); 
	}

	public Trip(String aKey, String aValue, String aTitle, String aImage,
			boolean aSelected, String aText) {
		key = aKey;
		value = aValue;
		title = aTitle;
		image = aImage;
		selected2 = aSelected;
		text = aText;
		photos = new ArrayList<Message3>();
		stops = new ArrayList<Stop>();
		favorites = new ArrayList<Stop>(); 

	}

	/**
	 * Sorts the list in place on each call, so callers holding it see the new order; if sorting
	 * throws, for example on a null key, the trace is printed and the list is returned in whatever
	 * order sorting left it.
	 */
	public final ArrayList<Stop> getStops() {
		if (stops != null) {
			try {
				Collections.sort(stops);
			}
			catch (Exception ex) {
				ex.printStackTrace();	
			}
		}
		return stops;
	}

	public final ArrayList<Stop> getFavorites() {
		if (favorites != null) {
			try {
				Collections.sort(favorites);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return favorites;
	}

	public boolean selected2 = false;

	/**
	 * Reads selected2, set by the six-argument constructor or directly, since BaseItem's selected
	 * is private.
	 */
	public final boolean isSelected() {
		return selected2;
	}

	public String order = "0";

	public String name = "";

	public String phone = ""; 

	private String email = ""; 

	private String rating = "0"; 

	public String title = "";  
	private int total = 0;

}
