package welmefen.app;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

/**
 * An equation with its display properties, which can be rendered to an image or painted.
 */
public interface EquationProvider {

    /**
     * The equation as MathML, in the form EquationUtilities.getFormattedMathML gives.
     */
    public String getFormattedMathML(int markupType, int formatLevel, boolean namespaceAttr,
                                     String namespacePrefix, int characterType);

    /** Size of the image instantiateImage returns. */
    public Dimension getEquationSize();

    /** Distance from the top of the image to the baseline. */
    public int getEquationAscent();

    /** An image of the equation. */
    public Image instantiateImage();

    /**
     * Paints the equation with its top left corner at (x, y).
     */
    public void paintEquation(Graphics g, int x, int y, boolean paintBackground);

    /** A new provider with the same equation and properties, or null when it can't be built. */
    public EquationProvider cloneEquation();

    /** Point size in points. */
    public int getFontPointSize();

    public Color getForegroundColor();

    public Color getBackgroundColor();
}
