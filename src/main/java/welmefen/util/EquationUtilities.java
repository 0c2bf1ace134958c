package welmefen.util;

import welmefen.app.Equation;
import welmefen.constants.TNormalizationException;
import welmefen.editor.Template;
import welmefen.parser.mathml.P2CConverter;
import welmefen.parser.mathml.P2CConverterException;
import welmefen.schema.Box;
import welmefen.schema.ContentBox;
import welmefen.schema.MRow;
import welmefen.schema.Normalizer;

/** Some utilities for getting equation expressions, output conversion, etc. */
public class EquationUtilities {
  
  
  /** Convert equation to mixed markup string */
  public static final int MIXED_MARKUP = 0;
  
  /** Convert equation to presentation markup string */
  public static final int PRESENTATION = 1;
  
  /** Convert equation to content markup string */
  public static final int CONTENT = 2;
  
  /** Convert equation to normalized presentation markup string */
  public static final int NORMALIZED_PRESENTATION = 3;
  
  /** Convert equation to regular presentation markup string */
  public static final int REGULAR_PRESENTATION = 4;
  
  
  /** Print nicely formatted string */
  public static final int PRETTY_PRINT = 0;
  
  /** Strip out white space from string */
  public static final int PACKED = 1;
  
  /** Strip out white space and escape string */
  public static final int PACKED_AND_ESCAPED = 2;
  
  /** Strip out white space from string and wrap long lines */
  public static final int PACKED_AND_WRAPPED = 3;
  
  
  /** Entity name character reference type */
  public static final int ENTITY_NAMES = 0;
  
  /** Numerical character reference type */
  public static final int NUMERICAL_REFERENCES = 1;
  
  /** Unicode character reference type */
  public static final int UNICODE = 2;
  
  /** Pass through character reference type */
  public static final int PASS_THROUGH = 3;
  
  /** Entity or numerical character reference type */
  public static final int ENTITY_OR_NUMERICAL = 4;
  
  
  /** Do not escape special chars */
  public static final int ESCAPE_NONE = 0;
  
  /** Escape special chars */
  public static final int ESCAPE_SPECIAL = 1;
  
  /** Escape all chars (except above char 127) */
  public static final int ESCAPE_ALL = 2;
  
  
  /** The output handler (currently headless) */
  private static OutputHandlerInterface oh = new HeadlessOutputHandler(new StringBuffer());
  
  
  
  /** Check if equation is empty */
  public static boolean isEquationEmpty(Equation eq) {
    
    // Empty if no root box kids
    if (eq.root.getNumChildren() == 0) return(true);
    
    else if (eq.root.getNumChildren() == 1) {
      
      // The root's only child; an equation with several root children is never empty.
      Box top = eq.root.getChild(0);
      
      // Empty if root's single kid is mrow and mrow is empty or contains only a template
      if (top instanceof MRow) {
        if (top.getNumChildren() == 0) return(true);
        else if (top.getNumChildren() == 1 && top.getChild(0) instanceof Template) return(true);
      }
      
    }
    
    return(false);
    
  }
  
  
  
  /** Check if equation is selectable */
  public static boolean isEquationSelectable(Equation eq) {
    
    // No kids, we're not selectable
    if (eq.root.getNumChildren() == 0) return(false);
    
    else if (eq.root.getNumChildren() == 1) {
      
      Box top = eq.root.getChild(0);
      
      // Not selectable if root's single kid is mrow with no kids
      if (top instanceof MRow) {
        if (top.getNumChildren() == 0) return(false);
        else if (top.getNumChildren() == 1) {
          
          // Or if nested single-kid mrows end in an mrow containing no kids
          while (top instanceof MRow && top.getNumChildren() == 1) top = top.getChild(0);
          // After descending the chain of single-child mrows, an empty innermost mrow leaves
          // nothing to select. For example, mrow(mrow(mrow())) is not selectable. Unlike
          // isEquationEmpty, a lone Template still counts as selectable.
          if (top instanceof MRow && top.getNumChildren() == 0) return (false);
          
        }
      }
      
    }
    
    return (true);
    
  }
  
  
  
  /** Get formatted mathml representation of this equation with selection only attribute */
  public static String getFormattedMathML(Equation eq, int markupType, int formatLevel, boolean namespaceAttr, String namespacePrefix, int characterType, boolean selectionOnly) {
    
    // This overload uses no escaping and no cursor output, and always filters characters.
    return(getFormattedMathML(eq, markupType, formatLevel, namespaceAttr, namespacePrefix, characterType, ESCAPE_NONE, selectionOnly, false, true));
    
  }
  
  
  
  /** Full blown getFormattedMathML method */
  public static String getFormattedMathML(Equation eq, int markupType, int formatLevel, boolean namespaceAttr, String namespacePrefix, int characterType, int escapePref, boolean selectionOnly, boolean outputCursor, boolean filterChars) {
    
    // If we got an empty equation, output empty <math> tag or empty mrow root tag
    
    boolean isEmpty = isEquationEmpty(eq);
    
    // With selectionOnly set, nothing is printed for an empty equation.
    if (isEmpty) {
      if (!selectionOnly) {
        if (markupType == EquationUtilities.CONTENT) {
          oh.println("<math>");
          oh.println("</math>");
        }
        else {
          oh.println("<math>");
          oh.println("  <mrow>");
          oh.println("  </mrow>");
          oh.println("</math>");
        }
      }
    }
    
    else if (markupType == EquationUtilities.CONTENT ||
            markupType == EquationUtilities.NORMALIZED_PRESENTATION ||
            markupType == EquationUtilities.REGULAR_PRESENTATION) {
      
      
      // Layout and normalization run on the result of getCopy, not on eq.root itself.
      Box root = eq.root.getCopy();
      ContentBox markupRoot = new ContentBox(eq);
      // The presentation root and the content root are linked both ways before the conversion.
      root.cpeer = markupRoot;
      markupRoot.ppeer = root;
      
      try {
        
        // The order is layout, then normalize, then convert, and conversion happens only for
        // CONTENT.
        root.layout();
        Normalizer.normalize(root, markupType);
        if (markupType == EquationUtilities.CONTENT) P2CConverter.convert(root, markupRoot);
        
      } catch(TNormalizationException tne) {
        // Only CONTENT gives up on a normalization failure. The presentation types fall through
        // and print the copy as it stands.
        if (markupType == EquationUtilities.CONTENT) return("couldn't convert to content markup");
      } catch(P2CConverterException pce) {
        pce.printStackTrace();
        return("couldn't convert to content markup");
      }
      
      // The boolean after the prefix is true for content and mixed output and false for
      // presentation output.
      if (markupType == EquationUtilities.CONTENT ) root.printSelected("", oh, selectionOnly, namespaceAttr, namespacePrefix, true, characterType, escapePref, outputCursor);
      else root.printSelected("", oh, selectionOnly, namespaceAttr, namespacePrefix, false, characterType, escapePref, outputCursor);
    }
    
    else {
      if (markupType == EquationUtilities.PRESENTATION) eq.root.printSelected("", oh, selectionOnly, namespaceAttr, namespacePrefix, false, characterType, escapePref, outputCursor);
      // else mixed markup
      else eq.root.printSelected("", oh, selectionOnly, namespaceAttr, namespacePrefix, true, characterType, escapePref, outputCursor);
    }
    
    // oh is one static handler shared by every call. Its text is read here, and oh is closed
    // before returning.
    String result = oh.getString();
    
    // PRETTY_PRINT and unknown levels leave the result untouched. PACKED_AND_ESCAPED does its own
    // whitespace stripping inside escapeHTML.
    if (formatLevel == EquationUtilities.PACKED) {
      result = stripWhiteSpace(result,false);
    } else if (formatLevel == EquationUtilities.PACKED_AND_ESCAPED) {
      result = escapeHTML(result);
    } else if (formatLevel == EquationUtilities.PACKED_AND_WRAPPED) {
      result = stripWhiteSpace(result, true);
    }
    
    oh.close();
    
    // Only the double-escaped getters skip the character filter.
    if (filterChars) return(CharFilter.filterOut(result));
    else return(result);
    
  }
  
  
  
  /** Strip whitespace from string */
  private static String stripWhiteSpace(String s, boolean linewrap) {
    // this method returns its argument but with whitespace stripped,
    // whitespace is any number of spaces,tabs,newlines, or carriage returns
    // it also strips whitespace between xml element tags
    StringBuffer out = new StringBuffer();
    // stripws turns on after '>'. A whitespace run after that collapses to one space, and
    // whitespace right before '<' is removed. For example, "<mi> x </mi>" becomes "<mi>x</mi>".
    boolean stripws = false;
    boolean insertBreak = false;
    int charsInLine = 0;
    
    for (int i = 0; i < s.length(); i++) {
      if( insertBreak ) {
        out.append('\n');
        charsInLine = 0;
        insertBreak = false;
      }
      
      if (s.charAt(i) == '<') {
        stripws=false;
        
        // backtrack for whitespace
        int j;
        // The backtrack stops at '\n', so line breaks already inserted for wrapping survive.
        for (j=out.length(); j>0 && Character.isWhitespace(out.charAt(j-1)) && out.charAt(j-1)!='\n'; j--);
        // lose the whitespace
        out = new StringBuffer(out.toString().substring(0,j));
      } else if (s.charAt(i) == '>') {
        stripws=true;
        // Breaks go in only after a '>', once the current line has passed 70 characters. Lines are
        // never split inside text.
        if (linewrap && charsInLine > 70) insertBreak = true;
        out.append('>');
        // skip trailing whitespace following an element close
        for ( ; i+1<s.length() && Character.isWhitespace(s.charAt(i+1)); i++);
        continue;
      }
      if ((Character.isWhitespace(s.charAt(i)))&&stripws) {
        out.append(" ");
        charsInLine++;
        // collapse the rest of the whitespace run
        for ( ; i+1<s.length() && Character.isWhitespace(s.charAt(i+1)); i++);
      } else {
        out.append(s.charAt(i));
        charsInLine++;
      }
    }
    return(out.toString());
  }
  
  
  
  /** Escape HTML chars */
  private static String escapeHTML(String s) {
    StringBuffer out = new StringBuffer();
    boolean stripws = false;
    boolean inMtext = false;
    
    for (int i = 0; i < s.length(); i++) {
      
      if (s.charAt(i) == '<') {
        stripws=false;
        // Between <mtext> and </mtext>, '>' does not start stripping, so spaces in text are kept
        // and encoded as %20.
        if ((s.toString().substring(i,i+7)).equals("<mtext>")) inMtext = true;
        else if ((s.toString().substring(i,i+8)).equals("</mtext>")) inMtext = false;
      }
      if ((s.charAt(i) == '>') && (!inMtext)) stripws=true;
      // This applies percent-encoding to + & ? = < > and space. Whitespace after a tag outside
      // mtext is dropped instead.
      if (s.charAt(i) == '+') out.append("%2B");
      else if (s.charAt(i) == '&') out.append("%26");
      else if (s.charAt(i) == '?') out.append("%3F");
      else if (s.charAt(i) == '=') out.append("%3D");
      else if (s.charAt(i) == '<') out.append("%3C");
      else if (s.charAt(i) == '>') out.append("%3E");
      else if ((Character.isWhitespace(s.charAt(i)))&&stripws) continue;
      else if (s.charAt(i) == ' ') out.append("%20");
      else out.append(s.charAt(i));
    }
    
    return(out.toString());
    
  }
  
  
  
  /** Get MathML mixed markup representation of equation */
  public static String getMathML(Equation eq) {
    // characterType 0 is ENTITY_NAMES.
    return(getFormattedMathML(eq, MIXED_MARKUP, PRETTY_PRINT, false, "", 0, false));
  }
  
  
  
  /** Get MathML content representation of equation */
  public static String getContentMathML(Equation eq) {
    return(getFormattedMathML(eq, CONTENT, PRETTY_PRINT, false, "", 0, false));
  }
  
  
  
  /** Get mixed, URL encoded MathML representation of equation */
  public static String getURLEncodedMathML(Equation eq) {
    return(getFormattedMathML(eq, MIXED_MARKUP, PACKED_AND_ESCAPED, false, "", 0, false));
  }
  
  
  
  /** Get content, URL encoded MathML representation of equation */
  public static String getURLEncodedContentMathML(Equation eq) {
    return(getFormattedMathML(eq, CONTENT, PACKED_AND_ESCAPED, false, "", 0, false));
  }
  
  
  
  /** Get packed mixed markup MathML representation of equation */
  public static String getPackedMathML(Equation eq) {
    return(getFormattedMathML(eq, MIXED_MARKUP, PACKED, false, "", 0, false));
  }
  
  
  
  /** Get packed content markup MathML representation of equation */
  public static String getPackedContentMathML(Equation eq) {
    return(getFormattedMathML(eq, CONTENT, PACKED, false, "", 0, false));
  }
  
  
  
  /** Get double escaped MathML representation of equation */
  public static String getDoubleEscapedMathML(Equation eq) {
    // This uses ESCAPE_ALL and skips the character filter.
    return(getFormattedMathML(eq, MIXED_MARKUP, PACKED, false, "", 0, ESCAPE_ALL, false, false, false));
  }
  
  
  
  /** Get double escaped content MathML representation of equation */
  public static String getDoubleEscapedContentMathML(Equation eq) {
    return(getFormattedMathML(eq, CONTENT, PACKED, false, "", 0, ESCAPE_ALL, false, false, false));
  }
  
  
  
  /** Unescape string */
  public static String unescapeMathML(String escapedMML) {
    
    // Only strings starting with "&lt;" are unescaped. Null and everything else come back
    // unchanged.
    if ((escapedMML != null) && escapedMML.startsWith("&lt;")) return(unescapeSpecialChars(escapedMML));
    else return(escapedMML);
    
  }
  
  
  
  /** Unescape special chars and start of markup string */
  public static String unescapeSpecialChars(String mml) {
    
    StringBuffer sbout = new StringBuffer();
    int i;
    String endst;
    
    // The loop stops four characters short so that substring(i,i+4) stays in range. The longer
    // entities check the length first, and the tail is handled after the loop. For example,
    // "&lt;mi&gt;" becomes "<mi>". A null mml throws NullPointerException.
    for (i = 0; i < (mml.length() - 4); i++) {
      if (mml.substring(i,i+4).equals("&lt;")) {
        sbout.append('<');
        i = i + 3;
      } else if (mml.substring(i,i+4).equals("&gt;")) {
        sbout.append('>');
        i = i + 3;
      } else if (((i+4) < (mml.length())) && mml.substring(i,i+5).equals("&amp;")) {
        sbout.append('&');
        i = i + 4;
      } else if (((i+5) < (mml.length())) && mml.substring(i,i+6).equals("&apos;")) {
        sbout.append('\'');
        i = i + 5;
      } else {
        sbout.append(mml.charAt(i));
      }
    }
    
    // In the tail, only "&lt;" and "&gt;" are decoded; any other tail is copied as is.
    endst = mml.substring(i);
    if(endst.equals("&lt;")) sbout.append('<');
    else if(endst.equals("&gt;")) sbout.append('>');
    else sbout.append(endst);
    
    return(sbout.toString());
    
  }
  
  
  
  /** URL decode string */
  public static String getURLDecodedString(String mml) {
    
    // The default chop-off is 2.
    return(getURLDecodedString(mml, 2));
    
  }
  
  
  
  /** Full blown URL decode string with old string chopping off length */
  public static String getURLDecodedString(String mml, int chopOff) {
    
    if (mml == null) return(null);
    // Strings no longer than chopOff are returned undecoded.
    if (mml.length() <= chopOff) return(mml);
    
    StringBuffer out = new StringBuffer();
    int i;
    
    // The last two characters are never copied unless they are consumed as part of a %XX. For
    // example, "x%3Dy!!" becomes "x=y".
    for (i=0; i<mml.length() - 2; i++) {
      
      if (mml.charAt(i) == '%') {
        if ((mml.charAt(i+1) == '2') && (mml.charAt(i+2) == '0')) out.append(" ");
        else if ((mml.charAt(i+1) == '2') && ((mml.charAt(i+2) == 'B') || (mml.charAt(i+2) == 'b'))) out.append("+");
        else if ((mml.charAt(i+1) == '2') && (mml.charAt(i+2) == '6')) out.append("&");
        else if ((mml.charAt(i+1) == '3') && ((mml.charAt(i+2) == 'C') || (mml.charAt(i+2) == 'c'))) out.append("<");
        else if ((mml.charAt(i+1) == '3') && ((mml.charAt(i+2) == 'D') || (mml.charAt(i+2) == 'd'))) out.append("=");
        else if ((mml.charAt(i+1) == '3') && ((mml.charAt(i+2) == 'E') || (mml.charAt(i+2) == 'e'))) out.append(">");
        else if ((mml.charAt(i+1) == '3') && ((mml.charAt(i+2) == 'F') || (mml.charAt(i+2) == 'f'))) out.append("?");
        else {
          out.append(mml.charAt(i));
          // For an unrecognized escape, '%' is copied literally and the net step is one character,
          // so the following characters are decoded normally.
          i = i - 2;
        }
        i = i + 2;
      }
      else out.append(mml.charAt(i));
      
    }
    
    return(out.toString());
    
  }
  
  
  
  /** Check if string equals character */
  public static boolean stringEqualsChar(String s, char c) {
    
    // Length is checked first, so an empty string returns false; a null s throws.
    return(s.length() == 1 && s.charAt(0) == c);
    
  }
  
  
}
