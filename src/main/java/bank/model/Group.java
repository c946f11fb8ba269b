/*
 * Serializable titled group whose members list starts empty, so callers can add without a null
 * check.
 */
package bank.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import bank.data.model.NoticeItem;

public final class Group implements Serializable {

	public String title;

	public List<NoticeItem> members = new ArrayList<NoticeItem>();

}
