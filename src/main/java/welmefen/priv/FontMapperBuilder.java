package welmefen.priv;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import welmefen.constants.CharConstants;
import welmefen.constants.EntityNames;
import welmefen.fonts.ExtendedChar;

/**
 * One file serves two roles. The code above main is the lookup code: outputFile copies it into
 * welmefen.constants.FontMapper with table and table2 filled from tab and tab2. The code from main
 * down is a build tool; it holds the character data and writes either that FontMapper source or a
 * character-to-entity listing.
 */
public class FontMapperBuilder implements CharConstants {
	/**
	 * Category codes stored in the new column. They lie at 100 to 103, clear of the -9, -1 and 0
	 * to 36 used in the old column, so a numbered block and a category code cannot be confused.
	 */
	public final static int ALPHA_NUMERIC = 100;
	public final static int SYMBOL = 101;
	public final static int EXTRA_SYMBOL = 102;
	public final static int GREEK = 103;
	
	/**
	 * Defaults to false, so the double-struck differential letters are drawn as plain ASCII
	 * letters until the setter is called.
	 */
	private static boolean ddDoubleStruck = false;
	
	//Each entry is {{char}, {old font block, new font block}}, sorted by char.
	//A font block of -9 marks a special case that get and
	//getFontBlock handle inline.
	private final static int[][][] table = new int[0][][];
	
	/**
	 * table2 has the same layout as table. In this builder both arrays are empty, so every lookup
	 * here ends in the defaults, and the data exists only in the generated FontMapper. table2
	 * holds only characters of the extra symbol fonts whose classes loaded when the builder ran.
	 * Each generated array is sorted by character with unique keys.
	 */
	private final static int[][][] table2 = new int[0][][];

	private static final boolean includeExtraFontsInBuild = true;
	
	/**
	 * Returns the character to draw together with its block, reading only the old column ([1][0]).
	 * table is searched first, then table2, and otherwise the character itself is returned with
	 * block 0. A character listed in both tables uses its table row, and get has no way to ask for
	 * the new column.
	 */
	public static ExtendedChar get(char c) {
		// With an empty table, binarySearch returns -1 at once. In this builder, therefore, get
		// always reaches the final fallback.
		int i = binarySearch(table, c);
		
	    if (i >= 0) {
	    	// A -9 in the old column sends the character to the switch below. Any other value, -1
	    	// included, is returned unchanged as the block together with the character itself.
	    	int e = table[i][1][0];
	    	if (e==-9) {
	    		//deal with special cases
	    		switch (c) {
		    		case '\u0332':
		    			return new ExtendedChar('\u00AF', -1);
		    		case '\u27E8': //left angle bracket
		    			return new ExtendedChar('\u2329', -1);
		    		case '\u27E9': //right angle bracket
		    			return new ExtendedChar('\u232A', -1);
		    		case '\u2145': //double struck D
		    			// With ddDoubleStruck false, the double-struck D, d, e, i and j come back
		    			// as plain ASCII letters in block 0, the block an unlisted ASCII letter
		    			// also gets here. With it true, the character is kept and the block is 26.
		    			// The four cases below follow the same rule.
		    			if (!ddDoubleStruck)
		    				return new ExtendedChar('D', 0);
		    			else
		    				return new ExtendedChar('\u2145', 26);
		    		case '\u2146': //double struck d
		    			if (!ddDoubleStruck)
		    				return new ExtendedChar('d', 0);
		    			else
		    				return new ExtendedChar('\u2146', 26);
		    		case '\u2147': //double struck e
		    			if (!ddDoubleStruck)
		    				return new ExtendedChar('e', 0);
		    			else
		    				return new ExtendedChar('\u2147', 26);
		    		case '\u2148': //double struck i
		    			if (!ddDoubleStruck)
		    				return new ExtendedChar('i', 0);
		    			else
		    				return new ExtendedChar('\u2148', 26);
		    		case '\u2149': //double struck j
		    			if (!ddDoubleStruck)
		    				return new ExtendedChar('j', 0);
		    			else
		    				return new ExtendedChar('\u2149', 26);
		    		case '\u2A2F': //times sign operator
		    			return new ExtendedChar('\u00D7', 5);
		    		
		    		// Any -9 row without a case of its own lands here and comes back as U+FFFD
		    		// with block -1. Every character given -9 in tab therefore needs a case in
		    		// this switch and in the one in getFontBlock.
		    		default:
		    			return new ExtendedChar('\uFFFD', -1);
	    		}
	    	}
	    	else
	    		return new ExtendedChar(c, e);
	    }
	    // Reached only when table has no row for c. table2 rows are never checked for -9, so a -9
	    // put into tab2 would be returned to the caller as a block number.
	    i = binarySearch(table2, c);
		
	    if (i >= 0) {
	    	int e = table2[i][1][0];
	    	return new ExtendedChar(c, e);
	    }
	    // Unlisted characters keep their own code point with block 0. Listing a character with -1
	    // is therefore a different result from leaving it out.
	    return new ExtendedChar(c, 0);
	}
    
    /**
     * Reads the old column, the same column get uses.
     */
    public static int getFontBlock(char c) {
    	return getFontBlock(c,false);
    }
    
	/**
	 * Returns the block for c from either column. useNewFontBlock true reads [1][1], which holds
	 * the category codes 100 to 103, or -1 or -9. false reads [1][0], which holds the numbered
	 * blocks, or -1 or -9. Unlike get, this method never substitutes a character, so it reports
	 * the block of c itself.
	 */
	public static int getFontBlock(char c, boolean useNewFontBlock) {
		int i = binarySearch(table, c);
	    // -1 is only a starting value. Every path below either assigns e or returns before e is
	    // read.
	    int e = -1;
	    if (i >= 0) {
	    	if (useNewFontBlock) {
	    		e = table[i][1][1];
	    	}
	    	else {
	    		e = table[i][1][0];
	    	}
	    	// The switch gives the same answer whichever column was chosen, because every special
	    	// row in tab holds -9 in both columns. A row with -9 in one column only would hand
	    	// back the other column's value directly from the other column.
	    	if (e==-9) {
	    		//deal with special cases
	    		switch (c) {
		    		case '\u0332':
		    			return -1;
		    		case '\u27E8': //left angle bracket
		    			return -1;
		    		case '\u27E9': //right angle bracket
		    			return -1;
		    		case '\u2145': //double struck D
		    			if (!ddDoubleStruck)
		    				return 0;
		    			else
		    				return 26;
		    		case '\u2146': //double struck d
		    			if (!ddDoubleStruck)
		    				return 0;
		    			else
		    				return 26;
		    		case '\u2147': //double struck e
		    			if (!ddDoubleStruck)
		    				return 0;
		    			else
		    				return 26;
		    		case '\u2148': //double struck i
		    			if (!ddDoubleStruck)
		    				return 0;
		    			else
		    				return 26;
		    		case '\u2149': //double struck j
		    			if (!ddDoubleStruck)
		    				return 0;
		    			else
		    				return 26;
		    		case '\u2A2F': //times sign operator
		    			return 5;
			    		
		    		// A -9 row with no case of its own ends here with -1.
		    		default:
		    			return -1;
	    		}
	    	}
	    	else
	    		return e;
	    }
	    // table2 is searched only after table misses, and its values are returned as stored, -9
	    // included.
	    i = binarySearch(table2, c);
	    if (i >= 0) {
	    	if (useNewFontBlock) {
	    		e = table2[i][1][1];
	    	}
	    	else {
	    		e = table2[i][1][0];
	    	}
	    	return e;
	    }
	    // plain ASCII letters and digits in the new font
	    else if (useNewFontBlock && (('0' <= c && c <= '9') || ('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z'))) {
	    	// Only the new column has this rule: getFontBlock('x', true) gives 100 for an unlisted
	    	// ASCII letter or digit, while getFontBlock('x') gives 0. ASCII characters that are
	    	// listed, such as '+', '=', '<' and '>', return their table value instead, 101 in the
	    	// new column.
	    	return ALPHA_NUMERIC;
	    }
	    else {
	    	// Every other unlisted character, in either column, gets block 0.
	    	return 0;
	    }
	}
	
	/**
	 * ddDoubleStruck is static, so its value is shared by every caller in the same class loader.
	 */
	public static boolean getDifferentialDDoubleStruck() {
		return ddDoubleStruck;
	}
	
	/**
	 * Takes effect from the next lookup on, for both get and getFontBlock. FontMapper gets its own
	 * copy of this field and method, so setting the builder's flag does not change FontMapper's.
	 */
	public static void setDifferentialDDoubleStruck(boolean b) {
		ddDoubleStruck = b;
	}
	
	/**
	 * This is a standard binary search on the first element of each row, which holds the character
	 * code. Rows must be sorted ascending by that value with no repeated key; outputEntities
	 * ensures this by writing the TreeMap in key order. A hit returns the row index. A miss
	 * returns -(insertion point + 1), which is at most -1, so callers need only test i >= 0.
	 */
	private static int binarySearch(final int[][][] aTable, final char key) {
	        int low = 0;
	        // high starts at length - 1, so a zero-length table never enters the loop and the
	        // method returns -1 straight away. That is what happens for both tables in this
	        // builder, where they are declared empty.
	        int high = aTable.length - 1;
	
	        while (low <= high) {
	            // Example with keys {0x20, 0x3b1, 0x2205}: searching 0x3b1 hits at mid 1 on the
	            // first pass. Searching 0x100 tries mid 1 (0x3b1 is larger, so high becomes 0),
	            // then mid 0 (0x20 is smaller, so low becomes 1). The loop then ends and the
	            // method returns -(1 + 1) = -2.
	            int mid = (low + high) >> 1;
	            // The char key is widened to int for the comparisons, so rows are ordered by
	            // numeric code unit value. That is the same order Character.compareTo gives in
	            // MyComparator, so the TreeMap order and the search order agree.
	            int midVal = aTable[mid][0][0];
	
	            if (midVal < key) {
	                low = mid + 1;
	            } else if (midVal > key) {
		        high = mid - 1;
	            } else {
		        return mid; // key found
	            }
	        }
	        // low is the position where key would be inserted. It is encoded as a negative number
	        // so that index 0 stays distinct from a miss. The callers here only check the sign.
	        return -(low + 1);  // key not found.
	}
	
	    
    /**
     * Usage: "-fm [file]" writes the FontMapper source and "-t [file]" writes the entity listing,
     * both defaulting to FontMapper.temp; anything else prints the usage text and writes nothing.
     * The static block has already run by the time main starts. tab2 therefore already reflects
     * which symbol font classes were on the classpath for this run, and the generated table2
     * carries exactly those blocks.
     */
    public static void main(String[] args) {
    	String outputFileName = "FontMapper.temp"; 
    	// The file name is taken only when exactly two arguments are given. With three or more,
    	// the extra arguments are ignored and the default name is used.
    	if (args.length==2) {
    		outputFileName = args[1];
    	}
    	// The option test is exact and case-sensitive, so "-FM" falls through to the usage text.
    	if (args.length>0 && args[0].equals("-fm")) {
    		outputFile(outputFileName);
    	} else if (args.length>0 && args[0].equals("-t")) {
    		dumpCharToEntity(outputFileName);
    	} else {
    		// display the syntax
    		System.out.println("Usage FontMapperBuilder <option> [filename]");
    		System.out.println("options");
    		System.out.println("   -fm");
    		System.out.println("       Builds the FontMapper source file");
    		System.out.println("   -t");
    		System.out.println("       Outputs a character to entity name mapping");
    	}
    }
    
    /**
     * Writes one line per character found in tab or tab2, in ascending order, as "0x<hex>,
     * <entity>". The TreeSet merges the two key sets, so a character present in both maps appears
     * only once. Include flags are not consulted, so the listing can contain characters that
     * FontMapper leaves out.
     */
    private static void dumpCharToEntity(String filename) {
    	// build a sorted set of all characters
    	Set<Character> s = new TreeSet<Character>();
    	s.addAll(tab.keySet());
    	s.addAll(tab2.keySet());
    	Iterator<Character> i = s.iterator();
   		FileWriter fw = null;
    	try {
    		fw = new FileWriter(filename);
    		while (i.hasNext()) {
    			Character character = (Character) i.next();
    			String ent = EntityNames.getEntityName(character);
    			// A null entity name writes nothing after the comma. For '\n' with no name the
    			// line is "0xa, ", with lower-case unpadded hex as in outputEntities.
    			fw.write("0x"+Integer.toHexString(character.charValue())+", "+(ent == null ? "" : ent)+"\n");
    		}
    	} catch (IOException e) {
    		// On a write failure the stack trace is printed, and the finally block still flushes
    		// and closes whatever was written.
    		e.printStackTrace();
    	} finally {
    		if (fw!=null) {
    			// Exceptions from flush or close are dropped here, so the method returns normally
    			// whatever happened.
    			try {
    				fw.flush();
    				fw.close();
    			} catch (Exception e) {
    			}
    		}
    	}
    }
    
/* Each entry maps a character to a FontEntry holding whether it is
 * written out, its new font block and its old font block. */

	public static final TreeMap<Character,FontEntry> tab = new TreeMap<Character,FontEntry>(new MyComparator()); 

	/**
	 * tab2 is filled only inside the Class.forName guards below, always with new value
	 * EXTRA_SYMBOL and old values 29 to 36. Both maps order keys through MyComparator, in
	 * ascending char order. A second put for the same character replaces the first, so the last
	 * put of a key decides its row in the output.
	 */
	public static final TreeMap<Character,FontEntry> tab2 = new TreeMap<Character,FontEntry>(new MyComparator()); 
	
	static {
	
		/********* start arial characters *********/
		tab.put(new Character('\u221a'), new FontEntry(true, -1, -1));  // &radic;  - Square Root
		// This group, starting with the square root on the line above, holds -1 in both columns.
		// Lookups for these characters return -1 instead of the 0 an unlisted character gets. get
		// returns them unchanged, because -1 is not the -9 marker.
		tab.put(new Character('\u2016'), new FontEntry(true, -1, -1));  // &dbar;   - Double Vertical Bars 
		tab.put(new Character('|'), new FontEntry(true, -1, -1));
		tab.put(new Character('\u00AF'), new FontEntry(true, -1, -1));  // &macr;   - macron overbar
		tab.put(new Character('\u02DC'), new FontEntry(true, -1, -1));  // &tilde;  - small tilde
		tab.put(new Character('\u2322'), new FontEntry(true, -1, -1));  // &frown;  - frown
		tab.put(new Character('\uEE5E'), new FontEntry(true, -1, -1));  // &slongdash;  - long solidus
		tab.put(new Character('\u02C7'), new FontEntry(true, -1, -1));  // &caron;  - caron
		tab.put(new Character('\uE1C0'), new FontEntry(true, -1,-1)); // - arc
		tab.put(new Character('\u02D9'), new FontEntry(true, -1, -1));  // &Dot;    - dot
		tab.put(new Character('\u00A8'), new FontEntry(true, -1, -1));  // &Die;    - dieresis
		tab.put(new Character('\uFE37'), new FontEntry(true, -1, -1));  // &tbbrk;  - top overbrace
		tab.put(new Character('\uFE38'), new FontEntry(true, -1, -1));  // &bbbrk;  - bottom underbrace
		tab.put(new Character('\u23B5'), new FontEntry(true, -1, -1));  // &UnderBracket; - bottom square Bracket
		tab.put(new Character('\u23B4'), new FontEntry(true, -1, -1));  // &OverBracket;  - top square bracket
		tab.put(new Character('\uE504'), new FontEntry(true, -1, -1));  // &underbracemid;   - bottom curly bracket mid section
		tab.put(new Character('\uE505'), new FontEntry(true, -1, -1));  // &overbracemid;   - top curly bracket mid section
		tab.put(new Character('\u230A'), new FontEntry(true, -1, -1));  // &lfloor;  - left floor
		tab.put(new Character('\u230B'), new FontEntry(true, -1, -1));  // &rfloor;  - right floor
		tab.put(new Character('\u2308'), new FontEntry(true, -1, -1));  // &lceil;   - left ceiling
		tab.put(new Character('\u2309'), new FontEntry(true, -1, -1));  // &rceil;   - right ceiling
		tab.put(new Character('\u2329'), new FontEntry(true, -1, -1));  // &bra;  - left angle bracket
		tab.put(new Character('\u232A'), new FontEntry(true, -1, -1));  // &ket;  - right angle bracket
		tab.put(new Character('\u27F5'), new FontEntry(true, -1, -1));  // &longleftarrow; - long left arrow
		tab.put(new Character('\uE191'), new FontEntry(true, -1, -1));  // &longleftarrow; - long left arrow
		tab.put(new Character('\u27F6'), new FontEntry(true, -1, -1));  // &longrightarrow;  - long right arrow
		tab.put(new Character('\uE193'), new FontEntry(true, -1, -1));  // &longrightarrow;  - long right arrow
		tab.put(new Character('\u27F7'), new FontEntry(true, -1, -1));  // &longleftrightarrow;  - long left-right arrow
		tab.put(new Character('\uE195'), new FontEntry(true, -1, -1));  // &longleftrightarrow;  - long left-right arrow
		tab.put(new Character('\u200A'), new FontEntry(true, -1, -1));  // very very thin space
		tab.put(new Character('\u2009'), new FontEntry(true, -1, -1));  // thin space
		tab.put(new Character('\u00A0'), new FontEntry(true, -1, -1));  // &nbsp;
		tab.put(new Character('\u205F'), new FontEntry(true, -1, -1));  // medium math space
		tab.put(new Character('\u2003'), new FontEntry(true, -1, -1));  // &thickspace;  - thick space
		tab.put(new Character('\uEF04'), new FontEntry(true, -1, -1));  // function apply
		tab.put(new Character('\uEF29'), new FontEntry(true, -1, -1));  // vertical slash
		tab.put(new Character('\uEF22'), new FontEntry(true, -1, -1));  // top matrix fence
		tab.put(new Character('\uEF23'), new FontEntry(true, -1, -1));  // middle matrix fence
		tab.put(new Character('\uEF24'), new FontEntry(true, -1, -1));  // bottom matrix fence
		// Newline is listed as well, so it gets -1 like the others rather than 0.
		tab.put(new Character('\n'), new FontEntry(true, -1, -1));       // newline
		tab.put(new Character('\uF386'), new FontEntry(true, -1, -1));  // no line break start
		tab.put(new Character('\u2060'), new FontEntry(true, -1, -1));  // no line break
		tab.put(new Character('\uF388'), new FontEntry(true, -1, -1));  // no line break spacer
		tab.put(new Character('\uF389'), new FontEntry(true, -1, -1));  // no line break end
		tab.put(new Character('\u200B'), new FontEntry(true, -1, -1));  // zero width space
		tab.put(new Character('\u2062'), new FontEntry(true, -1, -1));   // invisible times
		tab.put(new Character('\u2061'), new FontEntry(true, -1, -1));   // invisible function apply
		tab.put(new Character('\uFFFD'), new FontEntry(true, -1, -1));  // replacement char
		
		// These private-use marks also hold -1 in both columns.
		tab.put(new Character('\uEFFA'), new FontEntry(true, -1, -1));  // RTL mark
		tab.put(new Character('\uEFFB'), new FontEntry(true, -1, -1));  // LETF mark
		tab.put(new Character('\uEFFC'), new FontEntry(true, -1, -1));  // left-to-right-embedding

		// BEGIN SPECIAL CASE HANDLING
		tab.put(new Character('\u2145'), new FontEntry(true, -9, -9));  // double-struck D
		tab.put(new Character('\u2146'), new FontEntry(true, -9, -9));  // double-struck d
		tab.put(new Character('\u2147'), new FontEntry(true, -9, -9));  // double-struck e
		tab.put(new Character('\u2148'), new FontEntry(true, -9, -9));  // double-struck i
		tab.put(new Character('\u2149'), new FontEntry(true, -9, -9));  // double-struck j
		tab.put(new Character('\u2A2F'), new FontEntry(true, -9, -9));  // times sign operator
		tab.put(new Character('\u0332'), new FontEntry(true, -9, -9));  // combining low line
		tab.put(new Character('\u27E8'), new FontEntry(true, -9, -9));  // left angle bracket
		tab.put(new Character('\u27E9'), new FontEntry(true, -9, -9));  // right angle bracket

		// BEGIN GREEK SYMBOLS
		tab.put(new Character('\u03b1'), new FontEntry(true, GREEK, 1));  // greek small letter alpha
		tab.put(new Character('\u03b2'), new FontEntry(true, GREEK, 1));  // greek small letter beta
		tab.put(new Character('\u03b3'), new FontEntry(true, GREEK, 1));  // greek small letter gamma
		tab.put(new Character('\u03b4'), new FontEntry(true,GREEK, 1));  // greek small letter delta
		// A different new value here, such as this EXTRA_SYMBOL (102) or pi's ALPHA_NUMERIC,
		// changes only getFontBlock(c, true); the old block stays 1.
		tab.put(new Character('\u03f5'), new FontEntry(true, EXTRA_SYMBOL, 1));  // greek lunate epsilon symbol
		tab.put(new Character('\u03b6'), new FontEntry(true, GREEK, 1));  // greek small letter zeta
		tab.put(new Character('\u03b7'), new FontEntry(true, GREEK, 1));  // greek small letter eta
		tab.put(new Character('\u03b8'), new FontEntry(true, GREEK, 1));  // greek small letter theta
		tab.put(new Character('\u03b9'), new FontEntry(true, GREEK,1)); // greek small letter iota
		tab.put(new Character('\u03ba'), new FontEntry(true, GREEK, 1));  // greek small letter kappa
		tab.put(new Character('\u03bb'), new FontEntry(true, GREEK, 1));  // greek small letter lambda
		tab.put(new Character('\u03bc'), new FontEntry(true, GREEK, 1));  // greek small letter mu
		tab.put(new Character('\u03bd'), new FontEntry(true, GREEK, 1));  // greek small letter nu
		tab.put(new Character('\u03be'), new FontEntry(true, GREEK, 1));  // greek small letter xi
		tab.put(new Character('\u03bf'), new FontEntry(true, GREEK, 1));  // greek small letter omicron
		tab.put(new Character('\u03c0'), new FontEntry(true, ALPHA_NUMERIC, 1));  // greek small letter pi
		tab.put(new Character('\u03c1'), new FontEntry(true, GREEK, 1));  // greek small letter rho
		tab.put(new Character('\u03c3'), new FontEntry(true, GREEK, 1));  // greek small letter sigma
		tab.put(new Character('\u03c4'), new FontEntry(true, GREEK, 1));  // greek small letter tau
		tab.put(new Character('\u03c5'), new FontEntry(true, GREEK, 1));  // greek small letter upsilon
		tab.put(new Character('\u03d5'), new FontEntry(true, GREEK, 1));  // greek small letter phi
		tab.put(new Character('\u03c7'), new FontEntry(true, GREEK, 1));  // greek small letter chi
		tab.put(new Character('\u03c8'), new FontEntry(true, GREEK, 1));  // greek small letter psi
		tab.put(new Character('\u03c9'), new FontEntry(true, GREEK, 1));  // greek small letter omega
		tab.put(new Character('\u03b5'), new FontEntry(true, GREEK, 1));  // greek small letter epsilon
		
		tab.put(new Character('\u025b'), new FontEntry(true, EXTRA_SYMBOL, 1));  // latin small letter open e
		tab.put(new Character('\u03f0'), new FontEntry(true, GREEK, 1));  // unknown character
		tab.put(new Character('\u03d1'), new FontEntry(true, GREEK, 1));  // unknown character
		tab.put(new Character('\u03c2'), new FontEntry(true, GREEK, 1));  // unknown character
		tab.put(new Character('\u03c6'), new FontEntry(true, GREEK, 1));  // unknown character
		tab.put(new Character('\u03d6'), new FontEntry(true, GREEK, 1));  // unknown character
		tab.put(new Character('\u03f1'), new FontEntry(true, EXTRA_SYMBOL, 1));  // unknown character
	
		tab.put(new Character('\u0391'), new FontEntry(true, GREEK, 2));  // greek capital letter alpha
		tab.put(new Character('\u0392'), new FontEntry(true, GREEK, 2));  // greek capital letter beta
		tab.put(new Character('\u0393'), new FontEntry(true, GREEK, 2));  // greek capital letter gamma
		tab.put(new Character('\u0394'), new FontEntry(true, GREEK, 2));  // greek capital letter delta
		tab.put(new Character('\u0395'), new FontEntry(true, GREEK, 2));  // greek capital letter epsilon
		tab.put(new Character('\u0396'), new FontEntry(true, GREEK, 2));  // greek capital letter zeta
		tab.put(new Character('\u0397'), new FontEntry(true, GREEK, 2));  // greek capital letter eta
		tab.put(new Character('\u0398'), new FontEntry(true, GREEK, 2));  // greek capital letter theta
		tab.put(new Character('\u0399'), new FontEntry(true, GREEK, 2));  // greek capital letter iota
		tab.put(new Character('\u039a'), new FontEntry(true, GREEK, 2));  // greek capital letter kappa
		tab.put(new Character('\u039b'), new FontEntry(true, GREEK, 2));  // greek capital letter lambda
		tab.put(new Character('\u039c'), new FontEntry(true, GREEK, 2));  // greek capital letter mu
		tab.put(new Character('\u039d'), new FontEntry(true, GREEK, 2));  // greek capital letter nu
		tab.put(new Character('\u039e'), new FontEntry(true, GREEK, 2));  // greek capital letter xi
		tab.put(new Character('\u039f'), new FontEntry(true, GREEK, 2));  // greek capital letter omicron
		tab.put(new Character('\u03a0'), new FontEntry(true, GREEK, 2));  // greek capital letter pi
		tab.put(new Character('\u03a1'), new FontEntry(true, GREEK, 2));  // greek capital letter rho
		tab.put(new Character('\u03a3'), new FontEntry(true, GREEK, 2));  // greek capital letter sigma
		tab.put(new Character('\u03a4'), new FontEntry(true, GREEK, 2));  // greek capital letter tau
		tab.put(new Character('\u03d2'), new FontEntry(true, GREEK, 2));  // unknown character
		tab.put(new Character('\u03a6'), new FontEntry(true, GREEK, 2));  // greek capital letter phi
		tab.put(new Character('\u03a7'), new FontEntry(true, GREEK, 2));  // greek capital letter chi
		tab.put(new Character('\u03a8'), new FontEntry(true, GREEK, 2));  // greek capital letter psi
		tab.put(new Character('\u03a9'), new FontEntry(true, GREEK, 2));  // greek capital letter omega
		
		// BEGIN MORE SYMBOLS
		tab.put(new Character('\u2190'), new FontEntry(true, SYMBOL, 3));  // leftwards arrow
		tab.put(new Character('\u2191'), new FontEntry(true, SYMBOL, 3));  // upwards arrow
		tab.put(new Character('\u2192'), new FontEntry(true, SYMBOL, 3));  // rightwards arrow
		tab.put(new Character('\u2193'), new FontEntry(true, SYMBOL, 3));  // downwards arrow
		tab.put(new Character('\u21D2'), new FontEntry(true, EXTRA_SYMBOL, 3));  // double rightwards arrow
		tab.put(new Character('\u21D4'), new FontEntry(true, EXTRA_SYMBOL, 3));  // left right double arrow
		tab.put(new Character('\u21AA'), new FontEntry(true, EXTRA_SYMBOL, 3));  // rightwards arrow with hook
		tab.put(new Character('\u21A6'), new FontEntry(true, EXTRA_SYMBOL, 3));  // rightwards arrow from bar
		tab.put(new Character('\u21C6'), new FontEntry(true, EXTRA_SYMBOL, 3));  // leftwards over rightwards arrows
		tab.put(new Character('\u21C4'), new FontEntry(true, EXTRA_SYMBOL, 3));  // rightwards over leftwards arrows
		
		tab.put(new Character('\u2205'), new FontEntry(true, SYMBOL, 4));  // empty set
		tab.put(new Character('\u2229'), new FontEntry(true, SYMBOL, 4));  // intersection
		tab.put(new Character('\u222A'), new FontEntry(true, SYMBOL, 4));  // union
		tab.put(new Character('\u2282'), new FontEntry(true, SYMBOL, 4));  // subset of
		tab.put(new Character('\u2286'), new FontEntry(true, SYMBOL, 4));  // subset of or equal to
		tab.put(new Character('\u2208'), new FontEntry(true, SYMBOL, 4));  // element of
		tab.put(new Character('\u2283'), new FontEntry(true, SYMBOL, 4));  // superset of
		tab.put(new Character('\u2287'), new FontEntry(true, SYMBOL, 4));  // superset of or equal to
		tab.put(new Character('\u2209'), new FontEntry(true, SYMBOL, 4));  // not an element of
		tab.put(new Character('\uE270'), new FontEntry(true, EXTRA_SYMBOL, 4));  // right bracket
		tab.put(new Character('\uE271'), new FontEntry(true, EXTRA_SYMBOL, 4));  // left bracket
		tab.put(new Character('\u221E'), new FontEntry(true, SYMBOL, 5));  // infinity
		tab.put(new Character('\u2211'), new FontEntry(true, SYMBOL, 5));  // n-ary summation
		tab.put(new Character('\u220F'), new FontEntry(true, SYMBOL, 5));  // n-ary product
		tab.put(new Character('\u222B'), new FontEntry(true, SYMBOL, 5));  // integral
		tab.put(new Character('\u222E'), new FontEntry(true, EXTRA_SYMBOL, 5));  // contour integral
		tab.put(new Character('\u2295'), new FontEntry(true, SYMBOL, 5));  // circle plus
		tab.put(new Character('\u2297'), new FontEntry(true, SYMBOL, 5));  // circled times
		tab.put(new Character('\u2227'), new FontEntry(true, SYMBOL, 5));  // logical and
		tab.put(new Character('\u2202'), new FontEntry(true, SYMBOL, 5));  // partial differential
		tab.put(new Character('\u222C'), new FontEntry(true, EXTRA_SYMBOL, 5));  // double integral
		tab.put(new Character('\u222D'), new FontEntry(true, EXTRA_SYMBOL, 5));  // triple integral
		tab.put(new Character('\u2212'), new FontEntry(true, SYMBOL, 5));  // minus sign
		tab.put(new Character('\u2213'), new FontEntry(true, EXTRA_SYMBOL, 5));  // minus-or-plus sign
		tab.put(new Character('+'), new FontEntry(true, SYMBOL, 5));
		tab.put(new Character('\u00D7'),new FontEntry(true, ALPHA_NUMERIC, 5));  // multiplication sign
		tab.put(new Character('='), new FontEntry(true, SYMBOL, 5));
	
		tab.put(new Character('\u00B7'), new FontEntry(true, ALPHA_NUMERIC, 6));  // middle dot
		tab.put(new Character('\u2026'), new FontEntry(true, EXTRA_SYMBOL, 6));  // ellipsis
		tab.put(new Character('\u22EE'), new FontEntry(true, EXTRA_SYMBOL, 6));  // vertical ellipsis
		tab.put(new Character('\u22EF'), new FontEntry(true, EXTRA_SYMBOL, 6));  // horizontal ellipsis
		tab.put(new Character('\u22F1'), new FontEntry(true, EXTRA_SYMBOL, 6));  // down right diagonal ellipsis
		tab.put(new Character('\u00B1'), new FontEntry(true, SYMBOL, 6));  // plus-minus sign / plus-or-minus sign
		tab.put(new Character('\u00F7'), new FontEntry(true, ALPHA_NUMERIC, 6));  // division sign
		tab.put(new Character('\u2218'), new FontEntry(true, EXTRA_SYMBOL, 6));  // function composition
		tab.put(new Character('\u2216'), new FontEntry(true, EXTRA_SYMBOL, 6));  // set minus
		tab.put(new Character('\uE216'), new FontEntry(true, SYMBOL, 6));  // hyphen/minus
		tab.put(new Character('\u22A5'), new FontEntry(true, EXTRA_SYMBOL, 6));  // up tack
		tab.put(new Character('\u2220'), new FontEntry(true, EXTRA_SYMBOL, 6));  // angle
		tab.put(new Character('\u2207'), new FontEntry(true, EXTRA_SYMBOL, 6));  // nabla
		tab.put(new Character('\u22C5'), new FontEntry(true, EXTRA_SYMBOL, 6));  // dot operator
		tab.put(new Character('\u010B'), new FontEntry(true, EXTRA_SYMBOL, 6));  // latin small letter c with dot above
		
		// Old block 7. '<' and '>' are listed, so they return 7 and 101 rather than the 0 of
		// unlisted ASCII punctuation.
		tab.put(new Character('<'), new FontEntry(true, SYMBOL, 7));
		tab.put(new Character('>'), new FontEntry(true, SYMBOL, 7));
		tab.put(new Character('\u2264'), new FontEntry(true, ALPHA_NUMERIC, 7));  // less-than or equal to
		tab.put(new Character('\u2265'), new FontEntry(true, ALPHA_NUMERIC, 7));  // greater-than or equal to
		tab.put(new Character('\u2261'), new FontEntry(true, ALPHA_NUMERIC, 7));  // identical to
		tab.put(new Character('\u223C'), new FontEntry(true, EXTRA_SYMBOL, 7));  // tilde operator
		tab.put(new Character('\u2248'), new FontEntry(true, ALPHA_NUMERIC, 7));  // almost equal to
		tab.put(new Character('\u2245'), new FontEntry(true, EXTRA_SYMBOL, 7));  // approximately equal to
		tab.put(new Character('\u221D'), new FontEntry(true, EXTRA_SYMBOL, 7));  // proportional to
		tab.put(new Character('\u226A'), new FontEntry(true, EXTRA_SYMBOL, 7));  // much less-than
		tab.put(new Character('\u226B'), new FontEntry(true, EXTRA_SYMBOL, 7));  // much greater-than
	
		tab.put(new Character('\u2200'), new FontEntry(true, EXTRA_SYMBOL, 8));  // for all
		tab.put(new Character('\u2203'), new FontEntry(true, EXTRA_SYMBOL, 8));  // there exists
		tab.put(new Character('\u00AC'), new FontEntry(true, ALPHA_NUMERIC, 8));  // not sign
		tab.put(new Character('\u2204'), new FontEntry(true, EXTRA_SYMBOL, 8));  // there does not exist
		tab.put(new Character('\u25AA'), new FontEntry(true, ALPHA_NUMERIC, 8));  // black small square
		tab.put(new Character('\u22A4'), new FontEntry(true, EXTRA_SYMBOL, 8));  // down tack or downward-pointing T shape
		tab.put(new Character('\u210F'), new FontEntry(true, EXTRA_SYMBOL, 8));  // planck over two pi
		tab.put(new Character('\u2135'), new FontEntry(true, EXTRA_SYMBOL, 8));  // alef symbol  aleph
		tab.put(new Character('\u03DC'), new FontEntry(true, EXTRA_SYMBOL, 8));  // greek capital letter digamma
	
		tab.put(new Character('\u2032'), new FontEntry(true, ALPHA_NUMERIC, 9));  // prime or minutes or feet
		tab.put(new Character('\u0131'), new FontEntry(true, ALPHA_NUMERIC, 9));  // latin small letter dotless i
		tab.put(new Character('\u0237'), new FontEntry(true, SYMBOL, 9));  // latin small letter dotless j
		tab.put(new Character('\u2225'), new FontEntry(true, EXTRA_SYMBOL, 9));  // parallel to
		tab.put(new Character('\u2223'), new FontEntry(true, EXTRA_SYMBOL, 9));  // divides
		tab.put(new Character('\u220B'), new FontEntry(true, EXTRA_SYMBOL, 9));  // contains as member
		tab.put(new Character('\u22C9'), new FontEntry(true, EXTRA_SYMBOL, 9));  // left normal factor semidirect product
		tab.put(new Character('\u22CA'), new FontEntry(true, EXTRA_SYMBOL, 9));  // right normal factor semidirect product
		tab.put(new Character('\u2243'), new FontEntry(true, EXTRA_SYMBOL, 9));  // asymptotically equal to
	
		tab.put(new Character('\u2260'), new FontEntry(true, ALPHA_NUMERIC, 10));  // not equal to
		tab.put(new Character('\u226E'), new FontEntry(true, EXTRA_SYMBOL, 10));  // not less than
		tab.put(new Character('\u226F'), new FontEntry(true, EXTRA_SYMBOL, 10));  // not greater than
		tab.put(new Character('\u2270'), new FontEntry(true, SYMBOL, 10));  // neither less-than nor equal to
		tab.put(new Character('\u2271'), new FontEntry(true, SYMBOL, 10));  // neither greater-than nor equal to
		tab.put(new Character('\u2288'), new FontEntry(true, EXTRA_SYMBOL, 10));  // neither a subset of nor equal to
		tab.put(new Character('\u2289'), new FontEntry(true, EXTRA_SYMBOL, 10));  // neither a superset of nor equal to
		tab.put(new Character('\u2284'), new FontEntry(true, SYMBOL, 10));  // not a subset of
		tab.put(new Character('\u2285'), new FontEntry(true, EXTRA_SYMBOL, 10));  // not a superset of
		tab.put(new Character('\u2226'), new FontEntry(true, EXTRA_SYMBOL, 10));  // not parallel to
		tab.put(new Character('\u2247'), new FontEntry(true, EXTRA_SYMBOL, 10));  // neither approximately nor actually equal to
		tab.put(new Character('\u2224'), new FontEntry(true, EXTRA_SYMBOL, 10));  // does not divide
	
		tab.put(new Character('\uE211'), new FontEntry(true, SYMBOL, 11));  // unknown character
		tab.put(new Character('\uE20F'), new FontEntry(true, SYMBOL, 11));  // unknown character
		tab.put(new Character('\uE22B'), new FontEntry(true, SYMBOL, 11));  // unknown character
		tab.put(new Character('\uE22E'), new FontEntry(true, SYMBOL, 11));  // unknown character
		tab.put(new Character('\u2A02'), new FontEntry(true, EXTRA_SYMBOL, 11));  // n-ary cirlce times
		tab.put(new Character('\u2A01'), new FontEntry(true, EXTRA_SYMBOL, 11));  // n-ary circled dot in operator
		tab.put(new Character('\u22C2'), new FontEntry(true, EXTRA_SYMBOL, 11));  // n-ary intersection
		tab.put(new Character('\u22C3'), new FontEntry(true, EXTRA_SYMBOL, 11));  // n-ary union
		tab.put(new Character('\u22C0'), new FontEntry(true, EXTRA_SYMBOL, 11));  // n-ary logical and
		tab.put(new Character('\uE210'), new FontEntry(true, SYMBOL, 11));  // unknown character
		tab.put(new Character('\uE22C'), new FontEntry(true, SYMBOL, 11));  // unknown character
		tab.put(new Character('\uE22D'), new FontEntry(true, SYMBOL, 11));  // unknown character
		
		// Old block 12, arrows with strokes and harpoons, all EXTRA_SYMBOL.
		tab.put(new Character('\u219A'), new FontEntry(true, EXTRA_SYMBOL, 12));  // leftwards arrow with stroke
		tab.put(new Character('\u219B'), new FontEntry(true, EXTRA_SYMBOL, 12));  // rightwards arrow with stroke
		tab.put(new Character('\u21AE'), new FontEntry(true, EXTRA_SYMBOL, 12));  // left right arrow with stroke
		tab.put(new Character('\u21CD'), new FontEntry(true, EXTRA_SYMBOL, 12));  // leftwards double arrow with stroke
		tab.put(new Character('\u21CF'), new FontEntry(true, EXTRA_SYMBOL, 12));  // rightwards double arrow with stroke
		tab.put(new Character('\u21CE'), new FontEntry(true, EXTRA_SYMBOL, 12));  // left right arrow over over stroke
		tab.put(new Character('\u21C0'), new FontEntry(true, EXTRA_SYMBOL, 12));  // rightwards harpoon with barb upwards
		tab.put(new Character('\u21BC'), new FontEntry(true, EXTRA_SYMBOL, 12));  // leftwards harpoon with barb upwards
		tab.put(new Character('\u22B8'), new FontEntry(true, EXTRA_SYMBOL, 12));  // multimap
		tab.put(new Character('\u21DD'), new FontEntry(true, EXTRA_SYMBOL, 12));  // rightwards squiggle arrow
		tab.put(new Character('\u21AD'), new FontEntry(true, EXTRA_SYMBOL, 12));  // left right wave arrow
	
		tab.put(new Character('\u2296'), new FontEntry(true, EXTRA_SYMBOL, 13));  // circled minus
		tab.put(new Character('\u2299'), new FontEntry(true, EXTRA_SYMBOL, 13));  // circled dot operator
		tab.put(new Character('\u2298'), new FontEntry(true, EXTRA_SYMBOL, 13));  // circled division slash
		tab.put(new Character('\u229E'), new FontEntry(true, EXTRA_SYMBOL, 13));  // squared plus
		tab.put(new Character('\u229F'), new FontEntry(true, EXTRA_SYMBOL, 13));  // squared minus
		tab.put(new Character('\u22A0'), new FontEntry(true, EXTRA_SYMBOL, 13));  // squared times
		tab.put(new Character('\u22A1'), new FontEntry(true, EXTRA_SYMBOL, 13));  // squared dot operator
		tab.put(new Character('\u2214'), new FontEntry(true, EXTRA_SYMBOL, 13));  // dot plus
		tab.put(new Character('\u2240'), new FontEntry(true, EXTRA_SYMBOL, 13));  // wreath product
		tab.put(new Character('\u2A00'), new FontEntry(true, EXTRA_SYMBOL, 13));  // n-ary circled dot operator
		tab.put(new Character('\u22C1'), new FontEntry(true, EXTRA_SYMBOL, 13));  // n-ary logical or
	
		tab.put(new Character('\uF080'), new FontEntry(true, SYMBOL, 14));  // unknown character
		tab.put(new Character('\uF081'), new FontEntry(true, SYMBOL, 14));  // unknown character
		tab.put(new Character('\u2102'), new FontEntry(true, EXTRA_SYMBOL, 14));  // double-struck capital C
		tab.put(new Character('\uF083'), new FontEntry(true, SYMBOL, 14));  // unknown character
		tab.put(new Character('\uF084'), new FontEntry(true, SYMBOL, 14));  // unknown character
		tab.put(new Character('\uF085'), new FontEntry(true, SYMBOL, 14));  // unknown character
		tab.put(new Character('\uF086'), new FontEntry(true, SYMBOL, 14));  // unknown character
		tab.put(new Character('\u210D'), new FontEntry(true, EXTRA_SYMBOL, 14));  // double-struck capital H
		tab.put(new Character('\uF088'), new FontEntry(true, SYMBOL, 14));  // unknown character
		tab.put(new Character('\uF089'), new FontEntry(true, SYMBOL, 14));  // unknown character
		tab.put(new Character('\uF08A'), new FontEntry(true, SYMBOL, 14));  // unknown character
		tab.put(new Character('\uF08B'), new FontEntry(true, SYMBOL, 14));  // unknown character
		tab.put(new Character('\uF08C'), new FontEntry(true, SYMBOL, 14));  // unknown character
	
		tab.put(new Character('\u2115'), new FontEntry(true, EXTRA_SYMBOL, 15));  // double-struck capital N or set of natural numbers
		tab.put(new Character('\uF08E'), new FontEntry(true, SYMBOL, 15));  // unknown character
		tab.put(new Character('\u2119'), new FontEntry(true, EXTRA_SYMBOL, 15));  // double-struck capital P or prime numbers
		tab.put(new Character('\u211A'), new FontEntry(true, EXTRA_SYMBOL, 15));  // double-struck capital Q or set of rational numbers
		tab.put(new Character('\u211D'), new FontEntry(true, EXTRA_SYMBOL, 15));  // double-struck capital R or set of real numbers
		tab.put(new Character('\uF092'), new FontEntry(true, SYMBOL, 15));  // unknown character
		tab.put(new Character('\uF093'), new FontEntry(true, SYMBOL, 15));  // unknown character
		tab.put(new Character('\uF094'), new FontEntry(true, SYMBOL, 15));  // unknown character
		tab.put(new Character('\uF095'), new FontEntry(true, SYMBOL, 15));  // unknown character
		tab.put(new Character('\uF096'), new FontEntry(true, SYMBOL, 15));  // unknown character
		tab.put(new Character('\uF097'), new FontEntry(true, SYMBOL, 15));  // unknown character
		tab.put(new Character('\uF098'), new FontEntry(true, SYMBOL, 15));  // unknown character
		tab.put(new Character('\u2124'), new FontEntry(true, EXTRA_SYMBOL, 15));  // double-struck capital Z or set of integer numbers
	
		// Old block 16, all EXTRA_SYMBOL. The leading numbers in the trailing comments play no
		// part in the mapping; only the character and the two blocks in each put matter.
		tab.put(new Character('\u224D'), new FontEntry(true, EXTRA_SYMBOL, 16));  // equivalent to
		tab.put(new Character('\u2257'), new FontEntry(true, EXTRA_SYMBOL, 16));  // 10  equal to  circel on top
		tab.put(new Character('\u2259'), new FontEntry(true, EXTRA_SYMBOL, 16));  // 11  equal to by definition
		tab.put(new Character('\u225A'), new FontEntry(true, EXTRA_SYMBOL, 16));  // 12  equal to  delta over top
		tab.put(new Character('\u2A6E'), new FontEntry(true, EXTRA_SYMBOL, 16));  // 12  equal to  with questionmark
		tab.put(new Character('\u225C'), new FontEntry(true, EXTRA_SYMBOL, 16));  // 13  delta equal
		tab.put(new Character('\u225F'), new FontEntry(true, EXTRA_SYMBOL, 16));  // 14  equal with question mark
		tab.put(new Character('\u22D4'), new FontEntry(true, EXTRA_SYMBOL, 16));  // 16 pitchfork
		tab.put(new Character('\u22D6'), new FontEntry(true, EXTRA_SYMBOL, 16));  // 17  less-than with dot
		tab.put(new Character('\u22D7'), new FontEntry(true, EXTRA_SYMBOL, 16));  // 18  greater-than with dot
		tab.put(new Character('\u22D8'), new FontEntry(true, EXTRA_SYMBOL, 16));  // 19  very much less-than
		tab.put(new Character('\u22D9'), new FontEntry(true, EXTRA_SYMBOL, 16));  // 1A  very much greater than
		tab.put(new Character('\u22CB'), new FontEntry(true, EXTRA_SYMBOL, 16));  // 1B  left semidirect product
		tab.put(new Character('\u22CC'), new FontEntry(true, EXTRA_SYMBOL, 16));  // 1C  right semidirect product
		tab.put(new Character('\u22B4'), new FontEntry(true, EXTRA_SYMBOL, 16));  // 1E  normal subgroup of or equal to
		tab.put(new Character('\u22B5'), new FontEntry(true, EXTRA_SYMBOL, 16));  // 1F  contains as normal subgroup or equal to
		tab.put(new Character('\u22A3'), new FontEntry(true, EXTRA_SYMBOL, 16));  // 20  left tack
		tab.put(new Character('\u22A2'), new FontEntry(true, EXTRA_SYMBOL, 16));  // 21  right tack
		tab.put(new Character('\u22A8'), new FontEntry(true, EXTRA_SYMBOL, 16));  // 22  true
		tab.put(new Character('\u22A9'), new FontEntry(true, EXTRA_SYMBOL, 16));  // 23  forces
	
		tab.put(new Character('\u226D'), new FontEntry(true, EXTRA_SYMBOL, 17));  // not equivalent to
		tab.put(new Character('\u2A87'), new FontEntry(true, EXTRA_SYMBOL, 17));  // less-than and single-line not equal to
		tab.put(new Character('\u2A88'), new FontEntry(true, EXTRA_SYMBOL, 17));  // greater-than and single-line not equal to
		tab.put(new Character('\u2241'), new FontEntry(true, EXTRA_SYMBOL, 17));  // not tilde
		tab.put(new Character('\u2244'), new FontEntry(true, EXTRA_SYMBOL, 17));  // not asymptotically equal to
		tab.put(new Character('\u2246'), new FontEntry(true, EXTRA_SYMBOL, 17));  // approximately but not actually equal to
		tab.put(new Character('\u2249'), new FontEntry(true, EXTRA_SYMBOL, 17));  // not almost equal to
		tab.put(new Character('\u2262'), new FontEntry(true, EXTRA_SYMBOL, 17));  // not identical to
		tab.put(new Character('\u22EA'), new FontEntry(true, EXTRA_SYMBOL, 17));  // not normal subgroup of
		tab.put(new Character('\u22EB'), new FontEntry(true, EXTRA_SYMBOL, 17));  // does not conatin as normal subgroup
		tab.put(new Character('\u22EC'), new FontEntry(true, EXTRA_SYMBOL, 17));  // not normal in equal to
		tab.put(new Character('\u22ED'), new FontEntry(true, EXTRA_SYMBOL, 17));  // does not contain as normal subgroup next to equal to
		tab.put(new Character('\u220C'), new FontEntry(true, EXTRA_SYMBOL, 17));  // does not contain as member
		tab.put(new Character('\u228A'), new FontEntry(true, EXTRA_SYMBOL, 17));  // subset of with not and equal
		tab.put(new Character('\u228B'), new FontEntry(true, EXTRA_SYMBOL, 17));  // superset of with not and equal
		tab.put(new Character('\u22AC'), new FontEntry(true, EXTRA_SYMBOL, 17));  // does not prove
		tab.put(new Character('\u22AD'), new FontEntry(true, EXTRA_SYMBOL, 17));  // not true
		tab.put(new Character('\u22AE'), new FontEntry(true, EXTRA_SYMBOL, 17));  // does not force
		tab.put(new Character('\u22AF'), new FontEntry(true, EXTRA_SYMBOL, 17));  // Negated double vertical bar double right // turnstile
		tab.put(new Character('\u2268'), new FontEntry(true, EXTRA_SYMBOL, 17));  // less than but not equal to
		tab.put(new Character('\u2269'), new FontEntry(true, EXTRA_SYMBOL, 17));  // greater than but not equal to
	
		// Old block 18. The blackletter capitals take EXTRA_SYMBOL and the private-use rows take
		// SYMBOL.
		tab.put(new Character('\uF000'), new FontEntry(true, SYMBOL, 18));  // unknown character
		tab.put(new Character('\uF001'), new FontEntry(true, SYMBOL, 18));  // unknown character
		tab.put(new Character('\u212D'), new FontEntry(true, EXTRA_SYMBOL, 18));  // blackletter capital C
		tab.put(new Character('\uF003'), new FontEntry(true, SYMBOL, 18));  // unknown character
		tab.put(new Character('\uF004'), new FontEntry(true, SYMBOL, 18));  // unknown character
		tab.put(new Character('\uF005'), new FontEntry(true, SYMBOL, 18));  // unknown character
		tab.put(new Character('\uF006'), new FontEntry(true, SYMBOL, 18));  // unknown character
		tab.put(new Character('\u210C'), new FontEntry(true, EXTRA_SYMBOL, 18));  // blackletter capital H
		tab.put(new Character('\u2111'), new FontEntry(true, EXTRA_SYMBOL, 18));  // blackletter capital I
		tab.put(new Character('\uF009'), new FontEntry(true, SYMBOL, 18));  // unknown character
		tab.put(new Character('\uF00A'), new FontEntry(true, SYMBOL, 18));  // unknown character
		tab.put(new Character('\uF00B'), new FontEntry(true, SYMBOL, 18));  // unknown character
		tab.put(new Character('\uF00C'), new FontEntry(true, SYMBOL, 18));  // unknown character
	
		tab.put(new Character('\uF00D'), new FontEntry(true, SYMBOL, 19));  // unknown character
		tab.put(new Character('\uF00E'), new FontEntry(true, SYMBOL, 19));  // unknown character
		tab.put(new Character('\uF00F'), new FontEntry(true, SYMBOL, 19));  // unknown character
		tab.put(new Character('\uF010'), new FontEntry(true, SYMBOL, 19));  // unknown character
		tab.put(new Character('\u211C'), new FontEntry(true, SYMBOL, 19));  // blackletter capital R
		tab.put(new Character('\uF012'), new FontEntry(true, SYMBOL, 19));  // unknown character
		tab.put(new Character('\uF013'), new FontEntry(true, SYMBOL, 19));  // unknown character
		tab.put(new Character('\uF014'), new FontEntry(true, SYMBOL, 19));  // unknown character
		tab.put(new Character('\uF015'), new FontEntry(true, SYMBOL, 19));  // unknown character
		tab.put(new Character('\uF016'), new FontEntry(true, SYMBOL, 19));  // unknown character
		tab.put(new Character('\uF017'), new FontEntry(true, SYMBOL, 19));  // unknown character
		tab.put(new Character('\uF018'), new FontEntry(true, SYMBOL, 19));  // unknown character
		tab.put(new Character('\u2128'), new FontEntry(true, SYMBOL, 19));  // blackletter capital Z
	
		tab.put(new Character('\uF01A'), new FontEntry(true, SYMBOL, 20));  // unknown character
		tab.put(new Character('\uF01B'), new FontEntry(true, SYMBOL, 20));  // unknown character
		tab.put(new Character('\uF01C'), new FontEntry(true, SYMBOL, 20));  // unknown character
		tab.put(new Character('\uF01D'), new FontEntry(true, SYMBOL, 20));  // unknown character
		tab.put(new Character('\uF01E'), new FontEntry(true, SYMBOL, 20));  // unknown character
		tab.put(new Character('\uF01F'), new FontEntry(true, SYMBOL, 20));  // unknown character
		tab.put(new Character('\uF020'), new FontEntry(true, SYMBOL, 20));  // unknown character
		tab.put(new Character('\uF021'), new FontEntry(true, SYMBOL, 20));  // unknown character
		tab.put(new Character('\uF022'), new FontEntry(true, SYMBOL, 20));  // unknown character
		tab.put(new Character('\uF023'), new FontEntry(true, SYMBOL, 20));  // unknown character
		tab.put(new Character('\uF024'), new FontEntry(true, SYMBOL, 20));  // unknown character
		tab.put(new Character('\uF025'), new FontEntry(true, SYMBOL, 20));  // unknown character
		tab.put(new Character('\uF026'), new FontEntry(true, SYMBOL, 20));  // unknown character
	
		// Old block 21 follows the same pattern as block 20.
		tab.put(new Character('\uF027'), new FontEntry(true, SYMBOL, 21));  // unknown character
		tab.put(new Character('\uF028'), new FontEntry(true, SYMBOL, 21));  // unknown character
		tab.put(new Character('\uF029'), new FontEntry(true, SYMBOL, 21));  // unknown character
		tab.put(new Character('\uF02A'), new FontEntry(true, SYMBOL, 21));  // unknown character
		tab.put(new Character('\uF02B'), new FontEntry(true, SYMBOL, 21));  // unknown character
		tab.put(new Character('\uF02C'), new FontEntry(true, SYMBOL, 21));  // unknown character
		tab.put(new Character('\uF02D'), new FontEntry(true, SYMBOL, 21));  // unknown character
		tab.put(new Character('\uF02E'), new FontEntry(true, SYMBOL, 21));  // unknown character
		tab.put(new Character('\uF02F'), new FontEntry(true, SYMBOL, 21));  // unknown character
		tab.put(new Character('\uF030'), new FontEntry(true, SYMBOL, 21));  // unknown character
		tab.put(new Character('\uF031'), new FontEntry(true, SYMBOL, 21));  // unknown character
		tab.put(new Character('\uF032'), new FontEntry(true, SYMBOL, 21));  // unknown character
		tab.put(new Character('\uF033'), new FontEntry(true, SYMBOL, 21));  // unknown character
	
		// Old block 22. The script capitals take EXTRA_SYMBOL and the private-use rows take
		// SYMBOL.
		tab.put(new Character('\uF100'), new FontEntry(true, SYMBOL, 22));  // unknown character
		tab.put(new Character('\u212C'), new FontEntry(true, EXTRA_SYMBOL, 22));  // script capital B
		tab.put(new Character('\uF102'), new FontEntry(true, SYMBOL, 22));  // unknown character
		tab.put(new Character('\uF103'), new FontEntry(true, SYMBOL, 22));  // unknown character
		tab.put(new Character('\u2130'), new FontEntry(true, EXTRA_SYMBOL, 22));  // script capital E
		tab.put(new Character('\u2131'), new FontEntry(true, EXTRA_SYMBOL, 22));  // script capital F
		tab.put(new Character('\uF106'), new FontEntry(true, SYMBOL, 22));  // unknown character
		tab.put(new Character('\u210B'), new FontEntry(true, EXTRA_SYMBOL, 22));  // script capital H
		tab.put(new Character('\u2110'), new FontEntry(true, EXTRA_SYMBOL, 22));  // script capital I
		tab.put(new Character('\uF109'), new FontEntry(true, SYMBOL, 22));  // unknown character
		tab.put(new Character('\uF10A'), new FontEntry(true, SYMBOL, 22));  // unknown character
		tab.put(new Character('\u2112'), new FontEntry(true, EXTRA_SYMBOL, 22));  // script capital L
		tab.put(new Character('\u2133'), new FontEntry(true, EXTRA_SYMBOL, 22));  // script capital M
	
		// Old block 23, the same mix as block 22.
		tab.put(new Character('\uF10D'), new FontEntry(true, SYMBOL, 23));  // unknown character
		tab.put(new Character('\uF10E'), new FontEntry(true, SYMBOL, 23));  // unknown character
		tab.put(new Character('\uF10F'), new FontEntry(true, SYMBOL, 23));  // unknown character
		tab.put(new Character('\uF110'), new FontEntry(true, SYMBOL, 23));  // unknown character
		tab.put(new Character('\u211B'), new FontEntry(true, EXTRA_SYMBOL, 23));  // script capital R
		tab.put(new Character('\uF112'), new FontEntry(true, SYMBOL, 23));  // unknown character
		tab.put(new Character('\uF113'), new FontEntry(true, SYMBOL, 23));  // unknown character
		tab.put(new Character('\uF114'), new FontEntry(true, SYMBOL, 23));  // unknown character
		tab.put(new Character('\uF115'), new FontEntry(true, SYMBOL, 23));  // unknown character
		tab.put(new Character('\uF116'), new FontEntry(true, SYMBOL, 23));  // unknown character
		tab.put(new Character('\uF117'), new FontEntry(true, SYMBOL, 23));  // unknown character
		tab.put(new Character('\uF118'), new FontEntry(true, SYMBOL, 23));  // unknown character
		tab.put(new Character('\uF119'), new FontEntry(true, SYMBOL, 23));  // unknown character
	
		tab.put(new Character('\u21A9'), new FontEntry(true, EXTRA_SYMBOL, 24));  // leftwards arrow with hook
		tab.put(new Character('\u2194'), new FontEntry(true, ALPHA_NUMERIC, 24));  // left right arrow
		tab.put(new Character('\u2195'), new FontEntry(true, ALPHA_NUMERIC, 24));  // up down arrow
		tab.put(new Character('\u2197'), new FontEntry(true, EXTRA_SYMBOL, 24));  // north east arrow
		tab.put(new Character('\u2198'), new FontEntry(true, EXTRA_SYMBOL, 24));  // south east arrow
		tab.put(new Character('\u2199'), new FontEntry(true, EXTRA_SYMBOL, 24));  // south west arrow
		tab.put(new Character('\u2196'), new FontEntry(true, EXTRA_SYMBOL, 24));  // north west arrow
		tab.put(new Character('\u2A3F'), new FontEntry(true, EXTRA_SYMBOL, 24));  // amalgamation or coproduct
		tab.put(new Character('\u2210'), new FontEntry(true, EXTRA_SYMBOL, 24));  // n-ary conjection
	
		// Old block 25, all EXTRA_SYMBOL; this first row is written as {{0x21d0},{25,102}}.
		tab.put(new Character('\u21D0'), new FontEntry(true, EXTRA_SYMBOL, 25));  // left-pointing double angle quotation mark or leftwards double arrow
		tab.put(new Character('\u21D1'), new FontEntry(true, EXTRA_SYMBOL, 25));  // upwards double arrow
		tab.put(new Character('\u21D3'), new FontEntry(true, EXTRA_SYMBOL, 25));  // downwards double arrow
		tab.put(new Character('\u21D5'), new FontEntry(true, EXTRA_SYMBOL, 25));  // up down double arrow
		tab.put(new Character('\u25b3'), new FontEntry(true, EXTRA_SYMBOL, 0));  // upward-pointing triangle or upward triangle
		tab.put(new Character('\u25b5'), new FontEntry(true, EXTRA_SYMBOL, 25));  // upward-pointing small triangle or white up-pointing small triangle
		tab.put(new Character('\u25bf'), new FontEntry(true, EXTRA_SYMBOL, 25));  // downward-pointing small triangl or white down-pointing small triangle
		tab.put(new Character('\u2228'), new FontEntry(true, EXTRA_SYMBOL, 25));  // logical or
		tab.put(new Character('\u2022'), new FontEntry(true, EXTRA_SYMBOL, 25));  // bullet
		tab.put(new Character('\u25a1'), new FontEntry(true, EXTRA_SYMBOL, 25));  // square
	
		tab.put(new Character('\u2118'), new FontEntry(true, EXTRA_SYMBOL, 26));  // script capital P
		tab.put(new Character('\u266d'), new FontEntry(true, EXTRA_SYMBOL, 26));  // music flat sign
		tab.put(new Character('\u266f'), new FontEntry(true, EXTRA_SYMBOL, 26));  // music sharp sign
		tab.put(new Character('\u266e'), new FontEntry(true, EXTRA_SYMBOL, 26));  // music natural sign
		tab.put(new Character('\u2113'), new FontEntry(true, ALPHA_NUMERIC, 26));  // script small L
		tab.put(new Character('\u2234'), new FontEntry(true, EXTRA_SYMBOL, 26));  // therefore
		tab.put(new Character('\u2235'), new FontEntry(true, EXTRA_SYMBOL, 26));  // because
	
		tab.put(new Character('\u227A'), new FontEntry(true, EXTRA_SYMBOL, 27));  // precedes
		tab.put(new Character('\u227B'), new FontEntry(true, EXTRA_SYMBOL, 27));  // succeeds
		tab.put(new Character('\u2AAF'), new FontEntry(true, EXTRA_SYMBOL, 27));  // precedes above single-line equals sign
		tab.put(new Character('\u2AB0'), new FontEntry(true, EXTRA_SYMBOL, 27));  // succeeds above single-line equals sign
		tab.put(new Character('\u2280'), new FontEntry(true, EXTRA_SYMBOL, 27));  // does not precede
		tab.put(new Character('\u2281'), new FontEntry(true, EXTRA_SYMBOL, 27));  // does not succeed
		tab.put(new Character('\uEAAF'), new FontEntry(true, SYMBOL, 27));  // unknown character
		tab.put(new Character('\uEAB0'), new FontEntry(true, SYMBOL, 27));  // unknown character
		tab.put(new Character('\u25c3'), new FontEntry(true, EXTRA_SYMBOL, 27));  // black left-pointing pointer
		tab.put(new Character('\u25b9'), new FontEntry(true, EXTRA_SYMBOL, 27));  // black right-pointing pointer
		tab.put(new Character('\u227C'), new FontEntry(true, EXTRA_SYMBOL, 27));  // precedes or equal to
		tab.put(new Character('\u227D'), new FontEntry(true, EXTRA_SYMBOL, 27));  // succeeds or equal to
	
		// Old block 28, the last numbered block in tab. Any character already put above with
		// another block keeps the row given here, since a later put replaces the earlier one.
		tab.put(new Character('\u2221'), new FontEntry(true, EXTRA_SYMBOL, 28));  // measured angle
		tab.put(new Character('\u2222'), new FontEntry(true, EXTRA_SYMBOL, 28));  // spherical angle or spherical angle opening left
		tab.put(new Character('\u2201'), new FontEntry(true, EXTRA_SYMBOL, 28));  // complement sign
		tab.put(new Character('\u22A5'), new FontEntry(true, EXTRA_SYMBOL, 28));  // up tack or up tack
		tab.put(new Character('\u25C2'), new FontEntry(true, EXTRA_SYMBOL, 28));  // left-pointing triangle  or black left-pointing triangle
		tab.put(new Character('\u25B8'), new FontEntry(true, EXTRA_SYMBOL, 28));  // right-pointing triangle or black right-pinting small triangle
		tab.put(new Character('\u25B4'), new FontEntry(true, EXTRA_SYMBOL, 28));  // upward-pointing small triangle or black up-pointing small triangle
		tab.put(new Character('\u25BE'), new FontEntry(true, EXTRA_SYMBOL, 28));  // downward-pointing small triangle or black down-pointing small triangle
		tab.put(new Character('\u231C'), new FontEntry(true, EXTRA_SYMBOL, 28));  // top left corner
		tab.put(new Character('\u231D'), new FontEntry(true, EXTRA_SYMBOL, 28));  // top right corner
		tab.put(new Character('\u231E'), new FontEntry(true, EXTRA_SYMBOL, 28));  // bottom left corner
		tab.put(new Character('\u231F'), new FontEntry(true, EXTRA_SYMBOL, 28));  // bottom right corner

		// each extra symbol font is only mapped when its font class is present

		/********* arrows *********/
		try {
			Class.forName("welmefen.symfonts.sym29");
			tab2.put(new Character('\u219C'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 40 - leftwards wave arrow
			tab2.put(new Character('\u219D'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 41 - rightwards wave arrow
			tab2.put(new Character('\u219E'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 42 - leftwards two headed arrow
			tab2.put(new Character('\u219F'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 43 - upwards two headed arrow
			tab2.put(new Character('\u21A0'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 44 - rightwards two headed arrow
			tab2.put(new Character('\u21A1'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 45 - downwards two headed arrow
			tab2.put(new Character('\u21A2'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 46 - leftwards arrow with tail
			tab2.put(new Character('\u21A3'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 47 - rightwards arrow with tail
			tab2.put(new Character('\u21A4'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 48 - leftwards arrow from bar
			tab2.put(new Character('\u21A5'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 49 - upwards arrow from bar
			tab2.put(new Character('\u21A7'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 50 - downwards arrow from bar
			tab2.put(new Character('\u21A8'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 51 - up down arrow with base
			tab2.put(new Character('\u21AB'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 52 - leftwards arrow with loop
			tab2.put(new Character('\u21AC'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 53 - rightwards arrow with loop
			tab2.put(new Character('\u21AF'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 54 - downwards zigzag arrow
			tab2.put(new Character('\u21B0'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 55 - upwards arrow with tip leftwards
			tab2.put(new Character('\u21B1'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 56 - upwards arrow witi tip rightwards
			tab2.put(new Character('\u21B2'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 57 - downwards arrow with tip leftwards
			tab2.put(new Character('\u21B3'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 58 - downwards arrow with tip rightwards
			tab2.put(new Character('\u21B4'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 59 - rightwards arrow with corner downwards
			tab2.put(new Character('\u21B5'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 60 - downwards arrow with corner leftwards
			tab2.put(new Character('\u21B6'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 61 - anticlockwise top semicircle arrow
			tab2.put(new Character('\u21B7'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 62 - clockwise top semicircle arrow
			tab2.put(new Character('\u21B8'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 63 - north west arrow to long bar
			tab2.put(new Character('\u21B9'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 64 - leftwards arrow to bar over rightwards arrow to bar
			tab2.put(new Character('\u21BA'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 65 - anticlockwise open circle arrow
			tab2.put(new Character('\u21BB'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 66 - clockwise open circle arrow
			tab2.put(new Character('\u21BD'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 67 - leftwards harpoon with barb downwards
			tab2.put(new Character('\u21BE'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 68 - upwards harpoon with barb rightwards
			tab2.put(new Character('\u21BF'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 69 - upwards harpoon with barb leftwards
			tab2.put(new Character('\u21C1'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 70 - leftwards harpoon with barb downwards
			tab2.put(new Character('\u21C2'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 71 - rightwards harpoon with barb downwards
			tab2.put(new Character('\u21C3'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 72 - downwards harpoon with barb leftwards
			tab2.put(new Character('\u21C5'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 73 - upwards arrow leftwards of downwards arrow
			tab2.put(new Character('\u21C7'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 74 - leftwards paired arrows
			tab2.put(new Character('\u21C8'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 75 -  upward paired arrows
			tab2.put(new Character('\u21C9'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 76 - rightwards paired arrows
			tab2.put(new Character('\u21CA'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 77 - downwards paired arrows
			tab2.put(new Character('\u21CB'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 78 - leftwards harpoon over rightwards harpoon
			tab2.put(new Character('\u21CC'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 79 - rightwards harpoon over leftwards harpoon
			tab2.put(new Character('\u21D6'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 80 - north west double arrow
			tab2.put(new Character('\u21D7'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 81 - north east double arrow
			tab2.put(new Character('\u21D8'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 82 - south east double arrow
			tab2.put(new Character('\u21D9'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 83 - south west double arrow
			tab2.put(new Character('\u21DA'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 84 - leftwards triple arrow
			tab2.put(new Character('\u21DB'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 85 - rightwards triple arrow
			tab2.put(new Character('\u21DC'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 86 - leftwards squiggle arrow
			tab2.put(new Character('\u21DE'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 87 - upwards arrow with double stroke
			tab2.put(new Character('\u21DF'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 88 - downwards arrow with double stroke
			tab2.put(new Character('\u21E0'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 89 - leftwards dashed arrow
			tab2.put(new Character('\u21E1'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 90 - upwards dashed arrow
			tab2.put(new Character('\u21E2'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 91 - rightwards dashed arrow
			tab2.put(new Character('\u21E3'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 92 - downwards arrow
			tab2.put(new Character('\u21E4'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 93 - leftwards arrow to bar
			tab2.put(new Character('\u21E5'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 94 - rightwards arrow to bar
			tab2.put(new Character('\u21E6'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 95 - leftwards white arrow
			tab2.put(new Character('\u21E7'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 96 - upwards white arrow
			tab2.put(new Character('\u21e8'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 97 - rightwards white arrow
			tab2.put(new Character('\u21E9'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 98 - downwards white arrow
			tab2.put(new Character('\u21EA'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 99 - upwards white arrow from bar
			tab2.put(new Character('\u21EB'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 9A - upwards white arrow on pedestal
			tab2.put(new Character('\u21EC'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 9B - upwards white arrow on pedestal with horizontal bar
			tab2.put(new Character('\u21ED'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 9C - upwards white arrow on pedestal with vertical bar
			tab2.put(new Character('\u21EE'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 9D - upwards white double arrow
			tab2.put(new Character('\u21EF'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 9E - upwards white double arrow on pedestal
			tab2.put(new Character('\u21F0'), new FontEntry(true, EXTRA_SYMBOL, 29));	// 9F - rightwards white arrow from wall
			tab2.put(new Character('\u21F1'), new FontEntry(true, EXTRA_SYMBOL, 29));	// A0 - north west arrow to corner
			tab2.put(new Character('\u21F2'), new FontEntry(true, EXTRA_SYMBOL, 29));	// A1 - south east arrow to corner
			tab2.put(new Character('\u21F3'), new FontEntry(true, EXTRA_SYMBOL, 29));	// A2 - up down white arrow
			tab2.put(new Character('\u21F4'), new FontEntry(true, EXTRA_SYMBOL, 29));
			tab2.put(new Character('\u21f5'), new FontEntry(true, EXTRA_SYMBOL, 29));	// A3 - up down black arrow
			tab2.put(new Character('\u21F6'), new FontEntry(true, EXTRA_SYMBOL, 29));	// A4 - rightwards arrow with double vertical   stroke
			tab2.put(new Character('\u21f7'), new FontEntry(true, EXTRA_SYMBOL, 29));	// A5 - leftwards arrow with double vertical stroke
			tab2.put(new Character('\u21F8'), new FontEntry(true, EXTRA_SYMBOL, 29));	// A6 - rightwards arrow with vertical stroke
			tab2.put(new Character('\u21f9'), new FontEntry(true, EXTRA_SYMBOL, 29));	// A7 - leftwards arrow with vertical stroke
			tab2.put(new Character('\u21FA'), new FontEntry(true, EXTRA_SYMBOL, 29));	// A8 - left right arrow with vertical stroke
			tab2.put(new Character('\u21FB'), new FontEntry(true, EXTRA_SYMBOL, 29));	// A9 - leftwards arrow with double vertical stroke
			tab2.put(new Character('\u21FC'), new FontEntry(true, EXTRA_SYMBOL, 29));	// AA - left right arrow with vertical stroke
			tab2.put(new Character('\u21FD'), new FontEntry(true, EXTRA_SYMBOL, 29));	// AB - leftwards open arrow
			tab2.put(new Character('\u21FE'), new FontEntry(true, EXTRA_SYMBOL, 29));	// AC - rightwards open arrow
			tab2.put(new Character('\u21FF'), new FontEntry(true, EXTRA_SYMBOL, 29));	// AD - left right open arrow
		} catch (ClassNotFoundException cnfe) {}
		
		/********* other math symbols *********/
		try {
			// Same guard, for block 30. Class.forName also runs the loaded class's static
			// initializer. Only ClassNotFoundException is caught, so any other failure there ends
			// the builder's own static initialization with an error.
			Class.forName("welmefen.symfonts.sym30");
			tab2.put(new Character('\u2206'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x00 - increment
			tab2.put(new Character('\u220a'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x01 - small element of
			tab2.put(new Character('\u220d'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x02 - small contains as member
			tab2.put(new Character('\u220e'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x03 - end of proof
			tab2.put(new Character('\u2215'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x04 - division slash
			tab2.put(new Character('\u2217'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x05 - asterisk operator
			tab2.put(new Character('\u2219'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x07 - bullet operator
			tab2.put(new Character('\u221b'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x09 - cube root
			tab2.put(new Character('\u221c'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x0a - fourth root
			tab2.put(new Character('\u221f'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x0c - right angle
			tab2.put(new Character('\u222f'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x18 surface integral
			tab2.put(new Character('\u2230'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x19 volume integral
			tab2.put(new Character('\u2231'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x1a clockwise integral
			tab2.put(new Character('\u2232'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x1b clockwise contour integral
			tab2.put(new Character('\u2233'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x1c anticlockwise contour integral
			tab2.put(new Character('\u2236'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x1e ratio
			tab2.put(new Character('\u2237'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x1f proportion
			tab2.put(new Character('\u2238'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x20 dot minus
			tab2.put(new Character('\u2239'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x21 excess
			tab2.put(new Character('\u223a'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x22 geometric proportion
			tab2.put(new Character('\u223b'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x23 homothetic
			tab2.put(new Character('\u223d'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x25 reversed tilde
			tab2.put(new Character('\u223e'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x26 inverted lazy s
			tab2.put(new Character('\u223f'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x27 sine wave
			tab2.put(new Character('\u2242'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x2a 2242	EQUALS MINUS tabove
			tab2.put(new Character('\u224a'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x2e 2242	EQUALS MINUS tabove
			tab2.put(new Character('\u224b'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x2f 224b	equals triple tabove
			tab2.put(new Character('\u224c'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x30 224c	all equal to
			tab2.put(new Character('\u224e'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x32 224e	equivalent with four dots tabove
			tab2.put(new Character('\u224f'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x33 224f	bump together
			tab2.put(new Character('\u2250'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x34 2250	equals dot tabove
			tab2.put(new Character('\u2251'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x35 2251	geometric colon equals
			tab2.put(new Character('\u2252'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x36 similar to colon equals
			tab2.put(new Character('\u2253'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x37 equals similar to colon
			tab2.put(new Character('\u2254'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x38 colon equals
			tab2.put(new Character('\u2255'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x39 equals colon
			tab2.put(new Character('\u2256'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x3a ring tin
			tab2.put(new Character('\u2258'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x3c corresponds to
			tab2.put(new Character('\u225d'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x41 equal to tabove
			tab2.put(new Character('\u225e'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x41 equal to tabove
			tab2.put(new Character('\u2263'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x45 strictly equivalent to
			tab2.put(new Character('\u2266'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x48 less than over equal to
			tab2.put(new Character('\u2267'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 0x49 greater than over equal to
			tab2.put(new Character('\u226c'), new FontEntry(true, EXTRA_SYMBOL, 30));   // 4e                          ;BETWEEN
			tab2.put(new Character('\u2272'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 226c                        ;LESS-THAN OR EQUIVALENT TO
			tab2.put(new Character('\u2273'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 226d                        ;GREATER-THAN OR EQUIVALENT TO
			tab2.put(new Character('\u2274'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 6e                          ;NOT LESS-THAN OR EQUIVALENT TO
			tab2.put(new Character('\u2275'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 22d0                        ;DOUBLE GREATER-THAN ;WITH UNDERBAR
			tab2.put(new Character('\u2276'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 22d2                        ;LEFT TRIANGLE OPERATOR
			tab2.put(new Character('\u2277'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 22d3                        ;RIGHT TRIANGLE OPERATOR
			tab2.put(new Character('\u2278'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 22d4                        ;PITCHFORK
			tab2.put(new Character('\u2279'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 22d5                        ;EQUAL AND PARALLEL TO
			tab2.put(new Character('\u227e'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 226f                        ;BETWEEN
			tab2.put(new Character('\u227f'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 22e0                        ;NOT PRECEDES OR EQUAL TO
			tab2.put(new Character('\u228c'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 22d7                        ;GREATER-THAN WITH DOT
			tab2.put(new Character('\u228d'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 6c                          ;GREATER-THAN AND LESS-THAN
			tab2.put(new Character('\u228e'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 6d                          ;GREATER-THAN OR EQUIVALENT TO
			tab2.put(new Character('\u228f'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 6e                          ;LESS-THAN OR EQUIVALENT TO
			tab2.put(new Character('\u2290'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 6f                          ;GREATER-THAN OR EQUIVALENT TO
			tab2.put(new Character('\u2291'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 70                          ;LESS-THAN OR EQUIVALENT TO
			tab2.put(new Character('\u2292'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 71                          ;GREATER-THAN OR EQUIVALENT TO
			tab2.put(new Character('\u2293'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 76                  ;SQUARE CUP
			tab2.put(new Character('\u2294'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 75                          ;SQUARE INTEGRAL
			tab2.put(new Character('\u229a'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 22bf                        ;RIGHT TRIANGLE
			tab2.put(new Character('\u229b'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 7a                          ;EQUIVALENT TO ;WITH CIRCUMFLEX
			tab2.put(new Character('\u229c'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 7b                          ;EQUIVALENT TO
			tab2.put(new Character('\u229d'), new FontEntry(true, EXTRA_SYMBOL, 30));	// a                   ;EQUIVALENT TO
			tab2.put(new Character('\u22a6'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 7d7d7d7d 7d                 ;,BAR BELOW BAR
			tab2.put(new Character('\u22a7'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 7e7e7e 7e                   ;,DOUBLE VERTICAL LINE DOUBLE RIGHT TURNSTILE
			tab2.put(new Character('\u22aa'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 11                  ;RIGHT TRIANGLE
			tab2.put(new Character('\u22aB'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 22b0 2f                     ;RIGHT TRIANGLE
			tab2.put(new Character('\u22b0'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 2b                  ;PRECEDES BELOW SINGLE-LINE NOT EQUALS SIGN
			tab2.put(new Character('\u22b1'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 2c                  ;SUCCEEDS BELOW SINGLE-LINE NOT EQUALS SIGN
			tab2.put(new Character('\u22b2'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 2d                  ;NORMAL SUBGROUP OF
			tab2.put(new Character('\u22b3'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 2e                  ;CONTAINS AS NORMAL SUBGROUP
			tab2.put(new Character('\u22b6'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 32                  ;ORIGINAL OF
			tab2.put(new Character('\u22b7'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 33                  ;IMAGE OF
			tab2.put(new Character('\u22b9'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 35                  ;HORN OPERATOR
			tab2.put(new Character('\u22ba'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 6a                  ;INTERCALATE
			tab2.put(new Character('\u22bb'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 79                  ;XOR
			tab2.put(new Character('\u22bc'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 2305                        ;NAND
			tab2.put(new Character('\u22bd'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 2306                        ;NOR
			tab2.put(new Character('\u22be'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 22be                        ;RIGHT ANGLE WITH
			tab2.put(new Character('\u22bf'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 7a                  ;SPHERICAL ANGLE ;OPENING LEFT
			tab2.put(new Character('\u22c4'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 78                  ;DIAMOND
			tab2.put(new Character('\u22c6'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 2738                        ;STAR
			tab2.put(new Character('\u22c7'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 792a                        ;DIVISION TIMES
			tab2.put(new Character('\u22c8'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 2264                        ;BOWTIE
			tab2.put(new Character('\u22cd'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 2241                        ;REVERSED TILDE EQUALS
			tab2.put(new Character('\u22ce'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 22a6                        ;CURLY LOGICAL OR
			tab2.put(new Character('\u22cf'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 22a7                        ;CURLY LOGICAL AND
			tab2.put(new Character('\u22d0'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 6f                  ;REVERSED SUBSET
			tab2.put(new Character('\u22d1'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 70                  ;REVERSED SUPERSET
			tab2.put(new Character('\u22d2'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 22d0                        ;DOUBLE SUBSET
			tab2.put(new Character('\u22d3'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 22d1                        ;DOUBLE SUPERSET
			tab2.put(new Character('\u22d5'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 3c                  ;TOP SEMICIRCLE
			tab2.put(new Character('\u22da'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 3d3d3d 3d                   ;EQUAL TO ;OR GREATER-THAN
			tab2.put(new Character('\u22db'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 3e3e3e 3e                   ;EQUAL TO ;OR LESS-THAN
			tab2.put(new Character('\u22dc'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 2265                        ;EQUAL TO OR PRECEDES
			tab2.put(new Character('\u22dd'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 2266                        ;EQUAL TO OR SUCCEEDS
			tab2.put(new Character('\u22de'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 6dd0                        ;CURLY EQUAL TO
			tab2.put(new Character('\u22df'), new FontEntry(true, EXTRA_SYMBOL, 30));	// d1                  ;EQUAL TO OR SUCCEEDS
			tab2.put(new Character('\u22e0'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 2270                        ;DOES NOT PRECEDEE OR EQUAL
			tab2.put(new Character('\u22e1'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 2271                        ;DOES NOT SUCCEED OR EQUAL
			tab2.put(new Character('\u22e2'), new FontEntry(true, EXTRA_SYMBOL, 30));	// d4                  ;SQUARE IMAGE
			tab2.put(new Character('\u22e3'), new FontEntry(true, EXTRA_SYMBOL, 30));	// d5                  ;SQUARE ORIGINAL
			tab2.put(new Character('\u22e4'), new FontEntry(true, EXTRA_SYMBOL, 30));	// d6                  ;SQUARE IMAGE
			tab2.put(new Character('\u22e5'), new FontEntry(true, EXTRA_SYMBOL, 30));	// d7                  ;SQUARE ORIGINAL
			tab2.put(new Character('\u22e6'), new FontEntry(true, EXTRA_SYMBOL, 30));	// a                   ;LESS-THAN BUT ;NOT EQUIVALENT TO
			tab2.put(new Character('\u22e7'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 9b                  ;GREATER-THAN BUT ;NOT EQUIVALENT TO
			tab2.put(new Character('\u22e8'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 9c                  ;PRECEDES BUT NOT EQUIVALENT TO
			tab2.put(new Character('\u22e9'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 9d                  ;SUCCEEDS BUT NOT EQUIVALENT TO
			tab2.put(new Character('\u22f0'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 3c3c3c 3c                   ;UP RIGHT DIAGONAL ELLIPSIS
			tab2.put(new Character('\u22f2'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 30                  ;ELEMENT OF WITH ;LONG HORIZONTAL STROKE
			tab2.put(new Character('\u22f3'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 31                  ;ELEMENT OF WITH ;VERTICAL BAR AT END ;OF HORIZONTAL STROKE
			tab2.put(new Character('\u22f4'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 32                  ;SMALL ELEMENT OF
			tab2.put(new Character('\u22f5'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 33                  ;ELEMENT OF WITH
			tab2.put(new Character('\u22f6'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 34                  ;ELEMENT OF WITH ;OVERBAR
			tab2.put(new Character('\u22f7'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 63                  ;SMALL ELEMENT OF ;WITH OVERBAR
			tab2.put(new Character('\u22f8'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 37                  ;ELEMENT OF WITH ;UNDERBAR
			tab2.put(new Character('\u22f9'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 38                  ;ELEMENT OF WITH ;TWO HORIZONTAL STROKES
			tab2.put(new Character('\u22fa'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 22fa                        ;CONTAINS WITH ;LONG HORIZONTAL STROKE
			tab2.put(new Character('\u22fb'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 3b                  ;CONTAINS WITH ;VERTICAL BAR ;AT ENDOF HORIZONTAL STROKE
			tab2.put(new Character('\u22fc'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 3d                   ;SMALL CONTAINS WITH OVERBAR
			tab2.put(new Character('\u22fD'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 3f                  ;CONTAINS WITH ;OVERBAR
			tab2.put(new Character('\u22fe'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 40                  ;SMALL CONTAINS
			tab2.put(new Character('\u22ff'), new FontEntry(true, EXTRA_SYMBOL, 30));	// 41                  ;Z NOTATION SCHEMACOMPOSITION
		} catch (ClassNotFoundException cnfe) {}

		/********* supplemental arrows B *********/
		try {
			Class.forName("welmefen.symfonts.sym31");
			tab2.put(new Character('\u2900'), new FontEntry(true, EXTRA_SYMBOL, 31));   // 9c                  ;RIGHTWARDS TWO-HEADED ARROW WITH VERTICAL STROKE
			tab2.put(new Character('\u2901'), new FontEntry(true, EXTRA_SYMBOL, 31));   // 9d                  ;RIGHTWARDS TWO-HEADED ARROW WITH DOUBLE VERTICAL STROKE
			tab2.put(new Character('\u2902'), new FontEntry(true, EXTRA_SYMBOL, 31));   // 9e                  ;LEFTWARDS DOUBLE ARROW WITH VERTICAL STROKE
			tab2.put(new Character('\u2903'), new FontEntry(true, EXTRA_SYMBOL, 31));   // 9f                  ;RIGHTWARDS DOUBLE ARROW WITH VERTICAL STROKE
			tab2.put(new Character('\u2904'), new FontEntry(true, EXTRA_SYMBOL, 31));   // a0                  ;LEFT RIGHT DOUBLE ARROW WITH VERTICAL STROKE
			tab2.put(new Character('\u2905'), new FontEntry(true, EXTRA_SYMBOL, 31));   // a1                  ;RIGHTWARDS TWO-HEADED ARROW WITH TAIL
			tab2.put(new Character('\u2906'), new FontEntry(true, EXTRA_SYMBOL, 31));   // a2                  ;RIGHTWARDS TWO-HEADED ARROW WITH TAIL WITH VERTICAL STROKE
			tab2.put(new Character('\u2907'), new FontEntry(true, EXTRA_SYMBOL, 31));   // a3                  ;RIGHTWARDS TWO-HEADED ARROW WITH TAIL WITH DOUBLE VERTICAL STROKE
			tab2.put(new Character('\u2908'), new FontEntry(true, EXTRA_SYMBOL, 31));   // a4                  ;DOWNWARDS ARROW WITH HORIZONTAL STROKE
			tab2.put(new Character('\u2909'), new FontEntry(true, EXTRA_SYMBOL, 31));   // a5                  ;UPWARDS ARROW WITH HORIZONTAL STROKE
			tab2.put(new Character('\u290a'), new FontEntry(true, EXTRA_SYMBOL, 31));   // a6                  ;UPWARDS TRIPLE ARROW
			tab2.put(new Character('\u290b'), new FontEntry(true, EXTRA_SYMBOL, 31));   // a7                  ;DOWNWARDS TRIPLE ARROW
			tab2.put(new Character('\u290c'), new FontEntry(true, EXTRA_SYMBOL, 31));   // a8                  ;LEFTWARDS DOUBLE DASH ARROW
			tab2.put(new Character('\u290d'), new FontEntry(true, EXTRA_SYMBOL, 31));   // a9                  ;RIGHTWARDS DOUBLE DASH ARROW
			tab2.put(new Character('\u290e'), new FontEntry(true, EXTRA_SYMBOL, 31));   // aa                  ;LEFTWARDS TRIPLE DASH ARROW
			tab2.put(new Character('\u290f'), new FontEntry(true, EXTRA_SYMBOL, 31));   // ab                  ;RIGHTWARDS TRIPLE DASH ARROW
			tab2.put(new Character('\u2910'), new FontEntry(true, EXTRA_SYMBOL, 31));   // ac                  ;RIGHTWARDS TWO-HEADED TRIPLE DASH ARROW
			tab2.put(new Character('\u2911'), new FontEntry(true, EXTRA_SYMBOL, 31));   // ad                  ;RIGTHWARDS ARROW WITH DOTTED STEM
			tab2.put(new Character('\u2912'), new FontEntry(true, EXTRA_SYMBOL, 31));   // ae                  ;UPWARDS ARROW TO BAR
			tab2.put(new Character('\u2913'), new FontEntry(true, EXTRA_SYMBOL, 31));   // af                  ;DOWNWARDS ARROW TO BAR
			tab2.put(new Character('\u2914'), new FontEntry(true, EXTRA_SYMBOL, 31));   // b0                  ;RIGHTWARDS ARROW WITH TAIL WITH VERTICAL BAR
			tab2.put(new Character('\u2915'), new FontEntry(true, EXTRA_SYMBOL, 31));   // b1                  ;RIGHTWARDS ARROW WITH TAIL WITH DOUBLE VERTICAL STROKE
			tab2.put(new Character('\u2916'), new FontEntry(true, EXTRA_SYMBOL, 31));   // b2                  ;RIGHTWARDS TWO-HEADED ARROW WITH TAIL WITH VERTICAL BAR
			tab2.put(new Character('\u2917'), new FontEntry(true, EXTRA_SYMBOL, 31));   // b3                  ;RIGHTWARDS TWO-HEADED ARROW WITH TAIL WITH DOUBLE VERTICAL STROKE
			tab2.put(new Character('\u2918'), new FontEntry(true, EXTRA_SYMBOL, 31));   // b4                  ;RIGHTWARDS ARROW-TAIL
			tab2.put(new Character('\u2919'), new FontEntry(true, EXTRA_SYMBOL, 31));   // b5                  ;LEFTWARDS ARROW-TAIL
			tab2.put(new Character('\u291a'), new FontEntry(true, EXTRA_SYMBOL, 31));   // b6                  ;RIGHTWARDS ARROW-TAIL
			tab2.put(new Character('\u291b'), new FontEntry(true, EXTRA_SYMBOL, 31));   // b7                  ;LEFTWARDS DOUBLE ARROW-TAIL
			tab2.put(new Character('\u291c'), new FontEntry(true, EXTRA_SYMBOL, 31));   // b8                  ;RIGHTWARDS DOUBLE ARROW-TAIL
			tab2.put(new Character('\u291d'), new FontEntry(true, EXTRA_SYMBOL, 31));   // b9                  ;LEFT RIGHT DOUBLE ARROW-TAIL
			tab2.put(new Character('\u291e'), new FontEntry(true, EXTRA_SYMBOL, 31));   // ba                  ;RIGHTWARDS TWO-HEADED ARROW-TAIL
			tab2.put(new Character('\u291f'), new FontEntry(true, EXTRA_SYMBOL, 31));   // bb                  ;LEFTWARDS TWO-HEADED ARROW-TAIL
			tab2.put(new Character('\u2920'), new FontEntry(true, EXTRA_SYMBOL, 31));   // bc                  ;RIGHTWARDS TWO-HEADED ARROWTAIL WITH NO TAIL
			tab2.put(new Character('\u2921'), new FontEntry(true, EXTRA_SYMBOL, 31));   // bd                  ;NORTH WEST AND SOUTH EAST ARROW
			tab2.put(new Character('\u2922'), new FontEntry(true, EXTRA_SYMBOL, 31));   // be                  ;NORTH EAST AND SOUTH WEST ARROW
			tab2.put(new Character('\u2923'), new FontEntry(true, EXTRA_SYMBOL, 31));   // bf                  ;NORTH WEST ARROW WITH HOOK
			tab2.put(new Character('\u2924'), new FontEntry(true, EXTRA_SYMBOL, 31));   // c0                  ;NORTH EAST ARROW WITH HOOK
			tab2.put(new Character('\u2925'), new FontEntry(true, EXTRA_SYMBOL, 31));   // c1                  ;SOUTH EAST ARROW WITH HOOK
			tab2.put(new Character('\u2926'), new FontEntry(true, EXTRA_SYMBOL, 31));   // c2                  ;SOUTH WEST ARROW WITH HOOK
			tab2.put(new Character('\u2927'), new FontEntry(true, EXTRA_SYMBOL, 31));   // c3                  ;NORTH WEST ARROW AND NORTH EAST ARROW
			tab2.put(new Character('\u2928'), new FontEntry(true, EXTRA_SYMBOL, 31));   // c4                  ;NORTH EAST ARROW AND SOUTH EAST ARROW
			tab2.put(new Character('\u2929'), new FontEntry(true, EXTRA_SYMBOL, 31));   // c5                  ;SOUTH EAST ARROW AND SOUTH WEST ARROW
			tab2.put(new Character('\u292a'), new FontEntry(true, EXTRA_SYMBOL, 31));   // c6                  ;SOUTH WEST ARROW AND NORTH WEST ARROW
			tab2.put(new Character('\u292b'), new FontEntry(true, EXTRA_SYMBOL, 31));   // c7                  ;RISING DIAGONAL CROSSING FALLING DIAGONAL
			tab2.put(new Character('\u292c'), new FontEntry(true, EXTRA_SYMBOL, 31));   // c8                  ;FALLING DIAGONAL CROSSING RISING DIAGONAL
			tab2.put(new Character('\u292d'), new FontEntry(true, EXTRA_SYMBOL, 31));   // c9                  ;SOUTH EAST ARROW CROSSING NORTH EAST ARROW
			tab2.put(new Character('\u292e'), new FontEntry(true, EXTRA_SYMBOL, 31));   // ca                  ;NORTH EAST ARROW CROSSING SOUTH EAST ARROW
			tab2.put(new Character('\u292f'), new FontEntry(true, EXTRA_SYMBOL, 31));   // cb                  ;FALLING DIAGONAL CROSSING NORTH EAST ARROW
			tab2.put(new Character('\u2930'), new FontEntry(true, EXTRA_SYMBOL, 31));   // cc                  ;RISING DIAGONAL CROSSING SOUTH EAST ARROW
			tab2.put(new Character('\u2931'), new FontEntry(true, EXTRA_SYMBOL, 31));   // cd                  ;NORTH EAST ARROW CROSSING NORTH WEST ARROW
			tab2.put(new Character('\u2932'), new FontEntry(true, EXTRA_SYMBOL, 31));   // ce                  ;NORTH WEST ARROW CROSSING NORTH EAST ARROW
			tab2.put(new Character('\u2933'), new FontEntry(true, EXTRA_SYMBOL, 31));   // cf                  ;WAVE ARROW POINTING DIRECTLY RIGHT
			tab2.put(new Character('\u2934'), new FontEntry(true, EXTRA_SYMBOL, 31));   // d0                  ;ARROW POINTING RIGHTWARDS THEN CURVING UPWARDS
			tab2.put(new Character('\u2935'), new FontEntry(true, EXTRA_SYMBOL, 31));   // d1                  ;ARROW POINTINGRIGHTWARDS THEN CURVINGDOWNWARDS
			tab2.put(new Character('\u2936'), new FontEntry(true, EXTRA_SYMBOL, 31));   // d2                  ;ARROW POINTINGDOWNWARDS THEN CURVINGLEFTWARDS
			tab2.put(new Character('\u2937'), new FontEntry(true, EXTRA_SYMBOL, 31));   // d3                  ;ARROW POINTINGDOWNWARDS THEN CURVING RIGHTWARDS
			tab2.put(new Character('\u2938'), new FontEntry(true, EXTRA_SYMBOL, 31));   // d4                  ;RIGHT-SIDE ARC CLOCKWISE ARROW
			tab2.put(new Character('\u2939'), new FontEntry(true, EXTRA_SYMBOL, 31));   // d5                  ;LEFT-SIDE ARC ANTICLOCKWISE ARROW
			tab2.put(new Character('\u293a'), new FontEntry(true, EXTRA_SYMBOL, 31));   // d6                  ;TOP ARC ANTICLOCKWISE ARROW
			tab2.put(new Character('\u293b'), new FontEntry(true, EXTRA_SYMBOL, 31));   // d7                  ;BOTTOM ARC ANTICLOCKWISE ARROW
			tab2.put(new Character('\u293c'), new FontEntry(true, EXTRA_SYMBOL, 31));   // d8                  ;TOP ARC CLOCKWISE ARROW WITH MINUS
			tab2.put(new Character('\u293d'), new FontEntry(true, EXTRA_SYMBOL, 31));   // d9                  ;TOP ARC ANTICLOCKWISE ARROW WITH PLUS
			tab2.put(new Character('\u293e'), new FontEntry(true, EXTRA_SYMBOL, 31));   // da                  ;LOWER RIGHT SEMICIRCULAR CLOCKWISE ARROW
			tab2.put(new Character('\u293f'), new FontEntry(true, EXTRA_SYMBOL, 31));   // db                  ;LOWER LEFT SEMICIRCULAR ANTICLOCKWISE ARROW
			tab2.put(new Character('\u2940'), new FontEntry(true, EXTRA_SYMBOL, 31));   // dc                  ;ANTICLOCKWISE CLOSED CIRCLE ARROW
			tab2.put(new Character('\u2941'), new FontEntry(true, EXTRA_SYMBOL, 31));   // dd                  ;CLOCKWISE CLOSED CIRCLE ARROW
			tab2.put(new Character('\u2942'), new FontEntry(true, EXTRA_SYMBOL, 31));   // de                  ;RIGHTWARDS ARROW ABOVE SHORT LEFTWARDS ARROW
			tab2.put(new Character('\u2943'), new FontEntry(true, EXTRA_SYMBOL, 31));   // df                  ;LEFTWARDS ARROW ABOVE SHORT RIGHTWARDS ARROW
			tab2.put(new Character('\u2944'), new FontEntry(true, EXTRA_SYMBOL, 31));   // e0                  ;SHORT RIGHTWARDS ARROW ABOVE LEFTWARDS ARROW
			tab2.put(new Character('\u2945'), new FontEntry(true, EXTRA_SYMBOL, 31));   // e1                  ;RIGHTWARDS ARROW WITH PLUS BELOW
			tab2.put(new Character('\u2946'), new FontEntry(true, EXTRA_SYMBOL, 31));   // e2                  ;LEFTWARDS ARROW WITH PLUS BELOW
			tab2.put(new Character('\u2947'), new FontEntry(true, EXTRA_SYMBOL, 31));   // e3                  ;RIGHTWARDS ARROW THROUGH X
			tab2.put(new Character('\u2948'), new FontEntry(true, EXTRA_SYMBOL, 31));   // e4                  ;LEFT RIGHT ARROW THROUGH SMALL CIRCLE
			tab2.put(new Character('\u2949'), new FontEntry(true, EXTRA_SYMBOL, 31));   // e5                  ;UPWARDS TWO-HEADED ARROW FROM SMALL CIRCLE
			tab2.put(new Character('\u294a'), new FontEntry(true, EXTRA_SYMBOL, 31));   // e6                  ;LEFT BARB UP RIGHT BARB DOWN HARPOON
			tab2.put(new Character('\u294b'), new FontEntry(true, EXTRA_SYMBOL, 31));   // e7                  ;LEFT BARB DOWN RIGHT BARB DOWN HARPOON
			tab2.put(new Character('\u294c'), new FontEntry(true, EXTRA_SYMBOL, 31));   // e8                  ;UP BARB RIGHT DOWN BARB RIGHT HARPOON
			tab2.put(new Character('\u294d'), new FontEntry(true, EXTRA_SYMBOL, 31));   // e9                  ;UP BARB LEFT DOWN BARB LEFT HARPOON
			tab2.put(new Character('\u294e'), new FontEntry(true, EXTRA_SYMBOL, 31));   // ea                  ;LEFTWARDS HARPOON WITH BARB UP FROM BAR
			tab2.put(new Character('\u294f'), new FontEntry(true, EXTRA_SYMBOL, 31));   // eb                  ;RIGHTWARDS HARPOON WITH BARB UP FROM BAR
			tab2.put(new Character('\u2950'), new FontEntry(true, EXTRA_SYMBOL, 31));   // ec                  ;LEFTWARDS HARPOON WITH BARB DOWN FROM BAR
			tab2.put(new Character('\u2951'), new FontEntry(true, EXTRA_SYMBOL, 31));   // ed                  ;RIGHTWARDS HARPOON WITH BARB DOWN FROM BAR
			tab2.put(new Character('\u2952'), new FontEntry(true, EXTRA_SYMBOL, 31));   // ee                  ;LEFTWARDS HARPOON WITH BARB UP ABOVE LEFTWARDS HARPOON WITH BARB DOWN
			tab2.put(new Character('\u2953'), new FontEntry(true, EXTRA_SYMBOL, 31));   // ef                  ;LEFTWARDS HARPOON WITH BARB UP ABOVE RIGHTWARDS HARPOON WITH BARB UP
			tab2.put(new Character('\u2954'), new FontEntry(true, EXTRA_SYMBOL, 31));   // f0                  ;RIGHTWARDS HARPOON WITH BARB UP ABOVE LEFTWARDS HARPOON WITH BARB UP
			tab2.put(new Character('\u2955'), new FontEntry(true, EXTRA_SYMBOL, 31));   // f1                  ;RIGHTWARDS HARPOON WITH BARB UP ABOVE RIGHTWARDS HARPOON WITH BARB DOWN
			tab2.put(new Character('\u2956'), new FontEntry(true, EXTRA_SYMBOL, 31));   // f2                  ;LEFTWARDS HARPOON WITH BARB DOWN ABOVE LEFTWARDS HARPOON WITH BARB UP
			tab2.put(new Character('\u2957'), new FontEntry(true, EXTRA_SYMBOL, 31));   // f3                  ;LEFTWARDS HARPOON WITH BARB DOWN ABOVE RIGHTWARDS HARPOON WITH BARB DOWN
			tab2.put(new Character('\u2958'), new FontEntry(true, EXTRA_SYMBOL, 31));   // f4                  ;RIGHTWARDS HARPOON WITH BARB DOWN ABOVE LEFTWARDS HARPOON WITH BARB UP
			tab2.put(new Character('\u2959'), new FontEntry(true, EXTRA_SYMBOL, 31));   // f5                  ;RIGHTWARDS HARPOON WITH BARB DOWN ABOVE RIGHTWARDS HARPOON WITH BARB DOWN
			tab2.put(new Character('\u295a'), new FontEntry(true, EXTRA_SYMBOL, 31));   // f6                  ;LEFTWARDS HARPOON WITH BARB UP ABOVE LONG DASH
			tab2.put(new Character('\u295b'), new FontEntry(true, EXTRA_SYMBOL, 31));   // f7                  ;LEFTWARDS HARPOON WITH BARB DOWN BELOW LONG DASH
			tab2.put(new Character('\u295c'), new FontEntry(true, EXTRA_SYMBOL, 31));   // f8                  ;RIGHTWARDS HARPOON WITH BARB UP ABOVE LONG DASH
			tab2.put(new Character('\u295d'), new FontEntry(true, EXTRA_SYMBOL, 31));   // f9                  ;RIGHTWARDS HARPOON WITH BARB DOWN BELOW LONG DASH
			tab2.put(new Character('\u295e'), new FontEntry(true, EXTRA_SYMBOL, 31));   // fa                  ;LEFTWARDS HARPOON WITH BARB UP FROM BAR
			tab2.put(new Character('\u295f'), new FontEntry(true, EXTRA_SYMBOL, 31));   // fb                  ;RIGHTWARDS HARPOON WITH BARB UP FROM BAR
			tab2.put(new Character('\u2960'), new FontEntry(true, EXTRA_SYMBOL, 31));   // fc                  ;LEFTWARDS HARPOON WITH BARB DOWN FROM BAR
			tab2.put(new Character('\u2961'), new FontEntry(true, EXTRA_SYMBOL, 31));   // fd                  ;RIGHTWARDS HARPOON WITH BARB DOWN FROM BAR
			tab2.put(new Character('\u2962'), new FontEntry(true, EXTRA_SYMBOL, 31));   // fe                  ;LEFTWARDS HARPOON WITH BARB UP ABOVE LEFTWARDS HARPOON WITH BARB DOWN
			tab2.put(new Character('\u2963'), new FontEntry(true, EXTRA_SYMBOL, 31));   // ff                  ;LEFTWARDS HARPOON WITH BARB UP ABOVE RIGHTWARDS HARPOON WITH BARB UP
			tab2.put(new Character('\u2964'), new FontEntry(true, EXTRA_SYMBOL, 31));   // 4000                        ;RIGHTWARDS HARPOON WITH BARB UP ABOVE LEFTWARDS HARPOON WITH BARB UP
			tab2.put(new Character('\u2965'), new FontEntry(true, EXTRA_SYMBOL, 31));   // 4001                        ;RIGHTWARDS HARPOON WITH BARB UP ABOVE RIGHTWARDS HARPOON WITH BARB DOWN
			tab2.put(new Character('\u2966'), new FontEntry(true, EXTRA_SYMBOL, 31));   // 4002                        ;LEFTWARDS HARPOON WITH BARB DOWN ABOVE LEFTWARDS HARPOON WITH BARB UP
			tab2.put(new Character('\u2967'), new FontEntry(true, EXTRA_SYMBOL, 31));   // 4003                        ;LEFTWARDS HARPOON WITH BARB DOWN ABOVE RIGHTWARDS HARPOON WITH BARB DOWN
			tab2.put(new Character('\u2968'), new FontEntry(true, EXTRA_SYMBOL, 31));   // 4004                        ;RIGHTWARDS HARPOON WITH BARB DOWN ABOVE LEFTWARDS HARPOON WITH BARB UP
			tab2.put(new Character('\u2969'), new FontEntry(true, EXTRA_SYMBOL, 31));   // 4005                        ;RIGHTWARDS HARPOON WITH BARB DOWN ABOVE RIGHTWARDS HARPOON WITH BARB DOWN
			tab2.put(new Character('\u296a'), new FontEntry(true, EXTRA_SYMBOL, 31));   // 4006                        ;LEFTWARDS HARPOON WITH BARB UP ABOVE LONG DASH
			tab2.put(new Character('\u296b'), new FontEntry(true, EXTRA_SYMBOL, 31));   // 4007                        ;LEFTWARDS HARPOON WITH BARB DOWN BELOW LONG DASH
			tab2.put(new Character('\u296c'), new FontEntry(true, EXTRA_SYMBOL, 31));   // 4008                        ;RIGHTWARDS HARPOON WITH BARB UP ABOVE LONG DASH
			tab2.put(new Character('\u296d'), new FontEntry(true, EXTRA_SYMBOL, 31));   // 4009                        ;RIGHTWARDS HARPOON WITH BARB DOWN BELOW LONG DASH
			tab2.put(new Character('\u296e'), new FontEntry(true, EXTRA_SYMBOL, 31));   // 400a                        ;UPWARDS HARPOON WITH BARB LEFT BESIDE DOWNWARDS HARPOON WITH BARB RIGHT
			tab2.put(new Character('\u296f'), new FontEntry(true, EXTRA_SYMBOL, 31));   // 400b                        ;DOWNWARDS HARPOON WITH BARB LEFT BESIDE UPWARDS HARPOON WITH BARB RIGHT
			tab2.put(new Character('\u2970'), new FontEntry(true, EXTRA_SYMBOL, 31));   // 400c                        ;RIGHT DOUBLE ARROW WITH ROUNDED HEAD
			tab2.put(new Character('\u2971'), new FontEntry(true, EXTRA_SYMBOL, 31));   // 400d                        ;EQUALS SIGN ABOVE RIGHTWARDS ARROW
			tab2.put(new Character('\u2972'), new FontEntry(true, EXTRA_SYMBOL, 31));   // 400e                        ;TILDE OPERATOR ABOVE RIGHTWARDS ARROW
			tab2.put(new Character('\u2973'), new FontEntry(true, EXTRA_SYMBOL, 31));   // 400f                        ;LEFTWARDS ARROW ABOVE TILDE OPERATOR
			tab2.put(new Character('\u2974'), new FontEntry(true, EXTRA_SYMBOL, 31));   // 4010                        ;RIGHTWARDS ARROW ABOVE TILDE OPERATOR
			tab2.put(new Character('\u2975'), new FontEntry(true, EXTRA_SYMBOL, 31));   // 4011                        ;RIGHTWARDS ARROW ABOVE ALMOST EQUAL TO
			tab2.put(new Character('\u2976'), new FontEntry(true, EXTRA_SYMBOL, 31));   // 4012                        ;LESS-THAN ABOVE LEFTWARDS ARROW
			tab2.put(new Character('\u2977'), new FontEntry(true, EXTRA_SYMBOL, 31));   // 4013                        ;LEFTWARDS ARROW THROUGH LESS-THAN
			tab2.put(new Character('\u2978'), new FontEntry(true, EXTRA_SYMBOL, 31));   // 4014                        ;GREATER-THAN ABOVE RIGHTWARDS ARROW
			tab2.put(new Character('\u2979'), new FontEntry(true, EXTRA_SYMBOL, 31));   // 4015                        ;SUBSET ABOVE RIGHTWARDS ARROW
			tab2.put(new Character('\u297a'), new FontEntry(true, EXTRA_SYMBOL, 31));   // 4016                        ;LEFTWARDS ARROW THROUGH SUBSET
			tab2.put(new Character('\u297b'), new FontEntry(true, EXTRA_SYMBOL, 31));   // 4017                        ;SUPERSET ABOVE LEFTWARDS ARROW
			tab2.put(new Character('\u297c'), new FontEntry(true, EXTRA_SYMBOL, 31));   // 4018                        ;LEFT FISH TAIL
			tab2.put(new Character('\u297d'), new FontEntry(true, EXTRA_SYMBOL, 31));   // 4019                        ;RIGHT FISH TAIL
			tab2.put(new Character('\u297e'), new FontEntry(true, EXTRA_SYMBOL, 31));   // 401a                        ;UP FISH TAIL
			tab2.put(new Character('\u297f'), new FontEntry(true, EXTRA_SYMBOL, 31));   // 401b                        ;DOWN FISH TAIL
		} catch (ClassNotFoundException cnfe) {}

		/********* miscellaneous mathematical symbols B *********/
		try {
			// Block 32 under the same guard. tab is searched first, so a character listed both in
			// tab and here keeps its tab row; tab2 only adds characters that tab lacks.
			Class.forName("welmefen.symfonts.sym32");
			tab2.put(new Character('\u2980'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 90                  ;TRIPLE COLON
			tab2.put(new Character('\u2981'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 91                  ;ZED NOTATION ;SPOT
			tab2.put(new Character('\u2982'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 92                  ;Z NOTATION TYPE ;COLON
			tab2.put(new Character('\u2983'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 93                  ;LEFT WHITE CURLY BRACKET
			tab2.put(new Character('\u2984'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 94                  ;RIGHT WHITE CURLY BRACKET
			tab2.put(new Character('\u2985'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 95                  ;LEFT WHITE PARENTHESIS
			tab2.put(new Character('\u2986'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 96                  ;RIGHT WHITE PARENTHESIS
			tab2.put(new Character('\u2987'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 4039                        ;Z NOTATION left image bracket
			tab2.put(new Character('\u2988'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 403a                        ;Z NOTATION right image bracket
			tab2.put(new Character('\u2989'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 403b                        ;Z NOTATION left binding bracket
			tab2.put(new Character('\u298a'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 403c                        ;Z NOTATION right binding  tracket
			tab2.put(new Character('\u298b'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 6b6b                        ;LEFT SQUARE BRACKET WITH UNDERBAR
			tab2.put(new Character('\u298c'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 6c6c                        ;RIGHT SQUARE BRACKET WITH UNDERBAR
			tab2.put(new Character('\u298d'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 6d                  ;LEFT  SQUARE BRACKET WITH TICK IN TOP CORNER
			tab2.put(new Character('\u298e'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 6e                  ;RIGHT  SQUARE BRACKET WITH TICK IN BOTTOM CORNER
			tab2.put(new Character('\u298F'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 6f                  ;LEFT  SQUARE BRACKET WITH TICK IN BOTTOM CORNER
			tab2.put(new Character('\u2990'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 70                  ;RIGHT  SQUARE BRACKET WITH TICK IN TOP CORNER
			tab2.put(new Character('\u2991'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 71                  ;LEFT  ANGLE BRACKET WITH DOT
			tab2.put(new Character('\u2992'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 72                  ;RIGHT  ANGLE BRACKET WITH DOT
			tab2.put(new Character('\u2993'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 73                  ;LEFT  ARC LESS-THAN BRACKET
			tab2.put(new Character('\u2994'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 74                  ;RIGHT  ARC GREATER-THAN BRACKET
			tab2.put(new Character('\u2995'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 7575                        ;DOUBLE LEFT ARC ;GREATER-THAN BRACKET
			tab2.put(new Character('\u2996'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 7676                        ;DOUBLE RIGHT ARC ;LESS-THAN BRACKET
			tab2.put(new Character('\u2997'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 77                  ;RIGHT OPEN BRACKET
			tab2.put(new Character('\u2998'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 7a                  ;LEFT ARGUMENT BRACKET
			tab2.put(new Character('\u2999'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 7b                  ;RIGHT ARGUMENT BRACKET
			tab2.put(new Character('\u299a'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 52                  ;VERTICAL ZIGZAG ;LINE
			tab2.put(new Character('\u299b'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 53                  ;MEASURED ANGLE OPENING LEFT
			tab2.put(new Character('\u299c'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 5454                        ;RIGHT ANGLE ;VARIANT WITH SQUARE
			tab2.put(new Character('\u299d'), new FontEntry(true, EXTRA_SYMBOL, 32));   // d0d0                        ;MEASURED RIGHT ANGLE ;WITH DOT
			tab2.put(new Character('\u299e'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 5656                        ;ANGLE WITH S INSIDE
			tab2.put(new Character('\u299f'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 57                  ;ACUTE ANGLE
			tab2.put(new Character('\u29a0'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 5858                        ;SPHERICAL ANGLE ;OPENING LEFT
			tab2.put(new Character('\u29a1'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 59                  ;SPHERICAL ANGLE ;OPENING UP
			tab2.put(new Character('\u29a2'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 6060                        ;TURNED ANGLE
			tab2.put(new Character('\u29a3'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 6161                        ;REVERSED ANGLE
			tab2.put(new Character('\u29a4'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 62                  ;ANGLE WITH UNDERBAR
			tab2.put(new Character('\u29a5'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 63                  ;REVERSED ANGLE ;WITH UNDERBAR
			tab2.put(new Character('\u29a6'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 9696                        ;OBLIQUE ANGLE ;OPENING UP
			tab2.put(new Character('\u29a7'), new FontEntry(true, EXTRA_SYMBOL, 32));   // a1                  ;OBLIQUE ANGLE ;OPENING DOWN
			tab2.put(new Character('\u29a8'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 47                  ;MEASURED ANGLE ;WITH OPEN ARM ENDING ;IN ARROW POINTING UP ;AND RIGHT
			tab2.put(new Character('\u29a9'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 48                  ;MEASURED ANGLE ;WITH OPEN ARM ENDING ;IN ARROW POINTING UP ;AND LEFT
			tab2.put(new Character('\u29aa'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 49                  ;MEASURED ANGLE ;WITH OPEN ARM ENDING ;IN ARROW POINTING ;DOWN AND RIGHT
			tab2.put(new Character('\u29ab'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 4a                  ;MEASURED ANGLE ;WITH OPEN ARM ENDING ;IN ARROW POINTING ;DOWN AND LEFT
			tab2.put(new Character('\u29ac'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 6262                        ;MEASURED ANGLE ;WITH OPEN ARM ENDING ;IN ARROWPOINTING RIGHT ;AND UP
			tab2.put(new Character('\u29ad'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 63                  ;MEASURED ANGLE ;WITH OPEN ARM ENDING ;IN ARROW POINTING ;LEFT AND UP
			tab2.put(new Character('\u29ae'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 64                  ;MEASURED ANGLE ;WITH OPEN ARM ENDING ;IN ARROW POINTING ;RIGHT AND DOWN
			tab2.put(new Character('\u29af'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 65                  ;MEASURED ANGLE ;WITH OPEN ARM ENDING ;IN ARROW POINTING ;LEFT AND DOWN
			tab2.put(new Character('\u29b0'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 6666                        ;REVERSED EMPTY SET
			tab2.put(new Character('\u29b1'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 5353                        ;EMPTY SET WITH OVERBAR
			tab2.put(new Character('\u29b2'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 68                  ;EMPTY SET WITH ;SMALL CIRCLE ABOVE
			tab2.put(new Character('\u29b3'), new FontEntry(true, EXTRA_SYMBOL, 32));   // a9                  ;EMPTY SET WITH ;RIGHT ARROW ABOVE
			tab2.put(new Character('\u29b4'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 6a                  ;EMPTY SET WITH ;LEFT ARROW ABOVE
			tab2.put(new Character('\u29B5'), new FontEntry(true, EXTRA_SYMBOL, 32));   // AC                  ;CIRCLE WITH HORIZONTAL BAR
			tab2.put(new Character('\u29b6'), new FontEntry(true, EXTRA_SYMBOL, 32));   // AD                  ;CIRCLED VERTICAL BAR
			tab2.put(new Character('\u29b7'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 6e                  ;CIRCLED PARALLEL
			tab2.put(new Character('\u29b8'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 6f                  ;CIRCLED REVERSE ;SOLIDUS
			tab2.put(new Character('\u29b9'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 24                  ;PERPENDICULAR ;WITH S
			tab2.put(new Character('\u29ba'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 22                  ;DIVISION SIGN ;WITHIN CIRCLE
			tab2.put(new Character('\u29bb'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 23                  ;CIRCLE WITH ;SUPERIMPOSED ;X
			tab2.put(new Character('\u29bc'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 867e                        ;CIRCLED ANTICLOCKWISE ;ROTATED DIVISION ;SIGN
			tab2.put(new Character('\u29bd'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 29                  ;UP ARROW THROUGH ;CIRCLE
			tab2.put(new Character('\u29be'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 6a                  ;CIRCLED WHITE ;BULLET
			tab2.put(new Character('\u29bf'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 6b                  ;CIRCLED BULLET
			tab2.put(new Character('\u29c0'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 6d                  ;CIRCLED LESS-THAN
			tab2.put(new Character('\u29c1'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 6e                  ;CIRCLED ;GREATER-THAN
			tab2.put(new Character('\u29c2'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 72                  ;CIRCLE WITH SMALL ;CIRCLE TO THE RIGHT
			tab2.put(new Character('\u29c3'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 75                  ;CIRCLE WITH TWO ;HORIZONTAL STROKES ;TO THE RIGHT
			tab2.put(new Character('\u29c4'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 7878                        ;SQUARED RISING ;DIAGONAL SLASH
			tab2.put(new Character('\u29c5'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 79                  ;SQUARED FALLING ;DIAGONAL SLASH
			tab2.put(new Character('\u29c6'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 7a                  ;SQUARED ASTERISK
			tab2.put(new Character('\u29c7'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 7b                  ;SQUARED SMALL ;CIRCLE
			tab2.put(new Character('\u29c8'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 7c                  ;SQUARED SQUARE
			tab2.put(new Character('\u29c9'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 7d                  ;TWO JOINED ;SQUARES
			tab2.put(new Character('\u29ca'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 7e                  ;TRIANGLE WITH ;DOT ABOVE
			tab2.put(new Character('\u29cb'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 9191                        ;TRIANGLE WITH ;UNDERBAR
			tab2.put(new Character('\u29cc'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 79                  ;S IN TRIANGLE
			tab2.put(new Character('\u29cd'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 71                  ;TRIANGLE WITH ;SERIFS AT BOTTOM
			tab2.put(new Character('\u29ce'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 7272                        ;RIGHT TRIANGLE ;ABOVE LEFT TRIANGLE
			tab2.put(new Character('\u29cf'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 7373                        ;LEFT TRIANGLE ;BESIDE VERTICAL BAR
			tab2.put(new Character('\u29d0'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 7474                        ;VERTICAL BAR ;BESIDE RIGHT TRIANGLE
			tab2.put(new Character('\u29d1'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 43                  ;BOWTIE WITH LEFT ;HALF BLACK
			tab2.put(new Character('\u29d2'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 44                  ;BOWTIE WITH RIGHT ;HALF BLACK
			tab2.put(new Character('\u29d3'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 8585                        ;BLACK BOWTIE
			tab2.put(new Character('\u29d4'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 4747                        ;TIMES WITH LEFT ;HALF BLACK
			tab2.put(new Character('\u29d5'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 48                  ;TIMES WITH RIGHT ;HALF BLACK
			tab2.put(new Character('\u29d6'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 49                  ;WHITE HOURGLASS
			tab2.put(new Character('\u29d7'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 4a                  ;BLACK HOURGLASS
			tab2.put(new Character('\u29d8'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 6468                        ;LEFT WIGGLY FENCE
			tab2.put(new Character('\u29d9'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 64                  ;RIGHT WIGGLY FENCE
			tab2.put(new Character('\u29da'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 6a                  ;LEFT DOUBLE WIGGLY FENCE
			tab2.put(new Character('\u29db'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 6b                  ;RIGHT DOUBLE WIGGLY FENCE
			tab2.put(new Character('\u29dc'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 9d9d                        ;INCOMPLETE INFINITY
			tab2.put(new Character('\u29dd'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 91                  ;TIE OVER INFINITY
			tab2.put(new Character('\u29de'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 4b                  ;INFINITY NEGATED ;WITH VERTICAL BAR
			tab2.put(new Character('\u29df'), new FontEntry(true, EXTRA_SYMBOL, 32));   // e8e8                        ;DOUBLE-ENDED ;MULTIMAP
			tab2.put(new Character('\u29e0'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 7272                        ;SQUARE WITH ;CONTOURED ;OUTLINE
			tab2.put(new Character('\u29e1'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 73                  ;INCREASES AS
			tab2.put(new Character('\u29e2'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 74                  ;SHUFFLE PRODUCT
			tab2.put(new Character('\u29e3'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 75                  ;EQUALS SIGN AND ;SLANTED PARALLEL
			tab2.put(new Character('\u29e4'), new FontEntry(true, EXTRA_SYMBOL, 32));   // a1                  ;EQUALS SIGN AND ;SLANTED PARALLEL ;WITH TILDE ABOVE
			tab2.put(new Character('\u29e5'), new FontEntry(true, EXTRA_SYMBOL, 32));   // a2                  ;IDENTICAL TO AND ;SLANTED PARALLEL
			tab2.put(new Character('\u29e6'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 7979                        ;GLEICH STARK
			tab2.put(new Character('\u29e7'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 80                  ;THERMODYNAMIC
			tab2.put(new Character('\u29e8'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 8181                        ;DOWN-POINTING ;TRIANGLE WITH LEFT ;HALF BLACK
			tab2.put(new Character('\u29e9'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 82                  ;DOWN-POINTING ;TRIANGLE WITH RIGHT ;HALF BLACK
			tab2.put(new Character('\u29ea'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 83                  ;BLACK DIAMOND ;WITH DOWN ;ARROW
			tab2.put(new Character('\u29eb'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 88                  ;BLACK LOZENGE
			tab2.put(new Character('\u29ec'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 89                  ;WHITE CIRCLE ;WITH DOWN ;ARROW
			tab2.put(new Character('\u29ed'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 8a                  ;BLACK CIRCLE ;WITH DOWN ;ARROW
			tab2.put(new Character('\u29ee'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 8c                  ;ERROR-BARRED ;WHIT SQUARE
			tab2.put(new Character('\u29ef'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 8d                  ;ERROR-BARRED ;BLACK SQUARE
			tab2.put(new Character('\u29f0'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 8e                  ;ERROR-BARRED ;WHITE DIAMOND
			tab2.put(new Character('\u29f1'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 8f                  ;ERROR-BARRED ;BLACK DIAMOND
			tab2.put(new Character('\u29f2'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 9a9a                        ;ERROR-BARRED ;WHITE CIRCLE
			tab2.put(new Character('\u29f3'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 9b9b                        ;ERROR-BARRED ;BLACK CIRCLE
			tab2.put(new Character('\u29f4'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 9c9c                        ;RULE-DELAYED
			tab2.put(new Character('\u29f5'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 9c9c9c 9d9d 9c              ;REVERSE  SOLIDUS OPERATOR
			tab2.put(new Character('\u29f6'), new FontEntry(true, EXTRA_SYMBOL, 32));   // e6e6                        ;SOLIDUS WITH ;OVERBAR
			tab2.put(new Character('\u29f7'), new FontEntry(true, EXTRA_SYMBOL, 32));   // e7                  ;REVERSE SOLIDUS ;WITH HORIZONTAL ;STROKE
			tab2.put(new Character('\u29f8'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 9e9e9e9e 9e 9d              ;BIG SOLIDUS
			tab2.put(new Character('\u29f9'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 9e9e9e9e 9e9e9e 9d          ;BIG REVERSE ;SOLIDUS
			tab2.put(new Character('\u29fa'), new FontEntry(true, EXTRA_SYMBOL, 32));   // a7a7                        ;DOUBLE PLUS
			tab2.put(new Character('\u29fb'), new FontEntry(true, EXTRA_SYMBOL, 32));   // a8a8                        ;TRIPLE PLUS
			tab2.put(new Character('\u29fc'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 3f                  ;LEFT-POINTING ;CURVED ANGLE ;BRACKET
			tab2.put(new Character('\u29fd'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 40                  ;RIGHT-POINTING ;CURVED ANGLE ;BRACKET
			tab2.put(new Character('\u29fe'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 4141                        ;TINY
			tab2.put(new Character('\u29ff'), new FontEntry(true, EXTRA_SYMBOL, 32));   // 42                  ;MINY
		} catch (ClassNotFoundException cnfe) {}


		/********* supplemental mathematical operators *********/
		try {
			Class.forName("welmefen.symfonts.sym33");
			tab2.put(new Character('\u2a03'), new FontEntry(true, EXTRA_SYMBOL, 33));   // d1                  ;N-ARY UNION OPERATOR WITH DOT
			tab2.put(new Character('\u2a04'), new FontEntry(true, EXTRA_SYMBOL, 33));   // d2                  ;N-ARY UNION OPERATOR WITH PLUS
			tab2.put(new Character('\u2a05'), new FontEntry(true, EXTRA_SYMBOL, 33));   // d3                  ;N-ARY SQUARE INTERSECTION OPERATOR
			tab2.put(new Character('\u2a06'), new FontEntry(true, EXTRA_SYMBOL, 33));   // d4                  ;N-ARY SQUARE UNION OPERATOR
			tab2.put(new Character('\u2a07'), new FontEntry(true, EXTRA_SYMBOL, 33));   // d5                  ;TWO LOGICAL AND OPERATOR
			tab2.put(new Character('\u2a08'), new FontEntry(true, EXTRA_SYMBOL, 33));   // d6                  ;TWO LOGICAL OR OPERATOR
			tab2.put(new Character('\u2a09'), new FontEntry(true, EXTRA_SYMBOL, 33));   // d7                  ;N-ARY TIMES OPERATOR WITH SIGN UNDERBAR
			tab2.put(new Character('\u2a0a'), new FontEntry(true, EXTRA_SYMBOL, 33));   // d8                  ;MODULO-TWO SUM
			tab2.put(new Character('\u2a0b'), new FontEntry(true, EXTRA_SYMBOL, 33));   // e0e0e0e0 e0 0afd          ;SUM OVER INTEGRALS
			tab2.put(new Character('\u2a0c'), new FontEntry(true, EXTRA_SYMBOL, 33));   // e0e0e0e0 e0e0e0e0 e0e0 0afc ;QUADRUPLE INTEGRAL OPERATOR
			tab2.put(new Character('\u2a0d'), new FontEntry(true, EXTRA_SYMBOL, 33));   // e0e0e0 0afd                 ;FINITE PART INTEGRAL
			tab2.put(new Character('\u2a0e'), new FontEntry(true, EXTRA_SYMBOL, 33));   // e0e0e0 0afc                 ;INTEGRAL WITH DOUBLE STROKE
			tab2.put(new Character('\u2a0f'), new FontEntry(true, EXTRA_SYMBOL, 33));   // e0e0e0 0afd                 ;INTEGRAL AVERAGE WITH SLASH
			tab2.put(new Character('\u2a10'), new FontEntry(true, EXTRA_SYMBOL, 33));   // d9                  ;CIRCULATION FUNCTION
			tab2.put(new Character('\u2a11'), new FontEntry(true, EXTRA_SYMBOL, 33));   // daa9                        ;ANTICLOCKWISE ;INTEGRATION
			tab2.put(new Character('\u2a12'), new FontEntry(true, EXTRA_SYMBOL, 33));   // dbab                        ;LINE INTEGRATION ;WITH RECTANGULAR ;PATH AROUND POLE
			tab2.put(new Character('\u2a13'), new FontEntry(true, EXTRA_SYMBOL, 33));   // dcac                        ;LINE INTEGRATION ;WITH SEMICIRCULAR ;PATH AROUND POLE
			tab2.put(new Character('\u2a14'), new FontEntry(true, EXTRA_SYMBOL, 33));   // dcac                        ;LINE INTEGRATION ;WITH SEMICIRCULAR ;PATH AROUND POLE
			tab2.put(new Character('\u2a15'), new FontEntry(true, EXTRA_SYMBOL, 33));   // dd                  ;INTEGRAL AROUND A ;POINT OPERATOR
			tab2.put(new Character('\u2a16'), new FontEntry(true, EXTRA_SYMBOL, 33));   // dede                        ;QUATERNION INTEGRAL ;OPERATOR
			tab2.put(new Character('\u2a17'), new FontEntry(true, EXTRA_SYMBOL, 33));   // dfdf                        ;INTEGRAL WITH ;LEFTWARDS ARROW ;WITH HOOK
			tab2.put(new Character('\u2a18'), new FontEntry(true, EXTRA_SYMBOL, 33));   // dfdf                        ;INTEGRAL WITH ;LEFTWARDS ARROW ;WITH HOOK
			tab2.put(new Character('\u2a19'), new FontEntry(true, EXTRA_SYMBOL, 33));   // e0e0 0afd           ;INTEGRAL WITH ;TIMES SIGN
			tab2.put(new Character('\u2a1a'), new FontEntry(true, EXTRA_SYMBOL, 33));   // e1                  ;INTEGRAL WITH ;INTERSECTION
			tab2.put(new Character('\u2a1b'), new FontEntry(true, EXTRA_SYMBOL, 33));   // e2e2                        ;INTEGRAL WITH UNION
			tab2.put(new Character('\u2a1c'), new FontEntry(true, EXTRA_SYMBOL, 33));   // e2                  ;INTEGRAL WITH ;OVERBAR
			tab2.put(new Character('\u2a1d'), new FontEntry(true, EXTRA_SYMBOL, 33));   // e3e3                        ;INTEGRAL WITH ;UNDERBAR
			tab2.put(new Character('\u2a1e'), new FontEntry(true, EXTRA_SYMBOL, 33));   // e4                  ;LARGE LEFT ;TRIANGLE OPERATOR
			tab2.put(new Character('\u2a1f'), new FontEntry(true, EXTRA_SYMBOL, 33));   // e5                  ;Z NOTATION  SCHEMA COMPOSITION
			tab2.put(new Character('\u2A20'), new FontEntry(true, EXTRA_SYMBOL, 33));   // e6                  ;Z NOTATION  SCHEMA PIPING
			tab2.put(new Character('\u2A21'), new FontEntry(true, EXTRA_SYMBOL, 33));   // e7                  ;Z NOTATION SCHEMA PROJECTION
			tab2.put(new Character('\u2a22'), new FontEntry(true, EXTRA_SYMBOL, 33));   // e7                  ;PLUS SIGN WITH SMALL CIRCLE ABOVE
			tab2.put(new Character('\u2a23'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 7a                  ;PLUS SIGN WITH CIRCUMFLEX ACCENT ABOVE      +^ operator
			tab2.put(new Character('\u2a24'), new FontEntry(true, EXTRA_SYMBOL, 33));   // e9                  ;PLUS SIGN WITH TILDE BELOW
			tab2.put(new Character('\u2a25'), new FontEntry(true, EXTRA_SYMBOL, 33));   // ea                  ;PLUS SIGN WITH SUBSCRIPT ;TWO
			tab2.put(new Character('\u2a26'), new FontEntry(true, EXTRA_SYMBOL, 33));   // eb                  ;PLUS SIGN WITH BLACK ;TRIANGLE
			tab2.put(new Character('\u2a27'), new FontEntry(true, EXTRA_SYMBOL, 33));   // ecec                        ;MINUS ;SIGN WITH COMMA ;ABOVE
			tab2.put(new Character('\u2a28'), new FontEntry(true, EXTRA_SYMBOL, 33));   // ededed                      ;PLUS SIGN WITH  ;DOT BELOW
			tab2.put(new Character('\u2a29'), new FontEntry(true, EXTRA_SYMBOL, 33));   // eeeeee                      ;MINUS SIGN WITH ;FALLING DOTS
			tab2.put(new Character('\u2a2a'), new FontEntry(true, EXTRA_SYMBOL, 33));   // efef                        ;MINUS SIGN WITH ;RISING DOTS
			tab2.put(new Character('\u2a2b'), new FontEntry(true, EXTRA_SYMBOL, 33));   // f0                  ;PLUS SIGN IN ;LEFT HALF CIRCLE
			tab2.put(new Character('\u2A2C'), new FontEntry(true, EXTRA_SYMBOL, 33));   // f1                  ;PLUS SIGN IN RIGHT HALF CIRCLE
			tab2.put(new Character('\u2a2d'), new FontEntry(true, EXTRA_SYMBOL, 33));   // f2                  ;PLUS SIGN IN ;TRIANGLE
			tab2.put(new Character('\u2A2E'), new FontEntry(true, EXTRA_SYMBOL, 33));   // f3                  ;PLUS SIGN IN SQUARE
			tab2.put(new Character('\u2A30'), new FontEntry(true, EXTRA_SYMBOL, 33));   // f5                  ;MULTIPLICATION SIGN ;WITH DOT ABOVE
			tab2.put(new Character('\u2A31'), new FontEntry(true, EXTRA_SYMBOL, 33));   // f6                  ;MULTIPLICATION SIGN ;WITH UNDERBAR
			tab2.put(new Character('\u2A32'), new FontEntry(true, EXTRA_SYMBOL, 33));   // f7f7                        ;SEMIDIRECT ;PRODUCT WITH ;BOTTOM CLOSED
			tab2.put(new Character('\u2a33'), new FontEntry(true, EXTRA_SYMBOL, 33));   // f8                  ;SMASH PRODUCT
			tab2.put(new Character('\u2a34'), new FontEntry(true, EXTRA_SYMBOL, 33));   // f9f9                        ;MULTIPLICATION SIGN  ;IN LEFT HALF  ;CIRCLE
			tab2.put(new Character('\u2A35'), new FontEntry(true, EXTRA_SYMBOL, 33));   // fafa                        ;MULTIPLICATION SIGN  ;IN RIGHT HALF ;CIRCLE
			tab2.put(new Character('\u2a36'), new FontEntry(true, EXTRA_SYMBOL, 33));   // fb                  ;CIRCLED ;MULTIPLICATION  ;SIGN WITH  ;CIRCUMFLEX ACCENT
			tab2.put(new Character('\u2a37'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 7979                        ;MULTIPLICATION  ;SIGN IN DOUBLE ;CIRCLE
			tab2.put(new Character('\u2a38'), new FontEntry(true, EXTRA_SYMBOL, 33));   // fcfd 7a             ;CIRCLED DIVISION SIGN
			tab2.put(new Character('\u2A39'), new FontEntry(true, EXTRA_SYMBOL, 33));   // fdfe                        ;PLUS SIGN IN ;TRIANGLE
			tab2.put(new Character('\u2a3a'), new FontEntry(true, EXTRA_SYMBOL, 33));   // fe                  ;MINUS SIGN IN ;TRIANGLE
			tab2.put(new Character('\u2a3b'), new FontEntry(true, EXTRA_SYMBOL, 33));   // ff                  ;MULTIPLICATION  ;SIGN IN TRIANGLE
			tab2.put(new Character('\u2a3c'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 7d                  ;INTERIOR PRODUCT
			tab2.put(new Character('\u2a3d'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 80                  ;RIGHTHAND ;INTERIOR PRODUCT
			tab2.put(new Character('\u2a3e'), new FontEntry(true, EXTRA_SYMBOL, 33));
			tab2.put(new Character('\u2a40'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 41                  ;INTERSECTION  ;WITH DOT
			tab2.put(new Character('\u2a41'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 42                  ;UNION WITH MINUS ;SIGN
			tab2.put(new Character('\u2a42'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 43                  ;UNION WITH  ;OVERBAR
			tab2.put(new Character('\u2a43'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 44                  ;INTERSECTION WITH ;OVERBAR
			tab2.put(new Character('\u2A44'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 45                  ;INTERSECTION WITH LOGICAL  AND
			tab2.put(new Character('\u2a45'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 46                  ;UNION WITH  ;LOGICAL OR
			tab2.put(new Character('\u2a46'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 47                  ;UNION ABOVE INTERSECTION
			tab2.put(new Character('\u2a47'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 47                  ;INTERSECTION;ABOVE UNION
			tab2.put(new Character('\u2a48'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 49                  ;UNION ABOVE  ;BAR ABOVE  INTERSECTION
			tab2.put(new Character('\u2A49'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 4a                  ;INTERSECTION ABOVE ;BAR ABOVE  UNION
			tab2.put(new Character('\u2A4A'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 4b                  ;UNION BESIDE AND JOINED WITH UNION
			tab2.put(new Character('\u2A4B'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 4c                  ;INTERSECTION  ;BESIDE AND JOINED WITH  ;INTERSECTION
			tab2.put(new Character('\u2A4C'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 4d                  ;CLOSED UNION  ;WITH SERIFS : n-ary operators
			tab2.put(new Character('\u2A4D'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 4e                  ;CLOSED  INTERSECTION ;WITH SERIFS
			tab2.put(new Character('\u2a4e'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 4f4f                        ;DOUBLE SQUARE ;UNION
			tab2.put(new Character('\u2A4F'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 5050                        ;DOUBLE SQUARE ;INTERSECTION
			tab2.put(new Character('\u2a50'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 51                  ;CLOSED UNION ;WITH SERIFS  ;AND SMASH ;PRODUCT
			tab2.put(new Character('\u2a51'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 52                  ;LOGICAL AND   WITH DOT ;ABOVE
			tab2.put(new Character('\u2a52'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 53                  ;LOGICAL OR  ;WITH DOT ABOVE
			tab2.put(new Character('\u2A53'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 54                  ;DOUBLE  LOGICAL ;AND
			tab2.put(new Character('\u2a54'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 55                  ;TWO  LOGICAL OR
			tab2.put(new Character('\u2A55'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 56                  ;TRUE FLAG
			tab2.put(new Character('\u2A56'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 57                  ;FALSE FLAG
			tab2.put(new Character('\u2a57'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 5858                        ;LOGICAL AND  ;WITH MIDDLE ;STEM
			tab2.put(new Character('\u2a58'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 59                  ;LOGICAL OR  ;WITH MIDDLE ;STEM
			tab2.put(new Character('\u2A59'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 5a5a                        ;LOGICAL AND WITH  ;HORIZONTAL ;DASH
			tab2.put(new Character('\u2a5a'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 5b                  ;LOGICAL OR WITH  ; HOERIZONTAL DASH
			tab2.put(new Character('\u2a5b'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 5c5c                        ;LOGICAL AND WITH ;DOUBLE OVERBAR
			tab2.put(new Character('\u2a5c'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 5d                  ;LOGICAL AND WITH UNDERBAR
			tab2.put(new Character('\u2A5D'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 5e                  ;LOGICAL AND BETWEEN ;DOUBLE  OVERBAR
			tab2.put(new Character('\u2a5e'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 5e                  ;LOGICAL AND WITH DOUBLE  UNDERBAR
			tab2.put(new Character('\u2a5f'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 5f5f                        ;SMALL VEE WITH ;UNDERBAR
			tab2.put(new Character('\u2a60'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 60                  ;LOGICAL OR WITH ;DOUBLE OVERBAR
			tab2.put(new Character('\u2A61'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 61                  ;LOGICAL OR WITH  ;DOUBLE UNDERBAR
			tab2.put(new Character('\u2a62'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 62                  ;Z NOTATION DOMAIN ;ANTIRESTRICTION
			tab2.put(new Character('\u2a63'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 63                  ;Z NOTATION RANGE  ;ANTIRESTRICTION
			tab2.put(new Character('\u2A64'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 64                  ;EQUALS  SIGN WITH DOT BELOW
			tab2.put(new Character('\u2a65'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 65                  ;IDENTICAL TO WITH DOT BELOW
			tab2.put(new Character('\u2a66'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 66                  ;EQUALS SIGN WITH ;DOT ABOVE
			tab2.put(new Character('\u2a67'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 67                  ;IDENTICAL TO  WITH DOT ABOVE
			tab2.put(new Character('\u2A68'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 68                  ;TRIPLE  HORIZONTAL BAR WITH ;DOUBLE VERTICAL STROKE
			tab2.put(new Character('\u2a69'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 69                  ;TRIPLE  HORIZONTAL BAR WITH TRIPLE VERTICAL STORKE
			tab2.put(new Character('\u2a6a'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 7d                  ;TILDE  OPERATOR WITH DOT  ;ABOVE
			tab2.put(new Character('\u2A6B'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 7e                  ;TILDE OPERATOR WITH RISING DOTS
			tab2.put(new Character('\u2A6C'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 7f                  ;SIMILAR MINUS  ;SIMILAR
			tab2.put(new Character('\u2A6D'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 80                  ;CONGRUENT WITH ;DOT ABOVE
			tab2.put(new Character('\u2a6f'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 82                  ;ALMOST ;EQUAL TO WITH CIRCUMFLEX ACCENT
			tab2.put(new Character('\u2a70'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 83                  ;APPROX. OR EQUAL ;TO
			tab2.put(new Character('\u2a71'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 84                  ;EQUALS SIGN ABOVE ;PLUS SIGN
			tab2.put(new Character('\u2A72'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 85                  ;PLUS SIGN ABOVE  EQUALS SIGN
			tab2.put(new Character('\u2a73'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 86                  ;EQUALS SIGN  ;ABOVE TILDE  ;OPERATOR
			tab2.put(new Character('\u2a74'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 87                  ;DOUBLE  COLON EQUAL
			tab2.put(new Character('\u2A75'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 88                  ;FOUR  CONSECUTIVE  EQUAL SIGNS
			tab2.put(new Character('\u2a76'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 898989                      ;THREE  CONSECUTIVE ;EQUALS SIGNS
			tab2.put(new Character('\u2a77'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 8a                  ;EQUAL SIGN WITH  ; 2as beginning  ;006e
			tab2.put(new Character('\u2a78'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 8b                  ;EQUIVALENT WITH ;2as ;0022
			tab2.put(new Character('\u2A79'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 8c                  ;LESS-THAN WITH  ;CIRCLE INSIDE
			tab2.put(new Character('\u2a7a'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 8d                  ;GREATER-THAN WITH ;CIRCLE INSIDE
			tab2.put(new Character('\u2A7B'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 8e                  ;LESS-THAN WITH QUESTION MARK ABOVE
			tab2.put(new Character('\u2a7c'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 8f8f                        ;GREATER-THAN WITH ;QUESTION MARK  ;ABOVE
			tab2.put(new Character('\u2a7d'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 90                  ;LESS-THAN  OR SLANTED EQUAL TO
			tab2.put(new Character('\u2A7E'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 91                  ;GREATER-THAN  OR SLANTY EQUAL TO
			tab2.put(new Character('\u2a7f'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 92                  ;LESS-THAN OR SLANTY  EQUAL TO ;AS ABOVE
			tab2.put(new Character('\u2a80'), new FontEntry(true, EXTRA_SYMBOL, 33));   // 93                  ;GREATER-THAN  ;OR SLANTY EQUAL ;AS ABOVE
		} catch (ClassNotFoundException cnfe) {}

		try {
			Class.forName("welmefen.symfonts.sym34");
			tab2.put(new Character('\u2A81'), new FontEntry(true, EXTRA_SYMBOL, 34));   // 94                  ;LESS-THAN OR  SLANTY EQUAL  ;TO WITH DOT ;INSIDE
			tab2.put(new Character('\u2a82'), new FontEntry(true, EXTRA_SYMBOL, 34));   // 9595                        ;GREATER-THAN  OR SLANTY EQUAL ;WITH DOT ;INSIDE
			tab2.put(new Character('\u2a83'), new FontEntry(true, EXTRA_SYMBOL, 34));   // 96                  ;LESS-THAN OR  SLANTY EQUAL  ;WITH DOT ABOVE
			tab2.put(new Character('\u2A84'), new FontEntry(true, EXTRA_SYMBOL, 34));   // 97                  ;GREATER-THAN OR  SLANTY EQUAL WITH ;DOT ABOVE RIGHT
			tab2.put(new Character('\u2a85'), new FontEntry(true, EXTRA_SYMBOL, 34));   // 98                  ;LESS-THAN  OR APPROX.
			tab2.put(new Character('\u2a86'), new FontEntry(true, EXTRA_SYMBOL, 34));   // 99 2f2f                     ;GREATER-THAN  OR APPROX.
			tab2.put(new Character('\u2a89'), new FontEntry(true, EXTRA_SYMBOL, 34));   // 9c                  ;LESS-THAN AND NOT  APPROXIMATE
			tab2.put(new Character('\u2a8a'), new FontEntry(true, EXTRA_SYMBOL, 34));   // 9d                  ;GREATER-THAN AND   NOT APPROX.
			tab2.put(new Character('\u2A8B'), new FontEntry(true, EXTRA_SYMBOL, 34));   // 9e                  ;LESS-THAN ABOVE  DOUBLE-LINE EQUAL ABOVE GREATER-THAN
			tab2.put(new Character('\u2a8c'), new FontEntry(true, EXTRA_SYMBOL, 34));   // 9f9f                        ;GREATER-THAN ABOVE  DOUBLE-LINE EQUAL ABOVE ;LESS-THAN
			tab2.put(new Character('\u2a8d'), new FontEntry(true, EXTRA_SYMBOL, 34));   // a0                  ;LESS-THAN ABOVE  SIMILAR OR EQUAL
			tab2.put(new Character('\u2a8e'), new FontEntry(true, EXTRA_SYMBOL, 34));   // a1                  ;GREATER-THAN   ABOVE SIMILAR OR EQUAL
			tab2.put(new Character('\u2A8F'), new FontEntry(true, EXTRA_SYMBOL, 34));   // a2                  ;LESS-THAN ABOVE   SIMILAR ABOVE GREATER-THAN
			tab2.put(new Character('\u2a90'), new FontEntry(true, EXTRA_SYMBOL, 34));   // a3a3                        ;GREATER-THAN ABOVE   SIMILAR ABOVE LESS-THAN
			tab2.put(new Character('\u2a91'), new FontEntry(true, EXTRA_SYMBOL, 34));   // a4                  ;LESS-THAN  ABOVE GREATER-THAN ABOVE DOUBLE-LINE   EQUAL
			tab2.put(new Character('\u2a92'), new FontEntry(true, EXTRA_SYMBOL, 34));   // a5                  ;GREATER-THAN ABOVE LESS-THAN ABOVE  DOUBLE-LINE EQUAL
			tab2.put(new Character('\u2A93'), new FontEntry(true, EXTRA_SYMBOL, 34));   // a6                  ;LESS-THAN ABOVE  SLANTED EQUAL ABOEV GREATER-THAN ABOVE SLANTED EQUAL
			tab2.put(new Character('\u2a94'), new FontEntry(true, EXTRA_SYMBOL, 34));   // a7a7                        ;GREATER-THAN ABOVE   SLANTED EQUAL ABOVE LESS-THAN ABOVE SLANTED EQUAL
			tab2.put(new Character('\u2a95'), new FontEntry(true, EXTRA_SYMBOL, 34));   // a8                  ;SLANTED EQUAL TO OR LESS-THAN
			tab2.put(new Character('\u2a96'), new FontEntry(true, EXTRA_SYMBOL, 34));   // a9                  ;SLANTED EQUAL ;TO OR GREATER THAN
			tab2.put(new Character('\u2A97'), new FontEntry(true, EXTRA_SYMBOL, 34));   // aa                  ;SLANTED  EQUAL TO OR LESS-THAN ABOVE SLANTED EQUAL
			tab2.put(new Character('\u2a98'), new FontEntry(true, EXTRA_SYMBOL, 34));   // aaa9                        ;SLANTED EQUAL TO OR GREATER-THAN ABOVE SLANTED EQUAL
			tab2.put(new Character('\u2a99'), new FontEntry(true, EXTRA_SYMBOL, 34));   // ab                  ;DOUBLE-LINE EQUAL ;TO OR LESS-THAN
			tab2.put(new Character('\u2a9a'), new FontEntry(true, EXTRA_SYMBOL, 34));   // ab                  ;DOUBLE-LINE EQUAL ;TO OR GREATER-THAN
			tab2.put(new Character('\u2A9B'), new FontEntry(true, EXTRA_SYMBOL, 34));   // ac                  ;DOUBLE-LINE SLANTED  EQUAL TO OR LESS-THAN
			tab2.put(new Character('\u2a9c'), new FontEntry(true, EXTRA_SYMBOL, 34));   // acac                        ;DOUBLE-LINE SLANTED EQUAL TO OR GREATER-THAN
			tab2.put(new Character('\u2a9d'), new FontEntry(true, EXTRA_SYMBOL, 34));   // ad                  ;SIMILAR OR LESS-THAN
			tab2.put(new Character('\u2a9e'), new FontEntry(true, EXTRA_SYMBOL, 34));   // ad                  ;SIMILAR OR GREATER-THAN
			tab2.put(new Character('\u2A9F'), new FontEntry(true, EXTRA_SYMBOL, 34));   // ae                  ;SIMILAR ABOVE LESS-THAN ABOVE EQUALS SIGN
			tab2.put(new Character('\u2aa0'), new FontEntry(true, EXTRA_SYMBOL, 34));   // afaf                        ;SIMILAR ABOVE  GREATER-THAN ABOVE EQUALS SIGN
			tab2.put(new Character('\u2aa1'), new FontEntry(true, EXTRA_SYMBOL, 34));   // b0                  ;DOUBLE NESTED LESS-THAN
			tab2.put(new Character('\u2aa2'), new FontEntry(true, EXTRA_SYMBOL, 34));   // b1                  ;DOUBLE NESTED GREATER THAN
			tab2.put(new Character('\u2AA3'), new FontEntry(true, EXTRA_SYMBOL, 34));   // b2                  ;DOUBLE NESTED LESS THAN  ABOVE REVERSED NOT EQUAL TO
			tab2.put(new Character('\u2aa4'), new FontEntry(true, EXTRA_SYMBOL, 34));   // b3                  ;GREATER-THAN   OVERLAPPING LESS-THAN
			tab2.put(new Character('\u2aa5'), new FontEntry(true, EXTRA_SYMBOL, 34));   // b4                  ;GREATER-THAN  BESIDE LESS-THAN
			tab2.put(new Character('\u2AA6'), new FontEntry(true, EXTRA_SYMBOL, 34));   // b5b5                        ;LESS-THAN CLOSED  BY CURVE
			tab2.put(new Character('\u2aa7'), new FontEntry(true, EXTRA_SYMBOL, 34));   // b6b6                        ;GREATER-THAN CLOSED ;BY CURVE
			tab2.put(new Character('\u2aa8'), new FontEntry(true, EXTRA_SYMBOL, 34));   // b7                  ;LESS-THAN CLOSED  BY CURVE ABOVE SLANTED EQUAL
			tab2.put(new Character('\u2aa9'), new FontEntry(true, EXTRA_SYMBOL, 34));   // b8b8                        ;GREATER THAN  CLOSED BY  CURVE ABOVE SLANTED EQUAL
			tab2.put(new Character('\u2AAA'), new FontEntry(true, EXTRA_SYMBOL, 34));   // b9                  ;SMALLER THAN
			tab2.put(new Character('\u2aab'), new FontEntry(true, EXTRA_SYMBOL, 34));   // ba                  ;LARGER THAN
			tab2.put(new Character('\u2aac'), new FontEntry(true, EXTRA_SYMBOL, 34));   // bb                  ;SMALLER THAN OR  EQUAL TO
			tab2.put(new Character('\u2aad'), new FontEntry(true, EXTRA_SYMBOL, 34));   // bc                  ;LARGER THAN OR ;EQUAL TO
			tab2.put(new Character('\u2AAE'), new FontEntry(true, EXTRA_SYMBOL, 34));   // bd                  ;EQUALS SIGN WITH BUMP ABOVE
			tab2.put(new Character('\u2AB1'), new FontEntry(true, EXTRA_SYMBOL, 34));   // c0c0                        ;PRECEDES ABOVE ;SINGLE NOT EQUAL TO
			tab2.put(new Character('\u2ab2'), new FontEntry(true, EXTRA_SYMBOL, 34));   // c1                  ;SUCCEEDS ABOVE SINGLE-LINE NOT EQUAL TO
			tab2.put(new Character('\u2ab3'), new FontEntry(true, EXTRA_SYMBOL, 34));   // c2                  ;PRECEDES ABOVE  EQUALS SIGN
			tab2.put(new Character('\u2ab4'), new FontEntry(true, EXTRA_SYMBOL, 34));   // c3c3                        ;SUCCEEDS ABOVE  EQUAL TO
			tab2.put(new Character('\u2AB5'), new FontEntry(true, EXTRA_SYMBOL, 34));   // c4                  ;PRECEDES ABOVE  NOT EQUALS
			tab2.put(new Character('\u2ab6'), new FontEntry(true, EXTRA_SYMBOL, 34));   // c5                  ;SUCCEEDS ABOVE  NOT EQUAL TO
			tab2.put(new Character('\u2ab7'), new FontEntry(true, EXTRA_SYMBOL, 34));   // c6                  ;PRECEDES ABOVE ALMOST EQUAL TO
			tab2.put(new Character('\u2ab8'), new FontEntry(true, EXTRA_SYMBOL, 34));   // c7                  ;SUCCEEDS ABOVE  ALMOST EQUAL TO
			tab2.put(new Character('\u2AB9'), new FontEntry(true, EXTRA_SYMBOL, 34));   // c8                  ;PRECEDES ABOVE NOT EQUAL TO
			tab2.put(new Character('\u2aba'), new FontEntry(true, EXTRA_SYMBOL, 34));   // c9                  ;SUCCEEDS ABOVE NOT EQUAL TO
			tab2.put(new Character('\u2abb'), new FontEntry(true, EXTRA_SYMBOL, 34));   // ca                  ;DOUBLE PRECEDES
			tab2.put(new Character('\u2abc'), new FontEntry(true, EXTRA_SYMBOL, 34));   // cbcb                        ;DOUBLE SUCCEEDS
			tab2.put(new Character('\u2AbD'), new FontEntry(true, EXTRA_SYMBOL, 34));   // cc                  ;SUBSET WITH DOT
			tab2.put(new Character('\u2abe'), new FontEntry(true, EXTRA_SYMBOL, 34));   // cdcd                        ;SUPERSET WITH DOT
			tab2.put(new Character('\u2abf'), new FontEntry(true, EXTRA_SYMBOL, 34));   // ce8a                        ;SUBSET WITH PLUS ;SIGN BELOW
			tab2.put(new Character('\u2ac0'), new FontEntry(true, EXTRA_SYMBOL, 34));   // cf                  ;SUPERSET WITH PLUS ;SIGN BELOW
			tab2.put(new Character('\u2AC1'), new FontEntry(true, EXTRA_SYMBOL, 34));   // d0                  ;SUBSET WITH MULTIPLICATION SIGN BELOW
			tab2.put(new Character('\u2ac2'), new FontEntry(true, EXTRA_SYMBOL, 34));   // d1                  ;SUPERSET WITH MULTIPLICATION SIGN  ; BELOW
			tab2.put(new Character('\u2ac3'), new FontEntry(true, EXTRA_SYMBOL, 34));   // d2                  ;SUBSET OF OR EQUAL TO WITH DOT ABOVE
			tab2.put(new Character('\u2ac4'), new FontEntry(true, EXTRA_SYMBOL, 34));   // d3                  ;SUPERSET OF OR EQUAL TO WITH DOT ABOVE
			tab2.put(new Character('\u2AC5'), new FontEntry(true, EXTRA_SYMBOL, 34));   // d4                  ;SUBSET OF ABOVE EQUALS SIGN
			tab2.put(new Character('\u2ac6'), new FontEntry(true, EXTRA_SYMBOL, 34));   // d5                  ;SUPERSET OF ABOVE EQUALS SIGN
			tab2.put(new Character('\u2ac7'), new FontEntry(true, EXTRA_SYMBOL, 34));   // d6d6                        ;SUBSET OF ABOVE  TILDE OPERATOR
			tab2.put(new Character('\u2ac8'), new FontEntry(true, EXTRA_SYMBOL, 34));   // d7                  ;SUPERSET OF ABOVE  TILDE OPERATOR
			tab2.put(new Character('\u2AC9'), new FontEntry(true, EXTRA_SYMBOL, 34));   // d8                  ;SUBSET OF ABOVE  ALMOST EQUAL TO
			tab2.put(new Character('\u2aca'), new FontEntry(true, EXTRA_SYMBOL, 34));   // d9                  ;SUPERSET OF ABOVE  ALMOST EQUAL TO
			tab2.put(new Character('\u2acb'), new FontEntry(true, EXTRA_SYMBOL, 34));   // dadb                        ;SUBSET OF ABOVE NOT  EQUAL TO
			tab2.put(new Character('\u2acc'), new FontEntry(true, EXTRA_SYMBOL, 34));   // db                  ;SUPERSET OF ABOVE NOT  EQUAL TO
			tab2.put(new Character('\u2acd'), new FontEntry(true, EXTRA_SYMBOL, 34));   // dc                  ;SQUARE LEFT OPEN  BOX OPERATOR
			tab2.put(new Character('\u2ace'), new FontEntry(true, EXTRA_SYMBOL, 34));   // dd                  ;SQUARE RIGHT OPEN BOX  OPERATOR
			tab2.put(new Character('\u2acf'), new FontEntry(true, EXTRA_SYMBOL, 34));   // de                  ;CLOSED SUBSET
			tab2.put(new Character('\u2AD0'), new FontEntry(true, EXTRA_SYMBOL, 34));   // df                  ;CLOSED SUPERSET
			tab2.put(new Character('\u2ad1'), new FontEntry(true, EXTRA_SYMBOL, 34));   // dfdf                        ;CLOSED  SUBSET OR EQUAL TO
			tab2.put(new Character('\u2ad2'), new FontEntry(true, EXTRA_SYMBOL, 34));   // e0                  ;CLOSED  SUPERSET OR EQUAL TO
			tab2.put(new Character('\u2ad3'), new FontEntry(true, EXTRA_SYMBOL, 34));   // e1                  ;SUBSET ABOVE SUPERSET
			tab2.put(new Character('\u2AD4'), new FontEntry(true, EXTRA_SYMBOL, 34));   // e2                  ;SUPERSET  ABOVE SUBSET
			tab2.put(new Character('\u2ad5'), new FontEntry(true, EXTRA_SYMBOL, 34));   // e3                  ;SUBSET ABOVE  SUBSET
			tab2.put(new Character('\u2ad6'), new FontEntry(true, EXTRA_SYMBOL, 34));   // e4e4                        ;SUPERSET  ABOVE SUPERSET
			tab2.put(new Character('\u2ad7'), new FontEntry(true, EXTRA_SYMBOL, 34));   // e5                  ;SUPERSET BESIDE  SUBSET
			tab2.put(new Character('\u2ad8'), new FontEntry(true, EXTRA_SYMBOL, 34));   // e6                  ;SUPERSET BESIDE AND  JOINED BY DASH WITH SUBSET
			tab2.put(new Character('\u2AD9'), new FontEntry(true, EXTRA_SYMBOL, 34));   // e7                  ;ELEMENT OF OPENING  DOWNWARDS
			tab2.put(new Character('\u2ada'), new FontEntry(true, EXTRA_SYMBOL, 34));   // e8e8                        ;PITCHFORK  WITH TEE TOP
			tab2.put(new Character('\u2adb'), new FontEntry(true, EXTRA_SYMBOL, 34));   // e9e9                        ;TRANSVERSAL  INTERSECTION
			tab2.put(new Character('\u2adc'), new FontEntry(true, EXTRA_SYMBOL, 34));   // ea                  ;FORKING
			tab2.put(new Character('\u2AdD'), new FontEntry(true, EXTRA_SYMBOL, 34));   // eb                  ;NONFORKING
			tab2.put(new Character('\u2ade'), new FontEntry(true, EXTRA_SYMBOL, 34));   // ec                  ;SHORT LEFT TACK
			tab2.put(new Character('\u2adf'), new FontEntry(true, EXTRA_SYMBOL, 34));   // ed                  ;SHORT DOWN TACK,  ;PERPENDICULAR
			tab2.put(new Character('\u2ae0'), new FontEntry(true, EXTRA_SYMBOL, 34));   // ee                  ;SHORT UP TACK , PERPENDICULAR
			tab2.put(new Character('\u2ae1'), new FontEntry(true, EXTRA_SYMBOL, 34));   // ef                  ;PERPENDICULAR WITH S
			tab2.put(new Character('\u2AE2'), new FontEntry(true, EXTRA_SYMBOL, 34));   // f0                  ;VERTICAL BAR TRIPLE RIGHT TURNSTILE
			tab2.put(new Character('\u2ae3'), new FontEntry(true, EXTRA_SYMBOL, 34));   // f1                  ;DOUBLE VERTICAL BAR  ;LEFT TURNSTILE
			tab2.put(new Character('\u2ae4'), new FontEntry(true, EXTRA_SYMBOL, 34));   // f2f2                        ;VERTICAL BAR DOUBLE  ;LEFT TURNSTILE
			tab2.put(new Character('\u2ae5'), new FontEntry(true, EXTRA_SYMBOL, 34));   // f3                  ;DOUBLE VERTICAL BAR  DOUBLE RIGHT TURNSTILE
			tab2.put(new Character('\u2AE6'), new FontEntry(true, EXTRA_SYMBOL, 34));   // f4                  ;LONG DASH FROM LEFT  MEMBER OF DOUBLE STRUCK SUBSET
			tab2.put(new Character('\u2ae7'), new FontEntry(true, EXTRA_SYMBOL, 34));   // f5f5                        ;SHORT DOWN TACK WITH OVERBAR
			tab2.put(new Character('\u2ae8'), new FontEntry(true, EXTRA_SYMBOL, 34));   // f6                  ;SHORT UP TACK WITH  UNDERBAR
			tab2.put(new Character('\u2ae9'), new FontEntry(true, EXTRA_SYMBOL, 34));   // f7f7                        ;SHORT UP TACK ABOVE  SHORT DOWN TACK
			tab2.put(new Character('\u2aea'), new FontEntry(true, EXTRA_SYMBOL, 34));   // f8                  ;DOUBLE DOWN TACK
			tab2.put(new Character('\u2AEB'), new FontEntry(true, EXTRA_SYMBOL, 34));   // f9                  ;DOUBLE UP TACK
			tab2.put(new Character('\u2aec'), new FontEntry(true, EXTRA_SYMBOL, 34));   // fa                  ;DOUBLE STROKE NOT  SIGN
			tab2.put(new Character('\u2aed'), new FontEntry(true, EXTRA_SYMBOL, 34));   // fbfb                        ;REVERSED DOUBLE  STROKE NOT SIGN
			tab2.put(new Character('\u2aee'), new FontEntry(true, EXTRA_SYMBOL, 34));   // fc                  ;DOES NOT DIVIDE  WITH REVERSED  NEGATION SLASH
			tab2.put(new Character('\u2aef'), new FontEntry(true, EXTRA_SYMBOL, 34));   // fd                  ;VERTICAL LINE  WITH  CIRCLE ABOVE
			tab2.put(new Character('\u2AF0'), new FontEntry(true, EXTRA_SYMBOL, 34));   // fe                  ;VERTICAL LINE WITH  CIRCLE BELOW
			tab2.put(new Character('\u2af1'), new FontEntry(true, EXTRA_SYMBOL, 34));   // feaa                        ;DOWN TACK ;WITH CIRCLE  BELOW
			tab2.put(new Character('\u2af2'), new FontEntry(true, EXTRA_SYMBOL, 34));   // 76                  ;PARALLEL ;WITH HORIZONTAL ;STROKE
			tab2.put(new Character('\u2AF3'), new FontEntry(true, EXTRA_SYMBOL, 34));   // 78                  ;PARALLEL ;WITH TILDE ;OPERATOR
			tab2.put(new Character('\u2af4'), new FontEntry(true, EXTRA_SYMBOL, 34));   // 7c                  ;TRIPLE VERTICAL  BAR BINARY RELATION
			tab2.put(new Character('\u2af5'), new FontEntry(true, EXTRA_SYMBOL, 34));   // 7d                  ;TRIPLE VERTICAL  BAR WITH HORIZONTAL STROKE
			tab2.put(new Character('\u2af6'), new FontEntry(true, EXTRA_SYMBOL, 34));   // 7d7d                        ;TRIPLE COLON  OPERATOR
			tab2.put(new Character('\u2AF7'), new FontEntry(true, EXTRA_SYMBOL, 34));   // 7e                  ;TRIPLE NESTED  LESS-THAN
			tab2.put(new Character('\u2af8'), new FontEntry(true, EXTRA_SYMBOL, 34));   // 7f                  ;TRIPLE NESTED ;GREATER-THAN
			tab2.put(new Character('\u2af9'), new FontEntry(true, EXTRA_SYMBOL, 34));   // 80                  ;DOUBLE-LINE SLANTED  LESS-THAN OR EQUAL TO
			tab2.put(new Character('\u2afa'), new FontEntry(true, EXTRA_SYMBOL, 34));   // 81                  ;DOUBLE-LINE SLANTED GREATER-THAN OR EQUAL TO
			tab2.put(new Character('\u2AFB'), new FontEntry(true, EXTRA_SYMBOL, 34));   // 82                  ;TRIPLE SOLIDUS BINARY RELATION
			tab2.put(new Character('\u2afc'), new FontEntry(true, EXTRA_SYMBOL, 34));   // 83894d33333389 89           ;LARGE TRIPLE VERTICAL  BAR OPERATOR
			tab2.put(new Character('\u2afd'), new FontEntry(true, EXTRA_SYMBOL, 34));   // 85                  ;DOUBLE SOLIDUS OPERATOR : Z Notation spot
			tab2.put(new Character('\u2AFE'), new FontEntry(true, EXTRA_SYMBOL, 34));   // 85                  ;WHITE VERTICAL BAR :Z Notation type colon
			tab2.put(new Character('\u2aff'), new FontEntry(true, EXTRA_SYMBOL, 34));
		} catch (ClassNotFoundException cnfe) {}

		/********* combining diacritical marks *********/
		try {
			Class.forName("welmefen.symfonts.sym35");
			tab2.put(new Character('\u0300'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0000 ;COMBINING GRAVE  ACCENT                        ;l1(3) = 60, 21a3(2) = 1d, i1 = 0
			tab2.put(new Character('\u0301'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0001 ;COMBINING ACUTE  ACCENT                        ;l1(3) = 00, 21a3(2) = 1c, i1 = 0
			tab2.put(new Character('\u0303'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0002 ;COMBINING TILDE                                ;l1(3) = 67, 21a3(2) = 2c, i1 = 0
			tab2.put(new Character('\u0302'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0005 ;COMBINING CIRCUMFLEX ACCENT                    ;l1(3) = 34, 21a3(2) = 22, i1 = 1
			tab2.put(new Character('\u0304'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0007 ;COMBINING MACRON                               ;l1(3) = 42, 21a3(2) = 0f, i1 = 0
			tab2.put(new Character('\u0305'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0008 ;COMBINING OVERLINE                             ;l1(3) = 4f, 21a3(2) = 17, i1 = 0
			tab2.put(new Character('\u0306'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x000b ;COMBINING BREVE                                ;l1(3) = 56, 21a3(2) = 19, i1 = 0 check
			tab2.put(new Character('\u0307'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x000e ;COMBINING DOT ABOVE                            ;l1(3) = 46, 21a3(2) = 1d, i1 = 0 check
			tab2.put(new Character('\u0308'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x000f ;COMBINING DIAERESIS                            ;l1(3) =  6, 21a3(2) = 1e, i1 = 0 check
			tab2.put(new Character('\u0309'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0009 ;COMBINING HOOK ABOVE                           ;l1(3) = 43, 21a3(2) = 1f, i1 = 0 check
			tab2.put(new Character('\u030a'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0010 ;COMBINING RING ABOVE                           ;l1(3) = 2b, 21a3(2) = 20, i1 = 0 check
			tab2.put(new Character('\u030b'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0012 ;COMBINING DOUBLE ACUTE ACCENT                  ;l1(3) = 12, 21a3(2) = 21, i1 = 0 check
			tab2.put(new Character('\u030c'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0014 ;COMBINING CARON                                ;l1(3) = 41, 21a3(2) = 22, i1 = 1
			tab2.put(new Character('\u030d'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0015 ;COMBINING VERTICAL LINE ABOVE                  ;l1(3) = 16, 21a3(2) = 23, i1 = 2 check
			tab2.put(new Character('\u030e'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0016 ;COMBINING DOUBLE VERTICAL LINE ABOVE           ;l1(3) = 17, 21a3(2) = 24, i1 = 3 check
			tab2.put(new Character('\u030f'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0019 ;COMBINING DOUBLE GRAVE ACCENT                  ;l1(3) = 18, 21a3(2) = 25, i1 = 4 check
			tab2.put(new Character('\u0310'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x001a ;COMBINING CANDRABINDU                          ;l1(3) = 1a, 21a3(2) = 26, i1 = 5 check
			tab2.put(new Character('\u0311'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x001b ;COMBINING INVERTED BREVE                       ;l1(3) = 1b, 21a3(2) = 27, i1 = 6 check
			tab2.put(new Character('\u0312'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x001c ;COMBINING TURNED COMMA ABOVE                   ;l1(3) = 1c, 21a3(2) = 28, i1 = 7 check
			tab2.put(new Character('\u0313'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x001d ;COMBINING COMMA ABOVE                          ;l1(3) = 70, 21a3(2) = 24, i1 = 3 check
			tab2.put(new Character('\u0314'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x006f ;COMBINING REVERSED COMMA ABOVE                 ;l1(3) = 6f, 21a3(2) = 31, i1 = 10 check
			tab2.put(new Character('\u0315'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x001f ;COMBINING COMMA ABOVE RIGHT                    ;l1(3) = 1e, 21a3(2) = 2a, i1 = 9 check
			tab2.put(new Character('\u0316'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0075 ;COMBINING GRAVE ACCENT BELOW                   ;l1(3) = 75, 21a3(2) = 2f, i1 = 9 check
			tab2.put(new Character('\u0317'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0076 ;COMBINING ACUTE ACCENT BELOW                   ;l1(3) = 76, 21a3(2) = 34, i1 = 12 check
			tab2.put(new Character('\u0318'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0077 ;COMBINING LEFT TACK BELOW                      ;l1(3) = 77, 21a3(2) = 2d, i1 = 12 check
			tab2.put(new Character('\u0319'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0078 ;COMBINING RIGHT TACK BELOW                     ;l1(3) = 78, 21a3(2) = 2e, i1 = 13 check
			tab2.put(new Character('\u031a'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0079 ;COMBINING LEFT ANGLE ABOVE                     ;l1(3) = 79, 21a3(2) = 2f, i1 = 14 check
			tab2.put(new Character('\u031b'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0022 ;COMBINING HORN                                 ;l1(3) = 22, 21a3(2) = 2b, i1 = 15 check
			tab2.put(new Character('\u031c'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x005b ;COMBINING LEFT HALF RING BELOW                 ;l1(3) = 5b, 21a3(2) = 31, i1 = 8 check
			tab2.put(new Character('\u031d'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0064 ;COMBINING UP TACK BELOW                        ;l1(3) = 64, 21a3(2) = 34, i1 = 9 check
			tab2.put(new Character('\u031e'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0066 ;COMBINING DOWN TACK BELOW                      ;l1(3) = 66, 21a3(2) = 36, i1 = 10 check
			tab2.put(new Character('\u031f'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0071 ;COMBINING PLUS SIGN BELOW                      ;l1(3) = 71, 21a3(2) = 37, i1 = 11 check
			tab2.put(new Character('\u0320'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0072 ;COMBINING MINUS SIGN BELOW                     ;l1(3) = 72, 21a3(2) = 38, i1 = 12 check
			tab2.put(new Character('\u0321'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x002f ;COMBINING PALATALIZED HOOK BELOW               ;l1(3) = 2f, 21a3(2) = 3a, i1 = 13 check
			tab2.put(new Character('\u0322'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0030 ;COMBINING RETROFLEX HOOK BELOW                 ;l1(3) = 30, 21a3(2) = 3b, i1 = 14 check
			tab2.put(new Character('\u0323'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0002 ;COMBINING DOT BELOW                            ;l1(3) = 54, 21a3(2) = 31, i1 = 8 check
			tab2.put(new Character('\u0324'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x000a ;COMBINING DIAERESIS BELOW                      ;l1(3) =  5, 21a3(2) = 3d, i1 = 16 check
			tab2.put(new Character('\u0325'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0070 ;COMBINING RING BELOW                           ;l1(3) = 7d, 21a3(2) = 3e, i1 = 17 check
			tab2.put(new Character('\u0326'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x005e ;COMBINING COMMA BELOW                          ;l1(3) = 5e, 21a3(2) = 3f, i1 = 18 check
			tab2.put(new Character('\u0327'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x005d ;COMBINING CEDILLA                              ;l1(3) = 5d, 21a3(2) = 45, i1 = 21 check
			tab2.put(new Character('\u0328'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x005c ;COMBINING OGONEK                               ;l1(3) = 5c, 21a3(2) = 46, i1 = 22 check
			tab2.put(new Character('\u0329'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x005f ;COMBINING VERTICAL LINE BELOW                  ;l1(3) = 5f, 21a3(2) = 47, i1 = 23 check
			tab2.put(new Character('\u032a'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0060 ;COMBINING BRIDGE BELOW                         ;l1(3) = 60, 21a3(2) = 42, i1 = 19 check
			tab2.put(new Character('\u032b'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0067 ;COMBINING INVERTED DOUBLE ARCH BELOW           ;l1(3) = 67, 21a3(2) = 43, i1 = 20 check
			tab2.put(new Character('\u032c'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0068 ;COMBINING CARON BELOW                          ;l1(3) = 68, 21a3(2) = 44, i1 = 21 check
			tab2.put(new Character('\u032d'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0069 ;COMBINING CIRCUMFLEX ACCENT BELOW              ;l1(3) = 69, 21a3(2) = 45, i1 = 22 check
			tab2.put(new Character('\u032e'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x006c ;COMBINING BREVE BELOW                          ;l1(3) = 6a, 21a3(2) = 46, i1 = 23 check
			tab2.put(new Character('\u032f'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x006d ;COMBINING INVERTED BREVE BELOW                 ;l1(3) = 6d, 21a3(2) = 3e, i1 = 17 check
			tab2.put(new Character('\u0330'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0073 ;COMBINING TILDE BELOW                          ;l1(3) = 73, 21a3(2) = 41, i1 = 20 check
			tab2.put(new Character('\u0331'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x003b ;COMBINING MACRON BELOW                         ;l1(3) = 3b, 21a3(2) = 49, i1 = 25 check
			tab2.put(new Character('\u0333'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x003b ;COMBINING DOUBLE LOW LINE                      ;l1(3) = ee, 21a3(2) = 47, i1 = 23 check
			tab2.put(new Character('\u0334'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x003c ;COMBINING TILDE OVERLAY                        ;l1(3) = 3c, 21a3(2) = 42, i1 = 18 check
			tab2.put(new Character('\u0335'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x003c ;COMBINING SHORT STROKE OVERLAY                 ;l1(3) = 3c, 21a3(2) = 42, i1 = 18 check
			tab2.put(new Character('\u0336'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x003d ;COMBINING LONG STROKE OVERLAY                  ;l1(3) = 3d, 21a3(2) = 44, i1 = 20 check
			tab2.put(new Character('\u0337'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x004e ;COMBINING SHORT SOLIDUS OVERLAY                ;l1(3) = 4d, 21a3(2) = 4b, i1 = 27 check
			tab2.put(new Character('\u0338'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x004f ;COMBINING LONG SOLIDUS OVERLAY                 ;l1(3) = 4e, 21a3(2) = 4c, i1 = 28 check
			tab2.put(new Character('\u0339'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0051 ;COMBINING RIGHT HALF RING BELOW                ;l1(3) = 4f, 21a3(2) = 48, i1 = 26 check
			tab2.put(new Character('\u033a'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0055 ;COMBINING INVERTED BRIDGE BELOW                ;l1(3) = 55, 21a3(2) = 4f, i1 = 30 check
			tab2.put(new Character('\u033b'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0057 ;COMBINING SQUARE BELOW                         ;l1(3) = 57, 21a3(2) = 52, i1 = 33 check
			tab2.put(new Character('\u033c'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0058 ;COMBINING SEAGULL BELOW                        ;l1(3) = 58, 21a3(2) = 53, i1 = 34 check
			tab2.put(new Character('\u033d'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0059 ;COMBINING X ABOVE                              ;l1(3) = 59, 21a3(2) = 54, i1 = 35 check
			tab2.put(new Character('\u033e'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0045 ;COMBINING VERTICAL TILDE                       ;l1(3) = 45, 21a3(2) = 3e, i1 = 17 check
			tab2.put(new Character('\u033f'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0046 ;COMBINING DOUBLE OVERLINE                      ;l1(3) = 46, 21a3(2) = 3f, i1 = 18 check
			tab2.put(new Character('\u0340'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0040 ;COMBINING GRAVE TONE MARK                      ;l1(3) = 40, 21a3(2) = 43, i1 = 19 check
			tab2.put(new Character('\u0341'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0041 ;COMBINING ACUTE TONE MARK                      ;l1(3) = 41, 21a3(2) = 44, i1 = 20 check
			tab2.put(new Character('\u0342'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0044 ;COMBINING GREEK PERISPOMENI                    ;l1(3) = 34, 21a3(2) = 22, i1 = 1 check
			tab2.put(new Character('\u0343'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0043 ;COMBINING GREEK KORONIS                        ;l1(3) = 43, 21a3(2) = 46, i1 = 22 check
			tab2.put(new Character('\u0344'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x001d ;COMBINING GREEK DIALYTIKA TONOS                ;l1(3) = 12, 21a3(2) = 21, i1 = 0 check
			tab2.put(new Character('\u0345'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0000 ;COMBINING GREEK YPOGEGRAMMENI                  ;l1(3) = 00, 21a3(2) = 1c, i1 = 0 check
			tab2.put(new Character('\u0346'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0000 ;COMBINING BRIDGE ABOVE                         ;l1(3) = 1b, 21a3(2) = 27, i1 = 6 check
			tab2.put(new Character('\u0347'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0000 ;COMBINING EQUALS SIGN BELOW                    ;l1(3) = 73, 21a3(2) = 41, i1 = 20 check
			tab2.put(new Character('\u0348'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0000 ;COMBINING DOUBLE VERTICAL LINE BELOW           ;l1(3) = 17, 21a3(2) = 24, i1 = 3 check
			tab2.put(new Character('\u0349'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0000 ;COMBINING LEFT ANGLE BELOW                     ;l1(3) = 56, 21a3(2) = 19, i1 = 0 check
			tab2.put(new Character('\u034a'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0064 ;COMBINING NOT TILDE ABOVE                      ;l1(3) = 64, 21a3(2) = 34, i1 = 9 check
			tab2.put(new Character('\u034b'), new FontEntry(true, EXTRA_SYMBOL, 35));
			tab2.put(new Character('\u034c'), new FontEntry(true, EXTRA_SYMBOL, 35));
			tab2.put(new Character('\u034d'), new FontEntry(true, EXTRA_SYMBOL, 35));
			tab2.put(new Character('\u034e'), new FontEntry(true, EXTRA_SYMBOL, 35));
			tab2.put(new Character('\u0350'), new FontEntry(true, EXTRA_SYMBOL, 35));
			tab2.put(new Character('\u0351'), new FontEntry(true, EXTRA_SYMBOL, 35));
			tab2.put(new Character('\u0353'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0064 ;COMBINING DOUBLE GRAVE ACCENT BELOW            ;l1(3) = ec, 21a3(2) = 25, i1 = 5 check
			tab2.put(new Character('\u0354'), new FontEntry(true, EXTRA_SYMBOL, 35));
			tab2.put(new Character('\u0355'), new FontEntry(true, EXTRA_SYMBOL, 35));
			tab2.put(new Character('\u0357'), new FontEntry(true, EXTRA_SYMBOL, 35));
			tab2.put(new Character('\u0360'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0000 ;COMBINING DOUBLE TILDE                         ;l1(3) = 5c, 21a3(2) = 46, i1 = 22 check
			tab2.put(new Character('\u0361'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0000 ;COMBINING DOUBLE INVERTED BREVE                ;l1(3) = 5b, 21a3(2) = 31, i1 = 8  check
			tab2.put(new Character('\u0362'), new FontEntry(true, EXTRA_SYMBOL, 35));   // 0x0000 ;COMBINING DOUBLE RIGHTWARDS ARROW BELOW        ;l1(3) = 78, 21a3(2) = 2e, i1 = 13 check
			tab2.put(new Character('\u0363'), new FontEntry(true, EXTRA_SYMBOL, 35));
			tab2.put(new Character('\u0364'), new FontEntry(true, EXTRA_SYMBOL, 35));
			tab2.put(new Character('\u0365'), new FontEntry(true, EXTRA_SYMBOL, 35));
			tab2.put(new Character('\u0366'), new FontEntry(true, EXTRA_SYMBOL, 35));
			tab2.put(new Character('\u0367'), new FontEntry(true, EXTRA_SYMBOL, 35));
			tab2.put(new Character('\u0368'), new FontEntry(true, EXTRA_SYMBOL, 35));
			tab2.put(new Character('\u0369'), new FontEntry(true, EXTRA_SYMBOL, 35));
			tab2.put(new Character('\u036a'), new FontEntry(true, EXTRA_SYMBOL, 35));
			tab2.put(new Character('\u036b'), new FontEntry(true, EXTRA_SYMBOL, 35));
			tab2.put(new Character('\u036c'), new FontEntry(true, EXTRA_SYMBOL, 35));
			tab2.put(new Character('\u036d'), new FontEntry(true, EXTRA_SYMBOL, 35));
			tab2.put(new Character('\u036e'), new FontEntry(true, EXTRA_SYMBOL, 35));
			tab2.put(new Character('\u036f'), new FontEntry(true, EXTRA_SYMBOL, 35));
		} catch (ClassNotFoundException cnfe) {}

		/********* combining overlaid oddities *********/
		try {
			// Block 36, the last guard. A build run without any one of these symbol font classes
			// produces a FontMapper whose table2 lacks that block. The same character can
			// therefore map differently depending on the classpath used for the build, and adding
			// a font class takes effect only after regenerating.
			Class.forName("welmefen.symfonts.sym36");
			tab2.put(new Character('\u20d0'), new FontEntry(true, EXTRA_SYMBOL, 36));   // 45                                     ;l1(3) = 45, 21a3(2) = 3e, i1 = 17, comb overlay
			tab2.put(new Character('\u20d1'), new FontEntry(true, EXTRA_SYMBOL, 36));   // 00                                     ;l1(3) = 00, 21a3(2) = 1c, i1 = 0,  comb overlay
			tab2.put(new Character('\u20d2'), new FontEntry(true, EXTRA_SYMBOL, 36));   // 4b                                     ;l1(3) = 4c, 21a3(2) = 4a, i1 = 26, long vertical dash
			tab2.put(new Character('\u20d3'), new FontEntry(true, EXTRA_SYMBOL, 36));   // 4c                                     ;l1(3) = 4b, 21a3(2) = 49, i1 = 25, wide right double arrow
			tab2.put(new Character('\u20d4'), new FontEntry(true, EXTRA_SYMBOL, 36));   // 49                                     ;l1(3) = 49, 21a3(2) = 48, i1 = 26, short right arrow diagonal
			tab2.put(new Character('\u20d5'), new FontEntry(true, EXTRA_SYMBOL, 36));   // 51                                     ;l1(3) = 49, 21a3(2) = 48, i1 = 26, circle with a slash
			tab2.put(new Character('\u20d6'), new FontEntry(true, EXTRA_SYMBOL, 36));   // 0, it appears wrong in book            ;l1(3) = 51, 21a3(2) = 57, i1 = 30, small left circle arrow
			tab2.put(new Character('\u20d7'), new FontEntry(true, EXTRA_SYMBOL, 36));   // 41                                     ;l1(3) = 4a, 21a3(2) = 50, i1 = 24, left arrow
			tab2.put(new Character('\u20d8'), new FontEntry(true, EXTRA_SYMBOL, 36));   // 0x35                                   ;l1(3) = 35, 21a3(2) = 54, i1 = 31, comb ring overlay
			tab2.put(new Character('\u20d9'), new FontEntry(true, EXTRA_SYMBOL, 36));   // 0x36                                   ;l1(3) = 34, 21a3(2) = 22, i1 =  1, comb clockwise ring overlay
			tab2.put(new Character('\u20da'), new FontEntry(true, EXTRA_SYMBOL, 36));   // 4d                                     ;l1(3) = 4d, 21a3(2) = 4b, i1 = 27, comb anticlockwise ring overlay
			tab2.put(new Character('\u20db'), new FontEntry(true, EXTRA_SYMBOL, 36));   // 0x05                                   ;l1(3) = 05, 21a3(2) = 3d, i1 = 16, comb three dots above LDB
			tab2.put(new Character('\u20dc'), new FontEntry(true, EXTRA_SYMBOL, 36));   // 0x06                                   ;l1(3) = 06, 21a3(2) = 3d, i1 = 17, comb four dots above LDB
			tab2.put(new Character('\u20dd'), new FontEntry(true, EXTRA_SYMBOL, 36));   // 0x37                                   ;l1(3) = 37, 21a3(2) = 50, i1 = 24, comb enclosing circle
			tab2.put(new Character('\u20de'), new FontEntry(true, EXTRA_SYMBOL, 36));   // 0x38                                   ;l1(3) = 38, 21a3(2) = 50, i1 = 24, comb enclosing square
			tab2.put(new Character('\u20df'), new FontEntry(true, EXTRA_SYMBOL, 36));   // 0x39                                   ;l1(3) = 39, 21a3(2) = 51, i1 = 25, comb enclosing diamond
			tab2.put(new Character('\u20e0'), new FontEntry(true, EXTRA_SYMBOL, 36));   // 0x40                                   ;l1(3) = 40, 21a3(2) = 43, i1 = 19, comb enclosing circle backslash
			tab2.put(new Character('\u20e1'), new FontEntry(true, EXTRA_SYMBOL, 36));   // 0x10                                   ;l1(3) = 10, 21a3(2) = 21, i1 =  0, comb left right arrow above
			tab2.put(new Character('\u20e2'), new FontEntry(true, EXTRA_SYMBOL, 36));   // 0x03                                   ;l1(3) = 03, 21a3(2) = 3a, i1 = 13, comb enclosing screen
			tab2.put(new Character('\u20e3'), new FontEntry(true, EXTRA_SYMBOL, 36));   // 0x04                                   ;l1(3) = 04, 21a3(2) = 3b, i1 = 14, comb enclosing keycap
			tab2.put(new Character('\u20e4'), new FontEntry(true, EXTRA_SYMBOL, 36));   // 0x76                                   ;l1(3) = 76, 21a3(2) = 34, i1 = 12, comb enclosing upward pointing triangle
			tab2.put(new Character('\u20e5'), new FontEntry(true, EXTRA_SYMBOL, 36));   // 0x50 theirs is 0x00                    ;l1(3) = 50, 21a3(2) = 56, i1 = 33, paretheses vert line overlay
			tab2.put(new Character('\u20e6'), new FontEntry(true, EXTRA_SYMBOL, 36));   // 0x52 theirs is 4d                      ;l1(3) = 52, 21a3(2) = 4c, i1 = 28, wide paretheses vert line overlay
			tab2.put(new Character('\u20e7'), new FontEntry(true, EXTRA_SYMBOL, 36));   // 0x08 theirs is 4e                      ;l1(3) = 08, 21a3(2) = 17, i1 =  0, wide double arrow overlay
			tab2.put(new Character('\u20e8'), new FontEntry(true, EXTRA_SYMBOL, 36));   // 0x09 theirs is 0x05                    ;l1(3) = 09, 21a3(2) = 3d, i1 = 16, three dots above RDB
			tab2.put(new Character('\u20e9'), new FontEntry(true, EXTRA_SYMBOL, 36));   // 0x0e theirs is 0x06                    ;l1(3) = 0e, 21a3(2) = 3d, i1 = 17, four dots above RDB
			tab2.put(new Character('\u20ea'), new FontEntry(true, EXTRA_SYMBOL, 36));   // 0x53 theirs is 0x07                    ;l1(3) = 53, 21a3(2) = 39, i1 = 12, forward and right arrow
		} catch (ClassNotFoundException cnfe) {}
	
	}

	
	/**
	 * Regenerates the FontMapper source from this file. It copies every line above main, renames
	 * the package and the class, and swaps the two empty table declarations for initializers built
	 * from tab and tab2. The result depends on the static block having run, which class loading
	 * guarantees before main is entered.
	 */
	private static void outputFile(String fileName) {
		BufferedReader br = null;
		BufferedWriter bw = null;
		try {
			// The path is relative to the working directory, so the tool has to be run from the
			// directory that holds the welmefen source tree. The reader is opened before the writer.
			// If this source file cannot be opened, the exception is raised before any output file
			// is created.
			FileReader fr = new FileReader("./welmefen/priv/FontMapperBuilder.java");
			br = new BufferedReader(fr);
			FileWriter fw = new FileWriter(fileName);
			bw = new BufferedWriter(fw);
			String line;
			boolean reachedMainMethod = false;
			// Matched by equality after trimming, so the package line must carry no trailing
			// comment.
			String packageReference = "package welmefen.priv;";
			String classReference = "public class FontMapperBuilder implements CharConstants {";
			// Each table reference must equal the start of its trimmed declaration line above,
			// spaces and word order included, or the line is copied unchanged and the generated
			// array stays empty. The rest of a matched line is dropped. The declaration must
			// therefore stay on one line, or its continuation lines would be copied after the
			// generated initializer.
			String table1Reference = "private final static int[][][] table";
			String table2Reference = "private final static int[][][] table2";
			// This text must equal the trimmed main declaration exactly, spaces included. If main
			// is reformatted so the two no longer match, nothing stops the copy. The whole
			// builder, static block and all, is then written out, followed by the extra closing
			// brace from the end of outputFile.
			String mainReference = "public static void main(String[] args) {";
			
			// The flag is tested only after readLine has returned. The line that follows main is
			// therefore read and dropped before the loop ends; nothing is written for it.
			while ((line = br.readLine()) != null && !reachedMainMethod) {
				if (line.trim().equals(packageReference)) {
					// The generated class belongs to welmefen.constants instead of welmefen.priv. This
					// only happens while the package line, once trimmed, reads exactly as
					// packageReference.
					bw.write("package welmefen.constants;\n");
				}
				else if (line.trim().equals(classReference)) {
					// The output declares public class FontMapper, and javac accepts a public
					// class only in a file with the same name. The default output name
					// FontMapper.temp must therefore become FontMapper.java before compiling. This
					// replacement also needs the class line to match classReference exactly after
					// trimming.
					bw.write("public class FontMapper implements CharConstants {\n");
				}
				else if (line.trim().startsWith(table2Reference)) { // order is important
					// Only the declaration head is written, without the original " = new
					// int[0][][];" tail. outputEntities then continues the same line with "= {".
					// For table the generated line reads "\tprivate final static int[][][] table=
					// {", and the rows follow on separate lines.
					bw.write("\t"+table2Reference);
					outputEntities(tab2, bw);
				}
				else if (line.trim().startsWith(table1Reference)) {
					bw.write("\t"+table1Reference);
					outputEntities(tab, bw);
				}
				else if (line.trim().equals(mainReference)) {
					// Copying stops at main. Everything from main downwards (tab, tab2, the static
					// block, outputFile, outputEntities, FontEntry and MyComparator) exists only
					// in the builder. Everything declared above main is copied into FontMapper, so
					// it must compile without those members: nothing above main may refer to tab,
					// tab2 or FontEntry.
					reachedMainMethod = true;
				}
				else {
					// Every other line, comments and blank lines included, is copied unchanged.
					// The comments above the table declarations and the imports used only by the
					// builder therefore reappear in FontMapper.
					bw.write(line+"\n");
				}
			}
			// Supplies FontMapper's closing brace. The builder's own closing brace lies after main
			// and is never copied.
			bw.write("}");
			bw.flush();
			// Closing the BufferedWriter also closes the FileWriter it wraps, and closing the
			// BufferedReader closes its FileReader.
			bw.close();
			br.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
				}
			}
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Writes the initializer for one table: "= {", one line per included entry in the form
	 * {{char},{old,new}}, then "};". Entries can be put into the map in any order, because the
	 * TreeMap hands them over in ascending character order. That ascending order is what
	 * binarySearch depends on in the generated arrays.
	 */
	private static void outputEntities(TreeMap<Character,FontEntry> aTable, BufferedWriter bw) throws IOException {
		String tabs="\t\t\t\t\t\t\t";
		// Starts the initializer on the line outputFile left open after the declaration head.
		bw.write("= {\n");
		int counter = 0;
		// Iterating the entrySet of a TreeMap visits keys in ascending comparator order, here
		// numeric char order. Any replacement for the map type would have to keep that ordering.
		for(Iterator<Map.Entry<Character,FontEntry>> iter = aTable.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<Character,FontEntry> element = iter.next();
			FontEntry fontEntry = element.getValue();
			// Entries whose include flag is false are left out of the generated table and fall
			// through to the defaults at lookup time. dumpCharToEntity still lists them, because
			// it reads the map keys directly.
			if (fontEntry.getInclude()) {
				bw.write(tabs+"{{0x"+Integer.toHexString(element.getKey().charValue()) + "},{");
				bw.write(fontEntry.getOldEntity() + ",");
				bw.write(fontEntry.getNewEntity()+"}}");
				// Whether a comma is written depends on whether any entry follows, included or
				// not. If the last map entries are excluded, the array ends with a trailing comma,
				// which Java array initializers accept.
				bw.write((iter.hasNext() ? "," : "") + "\n");
				counter++;
			}
		}
		// The count covers only included entries and is printed once per table, table first
		// because its declaration comes first in the file. When no symbol font class could be
		// loaded, table2 reports 0.
		System.out.println("Wrote out "+counter+" entities in table");
		// Closes the initializer. If every entry is excluded or the map is empty, the array is
		// written as "= {" followed directly by "};". The result is a zero-length table, which
		// binarySearch treats as always missing.
		bw.write(tabs+"};\n");
	}
	
	// Used to store the fonts for this entity
	private static class FontEntry {
		/**
		 * oldEntity and newEntity hold block numbers. outputEntities writes the old one first, at
		 * [1][0].
		 */
		private int oldEntity;
		private int newEntity;
		private boolean include;
		
		/**
		 * Arguments come in the order (include, new block, old block), which is the reverse of the
		 * order outputEntities writes them. FontEntry(true, GREEK, 1) stores new 103 and old 1 and
		 * is written as {{...},{1,103}}. From that row, get and getFontBlock(c, false) see 1 and
		 * getFontBlock(c, true) sees 103. Swapping the two numbers in a put swaps which lookup
		 * gets which value, and the compiler cannot notice because both are ints.
		 */
		public FontEntry(boolean include, int newEntity, int oldEntity ) {
			this.oldEntity = oldEntity;
			this.newEntity = newEntity;
			this.include = include;
		}
		
		public int getNewEntity() {
			return this.newEntity;
		}
		
		public int getOldEntity() {
			return this.oldEntity;
		}
		
		public boolean getInclude() {
			return this.include;
		}
		
	}
	
	/**
	 * Orders keys by char value, the same order the TreeMap would use without a comparator. A null
	 * key would throw from compareTo, but every put here passes a non-null Character.
	 */
	private static class MyComparator implements Comparator<Character> {
		public int compare( Character o1, Character o2) {
			return o1.compareTo(o2);
		}
	}

}
