/*
 * Lays out its children as a row and then changes the resulting width, ascent and descent using
 * attributes: width and lspace are counted in ems, and ascent and descent in x-heights. A leading
 * '+' or '-' in an attribute's raw text makes the value relative to the natural size; otherwise
 * the value replaces the natural size. position() places the children from left to right, starting
 * after lspace_width, on a shared baseline.
 */
package welmefen.schema;

import welmefen.app.Equation;
import welmefen.fonts.FontBroker;
import welmefen.util.BoxUtilities;

/** Contains MathML MPadded element semantics */
public class MPadded extends Box {

    /**
     *  em width of the current font; used in resizing.
     */
    int em = 0;
    /**
     *  phantom flag.
     */
    boolean phantom = false;
    /**
     *  lspace width for this object.
     */
    int lspace_width = 0;

    public MPadded( Box b ) {
	super( b );
	type = 68;
    }
    public MPadded() {
	type = 68;
    }
    public MPadded( Equation view ) {
	super( view );
	type = 68;
    }

    /**
     *  size.
     */
    public void size() {
	width = 0;
	ascent = 0;
	descent = 0;

	setFontDepth( depth );

	// em is measured after setFontDepth, so it uses the font for this depth.
	em = FontBroker.getMWidth( fm );

	// The width, ascent and descent left by super.size() are the natural sizes that the attributes
	// below adjust.
	super.size();

	boolean val[] = BoxUtilities.resolveRowProperties( this );
	is_spacelike = val[ 0 ];

	int new_width = width;
	int new_ascent = ascent;
	int new_descent = descent;

	double wd_pt = 0;
	double as_pt = 0;
	double ds_pt = 0;
	double ls_pt = 0;
	char incr_ch = '\0';
	String raw;

	// incr_ch takes the first raw character. With em 20 and natural width 40, a value of 0.5 after
	// '+' gives 40 + 10 = 50, and without a sign gives 10.
	String tmp = getAttributeByKey( (short) 14 );
	raw = getAttributeAsString( (short) 14 );
	if ( raw != null && raw.length() > 0 ) {
	    incr_ch = raw.charAt( 0 );
	}

	if ( !"".equals( tmp ) ) {
	    try {
		wd_pt = Double.valueOf( tmp ).doubleValue(); 
		switch ( incr_ch ) {
		case '+':
		case '-':
		    new_width = width + (int)( wd_pt * em );
		break;
		default:
		    new_width = (int)( wd_pt * em );
		break;
		}
	    } catch ( NumberFormatException e ) {
	    }
	}

	tmp = getAttributeByKey( (short) 15 );
	raw = getAttributeAsString( (short) 15 );
	if ( raw != null && raw.length() > 0 ) {
	    incr_ch = raw.charAt( 0 );
	}  else {
	    incr_ch = '\0';
	}

	if ( !"".equals( tmp ) ) {
	    try {
		as_pt = Double.valueOf( tmp ).doubleValue(); 
		switch ( incr_ch ) {
		case '+':
		case '-':
		    new_ascent = ascent + (int)( as_pt * xheight );
		break;
		default:
		    new_ascent = (int)( as_pt * xheight );
		break;
		}
	    } catch ( NumberFormatException e ) {
	    }
	}
	
	tmp = getAttributeByKey( (short) 16 );
	raw = getAttributeAsString( (short) 16 );
	if ( raw != null && raw.length() > 0 ) {
	    incr_ch = raw.charAt( 0 );
	} else {
	    incr_ch = '\0';
	}

	if ( !"".equals( tmp ) ) {
	    try {
		ds_pt = Double.valueOf( getAttributeByKey( (short) 16 ) ).doubleValue(); 
		switch ( incr_ch ) {
		case '+':
		case '-':
		    new_descent = descent + (int)( ds_pt * xheight );
		break;
		default:
		    new_descent = (int)( ds_pt * xheight );
		break;
		}
	    } catch ( NumberFormatException e ) {
	    }
	}

	tmp = getAttributeByKey( (short) 5 );
	if ( !"".equals( tmp ) ) {
	    try {
		ls_pt = Double.valueOf( getAttributeByKey( (short) 5 ) ).doubleValue(); 
		lspace_width = (int)( ls_pt * em );  // renormalize to em
		// lspace widens the box and also shifts the children right in position().
		new_width += lspace_width;
	    } catch ( NumberFormatException e ) {
	    }
	}

	// Note: should not allow negative values unless on input they were already negative
	if ( width > 0 && new_width < 0 ) {
	    new_width = 0;
	}
	if ( ascent > 0 && new_ascent < 0 ) {
	    new_ascent = 0;
	}
	if ( descent > 0 && new_descent < 0 ) {
	    new_descent = 0;
	}

	width = new_width;
	ascent = new_ascent;
	descent = new_descent;
	height = ascent + descent;

    }

    /**
     *  position children.
     */
    public void position() {
	int currentx = lspace_width;
	int last = children.size();

	for ( int i = 0;  i < last; i++ ) {
	    Box child = getChild( i );
	    child.setLeft( currentx );
	    child.setTop( ascent - child.getAscent() );
	    currentx += child.getWidth();
	}

    }

    /**
     *  is embellished operator.
     */
    public boolean isEmbellishedOp() {
	// The second value from resolveRowProperties decides whether the box counts as an embellished
	// operator.
	boolean[] values = BoxUtilities.resolveRowProperties( this );
	embellished_op = values[ 1 ];

	return embellished_op;
    }

}
