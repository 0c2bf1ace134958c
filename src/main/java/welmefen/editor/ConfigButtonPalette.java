/*
 * A drop-down palette of ConfigButtons, shown in an undecorated, non-focusable window owned by the
 * main window and opened from a parent button on the toolbar or on another palette. Callers add
 * buttons with addButton and size the grid with pack, and setVisible builds the button images the
 * first time the palette shows. During a drag, processDragEvent finds the sibling or child button
 * under the pointer and may link this palette to another button, so that later drag and release
 * events are moved into that button's coordinates. processDragRelease either passes the release
 * along that link or runs the command of the button under the pointer through the callback.
 */
package welmefen.editor;

import com.telberen.koij.SystemInfo;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JWindow;

import welmefen.app.EditorPanel;

public class ConfigButtonPalette implements MouseListener {
	// Variables declaration
	private JWindow window;
	private JPanel contentPane = new JPanel();

	private ConfigCallback callBack = null;
	private java.awt.Window mainWindow = null;
	private ConfigToolbar parentBar = null;
	private ConfigButton parentButton = null;

	/**
	 * Kept in insertion order. Loops run to numButtons, so addButton and clear must keep that
	 * counter equal to the vector size.
	 */
	java.util.Vector<ConfigButton> buttons = new java.util.Vector<ConfigButton>();

	int numButtons = 0;			// number of ConfigButtons in this palette
	/**
	 * Index of the child under the pointer in the current drag event, or -1 for none.
	 */
	private int now_in;
	/**
	 * Index from the previous drag event. Child enter and exit calls fire only when the two
	 * indexes differ.
	 */
	private int last_in = -1;
	private boolean firstTime = true; 	// first time dropped down palette
	private boolean isMacOS = false;	// running on Mac
	private boolean isRunningInApplet = false; // running in an applet

	/**
	 * Button whose palette, or the button itself, receives translated drag events.
	 */
	private ConfigButton dragEventDestination = null; // target submenu
	/**
	 * Palette that forwards into this one. setDragEventForwarding sets it on the target's palette.
	 */
	private ConfigButtonPalette dragEventSource = null;

	public ConfigButtonPalette(ConfigCallback callbackListener,
			java.awt.Window frame, ConfigToolbar toolbar, ConfigButton button) {
		mainWindow = frame;
		callBack = callbackListener;
		parentBar = toolbar;
		parentButton = button;

		// This is a case-sensitive prefix test on SystemInfo.OS_NAME.
		if (SystemInfo.OS_NAME.startsWith("mac")) {
			isMacOS = true;
		}

		// Only an EditorPanel callback can report applet mode; any other callback leaves the flag
		// false.
		if (callBack instanceof EditorPanel) {
			if( ((EditorPanel) callBack).isRunningInApplet() ) {
				isRunningInApplet = true;
			}
		}

		initWindow(contentPane);
	}

	private void initWindow(JPanel panel) {
		// The window is created unsized. pack must run before it shows at grid size.
		window = new JWindow(mainWindow);
		panel.setBorder(BorderFactory.createRaisedBevelBorder());
		window.setContentPane(panel);
		window.addMouseListener(this);
		// The palette is shown without taking keyboard focus from the main window.
		window.setFocusableWindowState(false);
	}

	public void setVisible(boolean visible) {
		// Insets are read after the window is shown. A 100x60 window with a top inset of 3 grows
		// to 100x63, and the bottom inset is used only when the top inset is zero.
		if (firstTime && visible) {
			makeImages();

			Dimension d = window.getSize();
			window.setVisible(true);

			// grow the window by the top (or else bottom) inset
			int adjHeight = 0;
			if( window.getInsets().top > 0 ) {
				adjHeight += window.getInsets().top;
			} else if( window.getInsets().bottom > 0 ) {
				adjHeight += window.getInsets().bottom;
			}

			// update the frame size
			if( adjHeight > 0 ) {
				window.setSize(d.width, d.height + adjHeight);
				window.validate();
			}

			firstTime = false;
		} else {
			if (visible) {
				window.setVisible(true);
				window.toFront();
			} else {
				// Hiding is replaced by dispose and rebuild. Resetting firstTime makes the next
				// show rebuild the images and apply the inset growth again.
				if( isMacOS && isRunningInApplet ) {
					// on Mac in an applet, recreate the window instead of hiding it
					window.dispose();
					initWindow(contentPane);
					pack();
					firstTime = true;
				} else {
					window.setVisible(false);
				}
			}
		}
	}

	/**
	 * The column count is min(numButtons, parent columns), and the rows are rounded up. For
	 * example, 7 buttons in 3 columns give 3 rows and a size of 3*rtWidth+2 by 3*rtHeight+2. Every
	 * cell uses the first button's size, so with no buttons elementAt(0) throws.
	 */
	public void pack() {
		// 1. pack this palette
		int nc = numButtons < parentButton.getNumberColumns() ? numButtons : parentButton.getNumberColumns();
		contentPane.setLayout(new MyGridLayout(nc));

		ConfigButton b = buttons.elementAt(0);
		int nr = numButtons / nc;
		if( numButtons % nc != 0) nr++;
		window.setSize(nc*b.rtWidth+2, nr*b.rtHeight+2);

		// 2. pack children
		for(int i=0; i<numButtons; i++) {
			buttons.elementAt(i).pack();
		}
	}

	public void makeImages() {
		// create the images of the buttons
		for(int i=0; i<numButtons; i++) {
			buttons.elementAt(i).makeImages();
		}
	}

	/**
	 * The new button shares this palette's callback, main window, toolbar and parent button.
	 */
	public ConfigButton addButton(String label) {
		numButtons++;
		ConfigButton newButton = new ConfigButton(callBack, mainWindow, parentBar, parentButton, label);
		buttons.addElement(newButton);
		contentPane.add(newButton);

		return newButton;
	}

	public ConfigButton getParentButton() { return parentButton; }

	public void hideAllSubMenus() {
		hideOtherSubMenus(null);
	}

	/**
	 * Returns true when except lies in this subtree. A child whose subtree lacks except has its
	 * submenu hidden. The except button stays open but its own submenus close. If except sits
	 * under child A, A's branch reports true and A stays open. With null nothing matches, so every
	 * submenu closes and the result is false.
	 */
	public boolean hideOtherSubMenus(ConfigButton except) {
		boolean containsException = false;
		boolean test = false;
		for (int i = 0; i < numButtons; i++) {
			ConfigButton button = buttons.elementAt(i);
			if (button != except) {
				if (button.getPalette() != null) {
					test = button.getPalette().hideOtherSubMenus(except);
					containsException |= test;
					if (!test) {
						button.hideSubMenu();
					}
				}
			} else {
				if (button.getPalette() != null) {
					button.getPalette().hideAllSubMenus();
				}
				containsException = true;
			}
		}
		return containsException;
	}

	/**
	 * The point is in this window's coordinates. Outside the window it is shifted by the origin
	 * difference into the destination button's coordinates. translate changes the caller's Point.
	 */
	public boolean isInExtendedButtonArea(java.awt.Point p) {
		if (window.contains(p)) {
			return true;
		} else if (dragEventDestination != null) {
			java.awt.Point sourceOrigin = window.getLocationOnScreen();
			java.awt.Point destinationOrigin = dragEventDestination.getLocationOnScreen();
			int dx = sourceOrigin.x - destinationOrigin.x;
			int dy = sourceOrigin.y - destinationOrigin.y;

			p.translate(dx, dy);
			return dragEventDestination.isInExtendedButtonArea(p);
		} else {
			return false;
		}
	}

	/**
	 * A request for the parent button is ignored. If another palette already forwards into this
	 * one, the request passes back to that source palette and both links here are cleared.
	 */
	public void setDragEventForwarding(ConfigButton target) {
		if (target != getParentButton()) {
			if (dragEventSource == null) {
				dragEventDestination = target;
				ConfigButtonPalette p = target.getPalette();
				if (p != null) {
					p.setDragEventSource(this);
				}
			} else {
				dragEventSource.setDragEventForwarding(target);
				dragEventSource = null;
				dragEventDestination = null;
			}
		}
	}

	public void cancelDragEventForwarding() {
		dragEventDestination = null;
	}

	public void setDragEventSource(ConfigButtonPalette p) {
		dragEventSource = p;
	}

	public void processDragRelease(MouseEvent e) {
		// 1. If the child of this palette has its own drag-event destination,
		//		get that and pass on the event, else execute your own...

		// 2. if your own, get your source's location, as well as your
		//		destination's location, find the difference in coordinates,
		//		and translate the event's coordinates on to the destination && pass the event to the
		//		destination.
		if (dragEventDestination != null) {
			java.awt.Point sourceOrigin = parentButton.getLocationOnScreen();
			java.awt.Point destinationOrigin = dragEventDestination.getLocationOnScreen();
			int dx = sourceOrigin.x - destinationOrigin.x;
			int dy = sourceOrigin.y - destinationOrigin.y;

			MouseEvent fe = new MouseEvent(	e.getComponent(), e.getID(), e.getWhen(), e.getModifiers(),
									e.getX() + dx, e.getY() + dy, e.getClickCount(), e.isPopupTrigger());
			if (dragEventDestination.getPalette() != null) {
				dragEventDestination.getPalette().processDragRelease(fe);
			} else {
				dragEventDestination.mouseReleased(fe);
			}
			cancelDragEventForwarding();
			return;
		}

		// The palette lies 2 pixels right of the parent button and one parent height below it, so
		// this maps the event into palette coordinates.
		java.awt.Point p = new java.awt.Point(e.getX(), e.getY());
		p.translate(-2, -parentButton.getSize().height);
		for (java.util.Enumeration<ConfigButton> en = buttons.elements(); en.hasMoreElements();) {
			ConfigButton sb = en.nextElement();
			if (sb.contains(
					p.x - sb.getBounds().x,
					p.y - sb.getBounds().y)) {
				// passes on the mapped command ID
				callBack.processCommandID(sb.getCommandID(), sb.getEntityLabel()); 
				parentBar.setMenuOpenMode(false);
			}
		}
		// Submenus are hidden whether or not any button was hit.
		parentBar.hideAllSubMenus();
	}

	public void processDragEvent(MouseEvent e) {
		// 1. if "this" has a dragEventDestination, pass through a translated event
		if (dragEventDestination != null && dragEventDestination.getPalette() != null) {
			java.awt.Point sourceOrigin = parentButton.getLocationOnScreen();
			java.awt.Point destinationOrigin = dragEventDestination.getLocationOnScreen();
			int dx = sourceOrigin.x - destinationOrigin.x;
			int dy = sourceOrigin.y - destinationOrigin.y;

			MouseEvent fe = new MouseEvent(	e.getComponent(), e.getID(), e.getWhen(), e.getModifiers(),
									e.getX() + dx, e.getY() + dy, e.getClickCount(), e.isPopupTrigger());
			dragEventDestination.mouseDragged(fe);
			return;
		}

		java.awt.Point ppar = new java.awt.Point(e.getX(), e.getY());
		java.awt.Point p = new java.awt.Point(e.getX()-2, e.getY()-parentButton.getSize().height);

		java.util.Vector<ConfigButton> topbuttons = new java.util.Vector<ConfigButton>();

		boolean onToolbar = false; // if this is a top-level palette
		// 2. if "this" is a palette, see if the mouse is over any sibling buttons on the parent palette
		if (parentButton.getParentButton() != null) {
			ConfigButtonPalette parPalette = parentButton.getParentButton().getPalette();

			if (parPalette != null) {
				if (parentButton.isInExtendedButtonArea(ppar)) {
					topbuttons = parPalette.buttons;
				} else {
					// pointer left the parent button's area
					parPalette.cancelDragEventForwarding();
					parentBar.hideOtherSubMenus(parentButton.getParentButton());
					return;
				}
			}
		} else {
			topbuttons = parentBar.getToolbarButtons();
			onToolbar = true;
		}

		// Screen position of the pointer, used to test each sibling in its own coordinates.
		java.awt.Point parentOrig = parentButton.getLocationOnScreen();
		int screenx = parentOrig.x + e.getX();
		int screeny = parentOrig.y + e.getY();

		for (int i = 0; i < topbuttons.size(); i++) {
			ConfigButton topb = topbuttons.elementAt(i);

			if (topb != parentButton) {
				// On the toolbar, buttons whose top lies below the toolbar's top are skipped.
				if(! (onToolbar && topb.getLocationOnScreen().y > parentBar.getLocationOnScreen().y) ) {
					java.awt.Point topbOrigin = topb.getLocationOnScreen();
					if (topb.isInExtendedButtonArea(new java.awt.Point(screenx - topbOrigin.x, screeny - topbOrigin.y))) {
						if (topb.getPalette() != null) {
							// When the sibling's palette already forwards to our parent button,
							// that link is cancelled rather than adding a link back the other way.
							if (topb.getPalette().dragEventDestination != parentButton) {
								setDragEventForwarding(topb);
							} else {
								topb.getPalette().cancelDragEventForwarding();
							}
						} else {
							setDragEventForwarding(topb);
						}
						return;
					}
				}
			}
		}

		// If several children match, the last one wins.
		now_in = -1;
		for(int i=0; i<numButtons; i++) {
			ConfigButton sb = buttons.elementAt(i);
			if (sb.contains(
				p.x - sb.getBounds().x,
				p.y - sb.getBounds().y)) {
				now_in=i;
			}
		}

		// The entered child becomes the forwarding target. Both children get the untranslated
		// event.
		if(now_in != last_in) {
			for(int i=0; i<numButtons; i++) {
				ConfigButton sb = buttons.elementAt(i);

				if(now_in==i) {
					// Invoke mouseEntered handler of the child
					sb.mouseEntered(e);
					setDragEventForwarding(sb);
				}
				if(last_in==i) {
					// Invoke mouseExited handler of the child
					sb.mouseExited(e);
				}
			}
			last_in=now_in;
		}
	}

	public void mousePressed(MouseEvent evt) {
		window.toFront();
	}
	public void mouseReleased(MouseEvent evt) {}
	public void mouseClicked(MouseEvent evt) {}

	/**
	 * Closes all submenus except those on the path to this palette's parent button.
	 */
	public void mouseEntered(MouseEvent evt) {
		parentBar.hideOtherSubMenus(parentButton);
	}

	public void mouseExited(MouseEvent evt) {
		java.awt.Point p = new java.awt.Point(evt.getX(), evt.getY());

		if(window.contains(p)) return;

		// This reverses the palette's offset under the parent button, so moving back onto that
		// button does not count as an exit.
		p.translate(2, parentButton.getSize().height); // include the container button in the region
		if(parentButton.contains(p)) return;

		// Now we have confirmed the exit from the palette
		if (parentBar.getMenuOpenMode() == false) {
			if (parentButton == null) {
				parentBar.hideOtherSubMenus(null);
			} else {
				parentButton.clearHighlight();
				parentBar.hideOtherSubMenus(parentButton.getParentButton());
			}
		}
	}
	//End Mouse Listeners

	// Grid layout that places the buttons in fixed-size cells below the top inset
	private class MyGridLayout extends java.awt.GridLayout {

		private static final long serialVersionUID = 1L;
		private int nc; // number of columns
		public MyGridLayout(int numCols){
			super(0, numCols);
			nc=numCols;
		}
		/**
		 * col_pos holds the vertical offset and row_pos the horizontal one. With nc=3, i=4 goes to
		 * row 1, column 1, at x=rtWidth+1 and y=topInset+rtHeight+1.
		 */
		public void layoutContainer(java.awt.Container parent){
			int row_pos = 0;
			int col_pos = 0;

			int topInset = window.getInsets().top;
			for(int i=0; i<numButtons; i++) {

				ConfigButton b = buttons.elementAt(i);
				col_pos = topInset + (i/nc)*b.rtHeight;
				row_pos = (i-i/nc*nc)*b.rtWidth;

				b.setLocation(row_pos+1, col_pos+1);
			}
		}
		/**
		 * The height counts numButtons/nc rows, so 6 buttons in 3 columns give 3*rtWidth+2 by
		 * 2*rtHeight+2.
		 */
		public java.awt.Dimension minimumLayoutSize(java.awt.Container parent){
			ConfigButton b  = buttons.elementAt(0);
			return new java.awt.Dimension(nc*b.rtWidth+2, numButtons/nc*b.rtHeight + 2);
		}
		public java.awt.Dimension preferredLayoutSize(java.awt.Container parent){
			return minimumLayoutSize(parent);
		}
	}
	// end of MyGridLayout

	public void clear() {
		// Each button is removed from the window, then the list and the counter are reset
		// together.
		for (java.util.Enumeration<ConfigButton> en = buttons.elements();
				en.hasMoreElements();) {
			ConfigButton cfb = en.nextElement();
			window.remove(cfb);
		}
		buttons.removeAllElements();
		numButtons = 0;
	}

	public boolean isVisible() {
		return window.isVisible();
	}

	public void setLocation(int x, int y) {
		window.setLocation(x, y);
	}

	public java.awt.Point getLocationOnScreen() {
		return window.getLocationOnScreen();
	}

	public boolean contains(java.awt.Point p) {
		return window.contains(p);
	}

	public int getNumButtons() {
		// This reads the vector size, not numButtons.
		return buttons.size();
	}

	public ConfigButton getButton(int index) {
		// An index outside 0..size-1 throws ArrayIndexOutOfBoundsException.
		return buttons.elementAt(index);
	}

//End of the ConfigButtonPalette Class
}
