/*
 * Plain map place data whose clone() returns a field-by-field copy; because the class is
 * Cloneable, the catch cannot run.
 */
package bank.data.model;

/**
 * A place found on the map.
 */
public class PoiInfo2 implements Cloneable {

	public String name;
	public String address;
	public String city;
	public double latitude;
	public double longitude;

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
