/*
 * Lays out a horizontal row of children on a shared baseline and outlines it when syntax info is
 * set. size() lays out each child and takes the largest ascent and descent, summing the widths. It
 * tracks separate stretch extents from the core operators of embellished children and passes them
 * to stretchTo. position() places the children left to right from those sizes; paint() draws them
 * through the superclass, then adds the outline.
 */
package welmefen.schema;

import java.awt.Color;
import java.awt.Graphics;

import welmefen.app.Equation;
import welmefen.util.BoxUtilities;

/**
 * row fences aware Box
 */
public class MRow extends MStyle {
  private int stretch_ascent = 0;

  private int stretch_descent = 0;

  public MRow() {
    type = 68;
    kind = 3;
  }

  public MRow(Box b) {
    super(b);
    type = 68;
    kind = 3;
  }

  public MRow(Equation view) {
    super(view);
    type = 68;
    kind = 3;
  }

  public void paint(Graphics g, int baseleft, int basetop) {
    super.paint(g, baseleft, basetop);

    int ofx = my_view.offsetx;
    int ofy = my_view.offsety;

    // Outline rows that carry syntax info and have several children
    if (syntax_info != null && getNumChildren() > 1) {

      // No outline for a row made of "(", content and ")"
      if ((getNumChildren() == 3)
          && (getChild(0) instanceof MO)
          && ("(".equals(getChild(0).udata))
          && (getChild(2) instanceof MO)
          && (")".equals(getChild(2).udata))) {
        return;
      }

      // No outline for a row that is split by a line break
      if (my_view.breaks.size() > 0) {
        boolean multiLine = false;
        int wi = 0;
        for (int i = 0; i < my_view.breaks.size(); i++) {
          // A break at wi falls inside the row when absleft < wi <= absleft + width. With absleft
          // 100 and width 50, a break at 150 splits the row, but one at 100 does not.
          wi = ((Integer) my_view.breaks.elementAt(i)).intValue();
          if (absleft < wi && absleft + width >= wi) {
            multiLine = true;
            break;
          }
        }
        if (multiLine) {
          return;
        }
      }
      g.setColor(Color.lightGray.darker());
      // Drawing width - 1 by height - 1 keeps the rectangle inside the box; the extra unit added
      // in size() for syntax info makes room for it.
      g.drawRect(absleft + ofx, abstop + ofy, width - 1, height - 1);
    }
  }

  /**
   * Positions the child boxes left to right on a common baseline.
   */
  public void position() {
    int currentx = 0;
    int currenty = 0;
    int last = children.size();

    for (int i = 0; i < last; i++) {
      Box child = getChild(i);
      child.setLeft(currentx);
      child.setTop(ascent - child.getAscent() + currenty);
      currentx += child.getWidth();
    }
  }

  public void size() {
    int num_children;
    Box child, core;

    addDisplayTextNodeAsChild();

    fgcolor = resolveColor((short) 4);
    bgcolor = resolveColor((short) 17);
    setFontDepth(depth);
    num_children = children.size();
    stretch_ascent = 0;
    // With children present, both descents start at -10000 so the first child's value, even a
    // negative one, replaces them. An empty row keeps a stretch descent of 0.
    stretch_descent = (num_children > 0) ? -10000 : 0;
    if (num_children > 0) {
      descent = -10000;
    }
    for (int i = 0; i < num_children; i++) {
      child = getChild(i);
      child.depth = depth;
      child.layout();

      // MFrac is not reduced to its core operator
      core = child;
      // An embellished operator child counts by its core operator for the stretch extents only,
      // while the row's own ascent and descent use the whole child. An MFrac always counts whole.
      if (child.isEmbellishedOp() && !(child instanceof MFrac)) {
        core = BoxUtilities.getCoreOperator(child);
      }
      if (stretch_ascent < core.getAscent()) {
        stretch_ascent = core.getAscent();
      }
      if (stretch_descent < core.getDescent()) {
        stretch_descent = core.getDescent();
      }
      if (ascent < child.getAscent()) {
        ascent = child.getAscent();
      }
      if (descent < child.getDescent()) {
        descent = child.getDescent();
      }
      width += child.getWidth();
    }

    // +1 for border around row
    if (syntax_info != null) {
      descent++;
      width++;
    }

    height = ascent + descent;

    boolean[] val = BoxUtilities.resolveRowProperties(this);

    is_spacelike = val[0];
    stretchTo(stretch_ascent, stretch_descent);
    // An empty row is atomic and a single child passes on its italic and atomic flags. Longer rows
    // take italic from the last child and are never atomic.
    switch (num_children) {
    case 0:
      atomic = true;
      break;
    case 1:
      child = getChild(0);
      italic = child.isItalic();
      atomic = child.isAtomic();
      break;
    default:
      italic = getChild(num_children - 1).isItalic();
      atomic = false;
    }
  }
  
  public boolean isEmbellishedOp() {
    boolean[] values = BoxUtilities.resolveRowProperties(this);
    embellished_op = values[1];
    return embellished_op;
  }
}
