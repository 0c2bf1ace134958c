package welmefen.app;

import java.util.EventListener;

/**
 * Hears of the character count of an editable equation.
 */
public interface EquationCharacterCountListener extends EventListener {

    /**
     * Called each time the character count changes.
     */
    public void characterCountChanged(EquationCharacterCountEvent e);

    /**
     * Called when an edit is refused because it would exceed the maximum character count.
     */
    public void maxCharacterCountReached(EquationCharacterCountEvent e);
}
