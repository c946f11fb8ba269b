package bank.model;

/**
 * Holds the search text, a Ledge (bank.data.model.Notice) filter and a sort value. It is not Serializable.
 */
public final class Query {

	public Query() {

	}

	public String text;
	public bank.data.model.Notice filter;
	public String sort;

}
