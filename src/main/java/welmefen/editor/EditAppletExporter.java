package welmefen.editor;

/**
 * An editor window that exports the equation as an applet tag for a web page, to a file or to
 * the clipboard. AppletOptionDialog edits its applet export preferences.
 */
public interface EditAppletExporter extends EditTopWindow {

    /**
     * Sets the applet export preferences.
     *
     * @param ptsize the point size of the equation
     * @param codebase the codebase URL of the applet
     * @param bgcolor the background colour
     * @param fgcolor the foreground colour
     */
    void setAppletOptions(int ptsize, String codebase, String bgcolor, String fgcolor);

    /**
     * Returns the point size of the equation.
     *
     * @param is_default true for the built-in default, false for the current preference
     */
    int getAppletPtSize(boolean is_default);

    /**
     * Returns the codebase URL of the applet.
     *
     * @param is_default true for the built-in default, false for the current preference
     */
    String getCodebaseURL(boolean is_default);

    /**
     * Returns the background colour.
     *
     * @param is_default true for the built-in default, false for the current preference
     */
    String getBackgroundColor(boolean is_default);

    /**
     * Returns the foreground colour.
     *
     * @param is_default true for the built-in default, false for the current preference
     */
    String getForegroundColor(boolean is_default);

    /** Copies the equation to the clipboard as an applet tag. */
    void eqCopyAsApplet();

    /** Saves the equation in a web page as an applet tag, in a file the user chooses. */
    void eqSaveAsApplet();
}
