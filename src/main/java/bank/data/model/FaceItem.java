package bank.data.model;

/**
 * One emoji cell; type TYPE_DELETE marks the delete key.
 */
public class FaceItem {

	public static final int TYPE_DELETE = 1;

	public int resId;
	public String name;
	public int type;
}
