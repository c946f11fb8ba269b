/*
 * Serializable pairing of a key string with its display text.
 */
package bank.model;

import java.io.Serializable;

public final class KeyValue implements Serializable {

	public String key;
	public String text;

}
