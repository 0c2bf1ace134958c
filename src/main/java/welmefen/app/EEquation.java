/*
 * Implements the editable equation component: it turns AWT focus, key and mouse events into cursor
 * moves, selections, drag-and-drop and property commands, and it edits the box tree for insertion,
 * splitting, merging, grouping and ungrouping of boxes. The cursor, the selection fields inherited
 * from Equation and the root tree are shared state that every edit reads and updates, and edits
 * mark the equation tainted. A list of Template placeholders is kept in sync with the tree so Tab
 * can walk the empty slots; it is rebuilt lazily whenever templates were added. Up to three undo
 * snapshots copy the tree with the cursor, selection and template state mapped onto each copy.
 */
package welmefen.app;

import com.telberen.koij.SystemInfo;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.TransferHandler;

import welmefen.constants.UIConstants;
import welmefen.editor.Cursor;
import welmefen.editor.InputHandler;
import welmefen.editor.Template;
import welmefen.resources.Messages;
import welmefen.schema.Box;
import welmefen.schema.ContentBox;
import welmefen.schema.MAction;
import welmefen.schema.MEnclose;
import welmefen.schema.MFrac;
import welmefen.schema.MI;
import welmefen.schema.MMultiscripts;
import welmefen.schema.MN;
import welmefen.schema.MO;
import welmefen.schema.MRoot;
import welmefen.schema.MRow;
import welmefen.schema.MSpace;
import welmefen.schema.MStyle;
import welmefen.schema.MSubsup;
import welmefen.schema.MTable;
import welmefen.schema.MTd;
import welmefen.schema.MText;
import welmefen.schema.MTr;
import welmefen.schema.MUnderover;
import welmefen.schema.TextNode;
import welmefen.util.BoxUtilities;
import welmefen.util.EquationUtilities;

/**
 * Editing subclass of Equation; constructing it with a Handler registers all listeners, while the
 * no-argument constructor leaves the component without root, listeners or transfer handler.
 */
public class EEquation extends Equation
{
  private static final long serialVersionUID = 1L;

  /**
   * Set together with cursor by setECursor, so both fields normally hold the same Cursor; focus
   * changes and postPaint go through this field.
   */
  private Cursor post_paint_box;
  private Cursor cursor;
  private Color defaultCursorColor = Color.red;
  private Box cursorOwner;
  /**
   * -1 means no position is recorded; clearCursorPIInfo resets this together with cursorOwner and
   * isCursorAtBegin.
   */
  private int cursorPos = -1; 
  private boolean isCursorAtBegin;
  /**
   * X position of the marker line drawn by paintComponent; -1 hides it, and values of zero or less
   * are never drawn.
   */
  private int markerPos = -1; 

  /**
   * Keyed by fully qualified class name, because lookups use getClass().getName(); a subclass
   * therefore does not inherit its superclass's entry.
   */
  private static Hashtable<String, Integer> minChildren = new Hashtable<String, Integer>();
  private static Hashtable<String, Integer> maxChildren = new Hashtable<String, Integer>();

  static {
    // set up the minimum # of children for each class
    // use addChild or insertChildAt to add more children after this
    // and before layout so it ends up being right
    minChildren.put( "welmefen.schema.MFrac", new Integer(2));		// den & num
    minChildren.put( "welmefen.schema.MSqrt", new Integer(2));
    minChildren.put( "welmefen.schema.MRoot", new Integer(2));	// item & root
    minChildren.put( "welmefen.schema.MSub", new Integer(3));
    minChildren.put( "welmefen.schema.MSup", new Integer(3));
    minChildren.put( "welmefen.schema.MSubsup", new Integer(3));
    minChildren.put( "welmefen.schema.MUnder", new Integer(3));
    minChildren.put( "welmefen.schema.MOver", new Integer(3));
    minChildren.put( "welmefen.schema.MUnderover", new Integer(3));
    minChildren.put( "welmefen.schema.MRow", new Integer(1));
    minChildren.put( "welmefen.schema.MStyle", new Integer(1));
    minChildren.put( "welmefen.schema.MError", new Integer(1));
    minChildren.put( "welmefen.schema.MPadded", new Integer(1));
    minChildren.put( "welmefen.schema.MPhantom", new Integer(1));
    minChildren.put( "welmefen.schema.MFenced", new Integer(1));
    minChildren.put( "welmefen.schema.MEnclose", new Integer(1));
    minChildren.put( "welmefen.schema.MMultiscripts", new Integer(1));
    minChildren.put( "welmefen.schema.Box", new Integer(1));
    minChildren.put( "welmefen.schema.MTr", new Integer(1));
    minChildren.put( "welmefen.schema.MTd", new Integer(1));
    minChildren.put( "welmefen.schema.MAction", new Integer(1));

    // Read by insertBox in insert mode to refuse insertion into a full parent; a class missing
    // here gets Integer.MAX_VALUE from getMaxNumChildren, so it has no limit.
    maxChildren.put( "welmefen.schema.MFrac", new Integer(2));
    maxChildren.put( "welmefen.schema.MRoot", new Integer(2));
    maxChildren.put( "welmefen.schema.MSub", new Integer(2));
    maxChildren.put( "welmefen.schema.MSup", new Integer(2));
    maxChildren.put( "welmefen.schema.MSubsup", new Integer(3));
    maxChildren.put( "welmefen.schema.MUnder", new Integer(2));
    maxChildren.put( "welmefen.schema.MOver", new Integer(2));
    maxChildren.put( "welmefen.schema.MUnderover", new Integer(3));
  }

  /**
   * Values for text_mode: insert mode places a new box beside the cursor, overwrite mode replaces
   * the child at the insertion position.
   */
  public static final int INSERT_MODE    = 1;
  public static final int OVERWRITE_MODE = 2;
  private int text_mode = INSERT_MODE;

  /**
   * While true, insertBox puts new boxes directly into the cursor's box; the first non-text
   * insertion clears it.
   */
  private boolean  atTop = false;
  private boolean autoItalics = true;
  private boolean isUpperGreekNormal = true;
  private boolean autoFunctions = false;

  /**
   * Written by the focus listener and read by mouseMoved to decide whether mouse moves are passed
   * on.
   */
  boolean hasFocus = false;

  private InputHandler ih           = null;

  // templates

  private Vector<Template> templates = new Vector<Template>();	// vector of Template
  /**
   * Index into templates; -1 means before the first template and templates.size() means past the
   * last one, which tabTemplateBoxes uses as wrap-around states.
   */
  private int           currentTemplateIndex    = -1;
  private Template leftmostTemplate;
  /**
   * Cleared by addTemplate; while false, the next tabTemplateBoxes rebuilds the list from the tree
   * so the order follows the tree rather than the order of insertion.
   */
  private boolean templateReordered = false;


  // Undo snapshots, newest first: a copy of the box tree together with
  // the cursor, selection and template state belonging to it.
  private Box[] lastRoot = new Box[3];			// these are the roots from last time
  private Box[] lastCursor = new Box[3];			// these are the cursors from last time
  private Box[] lastLeftmostSelection = new Box[3];
  private Box[] lastRightmostSelection = new Box[3];
  private boolean[] lastTainted = new boolean[3];
  private int[] lastTextMode = new int[3];
  private Vector<Template>[] lastTemplates = new Vector[3];
  private boolean[] lastAtTop = new boolean[3];
  private int[] lastCurrentTemplateIndex = new int[3];
  private boolean[] lastCursorAtBegin = new boolean[3];
  private int[] lastInBox = new int[3];
  private boolean[] lastHaveSelection = new boolean[3];
  /**
   * Set by storeUndoInfo and cleared once slot 0 of the undo stacks runs empty; undo does nothing
   * while it is false.
   */
  private boolean safeToRestore;

  // key presses closer together than this many milliseconds are ignored
  long lastKeyPressTime = 0;

  JPopupMenu contextMenu;

  private int maxCharCount = -1;
  private int charCount;

  private EquationCharacterCountListener charCountListener;

  private FocusListener focusListener;
  private KeyListener keyListener;
  private MouseListener mouseListener;
  private MouseMotionListener mouseMotionListener;

  private Applet ownerApplet;

  /**
   * Set by mousePressed when a press lands inside the selection rectangle; mouseDragged then
   * starts drag-and-drop instead of a new rubber-band selection.
   */
  private boolean clickWithinSelection = false;

  private boolean dndEnabled = true;

  private boolean readOnlyMode = false;

  /**
   * Keeps hasFocus and the cursor's focus look in step with the component's focus, and turns focus
   * traversal keys off while the equation has focus.
   */
  private class MyFocusListener extends FocusAdapter
  {
    FocusAdaptor focusAdaptor;

    public MyFocusListener()
    {
      // The helper class is loaded by name only on Java 1.4 or later; any failure leaves
      // focusAdaptor null, and the traversal-key calls below are then skipped.
      if( SystemInfo.JAVA_NUMERICAL_VERSION >= 1.4 ) {
        try {
          focusAdaptor = (FocusAdaptor)Class.forName("welmefen.app.FocusAdaptor").newInstance();
        }
        catch( Exception e )
        {
      	// ignore
        }
      }
    }

    public void focusGained( FocusEvent evt )
    {
      hasFocus = true;
      // Nothing is repainted before a cursor has been set.
      if ( post_paint_box != null ) {
        post_paint_box.gotFocus();
        repaint();
        if( focusAdaptor != null )
          focusAdaptor.disableTraversalKeys();
      }
    }
	
    public void focusLost(FocusEvent evt)
    {
      hasFocus = false;
      if ( post_paint_box != null ) {
        post_paint_box.lostFocus();
        repaint();
        if( focusAdaptor != null )
          focusAdaptor.enableTraversalKeys();
      }
    }
  }

  private class MyKeyListener extends KeyAdapter
  {
    /**
     * Presses arriving within 8 ms of the last handled press are dropped but still consumed;
     * handled presses go to the editor panel with their modifier flags.
     */
    public void keyPressed( KeyEvent evt )
    {
      if ( (evt.getWhen() - lastKeyPressTime) > 8 ) {
        // Alt presses return before evt.consume(), so they stay unconsumed and other listeners can
        // still act on them.
        if ( evt.isAltDown() ) {
          super.keyPressed( evt );
          return;
        }

        handler.getEditorPanel().processKeyPress(evt.getKeyCode(), evt.getKeyChar(), evt.isShiftDown(), evt.isAltDown(), evt.isControlDown(), evt.isMetaDown());

        lastKeyPressTime = evt.getWhen();
      }
      evt.consume();
    }
	
    /**
     * Typed characters are forwarded without the 8 ms filter that keyPressed applies.
     */
    public void keyTyped(KeyEvent evt)
    {
      char ch = evt.getKeyChar();
      handler.getEditorPanel().processKeyType(ch, evt.isShiftDown(), evt.isAltDown(), evt.isControlDown(), evt.isMetaDown());			
    }
  }

  private class MyMouseListener extends MouseAdapter
  {
    /**
     * Places the cursor at the press point and records the press in cutstartx/cutstarty as the
     * anchor of a later rubber-band drag; right-button and popup presses are left to mouseClicked.
     */
    public void mousePressed(MouseEvent evt)
    {
      if( evt.isPopupTrigger() || evt.getModifiers() == InputEvent.BUTTON3_MASK )
        return;

      renewEquationFocus();
      cutstartx = evt.getX();
      cutstarty = evt.getY();
      // Element 0 and 1 are the point in the equation's own coordinates; element 2 is compared
      // with breaks below and used as a line index.
      int virtualCoords[] = normalVirtualCoords(cutstartx,cutstarty);
	
      // remember whether this click originated within the selection
      if ( haveSelection ) {
        // The selection's bounding box spans from the left edge of the leftmost box to the right
        // edge of the rightmost box, with the smaller top and larger bottom of the two, so a
        // two-line selection covers both lines.
        int rvLeft = leftmostSelection.absleft;
        int rvRight = rightmostSelection.absleft + rightmostSelection.getWidth();
        int rvTop = leftmostSelection.abstop<rightmostSelection.abstop? leftmostSelection.abstop: rightmostSelection.abstop;
        int rvBottom = leftmostSelection.abstop + leftmostSelection.getHeight()>rightmostSelection.abstop + rightmostSelection.getHeight() ? leftmostSelection.abstop + leftmostSelection.getHeight() : rightmostSelection.abstop + rightmostSelection.getHeight();
        if ( virtualCoords[0] >= rvLeft && virtualCoords[0] <= rvRight &&
             virtualCoords[1] >= rvTop && virtualCoords[1] <= rvBottom ) {
          clickWithinSelection = true;
        } else {
          clickWithinSelection = false;
          // A press outside the selection drops it, so the drag that follows makes a new selection
          // instead of a drag-and-drop.
          root.clearSelection();
        }
      }

      if (virtualCoords[0] > root.getWidth() ) {
        // if there is a break and we're beyond the end
        if ( virtualCoords[2] == 0) {
          cursor.moveEquationHome();
          cursor.moveEnd();
        } else if ( virtualCoords[2]<breaks.size() ) {		// it's not the last one
          try {
            // Break entries are compared by absolute value; when entries i-1 and i are equal the
            // line is an extension line and the cursor goes to its own newline index, otherwise to
            // the end of the previous line.
            int h = Math.abs((breaks.elementAt( virtualCoords[2]-1 )).intValue());
            int k = Math.abs((breaks.elementAt( virtualCoords[2] )).intValue());
            if ( k==h ) {	// on an extension line, equivalent to newline
              cursor.setNewlineIndex( virtualCoords[2] );
            } else {
              cursor.setNewlineIndex( virtualCoords[2]-1 );
              cursor.moveEnd();
            }
          } catch (Exception breaksProblem) {
            // Any failure while reading breaks falls back to the end of the equation.
            cursor.moveEquationEnd();
          }
        } else {
          cursor.moveEquationEnd();
        }
      } else if (virtualCoords[0] < 0 ) {
        if ( virtualCoords[2] == 0 ) {
          cursor.moveEquationHome();
        } else if ( virtualCoords[2] <= breaks.size() ) {
          cursor.setNewlineIndex( virtualCoords[2]-1 );
        }
      } else {
        // Inside the equation's width the cursor itself finds the box under the point.
        cursor.move(virtualCoords[0], virtualCoords[1], root);
      }
      handler.getEditorPanel().repaintAll();
    }

    //***********************************************************************
    public void mouseClicked(MouseEvent evt)
    {
      // Right-button or popup clicks only show the context menu, when one was set, at the click
      // point.
      if( evt.isPopupTrigger() || evt.getModifiers() == InputEvent.BUTTON3_MASK ) {
        if( contextMenu != null )
          contextMenu.show( EEquation.this, evt.getX(), evt.getY() );
        return;
      }

      // A double click acts on the node the cursor recorded during the press, not on a fresh hit
      // test.
      if (evt.getClickCount()==2 && cursor.getMousePressNode() != null)
        doubleClickedOn(cursor.getMousePressNode());
		
      if (ah!=null)
        ah.handleAction(evt);
    }


    // opens the properties dialog that fits the double-clicked element
    private void doubleClickedOn(Box target)
    {
      // Highlights the box and refreshes the properties before choosing a command ID by box class;
      // instanceof order matters, so a class matching an earlier branch never reaches a later one.
      EditorPanel editorPanel = handler.getEditorPanel();
      editorPanel.highlight(target);
      editorPanel.repaintEquation();
      editorPanel.updateProperties();

      if ( target instanceof MI || target instanceof MN )
        editorPanel.processCommandID(152);
      else if ( target instanceof MEnclose )
        editorPanel.processCommandID(164);
      else if ( target instanceof MO )
	  	editorPanel.processCommandID(153);
      else if ( target instanceof MAction )
        editorPanel.processCommandID(156);
      else if ( target instanceof MTable
                || target instanceof MTr
                || target instanceof MTd )
        editorPanel.processCommandID(154);
      else if ( target instanceof MUnderover
                || target instanceof MFrac
                || target instanceof MStyle
                || target instanceof MSubsup
                || target instanceof MRoot) {
        editorPanel.processCommandID( 155 );
      }
      else if ( target instanceof MSpace ) 
        editorPanel.processCommandID(161);
      else if ( !(target instanceof TextNode) ) {	// regular elements, set other properties
        // Any other non-text box gets the general properties command; a TextNode matches no branch
        // and gets none.
        editorPanel.processCommandID(162);
      }
    }
  }

  private class MyMouseMotionListener extends MouseMotionAdapter
  {
    public void mouseDragged(MouseEvent evt)
    {
      // Right-button drags are ignored, matching mousePressed.
      if( evt.isPopupTrigger() || evt.getModifiers() == InputEvent.BUTTON3_MASK )
        return;
	  
      // Dragging from inside the selection hands the drag to the component's TransferHandler as a
      // copy and skips rubber-band selection.
      if( dndEnabled && haveSelection && clickWithinSelection ) {
        JComponent c = (JComponent)evt.getSource();
        TransferHandler handler = c.getTransferHandler();
        handler.exportAsDrag( c, evt, TransferHandler.COPY );
        return;
      }

      // Without allow_cut, drags neither select nor move the cursor.
      if( allow_cut==false ) return;
		
      int virtualCoords[];
      boolean goingLeft = false;
      cutendx = evt.getX();
      cutendy = evt.getY();
	
      // The rectangle is rebuilt from the press anchor and the current point each time, in
      // equation coordinates.
      virtualCoords = normalVirtualCoords(cutstartx,cutstarty);	
      rectleft = virtualCoords[0];
      recttop = virtualCoords[1];
		
      virtualCoords = normalVirtualCoords(cutendx,cutendy);
      rectright = virtualCoords[0];
      rectbottom = virtualCoords[1];
      // Normalises so left <= right and top <= bottom; a swapped x also records that the drag runs
      // leftward, which decides where the cursor ends up.
      if (rectright < rectleft) {
        int iTemp = rectleft;
        rectleft = rectright;
        rectright = iTemp;
        goingLeft = true;
      }
      if (rectbottom < recttop) {
        int iTemp = rectbottom;
        rectbottom = recttop;
        recttop = iTemp;
      }
      // Selection state is cleared before highlight(root) recomputes it from the rectangle;
      // hilightChange reports whether highlight changed the highlighting.
      hilightChange = false;
      haveSelection = false;
      leftmostSelection = null;
      rightmostSelection = null;
      highlight(root);
      if (hilightChange==true) {
        // Dragging right leaves the cursor at the right end of the selection, dragging left at its
        // left end; when the selection is the root or its first child, the cursor goes to that
        // child's last or first child instead.
        if ( (goingLeft != true) && rightmostSelection != null) {
          if ( rightmostSelection == root || 
               rightmostSelection == root.getChild(0)) {
            cursor.setBox((Box)root.getChild(0).getLastChild());
          } else {
            cursor.setBox(rightmostSelection);
          }
        } else if ( goingLeft && leftmostSelection != null) {
          if ( leftmostSelection == root ||
               leftmostSelection == root.getChild(0)) {
            cursor.setBox((Box)root.getChild(0).getFirstChild());
          } else {
            cursor.setBox(leftmostSelection, 0);
          }
        }
        handler.getEditorPanel().repaintAll();
      }
    }
	
    //***********************************************************************
    public void mouseMoved(MouseEvent evt)
    {
      // pass the move on while action messages are pending
      if( hasFocus && ah != null && ah.getNumMessages() > 0 )
        ah.handleAction(evt);

      // Any mouse move over the equation closes open toolbar sub-menus.
      handler.getEditorPanel().hideToolbarSubMenus();

      int virtualCoords[] = normalVirtualCoords(evt.getX(), evt.getY());
      if( cursor != null ) {
        // processPhantom reports whether hover feedback changed, so the equation is repainted only
        // when needed.
        boolean needRepaint = cursor.processPhantom( virtualCoords[0], virtualCoords[1] );
        if( needRepaint )
          handler.getEditorPanel().repaintEquation();
      }

      // throw down warnings for non-mathml elements
      if( cursor != null )
        cursor.warnAboutNonMathMLElement( evt.getX(), evt.getY() );
	  
      // Text nodes are hit-tested with raw component coordinates minus canvas offset and padding,
      // the same translation that normalVirtualCoords is presumably doing for the cursor calls
      // above.
      if( root != null )
        processChildren( root, evt.getX()-canvas_xoff-xPadding, evt.getY()-canvas_yoff-yPadding );
    }

    /**
     * Depth-first hover search; a hit returns from the current box without visiting its children,
     * but the caller's loop still visits later siblings, so several warnings can be shown on one
     * move.
     */
    private void processChildren( Box box, int x, int y )
    {
      if( box instanceof TextNode && ((TextNode)box).isMouseOver( x, y ) ) {
        printWarning( (TextNode)box );
        return;
      }

      if( box.getNumDisplayTextNodes() > 0 ) {
        for( int i = 0; i < box.getNumDisplayTextNodes(); i++ ) {
          TextNode node = box.getDisplayTextNode( i );
          if( node.isMouseOver( x, y ) ) {
            printWarning( node );
            return;
          }
        }
      }

      for( int i = 0; i < box.getNumChildren(); i++ ) {
        processChildren( box.getChild( i ), x, y );
      }
    }

    /**
     * Shows the hovered node's text in the status line; a node without a parent is skipped.
     */
    private void printWarning( TextNode box )
    {
      Box parent = box.getParent();
      if( parent != null )
        handler.showStatus( Messages.getString("Non-MathML element:") + box.getText() );
    }
  }

  public EEquation()
  {
    /* intentionally blank */
  }

  public EEquation( Handler handler )
  {
    this( handler, true);
  }

  /**
   * atTop starts the equation in top-level insertion mode, which insertBox uses until the first
   * non-text box is inserted.
   */
  public EEquation( Handler handler, boolean atTop )
  {
    super( handler );
		
    // Starts with an empty root box and a content box as the canvas, so a new equation is not
    // tainted.
    this.setRoot(new Box(this),new ContentBox(this));	// the root of the tree and the canvas
    tainted = false;
    this.atTop = atTop;
    this.setPadding( 3 );
	
    // Add listeners
    this.focusListener = new MyFocusListener();
    // Listeners are kept in fields so setReadOnlyMode can remove and re-add the same instances.
    this.keyListener = new MyKeyListener();
    this.mouseListener = new MyMouseListener();
    this.mouseMotionListener = new MyMouseMotionListener();

    addFocusListener( this.focusListener );
    addKeyListener( this.keyListener );
    addMouseListener( this.mouseListener );
    addMouseMotionListener( this.mouseMotionListener );

    setTransferHandler( new EquationTransferHandler() );

    // With traversal keys disabled, Tab and Shift+Tab arrive as key events, so the key listener
    // can use them.
    setFocusTraversalKeysEnabled( false );

    setFocusable( true );
  }

  /**
   * Inserts a box at the cursor and moves the cursor onto it. The parent and position depend on
   * atTop, the cursor's box and the text mode; table containers get MTr/MTd wrappers. In insert
   * mode a parent already at its maximum child count refuses with a beep.
   */
  public void insertBox( Box box )
  {
    // A single-character MI has attribute 83 set to "normal" when automatic italics are off, or
    // when they are on and the character is a capital Greek letter with isUpperGreekNormal set.
    if( (box instanceof MI) &&
        (box.getDataLength() == 1) ) {
      if( !autoItalics ) {    // Check if "Automatic Italics" is set
        box.setAttributeByKey( (short)83, "normal" );
      } else if( isUpperGreekNormal ) {   // Check if Unicode is in
        // upper case Greek letter range
        if( BoxUtilities.isGreekCapitalLetter( box.getUData() ) )
          box.setAttributeByKey( (short)83, "normal" );
      }
    }

    Box cursorAt = cursor.getBox();
    int childOffset = 0;
		
    // A cursor on a TextNode is lifted to its parent when that parent's type is 2; otherwise
    // childOffset is the node's index in its parent plus one and is passed to insertChildAt.
    if( cursorAt instanceof TextNode ) {
      if( cursorAt.getParent().type == 2 ) {
        cursor.setBox( cursorAt.getParent(), true);
        cursorAt = cursor.getBox();
      } else {
        childOffset = cursorAt.getParent().getTextNodeIndex(cursorAt) + 1;
      }
    }

    Box parent;	// to insert a Box
    int insertPosition = 0;	//to insert a TextNode
    // At the top level, or when the cursor box has no parent, the new box goes inside the cursor
    // box itself.
    if( atTop || cursor.getParent() == null ) {
      // inserting at top level
      parent = cursorAt;
    } else if( (cursorAt.getClass().getName().equals("welmefen.schema.MRow") ||
                cursorAt instanceof MTd ) &&
               cursorAt.getNumChildren() == 0 ) {
      // An empty plain MRow (exact class name, so subclasses are excluded) or an empty MTd
      // receives the box directly.
      parent = cursorAt;
    } else {
      // inserting at lower level
      parent = cursor.getParent();

      // A TextNode with a negative box ID is placed by its position among children rather than by
      // box ID.
      if( (cursorAt instanceof TextNode) &&
          ((TextNode)cursorAt).getBoxID() < 0 ) {

        // cursor is inside MText
        insertPosition = ((TextNode)cursorAt).getPosInChildren();
      } else if( BoxUtilities.isForcedLinebreak( cursor.getBox() ) ) {
        // Next to a forced line break the box goes before the break when the cursor sits on the
        // first blank line after it, otherwise after the break.
        if( cursor.isNewlineOnFirstBlankLine(cursor.getBox())) {
          insertPosition = cursor.getBox().getBoxID();
        } else {
          insertPosition = cursor.getBox().getBoxID() + 1;
        }
      } else if( cursor.isAtBegin() || text_mode == OVERWRITE_MODE ) {
        // At the beginning, or in overwrite mode, the position is the cursor box's own ID, so the
        // box lands before it or replaces it; otherwise it lands after it.
        insertPosition = cursor.getBox().getBoxID();
      } else {
        insertPosition = cursor.getBox().getBoxID() + 1;
      }
    }

    // cursor is at top level inside MTable
    if( parent instanceof MTable && 
        !(box instanceof TextNode ) && 
        !(box instanceof MTr) ) {
      // Non-text content put straight into an MTable is wrapped into a new MTr holding an MTd (or
      // holding the box itself when it already is an MTd).
      MTr mtr_box = new MTr( parent );
      if( !(box instanceof MTd) ) {
        MTd mtd_box = new MTd( mtr_box );
        mtd_box.insertChildAt( box, 0 );
        mtr_box.insertChildAt( mtd_box, 0 );
      } else {
        mtr_box.insertChildAt( box, 0 );
      }
      box = mtr_box;
    }

    // cursor is at top level inside MTr
    if( parent instanceof MTr &&
        !(box instanceof TextNode ) &&
        !(box instanceof MTd) ) {
      // Non-text content put straight into an MTr is wrapped into a new MTd.
      MTd mtd_box = new MTd(parent);
      mtd_box.insertChildAt( box, 0 );
      box = mtd_box;
    }
		
    if( text_mode == INSERT_MODE ) {
      // Example: an MFrac already holding 2 children equals its maximum of 2, so the insertion
      // beeps, logs a message and leaves the tree unchanged.
      if( parent.getNumChildren() == EEquation.getMaxNumChildren( parent ) ) {
        Toolkit.getDefaultToolkit().beep();
        System.out.println( Messages.getString("This is not a valid insertion point.") );

        return;	// parent already holds its maximum number of children
      }

      if( box instanceof TextNode ) {
        ((TextNode)box).setPosInChildren( insertPosition );
        parent.addTextNode( (TextNode)box );
        cursor.setBox(box); 
      } else {
        parent.insertChildAt( box, insertPosition, childOffset);
        cursor.setBox(box);
      }
    } else if( text_mode == OVERWRITE_MODE ) {
      // In overwrite mode a TextNode is still added, not swapped; only box children are replaced.
      if( box instanceof TextNode ) {
        ((TextNode)box).setPosInChildren(insertPosition);
        parent.addTextNode( (TextNode)box );
        cursor.setBox(box);
      } else {
        // The child at the position is removed first so the new box takes its slot.
        Box removed = parent.removeChildAt(insertPosition);
        parent.insertChildAt( box, insertPosition, childOffset );
        cursor.setBox(box);

        if( cursor.isAtBegin() ) {
          cursor.setAtBegin(false);
        }
        // A replaced Template leaves the template list; when it sat at or before the current
        // index, the index drops by one so it still names the same following template.
        if( removed != null && removed instanceof Template ) {
          if( templates.indexOf(removed) <= currentTemplateIndex ) {
            --currentTemplateIndex;
          }					
          templates.removeElement(removed);
        }
      }
    }

    // Inserting a text node alone keeps the equation in top-level mode.
    if( atTop && !(box instanceof TextNode) ) {
      atTop = false;
    }

    setTainted(true);
  }

  //  Split Boxes: Split current box @ cursor position into two boxes
  //
  public boolean splitBox() {
    // The box is split only when its kind is 1, 2 or 7 and the cursor position allows a
    // non-trivial split; the result is two copies that share out the data and text nodes. Returns
    // false without changing anything otherwise.
    Box box = cursor.getBox();
    int pos = cursor.getPositionInBox();
    int childOffset = cursor.getChildOffset();

    boolean canSplit = false;

    // Cases: an empty box splits between display text nodes; a position strictly inside the data
    // always splits; at position 0 there must be display text nodes before the child offset; at
    // the end the last display text node must sit at the data's end with nodes still after the
    // offset.
    if( (box.kind == 1) ||
        (box.kind == 2) ||
        (box.kind == 7) ) {
      if( box.getDataLength() == 0 ) {
        // empty boxes don't have to be at 
        // beginning or end to be split
        if( box.getNumDisplayTextNodes() > 1 ) {
          if( childOffset < box.getNumDisplayTextNodes() ) {
            canSplit = true;
          }
        }
      } else if( (box.getDataLength() > pos) &&
                 (pos > 0) ) {
        canSplit = true;
      } else if( pos == 0 ) {
        // at beginning, can only split if there are textnodes
        // to move into the new box
        if( box.getNumDisplayTextNodes() > 0 ) {
          if( childOffset > 0 ) {
            canSplit = true;
          }
        }
      } else if( pos == box.getDataLength() ) {
        // at the end
        if( box.getNumDisplayTextNodes() > 0 ) {
          if( box.getLastDisplayTextNode().getPosInUData() == box.getDataLength() ) {
            if( childOffset < box.getNumDisplayTextNodes() ) {
              canSplit = true;
            }
          }
        }
      }
    }

    // Copies keep the box's class and attributes; their text nodes are removed and redistributed
    // below.
    if( canSplit ) {
      // create two new boxes
      Box left = box.getCopy();
      Box right = box.getCopy();

      // remove all textnodes from these boxes, they'll be 
      // replaced
      left.removeAllTextNodes();
      right.removeAllTextNodes();

      //  note a separate k is used instead of pos for advancing thru adata
      //  because pos is position in UData
      // 
      int k=0;
      String adata = box.getAData();
      String udata = box.getUData();

      // pos counts characters of UData, while AData may spell one character as an entity from '&'
      // to ';', so k walks AData separately. Example: AData "a&alpha;b", pos 2: after 'a' k=1,
      // then the entity moves k to the ';' at 7 and on to 8, giving "a&alpha;" and "b".
      for ( int i = 0; i < pos; i++ ) {
        char c = adata.charAt(k);
        if ( c == '&' ) k = adata.indexOf(';', k);
        k++;
      }

      left.setAData( adata.substring(0,k) );
      right.setAData( adata.substring(k) );

      left.setUData( udata.substring(0,pos) );
      right.setUData( udata.substring(pos) );

      left.setData();
      right.setData();

      // finally, add re-adjusted textnodes
      for( int i = 0; i < box.getNumTextNodes(); i++ ) {
        TextNode temp = box.getTextNode(i);

        // With a child offset, the first childOffset text nodes stay left and the rest move right;
        // without one, nodes are split by their UData position.
        if( childOffset > 0 ) {
          // if there's a childOffset, children underneath 
          // this MI node need to be moved too.
          if( i < childOffset ) {
            left.addTextNode( temp );
          } else {	// i >= childOffset
            right.addTextNode( temp );
            // Nodes moved to the right box are rebased by the characters cut off: k in AData, pos
            // in UData.
            temp.setPosInAData( temp.getPosInAData() - k );
            temp.setPosInUData( temp.getPosInUData() - pos );
          }
        } else {	// no children under this MI node
          if( temp.getPosInUData() < pos )
            left.addTextNode(temp);
          else {
            right.addTextNode(temp);
            temp.setPosInAData( temp.getPosInAData() - k );
            temp.setPosInUData( temp.getPosInUData() - pos );
          }
        }
      }

      left.checkTextNodes();
      right.checkTextNodes();

      // get parent of the current box
      Box parent = box.getParent();

      // The original is replaced in place by left then right at the same ID.
      int id = box.getBoxID();
      parent.removeChildAt(id);

      // Now my new boxes.
      parent.insertChildAt( left, id );
      parent.insertChildAt( right, id+1 );

      // The cursor ends on the left half.
      cursor.setBox( left );
      return true;

    } else {
      return false;
    }
  }
	
  //************************************************************************
  //  Collapse Boxes: Attempt to collapse current box into previous & next box,
  //  if any.
  //
  public boolean mergeBoxes()
  {
    // Merges the cursor's box with the next sibling and then with the previous one when their
    // kinds match; the replacement box is laid out and true is returned if any merge happened.
    Box current = cursor.getBox();
    Box parent = current.getParent();
    // A cursor on the last text node of a type-2 parent, positioned at the parent's data end,
    // merges the parent itself.
    if (current instanceof TextNode && parent.type == 2 && 
         ((TextNode)current).getPosInUData()== parent.getDataLength()) {
      current = parent;
      parent = current.getParent();
    }
    int boxid = current.getBoxID();
    Box nextbox = parent.getChild(boxid + 1);
    Box prevbox = parent.getChild(boxid - 1);
    Box newbox = null;
    // With automatic functions on, kind-1 boxes are never merged here.
    if (autoFunctions && current.kind == 1)
      return false;
    // Merging with the next box needs equal kinds and kind 1 or 2, or two MText boxes whose data
    // are non-empty and do not start with a newline.
    if( nextbox != null && current.kind == nextbox.kind &&
        ( current.kind == 1 || current.kind == 2 ||
          ( current instanceof MText && 
            current.getUData().length() > 0 && current.getUData().charAt(0) != '\n' && 
            nextbox.getUData().length() > 0 && nextbox.getUData().charAt(0) != '\n' ) ) ) 
    {
      // start from a copy of the current box
      newbox = current.getCopy();
      // The merged box takes the next box's attribute list in place of the current box's own.
      newbox.setAttributeList(nextbox.getAttributeList());

      // concatenate the data
      newbox.addData(nextbox.getAData());

      // setData() will make newdata             
      newbox.setData();

      // copy all the textnodes from the nextbox into the newbox,
      // shifting their positions past the current box's data
      for(int i=0; i < nextbox.getNumTextNodes(); i++)	{
        TextNode temp = nextbox.getTextNode(i);
        newbox.addTextNode( temp );
        // Text nodes from the next box are shifted past the current box's data. Example: current
        // UData "ab", a node at position 1 in next box "cd" moves to position 3.
        temp.setPosInAData(temp.getPosInAData() + current.getAData().length() );
        temp.setPosInUData( temp.getPosInUData() + current.getUData().length() );
      }

      newbox.checkTextNodes();

      // remove the current and next boxes from the tree
      parent.removeChildAt(boxid);
      // Removing at boxid twice drops the current and then the next box, since the next one shifts
      // down into boxid.
      parent.removeChildAt(boxid);
      parent.insertChildAt( newbox, boxid );

      // put the cursor back where it was
      int inbox = cursor.getPositionInBox();
      int childOffset = cursor.getChildOffset();

      // The current box's data comes first in the merged box, so a plain position is unchanged; a
      // child offset selects the matching text node.
      if (childOffset > 0)
        cursor.setBox(newbox.getTextNode(childOffset-1));
      else
        cursor.setBox( newbox, inbox );

      // we'll do the next merge on the new box
      current = newbox;
    }

    // The merge with the previous box runs on the result of the first merge, and only for kind 1
    // or 2.
    if( prevbox != null && current.kind == prevbox.kind &&
        ( current.kind == 1 || current.kind == 2 )) 
    {
      // start from a copy of the previous box
      newbox = prevbox.getCopy();

      // concatenate the data
      newbox.addData(current.getAData());

      // setData() will make newdata             
      newbox.setData();

      // copy all the textnodes from the current box into the newbox,
      // shifting their positions past the previous box's data
      for(int i = 0; i < current.getNumTextNodes(); i++)	{
        TextNode temp = current.getTextNode(i);
        newbox.addTextNode( temp );
        temp.setPosInAData( temp.getPosInAData() + prevbox.getAData().length() );
        temp.setPosInUData( temp.getPosInUData() + prevbox.getUData().length() );
      }

      newbox.checkTextNodes();

      // remove the current and prev boxes from the tree
      parent.removeChildAt( boxid - 1 );
      parent.removeChildAt( boxid - 1 );
      parent.insertChildAt( newbox, boxid - 1 );

      // put the cursor back where it was
      int inbox = cursor.getPositionInBox();
      int childOffset = cursor.getChildOffset();

      // Positions are shifted by the previous box's content. Example: previous UData "ab", cursor
      // at position 1 of "cd" lands at position 3 of "abcd".
      if (childOffset > 0)
        cursor.setBox( newbox.getTextNode( prevbox.getNumTextNodes() + childOffset - 1 ) );
      else
        cursor.setBox( newbox, prevbox.getDataLength() + inbox );
    }

    if( newbox != null ) {
      newbox.layout();
      return true;
    } else
      return false;
  }

  //************************************************************************
  //  Merge MI boxes: Attempt to merge current box & all contiguous boxes into a known autofunction.
  
  public boolean mergeFunctions() {
    // Uses the box under the cursor as the end of the function name.
    return mergeFunctions( cursor.getBox() );
  }

  //  Merges the MI box and the MI boxes before it into a known
  //  function name, if they spell one.
  //
  private boolean mergeFunctions( Box current ) {

    // Tries to turn the kind-1 box plus the kind-1 boxes before it, or the one before a U+2061 MO,
    // into a function name accepted by BoxUtilities.isAutoFunctionName. On success it rewrites
    // those siblings and makes sure an "&ApplyFunction;" MO follows; it returns false when nothing
    // matched.
    Box parent = current.getParent();

    int boxid = current.getBoxID();
  
    int matchStart = boxid;
    int matchEnd = boxid;
  
    // name grows leftwards as earlier box data are prepended; matchStart..matchEnd marks the
    // sibling range consumed.
    String name = current.getUData();
    boolean hasApplyFunc = false;
    boolean matchesPrefix = false;
    String funcName = "";

    if( current.kind != 1 ) return false;

    // When the box two places back is followed by an MO holding U+2061, only that box is joined
    // with the current one; a non-kind-1 box there ends the attempt.
    if( boxid > 1 ) {
      Box tmp = parent.getChild( boxid-1 );
      if( tmp instanceof MO && EquationUtilities.stringEqualsChar( tmp.getUData(), '\u2061' )) {
        Box beforeAF = parent.getChild( boxid-2 );
        if( beforeAF.kind != 1 )
          return false;
      
        hasApplyFunc = true;
        name = beforeAF.getUData() + name;
        if( BoxUtilities.isAutoFunctionName( name ) ) {
          funcName = name;
          matchStart = boxid-2;
        }
      }
    }

    // Example: boxes s, i, n with the cursor on n build "in" then "sin"; if "sin" is accepted,
    // matchStart becomes s's ID. The scan stops at the first non-kind-1 box or at ID 0.
    if( !hasApplyFunc ) {
      // Start scanning back thru MI's to find a match.
      for( Box prev = scanBackForMI( parent, boxid ); prev != null; prev = scanBackForMI( parent, boxid )) {
        name = prev.getUData() + name;
        if( BoxUtilities.isAutoFunctionName( name )) {
          // if MI boxes combined so far are in our list then we have a node.
          matchStart = prev.getBoxID();
          funcName = name;
        } else if( BoxUtilities.isAutoFunctionName( name.substring(0,name.length()-1) )) {	// -1 to chew off the current name one
          // this is a large enough matching set, remember where this MI is
          matchStart = prev.getBoxID();
          matchesPrefix = true;
          funcName = name.substring(0,name.length()-1);
        }
      
        // Yes, keep scanning!
        boxid--;
      } 
    } 
		
    // Did we find anything
    if( matchStart < matchEnd ) {
      // remove the boxes before the current one that belong to the match
      for( int j = matchStart; j < matchEnd; j++ ) {
        // Removing at matchStart repeatedly deletes every sibling before the current box that took
        // part in the match.
        parent.removeChildAt( matchStart );
      }

      // A prefix match, where the name minus its last character is accepted, gets a separate new
      // MI for the function name placed before the current box, plus an apply-function MO unless
      // the box after the current one already holds U+2061.
      if( matchesPrefix ) {
        MI func = new MI( parent );
        func.addData( funcName );
        parent.insertChildAt( func, current.getBoxID() );

        Box following = parent.getChild( current.getBoxID()+1 );

        if( following == null
            || !(following instanceof MO)
            || !EquationUtilities.stringEqualsChar(following.getUData(), '\u2061') ) {
          MO af = new MO( parent );
          af.addData("&ApplyFunction;");
          parent.insertChildAt( af, current.getBoxID() );
        }
      } else {
        // A full match prefixes the current box with the consumed characters. Continuing the
        // example, n becomes "sin" after s and i are removed.
        current.insertData( funcName.substring(0, funcName.length()-1), 0 );

        // OK, does the next box already have an applyfunction?
        Box following = parent.getChild( current.getBoxID()+1 );
        if( following != null &&
            following instanceof MO &&
            EquationUtilities.stringEqualsChar( following.getUData(), '\u2061' ) ) {
          // next box already has an applyfunction, just hook there
          cursor.setBox(following);
        } else {
          // add an applyfunction here
          MO af = new MO( parent );
          af.addData("&ApplyFunction;");
          parent.insertChildAt( af, current.getBoxID()+1 );
          cursor.setBox( af );
        }
      
        // automatically add an invisibletimes
        if( funcName.length() < name.length() ) {
          // When the scan went further back than the matched name and an MI precedes, an
          // "&InvisibleTimes;" MO is placed in front of the current box.
          Box preceding = parent.getChild( current.getBoxID()-1 );
          if( preceding != null && preceding instanceof MI ) {
            MO it = new MO( parent );
            it.addData("&InvisibleTimes;");
            parent.insertChildAt( it, current.getBoxID() );
          }
        }
      }

      return true;
    } else
      return false;
  }
	
  /**
   * Returns the sibling just before boxid when its kind is 1, else null; a boxid below 1 has no
   * predecessor.
   */
  private MI scanBackForMI(Box parent, int boxid)
  {
    if( boxid < 1 ) return null;
    Box prev = parent.getChild(boxid-1);
		
    if( prev.kind == 1 ) {
      return (MI)prev;
    } else {
      return null;
    }		
  }

  public boolean canGroup()
  {
    // Runs the same checks as group without changing the tree.
    return group( true );
  }

  public boolean group()
  {
    return group( false );
  }

  //  Groups the selected run of MI boxes into one MI (or an auto function).
  //
  private boolean group( boolean justTest ) {

    // Groups a selected run of kind-1 boxes into one MI, or hands it to mergeFunctions when
    // automatic functions are on. One selected box is first searched for a run of kind-1 children;
    // with justTest set, only the checks run.
    if ( !haveSelection ) return false;		// kinda obvious

    Box firstBox;
    Box lastBox;

    // a single selected box: group the MI children inside it
    if ( leftmostSelection.equals( rightmostSelection )) {
      // Descends through the root and boxes of kind 3 or 6 to reach the boxes to group.
      firstBox = leftmostSelection;
      // descend through the root and wrapper boxes
      while( firstBox.hasChildNodes() && 
             ( firstBox.equals(root) ||
               firstBox.getKind() == 3 ||
               firstBox.getKind() == 6 )) {
        firstBox = firstBox.getChild( 0);
      }

      // A single selection groups from the first box to its last sibling; if they are the same box
      // there is nothing to group.
      if( firstBox.getKind() == 1 ) {
        // need to remember this one to match it with the right most
        lastBox = (Box)firstBox.getParent().getChild( firstBox.getParent().getNumChildren()-1 );

        // if this one is already the last one, then already grouped
        if ( lastBox.equals( firstBox ) )
          return false;
      } else {
        // this one node is not an MI node, so not group
        return false;
      }
    } else {
      // get the leftmost and rightmost from our internal vars
      firstBox = leftmostSelection;
      lastBox = rightmostSelection;
    }

    // OK, now we have a range of Boxes, check to see if they're all MI's
    for( int i = firstBox.getBoxID(); i <= lastBox.getBoxID(); i++ ) {
      // Every sibling between the two ends must be of kind 1.
      if( firstBox.getParent().getChild( i ).getKind() != 1 ) {
        // return because we cannot do this group
        return false; 
      }
    }  

    if ( !justTest ) {

      // Check for autofunctions first
      Box parent = firstBox.getParent();
      boolean haveAutoFunction = false;
      if( autoFunctions ) {
        // mergeFunctions starts from the last box and scans back, so the function name must end at
        // the run's right end.
        haveAutoFunction = mergeFunctions( lastBox );
      }

      // If no functions were merged then try to merge this substring into one MI
  	if( !haveAutoFunction ) {
        // Removing at firstid repeatedly takes each box in turn, joining their AData so entities
        // stay intact.
        int firstid = firstBox.getBoxID();;
        int lastid = lastBox.getBoxID();
        String adata = "";
        for( int pos = firstid; pos <= lastid; pos++ ) {
          adata += (parent.removeChildAt( firstid )).getAData();
        }
        MI newMI = new MI( parent );
        newMI.addData(adata);
        parent.insertChildAt( newMI, firstid );
        cursor.setBox(newMI);
      }

      setTainted( true );	// equation has changed
      parent.clearSelection();
    }

    return true;
  }

  /**
   * Returns the joined AData of toGroup's children when all of them are kind 1, the box's own
   * AData when it is a childless kind-1 box, and null otherwise.
   */
  public String concatMIData(Box toGroup)
  {
    Box firstBox;
    Box lastBox;

    // The range runs from the first child to its parent's last child.
    if( toGroup.hasChildNodes() ) {
      firstBox = (Box)toGroup.getChild(0);
      if( firstBox.getKind() != 1 ) {
        return null;
      }

      lastBox = (Box)firstBox.getParent().getChild( firstBox.getParent().getNumChildren()-1 );
      if ( lastBox.equals( firstBox ) ) {
        return firstBox.getAData();
      }

      for( int i = firstBox.getBoxID(); i <= lastBox.getBoxID(); i++ ) {
        if( firstBox.getParent().getChild( i ).getKind() != 1 ) {
          // return because we cannot do this group
          return null; 
        }
      }
    } else {
      if( toGroup.getKind() != 1 ) {
        return null;
      } else {
        return toGroup.getAData();
      }
    }

    // Reads the children without removing them, unlike group.
    int firstid = firstBox.getBoxID();;
    int lastid = lastBox.getBoxID();
    String adata = "";
    for( int pos = firstid; pos <= lastid; pos++ ) {
      adata += (toGroup.getChild(pos)).getAData();
    }
	
    return adata;
  }
	 
  public boolean canUngroup()
  {
    // Runs the same checks as ungroup without changing the tree.
    return ungroup( true );
  }

  public boolean ungroup()
  {
    return ungroup( false );
  }
  
  //  Splits the selected MI into one MI per character.
  //  
  private boolean ungroup( boolean justTest ) {

    // Splits a single selected kind-1 box with more than one character into one MI per character;
    // with justTest set, only the checks run.
    if ( !haveSelection || !leftmostSelection.equals( rightmostSelection )) {
      return false;
    }

    // Descends through boxes that have exactly one child.
    Box onlybox = leftmostSelection;

    // descend through single-child boxes
    while ( onlybox.getNumChildren() == 1  ) {
      onlybox = onlybox.getChild( 0 );
    }

    if( onlybox.getKind() != 1 || onlybox.getDataLength() <= 1 ) {
      return false;
    }

    if ( !justTest ) {

      Box parent = onlybox.getParent();
      int onlyboxpos = onlybox.getBoxID();
      String udata = onlybox.getUData();
      String adata = onlybox.getAData();

      // A following MO holding U+2061 is removed first, since the name it belonged to is split up.
      Box tmp = parent.getChild(onlyboxpos+1);
      // Check for following ApplyFunction
      if( tmp != null && tmp instanceof MO && EquationUtilities.stringEqualsChar( tmp.getUData(), '\u2061' )) {
        parent.removeChildAt( tmp.getBoxID());
      }

      parent.removeChildAt( onlyboxpos );

      MI newMI = null;
      for( int pos = 0; pos < udata.length(); pos++ ) {
        newMI = new MI( parent );
        // getAdataIdx gives the AData start and end for one UData character, so a character
        // written as an entity keeps its whole entity text.
        int k[] = onlybox.getAdataIdx( pos );
        newMI.addData( adata.substring( k[0], k[1] ) );
        parent.insertChildAt( newMI, pos+onlyboxpos );
      }

      // The cursor ends on the last new MI.
      cursor.setBox(newMI);
      setTainted( true );	// equation has changed
      parent.clearSelection();
    }

    return true;	// caller should repaint
  }
	
  //************************************************************************
  //  Tab Template Boxes: Select each of the empty boxes in the expression
  //  in turn.
  //

  public void gotoCurrentTemplate()
  {
    // Moves the cursor to the current template, clamping the index; an index past the end is
    // clamped to the last template without moving the cursor.
    if( templates.size() == 0 ) 
      return;
  	
    if( currentTemplateIndex < 0 ) 
      currentTemplateIndex = 0;
    else if( currentTemplateIndex >= templates.size() ) {
      currentTemplateIndex = templates.size() - 1;
      return;
    }
	  
    cursor.setBox( templates.elementAt(currentTemplateIndex) );
    cursor.tunnel();

    // show that it is selected
    if( cursor.getBox() instanceof Template ) {
      // Landing on a template places the cursor at its beginning and leaves top-level mode.
      cursor.setAtBegin( true );
      setAtTop( false );
    }
  }

  /**
   * Replaces the current template in the tree with the given box; nothing happens without
   * templates or when the template has no parent.
   */
  public void replaceCurrentTemplate( Box replacement )
  {
    if( templates.size() == 0 ) 
      return;

    // normalize
    if( currentTemplateIndex < 0 ) 
      currentTemplateIndex = 0;
    if( currentTemplateIndex >= templates.size() ) 
      currentTemplateIndex = templates.size() - 1;
	
    Box ct = templates.elementAt( currentTemplateIndex );
    Box ctp = ct.getParent();
    int id = ct.getBoxID();

    if( ctp != null ) {
      ctp.removeChildAt( id );
      // Single-child plain MRows are unwrapped, so a lone child replaces the template directly.
      while( replacement.getClass().getName().equals("welmefen.schema.MRow") && 
             replacement.getNumChildren() == 1 ) {
        replacement = replacement.getChild( 0 );
      }

      // A plain MRow with several children is spliced in child by child at the template's ID,
      // keeping their order.
      if( replacement.getClass().getName().equals("welmefen.schema.MRow")) {
        for( int i = 0; i < replacement.getNumChildren(); i++ ) {
          ctp.insertChildAt( replacement.getChild( i ), id+i );
        }
      } else {
        ctp.insertChildAt( replacement, id );
      }
      // removeTemplate first makes the template current and then removes it, so the index ends up
      // on the template that followed it.
      removeTemplate( (Template)ct );
    }
  }

  public void tabTemplateBoxes()
  {
    tabTemplateBoxes( false );
  }

  /**
   * Moves the cursor to the next template, or the previous one when backward is set. Past the last
   * template the cursor goes to the equation end (home when backward) and the index wraps.
   */
  public void tabTemplateBoxes( boolean backward )
  {
    // When templates were added since the last rebuild, the list is rebuilt from root in tree
    // order, keeping the current template when there was a valid one.
    if(!templateReordered) {
      Template current = null;
      if(currentTemplateIndex > -1 && 
         currentTemplateIndex < templates.size()) {
        current = getCurrentTemplate();
      }
      templates.removeAllElements();
      findAllTemplates( root );
      if(current != null) {
        setCurrentTemplate(current);
      } else {
        if(backward) {
          setCurrentTemplateIndex(templates.size());
        } else {
          setCurrentTemplateIndex(-1);
        }
      }
      // Set after findAllTemplates because each addTemplate call inside it clears the flag again.
      templateReordered = true;
    }
    // Without templates, Tab just moves to the equation end, or home when going backward.
    if( templates.size() == 0 ) {
      if( backward )
        cursor.moveEquationHome();
      else
        cursor.moveEquationEnd();

      return;
    }

    // When the cursor is not on a template, the index is recomputed from the cursor position;
    // otherwise the stored index is stepped.
    Box currentBox = cursor.getBox();
    Box gp = currentBox.getParent().getParent();
    int index = -1;
    if( !backward ) {
      if( !(currentBox instanceof Template) ) {
        // inside a fraction, root or script, start from the
        // templates of the enclosing container
        if( (gp instanceof MFrac) || 
    	    (gp instanceof MRoot) || 
            (gp instanceof MSubsup) ||
            (gp instanceof MUnderover) ) {
  	  // Inside a fraction, root or script container, stepping starts from the container's leftmost
  	  // template, so the index is set one before it.
  	  index = findLeftmostTemplate( currentBox.getParent().getParent() );
	}
	// At the equation end or home, forward stepping restarts from -1, so the next step goes to
	// template 0.
	if( cursor.isAtEquationEnd() || cursor.isAtEquationHome() ) {
    	  currentTemplateIndex = -1;
        } else if( index > -1 ) {
	  currentTemplateIndex = index-1;
        } else {
          currentTemplateIndex = findNextTemplate( currentBox );
        }
      }
      // Example: with 3 templates and index 2, the next Tab goes to the equation end and resets
      // the index to -1; the Tab after that selects template 0.
      if( currentTemplateIndex >= templates.size()-1 ) {
        cursor.moveEquationEnd();
        currentTemplateIndex = -1;	// recycle
        return;
      }
      currentTemplateIndex++;
    } else {
      if(!(currentBox instanceof Template)) {
        if( (gp instanceof MFrac) || 
            (gp instanceof MRoot) || 
            (gp instanceof MSubsup) ||
            (gp instanceof MUnderover) ) {
          // Going backward inside such a container starts from its rightmost template, so the
          // index is set one after it.
          index = findRightmostTemplate(currentBox.getParent().getParent());
        }
        // At the equation end or home, backward stepping restarts from size, so the next step goes
        // to the last template.
        if( cursor.isAtEquationEnd() || cursor.isAtEquationHome() ) {
          currentTemplateIndex = templates.size();
        } else if(index > -1) {
          currentTemplateIndex = index+1;
        } else {
          currentTemplateIndex = findNextTemplate( currentBox )+1;
        }
      }
      // At index 0 or below, backward Tab moves home and sets the index to size, so the following
      // step selects the last template.
      if(currentTemplateIndex <= 0) {
        cursor.moveEquationHome();
        currentTemplateIndex = templates.size();  // recycle
        return;
      }
      currentTemplateIndex--;
    }
    // tunnel is called after placing the cursor on the template, and the check below only marks
    // the cursor when it still sits on a Template.
    cursor.setBox( templates.elementAt( currentTemplateIndex ) );
    cursor.tunnel();

    // show that it is selected
    if( cursor.getBox() instanceof Template ) {
      cursor.setAtBegin( true );
    }
  }

  /**
   * Returns null for the -1 and past-the-end states.
   */
  public Template getCurrentTemplate()
  {
    if( currentTemplateIndex < 0 ) 
      return null;
    if( currentTemplateIndex >= templates.size() ) 
      return null;	
	  
    return (Template)templates.elementAt(currentTemplateIndex);
  }

  /**
   * indexOf gives -1 for a template not in the list, which means no current template.
   */
  public void setCurrentTemplate( Template template )
  {
    currentTemplateIndex = templates.indexOf( template ); 
  }

  public int getCurrentTemplateIndex()
  {
    return currentTemplateIndex;
  }

  public void setCurrentTemplateIndex( int idx )
  {
    currentTemplateIndex = idx; 
  }

  public void removeTemplate( Template template )
  {
    setCurrentTemplate( template );
    templates.removeElement( template );
  }

  /**
   * After a child of some parent is removed, fills the parent back up to its minimum child count
   * with templates placed at the removed box's ID, and returns the last template added, or null
   * when none is needed.
   */
  public Template insertNecessaryTemplates( Box lameduck )
  {
    Template inserted = null;

    Box tpar = lameduck.getParent();

    String ptmp = tpar.getClass().getName();
    int min_child_num = EEquation.getMinNumChildren(ptmp);
    // An MAction whose attribute 46 is "toggle", or any parent whose attribute 46 is "statusline"
    // with no attribute 70, needs at least 2 children.
    if( ("welmefen.schema.MAction".equals( ptmp )) &&
        "toggle".equals(tpar.getExplicitAttribute((short)46)) ) {
      min_child_num = 2;
    } else if(("statusline".equals(tpar.getExplicitAttribute((short)46))) &&
              (tpar.getExplicitAttribute((short)70)==null) ) {
      min_child_num = 2;
    }

    // Example: an MFrac has a minimum of 2; with 1 child left, num_to_add is 1.
    int num_to_add = min_child_num - tpar.getNumChildren();

    // An MMultiscripts parent always gets one template, whatever its child count.
    if( "welmefen.schema.MMultiscripts".equals(ptmp) ) {
      // special logic to add a row for the prescripts also
      num_to_add = 1;
    }

    if ( num_to_add > 0 )
    {
      // For these container classes each template is wrapped in its own new MRow; other parents
      // receive the template directly.
      if( "welmefen.schema.Box".equals(ptmp) || 
	  "welmefen.schema.MStyle".equals(ptmp) || 
	  "welmefen.schema.MError".equals(ptmp) || 
	  "welmefen.schema.MPadded".equals(ptmp) || 
	  "welmefen.schema.MPhantom".equals(ptmp) || 
	  "welmefen.schema.MEnclose".equals(ptmp) || 
	  "welmefen.schema.MFrac".equals(ptmp) || 
	  "welmefen.schema.MSqrt".equals(ptmp) || 
	  "welmefen.schema.MRoot".equals(ptmp) || 
	  "welmefen.schema.MSub".equals(ptmp) || 
	  "welmefen.schema.MSup".equals(ptmp) || 
	  "welmefen.schema.MSubsup".equals(ptmp) || 
	  "welmefen.schema.MMultiscripts".equals(ptmp) || 
	  "welmefen.schema.MUnder".equals(ptmp) || 
	  "welmefen.schema.MOver".equals(ptmp) || 
	  "welmefen.schema.MUnderover".equals(ptmp) || 
	  "welmefen.schema.MAction".equals(ptmp) ) {

        for( int j = 0; j < num_to_add; j++ )
        {
          Box tmp_mrow = new MRow( tpar );
          tpar.insertChildAt( tmp_mrow, lameduck.getBoxID()+j );
          inserted = new Template( tmp_mrow );
          tmp_mrow.addChild( inserted );
          addTemplate( inserted );
        }
      } else {
        inserted = new Template( tpar );
        tpar.insertChildAt( inserted, lameduck.getBoxID() );
        addTemplate(inserted);
      }
    }
    return inserted;
  }

  public int getNumTemplates()
  {
    return templates.size();
  }
	
  /**
   * Each added template becomes current and forces the next Tab to rebuild the list in tree order.
   */
  public void addTemplate( Template template )
  {
    templates.addElement( template );
    setCurrentTemplate( template );   
    templateReordered = false;
  }
	
  public void removeAllTemplates()
  {
    templates.removeAllElements();
  }

  /**
   * Removes from the list every template inside box; for the root the whole list is cleared at
   * once.
   */
  public void removeAllTemplates( Box box )
  {	
    if( box == root ) {
      templates.removeAllElements();
      return;
    }

    if( box instanceof Template ) {
      templates.removeElement(box);
      return;
    }
		
    for(int i=0; i<box.getNumChildren(); i++) {
      Box child = box.getChild(i);
      if(child instanceof Template) {
             templates.removeElement(child);
      }
      removeAllTemplates( child );
    }
  }

  /**
   * Collects templates under box and moves the cursor to the first one found.
   */
  public synchronized void addAllTemplates( Box box )
  {	
    leftmostTemplate = null;
    findAllTemplates( box );
    if(leftmostTemplate != null) {
      setCurrentTemplate(leftmostTemplate);
      gotoCurrentTemplate();
    }
  }

  /**
   * Post-order walk, so each template follows every template nested inside it in the list;
   * MMultiscripts children from numPostscripts on are visited before the first numPostscripts.
   */
  private void findAllTemplates(Box box)
  {	
    if( box instanceof MMultiscripts ) {
      int numPost = ((MMultiscripts)box).getNumPostscripts();
      for(int i=numPost; i<box.getNumChildren(); i++) {
        findAllTemplates(box.getChild(i));
      }
      for(int i=0; i<numPost; i++) {
        findAllTemplates(box.getChild(i));
      }
    } else {
      for(int i=0; i<box.getNumChildren(); i++) {
        findAllTemplates(box.getChild(i));
      }
    }
    // The first template found becomes leftmostTemplate, which addAllTemplates resets to null
    // before the walk.
    if( box instanceof Template ) {
      addTemplate( (Template)box );
      if(leftmostTemplate == null)
         leftmostTemplate = (Template)box;
    }
  }

  /**
   * Depth-first, left to right, returning the list index of the first template found under box
   * (box included), or -1.
   */
  public int findLeftmostTemplate( Box box )
  {
    int index = -1;
    for(int i=0; i<box.getNumChildren(); i++) {
      index = findLeftmostTemplate( box.getChild(i) );
      if( index > -1 ) {
        return index;
      }
    }
    if( box instanceof Template ) {
      index = templates.indexOf(box);
    }
    return index;
  }

  /**
   * Same search scanning children right to left, so the last template under box is found first.
   */
  public int findRightmostTemplate( Box box )
  {
    int index = -1;
    for(int i=box.getNumChildren()-1; i>=0; i--) {
      index = findRightmostTemplate( box.getChild(i) );
      if( index > -1 ) {
        return index;
      }
    }
    if( box instanceof Template ) {
      index = templates.indexOf(box);
    }
    return index;
  }

  /**
   * Finds the nearest template at or before box in tree order: first inside box, then in earlier
   * siblings of box and of each ancestor up to the root's first child; -1 when none. Tab steps one
   * forward or back from this index.
   */
  private int findNextTemplate( Box box )
  {
    // first check the current box
    int index = findRightmostTemplate( box );
    if( index > -1 ) {
      return index;
    }
    // then check backwards up the tree
    while( box != root.getChild(0) ) {
      for( int i = box.getBoxID()-1; i >= 0; i-- ) {
        index = findRightmostTemplate( box.getParent().getChild(i) );
	if( index > -1 ) {
	  return index;
	}
      }
      box = box.getParent();
    }
    return -1;
  }

  /**
   * Pushes a snapshot of the tree, cursor, selection, text mode and template state onto the
   * three-slot stacks, dropping the oldest.
   */
  public void storeUndoInfo() {
    // Copying from slot 1 before slot 0 moves each entry one slot back without overwriting
    // anything that still has to move.
    for ( int i=1; i>=0; i-- ) {
      lastRoot[i+1] = lastRoot[i];
      lastCursor[i+1] = lastCursor[i];
      lastTainted[i+1] = lastTainted[i];
      lastTextMode[i+1] = lastTextMode[i];
      lastAtTop[i+1] = lastAtTop[i];
      lastHaveSelection[i+1] = lastHaveSelection[i];
      lastCursorAtBegin[i+1] = lastCursorAtBegin[i];
      lastInBox[i+1] = lastInBox[i];
      lastLeftmostSelection[i+1] = lastLeftmostSelection[i];
      lastRightmostSelection[i+1] = lastRightmostSelection[i];
      lastTemplates[i+1] = lastTemplates[i];
      lastCurrentTemplateIndex[i+1] = lastCurrentTemplateIndex[i];
    }
    // The snapshot is a copy of the tree; findPeerInTree maps each live box to its counterpart in
    // the copy, so the snapshot never points into the live tree.
    lastRoot[0] = root.getCopy();
    lastCursor[0] = BoxUtilities.findPeerInTree( root, lastRoot[0], cursor.getBox() );
    lastTainted[0] = tainted;
    lastTextMode[0] = text_mode;
    lastAtTop[0] = atTop;
    lastHaveSelection[0] = haveSelection;
    lastCursorAtBegin[0] = cursor.isAtBegin();
    lastInBox[0] = cursor.getPositionInBox();
    // With no selection end, the slot keeps the value it got from the shift above.
    if ( leftmostSelection != null )
      lastLeftmostSelection[0] = BoxUtilities.findPeerInTree( root, lastRoot[0], leftmostSelection );
    if ( rightmostSelection != null )
      lastRightmostSelection[0] = BoxUtilities.findPeerInTree( root, lastRoot[0], rightmostSelection );
    // Templates whose peer is not found are left out of the snapshot.
    lastTemplates[0] = new Vector<Template>();
    for ( int i=0; i<templates.size(); i++ ) {
      Box tt = BoxUtilities.findPeerInTree( root, lastRoot[0], templates.elementAt(i) );
      if ( tt != null ) lastTemplates[0].addElement( (Template)tt );
    }
    lastCurrentTemplateIndex[0] = currentTemplateIndex;
    // Called only after the snapshot is complete, right before safeToRestore is set.
    ih.saveState();
    safeToRestore = true;
  }

  /**
   * Drops all snapshots by allocating fresh arrays, so undo does nothing until storeUndoInfo runs
   * again.
   */
  public void clearUndoInfo() {
    lastRoot = new Box[3];
    lastCursor = new Box[3];
    lastLeftmostSelection = new Box[3];
    lastRightmostSelection = new Box[3];
    lastTainted = new boolean[3];
    lastTextMode = new int[3];
    lastTemplates = new Vector[3];
    lastAtTop = new boolean[3];
    lastCurrentTemplateIndex = new int[3];
    lastCursorAtBegin = new boolean[3];
    lastInBox = new int[3];
    lastHaveSelection = new boolean[3];
    safeToRestore = false;
  }

  /**
   * Restores slot 0 as the live state, then moves the remaining slots forward.
   */
  public void undo() {
    if ( !safeToRestore ) return;
    // The snapshot tree itself becomes the root, so the cursor, selection and template boxes saved
    // with it point into the restored tree.
    root = lastRoot[0];
    cursor.destroy();
    // The old cursor is destroyed and a new one built on the restored box; setECursor points
    // post_paint_box at it as well.
    cursor = new Cursor( lastCursor[0] );
    haveSelection = lastHaveSelection[0];
    leftmostSelection = lastLeftmostSelection[0];
    rightmostSelection = lastRightmostSelection[0];
    cursor.setEEquation(this);
    setECursor(cursor);
    // Position and begin flag are restored only when the cursor box exists and is not a TextNode.
    if ( (!(cursor.getBox() instanceof TextNode)) && (cursor.getBox() != null) ) {
       cursor.setAtBegin(lastCursorAtBegin[0]); 
       cursor.setPositionInBox(lastInBox[0]);
    }
    text_mode = lastTextMode[0];
    templates = lastTemplates[0];
    currentTemplateIndex = lastCurrentTemplateIndex[0];
    tainted = lastTainted[0];
    atTop = lastAtTop[0];
    cursor.gotFocus();
    ih.stateChanged();
    // Slots 1 and 2 move up to 0 and 1; the object references in slot 2 are then cleared.
    for ( int i=0; i<2; i++ ) {
      lastRoot[i] = lastRoot[i+1];
      lastCursor[i] = lastCursor[i+1];
      lastTainted[i] = lastTainted[i+1];
      lastTextMode[i] = lastTextMode[i+1];
      lastAtTop[i] = lastAtTop[i+1];
      lastHaveSelection[i] = lastHaveSelection[i+1];
      lastCursorAtBegin[i] = lastCursorAtBegin[i+1];
      lastInBox[i] = lastInBox[i+1];
      lastLeftmostSelection[i] = lastLeftmostSelection[i+1];
      lastRightmostSelection[i] = lastRightmostSelection[i+1];
      lastTemplates[i] = lastTemplates[i+1];
      lastCurrentTemplateIndex[i] = lastCurrentTemplateIndex[i+1];
    }
    lastRoot[2] = null;
    lastCursor[2] = null;
    lastLeftmostSelection[2] = null;
    lastRightmostSelection[2] = null;
    lastTemplates[2] = null;
    // An empty slot 0 means no undo steps remain.
    if ( lastRoot[0] == null ) {	// no more undo
      safeToRestore = false;
      ih.restoreState();
    }
  }

  public boolean isAtTop()
  {
    return atTop;
  }

  public void setAtTop( boolean value )
  {
    atTop = value;
  }

  public Cursor getECursor()
  {
    return cursor;
  }

  /**
   * Also used as the object postPaint draws and focus changes notify.
   */
  public void setECursor( Cursor c )
  {
    cursor = c;
    post_paint_box = c;
  }

  /**
   * Owner box, position and begin flag are stored here for callers; clearCursorPIInfo resets all
   * three.
   */
  public Box getCursorOwner()
  {
    return cursorOwner;
  }

  public void setCursorOwner( Box owner )
  {
    cursorOwner = owner;
  }

  public int getCursorPosInOwner()
  {
    return cursorPos;
  }

  public void setCursorPosInOwner( int pos )
  {
    cursorPos = pos;
  }

  public boolean isCursorAtBegin()
  {
    return isCursorAtBegin;
  }

  public void setCursorAtBegin( boolean value )
  {
    isCursorAtBegin = value;
  }

  public int getTextMode()
  {
    return text_mode;
  }

  public void setTextMode( int mode )
  {
    text_mode = mode;
  }

  public boolean getAutoItalics()
  {
    return autoItalics;
  }

  public void setAutoItalics( boolean value )
  {
    autoItalics = value;	
  }

  public boolean getUpperGreekNormal()
  {
    return isUpperGreekNormal;
  }

  public void setUpperGreekNormal( boolean value )
  {
    isUpperGreekNormal = value;	
  }

  public boolean getAutoFunctions()
  {
    return autoFunctions;
  }

  public void setAutoFunctions( boolean value )
  {
    autoFunctions = value;	
  }

  /**
   * Minimum child count looked up by exact class name; classes without an entry get 0.
   */
  public static int getMinNumChildren( Box box ) 
  {
    return EEquation.getMinNumChildren(box.getClass().getName());
  }

  public static int getMinNumChildren( String class_name ) 
  {
    Object value = null;
    // Hashtable.get throws NullPointerException for a null key, so a null name also yields 0.
    try {
      value = minChildren.get(class_name);
    }
    catch(NullPointerException e) {
      /* ignore this */
    }
    if( value == null )
      return 0;
    else
      return ((Integer)value).intValue();
  }

  /**
   * Maximum child count by exact class name; classes without an entry get Integer.MAX_VALUE.
   */
  public static int getMaxNumChildren( Box box )
  {
    return EEquation.getMaxNumChildren( box.getClass().getName() );
  }

  public static int getMaxNumChildren( String class_name )
  {
    Object value = null;
    try {
      value = maxChildren.get(class_name);
    }
    catch(NullPointerException e) {
      /* ignore this */
    }

    if( value == null )
      return Integer.MAX_VALUE;	// otherwise 0 will always be bad
    else
      return ((Integer)value).intValue();
  }

  public void setInputHandler( InputHandler inputHandler )
  {
    ih = inputHandler;
  }

  public void setContextMenu( JPopupMenu menu ) {
    contextMenu = menu;
  }
  
  /**
   * Draws the cursor only when nothing is selected and the equation is editable.
   */
  public void postPaint(Graphics my_graphics)
  {
    if( !haveSelection ) {
      if( post_paint_box != null && !readOnlyMode ) {
        post_paint_box.paint(my_graphics);
      }
    }
  }

  protected void paintComponent( Graphics g )
  {
    super.paintComponent( g );
    // A copy of the Graphics is used and disposed, so the colour change does not reach the
    // caller's Graphics.
    Graphics2D g2 = (Graphics2D)g.create();
    if ( markerPos > 0 ) {
      g2.setColor ( Color.blue );
      g2.setFont( UIConstants.RULER_FONT );
      g2.drawLine( markerPos-2, 0, markerPos-2, getSize().height-1 );
    }
    g2.dispose();
  }

  /**
   * Repaints a 2-pixel strip starting 2 pixels left of x and shows the cursor as unfocused while
   * the marker is visible.
   */
  public synchronized void drawMarkerAt( int x )
  {
    markerPos = x;
    // The strip matches where paintComponent draws the line, so only that area is redrawn.
    repaint( x-2, 0, 2, getSize().height );
    cursor.lostFocus();
  }

  /**
   * Hides the marker and gives the cursor its focused look again; x should be the value passed to
   * drawMarkerAt so the same strip is repainted.
   */
  public synchronized void clearMarkerAt( int x )
  {
    markerPos = -1;
    repaint( x-2, 0, 2, getSize().height );
    cursor.gotFocus();
  }

  /**
   * Recounts characters after every redraw, so listeners hear of changes right after edits are
   * laid out.
   */
  public void redraw()
  {
    super.redraw();
    updateCharacterCount();
  }
	
  /**
   * Releases the cursor, the template list, the first two undo template lists and post_paint_box
   * before the superclass cleans up.
   */
  public void destroy()
  {
    if( cursor != null ) {
      cursor.destroy();
      cursor = null;
    }
    if( templates != null ) {
      if( !templates.isEmpty() ) {
        templates.removeAllElements();
      }
      templates = null;
    }
    for( int i = 0; i < 2; i++ ) {
      if( lastTemplates[i] != null ) {
        if( !lastTemplates[i].isEmpty() ) {
          lastTemplates[i].removeAllElements();
        }
        lastTemplates[i] = null;
      }
    }
    if( post_paint_box != null ) {
      post_paint_box.destroy();
      post_paint_box = null;
    }
    super.destroy();
  }
	
  /**
   * Resets the stored cursor owner state to no owner, position -1 and not at the beginning.
   */
  public void clearCursorPIInfo()
  {
    cursorOwner = null;
    cursorPos = -1; 
    isCursorAtBegin = false;
  }

  public void setOwnerApplet( Applet applet )
  {
    ownerApplet = applet;
  }

  /**
   * Asks the owner applet, when set, for focus first and then this component; the result is that
   * of requestFocusInWindow, where false means the request will not succeed.
   */
  private boolean renewEquationFocus() 
  {
    if( ownerApplet != null )
      ownerApplet.requestFocus();

    return requestFocusInWindow();
  }

  public String getSelection()
  {
    return EquationUtilities.getFormattedMathML( this, 0, 1, false,
                                                 "", 0, true );
  }

  public void setDefaultCursorColor( Color color )
  {
    this.defaultCursorColor = color;
  }
	
  public Color getDefaultCursorColor()
  {
    return this.defaultCursorColor;
  }

  /**
   * Without focus the cursor is dark gray; with focus BoxUtilities picks a colour from the
   * background, foreground and default cursor colour.
   */
  public Color pickGoodCursorColor( Color bg, Color fg, boolean focus )
  {
    if( !focus )
      return Color.darkGray;

    return BoxUtilities.pickGoodColor( bg, fg, this.defaultCursorColor );
  }

  /**
   * Only one listener is kept; adding another replaces the previous one.
   */
  public void addCharacterCountListener( EquationCharacterCountListener listener )
  {
    this.charCountListener = listener;
  }

  public EquationCharacterCountListener getCharacterCountListener()
  {
    return this.charCountListener;
  }

  public void setMaximumCharacterCount( int count )
  {
    this.maxCharCount = count;
  }

  public int getMaximumCharacterCount()
  {
    return this.maxCharCount;
  }

  public int getCharacterCount()
  {
    return this.charCount;
  }

  /**
   * Counts characters over the whole root and notifies the listener only when the count differs
   * from the last one.
   */
  private void updateCharacterCount() 
  {
    int newCharCount = BoxUtilities.getCharacterCount( root );
    if( charCount != newCharCount ) {
      charCount = newCharCount;
      if( this.charCountListener != null )
        this.charCountListener.characterCountChanged( new EquationCharacterCountEvent(this,charCount) );
    }
  }

  public void setDragAndDropEnabled( boolean enabled ) {
    dndEnabled = enabled;
  }

  public boolean isDragAndDropEnabled() {
    return dndEnabled;
  }

  /**
   * Read-only mode removes key, mouse and drag input and the transfer handler and makes the
   * component unfocusable; the focus listener stays registered in both modes.
   */
  public void setReadOnlyMode( boolean readOnly ) {
    readOnlyMode = readOnly;
    if( readOnly ) {
      removeKeyListener( keyListener );
      removeMouseListener( mouseListener );
      removeMouseMotionListener( mouseMotionListener );
      setTransferHandler( null );
      setFocusable( false );
    } else {
      // Removing before adding keeps each listener registered once, since AWT would otherwise
      // deliver events twice to a listener added twice.
      removeKeyListener( keyListener );
      removeMouseListener( mouseListener );
      removeMouseMotionListener( mouseMotionListener );
      addKeyListener( keyListener );
      addMouseListener( mouseListener );
      addMouseMotionListener( mouseMotionListener );
      setTransferHandler( new EquationTransferHandler() );
      setFocusable( true );
    }
  }
}
