/*
 * Serializable base record keyed by a string, carrying text, value, comment, owner and many public
 * display fields that subclasses such as Stop, Trip, Route and Note reuse. Equality depends only
 * on the key and the concrete class, and several accessors are rerouted by subclasses to fields of
 * their own.
 */
package bank.model;

import java.io.Serializable;

public class BaseItem implements Serializable, Cloneable {

	public BaseItem() {
	}

	public BaseItem(String k, String v) {
		this();
		key = k;
		value = v;
	}

	public byte kind = 0;

	public String note;

	public int count;

	/**
	 * Returns "G" here, since kindCode has no setter; Trip overrides this to return its grade
	 * instead.
	 */
	public String getKindCode() {
		return kindCode;
	}

	private boolean selected = false;
	public int rank = 0;
	public int score = 0;

	// stores the number as the item's text
	public final void setCount(int number) {
		text = String.valueOf(number);
	}

	private String mode = "";

	protected String key;

	public void setMode(String newMode) {
		mode = newMode;
	}

	private boolean enabled;

	public void setEnabled(boolean newEnabled) {
		enabled = newEnabled;
	}

	protected String comment = "";

	public String getComment() {
		return comment;
	}

	public void setComment(String newComment) {
		comment = newComment;
	}

	private String owner;

	public String getOwner() {
		return owner;
	}

	public void setOwner(String newOwner) {
		owner = newOwner;
	}

	protected String text;

	public final String getText() {
		return text;
	}

	public final void setText(String newText) {
		text = newText;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String newKey) {
		key = newKey;
	}

	/**
	 * Equal only when the keys match and both runtime class names match, so a Note and a Stop both
	 * keyed "a" are unequal; the other item's key must be non-null or the call throws.
	 */
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} else if (obj instanceof BaseItem) {
			BaseItem other = (BaseItem) obj;
			return other.key.equals(key)
					&& other.getClass().getName()
							.equals(this.getClass().getName());
		}

		return false;

	}

	protected String value;

	public String getValue() {
		return value;
	}

	public void setValue(String newValue) {
		value = newValue;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int level;

	public String tag;
	public int weight;

	private String kindCode = "G";

	public boolean isSelected() {
		return selected;
	}

	public String state = "0";
	public int priority;
	public int stage = 0;

	public String remark = "";

}
