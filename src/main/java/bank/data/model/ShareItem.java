/*
 * A share row: ids, an image triple, title, content, author, creation time, file type and status.
 */
package bank.data.model;

public class ShareItem {

	public String shareId;
	public String imageId;
	public String imageName;
	public String imageType;
	public String title;
	public String content;
	public String author;
	public String createTime;
	public String fileType;
	public String status;
}
