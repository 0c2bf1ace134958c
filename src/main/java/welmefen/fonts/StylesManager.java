package welmefen.fonts;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.StringTokenizer;

import welmefen.app.Equation;
import welmefen.constants.AttributeConstants;
import welmefen.schema.Box;
import welmefen.schema.MO;
import welmefen.util.ApplicationInfo;
import welmefen.util.BoxUtilities;

//---------------------------------------------------------------------------
public class StylesManager implements AttributeConstants {


   /**
     * MathVariant styles.
     */
   private static String[] MATHVARIANT_STYLES = {
      INHERITED,
      "normal",
      "bold",
      "italic",
      "bold italic",
      "fraktur",
      "script",
      "double struck",
      "sans serif",
      "sans serif bold",
      "sans serif italic",
      "sans serif bold italic",
      "monospace"
   };


   /**
    * The label-fontspec table.
    */
   static final LinkedHashMap<String, String[]> LabelsTable = new LinkedHashMap<>();


   /**
    * Registers a font.
    *
    * @param label The given label.
    * @param family The given family.
    * @param weight The given weight.
    * @param slant The given slant.
    */
   public static synchronized void registerFontLabel(String label, String family, String weight, String slant) {
      String[] fontspec = new String[3];

      fontspec[0] = family;
      fontspec[1] = weight;
      fontspec[2] = slant;
      // The label is stored trimmed. Registering it again replaces the spec but keeps the label's
      // first position in the order. The table holds this array itself and getFontFromLabel hands
      // it out, so changes callers make to that array change the stored spec.
      LabelsTable.put(label.trim(), fontspec);

      BoxUtilities.setFontSpecByStyleLabel(label.trim(), fontspec);
   };


   /**
    * Gets a font for a given label.
    *
    * @param label The given label.
    *
    * @return The corresponding font.
    */
   public static synchronized String[] getFontFromLabel(String label) {
      /* return a copy of this data? */
      return LabelsTable.get(label.trim());
   };


   /**
    * Gets all registered font labels.
    *
    * @return The font labels.
    */
   public static synchronized Set<String> getFontLabels() {
      // This is the live key view and not a copy. Callers loop over it without the lock, so the
      // table must not change during such a loop.
      return LabelsTable.keySet();
   };


   /**
    * Checks if there is a label for a certain font.
    *
    * @param label The given label.
    *
    * @return <code>true</code> if there is a label for the font,
    *         otherwise <code>false</code>.
    */
   public static synchronized boolean hasFontLabel(String label) {
      return LabelsTable.containsKey(label.trim());
   };


   /**
    * Checks if a font has a given label.
    *
    * @param label The given label.
    *
    * @return <code>true</code> if the font has the label,
    *        otherwise <code>false</code>.
    */
   public static synchronized boolean isFontLabel(String label) {
      // Unlike hasFontLabel, this does not trim. Since keys are stored trimmed, a padded label is
      // not found here.
      return LabelsTable.containsKey(label);
   };


   /**
    * Checks if is a label for mathvariants.
    *
    * @param label The given label.
    *
    * @return <code>true</code> if it is a label for mathvariants,
    *         otherwise <code>false</code>.
    */
   public static synchronized boolean isMathVariantLabel(String label) {
      int i = 0;

      for (i = 0; i < MATHVARIANT_STYLES.length; i++) {
         if( MATHVARIANT_STYLES[i].equals( label ) ) {
              return true;
         }
      }

      return false;
   };


   /**
    * Checks if a value converts to a mathvariant label.
    *
    * @param label The given label.
    *
    * @return <code>true</code> if <code>label</code> is non-empty and
    *         converts to a label, otherwise <code>false</code>.
    */
   public static boolean isMathVariant( String label ) {
      if( label == null || label.equals("") ) {
	  return false;
      }
      else {
	  String test = convertAttrToLabel( label );

	  // convertAttrToLabel never returns null once it gets here, because unknown values fall
	  // through and are returned as they are. So the result is checked against the variant
	  // labels, and only the thirteen variants count.
	  return( isMathVariantLabel( test ) );
      }
  };


   /**
    * Gets the mathvariant styles.
    *
    * @return The mathvariant styles.
    */
   public static String[] getMathVariants() {
       // Returns the array itself, so a change made by a caller also changes what
       // isMathVariantLabel checks against.
       return MATHVARIANT_STYLES;
   };


   /**
    * Removes a font.
    *
    * @param label The label of the font to be removed.
    */
   public static synchronized void removeFontStyle(String label) {

      LabelsTable.remove(label.trim());
   };


   /**
    * Converts a MathVariant label to the corresponding attribute value.
    *
    * @param label The given label.
    *
    * @return The corresponding attribute value.
    */
   public static String convertLabelToAttr( String label ) {
       if( (label.equals( INHERITED )) ||
	   (label.equals( "normal" )) ||
	   (label.equals( "bold" )) ||
	   (label.equals( "italic" )) ||
	   (label.equals( "fraktur" )) ||
	   (label.equals( "script" )) ||
	   (label.equals( "monospace" )) ) {
	    return label;
       }
       else if (label.equals( "bold italic" )) {
	    return "bold-italic";
       }
       else if (label.equals( "double struck" )) {
	    return "double-struck";
       }
       else if (label.equals( "sans serif" )) {
	    return "sans-serif";
       }
       else if (label.equals( "sans serif bold" )) {
	    return "bold-sans-serif";
       }
       else if (label.equals( "sans serif italic" )) {
	    return "sans-serif-italic";
       }
       else if (label.equals( "sans serif bold italic" )) {
	    return "sans-serif-bold-italic";
       }
       // Registered font labels and any other text give null here. Only the entries of
       // MATHVARIANT_STYLES convert.
       return null;
   };


   /**
    * Converts a mathvariant attribute value to the corresponding label.
    *
    * @param attr The given attribute.
    *
    * @return The corresponding label.
    */
   public static String convertAttrToLabel( String attr ) {
       if( attr == null || attr.equals("") ) {
	   return INHERITED;
       }
       else if( attr.equals( "bold-italic" ) ) {
	    return "bold italic";
       }
       else if( attr.equals( "double-struck" ) ) {
	    return "double struck";
       }
       else if( attr.equals( "sans-serif" ) ) {
	    return "sans serif";
       }
       else if( (attr.equals( "sans-serif-bold" )) ||
		(attr.equals( "bold-sans-serif" )) ) {
	    return "sans serif bold";
       }
       else if( attr.equals( "sans-serif-italic" ) ) {
	    return "sans serif italic";
       }
       else if( attr.equals( "sans-serif-bold-italic" ) ) {
	    return "sans serif bold italic";
       }
       else if( (attr.equals( INHERITED )) ||
		(attr.equals( "normal" )) ||
		(attr.equals( "bold" )) ||
		(attr.equals( "italic" )) ||
		(attr.equals( "fraktur" )) ||
		(attr.equals( "script" )) ||
		(attr.equals( "monospace" )) ) {
	   return attr;
       }
       else if( isFontLabel( attr ) ) {
	   return attr;
       }
	   return attr;
   };


   /**
    * Gets the common style of the current selection.
    *
    * @param eq The equation to get styles for.
    *
    * @return The MathVariant state for equation <code>eq</code>.
    */
  public static String getStyleForSelected( Equation eq ) {
      String variantValue = null;

      Box top = eq.leftmostSelection.getParent();
      if( top == null )
	  return null;
      // For these parents the parent's style alone decides the result.
      if( top.kind == 6 || top.type == 2 ) {
	  variantValue = findInheritedStyle( top );
      } else {
	  variantValue = findInheritedStyle( eq.leftmostSelection );
	  // Assumes both ends of the selection share a parent and that box IDs are child indices in
	  // it. The first sibling whose style differs turns the result into INHERITED.
	  for ( int i = eq.leftmostSelection.getBoxID() + 1;
		i <= eq.rightmostSelection.getBoxID(); i++ ) {
	      Box childi = eq.leftmostSelection.getParent().getChild( i );
	      // MO children are left out of the comparison while the running value is a mathvariant.
	      if (false == isMathVariant(variantValue) || !(childi instanceof MO)) {
		      String value = findInheritedStyle( childi );
		      if( !value.equals( variantValue ) ) {
			  variantValue = INHERITED;
			  break;
		      }
		  }
	  }
      }

      return variantValue;
   }


   /**
    * Finds the style of a box, searching up through its ancestors.
    *
    * @param box The given Box.
    *
    * @return The inherited value of the mathvariant and fontspec attributes in the box.
    */
   public static String findInheritedStyle( Box box ) {
      // Walks from the box up to the root. On each box, attribute 83 is checked before attribute
      // 64, and 64 counts only when it names a registered label. Returns INHERITED when neither is
      // found anywhere.
      Box current = box;
      String attr;

      while ( current != null ) {

   	attr = current.getExplicitAttribute( (short) 83 );
   	if( attr != null )
   	    return attr;

	attr = current.getExplicitAttribute( (short) 64 );
   	if( attr != null && isFontLabel( attr ) ) {
   	    return attr;
   	}

   	current = current.getParent();
      }

      return INHERITED;
   }


   /**
    * Resolves the class attribute in <code>mmlIn</code> to
    * nativemathml font attributes.
    *
    * @param mmlIn The MathML expression to be parsed.
    *
    * @return The parsed MathML expression.
    */
   public static String resolveNamedStyles(String mmlIn) {
      // For each tag whose class names a registered label, this removes class and any explicit
      // font attributes and appends the label's fontspec. Each label value wins over the tag's own
      // value, which is used only where the label's entry is empty. For example, <mi
      // class="hd">x</mi> with hd = {"serif", "bold", ""} becomes <mi fontfamily="serif"
      // fontweight="bold">x</mi>.
      String mmlOut = "";

      String className = "";
      String head = "";
      String tail = mmlIn;
      String tag = "";
      String[] fontSpec;
      String classFontFamily = "";
      String classFontWeight = "";
      String classFontStyle = "";
      String fontFamily = "";
      String fontWeight = "";
      String fontStyle = "";

      int start = 0; // first character to begin from
      int beginClass = 0;
      int endClass = 0;
      int beginTag = 0;
      int endTag = 0;
      int i = 0;

      char quote;
      char nextChar;

      while ((beginClass = mmlIn.indexOf("class", start)) > 0) {
	 beginTag = mmlIn.lastIndexOf ('<', beginClass);
	 endTag = mmlIn.indexOf ('>', beginClass);
	 tag = mmlIn.substring (beginTag, endTag+1);

	 // Skips the five letters of "class". Spaces are allowed before '='.
	 nextChar = mmlIn.charAt(beginClass+5);
	  i = 0;
	  while (nextChar == ' ') {
	      i++;
	      nextChar = mmlIn.charAt(beginClass+5+i);
	  }

	 if (nextChar != '=') { // not a named style
	     mmlOut += mmlIn.substring(0, beginClass + 5 + i);
	     mmlIn = mmlIn.substring(beginClass + 5 + i);
	     tail = mmlIn;
	     continue;
	 }

	 // Spaces are allowed after '=' as well. i counts both runs, so the value starts at
	 // beginClass+7+i, just past the opening quote.
	 nextChar = mmlIn.charAt(beginClass+6+i);
	  while (nextChar == ' ') {
	      i++;
	      nextChar = mmlIn.charAt(beginClass+6+i);
	  }

	 if (nextChar == '\'') {
	     quote = '\'';
	 } else if (nextChar == '"') {
	     quote = '"';
	 } else { // not a named style
	     mmlOut += mmlIn.substring(0, beginClass + 6 + i);
	     mmlIn = mmlIn.substring(beginClass + 6 + i);
	     tail = mmlIn;
	     continue;
	 }

	 endClass = mmlIn.indexOf(quote, beginClass+7+i);
	 // A closing quote found beyond this tag's '>' belongs to another tag, so this match is passed
	 // over.
	 if (endClass < 0 || endClass > endTag) { // never close quote
	     mmlOut += mmlIn.substring(0, beginClass + 7 + i);
	     mmlIn = mmlIn.substring(beginClass + 7 + i);
	     tail = mmlIn;
	     continue;
	 }

	 className = mmlIn.substring (beginClass+7+i, endClass);
	 head = mmlIn.substring (start, beginTag);
	 tail = mmlIn.substring (endTag + 1, mmlIn.length() );
	 mmlOut += head;

	 if (classIsNamedStyle(className)) {
	     fontSpec = getFontSpec(className);
	     classFontFamily = fontSpec[0];
	     classFontWeight = fontSpec[1];
	     classFontStyle = fontSpec[2];

		String[] result;
		result = extractAttribute(tag, "class");
		tag = result[0];
	 }
	  String[] result = extractAttribute(tag, "fontfamily");
	  if (classIsNamedStyle(className) && result[0] != "") {
	      tag = result[0];
	      fontFamily = result[1];
	  }
	  result = extractAttribute(tag, "fontweight");
	  if (classIsNamedStyle(className) && result[0] != "") {
	      tag = result[0];
	      fontWeight = result[1];
	  }
	  result = extractAttribute(tag, "fontstyle");
	  if (classIsNamedStyle(className) && result[0] != "") {
	      tag = result[0];
	      fontStyle = result[1];
	  }

	  // Drops the trailing '>' so the font attributes land inside the tag. The tag is closed again
	  // below.
	  mmlOut += (tag.substring (0, tag.length()-1));

	  if (classIsNamedStyle(className)) {
	      if (classFontFamily != "") {
		  mmlOut += (" fontfamily=\"" + classFontFamily + "\"");
	      }
	      else if (fontFamily != "") {
		  mmlOut += (" fontfamily=\"" + fontFamily + "\"");
	      }
	      if (classFontWeight != "") {
		  mmlOut += (" fontweight=\"" + classFontWeight + "\"");
	      }
	      else if (fontWeight != "") {
		  mmlOut += (" fontweight=\"" + fontWeight + "\"");
	      }
	      if (classFontStyle != "") {
		  mmlOut += (" fontstyle=\"" + classFontStyle + "\"");
	      }
	      else if (fontStyle != "") {
		  mmlOut += (" fontstyle=\"" + fontStyle + "\"");
	      }
	  }
	  mmlOut += ">";

	 mmlIn = tail;
      }
      mmlOut += tail;

      return mmlOut;
   }


   /**
    * Takes the first occurrence of attr in tag and expects name="value" with no spaces around '='.
    * The character after the name is taken as the quote. For example, for tag <mi class="x"> and
    * attr "class" it gives {"<mi>", "x"}, and the space before the name is dropped too. An
    * attribute that is absent, or that starts the tag at index 0, returns {tag, ""}.
    */
   public static String[]  extractAttribute (String tag, String attr)  {
      String[]  result = {"", ""};
      int       beginAttr = 0;
      int       endAttr = 0;
      String    head = "";
      String    tail = "";
      String    value = "";
      char 	quote = '"';

      if ((beginAttr = tag.indexOf (attr)) > 0) {
	 int len = attr.length();
	 quote = tag.charAt(beginAttr+len+1);
	 endAttr = tag.indexOf (quote, beginAttr + len + 2);
	 value = tag.substring (beginAttr + len + 2, endAttr);
	 head = tag.substring(0, beginAttr - 1);
	 tail = tag.substring(endAttr + 1, tag.length());

	 result[0] = head + tail;
	 result[1] = value;

	 return result;
      }

      result[0] = tag;
      result[1] = "";

      return result;
   }


   public static boolean classIsNamedStyle(String classAttr) {

      for (String label : getFontLabels()) {
	  if (label.trim().equals(classAttr)) {
	      return true;
	  }
      }
	 return false;
   };


   public static String[] getFontSpec(String className) {
      // Stays {"", "", ""} when no label matches. resolveNamedStyles calls this only after
      // classIsNamedStyle has confirmed a match.
      String[] fontspec = {"", "", ""};

      for (String label : getFontLabels()) {
	  if (label.trim().equals(className.trim())) {
	     fontspec = getFontFromLabel(label);
	  }
      }
      return fontspec;
   };


   public static void readStyles() {

      if ( ApplicationInfo.getPrefDir().length() > 0 ) {
	 loadStylesFromFile( getStylesFilePath() );
      }
   };


   /**
    * Returns false when there is no preference directory or when any exception occurs while
    * writing. Labels are written in registration order.
    */
   public static boolean writeStyles(Component owner) {

      String[] fontspec = {"", "", ""};
      String   newline = System.getProperty("line.separator");

      if (ApplicationInfo.getPrefDir().length() == 0) {
	 return false;
      }

      try {
	 PrintWriter out = new PrintWriter(new FileOutputStream (getStylesFilePath()));

	 out.print("<styles>");
	 for (String label : getFontLabels()) {
	    out.print( "<style>"+newline);
	    out.print( "   <label>" + label.trim() + "</label>"+newline);
	    out.print( "   <fontspec>"+newline);
	    fontspec = getFontFromLabel(label);
	    // Empty values are written as AUTOMATIC so that the reader sees text rather than an empty
	    // element.
	    out.print( "      <fontfamily>" + convertAUTOEmpty(fontspec[0]) + "</fontfamily>"+newline);
	    out.print( "      <fontweight>" + convertAUTOEmpty(fontspec[1]) + "</fontweight>"+newline);
	    out.print( "      <fontstyle>" + convertAUTOEmpty(fontspec[2]) + "</fontstyle>"+newline);
	    out.print( "   </fontspec>"+newline);
	    out.print( "</style>"+newline);
	 }
	 out.print("</styles>"+newline);
	 out.flush();
	 out.close();
      } catch (Exception e) {
	 System.out.println(e);
	 return false;
      }
      return true;
   };


   private static void loadStylesFromFile( String fileName) {
      String line = null, styles = "", label = "";
      String fontfamily = AUTOMATIC, fontweight = AUTOMATIC, fontstyle = AUTOMATIC;

      try {
	 BufferedReader in = new BufferedReader(new FileReader(fileName));

	 try {
	    do {
	       line = in.readLine();
	         if (line != null) {
		     styles += line;
		 }
	       } while (line != null);
	   } finally {
	      in.close();
	   }
	} catch (FileNotFoundException e) {
	   System.out.println (e);
	} catch (Exception e) {
	   System.out.println(e);
	}

	String token = "";
	// Lines are joined without separators and split on '<' and '>', so tag names and element text
	// come out as tokens. An empty element such as <fontweight></fontweight> yields "fontweight"
	// then "/fontweight", which is read as AUTOMATIC. A missing file leaves styles empty, and
	// nothing is registered.
	StringTokenizer st = new StringTokenizer(styles, "><");

	while (st.hasMoreTokens()) {
	   token = st.nextToken();
	   if (token.equals("style")) {
	      label = "";
	      fontfamily = AUTOMATIC;
	      fontweight = AUTOMATIC;
	      fontstyle = AUTOMATIC;
	   }
	   if (token.equals("label")) {
	      label = st.nextToken().trim();
	   }
	   if (token.equals("fontfamily")) {
	      fontfamily = st.nextToken();
	      if (fontfamily.equals("/fontfamily")) {
		 fontfamily = AUTOMATIC;
		}
	  }
	  if (token.equals("fontweight")) {
	     fontweight = st.nextToken();
	     if (fontweight.equals("/fontweight")) {
		 fontweight = AUTOMATIC;
	      }
	  }
	  if (token.equals("fontstyle")) {
	     fontstyle = st.nextToken();
	     if (fontstyle.equals("/fontstyle")) {
		 fontstyle  = AUTOMATIC;
	     }
	  }
	  // A style is registered only when </style> is reached and a label has been read. Each
	  // <style> resets the fields, so values do not leak between entries.
	  if (token.equals("/style") && label != "") {
	     registerFontLabel(label,
			 convertAUTOEmpty(fontfamily),
			 convertAUTOEmpty(fontweight),
			 convertAUTOEmpty(fontstyle) );
	  }
      }
   }


   /**
    * Trims the input and swaps AUTOMATIC and empty in both directions. Other text passes through
    * and null stays null. The writer relies on this to keep empty values visible in the file, and
    * the reader relies on it to turn them back into "".
    */
   public static String convertAUTOEmpty(String in) {
      if (in == null) return null;
      else
	 in = in.trim();
      if (in.equals(AUTOMATIC)) return ""; else
      if (in.length() == 0) return AUTOMATIC;
      return in;
   }


   public static String getStylesFilePath() {

      // No separator is inserted between the directory and the file name.
      return ApplicationInfo.getPrefDir() + ApplicationInfo.getStylesFileName();
   }
}
