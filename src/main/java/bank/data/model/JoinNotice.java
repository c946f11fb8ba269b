package bank.data.model;

import java.io.Serializable;

/**
 * A join, invite or friend notice. joinType is the notice kind ("AF", "IN", "del" ...), groupId
 * the group or, for friend notices, the other user, applicantId the user who applied and content
 * the applicant's reason.
 */
public class JoinNotice implements Serializable {

	public String joinType;
	public String groupId;
	public String applicantId;
	public String name;
	public String userName;
	public String headUrl;
	public String content;
	public String title;
	public String description;
	public String sourceType;
	public String account;
	public String tid;
	public String message;
	public String note;
	public String detail;
	public String remark;
	public String extra;
}
