/*
 * Holds a pushed notice together with a user id and a push string.
 */
package bank.data.model;

public class AppEvent {

	public Notice notice;
	public String userId;
	public String push;
}
