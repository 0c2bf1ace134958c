/*
 * Builds the File, Edit and Preferences menus of the equation editor and routes their commands.
 * Each menu builder adds localized items with mnemonics and accelerators. It records the positions
 * of items whose state changes later, disables the ones that start inactive, and then passes the
 * finished menu to setupSubMenu. A selected item reaches actionPerformed, which first checks that
 * the about box is closed. It then matches the command text by prefix against localized strings
 * and forwards it to the editor panel as a direct call or a numeric command ID, leaving anything
 * unmatched to the superclass. updateSaveMenu uses the stored Save index to relabel the item and
 * switch it on or off.
 */
package welmefen.editor;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import welmefen.app.StyleEditorPanel;
import welmefen.resources.Messages;

public class WebEQEditorJMenu extends StyleEditorJMenu {
    /**
     * Kept so isMenuEnabled can ask the frame whether the about box is showing; it is the same
     * object handed to the superclass constructor.
     */
    private EditorFrame	editorFrame;
    
    /**
     * Index of Save menu item
     */
    protected int SAVE_MENU;
    
    /**
     * The web eq editor menu bar.
     */
    public WebEQEditorJMenu(EditorFrame f, StyleEditorPanel panel) {
        super(f, panel);
        // Assigned only after the superclass constructor has returned, so editorFrame is null
        // until this line runs.
        this.editorFrame = f;
    }
    
    /**
     * Sub-class constructors are outside your control.
     * This 'on-demand' mechanism allows its caller to
     * determine when and if menus are constructed.
     */
    protected boolean makeFileMenu(Font fnt) {

//        Make new menu item
//        ----------

	    setupTopMenu(fileMenu, fnt);

        // No action command is set on these items, so Swing uses the label text as the command;
        // actionPerformed depends on that when it compares labels by prefix.
        JMenuItem item = new JMenuItem(Messages.getString("New"));
        item.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_N, ActionEvent.CTRL_MASK));
        item.setMnemonic(KeyEvent.VK_N);
        fileMenu.add(item);

        // Separator
        fileMenu.addSeparator();

//        Make Open menu items
// ---------------------

        item = new JMenuItem(Messages.getString("Open MathML..."));
        item.setMnemonic(KeyEvent.VK_O);
        item.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_O, ActionEvent.CTRL_MASK));
        fileMenu.add(item);

//        Make Save menu items
// ---------------------

        item = new JMenuItem(Messages.getString("Save"));
        item.setMnemonic(KeyEvent.VK_S);
        item.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_S, ActionEvent.CTRL_MASK));
        fileMenu.add(item);
        // getItemCount also counts separators, so the index is read right after adding Save: New
        // is 0, the separator 1, Open 2 and Save 3, giving SAVE_MENU = 3. Because it is computed
        // here, adding items above Save shifts it automatically.
        SAVE_MENU = fileMenu.getItemCount() - 1;
        fileMenu.addSeparator();

        item = new JMenuItem(Messages.getString("Save As HTML Applet..."));
        item.setMnemonic(KeyEvent.VK_H);
        fileMenu.add(item);
                
        item = new JMenuItem(Messages.getString("Save As Image..."));
        item.setMnemonic(KeyEvent.VK_I);
        fileMenu.add(item);
                
        item = new JMenuItem(Messages.getString("Save As MathML..."));
        item.setMnemonic(KeyEvent.VK_M);
        fileMenu.add(item);

//        Make menu item to quit the application
// --------------------------------------------
        
        fileMenu.addSeparator();
        item = new JMenuItem(Messages.getString("Quit"));
        // The superclass carries out quitting under the command "Exit".
        item.setActionCommand("Exit");
        item.setMnemonic(KeyEvent.VK_Q);
        item.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_Q, ActionEvent.CTRL_MASK));
        fileMenu.add(item);
        
        // Must come after SAVE_MENU is assigned; Save stays disabled until updateSaveMenu receives
        // a non-empty name.
        disableSaveMenu();
        // Called once every item, Quit included, has been added, so the count passed covers the
        // whole menu.
        setupSubMenu(fileMenu, fnt, fileMenu.getItemCount());

	    return true;
    }
        
    /**
     * Sub-class constructors are outside your control.
     * This 'on-demand' mechanism allows its caller to
     * determine when and if menus are constructed.
     * 
     * @param fnt the font need to be set 
     */
    protected void makeEditMenu(Font fnt) {

//        Add items to the edit menu
//        ----------------------

	    setupTopMenu(editMenu, fnt);
  
        JMenuItem item = new JMenuItem(Messages.getString("Undo"));
        item.setAccelerator(KeyStroke.getKeyStroke(
          KeyEvent.VK_U, ActionEvent.CTRL_MASK));
        item.setMnemonic(KeyEvent.VK_U);
        editMenu.add(item);
        // Same scheme as SAVE_MENU: Undo is the first item, so UNDO_MENU = 0.
        UNDO_MENU = editMenu.getItemCount() - 1;
        editMenu.addSeparator();

//        Characters menu
//        ----------------

        JMenu chars_menu = new JMenu(Messages.getString("Characters"));
        chars_menu.setMnemonic(KeyEvent.VK_H);
	    
//      Characters->Group
//      ----------------

        item = new JMenuItem(Messages.getString("Group"));
        chars_menu.add(item);
        // This is a position inside the Characters submenu, not in editMenu: Group gets 0 and
        // Ungroup gets 1.
        GROUP_MENU = chars_menu.getItemCount() - 1;
        item.setMnemonic(KeyEvent.VK_G);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_BRACERIGHT,
          ActionEvent.CTRL_MASK));	

        
//      Characters->Ungroup
//      ----------------

        item = new JMenuItem(Messages.getString("Ungroup"));
        chars_menu.add(item);
        UNGROUP_MENU = chars_menu.getItemCount() - 1;
        item.setMnemonic(KeyEvent.VK_U);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_BRACELEFT,
          ActionEvent.CTRL_MASK));

        // The submenu is completed and set up with its own count before it is added to editMenu.
        setupSubMenu(chars_menu, fnt, chars_menu.getItemCount());

        editMenu.add(chars_menu);
        // Undo, the separator and Characters make CHARS_MENU = 2; after the next separator Cut,
        // Copy and Paste land at 4, 5 and 6.
        CHARS_MENU = editMenu.getItemCount() - 1;

        editMenu.addSeparator();
        
//      Cut components
//      ----------------

        item = new JMenuItem(Messages.getString("Cut"));
        item.setAccelerator(KeyStroke.getKeyStroke(
          KeyEvent.VK_X, ActionEvent.CTRL_MASK));
        item.setMnemonic(KeyEvent.VK_T);
        editMenu.add(item);        
        CUT_MENU = editMenu.getItemCount() - 1;
  
//      Copy components
//      ----------------

        item = new JMenuItem(Messages.getString("Copy"));
        item.setAccelerator(KeyStroke.getKeyStroke(
          KeyEvent.VK_C, ActionEvent.CTRL_MASK));
        item.setMnemonic(KeyEvent.VK_C);
        editMenu.add(item);
        COPY_MENU = editMenu.getItemCount() - 1;
  
//      Paste components
//      ----------------

        item = new JMenuItem(Messages.getString("Paste"));
        item.setAccelerator(KeyStroke.getKeyStroke(
          KeyEvent.VK_V, ActionEvent.CTRL_MASK));
        item.setMnemonic(KeyEvent.VK_P);
        editMenu.add(item);
        PASTE_MENU = editMenu.getItemCount() - 1;

//      Select All components
//      ----------------

        item = new JMenuItem(Messages.getString("Select All"));
        item.setMnemonic(KeyEvent.VK_A);
        item.setAccelerator(KeyStroke.getKeyStroke(
          KeyEvent.VK_A, ActionEvent.CTRL_MASK));
        editMenu.add(item);
       
//      Copy Special
//      ----------------

        JMenu copy_special = new JMenu(Messages.getString("Copy Special"));
        copy_special.setMnemonic(KeyEvent.VK_Y);

        item = new JMenuItem(Messages.getString("Copy As HTML Applet Tag..."));
        item.setMnemonic(KeyEvent.VK_H);
        copy_special.add(item);
        
        item = new JMenuItem(Messages.getString("Copy As MathML..."));
        item.setMnemonic(KeyEvent.VK_M);
        copy_special.add(item);

        copy_special.addSeparator();
        item = new JMenuItem(Messages.getString("Copy MathPlayer Declaration"));
        item.setMnemonic(KeyEvent.VK_T);
        copy_special.add(item);

        item = new JMenuItem(Messages.getString("Copy Math Stylesheet Declaration"));
        item.setMnemonic(KeyEvent.VK_S);
        copy_special.add(item);                

        item = new JMenuItem(Messages.getString("Copy Firefox Declaration"));
        item.setMnemonic(KeyEvent.VK_F);
        copy_special.add(item);                
        
        setupSubMenu(copy_special, fnt, copy_special.getItemCount());
        editMenu.add(copy_special);
        
        editMenu.addSeparator();
        item = new JMenuItem(Messages.getString("Show System Clipboard"));
        item.setMnemonic(KeyEvent.VK_S);
        editMenu.add(item);
 
        // These run after the Undo, Cut and Copy items exist and their indices are set, so those
        // entries start disabled.
        disableUndoMenu();
        disableCutMenu();
        disableCopyMenu();
        
        setupSubMenu(editMenu, fnt, editMenu.getItemCount());
    }
    /**
     * Sub-class constructors are outside your control.
     * This 'on-demand' mechanism allows its caller to
     * determine when and if menus are constructed.
     */
    protected void makePreferenceMenu(Font fnt) {
        // No index is kept for these items, since nothing in this class changes their state later.
        setupTopMenu(preferencesMenu, fnt);
        
        JMenuItem item = new JMenuItem(Messages.getString("Applet Export..."));
        item.setMnemonic(KeyEvent.VK_A);
        preferencesMenu.add(item);
        
        item = new JMenuItem(Messages.getString("Image Export..."));
        item.setMnemonic(KeyEvent.VK_I);
        preferencesMenu.add(item);
        
        item = new JMenuItem(Messages.getString("MathML Export..."));
        item.setMnemonic(KeyEvent.VK_M);
        preferencesMenu.add(item);
        
        preferencesMenu.addSeparator();
        item = new JMenuItem(Messages.getString("General Editing..."));
        item.setMnemonic(KeyEvent.VK_G);
        preferencesMenu.add(item);
                        
        setupSubMenu(preferencesMenu, fnt, preferencesMenu.getItemCount());
    }
    
    public void actionPerformed(ActionEvent e) {
        // While the about box is showing, every command is dropped, including those that would go
        // to the superclass, such as Exit.
        boolean menuEnabled = isMenuEnabled();
        
        if(!menuEnabled){
            return;
        }
        
        String cmd = e.getActionCommand();
        
        // Matching is by prefix, so a label ending in an ellipsis, such as the one for "Open
        // MathML...", still matches a key written without it.
        if (cmd.startsWith(Messages.getString("Open MathML"))) {                
            editorPanel.eqOpen();
        } else if (cmd.startsWith(Messages.getString("Save As HTML Applet"))){
            editorPanel.processCommandID(149);
        } else if (cmd.startsWith(Messages.getString("Save As Image"))){
            editorPanel.processCommandID(150);
        } else if (cmd.startsWith(Messages.getString("Save As MathML"))){
            editorPanel.processCommandID(151);
        } else if(cmd.startsWith(Messages.getString("Save"))) {
            editorPanel.eqSave();
        } else if (cmd.startsWith(Messages.getString("Copy As MathML"))) {
            // Each Copy Special and Preferences entry is forwarded as a fixed command ID to
            // processCommandID, one ID per entry.
            editorPanel.processCommandID(146);
        } else if (cmd.startsWith(Messages.getString("Copy As HTML Image"))) {
            editorPanel.processCommandID(147);
        } else if (cmd.startsWith(Messages.getString("Copy As HTML Applet"))) {
            editorPanel.processCommandID(145);
        } else if (cmd.startsWith(Messages.getString("Copy MathPlayer Declaration"))) {
            editorPanel.processCommandID(209);
        } else if (cmd.startsWith(Messages.getString("Copy Math Stylesheet Declaration"))) {
            editorPanel.processCommandID(210);
        } else if (cmd.startsWith(Messages.getString("Copy Firefox Declaration"))) {
            editorPanel.processCommandID(211);
        } else if (cmd.startsWith(Messages.getString("Image Export"))) {
            editorPanel.processCommandID(143);
        } else if (cmd.startsWith(Messages.getString("MathML Export"))) {
            editorPanel.processCommandID(144);
        } else if (cmd.startsWith(Messages.getString("Applet Export"))) {
            editorPanel.processCommandID(141);
        } else {
            // Every other command, such as "Exit" from Quit and the New, Undo, Cut, Copy, Paste,
            // Select All, Group and Ungroup labels, is passed to the superclass.
            super.actionPerformed(e); 
        }
    }
    
    /**
     * Return whether the menu is enabled.
     * When the about dialog is shown, the menu is disabled.
     */
    protected boolean isMenuEnabled(){
        // Checked on every action rather than stored, so commands work again as soon as the about
        // box closes.
        if (editorFrame.isAboutBoxShowing())
            return false;
        else
            return true;
    }
    
    public void updateSaveMenu(String eqname) {
    	// The label changes even for an empty name, and it changes before the enable state is set;
    	// eqname must not be null, since its length is read next. An empty string leaves Save
    	// disabled, while any non-empty name enables it.
    	fileMenu.getItem(SAVE_MENU).setText(Messages.getString("Save {0}", eqname));
    	if (eqname.length() > 0) enableSaveMenu();
    	else disableSaveMenu();
    }
    
    private void disableSaveMenu() {
    	// Relies on SAVE_MENU pointing at the Save item itself; getItem returns null for a
    	// separator position, which is why the index is read right after Save is added.
    	fileMenu.getItem(SAVE_MENU).setEnabled(false);
    }
    
    private void enableSaveMenu() {
    	fileMenu.getItem(SAVE_MENU).setEnabled(true);
    }

}
