package bank.model;

/**
 * One discussion entry of a share (a share_discuss row).
 */
public final class DeptItem {

	public String discussId;
	public String sid;
	public String id;
	public String discussName;
	public String discussContent;
	public String personId;
	public String personHeadId;
	public String personName;
	public String discussHeadId;
	public String discussTime;
}
