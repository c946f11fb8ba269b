package bank.data.model;

/**
 * A department (rtx_near type 16). id, name and time come from SessionInfo.
 */
public class Department2 extends SessionInfo implements Comparable<Department2> {

	public String parentId;
	public String info;

	/**
	 * Orders by info, the department's sort flag; a department without one throws.
	 */
	@Override
	public int compareTo(Department2 another) {
		return info.compareTo(another.info);
	}
}
