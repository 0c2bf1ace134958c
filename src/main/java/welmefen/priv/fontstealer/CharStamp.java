package welmefen.priv.fontstealer;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.io.PrintStream;

import welmefen.priv.templatemaker.Hexer;

/*
 *
 * A single character stamp to copy to a font block.
 * This is just a character image plus various parameters needed
 * by WebEQ for proper later processing.
 */
public class CharStamp {
  // Font metrics and other global attributes of the character
  int ascent, descent, advance, width, height;

  // Unicode of character and font position.
  int font_char_index;
  int unicode;

  // Raw image data buffer: byte count and packed ints.
  // ints have data in big-endian order, most significant bytes first.
  int nbytes;
  int ints[];

  int fontMeasure;
  Font font;

  /**
   * This is derived at 24 points for the on-screen list only. dump writes font, never renderFont.
   */
  Font renderFont;
  
  String string;  // For drawString, not for file.

  /**
   * Create a CharStamp object for a single character from a font.
   */
  public CharStamp( int ascent, int descent, int advance,
			int width, int height,
			int font_char_index, int unicode,
			int fontMeasure, Font font,
			int nbytes, int ints[]
  ) {
    this.ascent = ascent;
    this.descent = descent;
    this.advance = advance;
    this.width = width;
    this.height = height;
    this.unicode = unicode;
    this.font_char_index = font_char_index;
    this.fontMeasure = fontMeasure;
    this.font = font;
    this.renderFont = font.deriveFont(24.0f);
    this.nbytes = nbytes;
    this.ints = ints;
    
    char carray[] = new char[1];
    // The cast keeps only the low 16 bits, so an index above 0xFFFF wraps.
    carray[0] = (char) font_char_index;
    this.string = new String(carray);  // For drawString, not for file.
  }

  /**
   * Render this character using graphics context g2 at screen coords (x,y).
   * @return total height of rendered glyph.
   */
  public int render( Graphics2D g2, int x, int y, CharTable charTable ) {
    FontMetrics fm = g2.getFontMetrics(renderFont);
    // This is the height of the 24-point render font, not of the stored glyph. FontBlock.render
    // uses it to space rows.
    int h = fm.getHeight();
    int w = fm.getMaxAdvance();
    g2.setFont(renderFont);
    g2.drawString(string,x,y+h);

    // Label with unicode
    g2.setFont(new Font("Helvetica",Font.PLAIN,12));
    // Labels start 5 pixels right of the font's maximum advance, so they clear the widest glyph.
    g2.drawString(Integer.toHexString(unicode),x+w+5,y+(h/2)-2);

    // Label with entity name
        String charName = charTable.getKey(unicode);
	if( charName != null )
	 g2.drawString(charTable.getKey(unicode),x+w+5,y+h);
    
    return h;
  }
  
  /**
   * Dump current character image to stream out.
   */
  public void dump( PrintStream out, int imgidx, CharTable charTable ) {
    try {
	    out.println("      int img"+imgidx+"[] = {");  
    	// Six values go on each line. A break follows every sixth int except the last, so the
    	// array never ends with a comma or an empty line.
    	int ncols = 6;
	    int nints = ints.length;
	    for( int i=0; i<nints; i++ ) {
	      if( i==0 )
		out.print("  ");
	      out.print("0x"+Hexer.toPaddedHexString(ints[i],8));
	      if( i<nints-1 )
		out.print(",");
	      if( (i % ncols) == (ncols-1) && i<nints-1 )
		out.print("\n  ");
	    }
	    out.println("};");	    
        
	    String fontName = font.toString();
	    String charLabel = charTable.getKey(unicode);
	    // The entity name only appears inside a Java comment, so a missing name still yields valid
	    // source.
	    String charComment = (charLabel!=null) ? ("  // char"+charLabel) : "";
	    out.println("      // "+fontName);
	    out.println("      charHash.put(new Character((char)0x"+Hexer.toPaddedHexString(unicode,4)+"),"+charComment);
	    out.println("                   new SymChar(");
	    out.println("           // ascent, descent, width, advance, nbytes, data,");
	    out.println("           // fontMeasure, font");
	    // The order here must match the emitted SymChar argument list: width comes before advance,
	    // unlike this class's constructor.
	    out.println("           "+ascent+", "+descent+", "+width+", "+advance+", "+nbytes+", "+"img"+imgidx+",");
	    out.println("           "+fontMeasure+", "+fontIdentifier(font)+" )");
	    out.println("        );");
    }
    catch( Exception e ) { out.println("exception: "+e); }
  }

  /**
   * Spaces and hyphens are stripped and the name upper-cased. For example, "Times New Roman",
   * style 1, size 24 gives fontTIMESNEWROMAN_1_24, which is emitted as a bare identifier.
   */
  static String fontIdentifier( Font font ) {
    String fontName = font.getName();
    int    style     = font.getStyle();
    int    size      = font.getSize();
    StringBuffer id = new StringBuffer();
    int len = fontName.length();
    for( int i=0; i<len; i++ ) {
      char c = fontName.charAt(i);
      if( (c != ' ') && (c != '-') )
	id.append(c);
    }
    return "font"+id.toString().toUpperCase()+"_"+style+"_"+size;
  }
    
}
