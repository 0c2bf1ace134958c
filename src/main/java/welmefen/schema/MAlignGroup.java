/*
 * An alignment group marker that takes no width unless a width is locked in; on construction it
 * searches its ancestors for an MTable and tells it that align groups are present.
 */
package welmefen.schema;

import java.awt.Graphics;

import welmefen.app.Equation;

public class MAlignGroup extends Box {

  private boolean lockSize = false;

  // Constructors
  public MAlignGroup(Equation view) {
    super(view);
    init();
  }

  public MAlignGroup(Box myparent) {
    super(myparent);
    init();
  }

  public MAlignGroup() {
    super();
    init();
  }

  public void init() {
    this.type = 2;
    this.kind = 8;
    this.emptyTag = true;
    notifyTable();
  }

  private void notifyTable() {
      // The loop steps to the grandparent before the first check, so the direct parent is never
      // tested; it stops at the first MTable found.
      Box box = getParent();
      while (box != null) {
          box = box.getParent();
          if (box instanceof MTable) {
            ((MTable)box).setHasAlignGroups();
            break;
          }
      }
  }

  public void setSizeLock(boolean value) {
    lockSize = value;
  }

  /**
   * Fixes the width and sets the lock, so later layout calls keep it instead of resetting it to 0.
   */
  public void setWidthAndSizeLock(int value) {
    width = value;
    lockSize = true;
  }

  public void layout() {
    if (lockSize) return;
    // Takes no space unless the width has been locked
    width = 0;
  }

  public void position() {

  }

  public void size() {

  }

  public void paint(Graphics g) {

  }

}
