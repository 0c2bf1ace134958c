/*
 * Lays out and paints a number token whose content is an array of characters (data) interleaved
 * with display text nodes. size() picks a font, lays out the text nodes, then takes the largest
 * ascent and descent over both characters and text nodes and adds up their widths. position() puts
 * each text node at the x reached by advancing through the characters that come before its
 * position in data. paint() walks the characters in the same order, jumps over the width of each
 * text node it meets, and then paints the text nodes at the places position() gave them.
 */
package welmefen.schema;

import java.awt.Graphics;

import welmefen.app.Equation;
import welmefen.fonts.CharRender;
import welmefen.fonts.ExtendedChar;
import welmefen.util.BoxUtilities;
import welmefen.util.OutputHandlerInterface;

/** Number token box.

@see welmefen.fonts.CharRender
 */
public class MN extends Box {

    /**
     *  this token's type
     */
    private String numberType;


    public MN( Box b ) {
	super( b );
	type = 2;
	kind = 2;
    }
    public MN() {
	type = 2;
	kind = 2;
    }
    public MN( Equation view ) {
	super( view );
	type = 2;
	kind = 2;
    }

    /**
     *  calculate dimensions of the characters and text node children
     */
    public void size() {
	Box child;

	setData();

	// An empty size, or one that does not parse as an integer, uses the depth-based font.
	String tsize = getDeprecatedAttributePair( (short) 0, (short) 82 );
	// The keywords small, normal and big become 80%, 100% and 125% before unit processing, so they
	// go through the same percentage path as a literal value.
	if ( "small".equals( tsize ) ) {
	    tsize = "80%";
	} else if ( "normal".equals( tsize ) ) {
	    tsize = "100%";
	} else if ( "big".equals( tsize ) ) {
	    tsize = "125%";
	}

	if ( !"".equals( tsize ) ) {
	    try {
		int fontSize = Integer.parseInt( processUnits( tsize, (short) 2, (short) 0, true ) );
		setRawFont( fontSize );
	    } catch ( NumberFormatException e ) {
		setFontDepth( depth );
	    }
	} else {
	    setFontDepth( depth );
	}

	fgcolor = resolveColor( (short) 4 );

	bgcolor = resolveColor( (short) 17 );

	// Character fonts are set before the loops below read character metrics.
	setCharFonts();

	// Text nodes are laid out first so that their ascent, descent and width can be read in the
	// second loop.
	for ( int i = 0; i < getNumDisplayTextNodes(); i++ ) {
	    child = getDisplayTextNode( i );
	    child.layout();
	}

ExtendedChar c;
int t_ascent = 0;
int t_descent = 0;

	// Ascent and descent take the largest value over all characters, while width adds up charWidth
	// for each one.
	for( int i = 0; i < data.length; i++ ) {
	    c = data[ i ];

	    t_ascent = c.getAscent();
	    t_descent = c.getDescent();

	    if ( t_ascent > ascent ) {
		ascent = t_ascent;
	    }
	    if ( t_descent > descent ) {
		descent = t_descent;
	    }
	    width += charWidth( i );
	}

	for ( int i = 0; i < getNumDisplayTextNodes(); i++ ) {
	    child = getDisplayTextNode( i );

	    t_ascent = child.getAscent();
	    t_descent = child.getDescent();

	    if ( t_ascent > ascent ) {
		ascent = t_ascent;
	    }
	    if ( t_descent > descent ) {
		descent = t_descent;
	    }
	    width += child.getWidth();
	}

	height = ascent + descent;
    }

    /**
     *  position children
     */
    public void position() {
	int currentx = 0;

	int pos = 0;
	for ( int i = 0; i < getNumDisplayTextNodes(); i++ ) {
	    TextNode child = getDisplayTextNode( i );

	    // Adds the advances of the characters from the previous node's position up to this node's
	    // position, plus the left side bearing of the first character. For example, a single node
	    // at position 2 gets left = LSB(0) + advance(0) + advance(1).
	    for ( int j = pos; j < child.getPosInUData(); j++ ) {
		if ( j == 0 ) {
		    currentx += BoxUtilities.getLSB( data, 0 );
		}
		currentx += BoxUtilities.getAdvance( data, j );
	    }

	    child.setLeft( currentx );
	    // Nodes are taken in order of position, so the next node only adds the characters after
	    // this one.
	    pos = child.getPosInUData();
	    currentx += child.getWidth();
	}
    }

    /**
     *  paint this box tree
     */
    public void paint( java.awt.Graphics g, int baseleft, int basetop ) {
	paintBackground( g, baseleft, basetop );

int lx = baseleft + left + getPaintingHOffset() + my_view.offsetx;
int ly = basetop + top + getPaintingVOffset() + my_view.offsety;
	ExtendedChar c;

int lsb = 0;
int index = 0;
// pos stays -1 when there are no text nodes, so the loop below never matches it.
int pos = -1;
	if ( getNumDisplayTextNodes() > 0 ) {
	    pos = getDisplayTextNode( index ).getPosInUData();
	}

	for ( int i = 0; i < data.length; i++ ) {
	    c = data[ i ];

	    lsb = ( i == 0 ? BoxUtilities.getLSB( data, 0 ) : 0 );

	    // When character i is where a text node sits, lx jumps over that node's width. The loop
	    // repeats for several nodes at the same position and breaks before reading past the last
	    // node.
	    for ( ; i == pos; pos = getDisplayTextNode( index ).getPosInUData() ) {
		lx += getDisplayTextNode( index ).getWidth();
		index++;

		if ( index >= getNumDisplayTextNodes() ) {
		    break;
		}
	    }

	    // A lone combining character is moved left by its own advance.
	    if ( data.length == 1 && BoxUtilities.isCombining( c ) ) {
		lx += -c.getAdvance();
	    }

	    // Reverse video swaps the foreground and background colours.
	    if ( reverse_video ) {
		CharRender.paint( g, c, lx + lsb, ly + ascent, bgcolor, fgcolor, my_view.getHandler().getComponent() );
	    } else {
		CharRender.paint( g, c, lx + lsb, ly + ascent, fgcolor, bgcolor, my_view.getHandler().getComponent() );
	    }

	    // The left side bearing is added only for the first character, and it shifts every later
	    // character by the same amount.
	    lx += BoxUtilities.getAdvance( data, i ) + lsb;
	}

	for ( int i = 0; i < getNumDisplayTextNodes(); i++ ) {
	    getDisplayTextNode( i ).paint( g, baseleft + left, basetop + top );
	}

	absleft = baseleft + left;
	abstop = basetop + top;
    }

    /** 
     *  print out for selected subtree.
     */
    public void printSelected( String indent, OutputHandlerInterface ps, boolean do_selection, boolean namespace, String prefix, boolean doContent, int unicode, int escapePref, boolean outputCursor ) {
	// In selection mode, a number that is not in reverse video prints nothing.
	if ( do_selection && !reverse_video ) {
	    return;
	}

	if ( doContent && cpeer != null ) {
	    cpeer.printSelected( indent, ps, do_selection, namespace, prefix, doContent, unicode, escapePref, outputCursor );
	} else {
	    ps.println( indent + makeHead( false, prefix, outputCursor ) + unicodeData( unicode, escapePref, outputCursor ) + makeTail( prefix, outputCursor ) );
	}
    }


    /**
     *  set token type for this token.
     */
    public void setTokenType( String type ) {
	numberType = type;
    }

    /**
     *  get token type for this token.
     */
    public String getTokenType() {
	return numberType;
    }

    /**
     *  find the size of the string up to the first decimal point
     */
    public int widthToDecimalPoint() {
	int dpWidth = 0;
	// Stops at the first '.' or at the end of data, so a number with no point returns its full
	// character width.
	for( int i=0; ( i<data.length ) && ( data[ i ].getChar()!='.' ); i++ ) {
	    dpWidth += charWidth( i );
	}
	return dpWidth;
    }
}
