package welmefen.app;

import com.telberen.koij.SystemInfo;
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import netscape.security.PrivilegeManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import welmefen.action.Message;
import welmefen.constants.AttributeConstants;
import welmefen.constants.ColorDictionary;
import welmefen.constants.CommandIDConstants;
import welmefen.constants.TNormalizationException;
import welmefen.constants.UIConstants;
import welmefen.editor.BlinkAdaptor;
import welmefen.editor.BrowserControl;
import welmefen.editor.ClipboardWindow;
import welmefen.editor.ConfigCallback;
import welmefen.editor.ConfigToolbarParser;
import welmefen.editor.Cursor;
import welmefen.editor.CursorLocationEvent;
import welmefen.editor.CursorLocationListener;
import welmefen.editor.EditController;
import welmefen.editor.PalettesToolbar;
import welmefen.editor.ProcessCommand;
import welmefen.editor.SelectionAttributes;
import welmefen.editor.SymbolPaletteDialog;
import welmefen.editor.TabbedToolbar;
import welmefen.editor.Template;
import welmefen.editor.WebEQInputHandler;
import welmefen.editor.WebEQScrollPane;
import welmefen.fonts.FontBroker;
import welmefen.parser.Parser;
import welmefen.parser.mathml.P2CConverter;
import welmefen.parser.mathml.P2CConverterException;
import welmefen.parser.mathml.ParseException;
import welmefen.parser.mathml.mathml;
import welmefen.resources.Messages;
import welmefen.schema.Box;
import welmefen.schema.ContentBox;
import welmefen.schema.MAction;
import welmefen.schema.MAlignGroup;
import welmefen.schema.MAlignMark;
import welmefen.schema.MO;
import welmefen.schema.MPhantom;
import welmefen.schema.MRow;
import welmefen.schema.MStyle;
import welmefen.schema.MTable;
import welmefen.schema.MTd;
import welmefen.schema.MText;
import welmefen.schema.Normalizer;
import welmefen.schema.TextNode;
import welmefen.util.AttributeLinkList;
import welmefen.util.BoxUtilities;
import welmefen.util.CharFilter;
import welmefen.util.EquationUtilities;
import welmefen.util.ErrorHandler;
import welmefen.util.ErrorHandlerInterface;
import welmefen.util.ForeignAttributes;
import welmefen.util.HelpInfo;
import welmefen.util.OutputHandler;
import welmefen.util.VersionInfo;

/**
 * <code>EditorPanel</code> is the main panel of the WebEQ editor.
 * Its responsibilities are to create/initialize all the UI components
 * and handle editing events.
 */
public class EditorPanel extends JPanel implements EditController, ClipboardOwner, AttributeConstants, CommandIDConstants, ConfigCallback, EditorComponent, Serializable {

    private static final Logger logger = LoggerFactory.getLogger(EditorPanel.class);

    private static final long serialVersionUID = 1L;

    // event handlers
    protected Handler handler;

    // inputhandler
    protected WebEQInputHandler ih;

    // the equation object
    protected EEquation eq;

    // mathml parser
    private Parser parser;

    // keep track of the cursor
    private Cursor cursor;

    // blinks the cursor
    private BlinkAdaptor blinker;

    // zoom state
    public static final int[] DEFALT_ZOOM_TABLE = {67, 100, 150, 200, 300, 400, 500, 600};
    /**
     * Index 2 of the default table is 150, so a new editor starts at 150 percent, not at 100.
     */
    public static final int DEFAULT_ZOOM_INDEX = 2;
    /**
     * Twelve points converted to internal DPI units. pointSize and the zoom arithmetic work in
     * these units, not in screen points.
     */
    public static final int DEFAULT_POINTSIZE = BoxUtilities.screenToInternalDPI(12);
    public static final int DEFAULT_ZOOM_FACTOR = DEFALT_ZOOM_TABLE[DEFAULT_ZOOM_INDEX];

    /**
     * This starts as the shared default array itself. setZoomTable replaces the reference and
     * never writes into this array.
     */
    private int[] zoomTable = DEFALT_ZOOM_TABLE;
    protected int zoomIndex = DEFAULT_ZOOM_INDEX;
    private int pointSize = DEFAULT_POINTSIZE;
    private boolean zoomingEnabled = true;

    // the clipboard inside this instance of the editor
    protected Box clipboard;

    // the system clipboard for the WebEQ copy/paste
    protected Clipboard systemClipboard;

    // which browser is being used?
    protected final static int VENDOR_NETSCAPE = 1;
    protected final static int VENDOR_MICROSOFT = 2;
    protected final static int VENDOR_OTHER = 0;
    protected int vendor;

    // if false then syntaxHightlight mode is off
    // if true then syntaxHighlight mode is on
    private boolean syntaxFlag = false;

    // if true then syntaxCheck is OK
    private boolean syntaxOK = false;

    // stores the 'safe' equation tree since in syntaxHighlight mode the eq.root is used
    // to render annotations.
    private Box safeRoot;

    // error handler used during parsing
    protected ErrorHandlerInterface errH;

    // DESIGN VIEW UI FIELDS
    protected PalettesToolbar palToolbar;            // toolbar for design view
    protected ConfigToolbarParser toolbarParser = new ConfigToolbarParser();
    protected JPanel toolbarContainer;
    protected JPanel designViewPanel;
    protected WebEQScrollPane scrollpane;
    private SymbolPaletteDialog symbolPaletteDialog;
    protected ClipboardWindow clipboardWindow;

    // for selection attributes
    protected SelectionAttributes sAttribs = new SelectionAttributes();

    // this is the default toolbar config
    protected String palToolbarConfig = "<tb><incl name=#standard/></tb>";

    // name of the current design-view toolbar
    protected String toolbarName = "#standard";

    // cache toolbars and reuse them if user switch to design-view later
    private Hashtable<String, PalettesToolbar> loadedPalToolbars = new Hashtable<String, PalettesToolbar>(10);
    private Hashtable<String, TabbedToolbar> loadedTabToolbars = new Hashtable<String, TabbedToolbar>(10);

    private String mathmlString = null;

    // the Window which this editor is embeded
    protected Window window;

    // the JApplet which this editor is embeded
    // it can be null if the editor is not embeded in an applet
    protected JApplet ownerApplet;

    JPopupMenu sourcePopupMenu;
    protected SimpleContextMenu contextMenu;
    protected boolean isContextMenuEnabled = true;

    protected Color myColor = UIConstants.MAIN_PANEL_BACKGROUND;
    protected Color myColorDark = UIConstants.BUTTON_PANEL_BACKGROUND;

    // some colors
    public static final Color DEFAULT_FOREGROUND = Color.black;
    public static final Color DEFAULT_BACKGROUND = Color.white;

    // constant key codes
    private static final int MS_COMMA = 188;
    private static final int MS_UNDERSCORE = 189;
    private static final int MS_PERIOD = 190;

    // views
    protected int currentView = DESIGN_VIEW;
    public static final int DESIGN_VIEW = 0;
    public static final int SOURCE_VIEW = 1;

    // toolbar mode
    protected int mode = TOOLBAR_ONLY;
    public static final int TOOLBAR_ONLY = 0;
    public static final int TOOLBAR_AND_STATUSLINE = 1;
    public static final int ALL_MODE = 2;

    // flags for certain display attributes
    protected boolean autoItalics = true;
    protected boolean autoFunctions = false;
    protected boolean autoStretchy = true;
    protected boolean isUpperGreekNormal = true;

    // specifies spacebar behavior
    protected int spacebarBehavior = 0;

    // equation colors
    protected Color eqBackground = null;
    protected Color eqForeground = null;

    // display style
    protected String displayStyle = null;

    // host object, see setHost()
    protected Object host;

    // keep track whether we can access the unsigned clipboard
    private boolean unsignedClipboardEnabled = false;

    // whether the scrollbar is disabled
    protected boolean scrollbarDisabled = false;

    // if the keyboard shortcut for commands are enabled
    protected boolean keyboardShortcutEnabled = true;

    // if the editor is running in readonly mode
    protected boolean readOnlyMode = false;

    // keep track whether eq is initialized
    protected boolean eqInitialized = false;

    // keep track whether eq is shown
    protected boolean eqShown = false;

    // keep track whether the toolbar has changed
    protected boolean toolbarChanged = false;

    // keep track if the toolbar is shown
    protected boolean tbShown = false;

    // keep track if the equation is a valid MathML
    protected boolean isValidMathML;

    // the help id for the main window
    protected static final String MAIN_HELP_ID = "O606";

    protected static final String MAIN_SIMPLE_HELP_ID = "O8327";

    // initial equation content
    protected static final String EMPTY_EQUATION = "<math><mrow></mrow></math>";

    public static final int FILE_LOAD_ERROR = 1;
    public static final int INVALID_MATHML = 2;

    protected int defaultXPadding = 1;
    protected int defaultYPadding = 1;

    public EditorPanel() {
        this(new Handler(), TOOLBAR_ONLY, null, null);
    }

    public EditorPanel(Handler hl) {
        this(hl, TOOLBAR_ONLY, null, null);
    }

    public EditorPanel(int mode) {
        this(new Handler(), mode, null, null);
    }

    /**
     * Constructs a main editor panel
     */
    public EditorPanel(Handler hl, int mode) {
        this(hl, mode, null, null);
    }

    public EditorPanel(Handler hl, int mode, Color myC, Color myCD) {
        handler = hl;
        this.mode = mode;
        // The order matters. initialize sets the handler link, the parser and the colours that
        // initUI's toolbar uses. initEQ needs the handler set here and builds the equation last.
        initialize(myC, myCD);
        initUI();
        initEQ();
    }

    protected void initialize(Color myC, Color myCD) {
        handler.setEditorPanel(this);
        FontBroker.initialize(true);

        if (handler.getComponent() == null) {
            handler.setParameters(this, null);
        }

        // initialize the mathml parser
        parser = new mathml();
        parser.init(handler);

        // figure out the browser vendor
        if (SystemInfo.JAVA_VENDOR.indexOf("netscape") != -1) {
            // SystemInfo.JAVA_VENDOR is matched case-sensitively against lowercase substrings.
            // Anything else is VENDOR_OTHER and skips the privilege requests in haveClipboard.
            vendor = VENDOR_NETSCAPE;
        } else if (SystemInfo.JAVA_VENDOR.indexOf("microsoft") != -1) {
            vendor = VENDOR_MICROSOFT;
        } else {
            vendor = VENDOR_OTHER;
        }

        // OS specific colors
        if (myColor == null || myColor.getRGB() == Color.white.getRGB()) {
            // The OS default replaces myColor only while it is null or exactly white, and then
            // myColorDark follows it. Explicit arguments below override both.
            if (SystemInfo.isWindowsXP()) {
                myColor = UIConstants.DEFAULT_WINDOWSXP_BACKGROUND;
            } else {
                myColor = UIConstants.DEFAULT_WINDOWS2K_BACKGROUND;
            }

            // apply same color for dark color
            myColorDark = myColor;
        }

        // Explicit colours are applied last, so they win over the OS defaults.
        if (myC != null) {
            myColor = myC;
        }

        if (myCD != null) {
            myColorDark = myCD;
        }

        HelpInfo.setEditorPanel(this);
    }



    /////////////////////////////////////////////////////////////////////////
    // UI SETUP/INIT METHODS
    /////////////////////////////////////////////////////////////////////////

    protected void initUI() {
        setLayout(new BorderLayout());
        initDesignViewUI();
    }


    protected void debugAWTEvent() {
        // add the AWT event logger
        Toolkit.getDefaultToolkit().addAWTEventListener(new MyAWTEventListener(), 60);
    }

    protected void initDesignViewUI() {
        createMathFlowToolbar();
        add(palToolbar, BorderLayout.NORTH);
        createDesignViewScrollpane();
        add(scrollpane.getScrollPane(), BorderLayout.CENTER);
    }

    protected final void createDesignViewScrollpane() {
        try {
            // The scroll pane class is created by name. If that fails, the error is only logged
            // and scrollpane stays null.
            scrollpane = (WebEQScrollPane) (Class.forName("welmefen.editor.SwingScrollPane")).newInstance();
        } catch (Exception e) {
            logger.debug("error creating design view scroll pane", e);
        }
    }

    protected void initEQ() {
        // create the equation
        eq = new EEquation(handler);
        ih = new WebEQInputHandler(this, eq);
        eq.setInputHandler(ih);

        if (handler.getComponent() instanceof BrowserControl) {
            eq.setBrowserControl((BrowserControl) handler.getComponent());
        }

        MRow mrow = new MRow(eq.root);
        eq.root.addChild(mrow);
        cursor = new Cursor(mrow);
        cursor.setEEquation(eq);
        eq.setECursor(cursor);
        registerCursorListener();
        eq.setLeftMargin(10);
        eq.setPadding(3);
        eq.setAllowCut(true);
        eq.setVAlign("edit");
        eq.setAutoLinebreakEnabled(false);

        // font and color
        eq.setPointSize(getBaseFontSize());
        eq.setZoomFactor(getZoomFactor());
        eq.setBackground(DEFAULT_BACKGROUND);
        eq.setForeground(DEFAULT_FOREGROUND);
        eq.initFG();
        eq.initBG();

        eqInitialized = true;
    }

    protected void startEditing() {
        scrollpane.add(eq);
        // Must be set before the initDesignViewMathML call below, because setMathMLInternal only
        // stores markup while this flag is false.
        eqShown = true;
        // Markup handed in before the editor was shown is parsed now. Without it, the empty
        // equation from initEQ is drawn.
        if (mathmlString == null) {
            eq.redraw();
            getParent().repaint();
        } else {
            initDesignViewMathML(mathmlString);
        }
        // Loading the initial content never leaves the equation dirty.
        eq.setTainted(false);

        // set the applet.
        eq.setOwnerApplet(ownerApplet);

        // create context menu
        if (isContextMenuEnabled) {
            contextMenu = new SimpleContextMenu();
            eq.setContextMenu(contextMenu);
        }
    }

    // precondition: applet should be embedded in a frame or dialog
    public JComponent getContentPane(JApplet applet) {
        // get the Frame or Dialog
        Component hostFrame = applet.getParent();

        // Stops at the first Window ancestor. If there is none, the loop ends on null and window
        // becomes null.
        while (!(hostFrame instanceof Window)) {
            if (hostFrame == null) {
                break;
            }

            hostFrame = hostFrame.getParent();
        }

        window = (Window) hostFrame;
        ownerApplet = applet;

        return this;
    }

    /**
     * Returns the container component.
     * Typically Swing dialogs has a content pane, this returns the
     * editor component in case the user wants to add extra component to the dialog.
     */
    @Override
    public JComponent getContentPane(Window owner) {
        // Sets the owner window used for dialogs, visibility checks and centring. Methods that
        // test window.isVisible() need this set first.
        window = owner;
        return this;
    }

    /**
     * This method must be called when the editor component is shown.
     * The implementation starts editing and cursor blinking.
     */
    @Override
    public void notifyComponentShown() {
        startEditing();
        startCursorBlinker();
    }

    /**
     * This method must be called when the editor component is hidden.
     * The implementation disposes the symbol palette dialog and destroys
     * the EEquation and the cursor blinker held by this editor.
     */
    @Override
    public void notifyComponentHidden() {
        if (symbolPaletteDialog != null) {
            symbolPaletteDialog.dispose();
            symbolPaletteDialog = null;
        }

        // After this, eq is null. Methods that check eq != null become no-ops, and the unguarded
        // ones need initEQ to run again.
        if (eq != null) {
            eq.destroy();
            eq = null;
            eqInitialized = false;
        }

        if (blinker != null) {
            blinker.destroy();
        }

        ih = null;
    }

    /////////////////////////////////////////////////////////////////////////
    // EditorComponent implementation
    /////////////////////////////////////////////////////////////////////////

    @Override
    public EquationProvider getCurrentEquation() {
        String markup = EquationUtilities.getMathML(eq);
        int size = getPointSize();
        Color fg = ColorDictionary.resolveColor(getEquationForeground());
        Color bg = ColorDictionary.resolveColor(getEquationBackground());
        EquationProvider currentEq = null;

        try {
            currentEq = DEquationFactory.instantiateEquationProvider(markup, size, fg, bg, handler.getComponent());
        } catch (EquationException ee) {
            logger.error("can't get the current equation", ee);
        }

        // Returns null when the provider can't be built. The error is only logged.
        return currentEq;
    }

    @Override
    public void setCurrentEquation(EquationProvider equation) {
        if (!window.isVisible()) {
            logger.error("setCurrentEquation() should be called after EditorPanel is visible");
            return;
        }

        if (equation == null) {
            logger.error("can't set equation to null");
            return;
        }

        DEquation de = (DEquation) equation.cloneEquation();

        if (de != null) {
            // Undo is stored before the new content is appended, so one undo returns to the
            // previous equation.
            eq.storeUndoInfo();
            eq.appendChild(de.root.cloneNode(true));
            updateEquationProperties(equation.getFontPointSize(), equation.getForegroundColor(),
                    equation.getBackgroundColor());

            // move the cursor to the first template
            if (eq.getNumTemplates() > 0) {
                // When the new content contains templates, the cursor moves to the first one.
                eq.setCurrentTemplateIndex(0);
                eq.gotoCurrentTemplate();
            }
        }
    }

    @Override
    public void clearCurrentEquation() {
        if (!window.isVisible()) {
            System.out.println(Messages.getString("{0} should be called after EditorPanel is visible",
                "clearCurrentEquation()"));

            return;
        }

        if (eq.haveSelection) {
            eq.root.clearSelection();
        }

        // Builds a fresh root with one empty MRow, the same shape setMathMLInternal enforces.
        Box newRoot = new Box(eq);
        MRow newRow = new MRow(newRoot);
        newRoot.addChild(newRow);
        eq.appendChild(newRoot);
        updateColors(DEFAULT_FOREGROUND, DEFAULT_BACKGROUND);

        // need to call doLayout instead of revalidate() because
        // the view position might be out of range.
        scrollpane.doLayout();
        repaintAll();
        renewFocus();
        eq.setTainted(false);
    }

    @Override
    public void updateEquationProperties(int fontPointSize, Color fgColor, Color bgColor) {
        if (!window.isVisible()) {
            System.out.println(Messages.getString("{0} should be called after EditorPanel is visible",
                "updateEquationProperties()"));

            return;
        }

        // The provider's size is converted and stored as the base size. Through setScreenFontSize
        // this also resets the zoom to the 100 entry.
        setScreenFontSize(BoxUtilities.convertPointSize(fontPointSize));
        eq.setPointSize(pointSize);
        eq.setZoomFactor(getZoomFactor());
        updateColors(fgColor, bgColor);
        repaintAll();
    }

    private void updateColors(Color fgc, Color bgc) {
        eq.setForeground(fgc);
        eq.setBackground(bgc);
        eq.initFG(fgc);
        eq.initBG(bgc);
    }

    /////////////////////////////////////////////////////////////////////////
    // Methods for placing the scrollpane
    /////////////////////////////////////////////////////////////////////////

    protected class ViewPositionSetter implements Runnable {
        /**
         * Carries a position to invokeLater, so it is applied after doLayout has run.
         */
        JViewport vp;
        Point p;

        public ViewPositionSetter(JViewport vp, Point p) {
            this.vp = vp;
            this.p = p;
        }

        @Override
        public void run() {
            vp.setViewPosition(p);
        }
    }

    // let scrollpane follow the cursor.
    private void registerCursorListener() {
        eq.getECursor().addCursorLocationListener(new CursorLocationListener() {
            @Override
            public void cursorLocationChanged(CursorLocationEvent e) {
                synchronized (eq.getECursor()) {
                    JViewport vp = ((JScrollPane) scrollpane.getScrollPane()).getViewport();
                    Rectangle r1 = e.getCursorLocation();
                    // The bottom-right corner of the cursor rectangle. This is the point the
                    // viewport must contain.
                    Point cursorPos = new Point(r1.x + r1.width, r1.y + r1.height);
                    Rectangle viewRect = vp.getViewRect(); // r2
                    Rectangle newViewRect = new Rectangle(viewRect); // r3
                    newViewRect.add(cursorPos);

                    Point newPos = null;

                    if (!viewRect.contains(cursorPos)) {
                        int x = 0;
                        int y = 0;

                        // adjust 'x' and 'y' so that the cursor is placed
                        // inside the viewing region.
                        // use variables in the 'cursor bounds' coordinate system

                        if (cursorPos.x < vp.getViewPosition().x) {
                            // When the cursor is left of the view, the view scrolls so the
                            // cursor's left edge becomes the view's left edge. The y branch below
                            // does the same vertically.
                            x = r1.x;
                        } else {
                            // Otherwise the view's right edge is aligned with the cursor. A view
                            // at x=0, 300 wide, with the cursor corner at 352, gives a union 352
                            // wide and x = 0 + 352 - 300 = 52.
                            x = newViewRect.x + newViewRect.width - viewRect.width;
                        }

                        if (cursorPos.y < vp.getViewPosition().y) {
                            y = r1.y;
                        } else {
                            y = newViewRect.y + newViewRect.height - viewRect.height;
                        }

                        newPos = new Point(x, y);
                    }

                    // doLayout runs for every location event, so the view tracks the equation's
                    // size even when no scroll is needed.
                    scrollpane.doLayout();

                    if (newPos != null) {
                        // need to set later to overwrite the new position set by doLayout()
                        SwingUtilities.invokeLater(new ViewPositionSetter(vp, newPos));
                    }

                    scrollpane.repaint();
                }
            }
        });
    }

    /////////////////////////////////////////////////////////////////////////
    // Cursor blinking
    /////////////////////////////////////////////////////////////////////////

    // starts the cursor blinker suitable for the running JVM
    private void startCursorBlinker() {
        // jdk1.1 netscape is a special case.
        if (SystemInfo.JAVA_VENDOR.startsWith("netscape") && SystemInfo.JAVA_VERSION.startsWith("1.1")) {
            // first case, netscape jdk 1.1
            return;
        } else if ((SystemInfo.JAVA_VERSION.startsWith("1.1")) || (SystemInfo.JAVA_VERSION.startsWith("1.2"))) {
            try {
                // JVMs whose version starts with 1.1 (other than Netscape) or 1.2 get this
                // adaptor. Later versions get the Sun adaptor, and Netscape on 1.1 gets none, so
                // blinker stays null. Any failure is only logged, and the cursor then doesn't
                // blink.
                blinker = (BlinkAdaptor) (Class.forName("welmefen.editor.MSBlinkAdaptor")).newInstance();
                blinker.setOwner(this);
            } catch (Exception e) {
                logger.debug("error starting cursor blinking", e);
            }
        } else {
            try {
                blinker = (BlinkAdaptor) (Class.forName("welmefen.editor.SunBlinkAdaptor")).newInstance();
                blinker.setOwner(this);
            } catch (Exception e) {
                logger.debug("error starting cursor blinking", e);
            }
        }
    }

    public void drawCursor() {
        // window must already be set through getContentPane. With it null, this call throws.
        if (!window.isVisible() || isReadOnlyMode()) {
            // blink the cursor only if the cursor is showing
            // and we're not in readonly mode
            return;
        }

        Cursor c = eq.getECursor();
        c.repaint(true);
    }

    public void eraseCursor() {
        if (!window.isVisible() || isReadOnlyMode()) {
            // blink the cursor only if the cursor is showing
            // and we're not in readonly mode
            return;
        }

        Cursor c = eq.getECursor();
        c.repaint(false);
    }

    /////////////////////////////////////////////////////////////////////////
    // Cursor placement
    /////////////////////////////////////////////////////////////////////////

    private void placeCursorAtBegin() {
        // Child 0 of the root is the top-level row (see setMathMLInternal). For an empty row, the
        // cursor sits on the row itself and atTop is set.
        Box topMrow = eq.root.getChild(0);

        if ((topMrow.getNumChildren() <= 0) && topMrow.getNumDisplayTextNodes() <= 0) {
            eq.getECursor().setBox(topMrow);
            eq.setAtTop(true);
        } else {
            TextNode firstNode = topMrow.getDisplayTextNode(0);

            // A text node at position 0 comes before the first child, so the cursor goes into it
            // at offset 0.
            if ((firstNode != null) && (firstNode.getPosInChildren() == 0)) {
                eq.getECursor().setBox(firstNode, 0);
            } else {
                eq.getECursor().setBox(topMrow.getChild(0), 0);
            }

            eq.setAtTop(false);
        }
    }

    private void placeCursorAtEnd() {
        Box topMrow = eq.root.getChild(0);

        if ((topMrow.getNumChildren() <= 0) && topMrow.getNumDisplayTextNodes() <= 0) {
            eq.getECursor().setBox(topMrow);
            eq.setAtTop(true);
        } else {
            Box lastChild = topMrow.getChild(topMrow.getNumChildren() - 1);
            TextNode lastNode = topMrow.getLastDisplayTextNode();

            // A text node whose position equals the child count lies after the last child, so it
            // takes the cursor.
            if ((lastNode != null) && (lastNode.getPosInChildren() == topMrow.getNumChildren())) {
                eq.getECursor().setBox(lastNode);
            } else {
                eq.getECursor().setBox(lastChild);
            }

            eq.setAtTop(false);
        }
    }


    // updates the cursor if its box had changed tokens, or lost its tokens
    protected void adjustCursorOwner() {
        // called explicitly after a merge if we are dealing with a character:
        // if the cursor sits on a text node inside a token, make the token own the cursor

        Cursor cursor = eq.getECursor();
        // Runs after splits and merges. A cursor left on a text node whose parent is a token is
        // handed to that token, keeping the same data offset.
        Box cursorAt = cursor.getBox();

        // update cursor.  if we work with a character box, the cursor needs to be responsible for the token
        // that now owns the character instead of the character
        if ((cursorAt instanceof TextNode)
                && ((Box) cursorAt.getParent()).type == 2) {
            Box token = cursorAt.getParent();

            int pos = ((TextNode)cursorAt).getPosInUData();

            // get the cursor pos relative to all the characters (not just character owned by this tk)
            // + 1 comes from the fact that we know we have at least one character for this token
            int offset = token.getTextNodeIndex(cursorAt) + 1;

            // grab text mode
            boolean oldTextMode = false;
            if (token instanceof MText) {
                oldTextMode = ((MText) token).isTextMode();
            }

            cursor.setBox(token, pos);
            cursor.setChildOffset(offset);

            // reset text mode
            if (token instanceof MText) {
                ((MText) token).setTextMode(oldTextMode);
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // Events handling for clipboard, menus, etc
    // APIS called from interface objects
    /////////////////////////////////////////////////////////////////////////

    /**
     * Gets the toolbar's string representation.
     */
    @Override
    public String getToolbarString() {
        return palToolbarConfig;
    }

    /**
     *  Updates design view toolbar.
     *
     * @param toolbarMarkup The new string representation of toolbar
     */
    @Override
    public boolean setToolbarString(String toolbarMarkup) {
        String prevToolbarConfigString = palToolbarConfig;

        // keep the prev toolbar string if we can't build new toolbar.
        palToolbarConfig = toolbarMarkup;
        boolean newToolbarBuilt = rebuildPalToolbar(toolbarMarkup, true);

        if (!newToolbarBuilt) {
            palToolbarConfig = prevToolbarConfigString;
        }

        return newToolbarBuilt;
    }

    public String getToolbarName() {
        return toolbarName;
    }

    public boolean setToolbarNameAndConfig(String name, String configFile) {
        return setToolbarNameAndConfig(name, configFile, false);
    }

    /**
     * Sets toolbar's name and configuration.
     *
     * @param name         toolbar name
     * @param configFile   toolbar configuration file
     * @param needRepaint  true if toolbar needs repaint
     * @return true  if toolbar is sucessfully built
     * @return false otherwise
     */
    public boolean setToolbarNameAndConfig(String name, String configFile, boolean needRepaint) {
        // Returns false without any change for an empty name, or for "custom" without a file name.
        if (name == null || name.length() == 0) { // safe check
            return false;
        }

        // check if valid custom configuration file
        if (name.equals("custom") && (configFile == null || configFile.length() == 0)) {
            return false;
        }

        // see if we've saved this toolbar previously
        PalettesToolbar newToolbar = getCachedPalToolbar(name);

        // A cached toolbar is swapped in only when the name changes. "custom" is swapped in even
        // under the same name.
        if (newToolbar != null) {
            // the toolbar is already created. use it
            if (!toolbarName.equals(name) || name.equals("custom")) { // need to update toolbar
                toolbarContainer.remove(palToolbar);
                palToolbar = newToolbar;
                addPalToolbar(palToolbar);
                toolbarContainer.validate();

                if (needRepaint) {
                    toolbarContainer.repaint();
                    renewFocus();
                }
            }

            toolbarName = name;
            palToolbarConfig = newToolbar.getConfiguration();
            rebuildPalToolbar(palToolbarConfig, true); // revalidate for component toolbar

            return true;
        }

        // the toolbar is not yet created, create it now
        String sc = "";

        if (name.equals("custom")) {
            // need to load external configurations
            try {
                // Lines are joined without any separator, so "a" on one line and "b" on the next
                // read as "ab". The markup must not depend on line breaks.
                BufferedReader in = new BufferedReader(new FileReader(configFile));

                try {
                    String s;

                    while ((s = in.readLine()) != null) {
                        sc += s;
                    }
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                logger.error("can't load custom configuration file {}", configFile, e);

                // show error message
                String message = Messages.getString("can't load custom toolbar configuration file:")
                    + configFile;
                showMessageBox(message, Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);

                return false;
            }
        } else {
            sc = getToolbarDefByName(name);
        }

        // false means we will not clear cache here
        boolean newToolbarBuilt = rebuildPalToolbar(sc, false);

        // Only a successful build is cached and becomes the current name and configuration. On
        // failure the previous toolbar stays in place.
        if (newToolbarBuilt) {
            // cache the new toolbar just built
            setCachedPalToolbar(name, palToolbar);
            palToolbarConfig = sc;
            toolbarName = name;
        }

        return newToolbarBuilt;
    }

    protected String getToolbarDefByName(String name) {
        // look up the one-row definition of the named toolbar
        return ConfigToolbarParser.getToolbarDefinition(name + "_onerow");
    }

    protected boolean rebuildPalToolbar(String tbString, boolean clearOldToolbar) {
        // builds a new toolbar from the configuration and replaces the current one

        PalettesToolbar newToolbar = new PalettesToolbar(this, window, myColor);
        boolean newToolbarBuilt = false;

        try {
            // A ParseException shows a dialog and returns false. A build that merely reports false
            // is silent. In both cases the current toolbar stays.
            newToolbarBuilt = toolbarParser.buildToolbar(tbString, newToolbar, 1);
        } catch (ParseException e) {
            logger.error("Toolbar Configuration Error", e);
            showMessageBox(Messages.getString("Toolbar Configuration Error:") + e.getMessage(),
                Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);

            return false;
        }

        // With clearOldToolbar, the outgoing toolbar is dropped from the cache as well.
        if (newToolbarBuilt) {
            toolbarContainer.remove(palToolbar);

            if (clearOldToolbar) {
                removeCachedPalToolbar(palToolbar);
            }

            palToolbar = newToolbar;
            addPalToolbar(palToolbar);
            toolbarContainer.validate();

            return true;
        }

        return false;
    }

    public void hideToolbarSubMenus() {
        if (palToolbar != null) {
            palToolbar.hideSubMenus();
        }
    }

    public int getPreferredToolbarWidth() {
        return toolbarParser.computeToolbarWidth(palToolbarConfig);
    }


    protected void createMathFlowToolbar() {
        palToolbar = new PalettesToolbar(this, window, myColor);
        toolbarContainer = this;
        tbShown = true;
    }

    protected void addPalToolbar(PalettesToolbar newToolbar) {
        // Adds the palToolbar field, not the argument, so callers assign the field before calling.
        toolbarContainer.add(palToolbar, BorderLayout.NORTH);
    }

    public PalettesToolbar getCachedPalToolbar(String label) {
        return loadedPalToolbars.get(label);
    }

    public void setCachedPalToolbar(String label, PalettesToolbar toolbar) {
        loadedPalToolbars.put(label, toolbar);
    }

    private void removeCachedPalToolbar(PalettesToolbar toolbar) {
        // Compares by identity and stops after the first match. A toolbar cached under two names
        // keeps its other entry.
        Enumeration<String> keys = loadedPalToolbars.keys();

        while (keys.hasMoreElements()) {
            String name = keys.nextElement();
            PalettesToolbar value = loadedPalToolbars.get(name);

            if (value == toolbar) {
                loadedPalToolbars.remove(name);
                break;
            }
        }
    }

    protected void removeCachedPalToolbarByName(String name) {
        loadedPalToolbars.remove(name);
    }

    protected TabbedToolbar getCachedTabToolbar(String label) {
        return loadedTabToolbars.get(label);
    }

    public void setCachedTabToolbar(String label, TabbedToolbar toolbar) {
        loadedTabToolbars.put(label, toolbar);
    }

    protected void removeCachedTabToolbar(TabbedToolbar toolbar) {
        Enumeration<String> keys = loadedTabToolbars.keys();

        while (keys.hasMoreElements()) {
            String name = keys.nextElement();
            TabbedToolbar value = loadedTabToolbars.get(name);

            if (value == toolbar) {
                loadedTabToolbars.remove(name);
                break;
            }
        }
    }

    protected void removeCachedTabToolbarByName(String name) {
        loadedTabToolbars.remove(name);
    }

    public void charUngroup() {
        eq.storeUndoInfo();

        if (eq.ungroup()) {
            repaintAll();
        }
    }

    public void charGroup() {
        eq.storeUndoInfo();

        if (eq.group()) {
            repaintAll();
        }
    }

    public void eqNew() {
        resetClipboard();
    }

    public void eqOpen() {
    }

    public void eqSave() {
    }

    public void eqQuit() {
    }

    public void eqUndo() {
        eq.undo();
        // The cursor listener is registered again on whatever cursor eq holds after undo, so
        // scrolling keeps following it.
        registerCursorListener();
        repaintAll();
    }

    public void eqCut() {
        // The markup is taken before cutSelected changes the tree. An empty result means nothing
        // is cut and no undo point is stored.
        String tagstr = getMathMLTags(false, true);

        if ((tagstr == null) || (tagstr.length() == 0)) {
            return;
        }

        // Undo information must be stored before cutSelected. Both refusals below call eqUndo to
        // put the cut content back.
        eq.storeUndoInfo();

        Box tmp = eq.root.cutSelected();

        if (tmp == null) {
            return;
        }

        if (BoxUtilities.hasNonMathMLElementSelected(tmp)) {
            String msg = Messages.getString("You can not delete non-MathML elements directly in safe mode. Please switch to source view to edit it.");
            setPromptString(msg, 1000);
            Toolkit.getDefaultToolkit().beep();

            eqUndo();

            return;
        }

        if (BoxUtilities.hasNonMathMLElementInTree(tmp)) {
            String msg = Messages.getString("This expression contains non-MathML elements, do you really want to delete it?");
            int result = showWarningDialog(msg);

            if (result == JOptionPane.NO_OPTION) {
                // undo the delete action
                eqUndo();

                return;
            }
        }

        // need to copy 'tagstr' to the system clipboard
        if (haveClipboard()) {
            // normalize the newlines before copying
            tagstr = OutputHandler.convertNewline(tagstr, "\n");
            StringSelection ss = new StringSelection(tagstr);
            systemClipboard.setContents(ss, this);
        } else if (unsignedClipboardEnabled) {
            // This runs only when the system clipboard can't be used. The markup is shown in a
            // 400x400 window, and only if setUnsignedClipboardEnabled(true) was called. Otherwise
            // only the internal clipboard receives the cut.
            OutputHandler oh = new OutputHandler(myColor, Messages.getString("{0} MathML Output",
                        VersionInfo.getProduct()));

            oh.print(tagstr);
            oh.setSize(400, 400);
            oh.setLocation(200, 150);
            oh.setVisible(true);
        }

        // Selection flags are cleared on both the tree and the cut piece, so neither is drawn as
        // selected later.
        eq.root.clearSelection();
        tmp.clearSelection();
        clipboard = tmp;

        // clear the attributes which should be cleared on move
        clearForeignAttrsOnMove(clipboard);

        enablePasteMenu();
        eq.getECursor().deleteBox(tmp);
        repaintAll();
        eq.setTainted(true);
    }

    public void eqCopy() {
        // Unlike cut, copy is not stopped by empty markup. The internal clipboard changes only
        // when there is a selection, but the system clipboard is written either way.
        String tagstr = getMathMLTags(false, true);

        Box tmp = eq.root.copySelected();

        // check whether it has selection
        if (tmp != null) {
            clipboard = tmp;

            // clear the attributes which should be cleared on copy
            clearForeignAttrsOnCopy(clipboard);

            enablePasteMenu();
        }

        if (haveClipboard()) {
            // normalize the newlines before copying
            tagstr = OutputHandler.convertNewline(tagstr, "\n");
            StringSelection ss = new StringSelection(tagstr);
            systemClipboard.setContents(ss, this);
        } else if (unsignedClipboardEnabled) {
            OutputHandler oh = new OutputHandler(myColor, Messages.getString("{0} MathML Output",
                        VersionInfo.getProduct()));

            oh.print(tagstr);
            oh.setSize(400, 400);
            oh.setLocation(200, 150);
            oh.setVisible(true);
        }
    }

    public Box eqPaste() {
        // A positive maximum is a limit; 0 or less means no limit. When the equation is already at
        // the limit nothing is pasted and the listener, if any, is told.
        if ((eq.getMaximumCharacterCount() > 0) && (eq.getCharacterCount() >= eq.getMaximumCharacterCount())) {
            if (eq.getCharacterCountListener() != null) {
                eq.getCharacterCountListener().maxCharacterCountReached(new EquationCharacterCountEvent(eq,
                        eq.getCharacterCount()));
            }

            return null;
        }

        if (clipboard != null) {
            if (BoxUtilities.hasNonMathMLElementSelected(clipboard)) {
                String msg = Messages.getString("You can not paste non-MathML elements directly in safe mode. Please switch to source view to edit it.");
                setPromptString(msg, 1000);
                Toolkit.getDefaultToolkit().beep();

                return null;
            }

            // This second check counts the clipboard's own characters. With a limit of 100, 95
            // characters present and 8 clipped, 103 > 100 refuses the whole paste.
            if ((eq.getMaximumCharacterCount() > 0)
                    && ((eq.getCharacterCount() + BoxUtilities.getCharacterCount(clipboard)) > eq.getMaximumCharacterCount())) {
                if (eq.getCharacterCountListener() != null) {
                    eq.getCharacterCountListener().maxCharacterCountReached(new EquationCharacterCountEvent(eq,
                            eq.getCharacterCount()));
                }

                return null;
            }

            // copy the clipboard so that it can be pasted multiple times
            clipboard = clipboard.getCopy();

            // store the undo information
            eq.storeUndoInfo();

            boolean ignoreLastCuts = true;

            // A selection is removed first, by backspace. ignoreLastCuts then becomes false, which
            // changes how pasteMatrix places rows and columns.
            if (eq.haveSelection) {
                // delete selection using backspace
                boolean canDelete = eq.getECursor().backSpace();
                ignoreLastCuts = false;

                if (!canDelete) {
                    return null;
                }
            }

            // check if the cursor is at a token that got collapsed with another token
            // if it is then let the token own the cursor
            adjustCursorOwner();

            // paste via the clipboard
            AttributeLinkList oldAttr = eq.getECursor().getBox().getAttributeList();
            boolean boxSplit = eq.splitBox();

            if (clipboard instanceof MTable) {
                pasteMatrix(ignoreLastCuts);
            } else {
                Vector<Box> clipped;

                // normally the clipboard isn't a box but a list of paste-able items
                if (clipboard.getClass().getName().equals("welmefen.schema.Box")
                        && (clipboard.getNumChildren() == 1)) {
                    // Only a plain Box (exact class, not a subclass) with one child counts as a
                    // wrapper. Its grandchildren are the items pasted one by one.
                    clipped = clipboard.getChild(0).children;
                } else if (clipboard.kind == 3) {
                    // we selected Unknowns from the parse tree with multi-select
                    clipped = clipboard.children;
                } else {
                    clipped = new Vector<Box>();
                    clipped.addElement(clipboard);

                    // if we clipped a single token from a token with attributes
                    // then we should paste this box with its attrib
                    if (boxSplit && (((Box) clipboard).type == 2)
                            && (clipboard.kind != 8)) {
                        // Gives the single pasted token back the attributes of the token that
                        // splitBox cut in two.
                        clipboard.setAttributeList(oldAttr);
                    }
                }

                for (int i = 0; i < clipped.size(); i++) {
                    eq.insertBox(clipped.elementAt(i));

                    // Merging runs only after the first and after the last item, the two that sit
                    // next to existing content. A single item is merged once.
                    if ((i == 0) || (i == (clipped.size() - 1))) {
                        eq.mergeBoxes();
                    }
                }
            }

            // need to make sure we add the contents of the clipboard to the
            // list so we can cycle through them
            eq.addAllTemplates(clipboard);
            eq.root.clearSelection();
            repaintAll();
            eq.setTainted(true);
        } else {
            // Reached when there is no internal clipboard, either because nothing was copied here
            // or because lostOwnership cleared it. MathML text from the system clipboard is used
            // instead.
            String mathmlstring = getMathMLFromClipboard();

            if ((mathmlstring == null) || (mathmlstring.length() <= 0)) {
                return null;
            }

            Box b = null;
            ContentBox c = null;

            try {
                // An empty equation is replaced wholesale by the pasted markup instead of being
                // inserted into. setMathML with fromInsert=true marks it dirty.
                if (EquationUtilities.isEquationEmpty(eq)) {
                    setMathML(mathmlstring, true);

                    return eq.root;
                }

                // When the whole equation is selected it is replaced. If it holds non-MathML
                // elements the user must confirm first; answering No pastes nothing.
                if (eq.leftmostSelection == eq.root) {
                    if (BoxUtilities.hasNonMathMLElementInTree(eq.root)) {
                        String msg = Messages.getString("This expression contains non-MathML elements, do you really want to delete it?");
                        int result = showWarningDialog(msg);

                        if (result == JOptionPane.NO_OPTION) {
                            return null;
                        }
                    }

                    setMathML(mathmlstring, true);

                    return eq.root;
                }

                // The markup is parsed into a fresh Box/ContentBox pair that point at each other,
                // with the cursor's parent as parent. insertBoxAtCursor then splices the result
                // in.
                b = new Box(eq.getECursor().getParent());
                c = new ContentBox(eq.getECursor().getParent(), (short) 0, 0);
                c.empty = false;
                c.ppeer = b;
                b.cpeer = c;

                if (errH == null) {
                    errH = new ErrorHandler(myColor);
                }

                parser.parse(mathmlstring, null, c, errH);
                // ready for use
                BoxUtilities.resetContentPeers(b);

                boolean inserted = insertBoxAtCursor(b, false, true);

                if (!inserted) {
                    return null;
                }

                eq.setTainted(true);
                repaintAll();

                return b;
            } catch (Exception e) {
                logger.debug("error pasting equation", e);

                return null;
            }
        }

        return null;
    }

    /**
     * Selects all boxes.
     */
    protected void eqSelectAll() {
        highlight(eq.root);
        repaintAll();
    }

    /**
     * Enlarges the equation size by one step of the zoom table.
     */
    protected void eqMagnify() {
        // Pre-increments, then clamps. With the eight-entry default table the index stops at 7
        // (600) however often this runs.
        zoomIndex = (++zoomIndex > zoomTable.length - 1) ? zoomTable.length - 1 : zoomIndex;
        eq.setZoomFactor(zoomTable[zoomIndex]);
        repaintEquation();
    }

    /**
     * Shrinks the equation size by one step of the zoom table.
     */
    protected void eqShrink() {
        // Clamped at 0, the smallest factor (67 in the default table).
        zoomIndex = (--zoomIndex < 0) ? 0 : zoomIndex;
        eq.setZoomFactor(zoomTable[zoomIndex]);
        repaintEquation();
    }

    /**
     * Enables/disables syntax highlight mode.
     */
    protected void eqValidate() {
        if (syntaxFlag) {
            highlightSyntax(false);
        } else {
            highlightSyntax(true);
        }
    }

    /**
     * Private method to insert MathML to the cursor position.
     *
     * @param   equation   MathML string to be inserted.
     * @param   wrap   true  if insert as child
     * @param   wrap   false if insert as sibling
     *
     * @return   Box   Inserted box.
     */
    private Box eqInsert(String equation, boolean wrap) {
        // first, return to normal mode
        if (syntaxFlag) {
            returnToNormalMode();
        }

        // Characters with a bad mapping are filtered before parsing, as in setMathMLInternal.
        equation = CharFilter.filterIn(equation);

        // If entire equation is empty replace whole thing with inserted markup
        // otherwise insert box at cursor position.
        if (EquationUtilities.isEquationEmpty(eq)) {
            setMathML(equation, true);

            return eq.root;
        }

        ContentBox c = null;
        Box b = null;

        try {
            // if we are at a top box, we want the box to be our insertion point, not its
            // parent
            if (eq.getECursor().getBox().getParent() == null) {
                b = new Box(eq.getECursor().getBox());
                c = new ContentBox(eq.getECursor().getBox(), (short) 0, 0);
            } else {
                b = new Box(eq.getECursor().getParent());
                c = new ContentBox(eq.getECursor().getParent(), (short) 0, 0);
            }

            c.empty = false;

            // bidirectional pointers
            c.ppeer = b;
            b.cpeer = c;

            if (errH == null) {
                errH = new ErrorHandler(myColor);
            }

            parser.parse(equation, null, c, errH);
        } catch (Exception ex) {
            logger.debug("error inserting equation {}", equation, ex);

            return null;
        }

        // ready for use
        BoxUtilities.resetContentPeers(b);

        // we search for newly inserted boxes at the cursor position
        boolean boxInserted = insertBoxAtCursor(b, wrap, true);

        if (!boxInserted) {
            return null;
        }

        // If the equation is still just an empty top row, the cursor is marked as being at the
        // top.
        if ((eq.root.getNumChildren() == 1) && (eq.root.getChild(0) instanceof MRow)
                && (eq.root.getChild(0).getNumChildren() == 0)) {
            eq.setAtTop(true);
        }

        eq.setTainted(true);

        repaintAll();
        renewFocus();

        return b;
    }

    public void eqClearUndoInfo() {
        if (eq != null) {
            eq.clearUndoInfo();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Other misc methods
    //////////////////////////////////////////////////////////////////////////

    public void resetState() {
        // Applies the same defaults initEQ gives a new equation.
        eq.setLeftMargin(10);
        eq.setPadding(3);
        eq.setAllowCut(true);
        eq.setVAlign("edit");
        eq.setAutoLinebreakEnabled(false);
    }

    /**
     * Internal method to insert newly parsed boxes at the
     * cursor position.
     *
     * @param   b   Box contains MathML received from parser.
     * @param   wrap   true  if insert as child
     * @param   wrap   false if insert as sibling
     *
     * @return   boolean  true if inserted
     */
    protected boolean insertBoxAtCursor(Box b, boolean wrap, boolean needNormalize) {
        // A parsed result that is a lone combining character goes into the current token instead.
        // That path stores its own undo point, so none is stored here.
        String code = getCombiningChar(b);

        if (code != null) {
            // a single combining character is inserted into the current token
            return insertCombining(code);
        }

        // Stored before any cut or backspace, so every later early return (refused delete,
        // character limit) can be reverted by eqUndo.
        eq.storeUndoInfo();

        boolean boxSplit;

        Box toWrap = null;
        Template wrapper = null;

        if (eq.haveSelection) {
            if (wrap) {
                // The current template is remembered before cutting. After insertion, the cut
                // selection replaces that template.
                wrapper = eq.getCurrentTemplate();

                toWrap = eq.root.cutSelected();

                if ((toWrap != null) && BoxUtilities.hasNonMathMLElementSelected(toWrap)) {
                    String msg = Messages.getString("You can not delete non-MathML elements directly in safe mode. Please switch to source view to edit it.");
                    setPromptString(msg, 100);
                    Toolkit.getDefaultToolkit().beep();

                    eqUndo();

                    return false;
                }

                if ((toWrap != null) && BoxUtilities.hasNonMathMLElementInTree(toWrap)) {
                    String msg = Messages.getString("This expression contains non-MathML elements, do you really want to delete it?");
                    int result = showWarningDialog(msg);

                    if (result == JOptionPane.NO_OPTION) {
                        // undo the delete action
                        eqUndo();

                        return false;
                    }

                    eq.getECursor().deleteBox(toWrap);
                } else {
                    eq.getECursor().deleteBox(toWrap);
                }
            } else { // delete the MathML selection using backspace

                // Without wrapping, the selection is simply deleted. If backspace refuses, nothing
                // is inserted and false is returned.
                boolean canDelete = eq.getECursor().backSpace();

                if (!canDelete) {
                    return false;
                }
            }
        }

        // check if the cursor is at a token that got collapsed with another token
        // if it is then let the token own the cursor
        adjustCursorOwner();

        // The cursor box's attributes are read before splitBox, so a single token inserted into a
        // split token gets them back.
        AttributeLinkList oldAttr = eq.getECursor().getBox().getAttributeList();
        boxSplit = eq.splitBox();

        // the parsed result may be a vector of unknown boxes, which may include
        // text nodes. We need to examine these.
        Vector<Box> clipped = new Vector<Box>();
        Vector<TextNode> textNodes = new Vector<TextNode>();

        // if we have a single top level box that is a vector of unknowns
        // add each of the children one at a time
        if (b.getClass().getName().equals("welmefen.schema.Box")) {
            // An exact Box wrapping a single kind-3 child is unwrapped one level. Each of that
            // child's children and text nodes is then inserted separately.
            if ((b.getNumChildren() == 1)
                    && (b.getChild(0).kind == 3)) {
                clipped = b.getChild(0).getAllChildren();
                textNodes = b.getChild(0).getAllTextNodes();
            } else {
                clipped = b.getAllChildren();
                textNodes = b.getAllTextNodes();
            }
        } else {
            clipped.addElement(b);
        }

        if (clipped.size() == 1) {
            Box box = clipped.elementAt(0);

            // check for splitting, and if a single element make sure we preserve attributes
            if (boxSplit && (box.type == 2) && (box.kind != 8)) {
                box.setAttributeList(oldAttr);
            }
        }

        // if there are no textNodes, 'node' stays null.
        TextNode node = null;
        int index = 0;

        if (!textNodes.isEmpty()) {
            node = textNodes.elementAt(index);
        }

        for (int i = 0; i < clipped.size(); i++) {
            int textMode = eq.getTextMode();

            // insert the text nodes positioned before the current child
            while ((node != null) && (node.getPosInChildren() == i)) {
                // Text nodes whose position equals i go in before clipped[i], in list order. The
                // scan only moves forward, so the list must be ordered by position.
                eq.insertBox(node);

                index++;

                if (index < textNodes.size()) {
                    node = textNodes.elementAt(index);
                } else {
                    node = null;
                }
            }

            // reset textMode since TextNode inserts changes this
            eq.setTextMode(textMode);

            // get next box
            Box temp = clipped.elementAt(i);
            String combChar = getCombiningChar(temp);

            if (combChar != null) {
                insertCombining(combChar, false);
            } else {
                eq.insertBox(temp);
            }

            // Between items the text mode is set to 1 for the next insert. After the last item it
            // is left as the box insert set it.
            if (i < clipped.size() - 1) {
                // set text mode for the following inserts
                eq.setTextMode(1);
            }

            // The same first/last merge rule as in eqPaste.
            if ((i == 0) || (i == clipped.size() - 1)) {
                eq.mergeBoxes();
            }

            // keep the cursor after an inserted template
            if (i < clipped.size() - 1) {
                if (clipped.elementAt(i) instanceof Template) {
                    eq.getECursor().setAtBegin(false);
                }
            }
        }

        if (needNormalize) {
            // Only inserts from parsed markup normalize. Toolbar inserts pass false and keep their
            // boxes exactly as built.
            Normalizer.fixCombining(eq.root);
            eq.getECursor().setPositionInBox(eq.getECursor().getBox().getDataLength());
            Normalizer.insertWrappers(eq.root);
        }

        // if we're trying to wrap something, wrap the inserted box around the selection
        if (wrap && (toWrap != null)) {
            // if wrapping text, add the contents to the inserted MText
            if (b instanceof MText) {
                // Wrapping in MText takes the selection's text. If the selection can't be
                // flattened to text, an error is shown and the whole operation is undone.
                String data = eq.concatMIData(toWrap);

                if (data != null) {
                    b.addData(data);
                } else {
                    // some odd mixture of boxes - error
                    showMessageBox(Messages.getString("Can't convert selection to MText"),
                        Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    // undo what we have done
                    eq.undo();
                }
            } else { // otherwise add the copied equation to the first wrapped template
                // Any other wrapper receives the cut selection in the template that was current
                // before the cut.
                eq.setCurrentTemplate(wrapper);
                eq.replaceCurrentTemplate(toWrap);
                eq.root.clearSelection();
            }
        }

        // check to see if this insert will cause us to go over allowable character count
        if ((eq.getMaximumCharacterCount() > 0)
                && (BoxUtilities.getCharacterCount(eq.root) > eq.getMaximumCharacterCount())) {
            // When the limit is exceeded after insertion, the listener is told and eqUndo returns
            // to the state stored at the start of this method.
            if (eq.getCharacterCountListener() != null) {
                eq.getCharacterCountListener().maxCharacterCountReached(new EquationCharacterCountEvent(eq,
                        eq.getCharacterCount()));
            }

            eqUndo();

            return false;
        }

        // traverse the inserted boxed and if we have a new template, goto the first one
        if (BoxUtilities.hasTemplate(b)) {
            // With normalization, the current template becomes the leftmost one in the inserted
            // box. Toolbar inserts keep whatever template index was current.
            if (needNormalize) {
                eq.setCurrentTemplateIndex(eq.findLeftmostTemplate(b));
            }

            eq.gotoCurrentTemplate();
        }

        // if we get inserted into an mphantom, need to put it in edit mode
        Box phantom = BoxUtilities.findAncestor(eq.getECursor().getBox(), "welmefen.schema.MPhantom");

        // An insert landing inside an MPhantom puts that phantom into edit mode.
        if (phantom != null) {
            ((MPhantom) phantom).setEditMode(true);
        }

        return true; // yes, we inserted the box
    }

    private void pasteMatrix(boolean ignoreLastCuts) {
        // Whenever the user try to paste some matrix into the equation
        // we need to check first if there is a convenient spot in the
        // TARGET matrix. The best method would be matching the SIZE of the
        // SOURCE matrix.

        Object[] imVal = inMatrix(eq.getECursor().getBox());

        if (imVal != null) {
            int rowsToPaste = clipboard.getNumChildren();
            int colsToPaste = clipboard.getChild(0).getNumChildren();

            int cursorRow = ((Integer) (imVal[0])).intValue();
            int cursorCol = ((Integer) (imVal[1])).intValue();

            int intoMatrixRows = ((Integer) (imVal[2])).intValue();
            int intoMatrixCols = ((Integer) (imVal[3])).intValue();

            Box intoMatrix = (Box) (imVal[4]);

            // With the same row count, the clipboard's columns are spliced into every row at
            // cursorCol. A single-row clipboard takes this path only when ignoreLastCuts is true,
            // i.e. no selection was replaced before the paste.
            if ((rowsToPaste == intoMatrixRows) && (ignoreLastCuts || (rowsToPaste != 1))) {
                // try to paste it as columns.

                // check to see if the cursor if at the last column or the matrix
                // if so we'll need to move the cursor up 1 to start pasting
                if (eq.getECursor().cutLastCol() && !ignoreLastCuts) {
                    // cutLastCol() is asked only when a selection was replaced. When it reports
                    // true, the insert index moves one column to the right.
                    cursorCol++;
                }

                for (int i = 0; i < rowsToPaste; i++) {
                    // Columns go in last to first at the same index, so they end up in their
                    // original order. Inserting B then A at index 1 leaves A, B.
                    for (int j = colsToPaste - 1; j >= 0; j--) {
                        intoMatrix.getChild(i).insertChildAt(clipboard.getChild(i).getChild(j), cursorCol);
                    }
                }

                // done!
            } else if (colsToPaste == intoMatrixCols) {
                // fast-paste: need to check if the cursor is at the last row
                // if so it needs to move one up so that the insert works properly

                if (eq.getECursor().cutLastRow() && !ignoreLastCuts) {
                    cursorRow++;
                }

                // Rows are inserted in reverse for the same reason as the columns above.
                for (int i = rowsToPaste - 1; i >= 0; i--) {
                    intoMatrix.insertChildAt(clipboard.getChild(i), cursorRow);
                }
            } else { // real-painful-paste
                   // check for the size
                boolean enoughSlots = true;

                // The bounds test runs first, so the cell loop below never indexes past the target
                // table.
                if (((rowsToPaste > (intoMatrixRows - cursorRow))) || (colsToPaste > (intoMatrixCols - cursorCol))) {
                    enoughSlots = false;
                } else {
                    for (int i = 0; i < rowsToPaste; i++) {
                        for (int j = 0; j < colsToPaste; j++) {
                            Box tmp_mtd = intoMatrix.getChild(cursorRow + i).getChild(cursorCol + j);

                            // is it an mtd with a single placeholder:
                            if ((tmp_mtd.getNumChildren() != 1) || !(tmp_mtd.getChild(0) instanceof Template)) {
                                // Every target cell must be an mtd holding nothing but one
                                // Template. A single filled cell refuses the whole paste and shows
                                // the error below.
                                enoughSlots = false;
                            }
                        }
                    }
                }

                if (enoughSlots) {
                    for (int i = 0; i < rowsToPaste; i++) {
                        for (int j = 0; j < colsToPaste; j++) {
                            Box tmp_mtd = intoMatrix.getChild(cursorRow + i).getChild(cursorCol + j);
                            Box tmp_cell = clipboard.getChild(i).getChild(j);
                            Box tmp_tem = tmp_mtd.removeChildAt(0);

                            // The placeholder is also dropped from eq's template list, so template
                            // navigation can't reach the removed box.
                            eq.removeTemplate((Template) tmp_tem);

                            for (int k = 0; k < tmp_cell.getNumChildren(); k++) {
                                tmp_mtd.addChild(tmp_cell.getChild(k));
                            }
                        }
                    }
                } else {
                    showMessageBox(Messages.getString("Can't paste: rows and columns don't fit available space."),
                        Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
                }
            }

            // end
            eq.getECursor().setBox(intoMatrix.getChild(cursorRow).getChild(cursorCol));
            eq.getECursor().tunnel();
        } else {
            // Outside a table, the table clipboard is inserted as one box at the cursor.
            eq.insertBox(clipboard);
        }
    }

    /**
     * Checks whether current box is a mtd or has an mtd as ancestor.
     *
     * @param   b   The box to test
     *
     * @return   null  if b is not a mtd or doesn't have an mtd as ancestor.
     * @return   Array[0]  row number of mtd
     * @return   Array[1]  column number of mtd
     */
    private Object[] inMatrix(Box b) {
        // The recursion ends here when no ancestor is an MTd, and the caller treats null as "not
        // in a table".
        if (b == null) {
            return null;
        }

        if (b instanceof MTd) {
            Object[] val = new Object[5];

            val[1] = new Integer(b.getBoxID()); // col
            val[0] = new Integer(b.getParent().getBoxID()); // row
            val[2] = new Integer(b.getParent().getParent().getNumChildren()); // num of rows
            // The column count is the length of the cursor's own row, so a ragged table reports
            // that row's length, not the widest row.
            val[3] = new Integer(b.getParent().getNumChildren()); // num of cols
            val[4] = b.getParent().getParent();

            return val;
        } else {
            return inMatrix(b.getParent());
        }
    }

    ////////////////////////////////////////////////////////////////////
    // ClipboardOwner interface implementation
    ////////////////////////////////////////////////////////////////////

    @Override
    public void lostOwnership(Clipboard cb, Transferable contents) {
        // we have lost the ownership so null the system clipboard and the web applet clipboard
        systemClipboard = null;
        // Clearing the internal clipboard makes the next paste read the system clipboard, so
        // content copied in another program wins over the last internal copy. Nulling
        // systemClipboard makes haveClipboard fetch it again.
        clipboard = null;
    }

    public void resetClipboard() {
        if (eq != null) {
            eq.clearUndoInfo();
        }

        clipboard = null;
        disableUndoMenu();
    }

    public Clipboard getSystemClipboard() {
        if (haveClipboard()) {
            return systemClipboard;
        }

        return null;
    }

    protected boolean haveClipboard() {
        // The clipboard is fetched once and cached. It is fetched again only after lostOwnership
        // clears it.
        if (systemClipboard == null) {
            // if not yet done recapture the system clipboard
            switch (vendor) {
                case VENDOR_NETSCAPE:
                    try {
                        // ask for permission to use the clip board
                        PrivilegeManager.enablePrivilege("UniversalSystemClipboardAccess");
                    } catch (Exception e) {
                        // A refused Netscape privilege is reported, but getSystemClipboard is
                        // still tried below. Only a SecurityException there makes this method
                        // return false.
                        logger.debug("User denied access to system clipboard.", e);
                        showMessageBox(Messages.getString("User denied access to system clipboard."),
                            Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    }

                    break;

                case VENDOR_MICROSOFT:
                    PolicyEngine.assertPermission(PermissionID.UI);

                    break;
                default:
                    break;
            }

            try {
                systemClipboard = getToolkit().getSystemClipboard();
            } catch (SecurityException e) {
                logger.debug("couldn't get system clipboard", e);

                return false;
            }
        }

        return (systemClipboard != null);
    }


    ////////////////////////////////////////////////////////////////////
    // Menu related methods
    ////////////////////////////////////////////////////////////////////
    @Override
    public void enableUndoMenu() {
        if (contextMenu != null) {
            contextMenu.enableUndoMenu();
        }
    }

    @Override
    public void disableUndoMenu() {
        if (contextMenu != null) {
            contextMenu.disableUndoMenu();
        }
    }

    @Override
    public void enablePasteMenu() {
        if (contextMenu != null) {
            contextMenu.enablePasteMenu();
        }
    }

    @Override
    public void disablePasteMenu() {
        if (contextMenu != null) {
            contextMenu.disablePasteMenu();
        }
    }

    public void disableAllMenus() {
    }

    public void enableAllMenus() {
    }

    @Override
    public void updateAll() {
        updateMenu();
    }

    public void updateProperties() {
    }

    public void updateMenu() {
        if (contextMenu != null) {
            // update menu
            if (!eq.haveSelection) {
                contextMenu.disableCutMenu();
                contextMenu.disableCopyMenu();
            } else {
                contextMenu.enableCutMenu();
                contextMenu.enableCopyMenu();
            }
        }
    }

    @Override
    public void showStatusline(String s) {
        setPromptString(s);
    }

    /////////////////////////////////////////////////////////////////////////
    // Repainting
    /////////////////////////////////////////////////////////////////////////

    @Override
    public void repaintAll() {
        // Does nothing while eq is null, for example after notifyComponentHidden.
        if (eq != null) {
            repaintEquation();
            updateAll();
            repaint();
        }
    }

    /**
     * Forces repaint current equation.
     */
    @Override
    public void repaintEquation() {
        if (eq != null) {
            eq.redraw();
            eq.repaint();
        }
    }

    /**
     * Forces repaint current equation and repaints all children.
     */
    public void forceRepaintEquation() {
        if (eq != null) {
            // Data reset is switched on only for this one redraw and off again afterwards.
            eq.setDataReset(true);
            repaintEquation();
            eq.setDataReset(false);
        }
    }


    /** This method is used to put the focus back on the key component.
     *  It is typically used after a focus had been briefly taken away by a dialog.
     */
    @Override
    public void renewFocus() {
        if (ownerApplet != null) {
            // The applet is focused first, then the equation asks for focus within its window.
            ownerApplet.requestFocus();
        }

        if (eq != null) {
            eq.requestFocusInWindow();
        }
    }

    @Override
    public void processCommandID(int id) {
        processCommandID(id, "");
    }

    @Override
    public void processCommandID(int id, char c) {
        processCommandID(id, "" + c);
    }

    @Override
    public void processCommandID(int id, String c) {
        // ProcessCommand handles every id first. This switch then adds the panel-level actions for
        // a few ids.
        ProcessCommand.process(id, c, eq, this);

        switch (id) {
            case 65:

                // The palette dialog is built once, owned by the host window, and reused on later
                // requests.
                if (symbolPaletteDialog == null) {
                    if (window instanceof Frame) {
                        symbolPaletteDialog = new SymbolPaletteDialog(this, (Frame) window);
                    } else if (window instanceof Dialog) {
                        symbolPaletteDialog = new SymbolPaletteDialog(this, (Dialog) window);
                    }

                    symbolPaletteDialog.pack();
                }

                symbolPaletteDialog.setVisible(true);

                break;

            case 112:
                eqCut();

                break;

            case 113:
                eqCopy();

                break;

            case 114:
                eqPaste();

                break;

            case 115:
                eqUndo();

                break;

            case 116:

                if (isZoomingEnabled()) {
                    eqMagnify();
                }

                break;

            case 117:

                if (isZoomingEnabled()) {
                    eqShrink();
                }

                break;

            case 118:
                eqValidate();

                break;

            case 119:
                launchHelp(getMainJavaHelpID());

                break;

            case 140:
                showAboutBox();

                break;

            case 148:

                if (clipboardWindow == null) {
                    // A Frame owns the clipboard window. Any other window is cast to Dialog.
                    if (window instanceof Frame) {
                        clipboardWindow = new ClipboardWindow((Frame) window);
                    } else {
                        clipboardWindow = new ClipboardWindow((Dialog) window);
                    }
                }

                // Shows the system clipboard as text. When that can't be read, the window keeps
                // its previous contents.
                if (haveClipboard()) {
                    try {
                        Transferable contents = systemClipboard.getContents(this);
                        String string_contents = (String) contents.getTransferData(DataFlavor.stringFlavor);
                        clipboardWindow.setContents(string_contents);
                    } catch (Exception e) {
                        logger.debug("error getting contents of clipboard", e);
                    }
                }

                adjustDialogLocation(clipboardWindow);
                clipboardWindow.setVisible(true);
                clipboardWindow.toFront();

                break;

            case 212:
                eqSelectAll();

                break;

            default:
                break;
        }
    }

    /**
     * Attempts to insert a combining character into the cursor position.
     *
     * @param  code   Code of the combining character.
     * @param  storeUndo   Whether to store an undo point.  This is false when we want to do
     *      multiple insertCombining() after using it's public interface (ex: paste)
     *
     * @return   true  if character is inserted
     */
    public boolean insertCombining(String code, boolean storeUndo) {
        boolean charInserted = false;

        Box box;
        int pos;

        // get the position of the cursor
        box = eq.getECursor().getBox();
        // The rules are: the cursor's box must be a token, the cursor must not be at offset 0, and
        // the character before it must not itself be combining. So a base character carries at
        // most one mark, and every refusal only shows a five-second prompt.
        pos = eq.getECursor().getPositionInBox();

        // is it a token?
        if (box.type == 2) {
            // is there a character before the cursor?
            if (pos > 0) {
                // previous char was not a combining character?
                if (!BoxUtilities.isCombining(box.getData(pos - 1))) {
                    // Paste inserts several marks under one undo point and passes false here.
                    if (storeUndo) {
                        eq.storeUndoInfo();
                    }

                    box.insertData(code, pos);

                    // The cursor advances past the inserted mark: inserting at offset 3 leaves it
                    // at 4.
                    eq.getECursor().setPositionInBox(pos + 1);
                    eq.setTainted(true);
                    repaintAll();
                    renewFocus();
                    charInserted = true;
                } else { // previous was a combining character. Do nothing.

                    setPromptString(Messages.getString("Only one combining character at a time is allowed"),
                        5000);
                }
            } else { // no room

                setPromptString(Messages.getString("Combining characters can only be inserted after a regular character"),
                    5000);
            }
        } else {
            // not a token, cant make combining

            setPromptString(Messages.getString("Combining characters can only be inserted in token boxes"),
                5000);
        }

        return charInserted;
    }

    /**
     * Attempts to insert a combining character into the cursor position.
     *
     * @param  code   Code of the combining character.
     */
    @Override
    public boolean insertCombining(String code) {
        return insertCombining(code, true);
    }

    @Override
    public boolean insertBoxFromToolbar(Box b) {
        return insertBoxFromToolbar(b, false);
    }

    /**
     * Called by toolbar.  Inserts a box into the cursor position.
     *
     * @param b       The box to insert.
     * @param wrap    Wraps a selection in the inserted box if true.
     *
     * @see #insertBoxAtCursor()
     */
    @Override
    public boolean insertBoxFromToolbar(Box b, boolean wrap) {
        // clear the syntaxHighlight mode
        if (syntaxFlag) {
            returnToNormalMode();
        }

        boolean boxInserted = insertBoxAtCursor(b, wrap, false);

        if (boxInserted) {
            eq.setTainted(true);
            repaintAll();
            renewFocus();
        }

        return boxInserted;
    }

    @Override
    public void gotoTemplate() {
        // jump to the current template
        eq.gotoCurrentTemplate();
        repaintAll();
        renewFocus();
    }

    @Override
    public void setPromptString(String message) {
        setPromptString(message, 0);
    }

    /*
        Status line text shown for the given time.
        Does nothing here; subclasses may display the message.
    */
    protected void setPromptString(String prompt, int msec) {
        // do nothing
    }

    ////////////////////////////////////////////////////////////////////
    /// Keyboard handling methods
    //////////////////////////////////////////////////////////////////

    /**
     * Method which processes key press events.
     * These are the non-type (i.e. non writable characters) that are processed
     * by a keypress.
     *
     * @param keyCode     The result from KeyEvent.getKeyCode()
     * @param keyChar     The result from KeyEvent.getKeyChar()
     * @param shiftDown   Whether shift is pressed at the time event was generated.
     * @param altDown     Whether alt  is pressed at the time event was generated.
     * @param ctrlDown    Whether ctrl is pressed at the time event was generated.
     * @param metaDown    Whether meta is pressed at the time event was generated.
     */
    public void processKeyPress(int keyCode, char keyChar, boolean shiftDown, boolean altDown,
            boolean ctrlDown, boolean metaDown) {
        // if within syntax highlight mode then return and clear the highlight

        if (syntaxFlag) {
            // Any key first leaves syntax highlight mode, which restores the real tree before it
            // is edited.
            returnToNormalMode();
        }

        // The priority is Ctrl shortcuts, then Meta, F1, Escape, and Alt+F4; all are skipped when
        // shortcuts are disabled. Any other key reaches the input handler only if its char is
        // CONTROL or UNASSIGNED (navigation). Printable characters come through processKeyType, so
        // they are not handled twice.
        if (keyboardShortcutEnabled && ctrlDown) { // process command shortcuts.

            processControlShortcut(keyCode, shiftDown);
        } else if (keyboardShortcutEnabled && metaDown) {
            processMetaShortcut(keyCode);
        } else if (keyboardShortcutEnabled && (keyCode == KeyEvent.VK_F1)) {
            processCommandID(119);
        } else if (keyboardShortcutEnabled && (keyCode == KeyEvent.VK_ESCAPE)) {
            eqQuit();
        } else if (keyboardShortcutEnabled && (keyCode == KeyEvent.VK_F4) && altDown
                && SystemInfo.OS_NAME.startsWith("windows")) {
            // Alt+F4 quits only when the OS name starts with "windows".
            eqQuit();
        } else if (Character.getType(keyChar) == Character.CONTROL || Character.getType(keyChar) == Character.UNASSIGNED) {
            // process navigation keys; printable characters are handled by processKeyType

            ih.processEvent(keyCode, KeyEvent.CHAR_UNDEFINED, shiftDown);
        }
    }

    /** Method which processes key type events. These are usually the
     *  printable characters that are used for equation editing.
     *
     * @param keyChar     The result from KeyEvent.getKeyChar()
     * @param shiftDown   Whether shift is pressed at the time event was generated.
     * @param altDown     Whether alt  is pressed at the time event was generated.
     * @param ctrlDown    Whether ctrl is pressed at the time event was generated.
     * @param metaDown    Whether meta is pressed at the time event was generated.
     */
    public void processKeyType(char keyChar, boolean shiftDown, boolean altDown,
            boolean ctrlDown, boolean metaDown) {
        // if within syntax highlight mode then return and clear the highlight

        if (syntaxFlag) {
            // Leaves highlight mode for every typed key, even ones ignored below. Ctrl and Meta
            // combinations were handled on key press and are skipped here.
            returnToNormalMode();
        }

        // if it is not a control key, the process key event
        if (!ctrlDown && !metaDown) {
            // ignore control and unassigned characters

            if ((Character.getType(keyChar) == Character.CONTROL)
                    || (Character.getType(keyChar) == Character.UNASSIGNED)) {
                return;
            }

            // call input handler
            ih.processEvent(KeyEvent.VK_UNDEFINED, keyChar, shiftDown);
        }
    }


    // handles control shortcut
    protected boolean processControlShortcut(int keyCode, boolean shiftDown) {
        // Returns true when the key was consumed. Ctrl+6 and Ctrl+minus count only with Shift;
        // otherwise they fall through to false.
        switch (keyCode) {
            case KeyEvent.VK_T: // TEXT (mt)
                insertBoxFromToolbar(Template.makeMText(eq.getECursor().getParent()), true);

                return true;

            case KeyEvent.VK_F: // Fraction
            case KeyEvent.VK_SLASH:
                insertBoxFromToolbar(Template.makeMFrac(eq.getECursor().getParent(), eq), true);

                return true;

            case KeyEvent.VK_O: // OPEN
                eqOpen();

                return true;

            case KeyEvent.VK_S: // SAVE
                eqSave();

                return true;

            case KeyEvent.VK_N: // NEW
                eqNew();

                return true;

            case KeyEvent.VK_Q: // QUIT or SQRT

                // Shift+Q inserts a square root. Plain Ctrl+Q quits.
                if (shiftDown) { // square root
                    insertBoxFromToolbar(Template.makeMSqrt(eq.getECursor().getParent(), eq), true);
                } else {
                    eqQuit();
                }

                return true;

            // zooming
            case KeyEvent.VK_RIGHT:
            case KeyEvent.VK_PERIOD:
            case MS_PERIOD:

                if (isZoomingEnabled()) {
                    eqMagnify();
                }

                return true;

            case KeyEvent.VK_LEFT:
            case KeyEvent.VK_COMMA:
            case MS_COMMA:

                if (isZoomingEnabled()) {
                    eqShrink();
                }

                return true;

            case KeyEvent.VK_Z: // UNDO (z)
                eqUndo();

                return true;

            case KeyEvent.VK_X: // CUT
                eqCut();

                return true;

            case KeyEvent.VK_C: // COPY
                eqCopy();

                return true;

            case KeyEvent.VK_V: // PASTE
                eqPaste();

                return true;

            case KeyEvent.VK_A: // SELECT ALL
                eqSelectAll();

                return true;

            case KeyEvent.VK_0:
            case KeyEvent.VK_9:
                insertBoxFromToolbar(Template.makeParen(eq.getECursor().getParent(), eq), true);

                return true;

            case KeyEvent.VK_HOME:
                eq.getECursor().moveEquationHome();
                repaintAll();

                return true;

            case KeyEvent.VK_END:
                eq.getECursor().moveEquationEnd();
                repaintAll();

                return true;

            case KeyEvent.VK_R:

                if (shiftDown) { // nth root
                    insertBoxFromToolbar(Template.makeMRoot(eq.getECursor().getParent(), eq), true);
                } else { // row
                    insertBoxFromToolbar(Template.makeMRow(eq.getECursor().getParent(), eq), true);
                }

                return true;

            case KeyEvent.VK_B: // MSUB
                insertBoxFromToolbar(Template.makeMSub(eq.getECursor().getParent(), eq), true);

                return true;

            case KeyEvent.VK_J:
            case KeyEvent.VK_L:
            case KeyEvent.VK_H: { // MSUP, MSUB or MSUBSUP around the current box

                // grab the item currently under the cursor
                // it it is anything but an empty mrow/mtd we'll have to wrap it
                // in our new template
                Box cbox = eq.getECursor().getBox();
                String className = cbox.getClass().getName();

                if (className.equals("welmefen.schema.MRow") || className.equals("welmefen.schema.MTd")) {
                    // An empty MRow or MTd (exact class) has nothing to attach a script to, so the
                    // key beeps and is consumed.
                    if (cbox.getNumChildren() == 0) { // nothing in you
                        Toolkit.getDefaultToolkit().beep();

                        return true;
                    }
                }

                Box tt = null;

                // H gives a superscript, L a subscript, and J both.
                if (keyCode == KeyEvent.VK_H) {
                    tt = Template.makeMSup(eq.getECursor().getParent(), eq);
                } else if (keyCode == KeyEvent.VK_L) {
                    tt = Template.makeMSub(eq.getECursor().getParent(), eq);
                } else {
                    tt = Template.makeMSubsup(eq.getECursor().getParent(), eq);
                }

                // if the cursor is on a function application operator, highlight the box
                // before it instead and drop the operator
                if ((cbox instanceof MO) && cbox.getUData().equals("\u2061")) {
                    // On a function application operator (U+2061), the script goes on the box
                    // before it and the operator is removed from its parent.
                    Box parent = cbox.getParent();
                    Box previous = parent.getChild(cbox.getBoxID() - 1);

                    // get rid of the operator
                    parent.removeChildAt(cbox.getBoxID());

                    // now highlight
                    eq.getECursor().highlight(previous);
                } else {
                    // to highlight
                    eq.getECursor().highlight(cbox);
                }

                insertBoxFromToolbar(tt, true);

                return true;
            }

            case KeyEvent.VK_U: // UNDO (u)
                eqUndo();

                return true;

            case KeyEvent.VK_Y:
                insertBoxFromToolbar(Template.makeMStyle(eq.getECursor().getParent(), eq), true);

                return true;

            case KeyEvent.VK_P:

                if (shiftDown) {
                    // parens
                    insertBoxFromToolbar(Template.makeParen(eq.getECursor().getParent(), eq), true);
                } else {
                    // MSUP
                    insertBoxFromToolbar(Template.makeMSup(eq.getECursor().getParent(), eq), true);
                }

                return true;

            case KeyEvent.VK_M:
                processCommandID(224);

                return true;

            case KeyEvent.VK_I:
                insertBoxFromToolbar(Template.makeDefiniteIntegral(eq.getECursor().getParent(), eq),
                    true);

                return true;

            case KeyEvent.VK_OPEN_BRACKET:
            case 161:
                charUngroup();

                return true;

            case KeyEvent.VK_CLOSE_BRACKET:
            case 162:
                charGroup();

                return true;

            case KeyEvent.VK_6: // sup

                if (shiftDown) {
                    insertBoxFromToolbar(Template.makeMSup(eq.getECursor().getParent(), eq), true);

                    return true;
                }

                break;

            case KeyEvent.VK_MINUS: // sub
            case MS_UNDERSCORE:

                if (shiftDown) {
                    insertBoxFromToolbar(Template.makeMSub(eq.getECursor().getParent(), eq), true);

                    return true;
                }

                break;

            default:
                break;
        }

        return false;
    }

    protected void processMetaShortcut(int keyCode) {
        // meta is only used for shortcuts when in macos

        if (SystemInfo.OS_NAME.startsWith("mac")) {
            // Meta shortcuts act only when the OS name starts with "mac". W and Q both quit.
            switch (keyCode) {
                case KeyEvent.VK_W: // QUIT
                case KeyEvent.VK_Q: // QUIT
                    eqQuit();

                    break;

                case KeyEvent.VK_O: // OPEN
                    eqOpen();

                    break;

                case KeyEvent.VK_S: // SAVE
                    eqSave();

                    break;

                case KeyEvent.VK_N: // NEW
                    eqNew();

                    break;

                case KeyEvent.VK_Z: // UNDO (z)
                    eqUndo();

                    break;

                case KeyEvent.VK_X: // CUT
                    eqCut();

                    break;

                case KeyEvent.VK_C: // COPY
                    eqCopy();

                    break;

                case KeyEvent.VK_V: // PASTE
                    eqPaste();

                    break;

                case KeyEvent.VK_A: // SELECT ALL
                    eqSelectAll();

                    break;

                default:
                    break;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////
    // Settors/Gettors for eq/editpanel properties.
    ////////////////////////////////////////////////////////////////////

    public int getPointSize() {
        // Returns the zoomed screen size, not the stored base size. getBaseFontSize returns the
        // unzoomed value. Callers comparing sizes must pick the one they mean.
        return getScreenFontSize();
    }

    public void setPointSize(int size) {
        int oldSize = getZoomFactor() * pointSize;

        setScreenFontSize(BoxUtilities.convertPointSize(size));

        if (eqInitialized && (pointSize != oldSize)) {
            eq.setPointSize(pointSize);
            eq.setZoomFactor(getZoomFactor());
        }
    }

    public int getBaseFontSize() {
        return pointSize;
    }

    public void setBaseFontSize(int size) {
        pointSize = size;
    }

    public int getScreenFontSize() {
        // This is the zoomed size in integer percent. At index 2 (150), a base of 20 gives 150 *
        // 20 / 100 = 30. At 67 the same base gives 1340 / 100 = 13, because integer division
        // truncates.
        return zoomTable[zoomIndex] * pointSize / 100;
    }

    private void setScreenFontSize(int size) {
        // Setting a size also resets the zoom, to the table entry equal to 100 or to index 0 if
        // the table has none. So updateEquationProperties always leaves the editor at that zoom.
        pointSize = size;
        zoomIndex = getOriginalSizeIndex();
    }

    //////////////////////////////////////////////////////////////////////
    // Boolean Switches for elements
    //////////////////////////////////////////////////////////////////////

    /** Method which toggles the highlighting of the syntax of equation. */
    public void highlightSyntax(boolean turnOn) {
        // if not in hightlight on mode then shut down
        if (!turnOn) {
            if (syntaxFlag) {
                returnToNormalMode();
                repaintAll();
                renewFocus();
            }

            return;
        }

        // if this is on already, just return
        if (syntaxFlag) {
            return;
        }

        // clear any selection before validating
        if (eq.haveSelection) {
            // The selection is cleared before copying, so the copy carries no selection state.
            eq.root.clearSelection();
        }

        // keep the original tree to restore it later
        safeRoot = eq.root;

        // work on a copy of the tree
        eq.setRoot(eq.root.getCopy(), new ContentBox(eq));

        // move the cursor to the peer box in the copy
        Box newCursorLoc = BoxUtilities.findPeerInTree(safeRoot, eq.root, eq.getECursor().getBox());
        // The cursor moves to the matching box in the copy at the same offset. returnToNormalMode
        // maps it back through getBackPtr.
        eq.getECursor().setBox(newCursorLoc, eq.getECursor().getPositionInBox());

        // The white background and the stripped background attributes apply to the copy only.
        // safeRoot keeps its colours.
        eq.initBG(Color.white);
        clearBackground(eq.root);

        // check the syntax
        String message;

        try {
            // Validation errors are attached as messages to the copy's boxes. Only the two
            // converter exceptions are caught.
            P2CConverter.validateSyntax(eq);
            syntaxOK = true;
            message = Messages.getString("Syntax OK");
        } catch (TNormalizationException tne) {
            logger.debug("error normalizing equation", tne);

            eq.registerMessage(new Message(tne.getBox(), tne.getString()));
            syntaxOK = false;
            message = tne.getString();
        } catch (P2CConverterException pce) {
            logger.debug("error converting equation", pce);

            eq.registerMessage(new Message(pce.getBox(), pce.getString()));
            syntaxOK = false;
            message = pce.getString();
        }

        if (!syntaxOK) {
            Toolkit.getDefaultToolkit().beep();
        }

        setPromptString(message, 5000);
        repaintAll();
        renewFocus();

        // The flag is set last, even when validation fails. Every edit path calls
        // returnToNormalMode while it is set.
        syntaxFlag = true;
    }

    public Image getEquationImage() {
        // Uses the current zoomed size converted back to screen DPI, on a white background.
        return getEquationImage(BoxUtilities.internalToScreenDPI(getScreenFontSize()), "#ffffff");
    }

    public Image getEquationImage(int fontSize) {
        return getEquationImage(fontSize, "#ffffff");
    }

    public Image getEquationImage(int fontSize, String bgColor) {
        return getEquationImage(fontSize, 0, "black", bgColor, "left", "top", defaultXPadding,
                defaultYPadding, -1, 0, 0);
    }

    public Image getEquationImage(int fontSize, int dpi, String fgColor, String bgColor, String halignment,
            String valignment, int border, int breakwidth, int width, int height) {
        // border is used for both the x and the y padding.
        return getEquationImage(fontSize, dpi, fgColor, bgColor, halignment, valignment, border, border,
                breakwidth, width, height);
    }

    public Image getEquationImage(int fontSize, int dpi, String fgColor, String bgColor, String halignment,
            String valignment, int xpad, int ypad,
            int breakwidth, int width, int height) {
        // Padding never goes below the defaults: an xpad of 0 becomes 1.
        if (xpad < defaultXPadding) {
            xpad = defaultXPadding;
        }

        if (ypad < defaultYPadding) {
            ypad = defaultYPadding;
        }

        return eq.getEquationImage(fontSize, dpi, fgColor, bgColor, 0, false, halignment, valignment, xpad, ypad,
                breakwidth, width, height);
    }

    /**
     * Sets MathML to the source view.
     * It parses the MathML and generates markup tree.
     *
     * @param mml MathML string
     * @return true if MathML is parsed into source view successfully
     */
    protected boolean setMathMLSourceOnly(String mml) {
        try {
            eq.setRoot(new Box(eq), new ContentBox(eq));
            eq.initFG();
            eq.initBG();

            if (errH == null) {
                errH = new ErrorHandler(myColor);
            }

            parser.parse(mml, null, eq.markupRoot, errH);

            return true;
        } catch (ParseException pe) {
            logger.warn("Parse Exception", pe);

            return false;
        } catch (Exception e) {
            logger.error("Error parsing equation", e);

            return false;
        }
    }

    /**
     * Sets mathml at the equation's initialization,
     * parses the mathml and automatically layouts/repaints.
     *
     * @param mml String of markup
     *
     * @return true for success
     */
    public boolean initDesignViewMathML(String mml) {
        return initDesignViewMathML(mml, true);
    }

    /**
     * Sets mathml at the equation's initialization,
     * parses the mathml and automatically layouts/repaints.
     *
     * @param mml          The markup
     * @param forceRepaint Repaints at the end if true
     * @return true for success
     */
    public boolean initDesignViewMathML(String mml, boolean forceRepaint) {
        boolean isValid = setMathMLInternal(mml, false, false);

        // Before the editor is shown nothing is repainted or marked. startEditing clears the dirty
        // flag after parsing.
        if (eqShown) {
            if (forceRepaint) {
                repaintAll();
                renewFocus();
                eq.setTainted(false);
            } else {
                eq.setTainted(true);
            }
        }

        return isValid;
    }

    /**
     * Used to set the equation in the EquationEditor to the given string.
     * If the equation is not shown yet, the markup is kept and parsed when editing starts.
     */
    @Override
    public boolean setMathML(String mml) {
        return setMathML(mml, false);
    }

    public boolean setMathML(String mml, boolean fromInsert) {
        boolean isValid = setMathMLInternal(mml, fromInsert, true);

        if (eqShown) {
            repaintAll();
            renewFocus();
        }

        // Inserts mark the equation dirty. A plain set counts as the new clean state.
        if (fromInsert) {
            eq.setTainted(true);
        } else {
            eq.setTainted(false);
        }

        return isValid;
    }

    /**
     * Set MathML to the equaion editor.
     *
     * @param mml         MathMLString
     * @param fromInsert  Insert into current cursor with cursor/equation normalization
     * @param storeUndo   Store undo info before processing new MathML
     *
     * @return true if MathML is sucessfully parsed into equation editor
     */
    protected boolean setMathMLInternal(String mml, boolean fromInsert, boolean storeUndo) {
        // Before the editor is shown, the markup is only stored and reported as valid.
        // startEditing parses it later, so a parse error only shows up then. Every caller that
        // reports validity (setMathML, initDesignViewMathML, loadEquation) therefore returns
        // success at that stage.
        if (!eqShown) {
            mathmlString = mml;

            return true;
        }

        // always filter out characters that have a bad mapping
        mml = CharFilter.filterIn(mml);

        try {
            if (storeUndo) {
                // Undo is stored before the root is replaced, so a rejected insert below can call
                // eq.undo.
                eq.storeUndoInfo();
            }

            eq.root.clearSelection();
            eq.clearCursorPIInfo();
            eq.setRoot(new Box(eq), new ContentBox(eq));

            eq.initBG();
            eq.initFG();

            if (errH == null) {
                errH = new ErrorHandler(myColor);
            }

            parser.parse(mml, null, eq.markupRoot, errH);
            // ready for editing, as an insert or paste is: the edited tree is what gets written
            BoxUtilities.resetContentPeers(eq.root);

            // This is the fix for insert with combining characters.
            if (fromInsert && (getCombiningChar(eq.root) != null)) {
                // A lone combining character can't stand as the content of an insert. The freshly
                // parsed tree is undone and false is returned.
                setPromptString(Messages.getString("Combining characters can only be inserted after a regular character"),
                    5000);

                eq.undo();

                return false;
            }

            // would inserting this MathML put us over the max character count?
            if (fromInsert && (eq.getMaximumCharacterCount() > 0)
                    && (BoxUtilities.getCharacterCount(eq.root) > eq.getMaximumCharacterCount())) {
                if (eq.getCharacterCountListener() != null) {
                    eq.getCharacterCountListener().maxCharacterCountReached(new EquationCharacterCountEvent(eq,
                            eq.getCharacterCount()));
                }

                eqUndo();

                return false;
            }

            // the root should have a single MRow (or MStyle) as outmost child.

            if (eq.root.getNumChildren() == 0) {
                // empty array between the math statements
                MRow mrow = new MRow(eq.root);
                // The root invariant is exactly one child, whose class is exactly MRow or MStyle;
                // placeCursorAtBegin and placeCursorAtEnd read child 0. An empty math element gets
                // an empty MRow, and text nodes on the root move into it.
                eq.root.addChild(mrow);

                // move text nodes from the root equation to our new mrow
                for (int i = 0; i < eq.root.getNumTextNodes(); i++) {
                    mrow.addTextNode(eq.root.getTextNode(i));
                }

                eq.root.removeAllTextNodes();

                // keep the selection on the new mrow
                if (eq.haveSelection && eq.root.isReverseVideo()) {
                    mrow.setReverseVideo(true);
                }
            } else if ((eq.root.getNumChildren() > 1)
                    || !(eq.root.getChild(0).getClass().getName().equals("welmefen.schema.MRow")
                    || eq.root.getChild(0).getClass().getName().equals("welmefen.schema.MStyle"))) {
                // wrap the top-level children in an mrow
                MRow mrow = new MRow(eq.root);

                // If top level is a symbol (e.g <math><mi>a<mi></math>) then wrap in a mrow.
                for (int i = 0; i < eq.root.getNumChildren(); i++) {
                    // Several top-level children, or one that isn't exactly MRow or MStyle (a
                    // subclass doesn't count), are wrapped. For example, a math element holding mi
                    // a and mo + becomes one mrow holding both.
                    mrow.addChild(eq.root.getChild(i));
                }

                eq.root.removeAllChildren();
                eq.root.addChild(mrow);

                // move the text nodes onto our new mrow
                for (int i = 0; i < eq.root.getNumTextNodes(); i++) {
                    mrow.addTextNode(eq.root.getTextNode(i));
                }

                eq.root.removeAllTextNodes();

                if (eq.haveSelection) {
                    Normalizer.fixReverseVideo(mrow);
                }
            }

            //Normalization needed to fix issues with combining characters:
            Normalizer.fixCombining(eq.root);
            eq.getECursor().setPositionInBox(eq.getECursor().getBox().getDataLength());
            Normalizer.insertWrappers(eq.root);

            Normalizer.stripWrappers(eq.root, true);

            // need to re-assign the templates for this operation and remove the old
            eq.removeAllTemplates();
            eq.addAllTemplates(eq.root);


            eq.root.checkTextNodesRecursive();

            // If paste data had selection, add selection to current document
            if (eq.haveSelection) {
                // When the markup carries a selection, the cursor goes to the right end of it. If
                // the selection is the root or the top row, the cursor goes to the last box of
                // that row. A selection eq can't handle is dropped and the cursor goes to the end.
                if (EquationUtilities.isEquationSelectable(eq)) {
                    // if the right most selection is the root or the first MAIN child then
                    // pick the very last child for the cursor position
                    if ((eq.rightmostSelection == eq.root)
                            || (eq.rightmostSelection == eq.root.getChild(0))) {
                        eq.getECursor().setBox((Box) eq.root.getChild(0).getLastChild());
                    } else {
                        eq.getECursor().setBox(eq.rightmostSelection);
                    }
                } else {
                    // do this since you have an invalid location
                    eq.root.clearSelection();
                    placeCursorAtEnd();
                }
            } else if (eq.getCursorOwner() != null) {
                // Otherwise the owner recorded before the reparse places the cursor again. Its
                // reverse video is cleared first, so a stale highlight doesn't stay on screen.
                eq.getCursorOwner().setReverseVideoRecursive(false);

                // reset the cursor position to the true location
                Cursor cursor = eq.getECursor();
                Box owner = eq.getCursorOwner();

                if (owner == eq.root) {
                    if (eq.isCursorAtBegin()) {
                        placeCursorAtBegin();
                    } else {
                        placeCursorAtEnd();
                    }
                } else if ((owner instanceof MAlignGroup) || (owner instanceof MAlignMark)) {
                    // move the cursor to the next sibling if possible

                    Box tempBox = (Box) owner.getNextSibling(false);

                    // Alignment marks never keep the cursor. It moves to the next sibling at its
                    // start, else onto the previous sibling. With neither sibling it stays where
                    // setRoot left it.
                    if (tempBox != null) {
                        cursor.setBox(tempBox);
                        cursor.setAtBegin(true);
                    } else {
                        // otherwise go back to the previous sibling
                        tempBox = (Box) owner.getPreviousSibling(false);

                        if (tempBox != null) {
                            cursor.setBox(tempBox);
                        }
                    }
                } else if (eq.isCursorAtBegin() || (eq.getCursorPosInOwner() == 0)) { // if cursor up against left edge
                    // place the cursor after the preceding text node or sibling
                    Box parent = owner.getParent();
                    Box prevBox = (Box) owner.getPreviousSibling(false);
                    TextNode prevTextNode = null;

                    if ((parent != null) && parent.canDisplayTextNode()) {
                        // Scanned from the end. The first text node positioned before the owner
                        // stops the scan, which relies on text nodes being ordered by position.
                        for (int i = parent.getNumDisplayTextNodes() - 1; i >= 0; i--) {
                            TextNode temp = parent.getDisplayTextNode(i);

                            if (temp.getPosInChildren() == owner.getBoxID()) {
                                prevTextNode = temp;
                                break;
                            } else if (temp.getPosInChildren() < owner.getBoxID()) {
                                // no text nodes between the cursor owner and text node
                                break;
                            }
                        }
                    }

                    // The placement order is: onto the text node at the owner's position, else
                    // onto the previous sibling, else onto the owner with the cursor at its start.
                    if (prevTextNode != null) {
                        cursor.setBox(prevTextNode);
                    } else if (prevBox != null) {
                        cursor.setBox(prevBox);
                    } else { // no sibling, the owner must be the first child
                        cursor.setBox(owner);
                        cursor.setAtBegin(true);
                    }
                } else {
                    cursor.setBox(owner);
                }

                MAction action = (MAction) BoxUtilities.findAncestor(cursor.getBox(),
                        "welmefen.schema.MAction");

                // For an action of type 2 the cursor must sit inside the active child. Otherwise
                // it is moved onto that child.
                if ((action != null) && (action.getActionType() == 2)) {
                    // keep the cursor inside the active child of the action
                    Box activeChild = action.getActiveChild();
                    if (!BoxUtilities.hasChildInTree(activeChild, cursor.getBox())) {
                        cursor.setBox(activeChild);
                    }
                }

                if (eq.getCursorPosInOwner() > 0) {
                    cursor.setPositionInBox(eq.getCursorPosInOwner());
                }

                // move the cursor down until it reaches a valid insertion point
                if (!BoxUtilities.isValidInsertionPoint(cursor.getBox())) {
                    // Descends until it reaches an insertion point or a box without children, so
                    // the loop ends at a leaf at the latest. The side (begin or end) follows
                    // isAtBegin.
                    if (cursor.isAtBegin()) {
                        cursor.enter(false);

                        while (!BoxUtilities.isValidInsertionPoint(cursor.getBox()) && (cursor.getBox().getNumChildren() != 0)) {
                            cursor.enter(false);
                        }
                    } else {
                        cursor.enter(true);

                        while (!BoxUtilities.isValidInsertionPoint(cursor.getBox()) && (cursor.getBox().getNumChildren() != 0)) {
                            cursor.enter(true);
                        }
                    }
                }

                Box cursorAt = cursor.getBox();

                // atTop is true only when the cursor ends on the top row itself.
                if (cursorAt == eq.root.getChild(0)) {
                    eq.setAtTop(true);
                } else {
                    eq.setAtTop(false);
                }
            } else { // This will move the cursor to the left most template

                // With no recorded owner, the cursor goes to the first template if there is one.
                // Otherwise it goes to the end for inserts and to the start for plain loads.
                if (eq.getNumTemplates() > 0) {
                    eq.setCurrentTemplateIndex(0);
                    eq.gotoCurrentTemplate();
                    eq.setAtTop(false);
                } else {
                    if (fromInsert) {
                        // put the cursor at the very end.
                        placeCursorAtEnd();
                    } else {
                        // just move the cursor to the front.
                        placeCursorAtBegin();
                    }
                }
            }

            Box phantom = BoxUtilities.findAncestor(eq.getECursor().getBox(), "welmefen.schema.MPhantom");

            if (phantom != null) {
                ((MPhantom) phantom).setEditMode(true);
            }

            correctMathNode();
        } catch (ParseException pe) {
            logger.warn("Parse exception, reset the equation", pe);

            // On a parse error the equation is reset to an empty math/mrow. storeUndo is false, so
            // the reset adds no undo step, and eqShown is true, so the reset is parsed at once.
            // The caller still gets false.
            setMathMLInternal(EMPTY_EQUATION, false, false);

            return false;
        } catch (Exception e) {
            // Other exceptions don't reset the equation. They only log and return false.
            logger.error("error parsing the equation", e);
            e.printStackTrace();

            return false;
        }

        return true;
    }

    /*
     * Inserts MathML at the cursor position without wrapping.
     */
    public void insertMathMLAtCursor(String mml) {
        insertMathMLAtCursor(mml, false);
    }

    @Override
    public void insertMathMLAtCursor(String mml, boolean wrap) {
        // errors are trapped so that JavaScript callers don't see them
        try {
            eqInsert(mml, wrap);
        } catch (Exception e) {
            logger.error("Problem with JavaScript insertMathMLAtCursor call", e);
        }
    }

    public int getAppletHeight() {
        // Measures with default padding and baseline alignment, without a relayout, so the current
        // size and zoom are used.
        int oldXPadding = eq.getXPadding();
        int oldYPadding = eq.getYPadding();
        String oldValign = eq.getVAlign();

        eq.setXPadding(defaultXPadding);
        eq.setYPadding(defaultYPadding);
        eq.setVAlign("baseline");
        eq.generatingImage = true;

        int val = eq.getPreferredHeight();

        eq.setXPadding(oldXPadding);
        eq.setYPadding(oldYPadding);
        eq.setVAlign(oldValign);
        eq.generatingImage = false;

        return val;
    }

    public int getAppletHeight(int mysize) {
        int oldPtsize = eq.getPointSize();
        float oldZoom = eq.getZoomFactor();
        int oldXPadding = eq.getXPadding();
        int oldYPadding = eq.getYPadding();
        String oldValign = eq.getVAlign();

        // This is a temporary layout at mysize, with zoom 100, default padding and baseline
        // alignment. All five values are restored and the tree is laid out again, so the on-screen
        // layout matches the restored state.
        eq.setPointSize(mysize);
        eq.setZoomFactor(100.0f);
        eq.setXPadding(defaultXPadding);
        eq.setYPadding(defaultYPadding);
        eq.setVAlign("baseline");
        eq.generatingImage = true;
        eq.root.layout();

        int val = eq.getPreferredHeight();

        eq.setPointSize(oldPtsize);
        eq.setZoomFactor(oldZoom);
        eq.setXPadding(oldXPadding);
        eq.setYPadding(oldYPadding);
        eq.setVAlign(oldValign);
        eq.generatingImage = false;
        eq.root.layout();

        return val;
    }

    public int getPreferredHeight() {
        int oldPadding = eq.getYPadding();

        eq.setYPadding(defaultYPadding);
        eq.generatingImage = true;

        int val = eq.getPreferredHeight();

        eq.setYPadding(oldPadding);
        eq.generatingImage = false;

        return val;
    }

    public int getPreferredHeight(int fontSize) {
        // When the requested size equals the zoomed screen size, the current layout already
        // matches and is measured as is. Otherwise a temporary unzoomed redraw at that size is
        // measured and then undone.
        if (fontSize != getScreenFontSize()) {
            int oldPtsize = eq.getPointSize();
            float oldZoom = eq.getZoomFactor();
            int oldPadding = eq.getYPadding();

            eq.setPointSize(fontSize);
            eq.setZoomFactor(100.0f);
            eq.setYPadding(defaultYPadding);
            eq.generatingImage = true;
            eq.redraw();

            int val = eq.getPreferredHeight();

            eq.setPointSize(oldPtsize);
            eq.setZoomFactor(oldZoom);
            eq.setYPadding(oldPadding);
            eq.generatingImage = false;
            eq.redraw();

            return val;
        } else {
            return getPreferredHeight();
        }
    }

    public int getPreferredWidth() {
        int oldPadding = eq.getXPadding();

        eq.setXPadding(defaultXPadding);

        int val = eq.getPreferredWidth();

        eq.setXPadding(oldPadding);

        return val;
    }

    public int getPreferredWidth(int fontSize) {
        // Uses the same temporary-size scheme as getPreferredHeight(int), with horizontal padding.
        if (fontSize != getScreenFontSize()) {
            int oldPtsize = eq.getPointSize();
            float oldZoom = eq.getZoomFactor();
            int oldPadding = eq.getXPadding();

            eq.setPointSize(fontSize);
            eq.setZoomFactor(100.0f);
            eq.setXPadding(defaultXPadding);
            eq.generatingImage = true;
            eq.redraw();

            int val = eq.getPreferredWidth();

            eq.setPointSize(oldPtsize);
            eq.setZoomFactor(oldZoom);
            eq.setXPadding(oldPadding);
            eq.generatingImage = false;
            eq.redraw();

            return val;
        } else {
            return getPreferredWidth();
        }
    }

    // ascent of the equation root
    public int getPreferredAscent() {
        return eq.root.getAscent();
    }

    // ascent of the equation root at the given font size
    public int getPreferredAscent(int fontSize) {
        // Uses the same temporary-size scheme, without touching padding.
        if (fontSize != getScreenFontSize()) {
            int origPtsize = eq.getPointSize();
            float oldZoom = eq.getZoomFactor();

            eq.setPointSize(fontSize);
            eq.setZoomFactor(100.0f);
            eq.generatingImage = true;
            eq.redraw();

            int val = eq.root.getAscent();

            eq.setPointSize(origPtsize);
            eq.setZoomFactor(oldZoom);
            eq.generatingImage = false;
            eq.redraw();

            return val;
        } else {
            return getPreferredAscent();
        }
    }


    public void hideToolbar() {
        // tbShown prevents removing or adding the toolbar twice. Focus is renewed in either case.
        if (tbShown) {
            toolbarContainer.remove(palToolbar);
            toolbarContainer.validate();
            tbShown = false;
        }

        renewFocus();
    }

    public void showToolbar() {
        if (!tbShown) {
            addPalToolbar(palToolbar);
            toolbarContainer.validate();
            tbShown = true;
        }

        renewFocus();
    }

    // returns the Equation
    public Equation getMathMLDocument() {
        return eq;
    }

    protected String getMathMLTags(boolean escapeSpecialChar, boolean useDefaultFormat) {
        int escapePref;

        if (escapeSpecialChar) {
            escapePref = 1;
        } else {
            escapePref = 0;
        }

        return EquationUtilities.getFormattedMathML(eq, 1,
                0, false, "", 0,
                escapePref, true, false, false);
    }

    /**
     * Returns the first math element of s, with an optional letters-only namespace prefix. Text
     * before the first '<' is dropped. Returns null when there is no '<', no "math" after it, or
     * no matching close tag.
     */
    private String extractMathML(String s) {
        String mathmlstring = null;
        String prefix = "";
        int tagStart = s.indexOf("<");
        int mathStart = s.indexOf("math", tagStart);

        if ((tagStart >= 0) && (mathStart > tagStart)) {
            boolean hasPrefix = true;

            if (s.charAt(mathStart - 1) != ':') {
                hasPrefix = false;
            }

            // Every character between '<' and the one before "math" must be a letter. "<m:math"
            // gives the prefix "m:". "<m1:math" gives no prefix, and then only a bare "</math>"
            // closes it.
            for (int i = tagStart + 1; i < (mathStart - 1); i++) {
                if (!Character.isLetter(s.charAt(i))) {
                    hasPrefix = false;
                }
            }

            if (hasPrefix) {
                prefix = s.substring(tagStart + 1, mathStart);
            }

            mathmlstring = s.substring(tagStart);

            // substring should be on (</math>+7) or it wont grab
            // </math>
            int end = mathmlstring.indexOf("</" + prefix + "math>");

            // The test is end > 0 rather than end >= 0 because index 0 holds the opening '<' of
            // the math tag, so a close tag can't start there. A missing close tag makes the whole
            // result null.
            if (end > 0) {
                // Seven is the length of "</math>". With the prefix "m:" the cut falls 9
                // characters after end, so "<m:math>x</m:math>" is kept whole, close tag included.
                mathmlstring = mathmlstring.substring(0, end + 7 + prefix.length());
            } else {
                mathmlstring = null;
            }
        }

        return mathmlstring;
    }

    public boolean hasSelection() {
        return eq.haveSelection;
    }

    public void clearSelection() {
        if (eq.haveSelection) {
            eq.root.clearSelection();
        }
    }

    public void highlight(Box b) {
        if (b == eq.root) {
            // Must call highlight all so that the root and cpeer will get
            // highlighted correctly.
            eq.highlightAll();
        } else {
            if (eq.haveSelection) {
                eq.root.clearSelection();
            }

            eq.getECursor().highlight(b);
        }

        // need to set the position so that cursor will be drawn to the arg position
        if ((eq.rightmostSelection == eq.root)
                || (eq.rightmostSelection == eq.root.getChild(0))) {
            // When the whole equation or the top row is selected, the cursor goes on the last box
            // of the top row. Otherwise it goes on the rightmost selected box.
            eq.getECursor().setBox((Box) eq.root.getChild(0).getLastChild());
        } else {
            eq.getECursor().setBox(eq.rightmostSelection);
        }
    }


    public String getEquationForeground() {
        try {
            return eq.root.getDeprecatedAttributePair((short) 4, (short) 80);
        } catch (Exception e) {
            logger.debug("error getting equation foreground color", e);

            // Any failure to read the attribute reports "black". The background getter falls back
            // to "white".
            return "black";
        }
    }

    public void setEquationForeground(String fgColor) {
        Color fgc = ColorDictionary.resolveColor(fgColor);

        // A colour name ColorDictionary can't resolve is ignored, and the current colour stays.
        if (fgc == null) {
            return;
        }

        eqForeground = fgc;

        if (eq != null) {
            eq.setForeground(fgc);
            eq.initFG();
        }
    }

    public String getEquationBackground() {
        try {
            return eq.root.getDeprecatedAttributePair((short) 17, (short) 81);
        } catch (Exception e) {
            logger.debug("error getting equation background color", e);

            return "white";
        }
    }

    public void setEquationBackground(String bgColor) {
        Color bgc = ColorDictionary.resolveColor(bgColor);

        if (bgc == null) {
            return;
        }

        eqBackground = bgc;

        if (eq != null) {
            eq.setBackground(bgc);
            eq.initBG();
        }
    }

    @Override
    public void setBackground(Color bg) {
        super.setBackground(bg);

        if (eq != null) {
            eq.setBackground(bg);
            eq.initBG();
        }
    }

    @Override
    public void setForeground(Color fg) {
        super.setForeground(fg);

        if (eq != null) {
            eq.setForeground(fg);
            eq.initFG();
        }
    }

    // property.  AutoItalics for Equation.
    public boolean getAutoItalics() {
        return autoItalics;
    }

    public void setAutoItalics(boolean b) {
        autoItalics = b;

        if (eq != null) {
            eq.setAutoItalics(b);
        }
    }

    // property.  UpperGreekNormal for Equation.
    public boolean getUpperGreekNormal() {
        return isUpperGreekNormal;
    }

    public void setUpperGreekNormal(boolean b) {
        isUpperGreekNormal = b;

        if (eq != null) {
            eq.setUpperGreekNormal(b);
        }
    }

    // property.  AutoStretchy for Equation.
    public boolean getAutoStretchy() {
        return autoStretchy;
    }

    public void setAutoStretchy(boolean b) {
        autoStretchy = b;

        if (ih != null) {
            ih.setAutoStretchy(b);
        }
    }

    // property.  Spacebar behavior.
    public int getSpacebarBehavior() {
        return spacebarBehavior;
    }

    public void setSpacebarBehavior(int spacePref) {
        spacebarBehavior = spacePref;

        if (ih != null) {
            ih.setSpacebarBehavior(spacePref);
        }
    }

    // property.  AutoFunction on for Equation.
    public boolean getAutoFunctions() {
        return autoFunctions;
    }

    public void setAutoFunctions(boolean b) {
        autoFunctions = b;

        // set it on both the input handler and the equation
        if (ih != null) {
            ih.setAutoFunctions(b);
        }

        if (eq != null) {
            eq.setAutoFunctions(b);
        }
    }

    /** Getter method for displayStyle.
     * @true  for display style equation
     * @false for inline style equation
     */
    public boolean getDisplayStyle() {
        String ds = eq.root.getAttributeAsString((short) 21);

        // Only the exact string "true" counts. Any other value, including "True", is false.
        if (ds.equals("true")) {
            return true;
        } else {
            return false;
        }
    }

    /** Setter method for displayStyle.
     * @true  for display style equation
     * @false for inline style equation
     */
    public void setDisplayStyle(boolean b) {
        if (b == true) {
            displayStyle = "true";
        } else {
            displayStyle = "false";
        }

        if (eq != null) {
            // The value is kept in displayStyle even when there is no eq, but it is applied to the
            // root only when eq exists.
            eq.root.attributeEnvironment.setAttribute((short) 21, displayStyle);
        }
    }

    // function name list
    public void setFunctionNameList(String nameList) {
        // create a string tokenizer
        StringTokenizer st = new StringTokenizer(nameList, ",");
        int i;

        // The list is comma-separated and each name is trimmed. Empty fields are skipped, so "sin,
        // cos,,tan" gives sin, cos, tan, and the array has no null slots.
        int num = st.countTokens();

        String[] names = new String[num];
        i = 0;

        while (st.hasMoreTokens()) {
            // add the new name to the array of strings
            names[i++] = st.nextToken().trim();
        }

        Normalizer.setFunctionNameList(names);
    }

    public void setErrorHandler(ErrorHandlerInterface err) {
        errH = err;
    }

    public void closeErrorHandler() {
        if (errH != null) {
            errH.close();
        }
    }

    public void setDefaultContentHints(String hints) {
        if (eq != null) {
            eq.setDefaultContentHints(hints);
        }
    }

    public void setDefaultEquationFont(Font f) {
        FontBroker.setDefaultFont(f);
    }

    public void setDefaultEquationStyle(String fontname, int size, String fgcolor, String bgcolor) {
        eq.root.attributeEnvironment.setAttribute((short) 3, fontname);
        eq.root.attributeEnvironment.setAttribute((short) 0, size + "");
        eq.root.attributeEnvironment.setAttribute((short) 4, fgcolor);
        eq.root.attributeEnvironment.setAttribute((short) 17, bgcolor);
    }

    public void setAutoLineBreakEnabled(boolean b) {
        eq.setAutoLinebreakEnabled(b);
    }

    public boolean isAutoLineBreakEnabled() {
        return eq.isAutoLinebreakEnabled();
    }

    public void setLineBreakWidth(int w) {
        eq.setLineBreakWidth(w);
    }

    public int getLineBreakWidth() {
        return eq.getLineBreakWidth();
    }

    public void setDSILinebreakOpEnabled(boolean b) {
        eq.setDSILinebreakOpEnabled(b);
    }

    public void setReadOnlyMode(boolean b) {
        // eq and palToolbar must both exist. Read-only mode also stops the blinker from drawing,
        // through isReadOnlyMode.
        eq.setReadOnlyMode(b);

        // turn off the toolbar since there is now nothing for it to do
        palToolbar.setToolbarsEnabled(!b);

        if (b) {
            // turn off the context menu
            eq.setContextMenu(null);
        } else {
            // Leaving read-only mode restores the panel's menu, which is null when context menus
            // are disabled.
            eq.setContextMenu(contextMenu);
        }

        readOnlyMode = b;
    }

    public boolean isReadOnlyMode() {
        return readOnlyMode;
    }

    public boolean isKeyboardShortcutEnabled() {
        return keyboardShortcutEnabled;
    }

    /////////////////////////////////////////////////////////////////////////
    // Menu and shortcut keys related methods
    /////////////////////////////////////////////////////////////////////////
    protected void showAboutBox() {
    }

    public int showWarningDialog(String msg) {
        Object[] buttons = { Messages.getString("Yes"), Messages.getString("No") };

        return JOptionPane.showOptionDialog(this, msg, Messages.getString("Warning"),
            JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, buttons, buttons[0]);
    }

    @Override
    public void showMessageBox(String message, String title, int type) {
        JOptionPane.showMessageDialog(this, message, title, type);
    }

    // adjust the location of the dialog box such that it is centered
    // over the host window.
    protected void adjustDialogLocation(Dialog d) {
        Rectangle r1 = window.getBounds();
        Rectangle r2 = d.getBounds();

        if ((ownerApplet != null) && !window.getClass().getName().equals("sun.applet.AppletViewer")) {
            Point p = ownerApplet.getLocationOnScreen();

            // Centres d over the window. A window at x=100, 600 wide, with a 200-wide dialog gives
            // x = 100 + 200 = 300. Inside an applet, other than in AppletViewer, the applet's
            // screen position is added.
            d.setLocation(p.x + (r1.x + ((r1.width - r2.width) / 2)),
                p.y + (r1.y + ((r1.height - r2.height) / 2)));
        } else {
            d.setLocation(r1.x + ((r1.width - r2.width) / 2), r1.y + ((r1.height - r2.height) / 2));
        }
    }


    // load the equation from a file
    protected String getEquationFromFile(String fileName) throws IOException {

        String equation = "";
        String line = "";

        try {
            // Read as UTF-8, falling back to the platform default encoding if UTF-8 isn't
            // supported. Line breaks are dropped, so "a" then "b" on two lines is read as "ab".
            BufferedReader in = null;

            try {
                in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
            } catch (UnsupportedEncodingException uee) {
                in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)));
            }

            try {
                do {
                    line = in.readLine();

                    if (line != null) {
                        equation += line;
                    }
                } while (line != null);
            } finally {
                in.close();
            }

            return equation;
        } catch (IOException e) {
            logger.error("can't load source file {}", fileName, e);

            // show an error message
            showMessageBox(Messages.getString("Can't load source file:") + fileName,
                Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
            // The error is shown to the user and also rethrown. loadEquation maps it to
            // FILE_LOAD_ERROR.
            throw e;
        }
    }

    /**
    * Loads equation from the given file.
    *
    * @param  fileName   File name of the equation file.
    *
    * @return  0  if load successfully.
    * @return  1  if file loading error.
    * @return  2  if invalid MathML syntax.
    */
    public int loadEquation(String fileName) {
        String equation = "";

        try {
            equation = getEquationFromFile(fileName);
        } catch (IOException e) {
            logger.debug("error loading equation from {}", fileName, e);

            return FILE_LOAD_ERROR;
        }

        // If this runs before the editor is shown, the markup is only stored, so the method
        // returns 0 even for invalid MathML. The INVALID_MATHML result is only possible once
        // eqShown is true.
        boolean isValidMathML = initDesignViewMathML(equation);

        if (!isValidMathML) {
            return INVALID_MATHML;
        }

        return 0;
    }

    /**
     * Used to synchronize the dirty status between caller and callee.
     *
     * @return true  if the contents are changed since last set
     * @return false if the contents are the same as last set
     */
    public final boolean isTainted() {
        if (eq != null) {
            return eq.isTainted();
        }

        return false;
    }

    /**
     * Used to synchronize the dirty status between caller and callee.
     *
     * @param  b  true if the contents are changed since last set
     * @param  b  false if the contents are the same as last set
     */
    public final void setTainted(boolean b) {
        if (eq != null) {
            eq.setTainted(b);
        }
    }

    /**
    * Sets whether unsigned clipboard access is available.
    */
    public void setUnsignedClipboardEnabled(boolean b) {
        unsignedClipboardEnabled = b;
    }

    /**
    * Is the EditorApplet running in an applet or as an application?
    */
    public final boolean isRunningInApplet() {
        if (handler.getComponent() instanceof Applet) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets the Window that host this editor.
     */
    public Window getHostWindow() {
        return window;
    }

    /**
     * Gets the current view.
     */
    public int getCurrentView() {
        return currentView;
    }

    /*
    Hook for subclasses to adjust the math node after MathML is loaded or pasted.
    */
    protected void correctMathNode() {
    }

    ////////////////////////////////////////////////////////////////////////
    // Leaves the syntax highlight mode and restores the original equation tree.
    ///////////////////////////////////////////////////////////////////////
    public void returnToNormalMode() {
        // put the data root back into the DE
        if (syntaxFlag) {
            // The saved tree goes back, and the cursor follows its box's back pointer into it,
            // keeping the offset. Anything drawn on the copy is discarded with it.
            eq.setRoot(safeRoot, new ContentBox(eq));
            Box restoreCursor = eq.getECursor().getBox().getBackPtr();
            eq.getECursor().setBox(restoreCursor, eq.getECursor().getPositionInBox());

            syntaxFlag = false;
        }
    }

    /**
     * Gets the compact height of the equation.
     * This information can be used to resize the height of the applet.
     */
    public int getCompactHeight() {
        int h = eq.getPreferredSize().height;
        Insets inset = scrollpane.getInsets();

        h += inset.top + inset.bottom;
        inset = getInsets();
        h += inset.top + inset.bottom;

        // Adds the scroll pane's and the panel's top and bottom insets, eq.canvas_yoff, and 2. A
        // 40-pixel equation with insets 2+2 and 1+1 and a canvas_yoff of 3 gives 51.
        return h + eq.canvas_yoff + 2;
    }

    /**
     * Calculated the compact width of the equation.
     * This information can be used to resize the width of the applet.
     */
    public int getCompactWidth() {
        int w = eq.getPreferredSize().width;
        Insets inset = scrollpane.getInsets();

        w += inset.left + inset.right;
        inset = getInsets();
        w += inset.left + inset.right;

        // Unlike the height, no extra offset is added to the width.
        return w;
    }

    /**
     * Returns the calculated compact dimension of the equation.
     *
     * @return compact size of the equation
     */
    public Dimension getCompactSize() {
        return new Dimension(getCompactWidth(), getCompactHeight());
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Sets the current position in the zoom table to set the zoom factor to arg index.
     *
     * <p>For the default zoom table, index 1 represents a zoom factor of 100%.
     * Index 0 is a 67% zoom, index 2 is a 150% zoom, etc.
     *
     * @param index   Index into the zoom table.
     *
     * @see #setZoomTable()
     */
    public void setZoomIndex(int index) {
        int oldIndex = zoomIndex;
        // There is no range check: the index must be valid for the current zoom table. An
        // unchanged index, or an equation not yet initialized, skips pushing the factor to eq.
        zoomIndex = index;

        if (eqInitialized && (zoomIndex != oldIndex)) {
            eq.setZoomFactor(getZoomFactor());
        }
    }

    /**
     * Gets the current position in the zoom table.
     *
     * @see #setZoomTable()
     */
    public int getZoomIndex() {
        return zoomIndex;
    }

    /**
     * Customizes the zoom table by specifying an array of zoom factors.
     *
     * <p> The integers should be greater than 0.  The number of zoom factors contained in
     * a table is arbitrary.
     *
     * @param newTable  The new table to use for zooming.
     */
    public void setZoomTable(int[] newTable) {
        // zoomIndex is not adjusted here. It must stay below the new table's length, or
        // getZoomFactor and getScreenFontSize throw ArrayIndexOutOfBoundsException. The array is
        // stored by reference, so later changes to it by the caller show up here.
        zoomTable = newTable;
    }

    /**
     * Gets the zoom table.
     */
    public int[] getZoomTable() {
        return zoomTable;
    }

    /**
     * Gets the zoom factor currently set in the zoom table.
     *
     * @return zoom factor as a percent (e.g. 67, 100, 150, etc.)
     */
    public int getZoomFactor() {
        return zoomTable[zoomIndex];
    }

    /**
     * Enables zooming.
     *
     * <p>By default zooming is enabled.
     */
    public void setZoomingEnabled(boolean b) {
        zoomingEnabled = b;
    }

    /**
     * Tests whether zooming is enabled.
     */
    public boolean isZoomingEnabled() {
        return zoomingEnabled;
    }

    private int getOriginalSizeIndex() {
        // Finds the first index holding exactly 100. If the table has no 100 entry, index 0 is
        // returned and becomes the fallback zoom.
        int index = 0;

        for (int i = 0; i < zoomTable.length; i++) {
            if (zoomTable[i] == 100) {
                index = i;

                break;
            }
        }

        return index;
    }

    public JApplet getOwnerApplet() {
        return ownerApplet;
    }

    /**
     * Gets the host object previously set with setHost().
     */
    public Object getHost() {
        return host;
    }

    /**
     * Sets an object which has a reference to the host (browser) window of
     * the editor.
     */
    public void setHost(Object host) {
        this.host = host;
    }

    // Main Editor window help
    protected String getMainJavaHelpID() {
        return MAIN_HELP_ID;
    }

    /**
     *  Launches JavaHelp for the given help id.
     */
    protected void launchHelp(String javaHelpID) {
        HelpInfo.launchHelp(window, javaHelpID, "EditorMain");
    }

    /**
     * Class to enable debugging of AWT events
     */
    private class MyAWTEventListener implements AWTEventListener {
        @Override
        public void eventDispatched(AWTEvent e) {
            if (e.getID() == FocusEvent.FOCUS_GAINED) {
                System.out.println("focus gained at " + e.getSource());
            } else if (e.getID() == FocusEvent.FOCUS_LOST) {
                System.out.println("focus lost at " + e.getSource());
            } else if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                System.out.println("mouse pressed on " + e.getSource());
            } else if (e.getID() == MouseEvent.MOUSE_CLICKED) {
                System.out.println("mouse clicked on " + e.getSource());
            } else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
                System.out.println("mouse released on " + e.getSource());
            } else if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
                System.out.println("mouse dragged on " + e.getSource());
            } else if (e.getID() == MouseEvent.MOUSE_MOVED) {
                System.out.println("mouse moved on " + e.getSource());
            } else if (e.getID() == KeyEvent.KEY_PRESSED) {
                System.out.println("key pressed on " + e.getSource());
            }
        }
    }


    /**
     * Check the clipboard.
     * If it contains a valid mathml fragment then extract that.
     *
     * @return The extracted markup, or null if failed
     */
    protected String getMathMLFromClipboard() {
        String mathml = null;

        if (haveClipboard()) {
            try {
                // get the string from the system clipboard
                Transferable contents = systemClipboard.getContents(this);
                mathml = (String) contents.getTransferData(DataFlavor.stringFlavor);
            } catch (Exception e) {
                logger.debug("error getting contents of clipboard", e);

                return null;
            }
        }

        // Only the first math element of the clipboard text is kept. Text without one yields null.
        if ((mathml != null) && (mathml.length() > 0)) {
            mathml = extractMathML(mathml);

            // always filter out characters that have a bad mapping
            mathml = CharFilter.filterIn(mathml);
        }

        return mathml;
    }

    /**
     * Font styles are in the MathML as <code><mstyle mathvariant="italic"> selection </mstyle></code>
     *
     * <p>There are a number of cases which we need to consider:
     * <ol>
     * <li>A range is selected (need to naively wrap in a new style)
     * <li>One thing is selected and that one thing is a style
     * <li>One thing is selected and that one thing is not a style
     * </ol>
     *
     * @param style Specified the style to apply in the MathML form
     */
    public boolean applyStyle(String style) {
        if (!eq.haveSelection) {
            return false;
        }

        Box top = null;

        // There are three cases. The root selected styles the top row, a single selected box is
        // styled or wrapped, and a range of siblings gets a new MStyle around it.
        if (eq.leftmostSelection == eq.root) {
            // use the root child
            top = eq.root.getChild(0);
        } else if (eq.leftmostSelection == eq.rightmostSelection) {
            // use the style if it is the style
            top = eq.leftmostSelection;
        }

        // check the next case
        if (top == null) {
            // wrap the entire range in a new mstyle with necessary attributes
            Box parent = eq.leftmostSelection.getParent();
            int start = eq.leftmostSelection.getBoxID();
            int end = eq.rightmostSelection.getBoxID();

            Box styleWrapper = new MStyle(parent);

            // Each pass removes the child at start, so the next sibling slides into that index.
            // start 2 and end 4 move three children, in order.
            for (int i = start; i <= end; i++) {
                Box child = parent.getChild(start);
                parent.removeChildAt(start);
                styleWrapper.addChild(child);
            }

            parent.insertChildAt(styleWrapper, start);

            // if have a selection, nede to ensure it is reverse video!
            styleWrapper.setReverseVideo(true);
        } else if (top.getClass().getName().equals("welmefen.schema.MStyle")) {
            // check if the explicit font already obeys our specification
            // and if not, add it!
            String value = top.getExplicitAttribute((short) 83);

            // no value, insert it
            if ((value == null) || (value.length() == 0)) {
                top.setAttributeByKey((short) 83, style);
            } else { // there is a value, may need to replace it

                // if it is already set correctly, just return
                if (value.equals(style) || value.equals("bold-italic")) {
                    // Returns false when nothing changes: the same style is already set, or the
                    // box is already bold-italic.
                    return false;
                }

                // The combination table: "normal" takes the style; "bold" or "italic" become
                // "bold-italic"; "sans-serif" plus bold becomes "bold-sans-serif" and plus any
                // other style "sans-serif-italic". The half-sans values plus their missing half
                // become "sans-serif-bold-italic". Any other value is left alone and false is
                // returned.
                if (value.equals("normal")) {
                    // nothing is already set, so add our variant
                    top.setAttributeByKey((short) 83, style);
                } else if ((value.equals("bold")) || (value.equals("italic"))) {
                    // bold got added to italic or italic to bold
                    top.setAttributeByKey((short) 83, "bold-italic");
                } else if (value.equals("sans-serif")) {
                    if (style.equals("bold")) {
                        // set to bold sans serif
                        top.setAttributeByKey((short) 83, "bold-sans-serif");
                    } else {
                        // set to sans serif
                        top.setAttributeByKey((short) 83, "sans-serif-italic");
                    }
                } else if (value.equals("bold-sans-serif") && style.equals("italic")) {
                    // set to bold italic sans serif
                    top.setAttributeByKey((short) 83, "sans-serif-bold-italic");
                } else if (value.equals("sans-serif-italic") && style.equals("bold")) {
                    // set to sans-serif bold italic
                    top.setAttributeByKey((short) 83, "sans-serif-bold-italic");
                } else { // can't be set
                    return false;
                }
            }
        } else {
            // a single box that is not a style is selected;
            // wrap it in a new style with the correct attributes
            Box parent = top.getParent();
            Box styleWrapper = new MStyle(parent);

            int index = top.getBoxID();

            // index is read before top moves into the wrapper. setChild then puts the wrapper into
            // that slot.
            styleWrapper.addChild(top);
            parent.setChild(styleWrapper, index);

            styleWrapper.setAttributeByKey((short) 83, style);
            styleWrapper.setReverseVideo(true);
        }

        return true;
    }

    /**
     * Use the <code>removeStyle("bold") or removeStyle("italic")</code> method to remove
     * a font style from the selected style box.
     *
     * @param style The MathML style to be removed, can be 'bold', 'italic', etc.
     */
    public void removeStyle(String style) {
        if (!eq.haveSelection) {
            return;
        }

        Box top = null;

        if (eq.leftmostSelection == eq.root) {
            // use the root child
            top = eq.root.getChild(0);
        } else if (eq.leftmostSelection == eq.rightmostSelection) {
            // use the style if it is the style
            top = eq.leftmostSelection;
        }

        // check the next case
        if ((top != null) && top.getClass().getName().equals("welmefen.schema.MStyle")) {
            // "undo" the operation of applyStyle
            String value = top.getExplicitAttribute((short) 83);

            // no value, nothing to remove
            if ((value == null) || (value.length() == 0)) {
                return;
            }

            // The inverse of applyStyle's table. An exact match removes the attribute, and
            // combined values lose the named half. For "bold-italic", any style other than "bold"
            // is treated as italic. Other pairings are left as they are.
            if (value.equals(style)) { // the value was originally this
                // remove it!
                top.removeAttributeByKey((short) 83);
            } else if (value.equals("bold-italic")) {
                if (style.equals("bold")) {
                    // need to set it to italic only
                    top.setAttributeByKey((short) 83, "italic");
                } else { // must be italic

                    // need to set it to bold only
                    top.setAttributeByKey((short) 83, "bold");
                }
            } else if (value.equals("sans-serif-bold-italic")) {
                if (style.equals("bold")) {
                    // change to italic sans-serif

                    top.setAttributeByKey((short) 83, "sans-serif-italic");
                } else {
                    // change to bold sans-serif
                    top.setAttributeByKey((short) 83, "bold-sans-serif");
                }
            } else if (value.equals("bold-sans-serif") && style.equals("bold")) {
                // set it to sans serif
                top.setAttributeByKey((short) 83, "sans-serif");
            } else if (value.equals("sans-serif-italic") && style.equals("italic")) {
                // set it to sans serif
                top.setAttributeByKey((short) 83, "sans-serif");
            }
        }
    }

    /**
     * Determine the current style attributes for the given item.
     */
    public String getSelectionStyle() {
        if (!eq.haveSelection) {
            return "";
        }

        Box top = null;

        if (eq.leftmostSelection == eq.root) {
            // use the root child
            top = eq.root.getChild(0);
        } else if (eq.leftmostSelection == eq.rightmostSelection) {
            // use the style if it is the style
            top = eq.leftmostSelection;
        }

        String style = "";

        if ((top != null) && top.getClass().getName().equals("welmefen.schema.MStyle")) {
            // check if the explicit value is bold or italic
            String value = top.getExplicitAttribute((short) 83);

            // no value
            if ((value == null) || (value.length() == 0)) {
                return "";
            }

            // Returns "bold", "italic", "bold italic" or "". Plain "sans-serif" or "normal" give
            // "".
            if (value.equals("bold") || value.equals("bold-sans-serif")) {
                style = "bold";
            } else if (value.equals("italic") || value.equals("sans-serif-italic")) {
                style = "italic";
            } else if (value.equals("bold-italic") || value.equals("sans-serif-bold-italic")) {
                style = "bold italic";
            }
        }

        return style;
    }

    /* clear the attributes which should be cleared on move */
    private void clearForeignAttrsOnMove(Box b) {
        // Applies to b and its whole subtree. Names are read from the attribute snapshot taken
        // before any removal.
        String[][] infos = b.getAttributeList().getAttributeInfos();

        int numAtts = b.getNumAttributes();

        for (int i = 0; i < numAtts; i++) {
            String attName = infos[0][i];

            if (ForeignAttributes.isClearOnMove(attName)) {
                b.removeAttribute(attName);
            }
        }

        for (int i = 0; i < b.getNumChildren(); i++) {
            clearForeignAttrsOnMove(b.getChild(i));
        }
    }

    /* clear the attributes which should be cleared on copy */
    private void clearForeignAttrsOnCopy(Box b) {
        // get the info array from the attribute list
        String[][] infos = b.getAttributeList().getAttributeInfos();

        // Copy uses the clear-on-copy rule. Cut uses the clear-on-move rule in the method above.
        int numAtts = b.getNumAttributes();

        for (int i = 0; i < numAtts; i++) {
            // Get its name
            String attName = infos[0][i];

            if (ForeignAttributes.isClearOnCopy(attName)) {
                b.removeAttribute(attName);
            }
        }

        // for all children
        for (int i = 0; i < b.getNumChildren(); i++) {
            // recurse
            clearForeignAttrsOnCopy(b.getChild(i));
        }
    }

    /* REMOVE ALL BACKGROUND ATTRIBUTES IN MARKUP */
    private void clearBackground(Box b) {
        // Used only on the syntax-highlight copy, so the saved tree keeps its colours.
        b.removeAttributeByKey((short) 17);
        b.removeAttributeByKey((short) 81);

        for (int i = 0; i < b.getNumChildren(); i++) {
            clearBackground(b.getChild(i));
        }
    }

    // recursively descends the tree to find the combining character
    private String getCombiningChar(Box b) {
        // Descends through exact-Box wrappers and kind-3 boxes that have a single child. Returns
        // getAData of a token whose only character is combining, otherwise null. Any box with two
        // or more children yields null.
        int numChild = b.getNumChildren();

        // examine the token
        if (b.getClass().getName().equals("welmefen.schema.Box") && (numChild == 1)) {
            return getCombiningChar(b.getChild(0));
        }

        // examine the unknown
        if ((b.kind == 3) && (numChild == 1)) {
            return getCombiningChar(b.getChild(0));
        }

        // check for token
        if ((b.type == 2) && (b.getDataLength() == 1)
                && BoxUtilities.isCombining(b.getUData().charAt(0))) {
            return b.getAData();
        }

        return null;
    }

    ////////////////////////////////////////////////////////////////////////
    //     EditorPopup
    ////////////////////////////////////////////////////////////////////////
    protected class SimpleContextMenu extends JPopupMenu implements ActionListener {
        private static final long serialVersionUID = 1L;
        private JMenuItem cutMenu;
        private JMenuItem copyMenu;
        private JMenuItem pasteMenu;
        private JMenuItem undoMenu;
        private JMenuItem selectMenu;

        public SimpleContextMenu() {
            initUI();
        }

        public void disableCutMenu() {
            cutMenu.setEnabled(false);
        }

        public void enableCutMenu() {
            cutMenu.setEnabled(true);
        }

        public void disableCopyMenu() {
            copyMenu.setEnabled(false);
        }

        public void enableCopyMenu() {
            copyMenu.setEnabled(true);
        }

        public void disablePasteMenu() {
            pasteMenu.setEnabled(false);
        }

        public void enablePasteMenu() {
            pasteMenu.setEnabled(true);
        }

        public void disableUndoMenu() {
            undoMenu.setEnabled(false);
        }

        public void enableUndoMenu() {
            undoMenu.setEnabled(true);
        }

        // event handler
        @Override
        public void actionPerformed(ActionEvent e) {
            String arg = e.getActionCommand();

            // Dispatch uses the fixed action commands, not the localized labels, so translations
            // don't affect it. "212" goes through processCommandID, whose switch selects all.
            if (arg.equals("Cut")) {
                eqCut();
            } else if (arg.equals("Copy")) {
                eqCopy();
            } else if (arg.equals("Paste")) {
                eqPaste();
            } else if (arg.equals("Undo")) {
                eqUndo();
            } else if (arg.equals("212")) {
                processCommandID(212);
            }
        }

        // initialize all the UI components
        private void initUI() {
            addMenusWithoutShortcut();

            // Cut, copy and undo start disabled. updateMenu and enableUndoMenu turn them on.
            cutMenu.setEnabled(false);
            copyMenu.setEnabled(false);
            undoMenu.setEnabled(false);

            Clipboard clipboard = getSystemClipboard();

            // Paste starts enabled only when the system clipboard is reachable and holds
            // something. eqCut and eqCopy enable it later.
            if ((clipboard == null) || (clipboard.getContents(null) == null)) {
                pasteMenu.setEnabled(false);
            }
        }

        private void addMenusWithoutShortcut() {
            //
            // cut-menu
            //
            cutMenu = new JMenuItem(Messages.getString("Cut"));
            cutMenu.setFont(UIConstants.MENU_FONT);
            cutMenu.setActionCommand("Cut");
            cutMenu.addActionListener(this);
            add(cutMenu);

            //
            // copy-menu
            //
            copyMenu = new JMenuItem(Messages.getString("Copy"));
            copyMenu.setFont(UIConstants.MENU_FONT);
            copyMenu.setActionCommand("Copy");
            copyMenu.addActionListener(this);
            add(copyMenu);

            //
            // paste-menu
            //
            pasteMenu = new JMenuItem(Messages.getString("Paste"));
            pasteMenu.setFont(UIConstants.MENU_FONT);
            pasteMenu.setActionCommand("Paste");
            pasteMenu.addActionListener(this);
            add(pasteMenu);

            //
            // undo-menu
            //
            undoMenu = new JMenuItem(Messages.getString("Undo"));
            undoMenu.setFont(UIConstants.MENU_FONT);
            undoMenu.setActionCommand("Undo");
            undoMenu.addActionListener(this);
            add(undoMenu);

            //
            // separator
            //
            addSeparator();

            //
            // select-menu
            //
            selectMenu = new JMenuItem(Messages.getString("Select All"));
            selectMenu.setFont(UIConstants.MENU_FONT);
            selectMenu.setActionCommand("212");
            selectMenu.addActionListener(this);
            add(selectMenu);
        }
    }
}
