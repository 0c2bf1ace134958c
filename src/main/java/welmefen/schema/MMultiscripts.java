package welmefen.schema;

import java.awt.Graphics;

import welmefen.app.Equation;
import welmefen.fonts.FontBroker;
import welmefen.util.BoxUtilities;
import welmefen.util.OutputHandlerInterface;

/**  MMultiscripts lays out a base with post- and prescripts. */
public class MMultiscripts extends Box {

    /**
     *  italic correction
     */
    double itc = 0;
    /**
     *  set when the core operator of the base is stretchy
     */
    boolean stretchy = false;
    /**
     *  first child of mmultiscripts.
     */
    Box base = null;
    /**
     *  script variable to keep track of source object as we loop through subpieces for processing.
     */
    Box script = null;
    /**
     *  keep track of how to interpret child elements.
     */
    int numPostscripts = 0;
    /**
     *  nominal base width
     */
    int truebasewidth = 0;
    /**
     *  base lspace
     */
    int lspace = 0;
    /**
     *  base rspace
     */
    int rspace = 0;
    /**
     *  ascent of subscript objects
     */
    int sub_asc = 0;
    /**
     *  descent of subscript objects
     */
    int sub_desc = 0;
    /**
     *  ascent of superscript objects
     */
    int sup_asc = 0;
    /**
     *  descent of superscript objects
     */
    int sup_desc = 0;
    /**
     *  sub_asc + sub_desc.
     */
    int sub_height = 0;
    /**
     *  sup_asc + sup_desc.
     */
    int sup_height = 0;
    /**
     *  distance of the subscript bottom below the baseline
     */
    int sub_bottom = 0;
    /**
     *  distance of the superscript top above the baseline
     */
    int sup_top = 0;
    /**
     *  prescripts width
     */
    int pre_width = 0;
    /**
     *  postscripts width
     */
    int post_width = 0;
    /**
     *  keep track of column widths for (pre)subscripts(suprscripts)
     */
    int col_widths[] = null;

    /**
     *  this constructor is used by getCopy to allocate the correct box type
     */
    public MMultiscripts( Box b ) {
	super( b );
	type = 8;
    }

    /**
     *  this constructor is used by the parser
     */
    public MMultiscripts() {
	type = 8;
    }

    public MMultiscripts( Equation view ) {
	super( view );
	type = 8;
    }

    /**
     * Records the current child count as the index of the first prescript, so children 1 to
     * numPostscripts-1 are postscripts and the rest are prescripts.
     */
    public void postscripts_done() {
	numPostscripts = children.size();
    }

    public Box getBase() {
	return base;
    }

    public int getNumPostscripts() {
	return numPostscripts;
    }

    public void setNumPostscripts( int i ) {
	numPostscripts = i;
    }

    /**
     *  size.
     */
    public void size() {                                
	sub_asc = 0;
	sub_desc = 0;
	sup_asc = 0;
	sup_desc = 0;
	sub_height = 0;
	sup_height = 0;
	sub_bottom = 0;
	sup_top = 0;
	pre_width = 0;
	post_width = 0;
	truebasewidth = 0;
	lspace = 0;
	rspace = 0;
	
	// Scripts after the base come in subscript/superscript pairs, one column per pair.
	// (children-1)/2+1 slots gives 3 for a base plus two pairs, and the extra slot covers an
	// unpaired trailing subscript.
	col_widths = new int[ ( children.size() - 1 )/2 + 1 ];

	// Zero means no prescripts were marked, so every script is laid out as a postscript.
	if ( numPostscripts == 0 )
	    numPostscripts = children.size();

	setFontDepth( depth );

	bgcolor = resolveColor( (short) 17 );

	fgcolor = resolveColor( (short) 4 );

	base = getChild( 0 ); 
	base.depth = depth;
	base.layout();

	truebasewidth = base.getWidth();
	// An upright base gets 0.2 xheight of padding after it. An italic base instead gets a slant
	// factor of 0.12, which shifts superscripts right in proportion to the base's size.
	if ( !BoxUtilities.isBaseItalic( base ) ) {
	    truebasewidth += ( int )( 0.2 * xheight );
	    itc = 0;
	} else {
	    itc = 0.12;
	}

	// For an embellished operator the core's lspace and rspace are taken out of the base width.
	// They are added back only at the outer edges of the whole box.
	if ( base.isEmbellishedOp() ) {
	    MO core = (MO)BoxUtilities.getCoreOperator( base );

	    lspace = core.op.lspace;
	    rspace = core.op.rspace;
	    truebasewidth = truebasewidth - lspace - rspace;

	    if ( core.op.stretchy ) {
		stretchy = true;
	    }
	}

	// Odd indices are subscripts and even indices superscripts, and each pair shares a column,
	// e.g. children 3 and 4 both use column 1. The subscript sets the column width and the
	// superscript only widens it, so the subscript must be visited first.
	for ( int i = 1; i < children.size(); i++ ) {
	    script = getChild( i );
	    script.depth = depth + 1;
	    script.layout();

	    if ( i % 2 != 0 ) {  // odd subscript
		col_widths[ ( i - 1 )/2 ] = script.getWidth();
		if ( sub_asc < script.getAscent() ) {
		    sub_asc = script.getAscent();
		}
		if ( sub_desc < script.getDescent() ) {
		    sub_desc = script.getDescent();
		}
	    } else {            // even superscript
		if ( col_widths[ ( i - 2 )/2 ] < script.getWidth() ) {
		    col_widths[ ( i - 2 )/2 ] = script.getWidth();
		}
		if ( sup_asc < script.getAscent() ) {
		    sup_asc = script.getAscent();
		}
		if ( sup_desc < script.getDescent() ) {
		    sup_desc = script.getDescent();
		}
	    }
	}
	sup_height = sup_asc + sup_desc;
	sub_height = sub_asc + sub_desc;

	// Postscript columns come first: numPostscripts 5 gives columns 0 and 1. The remaining columns
	// up to (children-1)/2 belong to prescripts.
	for ( int i = 0; i < ( numPostscripts - 1 )/2; i++ ) {
	    post_width += col_widths[ i ];
	}

	for ( int i = ( numPostscripts - 1 )/2; i < ( children.size() - 1 )/2; i++ ) {
	    pre_width += col_widths[ i ];
	}

	// The italic slant adds itc times the base height, e.g. 0.12 * 50 = 6 pixels.
	width = lspace + pre_width + truebasewidth + ( int )( itc * base.getHeight() );
	width += post_width + rspace;

	// The box stops being atomic when automatic breaking is on and the base is wider than 8 em, or
	// when the box exceeds the display width less 1.5 indents.
	if ( ( my_view.autoLinebreakEnabled && truebasewidth > 8 * FontBroker.getMWidth( fm ) ) || ( width > ( my_view.getDisplayWidth() - 1.5 * my_view.indent ) ) ) {
	    atomic = false;
	}

	// sub_bottom starts at 0.3 xheight plus the deepest subscript descent and drops to just below
	// a deep base. It is then lowered so no subscript top rises above 0.65 xheight, or 0.8 xheight
	// when there are no superscripts.
	if ( sub_height != 0 ) {
	    sub_bottom = ( int )( 0.3 * xheight ) + sub_desc;
	    if ( sub_bottom < base.getDescent() - ( int )( 0.2 * xheight ) ) {
		sub_bottom = base.getDescent() + ( int )( 0.1 * xheight );
	    }
	    if ( sup_height != 0 ) {
		if ( sub_height - sub_bottom > ( int )( 0.65 * xheight ) ) {
		    sub_bottom = sub_height - ( int )( 0.65 * xheight );
		}
	    } else {
		if ( sub_height - sub_bottom > ( int )( 0.8 * xheight ) ) {
		    sub_bottom = sub_height - ( int )( 0.8 * xheight );
		}
	    }
	}

	// Example with xheight 10, base depth below 2, base ascent up to 16, sup_asc 7, sup_desc 2 and
	// subscripts present: 8 + 7 = 15. The superscript bottom would then be 15 - 9 = 6, which is
	// below 8, so sup_top becomes 17.
	if ( sup_height != 0 ) {
	    double scale = ( base.depth >= 2 ? 0.55 : 0.8 );

	    sup_top = ( int )( scale * xheight ) + sup_asc;
	    // Keeps the superscript baseline no lower than 0.8 xheight under the top of a tall base.
	    if ( sup_top < base.getAscent() + sup_asc - ( int )( 0.8 * xheight ) ) {
		sup_top = base.getAscent() + sup_asc - ( int )( 0.8 * xheight );
	    }

	    if ( sub_height != 0 ) {
		if ( sup_top - sup_height < ( int )( 0.8 * xheight ) ) {
		    sup_top = sup_height + ( int )( 0.8 * xheight );
		}
	    } else {
		if ( sup_top - sup_height < (int)( 0.25 * xheight ) ) {
		    sup_top = sup_height + (int)( 0.25 * xheight );
		}
	    }
	}
	ascent = base.getAscent() < sup_top ? sup_top : base.getAscent();
	descent = base.getDescent() < sub_bottom ? sub_bottom : base.getDescent();
	height = ascent + descent;
    }

    /**
     *  position children
     */
    public void position() {                 
	// An upright base is shifted right by 0.1 xheight, half of its 0.2 xheight padding.
	base.setTop( ascent - base.getAscent() );

	int fudge = ( itc == 0 ? ( int )( 0.1 * xheight ) : ( int )( itc * base.getDescent() ) );
	base.setLeft( pre_width + fudge );

	// Both calls add itc times the base descent. position_scripts subtracts it again for
	// subscripts, so subscripts sit at the column edge and superscripts itc times the base height
	// further right.
	position_scripts( numPostscripts, children.size(), lspace + ( int )( itc * base.getDescent() ) );
	position_scripts( 1, numPostscripts, pre_width + truebasewidth + lspace + ( int )( itc * base.getDescent() ) );
    }

    /**
     *  internal routine for pre- and postscript positioning.
     */
    void position_scripts( int a, int b, int curx ) {  
	// a != 1 means prescripts, which are right-aligned in their column while postscripts are
	// left-aligned. curx advances only after a superscript, so both scripts of a pair share one
	// column. All subscripts share one baseline, sub_bottom - sub_desc below this box's baseline,
	// and all superscripts one baseline, sup_top - sup_asc above it.
	for ( int i = a; i < b; i++ ) {
	    script = getChild( i );
	    if ( i % 2 != 0 ) {  // odd subscript
		script.setTop( ascent + sub_bottom - sub_desc - script.getAscent() );

		if ( a != 1 ) {
		    script.setLeft( curx + ( col_widths[ ( i - 1 ) / 2 ] - script.getWidth() ) - ( int )( itc * base.getDescent() ) );
		} else {
		    script.setLeft( curx - ( int )( itc * base.getDescent() ) );
		}
	    } else {              // even superscript
		script.setTop( ascent - sup_top + sup_asc - script.getAscent() );

		if ( a != 1 ) {
		    script.setLeft( curx + ( col_widths[ ( i - 1 ) / 2 ] - script.getWidth() ) + ( int )( itc * base.getAscent() ) );
		} else {
		    script.setLeft( curx + ( int )( itc * base.getAscent() ) );
		}
		curx += col_widths[ ( i - 2 ) / 2 ];
	    }
	}
    }

    /**
     *  Used by stretch routines to resize a box which contains a symbol
     *  with stretchy selected that must be no larger than a given
     *  size.  If the base is an embellished operator it is stretched,
     *  and this box is then resized and repositioned.
     *  @param goal_ascent the goal ascent.
     *  @param goal_descent the goal descent.
     */
    public boolean stretchTo( int goal_ascent, int goal_descent ) {
	// After the base is stretched, size and position are recomputed because every script offset
	// depends on the base's dimensions.
	Box base = getChild( 0 );  
	boolean didit = false;
	
	if ( base.isEmbellishedOp() ) {
	    didit |= base.stretchTo( goal_ascent, goal_descent );
	
	    size();
	    position();
	}
	return didit;
    }

    /**
     *  print out for selected subtree.
     */
    public void printSelected( String indent, OutputHandlerInterface ps, boolean do_selection, boolean namespace, String prefix, boolean doContent, int unicode, int escapePref, boolean outputCursor ) {
	if ( do_selection && !reverse_video ) {
	    printSelectedNodes( indent, ps, do_selection, namespace, prefix, doContent, unicode, escapePref, outputCursor, 1, 0, getNumChildren(), true, true );
	} else if ( doContent && cpeer != null ) {
	    cpeer.printSelected( indent, ps, do_selection, namespace, prefix, doContent, unicode, escapePref, outputCursor );
	} else if ( getNumChildren() == 0 && getNumTextNodes() == 0 ) {
	    ps.println( indent + makeHead( false, prefix, outputCursor ) + makeTail( prefix, outputCursor ) );
	} else {
	    ps.println( indent + makeHead( false, prefix, outputCursor ) );

	    printSelectedNodes( indent + "  ", ps, do_selection, namespace, prefix, doContent, unicode, escapePref, outputCursor, 1, 0, getNumChildren(), true, true );

	    ps.println( indent + makeTail( prefix, outputCursor ) );
	}
    }

    /**
     *  Prints one child, emitting mprescripts before the first prescript
     *  and none for empty placeholder boxes.
     */
    protected boolean printSelectedNodesHelper( Box tmp, int index, String indent, OutputHandlerInterface ps, boolean do_selection, boolean namespace, String prefix, boolean doContent, int unicode, int escapePref, boolean outputCursor ) {
	if ( prefix != null && !prefix.equals( "" ) && !prefix.endsWith( ":" ) ) prefix += ":";

	// numPostscripts is the index of the first prescript, so mprescripts is written just before
	// that child.
	if ( index == numPostscripts ) {
	    ps.println( indent + "  " + "<" + prefix + "mprescripts" + "/>" );
	}

	// Only a plain Box, not a subclass, counts as an empty placeholder and prints as none.
	if ( tmp.getClass().getName().equals( "welmefen.schema.Box" ) ) {
	    ps.println( indent + "  " + "<" + prefix + "none" + "/>" );
	} else {
	    tmp.printSelected( indent + "  ", ps, do_selection, namespace, prefix, doContent, unicode, escapePref, outputCursor );
	}

	return false;
    }

    /**
     *  paint.
     */
    public void paint( java.awt.Graphics g, int baseleft, int basetop ) {         
	paintBackground( g, baseleft, basetop );

	for ( int i = 0; i < children.size(); i++ ) {
	    getChild( i ).paint( g, baseleft + left, basetop + top );
	}

	absleft = baseleft + left;
	abstop = basetop + top;
    }

    /**
     *  is embellished operator.
     */
    public boolean isEmbellishedOp() {                           
	// When getChild(0) yields null, the previously cached value is returned.
	Box b = getChild( 0 );
	if ( b != null ) {
	    embellished_op = b.isEmbellishedOp();
	}

	return embellished_op;
    }

    /**
     *  get a copy of this box's tree.
     */
    public Box getCopy() {
	MMultiscripts copy = (MMultiscripts)super.getCopy();
	// Carries the post/prescript split over; a copy left at 0 would lay out every script as a
	// postscript.
	copy.setNumPostscripts( numPostscripts );
	return copy;
    }
   
}
