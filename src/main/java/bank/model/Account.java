/*
 * Serializable holder grouping an account's id, user, token and secret strings.
 */
package bank.model;

import java.io.Serializable;

public final class Account implements Serializable,Cloneable {

	public String id;
	public String user;
	public String token;
	public String secret;

}
