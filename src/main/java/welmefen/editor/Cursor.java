package welmefen.editor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.Vector;

import welmefen.app.EEquation;
import welmefen.app.Handler;
import welmefen.array.ArrayDims;
import welmefen.constants.AttributeConstants;
import welmefen.resources.Messages;
import welmefen.schema.Box;
import welmefen.schema.MAction;
import welmefen.schema.MAlignGroup;
import welmefen.schema.MAlignMark;
import welmefen.schema.MFrac;
import welmefen.schema.MI;
import welmefen.schema.MLabeledTr;
import welmefen.schema.MMultiscripts;
import welmefen.schema.MN;
import welmefen.schema.MO;
import welmefen.schema.MOver;
import welmefen.schema.MPhantom;
import welmefen.schema.MSpace;
import welmefen.schema.MTable;
import welmefen.schema.MTd;
import welmefen.schema.MText;
import welmefen.schema.MTr;
import welmefen.schema.MUnder;
import welmefen.schema.TextNode;
import welmefen.util.BoxUtilities;

/**
 * The editor's caret: box is where it stands, and posInBox, atBegin and the offsets give the spot
 * inside or at the edge of it. Handles keyboard and mouse movement, shift selection, deletion and
 * drawing.
 */
public class Cursor extends Box implements AttributeConstants {
	Handler handler;
	EEquation eq;
	Box box;
	boolean dbg = false;
	/**
	 * True puts the cursor at the left edge of box; false puts it at posInBox or the right edge.
	 */
	boolean atBegin = true;

	//flags used when deleting an empty table with array lines
	private boolean cutLastRow=false;
	private boolean cutLastCol=false;

	private boolean focus = false;

	// We need this to keep cursor be able to move into the first line.
	boolean isNewlineOnFirstBlankLine = false;
	
	// position of the cursor within the box's data.  Range is [0,data_length].
	int posInBox = 0;

	// number of display TextNodes the cursor has passed in the current token
	private int dataOffset=0;

	// cursor position
	private Rectangle cursorLoc;

	// listeners
	private Vector<CursorLocationListener> clListeners = new Vector<CursorLocationListener>();
	
	// cursor is on or off (blink)
	private boolean blink = false;
	
	// MPhantom-related fields
	private MPhantom lastMouseOver;
	/**
	 * The box hit by the last move() click, or null when the click hit nothing.
	 */
	private Box mousePressNode;

	// saved cursor coordinates for repainting
	private int cursX1, cursY1, cursX2, cursY2;
	/**
	 * Bar coordinates of 0 mean no underline was drawn.
	 */
	private int barX1, barY1, barX2, barY2;

	// constructor
	public Cursor(Box b) {
		setBox(b);
	}

	public boolean isAtBegin() {
		return atBegin;
	}

	public void setAtBegin(boolean b) {
		atBegin = b;
		// For a TextNode the position lives in the node itself, so only the flag changes.
		if (!(box instanceof TextNode)) {
			if(atBegin)
				posInBox= 0;
			else
				posInBox= box.getDataLength();
		}
	}

	public boolean isAtEnd() {
		// The end means past all data and past every display TextNode.
		if (atBegin == false && posInBox == box.getDataLength() && dataOffset == box.getNumDisplayTextNodes())
			return true;
		else
			return false;
	}

	// methods
	public void setEEquation(EEquation e) {
		// Must be called before any movement or painting, since eq and handler are used
		// throughout.
		eq = e;
		handler = eq.getHandler();
	}

	public Box getBox() {
		return box;
	}

	/**
	 * The box is set first; setPositionInBox then ignores an out-of-range idx, which leaves the
	 * box's end position in place.
	 */
	public void setBox(Box b, int idx) {
		setBox(b, true);
		setPositionInBox(idx);
	}

	public void setBox(Box b) {
		setBox(b, false);
	}

	/**
	 * posSet tells whether the caller sets the position right afterwards. When it is false, a
	 * default is chosen from the kind of box. A null box is ignored.
	 */
	public void setBox(Box b, boolean posSet) {
		if (b == null)
			return;

		box = b;
		isNewlineOnFirstBlankLine = false;
		// some fixups for new data scheme
		if (!posSet) {
			if (((Box)box).type == 2) {
				// set the position in the box / dataOffset based on position of last textnode
				TextNode temp = box.getLastDisplayTextNode();
				// When the last display TextNode sits at the token's data end, the cursor goes
				// onto that TextNode, so the token's end is after the foreign markup.
				if (temp != null && temp.getPosInUData() == box.getDataLength()) {
					// moved to end of token element
					if (box instanceof MText)
						((MText)box).setTextMode(false);
					setBox(temp);
					return;
				} else {
					posInBox = box.getDataLength();
					dataOffset = box.getNumDisplayTextNodes();
				}
			} else if ((box instanceof TextNode) && ((Box)box.getParent()).type == 2) {
				// TextNode will store posInBox and dataOffset
				posInBox = ((TextNode)box).getPosInUData();
				// Offsets point just past this TextNode; the indices are 0-based, hence the + 1.
				dataOffset = box.getParent().getDisplayTextNodeIndex(box) + 1;
				childOffset = box.getParent().getTextNodeIndex(box) + 1;
			} else {
				// if it's a non-Token, we still need to set posInBox
				posInBox = box.getDataLength();
				dataOffset = 0;
			}
		} else {
			posInBox = box.getDataLength();
			dataOffset = 0;
		}

		// MSpace and TextNode never count as at begin. Other boxes drop atBegin when they hold
		// data or display TextNodes; otherwise atBegin keeps its previous value.
		if (box instanceof MSpace) {
			atBegin = false;
		} else if (box instanceof TextNode) {
			atBegin = false;
		} else if (box instanceof MText && box.getDataLength() > 0) {
			((MText)box).setTextMode(false);
		} else if (posInBox > 0 || box.getNumDisplayTextNodes() > 0) {
			// there's something here
			atBegin = false;
		}

		// Keeps the equation's text mode and current template in step with the new box.
		checkTextMode();


		if (dbg) System.out.println("setBox: " + box);
	}

	public Box getParent() {
		return box.getParent();
	}

	public Box getMousePressNode() {
		return mousePressNode;
	}
	
	// method to get position of cursor within a token
	public int getPositionInBox() {
		return posInBox;
	}

	// method to set position of cursor within a token
	public void setPositionInBox(int pos) {
		// want to abort if we're in TextNode
		if ((box instanceof TextNode) && ((Box)box.getParent()).type == 2) {
			setBox(box.getParent(), pos);
			return;
		}
		// A position outside [0, data length] is ignored without any change.
		if (pos > box.getDataLength() || pos < 0) {
			return;
		}
		// Offsets are reset: a position set this way is never on a TextNode.
		childOffset = 0;
		dataOffset = 0;
		posInBox = pos;
		if (posInBox == 0)
			atBegin = true;
		else
			atBegin = false;

		if(box instanceof MText && posInBox > 0 && posInBox <= box.getDataLength()) {
			((MText)box).setTextMode(true);
		}
	}

	private int childOffset = 0;
	
	// method to get childOffset within a token (MText)
	public int getChildOffset() {
		return childOffset;
	}
	
	// method to set childOffset within token (MText)
	public void setChildOffset(int offset) {
		childOffset = offset;
		if (box instanceof MText && childOffset > 0)
			((MText)box).setTextMode(true);
	}
	
	// method to get dataOffset within Token (MText)
	public int getDisplayChildOffset() {
		return dataOffset;
	}
	
	// method to set dataOffset within in MText
	public void setDisplayChildOffset(int offset) {
		dataOffset = offset;
		if (box instanceof MText && dataOffset > 0)
			((MText)box).setTextMode(true);
	}

	// methods for listeners of cursor location
	public void addCursorLocationListener(CursorLocationListener l) {
		clListeners.addElement(l);
	}
	public void removeCursorLocationListener(CursorLocationListener l) {
		clListeners.removeElement(l);
	}
	public void removeCursorLocationListener() {
		clListeners.removeAllElements();
	}
	public Rectangle getCursorLocation() {
		return cursorLoc;
	}

	// move the cursor to the x and y in the appropriate box
	public boolean move(int x, int y, Box b) {
		if (dbg) System.out.println("\nentering move with x=" + x + " y=" + y + " b=" + b + " and current_template=" + eq.getCurrentTemplateIndex());

		// if we navigate out of the previous phantom, we turn off the edit mode on it
		Box prevPhantom = box;
		// Find the nearest MPhantom ancestor; a click outside its bounds ends its edit mode.
		while (!(prevPhantom instanceof MPhantom) && prevPhantom.getParent() != null)
			prevPhantom = prevPhantom.getParent();
		if (prevPhantom instanceof MPhantom) {
			if (x < prevPhantom.absleft || y < prevPhantom.abstop ||
				x > prevPhantom.absleft + prevPhantom.getWidth() ||
				y > prevPhantom.abstop + prevPhantom.getHeight()) {
				((MPhantom)prevPhantom).setEditMode(false);
			}
		}

		// clicking to the right of the equation moves the cursor to the end of the line
		if (x > eq.root.absleft+eq.root.getWidth()) {
			if (dbg) System.out.println("move to the end of the current line");
			moveEnd();
			return true;
		}	

		// moveRecursive hit-tests, and also switches MPhantoms under the point into edit mode.
		mousePressNode = moveRecursive(x, y, b);
		if (mousePressNode != null) {
			// posSet is true: the position defaults to the box end and is refined below.
			setBox(mousePressNode, true);

			if (dbg) System.out.println("found closest: box=" + box + " w=" + box.getWidth() + " x=" + x + " l=" + box.absleft + " id=" + box.getBoxID() + " pc=" + (box.getParent().getNumChildren()-1)  + " and current_template=" + eq.getCurrentTemplateIndex());

			if (box instanceof MSpace)
				return true;
			else if (box instanceof Template) {
				posInBox = 0;
				atBegin = true;
				return true;
			}
			else if (box instanceof TextNode) {
				Box parent = box.getParent();
				// On a TextNode, the left half of it puts the cursor before it and the right half
				// after it.
				int distToLeft = x - box.absleft;
				int distToRight = (box.absleft + box.getWidth()) - x;
				if (distToLeft < distToRight) {
					// Outside a token element, a TextNode has only a before side and an after
					// side.
					if (((Box) box.getParent()).type != 2) {
						if (box.getBoxID() == 0) {
							// means don't move left
							atBegin = true;
							return true;
						} else {
							return moveLeftBetweenBox();
						}
					}
					TextNode prev = ((TextNode)box).getPrevDisplayPeer();
					int pos = ((TextNode)box).getPosInUData();
					// Two TextNodes at the same data position sit side by side, so the left half
					// of this one means after the previous one.
					if (prev != null && prev.getPosInUData() == pos) {
						setBox(prev);
					} else {
						if (pos > 0)
							setBox(parent, pos);
						else {
							if (parent.getBoxID() == 0) {
								setBox(parent, 0);
								return true;
							}
							// The box is assigned without setBox, so posInBox and atBegin keep
							// their values before the step left.
							box = parent;
							if (box instanceof MText)
								((MText)box).setTextMode(false);
							return moveLeftBetweenBox();
						}
					}
				} else {
					atBegin = false;
				}
				if (box.getParent() instanceof MText)
					((MText)box.getParent()).setTextMode(true);
				return true;
			}

			// we got a token element, possibly with multiple TextNode
			// children -- need to fix things up by finding the position
			// that is actually at the click point
			if (((Box)box).type == 2) {
				dataOffset = 0;
				int pos = -1;
				int index = 0;
				if (box.getNumDisplayTextNodes() > 0) {
					pos = box.getDisplayTextNode(index).getPosInUData();
				}
				TextNode cursorAt = null;
				int min_dist, dist;
				// Find the nearest character boundary. Start with the distance to the left edge
				// (position 0), then test the right edge of each character; getDataWidth(i + 1) is
				// the width through character i. Example: absleft 10, two characters 8 px wide
				// each, click at x 24. The distances are 14, 6 and 2, so posInBox becomes 2.
				min_dist = x - box.absleft;
				posInBox = 0;
				dist = 0;
				for (int i=0; i < box.getDataLength(); i++) {
					// Combining marks are skipped, so the cursor never falls between a base and
					// its mark.
					if ( i > 0 && BoxUtilities.isCombining(box.getData(i)) )
						continue;

					dist = Math.abs(x-(box.absleft+box.getDataWidth(i + 1)));
					if (dist < min_dist) {
						if(dbg) System.out.println("setting min idx to " + i + " (dist=" + dist + ")");
						min_dist = dist;
						posInBox = i + 1;
						cursorAt = null;
					}

					// Check textnodes
					TextNode current = null;
					// Display TextNodes anchored at position i compete by their right edge. A
					// closer one wins, and the cursor goes onto it. This relies on the display
					// nodes being ordered by position.
					while (pos == i) {
						current = box.getDisplayTextNode(index);
						dist = Math.abs(current.absleft + current.getWidth() - x);
						if (dist < min_dist) {
							min_dist = dist;
							cursorAt = current;
						}
						index ++;
						if (index >= box.getNumDisplayTextNodes())
							break;
						pos = box.getDisplayTextNode(index).getPosInUData();
					}
					// stop once we've passed the closest position
					if ((x - (box.absleft+box.getDataWidth(i+1)) < 0) && dist > min_dist) {
						break;
					}
				}
				// first check for cursor at textnode
				if (cursorAt != null) {
					if (dbg) System.out.println("set box to " + cursorAt);
					setBox(cursorAt);
					return true;

				// second check for postion near left edge
				} else if (posInBox == 0) {
					if (box.getBoxID() == 0) {
						if (dbg) System.out.println("set cursor at begin");
						atBegin = true;
						return true;
					} else {
						atBegin = false;
						return moveLeftBetweenBox();
					}
				}
				if (dbg) System.out.println("set posInBox to " + posInBox);
				// If posInBox lands before a combining mark, it moves past the mark so the mark
				// stays with its base.
				if (posInBox > 0 && BoxUtilities.isCombining(box.getData(posInBox))) {
					posInBox++;
				}
				if (box instanceof MText) {
					((MText)box).setTextMode(true);
				}
				atBegin = false;
				return true;
			}

			if (!BoxUtilities.isValidInsertionPoint(box)) {
				// dir is true for a click in the right half of the box; entering then starts from
				// the right end.
				boolean dir = (x - box.absleft >= (box.absleft+box.getWidth()-x));
				boolean bb = enter(dir);
				// Descend until the cursor sits on a valid insertion point or enter() fails. The &
				// keeps a failure from being undone by a later success.
				while (bb && !BoxUtilities.isValidInsertionPoint(box)) {
					bb = bb & enter(dir);
				}
				// An MAlignGroup with nothing valid inside is stepped past, away from the side
				// that was clicked.
				if (box instanceof MAlignGroup && !BoxUtilities.isValidInsertionPoint(box)) {
					if (dir)
						return moveLeft();
					else
						return moveRight();
				} else {
					return bb;
				}
			} else {
				// A click within 1 px of the box's left edge means the gap before the box.
				if (x - box.absleft <= 1 && x > 0) {
					return moveLeftBetweenBox();
				}
				return true;
			}
		}
		if (dbg) System.out.println("found no box");
		return false;
	}

	// recursive move method
	private Box moveRecursive(int x, int y, Box b) {
		// An MAction not in edit mode is hit-tested only through its active child.
		if (b instanceof MAction && !(((MAction)b).getEditMode())) {
			Box activeChild = ((MAction)b).getActiveChild();
			return moveRecursive(x, y, activeChild);
		}

		int top = b.abstop; 
		int bottom = b.abstop + b.getHeight();

		// Classes are compared by exact name, so subclasses of MRow do not get the taller hit
		// area.
		if ((b instanceof MI || b instanceof MO || b instanceof MN || b instanceof MSpace) &&
			(b.getParent().getClass().getName().equals("welmefen.schema.MRow") || b.getParent() == eq.root)) {
			// need to allow selection of characters in a top-level row that is vertically off-center
			top = b.getParent().abstop;
			bottom = top + b.getParent().getHeight();
		}

		if (x < b.absleft || y < top || x > b.absleft + b.getWidth() || y > bottom)
			return null;
		else {
			// Rows are searched through the table's cells by row index and column, so spanning
			// cells are found. A row label is tried first.
			if (b instanceof MTr) {
				if (b instanceof MLabeledTr) {
					Box closest = moveRecursive(x, y, b.getChild(0));
					if (closest != null)
						return closest;
				}

				MTable table = (MTable)b.getParent();
				for (int j = 0; j < table.getNumColumns(); j++) {
					Box closest = moveRecursive(x, y, table.getCellAt(b.getBoxID(), j));
					if (closest != null)
						return closest;
				}
			} else {
				// if the box is an MPhantom, we have to check if it's editable
				if (b instanceof MPhantom) {
					// Hit-testing alone turns on an MPhantom's edit mode. Clearing lastMouseOver
					// stops processPhantom from turning that mode off when the mouse leaves.
					if (!((MPhantom)b).isEditMode()) {
						//if the edit mode is off, we set it as on
						((MPhantom)b).setEditMode(true);
					} else {
						if (b == lastMouseOver) {
							// if the edit mode is on, and b equals to lastMouseOver
							// it means the user just turned on edit mode for it and 
							// we don't need it any longer
							lastMouseOver = null;
						}
					}
				}

				// then we check every child box
				for (int i = b.getNumChildren() - 1; i >= 0; i--) {
					// Children are tried from last to first, so where boxes overlap the
					// highest-indexed one wins.
					Box closest = moveRecursive(x, y, b.getChild(i));
					if (closest != null)
						return closest;
				}
			}
			// No child contains the point, so the box itself is the hit.
			return b;
		}
	}

	// some movement methods

	public boolean moveLeft() {
		// There is nothing to move through in an empty equation.
		if(eq.root.getNumChildren()==0)
			return false;
		if((eq.root.getChild(0)).getNumChildren() == 0)
			return false;
		
		if(dbg) System.out.println("\nmoveLeft cursor starts on box " + box + " at_begin=" + atBegin + " in_box=" + posInBox);

		// if there is a selection, make moveLeft exit it
		if (eq.haveSelection) {
			if(dbg) System.out.println("moveLeft exiting selection");
			Box left = eq.leftmostSelection;
			if (left == eq.root || left == eq.root.getChild(0))
				left = (Box)eq.root.getChild(0).getFirstChild();
			Box prev=null;
			// For a selected table cell, the cursor goes to the cell on its left rather than to
			// its tree sibling.
			if (left instanceof MTd && left.getBoxID()>0)  {
				MTable table = (MTable) left.getParent().getParent();
				int row = ((MTd)left).getRowIndex();
				int col = ((MTd)left).getColumnIndex();
				prev = table.getCellAt(row, col - 1);
			}
			if (prev==null)
				prev = (Box)left.getPreviousSibling(false);
			// If nothing precedes the selection, the cursor goes to the selection's start.
			if (prev == null)
				setBox(left, 0);
			else
				setBox(prev);
			eq.root.clearSelection();
			// The recursion keeps moving until the cursor is on a valid insertion point.
			if (!BoxUtilities.isValidInsertionPoint(box))
				return moveLeft();
			else
				return true;
		}

		// Treat TextNode as special. Need to get position right.
		// if token element, move to previous textnode/position
		if(box instanceof TextNode) {
			if (dbg) System.out.println("moveLeft in TextNode case");
			Box parent = box.getParent();
			int pos = ((TextNode)box).getPosInUData();
			// TextNode for a non-Token element
			if (parent.type != 2) {
				if (box.getBoxID() == 0) {
					if (dbg) System.out.println("moveLeft to the left edge of TextNode");
					setAtBegin(true);
					return true;
				} else
					return moveLeftBetweenBox();
			}
			// Token element
			TextNode prev = ((TextNode)box).getPrevDisplayPeer();
			// an MText not in text mode is switched into text mode first
			if (parent instanceof MText && !(((MText)parent).isTextMode())) {
				((MText)parent).setTextMode(true);
				return true;
			}  else {
				if (prev != null && prev.getPosInUData() == pos) {
					if (dbg) System.out.println("moveLeft to the previous TextNode within token");
					setBox(prev);
					return true;
				} else if (pos > 0){
					if (dbg) System.out.println("moveLeft to the previous character within token");
					setBox(parent, pos);
					return true;
				} else {		// only 1 TextNode, move to data
					setBox(parent, 0);
					if(box instanceof MText) {
						((MText)box).setTextMode(false);
					}
					if (box.getBoxID() > 0)
						// not the first child in parent
						return moveLeftBetweenBox();
					else
						// the first child
					{
						if (dbg) System.out.println("moveLeft to the left edge of the token element");
						return true;
					}
				}
			}
		}
				
		//if we get to left of an MText, we need to be in text mode
		if (box instanceof MText && !(((MText)box).isSpacingChar()) && posInBox == box.getDataLength() && !(((MText)box).isTextMode())) {
			if (dbg) System.out.println("moveLeft turn on the text mode for MText");
			((MText)box).setTextMode(true);
			// Reaching an MText from the right costs one key press that only turns on text mode.
			// The cursor then moves onto a TextNode at that position, if there is one.
			TextNode temp = box.getLastDisplayTextNode();
			if(temp != null && temp.getPosInUData() == posInBox) {
				setBox(temp);
			}
			return true;
		}

		if (atBegin) {
			if(dbg) System.out.println("moveLeft at_begin case");
			Box parent = box.getParent();
			Box gp = parent.getParent();
			// MRoot's radix (child 1) sits left of its base (child 0), so leaving the base
			// leftwards enters the radix from its right.
			if (gp.getClass().getName().equals("welmefen.schema.MRoot") && parent.getBoxID() == 0) {
				if(dbg) System.out.println("move left from base to radix in MRoot");
				setBox(gp.getChild(1));
				boolean b = enter(true);
				while (b && !BoxUtilities.isValidInsertionPoint(box))
					b = b & enter(true);
				return b;
			} else if (gp instanceof MFrac && ((MFrac)gp).isBevelled() && parent.getBoxID() == 1) {
				if(dbg) System.out.println("move left in bevelled MFrac");
				setBox(gp.getChild(0));
				boolean b = enter(true);
				while (b && !BoxUtilities.isValidInsertionPoint(box))
					b = b & enter(true);
				return b;
			}
			// A right-aligned label sits right of the last column, so moving left goes into the
			// last cell of that row.
			if (gp instanceof MLabeledTr && parent.getBoxID() == 0 && ((MLabeledTr)gp).isLabelRightAligned()) {
				if (dbg) System.out.println("move left from right-aligned label in MLabeledTr");
				MTable table = (MTable)gp.getParent();
				Box cell = table.getCellAt(gp.getBoxID(), table.getNumColumns() - 1);
				if (cell != null) {
					setBox(cell);
					boolean b = enter(true);
					while (b && !BoxUtilities.isValidInsertionPoint(box))
						b = b & enter(true);
					return b;
				}
			}
			if (parent instanceof MTd && ((MTd)parent).getColumnIndex() > 0) {
				if (dbg) System.out.println("move left between table cells");
		  	        MTable table = (MTable)gp.getParent();
				// The target row is the middle of this cell's row span. Example: row 2 with
				// rowspan 3 gives row 3.
				int row = ((MTd)parent).getRowIndex() + ((MTd) parent).getCellRspan()/2;
				int col = ((MTd) parent).getColumnIndex();
				Box cell = table.getCellAt(row, col -1);
				if (cell != null) {
					setBox(cell);
					boolean b = enter(true);
					while (b && !BoxUtilities.isValidInsertionPoint(box))
						b = b & enter(true);
					return b;
				}
			}
			if (gp instanceof MMultiscripts) {
				MMultiscripts mscripts = (MMultiscripts) gp;
				int numPost = mscripts.getNumPostscripts();
				int pid = box.getParent().getBoxID();
				// if we are in the base, we have to go to previous script
				if (!(pid == numPost || pid == (numPost + 1))) {
					// if it is the first script, we need to go to the base
					if ((pid < numPost) && (pid == 1 || pid == 2)) {
						setBox(mscripts.getChild(0));
					// must be subscript slot
					} else if (pid >= numPost) {
						int newID = pid - 2;
						// Children whose class is exactly Box are empty script slots. Stepping by
						// 2 keeps to the same slot row, sub or sup.
						while (newID >= numPost && mscripts.getChild(newID).getClass().getName().equals("welmefen.schema.Box")) {
							newID -= 2;
						}
						if (newID >= numPost)
							setBox(mscripts.getChild(newID));
						else {
							setBox(mscripts.getChild(0), 0);
							leave(true);
						}
					// or prescript
					} else if (pid > 0) {
						int newID = pid - 2;
						while (newID >= 0  && mscripts.getChild(newID).getClass().getName().equals("welmefen.schema.Box")) {
							newID -= 2;
						}
						if (newID >= 0)
							setBox(mscripts.getChild(newID));
						else 
							setBox(mscripts.getChild(0));
					// or in this case we are moving into 'bevelled-mfrac' style slot of a prescript
					} else if (pid == 0) {
						int newID = mscripts.getNumChildren() - 1;
						while (newID >= numPost && mscripts.getChild(newID).getClass().getName().equals("welmefen.schema.Box")) {
							newID -= 2;
						}
						if (newID >= numPost)
							setBox(mscripts.getChild(newID));
						else {
							// try superscripts
							newID = mscripts.getNumChildren() - 2;
							while (newID >= numPost && mscripts.getChild(newID).getClass().getName().equals("welmefen.schema.Box")) {
								newID -= 2;
							}
							if (newID >= numPost)
								setBox(mscripts.getChild(newID));	 
							else {
								setBox(mscripts.getChild(0), 0);
								leave(true);
							}
						}
					}
				// or in this case move to base
				} else {
					setBox(mscripts.getChild(0), 0);
					leave(true);
				}
				// The landing slot may be a container, so descend from its right end until a valid
				// insertion point.
				boolean b = true;
				while (b && !BoxUtilities.isValidInsertionPoint(box)) {
					b = b & enter(true);
				}
				checkTextMode();
				return b;
			} else if (BoxUtilities.isStartOfLine(box)) {
				return moveLeftBetweenBox();
			} else {
				boolean b = leave(true);
				// Climb while standing at the left edge of boxes that are not insertion points,
				// then descend from the right into the new neighbour.
				while (atBegin && b && !BoxUtilities.isValidInsertionPoint(box))
					b = b & leave(true);
				while (b && !BoxUtilities.isValidInsertionPoint(box))
					b = b & enter(true);
				return b;
			}
		}else if (box.getNumChildren() > 0 && ((Box)box).type != 2) {
			if(dbg) System.out.println("moveLeft into container");
			boolean b = enter(true);
			while (b && !BoxUtilities.isValidInsertionPoint(box))
				b = b & enter(true);
			return b;
		} else if (posInBox > 1) {
			// An MO that is not the first child moves to the gap before it; the first one is
			// marked atBegin before the step inside.
			if (box instanceof MO) {
				if (box.getBoxID() == 0) {
					atBegin = true;
				} else {
					return moveLeftBetweenBox();
				}
			}
			if(dbg) System.out.println("moveLeft doing in_box > 1 case");
			return moveLeftInBox();
		} else {
			if (box instanceof Template && box.getBoxID() == 0) {
				// first template in its parent: move to its left edge
				if(dbg) System.out.println("moveLeft in template case");
				setPositionInBox(0);
				return true;
			}
			// if pos = 1, and we are an empty element .. 
			if (posInBox == 1 && box.getBoxID() == 0 && box.getNumChildren() == 0) {
				if(dbg) System.out.println("moveLeft doing in_box=1 to in_box=0 case");
				return moveLeftInBox();
			}
			if(posInBox == 0) {
				if(box.getBoxID() == 0) {
					// The first forced break at the root's left edge gets an extra stop on the
					// blank first line.
					if (isFirstNewline(box) && box.absleft == box.my_view.root.absleft) {
						// Allow to move the cursor to the first line
						if (!isNewlineOnFirstBlankLine)
							isNewlineOnFirstBlankLine = true;
						return true;
					} else {
						// The first child at position 0 has nothing further left, so the method
						// returns false. atBegin is set only for a visible box.
						if (box.getWidth() > 0)
							atBegin = true; 
						return false;
					}
				} else {
					return moveLeftBetweenBox();
				}
			}
			
			
			if(dbg) System.out.println("moveLeft doing in_box=1 case");
				
			if (box.getNumDisplayTextNodes() > 0)
				return moveLeftInBox();
			return moveLeftBetweenBox();
		}
	}

	// moving to the left within a token
	private boolean moveLeftInBox() {
		if (posInBox < 1)
			return false;
		if(dbg) System.out.println("doing moveLeftInBox");
		dataOffset = 0;
		posInBox--;
		// here: check for combining character
		if (posInBox > 0 && BoxUtilities.isCombining(box.getData(posInBox)) )
			posInBox--;
		// Scanning from the last node picks the rightmost of several nodes at one position.
		for (int i = box.getNumDisplayTextNodes() - 1; i >= 0; i--) {
			TextNode temp = box.getDisplayTextNode(i);
			if (temp.getPosInUData() == posInBox) {
				if (dbg) System.out.println("move to the rightmost TextNode at position " + posInBox);
				setBox(temp);
				return true;
			}
		}
		if (posInBox < 1) {
			setPositionInBox(0);
			if (box.getBoxID() > 0)
				return moveLeftBetweenBox();
		}
		if(dbg) System.out.println("move from position " + (posInBox + 1) + " to position " + posInBox);
		if (box instanceof MText)
			checkTextMode();
		return true;
	}


	// moving from one child to another
	private boolean moveLeftBetweenBox() {
		if(dbg) System.out.println("doing moveLeftBetweenBox");
		Box leftSibling = (Box)box.getPreviousSibling();
		// if box is the first element in a line, the cursor should move to the beginning 
		if(BoxUtilities.isStartOfLine(box) && !atBegin && !BoxUtilities.isForcedLinebreak(box)) {
			// if the previous sibling is a newline, then we move to that
			if(BoxUtilities.isForcedLinebreak(leftSibling)) {
				setBox(leftSibling);
				return true;
			}
			// move to the beginning of current element
			setAtBegin(true);
			return true;
		}

		// if the left sibling is a MAlignMark or MAlignGroup, we skip those
		// and check its left sibling, we do the same till the sibling is not
		// in MAlignMark or MAlignGroup, or there is no left sibling anymore
		int tempIdx = box.getBoxID() - 1;
		// Alignment markers never take a cursor stop.
		while ((leftSibling instanceof MAlignMark) || (leftSibling instanceof MAlignGroup)) {
			if (tempIdx > 0) {
				leftSibling = box.getParent().getChild(tempIdx - 1);
			} else {
				leftSibling = null;
				break;
			}
			tempIdx -= 1;
		}	
                    
		// There is no sibling to the left, so leave the parent leftwards.
		if (leftSibling == null) {
			boolean b = leave(true);
			while (atBegin && b && !BoxUtilities.isValidInsertionPoint(box))
				b = b & leave(true);
			while (b && !BoxUtilities.isValidInsertionPoint(box))
				b = b & enter(true);
			checkTextMode();
			return b;
		}
		setBox(leftSibling);
		// checkPlaceHolder may hop to another slot. If it has already left the parent, no descent
		// follows.
		boolean noEntry = checkPlaceHolder(true);
		boolean b = true;
		while (b && !noEntry && !BoxUtilities.isValidInsertionPoint(box))
			b = b & enter(true);
		checkTextMode();
		return b;
	}

	public boolean moveRight() {
		if(eq.root.getNumChildren()==0)
			return false;
		if((eq.root.getChild(0)).getNumChildren() == 0)
			return false;

		if (dbg) System.out.println("\nentering moveRight cursor on " + box + " at_begin=" + atBegin + " in_box=" + posInBox + " children=" + box.getNumChildren() + " box.dl=" + box.getDataLength());
		// if there's a selection, make move_right move off selection
		if (eq.haveSelection) {
			if (dbg) System.out.println("moveRight exiting selection");
			Box right = eq.rightmostSelection;
			if (right == eq.root || right == eq.root.getChild(0))
				right = (Box)eq.root.getChild(0).getLastChild();
			setBox(right);
			eq.root.clearSelection();
			if (!BoxUtilities.isValidInsertionPoint(box))
				return moveRight();
			else
				return true;
		}

		// if cursor is at the beginning of the first line which is an empty line,
		// we just move on the newline. Ignore the newline for boxID increase.
		if (isFirstNewline(box) && box.absleft == box.my_view.root.absleft) {
			if (isNewlineOnFirstBlankLine) {
				isNewlineOnFirstBlankLine = false;
				return true;
			} else {
				return moveRightBetweenBox();
			}
		}

		// Treat TextNode as a specific case
		if ((box instanceof TextNode) && ((Box)box.getParent()).type==2) {
			Box parent = box.getParent();
			int index = parent.getDisplayTextNodeIndex(box);
			int currentPos = ((TextNode)box).getPosInUData();
			// not the last TextNode in its parent
			if (index < parent.getNumDisplayTextNodes() - 1) {
				TextNode next = parent.getDisplayTextNode(index + 1);
				// The next node is at the same data position: step onto it without moving in the
				// data.
				if (next.getPosInUData() == currentPos)
					setBox(next);
				else
					if (currentPos < parent.getDataLength()) {
						setBox(parent, currentPos+1);
					}
				return true;
			} else {
				if (currentPos < parent.getDataLength()) {
					setBox(parent, currentPos+1);
					return true;
				} else {
					// if it is an MText in text mode, we will change it into data mode now
					if ((parent instanceof MText) && ((MText)parent).isTextMode()) {
						if(dbg) System.out.println("moveRight turn off the text mode for MText");
						((MText)parent).setTextMode(false);
						return true;
					} else {
						// it is at the end of token element
						if (parent.getBoxID() < parent.getParent().getNumChildren() - 1) {
							box = parent;	// going out of TextNode element
							atBegin= false;
							if(dbg) System.out.println("moveRight between boxes case");
							return moveRightBetweenBox();
						} else {
							// at the end of this element
							return moveRightOutsideBox();
						}
					}
				}
			}
		} else {
			// At the begin of a container, enter its first child. At the begin of a leaf, move
			// past its first character; an MO goes to its end, and a zero-width box goes on to the
			// next box.
			if (atBegin) {
				if ((box.getNumChildren() > 0) && !(((Box)box).type == 2)) {
					if(dbg) System.out.println("moveRight from at_begin case");
					boolean b = enter(false);
					while (b && !BoxUtilities.isValidInsertionPoint(box))
						b = b & enter(false);
					return b;
				} else {
					atBegin = false;
					if( box instanceof MO )
					{
						posInBox = box.getDataLength();
					}
					else {
						if (box.getWidth() == 0)
							return moveRightBetweenBox();
						posInBox = 0;
						moveRightInBox();		
					}
					checkTextMode();
					return true;
				}
			} else if ((box instanceof MText) && posInBox == box.getDataLength() && (((MText)box).isTextMode())) {
				// we are at the end of MText, but we are in text mode for it, we need to move to TextNode child now
				// actually we need to move to the TextNode right after the last character.
				// we need to use cursor location instead of posInBox to figure out where we should be
				int cursorAt = cursorLoc.x - eq.canvas_xoff - eq.getXPadding();
				for (int i = 0; i < box.getNumDisplayTextNodes(); i++) {
					TextNode temp = (TextNode)box.getDisplayTextNode(i);
					if(temp.getPosInUData() == posInBox && cursorAt <= temp.absleft) {
						if(dbg) System.out.println("moveRight to the TextNode right after the last character of MText");
						setBox(temp);
						return true;
					}
				}
				if(dbg) System.out.println("moveRight turn off the text mode for MText");
				((MText)box).setTextMode(false);
				return true;
			} else {	
				// At the end of the last child, a TextNode at the data end is one more stop before
				// leaving.
				if (!atBegin && posInBox >= box.getDataLength() && box.getBoxID() == box.getParent().getNumChildren() -1) {
					// checking TextNode before leave()
					if ((((Box)box).type == 2) && posInBox == box.getDataLength() && box.getNumDisplayTextNodes() > 0) {
						for (int i = 0; i < box.getNumDisplayTextNodes(); i++) {
							TextNode temp = (TextNode)box.getDisplayTextNode(i);
							if(temp.getPosInUData() == posInBox) {
								if(dbg) System.out.println("moveRight to the TextNode right after the last character of token");
								setBox(temp);
								return true;
							}
						}
					}
					return moveRightOutsideBox();
				}
				if (posInBox < box.getDataLength()) {
					if(dbg) System.out.println("moveRight within token case");
					return moveRightInBox();
				} else if (posInBox == box.getDataLength() && ((Box)box).type == 2 && box.getNumDisplayTextNodes() > 0) {
					for (int i = 0; i < box.getNumDisplayTextNodes(); i++) {
						TextNode temp = (TextNode)box.getDisplayTextNode(i);
						if(temp.getPosInUData() == posInBox) {
							if(dbg) System.out.println("moveRight to the TextNode right after the last character of token");
							setBox(temp);
							return true;
						}
					}
					if(dbg) System.out.println("moveRight between boxes case");
					return moveRightBetweenBox();
				}else {
					if(dbg) System.out.println("moveRight between boxes case");
					return moveRightBetweenBox();
				}
			}
		}
	}

    // moving out of the current parent to the right
	private boolean moveRightOutsideBox() {
		Box gp = null;
		
		// For a TextNode in a token, the structural parent is one level higher.
		if ((box instanceof TextNode) && ((Box)box.getParent()).type == 2) {
			gp = box.getParent().getParent().getParent();
		} else {
			gp = box.getParent().getParent();
		}

		if(gp == null) {
			return false;
		}

		// Going right from MRoot's radix (child 1) moves into its base (child 0).
		if (gp.getClass().getName().equals("welmefen.schema.MRoot") && box.getParent().getBoxID() == 1) {
			if(dbg) System.out.println("move right from radix to base in MRoot");
			setBox(gp.getChild(0));
			boolean b = enter(false);
			while (b && !BoxUtilities.isValidInsertionPoint(box))
				b = b & enter(false);
			return b;
		} else if (gp instanceof MFrac && ((MFrac)gp).isBevelled() && box.getParent().getBoxID() == 0) {
			if(dbg) System.out.println("move right in bevelled MFrac");
			setBox(gp.getChild(1));
			boolean b = enter(false);
			while (b && !BoxUtilities.isValidInsertionPoint(box))
				b = b & enter(false);
			return b;
		} else if (gp instanceof MTr) {
			MTd cell = (MTd)((box instanceof TextNode && ((Box)box.getParent()).type == 2) ? box.getParent().getParent() : box.getParent());
			MTable table = (MTable)gp.getParent();
			// The row is the middle of the cell's row span, as in moveLeft.
			int rowID = cell.getRowIndex() + cell.getCellRspan()/2;
			int colID = cell.getColumnIndex();
			if ((gp instanceof MLabeledTr) && cell.getBoxID() == 0) { // move right from label
				if (dbg) System.out.println("We are at the right edge of the label in MLabeledTr");
				if (((MLabeledTr) gp).isLabelRightAligned()) { //move right leaves the table
					if (dbg) System.out.println("label is right-aligned, moving right leaves the table");
					boolean b = leave(false);
					while (b && !BoxUtilities.isValidInsertionPoint(box))
						b= b & leave(false);
					return b;
				} else { //move to the first cell on the same row
					if (dbg) System.out.println("label is left-aglined, move right to the first table cell in the same row");
					cell = (MTd)table.getCellAt(rowID, 0);
					setBox(cell);
					boolean b= enter(false);
					while (b && !BoxUtilities.isValidInsertionPoint(box))
						b= b & enter(false);
					return b;
				}
			} else if (colID + cell.getCellCspan() < table.getNumColumns()) { // next cell in the same row
				Box newcell = table.getCellAt(rowID, colID + cell.getCellCspan());
				if(newcell != null) {
					if (dbg) System.out.println("move right to spanning cell from previous mtr");
					setBox(newcell);
					boolean b = enter(false);
					while (b && !BoxUtilities.isValidInsertionPoint(box))
						b= b & enter(false);
					return b;
				}
			} else if (table.getChild(rowID) instanceof MLabeledTr && (((MLabeledTr)table.getChild(rowID)).isLabelRightAligned())) {
				// right-aligned label
				if (dbg) System.out.println("move right to the label in MLabeledTr");
				setBox(table.getChild(rowID).getChild(0)); //first child of MLabeledTr is the label
				boolean b= enter(false);
				while (b && !BoxUtilities.isValidInsertionPoint(box))
					b= b & enter(false);
				return b;
			}
		}

		// if we are at the last postscript in an MMultiscripts, 
		//we should move to the base of the MMultiscripts
		if ((gp instanceof MMultiscripts) && 
			(box.getParent().getBoxID() == gp.getNumChildren() - 1) &&
			(box.getParent().getBoxID() >= ((MMultiscripts)gp).getNumPostscripts()))  {
			setBox(gp.getChild(0));
			boolean b = true;
			while (b && !BoxUtilities.isValidInsertionPoint(box))
				b = b & enter(false);
			checkTextMode();
			return b;
		}
			
		if (dbg) System.out.println("moveRight at end of parent case");
		boolean b = leave(false);
		// Leave rightwards, and keep climbing while at the end of a last child that is not an
		// insertion point. If the spot is still not valid, take another step right.
		if (b) {
			while (b && !atBegin && box.getBoxID() == box.getParent().getNumChildren() - 1 &&
				!BoxUtilities.isValidInsertionPoint(box)) {
				if (dbg) System.out.println("looping: at_begin=" + atBegin + " box.getBoxID()=" + box.getBoxID() + " nc=" + (box.getParent().getNumChildren()-1) + " vip=" + BoxUtilities.isValidInsertionPoint(box));
				b = b & leave(false);
			}
			if(b && !BoxUtilities.isValidInsertionPoint(box))
				return moveRight();
			return b;
		}
		return false;
	}

	/**
	 * At the data end, only a TextNode at that position is a further stop. The method returns
	 * false otherwise, so callers move between boxes.
	 */
	private boolean moveRightInBox() {
		if (posInBox == box.getDataLength()) {
			if (box.getDataLength() == 0) {
				// this is a check for empty element.
				if (box.getNumDisplayTextNodes() > 0) {
					// for token element with empty data but non-empty displayTextNode
					setBox(box.getDisplayTextNode(0));
					return true;
				}
				return false;
			}
			// check for TextNode
			if (box.getNumDisplayTextNodes() > 0) {
				for (int i = 0; i < box.getNumDisplayTextNodes(); i++) {
					TextNode node = box.getDisplayTextNode(i);
					if (node.getPosInUData() == posInBox) {
						setBox(node);
						return true;
					}
				}
			} 

			return false;
		} else if (posInBox > box.getDataLength()) {
			return false;
		} else {
			dataOffset = 0;
			posInBox++;
			// Skip a combining mark so it stays with its base.
			if (BoxUtilities.isCombining(box.getData(posInBox)) && (posInBox < box.getDataLength()))
				posInBox++;
			for (int i = 0; i < box.getNumDisplayTextNodes(); i++) {
				TextNode temp = box.getDisplayTextNode(i);
				// A TextNode anchored at the character just passed becomes the stop.
				if (posInBox == temp.getPosInUData() + 1) {
					if (dbg) System.out.println("moveRight to the TextNode within token case");
					setBox(temp);
					return true;
				}
			}

			if(dbg) System.out.println("moveRight to the next character within token case");
			atBegin = false;
			return true;
		}
	}

        // moving from one child to another
	private boolean moveRightBetweenBox() {
		Box nextSibling = null;

		// In a table cell the next sibling is the cell one column right in the same row. A null
		// there leads out of the table.
		if (box instanceof MTd) {
			MTable table = (MTable)box.getParent().getParent();
			int row = ((MTd)box).getRowIndex();
			int col = ((MTd)box).getColumnIndex();
			nextSibling = table.getCellAt(row, col + 1);
		} else if (box.getParent() instanceof MMultiscripts) {
			MMultiscripts mscripts = (MMultiscripts) box.getParent();
			int numPost = mscripts.getNumPostscripts();

			// we just leave the MMultiscripts if we are in the 'bevelled-MFrac' style slot of last postscript
			if ((box.getBoxID() == numPost-1) || (box.getBoxID() == numPost - 2)) {
				leave(false);
				boolean b = true;
				while (b && !BoxUtilities.isValidInsertionPoint(box))
					b = b & enter(false);
				checkTextMode();				
				return b;
			// if we are at the top of last prescript, we should move to the base of mms
			} else if (box.getBoxID() >= numPost && (box.getBoxID() == mscripts.getNumChildren() -1 || box.getBoxID() == mscripts.getNumChildren() - 2)) {
				nextSibling = mscripts.getChild(0);
			} else if (box.getBoxID() >= numPost) {
				// subscript
				int newID = box.getBoxID() + 2;
				while (newID < mscripts.getNumChildren() && mscripts.getChild(newID).getClass().getName().equals("welmefen.schema.Box")) {
					newID += 2;
				}
				if (newID < mscripts.getNumChildren())
					nextSibling = mscripts.getChild(newID);
				else
					nextSibling = mscripts.getChild(0);
			} else if (box.getBoxID() > 0) {
				// superscript
				int newID = box.getBoxID() + 2;
				while (newID < numPost && mscripts.getChild(newID).getClass().getName().equals("welmefen.schema.Box")) {
					newID += 2;
				}
				if (newID >= numPost) {
					leave(false);
					boolean b = true;
					while (b && !BoxUtilities.isValidInsertionPoint(box))
						b = b & enter(false);
					checkTextMode();
					return b;
				} else {
					nextSibling = mscripts.getChild(newID);
				}
			} else if (box.getBoxID() == 0) {
				// need to go to first postscript / also need to set textMode properly
				int newID = 2;
				while(newID < numPost && mscripts.getChild(newID).getClass().getName().equals("welmefen.schema.Box")) {
					newID += 2;
				}
				if (newID < numPost) {
					nextSibling = mscripts.getChild(newID);
				} else {
					newID = 1;
					while(newID < numPost && mscripts.getChild(newID).getClass().getName().equals("welmefen.schema.Box")) {
						newID += 2;
					}		
					if (newID >= numPost) {
						leave(false);
						boolean b = true;
						while (b && !BoxUtilities.isValidInsertionPoint(box))
							b = b & enter(false);
						checkTextMode();			
						return b;
					} else {
						nextSibling = mscripts.getChild(newID);
					}
				}
			}
		}            
		if (nextSibling == null) {
			// go to next sibling first before tunneling into next one
			nextSibling = (Box)box.getNextSibling();
			// A next sibling that starts a new visual line gets a stop at its begin instead of
			// being entered.
			if (nextSibling != null && BoxUtilities.isStartOfLine(nextSibling) &&
				!BoxUtilities.isForcedLinebreak(nextSibling) &&
				!BoxUtilities.isForcedLinebreak(box)) {
				setBox(nextSibling);
				setAtBegin(true);
				return true;
			}

			// if the right sibling is a MAlignMark or MAlignGroup, we skip those
			// and check its right sibling, we do the same till the sibling is not
			// in MAlignMark or MAlignGroup, or there is no right sibling anymore
			int tempIdx = box.getBoxID() + 1;
			while ( (nextSibling instanceof MAlignMark) || (nextSibling instanceof MAlignGroup)) {
				if (box.getParent().getNumChildren() > (tempIdx + 1))
					nextSibling = box.getParent().getChild(tempIdx + 1);
				else {
					nextSibling = null;
					break;
				}
				tempIdx += 1;
			}
		}
		if (nextSibling == null) {
			return moveRightOutsideBox();
		}

		setBox(nextSibling);

		// When checkPlaceHolder has not left the parent, enter once even if the box is already
		// valid, so containers that are themselves insertion points are stepped into.
		boolean noEntry = checkPlaceHolder(false);
		boolean b = true;
		if (!noEntry)
			b = b & enter(false);
		// give us a chance to tunnel into the mo
		while (b && !BoxUtilities.isValidInsertionPoint(box))
			b = b & enter(false);

		checkTextMode();
		return b;
	}

	// used for selecting chunks of text, shift+arrows
	public synchronized void select(boolean goingLeft) {
		if (eq.root.getNumChildren() == 0)
			return;
		if ((eq.root.getChild(0)).getNumChildren() == 0)
			return;
		if (goingLeft) {
			if (eq.haveSelection) {
				// if there's a selection, enlarge the selection to the left --
				if (atBegin) {
					if(dbg) System.out.println("cursor at the left edge of selection, moving left extends the current selection");

					// if there's no left limb of selection to enlarge, don't do anything
					if (eq.leftmostSelection == eq.root || eq.leftmostSelection == eq.root.getChild(0))
						return;

					int id = eq.leftmostSelection.getBoxID();
					Box parent = eq.leftmostSelection.getParent();
					while (id > 0 &&
						   (parent.getChild(id-1).getWidth() == 0 ||
							parent.getChild(id-1).getHeight() ==0)) {
						// skip all children whose height or width is 0
						id--;
					} 

					if (id > 0) {
						if(dbg) System.out.println("at begin case, boxID > 0:");
						if(dbg) System.out.println("moving left adds the previous sibling to current selection");
						// The highlight covers the box before the selection through the rightmost
						// limb.
						Rectangle r = findRect(parent.getChild(id - 1), eq.rightmostSelection);
						eq.highlightRect(r.x, r.x + r.width, r.y, r.y + r.height);
					} else {
						if(dbg) System.out.println("at begin case, boxID = 0:");
						if(dbg) System.out.println("moving left highlight the parent");
						// With nothing to the left in this parent, the whole parent is selected.
						highlight(parent);
					}

					if (eq.leftmostSelection == eq.root || eq.leftmostSelection == eq.root.getChild(0))
						setBox((Box)eq.root.getChild(0).getFirstChild(), 0);
					else if (eq.leftmostSelection != null)
						setBox(eq.leftmostSelection, 0);
				} else {
					if(dbg) System.out.println("cursor at the right edge of selection, moving left shrinks the current selection");
					// no right selection to shrink, have it become the leftmost limb
					// (i.e., unhighlight it)
					if (eq.rightmostSelection == eq.root) {
						eq.leftmostSelection = eq.root.getChild(0);
						eq.rightmostSelection = eq.root.getChild(0);
					}

					if (eq.leftmostSelection == eq.rightmostSelection) {
						if(dbg) System.out.println("leftmost selection = rightmost selection case");
						Box b = eq.rightmostSelection;
	
						// see if we can just turn off the wrapper if it's the only thing in the equation
						if( (b.getClass().getName().equals("welmefen.schema.MRow")) && b.getNumChildren() > 0) {
							if(dbg) System.out.println("tunnel into the wrapper MRow");
							Box last = (Box)b.getLastChild();
							eq.highlightRect(b.absleft, last.absleft, b.abstop, b.abstop + b.getHeight());
						} else {
							if(dbg) System.out.println("clear the current selection");
							eq.highlightRect(b.absleft, b.absleft, b.abstop, b.abstop + b.getHeight());
						}
					} else {
						eq.highlightRect(eq.leftmostSelection.absleft,
										 eq.rightmostSelection.absleft,
										 eq.leftmostSelection.abstop,
										 eq.leftmostSelection.abstop + eq.leftmostSelection.getHeight());
					}

					if (eq.rightmostSelection == eq.root || eq.rightmostSelection == eq.root.getChild(0))
						setBox((Box)eq.root.getChild(0).getLastChild());
					else if (eq.rightmostSelection != null)
						setBox(eq.rightmostSelection);
					else {
						Box prev = (Box)box.getPreviousSibling(false);
						if (prev == null)
							setBox(box, 0);
						else
							setBox(prev);
					}
				}
			} else {
				// if there's no selection currently, then we just highlight text
				// leftwards starting from the position immediately before the cursor
				// i.e., next highlight the box immediately to the left
				if (atBegin) { 
					if(dbg) System.out.println("no selection, at begin case:");
					Box prev = (Box)box.getPreviousSibling(false);

					// catch case of skipping height=0 or width=0 items, see above
					while (prev != null && (prev.getWidth() == 0 || prev.getHeight() == 0))
						prev = (Box)prev.getPreviousSibling(false);

					if (prev != null) {
						if(dbg) System.out.println("moving left highlight the previous sibling");
						highlight(prev);
						setBox(prev, 0);
					} else {
						if(dbg) System.out.println("moving left highlight the parent");
						highlight(box.getParent());
						setBox(box.getParent(), 0);
					}
				} else {
					if(dbg) System.out.println("no selection, at end case:");
					if(dbg) System.out.println("moving left highlight the current cursor box");
					
					// filter out case when w=0 or h=0
					if (box.getWidth() == 0 || box.getHeight() == 0) {
						setBox(box, 0);
						// setBox(box, 0) normally sets atBegin, so the retry takes the at-begin
						// branch.
						select(goingLeft);
					}
					else {	// w > 0 && h > 0

						// special treatment for TextNode
						if (box instanceof TextNode && ((Box)box.getParent()).type == 2) {
							highlight(box.getParent());
							setBox(box.getParent(), 0);
						} else {
							highlight(box);
							setBox(box, 0);
						}
					}
				}
			}
		} else {
			// right case
			if (eq.haveSelection) {
				if (atBegin) {
					if(dbg) System.out.println("cursor at the left edge of selection, moving right shrinks the current selection");
					// no left selection to shrink, have it become the rightmost limb
					// (i.e., unhighlight it)
					if (eq.leftmostSelection == eq.root) {
						eq.leftmostSelection = eq.root.getChild(0);
						eq.rightmostSelection = eq.root.getChild(0);
					}

					if (eq.leftmostSelection == eq.rightmostSelection) {
						if(dbg) System.out.println("leftmost selection = rightmost selection case");
						Box b = eq.leftmostSelection;
						// see if we can just turn off the wrapper if it's the only thing in the equation
						if( (b.getClass().getName().equals("welmefen.schema.MRow")) && b.getNumChildren() > 0) {
							if(dbg) System.out.println("tunnel into the wrapper MRow");
							eq.highlightRect(b.getChild(0).absleft + b.getChild(0).getWidth(),
											 b.absleft + b.getWidth(),
											 b.abstop, b.abstop + b.getHeight());
						} else {
							if(dbg) System.out.println("clear the current selection");
							eq.highlightRect(b.absleft, b.absleft, b.abstop, b.abstop + b.getHeight());
						}
					} else {
						Box parent = eq.leftmostSelection.getParent();
						Box next = parent.getChild(eq.leftmostSelection.getBoxID() + 1);
						if (next != null) {
							Rectangle r = findRect(next, eq.rightmostSelection);
							eq.highlightRect(r.x, r.x + r.width, r.y, r.y + r.height);
						} else {
							eq.highlightRect(eq.leftmostSelection.absleft + eq.leftmostSelection.getWidth(),
											 eq.rightmostSelection.absleft + eq.rightmostSelection.getWidth(),
											 eq.leftmostSelection.abstop, eq.leftmostSelection.abstop + eq.leftmostSelection.getHeight());
						}
					}

					if (eq.leftmostSelection == eq.root || eq.leftmostSelection == eq.root.getChild(0))
						setBox((Box)eq.root.getChild(0).getFirstChild(), 0);
					else if (eq.leftmostSelection != null)
						setBox(eq.leftmostSelection, 0);
					else
						setBox(box);
				} else {
					if(dbg) System.out.println("cursor at the right edge of selection, moving right extends the current selection");
					// if there's no right selection to enlarge, don't do anything
					if (eq.rightmostSelection == eq.root)
						return;

					int id = eq.rightmostSelection.getBoxID();
					Box parent = eq.rightmostSelection.getParent();

					// catch empty boxes (w=0, h=0 items)
					while (id < (parent.getNumChildren() - 1) &&
						   (parent.getChild(id+1).getWidth() == 0 ||
							parent.getChild(id+1).getHeight() ==0)) {
						// skip all children whose height or width is 0
						id++;
					}
					
					if (id < (parent.getNumChildren() - 1)) {
						if(dbg) System.out.println("rightmost selection not the last child case");
						Rectangle r = findRect(eq.leftmostSelection, parent.getChild(id+1));
						eq.highlightRect(r.x, r.x + r.width, r.y, r.y + r.height);
					} else {
						highlight(parent);
					}

					if (eq.rightmostSelection == eq.root || eq.rightmostSelection == eq.root.getChild(0))
						setBox((Box)eq.root.getChild(0).getLastChild());
					else if (eq.rightmostSelection != null)
						setBox(eq.rightmostSelection);
				}
			} else {
				if (atBegin) {
					if(dbg) System.out.println("no selection, at begin case:");
					if(dbg) System.out.println("moving right highlight the current cursor box");
					if (box.getWidth() == 0 || box.getHeight() == 0) {
						setBox(box);
						setAtBegin(false);
						select(goingLeft);
					} else {
						if (box instanceof TextNode && ((Box)box.getParent()).type == 2) {
							highlight(box.getParent());
							setBox(box.getParent());
						}
						else {
							highlight(box);
							setBox(box);
						}
					}
				} else if (posInBox < box.getDataLength()) {
					if(dbg) System.out.println("no selection, in the middle of token case:");
					if(dbg) System.out.println("moving right highlight the current cursor box");
					highlight(box);
					setBox(box);
				} else {
					if(dbg) System.out.println("no selection, at end case:");
					Box next = (Box)box.getNextSibling(false);
					while (next != null && (next.getWidth() == 0 || next.getHeight() == 0))
						next = (Box)next.getNextSibling(false);
					if (next == null) {
						if(dbg) System.out.println("moving right highlight the parent");
						highlight(box.getParent());
						setBox((Box)box.getParent().getLastChild());
					} else {
						if (dbg) System.out.println("moving right highlight the next sibling");
						highlight(next);
						setBox(next);
					}
				}
			}
		}
	}

	// tunnel into a box's children
	public boolean enter() {
		return enter(false); // default -- tunnels to the start of the box
	}

	/**
	 * Descends one level; goingLeft picks the right end. A false return means there was nothing to
	 * enter, which ends the callers' descend loops.
	 */
	public boolean enter(boolean goingLeft) {
		if (dbg) System.out.println("enter (goingLeft=" + goingLeft + ") box=" + box);
		if (eq.haveSelection)
			eq.root.clearSelection();

		Box parent = box.getParent();

		// A TextNode at its token's data end, entered going right, is handled as the token itself.
		if (box instanceof TextNode && ((Box)parent).type == 2
				&& ((TextNode)box).getPosInUData() == parent.getDataLength() && !goingLeft) {
			// currently in TextNode, should go to its parent instead.
			box = parent;
		}
		
		// For a leaf or token the cursor is placed inside it and false is returned. Going right,
		// the first child gets position 0, an MO its end, and other boxes one character in via
		// moveRightInBox.
		if ((box.getNumChildren()) == 0 || ((Box)box).type == 2) {
			if (dbg) System.out.println("enter found no children to go into");
			if (!goingLeft) {
				if (box.getBoxID() == 0) {
					atBegin = true;
					posInBox = 0;
				} else {
					atBegin = false;
					if (box instanceof MO) {
						posInBox = box.getDataLength();
						dataOffset = box.getNumDisplayTextNodes();
					} else {
						posInBox = 0;
						dataOffset = 0;
						moveRightInBox();
					}
				}
				eq.redraw();
				eq.repaint();
			}
			return false;
		}

		else if(box instanceof MTable) {	// if in table or matrix
			if(dbg) System.out.println("enter moving cursor to middle matrix row");
			int numc = box.getNumChildren();
			// The middle row; an even count takes the upper middle. Example: 4 rows give index 1,
			// and 5 give index 2.
			int middle = ((numc %2) == 0 ? (numc / 2) - 1 : (numc - 1)/2);
			setBox(box.getChild(middle));
		} 
		else if(box instanceof MAction) {
                                // get type
                                String atype = (String)box.getAttributeByKey((short) 46);
				// enforce type rules
                                if(dbg) System.out.println("looking at MAction in enter()");
				// The value stored under attribute key 46 picks the child: "toggle" enters
				// active_toggle, and anything else enters child 0. enter() then continues inside.
				if("toggle".equals(atype)) {
					if(dbg) System.out.println("enter moving cursor into active child for toggle");
					int ac = ((MAction)box).active_toggle;
					setBox(box.getChild(ac));
					return enter(goingLeft);
				} else {
					if(dbg) System.out.println("enter moving cursor into only child");
					// anything else is really a simple case - tunnel into first sub child
					setBox(box.getChild(0));
					return enter(goingLeft);
				}
		} else if (goingLeft) {
			if(dbg) System.out.println("enter moving cursor to rightmost child");
			Box rightmostChild = null;
			if (box instanceof MTr) {
				MTable table = (MTable)box.getParent();
				// The label is considered only when the table has ArrayDims; otherwise the last
				// cell or child is used.
				if (table.getArrayDims() != null) {
					rightmostChild = table.getCellAt(box.getBoxID(), table.getNumColumns() - 1);
					if (box instanceof MLabeledTr) {
					// let's see if the label is right-aligned
						ArrayDims dims = (ArrayDims) table.getArrayDims();
						if (dims.getLabelSide() == 3 || dims.getLabelSide() == 16)
							rightmostChild = box.getChild(0); //0 is the label
					}
				}
			} else if (box instanceof MMultiscripts) {
				// The rightmost postscript slot: try the last postscript index, then the one below
				// it, stepping by 2 over empty slots. Fall back to the base when none is found.
				int newID = ((MMultiscripts)box).getNumPostscripts() -1;
				while (newID > 0 && box.getChild(newID).getClass().getName().equals("welmefen.schema.Box")) {
					newID -= 2;
				}
				if (newID > 0)
					rightmostChild = box.getChild(newID);
				else if (((MMultiscripts)box).getNumPostscripts() == 1)
					rightmostChild = box.getChild(0);
				else {
					newID = ((MMultiscripts)box).getNumPostscripts() - 2;
					while (newID > 0 && box.getChild(newID).getClass().getName().equals("welmefen.schema.Box")) {
						newID -= 2;
					}
					if (newID > 0)
						rightmostChild = box.getChild(newID);
					else
						rightmostChild = box.getChild(0);
				}
			} else if (box instanceof MPhantom) {
				((MPhantom)box).setEditMode(true);
			}
			if (rightmostChild == null) {
				rightmostChild = box.getChild(box.getNumChildren()-1);

				// if the left sibling is a MAlignMark or MAlignGroup, we skip those
				// and check its left sibling, we do the same till the sibling is not
				// in MAlignMark or MAlignGroup, or there is no left sibling anymore
				int tempIdx = box.getNumChildren() - 1;
				while ((rightmostChild instanceof MAlignMark) || (rightmostChild instanceof MAlignGroup)) {
					if (tempIdx > 0) {
						rightmostChild = box.getChild(tempIdx - 1);
					} else {
						rightmostChild = null;
						break;
					}
					tempIdx -= 1;
				}
			}
			if(rightmostChild != null) {
				setBox(rightmostChild);
				checkPlaceHolder(goingLeft);
				atBegin = false;
				// A Template entered from the right gets position 1, its end.
				if(box instanceof Template)
					posInBox = 1;
				else 
					posInBox = box.getDataLength();
			}
		} else {
			if (dbg) System.out.println("enter moving cursor to leftmost child");
			Box leftmostChild = null;
			if (box instanceof MTr) {
				MTable table = (MTable)box.getParent();
				leftmostChild = table.getCellAt(box.getBoxID(), 0);
				if(table.getArrayDims() != null) {
					if(box instanceof MLabeledTr) {
						// let's see if the label is left-aligned
						ArrayDims dims = (ArrayDims)table.getArrayDims();
						if(dims.getLabelSide() == 1 || dims.getLabelSide() == 15)
							leftmostChild = box.getChild(0); // 0 is the label
					}
				}
			} else if (box instanceof MMultiscripts) {
				// Entering from the left tries prescript slots from numPost + 1, then from
				// numPost, stepping by 2 over empty slots. With no prescripts (numPost equals the
				// child count) it takes the base.
				int newID = ((MMultiscripts)box).getNumPostscripts() + 1;
				while (newID < box.getNumChildren() && box.getChild(newID).getClass().getName().equals("welmefen.schema.Box")) {
					newID += 2;
				}
				if (newID < box.getNumChildren())
					leftmostChild = box.getChild(newID);
				else if (((MMultiscripts)box).getNumPostscripts() == box.getNumChildren())
					leftmostChild = box.getChild(0);
				else {
					newID = ((MMultiscripts)box).getNumPostscripts();
					while (newID < box.getNumChildren() && box.getChild(newID).getClass().getName().equals("welmefen.schema.Box")) {
						newID += 2;
					}
					if (newID < box.getNumChildren())
						leftmostChild = box.getChild(newID);
					else
						leftmostChild = box.getChild(0);
				}
			} else if (box.getClass().getName().equals("welmefen.schema.MRoot")) {
				// MRoot is entered from the left at its radix (child 1).
				leftmostChild = box.getChild(1);
			} else if (box instanceof MPhantom) {
				((MPhantom)box).setEditMode(true);
			}
			if (leftmostChild == null) {
				leftmostChild = box.getChild(0);

				// if the left sibling is a MAlignMark or MAlignGroup, we skip those and 
				// check its right sibling, we do the same till the sibling is not in 
				// MAlignMark or MAlignGroup, or there is no left sibling anymore
				int tempIdx = 0;
				while ((leftmostChild instanceof MAlignMark) || (leftmostChild instanceof MAlignGroup)) {
					if (box.getNumChildren() > (tempIdx + 1)) {
						leftmostChild = box.getChild(tempIdx + 1);
					} else {
						leftmostChild = null;
						break;
					}
					tempIdx += 1;
				}
			}
			if(leftmostChild != null) {
				setBox(leftmostChild);
				atBegin = true;
				posInBox = 0;
			}
		}
		checkTextMode();
		return true;
	}

	// leave a box's parent
	public boolean leave() {
		return leave(false);
	}

	/**
	 * Moves the cursor to the parent's edge in the given direction. It refuses and returns false
	 * when the grandparent is missing or a plain Box, and at the top-level MStyle.
	 */
	public boolean leave(boolean goingLeft) {
		Box gp = null;
		if (box instanceof TextNode && ((Box)box.getParent()).type == 2)
			gp = box.getParent().getParent().getParent();
		else
			gp = box.getParent().getParent();

		if (dbg) System.out.println("leave: box=" + box.getClass().getName() + " par=" + box.getParent().getClass().getName() + " gpar=" + (gp.getClass().getName()+ " gp=" + gp));

		// cancel any highlighted areas
		if (eq.haveSelection)
			eq.root.clearSelection();

		// Classes are compared by exact name, so only a plain Box marks the top.
		if (gp != null && !gp.getClass().getName().equals("welmefen.schema.Box")) {
			// don't routinely leave top-level mstyle
			if (gp.getClass().getName().equals("welmefen.schema.MStyle")) {
				Box ggp = gp.getParent();
				if (ggp == null || ggp.getClass().getName().equals("welmefen.schema.Box")) {
					if (dbg) System.out.println("refusing to leave top-level style wrapper");
					eq.redraw();
					eq.repaint();
					return false;
				}
			}
			setBox(box.getParent());	// goto parent and check for exceptions
			if (dbg) System.out.println("leave setting box to " + box + " boxID=" + box.getBoxID());
			if (box instanceof MPhantom)
				((MPhantom)box).setEditMode(false);
			// MAction is passed through: leave again so the cursor exits the action as well.
			if (gp instanceof MAction) {
				if(dbg) System.out.println("leave() is intervening with MAction");
				return leave(goingLeft);
			} else if (goingLeft) {
				// For these children, leaving leftwards climbs one more level instead of stopping
				// beside the parent.
				if (box.getBoxID() > 0) { // checking if we came from under position
					if (gp instanceof MUnder && box.getBoxID() == 1) {
						return leave(goingLeft);
					} else if (gp.getClass().getName().equals("welmefen.schema.MUnderover") && box.getBoxID() >= 1) {
						return leave(goingLeft);
					} else if (gp.getClass().getName().equals("welmefen.schema.MRoot")) {
						return leave(goingLeft);
					} else if (gp instanceof MFrac && box.getBoxID() == 1) {
						// leaves on numerator
						return leave(goingLeft);
					} else if (gp instanceof MLabeledTr && ((MLabeledTr)gp).isLabelRightAligned() && box.getBoxID() == 1) {
						return leave(goingLeft);
					} else if (box instanceof MTr) {
						return leave(goingLeft);
					} else {
						if (dbg) System.out.println("leave moving cursor over to left sibling of parent");
						// Any other child that is not first moves to the gap before the parent.
						moveLeftBetweenBox();
					}
				} else {
					if (dbg) System.out.println("leave moving cursor over to left edge of parent");
					checkPlaceHolder(goingLeft);
					// The first child leaves the cursor at the parent's left edge.
					atBegin = true;
					posInBox = 0;
				}
			} else {
				// MTr corrections
				if (box instanceof MTr) {
					// An MTr is never a stop: keep leaving to get out of the table.
					return leave(goingLeft);
				}
				// going right
				if (dbg) System.out.println("leave moving cursor to right edge of parent");
				atBegin = false;
				posInBox = box.getDataLength();
			}
		} else {
			if (dbg) System.out.println("refusing to leave");
			eq.redraw();
			eq.repaint();
			return false;
		}

		checkTextMode();
		return true;
	}

	// up arrow -- go up a box or up into the previous line
	public boolean moveUp() {
		if (eq.root.getNumChildren() == 0)
			return false;
		if ((eq.root.getChild(0)).getNumChildren() == 0)
			return false;
	
		// If already has a selection
		if (eq.haveSelection) {
			if (dbg) System.out.println("moveUp exiting selection");
			Box left = eq.leftmostSelection;
			if (left == eq.root || left == eq.root.getChild(0))
				left = (Box)eq.root.getChild(0).getFirstChild();
			// The selection collapses to its left side.
			Box prev = (Box)left.getPreviousSibling(false);
			if (prev == null)
				setBox(left, 0);
			else
				setBox(prev);
			eq.root.clearSelection();
			return true;
		}
		
		// A structural neighbour above, such as a numerator, overscript, radix or table row, takes
		// priority over line breaks.
		Box upperNeighbor = getUpperNeighbor(box);
		if (upperNeighbor != null) { 
			setBox(upperNeighbor);
			if (dbg) System.out.println("moveUp found upperNeighbor=" + upperNeighbor);
			boolean b = enter(false);
			while (b && !BoxUtilities.isValidInsertionPoint(box))
				b = b & enter(false);
			checkTextMode();
			return b;
		}
		
		// if using line-breaking -- just go there straight
		if (eq.breaks.size() > 0) {
			if (BoxUtilities.isForcedLinebreak(box)) {
				Vector<Box> newlines = findForcedLinebreaks();
				int index = 0;
				for (int i =0; i < newlines.size(); i++) {
					Box b = (Box)newlines.elementAt(i);
					if (b == box) {
						index = i;
						break;
					}
				}
				// box is the very begin
				if (index == 0 && box.absleft == eq.root.absleft) {
					moveEquationHome();
					return true;
				}
				// box is not the very begin, and we have MO's on previous newline
				// has the same absleft like the box's, we should move to this newline
				if (index > 0) {
					Box prevNewline = (Box)newlines.elementAt(index - 1);
					if (box.absleft == prevNewline.absleft) {
						setBox(prevNewline);
						return true;
					}
				}
				// otherwise move to the same offset on the previous line
				int lineNum = 0;
				for (int i = 0; i < eq.breaks.size(); i++) {
					if (box.absleft == eq.breaks.elementAt(i).intValue()) {
						lineNum = i;
						break;
					}
				}
				// x is shifted into the coordinates of the line above.
				int x = box.absleft + getLineOffset(lineNum, true) + getIndentOffset(lineNum, true);
				// y is the root's middle; with line breaking the target line is chosen by x.
				int y = eq.root.getHeight() / 2;
				return move(x, y, eq.root);
			}
			// x is the cursor's current spot: the box's right edge minus 1, its left edge when
			// atBegin or zero-width, or the data width at posInBox inside a token.
			int x = box.absleft + box.getWidth() - 1;
			if (atBegin || box.getWidth() == 0)
				x = box.absleft;
			else if (((Box)box).type == 2 && posInBox > 0 && posInBox < box.getDataLength())
				x = box.absleft + box.getDataWidth(posInBox);

			// respect tweaked lspace value of MO created by line-breaking phase
			int tweak = 0;
			Box next, prev;
			if(BoxUtilities.isForcedLinebreak(box)) {
				next = (Box)box.getNextSibling(false);
				if(next != null && next instanceof MO) {
					tweak = ((MO)next).getLSpace();
					x += tweak;
				}
			} else if(box instanceof MO) {
				prev = (Box)box.getPreviousSibling(false);
				if(BoxUtilities.isForcedLinebreak(prev)) {
					tweak = ((MO)box).getLSpace();
					x -= tweak;
				}
			}
			int y = eq.root.getHeight() / 2;
			// Line 0 runs from 0 to breaks[0], and line k from breaks[k-1] to breaks[k]. The first
			// break at or left of the box, i, makes line i the one above. Example: breaks [100,
			// 250], box at 260, x 270. Then i is 1, and x += 100 - 250 gives 120 plus the indent
			// difference. It is then clamped inside [100 - tweak, 250 - tweak].
			for (int i = eq.breaks.size() - 1; i >= 0; i--) {
				int rightEdge = eq.breaks.elementAt(i).intValue();
				int prevLineLeft=0;
				int prevLineRight=0;
				// A box left of breaks[0] is on the first line; there is no line above, so the
				// method returns false.
				if(box.absleft + tweak < rightEdge) {
					if(i == 0) {
						return false;
					}					
					continue;
				}

				x = x + getLineOffset(i, true) + getIndentOffset(i, true);
				prevLineRight = eq.breaks.elementAt(i).intValue() - getLinebreakTweak(i);
				if (i == 0)
					prevLineLeft = 0;
				else 
					prevLineLeft = eq.breaks.elementAt(i-1).intValue() - getLinebreakTweak(i - 1);
				// Equal edges mean the line above holds only a forced break, and the cursor goes
				// onto that break. On the first line this is the blank-first-line stop.
				if (prevLineRight == prevLineLeft) {
					if (i == 0) {
						setNewlineIndex(0);
						isNewlineOnFirstBlankLine = true;
						return true;
					} else {
						Box lb  = findForcedLinebreakAtLoc(prevLineRight, true);
						if (lb != null) {
							setBox(lb);
							return true;
						} else
							return false;
					}
				}
				// Clamp 1 px inside the target line so move() hits a box on it rather than one on
				// a neighbouring line.
				if (x >= prevLineRight) {
					x = prevLineRight - 1;
				}
				if (x <= prevLineLeft) {
					x = prevLineLeft + 1;
				}

				break;
			}
			if (dbg) System.out.println("In linebreaking case, moveUp goes to the previous line");
			return move(x, y, eq.root);
		} else {
			return false;
		}
	}

	// horizontal offset between line i and the line above (movingUp) or below it
	private int getLineOffset(int i, boolean movingUp) {
		int lineOffset = 0;
		if (movingUp) {
			if (i == 0)
				lineOffset = 0 - eq.breaks.elementAt(0).intValue();
			else if (i < eq.breaks.size())
				lineOffset = eq.breaks.elementAt(i - 1).intValue() - eq.breaks.elementAt(i).intValue();
		} else if (i < eq.breaks.size() - 1) {
			lineOffset = eq.breaks.elementAt(i + 1).intValue() - eq.breaks.elementAt(i).intValue();
		}
		return lineOffset;
	}

	// difference between the indents of line i and line i+1
	private int getIndentOffset(int i, boolean movingUp) {
		int indentOffset = 0;
		if (movingUp) {
			if (i < eq.indents.size() - 1 && i >= 0)
				indentOffset = eq.indents.elementAt(i + 1).intValue() - eq.indents.elementAt(i).intValue();
		} else if (i < eq.indents.size() - 1 && i >= 0) {
			indentOffset = eq.indents.elementAt(i).intValue() - eq.indents.elementAt(i + 1).intValue();
		}
		return indentOffset;
	}

	/**
	 * Returns the box above b in a layout, climbing the ancestors when b's parent has none. It
	 * returns null at the root or top-level style. In MMultiscripts only an odd index has one:
	 * index + 1, unless that slot is empty.
	 */
	private Box getUpperNeighbor(Box b) {
		Box parent = b.getParent();
		String classname = parent.getClass().getName();
		int boxID = b.getBoxID();

		// stop going up at root level/style
		if (parent.getParent() == null || parent.getParent().getParent() == null)
			return null;

		// fraction / under / action / underover
		if ((parent instanceof MFrac && boxID == 1) ||
			(parent instanceof MUnder && boxID == 1) ||
			(parent instanceof MAction && boxID == 1 &&
			 ((MAction)parent).type == 2 &&
			 ((MAction)parent).getEditMode()) ||
			(classname.equals("welmefen.schema.MUnderover") && boxID == 1)) {
			return parent.getChild(0);
		} else if (classname.equals("welmefen.schema.MRoot") && boxID == 0) { 
			// root
			return parent.getChild(1);
		} else if ((parent instanceof MOver && boxID == 0) ||
				   (classname.equals("welmefen.schema.MSubsup") && boxID <= 1) ||
				   (classname.equals("welmefen.schema.MUnderover") && boxID == 0)) { // over / subsup / underover
			return parent.getChild(2);
		} else if (parent instanceof MTd) {	// table
			return moveMtdUp(b);
		} else if (parent instanceof MMultiscripts) {
			// at base of mmultiscripts
			if (boxID == 0) {
				return null;
			} else if (boxID % 2 == 0) { // mmultiscripts
				return null;
			} else {	// at subscript, move to the superscript above, if any
				Box upNbr = parent.getChild(boxID + 1);
				if (upNbr.getClass().getName().equals("welmefen.schema.Box"))
					return null;
				else
					return upNbr;
			}
		}
		// sub / sup -- step up the parent chain
		return getUpperNeighbor(parent);
	}

	// down arrow -- go down a box
	public boolean moveDown() {
		if (eq.root.getNumChildren() == 0)
			return false;
		if ((eq.root.getChild(0)).getNumChildren() == 0)
			return false;

		// If already has a selection
		if (eq.haveSelection) {
			if (dbg) System.out.println("moveDown exiting selection");
			Box right = eq.rightmostSelection;
			if (right == eq.root || right == eq.root.getChild(0))
				right = (Box)eq.root.getChild(0).getLastChild();
			setBox(right);
			eq.root.clearSelection();
			return true;
		}

		Box lwrn = getLowerNeighbor(box);
		if (dbg) System.out.println("moveDown found lowerNeighbor=" + lwrn);
		if (lwrn != null) {
			setBox(lwrn);
			if (dbg) System.out.println("moveDown should tunnel now");
			boolean b = enter(false);
			while (b && !BoxUtilities.isValidInsertionPoint(box))
				b = b & enter(false);
			checkTextMode();
			return b;
		}
		
		// if using line-breaking, just go there
		if (eq.breaks.size() > 0) {
			if (BoxUtilities.isForcedLinebreak(box)) {
				Vector<Box> newlines = findForcedLinebreaks();
				int index = 0;
				for (int i = 0; i < newlines.size(); i++) {
					Box b = (Box)newlines.elementAt(i);
					if (b == box)
						index = i;
				}
				// Down from the blank first line only clears the flag; the cursor stays on the
				// break, now drawn on the line below it.
				if (index == 0 && box.absleft == eq.root.absleft
					&& isNewlineOnFirstBlankLine) {
					isNewlineOnFirstBlankLine = false;
					return true;
				}
				if (index < newlines.size() - 1) {
					Box nextNewline = (Box)newlines.elementAt(index + 1);
					if (box.absleft == nextNewline.absleft) {
						setBox(nextNewline);
						return true;
					}
				}
			}
			
			int x = box.absleft + box.getWidth() - 1;
			if (atBegin || box.getWidth() == 0)
				x = box.absleft;
			else if (((Box)box).type == 2 && posInBox > 0 && posInBox < box.getDataLength())
				x = box.absleft + box.getDataWidth(posInBox);
			// respect tweaked lspace value of MO created by line-breaking phase
			int tweak = 0;
			Box next, prev;
			if(BoxUtilities.isForcedLinebreak(box)) {
				next = (Box)box.getNextSibling(false);
				if(next != null && next instanceof MO) {
					tweak = ((MO)next).getLSpace();
					x += tweak;
				}
			} else if(box instanceof MO) {
				prev = (Box)box.getPreviousSibling(false);
				if(BoxUtilities.isForcedLinebreak(prev)) {
					tweak = ((MO)box).getLSpace();
					x -= tweak;
				}
			}
			int y = eq.root.getHeight() / 2;
			for (int i = eq.breaks.size() - 1; i >= 0; i--) {
				int rightEdge = eq.breaks.elementAt(i).intValue();
				int nextLineLeft = 0;
				int nextLineRight = 0;
				// The box is on line 0. Example: breaks [100, 250] and x 40 give x = 140 plus the
				// indent difference, clamped into [100 - tweak0, 250 - tweak1], or the root width
				// when there is only one break.
				if(box.absleft + tweak < rightEdge) {
					if(i == 0) {
						x = x + eq.breaks.elementAt(0).intValue() + getIndentOffset(0, false);
						nextLineLeft = eq.breaks.elementAt(0).intValue() - getLinebreakTweak(0);
						if (eq.breaks.size() > 1)
							nextLineRight = eq.breaks.elementAt(1).intValue() - getLinebreakTweak(1);
						else
							nextLineRight = eq.root.getWidth();
						if (nextLineRight == nextLineLeft) {
							Box lb  = findForcedLinebreakAtLoc(nextLineRight, false);
							if (lb != null) {
								setBox(lb);
								return true;
							} else
								return false;
						}
						else if (x >= nextLineRight) {
							x = nextLineRight - 1;
						}
						else if (x <= nextLineLeft) {
							x = nextLineLeft + 1;
						}
					}
					continue;
				}
				// The last line has no line below.
				if (i == eq.breaks.size() - 1)
					return false; //the last line

				x = x + getLineOffset(i, false) + getIndentOffset(i+1, false);
				nextLineLeft = eq.breaks.elementAt(i + 1).intValue() - getLinebreakTweak(i + 1);
				if (i < eq.breaks.size() - 2)
					nextLineRight = eq.breaks.elementAt(i + 2).intValue() - getLinebreakTweak(i + 2);
				else
					nextLineRight = eq.root.getWidth();
				// A next line that holds only a forced break: land on that break.
				if (nextLineRight == nextLineLeft) {
					Box lb  = findForcedLinebreakAtLoc(nextLineRight, false);
					if (lb != null) {
						setBox(lb);
						return true;
					} else
						return false;
				}
				else if (x >= nextLineRight) {
					x = nextLineRight - 1;
				}
				else if (x <= nextLineLeft) {
					x = nextLineLeft + 1;
				}

				break;
			}

			if (dbg) System.out.println("In linebreaking case, moveDown goes to the next line");
			return move(x, y, eq.root);
		} else {
			return false;
		}
	}

	private Box getLowerNeighbor(Box b) {
		Box parent = b.getParent();
		String classname = parent.getClass().getName();
		int boxID = b.getBoxID();

		// stop going down at root level/style
		if (parent.getParent() == null || parent.getParent().getParent() == null) {
			if (dbg) System.out.println("gln thinks its at the top -- returning null");
			return null;
		}

		// fraction / under / action / subsup / underover
		if ((parent instanceof MFrac && boxID == 0) ||
			(parent instanceof MUnder && boxID == 0) ||
			(parent instanceof MAction && boxID == 0 &&
			 ((MAction)parent).type == 2 &&
			 ((MAction)parent).getEditMode()) || 
			(classname.equals("welmefen.schema.MSubsup") && boxID == 0) ||
			(classname.equals("welmefen.schema.MUnderover") && boxID == 0)) {
			return parent.getChild(1);
		} else if (classname.equals("welmefen.schema.MRoot") && boxID == 1) {	// sqrt/root
			return parent.getChild(0);
		} else if ((parent instanceof MOver && boxID == 2) || 
				   (classname.equals("welmefen.schema.MUnderover") && boxID == 2)) {
			return parent.getChild(0);
		} else if (classname.equals("welmefen.schema.MSubsup") && boxID == 2) { // sup -> sub
			return parent.getChild(1);
		} else if (parent instanceof MTd) { // table
			return moveMtdDown(b);
		} else if (parent instanceof MMultiscripts) {
			// at base of mmultiscripts
			if (boxID == 0) {
				return null;
			} else if (boxID % 2 == 1) { // mmultiscripts
				return null;
			} else {	//superscript -- move to subscript, if any
				Box lowNbr = parent.getChild(boxID - 1); 
				if (lowNbr.getClass().getName().equals("welmefen.schema.Box"))
					return null;
				else
					return lowNbr;
			}
		}
		// sup -- step up the parent chain
		return getLowerNeighbor(parent);
	}

	// home and end

	public void moveHome(){
		moveHome(false);
	}
	public void moveHome(boolean shiftDown) {
		// If already has a selection
		if (eq.haveSelection)
			eq.root.clearSelection();
		
		// if using line-breaking -- just go there straight
		if (eq.breaks.size() != 0) {
			// Home does nothing while the cursor is on a forced break.
			if(BoxUtilities.isForcedLinebreak(box)) {
				return;
			}
			
			// respect tweaked lspace value of MO created by line-breaking phase
			int tweak = 0;
			Box next, prev;
			if(BoxUtilities.isForcedLinebreak(box)) {
				next = (Box)box.getNextSibling(false);
				if(next != null && next instanceof MO) {
					tweak = ((MO)next).getLSpace();
				}
			} else if(box instanceof MO) {
				prev = (Box)box.getPreviousSibling(false);
				if(BoxUtilities.isForcedLinebreak(prev)) {
					tweak = ((MO)box).getLSpace();
				}
			}
			
			int x = 0;
			int y = eq.root.getHeight() / 2;
			// The start of the current line is the nearest break at or left of the box, with the
			// MO tweak added, or x 0 on the first line.
			for (int i = eq.breaks.size() - 1; i >= 0; i--) {
				int leftEdge = eq.breaks.elementAt(i).intValue();
				if(box.absleft + tweak >= leftEdge) {
					x = leftEdge;
					break;
				}
			}
			
			// A shift selection runs from the line start to the cursor, from y 0 down to the box's
			// bottom.
			if (shiftDown){
				if (dbg) System.out.println("In linebreaking case, moveHome select from current cursor location to the start of current line");
				if (atBegin)
					eq.highlightRect(x,
							 box.absleft,
							 0,
							 box.abstop + box.getHeight());
				else
					eq.highlightRect(x,
							 box.absleft + box.getWidth(),
							 0,
							 box.abstop + box.getHeight());
			}

			else {
				if (dbg) System.out.println("In linebreaking case, moveHome goes to the start of current line");
				move(x, y, eq.root);
			}
		} else {
			if (dbg) System.out.println("In non-linebreaking case, moveHome goes to the start of equation");
			moveEquationHome(shiftDown);
		}
	}

	public void moveEnd()
	{
    		moveEnd(false);
	}
	public void moveEnd(boolean shiftDown)
	{
		// If already has a selection
		if (eq.haveSelection)
			eq.root.clearSelection();

		// if using line-breaking -- just go there straight
		if (eq.breaks.size() != 0) {
			if (BoxUtilities.isForcedLinebreak(box)) {
				// End does nothing on a break whose attribute under key 108 is "after".
				if (box.getAttributeByKey((short) 108).equals("after"))
					return;
				if (isNewlineOnFirstBlankLine(box))
					return;

				Vector<Box> newlines = findForcedLinebreaks();
				int index = 0;
				for (int i = 0; i < newlines.size(); i++) {
					Box b = newlines.elementAt(i);
					if (b == box)
						index = i;
				}
				if (index == (newlines.size() - 1)) {
					if (eq.breaks.size() == 1) {
						// Going end with one-line equation
						moveEquationEnd(shiftDown);
						return;
					}
				} else { // when newline does not occupy the last place
					Box nextNewline = (Box)newlines.elementAt(index + 1);
					if (box.absleft == nextNewline.absleft)
						return;
				}
			}
			
			// respect tweaked lspace value of MO created by line-breaking phase
			int tweak = 0;
			Box next, prev;
			if(BoxUtilities.isForcedLinebreak(box)) {
				next = (Box)box.getNextSibling(false);
				if(next != null && next instanceof MO) {
					tweak = ((MO)next).getLSpace();
				}
			} else if(box instanceof MO) {
				prev = (Box)box.getPreviousSibling(false);
				if(BoxUtilities.isForcedLinebreak(prev)) {
					tweak = ((MO)box).getLSpace();
				}
			}
			int x = 0;
			int y = eq.root.getHeight() / 2;
			// The end of the line is the next break minus its tweak, minus 1 so the point stays on
			// this line. On the last line it is the root width minus 1.
			for (int i = eq.breaks.size() - 1; i >= 0; i--) {
				int leftEdge = eq.breaks.elementAt(i).intValue();
				if(box.absleft + tweak < leftEdge) {
					if(i == 0) {
					    x = eq.breaks.elementAt(0).intValue() - getLinebreakTweak(0) - 1;
					}
					continue;
				}
				if (i == eq.breaks.size() - 1)
					x = eq.root.getWidth() - 1;
				else
					x = eq.breaks.elementAt(i + 1).intValue() - getLinebreakTweak(i + 1) - 1;
				break;
			}
			if (shiftDown){
				if (dbg) System.out.println("In linebreaking case, moveEnd select from current cursor location to the end of current line");
				if (atBegin)
					eq.highlightRect(box.absleft,
						 x,
						 0,
						 box.abstop + box.getHeight());
				else
					eq.highlightRect(box.absleft + box.getWidth(),
						 x,
						 0,
						 box.abstop + box.getHeight());
			}

			else {
				if (dbg) System.out.println("In linebreaking case, moveEnd goes to the end of current line");
				move(x, y, eq.root);
			}
		} else {
			if (dbg) System.out.println("In non-linebreaking case, moveEnd goes to the end of equation");
			moveEquationEnd(shiftDown);
		}
	}

    //Moves to the beginning of the equation
	public void moveEquationHome(){
		moveEquationHome(false);
	}
	public void moveEquationHome(boolean shiftDown)
	{
		if (isFirstNewline(box) && box.absleft == box.my_view.root.absleft) {
			// Allow to move the cursor to the first line
			if (!isNewlineOnFirstBlankLine)
				isNewlineOnFirstBlankLine = true;
			return;
		}

		Box prevPhantom = box;
		while (!(prevPhantom instanceof MPhantom) && prevPhantom.getParent() != null)
			prevPhantom = prevPhantom.getParent();

		// Follow first children down to the first MRow; the cursor goes to its first child.
		Box temp = eq.root.getChild(0);
		while(temp != null && !temp.getClass().getName().equals("welmefen.schema.MRow"))
			temp = temp.getChild(0);
		if(temp.getNumChildren() > 0)
			temp = temp.getChild(0);

		// first check if shift is held down
		if(shiftDown) {
			if (atBegin) 
				eq.highlightRect(temp.absleft,
						 box.absleft,
						 temp.abstop,
						 box.abstop + box.getHeight());
			else 
				eq.highlightRect(temp.absleft,
						 box.absleft + box.getWidth(),
						 temp.abstop,
						 box.abstop + box.getHeight());
		} else { // no shift key held
			setBox(temp, 0);
		}

		// Edit mode of the phantom the cursor started in ends once the cursor is outside it.
		if (prevPhantom instanceof MPhantom && !BoxUtilities.hasChildInTree(prevPhantom, box)) {
			((MPhantom)prevPhantom).setEditMode(false);
		}
	}

	public void moveEquationEnd()
	{
		moveEquationEnd(false);
	}
	public void moveEquationEnd(boolean shiftDown)
	{
		Box prevPhantom = box;
		while (!(prevPhantom instanceof MPhantom) && prevPhantom.getParent() != null)
			prevPhantom = prevPhantom.getParent();

		Box temp = eq.root.getChild(0);
		while(!temp.getClass().getName().equals("welmefen.schema.MRow"))
			temp = temp.getChild(0);
		if(temp.getNumChildren() > 0)
			temp = temp.getChild(temp.getNumChildren() - 1);

		if(shiftDown) {
			if (atBegin) 
				eq.highlightRect(box.absleft,
						 temp.absleft + temp.getWidth(),
						 0,
						 temp.abstop + temp.getHeight());
			else
				eq.highlightRect(box.absleft + box.getWidth(),
						 temp.absleft + temp.getWidth(),
						 0,
						 temp.abstop + temp.getHeight());
		} else {	// no shift, go to end of equation
			setBox(temp);
		}

		if (prevPhantom instanceof MPhantom && !BoxUtilities.hasChildInTree(prevPhantom, box)) {
			((MPhantom)prevPhantom).setEditMode(false);
		}
	}

    // generalized 'tunnel' method
	public void tunnel() {
		tunnel(false);
	}

	public void tunnel(boolean fromRight) {
		if (dbg) System.out.println("tunnel() into " + box);

		// Descend through boxes whose type has neither bit 1 nor bit 2 set; fromRight picks the
		// last child. Stop at the first box that has either bit.
		if ((((Box)box).type & 2) == 0 && (((Box)box).type & 1) == 0 && box.getNumChildren() > 0) {
			if (fromRight) {
				setBox(box.getChild(box.children.size() - 1));
			} else {
				setBox(box.getChild(0));
			}
			tunnel(fromRight);
		} else {
			checkTextMode();
			return;
		}
	}

	// moving in and out of tables
	public Box moveMtdUp(Box b) {
		if (dbg) System.out.println("entering moveMtdUp");
		MTd cell = (MTd)b.getParent();
		MTable table = (MTable)(cell.getParent().getParent());
      		// A label cell (child 0 of an MLabeledTr) moves to the nearest labelled row above.
      		// Other cells move to the same column one row up, with null on row 0.
      		if (cell.getParent() instanceof MLabeledTr && cell.getBoxID() == 0) {
			return getUpperLabel(cell);
		}
      	        int row = cell.getRowIndex();
		int col = cell.getColumnIndex();
		if (row > 0) {              
                        	return table.getCellAt(row - 1, col);
		} else
			return null;
	}

	public Box moveMtdDown(Box b) {
		if (dbg) System.out.println("entering moveMtdDown");
		MTd cell = (MTd)b.getParent();
		MTable table = (MTable)(cell.getParent().getParent());
		// labels move to the next label below
                                if (cell.getParent() instanceof MLabeledTr && cell.getBoxID() == 0) {
                                        return getLowerLabel(cell);
		}

      		// The row below a spanning cell is row + rowspan. Example: row 1 with rowspan 2 gives
      		// row 3; past the last row the result is null.
      		if (cell.getRowIndex() + cell.getCellRspan() < table.getNumChildren()) {                   
                        	return table.getCellAt(cell.getRowIndex() + cell.getCellRspan(), cell.getColumnIndex());
		} else {    	    		
			return null;
		}

	}

	private Box getUpperLabel(MTd cell) {
		int rowIndex = cell.getRowIndex();
		Box table = cell.getParent().getParent();
		Box result=null;
		for(int i = rowIndex - 1; i >= 0; i--) {
			if(table.getChild(i) instanceof MLabeledTr) {
				result = table.getChild(i).getChild(0);
				break;
			}
		}
		return result;
	}

	private Box getLowerLabel(MTd cell) {
		int rowIndex = cell.getRowIndex();
		Box table = cell.getParent().getParent();
		Box result=null;
		for(int i = rowIndex + 1; i < table.getNumChildren(); i++) {
			if(table.getChild(i) instanceof MLabeledTr) {
				result = table.getChild(i).getChild(0);
				break;
			}
		}
		return result;
	}

	// delete - the backspace and delete keys
	public boolean backSpace() {
		if (dbg) System.out.println("\nbackSpace cursor starts on box " + box + " at_begin=" + atBegin + " in_box=" + posInBox);

		Box tmp = eq.root.cutSelected();
		if (dbg) System.out.println("backspace got " + tmp + " from cutSelected()");
		
		if ((tmp == null)) {
			// At a left edge nothing is deleted, except when the cursor is on a forced break.
			if (atBegin && !BoxUtilities.isForcedLinebreak(box))
				return false;
			if (box instanceof TextNode) {
				String msg = Messages.getString("You can not delete non-MathML elements directly in safe mode. Please switch to source view to edit it.");
				displayWarningMessage(msg);
				return false;
			}
			// A token with more than one data unit loses one character. A token with one unit or
			// none is removed whole further down.
			if ((((Box)box).type == 2) && box.getTotalDataLength() > 1) {
				if (dbg) System.out.println("pre del In position " + posInBox + " of " + box.getDataLength() + ", in a box: " + box.getClass().getName());
				if(posInBox < 1) 
					return false;
				if(box instanceof MText && isAtEnd())
					((MText)box).setTextMode(true);
				TextNode nodeToLeft = null;
				if (box.getNumDisplayTextNodes() > 0) {
					// Find a TextNode anchored just before the removed character. Scanning from
					// the end stops once positions fall below posInBox - 1.
					for (int i = box.getNumDisplayTextNodes() -1 ; i >= 0; i--) {
						TextNode temp = box.getDisplayTextNode(i);
						if (temp.getPosInUData() == posInBox - 1) {
							nodeToLeft = temp;
							break;
						} else if (temp.getPosInUData() < posInBox - 1)
							break;
					}
				}
					
				box.removeData(posInBox - 1);
				posInBox--;
				if (dbg) System.out.println("post del In position " + posInBox + " of " + box.getDataLength() + ", in a box: " + box.getClass().getName());
				// The cursor goes onto that TextNode and stays after the foreign markup. At
				// position 0 it moves on to the left.
				if (nodeToLeft != null) {
					setBox(nodeToLeft);
				} else if (posInBox == 0) {
					moveLeft();
				}
				return true;
			}
			// A container is not deleted at once; it is highlighted first.
			if (box.getNumChildren() > 0) {
				highlight(box);
				setBox(box);
				eq.redraw();
				eq.repaint();
				return true;
			}
			return deleteBox();
		} else {
			// The cut has already happened, so rejecting the deletion means undoing the cut.
			if (BoxUtilities.hasNonMathMLElementSelected(tmp)) {		
				String msg = Messages.getString("You can not delete non-MathML elements directly in safe mode. Please switch to source view to edit it.");
				displayWarningMessage(msg);
				handler.getEditorPanel().eqUndo();
				return false;
			} else {
				if (BoxUtilities.hasNonMathMLElementInTree(tmp)) {
					String msg = Messages.getString("This expression contains non-MathML elements, do you really want to delete it?");
					int result = displayWarningDialog(msg);
					// A dialog result of 1 cancels, and the cut is undone.
					if (result == 1) {
						handler.getEditorPanel().eqUndo();
						return false;
					} else {
						return deleteBox(tmp);
					}
				} else {
					return deleteBox(tmp);
				}
			}
		}
	}

	public boolean delete() {
		if (dbg) System.out.println("\ndelete cursor starts on box " + box + " at_begin=" + atBegin + " in_box=" + posInBox);

		Box tmp = eq.root.cutSelected();
		if (tmp == null) {
			// Forward delete at a container's left edge highlights it first.
			if (box.getNumChildren() > 0 && atBegin) {
				highlight(box);
				setBox(box, 0);
				eq.redraw();
				eq.repaint();
				return true;
			}
			if(box instanceof TextNode && atBegin) {
				String msg = Messages.getString("You can not delete non-MathML elements directly in safe mode. Please switch to source view to edit it.");
				displayWarningMessage(msg);
				return false;
			}
			if ((box instanceof TextNode) && (((Box)box.getParent()).type == 2)) {
				Box token = box.getParent();
				int pos = ((TextNode)box).getPosInUData();
				TextNode next = ((TextNode)box).getNextDisplayPeer();
				// Another TextNode at the same position lies right of the cursor, so the deletion
				// is refused.
				if (next != null && next.getPosInUData() == pos) {
					String msg = Messages.getString("You can not delete non-MathML elements directly in safe mode. Please switch to source view to edit it.");
					displayWarningMessage(msg);
					return false;
				}
				if (pos < token.getDataLength()) {
					// When the character after pos is a combining mark, that mark is removed
					// instead.
					if (BoxUtilities.isCombining(token.getData(pos+1)))
						token.removeData(pos + 1);
					else
						token.removeData(pos);
					return true;
				} else if (token.getBoxID() < token.getParent().getNumChildren() - 1) {
					Box nextBox = token.getParent().getChild(token.getBoxID() + 1);
					if (nextBox.getNumChildren() > 0) {
						highlight(nextBox);
						setBox(nextBox, 0);
						eq.redraw();
						eq.repaint();
						return true;
					} else {
						moveRight();
						int preBSPos = posInBox;
						boolean bspaced = backSpace();
						// After a successful backspace from position 2, the cursor goes to
						// position 0 and then one step left. After a failed one, one step left
						// brings it back.
						if (bspaced && preBSPos == 2) {
							setPositionInBox(0);
							moveLeft();
						} else {
							if (!bspaced)
								moveLeft();
						}
						return bspaced;
					}
				} else
					return false;
			} else if (((Box)box).type == 2 && !isAtEnd()) {
				TextNode node = null;
				for (int i = 0; i < box.getNumDisplayTextNodes(); i++) {
					TextNode temp = box.getDisplayTextNode(i);
					if (temp.getPosInUData() == posInBox)
						node = temp;
					else if (temp.getPosInUData() > posInBox)
						break;
				}
				if (node != null) {
					String msg = Messages.getString("You can not delete non-MathML elements directly in safe mode. Please switch to source view to edit it.");
					displayWarningMessage(msg);
					return false;
				}
				if (BoxUtilities.isCombining(box.getData(posInBox + 1)))
					box.removeData(posInBox + 1);
				else
					box.removeData(posInBox);
				if(dbg) System.out.println("deleted datum b.dl=" + box.getDataLength() + " in_box=" + posInBox + " box=" + box + " b.nc=" + box.getNumChildren());
				// A token left with no data, TextNodes or children is removed whole.
				if (box.getDataLength() == 0 && box.getNumDisplayTextNodes() == 0 && posInBox == 0 && box.getNumChildren() == 0) {
					if (dbg) System.out.println("and then removing box");
					Box next = (Box)box.getNextSibling(false);
					boolean b = deleteBox(); 
					if(!b) 
						return b;
					if(next != null)
						setPositionInBox(0);
				}
				if (dbg) System.out.println("returning after datum delete");
				return true;
			} else if (box.getBoxID() < box.getParent().getNumChildren() - 1) {
				// deletion of empty non-Token element or non-pseudo element, select next one.
				// if the next box contains children, high light it.
				Box next = box.getParent().getChild(box.getBoxID() + 1);
				if (dbg) System.out.println("next box delete:" + next);
				if (next.getNumChildren() > 0) {
					highlight(next);
					setBox(next, 0);
					eq.redraw();
					eq.repaint();
					return true;
				}
				if (dbg) System.out.println("moveRight and backSpace");

				// A TextNode at position 0 of the next box blocks the deletion.
				TextNode firstNode = (TextNode)next.getDisplayTextNode(0);
				if (firstNode != null && firstNode.getPosInUData() == 0) {
					String msg = Messages.getString("You can not delete non-MathML elements directly in safe mode. Please switch to source view to edit it.");
					displayWarningMessage(msg);
					return false;
				}
				moveRight();
				int preBSPos = posInBox;
				boolean bspaced = backSpace();
				if (bspaced && preBSPos == 2) {
					setPositionInBox(0);
					moveLeft();
				} else {
					if (!bspaced)
						moveLeft();
				}
				return bspaced; 
			}
			return false;
		} else {
			if (BoxUtilities.hasNonMathMLElementSelected(tmp)) {		
				String msg = Messages.getString("You can not delete non-MathML elements directly in safe mode. Please switch to source view to edit it.");
				displayWarningMessage(msg);
				handler.getEditorPanel().eqUndo();
				return false;
			} else {
				if (BoxUtilities.hasNonMathMLElementInTree(tmp)) {
					String msg = Messages.getString("This expression contains non-MathML elements, do you really want to delete it?");
					int result = displayWarningDialog(msg);
					if (result == 1) {
						handler.getEditorPanel().eqUndo();
						return false;
					} else {
						return deleteBox(tmp);
					}
				} else {
					return deleteBox(tmp);
				}
			}
		}
	}

	public boolean deleteBox() {
		return deleteBox(null);
	}

	/**
	 * Removes tmp, or the cursor's box when tmp is null, and places the cursor. It goes to a
	 * template inserted in tmp's place, else the previous sibling, else whatever now sits at tmp's
	 * index, else the parent.
	 */
	public boolean deleteBox(Box tmp) {
		if (tmp == null) {
			if (box == null || box.getParent() == null)
				return false;
			tmp = box.getParent().removeChildAt(box.getBoxID());
		}

		// before inserting templates, remove subsequent templates;
		// if one was attached to this element, it will be added back
		eq.removeAllTemplates(tmp);				
		Box newbox = eq.insertNecessaryTemplates(tmp);
		// check for a line wrapper being deleted on the first line
		boolean firstLineDeleted = false;
		// Detects deleting the first box after a leading forced break while the caret is on the
		// top line (cursorLoc.y is the canvas top plus padding). The cursor then stays on the
		// blank first line.
		if(tmp.getParent() != null && tmp.getBoxID() == 0 && BoxUtilities.isForcedLinebreak(tmp.getParent().getChild(0))) {
			if(cursorLoc.y == eq.canvas_yoff + eq.getYPadding()) {
				firstLineDeleted = true;
			}
		}

		if (newbox == null) {
			// A cut sub-table inside a table sends the cursor to the saved cell, clamped to the
			// last row and column. Example: savedCursorTop 4 in a table of 3 rows gives row 2 and
			// sets cutLastRow.
			if (tmp instanceof MTable && tmp.getParent() instanceof MTable) {
				Box origTable = tmp.getParent();
				int ctop = ((MTable)tmp).savedCursorTop;
				int cleft = ((MTable)tmp).savedCursorLeft;
				this.cutLastRow=false;
				this.cutLastCol=false;
				if(ctop > origTable.getNumChildren()-1){
					ctop=origTable.getNumChildren()-1;
					this.cutLastRow=true;
				}
				if(cleft > origTable.getChild(ctop).getNumChildren()-1){
					cleft=origTable.getChild(ctop).getNumChildren()-1;
					this.cutLastCol=true;
				}
	
				newbox = origTable.getChild(ctop).getChild(cleft).getChild(0);
			} else {
				newbox = tmp.getParent().getChild(tmp.getBoxID()-1);
				atBegin = false;
			}
		}

		if (newbox == null) {
			newbox = tmp.getParent().getChild(tmp.getBoxID());
		}

		if (newbox == null)
			newbox = tmp.getParent();

		setBox(newbox);
		// if the newline is only 1st line and we deleted a Box that is after the newline,
		// then we set isNewlineOnFirstBlankLine to true in order to keep the cursor on it
		if (BoxUtilities.isForcedLinebreak(newbox) && firstLineDeleted) {
			isNewlineOnFirstBlankLine = true;
		}
		eq.mergeBoxes();

		// Deleting a first child leaves the cursor at the left edge.
		if (tmp.getBoxID() == 0)
			setAtBegin(true);

		// reset highlighted rectangle
		if(eq.haveSelection)
			eq.root.clearSelection();

		return true;
	}

	// highlighting
	public void highlight(Box b) {
		int lx, rx;
		lx = b.absleft;
		rx = lx + b.getWidth();
		eq.haveSelection = true;
		b.setReverseVideo(true);

		// make sure we select all of the insides of an MAction, not just the pretty highlighted part
		if(b instanceof MAction && ((MAction)b).type == 2 && !((MAction)b).getEditMode()) {
			highlight(((MAction)b).getActiveChild());
		} else {
			// use children's recursive highlight
			for(int i = 0; i < b.getNumDisplayChildren(); i++) {
				highlight(b.getChild(i));
			}
		}
		
		// either the given leftmost hasn't been set or it's to the right
		// of this box
		if (eq.leftmostSelection == null || lx <= eq.leftmostSelection.absleft)
			eq.leftmostSelection = b;

		// rightmost limb extends farther than the current rightmost limb
		if (eq.rightmostSelection == null || rx >= (eq.rightmostSelection.absleft + eq.rightmostSelection.getWidth()))
			eq.rightmostSelection = b;
	}

	// bounding rectangle of two boxes
	private Rectangle findRect(Box b1, Box b2) {
		int left = b1.absleft< b2.absleft ? b1.absleft : b2.absleft;
		int right = b1.absleft + b1.getWidth() > b2.absleft + b2.getWidth() ? b1.absleft + b1.getWidth() : b2.absleft + b2.getWidth();
		int top = b1.abstop < b2.abstop ? b1.abstop : b2.abstop;
		int bottom = b1.abstop + b1.getHeight() > b2.abstop + b2.getHeight() ? b1.abstop + b1.getHeight() : b2.abstop + b2.getHeight();
		return new Rectangle(left, top, right - left, bottom - top);
	}

	/**
	 * Shrinking the selection: dropping the leftmost limb makes the next sibling the limb, and
	 * dropping the rightmost makes the previous one the limb.
	 */
	protected void unHighlight(Box b) {
		if ( b == eq.root ) {
			b.clearSelection();
			return;
		}

		// cursor is currently on leftmost limb
		if (eq.leftmostSelection == eq.rightmostSelection && b == eq.leftmostSelection) {
			clearSelection(b);
			eq.haveSelection = false;
			eq.leftmostSelection = null;
			eq.rightmostSelection = null;
		} else if (b == eq.leftmostSelection) {
			clearSelection(b);
			eq.leftmostSelection = b.getParent().getChild(b.getBoxID()+1);
		} else if (b == eq.rightmostSelection) {
			clearSelection(b);
			eq.rightmostSelection = b.getParent().getChild(b.getBoxID()-1);
		}
	}

	private void clearSelection(Box b) {
		if (b.isReverseVideo())
			b.setReverseVideo(false);
		
		for(int i = 0; i < b.getNumDisplayChildren(); i++) {
			clearSelection(b.getChild(i));
		}
	}

	//accessor methods
	public boolean cutLastRow() {
		return this.cutLastRow;
	}

	public boolean cutLastCol() {
		return this.cutLastCol;
	}

	// painting stuff
	public synchronized void paint(Graphics g) {
		paint(g, false);
	}

	public synchronized void paint(Graphics g, boolean fromBlinker) {
		// No caret is drawn while a selection is shown.
		if(eq.haveSelection)
			return;
		
		if(dbg) {
			System.out.println("\n--------");
			System.out.println("painting cursor box=" + box + "  fromBlinker=" + fromBlinker);
			System.out.println("at_begin=" + atBegin);
			System.out.println("eq=" + eq);
		}

		if(dbg) {
			System.out.println("box="+box+" previous="+
					   box.getPreviousSibling(false)+" next="+
					   box.getNextSibling(false));
		}

		if(dbg) {
			System.out.println("number of breaks: " + eq.breaks.size());
			for(int i = 0; i < eq.breaks.size(); i++) {
				System.out.println("break " + (i+1) + " :" +
						   eq.breaks.elementAt(i));
			}
		}

		CursorPositionProcessor cursorPos = new CursorPositionProcessor();
		cursorPos.process();
		
		int w = cursorPos.getW();
		Box parent = cursorPos.getParent();
		int absleft = cursorPos.getAbsleft();
		int ofx = cursorPos.getOfx();
		int ofy = cursorPos.getOfy();
		int in_offset = cursorPos.getIn_offset();
		int trailing_break = cursorPos.getTrailing_break();
		boolean firstLine = cursorPos.isFirstLine();
		int h = cursorPos.getH();
		int abstop = cursorPos.getAbstop();

		// notify cursor location listeners, if any
		Rectangle r = new Rectangle(absleft+in_offset+ofx - 1, abstop+ofy, 2, h);
		// only notify when position has changed
		if(clListeners != null && clListeners.size() > 0) {
			// Listeners hear only of real moves. cursorLoc is null before the first paint, and
			// Rectangle.equals(null) is false, so the first paint always notifies.
			if (!r.equals(cursorLoc)) {
				// Iteration holds the vector's own lock, so adding or removing a listener from
				// another thread cannot shift the indices mid-loop.
				synchronized (clListeners) {
					for(int i = 0; i < clListeners.size(); i++) {
						CursorLocationListener cl =
							(CursorLocationListener)clListeners.elementAt(i);
						cl.cursorLocationChanged(
							new CursorLocationEvent(this, r));
					}
				}
			}
		}
		// cursorLoc is set only here. moveRight and deleteBox read it, so they see where the caret
		// was last drawn.
		cursorLoc = r;

		if(dbg) {
			System.out.println("absleft="+absleft+" in_offset="
					   +in_offset+" ofx="+ofx);
			System.out.println("drawing cursor at" +
					   (absleft+in_offset+ofx)+", "+(abstop+ofy)
					   + ", " + (absleft+in_offset+ofx) + ", " +
					   (abstop+h+ofy));
		}

		// choose cursor color
		if(blink) {
			// The blink off-phase draws light gray instead of the chosen cursor color.
			g.setColor(Color.lightGray);
		}
		else
			g.setColor(eq.pickGoodCursorColor(box.getBG(),
							  box.getFG(),
							  focus));

		// draw the cursor
		// vertical part
		cursX1 = absleft+in_offset+ofx - 3;
		cursY1 = abstop+ofy - 1;
		cursX2 = absleft+in_offset+ofx + 2;
		cursY2 = abstop+h+ofy + 1;

		// Zero means no underline this time; repaint(boolean) skips the bar area when any bar
		// coordinate is 0.
		barX1 = 0;
		barY1 = 0;
		barX2 = 0;
		barY2 = 0;
		// The caret is two 1 px lines at x - 1 and x, matching the 2 px wide rectangle given to
		// listeners.
		g.drawLine(absleft+in_offset+ofx-1, abstop+ofy,
		absleft+in_offset+ofx-1, abstop+h+ofy);
		g.drawLine(absleft+in_offset+ofx, abstop+ofy,
			   absleft+in_offset+ofx, abstop+h+ofy);

		// draw foreign markup widget, if necessary
		drawForeignMarkupWidget(g, absleft+in_offset+ofx, abstop+h+ofy, box);

		boolean drawHBar = false;
	        // horizontal part
		if (box.kind != 1 && box.kind != 2) {
			if (box instanceof TextNode &&
				  	   (parent.kind == 1 || parent.kind == 2)) {
				int pos = ((TextNode)box).getPosInUData();
				if (pos > 0 && pos < parent.getDataLength()) {
					drawHBar = true;
				} else if (pos == 0 && parent.getDataLength() > 0) {
					if (parent.getDisplayTextNodeIndex(box) > 0) {
						drawHBar = true;
					} else if (!atBegin) {
						drawHBar = true;
					}
				} else if (pos == parent.getDataLength() && parent.getDisplayTextNodeIndex(box) < parent.getNumDisplayTextNodes() - 1) {
					drawHBar = true;
				}
			}
		} else if (posInBox < box.getDataLength() && posInBox > 0) {
			drawHBar = true;
		} else if (box.getDataLength() > 0 && posInBox == box.getDataLength()) {
			TextNode temp = box.getLastDisplayTextNode();
			if (temp != null && temp.getPosInUData() == posInBox)
				drawHBar = true;
		}

	        // if it's really an 'MText' element, make it look different
		// because it must be in text mode
		if ((box instanceof MText && ((MText)box).isTextMode()) ||
			(parent instanceof MText && ((MText)parent).isTextMode())) {
			// data offset in an mtext element
			g.drawLine(absleft+in_offset+ofx - 3, abstop+ofy,
			   absleft+in_offset+ofx+2, abstop+ofy);
			g.drawLine(absleft+in_offset+ofx - 3, abstop+ofy-1,
			   absleft+in_offset+ofx+2, abstop+ofy-1);

			g.drawLine(absleft+in_offset+ofx - 3, abstop+h+ofy,
			   absleft+in_offset+ofx+2, abstop+h+ofy);
			g.drawLine(absleft+in_offset+ofx - 3, abstop+h+ofy+1,
			   absleft+in_offset+ofx+2, abstop+h+ofy+1);
		} else if (drawHBar) {
			if (box instanceof TextNode) {
				barX1 = parent.absleft+ofx;
				barY1 = abstop+h+ofy;
				barX2 = parent.absleft+parent.getWidth()+ofx;
				barY2 = abstop+h+ofy+1;		
			} else {
				barX1 = absleft+ofx;
				barY1 = abstop+h+ofy;
				barX2 = absleft+w+ofx;
				barY2 = abstop+h+ofy+1;
			}
			g.drawLine(barX1, barY1, barX2, barY1);
			g.drawLine(barX1, barY2, barX2, barY2);
		}
		
		// special tests for the first newline and its placement in case of it is an empty line
		if (isFirstNewline(box) && isNewlineOnFirstBlankLine)
			return;

		// For a TextNode inside a token, the outline goes around the token's parent rather than
		// the token.
		if (box instanceof TextNode && parent.type == 2) {
			parent = parent.getParent();
		}

		// no outline box if the parent carries syntax info
		if(parent != null && parent.getSyntaxInfo() == null && !fromBlinker) {
		        g.setXORMode(Color.lightGray);
			g.setColor(Color.white);

			if(dbg) {
				System.out.println("\n***********************");
				System.out.println("drawing outline for " + box);
				System.out.println("Its parent is " + parent);
				System.out.println("Its EEquation is " + eq);
			}

			int left  = parent.absleft + ofx;
			int top = parent.abstop + ofy;
			int shift = 0;

			boolean multiLine=false;

			int wi;
			// behave differently if the parent spans multiple lines
			for(int i=0; i<eq.breaks.size(); i++) {
				wi = ((Integer)eq.breaks.elementAt(i)).intValue();
				if(wi == 0) {
					multiLine = true;
					break;
				}
				if(parent.absleft < wi &&
				   parent.absleft + parent.getWidth() >= wi) {
					if(wi == eq.root.absleft +
					   eq.root.getWidth()) {
						multiLine = false;
					} else {
						multiLine = true;
					}
					break;
				}
			}
			// if it's in the first line then *don't* expand the surrounding box
			if(firstLine==false && multiLine && left > 0) {
				shift = left + 1;
			}

			// if the parent extends past the trailing line break,
			// restrict the outline box to it
			if(parent.absleft + parent.getWidth() > trailing_break) {
				assert trailing_break > parent.absleft;
				int ww = trailing_break - parent.absleft;

				g.drawRect(left - shift, top,
					   ww + shift,
					   parent.getHeight());

				// upright bar
				g.drawLine(left+ww, top, left+ww,
					   top+parent.getHeight());
			} else {
				// outline box, fixed size
				g.drawRect(left - shift, top,
					   parent.getWidth() + shift,
					   parent.getHeight());
			}
		}
	}

	private void drawForeignMarkupWidget(Graphics g, int xStart, int yStart, Box cursorLocation) {
		if (cursorLocation.getNumTextNodes() > 0) {
			// triangle marker, to indicate that the cursor is sitting on a foreign elt.
			float resize = resize();
			Polygon p = new Polygon();
			p.addPoint(xStart, yStart);
			p.addPoint(xStart-(int)(5*resize), yStart+(int)(10*resize));
			p.addPoint(xStart+(int)(5*resize), yStart+(int)(10*resize));

			Color tempColor = g.getColor();
			Color goodColor = eq.pickGoodCursorColor(eq.getBackground(), eq.getForeground(), focus);
			g.setColor(new Color(goodColor.getRed(), goodColor.getGreen(), goodColor.getBlue(), 150));
			g.fillPolygon(p);
			g.setColor(tempColor);
		}
	}

	public void warnAboutNonMathMLElement(int x, int y) {
		if (box != null && box.getNumTextNodes() > 0) {
			CursorPositionProcessor cursorPos = new CursorPositionProcessor();
			cursorPos.process();
			float resize = resize();
			int absleft = cursorPos.getAbsleft();
			int abstop = cursorPos.getAbstop();
			int ofx = cursorPos.getOfx();
			int ofy = cursorPos.getOfy();
			int in_offset = cursorPos.getIn_offset();
			int h = cursorPos.getH();
			int yStart = abstop+h+ofy;
			int xStart = absleft+in_offset+ofx;
		
			Polygon p = new Polygon();
			p.addPoint(xStart, yStart);
			p.addPoint(xStart-(int)(5*resize), yStart+(int)(10*resize));
			p.addPoint(xStart+(int)(5*resize), yStart+(int)(10*resize));
			// This is the same triangle as drawForeignMarkupWidget. The status names the class in
			// lower case without its package; for example welmefen.schema.MText gives "mtext".
			if (p.contains(x,y)){
				String parentString = box.getClass().getName().toLowerCase();
				parentString = parentString.substring(parentString.lastIndexOf(".")+1);
				handler.showStatus(Messages.getString("A non-MathML element is contained in {0}",parentString));
			}
		}
	}

	/**
	 * Marker scale by zoom step. Example: a zoom factor of 175 gives 1.5, and 300 gives 2.
	 */
	private float resize() {
		float factor = eq.getZoomFactor();
		float resize = 1;
		//change resize factor according to the zooming factor
		if (factor <=150)
			resize = 1;
		else if (factor <= 200)
			resize = 1.5f;
		else if (factor <= 400)
			resize = 2;
		else if (factor <= 600)
			resize = 3;	
		return resize;		
	}

	public void lostFocus() {
		focus = false;
	}

	public void gotFocus() {
		focus = true;
	}

	// misc. MathMLElement method overrides
	public String toString() {
		String result = box.makeHead();
		if (!box.isEmptyElement())
			result += box.makeTail();
		return result;
	}

	/**
	 * A Template puts the editor in text mode 2 and becomes the current template; everything else
	 * is mode 1. An MText turns its own text mode off at position 0 with data, and on inside its
	 * data or after a single character.
	 */
	private void checkTextMode() {
		if (eq != null){
			if(box instanceof Template) {
				eq.setTextMode(2);
				eq.setCurrentTemplate((Template)box);
			} else {
				eq.setTextMode(1);
			}
			if(box instanceof MText) {
				if (posInBox == 0 && box.getDataLength() > 0) {
					((MText)box).setTextMode(false);
				} else if (posInBox < box.getDataLength() || (box.getDataLength() == 1 && posInBox == 1)) {
					((MText)box).setTextMode(true);
				}
			}
			else if (box instanceof TextNode && box.getParent() instanceof MText && !((TextNode)box).isAtEndOfToken()) {
				((MText)box.getParent()).setTextMode(true);
			}
		}
	}

	// helper method
	// ensures that we skip over placeholders -- boolean var is 'going_left'
	// return true when the cursor left the parent
	private boolean checkPlaceHolder(boolean goingLeft) {
		// goingRight is never changed, so leave(goingRight) always leaves to the right. A true
		// return means the cursor has left the parent. Class names are compared exactly.
		boolean goingRight = false;// vars for leaving -- if true, we've gone past end, leaving from farside
		String parent_name = box.getParent().getClass().getName();
		int newid = box.getBoxID();

		// Child 1 is hopped over: to index 0 going left, or to index 2 going right.
		if (parent_name.equals("welmefen.schema.MSup"))
		{
			if (newid == 1)
			{
				if (dbg) System.out.println("doing msup correction ");
				if(goingLeft) // make the hop
				{
					newid--;
				} else {
					newid++;
				}
			}
		} else if (parent_name.equals("welmefen.schema.MOver")) {
			if (dbg) System.out.println("doing mover correction ");
			if (newid >= 1 && !goingLeft) {
				leave(goingRight);
				return true;
			} else if(goingLeft) {
				if(newid == 1) {
					leave(goingLeft);
					return true;
				} else if(newid == 2) {
					newid = 0;
				}
			}
		} else if (parent_name.equals("welmefen.schema.MSub")) {
			if (newid == 2)
			{
				if (dbg) System.out.println("doing msub correction");
				// if going to the right, have to leave so we don't land on the base
				if(!goingLeft)
				{
					leave(goingLeft);
					return true;
				}
				newid--;
			}
		} else if (parent_name.equals("welmefen.schema.MUnder")) {
			if (dbg) System.out.println("doing munder correction newid=" + newid);
			if (newid >= 1 && !goingLeft) {
				if (dbg) System.out.println("leaving...");
				leave(goingRight);
				return true;
			} else if(goingLeft) {
				if(newid == 2) {
					newid = 0;
				}
			}
		} else if (parent_name.equals("welmefen.schema.MSubsup")) {
			if (dbg) System.out.println("doing MSubsup superscript correction");
			if (box.getBoxID() == 1) {
				// hop
				if(goingLeft)
					newid--;
				else
					newid++;
			} else if (box.getBoxID() == 2) {
				if(!goingLeft) {
					leave(goingLeft);
					return true;
				}
			}
		} else if (parent_name.equals("welmefen.schema.MUnderover")) {
			if (dbg) System.out.println("doing Underover correction ");
			if (box.getBoxID() >= 1 && goingLeft) {
				newid = 0;
			} else if (box.getBoxID() >= 1 && !goingLeft) {
				leave(goingLeft);
				return true;
			}
		} else if(parent_name.equals("welmefen.schema.MSqrt")) {
			// Check for placeholder
			if (dbg) System.out.println("doing msqrt correction ");
			if (box.getBoxID() == 1) {
				if(!goingLeft) { // going right, so leave()
					leave(goingLeft);
					return true;
				} else {
					newid--;
				}
			}
		} else if(parent_name.equals("welmefen.schema.MRoot")) {
			if (dbg) System.out.println("doing mroot correction ");

			if (goingLeft) {
				if (box.getBoxID() == 1) {
					newid = 0;
				}
			} else {
				if (box.getBoxID() == 1 && !goingLeft) {
					leave(false);
					return true;
				}
			}
		} else if (box.getParent() instanceof MFrac) {
			if (dbg) System.out.println("doing mfrac correction ");
			MFrac parent = (MFrac)box.getParent();
			if (box.getBoxID() == 1 && goingLeft && !parent.isBevelled()) {
				newid--;
			} else if (box.getBoxID() == 1 && !goingLeft) {
				leave(false);
				return true;
			}
		}
		
		// Only a changed index moves the cursor.
		if(newid != box.getBoxID()) {
			setBox(box.getParent().getChild(newid));
		}
		return false;
	}
		
	// release the references held by the cursor
	public synchronized void destroy() {
		if(clListeners != null && !clListeners.isEmpty()) {
			clListeners.removeAllElements(); 
		}
		clListeners = null;

		attributeList = null;
		attributeMap = null;
		children = null;
	}

	/**
	 * True only when the cursor is past the last child of the first MRow under the root.
	 */
	public boolean isAtEquationEnd() {
		Box temp = eq.root.getChild(0);
		while(!temp.getClass().getName().equals("welmefen.schema.MRow"))	
			temp = temp.getChild(0);
		// Just make sure if there are any kids on it
		if(temp.getNumChildren() > 0)	// there is something in the equation
			temp = temp.getChild(temp.getNumChildren() - 1);
		if (box == temp && ! atBegin)
			return true;
		else
			return false;
	}

	/**
	 * Unlike Home, this does not search for the MRow. A box directly under the root also counts as
	 * home.
	 */
	public boolean isAtEquationHome() {
		Box temp = eq.root.getChild(0);
		if(temp.getNumChildren() > 0)
			temp = temp.getChild(0);
		if((box == temp && atBegin) || (box.getParent() == eq.root))
			return true;
		else
			return false;
	}

	/**
	 * Depth-first walk, so breaks come in document order. The vector is empty when the equation
	 * has no breaks.
	 */
	private Vector<Box> findForcedLinebreaks() {
		Vector<Box> newlines = new Vector<Box>();
		if (eq.breaks.size() > 0) 
			addNewlineRecursive(eq.root, newlines);
		return newlines;
	}

	public void setNewlineIndex(int i) {
		Vector<Box> newlines = findForcedLinebreaks();
		if (!newlines.isEmpty() && i < newlines.size())
			setBox((Box)newlines.elementAt(i));
	}

	/**
	 * Moving up returns the break before the one at x; moving down returns the first break at x.
	 */
	public Box findForcedLinebreakAtLoc(int x, boolean movingUp) {
		Vector<Box> newlines = findForcedLinebreaks();
		if (movingUp) {
			for (int i = newlines.size() - 1; i >= 0; i--) {
				Box b = (Box)newlines.elementAt(i);
				if (b.absleft == x && i > 0) {
					return (Box)newlines.elementAt(i-1);
				}
			}
		} else {
			for (int i = 0; i < newlines.size(); i++) {
				Box b = (Box)newlines.elementAt(i);
				if (b.absleft == x) {
					return b;
				}
			}
		}
		return null;
	}

   /**
    * The lspace of an MO right after the i-th forced break, or 0 when i is out of range or no MO
    * follows. It is subtracted from break positions to get a line's visible edges.
    */
   public int getLinebreakTweak(int i) {
	Vector<Box> newlines = findForcedLinebreaks();
	if (i >= 0 && i <= newlines.size() - 1) {
		Box next = (Box)((Box)newlines.elementAt(i)).getNextSibling(false);
		if (next != null && next instanceof MO) {
			return ((MO)next).getLSpace();
		} else
			return 0;
	}

	return 0;
    }

	private void addNewlineRecursive(Box b, Vector<Box> v) {
		if (BoxUtilities.isForcedLinebreak(b))
			v.addElement(b);
		for (int i = 0; i < b.getNumChildren(); i++)
			addNewlineRecursive(b.getChild(i), v);
	}

	public synchronized void repaint(boolean isBlinking) {
		if (focus) {
			blink = isBlinking;
			// Only the areas saved by the last paint are redrawn. Without focus nothing changes,
			// so the caret stops blinking.
			eq.repaint(cursX1, cursY1, cursX2-cursX1+1, cursY2-cursY1+1);
			if (!(barX1 == 0 || barY1 == 0 || barX2 == 0 || barY2 == 0))
				eq.repaint(barX1, barY1, barX2-barX1+1, barY2-barY1+1);
		}
	}
	public boolean isCursorFocused(){
		return focus;
	}

	// handle edit mode for MPhantom
	public boolean processPhantom(int x, int y) {
		boolean editModeChanged = false;
		
		if (lastMouseOver == null) {
			lastMouseOver = findPhantomRecursive(x, y, eq.root);
			if (lastMouseOver != null) {
				// turn the edit mode on
				lastMouseOver.setEditMode(true);
				editModeChanged = true;
				handler.showStatus(Messages.getString("Click on the grey text to edit the MPhantom element."));
			} else {
				handler.showDefaultStatus();
			}
		} else {
			if (x < lastMouseOver.absleft
					|| y < lastMouseOver.abstop
					|| x > lastMouseOver.absleft + lastMouseOver.getWidth()
					|| y > lastMouseOver.abstop + lastMouseOver.getHeight()) {
				// moves out of lastMouseOver
				if (lastMouseOver.isEditMode()) {
					// we need to turn off the edit mode
					lastMouseOver.setEditMode(false);
					editModeChanged = true;
					handler.showDefaultStatus();
				}
				lastMouseOver = findPhantomRecursive(x, y, eq.root);
				if (lastMouseOver != null) {
					// turn the edit mode on
					lastMouseOver.setEditMode(true);
					editModeChanged = true;
					handler.showStatus(Messages.getString("Click on the grey text to edit the MPhantom element."));
				} else {
					handler.showDefaultStatus();
				}
			}
		}
		return editModeChanged;
	}

	/**
	 * Returns the outermost phantom containing the point that is not yet in edit mode; phantoms
	 * already in edit mode are looked through.
	 */
	private MPhantom findPhantomRecursive(int x, int y, Box b) {	
		if(x < b.absleft || y < b.abstop ||
			x > b.absleft + b.getWidth() || y > b.abstop + b.getHeight())
			return null;
		else {
			if (b instanceof MPhantom) {
				if (!((MPhantom)b).isEditMode())
					return (MPhantom)b;
			}

			for (int i = b.getNumChildren() - 1; i >= 0; i--) {
				MPhantom phantom = findPhantomRecursive(x, y, b.getChild(i));
				if (phantom != null)
					return phantom;
			}
		}
		return null;
	}

	private void displayWarningMessage(String msg) {
		handler.showStatus(msg, 100);
		Toolkit.getDefaultToolkit().beep();
	}

	private int displayWarningDialog(String msg) {
		return handler.showWarningDialog(msg);
	}

	// whether b is the first forced line break of the equation
	private boolean isFirstNewline(Box b) {
		if (BoxUtilities.isForcedLinebreak(b)) {
			Vector<Box> newlines = findForcedLinebreaks();
			if (!newlines.isEmpty() && b == newlines.elementAt(0))
				return true;
		}
		return false;
	}
	
	// whether the cursor sits on the first newline of a blank first line
	public boolean isNewlineOnFirstBlankLine(Box b) {
		if (isFirstNewline(b) && b.absleft == b.my_view.root.absleft
				&& isNewlineOnFirstBlankLine) {
			return true;
		}
		return false;
	}

	// Inner class is usable within Cursor
	private class CursorPositionProcessor {
		private int w;
		
		private Box parent;
		private int absleft;
		private int ofx;
		private int ofy;
		private int ht;
		private int in_offset;
		private int trailing_break;

		private boolean firstLine;

		private int h;
		private int abstop;

		public CursorPositionProcessor() {
			w = Cursor.this.box.getWidth();
			parent = Cursor.this.box.getParent();
			absleft = Cursor.this.box.absleft;
			ofx = Cursor.this.eq.canvas_xoff + Cursor.this.eq.getXPadding();
			ofy = Cursor.this.eq.canvas_yoff + Cursor.this.eq.getYPadding();
			// Row pitch between broken lines: the root's height plus 5 pixels.
			ht = 5 + Cursor.this.eq.root.getHeight();
			in_offset = 0;
			trailing_break = -1;
			firstLine = true;
		}

		public int getAbsleft() {
			return absleft;
		}

		public boolean isFirstLine() {
			return firstLine;
		}

		public int getIn_offset() {
			return in_offset;
		}

		public int getOfx() {
			return ofx;
		}

		public int getOfy() {
			return ofy;
		}

		public Box getParent() {
			return parent;
		}

		public int getTrailing_break() {
			return trailing_break;
		}

		public int getW() {
			return w;
		}

		public int getAbstop() {
			return abstop;
		}

		public int getH() {
			return h;
		}

		public void process() {
			ht = 5 + Cursor.this.eq.root.getHeight();
			int numBreaks = Cursor.this.eq.breaks.size();
			// The cursor sits on a forced line break and is drawn at the start of the line after
			// it. lineNum is the index of the break at the cursor's x. It is raised by one for
			// each earlier forced break at the same x, that is, for stacked blank lines.
			if (numBreaks > 0 && BoxUtilities.isForcedLinebreak(Cursor.this.box)) {
				int lineNum = 0;
				int wi = 0;
				for (int i = 0; i < Cursor.this.eq.breaks.size(); i++) {
					wi = ( (Integer)Cursor.this.eq.breaks.elementAt(i) ).intValue();
					if (Cursor.this.box.absleft == wi) {
						lineNum = i;
						break;
					}
				}
				Box prev = (Box)Cursor.this.box.getPreviousSibling(false);
				while (BoxUtilities.isForcedLinebreak(prev) && prev.absleft == wi) {
					lineNum ++;
					prev = (Box)prev.getPreviousSibling(false);
				}
				// Indent of the line after this break. The last break has no following entry here,
				// so indents[lineNum] is used.
				int indent = lineNum < numBreaks - 1
						? ((Integer)Cursor.this.eq.indents.elementAt(lineNum + 1)).intValue()
						: ((Integer)Cursor.this.eq.indents.elementAt(lineNum)).intValue();
				ofx = Cursor.this.eq.canvas_xoff + Cursor.this.eq.getXPadding() + indent - wi;
				// On the blank first line the caret stays on the top row. Otherwise it drops
				// lineNum + 1 rows; for example lineNum 1 puts it two rows of ht below the top.
				if (!Cursor.this.isNewlineOnFirstBlankLine)
					ofy += (lineNum + 1) * ht;
				if (lineNum == numBreaks - 1)
					trailing_break = 100000;
				else
					trailing_break = ( (Integer)Cursor.this.eq.breaks.elementAt(lineNum + 1) ).intValue();
				firstLine = false;
			} else {
				boolean recordTrailing = true;
				int cc;
				// Each break at or left of the box moves it one line down: ofy grows by ht, and
				// ofx maps the break's x to the next line's indent. Example: breaks [100, 250],
				// indents [0, 20, 30], a box at absleft 130 with width 30. Break 100 matches, so
				// ofx = base + 20 - 100 and the box draws at x 50 on line two. trailing_break then
				// becomes 250, which does not match, and the loop stops.
				for (cc = 0; cc < numBreaks && recordTrailing; cc++) {
					int wi = Cursor.this.eq.breaks.elementAt(cc).intValue();
					int indent = cc < numBreaks - 1
							? ( (Integer)Cursor.this.eq.indents.elementAt(cc + 1) ).intValue()
							: ( (Integer)Cursor.this.eq.indents.elementAt(cc) ).intValue();

					if (recordTrailing) {
						trailing_break = wi;
						recordTrailing = false;
					}

					if (Cursor.this.dbg) System.out.println("looking at break[" + cc + "]=" + wi + " absleft=" + absleft);
					// if tweaked MO is to the right b/w the equation's edges and
					// the cursor is over it, then offset it so the cursor appears
					// over the left part of the MO
					int tweak = 0;
					if(parent != null && Cursor.this.box.getBoxID() < (parent.getNumChildren() - 1)) {
						Box nghbr = (Box)parent.getChild(Cursor.this.box.getBoxID() + 1);
						if(nghbr instanceof MO) {
							tweak = ((MO)nghbr).getLSpace();
						}
					}
					if(Cursor.this.box instanceof MO && tweak==0) {
						tweak = ((MO)Cursor.this.box).getLSpace();
					}
					// A box that straddles a break (wi < absleft + w) counts as being on the
					// following line. So does one that an MO's lspace tweak pushes past the break.
					if (wi <= absleft + tweak || wi < absleft + w) {
						ofx = Cursor.this.eq.canvas_xoff + Cursor.this.eq.getXPadding() + indent - wi;
						ofy += ht;
						recordTrailing = true;
					}
				}
				// No break to the right of the cursor's line: 100000 is the right bound, so paint
				// never clips the outline.
				if(recordTrailing) {
					trailing_break = 100000; // right bound
				}
				// cc ends one past the last break examined, so cc > 1 means at least one break lay
				// left of the box. With a single break that was passed, cc is 1 but recordTrailing
				// is still true.
				if ((numBreaks == 1 && recordTrailing) || cc > 1) {
					firstLine = false;
				}
			}

			// take the position inside the token into account
			if ((Cursor.this.box instanceof MI) || (Cursor.this.box instanceof MN)) {
				// support combining: set in_offset to the real character width
				if (Cursor.this.isAtEnd()) {
					in_offset = w;
				} else {
					in_offset = Cursor.this.box.getDataWidth(Cursor.this.posInBox);
				}
			} else if (!atBegin) {
				in_offset = w;
			}

			determineCursorHeight();

		}

		/**
		 * Fractions, table rows and boxes of kind 4 give the caret their own height. Everything
		 * else uses one line of the parent, so inside a wrapped row the caret stays one line tall.
		 */
		private void determineCursorHeight() {
			Box parent = Cursor.this.box.getParent();
			// fit the cursor vertically
			if (Cursor.this.box.kind == 4 || Cursor.this.box instanceof MFrac ||
				Cursor.this.box instanceof MTr) {
				h = Cursor.this.box.getHeight();
				abstop = Cursor.this.box.abstop;
			} else if ((parent instanceof MFrac) && Cursor.this.box.getSyntaxInfo() != null) {
				// check to see if we are in a frac and highlight fraction appropriately
				h = Cursor.this.box.getHeight();
				abstop = Cursor.this.box.abstop;
			} else if ((Cursor.this.box instanceof TextNode) && (((Box)parent).type == 2)) {
				h = parent.getParent().getSingleLineHeight();
				abstop = parent.getParent().abstop;
				if (parent.getParent().isLineWrapped()) {
					// For a TextNode the wrapped line is counted from the token's offset below the
					// row's top, using the same pitch h + 5.
					int cc = (parent.abstop - parent.getParent().abstop)/(h+5);
					abstop += cc*(h+5);
				}
			} else {
				// compensate for line wrapping
				h = parent.getSingleLineHeight();
				abstop = parent.abstop;

				if (parent.isLineWrapped()) {
					// The line pitch in a wrapped parent is h + 5. Example: h 20 and the box 55
					// below the parent's top give cc = 55 / 25 = 2, so abstop moves down 50.
					int cc = (Cursor.this.box.abstop - parent.abstop)/(h+5);
					abstop += cc*(h+5);
				}
			}
							      
			// A zero or negative height falls back to the x-height plus 2, and the caret is raised
			// by that amount.
			if(h < 1) {
				// something went wrong
				h = (Cursor.this.box.getXHeight() + 2);
				abstop -= h;
			}
		}

		public String toString() {
			return " w " + w
				+ " parent " + parent
				+ " ofx " + ofx
				+ " ofy " + ofy
				+ " ht " + ht
				+ " in_offset " + in_offset
				+ " trailing_break " + trailing_break
				+ " firstLine " + firstLine
				+ " h " + h
				+ " abstop " + abstop;
		}
	}
}
