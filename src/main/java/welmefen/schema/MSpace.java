package welmefen.schema;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;

import welmefen.app.Equation;
import welmefen.fonts.FontBroker;
import welmefen.util.BoxUtilities;

/**
 * Empty box of given width, height, and depth position modified by alignment.
 * Also, a completely filled box can be drawn using this tag.  An mspace
 * whose other value is the alignment mark is painted as a small arrow.
 */

public class MSpace extends Box {
    /**
     * Em width of the current font, the unit for the width attribute.
     */
    private int em = 0;
    private boolean filled = false;
    private Color filled_color = null;               
    
    //constant for default mspace
    private static final int DEFAULT_WIDTH = 7;
                                     
    //orientation of arrow
    private static final int UPWARD = 1;
    private static final int DOWNWARD = 2;
    private static final int LEFTWARD = 3;                    
    private static final int RIGHTWARD = 4;                    
    
    //constant for alignment mark
    public static final String ALIGNMENT_MARK = "alignmark";
    
    //the special alignment mark mspace
    private boolean isAlignmentMark = false;

    /**
     * Constructs a new MSpace node as a child of the given 
     * <code>parent</code> node.
     *
     * @param parent The parent of the new MSpace object in the internal
     * tree structure.
     */

    public
    MSpace (Box parent) {
	super (parent);
	type = 2;
	kind = 8;
	emptyTag = true;
    }

    public
    MSpace() {
	type = 2;
	kind = 8;
	emptyTag = true;
    }

    public
    MSpace (Equation view) {
	super (view);
	type = 2;
	kind = 8;
	emptyTag = true;
    }

    public void
    size () {
	is_spacelike = true;
	bgcolor = resolveColor ((short) 17); 
	setFontDepth (depth);
	em = FontBroker.getMWidth (fm);
	
	// An alignment mark sets only its width and returns. Its height, ascent and descent are left
	// as they were.
	String otherValue=getAttributeByKey((short) 45);
	
	//an alignment mark
	if(otherValue.equals(ALIGNMENT_MARK)){
		float factor = my_view.getZoomFactor();
	
		// Zoom is a percentage. Above 100 the mark widens with rounding, so 150 gives
		// (int)(7*1.5+0.5) = 11. At or below 100 it stays 7.
		if(factor>100) {
		    width = (int)(((float) DEFAULT_WIDTH * factor/(float) 100) + 0.5);
		    }
		else{	    
		    width =  DEFAULT_WIDTH;
		    }
		    
		isAlignmentMark = true;  
		return;	  
	}

	// not an alignment mark,so it's an mspace

	// mspace : width height depth
	double  wd_pt = 0.0;
	double  as_pt = 0.0;
	double  ds_pt = 0.0;
	
	// Each dimension that does not parse stays 0. Width is in em; ascent and descent are in
	// x-heights. A width of 2.5 with em 12 gives 30.
	try { wd_pt = (Double.valueOf (getAttributeByKey ((short) 14))).doubleValue (); }
	catch (NumberFormatException e) {}
	
	try { as_pt = (Double.valueOf (getAttributeByKey ((short) 15))).doubleValue (); }
	catch (NumberFormatException e) {}
	
	try { ds_pt = (Double.valueOf (getAttributeByKey ((short) 16))).doubleValue (); }
	catch (NumberFormatException e) {}
	
	ascent = (int) (as_pt * xheight);
	descent = (int) (ds_pt * xheight);
	
	width = (int) (wd_pt * em);
	
	height = ascent + descent;

	filled = (getAttributeByKey ((short) 49)).equals("true") ? true : false;
	
	filled_color = resolveColor ((short) 4);
	
	atomic = false;

	    
    }    
    
    public void
    paint(Graphics g, int baseleft, int basetop) {
        //paint alignment mark
	if(isAlignmentMark){
	    	// makePoly reads absleft and abstop, so they must be set first.
	    	absleft = baseleft + left;
		abstop = basetop + top;
		
		  //orientation of arrow
		Polygon p = makePoly(RIGHTWARD);
		g.setColor(BoxUtilities.pickGoodColor(getFG(), getBG(), Color.red));
		g.fillPolygon(p);
              	return;
		}
	
	//paint filled rectangle  
        if (filled) { 
	   g.setColor(filled_color);
	   // The fill is drawn before paintBackground.
	   g.fillRect(baseleft + left + getPaintingHOffset() + my_view.offsetx, 
	   basetop + top + getPaintingVOffset() + my_view.offsety, width, height); 
       	}
	
	paintBackground(g, baseleft, basetop);
	
	absleft = baseleft + left;
	abstop = basetop + top;

	}

    
    //make a triangle polygon with specified orientation
    //the polygon's size is based on the width
    
    private Polygon
    makePoly(int orientation) {            
        Polygon p = new Polygon();     
	
	//anchor point of polygon,adding offset to fit to screen coordinates
	int startX = absleft + getPaintingHOffset() + my_view.offsetx + 1; 
	int startY = abstop + getPaintingVOffset() + my_view.offsety + 1;
 
	float factor = my_view.getZoomFactor();
	    
	// The height of polygon arrow triangle is half of its width
	// that is, the whole triangle is isosceles triangle
	// factor used to make pointed triangle longer when scale is less than 100%
	    
	if(orientation == UPWARD){
	    p.addPoint(startX, startY);
	    // Arrow length is width/2, doubled below 100% zoom. Width 7 gives a half-base of 2 and a
	    // length of 3, or 6 below 100%.
	    p.addPoint(startX + ((width - 3)/2), startY-((width/2)*(factor<100 ? 2 : 1) ));
	    p.addPoint(startX + width - 3, startY);
	    
	}
	else if(orientation == DOWNWARD){
	    p.addPoint(startX, startY);
	    p.addPoint(startX - ((width - 3)/2), startY + ((width/2)*(factor<100 ? 2 : 1) ));
	    p.addPoint(startX + width - 3, startY);
	}
	else if(orientation == LEFTWARD){
	    p.addPoint(startX + ((width/2)*(factor<100 ? 2 : 1)), startY-((width - 3)/2));
	    p.addPoint(startX + ((width/2)*(factor<100 ? 2 : 1)), startY + ((width - 3)/2));
	    p.addPoint(startX, startY);
	}
	else if(orientation == RIGHTWARD){       
	    p.addPoint(startX, startY-((width - 3)/2));
	    p.addPoint(startX, startY + ((width - 3)/2));
	    p.addPoint(startX + ((width/2)*(factor<100 ? 2 : 1)), startY);
	}

	return p;
    }    
       
}
