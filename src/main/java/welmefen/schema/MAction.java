/*
 * Lays out and paints a MathML maction element, whose type code init derives from an attribute
 * string. size() runs init lazily, then sizes the selected child alone, every child (toggle while
 * the view's wizard runs), or the first two children stacked (toggle in edit mode); position() and
 * paint() follow the same branches, so size must run before them. toggle() advances the selected
 * child, and a toggle with no children sets toggleError, which makes toggle, position and paint
 * return at once.
 */
package welmefen.schema;

import java.awt.Graphics;

import welmefen.app.Equation;
import welmefen.constants.ActionConstants;
import welmefen.constants.AttributeConstants;
import welmefen.resources.Messages;
import welmefen.util.AttributeLinkList;
import welmefen.util.BoxUtilities;

/**
 * A class for displaying MathML <maction> elements.
 */

public class MAction extends MRow implements ActionConstants, AttributeConstants {

  public String active_text = "";
  /**
   * type stays -1 until init recognizes the attribute value; active_toggle is the 0-based index of
   * the shown child.
   */
  public int type = -1, active_toggle = 0;
  private int num_toggle = 0;
  private boolean toggleError = false;

  protected boolean editMode = false;

  AttributeLinkList localList = new AttributeLinkList();

  /**
   * Constructor
   */
  public MAction(Box b) {
    super(b);
  }

  public MAction() {
    super();
  }

  public MAction(Equation view) {
    super(view);
  }

  public void init() {
    // An unrecognized value leaves type at -1, so size() calls init again on each pass.
    String t = getAttributeByKey((short) 46);
    if(t.equals("link"))
      type = 0;
    else if(t.equals("statusline"))
      type = 1;
    else if(t.equals("highlight") || t.equals("mouseover"))
      type = 6;
    else if(t.equals("toggle"))
      type = 2;
    else if(t.equals("fghilight"))
      type = 4;
    else if(t.equals("bghilight"))
      type = 5;
    // have this after type is set
    if(active_text.equals(""))
     active_text = getAttributeByKey((short) 70);
    // The attribute holds a 1-based index, so "2" selects child 1; a non-numeric value prints a
    // localized message and keeps the current index.
    if(type == 2) {
      try {
        active_toggle = Integer.parseInt(getAttributeByKey((short) 63)) - 1;
      } catch(NumberFormatException e) {
        System.out.println(Messages.getString("You can only specify positive integer for the selection attribute on <maction>"));
      }
    }
  }

  public void setEditMode(boolean m) {
    editMode = m;
    // Clears key 80 on the first two children, the key size() sets to gray on the inactive child
    // while editing.
    if(!editMode) { // remove colors when setting edit mode off
      Box c;
      c = getChild(0);
      if(c != null)
        c.attributeEnvironment.removeAttribute((short) 80);
      c = getChild(1);
      if(c != null)
        c.attributeEnvironment.removeAttribute((short) 80);
    }
  }

  public boolean getEditMode() {
    return editMode;
  }

  /**
   * Changes show at once: the view is redrawn and its component repainted.
   */
  public void pushAttribute(short key, String value) {
    attributeEnvironment.setAttribute(key, value);
    my_view.redraw();
    my_view.getHandler().getComponent().repaint();
  }

  public void popAttribute(short key) {
    attributeEnvironment.removeAttribute(key);
    my_view.redraw();
    my_view.getHandler().getComponent().repaint();
  }

  public void toggle() {
    if(toggleError)
      return;
    num_toggle = getNumChildren();
    // Cycles through the children: with three children, index 2 wraps to 0 and the attribute is
    // written as "1".
    active_toggle = (active_toggle + 1) % num_toggle;
    setAttributeByKey((short) 63, "" + (active_toggle+1));
    // The first child takes its text from key 70, every later one from key 71.
    if(active_toggle == 0)
      active_text = getAttributeByKey((short) 70);
    else
      active_text = getAttributeByKey((short) 71);
    my_view.setTainted(true);
  }

  public void size() {

    fgcolor = resolveColor((short) 4);
    bgcolor = resolveColor((short) 17);

    if(type == -1)
      init();

    // A status line with exactly two children, the second an MText, copies that text into key 70
    // on this box's environment.
    if(type == 1) {
      if(getNumChildren() == 2) {
        Box child = getChild(1);
        if(child instanceof MText) {
          attributeEnvironment.setAttribute((short) 70, child.getAData());
        }
      }
    } else if(type == 2){
      // Zero children marks the error; otherwise an index past the last child is clamped to it, so
      // 3 with two children becomes 1.
      num_toggle = getNumChildren();
      if(num_toggle == 0) {
        System.out.println(Messages.getString("The toggle <maction> must have at least one child"));
        toggleError = true;
      }
      else if(active_toggle + 1 > num_toggle)
        active_toggle = num_toggle - 1;
    }

    // if we are in edit mode AND in toggle mode draw the children over one another
    if(editMode && type == 2) {
       // gray out the inactive child
       if(active_toggle == 0) {
         // Only children 0 and 1 take part here: the one not selected is grayed and the selected
         // one is cleared.
         Box child1 = getChild(0);
         child1.attributeEnvironment.removeAttribute((short) 80);
         child1 = getChild(1);
         child1.attributeEnvironment.setAttribute((short) 80, "gray");
       } else {
         Box child1 = getChild(1);
         child1.attributeEnvironment.removeAttribute((short) 80);
         child1 = getChild(0);
         child1.attributeEnvironment.setAttribute((short) 80, "gray");
       }

       // xh is half the font size for this depth and serves as the gap between the children and
       // the left margin for the brace drawn in paint.
       int xh = BoxUtilities.getFontSize(my_view.getScreenFontSize(), depth)/2;

       Box child = getChild(0);
       child.depth = depth; child.layout();
       height = child.getHeight();
       int w1 = child.getWidth();

       child = getChild(1);
       child.depth = depth; child.layout();
       // Children are stacked: with xh 10 and heights 30 and 20, height is 60, ascent (60+10)/2 =
       // 35 and descent 25.
       height += child.getHeight()+xh;
       int w2 = child.getWidth();

       width = (w1 > w2) ? w1 : w2;
       width += xh;

       ascent  = (height+xh)/2;
       descent = height-ascent;

    } else if(my_view.wizardIsRunning && type == 2) {

       // Every child is laid out and the box takes the widest child and the largest ascent and
       // descent, which are stored in the ascent and descent fields.
       int maxAscent = 0, maxDescent = 0, maxWidth = 0;
       for(int i=0; i<num_toggle; i++) {
           Box child = getChild(i);
           child.depth = depth;
           child.layout();
           if (child.getAscent() > maxAscent) maxAscent = child.getAscent();
           if (child.getDescent() > maxDescent) maxDescent = child.getDescent();
           if (child.getWidth() > maxWidth) maxWidth = child.getWidth();
       }
       width = maxWidth;
       ascent = maxAscent;
       descent = maxDescent;
       height = maxAscent+maxDescent;

    } else {
       // Only the selected child is laid out, and the box takes its metrics and spacelike flag.
       Box child = getChild(active_toggle);
       child.depth = depth;
       child.layout();
       ascent = child.getAscent();
       descent = child.getDescent();
       width = child.getWidth();
       height = ascent+descent;
       is_spacelike = child.is_spacelike;
    }

  }

  public void position() {
    if(toggleError)
      return;

    // if we are in edit mode AND in toggle mode draw the children over one another
    int xh = BoxUtilities.getFontSize(my_view.getScreenFontSize(), depth)/2;

    if(editMode && type == 2) {

       // put active child on top
       Box tmp = getChild(0);
       // Both children are indented by xh to leave room for the brace: child 0 sits at the top and
       // child 1 against the bottom edge.
       tmp.setLeft(xh);
       tmp.setTop(0); 
       tmp = getChild(1);
       tmp.setLeft(xh);
       tmp.setTop(height - tmp.getHeight());

    } else { // in display mode simply position active child

       Box tmp = getChild(active_toggle);
       tmp.setLeft(0);
       // Offsetting by the ascent difference puts the child's baseline on this box's baseline.
       tmp.setTop(ascent - tmp.getAscent()); 

    }
  }

  public void paint(Graphics g, int baseleft, int basetop) {
    if(toggleError)
      return;

    paintBackground(g, baseleft, basetop);

    if(editMode && type == 2) {

       // draw all children over each other
       getChild(0).paint(g, baseleft+left, basetop+top);
       getChild(1).paint(g, baseleft+left, basetop+top);

       // draw a path around the border
       int xh = BoxUtilities.getFontSize(my_view.getScreenFontSize(), depth)/2;
       int xh3 = xh/3;
       int bl = baseleft+left;
       int bt = basetop+top; 
       // The brace is drawn in line-broken coordinates, so the origin is mapped through the view's
       // break list first.
       int[] newCoords = convertCoords(bl, bt);
       bl = newCoords[0]; bt = newCoords[1];
       if (isReverseVideo()) g.setColor(bgcolor);
       else g.setColor(fgcolor);
       // The six segments trace a left brace along the box's left edge, with its point at
       // mid-height.
       g.drawLine(bl+xh3, bt+xh3, bl+2*xh3, bt);
       g.drawLine(bl+xh3, bt+xh3, bl+xh3, bt+height/2-xh3);
       g.drawLine(bl, bt+height/2, bl+xh3, bt+height/2-xh3);
       g.drawLine(bl, bt+height/2, bl+xh3, bt+height/2+xh3);
       g.drawLine(bl+xh3, bt+height/2+xh3, bl+xh3, bt+height-xh3);
       g.drawLine(bl+xh3, bt+height-xh3, bl+2*xh3, bt+height);

    } else { // just draw the active group
       getChild(active_toggle).paint(g, baseleft+left, basetop+top);
    }
    absleft = baseleft+left;
    abstop = basetop+top;
  }

  private int[] convertCoords(int x, int y) {
    // Searches from the last break for the first whose absolute value is at most x, subtracts it,
    // and moves y down by (index+1) rows of root height plus 5: with breaks 100 and 250 and root
    // height 40, x 300 becomes 50 and y gains 90.
    for(int i=my_view.breaks.size()-1; i>=0; i--)
       if(x >= Math.abs(((Integer)my_view.breaks.elementAt(i)).intValue())) {
          x -= Math.abs(((Integer)my_view.breaks.elementAt(i)).intValue());
          y += (i+1)*(my_view.root.getHeight()+5);
          break;
       }
    int[] returnValue = { x, y };
    return returnValue;
  }

  protected String getOtherInfo() {
    String info = super.getOtherInfo();
    info += " editmode=" + editMode;
    return info;
  }

  public Box getActiveChild() {
    return getChild(active_toggle);
  }

  /**
   * Affects only status-line actions; the cue goes where size() reads it, into an MText second
   * child or else key 70.
   */
  public void setStatuslineCue(String cue) {
    if(type != 1)
      return;
    if(getNumChildren() == 2 && getChild(1) instanceof MText)
      getChild(1).replaceData(cue);
    else
      setAttributeByKey((short) 70, cue);
  }

  public boolean isEmbellishedOp() {
    // Outside toggle edit and wizard modes the flag comes from the selected child; otherwise the
    // stored value is returned unchanged.
    if(type != 2 || (!editMode && !my_view.wizardIsRunning)) { // do not look at children in edit mode
      Box b = getChild(active_toggle);
      if(b != null)
        embellished_op = b.isEmbellishedOp();
    }
    return embellished_op;
  }

  public Box getCopy() {
    MAction copy = (MAction) super.getCopy();
    // Calling setEditMode on the copy also clears key 80 on its first two children when edit mode
    // is off.
    copy.setEditMode(editMode);
    return copy;
  }

  public int getActionType() {
     return type;
  }

}
