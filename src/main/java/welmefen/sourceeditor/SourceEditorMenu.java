package welmefen.sourceeditor;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import welmefen.resources.Messages;

/**
 * This class represents the menubar that is set in the EditorPanel JFrame.
 *
 *
 */
public class SourceEditorMenu extends JMenuBar {
    /**
     * Generated serial version ID.
     */
    private static final long serialVersionUID = 1L;
    
    protected SourceEditorUtil editorUtil;

    protected JMenu fileMenu;

    protected JMenu editMenu;
    
    protected JMenu sourceMenu;

    protected JMenu helpMenu;

    /**
     * Constructor
     *
     * @param editorUtil The SourceEditorUtil that contains the standard Actions.
     */
    public SourceEditorMenu(SourceEditorUtil editorUtil) {
        this.editorUtil = editorUtil;
        initUI();
    }

    /**
     * Initiates the UI for the EditorPanel.
     */
    protected void initUI() {
        // All menus are built before any is added; the add order below sets the left-to-right
        // order of the bar.
        makeFileMenu();
        makeEditMenu();
        makeSourceMenu();
        makeHelpMenu();

        add(fileMenu);
        add(editMenu);
        add(sourceMenu);
        add(helpMenu);
    }

    /**
     * Creates the File Menu.
     */
    protected void makeFileMenu() {
        fileMenu = editorUtil.createFileMenu();
    }

    /**
     * Creates the Edit Menu.
     */
    protected void makeEditMenu() {
    	editMenu = editorUtil.createEditMenu();
    	
        editMenu.addSeparator();    	
    	// Looked up by name, so FIND_ACTION must match the Find action's NAME.
    	Action findAction = editorUtil.getActionByName(SourceEditorKit.FIND_ACTION);
    	
    	JMenuItem find = new JMenuItem(findAction);
    	// Overrides the text the item took from the action's NAME.
    	find.setText(Messages.getString("Find/Replace"));
    	// Binds Ctrl+F to open Find/Replace.
    	find.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, 
    	    		InputEvent.CTRL_MASK));
    	find.setMnemonic(KeyEvent.VK_F);
    	editMenu.add(find);	
    }

    /**
     * Creates the Source Menu.
     */
    protected void makeSourceMenu() {
    	sourceMenu = editorUtil.createSourceMenu();
    }
    
    /**
     * Creates the Help Menu.
     */
    protected void makeHelpMenu() {  	    	
    	helpMenu = editorUtil.createHelpMenu();
    }

    /**
     * Sets the font and type for all of the menu items in the SourceEditorMenu.
     *
     * @param font A Font object that represent the name, style, and size.
     * @param defaultColor A Color object that represent the default color.
     */
	public void initMenu(Font font, Color defaultColor) {
        setFont(font);

        setBorderPainted(false);

        for (int i = 0; i < getMenuCount(); i++) {
            JMenu menu = getMenu(i);
            menu.setFont(font);
            for (int j = 0; j < menu.getItemCount(); j++ ) {
                JMenuItem jmi = menu.getItem(j);
                // getItem returns null for separators and for other non-item components, which are
                // skipped.
                if (jmi != null)
                    jmi.setFont(font);
            }
        }
    }
}
