package bank.model;

/**
 * Holds the search text, a Ledge filter and a sort value. It is not Serializable.
 */
public final class Query {

	public Query() {

	}

	public String text;
	public Ledge filter;
	public String sort;

}
