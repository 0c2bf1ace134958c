package welmefen.priv.fontstealer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

import welmefen.symfonts.GIFData;

class DisplayPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private RBox outlineBox = null;
	private RBox baselineBox = null;
	private RBox advanceBox = null;

	private String text;
	private Font font;
	/**
	 * This is set whenever the glyph or magnification changes, and paintComponent then builds a
	 * new magnifier and replaces all three boxes.
	 */
	private boolean newText = true;
	
	private FontMagnifier fontMagnifier = null;
	
  private int magStep = 5;  // Magnification in each dimension.

  // Offset of the drawing origin within this panel.
  private int baseX = 10;
  private int baseY = 10;

  private int font_char_index;

  private int panelWidth;
  private int panelHeight;
  
  /**
   * Set a character to be displayed
   * along with the font member to which the character belongs.
   */
  public void setChar( char c, Font font ) {
    char[] carray = new char[1];

    carray[0] = c;
    this.font = font;
    this.text = new String(carray);    
    newText   = true;

    font_char_index = text.charAt(0);

    newText = true;
    repaint();
  }
  
  /**
   * Set the magnification multiplier for the magnified glyph
   * and for bounding boxes.
   */
  public void setMagstep( int n ) {
    magStep = n;
        
    newText = true;

    // The boxes stay null until the first paint, hence these checks.
    if( outlineBox != null )
      outlineBox.setSnap(n);
    if( baselineBox != null)
      baselineBox.setSnap(n);
    if( advanceBox != null )
      advanceBox.setSnap(n);
    repaint();
  }

  // Distance from baseline to top of glyph in unmagnified glyph.
  public int getCharAscent() {
    // Box coordinates are magnified pixels, so dividing by magStep gives unmagnified units,
    // truncated: 37 at magstep 5 gives 7. All four getters throw NullPointerException before the
    // first paint, which is where the boxes are created.
    return (baselineBox.getY1() / magStep);
  }

  // Distance from baseline to bottom of glyph in unmagnified glyph.
  public int getCharDescent() {
    return ((outlineBox.getY2() - baselineBox.getY1()) / magStep);
  }

  // Width of glyph in unmagnified glyph.
  public int getCharWidth() {
    return (outlineBox.getX2() - outlineBox.getX1()) / magStep;
  }

  // Amount for advancing cursor position for next character.
  public int getCharAdvance() {
    return advanceBox.getX1() / magStep;
  }

  /**
   * Return char index in the font.
   */
  public int getFontCharIndex() {
    return font_char_index;
  }

  /**
   * Return image data needed to write a GIF file.
   */
  public GIFData getGIFData() {
    // fontMagnifier is null until the first paint.
    return fontMagnifier.getGIFData();
  }
  
  public DisplayPanel() {
    text = "x";
    setFont(new Font("Arial",Font.PLAIN,72));
    setBackground( Color.white );

    panelWidth = 500;
    panelHeight = 500;

    // This is fixed at 500x500, and getMinimumSize and getPreferredSize report the same size.
    setSize(500,500);
  }
  
  /**
   * Clear Graphics g and then repaint the component.
   */
  @Override
  public void update( Graphics g ) {
    g.clearRect(0,0,getWidth(),getHeight());
    paintComponent(g);
  }

/******************************************************
  Draw scaled glyph display(s).
 *******************************************************/
 @Override
public void paintComponent( Graphics g ) {
   super.paintComponent(g);
   Graphics2D g2 = (Graphics2D) g;

   g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
   
   g2.setFont(font);
   // Translating here places the image and the boxes at (baseX,baseY). setOffsets passes the boxes
   // the same shift.
   g2.translate(baseX,baseY);
   if( fontMagnifier == null || newText ) {
     fontMagnifier = new FontMagnifier( g2, text, magStep );

     // Description of glyph bounding box.
     outlineBox =
       new RBox( this,
		 0,
		 0,
		 magStep*fontMagnifier.getGlyphWidth(),
		 magStep*fontMagnifier.getGlyphHeight(),
		 Color.red
		 );
     outlineBox.setSnap(magStep);

     outlineBox.setOffsets(baseX,baseY);
     
     // Description of baseline bounding box.
     // Extends to right of current display box.
     baselineBox =
       new RBox( this,
		 0,
		 -magStep*fontMagnifier.getGlyphY(),
		 500,
		 -magStep*fontMagnifier.getGlyphY(),
		 Color.blue
		 );
     baselineBox.setSnap(magStep);
     baselineBox.setOffsets(baseX,baseY);

     // Description of space which when added to current glyph
     // gives the next presumed display position of the cursor.
     advanceBox =
       new RBox( this,
		 magStep*fontMagnifier.getGlyphAdvance(),
		 0,
		 magStep*fontMagnifier.getGlyphAdvance(),
		 500,
		 Color.green
		 );
     advanceBox.setSnap(magStep);
     advanceBox.setOffsets(baseX,baseY);

     newText = false;
   }
   
   g2.drawImage(fontMagnifier.getImage(),0,0,this);
   
   outlineBox.draw(g2);
   baselineBox.draw(g2);
   advanceBox.draw(g2);
 }
 
 @Override
public Dimension getMinimumSize() {
   return(new Dimension(panelWidth,panelHeight));
 }
 @Override
public Dimension getPreferredSize() {
   return getMinimumSize();
 }

}
