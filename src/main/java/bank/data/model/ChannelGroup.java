package bank.data.model;

import java.util.List;

/**
 * One page of emoji.
 */
public class ChannelGroup {

	public List<FaceItem> faces;
}
