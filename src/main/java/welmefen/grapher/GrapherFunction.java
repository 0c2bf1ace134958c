/*
 * Draws a function curve as a polyline: paint rebuilds the sample points when flagged and joins
 * consecutive screen points. recompute evaluates the expression at each canvas x point and tracks
 * the y range.
 */
package welmefen.grapher;

import java.awt.Color;
import java.awt.Graphics;

import welmefen.eval.Evaluator;

/**
 * Class extending GrapherObject, used for drawing curves.
 **/

public class GrapherFunction extends GrapherMathMLObject {
    double[] x, y ;

    public void paint(Graphics g) throws Exception {
	if (needsUpdate()) {
	    if (needsDataUpdate)
	        recompute();
	    needsUpdate = false;
	 }
	Color oldColor = g.getColor();
	
	g.setColor(color);
	// Needs at least one sample point; each segment reuses the previous end point.
	int[] scr0 = parentgc.getScreenCoords(x[0], y[0]);
	for (int i=1; i<x.length; i++) {
	    int[] scr1 = parentgc.getScreenCoords(x[i], y[i]);
	    parentgc.drawLine(scr0[0], scr0[1], scr1[0], scr1[1], g);
	    scr0[0] = scr1[0];
	    scr0[1] = scr1[1];
	}
	g.setColor(oldColor);
    }

    void recompute () throws Exception {
	maxval = -Double.MAX_VALUE;
	minval = Double.MAX_VALUE;

	x = parentgc.getXpts();
	y = new double[x.length];
	for (int i = 0; i < x.length; i++) {
	    try { 
		y[i] = eval.evalAtJ(x[i]); 
	    } catch (Exception e) {
		String emsg = e.getMessage();
		// Points that cannot be evaluated become NaN and report an error when the message is null
		// or the exception is a NaN-typed EvaluationException; any other exception propagates.
		if (emsg != null &&
	            !(e instanceof Evaluator.EvaluationException &&
		      Double.isNaN(((Evaluator.EvaluationException)e).getType())) ) 
                    throw e;
                else {
                    y[i] = Double.NaN;
                    parentgc.setError(emsg);
                }
            }
	    
	    // Comparisons with NaN are false, so undefined points never change maxval or minval.
	    if (y[i] > maxval)
		maxval = y[i];
	    if (y[i] < minval)
		minval = y[i];
	}
	needsDataUpdate = false;
	fixValueInterval();
    }
}
