package bank.custom.adapter;

/**
 * An adapter whose items DragGridView can reorder by dragging.
 */
public interface DragSortable {

	/** The item being dragged (drawn hidden), or -1 for none. */
	void setSelectedPosition(int position);

	/** Moves the item at oldPosition to newPosition. */
	void moveItem(int oldPosition, int newPosition);
}
