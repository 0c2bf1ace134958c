package welmefen.editor;

import java.awt.event.InputEvent;

/**
 * Superclass for handlers that deal in Event interfaces.
 */
public class InputHandler {
    public static final int STATE_MOVEMENT = 0;

    /**
     * The initial state is STATE_MOVEMENT.
     */
    public int tokenizing_state = STATE_MOVEMENT;

    /**
     * Set tokenizing_state: for internal use only.
     */
    public void setState (int state) {
        // This does not call stateChanged, so callers notify listeners themselves.
        tokenizing_state = state;
    }
    /**
     * Handles an input event; for internal use only.
     * This version exists for subclasses that may override
     * it; it doesn't actually do anything.
     */
    public void processEvent (InputEvent e) {}

    /**
     * Save tokenizing_state; for internal use only.
     * This version exists for subclasses that may override
     * it; it doesn't actually do anything.
     *
     * @see #restoreState
     */
    public void saveState () {}
    /**
     * Restore tokenizing_state; for internal use only.
     * This version exists for subclasses that may override
     * it; it doesn't actually do anything.
     *
     * @see #saveState
     */
    public void restoreState () {}

    /**
     * Tell other components when tokenizing_state changes.
     */
    public void stateChanged () {}
}
