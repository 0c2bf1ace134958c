package welmefen.xmetal;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;

/**
 * Keeps one shared size and location for all editor windows: the first window opens at the saved
 * place and each later one is cascaded from it.
 */
public class MathFlowUIManager {
    public static Dimension size;
    public static Point location;

    private static int numEditors;
    private static boolean dimUpdated;
    private static int xoffset;
    private static int yoffset;
    private static Dimension screenSize;

    static {
        size = new Dimension();
        location = new Point();

        numEditors = 0;
        dimUpdated = false;
        xoffset = 15;
        yoffset = 15;
        // Read once when the class loads, so later changes to the screen resolution are not seen
        // by the cascade bounds.
        screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    }

    public static void notifyEditorShown(MathFlowJFrame editor) {
        // Only windows after the first are offset. For example, with location (100,100) the second
        // window opens at (115,115), and the stored location moves with it.
        if (numEditors > 0) {
            // use cascading location
            updateCascadingLocation();

            // use same size
            editor.setSize(size.width, size.height);
            editor.setLocation(location.x, location.y);
        } else {
            // use same size
            editor.setSize(size.width, size.height);
            editor.setLocation(location.x, location.y);
        }

        ++numEditors;
    }

    public static void notifyEditorHidden(MathFlowJFrame editor) {
        // Preferences are written only when the count drops to exactly zero.
        --numEditors;

        /* Save the preferences once the last MathFlow window has been hidden */
        if (numEditors == 0) {
            editor.writeExportOptions();
        }
    }

    public static void setSize(Dimension newSize) {
        // Copied so that later changes to the caller's object do not move the shared size.
        size = new Dimension(newSize);
        dimUpdated = true;
    }

    public static void setLocation(Point newLoc) {
        location = new Point(newLoc);
        dimUpdated = true;
    }

    public static boolean isDimensionUpdated() {
        return dimUpdated;
    }

    private static void updateCascadingLocation() {
        /* Windows appear in a cascade like manner with offset (xoffset, yoffset).
        When location x or y < 0, it's set to 0 and offset direction is reversed.
        When location + size > screensize, location is bounded by (screensize - size),
        and offset direction is reversed.
         */
        location.x += xoffset;
        location.y += yoffset;

        if (location.x < 0) {
            location.x = 0;
            xoffset = -xoffset;
        }
        if (location.y < 0) {
            location.y = 0;
            yoffset = -yoffset;
        }
        // Clamp and bounce. For example, with screen width 1280, window width 600 and x 700, x
        // becomes 680 and the next step moves left by 15.
        if (location.x + size.width > screenSize.width) {
            location.x = screenSize.width - size.width;
            xoffset = -xoffset;
        }
        if (location.y + size.height > screenSize.height) {
            location.y = screenSize.height - size.height;
            yoffset = -yoffset;
        }
    }
}
