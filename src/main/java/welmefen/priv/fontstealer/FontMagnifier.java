package welmefen.priv.fontstealer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import welmefen.symfonts.GIFData;

/**
 * Renders a glyph at its true size, finds the pixels it inks and makes a magnified copy in which
 * every pixel is a magStep by magStep block, so single pixels can be seen and measured.
 * All measures are in unmagnified pixels and relative to the glyph's inked box.
 */
class FontMagnifier {

  // Inked box of the glyph: left edge and top edge relative to the drawing origin on the
  // baseline (glyphY is negative above the baseline), width and height.
  private int glyphX;
  private int glyphY;
  private int glyphWidth;
  private int glyphHeight;

  // Advance of the text, measured from the left edge of the inked box.
  private int glyphAdvance;

  private BufferedImage glyphImage;  // inked box at true size
  private BufferedImage image;       // the same, magnified

  /**
   * Renders text in the font of g2, antialiased as g2 is, black on white.
   */
  public FontMagnifier( Graphics2D g2, String text, int magStep ) {
    Font font = g2.getFont();
    FontMetrics fm = g2.getFontMetrics(font);
    int advance = fm.stringWidth(text);

    // A margin of the point size on every side leaves room for glyphs that reach past the
    // font's ascent, descent or advance.
    int margin = font.getSize();
    int w = advance + 2*margin;
    int h = fm.getAscent() + fm.getDescent() + 2*margin;
    int originX = margin;
    int baseline = margin + fm.getAscent();

    BufferedImage scratch = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D s2 = scratch.createGraphics();
    s2.setColor(Color.white);
    s2.fillRect(0, 0, w, h);
    s2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING));
    s2.setFont(font);
    s2.setColor(Color.black);
    s2.drawString(text, originX, baseline);
    s2.dispose();

    // Any pixel that is not pure white is inked.
    int minX = w, minY = h, maxX = -1, maxY = -1;
    for( int y=0; y<h; y++ ) {
      for( int x=0; x<w; x++ ) {
        if( (scratch.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF ) {
          if( x < minX ) minX = x;
          if( x > maxX ) maxX = x;
          if( y < minY ) minY = y;
          if( y > maxY ) maxY = y;
        }
      }
    }

    if( maxX < 0 ) {
      // Nothing inked (a space): an empty box at the origin and a one-pixel white image.
      glyphX = 0;
      glyphY = 0;
      glyphWidth = 0;
      glyphHeight = 0;
      glyphImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
      glyphImage.setRGB(0, 0, 0xFFFFFF);
    } else {
      glyphX = minX - originX;
      glyphY = minY - baseline;
      glyphWidth = maxX - minX + 1;
      glyphHeight = maxY - minY + 1;
      glyphImage = scratch.getSubimage(minX, minY, glyphWidth, glyphHeight);
    }
    glyphAdvance = advance - glyphX;

    // Nearest-neighbour scaling turns each pixel into a solid block.
    int mw = glyphImage.getWidth() * magStep;
    int mh = glyphImage.getHeight() * magStep;
    image = new BufferedImage(mw, mh, BufferedImage.TYPE_INT_RGB);
    Graphics2D m2 = image.createGraphics();
    m2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    m2.drawImage(glyphImage, 0, 0, mw, mh, null);
    m2.dispose();
  }

  /** Width of the inked box, unmagnified. */
  public int getGlyphWidth() {
    return glyphWidth;
  }

  /** Height of the inked box, unmagnified. */
  public int getGlyphHeight() {
    return glyphHeight;
  }

  /** Top of the inked box relative to the baseline: minus the ascent of the glyph. */
  public int getGlyphY() {
    return glyphY;
  }

  /** Advance to the next glyph, measured from the left edge of the inked box. */
  public int getGlyphAdvance() {
    return glyphAdvance;
  }

  /** The magnified glyph; its top left corner is the top left corner of the inked box. */
  public BufferedImage getImage() {
    return image;
  }

  /** The glyph's inked box at true size, encoded as GIF data for a symbol font. */
  public GIFData getGIFData() {
    return new GIFData(glyphImage);
  }
}
