package welmefen.resources;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Loads messages based on the default locale.  Used for internationalization;
 * the message keys and translations are stored in the
 * welmefen.resources.messages resource bundle.  If no bundle is found, the
 * key itself is returned.
 */

public class Messages {

    /** The localized message resource bundle name */
    private static final String BUNDLE_NAME =
        "welmefen.resources.messages"; //$NON-NLS-1$
    
    /** The current localized locale */
    private static Locale LOCALE =
        Locale.getDefault();
    
    /** The current resource bundle */
    private static ResourceBundle RESOURCE_BUNDLE = null;
    static {
        // If no bundle exists for the default locale, RESOURCE_BUNDLE stays null. Every getString
        // then falls back to returning its key.
        try {
            RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, LOCALE);
        } catch (MissingResourceException e) {
            // nothing for now...
        }
    }

    /** A formatter (for {0} substitutions) */
    private static final MessageFormat FORMATTER =
        new MessageFormat ("", LOCALE);
    
    /** 
     * Set the locale
     * 
     * @param newLocale The new locale.
     */
    public static void setLocale(Locale newLocale) {
        try {
            // The bundle is looked up before LOCALE is assigned. A failed lookup therefore leaves
            // the bundle, the locale and the formatter all unchanged and consistent with each
            // other.
            RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, newLocale);
            LOCALE = newLocale;
            FORMATTER.setLocale(LOCALE);
        } catch (MissingResourceException e) {
            // nothing for now...
        }
    }

    /**
     * Get a message without doing any parameter substitutions.  The
     * key should be a representative message (with substitution parameter
     * placeholders in the appropriate places).
     * 
     * @param key The key to look up.
     * @return The translation or key if missing.
     */
    public static String getString(String key) {
        try {
            // The lookup key carries the calling class's package as a prefix (see buildKey). The
            // same text used from two packages therefore needs two bundle entries.
            return RESOURCE_BUNDLE.getString(buildKey(key));
        } catch (Exception e) {
            // Any failure returns the raw key, including a null bundle or a missing entry. Keys
            // are written as readable messages for this reason.
            return (key);
        }
    }

    /**
     * Get a message and perform a single parameter substitution.
     * 
     * @param key The key to look up.
     * @param param The parameter to substitute at the {0} position
     * @return The translation or key if missing
     */
    public static String getString(String key, String param) {
        return (getFormattedString(key,new String[]{param}));
    }

    /**
     * Get a message and perform multiple parameter substitutions.
     * 
     * @param key The key to look up.
     * @param params The parameters to substitute at the {0}.. {n} positions
     * @return The translation or key if missing
     */
    public static String getString(String key, String[] params) {
        return (getFormattedString(key, params));
    }
    
    /**
     * Do the parameter substitutions.
     * 
     * @param key The key to look up
     * @param params The parameters to substitutes
     * @return The final translation
     */
    private static String getFormattedString(String key, Object[] params) {
        // The translated text becomes a MessageFormat pattern, so quotes and braces in it follow
        // MessageFormat quoting rules. FORMATTER is one shared static instance that holds the
        // pattern applied here until the next call.
        FORMATTER.applyPattern(getString(key));
        return (FORMATTER.format(params));
    }
    
    /**
     * Build the key by extracting the class information of the calling
     * object then append the language-independent key
     * 
     * @param key The language-independent key
     * @return The final key to use in the translation lookup table.
     */
    private static String buildKey(String key) {
        // ste[0] is buildKey and ste[1] is getString(key). ste[2] is its caller, or
        // getFormattedString when the call came in through the parameterised overloads.
        StackTraceElement[] ste = new Throwable().getStackTrace();
        // index to 2nd entry (3rd method)
        String prefix = ste[2].getClassName();
        String thisClassName = ste[0].getClassName();
        // The loop skips frames belonging to Messages so that the prefix comes from the first
        // outside caller. If every frame is in Messages, the last one checked is used.
        int i = 3;
        // Make sure not calling from within this class
        while (prefix.equals(thisClassName) && (i < ste.length)) {
            prefix = ste[i++].getClassName();
        }
        int lastdot = prefix.lastIndexOf('.');
        // This strips the simple class name, so "welmefen.schema.MAction" with key "x" gives
        // "welmefen.schema.x". A class name with no dot is kept whole.
        if (lastdot > 0) {
            prefix = prefix.substring(0, prefix.lastIndexOf('.'));
        }
        return (prefix + "." + key);
    }
    
    /*
     * =====================================================================
     * CONSOLE WORD WRAP METHODS
     * =====================================================================
     */
    
    /** The default max width */
    private static final int DEF_MAXWIDTH = 78;

    /**
     * Word wrap
     * <p>
     * [\S] not a white space character <br>
     * {26,} print at least 26 <br>
     * . any character <br>
     * {1,26} 1 to 26 characters <br>
     * [\s]+ white space characters one or more times<br>
     * | or <br>
     * $ end of input <br>
     * <p>
     * "\\n" newline <br>
     * <p>
     * $1 the phrase captured at (\\S\\S{26,}|.{1,26})
     * 
     * @param indent The indent for each line
     * @param maxwidth The maximum width
     * @param line The text to wrap
     * @return The line with newlines inserted
     */
    public static String wordWrap(String indent, int maxwidth, String line) {
        
        // Each match is either an unbroken run of more than width non-space characters, kept whole
        // even though it overflows, or 1 to width characters. The match must be followed by
        // whitespace or the end of input. That whitespace is replaced by a newline, and every
        // output line, the last included, gets the indent and a trailing "\n". With the default 78
        // and a 3-space indent, lines hold at most 75 characters of text.
        String returnValue;
        
        // Indent is greater than the maximum width, reset it
        if (indent.length() > maxwidth) {
            // An indent wider than the whole line is dropped rather than leaving a negative width.
            indent = "";
        }
        
        // Calculate the width
        int width = maxwidth-indent.length();
        
        // Do the regex
        returnValue = line.replaceAll("(\\S\\S{" + width + ",}" + "|.{1," + width + "})(\\s+|$)",indent + "$1\n");

        return(returnValue);
    }
    
    /**
     * Console print line.
     * 
     * @param indent The indent for each line
     * @param maxwidth The maximum line width before a soft wrap
     * @param line The line of text to print
     */
    public static void cprintln(String indent, int maxwidth, String line) {
        // This uses print, not println, because the wrapped text already ends with a newline.
        System.out.print(wordWrap(indent, maxwidth, line));
    }
    
    /**
     * Console print line.
     * 
     * @param line The line of text to print
     */
    public static void cprintln(String line) {
        cprintln("", DEF_MAXWIDTH, line);
    }

    /**
     * Console print line.
     * 
     * @param indent The indent for each line
     * @param line The line of text to print
     */
    public static void cprintln(String indent, String line) {
        cprintln(indent, DEF_MAXWIDTH, line);
    }
    
    /*
     * =====================================================================
     * TESTING
     * =====================================================================
     */
    
    /**
     * Test...
     * 
     * @param args The list of arguments.
     */
    public static void main(String[] args) {
        Locale newLocale = new Locale("es");
        // Keys looked up from main resolve under the "welmefen.resources." prefix.
        Messages.setLocale(newLocale);   
        
        System.out.println(Messages.getString("use -{0} to specify a MathML filename or -{1} to specify the MathML directly",new String[]{"migajas","ricos"}));
        System.out.println(Messages.getString("test"));
        System.out.println(Messages.getString("test me"));
        System.out.println(Messages.getString("test me too"));
        System.out.println(Messages.getString("Methinks \"{0}\" is not a valid {1} argument. Will use {2} as the default background color.",new String[]{"faa","fee","fii"}));
        System.out.println(Messages.getString("te::=st me\t t:o=o"));
        System.out.println(Messages.getString("Copyright \u00a9 2010. All rights reserved."));
        System.out.println(Messages.getString("MathFlow SDK is a product of Design Science, Inc."));
        
        // Run different long lines through the word wrapper
        System.out.println("This is a very long sentence that runs over the 80 characters limits, and hence would look much much better in a console if run through the word wrapper");
        Messages.cprintln("This is a very long sentence that runs over the 80 characters limits, and hence would look much much better in a console if run through the word wrapper");
        Messages.cprintln("   ","This is a very long sentence that runs over the 80 characters limits, and hence would look much much better in a console if run through the word wrapper");
        Messages.cprintln("      ","This is a very long sentence that runs over the 80 characters limits, and hence would look much much better in a console if run through the word wrapper");
        Messages.cprintln("         ","This is a very long sentence that runs over the 80 characters limits, and hence would look much much better in a console if run through the word wrapper");
        Messages.cprintln("            ","This is a very long sentence that runs over the 80 characters limits, and hence would look much much better in a console if run through the word wrapper");
    }

}
