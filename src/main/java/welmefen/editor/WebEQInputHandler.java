/*
 * Turns single key events into edits of the equation's box tree: cursor movement, deletion,
 * template tabbing, and insertion of identifier, number, operator, script and other Unicode
 * tokens. processEvent stores the key code, character and shift state in fields that every process
 * and test method then reads, so those methods only make sense during that call. Each insertion
 * path stores undo info, removes any selection by backspacing, and then either inserts the
 * character into the token under the cursor or builds a new token box, splits the current box,
 * inserts it and merges neighbours. Each path that inserts ends by repainting through the edit
 * controller and marking the equation changed.
 */
package welmefen.editor;

import java.awt.Toolkit;

import welmefen.app.EEquation;
import welmefen.app.EquationCharacterCountEvent;
import welmefen.constants.AttributeConstants;
import welmefen.resources.Messages;
import welmefen.schema.Box;
import welmefen.schema.MAlignGroup;
import welmefen.schema.MFrac;
import welmefen.schema.MI;
import welmefen.schema.MN;
import welmefen.schema.MO;
import welmefen.schema.MRoot;
import welmefen.schema.MScripts;
import welmefen.schema.MSpace;
import welmefen.schema.MStyle;
import welmefen.schema.MTd;
import welmefen.schema.MText;
import welmefen.schema.TextNode;
import welmefen.util.AttributeLinkList;
import welmefen.util.BoxUtilities;
import welmefen.util.EquationUtilities;
import welmefen.util.VersionInfo;

public class WebEQInputHandler extends InputHandler implements AttributeConstants
{

	/**
	 * Gets undo-menu toggles, full updates and repaints; processMSubsup also casts it to
	 * ConfigCallback to insert templates.
	 */
	private EditController editController;
	private EEquation equation;
	/**
	 * Snapshot of the current event, written by processEvent and read by all the process and is
	 * helpers.
	 */
	private int keyCode;
	private char keyChar;
	private boolean shiftDown;
	/**
	 * Spacebar modes switched on in processMI; any other stored value matches no case, so newbox
	 * stays null and the space beeps.
	 */
	public static final int ITAFTEROPERAND = 0;
	public static final int ITALWAYS = 1;
	public static final int SPACEALWAYS = 2;
	public static final int NONE = 3;
	private int spacebarBehavior = ITAFTEROPERAND;
	/**
	 * Starts true in the constructor and is read only by processMO, for the seven bracket and bar
	 * characters.
	 */
	private boolean autoStretchy;
	/**
	 * When true, new identifiers are followed by mergeFunctions instead of mergeBoxes, and a
	 * letter typed into a kind 1 box becomes a separate MI.
	 */
	private boolean autoFunctions = false;

	public WebEQInputHandler(EditController c, EEquation eq)
	{
		autoStretchy = true;

		editController = c;
		equation = eq;
	}

	/**
	 * Only toggles the undo menu; neither this nor restoreState touches the equation.
	 */
	public void saveState()
	{
		editController.enableUndoMenu();
	}

	public void restoreState()
	{
		editController.disableUndoMenu();
	}

	public void processEvent(int k, char c, boolean s)
	{
		keyCode = k;
		keyChar = c;
		shiftDown = s;

		// Movement keys are tested first, so deletion and navigation work even when the character
		// limit is reached.
		if (isMovement()) {
			processMovement();
		} else if (isMSubsup()) {
			// Prevent superscripts/subscripts from being created in WebEQ
			if (VersionInfo.getProduct().equals("WebEQ")) {
				// With the product name checked here, '^' and '_' build superscript and subscript
				// templates; otherwise '^' becomes an operator and '_' an identifier. This branch
				// comes before the limit check, so these keys insert even at the maximum count.
				processMSubsup();
			} else {
				// Make ^ an operator and make everything else an identifier
				if (keyChar == '^') {
					processMO();
				} else {
					processMI();
				}
			}
		} else {

			// Make sure the number of characters is less than the maximum allowed
			if (equation.getMaximumCharacterCount() <= 0 || equation.getCharacterCount() < equation.getMaximumCharacterCount()) {
				// A maximum of zero or less means no limit. For example, with a maximum of 10 and
				// a count of 10, typing 'x' inserts nothing and any listener gets an event
				// carrying 10.
				if (isMI()) {
					processMI();
				} else if (isMN()) {
					processMN();
				} else if (isMO()) {
					processMO();
				} else if (Character.isDefined(keyChar)) {
					// Characters outside the identifier, number and operator sets but defined in
					// Unicode go through processUnicodeData; undefined characters are dropped.
					processUnicodeData(keyChar);
				}

			} else if (equation.getCharacterCountListener() != null) {
				equation.getCharacterCountListener().maxCharacterCountReached(new EquationCharacterCountEvent(equation, equation.getCharacterCount()));
			}
		}
	}

	/**
	 * This method sets the way spacebar input is interpreted.
	 * the possible values are ITAFTEROPERAND, SPACEALWAYS, ITALWAYS and NONE
	 */
	public void setSpacebarBehavior(int b)
	{
		spacebarBehavior = b;
	}

	/**
	 * Returns the way spaces turn into InvisibleTimes operators
	 */
	public int getSpacebarBehavior()
	{
		return spacebarBehavior;
	}

	public void setAutoStretchy(boolean b)
	{
		autoStretchy = b;
	}

	public boolean getAutoStretchy()
	{
		return autoStretchy;
	}

	public void setAutoFunctions(boolean b)
	{
		autoFunctions = b;
	}

	public boolean getAutoFunctions()
	{
		return autoFunctions;
	}

	public void stateChanged()
	{
		editController.updateAll();
	}

	public void setState(int s)
	{
		// The argument is not read; the call only refreshes the controller, like stateChanged.
		editController.updateAll();
	}

	private void processMovement()
	{
		// Shift with key 37 or 39 extends the selection one step, and without shift it moves the
		// cursor; keys 40 and 38 ignore shift.
		if (keyCode == 37) {
			if (shiftDown) {
				equation.getECursor().select(true);
				// If a step lands at the beginning of an MAlignGroup that is its parent's first
				// child, a second identical step skips that spot.
				if (isBadAlignmentLocation(equation.getECursor())){
					equation.getECursor().select(true);
				}
			} else {
				equation.getECursor().moveLeft();
				if (isBadAlignmentLocation(equation.getECursor())){
					equation.getECursor().moveLeft();
				}
			}
		} else if (keyCode == 39) {
			if (shiftDown) {
				equation.getECursor().select(false);
				if (isBadAlignmentLocation(equation.getECursor())){
					equation.getECursor().select(false);
				}
			} else {
				equation.getECursor().moveRight();
				if (isBadAlignmentLocation(equation.getECursor())){
					equation.getECursor().moveRight();
				}
			}
		} else if (keyCode == 40) {
			if (shiftDown) {
				// do nothing
			} else {
				equation.getECursor().moveDown();
				if (isBadAlignmentLocation(equation.getECursor())){
					// After moving down or up, that spot is skipped by a move right rather than a
					// repeat of the vertical move.
					equation.getECursor().moveRight();
				}
			}
		} else if (keyCode == 38) {
			if (shiftDown) {
				// do nothing
			} else {
				equation.getECursor().moveUp();
				if (isBadAlignmentLocation(equation.getECursor())){
					equation.getECursor().moveRight();
				}
			}
		} else if (keyCode == 8) {
			// Undo is stored before the edit. The tainted flag is set only when the edit reports a
			// change, so a backspace that changes nothing leaves it as it was.
			equation.storeUndoInfo();
			boolean tainted = equation.getECursor().backSpace();
			if (tainted) {
				equation.setTainted(true);
			}
		} else if (keyCode == 127) {
			equation.storeUndoInfo();
			boolean tainted = equation.getECursor().delete();
			if (tainted) {
				equation.setTainted(true);
			}
		} else if (keyCode == 9) {
			if (shiftDown) {
				// Shift passes true to tabTemplateBoxes, and plain tab passes false.
				equation.tabTemplateBoxes(true);
			} else {
				equation.tabTemplateBoxes(false);
			}
		} else if (keyCode == 36) {
			equation.getECursor().moveHome(shiftDown);
		} else if (keyCode == 35) {
			equation.getECursor().moveEnd(shiftDown);
		}
		// Every key listed in isMovement reaches this repaint, whether or not it changed anything.
		editController.repaintAll();
	}

  /**
   * True only when the cursor's box is an MAlignGroup with box ID 0 and the cursor is at its
   * beginning.
   */
  private boolean isBadAlignmentLocation(Cursor cursor){
    Box b = cursor.getBox();
	  if (b instanceof MAlignGroup &&
        b.getBoxID() == 0 &&
        cursor.isAtBegin() ){
      return true;
    }
    return false;
  }

	private void processMSubsup()
	{
		Box cbox = equation.getECursor().getBox();

		String className = cbox.getClass().getName();
		// A script needs a base, so an empty MRow or MTd beeps. Both tests compare exact class
		// names, so subclasses are not caught.
		if ((className.equals("welmefen.schema.MRow") || className.equals(MTd.class.getName())) && cbox.getNumChildren() == 0) {
			Toolkit.getDefaultToolkit().beep();
		} else {
			Box cboxpar = cbox.getParent();
			Box tt = null;

			switch (keyChar) {
				case '^':
					// Any key other than '^' that reaches this switch gets a subscript template,
					// built against the parent of the current box.
					tt = Template.makeMSup(cboxpar, equation);
					break;
				default:
					tt = Template.makeMSub(cboxpar, equation);
					break;
			}

			// If the current node is a function application, just use the previous node. Otherwise hilite the current box.
			if (cbox instanceof MO && cbox.getUData().equals("\u2061")) {
				Box parent = cbox.getParent();
				// The base is the sibling at box ID minus one; the operator is removed before
				// highlighting, so the template wraps only that box.
				Box previous = (Box) parent.getChild(cbox.getBoxID() - 1);
				parent.removeChildAt(cbox.getBoxID());
				equation.getECursor().highlight(previous);
			} else {
				// Highlight the box and insert the template
				equation.getECursor().highlight(cbox);
			}
			((ConfigCallback) editController).insertBoxFromToolbar(tt, true);
		}
	}

	/**
	 * Follows the identifier path of processMI for the given character, with no spacebar or
	 * newline handling.
	 */
	private void processUnicodeData(char c)
	{
		Cursor cursor = equation.getECursor();

		// Undo info is stored before anything changes, including removal of the selection.
		equation.storeUndoInfo();

		// If there's a selection, delete it now
		if (equation.haveSelection) {
			// If backspacing reports no change, the selection stays and the character is dropped.
			boolean backspaced = cursor.backSpace();
			if (!backspaced) {
				return;
			}
		}

		// Done before reading parent and box so both refer to the token rather than a text node
		// inside it.
		adjustCursorOwner();

		Box parent = cursor.getParent();
		Box current = cursor.getBox();
		Box newbox = null;

		int posInBox = cursor.getPositionInBox();
		int childOffset = cursor.getChildOffset();

		// A new box is made when the current box is not kind 1 or 7, when the cursor is at the
		// start of a non-empty MText that is its parent's first child, or when an MText is not in
		// text mode; otherwise the character goes into the current token.
		if (current.kind != 1 && current.kind != 7
				|| (current instanceof MText && current.getBoxID() == 0 && current.getAData().length() > 0 && cursor.isAtBegin())
				|| (current instanceof MText && !((MText) current).isTextMode())) {
			Box prev = (Box) current.getPreviousSibling(false);

			// At a forced line break, consecutive breaks are skipped backwards; if a text-mode
			// MText precedes them, the new box is an MText so text continues after the break.
			if (BoxUtilities.isForcedLinebreak(current)) {
				while (prev != null && BoxUtilities.isForcedLinebreak(prev)) {
					prev = (Box) prev.getPreviousSibling(false);
				}
				if (prev != null && prev instanceof MText && ((MText) prev).isTextMode()) {
					newbox = new MText(parent);
				} else {
					newbox = new MI(parent);
				}
			} else {
				newbox = new MI(parent);
			}
			newbox.addData(new Character(c).toString());

			AttributeLinkList oldAttr = current.getAttributeList();

			// Only when splitBox reports a split does the new box take the old box's attribute
			// list.
			if (equation.splitBox()) {
				newbox.setAttributeList(oldAttr);
			}
			equation.insertBox(newbox);

			if (autoFunctions) {
				equation.mergeFunctions();
			} else {
				equation.mergeBoxes();
			}
		} else {
			int posInc = current.insertData(new Character(c).toString(), posInBox, childOffset);
			// insertData returns how far the insert advanced, and the cursor moves past it with
			// the display child offset reset to 0.
			cursor.setPositionInBox(posInBox + posInc);
			cursor.setDisplayChildOffset(0);
		}

		editController.repaintAll();

		equation.setTainted(true);
	}

	private void processMI()
	{
		Cursor cursor = equation.getECursor();

		equation.storeUndoInfo();

		// If there's a selection, delete it now
		if (equation.haveSelection) {
			boolean backspaced = cursor.backSpace();
			if (!backspaced) {
				return;
			}
		}

		Box parent = cursor.getParent();
		Box current = cursor.getBox();
		Box newbox = null;

		int posInBox = cursor.getPositionInBox();
		// Unlike the other paths, this one does not call adjustCursorOwner; the lines below move
		// current and parent up one level but leave the cursor on the text node.
		int childOffset = 0;

		if (current instanceof TextNode && parent.type == 2) {
			posInBox = ((TextNode) current).getPosInUData();
			// The offset is one past the text node's index within its parent.
			childOffset = parent.getTextNodeIndex(current) + 1;
			current = parent;
			parent = current.getParent();
		}

		// Key 10 inserts an MSpace carrying two attributes set by numeric key, only where
		// isValidNewlineLocation accepts the parent; elsewhere it beeps and prints a message to
		// standard output.
		if (keyCode == 10) {
			if (!isValidNewlineLocation(parent)) {
				Toolkit.getDefaultToolkit().beep();
				System.out.println(Messages.getString("This is not a valid location for NewLine"));
				return;
			}
			newbox = new MSpace(parent);
			newbox.setAttributeByKey((short) 73, "newline");
			newbox.setAttributeByKey((short) 110, "left");

			// The splitBox result is not checked here, so the new space does not take the old
			// attributes.
			equation.splitBox();			equation.insertBox(newbox);
      stateChanged();
		} else if (keyChar == ' ' && (!(current instanceof MText) || (!((MText) current).isTextMode()))) {
			// Reached for a space outside a text-mode MText; inside one, the space falls through
			// to the later branches.
			switch (spacebarBehavior) {
				case ITALWAYS:
          System.out.print("case WebEQInputHandler.ITALWAYS:");
					// Both tests must pass, so after any MO, including an invisible-times
					// operator, nothing is inserted and the space beeps.
					if ((!(current instanceof MO) && !EquationUtilities.stringEqualsChar(current.getUData(), '\u2062'))) {
            System.out.println("true");
						newbox = new MO(parent);
						newbox.addData("&InvisibleTimes;");
					}else{
            System.out.println("false");
					}
					break;
				case ITAFTEROPERAND:
					// After an embellished operator, a space-like box, a kind 4 box or at the
					// cursor's start, a thin space is inserted; otherwise an invisible-times
					// operator. For example, a space after "x" gives invisible times, and after
					// "+" a thin space.
					if (current.isEmbellishedOp() || current.isSpaceLike() || cursor.isAtBegin() || current.kind == 4) {
						newbox = new MText(parent);
						newbox.addData("&ThinSpace;");
					} else {
						newbox = new MO(parent);
						newbox.addData("&InvisibleTimes;");
					}
					break;
				case SPACEALWAYS:
					newbox = new MText(parent);
					newbox.addData("&ThinSpace;");
					break;
				case NONE:
					break;
			}
			if (newbox != null) {
				AttributeLinkList oldAttr = current.getAttributeList();
				if (equation.splitBox()) {
					newbox.setAttributeList(oldAttr);
				}
				equation.insertBox(newbox);
        stateChanged();
			} else {
				// Reached in NONE mode and when ITALWAYS declines.
				Toolkit.getDefaultToolkit().beep();
			}
		} else if ((current.kind != 1 && current.kind != 7)
				|| (current instanceof MText && current.getBoxID() == 0 && current.getAData().length() > 0 && cursor.isAtBegin())
				|| (current instanceof MText && !((MText) current).isTextMode())) {
			Box prev = (Box) current.getPreviousSibling(false);

			if (BoxUtilities.isForcedLinebreak(current)) {
				while (prev != null && BoxUtilities.isForcedLinebreak(prev)) {
					prev = (Box) prev.getPreviousSibling(false);
				}
				if (prev != null && prev instanceof MText && ((MText) prev).isTextMode()) {
					newbox = new MText(parent);
				} else {
					newbox = new MI(parent);
				}
			} else {
				newbox = new MI(parent);
			}
			newbox.addData(new Character(keyChar).toString());

			AttributeLinkList oldAttr = current.getAttributeList();

			if (equation.splitBox()) {
				newbox.setAttributeList(oldAttr);
			}
			equation.insertBox(newbox);

			if (autoFunctions) {
				equation.mergeFunctions();
			} else {
				equation.mergeBoxes();
			}
		} else if (keyChar == ' ' && posInBox != 0 && (((current.getUData().charAt(posInBox - 1) == '\u00A0') || (current.getUData().charAt(posInBox - 1) == ' ')))) {
			// A space right after a space or no-break space is stored as &nbsp;, so runs of spaces
			// are kept. For example, typing a second space after "a " gives "a&nbsp;".
			cursor.setPositionInBox(posInBox + current.insertData("&nbsp;", posInBox));
		} else if (current.kind == 1 && autoFunctions) {
			// The letter becomes its own MI, and mergeFunctions then regroups it with its
			// neighbours.
			newbox = new MI(parent);
			newbox.addData(new Character(keyChar).toString());

			AttributeLinkList oldAttr = current.getAttributeList();

			if (equation.splitBox()) {
				newbox.setAttributeList(oldAttr);
			}
			equation.insertBox(newbox);
			equation.mergeFunctions();
		} else {
			// Plain insertion into the current token at the cursor position and child offset.
			int posInc = current.insertData(new Character(keyChar).toString(), posInBox, childOffset);
			cursor.setPositionInBox(posInBox + posInc);
			cursor.setDisplayChildOffset(0);
		}

		editController.repaintAll();

		equation.setTainted(true);
	}

	private void processMN()
	{
		Cursor cursor = equation.getECursor();

		equation.storeUndoInfo();

		// If there's a selection, delete it now
		if (equation.haveSelection) {
			boolean backspaced = cursor.backSpace();
			if (!backspaced) {
				return;
			}
		}

		adjustCursorOwner();

		Box parent = cursor.getParent();
		Box current = cursor.getBox();
		Box newbox = null;

		int posInBox = cursor.getPositionInBox();
		int childOffset = cursor.getChildOffset();

		// Digits typed into a text-mode MText stay text.
		if (current instanceof MText && ((MText) current).isTextMode()) {
			int posInc = current.insertData(new Character(keyChar).toString(), posInBox, childOffset);
			cursor.setPositionInBox(posInBox + posInc);
			cursor.setDisplayChildOffset(0);
		} else if (current.kind != 2) {
			newbox = new MN(parent);
			newbox.addData(new Character(keyChar).toString());

			AttributeLinkList oldAttr = current.getAttributeList();
			if (equation.splitBox()) {
				newbox.setAttributeList(oldAttr);
			}
			equation.insertBox(newbox);
			// Always mergeBoxes, whatever autoFunctions is.
			equation.mergeBoxes();
		} else {
			int posInc = current.insertData(new Character(keyChar).toString(), posInBox, childOffset);
			cursor.setPositionInBox(posInBox + posInc);
			cursor.setDisplayChildOffset(0);
		}

		editController.repaintAll();

		equation.setTainted(true);
	}

	private void processMO()
	{
		Cursor cursor = equation.getECursor();

		equation.storeUndoInfo();

		// If there's a selection, delete it now
		if (equation.haveSelection) {
			boolean backspaced = cursor.backSpace();
			if (!backspaced) {
				return;
			}
		}

		adjustCursorOwner();

		Box parent = cursor.getParent();
		Box current = cursor.getBox();

		int posInBox = cursor.getPositionInBox();
		int childOffset = cursor.getChildOffset();

		if (current instanceof MText && ((MText) current).isTextMode()) {
			int posInc = current.insertData(new Character(keyChar).toString(), posInBox, childOffset);
			cursor.setPositionInBox(posInBox + posInc);
			cursor.setDisplayChildOffset(0);
		} else {
			Box newbox;

			if (parent == null) {
				// With no parent, the equation root owns the new operator.
				newbox = new MO(equation.root);
			} else {
				newbox = new MO(parent);
			}

			// Five characters are stored as entity names and all others as the character itself;
			// for example '-' is stored as "&minus;".
			if (keyChar == '<') {
				newbox.addData("&lt;");
			} else if (keyChar == '>') {
				newbox.addData("&gt;");
			} else if (keyChar == '&') {
				newbox.addData("&amp;");
			} else if (keyChar == '\'') {
				newbox.addData("&prime;");
			} else if (keyChar == '-') {
				newbox.addData("&minus;");
			} else {
				newbox.addData(new Character(keyChar).toString());
			}

			// Set stretchy attribute to false if autostretchy is false
			if ((keyChar == '(' || keyChar == ')' || keyChar == '{' || keyChar == '}' || keyChar == '[' || keyChar == ']' || keyChar == '|') && !autoStretchy) {
				newbox.setAttributeByKey((short) 7, "false");
			}

			AttributeLinkList oldAttr = cursor.getBox().getAttributeList();
			if (equation.splitBox()) {
				newbox.setAttributeList(oldAttr);
			}

			// No merge follows, so each operator stays its own box.
			equation.insertBox(newbox);
		}

		editController.repaintAll();

		equation.setTainted(true);
	}

	private boolean isMovement()
	{
		// These keys are handled by processMovement even when the character limit is reached.
		return keyCode == 37 || keyCode == 39 || keyCode == 38 || keyCode == 40 || keyCode == 9 || keyCode == 8 || keyCode == 127 || keyCode == 36 || keyCode == 35;
	}

	private boolean isMSubsup()
	{
		return (keyChar == '^' || keyChar == '_');
	}

	private boolean isMI()
	{
		// Any space character and key 10 count as identifiers, so both go through processMI.
		return (Character.isLowerCase(keyChar) || Character.isUpperCase(keyChar) || Character.isSpaceChar(keyChar) || keyCode == 10 || keyChar == '`' || keyChar == '@' || keyChar == '#' || keyChar == '$');
	}

	private boolean isMN()
	{
		// '.' counts with digits, so "3.14" can be typed into a single number box.
		return (Character.isDigit(keyChar) || keyChar == '.');
	}

	private boolean isMO()
	{
		return (keyChar == '+' || keyChar == '-' || keyChar == '*' || keyChar == '/' || keyChar == '(' || keyChar == ')' || keyChar == '[' || keyChar == ']' || keyChar == '{' || keyChar == '}' || keyChar == '=' || keyChar == '>' || keyChar == '<' || keyChar == '!' || keyChar == '~' || keyChar == ':' || keyChar == ';' || keyChar == '^' || keyChar == '|' || keyChar == ',' || keyChar == '?' || keyChar == '%' || keyChar == '&' || keyChar == '\'' || keyChar == '\\' || keyChar == '\"');
	}

	private boolean isValidNewlineLocation(Box box)
	{

		if (box instanceof MStyle && box.getParent() != null) // i.e., if it's not the top-level mstyle
		{
			// Climbs through nested MStyle boxes until it reaches a non-style box or the top-level
			// style.
			return isValidNewlineLocation(box.getParent());
		}
		// The root is valid only for a non-empty equation; fraction, script, root and table-cell
		// parents are always valid, and anything else is not.
		if (box == equation.root && (!EquationUtilities.isEquationEmpty(equation))) {
			return true;
		}
		if (box instanceof  MFrac || box instanceof MScripts  || box instanceof MRoot  || box instanceof MTd) {
			return true;
		}
		return false;
	}

	/**
	 * If the cursor sits on a text node inside a token's child node, moves it
	 * onto the token itself, keeping the token's text mode.
	 */
	private void adjustCursorOwner()
	{
		Cursor cursor = equation.getECursor();
		Box cursorAt = cursor.getBox();

		// is it a #TextNode and is its parent a CombiningChars?
		if (cursorAt instanceof TextNode && ((Box) cursorAt.getParent()).type == 2) {
			Box token = (Box) cursorAt.getParent();
			int pos = ((TextNode) cursorAt).getPosInUData();
			// The offset is one past the text node's index, as in processMI.
			int offset = token.getTextNodeIndex(cursorAt) + 1;

			// jump over CombiningChars, to its parent, the token
			boolean oldTextMode = false;
			if (token instanceof MText) {
				oldTextMode = ((MText) token).isTextMode();
			}
			// Text mode is read before setBox and written back after it, so the token keeps its
			// mode whatever setBox does.
			cursor.setBox(token, pos);
			cursor.setChildOffset(offset);
			if (token instanceof MText) {
				((MText) token).setTextMode(oldTextMode);
			}
		}
	}

}
