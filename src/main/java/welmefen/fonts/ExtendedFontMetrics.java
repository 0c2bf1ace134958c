/*
 * Looks up a character's metrics in a caller-supplied table and returns a private copy.
 */
package welmefen.fonts;

import java.util.Hashtable;

public class ExtendedFontMetrics {

  Hashtable<Character, CharInfo> info;

  public ExtendedFontMetrics(Hashtable<Character, CharInfo> table) {
    info = table;
  }

  public CharInfo getInfo(ExtendedChar ch) {
    // A character absent from the table makes this throw NullPointerException.
    return (info.get(new Character(ch.getChar()))).copy();

  }

}
