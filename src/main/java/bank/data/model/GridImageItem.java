package bank.data.model;

import java.io.Serializable;

/**
 * A picture tile; imagePath "gp_addimg" marks the add tile, label is the page text "第N页".
 */
public class GridImageItem implements Serializable {

	public String imagePath;
	public String label;
}
