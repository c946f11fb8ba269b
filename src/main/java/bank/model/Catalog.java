/*
 * Serializable catalog: a title with lists of OrgNode categories and Item entries.
 */
package bank.model;

import java.io.Serializable;
import java.util.List;

public final class Catalog implements Serializable {

	public String title;

	public List<OrgNode> categories;
	public List<Item> items;

}
