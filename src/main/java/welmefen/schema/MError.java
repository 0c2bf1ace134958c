package welmefen.schema;

import java.awt.Graphics;

/**
 * The error element <code>&lt;merror&gt;</code>: its children form one row drawn inside a frame.
 * A failed parse shows its message this way.
 */
public class MError extends Box {
  /** room between the content and the one-pixel frame */
  private int pad = 0;

  public MError(Box b) {
    super(b);
    type = 68;
  }

  /**
   * Lays the children out as one row and adds the frame and its room on every side.
   */
  public void size() {
    addDisplayTextNodeAsChild();

    fgcolor = resolveColor((short) 4);
    bgcolor = resolveColor((short) 17);
    setFontDepth(depth);

    int num_children = children.size();
    int contentWidth = 0;
    int contentAscent = 0;
    // The first child's descent wins even when it is negative; an empty row keeps 0.
    int contentDescent = (num_children > 0) ? -1000 : 0;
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

    pad = (int) (0.25 * xheight);
    if (pad < 2) {
      pad = 2;
    }
    int side = pad + 1;
    width = contentWidth + 2 * side;
    ascent = contentAscent + side;
    descent = contentDescent + side;
    height = ascent + descent;
  }

  /**
   * Positions the children left to right on the common baseline, inside the frame.
   */
  public void position() {
    int currentx = pad + 1;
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
    // drawn on the outer edge of the box; size() left a pixel there
    g.drawRect(bl, bt, width - 1, height - 1);

    absleft = baseleft + left;
    abstop = basetop + top;
  }
}
