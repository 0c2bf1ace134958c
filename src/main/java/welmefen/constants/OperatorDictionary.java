package welmefen.constants;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The MathML operator dictionary. The built-in data is the W3C MathML operator dictionary, read
 * from the resource opdict.txt beside this class. A user file set with setOpDictFile, in the same
 * format, overrides it entry by entry: a line for an operator and form replaces the built-in
 * entry for that operator and form, other lines add operators.
 * <p>
 * The format is one operator and form a line, tab separated: the operator as hex code points
 * separated by spaces, the form (prefix, infix or postfix), the priority, lspace and rspace in
 * 18ths of an em, then optionally the properties separated by commas (fence, separator, stretchy,
 * symmetric, accent, largeop, movablelimits) and a description. Empty lines and lines starting with
 * '#' are skipped.
 * <p>
 * Entries are keyed the way MO looks them up: "_pre_" + operator for the prefix form, "_post_" +
 * operator for the postfix form and the operator alone for the infix form.
 */
public class OperatorDictionary

{
    private static final Logger logger = LoggerFactory.getLogger(OperatorDictionary.class);

    private static final String RESOURCE = "opdict.txt";

    private static final String PREFIX = "_pre_";
    private static final String POSTFIX = "_post_";

    /**
     * Opening and closing fences in pairs; the pair's number (from 1) is its fencetype, so the
     * parentheses are 1 and the square brackets 2. A fence not listed here gets a number of its
     * own above these.
     */
    private static final String FENCE_PAIRS = "()[]{}"
        + "\u2018\u2019\u201C\u201D\u2308\u2309\u230A\u230B\u2329\u232A\u2772\u2773"
        + "\u27E6\u27E7\u27E8\u27E9\u27EA\u27EB\u27EC\u27ED\u27EE\u27EF"
        + "\u2983\u2984\u2985\u2986\u2987\u2988\u2989\u298A\u298B\u298C\u298D\u2990\u298F\u298E"
        + "\u2991\u2992\u2993\u2994\u2995\u2996\u2997\u2998\u29FC\u29FD";

    private static final Hashtable<String, Integer> otherFences = new Hashtable<String, Integer>();

    private static String opDictFile = "";

    /** The built-in entries, read once. */
    private static Hashtable<String, OperatorProperty> defaults = null;

    /** The entries in use, and the user file they were built with. */
    private static Hashtable<String, OperatorProperty> table = null;
    private static String tableFile = null;

    /**
     * Sets the user operator dictionary file; an empty path means the built-in dictionary alone.
     * The file is read on the next lookup.
     */
    public static synchronized void setOpDictFile(String path)
    {
        opDictFile = (path == null) ? "" : path;
    }

    /**
     * @return the user operator dictionary file, or "" if none is set
     */
    public static synchronized String getOpDictFile()
    {
        return opDictFile;
    }

    /**
     * Looks up an operator for layout. The key is "_pre_" + operator, "_post_" + operator or the
     * operator alone (infix). When the operator has no entry in that form, the other forms are
     * used in the MathML order infix, postfix, prefix. An operator with no entry at all gets the
     * MathML default: thick space (3 tenths of an em) on both sides, nothing else set, precedence 1.
     *
     * @param key the lookup key
     * @return a new copy of the entry, which the caller may change
     */
    public static OperatorProperty lookUp(String key)
    {
        Hashtable<String, OperatorProperty> t = table();
        String op;
        int form;
        if (key.startsWith(PREFIX))
        {
            op = key.substring(PREFIX.length());
            form = 2;
        }
        else if (key.startsWith(POSTFIX))
        {
            op = key.substring(POSTFIX.length());
            form = 3;
        }
        else
        {
            op = key;
            form = 1;
        }
        OperatorProperty p = t.get(key);
        if (p == null)
            p = anyForm(t, op);
        if (p == null)
            return new OperatorProperty(form, 3, 3, 1);
        return p.copy();
    }

    /**
     * Looks up exactly the given key ("_pre_" + operator, "_post_" + operator or the operator for
     * the infix form), with no fallback to another form.
     *
     * @return a copy of the entry, or null if there is none
     */
    public static OperatorProperty simpleLookUp(String key)
    {
        OperatorProperty p = table().get(key);
        return (p == null) ? null : p.copy();
    }

    /**
     * Looks up a single-character operator in any form, infix first, then postfix, then prefix.
     *
     * @return a copy of the entry, or null if the character is no operator
     */
    public static OperatorProperty simpleLookUp(char c)
    {
        OperatorProperty p = anyForm(table(), String.valueOf(c));
        return (p == null) ? null : p.copy();
    }

    /**
     * Tells how many forms an operator has, independent of its position. An operator whose every
     * form is a fence counts as one form that opens, closes, or (like |) does either.
     *
     * @param op the operator string
     * @return the form information, or null if the string is no operator
     */
    public static OperatorFormInfo formLookUp(String op)
    {
        Hashtable<String, OperatorProperty> t = table();
        OperatorProperty pre = t.get(PREFIX + op);
        OperatorProperty in = t.get(op);
        OperatorProperty post = t.get(POSTFIX + op);
        int n = 0;
        boolean allFences = true;
        OperatorProperty[] forms = { pre, in, post };
        for (int i = 0; i < forms.length; i++)
        {
            if (forms[i] != null)
            {
                n++;
                if (!forms[i].lfence && !forms[i].rfence)
                    allFences = false;
            }
        }
        if (n == 0)
            return null;
        if (n > 1 && allFences)
        {
            OperatorProperty m = ((pre != null) ? pre : (post != null) ? post : in).copy();
            m.lfence = (pre != null && pre.lfence) || (in != null && in.lfence) || (post != null && post.lfence);
            m.rfence = (pre != null && pre.rfence) || (in != null && in.rfence) || (post != null && post.rfence);
            m.form = (m.lfence && m.rfence) ? 0 : (m.lfence ? 2 : 3);
            return new OperatorFormInfo(1, m);
        }
        return new OperatorFormInfo(n, anyForm(t, op).copy());
    }

    /**
     * @return true if the operator has more than one form (see formLookUp)
     */
    public static boolean isMultiForm(String op)
    {
        OperatorFormInfo ofi = formLookUp(op);
        return ofi != null && ofi.nforms > 1;
    }

    /**
     * @return true if the string has an entry in any form
     */
    public static boolean isOperator(String op)
    {
        return anyForm(table(), op) != null;
    }

    /**
     * @return true if the operator is a relation: infix with the thick space (5/18 em) on both
     *         sides, as the dictionary gives =, &lt;, &isin; or &rarr;
     */
    public static boolean isRelationalOp(String op)
    {
        OperatorProperty p = anyForm(table(), op);
        return p != null && p.relation;
    }

    /**
     * @return true if the operator is a separator (comma, semicolon, invisible separator)
     */
    public static boolean isPunctuationOp(String op)
    {
        OperatorProperty p = anyForm(table(), op);
        return p != null && p.separator;
    }

    private static OperatorProperty anyForm(Hashtable<String, OperatorProperty> t, String op)
    {
        OperatorProperty p = t.get(op);
        if (p == null)
            p = t.get(POSTFIX + op);
        if (p == null)
            p = t.get(PREFIX + op);
        return p;
    }

    /**
     * Returns the entries in use, rebuilding them when the user file has changed. A user file that
     * can't be read leaves the built-in entries alone in use.
     */
    private static synchronized Hashtable<String, OperatorProperty> table()
    {
        if (defaults == null)
        {
            defaults = new Hashtable<String, OperatorProperty>(1200);
            InputStream in = OperatorDictionary.class.getResourceAsStream(RESOURCE);
            if (in == null)
                throw new IllegalStateException("missing resource " + RESOURCE);
            try
            {
                read(in, defaults, RESOURCE);
            }
            catch (IOException e)
            {
                throw new IllegalStateException("can't read resource " + RESOURCE, e);
            }
        }
        if (table == null || !opDictFile.equals(tableFile))
        {
            if (opDictFile.length() == 0)
            {
                table = defaults;
            }
            else
            {
                Hashtable<String, OperatorProperty> t = new Hashtable<String, OperatorProperty>(defaults);
                try
                {
                    read(new FileInputStream(opDictFile), t, opDictFile);
                    table = t;
                }
                catch (IOException e)
                {
                    logger.warn("can't read operator dictionary '{}': {}", opDictFile, e.toString());
                    table = defaults;
                }
            }
            tableFile = opDictFile;
        }
        return table;
    }

    private static void read(InputStream in, Hashtable<String, OperatorProperty> t, String source)
        throws IOException
    {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try
        {
            String line;
            int lineNo = 0;
            while ((line = r.readLine()) != null)
            {
                lineNo++;
                if (line.trim().length() == 0 || line.charAt(0) == '#')
                    continue;
                if (!readEntry(line, t))
                    logger.warn("operator dictionary '{}', line {} not understood: {}", source, lineNo, line);
            }
        }
        finally
        {
            r.close();
        }
    }

    private static boolean readEntry(String line, Hashtable<String, OperatorProperty> t)
    {
        String[] f = line.split("\t");
        if (f.length < 5)
            return false;
        StringBuffer op = new StringBuffer();
        int form, priority, lspace, rspace;
        try
        {
            String[] cps = f[0].trim().split(" +");
            for (int i = 0; i < cps.length; i++)
                op.appendCodePoint(Integer.parseInt(cps[i], 16));
            priority = Integer.parseInt(f[2].trim());
            lspace = Integer.parseInt(f[3].trim());
            rspace = Integer.parseInt(f[4].trim());
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }
        String key;
        String formName = f[1].trim();
        if (formName.equals("prefix"))
        {
            form = 2;
            key = PREFIX + op;
        }
        else if (formName.equals("postfix"))
        {
            form = 3;
            key = POSTFIX + op;
        }
        else if (formName.equals("infix"))
        {
            form = 1;
            key = op.toString();
        }
        else
        {
            return false;
        }
        OperatorProperty p = new OperatorProperty(form, tenths(lspace), tenths(rspace), priority);
        if (f.length > 5)
        {
            String[] props = f[5].split(",");
            for (int i = 0; i < props.length; i++)
            {
                String prop = props[i].trim();
                if (prop.equals("fence"))
                {
                    p.lfence = (form != 3);
                    p.rfence = (form != 2);
                    p.fencetype = fenceType(op.toString());
                }
                else if (prop.equals("separator"))
                {
                    p.separator = true;
                }
                else if (prop.equals("stretchy"))
                {
                    p.stretchy = true;
                }
                else if (prop.equals("symmetric"))
                {
                    p.symmetric = true;
                }
                else if (prop.equals("accent"))
                {
                    p.accent = true;
                }
                else if (prop.equals("largeop"))
                {
                    p.large = true;
                }
                else if (prop.equals("movablelimits"))
                {
                    p.movescripts = true;
                }
            }
        }
        // The dictionary gives relations the thick space and binary operators the medium space.
        p.relation = (form == 1 && lspace == 5 && rspace == 5);
        p.binaryop = (form == 1 && lspace == 4 && rspace == 4);
        t.put(key, p);
        return true;
    }

    /**
     * 18ths of an em to the nearest tenth: the thick space 5/18 gives 3, the medium 4/18 gives 2.
     */
    private static int tenths(int eighteenths)
    {
        return (int) Math.round(eighteenths * 10 / 18.0);
    }

    private static int fenceType(String op)
    {
        if (op.length() == 1)
        {
            int i = FENCE_PAIRS.indexOf(op.charAt(0));
            if (i >= 0)
                return i / 2 + 1;
        }
        Integer n = otherFences.get(op);
        if (n == null)
        {
            n = Integer.valueOf(FENCE_PAIRS.length() / 2 + 1 + otherFences.size());
            otherFences.put(op, n);
        }
        return n.intValue();
    }
}
