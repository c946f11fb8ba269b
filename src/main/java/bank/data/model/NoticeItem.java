/*
 * Notice row: id, image triple, title, content, author, createTime, time and type.
 */
package bank.data.model;

public class NoticeItem {

	public String id;
	public String imageId;
	public String imageName;
	public String imageType;
	public String title;
	public String content;
	public String author;
	public String createTime;
	public String time;
	public String type;
}
