/*
 * An empty-tag alignment mark with the same type and kind codes as MAlignGroup, whose size and
 * position do nothing.
 */
package welmefen.schema;

import welmefen.app.Equation;

public class MAlignMark extends Box {

  public MAlignMark(Equation view) {
    super(view);
    init();
  }

  public MAlignMark(Box myparent) {
    super(myparent);
    init();
  }

  public MAlignMark() {
    super();
    init();
  }

  void init() {
    this.type = 2;
    this.kind = 8;
    this.emptyTag = true;
  }

  public void position() {

  }

  public void size() {

  }

}
