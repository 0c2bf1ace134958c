package welmefen.app;

import java.util.EventObject;

/**
 * Tells an EquationCharacterCountListener the character count of an equation.
 */
public class EquationCharacterCountEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private int characterCount;

    /**
     * @param source the equation counted
     * @param count its character count
     */
    public EquationCharacterCountEvent(Equation source, int count) {
        super(source);
        characterCount = count;
    }

    public int getCharacterCount() {
        return characterCount;
    }
}
