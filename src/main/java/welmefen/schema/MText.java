package welmefen.schema;

import java.awt.Graphics;

import welmefen.app.Equation;
import welmefen.fonts.CharRender;
import welmefen.fonts.ExtendedChar;
import welmefen.util.BoxUtilities;

public class MText extends MN
		{
		private  boolean textMode = true;

		public  MText (  Box a_parent )  { super ( a_parent );type = 2;kind = 7;is_spacelike = true;}

		public  MText ()  {type = 2;kind = 7;is_spacelike = true;}


		public  MText ( Equation form )  
		{super( form );type = 2;kind = 0;is_spacelike = true; }

		public  void size ()
		{
			super.size ();
			// Set after super.size() so that the superclass's value is overridden and this text
			// always counts as space-like.
			is_spacelike = true;  // even if there are no chars.

			// A trailing comma gets 3 extra units of width. Empty data is skipped, so data.length
			// - 1 is never -1.
			if (data.length > 0) {
				char lastChar = data[data.length - 1].getChar();
				if (lastChar == ',')
					width += 3;
			}
		}

		public  void paint (Graphics g, int baseleft, int basetop)
		{
			paintBackground( g,  baseleft,  basetop);

			// Pass "my" absolute position to the renderer.
			int lsb = 0;
			int lx=baseleft + left+getPaintingHOffset()+my_view.offsetx;
			int ly=basetop + top+getPaintingVOffset()+my_view.offsety;
			int index = 0;
			// A pos of -1 never equals a loop index, so with no display text nodes nothing is
			// skipped.
			int pos = -1;
			if (getNumDisplayTextNodes() > 0)
				pos = getDisplayTextNode(0).getPosInUData();
			for (int i = 0; i < data.length; i++) {
				ExtendedChar c = data[i];
				// Only the first character gets a left side bearing. It shifts that glyph and is
				// added to its advance, so every later character moves with it.
				lsb = i == 0? BoxUtilities.getLSB(data, 0): 0;
				// Several display text nodes may share one position. Each one's width is skipped
				// before the character is painted. Nodes must be ordered by position, because
				// index only moves forward.
				while (i == pos) {
					// skip over the display text nodes placed at this position
					lx += getDisplayTextNode(index).getWidth();

					index++;
					if (index >= getNumDisplayTextNodes())
						break;
					pos = getDisplayTextNode(index).getPosInUData();
				}

				if(reverse_video)
					CharRender.paint(g,c,lx+lsb,ly+ascent,bgcolor,fgcolor,my_view.getHandler().getComponent());
				else
					CharRender.paint(g,c,lx+lsb,ly+ascent,fgcolor,bgcolor,my_view.getHandler().getComponent());
				lx += BoxUtilities.getAdvance(data, i) + lsb;
			}

			// Display text nodes are painted from the box origin, not from lx.
			for (int i = 0; i < getNumDisplayTextNodes(); i++) {
				getDisplayTextNode(i).paint(g, baseleft + left, basetop + top);
			}

			absleft=baseleft+left;
			abstop=basetop+top;
		}

	public void setData()
	{
		super.setData();
		updateTextMode() ;
	}

public  boolean isTextMode() {
	return textMode;
}

public void setTextMode(boolean tmode)
	{
		// A lone spacing character forces text mode off whatever tmode is.
		if(this.isSpacingChar() )
			textMode = false ;
		else	textMode = tmode ;
	}
/*
 * to check if the mtext contains "spacing" characters only
*/
public void updateTextMode() 
	{
		// This can only clear text mode, never set it back to true.
		if(this.isSpacingChar() )
			setTextMode(false) ;
	}

public boolean isSpacingChar()
	{
		char c ;

		// Only single-character content can qualify, so two spaces give false.
		if(udata.length() == 1)
		{
			c = udata.charAt(0);
			if(c ==  '\u200A' ||   //HAIR SPACE
				c == '\u2009' ||  //THIN SPACE
				c == '\u205F' || //MEDIUM MATHEMATICAL SPACE
				c == '\uEF04' || //fixed-width space in USM symbol font
				c == '\u2003' || //em-width space
				c == '\u00A0' || //NO BREAKING SPACE
				c == '\uEF22' || // 1/3 of fixed-width space in USM symbol
				c == '\uEF29' ||  // 1/5 of fixed-width space in USM symbol
				c == (char)0xa ||	//linefeed
				c == '\uF386' ||  // a very thin space in USM symbol
				c == '\u2060' || //WORD JOINER
				c == '\uF388' || // 1/4 of a space in USM
				c == '\uF389' || // 3/4 of a space in USM
				c == '\u200B'
			      )
					return true ;
		}
		return false ;
	}
	
	public boolean isConditionKeyword()
	{
		if(adata == null)
			return false;
		// This is a prefix match, so any adata beginning with "if" also passes.
		if(!adata.startsWith("if") && !adata.startsWith("otherwise"))
			return false ;
			
		return true ;
	}	
    public  String unicodeData( int level , int escapePref, boolean outputCursor)
	{ 
		String tmp = super.unicodeData(level, escapePref, outputCursor);
		// At level 0 a leading or trailing blank becomes an entity: " a " gives "&nbsp;a&nbsp;",
		// and a single " " gives one "&nbsp;".
		if(level == 0)
		{
			if(tmp.startsWith(" ") )
				tmp = "&nbsp;" + tmp.substring(1);
			if(tmp.endsWith(" ") )
				tmp = tmp.substring(0, tmp.length() - 1) + "&nbsp;";
		}
		return tmp;
	    }
}
