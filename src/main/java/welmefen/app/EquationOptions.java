package welmefen.app;

import java.awt.Color;

/**
 * Display properties for equations built by DEquationFactory: size, resolution, colours,
 * padding, placement and line breaking.
 */
public class EquationOptions implements Cloneable {

    private int pointsize = 12;
    /** 0 means the screen resolution. */
    private int dpi = 0;
    private Color foreground = Color.black;
    private Color background = Color.white;
    private int padding = 0;
    private int leftMargin = 0;
    private boolean overflow = false;
    private boolean allowCut = false;
    private String align = "left";
    private String valign = "top";
    /** A fixed size when both are positive. */
    private int width = 0;
    private int height = 0;
    /** Line break width in pixels; 0 means no line breaking. */
    private int breakWidth = 0;
    private int pageWidth = 0;

    public void setPointsize(int size) {
        pointsize = size;
    }

    public int getPointsize() {
        return pointsize;
    }

    public void setDPI(int dpi) {
        this.dpi = dpi;
    }

    public int getDPI() {
        return dpi;
    }

    public void setForegroundColor(Color c) {
        foreground = c;
    }

    public Color getForegroundColor() {
        return foreground;
    }

    public void setBackgroundColor(Color c) {
        background = c;
    }

    public Color getBackgroundColor() {
        return background;
    }

    public void setPadding(int pad) {
        padding = pad;
    }

    public int getPadding() {
        return padding;
    }

    public int getLeftMargin() {
        return leftMargin;
    }

    public boolean getOverflow() {
        return overflow;
    }

    public boolean getAllowCut() {
        return allowCut;
    }

    public String getAlign() {
        return align;
    }

    public String getVAlign() {
        return valign;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setBreakWidth(int width) {
        breakWidth = width;
    }

    public int getBreakWidth() {
        return breakWidth;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    /**
     * A copy, so that an equation keeps its options when the caller changes the original.
     */
    EquationOptions copy() {
        try {
            return (EquationOptions) clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
