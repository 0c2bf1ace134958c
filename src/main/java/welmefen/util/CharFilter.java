/*
 * Rewrites characters and character references in the text between MathML tags through one of two
 * codepoint-keyed tables, one for incoming markup and one for outgoing, and leaves tag contents
 * untouched. Both tables are shared static state that starts from the built-in pairs in
 * initTables. Before any lookup, filter and filterEntity compare the configured map file path with
 * lastFile; when a new non-empty path appears, readMap restores the defaults and overlays the
 * file's [in and [out sections. Entity names resolve through EntityNames, and numeric references
 * through fixcode and Integer.decode. A mapped value is written back as a numeric reference when
 * it looks like a number, otherwise as a named one, while convertToDecimalReferences uses the same
 * token walk but never touches the tables.
 */
package welmefen.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

import welmefen.constants.EntityNames;
import welmefen.resources.Messages;

/**
 * For applying custom character mapping files, and for
 * converting entities to numeric codepoints.
 */
public class CharFilter {

  /**
   * Maps a codepoint found on input to its replacement spelling, such as 119964 to "0xF100"; the
   * value stays a string because filter decides from its first characters whether to write a
   * numeric or a named reference.
   */
  private static Hashtable<Integer, String> inTable = new Hashtable<Integer, String>(106);
  /**
   * Same shape as inTable for the outgoing direction; the defaults undo the inTable pairs, so
   * 0xF100 maps back to "0x1D49C", which is 119964.
   */
  private static Hashtable<Integer, String> outTable = new Hashtable<Integer, String>(106);

  /**
   * Path last handed to readMap, kept even when that read failed; starting empty means the first
   * non-empty configured path triggers a read.
   */
  private static String lastFile = "";
  /**
   * Turns on console diagnostics in getEntityChar, convertToChar and readMap; filtering results do
   * not depend on it.
   */
  private static boolean debug = false;

  static {
    // Loads the defaults at class load so filtering works with no map file configured.
    initTables();
  }

  /**
   * Filters characters & entities using the input mapping table.
   *
   * @param in   MathML string to filter
   */
  public static String filterIn(String in) {
    return filter(in, inTable);
  }

  /**
   * Filters characters & entities using the output mapping table.
   *
   * @param in   MathML string to filter
   */
  public static String filterOut(String in) {
    return filter(in, outTable);
  }

  private static String filter(String in, Hashtable<Integer, String> ht) {
    // Null and empty input both give null, not an empty string, so callers must check the result.
    if (in == null || in.length() == 0) {
      return null;
    }
    // re-read the map when a different, non-empty
    // character map file has been specified
    if (!DSIProductInfo.getCharMapFile().equals(lastFile)
        && !DSIProductInfo.getCharMapFile().equals("")) {
      // Because readMap stores the path before it opens the file, an unreadable path is tried once
      // and not again until the setting changes; an empty setting keeps whatever tables are
      // loaded.
      readMap();
    }
    StringBuffer sb = new StringBuffer();
    // Returning the delimiters as tokens lets the loop track whether it is inside a tag and copy
    // them back unchanged.
    StringTokenizer st = new StringTokenizer(in, "<>", true);
    boolean intag = false;
    String t;
    while (st.hasMoreTokens()) {
      t = st.nextToken();
      // Only a < seen outside a tag opens one; a second < inside a tag is copied as tag text, and
      // a > outside a tag is filtered as an ordinary character.
      if (!intag && t.equals("<")) {
        intag = true;
        sb.append(t);
      } else if (intag && t.equals(">")) {
        intag = false;
        sb.append(t);
      } else if (!intag) {
        // now loop through characters
        // check if in hashtable here
        // to do that, have to extract entity
        for (int i = 0; i < t.length(); i++) {
          String entity = "";
          if (t.charAt(i) == '&') {
            // The ; is searched only inside the current token, so a reference never spans a tag
            // boundary; moving i to the ; makes the loop resume after the reference.
            int endEntity = t.indexOf(';', i);
            if (endEntity > i) {
              entity = t.substring(i+1, endEntity);
              // move up index to include ';'
              i = endEntity;
            } else {
              // A & with no later ; in this token is looked up as the ampersand character itself.
              entity = "&";
            }
          } else {
            // Each UTF-16 unit is looked up alone, so a literal character above 0xFFFF is seen as
            // two surrogates and cannot match the supplementary keys in inTable; only references
            // reach those.
            entity = t.substring(i, i+1);
          }
          // 0xfffd is the not-found value shared with getEntityChar and convertToChar; no table
          // ever holds that key because convertToChar rejects it, so an unknown or malformed
          // reference falls through and is written out as it came in.
          int entitychar = 0xfffd;
          String entitystr = null;
          if (entity.length() > 1) {
            if (entity.charAt(0) == '#' && entity.length() > 1) {
              try {
                // fixcode turns "x1D49C" into "0x1D49C", which Integer.decode reads as 119964;
                // "#945" gives 945, and "#0x2225" passes through unchanged and also decodes as
                // hex. A leading 0 is read as octal, so "&#0100;" means 64.
                String fentity = fixcode(entity.substring(1));
                entitychar = Integer.decode(fentity).intValue();
              } catch (NumberFormatException nfe) {
                System.out.println(Messages.getString("Malformed numeric code: {0} -- will ignore this customization", entity));
              }
            } else {
              // getEntityChar returns a char, so a named reference can only reach keys up to
              // 0xFFFF.
              entitychar = getEntityChar(entity);
            }
            entitystr = (String)ht.get(Integer.valueOf(entitychar));
          } else if (entity.length() > 0) {
            // A mapping to an empty string deletes the character: entity becomes empty and nothing
            // is appended below.
            String newentity = (String)ht.get(Integer.valueOf(entity.charAt(0)));
            if (newentity != null) {
              if (newentity.length() < 1) {
                entity = newentity;
              } else {
                entitystr = newentity;
              }
            }
          }
          // Unmapped references are rebuilt from the captured text, so "&#x3B1;" keeps its
          // original spelling instead of being normalized.
          if (entitystr == null) {
            if (entity.length() > 1) {
              sb.append("&" + entity + ";");
            } else {
              sb.append(entity);
            }
          } else {
            // numeric code?
            if ((entitystr.toLowerCase().charAt(0) >= '0' && entitystr.toLowerCase().charAt(0) <= '9')
                || (entitystr.toLowerCase().charAt(0) == 'x' && getEntityChar(entitystr) == 0xfffd)) {
              // A value is written as a numeric reference when it starts with a digit, or starts
              // with x and is not a known entity name; otherwise it is a name. "0xF100" drops its
              // 0 to give "&#xF100;", "945" gives "&#945;" and "x3B1" gives "&#x3B1;".
              if (entitystr.startsWith("0x"))  {
                sb.append("&#" + entitystr.substring(1) + ";");
              } else {
                sb.append("&#" + entitystr + ";");
              }
            } else {
              // Any other value, such as a name read from the map file, is written as a named
              // reference.
              sb.append("&" + entitystr + ";");
            }
          }
        }
      } else {
        // Text inside a tag, attribute values included, is never filtered.
        sb.append(t);
      }
    }
    return sb.toString();
  }

  /**
   * Filters an entity using the input mapping table.
   *
   * @param entity   entity string to filter
   */
  public static String filterEntityIn(String entity) {
    return filterEntity(entity, inTable);
  }

  public static String filterEntityOut(String entity) {
    return filterEntity(entity, outTable);
  }

  /**
   * Works like filter on a single reference given without & and ;, and returns it in the same bare
   * form, such as "#xF100" for "#x1D49C" with inTable. entity must not be null.
   */
  private static String filterEntity(String entity, Hashtable<Integer, String> ht) {
    if (!DSIProductInfo.getCharMapFile().equals(lastFile)
        && !DSIProductInfo.getCharMapFile().equals("")) {
      readMap();
    }
    int entitychar = 0xfffd;
    String entitystr = null;
    // An empty entity skips every lookup and is returned as is.
    if (entity.length() > 0) {
      if (entity.charAt(0) == '#') {
        try {
          String fentity = fixcode(entity.substring(1));
          entitychar = Integer.decode(fentity).intValue();
        } catch (NumberFormatException nfe) {
          System.out.println(Messages.getString("Malformed numeric code: {0} -- will ignore this customization", entity));
        }
      } else {
        entitychar = getEntityChar(entity);
      }
      entitystr = (String)ht.get(Integer.valueOf(entitychar));
    }
    if (entitystr == null) {
      // A reference that resolved but has no mapping is normalized to lowercase hex: "#953"
      // becomes "#x3b9". Only unresolved input comes back untouched.
      if (entitychar != 0xfffd) {
        return "#x" + Integer.toHexString(entitychar);
      } else {
        return entity;
      }
    }
    // numeric code?
    if ((entitystr.toLowerCase().charAt(0) >= '0' && entitystr.toLowerCase().charAt(0) <= '9')
        || (entitystr.toLowerCase().charAt(0) == 'x' && getEntityChar(entitystr) == 0xfffd)) {
      // Same numeric-versus-name rule as in filter, without the & and ; wrapping: "0xF100" yields
      // "#xF100".
      if (entitystr.startsWith("0x"))  {
        return "#" + entitystr.substring(1);
      } else {
        return "#" + entitystr;
      }
    } else {
      return entitystr;
    }
  }

  /**
   * EntityNames.get gives 0xfffd for names it does not know, and that value serves as the
   * not-found marker throughout this class.
   */
  private static char getEntityChar(String in) {
    // for mapping entities to numeric references
    // returns default value 0xfffd if can't find entity
    char symbol = EntityNames.get(in);
    if (symbol == 0xfffd && debug) {
      System.out.println("unknown entity: " + in);
    }
    return symbol;
  }

  /**
   * Used by readMap to turn each map-file token into a codepoint, trying it as an entity name
   * first and then as a number; returns -1 when neither works.
   */
  private static int convertToChar(String in) {
    // determine whether entity is actually entity name
    // or numeric reference
    int outch = (int)getEntityChar(in);
    if (outch == 0xfffd) {
      // not an entity name
      try {
        // Integer.decode accepts 0x, 0X and # as hex prefixes and reads a leading 0 as octal, so
        // tokens "0x1D49C", "x1D49C" and "#1D49C" all give 119964, while "0100" gives 64.
        outch = Integer.decode(fixcode(in)).intValue();
      } catch (NumberFormatException nfe) {
        if (debug) {
          System.out.println("unknown entity: " + in);
        }
      }
    }
    if (outch != 0xfffd) {
      return outch;
    } else {
      return -1;
    }
  }

  /**
   * Prefixes a 0 when the text starts with x or X, so "x3B1" becomes "0x3B1"; other text is
   * returned unchanged. orig must be non-empty, since its first character is read.
   */
  private static String fixcode(String orig) {
    // decode doesn't do well with 'x123'
    // or 'X123' strings
    // hence, change to '0x123' strings
    // for input to decode
    if (orig.toLowerCase().charAt(0) == 'x') {
      return "0" + orig;
    } else {
      return orig;
    }
  }

  /**
   * Rewrites only numeric references to decimal, e.g. "&#x3B1;" becomes "&#945;". Names, literal
   * characters and text inside tags are copied through, and the character map is neither read nor
   * applied. in must not be null.
   */
  public static String convertToDecimalReferences(String in) {
    StringBuffer sb = new StringBuffer();
    StringTokenizer st = new StringTokenizer(in, "<>", true);
    boolean intag = false;
    String t;
    while (st.hasMoreTokens()) {
      t = st.nextToken();
      if (!intag && t.equals("<")) {
        intag = true;
        sb.append(t);
      } else if (intag && t.equals(">")) {
        intag = false;
        sb.append(t);
      } else if (!intag) {
        // now loop through characters
        // to do that, have to extract entity
        for (int i = 0; i < t.length(); i++) {
          String entity = "";
          if (t.charAt(i) == '&') {
            int endEntity = t.indexOf(';', i);
            if (endEntity > i) {
              entity = t.substring(i+1, endEntity);
              // move up index to include ';'
              i = endEntity;
            } else {
              entity = "&";
            }
          } else {
            entity = t.substring(i, i+1);
          }
          String entitystr = null;
          // Only references whose text after & starts with # and has more after it are converted;
          // names and single characters are left for the copy below.
          if (entity.length() > 0 && entity.charAt(0) == '#' && entity.length() > 1) {
            try {
              String fentity = fixcode(entity.substring(1));
              // Integer.toString of the decoded value is decimal: "#x3B1" and "#0x3B1" both give
              // "945". A leading 0 means octal, so "&#010;" becomes "&#8;".
              entitystr = Integer.decode(fentity).toString();
            } catch (NumberFormatException nfe) {
              System.out.println(Messages.getString("Malformed numeric code: {0} -- will not convert to decimal reference", entity));
            }
          }
          // A reference Integer.decode rejected, like any name, is copied back in its original
          // form.
          if (entitystr == null) {
            if (entity.length() > 1) {
              sb.append("&" + entity + ";");
            } else {
              sb.append(entity);
            }
          } else {
            sb.append("&#" + entitystr + ";");
          }
        }
      } else {
        sb.append(t);
      }
    }
    return sb.toString();
  }

  /**
   * Reloads both tables from the configured map file. Lines whose trimmed text starts with # are
   * skipped, and a line starting with [in or [out, in any case, selects the table. Each later line
   * with at least two whitespace-separated tokens adds one pair, while lines before the first
   * header are ignored.
   */
  private static void readMap() {
    BufferedReader in;
    boolean forInTable = false;
    boolean forOutTable = false;
    try {
      // Recorded before the open so that a missing or unreadable file is not retried on every
      // filter call.
      lastFile = DSIProductInfo.getCharMapFile();
      in = new BufferedReader(new FileReader(lastFile));
      if (debug) {
        System.out.println("read charmap file: " + lastFile);
      }
      try {
        // Defaults are restored only once the file has opened, so file entries override defaults
        // key by key, and a file that cannot be opened leaves the current tables, custom or
        // default, in place.
        initTables();
        String s;
        // scan for lines.
        while ( (s = in.readLine()) != null) {
          if (s.trim().startsWith("#")) {
            // this is a comment line
            // do nothing
          } else if (!forInTable
              && s.trim().toLowerCase().startsWith("[in")) {
            // Repeating the header of the current section is not a switch; such a line is treated
            // as a possible mapping instead.
            forInTable = true;
            forOutTable = false;
          } else if (!forOutTable
              && s.trim().toLowerCase().startsWith("[out")) {
            forInTable = false;
            forOutTable = true;
          } else if (forInTable || forOutTable) {
            StringTokenizer st = new StringTokenizer(s);
            // Only the first two tokens count; a line with fewer is ignored and extra tokens are
            // dropped.
            if (st.countTokens() >= 2) {
              String first = st.nextToken();
              String second = st.nextToken();
              if (debug) {
                if (forInTable) {
                  System.out.println("read IN codes: " + first + "  " + second);
                } else if (forOutTable) {
                  System.out.println("read OUT codes: " + first + "  " + second);
                } else {
                  System.out.println("read codes: " + first + "  " + second);
                }
              }
              int firstc = -1;
              int secondc = -1;
              // Both tokens must resolve, through a name or a number, before the pair is kept. The
              // first gives the key, while the second is stored as typed, because filter reads its
              // spelling to choose a numeric or named reference on output.
              firstc = convertToChar(first);
              secondc = convertToChar(second);
              if (firstc != -1 && secondc != -1) {
                if (forInTable) {
                  inTable.put(Integer.valueOf(firstc), second);
                } else if (forOutTable) {
                  outTable.put(Integer.valueOf(firstc), second);
                }
              } else {
                if (debug) {
                  System.out.println("Problem customizing codepoints:");
                  System.out.println("\t" + "Malformed number string(s): " + first + " or " + second);
                  System.out.println("\twill ignore this customization");
                }
              }
            }
          }
        }
      } finally {
        // The reader is closed even when reading a line throws.
        in.close();
      }
    } catch (Exception e) {
      // Any failure, including one mid-file, is silent unless debug is on; pairs already added
      // stay in the tables.
      if (debug) {
        System.out.println("Can't read character map file: " + lastFile + "\n"
            + "\t will use default values");
      }
    }
  }

  /**
   * Resets both tables to the built-in pairs; readMap calls this before applying a file, so
   * entries from an earlier file do not survive a change of file.
   */
  private static void initTables() {
    inTable.clear();
    // inTable keys are written in decimal and outTable keys in hex, but both are plain codepoints;
    // the values carry a 0x prefix so filter emits them as hex references.
    outTable.clear();
    // Put the hashtable of char values to replacement codes here.
    // note: all comment lines in a map file need to start with #

    // mathScriptA
    inTable.put(Integer.valueOf(119964), "0xF100");

    // skip missing chars
    inTable.put(Integer.valueOf(119966), "0xF102");
    inTable.put(Integer.valueOf(119967), "0xF103");

    // skip missing chars
    inTable.put(Integer.valueOf(119970), "0xF106");

    // skip missing chars
    inTable.put(Integer.valueOf(119973), "0xF109");
    inTable.put(Integer.valueOf(119974), "0xF10A");

    // skip missing chars
    inTable.put(Integer.valueOf(119977), "0xF10D");
    inTable.put(Integer.valueOf(119978), "0xF10E");
    inTable.put(Integer.valueOf(119979), "0xF10F");
    inTable.put(Integer.valueOf(119980), "0xF110");

    // skip missing char
    inTable.put(Integer.valueOf(119982), "0xF112");
    inTable.put(Integer.valueOf(119983), "0xF113");
    inTable.put(Integer.valueOf(119984), "0xF114");
    inTable.put(Integer.valueOf(119985), "0xF115");
    inTable.put(Integer.valueOf(119986), "0xF116");
    inTable.put(Integer.valueOf(119987), "0xF117");
    inTable.put(Integer.valueOf(119988), "0xF118");
    inTable.put(Integer.valueOf(119989), "0xF119");

    // mathFraktur A
    inTable.put(Integer.valueOf(120068), "0xF000");
    inTable.put(Integer.valueOf(120069), "0xF001");
    // skip missing char
    inTable.put(Integer.valueOf(120071), "0xF003");
    inTable.put(Integer.valueOf(120072), "0xF004");
    inTable.put(Integer.valueOf(120073), "0xF005");
    inTable.put(Integer.valueOf(120074), "0xF006");
    // skip missing chars
    inTable.put(Integer.valueOf(120077), "0xF009");
    inTable.put(Integer.valueOf(120078), "0xF00A");
    inTable.put(Integer.valueOf(120079), "0xF00B");
    inTable.put(Integer.valueOf(120080), "0xF00C");
    inTable.put(Integer.valueOf(120081), "0xF00D");
    inTable.put(Integer.valueOf(120082), "0xF00E");
    inTable.put(Integer.valueOf(120083), "0xF00F");
    inTable.put(Integer.valueOf(120084), "0xF010");
    // skip missing char
    inTable.put(Integer.valueOf(120086), "0xF012");
    inTable.put(Integer.valueOf(120087), "0xF013");
    inTable.put(Integer.valueOf(120088), "0xF014");
    inTable.put(Integer.valueOf(120089), "0xF015");
    inTable.put(Integer.valueOf(120090), "0xF016");
    inTable.put(Integer.valueOf(120091), "0xF017");
    inTable.put(Integer.valueOf(120092), "0xF018");

    // skip missing char
    inTable.put(Integer.valueOf(120094), "0xF01A");
    inTable.put(Integer.valueOf(120095), "0xF01B");
    inTable.put(Integer.valueOf(120096), "0xF01C");
    inTable.put(Integer.valueOf(120097), "0xF01D");
    inTable.put(Integer.valueOf(120098), "0xF01E");
    inTable.put(Integer.valueOf(120099), "0xF01F");
    inTable.put(Integer.valueOf(120100), "0xF020");
    inTable.put(Integer.valueOf(120101), "0xF021");
    inTable.put(Integer.valueOf(120102), "0xF022");
    inTable.put(Integer.valueOf(120103), "0xF023");
    inTable.put(Integer.valueOf(120104), "0xF024");
    inTable.put(Integer.valueOf(120105), "0xF025");
    inTable.put(Integer.valueOf(120106), "0xF026");
    inTable.put(Integer.valueOf(120107), "0xF027");
    inTable.put(Integer.valueOf(120108), "0xF028");
    inTable.put(Integer.valueOf(120109), "0xF029");
    inTable.put(Integer.valueOf(120110), "0xF02A");
    inTable.put(Integer.valueOf(120111), "0xF02B");
    inTable.put(Integer.valueOf(120112), "0xF02C");
    inTable.put(Integer.valueOf(120113), "0xF02D");
    inTable.put(Integer.valueOf(120114), "0xF02E");
    inTable.put(Integer.valueOf(120115), "0xF02F");
    inTable.put(Integer.valueOf(120116), "0xF030");
    inTable.put(Integer.valueOf(120117), "0xF031");
    inTable.put(Integer.valueOf(120118), "0xF032");
    inTable.put(Integer.valueOf(120119), "0xF033");
    // mathDoubleStruck A
    inTable.put(Integer.valueOf(120120), "0xF080");
    inTable.put(Integer.valueOf(120121), "0xF081");
    // skip missing char
    inTable.put(Integer.valueOf(120123), "0xF083");
    inTable.put(Integer.valueOf(120124), "0xF084");
    inTable.put(Integer.valueOf(120125), "0xF085");
    inTable.put(Integer.valueOf(120126), "0xF086");
    // skip missing char
    inTable.put(Integer.valueOf(120128), "0xF088");
    inTable.put(Integer.valueOf(120129), "0xF089");
    inTable.put(Integer.valueOf(120130), "0xF08A");
    inTable.put(Integer.valueOf(120131), "0xF08B");
    inTable.put(Integer.valueOf(120132), "0xF08C");
    // skip missing char
    inTable.put(Integer.valueOf(120134), "0xF08E");
    // skip missing chars
    inTable.put(Integer.valueOf(120138), "0xF092");
    inTable.put(Integer.valueOf(120139), "0xF093");
    inTable.put(Integer.valueOf(120140), "0xF094");
    inTable.put(Integer.valueOf(120141), "0xF095");
    inTable.put(Integer.valueOf(120142), "0xF096");
    inTable.put(Integer.valueOf(120143), "0xF097");
    inTable.put(Integer.valueOf(120144), "0xF098");
    // skip missing chars
    inTable.put(Integer.valueOf(120484), "0x0131");
    inTable.put(Integer.valueOf(120485), "0x0237");

    // inTable end

    // outTable starts here

    // mathScriptA
    outTable.put(Integer.valueOf(0xf100), "0x1D49C");

    // skip missing chars
    outTable.put(Integer.valueOf(0xf102), "0x1D49E");
    outTable.put(Integer.valueOf(0xf103), "0x1D49F");

    // skip missing chars
    outTable.put(Integer.valueOf(0xf106), "0x1D4A2");

    // skip missing chars
    outTable.put(Integer.valueOf(0xf109), "0x1D4A5");
    outTable.put(Integer.valueOf(0xf10a), "0x1D4A6");

    // skip missing chars
    outTable.put(Integer.valueOf(0xf10d), "0x1D4A9");
    outTable.put(Integer.valueOf(0xf10e), "0x1D4AA");
    outTable.put(Integer.valueOf(0xf10f), "0x1D4AB");
    outTable.put(Integer.valueOf(0xf110), "0x1D4AC");

    // skip missing char
    outTable.put(Integer.valueOf(0xf112), "0x1D4AE");
    outTable.put(Integer.valueOf(0xf113), "0x1D4AF");
    outTable.put(Integer.valueOf(0xf114), "0x1D4B0");
    outTable.put(Integer.valueOf(0xf115), "0x1D4B1");
    outTable.put(Integer.valueOf(0xf116), "0x1D4B2");
    outTable.put(Integer.valueOf(0xf117), "0x1D4B3");
    outTable.put(Integer.valueOf(0xf118), "0x1D4B4");
    outTable.put(Integer.valueOf(0xf119), "0x1D4B5");

    // mathFraktur A
    outTable.put(Integer.valueOf(0xf000), "0x1D504");
    outTable.put(Integer.valueOf(0xf001), "0x1D505");

    // skip missing char
    outTable.put(Integer.valueOf(0xf003), "0x1D507");
    outTable.put(Integer.valueOf(0xf004), "0x1D508");
    outTable.put(Integer.valueOf(0xf005), "0x1D509");
    outTable.put(Integer.valueOf(0xf006), "0x1D50A");

    // skip missing chars
    outTable.put(Integer.valueOf(0xf009), "0x1D50D");
    outTable.put(Integer.valueOf(0xf00a), "0x1D50E");
    outTable.put(Integer.valueOf(0xf00b), "0x1D50F");
    outTable.put(Integer.valueOf(0xf00c), "0x1D510");
    outTable.put(Integer.valueOf(0xf00d), "0x1D511");
    outTable.put(Integer.valueOf(0xf00e), "0x1D512");
    outTable.put(Integer.valueOf(0xf00f), "0x1D513");
    outTable.put(Integer.valueOf(0xf010), "0x1D514");

    // skip missing char
    outTable.put(Integer.valueOf(0xf012), "0x1D516");
    outTable.put(Integer.valueOf(0xf013), "0x1D517");
    outTable.put(Integer.valueOf(0xf014), "0x1D518");
    outTable.put(Integer.valueOf(0xf015), "0x1D519");
    outTable.put(Integer.valueOf(0xf016), "0x1D51A");
    outTable.put(Integer.valueOf(0xf017), "0x1D51B");
    outTable.put(Integer.valueOf(0xf018), "0x1D51C");

    // skip missing char
    outTable.put(Integer.valueOf(0xf01a), "0x1D51E");
    outTable.put(Integer.valueOf(0xf01b), "0x1D51F");
    outTable.put(Integer.valueOf(0xf01c), "0x1D520");
    outTable.put(Integer.valueOf(0xf01d), "0x1D521");
    outTable.put(Integer.valueOf(0xf01e), "0x1D522");
    outTable.put(Integer.valueOf(0xf01f), "0x1D523");
    outTable.put(Integer.valueOf(0xf020), "0x1D524");
    outTable.put(Integer.valueOf(0xf021), "0x1D525");
    outTable.put(Integer.valueOf(0xf022), "0x1D526");
    outTable.put(Integer.valueOf(0xf023), "0x1D527");
    outTable.put(Integer.valueOf(0xf024), "0x1D528");
    outTable.put(Integer.valueOf(0xf025), "0x1D529");
    outTable.put(Integer.valueOf(0xf026), "0x1D52A");
    outTable.put(Integer.valueOf(0xf027), "0x1D52B");
    outTable.put(Integer.valueOf(0xf028), "0x1D52C");
    outTable.put(Integer.valueOf(0xf029), "0x1D52D");
    outTable.put(Integer.valueOf(0xf02a), "0x1D52E");
    outTable.put(Integer.valueOf(0xf02b), "0x1D52F");
    outTable.put(Integer.valueOf(0xf02c), "0x1D530");
    outTable.put(Integer.valueOf(0xf02d), "0x1D531");
    outTable.put(Integer.valueOf(0xf02e), "0x1D532");
    outTable.put(Integer.valueOf(0xf02f), "0x1D533");
    outTable.put(Integer.valueOf(0xf030), "0x1D534");
    outTable.put(Integer.valueOf(0xf031), "0x1D535");
    outTable.put(Integer.valueOf(0xf032), "0x1D536");
    outTable.put(Integer.valueOf(0xf033), "0x1D537");

    // mathDoubleStruck A
    outTable.put(Integer.valueOf(0xf080), "0x1D538");
    outTable.put(Integer.valueOf(0xf081), "0x1D539");

    // skip missing char
    outTable.put(Integer.valueOf(0xf083), "0x1D53B");
    outTable.put(Integer.valueOf(0xf084), "0x1D53C");
    outTable.put(Integer.valueOf(0xf085), "0x1D53D");
    outTable.put(Integer.valueOf(0xf086), "0x1D53E");

    // skip missing char
    outTable.put(Integer.valueOf(0xf088), "0x1D540");
    outTable.put(Integer.valueOf(0xf089), "0x1D541");
    outTable.put(Integer.valueOf(0xf08a), "0x1D542");
    outTable.put(Integer.valueOf(0xf08b), "0x1D543");
    outTable.put(Integer.valueOf(0xf08c), "0x1D544");

    // skip missing char
    outTable.put(Integer.valueOf(0xf08e), "0x1D546");

    // skip missing chars
    outTable.put(Integer.valueOf(0xf092), "0x1D54A");
    outTable.put(Integer.valueOf(0xf093), "0x1D54B");
    outTable.put(Integer.valueOf(0xf094), "0x1D54C");
    outTable.put(Integer.valueOf(0xf095), "0x1D54D");
    outTable.put(Integer.valueOf(0xf096), "0x1D54E");
    outTable.put(Integer.valueOf(0xf097), "0x1D54F");
    outTable.put(Integer.valueOf(0xf098), "0x1D550");

    // skip missing chars
    outTable.put(Integer.valueOf(0x0131), "0x1D6A4");
    outTable.put(Integer.valueOf(0x0237), "0x1D6A5");

    // outTable ends here
  }

  public static boolean getDebug() {
    return debug;
  }

  /**
   * Only changes console diagnostics; malformed numeric references are printed by filter and
   * filterEntity whatever this flag says.
   */
  public static void setDebug(boolean doDebug) {
    debug = doDebug;
  }

  /**
   * Hand-run check that configures product info and a map file, so the first filter call reads
   * that file. It then prints each sample through inTable after a dashed line and through outTable
   * after a starred one.
   */
  public static void main(String [] argv) {
    DSIProductInfo.setVersionInfo(4, 0);
    DSIProductInfo.setXMetaLCustomDir("/Volumes/C/Program Files/XMetaL 7.0/Author");
    DSIProductInfo.setCharMapFile("/Volumes/C/Program Files/XMetaL 7.0/Author/MathFlow/auxiliary/charmap.txt");

    // &#x03B1; resolves to 945, which no default table maps, so it comes back unchanged unless the
    // map file adds that key.
    String inWebEQ = "<math><mrow><mi>aa&#x03B1;x</mi></mrow></math>";
    System.out.println("----------\n" + filterIn(inWebEQ));
    System.out.println("**********\n" + filterOut(inWebEQ));
    // With 0x already after the #, fixcode leaves the text alone and Integer.decode still reads it
    // as hex 0x2225.
    inWebEQ = "<math><mrow><mi>aa&#0x2225;x</mi></mrow></math>";
    System.out.println("----------\n" + filterIn(inWebEQ));
    System.out.println("**********\n" + filterOut(inWebEQ));
    // Bare-reference form: with no mapping for 953, each call prints "#x3b9".
    inWebEQ = "#953";
    System.out.println("----------\n" + filterEntityIn(inWebEQ));
    System.out.println("**********\n" + filterEntityOut(inWebEQ));
    // Decodes as hex to 949, printed as "#x3b5" unless a table maps it.
    inWebEQ = "#0x03b5";
    System.out.println("----------\n" + filterEntityIn(inWebEQ));
    System.out.println("**********\n" + filterEntityOut(inWebEQ));
    // A name goes through EntityNames; if it resolves and has no mapping the result is its hex
    // form, otherwise the name itself.
    inWebEQ = "alpha";
    System.out.println("----------\n" + filterEntityIn(inWebEQ));
    System.out.println("**********\n" + filterEntityOut(inWebEQ));

    // Ends the process with status 0 once the samples are printed.
    System.exit(0);
  }

}
