/*
 * Lays out a base with a script above, below or both. setChildDepths decides whether each script
 * is an accent, from the element's own attribute when it is exactly "true" or "false", else from
 * the script's core operator; accents keep the parent's depth while other scripts go one deeper.
 * sizeScripts stretches operator scripts to the base and an operator base to the widest script,
 * then computes gaps for sizeUnderOver, or uses sub/sup layout when moveScripts is set, and
 * position follows the same switch. stretchTo redoes sizing and positioning after stretching an
 * embellished-operator base.
 */
package welmefen.schema;

import welmefen.app.Equation;
import welmefen.util.BoxUtilities;

/** 
*  Contains a base expression with a script over it, under it, or both.
*  Attributes:
*  <UL>
*	<LI> <B> accent</B> accent  (false)</LI>
*	<LI> <B> accentunder</B>  place accents (false)</LI>
*  </UL>
*/

public class MUnderover extends MScripts
	{
	private 	boolean accent_over = false;

	private 	boolean accent_under = false;

	public  MUnderover ( Box a_parent )
		{ super ( a_parent);type = 8;}

	public  MUnderover ()
		{ type = 8;}


	public  MUnderover ( Equation form )
		{super( form ); type = 8;
		 }


	/**
	 *  depths of display children are adjusted because of the definition of accent
	 *			regular depth + 1
	 *    	    if accent_under = true, low.depth =depth
	 */
	public  void setChildDepths ()
			{
			String MUO_accent = getAttributeByKey( (short) 28);

			// Example: a value of "true" sets accent_over regardless of the script; "yes" or no
			// value defers to the core operator of child 2; no core operator gives false.
			if("true".equals(MUO_accent) || "false".equals(MUO_accent)){
				accent_over =  "true".equals(MUO_accent);
			}
			else{
				Box tmp = BoxUtilities.getCoreOperator(getChild(2));
				if(tmp != null){
					accent_over=  "true".equals(tmp.getAttributeByKey((short) 28));
				}
				else
					accent_over = false;
			}  
			MUO_accent = getAttributeByKey( (short) 27);
			if("true".equals(MUO_accent) || "false".equals(MUO_accent)){
				accent_under =  "true".equals(MUO_accent);
			}
			else{
				Box tmp = BoxUtilities.getCoreOperator(getChild(1));
				if(tmp != null){
					accent_under=  "true".equals(tmp.getAttributeByKey((short) 28));
				}
				else
					accent_under = false;
			}
				
				// Example: at depth 0 the base stays at 0, an accent script at 0, and a plain
				// script goes to 1.
				base.depth = depth;
				
				if(!accent_over) high.depth = depth+1;
					else high.depth = depth;
					
				if(!accent_under) low.depth = depth+1;
					else low.depth = depth;

			}

	public void sizeScripts()
		{
		/*
		 * stretch operator scripts to the base width, and an operator base to the widest script
		 */
                        Box tmp = BoxUtilities.getCoreOperator(high);

                        if( tmp != null && tmp instanceof MO)
                                {
				int wdth = base.getWidth();

				// Example: base width 40 and height 20 give 40 - 10.4 = 29, and with lspace and
				// rspace of 3 each the operator is stretched to 35; high is then laid out again
				// around it.
				wdth = (int)(wdth - 0.52 * base.getHeight());

				int rlspace = ((MO)tmp).op.rspace + ((MO)tmp).op.lspace;
                                ((MO)tmp).widthTo(wdth+rlspace );

                                   ((MO)tmp).setSkipLayout( true );
					high.layout();

                                }
                        tmp = BoxUtilities.getCoreOperator(low);
                        if( tmp != null && tmp instanceof MO)
                                {
                                ((MO)tmp).widthTo(base.getWidth() );
                                   ((MO)tmp).setSkipLayout( true );
                                low.layout();

                                }
                        tmp = BoxUtilities.getCoreOperator(base);
                        if( tmp != null && tmp instanceof MO)
                                {
				// Example: scripts 30 and 50 wide make the target 50; a single-character base
				// among the seven listed characters gets 60.
				int maxWidth = low.getWidth() > high.getWidth() ?
						low.getWidth() : high.getWidth();
				if(tmp.getDataLength() == 1) {
					char uc0 = tmp.udata.charAt(0);
					if(uc0 == '\u27F5' || uc0 == '\u27F6' || uc0 == '\u27F7'
						|| uc0 == '\u2190' || uc0 == '\u2192' || uc0 == '\u2194'
						|| uc0 == '\u21C0')
					{
						maxWidth = (int)(1.2*maxWidth);
					}
				}

				((MO)tmp).widthTo(maxWidth);
                                ((MO)tmp).setSkipLayout( true );
                                base.layout();
				//base is changed

				truebasewidth = base.getWidth();
			// The new base width loses the spaces when the base is itself an MO, then gains 0.2 of
			// xheight.
			if(base instanceof MO)
				truebasewidth -= lspace+rspace;
			truebasewidth += (int)( 0.2 * xheight);        // bump u/o slightly to one side or the other

                                }

		if( moveScripts)sizeSubSup();
		else{
			// Example with xheight 10: a plain non-empty over-script gets a gap of 2, an accent or
			// empty one (int)0.7 = 0, raised to the minimum 1.
			int op = !accent_over && high.getHeight() != 0 ? (int)(0.25*xheight) : (int)(0.07*xheight);
				if( op <1)op = 1;
			// Example with xheight 10: a plain under-script 4 high, shorter than 6, gets 2 + (9 -
			// 4) = 7; an accent or empty one gets 1, raised to the minimum 2.
			int up = !accent_under && low.getHeight() != 0 ?
				(int)(0.25*xheight) + (low.getHeight() < .6*xheight ? (int)(0.9*xheight-(low.getHeight())) :0) : (int)(0.1*xheight);
				if( up < 2) up = 2;
			sizeUnderOver(up,op);
			}
		}

     public void position ()
	{
	if( moveScripts)positionSubSup();
	else positionUnderOver();
	}

	/**
	 * Acts only when child 0 is an embellished operator; the base is stretched only if this box is
	 * short of the request, but the scripts are re-sized and repositioned either way. Gaps here
	 * are 0.25 xheight or 0, with no minimums, and the result reports whether the base stretched.
	 */
	public boolean stretchTo(int asc, int desc){
		Box base = getChild(0);
		boolean didit = false;
		if(base.isEmbellishedOp()){
			if( ascent < asc || descent <desc)
				{
				didit |= base.stretchTo(asc,desc);

				}
			if( moveScripts){
				sizeSubSup();
				positionSubSup();
			}
			else{
				int op = !accent_over && high.getHeight() != 0 ? (int)(0.25*xheight) : 0;
				int up = !accent_under && low.getHeight() != 0 ?
					(int)(0.25*xheight) : 0;
				sizeUnderOver(up,op);
				positionUnderOver();
			}

		}
		return didit;
	}



		}
