/*
 * Serializable listing with a count and path; its members, depts and settings lists start null
 * until assigned.
 */
package bank.model;

import java.io.Serializable;
import java.util.List;

public final class Directory implements Serializable {

	public Directory() {

	}

	public int count;

	public String path;

	public List<MemberItem> members = null;

	public List<DeptItem> depts = null;

	public List<Settings> settings = null;

}
