/*
 * Serializable response holding a code, message and a GroupNotice list that starts null.
 */
package bank.model;

import java.io.Serializable;
import java.util.List;

public final class Notice implements Serializable {

	public Notice() {

	}

	public int code;
	public String message;

	public List<GroupNotice> items = null;

}
