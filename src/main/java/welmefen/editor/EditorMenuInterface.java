package welmefen.editor;

/**
 * The menu bar of a style or structure editor, as the editor panel sees it: the panel enables
 * and disables the entries that depend on the editing state.
 */
public interface EditorMenuInterface {

    /** Disables the Paste entry. */
    void disablePasteMenu();

    /** Enables the Paste entry. */
    void enablePasteMenu();

    /** Disables the Undo entry. */
    void disableUndoMenu();

    /** Enables the Undo entry. */
    void enableUndoMenu();

    /** Disables the Cut entry. */
    void disableCutMenu();

    /** Enables the Cut entry. */
    void enableCutMenu();

    /** Disables the Copy entry. */
    void disableCopyMenu();

    /** Enables the Copy entry. */
    void enableCopyMenu();

    /** Disables the entry that groups characters. */
    void disableCharsGroupMenu();

    /** Enables the entry that groups characters. */
    void enableCharsGroupMenu();

    /** Disables the entry that ungroups characters. */
    void disableCharsUngroupMenu();

    /** Enables the entry that ungroups characters. */
    void enableCharsUngroupMenu();

    /** Disables all menus. */
    void disableAllMenus();

    /** Enables all menus. */
    void enableAllMenus();

    /** Disables the properties entries. */
    void disableProperties();

    /**
     * Enables the properties entries that apply to the selection.
     *
     * @param sa the attributes of the selection
     */
    void updateProperties(SelectionAttributes sa);

    /**
     * Updates the menus for a move of the cursor.
     *
     * @param curParent the class name of the current parent MathML element
     * @param prevParent the class name of the previous parent MathML element
     */
    void update(String curParent, String prevParent);
}
