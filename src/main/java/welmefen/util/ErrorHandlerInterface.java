package welmefen.util;

/**
 * Where the parsers report errors. The implementations (ErrorHandler, HeadlessErrorHandler and
 * the Arbortext ErrorHandlerDialog) are output handlers that also remember that something was
 * printed, until the error is cleared.
 */
public interface ErrorHandlerInterface {

    /**
     * Outputs a string, without a new line.
     *
     * @param text the text to output.
     */
    public void print(String text);

    /**
     * Outputs a newline.
     */
    public void println();

    /**
     * Outputs a string followed by a newline.
     *
     * @param text the text to output before the newline.
     */
    public void println(String text);

    /**
     * Finishes the output and clears the collected text.
     */
    public void close();

    /**
     * @return whether anything was printed since the handler was created or the error cleared.
     */
    public boolean errorOccurred();

    /**
     * Forgets the error and the collected text.
     */
    public void clearError();
}
