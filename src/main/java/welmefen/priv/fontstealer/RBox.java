package welmefen.priv.fontstealer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;

/**
 * A rectangle drawn over a component whose edges the user can drag with the mouse. Dragged edges
 * land on multiples of the snap value. A box of zero height is a horizontal line and a box of
 * zero width a vertical line; a line is dragged as a whole, across its length.
 * Coordinates are relative to the drawing origin, which lies at the offsets in the component.
 */
class RBox extends MouseInputAdapter {

  // Distance in pixels within which a press grabs an edge.
  private static final int GRAB = 3;

  private Component comp;
  private int x1, y1, x2, y2;
  private Color color;
  private int snap = 1;
  private int offsetX = 0;
  private int offsetY = 0;

  // Edges held by the current drag.
  private boolean dragLeft, dragRight, dragTop, dragBottom;

  /**
   * Creates a box from (x1,y1) to (x2,y2), drawn in color, that listens to the mouse on comp.
   */
  public RBox( Component comp, int x1, int y1, int x2, int y2, Color color ) {
    this.comp = comp;
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
    this.color = color;
    comp.addMouseListener(this);
    comp.addMouseMotionListener(this);
  }

  /** Sets the grid, in pixels, that dragged edges snap to. */
  public void setSnap( int snap ) {
    this.snap = snap;
  }

  /** Sets where the drawing origin lies in the component. */
  public void setOffsets( int x, int y ) {
    offsetX = x;
    offsetY = y;
  }

  public int getX1() { return x1; }
  public int getY1() { return y1; }
  public int getX2() { return x2; }
  public int getY2() { return y2; }

  /** Draws the box; g2 must already be translated to the drawing origin. */
  public void draw( Graphics2D g2 ) {
    g2.setColor(color);
    g2.drawRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
  }

  @Override
  public void mousePressed( MouseEvent e ) {
    int px = e.getX() - offsetX;
    int py = e.getY() - offsetY;
    boolean inX = px >= Math.min(x1, x2) - GRAB && px <= Math.max(x1, x2) + GRAB;
    boolean inY = py >= Math.min(y1, y2) - GRAB && py <= Math.max(y1, y2) + GRAB;
    boolean horizontalLine = (y1 == y2);
    boolean verticalLine = (x1 == x2);

    dragTop    = !verticalLine && inX && Math.abs(py - y1) <= GRAB;
    dragBottom = !verticalLine && inX && Math.abs(py - y2) <= GRAB;
    dragLeft   = !horizontalLine && inY && Math.abs(px - x1) <= GRAB;
    dragRight  = !horizontalLine && inY && Math.abs(px - x2) <= GRAB;
  }

  @Override
  public void mouseDragged( MouseEvent e ) {
    if( !(dragLeft || dragRight || dragTop || dragBottom) )
      return;
    int sx = snapTo(e.getX() - offsetX);
    int sy = snapTo(e.getY() - offsetY);
    if( dragLeft )   x1 = sx;
    if( dragRight )  x2 = sx;
    if( dragTop )    y1 = sy;
    if( dragBottom ) y2 = sy;
    comp.repaint();
  }

  @Override
  public void mouseReleased( MouseEvent e ) {
    dragLeft = dragRight = dragTop = dragBottom = false;
  }

  // Nearest multiple of snap, e.g. 12 with snap 5 gives 10 and 13 gives 15.
  private int snapTo( int v ) {
    return (int) Math.round((double) v / snap) * snap;
  }
}
