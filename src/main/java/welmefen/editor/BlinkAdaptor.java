package welmefen.editor;

import welmefen.app.EditorPanel;

/**
 * Makes the editing cursor of an EditorPanel blink. An implementation starts blinking when it is
 * created and draws and erases the cursor of its owner in turn until it is destroyed.
 */
public interface BlinkAdaptor {

    /**
     * Sets the panel whose cursor blinks.
     *
     * @param ep the owning editor panel
     */
    void setOwner(EditorPanel ep);

    /**
     * Stops the blinking for good.
     */
    void destroy();
}
