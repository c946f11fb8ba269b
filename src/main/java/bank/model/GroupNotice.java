/*
 * Plain holder for one group notice row; every column, msgRead included, is kept as a String.
 */
package bank.model;

/**
 * One group notice (an rtx_gnotice row).
 */
public final class GroupNotice {

	public String noticeId;
	public String groupId;
	public String sendPersonId;
	public String sendPersonHead;
	public String sendPersonName;
	public String title;
	public String contentType;
	public String textContent;
	public String othersContent;
	public String noticeTime;
	public String msgRead;
}
