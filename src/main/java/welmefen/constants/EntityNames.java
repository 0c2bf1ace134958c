package welmefen.constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Maps MathML character entity names to characters and back. The names are the W3C combined
 * entity set (the MathML / HTML5 names and the ISO Greek names), read from the resource
 * entities.txt beside this class: one name a line, its code points in hex and the W3C entity sets
 * that define it.
 * <p>
 * A name stands for a char here, so only names of a single character up to U+FFFF are kept; names
 * of two code points or of a code point above U+FFFF do not resolve.
 */
public class EntityNames
{
    private static final String RESOURCE = "entities.txt";

    /**
     * Entity name to character, for every name of a single BMP character. Names are
     * case-sensitive: rarr and rArr are different characters.
     */
    private static final Hashtable<String, Character> charTable =
        new Hashtable<String, Character>(2200);

    /**
     * Character to its preferred name.
     */
    private static final Hashtable<Character, String> nameTable =
        new Hashtable<Character, String>(1600);

    /**
     * Rank of the name kept in nameTable for each character; lower is preferred.
     */
    private static final Hashtable<Character, Integer> rankTable =
        new Hashtable<Character, Integer>(1600);

    static
    {
        InputStream in = EntityNames.class.getResourceAsStream(RESOURCE);
        if (in == null)
            throw new IllegalStateException("missing resource " + RESOURCE);
        try
        {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try
            {
                String line;
                while ((line = r.readLine()) != null)
                {
                    if (line.length() == 0 || line.charAt(0) == '#')
                        continue;
                    String[] f = line.split("\t");
                    String[] cps = f[1].trim().split(" +");
                    if (cps.length != 1)
                        continue;
                    int cp = Integer.parseInt(cps[0], 16);
                    if (cp > 0xFFFF)
                        continue;
                    add(f[0], (char) cp, (f.length > 2) ? f[2] : "");
                }
            }
            finally
            {
                r.close();
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException("can't read resource " + RESOURCE, e);
        }
    }

    /**
     * Enters a name. Where a character has several names, the preferred one is a name of an ISO
     * set of the MathML set, then any other name of the MathML set that is not an alias (such as
     * mmlextra or the XHTML sets), then an alias (mmlalias, html5-uppercase), then a name only the
     * ISO Greek 1 and 2 sets define; within one rank the shortest name, then the first in
     * alphabetical order.
     */
    private static void add(String name, char c, String sets)
    {
        Character ch = Character.valueOf(c);
        charTable.put(name, ch);
        int rank = rank(sets);
        String old = nameTable.get(ch);
        if (old != null)
        {
            int oldRank = rankTable.get(ch).intValue();
            if (oldRank < rank)
                return;
            if (oldRank == rank)
            {
                if (old.length() < name.length())
                    return;
                if (old.length() == name.length() && old.compareTo(name) < 0)
                    return;
            }
        }
        nameTable.put(ch, name);
        rankTable.put(ch, Integer.valueOf(rank));
    }

    private static int rank(String sets)
    {
        boolean iso = false, other = false, alias = false;
        String[] s = sets.split(",");
        for (int i = 0; i < s.length; i++)
        {
            String set = s[i].trim();
            if (set.equals("isogrk1") || set.equals("isogrk2") || set.equals("isogrk4"))
                continue;
            if (set.equals("mmlalias") || set.equals("html5-uppercase"))
                alias = true;
            else if (set.startsWith("iso"))
                iso = true;
            else if (set.length() > 0)
                other = true;
        }
        if (iso)
            return 0;
        if (other)
            return 1;
        if (alias)
            return 2;
        return 3;
    }

    /**
     * Returns the character for an entity name given without '&amp;' and ';', for example
     * "alpha". A numeric reference is read too: "#x3B1" (or "#X3B1") in hex, "#945" in decimal. A
     * leading '&amp;' is skipped. A string of one character stands for itself, so "+" gives '+'.
     *
     * @param name the entity name
     * @return the character, or U+FFFD when the name is unknown, the number is malformed or above
     *         U+FFFF
     */
    public static char get(String name)
    {
        if (name.length() > 1 && name.charAt(0) == '&')
            name = name.substring(1);
        if (name.length() == 1)
            return name.charAt(0);
        if (name.length() > 1 && name.charAt(0) == '#')
        {
            int cp;
            try
            {
                if (name.charAt(1) == 'x' || name.charAt(1) == 'X')
                    cp = Integer.parseInt(name.substring(2), 16);
                else
                    cp = Integer.parseInt(name.substring(1));
            }
            catch (NumberFormatException e)
            {
                return '\uFFFD';
            }
            return (cp >= 0 && cp <= 0xFFFF) ? (char) cp : '\uFFFD';
        }
        Character c = charTable.get(name);
        return (c != null) ? c.charValue() : '\uFFFD';
    }

    /**
     * Returns the entity name of a character. Every name here is a W3C name, so this is the
     * preferred name (see getPreferredName).
     *
     * @param c the character
     * @return the name without '&amp;' and ';', or null if the character has none
     */
    public static String getEntityName(char c)
    {
        return getPreferredName(c);
    }

    /**
     * Returns the officially defined name of a character: where it has several names, a name of
     * the ISO sets that the MathML set takes in (rarr rather than the alias RightArrow, ne rather
     * than NotEqual), the shortest such name, ties in alphabetical order.
     *
     * @param c the character
     * @return the name without '&amp;' and ';', or null if the character has none
     */
    public static String getPreferredName(char c)
    {
        return nameTable.get(Character.valueOf(c));
    }

    /**
     * Returns every name that resolves to a character, in no particular order.
     *
     * @return a new Vector of the names (Strings)
     */
    public static Vector<String> getEntityNames()
    {
        Vector<String> v = new Vector<String>(charTable.size());
        for (Enumeration<String> e = charTable.keys(); e.hasMoreElements();)
            v.addElement(e.nextElement());
        return v;
    }
}
