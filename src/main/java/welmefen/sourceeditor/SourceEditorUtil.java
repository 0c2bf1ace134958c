/*
 * Builds the Swing pieces around a source-editor text pane and sends their commands to its styled
 * document. createTextPane must run first: it creates the pane, fills a name-to-Action table from
 * the pane's actions and keeps the pane's SourceStyledDocument. The menu, popup, key-binding and
 * button builders all look up actions in that table. All four buttons share one listener that maps
 * each action command to a cancel, print, validate or format step. Validation, formatting,
 * highlighting and content calls are forwarded to the document, and each does nothing or returns a
 * default while no document exists.
 */
package welmefen.sourceeditor;

import java.awt.Color;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.PopupMenu;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;

import welmefen.constants.UIConstants;
import welmefen.parser.mathml.ParseException;
import welmefen.resources.Messages;

/**
 * This class defines some of the functionality required by the source editor.
 */
public class SourceEditorUtil {
    /**
     * Maps each Action's "Name" value to the Action, built from the text pane's own actions; null
     * until createTextPane runs, so every getActionByName caller depends on that call.
     */
    private HashMap<Object, Action> actions;
    /**
     * Disposed by the File menu's Exit item; the no-argument constructor leaves it null, so that
     * item needs the owner constructor.
     */
    Window ownerWindow;
    private SourceEditorTextPane textPane;
    protected SourceFindDialog findDialog;
    /**
     * The text pane's document, set by createTextPane; every forwarding method below checks it for
     * null first.
     */
    SourceStyledDocument doc;
    
    // target mathflow
    private boolean updateMathFlow = true;
    
    /**
     * Held only through setPopup and getPopup; neither popup factory stores its result here.
     */
    private JPopupMenu popup;
   
    // status line...
    private JLabel statusLabel;
    
    // button panel stuff...
    private JButton ok, validate, cancel, format;
    /**
     * One shared instance serves all four buttons, which it tells apart by their action command
     * strings.
     */
    private MyButtonListener buttonListener;

    /**
     * Creates a new instance of SourceEditorUtil.
     */
    public SourceEditorUtil() {
        buttonListener = new MyButtonListener();
    }
    
    /**
     * Creates a new instance of SourceEditorUtil
     */
    public SourceEditorUtil(Window owner) {
        ownerWindow = owner;
        buttonListener = new MyButtonListener();
    }

    /**
     * Create a SourceEditorTextPane.
     */
    public SourceEditorTextPane createTextPane() {
        // Each call replaces the pane, the action table and the document, so menus built earlier
        // keep the old pane's actions.
        textPane = new SourceEditorTextPane();
        textPane.setCaretPosition(0);
        textPane.setMargin(new Insets(5,5,5,5));
        
        // Texthandling.
        createActionTable(textPane);   
        
        // get the document instance
        doc = (SourceStyledDocument) textPane.getDocument();
        // Gives the document a reference back to this object.
        doc.setEditorUtil(this);
        
        return textPane;
    }

    /**
     * Return the SourceEditorTextPane instance.
     */
    public SourceEditorTextPane getTextPane() {
        return textPane;
    }
    
    /**
     * Get the undo manager.
     */
    public UndoManager getUndoManger() {
        // Returns null before createTextPane has run.
        if (textPane != null) {
            return textPane.getSourceEditorKit().getUndoManager();
        }
        return null;
    }

    protected JMenu createFileMenu() {
        JMenu menu = new JMenu(Messages.getString("File"));
        menu.setMnemonic(KeyEvent.VK_F);

        JMenuItem open = new JMenuItem(getActionByName("Open"));
        open.setText(Messages.getString("Open"));
        open.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Event.CTRL_MASK));
        open.setMnemonic(KeyEvent.VK_O);
        menu.add(open);

        JMenuItem save = new JMenuItem(getActionByName("Save"));
        save.setText(Messages.getString("Save"));
        save.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Event.CTRL_MASK));
        save.setMnemonic(KeyEvent.VK_S);
        menu.add(save);

        // Unlike the other items, Exit is not taken from the action table; it disposes the owner
        // window directly.
        JMenuItem close = new JMenuItem(new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                ownerWindow.dispose();
            }
        });

        close.setText(Messages.getString("Exit"));
        close.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, Event.CTRL_MASK));
        close.setMnemonic(KeyEvent.VK_X);
        menu.add(close);

        return menu;
    }

    protected JMenu createEditMenu() {
        JMenu menu = new JMenu(Messages.getString("Edit"));
        menu.setMnemonic(KeyEvent.VK_E);
        
        JMenuItem undo = new JMenuItem(getActionByName("Undo"));
        undo.setText(Messages.getString("Undo"));
        undo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Event.CTRL_MASK));
        undo.setMnemonic(KeyEvent.VK_U);
        menu.add(undo);

        JMenuItem redo = new JMenuItem(getActionByName("Redo"));
        redo.setText(Messages.getString("Redo"));
        redo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Event.CTRL_MASK));
        redo.setMnemonic(KeyEvent.VK_R);
        menu.add(redo);
         
        menu.addSeparator();
        
        // These names match the standard text-editor action names, so the lookup finds the pane's
        // built-in clipboard actions.
        JMenuItem cut = new JMenuItem(getActionByName("cut-to-clipboard"));
        cut.setText(Messages.getString("Cut"));
        cut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Event.CTRL_MASK));
        cut.setMnemonic(KeyEvent.VK_T);
        menu.add(cut);
        
        JMenuItem copy = new JMenuItem(getActionByName("copy-to-clipboard"));
        copy.setText(Messages.getString("Copy"));
        copy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Event.CTRL_MASK));
        copy.setMnemonic(KeyEvent.VK_C);
        menu.add(copy);

        JMenuItem paste = new JMenuItem(getActionByName("paste-from-clipboard"));
        paste.setText(Messages.getString("Paste"));
        paste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Event.CTRL_MASK));
        paste.setMnemonic(KeyEvent.VK_P);
        menu.add(paste);

        SourceEditorKit.MyUndoableEditListener editListen = new SourceEditorKit.MyUndoableEditListener();
        // Each call to this method registers another new listener on the document's undo support;
        // doc must already be set by createTextPane.
        doc.getUndoSupport().addUndoableEditListener(editListen);
        
        menu.addSeparator();
        
        JMenuItem selectAll = new JMenuItem(getActionByName("SelectAll"));
        selectAll.setText(Messages.getString("Select All"));
        selectAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, Event.CTRL_MASK));
        selectAll.setMnemonic(KeyEvent.VK_A);
        menu.add(selectAll);

        return menu;
    }

    private void createActionTable(JTextComponent textComponent) {
        actions = new HashMap<Object, Action>();
        Action[] actionsArray = textComponent.getActions();
        for (int i = 0; i < actionsArray.length; i++) {
            Action a = actionsArray[i];
            // If two actions share a name, the later one in the array replaces the earlier entry.
            actions.put(a.getValue("Name"), a);
        }
    }

    /**
     * Get an action by name.
     */
    public Action getActionByName(String name) {
        // Returns null for a name that is not in the table; callers pass the result on without
        // checking it.
        return actions.get(name);
    }
    
    protected JMenu createSourceMenu() {
        JMenu menu = new JMenu(Messages.getString("Source"));
        menu.setMnemonic(KeyEvent.VK_S);
        
        // The Source menu items have mnemonics but no accelerators, unlike the File and Edit
        // items.
        JMenuItem mi = new JMenuItem(getActionByName("Format"));
        mi.setText(Messages.getString("Format"));
        mi.setMnemonic(KeyEvent.VK_F);
        menu.add(mi);
        
        mi = new JMenuItem(getActionByName("Validate"));
        mi.setText(Messages.getString("Validate"));
        mi.setMnemonic(KeyEvent.VK_V);
        menu.add(mi);
        return menu;
    }
    
    protected JMenu createHelpMenu() {
        JMenu menu = new JMenu(Messages.getString("Help"));
        menu.setMnemonic(KeyEvent.VK_H);
        
        JMenuItem help = new JMenuItem(getActionByName("Help"));
        help.setText(Messages.getString("Source Editor Help"));
        help.setMnemonic(KeyEvent.VK_S);
        menu.add(help);

        return menu;  
    }
    
    /**
     * Create a popup menu.
     */
    public JPopupMenu createJPopupMenu() {
        JPopupMenu popup = new JPopupMenu();
        JMenuItem cut = new JMenuItem();
        // setAction copies the action's own name into the item's text, so the setText call after
        // it puts the localized label back.
        cut.setAction(getActionByName("cut-to-clipboard"));
        cut.setText(Messages.getString("Cut"));
        popup.add(cut);

        JMenuItem copy = new JMenuItem();
        copy.setAction(getActionByName("copy-to-clipboard"));
        copy.setText(Messages.getString("Copy"));
        popup.add(copy);

        JMenuItem paste = new JMenuItem();
        paste.setAction(getActionByName("paste-from-clipboard"));
        paste.setText(Messages.getString("Paste"));
        popup.add(paste);
        
        // The label given to the constructor is replaced by setAction and set again by setText, so
        // only the last setText counts.
        JMenuItem undo = new JMenuItem(Messages.getString("Undo"));
        undo.setAction(getActionByName("Undo"));
        undo.setText(Messages.getString("Undo"));
        popup.add(undo);

        JMenuItem redo = new JMenuItem(Messages.getString("Redo"));
        redo.setAction(getActionByName("Redo"));
        redo.setText(Messages.getString("Redo"));
        popup.add(redo);
        
        popup.addSeparator();
        
        JMenuItem selectAll = new JMenuItem(Messages.getString("Select All"));
        selectAll.setAction(getActionByName("SelectAll"));
        selectAll.setText(Messages.getString("Select All"));
        popup.add(selectAll);

        JMenuItem format = new JMenuItem(Messages.getString("Format"));
        format.setAction(getActionByName("Format"));
        format.setText(Messages.getString("Format"));
        popup.add(format);

        return popup;
    }
    
    /**
     * The AWT version of the popup: each Action is added as a plain ActionListener, and an absent
     * action gives a null listener, which AWT ignores.
     */
    public PopupMenu createPopupMenu() {
        PopupMenu popup = new PopupMenu();

        // A MenuShortcut built only from a key code uses the platform's menu shortcut modifier, so
        // VK_X means that modifier plus X.
        MenuItem cutMenu  = new MenuItem(Messages.getString("Cut"), new MenuShortcut(KeyEvent.VK_X));
        cutMenu.setFont(UIConstants.MENU_FONT);
        cutMenu.addActionListener(getActionByName("cut-to-clipboard"));
        popup.add(cutMenu);
        
        MenuItem copyMenu  = new MenuItem(Messages.getString("Copy"), new MenuShortcut(KeyEvent.VK_C));
        copyMenu.setFont(UIConstants.MENU_FONT);
        copyMenu.addActionListener(getActionByName("copy-to-clipboard"));
        popup.add(copyMenu);
        
        MenuItem pasteMenu  = new MenuItem(Messages.getString("Paste"), new MenuShortcut(KeyEvent.VK_V));
        pasteMenu.setFont(UIConstants.MENU_FONT);
        pasteMenu.addActionListener(getActionByName("paste-from-clipboard"));
        popup.add(pasteMenu);
        
        MenuItem undoMenu  = new MenuItem(Messages.getString("Undo"), new MenuShortcut(KeyEvent.VK_Z));
        undoMenu.setFont(UIConstants.MENU_FONT);
        undoMenu.addActionListener(getActionByName("Undo"));
        popup.add(undoMenu);
        
        MenuItem redoMenu  = new MenuItem(Messages.getString("Redo"), new MenuShortcut(KeyEvent.VK_Y));
        redoMenu.setFont(UIConstants.MENU_FONT);
        redoMenu.addActionListener(getActionByName("Redo"));
        popup.add(redoMenu);
        
        popup.addSeparator();
        
        MenuItem selectAllMenu  = new MenuItem(Messages.getString("Select All"), new MenuShortcut(KeyEvent.VK_A));
        selectAllMenu.setFont(UIConstants.MENU_FONT);
        selectAllMenu.addActionListener(getActionByName("SelectAll"));
        popup.add(selectAllMenu);
        
        MenuItem formatMenu  = new MenuItem(Messages.getString("Format"), new MenuShortcut(KeyEvent.VK_F));
        formatMenu.setFont(UIConstants.MENU_FONT);
        formatMenu.addActionListener(getActionByName("Format"));
        popup.add(formatMenu);
        
        return popup;
    }

    /**
     * Get the popup instance.
     */
    public JPopupMenu getPopup() {
        return popup;
    }

    /**
     * Set the instance of a popup menu.
     */
    public void setPopup(JPopupMenu menu) {
        popup = menu;
    }
    
    /**
     * Create a button panel.
     */
    public JPanel createButtonPanel() {
        // create buttons
        initValidateButton();
        // All four buttons must be created before they are added; each call makes new buttons and
        // replaces the fields, so earlier buttons lose their link to the getters.
        initFormatButton();
        initOKButton();
        initCancelButton();
        
        // layout them
        JPanel buttonPanel = new JPanel(new FlowLayout());
        // FlowLayout places the buttons left to right in this order: Validate, Format, OK, Cancel.
        buttonPanel.add(validate);
        buttonPanel.add(format);
        buttonPanel.add(ok);
        buttonPanel.add(cancel);
        return buttonPanel;
    }
    
    void initValidateButton() {
        validate = new JButton(Messages.getString("Validate"));
        // The command string, not the localized label, is what MyButtonListener compares, so
        // translations do not affect dispatch.
        validate.setActionCommand("Validate");
        validate.addActionListener(buttonListener);
    }
    
    void initFormatButton() {
        format = new JButton(Messages.getString("Format"));
        format.setActionCommand("Format");
        format.addActionListener(buttonListener);
    }

    void initOKButton() {
    	ok = new JButton(Messages.getString("OK"));
        ok.setActionCommand("OK");
        ok.addActionListener(buttonListener);
    }
    
    void initCancelButton() {
    	cancel = new JButton(Messages.getString("Cancel"));
        cancel.setActionCommand("Cancel");
        cancel.addActionListener(buttonListener);
    }
    
    /**
     * Get the validate button instance.
     */
    public JButton getValidateButton() {
        // Created lazily on first request; a later createButtonPanel call replaces it.
        if (validate == null) {
            initValidateButton();
        }
        return validate;
    }
    
    /**
     * Get the format button instance.
     */
    public JButton getFormatButton() {
        if (format == null) {
            initFormatButton();
        }
        return format;
    }
    
    /**
     * Get the cancel button instance.
     */
    public JButton getCancelButton() {
        if (cancel == null) {
            initCancelButton();
        }
        return cancel;
    }
    
    /**
     * Get the ok button instance.
     */
    public JButton getOkButton() {
        // Unlike the other getters, this one does not create its button; it stays null until
        // createButtonPanel has run.
        return ok;
    }

    /**
     * Dispatches on the action command: Cancel asks whether to save, then closes the window; OK
     * prints the tagged document text to standard output; Validate and Format call the matching
     * methods below.
     */
    protected class MyButtonListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            JButton button = (JButton)e.getSource();
            // The button must sit inside a Window, since its top-level ancestor is cast to one.
            Window topLevel = (Window)button.getTopLevelAncestor();
            if ("Cancel".equals(e.getActionCommand())) {
                showConfirm(topLevel);
                // The window is disposed whatever the user answers; a Yes answer only runs Save
                // first.
                topLevel.dispose();
            } else if ("OK".equals(e.getActionCommand())) {
                String taggedOutput = doc.getTaggedDocContents();
                System.out.println(taggedOutput);
            } else if ("Validate".equals(e.getActionCommand())) {
                validateHighlightText();
            } else if ("Format".equals(e.getActionCommand())) {
                writePrettyPrintedString();
            }
        }
    }   // end of class MyButtonListener

    public JPanel createStatusPane() {
        JPanel statusPane = new JPanel(new GridLayout(1, 1));
        
        // A single space rather than an empty string gives the label its text height before any
        // message arrives.
        statusLabel = new JLabel(" ");
        statusPane.add(statusLabel);
        
        Border etchedLoweredBorder = 
            BorderFactory.createEtchedBorder(Color.white, 
                                             new Color(156,156,158));

        // A TitledBorder with no title only draws the etched line; the empty border adds 3 pixels
        // of left and right padding inside it.
        Border titledBorder = new TitledBorder(etchedLoweredBorder);

        Border emptyBorder = BorderFactory.createEmptyBorder(0,3,0,3);
      
        statusPane.setBorder(BorderFactory.createCompoundBorder(titledBorder,
                                                                emptyBorder));   
        return statusPane;
    }

    public JLabel getStatusLabel() {
        return statusLabel;
    }
    
    public void setStatusLabel(JLabel label) {
        this.statusLabel = label;
    }

    /**
     * Messages are dropped without error when no status label has been created or set.
     */
    protected void showStatusline(String message) {
        if (statusLabel != null) {
            statusLabel.setText(message);
        }
    }

    /**
     * Show a confirm dialog.
     */
    public void showConfirm(Window parent) {
        int confirm = JOptionPane.showConfirmDialog(parent,
            Messages.getString("Do you want to save your changes?"),
            Messages.getString("Confirm cancel"),JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE);
        // Only Yes triggers Save; No or closing the dialog does nothing. A "Save" entry must exist
        // in the action table, or this call throws NullPointerException.
        if (confirm == JOptionPane.YES_OPTION) {
            // The event source is the parent window and the command is the localized "Save" text.
            getActionByName("Save").actionPerformed(new ActionEvent(parent,
                ActionEvent.ACTION_PERFORMED, Messages.getString("Save")));
        }
    }
    
    /**
     * Add Ctrl-Keys to the editorPane.
     */
    public void addCrtlKeys() {
        // The no-argument getInputMap returns the WHEN_FOCUSED map, so these keys work only while
        // the pane has focus.
        InputMap inputMap = textPane.getInputMap();
        ActionMap actionMap = textPane.getActionMap();
        // Ctrl-Z
        KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_Z, Event.CTRL_MASK);
        inputMap.put(key, "Undo");
        actionMap.put("Undo", getActionByName("Undo"));

        // Ctrl-Y
        key = KeyStroke.getKeyStroke(KeyEvent.VK_Y, Event.CTRL_MASK);
        inputMap.put(key, "Redo");
        actionMap.put("Redo", getActionByName("Redo"));

        // Ctrl-F
        key = KeyStroke.getKeyStroke(KeyEvent.VK_F, Event.CTRL_MASK);
        inputMap.put(key, "Find");
        // If the table has no "Find" action, putting null into the ActionMap removes that name's
        // mapping, so Ctrl-F does nothing.
        actionMap.put("Find", getActionByName("Find"));
    }

    /**
     * Add a Ctrl-Key to the editorPane.
     */
    public void addCtrlKey(int keycode, String actionName, Action action) {
        InputMap inputMap = textPane.getInputMap();
        ActionMap actionMap = textPane.getActionMap();
        KeyStroke key = KeyStroke.getKeyStroke(keycode, Event.CTRL_MASK);
        // The name links the two maps; reusing a name replaces both the key's target and the
        // Action for every key bound to it.
        inputMap.put(key, actionName);
        actionMap.put(actionName, action); 
    }

    /**
     * Enable the updating of a target MathFlow
     */
    public boolean updateMathFlow() {
        // The field starts true and nothing in this class changes it.
        return updateMathFlow;
    }
    
    /**
     * Validate the source. Highlight if parse error(s) exist
     */
    public boolean validateHighlightText(boolean showSuccessMessage) {
        // With no document the method returns true, even though nothing was checked.
        if (doc != null) {
            try {
                doc.validateHighlightText();
                if (showSuccessMessage) {
                    showStatusline(Messages.getString("Validation completed successfully"));
                }
            } catch (ParseException parseException) {
                String message = parseException.getMessage();
                logMessage(message);
                showStatusline(message);
                highlightParsingErrors();   
                return false;
            } catch (Exception e) {
                showStatusline(Messages.getString("Unknown parsing errors..."));
                return false;
            }
        }
        return true;
    }
    
    /**
     * Validate/highlight text, alert error(s) if any
     */
    public boolean validateHighlightText() {
        // Same as validateHighlightText(true), so a successful run reports on the status line.
        return validateHighlightText(true);
    }

    /**
     * Validate the source. Target is only updated with valid operations
     */
    public void validateMathML() throws ParseException {
        // Unlike validateHighlightText, a ParseException reaches the caller unchanged and nothing
        // is shown on the status line.
        if (doc != null) {
            doc.validateMathML();
        }
    }

    /**
     * Format the text and highlight.
     */
    public void writePrettyPrintedString() {
        if (doc != null) {
            doc.writePrettyPrintedString();
        }
    }

    /**
     * Highlight the text.
     */
    public void highlightSyntax() {
        if (doc != null) {
            doc.highlightSyntax();
        }
    }

    /**
     * Highlight parse error(s).
     */
    public void highlightParsingErrors() {
        if (doc != null) {
            doc.showParsingErrors();
        }
    }
    
    /**
     * Highlight the text at cursor position or highlight the processing instruction.
     */
    public void processCursorOrHighlight() {
        if (doc != null) {
            doc.processCursorOrHighlightPI();
        }
    }

    /**
     * Set the pp indent.
     */
    public void setIndent(int indent) {
        if (doc != null) {
            // The indent is stored on the document, so calls made before createTextPane are
            // dropped.
            doc.setppIndent(indent);
        }    
    }
    
    /**
     * Log a message.
     */
    public void logMessage(String message) {
    }
    
    /**
     * @return true if the document does not contain any text.
     */
    public boolean isDocEmpty() {
        int len = 0;
        // A null document counts as length 0, so isDocEmpty returns true before createTextPane
        // runs.
        if (doc != null) {
            len = doc.getLength();
        }
        if (len == 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Get the tagged document contents.
     */
    public String getTaggedDocContents() {
        if (doc != null) {
            // Returns an empty string when no document exists, so callers cannot tell that case
            // from an empty document.
            return doc.getTaggedDocContents();
        }
        return "";
    }
    
    /**
     * Get the document contents.
     */
    public String getDocContents() {
        if(doc != null) {
            return doc.getDocContents();
        }
        return "";
    }
}
