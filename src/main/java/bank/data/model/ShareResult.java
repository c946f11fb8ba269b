/*
 * A share reply: share items, likes, comments, a user id and a count.
 */
package bank.data.model;

import java.util.ArrayList;
import java.util.List;

public class ShareResult {

	public ArrayList<ShareItem> shares;
	public List<LikeItem> likes;
	public List<CommentItem> comments;
	public String userId;
	public int count;
}
