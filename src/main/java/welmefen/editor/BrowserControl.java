package welmefen.editor;

/**
 * An applet that shows or edits an equation in a web page and can be driven by the page's
 * scripts. The equation it shows is given the control, which is its host in the browser.
 */
public interface BrowserControl {

    /** Redraws the equation and repaints the control. */
    void refresh();

    /**
     * Returns the width the equation needs on the screen.
     *
     * @return the width in pixels
     */
    int getPreferredWidth();

    /**
     * Returns the height the equation needs on the screen.
     *
     * @return the height in pixels
     */
    int getPreferredHeight();

    /**
     * Returns the ascent of the equation on the screen.
     *
     * @return the ascent in pixels
     */
    int getPreferredAscent();

    /**
     * Returns the version of the product.
     *
     * @return the version string
     */
    String getVersion();

    /**
     * Returns the foreground colour of the equation.
     *
     * @return the colour as a string
     */
    String getForegroundColor();

    /**
     * Returns the background colour of the equation.
     *
     * @return the colour as a string
     */
    String getBackgroundColor();
}
