package welmefen.editor;

/**
 * What the input handler and the dialogs need from the editor they edit in: keeping menus in
 * step with the editing state, showing messages and repainting.
 */
public interface EditController {

    /** Enables the Undo menu entries. */
    void enableUndoMenu();

    /** Disables the Undo menu entries. */
    void disableUndoMenu();

    /** Enables the Paste menu entries. */
    void enablePasteMenu();

    /** Disables the Paste menu entries. */
    void disablePasteMenu();

    /** Updates menus and toolbars to the current editing state. */
    void updateAll();

    /**
     * Shows a message on the status line.
     *
     * @param s the message
     */
    void showStatusline(String s);

    /** Repaints the equation and updates menus and toolbars. */
    void repaintAll();

    /** Repaints the equation. */
    void repaintEquation();

    /** Gives the focus back to the equation, for example after a dialog took it. */
    void renewFocus();

    /**
     * Shows a message box.
     *
     * @param message the message
     * @param title the title of the box
     * @param type the JOptionPane message type
     */
    void showMessageBox(String message, String title, int type);
}
