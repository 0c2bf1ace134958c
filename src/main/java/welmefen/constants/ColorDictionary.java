/*
 * Converts colour specifications to java.awt.Color and back again. Two static tables map lowercase
 * names to six-digit lowercase hex strings with no '#': the basic set and a larger additional set.
 * resolveColor accepts #rrggbb, #rgb or a case-insensitive name, checking the basic table first,
 * and returns null for anything it cannot parse. getKeyword builds the same hex string from a
 * Color and searches the table values for a name, falling back to the "#rrggbb" form.
 */
package welmefen.constants;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;

import welmefen.resources.Messages;

public class ColorDictionary
{
    /**
     * Values must stay lowercase, six digits long and without '#', because getKeyword compares
     * them against text it builds from Integer.toHexString, which yields lowercase.
     */
    public final static Hashtable<String, String> ColorTable =
        new Hashtable<String, String>(16);

    /**
     * Some values repeat entries of the basic table: cyan shares 00ffff with aqua, magenta shares
     * ff00ff with fuchsia, and maroon appears in both tables. Because the basic table is searched
     * first in both directions, getKeyword returns "aqua" for 00ffff, never "cyan".
     */
    public final static Hashtable<String, String> AdditionalColorTable =
        new Hashtable<String, String>(125);

    public final static Hashtable<String, Color> attribTable =
        new Hashtable<String,Color>(16);

    /**
     * The static initializer fills both tables before any static method of the class can run.
     */
    static
    {
        ColorTable.put("black", "000000");
        ColorTable.put("green", "008000");
        ColorTable.put("silver", "c0c0c0");
        ColorTable.put("lime", "00ff00");
        ColorTable.put("gray", "808080");
        ColorTable.put("olive", "808000");
        ColorTable.put("white", "ffffff");
        ColorTable.put("yellow", "ffff00");
        ColorTable.put("maroon", "800000");
        ColorTable.put("navy", "000080");
        ColorTable.put("red", "ff0000");
        ColorTable.put("blue", "0000ff");
        ColorTable.put("purple", "800080");
        ColorTable.put("teal", "008080");
        ColorTable.put("fuchsia", "ff00ff");
        ColorTable.put("aqua", "00ffff");

        /* Additional colors from the CSS3 color module */

        AdditionalColorTable.put("aliceblue","f0f8ff");
        AdditionalColorTable.put("antiquewhite","faebd7");
        AdditionalColorTable.put("aquamarine","7fffd4");
        AdditionalColorTable.put("azure","f0ffff");
        AdditionalColorTable.put("beige","f5f5dc");
        AdditionalColorTable.put("bisque","ffe4c4");
        AdditionalColorTable.put("blanchedalmond","ffebcd");
        AdditionalColorTable.put("blueviolet","8a2be2");
        AdditionalColorTable.put("brown","a52a2a");
        AdditionalColorTable.put("burlywood","deb887");
        AdditionalColorTable.put("cadetblue","5f9ea0");
        AdditionalColorTable.put("chartreuse","7fff00");
        AdditionalColorTable.put("chocolate","d2691e");
        AdditionalColorTable.put("coral","ff7f50");
        AdditionalColorTable.put("cornflowerblue","6495ed");
        AdditionalColorTable.put("cornsilk","fff8dc");
        AdditionalColorTable.put("crimson","dc143c");
        AdditionalColorTable.put("cyan","00ffff");
        AdditionalColorTable.put("darkblue","00008b");
        AdditionalColorTable.put("darkcyan","008b8b");
        AdditionalColorTable.put("darkgoldenrod","b8860b");
        AdditionalColorTable.put("darkgray","a9a9a9");
        AdditionalColorTable.put("darkgreen","006400");
        AdditionalColorTable.put("darkkhaki","bdb76b");
        AdditionalColorTable.put("darkmagenta","8b008b");
        AdditionalColorTable.put("darkolivegreen","556b2f");
        AdditionalColorTable.put("darkorange","ff8c00");
        AdditionalColorTable.put("darkorchid","9932cc");
        AdditionalColorTable.put("darkred","8b0000");
        AdditionalColorTable.put("darksalmon","e9967a");
        AdditionalColorTable.put("darkseagreen","8fbc8f");
        AdditionalColorTable.put("darkslateblue","483d8b");
        AdditionalColorTable.put("darkslategray","2f4f4f");
        AdditionalColorTable.put("darkturquoise","00ced1");
        AdditionalColorTable.put("darkviolet","9400d3");
        AdditionalColorTable.put("deeppink","ff1493");
        AdditionalColorTable.put("deepskyblue","00bfff");
        AdditionalColorTable.put("dimgray","696969");
        AdditionalColorTable.put("dodgerblue","1e90ff");
        AdditionalColorTable.put("firebrick","b22222");
        AdditionalColorTable.put("floralwhite","fffaf0");
        AdditionalColorTable.put("forestgreen","228b22");
        AdditionalColorTable.put("gainsboro","dcdcdc");
        AdditionalColorTable.put("ghostwhite","f8f8ff");
        AdditionalColorTable.put("gold","ffd700");
        AdditionalColorTable.put("goldenrod","daa520");
        AdditionalColorTable.put("greenyellow","adff2f");
        AdditionalColorTable.put("honeydew","f0fff0");
        AdditionalColorTable.put("hotpink","ff69b4");
        AdditionalColorTable.put("indianred","cd5c5c");
        AdditionalColorTable.put("indigo","4b0082");
        AdditionalColorTable.put("ivory","fffff0");
        AdditionalColorTable.put("khaki","f0e68c");
        AdditionalColorTable.put("lavender","e6e6fa");
        AdditionalColorTable.put("lavenderblush","fff0f5");
        AdditionalColorTable.put("lawngreen","7cfc00");
        AdditionalColorTable.put("lemonchiffon","fffacd");
        AdditionalColorTable.put("lightblue","add8e6");
        AdditionalColorTable.put("lightcoral","f08080");
        AdditionalColorTable.put("lightcyan","e0ffff");
        AdditionalColorTable.put("lightgoldenrodyellow","fafad2");
        AdditionalColorTable.put("lightgreen","90ee90");
        // Only the "grey" spelling is stored for this one, so "lightgray" falls through to the
        // unknown-keyword branch and resolves to null.
        AdditionalColorTable.put("lightgrey","d3d3d3");
        AdditionalColorTable.put("lightpink","ffb6c1");
        AdditionalColorTable.put("lightsalmon","ffa07a");
        AdditionalColorTable.put("lightseagreen","20b2aa");
        AdditionalColorTable.put("lightskyblue","87cefa");
        AdditionalColorTable.put("lightslategray","778899");
        AdditionalColorTable.put("lightsteelblue","b0c4de");
        AdditionalColorTable.put("lightyellow","ffffe0");
        AdditionalColorTable.put("limegreen","32cd32");
        AdditionalColorTable.put("linen","faf0e6");
        AdditionalColorTable.put("magenta","ff00ff");
        AdditionalColorTable.put("maroon","800000");
        AdditionalColorTable.put("mediumaquamarine","66cdaa");
        AdditionalColorTable.put("mediumblue","0000cd");
        AdditionalColorTable.put("mediumorchid","ba55d3");
        AdditionalColorTable.put("mediumpurple","9370db");
        AdditionalColorTable.put("mediumseagreen","3cb371");
        AdditionalColorTable.put("mediumslateblue","7b68ee");
        AdditionalColorTable.put("mediumspringgreen","00fa9a");
        AdditionalColorTable.put("mediumturquoise","48d1cc");
        AdditionalColorTable.put("mediumvioletred","c71585");
        AdditionalColorTable.put("midnightblue","191970");
        AdditionalColorTable.put("mintcream","f5fffa");
        AdditionalColorTable.put("mistyrose","ffe4e1");
        AdditionalColorTable.put("moccasin","ffe4b5");
        AdditionalColorTable.put("navajowhite","ffdead");
        AdditionalColorTable.put("oldlace","fdf5e6");
        AdditionalColorTable.put("olivedrab","6b8e23");
        AdditionalColorTable.put("orange","ffa500");
        AdditionalColorTable.put("orangered","ff4500");
        AdditionalColorTable.put("orchid","da70d6");
        AdditionalColorTable.put("palegoldenrod","eee8aa");
        AdditionalColorTable.put("palegreen","98fb98");
        AdditionalColorTable.put("paleturquoise","afeeee");
        AdditionalColorTable.put("palevioletred","db7093");
        AdditionalColorTable.put("papayawhip","ffefd5");
        AdditionalColorTable.put("peachpuff","ffdab9");
        AdditionalColorTable.put("peru","cd853f");
        AdditionalColorTable.put("pink","ffc0cb");
        AdditionalColorTable.put("plum","dda0dd");
        AdditionalColorTable.put("powderblue","b0e0e6");
        AdditionalColorTable.put("rosybrown","bc8f8f");
        AdditionalColorTable.put("royalblue","4169e1");
        AdditionalColorTable.put("saddlebrown","8b4513");
        AdditionalColorTable.put("salmon","fa8072");
        AdditionalColorTable.put("sandybrown","f4a460");
        AdditionalColorTable.put("seagreen","2e8b57");
        AdditionalColorTable.put("seashell","fff5ee");
        AdditionalColorTable.put("sienna","a0522d");
        AdditionalColorTable.put("skyblue","87ceeb");
        AdditionalColorTable.put("slateblue","6a5acd");
        AdditionalColorTable.put("slategray","708090");
        AdditionalColorTable.put("snow","fffafa");
        AdditionalColorTable.put("springgreen","00ff7f");
        AdditionalColorTable.put("steelblue","4682b4");
        AdditionalColorTable.put("tan","d2b48c");
        AdditionalColorTable.put("thistle","d8bfd8");
        AdditionalColorTable.put("tomato","ff6347");
        AdditionalColorTable.put("turquoise","40e0d0");
        AdditionalColorTable.put("violet","ee82ee");
        AdditionalColorTable.put("wheat","f5deb3");
        AdditionalColorTable.put("whitesmoke","f5f5f5");
        AdditionalColorTable.put("yellowgreen","9acd32");
    }

    /* this method returns the Color for a color specification, or null if
       it cannot be resolved.

       Possible input formats :
        1. color=#rrggbb

        2. color=#rgb

        3. color=keyword
    */
    public static Color resolveColor(String s)
    {
        // A null input returns null at once, without printing a message.
        if(s == null)
            return null;

        // this variable will be returned at the end of this function!
        Color tmp_c = null;

        // Any exception inside the try block is caught below, so bad hex digits return null
        // instead of throwing. For example, "#12345g" makes parseInt throw NumberFormatException.
        // A valid six-digit value fits in 24 bits, and Color(int) builds an opaque colour from it,
        // so "#008000" gives Color(0,128,0).
        try
        {
            // strip any leading or trailing white space chars
            s = s.trim();

            // first, check whether it is a color in #rrggbb format
            if(s.length() == 7 && s.startsWith("#"))
            {
                //we've got a format #rrggbb!
                tmp_c = new Color(Integer.parseInt(s.substring(1), 16));
            }

            // now, check whether it is a color in #rgb notation
            else if ( (s.length() == 4) && (s.startsWith("#")) )
            {
                // Each of the three digits is written twice, so "#f80" becomes "ff8800", which is
                // Color(255,136,0).
                String s_tmp = "";
                for (int i=1; i<4; i++)
                {
                    s_tmp += s.charAt(i);
                    s_tmp += s.charAt(i);
                }
                // A bad digit here, as in "#fzz", is handled the same way as in the six-digit
                // case.
                tmp_c = new Color(Integer.parseInt(s_tmp, 16));
            }
            // now translate the name of the color to an RGB color triplet
            // it must be one of the 16 defined general HTML colors or one of
            // the additional colors from the CSS3 color module
            else if ( ColorTable.containsKey(s.toLowerCase()) )
            {
                // we've got an HTML-specific name for a color!
                tmp_c = new Color(Integer.parseInt(ColorTable.get(s.toLowerCase()), 16));
            }
            // not one of the 16 colors defined as general HTML colors?
            else if ( AdditionalColorTable.containsKey(s.toLowerCase()) )
            {
                // we've got an CSS-specific name for a color!
                tmp_c = new Color(Integer.parseInt(AdditionalColorTable.get(s.toLowerCase()), 16));
            }

            // either the keyword is not correctly defined or the color attempt is invalid
            else
            {
                // This branch is reached when the trimmed, lowercased text is in neither table.
                // That includes '#' strings of other lengths, such as "#12" or "#12345678",
                // because the two '#' branches match only lengths 7 and 4. It prints a message and
                // leaves the result null.
                System.out.println(Messages.getString("Color Format Error: unknown keyword >{0}<", s));
            }
        }
        // in case of exceptions : don't throw them just issue a warning message
        catch (Exception e)
        {
            // The exception is always thrown before tmp_c is assigned, so the method still returns
            // null after printing this message.
            System.out.println(Messages.getString("Color Format Error: use color=#rrggbb or color=keyword"));
        }
        // The result is null on every failure path, so callers must handle null. WbqCOMImageWriter
        // does this by treating a null foreground as "not white".
        return tmp_c;
    }

    /* this method returns a keyword for a given RGB color triplet, or the color
       as a #rrggbb string if no keyword exists */
    public static String getKeyword(Color c)
    {
        // The alpha channel is ignored. Each component is padded to two lowercase hex digits, so
        // Color(0,128,0) becomes "00" + "80" + "00" = "008000", which maps to "green". A null
        // Color throws NullPointerException when getRed is called.
        String red, green, blue, value;

        red=Integer.toHexString(c.getRed());
        // Without this padding, a component below 16 would give a single digit, and the string
        // would no longer match the six-digit table values.
        if(red.length()==1)
            red="0"+red;

        green=Integer.toHexString(c.getGreen());
        if(green.length()==1)
            green="0"+green;

        blue=Integer.toHexString(c.getBlue());
        if(blue.length()==1)
            blue="0"+blue;

        value = red+green+blue;
        Enumeration<String> keys;
        // Hashtable.contains tests values, not keys. The basic table is checked first, so a value
        // held in both tables, such as 800000, is named from the basic table.
        if(ColorTable.contains(value))
        {
            for(keys = ColorTable.keys() ; keys.hasMoreElements() ;)
            {
                String key = keys.nextElement();
                // The keys come out in Hashtable order, so if two keys in one table shared a
                // value, which of them is returned would depend on that order.
                if(ColorTable.get(key).equals(value))
                    return key;
            }
        }
        else if(AdditionalColorTable.contains(value))
        {
            for(keys = AdditionalColorTable.keys() ; keys.hasMoreElements() ;)
            {
                String key = keys.nextElement();
                // This loop is reached only for values absent from the basic table; for example,
                // a9a9a9 returns "darkgray".
                if(AdditionalColorTable.get(key).equals(value))
                    return key;
            }
        }
        else
        {
            // A colour with no name comes back in hex form; for example, Color(18,52,86) gives
            // "#123456".
            return "#"+value;
        }
        return null;
    }
}
