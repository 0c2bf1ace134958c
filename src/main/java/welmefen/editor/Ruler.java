package welmefen.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;

import javax.swing.JComponent;

import welmefen.app.EEquation;
import welmefen.app.EditorPanel;
import welmefen.constants.UIConstants;
import welmefen.resources.Messages;
import welmefen.util.BoxUtilities;
import welmefen.util.GraphicsUtilities;

/**
 * The Ruler draws itself along the horizontal and vertical sides of the 
 * EditorScrollPane's viewport.  Horizontal or vertical orientation is
 * specified at construction.  The units of measurement can be in 
 * inches, centimeters, points or picas.  The magnification of the ruler 
 * matches that of the zoom number which can also be set.  If the
 * zoom is not set, it defaults to 100%.<br>
 * Each Ruler keeps track of the scrollable component's horizontal or vertical
 * offset.  If there is an offset, it is taken into account so that the
 * ruler marks will match those of the component's as it scrolls.
 */
public class Ruler extends JComponent {
    private static final long serialVersionUID = 1L;

	private int offsetX = 0;  // pixels off from 0 the scrollable component is
    private int offsetY = 0;  
    int orientation;               // horizontal or vertical
    int zoomFactor = 100;      // magnification percent
    double zoomRatio = ((double) zoomFactor) / 100.0;
    int markerPos = -1;        // dragged marker position
    EEquation eq;

    EditorPanel editorPanel;
    private Font f = UIConstants.RULER_FONT;
    int start = -1;     // first pixel to be marked on the ruler
    private double end = -1;       // last pixel to be marked on the ruler

    private double increment;      // scaled pixel location on the ruler to mark

    /* The variable 'units' holds the number of pixels in one unit of
     * measure (an inch, a centimeter, a point or a pica).
     */
    double units;
    
    private int numUnits;          // num of units drawn between labels
    private int numSegments;       // num of tickmark segments between units 
    private int numBigSegments;    // num of big tickmarks between units
    
    public static final String U_INCHES = Messages.getString("Inches");
    public static final String U_IN = Messages.getString("in");		 
    public static final String U_CENTIMETERS = Messages.getString("Centimeters");
    public static final String U_CM = Messages.getString("cm");
    public static final String U_POINTS = Messages.getString("Points");
    public static final String U_PT = Messages.getString("pt");
    public static final String U_PICAS = Messages.getString("Picas");
    public static final String U_PC = Messages.getString("pc");
    private String unitLabel = U_IN;     // DEFAULT: inches
    String message;
    
    public final static int HORIZONTAL = 0;
    public final static int VERTICAL = 1;
    
    /**
     * Screen pixels per inch, or 72 when headless. At 72 a point is exactly one pixel, a pica 12
     * pixels and a centimetre about 28.35.
     */
    private static final double IN = (GraphicsUtilities.isHeadless()) ? 72 : Toolkit.getDefaultToolkit().getScreenResolution();
    private static final double PT = IN/72.0; 
    private static final double PC = 12.0*PT;
    private static final double CM = IN/2.54;
    private final static int TICK_HEIGHT = 18;
	private static final int LINEBREAK_MARKER_WIDTH = 10;

    /**
     * Constructor with reference to the current topWindow, and the 
     * orientation which is either HORIZONTAL or VERTICAL.
     * @param ep EditorPanel containing the Ruler
     * @param orientation HORIZONTAL or VERTICAL
     */
    public Ruler(EditorPanel ep, int orientation) {
        editorPanel = ep;
        this.orientation = orientation;
    
    addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                int x = e.getX();
                setMarkerPosition(x);
                // Repaints only a 2-pixel strip around the marker line rather than the whole
                // ruler.
                repaint(x-1, 2, 2, getSize().height);
                // The equation is fetched on first use and then cached; the cast requires the
                // document to be an EEquation.
                if (eq == null) {
                    eq = (EEquation)editorPanel.getMathMLDocument();
                }
                eq.drawMarkerAt(x);
            
                /* Calculate the current marker position in inches, etc.   */ 
                String pos = Double.toString(((double) (x - start))/(zoomRatio*units));
                // Keeps at most five characters, e.g. "1.3333333" becomes "1.333".
                if (pos.length() > 4) {
                     pos = pos.substring(0,5);
                }
                message = welmefen.resources.Messages.getString("Current position:")+pos;
                editorPanel.setPromptString(message);


            }
            
            public void mouseReleased(MouseEvent e) {
                int x = e.getX();
                setMarkerPosition(-1);
                repaint(x-1, 2, 2, getSize().height);
                if (eq == null) {
                    eq = (EEquation)editorPanel.getMathMLDocument();
                }
                eq.clearMarkerAt(x);
                message = welmefen.resources.Messages.getString("Click or drag on the ruler to draw the blue marker");
                editorPanel.setPromptString(message);
            }
        
            public void mouseEntered(MouseEvent e) {
                message = welmefen.resources.Messages.getString("Click or drag on the ruler to draw the blue marker");
                editorPanel.setPromptString(message);
            }
        });
    
    addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                editorPanel.hideToolbarSubMenus();
            }
                        
            public void mouseDragged(MouseEvent e) {
                int x = e.getX();
                int oldMarkerPos = markerPos;
                if (markerPos != x) {
                    setMarkerPosition(x);
                    if (oldMarkerPos < x) {
                        // Repaints the span between the old and new marker, both ends included, so
                        // the old line is erased and the new one drawn.
                        repaint(oldMarkerPos, 2, (x-oldMarkerPos)+1, getSize().height);
                    } else {
                        repaint(x, 2, (oldMarkerPos-x)+1, getSize().height);
                    }
                    if (eq == null) {
                        eq = (EEquation)editorPanel.getMathMLDocument();
                    }
                    eq.clearMarkerAt(oldMarkerPos);
                    eq.drawMarkerAt(x);
            
                    /* Calculate the current marker position in inches, etc. */ 
                    String pos = Double.toString(((double) (x - start))/(zoomRatio*units));
                    if (pos.length() > 4) {
                        pos = pos.substring(0,5);
                    }
                    message = welmefen.resources.Messages.getString("Current position:")+pos;
                    editorPanel.setPromptString(message);
                }
            }
        });
    }

    /**
     * Sets the pixel of the zero mark and repaints only when it changes.
     */
    public void setTickStart(int s) {
        int oldStart = start;
        start = s;
        if (start != oldStart) {
            repaint();
        }
    } 
    
    /**
     * Sets the horizontal offset.
     * @param s horizontal offset
     */
    public void setHOffset(int s) {
        int oldOffsetX = offsetX;
        offsetX = s;
        if (offsetX != oldOffsetX) {
            repaint();
        }
    }
    
    /**
     * Sets the vertical offset.
     * @param s vertical offset
     */
    public void setVOffset(int s) {
        int oldOffsetY = offsetY;
        offsetY = s;
        if (offsetY != oldOffsetY) {
            repaint();
        }
    }

    /**
     * Sets the position of the drag marker.
     * @param s x position
     */
    public void setMarkerPosition(int s) {
      markerPos = s;
    }

    /**
     * Given the label, return the unit of measure.
     * @param s label of unit of measure
     * @return unit of measure
     */
    public static String getUnitFromLabel(String s) {
    	// Compares against the localized long names but returns fixed English names. Anything
    	// unmatched, including the inches name, yields "Inches"; a null label throws.
    	if (s.equalsIgnoreCase(U_CENTIMETERS)) {
            return "Centimeters";
    	} else if (s.equalsIgnoreCase(U_POINTS)) {
            return "Points";
    	} else if (s.equalsIgnoreCase(U_PICAS)) {
            return "Picas";
    	} else {
            return "Inches";
    	}
    }
            
    /**
     * Sets the tick mark units.
     * @param s unit label
     */
    public void setUnitLabel(String s) {
        String oldLabel = unitLabel;
        unitLabel = s;
        // units stays 0 until the first paint, so no repaint is requested before the ruler has
        // been drawn once.
        if ((units > 0) && (!(oldLabel.equals(unitLabel)))) {
            repaint();
        }
    }
    
    /**
     * Sets the zoom factor.
     * @param s zoom factor 
     */
    public void setZoomFactor(int s) {
        int oldFactor = zoomFactor;
        zoomFactor = s;
        zoomRatio = (double) (zoomFactor)/100.0;
        if ((units > 0) && (oldFactor != zoomFactor)) {
            repaint();
        }
    }

    public int getZoomFactor() {
        return zoomFactor;
    }
   
    /**
     * Draws the ruler.  This is called whenever Ruler repaint is called.
     * @param g the Graphics object
     */
    protected void paintComponent(Graphics g) {

        // Only the short labels U_IN, U_CM, U_PC and U_PT select a scale; any other label leaves
        // the previous settings in place.
        if (unitLabel.equals(U_IN)) {
            units = IN;
            numUnits = 1;
            numSegments = 8;
            numBigSegments = 2;
        } else if (unitLabel.equals(U_CM)) {
            units = CM;
            numUnits = 5;
            numSegments = 50;
            numBigSegments = 5;
        } else if (unitLabel.equals(U_PC)) {
            units = PC;
            numUnits = 5;
            numSegments = 10;
            numBigSegments = 5;
        } else if (unitLabel.equals(U_PT)) {
            units = PT;
            numUnits = 100;
            numSegments = 20;
            numBigSegments = 5;
        }          

        // Pixels between adjacent ticks. At 72 dpi and 100% zoom this is 72*1/8 = 9 px (an eighth
        // inch) for inches, 5*28.35/50 ≈ 2.83 px (a millimetre) for centimetres, 100*1/20 = 5 px
        // for points and 5*12/10 = 6 px (half a pica) for picas.
        increment = zoomRatio*(double) (numUnits*units)/(double)(numSegments);  //increment in terms of pixels

        // Draws on a copy so the font and colour changes made here do not reach the caller's
        // Graphics. The copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setFont(f);
        
        Rectangle rulerBounds = getBounds();
        int tickLength = 0;
        String text = null;
        int textPositionY = 0;  // y position of text label
        int digitHeight = 0;
                
        FontRenderContext frc = g2.getFontRenderContext();
        GlyphVector gv = f.createGlyphVector(frc, "1");   // text only consists of digits so using "1" is ok
        GlyphMetrics gm = gv.getGlyphMetrics(0);
        // Label height is measured from the glyph "1" because labels contain only digits.
        digitHeight = (int) gm.getBounds2D().getHeight();
        
        // A negative start means setTickStart has not supplied a zero position, so one is taken
        // from the ruler's own bounds.
        if (start < 0) {
            if (orientation == HORIZONTAL) {
                start = (int)(rulerBounds.x/increment*increment);
            } else {
                start = (int)(rulerBounds.y/increment*increment);
            }
        }
        // end reaches one increment past the far visible edge so a partly visible last tick is
        // still drawn.
        if (orientation == HORIZONTAL) {
            end = ((double) (rulerBounds.x+offsetX+rulerBounds.width)/increment + 1.0)*increment;
        } else {
            end = ((double) (rulerBounds.y+offsetY+rulerBounds.height)/increment + 1.0)*increment;
        }
        // When not even one labeled interval fits before end, the big ticks are labeled too so the
        // ruler still shows numbers.
        boolean drawSmallerUnit = false;
        if (start + zoomRatio*numUnits*units >= end) {
            drawSmallerUnit = true;
        }
        
        g2.setColor(Color.black);
        double i = start;
        while(i <= end) {
            // Ticks before the scroll offset would be drawn at negative coordinates. They are
            // skipped, but i still advances so later ticks keep their count.
            if (i < offsetX) {
                i = i + increment;
                continue;
            }
            // Rounds to the nearest whole tick so floating-point drift from repeatedly adding
            // increment to i cannot misclassify a tick. numIncrement counts ticks from start, e.g.
            // i-start of 27.0 at a 9 px increment is tick 3.
            int numIncrement = (int) Math.floor(((double)(i-start))/(double)increment + 0.5);
            // Every numSegments ticks is a labeled major tick whose label counts units, e.g. 5,
            // 10, 15 for centimetres.
            if (numIncrement % numSegments == 0) {
                tickLength = 12;
                if (i == start) {
                    text = Integer.toString(0);
                } else {
                    text = Integer.toString(numUnits*(numIncrement/numSegments));
                }

                // Places the label baseline one digit height below the tick top, e.g. 18 - 12 + 8
                // = 14 for an 8-pixel digit.
                textPositionY = TICK_HEIGHT - tickLength + digitHeight;

            } else if (numIncrement % (numSegments/numBigSegments) == 0) {
                tickLength = 6;
                if (drawSmallerUnit) {
                    text = ((numUnits*numIncrement) % numSegments == 0)
                            ? Integer.toString((numUnits*numIncrement)/numSegments)
                            : Double.toString((double)(numUnits*numIncrement)/numSegments);
                } else {
                    text = null;
                }
            } else if (numIncrement % (numSegments/(numBigSegments*2)) == 0) {
                tickLength = 4;
                text = null;
            } else {
                tickLength = 2;
                text = null;
            }
            if (tickLength != 0) {
                if (orientation == HORIZONTAL) {
                    int tickLoc = (int) Math.floor((double)(i-offsetX) + 0.5);
                    g2.drawLine(tickLoc, (TICK_HEIGHT-tickLength)-1, tickLoc, TICK_HEIGHT-1);
                            
                    if (text != null) {
                        g2.drawString(text, tickLoc+3, textPositionY);
                    }
                } else {
                    int tickLoc = (int) Math.floor((double)(i) + 0.5);
                    g2.drawLine(TICK_HEIGHT-1, tickLoc, (TICK_HEIGHT-tickLength)-1, tickLoc);
                    if (text != null) {
                        g2.drawString(text, 9, tickLoc+3);
                    }
                }
            }
            i = i + increment;
        }

        if (editorPanel.isAutoLineBreakEnabled()) { // draw red marker for line break width
            g2.setColor(Color.red);
            drawLinebreakMarker(g2, start);
        }
        
        // markerPos is -1 after release, so the blue line shows only while the mouse is held.
        if (markerPos > 0) {
            g2.setColor(Color.blue);
            g2.drawLine(markerPos, 2, markerPos, TICK_HEIGHT);
        }

        g2.setColor(getBackground().darker());
        g2.drawLine(0, 0, getSize().width, 0);
        g2.dispose();
    }

	/**
	 * Draw the red marker on the ruler for autolinebreak
	 * @param g the graphics to draw on
	 * @param startPos pixel position of the ruler's zero mark
	 */
	private void drawLinebreakMarker(Graphics2D g, int startPos) {
		Polygon p = new Polygon();	
		// The line-break width is in points. It is converted to pixels, scaled by zoom and
		// measured from the zero mark.
		double markerPos = startPos - offsetX + zoomRatio*BoxUtilities.convertPtToPxs(editorPanel.getLineBreakWidth());
		int startX = (int) Math.floor(markerPos + 0.5);
		// The red marker is a downward triangle 10 px wide whose tip sits on the ruler's bottom
		// edge, spanning y 13 to y 18.
		int startY = TICK_HEIGHT-LINEBREAK_MARKER_WIDTH/2;
		p.addPoint(startX-LINEBREAK_MARKER_WIDTH/2, startY); // top left
		p.addPoint(startX, startY+LINEBREAK_MARKER_WIDTH/2);  // bottom
		p.addPoint(startX+LINEBREAK_MARKER_WIDTH/2, startY); // top right
		
		g.fillPolygon(p);

	}

    public Dimension getMinimumSize() {
        return new Dimension(400, TICK_HEIGHT);
    }
    
    public Dimension getPreferredSize() {
        // Requires a parent. The ruler spans the parent along its orientation and is TICK_HEIGHT
        // thick across it.
        Dimension parentSize = getParent().getSize();
        int width = (orientation==HORIZONTAL) ? parentSize.width : TICK_HEIGHT;
        int height = (orientation==VERTICAL) ? parentSize.height : TICK_HEIGHT;
        return new Dimension(width, height);
    }

}
