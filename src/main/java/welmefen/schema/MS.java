/*
 * Sizes and paints a string token as three glyph runs: the left quote characters, the data, then
 * the right quote characters. size() resolves the font size and colours, and maps each quote
 * character to a glyph with FontMapper. It then adds all three runs into one width and takes the
 * largest ascent and descent among them. paint() draws the runs in the same order from the arrays
 * size() built, so size() must run first. printSelected() writes the element as markup or hands it
 * to its content peer.
 */
package welmefen.schema;

import java.awt.Graphics;

import welmefen.app.Equation;
import welmefen.constants.FontMapper;
import welmefen.fonts.CharRender;
import welmefen.fonts.ExtendedChar;
import welmefen.util.BoxUtilities;
import welmefen.util.OutputHandlerInterface;

/**
 * Literal string token element. Represented content consists only of character
 * data, however, this implementation adds an optional leading and trailing
 * markup, as determined from lquote and rquote.
 */
public class MS extends Box {

  ExtendedChar[] lchars = null;

  ExtendedChar[] rchars = null;

  public MS(Box b) {
    super(b);
    type = 2;
  }

  public MS() {
    type = 2;
  }

  public MS(Equation view) {
    super(view);
    type = 2;
  }

  public void size() {

    lchars = null;
    rchars = null;
    setData();
    // Keyword sizes map to percentages before parsing, so "small" becomes "80%".
    String tsize = getDeprecatedAttributePair((short) 0,
        (short) 82);
    if ("small".equals(tsize)) {
      tsize = "80%";
    } else if ("normal".equals(tsize)) {
      tsize = "100%";
    } else if ("big".equals(tsize)) {
      tsize = "125%";
    }
    // Keyword sizes become percentages first: "big" gives "125%". When the converted size does not
    // parse, the font falls back to setFontDepth.
    if (!"".equals(tsize)) {
      try {
        // The size is converted through processUnits and must parse as an integer. On failure, or
        // when no size is given, the font comes from the nesting depth.
        int fontSize = Integer.parseInt(processUnits(tsize,
            (short) 2, (short) 0, true));
        setRawFont(fontSize);
      } catch (NumberFormatException ex) {
        setFontDepth(depth);
      }
    } else {
      setFontDepth(depth);
    }
    fgcolor = resolveColor((short) 4);
    bgcolor = resolveColor((short) 17);

    String lquote = getAttributeByKey((short) 18);
    String rquote = getAttributeByKey((short) 19);
    // An empty quote attribute gives a zero-length array, so its loops and size_helper add
    // nothing.
    lchars = new ExtendedChar[lquote.length()];
    rchars = new ExtendedChar[rquote.length()];
    int i;
    for (i = 0; i < lquote.length(); i++) {
      lchars[i] = FontMapper.get(lquote.charAt(i));
    }
    for (i = 0; i < rquote.length(); i++) {
      rchars[i] = FontMapper.get(rquote.charAt(i));
    }

    // size_helper only raises ascent and descent and adds to width, so the three runs accumulate
    // into one set of totals.
    size_helper(lchars);
    size_helper(data);
    size_helper(rchars);
    height = ascent + descent;
  }

  public void paint(Graphics g, int baseleft, int basetop) {
    ExtendedChar c;

    paintBackground(g, baseleft, basetop);

    int lx = baseleft + left + my_view.offsetx;
    int ly = basetop + top + my_view.offsety;

    for (int i = 0; i < lchars.length; i++) {
      c = lchars[i];
      // When the data is a single character, a combining quote glyph moves the pen left by its own
      // advance before it is drawn.
      if (data.length == 1 && BoxUtilities.isCombining(c)) {
        lx += -c.getAdvance();
      }
      // Reverse video swaps foreground and background.
      if (reverse_video) {
        CharRender.paint(g, c, lx, ly + ascent, bgcolor, fgcolor, my_view.getHandler().getComponent());
      } else {
        CharRender.paint(g, c, lx, ly + ascent, fgcolor, bgcolor, my_view.getHandler().getComponent());
      }
      // This is the same per-glyph advance that size_helper added to width.
      lx += BoxUtilities.getAdvance(lchars, i);
    }

    for (int i = 0; i < data.length; i++) {
      c = data[i];
      if (reverse_video) {
        CharRender.paint(g, c, lx, ly + ascent, bgcolor, fgcolor, my_view.getHandler().getComponent());
      } else {
        CharRender.paint(g, c, lx, ly + ascent, fgcolor, bgcolor, my_view.getHandler().getComponent());
      }
      lx += BoxUtilities.getAdvance(data, i);
    }

    for (int i = 0; i < rchars.length; i++) {
      c = rchars[i];
      if (reverse_video) {
        CharRender.paint(g, c, lx, ly + ascent, bgcolor, fgcolor, my_view.getHandler().getComponent());
      } else {
        CharRender.paint(g, c, lx, ly + ascent, fgcolor, bgcolor, my_view.getHandler().getComponent());
      }
      lx += BoxUtilities.getAdvance(rchars, i);
    }

    absleft = baseleft + left;
    abstop = basetop + top;
  }

  private void size_helper(ExtendedChar[] v) {
    for (int i = 0; i < v.length; i++) {
      int t_ascent, t_descent;
      ExtendedChar c;

      c = v[i];
      // Each glyph takes the resolved font before it is measured, and paint later draws it with
      // that font.
      c.setFont(fn, font_prec);
      t_ascent = c.getAscent();
      t_descent = c.getDescent();
      if (t_ascent > ascent) {
        ascent = t_ascent;
      }
      if (t_descent > descent) {
        descent = t_descent;
      }
      width += BoxUtilities.getAdvance(v, i);
    }
  }

  public void printSelected(String indent, OutputHandlerInterface ps,
      boolean doSelection, boolean doNamespace, String prefix,
      boolean doContent, int unicode, int escapePref,
      boolean outputCursor) {

    // With doSelection set, only a box in reverse video is written; otherwise it is always
    // written. A content peer takes over when doContent is set; else head, data and tail go out on
    // one line.
    if ((!doSelection) || (reverse_video)) {
      if (doContent && (cpeer != null)) {
        cpeer.printSelected(indent, ps, doSelection, doNamespace, prefix,
            doContent, unicode, escapePref, outputCursor);
      } else {
        ps.println(indent
            + makeHead(false, prefix, outputCursor)
            + unicodeData(unicode, escapePref, outputCursor)
            + makeTail(prefix, outputCursor));
      }
    }

  }

}
