package welmefen.schema;

import welmefen.app.Equation;
import welmefen.util.OutputHandlerInterface;

/**
 * Schema object for representing MathML msqrt tags.

 * @see Box
 * @see MRoot
 */

public class MSqrt
    extends MRoot {

    public
    MSqrt() {
        super();
	type = 4;
    }
	
    public
    MSqrt (Box parent) {
	super (parent);
	type = 4;
    }

    public
    MSqrt (Equation view) {
	super (view);
	type = 4;
    }

   public void 
	size() {
	// MRoot.size expects exactly two children, a base and a radix. This block brings any child
	// list into that shape.
	int numberChildren =  children.size();
	
	// Two children are accepted as-is only when the second is exactly a plain Box. A subclass
	// there fails the class-name test and falls to the last branch.
	if(numberChildren ==2 && "welmefen.schema.Box".equals(
		((Box)getChild(1)).getClass().getName())){
		//already has a base and a dummy radix
	}
	
	else if(numberChildren == 1){
		//add a box as a radix 
		Box dummy_radix = new Box(this);
		addChild(dummy_radix);   
	}
	else if(numberChildren == 0){
		//add two boxes as a base and a radix
		Box dummy_radix = new Box(this);
		addChild(dummy_radix);   
		Box dummy_radix2 = new Box(this);
		addChild(dummy_radix2);   
	}
	else{
		//this is how we handling embedded base
		//be careful, this means that embedded radix can not be checked well
	MRow base = new MRow(this);
	// Removing index 0 repeatedly moves every child into the new MRow in its original order.
	while (children.size() > 0){
         base.addChild (removeChildAt (0));
	}
	 addChild(base);
	 
	 //add a box as a radix 
	 Box dummy_radix = new Box(this);
	 addChild(dummy_radix);   
	}
	 
	 // Runs only after the children are exactly two.
	 super.size();
   }

   /**
    * Provides custom conversion to MathML for the selected contents 
    * of MSqrt objects.  Only the base is written; the dummy radix
    * is skipped.
    *
    * @param indent String prefix to separate the output node from its parent
    * @param ps destination of the MathML dump
    * @param doSelection flag indicating whether to only print the
    * current selection
    * @param doNamespace flag indicating whether to use the namespace prefix
    * @param prefix namespace prefix for mathml elements (something like 'mml')
    * @param doContent flag indicating if the content peer element of nodes should
    * be output instead
    * @param unicode page of Unicode characters to include in the header
    * @param escapePref preference for escaping Unicode values
    * @param outputCursor insert (cursor) tags in output (for debugging)
    * @see welmefen.schema.Box#printSelected(String,OutputHandlerInterface,boolean,boolean,String,boolean,int,int,boolean)
    */

    public void
    printSelected (String indent, OutputHandlerInterface ps, boolean doSelection, boolean doNamespace, String prefix, boolean doContent, int unicode, int escapePref, boolean outputCursor) {
	if (doSelection && !reverse_video)
	    printSelectedNodes (indent, ps, doSelection, doNamespace, prefix, doContent, unicode, escapePref, outputCursor, 1, 0, getNumChildren (), true, true);
	else if (doContent && cpeer != null)
	    cpeer.printSelected (indent, ps, doSelection, doNamespace, prefix, doContent, unicode, escapePref, outputCursor);
	else {
	    ps.println (indent + makeHead (false, prefix, outputCursor));
	    printSelectedNodes (indent + "  ", ps, doSelection, doNamespace, prefix, doContent, unicode, escapePref, outputCursor, 1, 0, 1, true, true);
	    ps.println (indent + makeTail (prefix, outputCursor));
	}
    }
   


}
