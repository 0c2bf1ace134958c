/*
 * Builds a Swing menu bar for a style editor panel from numbered inclusion flags and turns menu
 * picks into editor commands. A constructor stores the owner container, the panel and the panel's
 * configuration. initMenu then attaches the bar to the owner and calls one builder per top-level
 * menu. Each builder adds only the entries the configuration includes and records their positions
 * in the index fields, which stay at -1 for entries left out. The enable and disable methods,
 * update and updateProperties later use those indices to reach items. Each item the builders add
 * gets this object as its listener, and actionPerformed routes named commands to dedicated panel
 * methods and numeric ones to processCommandID.
 */
package welmefen.editor;

import java.awt.event.KeyEvent;

import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import welmefen.app.StyleConfigurationInfo;
import welmefen.app.StyleEditorPanel;
import welmefen.constants.CommandIDConstants;
import welmefen.resources.Messages;
import welmefen.util.DSIProductInfo;
import welmefen.util.VersionInfo;

/***
 * This implementation of the EditorMenuInterface using Swing Components.
 */
public class StyleEditorJMenu implements java.awt.event.ActionListener,
CommandIDConstants, EditorMenuInterface {

    /**
     * The container the bar is attached to in initMenu. Only the constructors set it, so it holds
     * a JFrame, JDialog or JApplet, or null if a null owner was passed.
     */
    protected java.awt.Container menuOwner;
    /**
     * Receives every command that actionPerformed dispatches, and is also where configInfo comes
     * from.
     */
    protected StyleEditorPanel editorPanel;

    // indices into editMenu and other menu
    // for menu items that can be enabled/disabled
    protected int UNDO_MENU       = -1;
    /**
     * Each index stays at -1 until its item is built, and stays there when the configuration
     * leaves the item out; every enable or disable method checks for a non-negative value before
     * calling getItem. Positions count separators, because JMenu.getItemCount includes them. For
     * example, with Undo and Characters both included, Undo is 0, a separator is 1 and the
     * Characters submenu is 2, so CHARS_MENU is 2. GROUP_MENU and UNGROUP_MENU are positions
     * inside the Characters submenu, not inside editMenu.
     */
    protected int CHARS_MENU      = -1;
    protected int GROUP_MENU      = -1;
    protected int UNGROUP_MENU    = -1;
    protected int CUT_MENU        = -1;
    protected int COPY_MENU       = -1;
    protected int PASTE_MENU      = -1;
    /**
     * LAYOUTS_MENU, SCRIPTS_MENU and SPACE_LIKE_MENU are positions of submenus inside insertMenu;
     * update casts the item found at each one back to JMenu.
     */
    protected int LAYOUTS_MENU    = -1;
    protected int SCRIPTS_MENU    = -1;
    protected int SPACE_LIKE_MENU = -1;
    /**
     * MROW_MENU through MENCLOSE_MENU, apart from MTABLE_MENU and SYMBOL_MENU, are positions
     * inside the Layouts, Space-like or Scripts submenu that holds the item, not inside
     * insertMenu.
     */
    protected int MROW_MENU       = -1;
    protected int MFRAC_MENU      = -1;
    protected int MSQRT_MENU      = -1;
    protected int MROOT_MENU      = -1;
    protected int MSUB_MENU       = -1;
    protected int MSUP_MENU       = -1;
    protected int MSUBSUP_MENU    = -1;
    protected int MMULTI_MENU     = -1;
    protected int MUNDER_MENU     = -1;
    protected int MOVER_MENU      = -1;
    protected int MUNDEROVER_MENU = -1;
    /**
     * MTABLE_MENU and SYMBOL_MENU are positions directly in insertMenu, next to the submenus.
     */
    protected int MTABLE_MENU     = -1;
    protected int SYMBOL_MENU     = -1;
    protected int MSTYLE_MENU     = -1;
    protected int MTEXT_MENU      = -1;
    protected int PAREN_MENU      = -1;
    protected int MENCLOSE_MENU   = -1;
    protected int MPHANTOM_MENU   = -1;
    protected int MSPACE_MENU     = -1;
    /**
     * Both of these are assigned while insertMenu is being built and refer to that menu.
     */
    protected int ACTION_MENU     = -1;
    protected int EQUATION_NUMBER_MENU = -1;
    /**
     * Positions in propertiesMenu, which holds no separators, so an index equals the number of
     * included property entries before it. If only Font and Layout Properties are included,
     * FONT_PROP_MENU is 0 and LAYOUT_PROP_MENU is 1.
     */
    protected int FONT_PROP_MENU  = -1;
    protected int OP_PROP_MENU    = -1;
    protected int LAYOUT_PROP_MENU  = -1;
    protected int TABLE_PROP_MENU    = -1;
    protected int MSPACE_PROP_MENU = -1;
    protected int ACTION_PROP_MENU = -1;
    protected int COMMON_ATTR_MENU = -1;
    protected int MENCLOSE_ATTR_MENU = -1;
    protected int LINEBREAK_ATTR_MENU = -1;

    // The toplevel Menu Bar
    protected javax.swing.JMenuBar menubar = new javax.swing.JMenuBar();

    // The first level menus
    protected javax.swing.JMenu fileMenu = new javax.swing.JMenu(
        Messages.getString("File"));
    /**
     * The top-level menus exist from construction with labels taken from Messages; the make
     * methods only append items to them, so their contents depend entirely on configInfo.
     */
    protected javax.swing.JMenu editMenu = new javax.swing.JMenu(
        Messages.getString("Edit"));
    protected javax.swing.JMenu insertMenu = new javax.swing.JMenu(
        Messages.getString("Insert"));
    protected javax.swing.JMenu propertiesMenu = new javax.swing.JMenu(
        Messages.getString("Properties"));
    protected javax.swing.JMenu preferencesMenu = new javax.swing.JMenu(
        Messages.getString("Preferences"));
    protected javax.swing.JMenu helpMenu = new javax.swing.JMenu(
        Messages.getString("Help"));

    /**
     * Read once from the panel in each constructor and never reassigned. Every builder asks it, by
     * a fixed entry number, whether to add a menu or an item.
     */
    private StyleConfigurationInfo configInfo;


    /***
     * Constructs a Menu with a JFrame owner
     *
     * @param owner the JFrame that contains the menu
     * @param editorPanel to send commands back to
     */
    public StyleEditorJMenu (javax.swing.JFrame owner, StyleEditorPanel editorPanel) {
        menuOwner = owner;
        this.editorPanel = editorPanel;
        // editorPanel must be non-null because it is dereferenced here. The three constructors
        // differ only in the owner type, which decides the setJMenuBar branch initMenu takes.
        configInfo = editorPanel.getStyleConfigInfo();
    }

    /***
     * Constructs a Menu with a JDialog owner
     *
     * @param owner the JDialog that contains the menu
     * @param editorPanel to send commands back to
     */
    public StyleEditorJMenu (javax.swing.JDialog owner, StyleEditorPanel editorPanel) {
        // Same steps as the JFrame constructor; only the owner's type differs.
        menuOwner = owner;
        this.editorPanel = editorPanel;
        configInfo = editorPanel.getStyleConfigInfo();
    }

    /***
     * Constructs a Menu with a JApplet owner
     *
     * @param owner the JApplet that contains the menu
     * @param editorPanel to send commands back to
     */
    public StyleEditorJMenu (javax.swing.JApplet owner, StyleEditorPanel editorPanel) {
        // Same steps as the other constructors, with an applet as the owner.
        menuOwner = owner;
        this.editorPanel = editorPanel;
        configInfo = editorPanel.getStyleConfigInfo();
    }

    /***
     * The method that actually assembles the menu.
     *
     * @param font the font to be used for the menu
     */
    public void initMenu (java.awt.Font font) {

        // The chain picks the setJMenuBar call for the owner's concrete type. A null owner matches
        // no branch, so the bar is built but attached to nothing, and getJMenuBar is then the only
        // way to reach it. Each call appends entries to the same menu fields, so a second call
        // would add every entry again.
        if (menuOwner instanceof JFrame)
            ((JFrame)menuOwner).setJMenuBar (menubar);
        else if (menuOwner instanceof JDialog)
            ((JDialog)menuOwner).setJMenuBar (menubar);
        else if (menuOwner instanceof JApplet)
            ((JApplet)menuOwner).setJMenuBar (menubar);

         // The bar font is set here, while each menu and item receives the same font through
         // setupTopMenu and setupSubMenu.
         menubar.setFont (font);
         menubar.setBorderPainted (false);

         // use mnemonic so that alt keystrokes will make menu respond
         if (configInfo.getMenuEntryIncluded(1)) {
             // makeFileMenu as written always returns true, so the File menu goes on the bar
             // whenever entry 1 is set; the check only changes anything if a subclass overrides
             // the builder.
             boolean menuCreated = makeFileMenu (font);
             if (menuCreated) {
               fileMenu.setMnemonic(KeyEvent.VK_F);
               menubar.add (fileMenu); // file menu
             }
        }

        if (configInfo.getMenuEntryIncluded(4)) {
           makeEditMenu (font);
           editMenu.setMnemonic(KeyEvent.VK_E);
           menubar.add (editMenu); // edit menu
        }

        if (configInfo.getMenuEntryIncluded(19)) {
            makeInsertMenu (font);
            insertMenu.setMnemonic (KeyEvent.VK_I);
            menubar.add (insertMenu);
        }

        if (configInfo.getMenuEntryIncluded(58)) {
            makePropertyMenu (font);
            propertiesMenu.setMnemonic (KeyEvent.VK_P);
            menubar.add (propertiesMenu);
        }

         // only add preferences menu if it contains entries
        if (configInfo.getMenuEntryIncluded(68)) {
            // The builder runs when entry 68 is set, but it can leave the menu empty. If entries
            // 69 and 70 are both excluded, the item count is 0 and the menu stays off the bar.
            makePreferenceMenu (font);
            preferencesMenu.setMnemonic (KeyEvent.VK_R);
            if (preferencesMenu.getItemCount() > 0)
                menubar.add (preferencesMenu);
        }

        // Help is appended last, so it is the rightmost menu whenever it is present.
        if (configInfo.getMenuEntryIncluded(72)) {
            makeHelpMenu (font);
            helpMenu.setMnemonic (KeyEvent.VK_H);
            menubar.add (helpMenu);
        }

     }



    /***
     * Add File menu to the menubar.
     * @return always true, the File menu is added to the menu bar.
     */
    protected boolean makeFileMenu (java.awt.Font font) {
      // setupTopMenu only sets the font of the menu itself; listeners go onto the items in the
      // setupSubMenu call after all of them have been added.
      setupTopMenu (fileMenu, font);

      JMenuItem m;

      // New and Exit carry string commands rather than numbers, so actionPerformed handles them by
      // name. The separator follows New, so with Exit excluded the File menu ends with a
      // separator.
      if (configInfo.getMenuEntryIncluded(2)) {
           m = new JMenuItem (Messages.getString("New"));
           m.setActionCommand ("New");
           // Exit uses Ctrl+Q while Square Root in the Insert menu uses Ctrl+Shift+Q, so those two
           // shortcuts differ only by Shift.
           m.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_MASK));
           m.setMnemonic(KeyEvent.VK_N);
           fileMenu.add (m);          // new equation
           fileMenu.addSeparator ();
      }
      if (configInfo.getMenuEntryIncluded(3)) {
           m = new JMenuItem (Messages.getString("Exit"));
           m.setActionCommand ("Exit");
           m.setMnemonic(KeyEvent.VK_X);
           m.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_Q, KeyEvent.CTRL_MASK));
           fileMenu.add (m);          // exit;
      }

      // Passing the full item count registers this listener on New and Exit. The separator comes
      // back from getItem as null and is skipped.
      setupSubMenu (fileMenu, font, fileMenu.getItemCount());

      // initMenu tests this value before putting the File menu on the bar.
      return true;
    }


    /*
    * builds the Edit Menu
    *
    *@param font the font to be used for the menu
    **/
    protected void makeEditMenu (java.awt.Font font) {

        setupTopMenu (editMenu, font);

        JMenuItem m;

        if (configInfo.getMenuEntryIncluded(5)) {
            m = new JMenuItem (Messages.getString("Undo"));
            m.setActionCommand ("Undo");
            m.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_MASK));
            m.setMnemonic(KeyEvent.VK_U);
            editMenu.add (m);    // undo
            // The index is taken right after the add and before the separator, so it points at the
            // Undo item and not at the separator.
            UNDO_MENU = editMenu.getItemCount ()-1;
            editMenu.addSeparator ();
        }

        if (configInfo.getMenuEntryIncluded(6)) {
            // now add Characters menu item
            JMenu chars = new JMenu (Messages.getString("Characters"));
            chars.setMnemonic (KeyEvent.VK_H); // use mnemonic so that alt keystrokes will make menu respond
            m = new JMenuItem (Messages.getString("Group"));
            m.setActionCommand ("Group");
            chars.add (m);
            // Characters holds only Group and Ungroup, added in that order, so GROUP_MENU is
            // always 0 and UNGROUP_MENU always 1 once built.
            GROUP_MENU = chars.getItemCount ()-1;
            m.setMnemonic (KeyEvent.VK_G);
            // Group is bound to Ctrl with the right brace key and Ungroup to Ctrl with the left
            // brace key.
            m.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_BRACERIGHT, KeyEvent.CTRL_MASK));
            m = new JMenuItem (Messages.getString("Ungroup"));
            m.setActionCommand ("Ungroup");
            chars.add (m);
            UNGROUP_MENU = chars.getItemCount ()-1;
            m.setMnemonic (KeyEvent.VK_U);
            m.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_BRACELEFT, KeyEvent.CTRL_MASK));
            // The submenu's items must get the listener here, because the later setupSubMenu call
            // on editMenu only reaches editMenu's direct items, and one of those is this JMenu,
            // not its children.
            setupSubMenu (chars, font, chars.getItemCount ());
            editMenu.add (chars);
            // The Group and Ungroup enable methods cast editMenu.getItem(CHARS_MENU) back to
            // JMenu, so this index must point at the submenu.
            CHARS_MENU = editMenu.getItemCount ()-1;
            editMenu.addSeparator ();
        }

        // Cut, Copy and Paste are added back to back with no separator between them, so their
        // indices are consecutive. With Undo and Characters included they are 4, 5 and 6; with
        // both left out they are 0, 1 and 2.
        if (configInfo.getMenuEntryIncluded(7)){
            m = new JMenuItem (Messages.getString("Cut"));
            m.setActionCommand ("Cut");
            m.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_MASK));
            m.setMnemonic(KeyEvent.VK_T);
            editMenu.add (m);    // cut
            // CUT_MENU must be set before the disableCutMenu call at the end of this method, or
            // that call does nothing.
            CUT_MENU = editMenu.getItemCount ()-1;
        }
        if (configInfo.getMenuEntryIncluded(8)){
            m = new JMenuItem (Messages.getString("Copy"));
            m.setActionCommand ("Copy");
            m.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK));
            m.setMnemonic(KeyEvent.VK_C);
            editMenu.add (m);    // copy
            COPY_MENU = editMenu.getItemCount ()-1;
        }

        if (configInfo.getMenuEntryIncluded(9)) {
            m = new JMenuItem (Messages.getString("Paste"));
            m.setActionCommand ("Paste");
            m.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_MASK));
            m.setMnemonic(KeyEvent.VK_P);
            editMenu.add (m);    // paste
            PASTE_MENU = editMenu.getItemCount ()-1;
        }

        if (configInfo.getMenuEntryIncluded(10)) {
            m = new JMenuItem (Messages.getString("Select All"));
            // Select All and Show System Clipboard carry numeric commands, so actionPerformed
            // parses them and passes the number to processCommandID. Their positions are not
            // recorded, so no method here enables or disables them.
            m.setActionCommand ("212");
            m.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_MASK));
            m.setMnemonic(KeyEvent.VK_A);
            editMenu.add (m);    // select all
        }
        if (configInfo.getMenuEntryIncluded(11)) {
            // The separator sits inside the entry 11 block, so leaving out Show System Clipboard
            // also leaves out the separator before it.
            editMenu.addSeparator ();
            m = new JMenuItem (Messages.getString("Show System Clipboard"));
            m.setActionCommand ("148");
            m.setMnemonic(KeyEvent.VK_S);
            editMenu.add (m); // show system clipboard
        }

        // initially, the undo menu, the cut menu, and the copy menu
        // are disabled
         disableUndoMenu();
         // Together with the Undo call above, this runs after all items exist so the stored
         // indices are valid. An excluded item leaves its index at -1 and the call does nothing.
         // Paste is not disabled here and starts out enabled.
         disableCutMenu();
         disableCopyMenu();

        // Registers the listener and font on every direct Edit item, including Undo, Cut, Copy and
        // Paste, whose enabled state the methods below change later.
        setupSubMenu (editMenu, font, editMenu.getItemCount ());
   }


    /*
    * builds the Insert Menu
    *
    *@param font the font to be used for the menu
    **/
    protected void makeInsertMenu (java.awt.Font font) {

        // Each group here is a JMenu added only when its own flag is set, and its items depend on
        // further flags. A group whose flag is set while all its item flags are clear is still
        // added, with no items in it.
        setupTopMenu (insertMenu, font);
        JMenuItem m;

        if (configInfo.getMenuEntryIncluded(20)) {
            JMenu layouts = new JMenu (Messages.getString("Layouts"));
            layouts.setMnemonic (KeyEvent.VK_L);
            if (configInfo.getMenuEntryIncluded(21)) {
                m = new JMenuItem (Messages.getString("Fraction"));
                m.setActionCommand ("7");
                m.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK));
                m.setMnemonic(KeyEvent.VK_F);
                layouts.add (m); // new mfrac
                MFRAC_MENU = layouts.getItemCount ()-1;
            }
            if (configInfo.getMenuEntryIncluded(22)) {
                m = new JMenuItem (Messages.getString("Square Root"));
                m.setActionCommand ("8");
                // The two masks are separate bits, so adding them equals OR-ing them and yields
                // Ctrl+Shift+Q.
                m.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_Q, KeyEvent.CTRL_MASK+KeyEvent.SHIFT_MASK));
                m.setMnemonic(KeyEvent.VK_Q);
                layouts.add (m); // new msqrt
                MSQRT_MENU = layouts.getItemCount ()-1;
            }
            if (configInfo.getMenuEntryIncluded(23)) {
                m = new JMenuItem (Messages.getString("Radical"));
                m.setActionCommand ("9");
                // Radical is Ctrl+Shift+R while Expression Group is Ctrl+R; likewise Parenthesized
                // Expression is Ctrl+Shift+P and Superscript is Ctrl+P. Keep the Shift distinction
                // when changing any of these.
                m.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_MASK+KeyEvent.SHIFT_MASK));
                m.setMnemonic(KeyEvent.VK_R);
                layouts.add (m); // new mroot
                MROOT_MENU = layouts.getItemCount ()-1;
            }
            if (configInfo.getMenuEntryIncluded(24)) {
                m = new JMenuItem (Messages.getString("Style Change"));
                m.setActionCommand ("11");
                m.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_Y, KeyEvent.CTRL_MASK));
                m.setMnemonic(KeyEvent.VK_Y);
                layouts.add (m);                    // new style
                MSTYLE_MENU = layouts.getItemCount ()-1;
            }
            if (configInfo.getMenuEntryIncluded(25)) {
                m = new JMenuItem (Messages.getString("Text"));
                m.setActionCommand ("12");
                m.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyEvent.CTRL_MASK));
                m.setMnemonic(KeyEvent.VK_T);
                layouts.add (m);     // new text
                MTEXT_MENU = layouts.getItemCount ()-1;
            }
            if (configInfo.getMenuEntryIncluded(26)) {
                m = new JMenuItem (Messages.getString("Expression Group"));
                m.setActionCommand ("10");
                m.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_MASK));
                m.setMnemonic(KeyEvent.VK_E);
                layouts.add (m);      // new mrow
                MROW_MENU = layouts.getItemCount ()-1;
            }
            if (configInfo.getMenuEntryIncluded(27)) {
                m = new JMenuItem (Messages.getString("Parenthesized Expression"));
                m.setActionCommand ("14");
                m.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_MASK+KeyEvent.SHIFT_MASK));
                m.setMnemonic(KeyEvent.VK_P);
                layouts.add (m);        // new paren menu
                PAREN_MENU = layouts.getItemCount ()-1;
            }
            if (configInfo.getMenuEntryIncluded(28)) {
                m = new JMenuItem (Messages.getString("Borders and Strikethroughs..."));
                m.setActionCommand ("224");
                // The Borders shortcut depends on DSIProductInfo.isACSFeaturesEnabled():
                // Ctrl+Shift+M when it returns true, Ctrl+M otherwise. The Subscript item uses the
                // same pattern with the B key.
                if (DSIProductInfo.isACSFeaturesEnabled())
                    m.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_M, KeyEvent.CTRL_MASK+KeyEvent.SHIFT_MASK));
                else
                    m.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_M, KeyEvent.CTRL_MASK));
                m.setMnemonic(KeyEvent.VK_B);
                layouts.add (m);        // new menclose menu
                MENCLOSE_MENU = layouts.getItemCount ()-1;
            }
            // With all eight layout entries included, MFRAC_MENU is 0 and MENCLOSE_MENU is 7.
            // Leaving one out shifts every later index in this submenu down by one.
            setupSubMenu (layouts, font, layouts.getItemCount ());
            insertMenu.add (layouts); // Add the layout menu
            // Layouts is the first thing added to insertMenu, so LAYOUTS_MENU is 0 whenever the
            // submenu exists.
            LAYOUTS_MENU = insertMenu.getItemCount ()-1;
        }

        if (configInfo.getMenuEntryIncluded(29)) {
            JMenu space_like = new JMenu (Messages.getString("Space-like"));
            space_like.setMnemonic (KeyEvent.VK_S);
            if (configInfo.getMenuEntryIncluded(30)) {
                m = new JMenuItem (Messages.getString("MSpace..."));
                m.setActionCommand ("217");
                m.setMnemonic(KeyEvent.VK_S);
                space_like.add (m);         // new mspace menu
                MSPACE_MENU = space_like.getItemCount()-1;
            }
            if (configInfo.getMenuEntryIncluded(31)) {
                m = new JMenuItem (Messages.getString("MPhantom"));
                m.setActionCommand ("216");
                m.setMnemonic(KeyEvent.VK_P);
                space_like.add (m);  //new phantom
                MPHANTOM_MENU = space_like.getItemCount()-1;
            }
            setupSubMenu (space_like, font, space_like.getItemCount ());
            insertMenu.add (space_like);
            // SPACE_LIKE_MENU is 1 when Layouts was added before it and 0 when it was not.
            SPACE_LIKE_MENU = insertMenu.getItemCount()-1;
        }

        if (configInfo.getMenuEntryIncluded(32)) {
            JMenu scripts = new JMenu (Messages.getString("Scripts"));
            scripts.setMnemonic (KeyEvent.VK_C);
            if (configInfo.getMenuEntryIncluded(33)) {
                m = new JMenuItem (Messages.getString("Subscript"));
                m.setActionCommand ("1");
                if (DSIProductInfo.isACSFeaturesEnabled())
                    m.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_B, KeyEvent.CTRL_MASK+KeyEvent.SHIFT_MASK));
                else
                    m.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_B, KeyEvent.CTRL_MASK));
                m.setMnemonic(KeyEvent.VK_B);
                scripts.add (m);                // new msub
                MSUB_MENU = scripts.getItemCount ()-1;
            }
            if (configInfo.getMenuEntryIncluded(34)) {
                m = new JMenuItem (Messages.getString("Superscript"));
                m.setActionCommand ("2");
                m.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_MASK));
                m.setMnemonic(KeyEvent.VK_P);
                scripts.add (m);                // new msup
                MSUP_MENU = scripts.getItemCount ()-1;
            }
            if (configInfo.getMenuEntryIncluded(35)) {
                m = new JMenuItem (Messages.getString("Sub- and Superscript"));
                m.setActionCommand ("3");
                m.setMnemonic (KeyEvent.VK_A);
                scripts.add (m);                // new msubsup
                MSUBSUP_MENU = scripts.getItemCount ()-1;
            }
            if (configInfo.getMenuEntryIncluded(39)) {
                m = new JMenuItem (Messages.getString("Multiscripts..."));
                m.setActionCommand ("160");
                m.setMnemonic (KeyEvent.VK_M);
                scripts.add (m);                // new mmulti
                MMULTI_MENU = scripts.getItemCount ()-1;
            }
            if (configInfo.getMenuEntryIncluded(40)) {
                m = new JMenuItem (Messages.getString("Underscript"));
                m.setActionCommand ("4");
                m.setMnemonic (KeyEvent.VK_U);
                scripts.add (m);                // new munder
                MUNDER_MENU = scripts.getItemCount ()-1;
            }
            if (configInfo.getMenuEntryIncluded(41)) {
                m = new JMenuItem (Messages.getString("Overscript"));
                m.setActionCommand ("5");
                m.setMnemonic (KeyEvent.VK_O);
                scripts.add (m);                // new mover
                MOVER_MENU = scripts.getItemCount ()-1;
            }
            if (configInfo.getMenuEntryIncluded(42)) {
                m = new JMenuItem (Messages.getString("Under- and Overscript"));
                m.setActionCommand ("6");
                m.setMnemonic(KeyEvent.VK_D);
                scripts.add (m);                       // new munderover
                MUNDEROVER_MENU = scripts.getItemCount ()-1;
            }
            setupSubMenu (scripts, font, scripts.getItemCount ());
            insertMenu.add (scripts);
            // With Layouts and Space-like present, SCRIPTS_MENU is 2; each missing earlier group
            // lowers it by one.
            SCRIPTS_MENU = insertMenu.getItemCount()-1;
        }

        if (configInfo.getMenuEntryIncluded(43)) {
            m = new JMenuItem (Messages.getString("Symbol..."));
            m.setActionCommand ("158");
            m.setMnemonic(KeyEvent.VK_Y);
            insertMenu.add (m); // reference to symbol browsers
            // update never touches this item, so Symbol stays enabled whatever the current parent
            // is.
            SYMBOL_MENU = insertMenu.getItemCount ()-1;
        }

        if (configInfo.getMenuEntryIncluded(44)) {
            m = new JMenuItem (Messages.getString("Table..."));
            m.setActionCommand ("47");
            m.setMnemonic(KeyEvent.VK_B);
            insertMenu.add (m);
            MTABLE_MENU  = insertMenu.getItemCount()-1; // reference to mtable dialog
            // The separator belongs to the Table block, so without Table the Actions submenu
            // follows Symbol directly.
            insertMenu.addSeparator ();

        }

        if (configInfo.getMenuEntryIncluded(45)) {
            JMenu actions = new JMenu (Messages.getString("Actions"));
            actions.setMnemonic(KeyEvent.VK_A);
            // The count is read before the submenu is added, so it equals the position Actions
            // will take. With Layouts, Space-like, Scripts, Symbol and Table present, Table is 4,
            // its separator 5 and Actions 6.
            ACTION_MENU = insertMenu.getItemCount();
            if (configInfo.getMenuEntryIncluded(46)) {
                m = new JMenuItem (Messages.getString("Toggle..."));
                m.setActionCommand ("202");
                m.setMnemonic(KeyEvent.VK_T);
                actions.add (m);
            }
            if (configInfo.getMenuEntryIncluded(47)) {
                m = new JMenuItem (Messages.getString("Statusline..."));
                m.setActionCommand ("213");
                m.setMnemonic(KeyEvent.VK_S);
                actions.add (m);
            }
            if (configInfo.getMenuEntryIncluded(48)) {
                m = new JMenuItem (Messages.getString("Highlight..."));
                m.setActionCommand ("214");
                m.setMnemonic(KeyEvent.VK_H);
                actions.add (m);
            }
            if (configInfo.getMenuEntryIncluded(49)) {
                m = new JMenuItem (Messages.getString("Link..."));
                m.setActionCommand ("203");
                m.setMnemonic(KeyEvent.VK_L);
                actions.add (m);
                actions.addSeparator ();
            }
            if (configInfo.getMenuEntryIncluded(50)) {
                m = new JMenuItem (Messages.getString("Mouseover..."));
                m.setActionCommand ("204");
                m.setMnemonic(KeyEvent.VK_M);
                actions.add (m);
            }
            if (configInfo.getMenuEntryIncluded(51)) {
                m = new JMenuItem (Messages.getString("Nested Actions..."));
                m.setActionCommand ("215");
                m.setMnemonic(KeyEvent.VK_N);
                actions.add (m);
            }
            // The action items get the listener here, but their positions are not stored, so
            // nothing here enables or disables them.
            setupSubMenu (actions, font, actions.getItemCount());
            insertMenu.add (actions);
        }

        if (configInfo.getMenuEntryIncluded(75)) {
            // now add Equation Number menu item
            JMenu eqNumberMenu = new JMenu (Messages.getString("Equation Number"));
            eqNumberMenu.setMnemonic (KeyEvent.VK_E); // use mnemonic so that alt keystrokes will make menu respond
            EQUATION_NUMBER_MENU = insertMenu.getItemCount()-1;

            // Unlike the other submenus, the two equation number items have no flags of their own;
            // entry 75 alone adds both of them.
            m = new JMenuItem (Messages.getString("Left Equation Number"));
            m.setActionCommand ("230");
            m.setMnemonic(KeyEvent.VK_L);
            eqNumberMenu.add (m);
            m = new JMenuItem (Messages.getString("Right Equation Number"));
            m.setActionCommand ("231");
            m.setMnemonic(KeyEvent.VK_R);
            eqNumberMenu.add (m);

            setupSubMenu (eqNumberMenu, font, eqNumberMenu.getItemCount ());
            insertMenu.add (eqNumberMenu);

        }

        // This call covers insertMenu's direct items, Symbol and Table among them. Items inside
        // the submenus were registered by their own setupSubMenu calls before each submenu was
        // added.
        setupSubMenu (insertMenu, font, insertMenu.getItemCount ());
    }


    /*
    * builds the properties Menu
    *
    *@param font the font to be used for the menu
    **/
    protected void makePropertyMenu (java.awt.Font font) {

        setupTopMenu (propertiesMenu, font);

        JMenuItem m;

        // handle the Properties menu
        if (configInfo.getMenuEntryIncluded(59)) {
            // Each property item records its index as it is added. updateProperties and
            // disableProperties depend on the menu containing nothing but these items.
            m = new JMenuItem (Messages.getString("Font Properties..."));
            m.setActionCommand ("152");
            m.setMnemonic(KeyEvent.VK_F);
            propertiesMenu.add (m); // font properties
            FONT_PROP_MENU = propertiesMenu.getItemCount()-1;
        }

        if (configInfo.getMenuEntryIncluded(60)) {
            m = new JMenuItem (Messages.getString("Operator Properties..."));
            m.setActionCommand ("153");
            m.setMnemonic(KeyEvent.VK_O);
            propertiesMenu.add (m); // op properties
            OP_PROP_MENU = propertiesMenu.getItemCount()-1;
        }

        if (configInfo.getMenuEntryIncluded(61)) {
            m = new JMenuItem (Messages.getString("Layout Properties..."));
            m.setActionCommand ("155");
            m.setMnemonic(KeyEvent.VK_L);
            propertiesMenu.add (m); // Layout properties
            LAYOUT_PROP_MENU = propertiesMenu.getItemCount()-1;
        }

        if (configInfo.getMenuEntryIncluded(62)) {
            m = new JMenuItem (Messages.getString("Table Properties..."));
            m.setActionCommand ("154");
            m.setMnemonic(KeyEvent.VK_T);
            propertiesMenu.add (m); // Table properties
            TABLE_PROP_MENU = propertiesMenu.getItemCount()-1;
        }

        if (configInfo.getMenuEntryIncluded(63)) {
            m = new JMenuItem (Messages.getString("MSpace Properties..."));
            m.setActionCommand ("161");
            m.setMnemonic(KeyEvent.VK_M);
            propertiesMenu.add (m);    // MSpace Properties
            MSPACE_PROP_MENU = propertiesMenu.getItemCount()-1;
        }

        if (configInfo.getMenuEntryIncluded(64)) {
            m = new JMenuItem (Messages.getString("Action Properties..."));
            m.setActionCommand ("156");
            m.setMnemonic(KeyEvent.VK_A);
            propertiesMenu.add (m);    // Action Properties
            ACTION_PROP_MENU = propertiesMenu.getItemCount()-1;
        }

        if (configInfo.getMenuEntryIncluded(65)) {
            m = new JMenuItem (Messages.getString("Common Attributes..."));
            m.setActionCommand ("162");
            m.setMnemonic(KeyEvent.VK_C);
            propertiesMenu.add (m);      // Common attributes
            COMMON_ATTR_MENU = propertiesMenu.getItemCount()-1;
        }

        if (configInfo.getMenuEntryIncluded(66)) {
             m = new JMenuItem (Messages.getString("Border and Strikethrough Properties..."));
             m.setActionCommand ("164");
             m.setMnemonic(KeyEvent.VK_B);
             propertiesMenu.add (m);      // Menclose attributes
             MENCLOSE_ATTR_MENU = propertiesMenu.getItemCount()-1;
        }

        if (configInfo.getMenuEntryIncluded(67)) {
            m = new JMenuItem (Messages.getString("Linebreak Attributes..."));
            m.setActionCommand ("167");
            m.setMnemonic(KeyEvent.VK_K);
            propertiesMenu.add (m);      // Linebreak attributes
            LINEBREAK_ATTR_MENU = propertiesMenu.getItemCount()-1;
        }
        // The font and listener go onto every property item; enabling is left to updateProperties
        // and disableProperties.
        setupSubMenu (propertiesMenu, font, propertiesMenu.getItemCount ());
      }


    /*
    * builds the preferences Menu
    *
    *@param font the font to be used for the menu
    **/
    protected void makePreferenceMenu (java.awt.Font font) {

        // Neither preference item records an index, so both stay enabled unless the whole menu is
        // disabled.
        setupTopMenu (preferencesMenu, font);

        JMenuItem m;
        if (configInfo.getMenuEntryIncluded(69)) {
            m = new JMenuItem (Messages.getString("General Editing..."));
            m.setActionCommand ("157");
            m.setMnemonic(KeyEvent.VK_G);
            preferencesMenu.add (m);  // general preferences
        }

        if (configInfo.getMenuEntryIncluded(70)) {
            m = new JMenuItem (Messages.getString("Line Breaking..."));
            m.setActionCommand ("166");
            m.setMnemonic(KeyEvent.VK_L);
            preferencesMenu.add (m);  // line breaking preferences
        }
        setupSubMenu (preferencesMenu, font, preferencesMenu.getItemCount ());

    }

    /*
    * builds the Help Menu
    *
    *@param font the font to be used for the menu
    **/
    protected void makeHelpMenu (java.awt.Font font) {

        setupTopMenu(helpMenu, font);

        JMenuItem m;

        if (configInfo.getMenuEntryIncluded(73)) {
            // The product string from VersionInfo is passed to Messages together with a key that
            // contains a placeholder; the About item below does the same.
            m = new JMenuItem (Messages.getString("{0} Editor Help", VersionInfo.getProduct()));
            m.setActionCommand ("119");
            m.setMnemonic(KeyEvent.VK_E);
            helpMenu.add (m);                // Menu for Help
            helpMenu.addSeparator ();
        }
        if (configInfo.getMenuEntryIncluded(74)) {
            m = new JMenuItem (Messages.getString("About {0} Editor", VersionInfo.getProduct()));
            m.setActionCommand ("140");
            m.setMnemonic(KeyEvent.VK_A);
            helpMenu.add (m);                 // About dialog
        }
        setupSubMenu (helpMenu, font, helpMenu.getItemCount ());

    }

    /***
     * Disable menu items available only when Paste action is available.
     */
    @Override
    public void disablePasteMenu () {
        // getItem(PASTE_MENU) assumes editMenu has kept the layout makeEditMenu gave it; adding or
        // removing Edit items later would leave the stored indices pointing at other entries.
        if (PASTE_MENU >= 0) {
            editMenu.getItem (PASTE_MENU).setEnabled (false);
        }
    }

    /***
     * Enable menu items available only when Paste action is available.
     */
    @Override
    public void enablePasteMenu () {
        if (PASTE_MENU >= 0) {
            editMenu.getItem (PASTE_MENU).setEnabled (true);
        }
    }

    /***
     * Disable menu items available only when Undo action is available.
     */
    @Override
    public void disableUndoMenu () {
        // makeEditMenu also calls this, so Undo starts disabled until enableUndoMenu is called.
        if (UNDO_MENU >= 0) {
            editMenu.getItem (UNDO_MENU).setEnabled (false);
        }
    }

    /***
     * Enable menu items available only when Undo action is available.
     */
    @Override
    public void enableUndoMenu () {
        if (UNDO_MENU >= 0) {
            editMenu.getItem (UNDO_MENU).setEnabled (true);
        }
    }

    /***
     * Disable menu items available only when Cut action is available.
     */
    @Override
    public void disableCutMenu () {
        if (CUT_MENU >= 0)
            editMenu.getItem (CUT_MENU).setEnabled (false);
    }

    /***
     * Enable menu items available only when Cut action is available.
     */
    @Override
    public void enableCutMenu () {
        if (CUT_MENU >= 0)
            editMenu.getItem (CUT_MENU).setEnabled (true);
    }

    /***
     * Disable menu items available only when Copy action is available.
     */
    @Override
    public void disableCopyMenu () {
        if (COPY_MENU >= 0)
            editMenu.getItem (COPY_MENU).setEnabled (false);
    }

    /***
     * Enable menu items available only when Copy action is available.
     */
    @Override
    public void enableCopyMenu () {
        if (COPY_MENU >= 0)
            editMenu.getItem (COPY_MENU).setEnabled (true);
    }

    /***
     * Disable menu items available only when CharsGroup action is available.
     */
    @Override
    public void disableCharsGroupMenu () {
        // GROUP_MENU is only assigned in the same block that sets CHARS_MENU, so checking
        // CHARS_MENU covers both indices.
        if (CHARS_MENU >= 0) {
                ((javax.swing.JMenu)editMenu.getItem (CHARS_MENU)).getItem (GROUP_MENU).setEnabled (false);
        }
    }

    /***
     * Enable menu items available only when CharsGroup action is available.
     */
    @Override
    public void enableCharsGroupMenu () {
        if (CHARS_MENU >= 0) {
           ((javax.swing.JMenu)editMenu.getItem (CHARS_MENU)).getItem (GROUP_MENU).setEnabled (true);
        }
    }

    /***
     * Disable menu items available only when CharsUngroup action is available.
     */
    @Override
    public void disableCharsUngroupMenu () {
        if (CHARS_MENU >= 0) {
                ((javax.swing.JMenu)editMenu.getItem (CHARS_MENU)).getItem (UNGROUP_MENU).setEnabled (false);
        }
    }

    /***
     * Enable menu items available only when CharsUngroup action is available.
     */
    @Override
    public void enableCharsUngroupMenu () {
        if (CHARS_MENU >= 0) {
           ((javax.swing.JMenu)editMenu.getItem (CHARS_MENU)).getItem (UNGROUP_MENU).setEnabled (true);
        }
    }

    @Override
    public void disableAllMenus () {
        // Only the top-level menus are disabled; each item keeps its own state. enableAllMenus
        // therefore brings back whatever per-item states the other methods left.
        for (int i=0; i < menubar.getMenuCount(); i++)
            menubar.getMenu(i).setEnabled(false);
    }

    @Override
    public void enableAllMenus () {
        // Re-enables the top-level menus only, including Preferences when it was added.
        for (int i=0; i < menubar.getMenuCount(); i++)
            menubar.getMenu(i).setEnabled(true);
    }

    /**
     * Disable all menu items in Properties menu.
     *
     */
    @Override
    public void disableProperties () {
      // propertiesMenu holds no separators, so getItem never returns null in this loop.
      for (int i=0; i < propertiesMenu.getItemCount(); i++)
         propertiesMenu.getItem(i).setEnabled(false);
    }

    /**
     * Enable/Disable menu items in Properties menu based on
     * selection attributes.
     *
     *@param sa selection attributes
     */
    @Override
    public void updateProperties (SelectionAttributes sa) {

      // sa must be non-null whenever any property index is set, since its fields are read
      // directly. Common Attributes is enabled exactly when the selection has a top element.
      if (COMMON_ATTR_MENU >= 0) {
          if (sa.top != null)
              propertiesMenu.getItem(COMMON_ATTR_MENU).setEnabled(true);
          else
              propertiesMenu.getItem(COMMON_ATTR_MENU).setEnabled(false);
      }

      // Font Properties is disabled only when the selection has neither text nor an operator;
      // either one alone enables it.
      if (FONT_PROP_MENU >= 0) {
          if (!sa.hasText && !sa.hasOp)
             propertiesMenu.getItem(FONT_PROP_MENU).setEnabled(false);
          else
             propertiesMenu.getItem(FONT_PROP_MENU).setEnabled(true);
       }

       if (OP_PROP_MENU >= 0) {
          // Both conditions are needed: a top that is an MO but not a single top leaves Operator
          // Properties disabled.
          if ((sa.top instanceof welmefen.schema.MO) && sa.hasSingleTop())
             propertiesMenu.getItem(OP_PROP_MENU).setEnabled(true);
          else
             propertiesMenu.getItem(OP_PROP_MENU).setEnabled(false);
       }

       if (LAYOUT_PROP_MENU >= 0) {
          // Any one of the row, fraction, under or over flags enables Layout Properties. For
          // example, a selection with only hasFrac set enables it.
          if (sa.hasRow || sa.hasFrac || sa.hasUnder || sa.hasOver)
             propertiesMenu.getItem(LAYOUT_PROP_MENU).setEnabled(true);
          else
             propertiesMenu.getItem(LAYOUT_PROP_MENU).setEnabled(false);
       }

       if (TABLE_PROP_MENU >= 0) {
          if (sa.hasMatrix ||sa.hasMTr)
             propertiesMenu.getItem(TABLE_PROP_MENU).setEnabled(true);
          else
             propertiesMenu.getItem(TABLE_PROP_MENU).setEnabled(false);
       }

       if (MSPACE_PROP_MENU >= 0) {
          if (sa.top instanceof welmefen.schema.MSpace)
             propertiesMenu.getItem(MSPACE_PROP_MENU).setEnabled(true);
          else
             propertiesMenu.getItem(MSPACE_PROP_MENU).setEnabled(false);
       }

       if (ACTION_PROP_MENU >= 0) {
          // A selection inside an action also qualifies through actionContainer, even when its top
          // element is not an MAction.
          if ((sa.top instanceof welmefen.schema.MAction) ||
               (sa.actionContainer != null))
             propertiesMenu.getItem(ACTION_PROP_MENU).setEnabled(true);
          else
             propertiesMenu.getItem(ACTION_PROP_MENU).setEnabled(false);
      }

      if (MENCLOSE_ATTR_MENU >= 0) {
          if (sa.top instanceof welmefen.schema.MEnclose)
             propertiesMenu.getItem(MENCLOSE_ATTR_MENU).setEnabled(true);
          else
             propertiesMenu.getItem(MENCLOSE_ATTR_MENU).setEnabled(false);
      }

      if (LINEBREAK_ATTR_MENU >= 0) {
          // A single top is required first; then the whole selection, an MSpace top or an MO top
          // enables the item. A single MO top enables it, while the same MO without hasSingleTop
          // leaves it disabled.
          if (sa.hasSingleTop() &&
                ((sa.isWholeSelected()) || (sa.top instanceof welmefen.schema.MSpace) ||
                (sa.top instanceof welmefen.schema.MO)))
             propertiesMenu.getItem(LINEBREAK_ATTR_MENU).setEnabled(true);
          else
             propertiesMenu.getItem(LINEBREAK_ATTR_MENU).setEnabled(false);
      }
    }

    /***
     * Overrides. In this case both the current and previous form are enabled/disabled
     * @param curParent the name of the current form
     * @param prevParent the name of the previous form
     */
     @Override
     public void update(String curParent, String prevParent){
        // The parents arrive as fully qualified class names compared as plain strings, and both
        // must be non-null because equals is called on them. Disabling for prevParent runs before
        // enabling for curParent, so when both names are in the set the insert items end up
        // enabled.
        javax.swing.JMenu mu;
        javax.swing.JMenuItem jmi;
        // if the previous parent is an MRow, MStyle, Box or MTd, disable the insert items
        if (prevParent.equals("welmefen.schema.MRow") || prevParent.equals("welmefen.schema.MStyle")||
            prevParent.equals("welmefen.schema.Box") || prevParent.equals("welmefen.schema.MTd")) {

           // Each submenu index is checked before the cast, since a group left out by the
           // configuration has no entry in insertMenu.
           if (LAYOUTS_MENU >=0 ){
                   mu = (javax.swing.JMenu)insertMenu.getItem(LAYOUTS_MENU);
                   // Every item of the submenu is switched, so the recorded per-item indices are
                   // not needed here; the null check skips any separator.
                   for (int i=0; i < mu.getItemCount(); i++) {
                        jmi = mu.getItem(i);
                        if (jmi != null) jmi.setEnabled(false);
                   }
          }
          if (SPACE_LIKE_MENU >=0){
                   mu = (javax.swing.JMenu)insertMenu.getItem(SPACE_LIKE_MENU);
                   for (int i=0; i < mu.getItemCount(); i++) {
                       jmi = mu.getItem(i);
                       if (jmi != null)  jmi.setEnabled(false);
                   }
          }
          if (SCRIPTS_MENU >=0 ){
                   mu = (javax.swing.JMenu)insertMenu.getItem(SCRIPTS_MENU);
                   for (int i=0; i < mu.getItemCount(); i++) {
                       jmi = mu.getItem(i);
                       if (jmi != null)  jmi.setEnabled(false);
                   }
          }
          // Only Table among the direct Insert items follows the parent. Symbol, Actions and
          // Equation Number are never changed here.
          if (MTABLE_MENU >=0)
              insertMenu.getItem(MTABLE_MENU).setEnabled(false);
        }

        // if the current parent is an MRow, MStyle, Box or MTd,
        // enable the layouts, space-like, scripts and table items

        if (curParent.equals("welmefen.schema.MRow")||curParent.equals("welmefen.schema.MStyle")||
            curParent.equals("welmefen.schema.Box") || curParent.equals("welmefen.schema.MTd")){
           // Example: prevParent is the MRow name and curParent is any name outside the set, so
           // the items are disabled and stay disabled. If neither name is in the set, this method
           // changes nothing.
           if (LAYOUTS_MENU >=0) {

                   mu = (javax.swing.JMenu)insertMenu.getItem(LAYOUTS_MENU);
                   for (int i=0; i < mu.getItemCount(); i++) {
                       jmi = mu.getItem(i);
                       if (jmi != null) jmi.setEnabled(true);
                   }
          }
          if (SPACE_LIKE_MENU >=0) {
                   mu = (javax.swing.JMenu)insertMenu.getItem(SPACE_LIKE_MENU);
                   for (int i=0; i < mu.getItemCount(); i++) {
                       jmi = mu.getItem(i);
                       if (jmi != null)  jmi.setEnabled(true);
                   }
          }
          if (SCRIPTS_MENU >=0 ) {
                   mu = (javax.swing.JMenu)insertMenu.getItem(SCRIPTS_MENU);
                   for (int i=0; i < mu.getItemCount(); i++) {
                       jmi = mu.getItem(i);
                       if (jmi != null) jmi.setEnabled(true);
                   }
          }
          if (MTABLE_MENU >=0)
              insertMenu.getItem(MTABLE_MENU).setEnabled(true);
        }
     }


    /***
     * Implementation of the actionPerformed method in ActionListener
     * @param e the actionEvent which contains the command
     */
    @Override
    public void actionPerformed (java.awt.event.ActionEvent e) {

        // turn off syntax highlighting before handling the command
        editorPanel.highlightSyntax (false);

        // The command is the string the builder set on the item. Items without an explicit command
        // would fall back to their label text, which is not in the list below.
        String arg = e.getActionCommand ();

        // Eight string commands go to dedicated panel methods; any other command must be a decimal
        // integer to reach the panel.
        if (arg.equals ("New")) {
            editorPanel.eqNew ();
        } else if (arg.equals ("Exit")) {
            editorPanel.eqQuit ();
        } else if (arg.equals ("Undo")) {
            editorPanel.eqUndo ();
        } else if (arg.equals ("Group")) {
            editorPanel.charGroup ();
        } else if (arg.equals ("Ungroup")) {
            editorPanel.charUngroup ();
        } else if (arg.equals ("Cut")) {
            editorPanel.eqCut ();
        } else if (arg.equals ("Copy")) {
            editorPanel.eqCopy ();
        } else if (arg.equals ("Paste")) {
            editorPanel.eqPaste ();
        } else {
            // A non-numeric command and any exception thrown by processCommandID are both
            // caught here, and their stack trace is printed.
            try {
                // For example, the Symbol item's "158" parses to 158 and is passed on unchanged;
                // the number's meaning is left entirely to processCommandID.
                int commandID = Integer.parseInt (arg);

                editorPanel.processCommandID (commandID);
            } catch (Exception ex) {
                ex.printStackTrace ();
            }
        }
    }

    /**
     * Only the font is set on the top-level menu; its items get their listener from setupSubMenu.
     */
    protected void setupTopMenu (javax.swing.JMenu menu, java.awt.Font font) {
        menu.setFont (font);
    }

    /**
     * Sets the font and registers this listener on the first count items of the menu.
     */
    protected void setupSubMenu (javax.swing.JMenu menu, java.awt.Font font,
            int count) {
        // The count is clamped to the menu size, so asking for 10 on a 4-item menu handles 4. A
        // zero or negative count handles nothing.
        if (count > menu.getItemCount ())
            count = menu.getItemCount ();

        javax.swing.JMenuItem jmi;
        for (int i=0; i < count; i++) {
            jmi = menu.getItem (i);
            // JMenu.getItem returns null for separators, so they get neither a font nor a
            // listener.
            if (jmi != null) {
                jmi.setFont (font);
                // Calling this twice on the same menu registers this listener twice, and each pick
                // would then be dispatched twice.
                jmi.addActionListener (this);
            }
        }
    }

    /**
     * Get a menu item with a given name.
     *
     *@param menu Menu to search for the menu item
     *@param name Name of the menu item to find
     *@return the named menu item. null if not found.
     */
    protected JMenuItem getNamedMenuItem (javax.swing.JMenu menu, String name) {
        // Searches depth first in menu order and returns the first match, so if two items share a
        // label, the one reached first wins, including one inside an earlier submenu.
        JMenuItem mi;
        JMenuItem mi2;

        for (int i=0; i < menu.getItemCount (); i++) {
            mi = menu.getItem (i);

            // A submenu is searched but never matched itself, so a name that equals a submenu's
            // label does not return that submenu.
            if (mi instanceof javax.swing.JMenu) {
                mi2 = getNamedMenuItem ((javax.swing.JMenu)mi, name);

                if (mi2 != null)
                    return mi2;
            } else if ((mi != null) && (mi.getText ().equals (name))) {
                // The comparison uses the displayed text that came from Messages, so the name must
                // be the translated label, not the action command.
                return mi;
            }
        }

        return null;
    }

    /**
     * Returns the bar even when initMenu attached it to nothing, as with a null owner.
     */
    public javax.swing.JMenuBar getJMenuBar () {
        return menubar;
    }
}
