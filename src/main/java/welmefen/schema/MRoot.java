/*
 * Lays out and draws a radical whose child 0 is the radicand and child 1 the radix, where a radix
 * of the plain Box class means there is none. size() lays out both children, sizes the sign and
 * bar, and stores sqrLeft, radicandLeft, pad, radicandAscent and barThickness. position() and
 * paint() read those fields, so size() must run before them.
 */
package welmefen.schema;

import java.awt.Graphics;

import welmefen.app.Equation;
import welmefen.fonts.CharRender;
import welmefen.fonts.ExtendedChar;

public class MRoot extends Box {
  private int pad = 0;

  private int radicandAscent = 0;

  private int radicandLeft = 0;

  private int sqrLeft = 2;

  private int barThickness;

  private ExtendedChar sqr = new ExtendedChar((char) 0x221a, -1);

  public MRoot() {
  }

  public MRoot(Box b) {
    super(b);
    type = 4;
  }

  public MRoot(Equation view) {
    super(view);
    type = 4;
  }

  public Box getRadicand() {
    return getChild(0);
  }

  public void size() {
    Box radicand = getChild(0);
    Box radix = getChild(1);
    boolean hasRadix = true;
    // Only an object whose runtime class is exactly Box counts as absent, not a subclass; such a
    // radix is neither laid out nor positioned.
    if (radix.getClass().getName().equals("welmefen.schema.Box")) {
      hasRadix = false;
    }
    fgcolor = resolveColor((short) 4);
    bgcolor = resolveColor((short) 17);

    radicand.depth = this.depth;
    radicand.layout();
    if (hasRadix) {
      // The radix is laid out two depth levels below the root.
      radix.depth = this.depth + 2;
      radix.layout();
    }

    setFontDepth(depth);
    sqr.setFont(fn, font_prec);

    int yShiftRadicand = 0, yShiftRadix = 0;
    int oldHeightRadicand = radicand.getHeight();
    // Line breaking runs with unlimited width. Half of any growth in height goes to the ascent:
    // growth of 10 adds 5 to the ascent, and the descent is rederived from the new height.
    LineBreakManager lbm1 = new LineBreakManager(radicand, Integer.MAX_VALUE,
        0);
    lbm1.handleLineBreak(true); // no node position information needed
    yShiftRadicand = radicand.getHeight() - oldHeightRadicand;

    if (hasRadix) {
      int oldHeightRadix = radix.getHeight();
      LineBreakManager lbm2 = new LineBreakManager(radix, Integer.MAX_VALUE, 0);
      lbm2.handleLineBreak(true); // no node position information needed
      yShiftRadix = radix.getHeight() - oldHeightRadix;
    }

    if (yShiftRadicand > 0) {
      radicand.ascent += yShiftRadicand / 2;
      radicand.descent = radicand.height - radicand.ascent;
    }

    if (yShiftRadix > 0) {
      radix.ascent += yShiftRadix / 2;
      radix.descent = radix.height - radix.ascent;
    }

    // Pad is half the x-height, and any result below 5 becomes 4: x-height 8 gives 4, x-height 10
    // gives 5.
    pad = (int) (0.5 * xheight);
    if (pad < 5) {
      pad = 4;
    }
    width = sqr.getWidth() + pad + radicand.getWidth();
    // With a sign 20 wide the threshold is 14. A radix 20 wide moves the sign right by 6 and
    // widens the box by 6. A radix 10 wide is shifted right by 4, to end at 14.
    if (radix.getWidth() > (int) (0.7 * sqr.getWidth())) {
      sqrLeft = radix.getWidth() - (int) (0.7 * sqr.getWidth());
      radicandLeft = 0;
      width += sqrLeft;
    } else {
      sqrLeft = 2;
      radicandLeft = (int) (0.7 * sqr.getWidth()) - radix.getWidth();
    }
    ascent = (int) (radicand.getAscent() + 0.15 * xheight);
    
    if (ascent < sqr.getAscent()) {
      ascent = sqr.getAscent();
    }
    
    // This is the ascent before raising for the radix; paint uses it as the sign's ascent and to
    // place the bar.
    radicandAscent = ascent;
    
    // Raises the ascent so the radix, placed one x-height above the baseline in position(), stays
    // inside the box.
    if (radix.getHeight() + (int) (1.0 * xheight) > ascent) {
      ascent += radix.getHeight() + (int) (1.0 * xheight) - ascent;
    }
    descent = (int) (radicand.getDescent() + 0.2 * xheight);
    if (descent < (0.6 * xheight)) {
      descent = (int) (0.6 * xheight);
    }
    // The bar is 2 thick for signs larger than 18 and 1 otherwise. It is added to both ascents so
    // the bar clears the radicand.
    if (sqr.getSize() > 18) {
      barThickness = 2;
    } else {
      barThickness = 1;
    }
    ascent += barThickness;
    radicandAscent += barThickness;
    height = ascent + descent;
  }

  /**
   * Positions the radicand and, when present, the radix. Only the first two
   * children are positioned.
   */
  public void position() {
    Box radicand = getChild(0);
    Box radix = getChild(1);
    if (!radix.getClass().getName().equals("welmefen.schema.Box")) {
      radix.setTop(ascent - radix.getHeight() - (int) (1.0 * xheight));
      radix.setLeft(radicandLeft);
    }
    radicand.setTop(ascent - radicand.getAscent());
    // The radicand is right-aligned, leaving pad/5 at the right edge.
    radicand.setLeft(width - radicand.getWidth() - pad / 5);
  }

  public void paint(Graphics g, int baseleft, int basetop) {
    int bl = left + baseleft + getPaintingHOffset() + my_view.offsetx;
    int bt = top + basetop + getPaintingVOffset() + my_view.offsety;

    super.paint(g, baseleft, basetop);
    sqr.setDescent(descent);
    sqr.setAscent(radicandAscent);
    // Reverse video swaps foreground and background.
    if (reverse_video) {
      CharRender.paint(g, sqr, bl + sqrLeft, bt + height, bgcolor, fgcolor, my_view.getHandler().getComponent());
    } else {
      CharRender.paint(g, sqr, bl + sqrLeft, bt + height, fgcolor, bgcolor, my_view.getHandler().getComponent());
    }

    if (reverse_video) {
      g.setColor(bgcolor);
    } else {
      g.setColor(fgcolor);
    }
    // The bar starts at the sign's right edge and runs to the box's right edge, at the height set
    // by radicandAscent.
    int barY = bt + ascent - radicandAscent;
    int barX = bl + sqrLeft + sqr.getWidth();
    int barWidth = width - (sqrLeft + sqr.getWidth());
    g.fillRect(barX, barY, barWidth, barThickness);
    absleft = baseleft + left;
    abstop = basetop + top;
  }
}
