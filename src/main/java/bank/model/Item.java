/*
 * Serializable catalog entry: name, description, price and unit strings, plus image and url.
 */
package bank.model;

import java.io.Serializable;

public final class Item implements Serializable {

	public String name;
	public String description;

	public String price;

	public String unit;

	public String image;

	public String url;

}
