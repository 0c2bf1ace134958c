package welmefen.fonts;

import java.awt.Font;
import java.awt.Image;

public class ExtendedChar {

  // an extended character
  // this can have fonts, font blocks attached to it
  private char charCode = 0;
  // the font to be used
  private Font fn = null;
  // cached image if any
  private Image charImage = null;
  // the font block to use to render
  private int fontBlock;

  // the metrics for the character
  private CharInfo fontInfo = new CharInfo();

  // true when the char uses a system font (font block 0)
  private boolean isSystem = true;

  // the vertical adjustment used by this char when rendering
  public int vadjust = 0;

  // create the char
  public ExtendedChar(char ch, int block) {
    // Font block 0 marks a system font, and any other block clears isSystem.
    charCode = ch;
    fontBlock = block;
    if (fontBlock != 0) {
      isSystem = false;
    }    
  }


  public final Font getFont() {
    return(fn);
  }

  public final void setFont(Font font) {
    fn = font;
    // font must not be null, or fn.getSize() throws after registration.
    FontBroker.register(this);
    fontInfo.p = fn.getSize();
  }

  public final void setFont(Font font, int fontPrec) {
      setFont(font, fontPrec, false);
  }

  public final void setFont(Font font, int fontPrec, boolean useNewFontSystem)  {
     setFont(font, fontPrec, useNewFontSystem, true);
  }

  public final void setFont(Font font, int fontPrec, boolean useNewFontSystem, boolean useCharFont)  {

      // With the new font system, the broker font replaces the given one when it can display the
      // char, and precedence becomes 3. Otherwise precedence is forced to 1 and the given font is
      // kept. Without the new system, font and fontPrec are used as passed.
      boolean newFontSet = false;
      if (useNewFontSystem) {

          // get the preferred font for the char
          String family = FontBroker.getFontFamily(charCode, useCharFont);
          if ((family != null) && (family.length() > 0)) {

              // now get this from the font broker
              String key = family+"-p"+font.getSize()+"-s"+font.getStyle();
              Font newFont = FontBroker.getFontByKey(key);

              // check if the char is displayable
              boolean isCharDisplayable = FontBroker.isCharDisplayable(newFont, charCode);

              // chars in the private use area keep the given font
              if (((charCode < 0xe000) || (charCode > 0xf8ff)) && isCharDisplayable) {
                  fn = newFont;
                  // The broker font counts as a system font, so the block is reset to 0.
                  setFontBlock(0);
                  fontPrec = 3;
                  newFontSet = true;
              }
          } 

          if (newFontSet == false) {
              fontPrec = 1;
          }
      }

      if (newFontSet == false) {
          fn = font;
      }

    // Registration comes after fn is final, so the broker sees the chosen font.
    FontBroker.register(this, fontPrec);
    fontInfo.p = fn.getSize();
  }


  // get info pertaining to the character
  public final char getChar() {
    return(charCode);
  }

  public final int getSize() {
    return(fontInfo.p);
  }

  public final int getAdvance() {
    return(fontInfo.aw);
  }

  public final int getLSB() {
    return(fontInfo.lsb);
  }

  public final int getRSB() {
    return(fontInfo.rsb);
  }

  public final Image getCharImage() {
    return(charImage);
  }

  public final void setCharImage(Image image) {
    charImage = image;
  }

  // get the fontblock this uses
  public final int getFontBlock() {
    return(fontBlock);
  }

  public final void setFontBlock(int block) {
    fontBlock = block;
    if (fontBlock != 0) {
      isSystem = false;
    } else {
      isSystem = true;
    }
  }

  // get or set the char info object
  public final CharInfo getCharInfo() {
    return(fontInfo);
  }

  public final void setCharInfo(CharInfo info) {
    // Stores the reference, not a copy, so later changes to info show here.
    fontInfo = info;
  }


  public final int getWidth() {
    return(fontInfo.w);
  }

  public final void setWidth(int width) {
    fontInfo.w = width;
  }


  public final int getHeight() {
    return(fontInfo.getHeight());
  }


  public final int getAscent() {
    return(fontInfo.ascent);
  }

  public final void setAscent(int ascent) {
    fontInfo.ascent = ascent;
  }

  public final int getDescent() {
    return(fontInfo.descent);
  }

  public final void setDescent(int descent) {
    fontInfo.descent = descent;
  }


    public final boolean isSystemFont() {
    return(isSystem);
  }

   
  public String toString() {
    return(charCode + " val = "+(int)charCode+" fb = "+fontBlock+" fn="+fn);
  }

}
