package welmefen.sourceeditor;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.Action;
import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.TextAction;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import welmefen.resources.Messages;
import welmefen.util.HelpInfo;

/**
 * This class represents the Actions the TextPane class uses for the menu items.
 *
 *
 */
public class SourceEditorKit extends StyledEditorKit {

    /**
     * Generated serial version ID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Static, so every kit shares one undo history; each new kit replaces it, and the undo/redo
     * actions always use the most recent one.
     */
    protected static UndoManager undoManager;

    protected static UndoAction undoAct;

    protected static RedoAction redoAct;

    protected static SourceFindDialog find;

    private HashMap<Object, Action> actions;

    static SaveAsAction saveAsAct;
    
    static File saveFile;

    /**
     * Constructor
     */
    public SourceEditorKit() {
    	super();
		// This drops any history held by an earlier kit. Edits recorded before this point can no
		// longer be undone through these actions.
		undoManager = new UndoManager();
		// Must run before the getActionByName calls below, because the lookup table is null until
		// it is built.
		createActionTable();

        // Set up undo/redo manager
		undoAct = (UndoAction)this.getActionByName("Undo");
		// These point at the instances in the static defaultActions array. Their enabled state is
		// therefore shared by every kit.
		redoAct = (RedoAction)this.getActionByName("Redo");
        saveAsAct = (SaveAsAction)this.getActionByName("SaveAs");
    }

	/**
	 * augmentList lets an entry in defaultActions replace a superclass action with the same NAME.
	 */
	public Action[] getActions() {
        return TextAction.augmentList(super.getActions(), defaultActions);
    }

    /**
     * Static and built once per class, so every kit and every text pane shares these same action
     * instances and any state they hold.
     */
    private static final Action[] defaultActions = { new NewAction(), new OpenAction(), new SaveAsAction(), 
    		                                         new SaveAction(), new SelectAllAction(), 
    		                                         new FindAction(), new FormatAction(), new ValidateAction(),
                                                     new UndoAction(), new RedoAction(), new HelpAction() };

   /* 
    * Actions associated with File menu
    */

    /*
     * New action that clears previous text.
     */
    public static class NewAction extends TextAction {
        /**
         * Generated serial version ID.
         */
        private static final long serialVersionUID = 1L;

        NewAction() {
            super("New");
        }

        /**
         *  The operation to perform when this action is triggered.
         *
         *  @param e the action event
         */
        public void actionPerformed(ActionEvent e) {
            JTextComponent target = getTextComponent(e);
            if (target != null) {
                Document doc = target.getDocument();
                try {
                	doc.remove(0, doc.getLength()); //Delete all text
                	SourceEditorKit.saveFile = null;
                	target.requestFocusInWindow();
                } catch (BadLocationException e1) {
                	JOptionPane.showMessageDialog(target, Messages.getString("Could not clear the text in the text pane."), 
                			                      Messages.getString("Operation Failed"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /*
     * Open action that reads a file into the text pane.
     */
	public static class OpenAction extends TextAction {
        /**
         * Generated serial version ID.
         */
        private static final long serialVersionUID = 1L;

        /**
		 * Creates a new JEditor FileOpenAction.
		 */
		public OpenAction() {
			super("Open");
		}

		/**
		 * Opens a MathML file.
		 *
		 * @param   ev              the action event.
		 */
		public void actionPerformed(ActionEvent ev) {
			JTextPane target = (JTextPane)getTextComponent(ev);
			Component parent = target.getTopLevelAncestor();
            JFileChooser filechooser = new JFileChooser();

            if (filechooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
            	return;

            File selectedFile = filechooser.getSelectedFile();

            if (selectedFile == null)
            	return;

            // Cleared before the read is attempted and set only once reading succeeds. It is
            // shared by all editors.
            SourceEditorKit.saveFile = null;

            FileReader relativeStream = null;  // for opening local files
            try {
             	relativeStream = new FileReader(selectedFile);
                // A null description leaves the document's StreamDescriptionProperty untouched.
                target.read(relativeStream, null);
                SourceEditorKit.saveFile = selectedFile;
             }
             catch (IOException e) {
                JOptionPane.showMessageDialog(parent, Messages.getString("File Not Found"),
                        Messages.getString("Error"),
                        JOptionPane.ERROR_MESSAGE);
             }
             finally {
                 if (relativeStream != null) {
                     try {
                         // Close failures are ignored; by this point the content has already been
                         // read or the error has been reported.
                         relativeStream.close();
                     } catch (IOException e1) {
                     }
                 }
             }
         }
	}

    /*
     * SaveAs action that saves MathML to the file chosen from a file dialog.
     */
	public static class SaveAsAction extends TextAction {
        /**
         * Generated serial version ID.
         */
        private static final long serialVersionUID = 1L;

        /**
		 * Creates a new JEditor FileSaveAction.
		 */
		public SaveAsAction() {
			super("SaveAs");
		}

		/**
		 * Saves a MathML file.
		 *
		 * @param    e        the action event.
		 */
		public void actionPerformed(ActionEvent e) {
			JTextComponent target = getTextComponent(e);
			Component parent = target.getTopLevelAncestor();
            JFileChooser filechooser = new JFileChooser();

            // SaveAs writes to the chosen file and makes it the saveFile once written. A later
            // Save targets that file.
            if (filechooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
            	return;

            File selectedFile = filechooser.getSelectedFile();

            if (selectedFile == null)
            	return;

            FileWriter relativeStream = null;	// for opening local files
            try {
             	// FileWriter creates or truncates the file and encodes with the platform default
             	// charset.
             	relativeStream = new FileWriter(selectedFile);
     			target.write(relativeStream);
     			SourceEditorKit.saveFile = selectedFile;
             }
             catch (IOException e1) {
                JOptionPane.showMessageDialog(parent, Messages.getString("File Not Saved"),
                        Messages.getString("Error"),
                        JOptionPane.ERROR_MESSAGE);
             }
             finally {
                 if (relativeStream != null) {
                     try {
                         relativeStream.close();
                     } catch (IOException e2) {
                     }
                 }
             }
         }
	}

    /*
     * Save action that saves MathML to the current file, or falls back
     * to Save As when there is none.
     */    
	public static class SaveAction extends TextAction {
        /**
         * Generated serial version ID.
         */
        private static final long serialVersionUID = 1L;

        /**
		 * Creates a new JEditor FileSaveAction.
		 */
		public SaveAction() {
			super("Save");
		}

		/**
		 * Saves a MathML file.
		 *
		 * @param    e        the action event.
		 */
		public void actionPerformed(ActionEvent e) {
			JTextComponent target = getTextComponent(e);
			Component parent = target.getTopLevelAncestor();

            // saveFile is set by OpenAction and SaveAsAction. With no current file, Save behaves
            // exactly like SaveAs.
            if (SourceEditorKit.saveFile != null) {
                FileWriter relativeStream = null;	// for opening local files
                try {
                 	relativeStream = new FileWriter(saveFile);
         			target.write(relativeStream);
                 }
                 catch (IOException e1) {
                    JOptionPane.showMessageDialog(parent, Messages.getString("File Not Saved"),
                            Messages.getString("Error"),
                            JOptionPane.ERROR_MESSAGE);
                 }
                 finally {
                     if (relativeStream != null) {
                         try {
                             relativeStream.close();
                         } catch (IOException e2) {
                         }
                     }
                 }
            } else {
                // Passes the same event on, so SaveAs resolves the same text component.
                SourceEditorKit.saveAsAct.actionPerformed(e);
            }
		}
	}   
    
    /*
     * SelectAll action that selects all of the text in the pane.
     */
    public static class SelectAllAction extends TextAction {
        /**
         * Generated serial version ID.
         */
        private static final long serialVersionUID = 1L;

        SelectAllAction() {
            super("SelectAll");
        }

        /**
         *  The operation to perform when this action is triggered.
         *
         *  @param e the action event
         */
        public void actionPerformed(ActionEvent e) {
            JTextComponent target = getTextComponent(e);
            if (target != null) {
            	target.requestFocusInWindow();
                Document doc = target.getDocument();
                // The caret is set to 0 first so that the move below extends the selection from
                // the start to the end of the document.
                target.setCaretPosition(0);
                target.moveCaretPosition(doc.getLength());
            }
        }
    }
    
    /*
     * Format action that formats the MathML source and reads in a string
     * using pretty printing.
     */ 
	public static class FormatAction extends TextAction {  
        /**
         * Generated serial version ID.
         */
        private static final long serialVersionUID = 1L;

        public FormatAction() {
            super("Format");
        }

        /**
         *  The operation to perform when this action is triggered.
         *
         *  @param e the action event
         */
        public void actionPerformed(ActionEvent e) {
            JTextComponent target = getTextComponent(e);
            Document doc = target.getDocument();
            // Only instances of SourceStyledDocument will do formatting
            if (doc instanceof SourceStyledDocument) {
                SourceStyledDocument ssDoc = (SourceStyledDocument)target.getDocument();
                ssDoc.writePrettyPrintedString();
            }
        }
    }
    
	public static class ValidateAction extends TextAction {  
        /**
         * Generated serial version ID.
         */
        private static final long serialVersionUID = 1L;
	
		public ValidateAction() {
            super("Validate");
        }

        /**
         *  The operation to perform when this action is triggered.
         *
         *  @param e the action event
         */
        public void actionPerformed(ActionEvent e) {
             Document doc = getTextComponent(e).getDocument();
             // Only instances of SourceStyledDocument will do validation
             if (doc instanceof SourceStyledDocument) {
                 SourceEditorUtil util = ((SourceStyledDocument)doc).getEditorUtil();

                 util.validateHighlightText();
             }
         }
	}
    	
    /*
     * Find action that launches the Find/Replace dialog box.
     */ 
    public static class FindAction extends TextAction {
        /**
         * Generated serial version ID.
         */
        private static final long serialVersionUID = 1L;
        
        /**
         * Fields of the shared action instance: once set by an applet host, ownerApplet keeps its
         * value for later invocations.
         */
        private JApplet ownerApplet;
        private Component hostFrame;
        private Window window;

        public FindAction() {
            super("Find");
        }

        /**
         *  The operation to perform when this action is triggered.
         *
         *  @param e the action event
         */
        public void actionPerformed(ActionEvent e) {
            JTextComponent target = getTextComponent(e);
            Object objParent = target.getTopLevelAncestor();
            Rectangle ownerBounds = null;
            Rectangle findBounds = null;

			if (objParent instanceof JApplet) {
				ownerApplet = (JApplet) objParent;
				hostFrame = ownerApplet.getParent();

				// Walk up to the window that contains the applet.
				while (!(hostFrame instanceof Window) && hostFrame != null)
					hostFrame = hostFrame.getParent();

				window = (Window) hostFrame;
				ownerBounds = ((JApplet) objParent).getBounds();
			}

            if (objParent instanceof JDialog) {
            	// find is static and built only once, so later calls reuse the first dialog with
            	// its original owner and target. ownerBounds is set only here, so the dialog is
            	// centred only on its first showing.
            	if (find == null) {
            		ownerBounds = ((JDialog) objParent).getBounds();
            		find = new SourceFindDialog((JDialog) objParent, target);
            	}
            } else if (objParent instanceof JFrame) {
                if (find == null) {
                    ownerBounds = ((JFrame) objParent).getBounds();
                    find = new SourceFindDialog((JFrame) objParent, target);
                }
            } else {
            	if (find == null) {
                    // With no dialog or frame ancestor, an invisible new JFrame becomes the owner.
                    // ownerBounds stays null, so the dialog keeps its default location.
                    find = new SourceFindDialog(new JFrame(), target);
            	}
            }
			// pack before reading the bounds so findBounds holds the dialog's laid-out size.
			find.pack();
			findBounds = find.getBounds();

            if (ownerBounds != null) {
                // Center the dialog on its owner; under the applet viewer
                // getLocationOnScreen() is not used.
                if (ownerApplet != null 
                        && !window.getClass().getName().equals("sun.applet.AppletViewer")) {
                    // If the window is relocated make it relative to the window point.
                    Point p = ownerApplet.getLocationOnScreen();
                    find.setLocation( 
                            p.x + (ownerBounds.x + (ownerBounds.width - findBounds.width)/2),
                            p.y + (ownerBounds.y + (ownerBounds.height - findBounds.height)/2));
                } else {
                    // Owner bounds are already in screen coordinates here. Example: x 100, width
                    // 600, dialog width 200 gives x = 300.
                    find.setLocation(
                            ownerBounds.x + (ownerBounds.width - findBounds.width)/2, 
                            ownerBounds.y + (ownerBounds.height - findBounds.height)/2);
                }
            }
            find.setVisible(true);
        }
    }
    
    /*
     * Actions associated with Edit menu.
     */

    /**
     * Undo action.
     *
     */
    public static class UndoAction extends TextAction {
        /**
         * Generated serial version ID.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Creates a new UndoAction.
         */
        public UndoAction() {
            super("Undo");
            // Stays disabled until the edit listener reports the first edit.
            this.setEnabled(false);
        }

        /**
         * The operation to perform when this action is triggered.
         *
         * @param   e                the action event
         */
        public void actionPerformed(ActionEvent e) {
            try {
                // A failed undo is ignored; the state refresh below still runs.
                undoManager.undo();
            } catch (CannotUndoException e1) {
            }
            updateUndoState();
            // An undo makes redo possible, so both actions are refreshed.
            redoAct.updateRedoState();
        }

        /**
         * Updates the action's state.
         */
        protected void updateUndoState() {
            // The name is the same in both branches; only the enabled flag changes.
            if (undoManager.canUndo()) {
                this.setEnabled(true);
                this.putValue(Action.NAME, "Undo");
            } else {
                this.setEnabled(false);
                this.putValue(Action.NAME, "Undo");
            }
        }
    }

    /**
     * Redo action.
     *
     */
    public static class RedoAction extends TextAction {
        /**
         * Generated serial version ID.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Creates a new RedoAction.
         */
        public RedoAction() {
            super("Redo");
            this.setEnabled(false);
        }

        /**
         * The operation to perform when this action is triggered.
         *
         * @param   e                the action event
         */
        public void actionPerformed(ActionEvent e) {
            try {
                undoManager.redo();
            } catch (CannotRedoException e1) {
            }
            updateRedoState();
            // A redo makes undo possible again, so both actions are refreshed.
            undoAct.updateUndoState();
        }

        /**
         * Updates the action's state.
         */
        protected void updateRedoState() {
            if (undoManager.canRedo()) {
                this.setEnabled(true);
                this.putValue(Action.NAME, "Redo");
            } else {
                this.setEnabled(false);
                this.putValue(Action.NAME, "Redo");
            }
        }
    }

    /**
     * Launches the help dialog.
     *
     */
	public static class HelpAction extends TextAction {
        /**
         * Generated serial version ID.
         */
        private static final long serialVersionUID = 1L;

        public HelpAction() {
			super("Help");
		}

		public void actionPerformed(ActionEvent e) {
			Window topWindow = SwingUtilities.getWindowAncestor(getTextComponent(e));		
			HelpInfo.launchHelp((Window) topWindow, "O7711", "");
		}
	}	

    /**
     * UndoableEditListener for adding to the undo manager.
     *
     */
	public static class MyUndoableEditListener implements UndoableEditListener {
        /**
         *  Records the edit and refreshes the undo/redo actions.
         *
         *  @param e the undoable edit event
         */
        public void undoableEditHappened(UndoableEditEvent e) {
            // Edits go into the shared static manager; both actions are refreshed so their enabled
            // state matches it.
            undoManager.addEdit(e.getEdit());
            undoAct.updateUndoState();
            redoAct.updateRedoState();
        }
    }

    /**
     * Fetches the action registered under the given name.
     *
     * @return the action, or null if there is none
     */
    public Action getActionByName(String name) {
        // Keys are the Action.NAME values, for example "Undo"; returns null for an unknown name.
        return actions.get(name);
    }

    /**
     * Returns the UndoManager for the editor
     * @return UndoManager for the Kit.
     */
    public UndoManager getUndoManager() {
        return undoManager;
    }

    // Action Identifiers
    public final static String SELECT_All_ACTION = "SelectAll";
    public final static String FORMAT_ACTION = "Format";
    public final static String VALIDATE_ACTION = "Validate";
    public final static String FIND_ACTION = "Find";
    public final static String UNDO_ACTION = "Undo";
    public final static String REDO_ACTION = "Redo";
    public final static String NEW_ACTION = "New";
    public final static String OPEN_ACTION = "Open";
    public final static String SAVE_AS_ACTION = "SaveAs";
    public final static String SAVE_ACTION = "Save";
    public final static String HELP_ACTION = "Help";
    public final static String UP_ACTION = "Up";
    public final static String DOWN_ACTION = "Down";
    public final static String REPLACE_ACTION = "Replace";
    public final static String REPLACEALL_ACTION = "ReplaceAll";
    public final static String FINDNEXT_ACTION = "FindNext";
    public final static String CANCEL_ACTION = "Cancel";
    public final static String OK_ACTION = "OK";

    /**
     * Creates a map from action name to action.
     * This is used for easily getting the proper action.
     */
    private void createActionTable() {
        // Build table
        actions = new HashMap<Object, Action>();
        // The list is already merged by name, so each name appears only once here.
        Action[] actionsArray = getActions();
        for (int i = 0; i < actionsArray.length; i++) {
            Action action = actionsArray[i];
            actions.put(action.getValue(Action.NAME), action);
        }
    }
}
