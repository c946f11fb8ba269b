/*
 * One like record: its id, an image id/name/type triple and a time.
 */
package bank.data.model;

public class LikeItem {

	public String id;
	public String imageId;
	public String imageName;
	public String imageType;
	public String time;
}
