/*
 * Item describing a stop with many display fields, several routed differently from BaseItem: mode
 * writes the title, comment reads and writes desc, and enabled uses a field of Stop's own. Stops
 * order by key, which Trip.getStops relies on when it sorts its list.
 */
package bank.model;

import java.io.Serializable;

public final class Stop extends BaseItem implements Serializable, Cloneable,
		java.lang.Comparable {
	
	public String title = "";
	public String subtitle = "";
	public String summary = "";
	 
	public String address = "";    
	public String contact = "";      
	
	@Override
	public final void setMode(String avalue) {
		title = avalue;
	}
	
	/**
	 * Sets Stop's own enabled field, which hides BaseItem's private one; isEnabled below reads the
	 * same field, so the pair stays consistent.
	 */
	@Override
	public final void setEnabled(boolean avalue){
		enabled = avalue; 
    }
	
	/**
	 * Reads desc, not the inherited comment, which therefore stays "" for a Stop whatever
	 * setComment receives.
	 */
	@Override
	public final String getComment(){
		return desc; 
    }
	@Override
	public final void setComment(String avalue){
		desc = avalue; 
    }

	public final void setHidden(boolean avalue){
		hidden = avalue; 
    }

	/**
	 * Lexicographic order on key, so keys "10" and "9" sort with "10" first; a null key on either
	 * side throws NullPointerException.
	 */
	public final int compareTo(Object other) {
		Stop o = (Stop) other;
		return key.compareTo(o.key);
	}
	
	@Override
	public final String getKey() {
		return key;
	}

	@Override
	public final void setKey(String newKey) {
		key = newKey;
	}

	@Override
	public final String getValue() {
		return value;
	}

	@Override
	public final void setValue(String newValue) {
		value = newValue;
	}

	public final void setSource(String avalue){
		source = avalue; 
    }
	
	public final boolean isEnabled(){
		return enabled; 
    }
	  
	public final void setEndTime(String avalue){
		endTime = avalue; 
    }
	
	public final String getSource(){
		return source; 
    }
	public final void setLastSeen(String avalue){
		lastSeen = avalue; 
    }
	
	public final String  getEndTime(){
		return endTime; 
    }
	public final void setPosition(String avalue){
		position = avalue; 
    }
	
	public final String getLastSeen(){
		return lastSeen; 
    }
	public final void setGrade(String avalue){
		grade = avalue; 
    }
	
	/**
	 * No setter exists here, so this returns "" unless code in the package assigns country.
	 */
	public final String getCountry(){
		return country; 
    }
	public final void setLocation(String avalue){
		location = avalue; 
    }
	
	public final void setAlias(String avalue){
		alias = avalue; 
    }
	
	public final boolean isHidden(){
		return hidden; 
    }
	
	public final String getPosition(){
		return position; 
    }
	
	public final void setAltName(String avalue){
		altName = avalue; 
    }
	
	public final String getLocation(){
		return location; 
    }
	 
	public final void setOrigin(String avalue){
		origin = avalue; 
    }
	
	public final String getAltName(){
		return altName; 
    }
	 
	/**
	 * Returns statusText, which is separate from the public status field and has no setter, so it
	 * stays "" unless code in the package assigns it.
	 */
	public final String getStatus(){
		return statusText; 
    }
	 
	public final String getCategory(){
		return category; 
    }
	
	public final String getOrigin(){
		return origin; 
    }
	
    /**
     * No default, so getSource returns null until setSource is called.
     */
    protected String source; 
	
    protected String origin = ""; 

	public String status = ""; 
	 
	private String detail = ""; 
	 
	public String grade = "A"; 
	 
	private String district = "";
	public String street = "";    
	 	 
	protected String position = ""; 

	protected String statusText = "";  
	 
	protected boolean enabled;

	protected boolean hidden = false;

	/**
	 * Stays null until setEndTime is called, unlike lastSeen, which starts as "".
	 */
	protected String endTime;

	protected String lastSeen = "";

	protected String country = "";

	protected String location = "";

	protected String alias;

	protected String altName;

	protected String category = "";

	protected String desc = "";

	// default text: location unavailable
	protected String locationText = "\u65e0\u6cd5\u83b7\u53d6\u4f4d\u7f6e";

	public String caption;
	public boolean marked;
	public String extra;
	public String label;
	public String code;
	public String group;

	private String region = "";
	private String area = "";
	private String zone = "";
	private String section = "";
	private String memo = "";
	private String hint = "";
	private String brief = "";
	private String footnote = "";

	protected String phone = "";
	public String city = "";

	protected String info = "";
	protected String detailText = "";
	protected String distanceText = "";
	protected String timeText = "";
	protected String typeText = "";
	protected String imageUrl = "";
	protected String linkUrl = "";
	protected String extraText = "";
	protected String groupName = "";

	public String primaryText = "";
	public String secondaryText = "";

	public int order = 0;
	public int offset = 0;
	public int progress = 0;
	public int size = 20;

	public String typeCode = "2";
	public boolean visible = true;

}
