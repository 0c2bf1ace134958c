package welmefen.schema;

import welmefen.app.Equation;
import welmefen.util.BoxUtilities;

/**
 * Superclass for {@link MUnderOver}, {@link MOver}, {@link MUnder}, 
 * {@link MSubSup}, {@link MSup}, and {@link MSub}.
 */

abstract public class MScripts extends Box { 
    /**
     * Box containing base.
     */
    protected Box base;

    /**
     * Box containing subscript(low) or underscript.
     */
    protected Box low;

    /**
     * Box containing superscript or overscript.
     */
    protected Box high;

    /**
     * Slant factor for italic offsets: a script shifts sideways by this fraction of a height. A
     * base of height 20 gives 2.6, which is truncated to 2 px.
     */
    protected final double itc = 0.13;

    private boolean itcBase = false;
    private boolean itcLow = false;
    private boolean itcHigh = false;

    /**
     * width of embedded base without any attached lspace, rspace, 
     * or ITC in source char if they exist
     */
    protected int truebasewidth = 0;

    protected int lspace = 0;
    protected int rspace = 0;
    private int highAscent = 0;
    private int lowDescent = 0;
    private int lowXshift = 0;
    private int highXshift = 0;

    protected boolean moveScripts = false;
    protected boolean stretchy = false;

    /**
     * Constructs a new MScripts node as a child of the given 
     * <code>parent</code> node.
     *
     * @param parent The parent of the new MScripts object in the internal
     * tree structure.
     */

    public
    MScripts (Box parent) {
	super(parent);
    }

    public
    MScripts() {
	super();
    }

    public
    MScripts (Equation view) {
	super(view);
    }

    public void
    size() {

	// Set up children
	
	setFontDepth (depth);
	bgcolor = resolveColor ((short) 17);
        fgcolor = resolveColor ((short) 4);
	base = (Box) getChild (0);  
	low  = (Box) getChild (1);  
	high = (Box) getChild (2);  

        setChildDepths();

	// Size base, low, and high
	
	base.layout();
	low.layout();
        high.layout();

	Box core = BoxUtilities.getCoreOperator(base);
	// Only an embellished operator takes stretchy and movescripts from its core MO. Otherwise both
	// flags keep their current values.
	if (isEmbellishedOp()) {
	    if (core!=null && (((MO)core).op.stretchy)) stretchy  = true;
	    if (core!=null && (((MO)core).op.movescripts)) moveScripts  = true;
	    // attribute has precedence
	    if("true".equals(getAttributeByKey((short) 21)))
		moveScripts = false;
	    // A base at nonzero font depth never moves its scripts.
	    if(base.depth>0)
		moveScripts = false;
	}

        itcBase = BoxUtilities.isBaseItalic (base);
        itcLow = low.isItalic();
        itcHigh = high.isItalic();

        int yShiftLow = 0;
        int yShiftHigh = 0;
        int yShiftBase = 0;

	// Heights are taken before line breaking so that any growth it causes can be measured.
	int oldHeightSub = low.getHeight();
	int oldHeightSup = high.getHeight();
	int oldHeightBase = base.getHeight();

	// The width is unlimited, so lines break only where forced. The children are then re-measured
	// at their new heights.
	LineBreakManager lbm1 = new LineBreakManager(low,
						     Integer.MAX_VALUE,
						     0);
	lbm1.handleLineBreak(true);

	LineBreakManager lbm2 = new LineBreakManager(high,
						     Integer.MAX_VALUE,
						     0);
	lbm2.handleLineBreak(true);

	LineBreakManager lbm3 = new LineBreakManager(base,
						     Integer.MAX_VALUE,
						     0);
	lbm3.handleLineBreak(true);

	yShiftLow = low.getHeight() - oldHeightSub;
	yShiftHigh = high.getHeight() - oldHeightSup;
	yShiftBase = base.getHeight() - oldHeightBase;

        // Half of any growth goes above the old baseline, keeping the child roughly centered.
        // Growth 10 with ascent 8 gives ascent 13, and descent takes the rest of the height.
        if (yShiftLow > 0) {
	    low.ascent = low.ascent + (yShiftLow/2);
	    low.descent = low.height - low.ascent;
	}
        if (yShiftHigh > 0) {
	    high.ascent = high.ascent + (yShiftHigh/2);
	    high.descent = high.height - high.ascent;
        }
        if (yShiftBase > 0) {
	    base.ascent = base.ascent + (yShiftBase/2);
	    base.descent = base.height - base.ascent;
	}

	truebasewidth = base.getWidth();
	rspace = 0;
	
	// Operator spacing is removed from the base width and kept in lspace and rspace. Width 30 with
	// spacing 4 and 4 leaves 22.
	if (base instanceof MO) {
	    lspace = ((MO) base).op.lspace;
	    rspace = ((MO) base).op.rspace;
	    truebasewidth = truebasewidth - lspace - rspace;
	}

	// An italic base followed by an upright, non-empty subscript gets an extra 0.20 ex of base
	// width.
	if (BoxUtilities.isBaseItalic (base) && low.getWidth() > 0 && !low.isItalic())
	    truebasewidth += (int) (0.20 * xheight);

	// Must run last, because subclasses read truebasewidth, lspace, rspace and the script boxes
	// laid out above.
	sizeScripts();
    }

    public void
    sizeSubSup() {
	Box sub = low;
	Box sup = high;

	double subscriptshift = 0.0;
	double superscriptshift = 0.0;

	// A zero height means there is no subscript.
	if (sub.getHeight () != 0) { // sub may be in MSub				
	    // use subscriptshift attribute if set

	    try {
		// A value that does not parse leaves 0.0, and the clamp below then applies.
		subscriptshift = Double.valueOf (getAttributeByKey ((short) 25)).doubleValue ();
	    }
	    catch (NumberFormatException e) {
		/* use default values */
	    }

	    // The subscript drop is never less than 0.35 ex, even if the attribute asks for less.
	    if (subscriptshift < 0.35) subscriptshift = 0.35;
	        lowDescent = (int) (subscriptshift * xheight) + sub.getDescent();

	        // Under an MI base the subscript may sit up to 0.20 ex above the base descent before
	        // it is pushed down to base descent plus 0.10 ex. Other bases push as soon as it is
	        // less than 0.10 ex below.
	        if (base instanceof MI) {
		    if (lowDescent < base.getDescent() - (int) (0.20 * xheight))
		        lowDescent = base.getDescent() + (int) (0.10 * xheight);
	        }
	        else {
		    if (lowDescent < base.getDescent() + (int) (0.10 * xheight))
		        lowDescent = base.getDescent() + (int) (0.10 * xheight);
	        }

	        // This caps how far the subscript top rises above the baseline: 0.60 ex when a
	        // superscript is also present, 0.80 ex otherwise.
	        if (high.getHeight () != 0) { // sup is not null

		    // subscriptshift >= 3.5 ex required 
		    //  ( main +   sup   ascent + subdescent) 
		    //  3.5ex <= sup   height - 4/5 (x-height) 
		    //        <= sup.  descent + base.ascent - lowDescent

		    if ( (low.getHeight () - lowDescent) > (int) (0.60 * xheight) )
			lowDescent = low.getHeight () - (int) (0.60 * xheight);
	        }
	        else {
		    if ( (low.getHeight () - lowDescent) > (int) (0.80 * xheight) )
		        lowDescent = low.getHeight () - (int) (0.80 * xheight);
	        }
	}

	if (sup.getHeight () != 0) { // superscriptShift > 3 ex required

	    // use superscriptshift attribute if set

	    try {
		superscriptshift = Double.valueOf (getAttributeByKey ((short) 26)).doubleValue ();
	    }
	    catch (NumberFormatException e) {
		/* use default values */
	    }

	    // Deeper superscripts (depth 3 or more) get a smaller default raise. The attribute only
	    // has an effect if it is larger than this default.
	    double scale = (sup.depth >= 3) ? 0.55 : 0.80;
	    scale = scale > superscriptshift ? scale : superscriptshift;
	    highAscent = (int) (scale * xheight) + sup.getAscent();

	    // The superscript baseline is never lower than base ascent minus 0.65 ex.
	    if (highAscent < base.getAscent()+ sup.getAscent() - (int) (0.65 * xheight))
		highAscent = base.getAscent()+ sup.getAscent() - (int) (0.65 * xheight);

	    if (sub.getHeight () != 0) { // sub is not null

		// superscriptshift > 4 ex required
		//  ( subdescent + highAscent) != 4 ex
		//  4 ex <= highAscent - sub. ascent - sub. descent

		if ( (highAscent - sup.getHeight ()) < (int) (0.80 * xheight) )
		    highAscent = sup.getHeight () + (int) (0.80 * xheight);
	    }
	    else {
		if ( (highAscent - sup.getHeight ()) < (int) (0.25 * xheight) )
		    highAscent = sup.getHeight () + (int) (0.25 * xheight);
	    }
	}

	ascent = base.getAscent () < highAscent ? highAscent : base.getAscent ();
	descent = base.getDescent () < lowDescent ? lowDescent : base.getDescent ();
	height = ascent + descent;

	// The shift pulls the subscript left under a slanted base, minus the base's right side
	// bearing. It is clamped at 0.
	if (sub.getWidth () > 0) {//["it" correction]
	    double tmp = itcBase? itc * base.getHeight () : 0.0;
	    tmp += itcLow? itc * (lowDescent - base.getDescent ()) : 0.0;
	    lowXshift = (int) tmp - BoxUtilities.getBaseRSB(base);
	    if (lowXshift < 0) lowXshift = 0;

	    /* scale the subscript shift for certain single-character operators */ 
	    Box op = BoxUtilities.getCoreOperator(base);
	// Only a single-character MO core with one of these three codes scales the shift. Every other
	// character keeps factor 1.0. The product is truncated, so 10 * 1.85 becomes 18.
	if (op !=null && op instanceof MO && op.getDataLength()==1)
	{
	char opchar = op.getData(0).getChar();
	
	double factor = 1.0;
	switch (opchar) {
		case 0xE22B:
			factor = 1.85;
			break;
		case 0xE22C:
			factor = 1.75;
			break;
		case 0xE22D:
			factor = 1.65;
			break;	
	}//switch
	lowXshift *= factor;
	}
    	}
	else {
		lowXshift = 0;
	}

	int tempWidth = sub.getWidth () - lowXshift;
	
	if (sup.getWidth () > 0)
	    highXshift = itcHigh? (int) (itc * (sup.getHeight() - (highAscent - base.getAscent ()))) : 0;
	else
	    highXshift = 0;
	
	int tempWidth_sup = sup.getWidth () - highXshift;
	// The scripts column is as wide as the wider script after its own shift.
	tempWidth = tempWidth_sup > tempWidth ? tempWidth_sup : tempWidth;

	width = lspace + truebasewidth + tempWidth + rspace + 1;

	// rspace changes only after width is set, so this affects positionSubSup but not this width.
	if (sub.getWidth () > 0 && sup.getWidth () == 0 && rspace == 0)
	    rspace = 2;
    }

    public void
    sizeUnderOver (int under_padding, int over_padding) {

	// The base is split about its center. The under-script leans left by itc*descent and the
	// over-script right by itc*ascent, and each half grows to fit them.
	int left = truebasewidth/2;
	int right = truebasewidth - left;

	if ( (int) (low.getWidth()/2 + itc*base.getDescent() + 0.5) > left )
	    left = (int) (low.getWidth()/2 + itc*base.getDescent() + 0.5);                  
	if ( (int) (low.getWidth()/2 - itc*base.getDescent() + 0.5) > right )
	    right = (int) (low.getWidth()/2 - itc*base.getDescent() + 0.5);                  

	if ( (int) (high.getWidth()/2 - itc*base.getAscent() + 0.5) > left )
	    left = (int) (high.getWidth()/2 - itc*base.getAscent() + 0.5);                  
	if ( (int) (high.getWidth()/2 + itc*base.getAscent() + 0.5) > right )
	    right = (int) (high.getWidth()/2 + itc*base.getAscent() + 0.5);                  

	width = left + right + lspace + rspace;

	descent = base.getDescent () + low.getHeight () + under_padding;

	ascent = base.getAscent () + high.getHeight () + over_padding;

	height = ascent + descent;
    }

    public void
    positionUnderOver() {

	// tw is the width without operator spacing. Base and scripts are centered within it.
	int tw = width - lspace - rspace;

	base.setTop (ascent - base.getAscent ());
	base.setLeft ( (tw - truebasewidth) / 2);

	low.setTop (height - low.getHeight ());
	low.setLeft ( (int) ( (tw - low.getWidth ()) / 2 - itc * base.getDescent ()) + lspace);

	high.setTop (0);
	high.setLeft ( (int) ( (tw - high.getWidth ()) / 2 + itc * base.getAscent ()) + lspace);
    }

    public void
    positionSubSup () {
	base.setTop (ascent - base.getAscent ());
	base.setLeft (0);

	// The subscript bottom sits lowDescent below this box's baseline.
	low.setTop (this.ascent + lowDescent - low.getHeight ());
	int lowLeft = lspace + truebasewidth - lowXshift;
	// With no superscript, the subscript is always right-aligned against rspace.
	if (lowLeft > width - low.getWidth () - rspace	|| high.getWidth () == 0) 
	    lowLeft = width - low.getWidth () - rspace;
	low.setLeft (lowLeft);

	int highLeft = lspace + truebasewidth - highXshift;
	if (highLeft > width - high.getWidth () - rspace)
	    highLeft = width - high.getWidth () - rspace;
	high.setLeft (highLeft);
    }

    /**
     *  Assigns font depths to the base and the scripts.
     */
    abstract void
    setChildDepths();

    /**
     * Sizes an MScripts object. Derived classes do their own work.
     */
    abstract void
    sizeScripts();

    /**
     * Returns the base of this script.
     * @return A Box containing the base.
     */
    public Box
    getBase() { return base; }

    /**
     * Returns the subscript or underscript of this script.
     * @return A Box containing the subscript or underscript of this script.
     */
    public Box
    getLow(){ return low; }

    /**
     * Returns the superscript or overscript of this script.
     * @return A Box containing the superscript or overscript of this script.
     */
    public Box
    getHigh() { return high; }


    /**
     * Determines if the current object is an embellished operator.
     * Overrides the Box.isEmbellishedOp() method to check the base.
     * @return Boolean True if object is embellished operator.
     */
    public boolean
    isEmbellishedOp() {
	// The embellished flag follows the first child. With no child the previous value is returned.
	Box b = (Box)getChild(0);
	if(b!=null) 
	    embellished_op = b.isEmbellishedOp();
	return embellished_op;
    }
}
