package welmefen.editor;

import java.awt.Adjustable;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;

/**
 * The scroll pane the editor puts its equation in, so that the same code can run on an AWT
 * ScrollPane (AWTScrollPane) or a Swing JScrollPane (SwingScrollPane).
 */
public interface WebEQScrollPane {

    /**
     * Sets when the scroll bars show: 1 always, 2 as needed, 3 never.
     */
    void setScrollBarPolicy(int scrollBarPolicy);

    /** Returns the position of the view shown at the top left corner. */
    Point getScrollPosition();

    /** Returns the size of the view area. */
    Dimension getViewportSize();

    /** Returns the horizontal scroll bar. */
    Adjustable getHAdjustable();

    /** Returns the vertical scroll bar. */
    Adjustable getVAdjustable();

    /** Returns the insets of the scroll pane. */
    Insets getInsets();

    /** Lays out the scroll pane again. */
    void doLayout();

    /** Repaints the scroll pane. */
    void repaint();

    /** Puts the component into the scroll pane as its view. */
    void add(Component comp);

    /** Sets the preferred size of the scroll pane. */
    void setPreferredSize(int w, int h);

    /** Returns the scroll pane component itself, to be added to a container. */
    Container getScrollPane();
}
