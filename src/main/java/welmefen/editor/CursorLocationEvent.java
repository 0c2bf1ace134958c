package welmefen.editor;

import java.awt.AWTEvent;
import java.awt.Rectangle;

/**
 * A CursorLocationEvent contains a Rectangle object representing
 * the current boundary of the cursor.
 */
public class CursorLocationEvent extends AWTEvent {
	private static final long serialVersionUID = 1L;

	/**
	 * The first ID above the range AWT reserves, so it cannot clash with a built-in event type.
	 */
	private static final int ID = AWTEvent.RESERVED_ID_MAX + 1;

	/** The rectangle of the cursor. */
	private Rectangle loc;

	/**
	 * Get an event.
	 * 
	 * @param c the Cursor
	 * @param cursorLocation the Rectangle of the Cursor
	 */
	public CursorLocationEvent(Cursor c, Rectangle cursorLocation) {
		super(c, ID);
		// The rectangle is stored as passed, not copied.
		loc = cursorLocation;
	}

	/**
	 * Return the location rectangle.
	 * 
	 * @return the cursor location rectangle
	 */
	public Rectangle getCursorLocation() {
		return loc;
	}
}
