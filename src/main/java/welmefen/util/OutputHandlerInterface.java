package welmefen.util;

/**
 * A common funnel for text output: MathML source printed by the Box tree, and messages. The
 * implementations send it to a window, a dialog, a file, the console or a string buffer, and
 * always keep a copy that getString returns.
 */
public interface OutputHandlerInterface {

    /**
     * Outputs a string followed by a newline.
     *
     * @param text the string that is output followed by the newline.
     */
    public void println(String text);

    /**
     * Returns the text written since the handler was created or last reset.
     *
     * @return the collected text.
     */
    public String getString();

    /**
     * Finishes the output: flushes and closes a file, and clears the collected text.
     */
    public void close();
}
