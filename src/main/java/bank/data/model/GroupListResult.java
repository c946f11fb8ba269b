/*
 * Result holder: NoticeItem rows plus a selfId string and an int code.
 */
package bank.data.model;

import java.util.List;

public class GroupListResult {

	public List<NoticeItem> items;
	public String selfId;
	public int code;
}
