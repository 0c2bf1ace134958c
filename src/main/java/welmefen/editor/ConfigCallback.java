package welmefen.editor;

import welmefen.schema.Box;

/**
 * Carries out what the configurable toolbars ask for: the buttons, palettes and ProcessCommand
 * call it to run commands and to insert templates, characters and MathML at the cursor.
 */
public interface ConfigCallback {

    /**
     * Runs a command.
     *
     * @param id the command ID
     */
    void processCommandID(int id);

    /**
     * Runs a command with a character argument.
     *
     * @param id the command ID
     * @param c the character
     */
    void processCommandID(int id, char c);

    /**
     * Runs a command with a text argument, such as an entity label or the MathML of a button.
     *
     * @param id the command ID
     * @param c the argument
     */
    void processCommandID(int id, String c);

    /**
     * Inserts a combining character after the character before the cursor.
     *
     * @param code the character, as an entity or character reference
     * @return true if the character was inserted
     */
    boolean insertCombining(String code);

    /**
     * Inserts a box at the cursor.
     *
     * @param b the box to insert
     * @return true if the box was inserted
     */
    boolean insertBoxFromToolbar(Box b);

    /**
     * Inserts a box at the cursor.
     *
     * @param b the box to insert
     * @param wrap true to wrap the selection in the inserted box
     * @return true if the box was inserted
     */
    boolean insertBoxFromToolbar(Box b, boolean wrap);

    /** Moves the cursor to the current template. */
    void gotoTemplate();

    /**
     * Shows a prompt, such as the cue of the button under the mouse.
     *
     * @param message the prompt
     */
    void setPromptString(String message);

    /**
     * Inserts MathML at the cursor.
     *
     * @param mml the MathML
     * @param wrap true to wrap the selection in the inserted markup
     */
    void insertMathMLAtCursor(String mml, boolean wrap);
}
