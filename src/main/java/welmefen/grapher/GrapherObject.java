package welmefen.grapher;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Abstract base class for the class of graphable objects
 **/

public abstract class GrapherObject {
    private static final Color DEFAULTCOLOR = Color.black;
    private static final double MININT = 0.001; // min value interval

    /**
     * needsUpdate means drawing data is stale; needsDataUpdate means the y-values must be
     * re-evaluated. Subclasses clear each one when that work is done.
     */
    boolean needsUpdate;
    boolean needsDataUpdate;
    GrapherCanvas parentgc;
    Color color;  // color to draw in
    double maxval, // maximum value obtained for y coordinates
            minval;   // minimum value obtained for y coordinates

    /** Constructor **/
    public GrapherObject(GrapherCanvas gc, Color col) {
	// The no-argument constructor leaves parentgc null until setParentGrapherCanvas is called.
	parentgc = gc;
	color = col;
	needsUpdate = true;
	needsDataUpdate = true;
    }

    /** Constructor **/
    public GrapherObject() {
	needsUpdate = true;
	needsDataUpdate = true;
	color = DEFAULTCOLOR;
    }
    
    /** Method used to draw object -- used by update of parent **/
    public abstract void paint(Graphics g) throws Exception;

    /** Alternate version of paint that will use the current graphics
        object of the parent grapher canvas. **/
    public void paint() throws Exception {
	// Requires a parent canvas to be set.
	paint(parentgc.getGraphics());
    }

    /** Allows external information to cause the object to be updated **/
    public void setNeedsUpdate(boolean needs) {
	// Passing false clears both flags, which also suppresses a pending recompute in the getters
	// and paint.
	needsUpdate = needs;
	needsDataUpdate = needs;
    }

    /** 
     * Returns flag whether or not the object needs to be updated
     * i.e. will object be drawn when paint() is called
     **/
    public boolean needsUpdate() {
	return needsUpdate;
    }

    /** Sets parent GraphCanvas pointer **/
    public void setParentGrapherCanvas(GrapherCanvas gc) {
        parentgc = gc;
    }

    /** Returns parent GraphCanvas pointer **/
    public GrapherCanvas getParentGrapherCanvas() {
        return parentgc;
    }

    /** Sets color of the object as it is drawn **/
    public void setColor(Color newcolor) {
	color = newcolor;
    }

    /** Returns color of the object as it is drawn **/
    public Color getColor() {
	return color;
    }

    /** Gets the maximum of the y-values of the object **/
    public double getMaxValue() throws Exception {
	// Values are computed lazily, so these getters can throw whatever the evaluator throws.
	if (needsDataUpdate)
	    recompute();
	return maxval;
    }

    /** Gets the minimum of the y-values of the object **/
    public double getMinValue() throws Exception {
	if (needsDataUpdate)
	    recompute();
	return minval;
    }

    /* Recomputes the object's data; each subclass does it in its own way. */
    abstract void recompute() throws Exception;

    /**
     * Make sure that the maxval and minval differ by greater than 
     * MININT (minimum interval value). If they don't, slightly expand
     * both ends of the interval
     **/
    protected void fixValueInterval() {
        // Equal bounds of 2.0 become 1.999 and 2.001. If no value was ever compared, maxval stays
        // -Double.MAX_VALUE and minval Double.MAX_VALUE, and neither is changed.
        if (Math.abs(maxval-minval) < MININT) {
            minval -= MININT;
            maxval += MININT;
        }   
    }
}
