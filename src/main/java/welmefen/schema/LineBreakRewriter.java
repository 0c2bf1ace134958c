/*
 * Wraps a box whose children can be replaced, for display only, by one linearized box. When
 * useLinearForm is set, the display accessors report a single child, lb_rewrite, and atomicity
 * comes from that box; otherwise the real children are exposed and the box counts as atomic.
 */
package welmefen.schema;

import welmefen.app.Equation;

public class LineBreakRewriter extends Box {

  Box lb_rewrite; // the linearized form shown instead of the children
  boolean useLinearForm=false; // whether the linearized form is displayed

  public LineBreakRewriter(Box b) {
    super(b);
  }

  public LineBreakRewriter() {
  }

  public LineBreakRewriter(Equation view) {
      super(view);
  }

  public Box getDisplayChild(int n) {
      if (useLinearForm)
           return lb_rewrite;
      else
           return getChild(n);
  }

  public int getDisplayChildIndex(Box box) {
      if (useLinearForm)
           return 1;
      else
           return getChildIndex(box);
  }

  public int getNumDisplayChildren() {
      if (useLinearForm)
           return 1;
      else
           return children.size();
  }

  public boolean isAtomic() {
      if (useLinearForm)
           return lb_rewrite.isAtomic();
      else
           return true;
  }

}
