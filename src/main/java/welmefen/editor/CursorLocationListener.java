package welmefen.editor;

import java.util.EventListener;

/**
 * Listens for moves of the editing cursor. The Cursor notifies its listeners after it has been
 * drawn at a new place.
 */
public interface CursorLocationListener extends EventListener {

    /**
     * Called when the cursor has been drawn at a new location.
     *
     * @param e the event holding the cursor rectangle
     */
    void cursorLocationChanged(CursorLocationEvent e);
}
