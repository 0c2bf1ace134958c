/*
 * Lays out and prints an under-script element by reusing the under/over code it inherits. Before
 * sizing it pads itself with an empty Box as a third child, so the inherited code always finds an
 * over-script slot. Printing writes only the first two children.
 */
package welmefen.schema;

import welmefen.app.Equation;
import welmefen.util.OutputHandlerInterface;

public class MUnder extends MUnderover
		{
		public  MUnder ( Box a_parent )
			{
			super(a_parent);
			type = 8;
			}
		public  MUnder ()
			{
			type = 8;
			}
		public  MUnder ( Equation form )
			{
			 super( form );
			type = 8;
			 }

    public  void size ()
		{
		// size runs on each layout; once the dummy is added there are three children and no
		// further padding happens.
		if ( children.size ()< 3 )
			{
			Box dummy_overscript =new Box(this);
			addChild(dummy_overscript); // empty overscript
                        }
		super.size ();
		}
		
	public void printSelected(String indent, OutputHandlerInterface ps,boolean doSelection,boolean doNamespace, String  prefix,  boolean  doContent , int unicode, int escapePref, boolean outputCursor)
		 {
		 if(doSelection && !reverse_video)
			{
			printSelectedNodes(indent, ps,doSelection, doNamespace, prefix, doContent,  unicode, escapePref, outputCursor,1,0,getNumChildren(),true,true);
			}
		 else if(doContent && cpeer != null)
			{
			cpeer.printSelected(indent, ps,doSelection,doNamespace, prefix, doContent,  unicode, escapePref, outputCursor);
			}
		else
		{
			// Otherwise the head, then two printSelectedNodes calls with bounds 0 to 1 and 1 to 2,
			// then the tail, so the padded third child is not written.
			ps.println(indent+makeHead(false,prefix,outputCursor));
			printSelectedNodes(indent+"  ", ps,doSelection, doNamespace, prefix, doContent, unicode, escapePref, outputCursor,1,0,1,true,false);
			printSelectedNodes(indent+"  ", ps,doSelection, doNamespace, prefix, doContent, unicode, escapePref, outputCursor,1,1,2,false,true);

			ps.println(indent+makeTail(prefix,outputCursor)); 
		}
		 }
		

		}
