package unnamed;

/**
 * One row of a Menu, as returned by Menu.addItem.
 */
public final class MenuItem {
	// row text of a bar menu
	public String label;

	// popup text shown for the row
	public String description;

	// the wrapped text lines of a scrollable menu
	public String[] lines;

	// bar width, colour index or icon index, by menu type
	public short slot;

	// row number, price or script jump offset
	public int index;

	// the object the row stands for
	public Object data;
}
