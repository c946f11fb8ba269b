/*
 * Plain holder for one share row; every column, shareTime included, is kept as a String.
 */
package bank.model;

/**
 * One share (an rtx_share row).
 */
public final class MemberItem {

	public String sid;
	public String shareText;
	public String shareName;
	public String shareTime;
	public String shareAddress;
	public String shareOther;
	public String personId;
	public String personHead;
	public String shareOriginal;
}
