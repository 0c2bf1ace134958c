package welmefen.schema;

import java.awt.Graphics;
import java.util.Vector;

import welmefen.util.BoxUtilities;

/**
 * The fenced element <code>&lt;mfenced&gt;</code>: its children are drawn in a row between the
 * open and close fences, with the separators between them, as the row
 * <code>&lt;mo&gt;open&lt;/mo&gt; child &lt;mo&gt;sep&lt;/mo&gt; child ... &lt;mo&gt;close&lt;/mo&gt;</code>
 * would be. The fences and separators are operators of their own that are not children, so the
 * element keeps only its arguments as children and prints as written.
 */
public class MFenced extends Box {
  /** the opening fence, or null when open is empty */
  private MO openFence = null;

  /** the closing fence, or null when close is empty */
  private MO closeFence = null;

  /** the separator after each child but the last; shorter when separators is empty */
  private Vector<MO> separators = new Vector<MO>();

  public MFenced(Box b) {
    super(b);
    type = 4;
  }

  /**
   * Without attributes the fences are parentheses and the separator is a comma.
   */
  @Override
  protected String getAttributeDefaultValue(short key) {
    String value = super.getAttributeDefaultValue(key);
    if (value.length() == 0) {
      if (key == 42) {
        value = "(";
      } else if (key == 43) {
        value = ")";
      } else if (key == 44) {
        value = ",";
      }
    }
    return value;
  }

  /**
   * Lays out the children, builds the fences and the separators, and stretches them to the
   * children's extent as a row does.
   */
  public void size() {
    fgcolor = resolveColor((short) 4);
    bgcolor = resolveColor((short) 17);
    setFontDepth(depth);

    int num_children = children.size();

    // Whitespace in separators is ignored. Each child but the last takes the next character, and
    // the last character repeats when there are too few: ",;" with four children gives ", ; ;".
    String sepChars = "";
    String tmp = getAttributeByKey((short) 44);
    for (int i = 0; i < tmp.length(); i++) {
      if (!Character.isWhitespace(tmp.charAt(i))) {
        sepChars += tmp.charAt(i);
      }
    }

    openFence = makeOperator(getAttributeByKey((short) 42), "prefix");
    closeFence = makeOperator(getAttributeByKey((short) 43), "postfix");
    separators.removeAllElements();
    if (sepChars.length() > 0) {
      for (int i = 0; i < num_children - 1; i++) {
        int index = (i < sepChars.length()) ? i : sepChars.length() - 1;
        separators.addElement(makeOperator(sepChars.substring(index, index + 1), "infix"));
      }
    }

    // The stretch goal is the tallest part, taking an embellished operator by its core, as in a
    // row. The operators were measured when they were built.
    int stretch_ascent = 0;
    int stretch_descent = -10000;
    Vector<Box> parts = getParts();
    for (int i = 0; i < parts.size(); i++) {
      Box part = parts.elementAt(i);
      Box core = part;
      if (!isOperator(part)) {
        part.depth = depth;
        part.layout();
        if (part.isEmbellishedOp() && !(part instanceof MFrac)) {
          core = BoxUtilities.getCoreOperator(part);
        }
      }
      if (stretch_ascent < core.getAscent()) {
        stretch_ascent = core.getAscent();
      }
      if (stretch_descent < core.getDescent()) {
        stretch_descent = core.getDescent();
      }
    }
    if (parts.size() == 0) {
      stretch_descent = 0;
    }

    // Only stretchy operators change here; the children keep their size.
    if (openFence != null) {
      openFence.stretchTo(stretch_ascent, stretch_descent);
    }
    for (int i = 0; i < separators.size(); i++) {
      separators.elementAt(i).stretchTo(stretch_ascent, stretch_descent);
    }
    if (closeFence != null) {
      closeFence.stretchTo(stretch_ascent, stretch_descent);
    }

    ascent = 0;
    descent = (parts.size() > 0) ? -10000 : 0;
    width = 0;
    for (int i = 0; i < parts.size(); i++) {
      Box part = parts.elementAt(i);
      if (ascent < part.getAscent()) {
        ascent = part.getAscent();
      }
      if (descent < part.getDescent()) {
        descent = part.getDescent();
      }
      width += part.getWidth();
    }
    height = ascent + descent;
  }

  /**
   * Positions the fences, children and separators left to right on a common baseline.
   */
  public void position() {
    int currentx = 0;
    Vector<Box> parts = getParts();

    for (int i = 0; i < parts.size(); i++) {
      Box part = parts.elementAt(i);
      part.setLeft(currentx);
      part.setTop(ascent - part.getAscent());
      currentx += part.getWidth();
    }
  }

  public void paint(Graphics g, int baseleft, int basetop) {
    paintBackground(g, baseleft, basetop);

    // The fences and separators are selected with this element.
    Vector<Box> parts = getParts();
    for (int i = 0; i < parts.size(); i++) {
      Box part = parts.elementAt(i);
      if (isOperator(part)) {
        part.reverse_video = reverse_video;
      }
      part.paint(g, baseleft + left, basetop + top);
    }
    absleft = baseleft + left;
    abstop = basetop + top;
  }

  /**
   * Builds the operator for a fence or separator, with its form given, so that the dictionary
   * entry does not depend on a place among the children. Returns null for empty text.
   */
  private MO makeOperator(String text, String form) {
    if (text == null || text.length() == 0) {
      return null;
    }
    MO mo = new MO(this);
    mo.addData(text);
    mo.setAttributeByKey((short) 13, form);
    mo.depth = depth;
    mo.layout();
    return mo;
  }

  /**
   * Tells whether a part is one of the fences or separators rather than a child.
   */
  private boolean isOperator(Box part) {
    if (part == openFence || part == closeFence) {
      return true;
    }
    for (int i = 0; i < separators.size(); i++) {
      if (part == separators.elementAt(i)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the fences, children and separators in their row order.
   */
  private Vector<Box> getParts() {
    Vector<Box> parts = new Vector<Box>();
    if (openFence != null) {
      parts.addElement(openFence);
    }
    int num_children = children.size();
    for (int i = 0; i < num_children; i++) {
      parts.addElement(getChild(i));
      if (i < separators.size()) {
        parts.addElement(separators.elementAt(i));
      }
    }
    if (closeFence != null) {
      parts.addElement(closeFence);
    }
    return parts;
  }
}
