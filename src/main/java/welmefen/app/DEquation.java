package welmefen.app;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import welmefen.resources.Messages;
import welmefen.schema.Box;
import welmefen.schema.ContentBox;
import welmefen.util.BoxUtilities;
import welmefen.util.EquationUtilities;

/**
 * A display equation built from MathML by DEquationFactory, with the display properties of its
 * EquationOptions. It takes no input.
 */
public class DEquation extends PEquation implements EquationProvider {
    private static final long serialVersionUID = 1L;

    /** The options the equation was built with, kept for cloning. */
    private EquationOptions opts;

    /**
     * An empty equation with the given options; DEquationFactory parses the MathML into it.
     */
    DEquation(Handler h, EquationOptions options) {
        handler = h;
        opts = options.copy();
        setRoot(new Box(this), new ContentBox(this));
        applyOptions();
        tainted = false;
    }

    /**
     * The point size is converted to pixels at the options' resolution (0: the screen
     * resolution). A positive break width turns line breaking on, top aligned.
     */
    private void applyOptions() {
        int size = opts.getPointsize();
        int dpi = opts.getDPI();
        setPointSize((dpi > 0) ? (int) (size * dpi / 72.0 + 0.5) : BoxUtilities.screenToInternalDPI(size));

        Color fg = opts.getForegroundColor();
        Color bg = opts.getBackgroundColor();
        setForeground(fg);
        setBackground(bg);
        initFG(fg);
        initBG(bg);

        setPadding(opts.getPadding());
        setLeftMargin(opts.getLeftMargin());
        setOverflow(opts.getOverflow());
        setAllowCut(opts.getAllowCut());
        setAlign(opts.getAlign());
        setVAlign(opts.getVAlign());
        if (opts.getWidth() > 0 && opts.getHeight() > 0) {
            fixSize(opts.getWidth(), opts.getHeight());
        }
        if (opts.getBreakWidth() > 0) {
            setAutoLinebreakEnabled(true);
            setBreakWidth(opts.getBreakWidth());
            setVAlign("top");
        }
        if (opts.getPageWidth() > 0) {
            setPageWidth(opts.getPageWidth());
        }
    }

    /**
     * The tree is laid out first: msqrt, msup and mover give their children the shape their
     * writers expect (the dummy script or radix slots) only when sized.
     */
    public String getFormattedMathML(int markupType, int formatLevel, boolean namespaceAttr,
                                     String namespacePrefix, int characterType) {
        ensureLaidOut();
        return EquationUtilities.getFormattedMathML(this, markupType, formatLevel, namespaceAttr,
                                                    namespacePrefix, characterType, false);
    }

    public Dimension getEquationSize() {
        return getImageSize();
    }

    public int getEquationAscent() {
        return getImageAscent();
    }

    public Image instantiateImage() {
        return renderImage();
    }

    public void paintEquation(Graphics g, int x, int y, boolean paintBackground) {
        paintAt(g, x, y, paintBackground);
    }

    /**
     * Prints the problem and returns null when the copy can't be built.
     */
    public EquationProvider cloneEquation() {
        try {
            return DEquationFactory.instantiateEquationProvider(EquationUtilities.getMathML(this), opts,
                    handler.getComponent());
        } catch (EquationException ee) {
            System.out.println(Messages.getString("Equation cloning problem:") + ee);
            ee.printStackTrace();
            return null;
        }
    }

    public int getFontPointSize() {
        return opts.getPointsize();
    }

    public Color getForegroundColor() {
        return opts.getForegroundColor();
    }

    public Color getBackgroundColor() {
        return opts.getBackgroundColor();
    }
}
