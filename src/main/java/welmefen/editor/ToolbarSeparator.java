package welmefen.editor;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * A narrow gap between groups of toolbar buttons, with an etched vertical line in its middle.
 * Its width is fixed; it adds no height of its own and takes the height its toolbar gives it.
 */
public class ToolbarSeparator extends JComponent {
    private static final long serialVersionUID = 1L;

    /** The width of the separator in pixels. */
    private int separatorWidth;

    /** The toolbar holding the separator, whose background the line is drawn from. */
    private Container toolbar;

    /**
     * Creates a separator.
     *
     * @param width the width in pixels
     * @param toolbar the toolbar the separator is added to
     */
    public ToolbarSeparator(int width, Container toolbar) {
        separatorWidth = width;
        this.toolbar = toolbar;
        // Layouts that only place components, such as ConfigToolbar's, read the width from the
        // size, so it is set now.
        setSize(width, 0);
    }

    public Dimension getPreferredSize() {
        return new Dimension(separatorWidth, 0);
    }

    public Dimension getMinimumSize() {
        return new Dimension(separatorWidth, 0);
    }

    public Dimension getMaximumSize() {
        // Box layouts, as in a JToolBar, stretch it to the height of the toolbar.
        return new Dimension(separatorWidth, Short.MAX_VALUE);
    }

    /**
     * Draws a dark line beside a light one in the middle of the separator, in shades of the
     * toolbar background, leaving two pixels free at the top and bottom.
     */
    protected void paintComponent(Graphics g) {
        int h = getHeight();
        if (h <= 4) {
            return;
        }
        Color origColor = g.getColor();
        Color bg = toolbar.getBackground();
        int x = (getWidth() - 2) / 2;
        g.setColor(bg.darker());
        g.drawLine(x, 2, x, h - 3);
        g.setColor(bg.brighter());
        g.drawLine(x + 1, 2, x + 1, h - 3);
        g.setColor(origColor);
    }
}
