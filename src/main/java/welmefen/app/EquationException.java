package welmefen.app;

/**
 * Thrown when an equation can't be built, for example from MathML that does not parse.
 */
public class EquationException extends Exception {
    private static final long serialVersionUID = 1L;

    public EquationException(String message) {
        super(message);
    }
}
