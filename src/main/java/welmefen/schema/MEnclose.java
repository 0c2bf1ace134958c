package welmefen.schema;

import java.awt.Graphics;
import java.util.StringTokenizer;

import welmefen.fonts.CharRender;
import welmefen.fonts.ExtendedChar;
import welmefen.util.BoxUtilities;

/**
 * The enclosure element <code>&lt;menclose&gt;</code>: its children form one row, drawn inside
 * the notations named by the notation attribute. Each notation is one bit of the mask that
 * getNotation returns:
 * longdiv 0x01, actuarial 0x02, radical 0x04, box 0x08, roundedbox 0x10, circle 0x20,
 * left 0x40, right 0x80, top 0x100, bottom 0x200, updiagonalstrike 0x400,
 * downdiagonalstrike 0x800, verticalstrike 0x1000, horizontalstrike 0x2000.
 */
public class MEnclose extends Box {
  /** the notation names, in the order of their bits */
  private static final String[] NOTATION_NAMES = { "longdiv", "actuarial", "radical", "box",
      "roundedbox", "circle", "left", "right", "top", "bottom", "updiagonalstrike",
      "downdiagonalstrike", "verticalstrike", "horizontalstrike" };

  /** notation mask found by the last size() */
  private int notation = 0;

  /** room between the content and a drawn line */
  private int pad = 0;

  /** thickness of the drawn lines */
  private int thickness = 1;

  /** left, right, top and bottom room around the content */
  private int insetLeft = 0;
  private int insetRight = 0;
  private int insetTop = 0;
  private int insetBottom = 0;

  /** width of the long division arc */
  private int arcWidth = 0;

  /** extent of the content row */
  private int contentWidth = 0;
  private int contentAscent = 0;
  private int contentDescent = 0;

  private ExtendedChar sqr = new ExtendedChar((char) 0x221a, -1);

  public MEnclose(Box b) {
    super(b);
    type = 68;
  }

  /**
   * Returns the notation attribute as a mask, one bit per notation name. Names that are not known
   * are skipped, so "box foo circle" gives 0x28.
   *
   * @return the notation mask
   */
  public int getNotation() {
    int mask = 0;
    StringTokenizer st = new StringTokenizer(getAttributeByKey((short) 76));
    while (st.hasMoreTokens()) {
      String name = st.nextToken();
      for (int i = 0; i < NOTATION_NAMES.length; i++) {
        if (NOTATION_NAMES[i].equals(name)) {
          mask |= 1 << i;
          break;
        }
      }
    }
    return mask;
  }

  /**
   * Without a notation attribute the enclosure is a long division.
   */
  @Override
  protected String getAttributeDefaultValue(short key) {
    String value = super.getAttributeDefaultValue(key);
    if (key == 76 && value.length() == 0) {
      value = "longdiv";
    }
    return value;
  }

  /**
   * Lays the children out as one row, then adds the room each notation needs around it. Several
   * notations on one side share the largest room.
   */
  public void size() {
    addDisplayTextNodeAsChild();

    fgcolor = resolveColor((short) 4);
    bgcolor = resolveColor((short) 17);
    setFontDepth(depth);

    int num_children = children.size();
    contentWidth = 0;
    contentAscent = 0;
    // The first child's descent wins even when it is negative; an empty row keeps 0.
    contentDescent = (num_children > 0) ? -1000 : 0;
    for (int i = 0; i < num_children; i++) {
      Box child = getChild(i);
      child.depth = depth;
      child.layout();
      if (contentAscent < child.getAscent()) {
        contentAscent = child.getAscent();
      }
      if (contentDescent < child.getDescent()) {
        contentDescent = child.getDescent();
      }
      contentWidth += child.getWidth();
    }

    notation = getNotation();

    // Lines are 2 pixels thick above 18 pt, as the bevelled fraction stroke is.
    thickness = (BoxUtilities.getFontSize(my_view.getScreenFontSize(), depth) > 18) ? 2 : 1;
    pad = (int) (0.25 * xheight);
    if (pad < 2) {
      pad = 2;
    }
    int side = pad + thickness;

    insetLeft = 0;
    insetRight = 0;
    insetTop = 0;
    insetBottom = 0;
    arcWidth = 0;

    // box, rounded box and the four sides put a line at the outer edge, one side room away
    if ((notation & 0x08) != 0) {
      insetLeft = insetRight = insetTop = insetBottom = side;
    }
    if ((notation & 0x10) != 0) {
      // The corners are rounded with a radius of one and a half side rooms, which clears the
      // content's corners.
      insetLeft = insetRight = insetTop = insetBottom = side;
    }
    if ((notation & 0x40) != 0) {
      insetLeft = Math.max(insetLeft, side);
    }
    if ((notation & 0x80) != 0) {
      insetRight = Math.max(insetRight, side);
    }
    if ((notation & 0x100) != 0) {
      insetTop = Math.max(insetTop, side);
    }
    if ((notation & 0x200) != 0) {
      insetBottom = Math.max(insetBottom, side);
    }
    // actuarial: a bar over the content and a line on its right
    if ((notation & 0x02) != 0) {
      insetTop = Math.max(insetTop, side);
      insetRight = Math.max(insetRight, side);
    }
    // long division: an arc on the left and a bar over the content
    if ((notation & 0x01) != 0) {
      arcWidth = (int) (0.5 * xheight);
      if (arcWidth < 3) {
        arcWidth = 3;
      }
      insetLeft = Math.max(insetLeft, arcWidth + side);
      insetTop = Math.max(insetTop, side);
      insetBottom = Math.max(insetBottom, pad);
    }
    // radical: the square root sign on the left and a bar over the content
    if ((notation & 0x04) != 0) {
      sqr.setFont(fn, font_prec);
      insetLeft = Math.max(insetLeft, sqr.getWidth() + pad);
      insetTop = Math.max(insetTop, side);
      insetBottom = Math.max(insetBottom, pad);
    }
    // circle: an ellipse through the corners of the padded content, which is the padded content
    // widened by a factor of the square root of 2
    if ((notation & 0x20) != 0) {
      int w = contentWidth + 2 * pad;
      int h = contentAscent + contentDescent + 2 * pad;
      int extraX = pad + thickness + (int) Math.ceil(w * (Math.sqrt(2.0) - 1.0) / 2.0);
      int extraY = pad + thickness + (int) Math.ceil(h * (Math.sqrt(2.0) - 1.0) / 2.0);
      insetLeft = Math.max(insetLeft, extraX);
      insetRight = Math.max(insetRight, extraX);
      insetTop = Math.max(insetTop, extraY);
      insetBottom = Math.max(insetBottom, extraY);
    }

    width = insetLeft + contentWidth + insetRight;
    ascent = contentAscent + insetTop;
    descent = contentDescent + insetBottom;
    height = ascent + descent;
  }

  /**
   * Positions the children left to right on the common baseline, after the left room.
   */
  public void position() {
    int currentx = insetLeft;
    int last = children.size();

    for (int i = 0; i < last; i++) {
      Box child = getChild(i);
      child.setLeft(currentx);
      child.setTop(ascent - child.getAscent());
      currentx += child.getWidth();
    }
  }

  public void paint(Graphics g, int baseleft, int basetop) {
    int bl = left + baseleft + getPaintingHOffset() + my_view.offsetx;
    int bt = top + basetop + getPaintingVOffset() + my_view.offsety;

    paintBackground(g, baseleft, basetop);
    for (int i = 0; i < children.size(); i++) {
      getChild(i).paint(g, baseleft + left, basetop + top);
    }

    if (reverse_video) {
      g.setColor(bgcolor);
    } else {
      g.setColor(fgcolor);
    }
    int t = thickness;

    // content rectangle
    int cx = bl + insetLeft;
    int cy = bt + insetTop;
    int cw = contentWidth;
    int ch = contentAscent + contentDescent;

    if ((notation & 0x08) != 0) {
      g.fillRect(bl, bt, width, t);
      g.fillRect(bl, bt + height - t, width, t);
      g.fillRect(bl, bt, t, height);
      g.fillRect(bl + width - t, bt, t, height);
    }
    if ((notation & 0x10) != 0) {
      int arc = 3 * (pad + t);
      if (arc > width) {
        arc = width;
      }
      if (arc > height) {
        arc = height;
      }
      for (int i = 0; i < t; i++) {
        g.drawRoundRect(bl + i, bt + i, width - 1 - 2 * i, height - 1 - 2 * i, arc, arc);
      }
    }
    if ((notation & 0x20) != 0) {
      for (int i = 0; i < t; i++) {
        g.drawOval(bl + i, bt + i, width - 1 - 2 * i, height - 1 - 2 * i);
      }
    }
    if ((notation & 0x40) != 0) {
      g.fillRect(bl, bt, t, height);
    }
    if ((notation & 0x80) != 0) {
      g.fillRect(bl + width - t, bt, t, height);
    }
    if ((notation & 0x100) != 0) {
      g.fillRect(bl, bt, width, t);
    }
    if ((notation & 0x200) != 0) {
      g.fillRect(bl, bt + height - t, width, t);
    }
    if ((notation & 0x02) != 0) {
      g.fillRect(bl, bt, width, t);
      g.fillRect(bl + width - t, bt, t, height);
    }
    if ((notation & 0x01) != 0) {
      // The right half of an ellipse, from the left end of the bar down to the bottom: ")".
      for (int i = 0; i < t; i++) {
        g.drawArc(bl - arcWidth + i, bt, 2 * arcWidth, height - 1, 90, -180);
      }
      g.fillRect(bl, bt, width, t);
    }
    if ((notation & 0x04) != 0) {
      // The sign spans the whole height, so its top meets the bar.
      sqr.setAscent(ascent);
      sqr.setDescent(descent);
      if (reverse_video) {
        CharRender.paint(g, sqr, bl, bt + height, bgcolor, fgcolor, my_view.getHandler().getComponent());
      } else {
        CharRender.paint(g, sqr, bl, bt + height, fgcolor, bgcolor, my_view.getHandler().getComponent());
      }
      g.fillRect(bl + sqr.getWidth(), bt, width - sqr.getWidth(), t);
    }

    // strikes run across the content only
    if ((notation & 0x400) != 0) {
      for (int i = 0; i < t; i++) {
        g.drawLine(cx, cy + ch + i, cx + cw, cy + i);
      }
    }
    if ((notation & 0x800) != 0) {
      for (int i = 0; i < t; i++) {
        g.drawLine(cx, cy + i, cx + cw, cy + ch + i);
      }
    }
    if ((notation & 0x1000) != 0) {
      g.fillRect(cx + (cw - t) / 2, cy, t, ch);
    }
    if ((notation & 0x2000) != 0) {
      g.fillRect(cx, cy + (ch - t) / 2, cw, t);
    }

    absleft = baseleft + left;
    abstop = basetop + top;
  }
}
