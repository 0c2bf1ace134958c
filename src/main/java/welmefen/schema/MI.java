package welmefen.schema;

import java.awt.Graphics;

import welmefen.app.Equation;
import welmefen.fonts.CharRender;
import welmefen.fonts.ExtendedChar;
import welmefen.util.BoxUtilities;
import welmefen.util.OutputHandlerInterface;

public class MI extends Box {
	// token type set through setTokenType
	private String identifierType;
	public MI (Box b) {
		super(b);
		type = 2;
		kind = 1;
	}

	public MI() {
		type = 2;
		kind = 1;
	}

	public MI(Equation view){
		super(view);
		type = 2;
		kind = 1;
	}

	/**
	 * Width is the sum of character advances and text node widths. Ascent and descent are the
	 * maxima over both.
	 */
	public void size() {
		width = 0;
		ascent = 0;
		descent = 0;

		setData();
		String tsize= getDeprecatedAttributePair((short) 0,(short) 82);
		if ("small".equals(tsize)){
			tsize = "80%";		// use this size
		} else if ("normal".equals(tsize)){
			tsize = "100%";		// use this size
		} else if ("big".equals(tsize)){
			tsize = "125%";		// use this size
		}
		// An empty size picks the font by depth. A size that fails to parse falls back to the
		// depth font.
		if (!"".equals(tsize)){ // reset fontsize
			try {
				int fontSize = Integer.parseInt(processUnits(tsize, (short) 2, (short) 0, true));
				setRawFont(fontSize);
			} catch (NumberFormatException e) { setFontDepth(depth); }
		} else {
			if( this.primeCheck() ){
				setFontDepth(depth+1); //make sure there is depth between prime mi and super/sub script
			} else {
				setFontDepth(depth);
			}
		}

		fgcolor = resolveColor((short) 4);
		bgcolor = resolveColor((short) 17);

		// layout charFonts for children and computes size and ascent -
		//============================================================

		setCharFonts();

		for (int i = 0; i < getNumDisplayTextNodes(); i++) {
			Box b = getDisplayTextNode(i);
			b.layout();
		}


		for (int i = 0; i < data.length; i++) {
			ExtendedChar c = data[i];
			int t_ascent;
			if( this.primeCheck() ){
				// A prime's ascent is extended by the x-height, and paint() subtracts the same
				// amount from the baseline offset, so the glyph is drawn higher inside a taller
				// box.
				t_ascent = c.getAscent()+getXHeight(); // raise the prime by the xHeight;
			} else {
				t_ascent = c.getAscent();
			}
			int t_descent = c.getDescent();

			if (t_ascent > ascent) {
				ascent = t_ascent;
			}
			if (t_descent > descent) {
				descent = t_descent;
			}
			width += charWidth(i);
		}


		// include the display text nodes used for line breaking
		for (int i = 0; i < getNumDisplayTextNodes(); i++) {
			Box child = getDisplayTextNode(i);
			int t_ascent = child.getAscent();
			int t_descent = child.getDescent();

			if (t_ascent > ascent) {
				ascent = t_ascent;
			}
			if (t_descent > descent) {
				descent = t_descent;
			}
			width += child.getWidth();
		}

		height = ascent + descent;
	}

	/**
	* Performs MI Object Horizontal Positioning
	* needs to be tested with prime and size=infinity etc.
	*/
	public void position(){
		// Each text node is placed after the advances of the characters before its index in data.
		// The first character's LSB is added only once.
		int currentx=0;  // starting position is zero
		int pos = 0;
		for (int i =0; i < getNumDisplayTextNodes(); ++i){
			TextNode child = getDisplayTextNode(i);
			for (int j = pos; j < child.getPosInUData(); ++j){
				// the next char needs to take into account the LSB of the first char
				if (j==0){currentx+=BoxUtilities.getLSB(data,0);};
				currentx+=BoxUtilities.getAdvance(data, j);
			}
			child.setLeft(currentx);
			pos = child.getPosInUData();
			currentx = currentx + child.getWidth();
		}
   	}

	/**
	* Paints MI on Graphics Object
	*/
	public void paint(Graphics g, int baseleft, int basetop) {
      	paintBackground(g, baseleft, basetop);
		int lx = baseleft + left + getPaintingHOffset() + my_view.offsetx ;
		int ly = basetop  + top  + getPaintingVOffset() + my_view.offsety ;
		int lsb = 0;
		int i, index = 0;
		int pos = -1;

		if (getNumDisplayTextNodes() > 0) {
			pos = getDisplayTextNode(0).getPosInUData();
		}
		for (i =0; i < data.length; ++i) {
		ExtendedChar c = data[i];

			lsb = (i==0) ? BoxUtilities.getLSB(data, 0) : 0;
			// Advances past every text node inserted at this index. The break stops the loop once
			// the nodes run out.
			while (i == pos) {
				lx += getDisplayTextNode(index).getWidth();
				index++;
				if (index >= getNumDisplayTextNodes()) {
					break;
				}
				pos = getDisplayTextNode(index).getPosInUData();
			}
			int shiftedAscent;
			if( this.primeCheck() ){
				shiftedAscent = ascent - getXHeight(); // raise the prime by the xHeight;
			} else {
				shiftedAscent = ascent;
			}
	  // handle the case where a single combining diacritic is piped in
	  // put it under the space instead of directly under the mrow

 			if (data.length==1 && BoxUtilities.isCombining(c)) {
 				lx+=-c.getAdvance();
 			}
      if (reverse_video) {
      	CharRender.paint(g, c, lx + lsb, ly + shiftedAscent,
        	  bgcolor, fgcolor, my_view.getHandler().getComponent());
 	} else {
        	CharRender.paint(g, c, lx+lsb, ly+shiftedAscent,
          	fgcolor, bgcolor, my_view.getHandler().getComponent());
      	}
			// lsb is nonzero only for the first character.
			lx += BoxUtilities.getAdvance(data, i) + lsb;
		}

		// we need this to draw the mtext within the mi for line break support
		for (i = 0; i < getNumDisplayTextNodes(); i++) {
			Box b = getDisplayTextNode(i);
			b.paint(g, baseleft + left, basetop + top);
		}

   		absleft = baseleft + left;
   		abstop = basetop + top;
 	}

 	public void printSelected(String indent, OutputHandlerInterface ps,
        boolean doSelection, boolean doNamespace, String prefix,boolean doContent,int unicode, int escapePref, boolean outputCursor) {

		// Prints only when selection is off or this box is in reverse video.
		if( (!doSelection||reverse_video) ){

			if (doContent  && (cpeer != null)){
				cpeer.printSelected(indent, ps, doSelection, doNamespace, prefix,doContent, unicode, escapePref, outputCursor);
			} else {
				ps.println(indent
					+ makeHead(false, prefix,outputCursor)
					+ unicodeData(unicode,escapePref,outputCursor)
					+ makeTail(prefix,outputCursor));
			}
		}
	}


	/**
	 * True only when the first character is U+2032 and the walk up through single-child MStyle
	 * parents reaches no MSup or MSubsup. Empty data throws and yields false, and any other parent
	 * ends the walk with true.
	 */
	private boolean primeCheck(){
		try{
			if( data[0].getChar() != '\u2032' ){
				return false;
			}
		} catch (Exception e){
			return false;
		}
		Box parent = getParent();
		while( (parent != null) && !(parent instanceof MSup) && !(parent instanceof MSubsup) ){
			if( !(parent instanceof MStyle) )
				return true;
			if( parent.getNumChildren() != 1) {
				return true;
			}
			parent = parent.getParent();
		}

		if( parent != null )
			return false;

		return true;
	}

	public void setTokenType(String type){ identifierType = type; }
	public String getTokenType(){ return identifierType; }

}
