package bank.data.model;

/**
 * A picture folder: its name, the count text such as "(12)" and the first picture as cover.
 */
public class Album {

	public String folderName;
	public String countText;
	public String imagePath;
}
