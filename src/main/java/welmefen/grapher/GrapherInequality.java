package welmefen.grapher;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import welmefen.eval.Evaluator;
import welmefen.parser.mathml.MathMLDictionary;

/**
 * Represents <, <=, >, = in graphCoordinates
 **/
public class GrapherInequality extends GrapherMathMLObject {
    private static final int NDASHES = 50; // used for hatching lines
    private static final double RIGHTANGLE = 1.57079632679;
    private static final double FORTYFIVEANGLE = 0.7853981634;
    private static final double DX = 20;
    
    /**
     * Shared by every instance, so each new object gets the next offset fraction: 0, 1/2, 1/4,
     * 3/4, 1/8, 3/8, 5/8, 7/8, 1/16 and so on.
     */
    private static int SFILLNUM = 0, SFILLDEN = 1;

    double[] x, y;
    int type;
    int[] ehx, ehy; // equal type horizontal x, y values
    int ystart; // filling strategy dependent
    int[] hx; // horizontal filling line x values
    double shiftfills; // to move by a fraction of the current fill value
                       // so that all the grapher objects look a little
                       // more distinct
    double dashlength;
    boolean doAngledHatching = false;

    /**
     * Constructor that makes line-filled inequality objects with 
     * varying hatching.
     **/
    public GrapherInequality() {
        // Default code 102, which paint draws dashed.
        type = 102;
        shiftfills = (double)SFILLNUM/(double)SFILLDEN;
        SFILLNUM += 2;
        if (SFILLNUM > SFILLDEN) {
            SFILLDEN *= 2;
            SFILLNUM = 1;
        }
    }
    
    public void paint(Graphics g) throws Exception {
        // Also rebuilds when the hatch arrays have never been built, even if no update was
        // requested.
        if (needsUpdate() || hx == null || ehx == null || ehy == null) {
            if (needsDataUpdate) {
                recompute();
            }
            final Rectangle draw_rect = parentgc.getDrawRectangle();
            final double[] dscr0, dscr1;
            // For example, a 500-pixel-wide drawing area gives 10-pixel dashes.
            dashlength = (double)draw_rect.width/(double)NDASHES;
	    
            //figure out what to lay hatches over
            if (type == 104 || type == 105)
                ystart = draw_rect.y;
            else
                ystart = draw_rect.y + draw_rect.height;
	    
            //get coords for the maximum endpoint of the curve
            //we make the assumption that the curve is a function
            dscr0 = parentgc.getDoubleScreenCoords(x[0], y[0]);
            dscr1 = parentgc.getDoubleScreenCoords(x[x.length-1],
                                                   y[y.length-1]);
            if (!doAngledHatching) {
                //decide what points to use for lines
                double tmpx;
                final double xstart = dscr0[0], xend = dscr1[0];
                // One vertical hatch per DX (20) pixels of curve width, capped at 1000. A curve
                // spanning 300 pixels gets 15 hatches.
                int vnfills = (int)Math.round(Math.min(Math.abs(xend-xstart)/DX, 1000));
                hx = new int[vnfills];
                ehx = new int[vnfills];
                ehy = new int[vnfills];
                // Shifting the first hatch by a fraction of DX keeps hatches of overlapping
                // objects from coinciding. With shiftfills 1/2 the first hatch starts 10 pixels
                // in.
                tmpx = xstart + DX*shiftfills;
                ehx[0] = (int)Math.round(tmpx);
                ehy[0] = (int)Math.round(screenEval(tmpx));
                hx[0] = ehx[0];
                for (int i = 1; i < ehx.length; i++) {
                    // Later hatches step from the rounded first position, so spacing stays exactly
                    // DX apart.
                    tmpx = ehx[0] + i*DX;
                    ehx[i] = (int)Math.round(tmpx);
                    ehy[i] = (int)Math.round(screenEval(tmpx));
                    hx[i] = ehx[i];
                } 
            } else {
                // Slope of the chord from first to last point. It is negated because screen y
                // grows downward.
                final double tanOrigAngle = (dscr0[1]-dscr1[1])/(dscr1[0]-dscr0[0]);
                double cosOrigAngle, angle, tanAngle, sinAngle, Dx, xstart, xend, dx;
                double dfx;
                double tmpx;
                double xtraCos;
                int vnfills;
                cosOrigAngle = Math.cos(angle = Math.atan(tanOrigAngle));
                xtraCos = Math.sqrt(2.0);
                // A chord within 45 degrees of horizontal gets hatches perpendicular to it with
                // xtraCos 1. Steeper chords subtract an offset chosen by the chord's sign and keep
                // xtraCos at sqrt(2).
                if (Math.abs(angle) <= FORTYFIVEANGLE) {
		    angle -= RIGHTANGLE;
		    xtraCos = 1.;
		} else if (angle > 0)
                    angle -= 2.35619449019;
                else
                    angle -= FORTYFIVEANGLE;
                tanAngle = Math.tan(angle);
                sinAngle = Math.abs(Math.sin(angle));
                // Widening the range by the horizontal run across the full draw height lets
                // slanted hatches reach the corners.
                Dx = Math.abs(draw_rect.height/tanAngle);
                xstart = dscr0[0] - Dx; 
                xend = dscr1[0] + Dx;
                // Dividing by sinAngle keeps perpendicular spacing near DX. The 5-pixel floor
                // bounds the count when sinAngle is small; with sinAngle 1, dx is 20.
                dx = Math.max(DX/sinAngle, 5.);
                dfx = dx*xtraCos*sinAngle*cosOrigAngle;
                vnfills = (int)Math.round(Math.min(Math.abs(xend-xstart)/dx, 1000));
                hx = new int[vnfills];
                ehx = new int[vnfills];
                ehy = new int[vnfills];
                final double tanf = tanOrigAngle - tanAngle;
                // Estimates where the first hatch from (xstart, ystart) meets the curve, using the
                // chord slope in place of the curve's own slope.
                tmpx = xstart + (screenEval(xstart)-ystart)/tanf;
                ehx[0] = (int)Math.round(tmpx);
                ehy[0] = (int)Math.round(screenEval(tmpx));
                hx[0] = (int)Math.round(xstart);
                for (int i = 1; i < ehx.length; i++) {
                    // Curve endpoints advance by dfx while hatch bases advance by dx along the
                    // edge.
                    tmpx = ehx[0] + i*dfx;
                    ehx[i] = (int)Math.round(tmpx);
                    ehy[i] = (int)Math.round(screenEval(tmpx));
                    hx[i] = (int)Math.round(xstart + i*dx); 
                }
            }	    
            // Cleared only once the hatch arrays are complete.
            needsUpdate = false;
        }
        final Color oldColor = g.getColor();
        
        g.setColor(color);
        final int[] scr0;
        
        scr0 = parentgc.getScreenCoords(x[0], y[0]);
        //dash or line draw the curve
        int[] scr1;
        boolean do_dash = true;
        double covered = 0;
        for (int i = 1; i < x.length; i++) {
            scr1 = parentgc.getScreenCoords(x[i], y[i]);
            if (type != 102 && type != 104) {
                parentgc.drawLine(scr0[0], scr0[1], scr1[0], scr1[1], g);
            } else {
                // dist is the larger axis difference, so (0,0) to (3,4) counts 4. Whole segments
                // are drawn or skipped, so dash edges fall on sample points.
                covered += dist(scr0, scr1);
                if (covered >= dashlength) {
                    covered = 0.0;
                    do_dash = !do_dash;
                }
                if (do_dash)
                    parentgc.drawLine(scr0[0], scr0[1], scr1[0], scr1[1], g);
            }
            scr0[0] = scr1[0];
            scr0[1] = scr1[1];
        }
	
        //fill under the curve
        for (int i = 0; i < hx.length; i++) {
            // Each hatch runs from the starting edge at ystart to its point on the curve.
            parentgc.drawLine(hx[i], ystart, ehx[i], ehy[i], g);
        }
        g.setColor(oldColor);
    }    
   
    /** 
     * Sets type code, currently one of MathMLDictionary.LT, LEQ,
     *  GT, GEQ, EQUAL.
     **/
    public void setType(int typecode){
        type = typecode;
        needsUpdate = true;
    }
    
    /**
     * Sets type code, currently one of MathMLDictionary.LT, LEQ,
     *  GT, GEQ, EQUAL.
     **/
    public void setType(String typestr) {
        // Stores whatever code getKeyword returns. paint only distinguishes 102, 104 and 105.
        type = MathMLDictionary.getKeyword(typestr);
        needsUpdate = true;
    }
    
    /** Returns type code **/
    public int getType() {
        return type;
    }
    
    /** Sets angled hatching (instead of vertical) **/
    public void setAngledHatching(boolean doit) {
	doAngledHatching = doit;
	needsUpdate = true;
    }

    /** Returns whether or not we are doing angled hatching **/
    public boolean getAngledHatching() {
	return doAngledHatching;
    }
    /**
     * Fills coordinate arrays x,y
     **/
    void recompute() throws Exception {
        maxval = -Double.MAX_VALUE;
        minval = Double.MAX_VALUE;
	
        x = parentgc.getXpts();
        y = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            try {
                y[i] = eval.evalAtJ(x[i]);
            }
            catch (Exception e) {
                // Only NaN-typed EvaluationExceptions become NaN points. Any other exception
                // aborts the recompute.
                if (e instanceof Evaluator.EvaluationException &&
		    Double.isNaN(((Evaluator.
                                              EvaluationException)e).
					    getType())) {
                    y[i] = Double.NaN;
                    parentgc.setError(e.getMessage());
                }
                else
                    throw e;
            }
            
            if (y[i] > maxval)
                maxval = y[i];
            if (y[i] < minval)
                minval = y[i];
        }
	
        needsDataUpdate = false;
        fixValueInterval();
    }

    /** 
     * Interfaces to parent gc to change coordinates of x to user coords
     * and then uses the evaluator to get the y value and finally
     * return the corresponding y screen coord
     **/
    private double screenEval(double sx) throws Exception {
        // Converts a screen x to user x, evaluates there, and maps the result back to screen y.
        // Where the expression is undefined the hatch ends at ystart; other evaluator
        // exceptions propagate to paint.
        final double tmp;
        tmp = parentgc.getUserCoords(sx, 0)[0];
        try {
            return parentgc.getDoubleScreenCoords(tmp, eval.evalAtJ(tmp))[1]; 
        }
        catch (Evaluator.EvaluationException e) {
            if (Double.isNaN(e.getType()))
                return ystart;
            throw e;
        }
    }

    /**
     * Distance that a point moves in screen space
     **/
    private double dist(int[] x, int[] y) {
        return (double)Math.max(Math.abs(x[0]-y[0]),Math.abs(x[1]-y[1]));
    }

}
