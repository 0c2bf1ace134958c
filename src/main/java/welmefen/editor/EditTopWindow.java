package welmefen.editor;

import java.awt.Color;

/**
 * The top window of a style editor: the frame, dialog or applet that holds the editor panel and
 * keeps its preferences. The preference and export dialogs read and set the preferences through
 * it.
 */
public interface EditTopWindow {

    /**
     * Shows or hides the window.
     *
     * @param visible true to show the window
     */
    void setVisible(boolean visible);

    /**
     * Sets the editing preferences.
     *
     * @param spacebar what the space bar inserts (0 invisible times after an operand, otherwise
     *            a thin space; 1 always invisible times; 2 always a thin space; 3 nothing)
     * @param autoStretchy whether fences stretch automatically
     * @param autoItalics whether typed letters are italicised automatically
     * @param autoFunctions whether common function names are recognised while typing
     * @param greekNormal whether upper case Greek letters are upright
     * @param ddDoubleStruck whether the differential d is drawn double struck
     */
    void setEditingPreferences(int spacebar, boolean autoStretchy, boolean autoItalics,
            boolean autoFunctions, boolean greekNormal, boolean ddDoubleStruck);

    /** Returns what the space bar inserts. */
    int getSpacebarBehavior();

    /** Returns whether fences stretch automatically. */
    boolean getAutoStretchy();

    /** Returns whether typed letters are italicised automatically. */
    boolean getAutoItalics();

    /** Returns whether common function names are recognised while typing. */
    boolean getAutoFunctions();

    /** Returns whether upper case Greek letters are upright. */
    boolean getUpperGreekNormal();

    /** Returns whether the differential d is drawn double struck. */
    boolean getDifferentialDDoubleStruck();

    /**
     * Sets the toolbar.
     *
     * @param tbname the name of a predefined toolbar, or "custom"
     * @param config the full path of the configuration file of a custom toolbar
     */
    void setToolbarPreferences(String tbname, String config);

    /** Returns the name of the toolbar. */
    String getToolbarName();

    /** Returns the configuration file of a custom toolbar. */
    String getToolbarConfigFile();

    /**
     * Lets the user choose a toolbar configuration file.
     *
     * @param tbType the toolbar type: 1 the palettes toolbar, 2 the tabbed toolbar
     * @return the path of the file chosen, or null
     */
    String loadToolbarConfigFile(int tbType);

    /** Returns the background colour of the window. */
    Color getSchemeColor();

    /** Returns the dark background colour of buttons. */
    Color getSchemeColorDark();

    /** Repaints the equation. */
    void repaintEquation();

    /**
     * Runs a command of the editor.
     *
     * @param id the command ID
     */
    void processCommandID(int id);

    /** Returns whether automatic line breaking is on. */
    boolean isAutoLinebreakEnabled();

    /** Returns the width at which lines are broken. */
    int getLinebreakWidth();

    /** Returns whether lines are broken before operators (the dsi-linebreakop style). */
    boolean isDSILinebreakOpEnabled();

    /**
     * Sets the line breaking preferences.
     *
     * @param autoLinebreak whether automatic line breaking is on
     * @param linebreakWidth the width at which lines are broken
     * @param dsiLinebreakOp whether lines are broken before operators
     */
    void setLinebreakPreferences(boolean autoLinebreak, int linebreakWidth, boolean dsiLinebreakOp);

    /** Closes the error window of the editor. */
    void closeErrorHandler();
}
