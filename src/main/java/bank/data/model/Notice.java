package bank.data.model;

import java.io.Serializable;

/**
 * A pushed document: notice, news, performance, knowledge or exam. type is the document kind
 * ("KNOWLEDGE", "EXAM" ...), contentId its id.
 */
public class Notice implements Serializable {

	public String type;
	public String contentId;
	public String title;
	public String sender;
	public int serialNo;
	public int time;
	public String content;
	public String summary;
	public String alreadyFlag;
	public String mustFlag;
	public int commentNum;
}
