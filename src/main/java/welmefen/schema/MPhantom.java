package welmefen.schema;

import java.awt.Graphics;

import welmefen.app.EEquation;
import welmefen.app.Equation;
import welmefen.fonts.FontBroker;
import welmefen.util.BoxUtilities;

/**
 * phantom-group aware box
 */
public class MPhantom extends Box {
  private int currentx = 0;
  private int currenty = 0;
  private int em = 0;

  protected boolean phantom = true;

  protected boolean editMode = false;

  protected boolean childrenPositionUpdated = false;

  public MPhantom(Box b) {
    super(b);
    type = 68;
  }

  public MPhantom() {
    type = 68;
  }

  public MPhantom(Equation view) {
    super(view);
    type = 68;
  }

  public void size() {
    width = 0;
    ascent = 0;
    descent = 0;
    setFontDepth(depth);
    em = FontBroker.getMWidth(fm);
    atomic = false;
    super.size();
    boolean[] val = BoxUtilities.resolveRowProperties(this);
    is_spacelike = val[0];
    double wd_pt, as_pt, ds_pt;
    wd_pt = as_pt = ds_pt = 0;
    // width is scaled by the em width, height and depth by the x-height
    String tmp = getAttributeByKey((short) 14);
    if (!"".equals(tmp)) {
      try {
        wd_pt = Double.valueOf(tmp).doubleValue();
        // Truncates toward zero, e.g. "2.5" with em 10 gives 25. An unparsable value keeps the
        // size super.size() left.
        width = (int) (wd_pt * em);
      } catch (NumberFormatException ex) {
      }
    }
    tmp = getAttributeByKey((short) 15);
    if (!"".equals(tmp)) {
      try {
        as_pt = Double.valueOf(tmp).doubleValue();
        ascent = (int) (as_pt * xheight);
      } catch (NumberFormatException ex) {
      }
    }
    tmp = getAttributeByKey((short) 16);
    if (!"".equals(tmp)) {
      try {
        ds_pt = Double.valueOf(getAttributeByKey((short) 16)).doubleValue();
        descent = (int) (ds_pt * xheight);
      } catch (NumberFormatException ex) {
      }
    }
    height = ascent + descent;

    // A one-character lap value turns the box into a visible lap. For a both-ways lap, currenty
    // keeps the pre-lap ascent. Any other single character also clears
    // phantom but keeps the sizes. The early return skips the grey colour below.
    String lap_type = this.getAttributeByKey((short) 48);
    if (lap_type != null && lap_type.length() == 1) {
      phantom = false;
      currenty = 0;
      switch (lap_type.charAt(0)) {
      case 'd': // both up and down lap
        currenty = ascent;
        ascent = descent = height = 0;
        break;
      case 'l': // only left lap
        // Children start left of the origin. A lapped width of 30 puts the first child at -30.
        currentx = -width;
        width = 0;
        break;
      case 'r': // only right lap
        width = 0;
        break;
      case 'u': // only up lap
        // Shifting up by the descent puts the children's bottom on the baseline.
        currenty = -descent;
        ascent = descent = height = 0;
      }
      return;
    }
    if (phantom) {
      attributeEnvironment.setAttribute((short) 80,
          "lightgrey");
    }
  }

  public void position() {
    int tmpx = currentx;
    Box tmp;
    int last = children.size();
    for (int i = 0; i < last; i++) {
      tmp = getChild(i);
      tmp.setLeft(tmpx);
      tmp.setTop(ascent - tmp.getAscent() + currenty);
      tmpx += tmp.getWidth();
    }
  }

  public void paint(Graphics g, int baseleft, int basetop) {
    if (!phantom) {
      super.paint(g, baseleft, basetop);
    } else if (editMode) {
      super.paint(g, baseleft, basetop);
      childrenPositionUpdated = true;
    } else if (!childrenPositionUpdated && my_view instanceof EEquation) {
      Graphics dummyGraphics = my_view.getGraphics();
      super.paint(dummyGraphics, baseleft, basetop);
      if (dummyGraphics != null) {
        dummyGraphics.dispose();
      }
      childrenPositionUpdated = true;
    }

    // Absolute position is recorded even when nothing was drawn.
    absleft = baseleft + left;
    abstop = basetop + top;
  }
  
  public boolean isEmbellishedOp() {
    boolean[] values = BoxUtilities.resolveRowProperties(this);
    embellished_op = values[1];
    return embellished_op;
  }
  
  public void setEditMode(boolean b) {
    editMode = b;
  }

  public boolean isEditMode() {
      return editMode;
  }

  public void setReverseVideo(boolean state) {
    // Edit mode follows the selection, so a selected phantom is painted normally.
    if (reverse_video != state) {
      super.setReverseVideo(state);
      setEditMode(state);
    }
  }

  /**
   * Returns a copy of this box, keeping its edit mode.
   *
   * @return a box
   */
  public Box getCopy() {
    // The cast requires super.getCopy() to return an MPhantom.
    MPhantom copy = (MPhantom)super.getCopy();
    copy.setEditMode(editMode);
    return copy;
  }

  public boolean isPhantomMode() {
    return phantom;
  }
}
