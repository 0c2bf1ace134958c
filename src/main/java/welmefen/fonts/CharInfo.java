/*
 * Plain holder of one character's layout metrics in public integer fields, with a field-by-field
 * copy, a height derived from them and a debug string.
 */
package welmefen.fonts;

public class CharInfo {

  public int x, y, ascent, descent, w, aw, origAW, lsb, rsb, p;

  /**
   * Copies all ten fields, so callers can adjust the result without touching the original.
   */
  public CharInfo copy() {

    CharInfo tmp = new CharInfo();
    tmp.w = w;
    tmp.aw = aw;
    tmp.origAW = origAW;
    tmp.lsb = lsb;
    tmp.rsb = rsb;
    tmp.ascent = ascent;
    tmp.descent = descent;
    tmp.x = x;
    tmp.y = y;
    tmp.p = p;

    return tmp;
  }

  public CharInfo() {
  }

  /**
   * For example, ascent 9 and descent 3 give 12.
   */
  public int getHeight() {
    return (ascent + descent);
  }

  public String toString() {
    String tmp = "CharInfo[";
    tmp += "x=" + x + ", y=" + y + ", a=" + ascent + ", d=" + descent;
    tmp += ", h=" + getHeight() + ", w=" + w + ", aw=" + aw + ", origAW=" + 
           origAW;
    tmp += ", lsb=" + lsb + ", rsb=" + rsb +  ", p=" + p +"]";
    return(tmp); 
  }

}
