package welmefen;

import java.util.EventListener;

/**
 * Listener for the equation resize event of a ViewerControl that fires script events. It is told
 * once the equation's layout is done, so it can read the final size.
 */
public interface MainListener extends EventListener
{
    /**
     * Called when the viewer's equation has been laid out (or re-sent to a listener added later).
     *
     * @param id the viewer's "id" applet parameter, or null if the page gave none
     */
    void webeqResize(String id);
}
