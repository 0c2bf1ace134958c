/*
 * Validates one option of an array, row or cell and records it as a short index plus its value
 * string. The constructor looks the option name up in the table chosen by type, then checks the
 * value against the rule for that index. Keyword options need every whitespace-separated word,
 * compared in lower case, to be in an allowed word list; numeric options pass a character-class
 * test instead. An unknown name or a bad value makes the constructor throw a plain Exception, so a
 * built instance holds an index from one of the tables.
 */
package welmefen.parser.webtex;

import java.util.StringTokenizer;

import welmefen.constants.AttributeConstants;

class ArrayOpt implements AttributeConstants {

  short index = 0;
  String value = null;

  /**
   * Must equal the number of rows in array_opts, because the constructor loops to this count
   * rather than to the array length.
   */
  static final int NUM_ARRAY_OPTS = 11;
  /**
   * Each row pairs an option name, with its leading backslash, with the short index stored in
   * index; the constructor's switch picks the value rule from that index.
   */
  static Object[][] array_opts =
    {
      { "\\align", Short.valueOf((short) 29) },
      { "\\rowalign", Short.valueOf((short) 30) },
      { "\\colalign", Short.valueOf((short) 31) },
      { "\\rowlines", Short.valueOf((short) 34) },
      { "\\collines", Short.valueOf((short) 35) },
      { "\\frame", Short.valueOf((short) 36) },
      { "\\equalrows", Short.valueOf((short) 38) },
      { "\\equalcols", Short.valueOf((short) 39) },
      { "\\rowspacing", Short.valueOf((short) 32) },
      { "\\columnspacing", Short.valueOf((short) 33) },
      { "\\framespacing", Short.valueOf((short) 37) } };

  static final int NUM_ROW_OPTS = 2;
  /**
   * Row options reuse the index codes of the array table, so the same value rules apply to them.
   */
  static Object[][] row_opts =
    {
      { "\\rowalign", Short.valueOf((short) 30) },
      { "\\colalign", Short.valueOf((short) 31) } };

  static final int NUM_CELL_OPTS = 4;
  /**
   * The span options map to the codes that the constructor checks with integer_check.
   */
  static Object[][] cell_opts =
    {
      { "\\rowspan", Short.valueOf((short) 40) },
      { "\\colspan", Short.valueOf((short) 41) },
      { "\\rowalign", Short.valueOf((short) 30) },
      { "\\colalign", Short.valueOf((short) 31) } };

  /**
   * Allowed words for the align and rowalign codes; each value token is lower-cased before it is
   * compared with them.
   */
  static String[] array_align_opts =
    { "top", "bottom", "center", "baseline", "axis" };

  static String[] col_align_opts = { "left", "right", "center" };

  static String[] true_false_opts = { "true", "false" };

  static String[] line_opts = { "solid", "dashed", "none" };

  // type: 0 = array options, 1 = row options, 2 = cell options
  ArrayOpt(String name, String val, int type) throws Exception {
    boolean check = false;
    // If a name occurred twice in a table the last match would win; a type other than 0, 1 or 2
    // matches nothing, so the constructor throws.
    if (type == 0) {
      for (int i = 0; i < NUM_ARRAY_OPTS; i++)
        if (name.equals(array_opts[i][0])) {
          index = ((Short) array_opts[i][1]).shortValue();
          check = true;
        }
    }
    else if (type == 1) {
      for (int i = 0; i < NUM_ROW_OPTS; i++)
        if (name.equals(row_opts[i][0])) {
          index = ((Short) row_opts[i][1]).shortValue();
          check = true;
        }
    }
    if (type == 2)
      for (int i = 0; i < NUM_CELL_OPTS; i++)
        if (name.equals(cell_opts[i][0])) {
          index = ((Short) cell_opts[i][1]).shortValue();
          check = true;
        }
    if (!check)
      throw new Exception();

    // value keeps the raw text and val is the copy tokenized below; numeric cases set val to
    // empty, so the word-list loop sees no tokens and test may stay null.
    value = val;

    // test values
    String test[] = null;
    String opt = null;
    check = true;

    switch (index) {
      case 29 :
        // An align value starting with r is a row number: for "r3" the text "3" must pass
        // integer_check, and value becomes "baseline 3".
        if (val.charAt(0) == 'r') {
          val = "";
          check = integer_check(value.substring(1));
          value = "baseline " + value.substring(1);
        }
        else
          test = array_align_opts;
        break;
      case 30 :
        test = array_align_opts;
        break;
      case 31 :
        test = col_align_opts;
        break;
      case 32 :
      case 33 :
        val = "";
        check = float_check(value);
        break;
      case 34 :
      case 35 :
      case 36 :
        test = line_opts;
        break;
      case 37 :
        val = "";
        // For "0.5 1" there are two tokens and both pass float_check, so check stays true.
        check = two_float_check(value);
        break;
      case 38 :
      case 39 :
        test = true_false_opts;
        break;
      case 40 :
      case 41 :
        val = "";
        check = integer_check(value);
    }

    // test
    StringTokenizer st = new StringTokenizer(val); // tokenize
    // Each token must match some allowed word; check is only ANDed here, so when there are no
    // tokens the earlier numeric result decides.
    while (st.hasMoreTokens()) {
      opt = st.nextToken();
      boolean entry_check = false;
      for (int i = 0; i < test.length; i++) {
        if (opt.toLowerCase().equals(test[i]))
          entry_check = true;
      }
      check = check && entry_check;
    }

    if (!check) {
      throw new Exception();
    }

  } // ctor

  /**
   * Accepts any mix of digits and minus signs in any position, so "-" and "1-2" pass; an empty
   * string passes too, because the loop never runs.
   */
  private boolean integer_check(String s) throws Exception {
    boolean check = true;
    for (int i = 0; i < s.length(); i++)
      check =
        check
          && ((s.charAt(i) >= '0' && s.charAt(i) <= '9') || s.charAt(i) == '-');
    return (check);
  }

  /**
   * Same as integer_check, but a period is also allowed, so "0.5" and "-.25" pass.
   */
  private boolean float_check(String s) throws Exception {
    boolean check = true;
    for (int i = 0; i < s.length(); i++)
      check =
        check
          && ((s.charAt(i) >= '0' && s.charAt(i) <= '9')
            || s.charAt(i) == '-' || s.charAt(i) == '.');
    return (check);
  }

  /**
   * The count test comes first and && short-circuits, so nextToken is called only when exactly two
   * tokens exist.
   */
  private boolean two_float_check(String s) throws Exception {
    StringTokenizer stok = new StringTokenizer(s);
    return (
      (stok.countTokens() == 2)
        && float_check(stok.nextToken())
        && float_check(stok.nextToken()));
  }
}
