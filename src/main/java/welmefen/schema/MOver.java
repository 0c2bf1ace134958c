package welmefen.schema;

import welmefen.app.Equation;
import welmefen.util.OutputHandlerInterface;

public class MOver extends MUnderover {

    /**
     *  italic correction.
     */
    double itc = 0;

    /**
     *  this constructor is used by getCopy to allocate the correct box type
     */
    public MOver( Box b ) {
	super( b );
	type = 8;
    }

    /**
     *  this constructor is used by the parser.
     */
    public MOver() {
	type = 8;
    }

    public MOver( Equation view ) {
	super( view );
	type = 8;
    }

    /** 
     *  size.  Here we are fudging in order to call the generic MUnderover sizer
     */
    public void size() {
	// MUnderover's sizer expects base, underscript, overscript, so an empty Box is placed between
	// the base and the overscript. With three children this is skipped, so repeated sizing adds
	// only one.
	if ( children.size() < 3 ) {
	    Box overscript = removeChild();
	    Box dummy_under = new Box( this );

	    addChild( dummy_under );

	    addChild( overscript );
	}

	super.size();
    }

    
    /** 
     *  print out for selected subtree, skipping the dummy underscript.
     */
    public void printSelected( String indent, OutputHandlerInterface ps, boolean do_selection, boolean namespace, String prefix, boolean doContent, int unicode, int escapePref, boolean outputCursor ) {
	if ( do_selection && !reverse_video ) {
	    printSelectedNodes( indent, ps, do_selection, namespace, prefix, doContent, unicode, escapePref, outputCursor, 1, 0, getNumChildren(), true, true );
	} else if ( doContent && cpeer != null ) {
	    cpeer.printSelected( indent, ps, do_selection, namespace, prefix, doContent, unicode, escapePref, outputCursor );
	} else {
	    ps.println( indent + makeHead( false, prefix, outputCursor ) );

	    // Only children 0 and 2 are printed, leaving out the empty underscript at index 1.
	    printSelectedNodes( indent + "  ", ps, do_selection, namespace, prefix, doContent, unicode, escapePref, outputCursor, 1, 0, 1, true, false );
	    printSelectedNodes( indent + "  ", ps, do_selection, namespace, prefix, doContent, unicode, escapePref, outputCursor, 1, 2, 3, false, true );
	    
	    ps.println( indent + makeTail( prefix, outputCursor ) );
	}
    }
   
}
