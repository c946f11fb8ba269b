/*
 * One comment record keyed by commentId and shareId, with two image id/name/type triples, text and
 * time.
 */
package bank.data.model;

public class CommentItem {

	public String commentId;
	public String shareId;
	public String imageId;
	public String imageName;
	public String imageType;
	public String replyImageId;
	public String replyImageName;
	public String replyImageType;
	public String content;
	public String time;
}
