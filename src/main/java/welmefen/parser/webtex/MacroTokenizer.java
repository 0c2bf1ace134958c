package welmefen.parser.webtex;

import java.io.IOException;
import java.io.Reader;

/**
 * A small stream tokenizer in which runs of ASCII letters become TT_WORD tokens and every other
 * character is returned as its own code. One character of lookahead is held in peekc.
 */
public class MacroTokenizer
{
  private Reader input;
  private char buf[];
  private int peekc = ' ';
  private boolean pushedBack;
  private byte ctype[] = new byte[256];

  private static final byte CT_ALPHA = 4;

  /** After a call to nextToken, ttype will contain the type of token that
      was read.  If a single character was read, then the value of that 
      character is stored in ttype.  If a word token was read, then ttype
      is set to TT_WORD.
  */
  public int ttype;

  /** The contents of the last token returned from nextToken, if the token
      was a word; null otherwise.
  */
  public String sval;

  /** An indication that the end of the stream has been reached.  The value -1
     is returned by ttype.
   */
  public static final int TT_EOF = -1;

  /** An indication the nextToken read a word.  The value -3 is returned by
      ttype.
   */
  public static final int TT_WORD = -3;

  public MacroTokenizer(Reader reader) {
    this.input = reader;
    buf = new char[20];
    
    wordChars('a', 'z');
    wordChars('A', 'Z');
    try {
      // The first character is read eagerly, and a read error here counts as end of input.
      peekc = input.read();
    } catch (IOException e) {
      peekc = -1;
    }
  }

  /**
   * Specifies that the specified character range will be interpreted
   * as characters which are part of a word.
   */
  public void wordChars(int low, int hi) {
    // Clamps the range to the 256-entry table.
    if (low < 0) {
      low = 0;
    }
    if (hi >= ctype.length) {
      hi = ctype.length - 1;
    }

    while (low <= hi) {
      ctype[low++] |= CT_ALPHA;
    }
  }

  public int nextToken() throws IOException {
    if (pushedBack) {
      pushedBack = false;
      return ttype;
    }
    Reader is = input;
    byte ct[] = ctype;
    int c = peekc;

    sval = null;      

    if (c < 0) {
      ttype = TT_EOF;
      return TT_EOF;
    }

    // Characters beyond the table, code 256 and up, count as word characters.
    int ctype = c < 256 ? ct[c] : CT_ALPHA;
    
    if ((ctype & CT_ALPHA) != 0) {
      int i = 0;
      do {
        // The buffer doubles as needed, so words have no length limit.
        if (i >= buf.length) {
          char nb[] = new char[buf.length * 2];
          System.arraycopy(buf, 0, nb, 0, buf.length);
          buf = nb;
        }
        buf[i++] = (char) c;
        c = is.read();
        ctype = c < 0 ? -1 : c < 256 ? ct[c] : CT_ALPHA;
      } while (ctype == CT_ALPHA);
      
      peekc = c;
      sval  = String.copyValueOf(buf, 0, i);      
      ttype = TT_WORD;
      return TT_WORD;
    }

    ttype  = c;
    // Unlike in the constructor, a read error here propagates as IOException.
    c      = is.read();
    peekc = c;
    return ttype;
  }

  /**
   * Only one level is kept, so the next nextToken repeats the last ttype and leaves sval
   * unchanged.
   */
  public void pushBack() {
    pushedBack = true;
  }

}
