package welmefen.editor;

import java.awt.Container;
import java.awt.Event;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import welmefen.app.SimpleConfigurationInfo;
import welmefen.app.SimpleEditorPanel;
import welmefen.constants.CommandIDConstants;
import welmefen.resources.Messages;
import welmefen.util.VersionInfo;

/**
 * A minimal menu bar implementation to be used with configurable editor components
 */
public class SimpleEditorJMenu implements ActionListener, CommandIDConstants {
	// Menu position markers for toggling menu enabled/disabled status
	// -1 indicates the item is not in the menu
	
	// Edit menu positions
	protected int UNDO_MENU = -1;
	protected int CUT_MENU = -1;
	protected int COPY_MENU = -1;
	protected int PASTE_MENU = -1;

	// Insert menu positions
	protected int LAYOUTS_MENU = -1;
	/**
	 * This is an index within insertMenu. The per-layout and per-script fields below are indices
	 * within their own submenus.
	 */
	protected int SCRIPTS_MENU = -1;
	protected int MROW_MENU = -1;
	protected int MFRAC_MENU = -1;
	protected int MSQRT_MENU = -1;
	protected int MROOT_MENU = -1;
	protected int MSUB_MENU = -1;
	protected int MSUP_MENU = -1;
	protected int MSUBSUP_MENU = -1;
	protected int MPRESUB_MENU = -1;
	protected int MPRESUP_MENU = -1;
	protected int MPRESUBSUP_MENU = -1;
	protected int MUNDER_MENU = -1;
	protected int MOVER_MENU = -1;
	protected int MUNDEROVER_MENU = -1;
	protected int MTEXT_MENU = -1;
	protected int PAREN_MENU = -1;
	
	/**
	 * This is a JFrame or a JDialog. initMenu uses the runtime type to pick which setJMenuBar to
	 * call.
	 */
	protected Container menuOwner;
	protected SimpleEditorPanel editorPanel;

	// Simple menu
	protected JMenuBar menubar = new JMenuBar();
	/**
	 * The menus are created with localized titles at construction, even if initMenu never adds
	 * them to the bar.
	 */
	protected JMenu fileMenu = new JMenu(Messages.getString("File"));
	protected JMenu editMenu = new JMenu(Messages.getString("Edit"));    
	protected JMenu insertMenu = new JMenu(Messages.getString("Insert"));    
	protected JMenu helpMenu = new JMenu(Messages.getString("Help"));

	// reference to the local configuration object
	private SimpleConfigurationInfo configInfo;
	
	/**
	 * Constructor of the menu for a parent Frame
	 * @param owner the parent Frame that will own the menu
	 * @param editorPanel a simple editor panel to which menu commands are directed
	 */
	public SimpleEditorJMenu(JFrame owner, SimpleEditorPanel editorPanel)
	{
	    super();
	    menuOwner = owner;
	    this.editorPanel = editorPanel;
	    // The configuration is read once here, and every later check consults this object.
	    // editorPanel must therefore be non-null.
	    configInfo = editorPanel.getSimpleConfigInfo();
	}

	/**
	 * Constructor of the menu for a parent Dialog
	 * @param owner the parent Dialog that will own the menu
	 * @param editorPanel a simple editor panel to which menu commands are directed
	 */
	public SimpleEditorJMenu(JDialog owner, SimpleEditorPanel editorPanel)
	{
		super();
		menuOwner = owner;
		this.editorPanel = editorPanel;
		configInfo = editorPanel.getSimpleConfigInfo();
	}
    
	/**
	 * Method that responds to menu selection by forwarding command IDs to
	 * various components of the editor. High level implementation that runs only if
	 * the menubar is selected in the configuration object.
	 */
	public void actionPerformed(ActionEvent e)
	{
		// This repeats the initMenu check. With no menubar configured, nothing is attached and any
		// events are ignored.
		boolean menuEnabled = configInfo.getMenuBarIncluded();

	    if (!menuEnabled)
	    {
	    	return;    	// safety check - only acts if the menubar is enabled
	    }
	    
    	// make sure editor is out of any mathML syntax highlighting
	    editorPanel.highlightSyntax(false);

	    String arg = e.getActionCommand();
	    if(arg.equals("New"))
	    {
	    	editorPanel.eqNew();
	    }
	    else if(arg.equals("Exit"))
	    {
	    	editorPanel.eqQuit();
	    }
	    else if(arg.equals("Undo"))
	    {
	    	editorPanel.eqUndo();
	    }
	    else if(arg.equals("Cut"))
	    {
	    	editorPanel.eqCut();
	    }
	    else if(arg.equals("Copy"))
	    {
	    	editorPanel.eqCopy();
	    }
	    else if(arg.equals("Paste"))
	    {
	    	editorPanel.eqPaste();
	    }
	    else if(arg.equals("212"))
	    {
	    	// Each string here must match a setActionCommand value in the make*Menu methods. The
	    	// same number is passed on as the command ID, so the string and the number must change
	    	// together.
	    	editorPanel.processCommandID(212);
	    }
	    else if(arg.equals("148"))
	    {
	    	editorPanel.processCommandID(148);
	    }
	    else if(arg.equals("140"))
	    {
	    	editorPanel.processCommandID(140);
	    }
	    else if(arg.equals("119"))
	    {
	    	editorPanel.processCommandID(119);
	    }
	    else if(configInfo.getMenuEntryIncluded(19))
	    {
		    // insert menu items
	    	if(arg.equals("10"))
	    	{
	    		editorPanel.processCommandID(10);
	    	}
		    else if(arg.equals("7"))
		    {
		    	editorPanel.processCommandID(7);
		    }
		    else if(arg.equals("8"))
		    {
		    	editorPanel.processCommandID(8);
		    }
		    else if(arg.equals("9"))
		    {
		    	editorPanel.processCommandID(9);
		    }
		    else if(arg.equals("1"))
		    {
		    	editorPanel.processCommandID(1);
		    }
		    else if(arg.equals("2"))
		    {
		    	editorPanel.processCommandID(2);
		    }
		    else if(arg.equals("3"))
		    {
		    	editorPanel.processCommandID(3);
		    }
		    else if(arg.equals("92"))
		    {
		    	editorPanel.processCommandID(92);
		    }
		    else if(arg.equals("91"))
		    {
		    	editorPanel.processCommandID(91);
		    }
		    else if(arg.equals("93"))
		    {
		    	editorPanel.processCommandID(93);
		    }
		    else if(arg.equals("4"))
		    {
		    	editorPanel.processCommandID(4);
		    }
		    else if(arg.equals("5"))
		    {
		    	editorPanel.processCommandID(5);
		    }
		    else if(arg.equals("6"))
		    {
		    	editorPanel.processCommandID(6);
		    }
		    else if(arg.equals("12"))
		    {
		    	editorPanel.processCommandID(12);
		    }
		    else if(arg.equals("14"))
		    {
		    	editorPanel.processCommandID(14);
		    }
	    }
	}



	/** Disables Paste menu item */
	public void disablePasteMenu()
	{
		// A negative index means the Paste item was not configured, and getItem(-1) would fail.
		if (PASTE_MENU >= 0){
		    editMenu.getItem(PASTE_MENU).setEnabled(false);
		}
	}

	/** Enables Paste menu item */
	public void enablePasteMenu()
	{
		if (PASTE_MENU >= 0){
		    editMenu.getItem(PASTE_MENU).setEnabled(true);
		}
	}

	/** Disables Undo menu item */
	public void disableUndoMenu()
	{
		if (UNDO_MENU >= 0){
		    editMenu.getItem(UNDO_MENU).setEnabled(false);
		}
	}

	/** Enables Undo menu item */
	public void enableUndoMenu()
	{
		if (UNDO_MENU >= 0){
		    editMenu.getItem(UNDO_MENU).setEnabled(true);
		}
	}

	/** Disables Cut menu item */
	public void disableCutMenu()
	{
		if (CUT_MENU >= 0){
		    editMenu.getItem(CUT_MENU).setEnabled(false);
		}
	}

	/** Enables Cut menu item */
	public void enableCutMenu()
	{
		if (CUT_MENU >= 0){
		    editMenu.getItem(CUT_MENU).setEnabled(true);
		}
	}

	/** Disables Copy menu item */
	public void disableCopyMenu()
	{
		if (COPY_MENU >= 0){
		    editMenu.getItem(COPY_MENU).setEnabled(false);
		}
	}

	/** Enables Copy menu item */
	public void enableCopyMenu()
	{
		if (COPY_MENU >= 0){
		    editMenu.getItem(COPY_MENU).setEnabled(true);
		}
	}

	
	/** Disables all the menus in the menubar. */
	public void disableAllMenus()
	{
		// Only JMenus are added to the bar by initMenu, so getMenu returns non-null here.
		// enableAllMenus relies on this without checking.
		for (int i = 0; i < menubar.getMenuCount(); i++)
		{
			JMenu jm = menubar.getMenu(i);
			if (jm != null)
			{
				jm.setEnabled(false);
			}
		}
	}


	/** Enables all the menus in the menubar. */
	public void enableAllMenus()
	{
		for(int i=0; i<menubar.getMenuCount(); i++){
			menubar.getMenu(i).setEnabled(true);
		}
	}

    /**
     * Create the menu by adding specific menu items
     * @param font the font to use for menu items
    */
    public void initMenu(Font font)
    {
	    // When the menubar is excluded, nothing is attached and every position field stays -1. The
	    // enable and disable helpers then do nothing.
	    boolean menuEnabled = configInfo.getMenuBarIncluded();
	    if (!menuEnabled)
	    {
	    	return;
	    }

	    // add the menubar to the menu owner, frame or dialog
	    if (menuOwner instanceof JFrame)
	    {
		    ((JFrame)menuOwner).setJMenuBar(menubar);
	    }
	    else if (menuOwner instanceof JDialog)
	    {
		    ((JDialog)menuOwner).setJMenuBar(menubar);
	    }

	    // set the font for the menubar, but do not paint its border
	    menubar.setFont(font);
	    // The bar's font is set here, while the items get theirs through setupTopMenu and
	    // setupSubMenu.
	    menubar.setBorderPainted(false);

	    // File menu
    	if (configInfo.getMenuEntryIncluded(1))
	    {
		    // makeFileMenu always returns true, so the File menu is added whenever entry 1 is
		    // configured, even if it has no items.
		    boolean menuCreated = makeFileMenu(font);
		    if (menuCreated)
		    {
		    	fileMenu.setMnemonic(KeyEvent.VK_F);
		    	menubar.add(fileMenu);
		    }
	    }
        // edit menu
	    if (configInfo.getMenuEntryIncluded(4))
	    {
		    makeEditMenu(font);
		    editMenu.setMnemonic(KeyEvent.VK_E);
		    menubar.add(editMenu);
	    }
        // insert menu
	    if (configInfo.getMenuEntryIncluded(19))
	    {
		    makeInsertMenu(font);
		    insertMenu.setMnemonic(KeyEvent.VK_I);
		    menubar.add(insertMenu);
	    }
        // help menu
	    if (configInfo.getMenuEntryIncluded(72))
	    {
		    makeHelpMenu(font);
		    helpMenu.setMnemonic(KeyEvent.VK_H);
		    menubar.add(helpMenu);
	    }
    }
    
    /**
     * Construct and populate the File menu
     * @param font the font to use for menu items
     * @return whether a File menu has been created
     */
    protected boolean makeFileMenu(Font font)
    {
        JMenuItem m;

	    setupTopMenu(fileMenu, font);
	    
	    // new file
	    if (configInfo.getMenuEntryIncluded(2))
	    {
			m = new JMenuItem(Messages.getString("New"));
		    // The action command is a fixed string, while the label goes through Messages. This
		    // keeps dispatch in actionPerformed independent of the display language.
		    m.setActionCommand("New");
			m.setAccelerator(KeyStroke.getKeyStroke('N', Event.CTRL_MASK));
		    fileMenu.add(m);
		    // The separator follows New whether or not Exit is added after it.
		    fileMenu.addSeparator();
	    }
	    // exit file
	    if (configInfo.getMenuEntryIncluded(3))
	    {
			m = new JMenuItem(Messages.getString("Exit"));
		    m.setActionCommand("Exit");
			m.setAccelerator(KeyStroke.getKeyStroke('Q', Event.CTRL_MASK));
		    fileMenu.add(m);
	    }

	    // include a listener
	    setupSubMenu(fileMenu, font, fileMenu.getItemCount());

	    return true;
    }
    
    
    /**
     * Construct and populate the Edit menu
     * @param font the font to use for menu items
     */
    protected void makeEditMenu(Font font)
    {
        JMenuItem m;
        
        setupTopMenu(editMenu, font);

        // undo edit
	    if (configInfo.getMenuEntryIncluded(5))
	    {
			m = new JMenuItem(Messages.getString("Undo"));
		    m.setActionCommand("Undo");
			m.setAccelerator(KeyStroke.getKeyStroke('U', Event.CTRL_MASK));
		    editMenu.add(m);
		    // Recorded before addSeparator, so the index names the Undo item rather than the
		    // separator. The separator still takes a slot, which shifts the later indices: with
		    // Undo present, Undo is 0, the separator is 1 and Cut is 2.
		    UNDO_MENU = editMenu.getItemCount() - 1;
		    editMenu.addSeparator();
	    }
	    
	    // cut edit
	    if (configInfo.getMenuEntryIncluded(7))
	    {
			m = new JMenuItem(Messages.getString("Cut"));
		    m.setActionCommand("Cut");
			m.setAccelerator(KeyStroke.getKeyStroke('X', Event.CTRL_MASK));
		    editMenu.add(m);
		    // The index counts the separator added after Undo, if there is one.
		    CUT_MENU = editMenu.getItemCount() - 1;
	    }

	    // copy edit
	    if (configInfo.getMenuEntryIncluded(8))
	    {
			m = new JMenuItem(Messages.getString("Copy"));
		    m.setActionCommand("Copy");
			m.setAccelerator(KeyStroke.getKeyStroke('C', Event.CTRL_MASK));
		    editMenu.add(m);
		    COPY_MENU = editMenu.getItemCount() - 1;
	    }
	    // paste edit
	    if (configInfo.getMenuEntryIncluded(9))
	    {
			m = new JMenuItem(Messages.getString("Paste"));
		    m.setActionCommand("Paste");
			m.setAccelerator(KeyStroke.getKeyStroke('V', Event.CTRL_MASK));
		    editMenu.add(m);
		    PASTE_MENU = editMenu.getItemCount() - 1;
	    }
	    
	    // select all
	    if (configInfo.getMenuEntryIncluded(10))
	    {
			m = new JMenuItem(Messages.getString("Select All"));
		    m.setActionCommand("212");
			m.setAccelerator(KeyStroke.getKeyStroke('A', Event.CTRL_MASK));
		    editMenu.add(m);
	    }

	    if (configInfo.getMenuEntryIncluded(11))
	    {
		    // This separator is added before the item, so it appears only when the clipboard entry
		    // is configured.
		    editMenu.addSeparator();
			m = new JMenuItem(Messages.getString("Show System Clipboard"));
		    m.setActionCommand("148");
		    m.setMnemonic(KeyEvent.VK_S);
		    editMenu.add(m);
	    }

	    // Undo, Cut and Copy start disabled and Paste starts enabled. Items that were not added
	    // still have index -1, so these calls do nothing for them.
	    disableUndoMenu();
	    disableCutMenu();
	    disableCopyMenu();

	    // include a listener
	    setupSubMenu(editMenu, font, editMenu.getItemCount());
    }
    

    /**
     * Construct and populate the Insert menu and its several sub-menus
     * @param font the font to use for menu items
     */
    protected void makeInsertMenu(Font font)
    {
    	// Create sub-menus of insert menu
    	setupTopMenu(insertMenu, font);

	    // Layouts sub-menu
	    if (configInfo.getMenuEntryIncluded(20))
	    {
	        JMenuItem m;
		    JMenu layouts = new JMenu(Messages.getString("Layouts"));

		    // mfrac
		    if (configInfo.getMenuEntryIncluded(21))
		    {
			    m = new JMenuItem(Messages.getString("Fraction"));
			    m.setActionCommand("7");
			    m.setAccelerator(KeyStroke.getKeyStroke('F', Event.CTRL_MASK));
			    layouts.add(m);
			    // This index is relative to the layouts submenu, not to insertMenu. update()
			    // toggles whole submenus through LAYOUTS_MENU and SCRIPTS_MENU.
			    MFRAC_MENU = layouts.getItemCount() - 1;
		    }
		    // msqrt
		    if (configInfo.getMenuEntryIncluded(22))
		    {
			    m = new JMenuItem(Messages.getString("Square Root"));
			    m.setActionCommand("8");
			    // Event.CTRL_MASK and SHIFT_MASK are distinct bits, so adding them equals OR-ing
			    // them. This gives Ctrl+Shift+Q, which is separate from Exit's Ctrl+Q.
			    m.setAccelerator(KeyStroke.getKeyStroke('Q', Event.CTRL_MASK+Event.SHIFT_MASK));
			    layouts.add(m);
			    MSQRT_MENU = layouts.getItemCount() - 1;
		    }
		    // mroot
		    if (configInfo.getMenuEntryIncluded(23))
		    {
			    m = new JMenuItem(Messages.getString("Radical"));
			    m.setActionCommand("9");
			    m.setAccelerator(KeyStroke.getKeyStroke('R', Event.CTRL_MASK+Event.SHIFT_MASK));
			    layouts.add(m);
			    MROOT_MENU = layouts.getItemCount() - 1;
		    }
		    // mtext
		    if (configInfo.getMenuEntryIncluded(25))
		    {
			    m = new JMenuItem(Messages.getString("Text"));
			    m.setActionCommand("12");
			    m.setAccelerator(KeyStroke.getKeyStroke('T', Event.CTRL_MASK));
			    layouts.add(m);
			    MTEXT_MENU = layouts.getItemCount() - 1;
		    }
		    // mrow
		    if (configInfo.getMenuEntryIncluded(26))
		    {
			    m = new JMenuItem(Messages.getString("Expression Group"));
			    m.setActionCommand("10");
			    // Ctrl+R inserts a group, while Radical uses Ctrl+Shift+R. Likewise Superscript is
			    // Ctrl+P and the parenthesized expression is Ctrl+Shift+P.
			    m.setAccelerator(KeyStroke.getKeyStroke('R', Event.CTRL_MASK));
			    layouts.add(m);
			    MROW_MENU = layouts.getItemCount() - 1;
		    }
		    // Parenthesized expression
		    if (configInfo.getMenuEntryIncluded(27))
		    {
			    m = new JMenuItem(Messages.getString("Parenthesized Expression"));
			    m.setActionCommand("14");
			    m.setAccelerator(KeyStroke.getKeyStroke('P', Event.CTRL_MASK+Event.SHIFT_MASK));
			    layouts.add(m);
			    PAREN_MENU = layouts.getItemCount() - 1;
		    }
		    // layouts listener
		    setupSubMenu(layouts, font, layouts.getItemCount());
		    insertMenu.add(layouts);
		    // The index is within insertMenu. SCRIPTS_MENU is computed after this, so it is 1 when
		    // both submenus exist and 0 when only Scripts does.
		    LAYOUTS_MENU = insertMenu.getItemCount() - 1;
	    }
	    // Scripts sub-menu
	    if (configInfo.getMenuEntryIncluded(32))
	    {
	        JMenuItem m;
		    JMenu scripts = new JMenu(Messages.getString("Scripts"));
		    
		    // msub
		    if (configInfo.getMenuEntryIncluded(33))
		    {
			    m = new JMenuItem(Messages.getString("Subscript"));
			    m.setActionCommand("1");
			    m.setAccelerator(KeyStroke.getKeyStroke('B', Event.CTRL_MASK));
			    scripts.add(m);
			    MSUB_MENU = scripts.getItemCount() - 1;
		    }
		    
		    // msup
		    if (configInfo.getMenuEntryIncluded(34))
		    {
			    m = new JMenuItem(Messages.getString("Superscript"));
			    m.setActionCommand("2");
			    m.setAccelerator(KeyStroke.getKeyStroke('P', Event.CTRL_MASK));
			    scripts.add(m);
			    MSUP_MENU = scripts.getItemCount() - 1;
		    }
		    // msubsup
		    if (configInfo.getMenuEntryIncluded(35))
		    {
			    m = new JMenuItem(Messages.getString("Sub- and Superscript"));
			    m.setActionCommand("3");
			    // From here on the script items have no keyboard accelerator.
			    scripts.add(m);
			    MSUBSUP_MENU = scripts.getItemCount() - 1;
		    }
		    
		    // mpresub
		    if (configInfo.getMenuEntryIncluded(36))
		    {
			    m = new JMenuItem(Messages.getString("Subprescript"));
			    m.setActionCommand("92");
			    scripts.add(m);
			    MPRESUB_MENU = scripts.getItemCount() - 1;
		    }
		    // mpresup
		    if (configInfo.getMenuEntryIncluded(37))
		    {
			    m = new JMenuItem(Messages.getString("Superprescript"));
			    m.setActionCommand("91");
			    scripts.add(m);
			    MPRESUP_MENU = scripts.getItemCount() - 1;
		    }
		    // mpresubsup
		    if (configInfo.getMenuEntryIncluded(38))
		    {
			    m = new JMenuItem(Messages.getString("Sub- and Superprescript"));
			    m.setActionCommand("93");
			    scripts.add(m);
			    MPRESUBSUP_MENU = scripts.getItemCount() - 1;
		    }
		    
		    // munder
		    if (configInfo.getMenuEntryIncluded(40))
		    {
			    m = new JMenuItem(Messages.getString("Underscript"));
			    m.setActionCommand("4");
			    scripts.add(m);
			    MUNDER_MENU = scripts.getItemCount() - 1;
		    }
		    // mover
		    if (configInfo.getMenuEntryIncluded(41))
		    {
			    m = new JMenuItem(Messages.getString("Overscript"));
			    m.setActionCommand("5");
			    scripts.add(m);
			    MOVER_MENU = scripts.getItemCount() - 1;
		    }
		    
		    // munderover
		    if (configInfo.getMenuEntryIncluded(42))
		    {
			    m = new JMenuItem(Messages.getString("Under- and Overscript"));
			    m.setActionCommand("6");
			    scripts.add(m);
			    MUNDEROVER_MENU = scripts.getItemCount() - 1;
		    }
    
		    // scripts listener
		    setupSubMenu(scripts, font, scripts.getItemCount());
		    insertMenu.add(scripts);
		    SCRIPTS_MENU = insertMenu.getItemCount() - 1;
	    }

	    // set up the action listeners for the insert menu
	    setupSubMenu(insertMenu, font, insertMenu.getItemCount());

    }
    
    
    /**
     * Construct and populate the Help menu
     * @param font the font to use for menu items
     */
    protected void makeHelpMenu(Font font)
    {
        JMenuItem m;

	    setupTopMenu(helpMenu, font);
	    
	    // Editor Help Contents
	    if (configInfo.getMenuEntryIncluded(73))
	    {
			// The product name from VersionInfo is substituted into the {0} placeholder of the
			// localized label.
			m = new JMenuItem(Messages.getString("{0} Editor Help", VersionInfo.getProduct()));
		    m.setActionCommand("119");
		    helpMenu.add(m);
		    helpMenu.addSeparator();
	    }
	    // About Equation Editor
	    if (configInfo.getMenuEntryIncluded(74))
	    {
			m = new JMenuItem(Messages.getString("About {0} Editor", VersionInfo.getProduct()));
		    m.setActionCommand("140");
		    helpMenu.add(m);
	    }
	    // include a listener
	    setupSubMenu(helpMenu, font, helpMenu.getItemCount());
    }
    

    /** Each popup menu and each submenu needs to have same font and a
     * set of action listeners */
    protected void setupSubMenu(JMenu menu, Font font, int count)
    {

	    // Clamp so that a count larger than the menu cannot make getItem read past the last item.
	    if (count > menu.getItemCount())
	    {
	    	count = menu.getItemCount();
	    }
	    for (int i = 0; i < count; i++)
	    {
		    // JMenu.getItem returns null for a separator, hence the null check. Separators are
		    // counted in getItemCount but get no font and no listener.
		    JMenuItem jmi = menu.getItem(i);
		    if (jmi != null)
		    {
		    	jmi.setFont(font);
		    	jmi.addActionListener(this);
		    }
	    }
    }

    /** Menus need to have same font */
    protected void setupTopMenu(JMenu menu, Font font)
    {
	    menu.setFont(font);
    }
    
    /** Request the menu to update according to the current context of the MathML selection
     * active in the editor.
     * @param curParent a String showing the class name of the current parent MathML tag
     * @param prevParent a String showing the class name of the parent MathML
     *      tag located at the previous caret position in document
     */
    public void update(String curParent, String prevParent)
    {
    	// update the cut/copy command items
    	if (!editorPanel.getMathMLDocument().haveSelection)
    	{
    		// Cut and Copy follow the document selection. This runs before the Insert check, so it
    		// applies even when there is no Insert menu.
    		disableCutMenu();
    		disableCopyMenu();
    	}
    	else
    	{
    		enableCutMenu();
    		enableCopyMenu();
    	}

    	// Without the Insert menu, LAYOUTS_MENU and SCRIPTS_MENU stay -1 and there is nothing to
    	// toggle.
    	boolean menuEnabled = configInfo.getMenuEntryIncluded(19);
	    if (!menuEnabled)
	    {
	    	return;    	// safety check - only acts if Insert menu is enabled
	    }
	    
    	// Toggle the enabled status of the insert menu items based on the 
    	// parent tag over the cursor
    	// If the previous parent was a container tag, disable all layout and script items.
    	if (prevParent.equals("welmefen.schema.MRow") ||
    	    prevParent.equals("welmefen.schema.MStyle") || 
    	    prevParent.equals("welmefen.schema.Box") ||
    	    prevParent.equals("welmefen.schema.MTd"))
    	{
    		// The disable pass for the previous parent runs before the enable pass for the current
    		// parent, so the current parent wins. If both are containers the items end enabled. If
    		// only prevParent is one (say MRow, then the caret enters something else) they end
    		// disabled. If neither is, their state is left as it was.
    		if (LAYOUTS_MENU >= 0)
    		{
    			// The cast relies on LAYOUTS_MENU pointing at the layouts JMenu. insertMenu holds
    			// only the two submenus and no separators, so the stored index stays valid.
    			JMenu mu = (JMenu) insertMenu.getItem(LAYOUTS_MENU);
    			for (int i = 0; i < mu.getItemCount(); i++)
    			{
    				JMenuItem jmi = mu.getItem(i);
    				if (jmi != null)
    				{
    					jmi.setEnabled(false);
    				}
    			}
    		}
    		if (SCRIPTS_MENU >= 0)
    		{
    			JMenu mu = (JMenu) insertMenu.getItem(SCRIPTS_MENU);
    			for (int i = 0; i < mu.getItemCount(); i++)
    			{
    				JMenuItem jmi = mu.getItem(i);
    				if (jmi != null)
    				{
    					jmi.setEnabled(false);
    				}
    			}
    		}
    	}
    	// If the current parent is a container tag, enable all layout and script items
    	if (curParent.equals("welmefen.schema.MRow") ||
        	    curParent.equals("welmefen.schema.MStyle") || 
        	    curParent.equals("welmefen.schema.Box") ||
        	    curParent.equals("welmefen.schema.MTd"))
    	{
    		// Mirror of the disable pass above. The same four container classes must appear in
    		// both lists for the toggling to stay symmetric.
    		if (LAYOUTS_MENU >= 0)
    		{
    			JMenu mu = (JMenu) insertMenu.getItem(LAYOUTS_MENU);
    			for (int i = 0; i < mu.getItemCount(); i++)
    			{
    				JMenuItem jmi = mu.getItem(i);
    				if (jmi != null)
    				{
    					jmi.setEnabled(true);
    				}
    			}
    		}
    		if (SCRIPTS_MENU >= 0)
    		{
    			JMenu mu = (JMenu) insertMenu.getItem(SCRIPTS_MENU);
    			for (int i = 0; i < mu.getItemCount(); i++)
    			{
    				JMenuItem jmi = mu.getItem(i);
    				if (jmi != null)
    				{
    					jmi.setEnabled(true);
    				}
    			}
    		}
	    }
    }
}
