/*
 * Wraps one AWT ScrollPane behind the WebEQScrollPane interface. Scroll position, viewport,
 * adjustables, insets, layout, repaint and add calls are passed straight to that pane.
 * setScrollBarPolicy swaps in a new ScrollPane, so it has to be called before components are added
 * or before the container is handed out through getScrollPane.
 */
package welmefen.editor;

import java.awt.Adjustable;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.ScrollPane;

/**
 * Implementation of AWT version of ScrollPane functionality.
 *
 */
public class AWTScrollPane implements WebEQScrollPane {

    ScrollPane pane = new ScrollPane();

    @Override
    public void setScrollBarPolicy(int scrollbarDisplayPolicy) {
        // Codes 1, 2 and 3 map to ALWAYS, AS_NEEDED and NEVER. Any other code keeps the current
        // pane, which starts with the as-needed default of the no-argument constructor.
        switch (scrollbarDisplayPolicy) {
        case 1:
            // scrollbars are always displayed
            pane = new ScrollPane(ScrollPane.SCROLLBARS_ALWAYS);
            break;
        case 2:
            // scroll bars are displayed only when needed
            pane = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
            break;
        case 3:
            // scrollbars must never be displayed
            pane = new ScrollPane(ScrollPane.SCROLLBARS_NEVER);
            break;
        default:
            // do nothing
        }
    }

    @Override
    public Point getScrollPosition() {
        return pane.getScrollPosition();
    }

    @Override
    public Dimension getViewportSize() {
        return pane.getViewportSize();
    }

    @Override
    public Adjustable getHAdjustable() {
        return pane.getHAdjustable();
    }

    @Override
    public Adjustable getVAdjustable() {
        return pane.getVAdjustable();
    }

    @Override
    public Insets getInsets() {
        return pane.getInsets(); 
    }

    @Override
    public void doLayout() {
        pane.doLayout();
    }

    @Override
    public void repaint() {
        pane.repaint();
    }

    @Override
    public void add(Component c) {
        pane.add(c);
    }

    /**
     * Has no effect on the AWT pane.
     */
    @Override
    public void setPreferredSize(int w, int h) {}

    @Override
    public Container getScrollPane() {
        // Returns whichever pane is current, so a caller holding an earlier result keeps the
        // replaced pane after a later setScrollBarPolicy call.
        return pane;
    }
}
