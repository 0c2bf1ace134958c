package welmefen.constants;

import java.util.Hashtable;

/**
 * The command keywords of the toolbar markup (the text of a &lt;btn&gt; element, such as
 * LAYOUTPALETTE, FRAC or HELP) and their command ids. Only the commands that have a button image
 * (ids 0 to 121, and SHORTSUM, which is drawn with the SUM image) are keywords. Most keywords are
 * the name of the constant; the layout templates, HELP and FORMAT have the shorter names the
 * built-in toolbars use.
 */
public class CommandIDDictionary implements CommandIDConstants
{
    private static final Hashtable<String, Integer> commands = new Hashtable<String, Integer>(130);

    static
    {
        put("LAYOUTPALETTE", LAYOUTPALETTE);
        put("SUB", MAKEMSUB);
        put("SUP", MAKEMSUP);
        put("SUBSUP", MAKEMSUBSUP);
        put("UNDER", MAKEMUNDER);
        put("OVER", MAKEMOVER);
        put("UNDEROVER", MAKEMUNDEROVER);
        put("FRAC", MAKEMFRACT);
        put("SQRT", MAKEMSQRT);
        put("ROOT", MAKEMROOT);
        put("MAKEMROW", MAKEMROW);
        put("MAKEMSTYLE", MAKEMSTYLE);
        put("MAKEMTEXT", MAKEMTEXT);
        put("FENCEPALETTE", FENCEPALETTE);
        put("PARENS", PARENS);
        put("BRACKETS", BRACKETS);
        put("BRACES", BRACES);
        put("ANGLES", ANGLES);
        put("ABSBARS", ABSBARS);
        put("CEILS", CEILS);
        put("FLOORS", FLOORS);
        put("NORMBARS", NORMBARS);
        put("ACCENTPALETTE", ACCENTPALETTE);
        put("BAR", BAR);
        put("RAY", RAY);
        put("VEC", VEC);
        put("PRIME", PRIME);
        put("DOT", DOT);
        put("DDOT", DDOT);
        put("TILDE", TILDE);
        put("HAT", HAT);
        put("LINE", LINE);
        put("TRIGPALETTE", TRIGPALETTE);
        put("SIN", SIN);
        put("COS", COS);
        put("TAN", TAN);
        put("SEC", SEC);
        put("CSC", CSC);
        put("COT", COT);
        put("ARCCOS", ARCCOS);
        put("ARCSIN", ARCSIN);
        put("ARCTAN", ARCTAN);
        put("MATRIXPALETTE", MATRIXPALETTE);
        put("MATRIX1X2", MATRIX1X2);
        put("MATRIX2X1", MATRIX2X1);
        put("MATRIX2X2", MATRIX2X2);
        put("MATRIX3X3", MATRIX3X3);
        put("MATRIXNXM", MATRIXNXM);
        put("CALCPALETTE", CALCPALETTE);
        put("DDX", DDX);
        put("DELDELX", DELDELX);
        put("INDEFINT", INDEFINT);
        put("DEFINT", DEFINT);
        put("SUM", SUM);
        put("LOWSUM", LOWSUM);
        put("PROD", PROD);
        put("LOWPROD", LOWPROD);
        put("LIMIT", LIMIT);
        put("DIV", DIV);
        put("GRAD", GRAD);
        put("CURL", CURL);
        put("LOGICPALETTE", LOGICPALETTE);
        put("RELATIONPALETTE", RELATIONPALETTE);
        put("OPERATORPALETTE", OPERATORPALETTE);
        put("SYMBOLPALETTE", SYMBOLPALETTE);
        put("LCGREEKPALETTE", LCGREEKPALETTE);
        put("UCGREEKPALETTE", UCGREEKPALETTE);
        put("ARROWPALETTE", ARROWPALETTE);
        put("SETTHEORYPALETTE", SETTHEORYPALETTE);
        put("INTEGRALPALETTE", INTEGRALPALETTE);
        put("DERIVATIVEPALETTE", DERIVATIVEPALETTE);
        put("VECTORCALCPALETTE", VECTORCALCPALETTE);
        put("CUB", CUB);
        put("CLB", CLB);
        put("TBRK", TBRK);
        put("BBRK", BBRK);
        put("UBAR", UBAR);
        put("DOTPALETTE", DOTPALETTE);
        put("VARIANTPALETTE", VARIANTPALETTE);
        put("EXARRPALETTE", EXARRPALETTE);
        put("EQUIVPALETTE", EQUIVPALETTE);
        put("EXRELPALETTE", EXRELPALETTE);
        put("EXOPPALETTE", EXOPPALETTE);
        put("TRIANGLEPALETTE", TRIANGLEPALETTE);
        put("BOXPALETTE", BOXPALETTE);
        put("DASHPALETTE", DASHPALETTE);
        put("INVISIBLECHARSPALETTE", INVISIBLECHARSPALETTE);
        put("THINSPACE", THINSPACE);
        put("THINNEGSPACE", THINNEGSPACE);
        put("INVISIBLETIMES", INVISIBLETIMES);
        put("APPLYFUNCTION", APPLYFUNCTION);
        put("PRESUP", MAKEPRESUP);
        put("PRESUB", MAKEPRESUB);
        put("PRESUBSUP", MAKEPRESUBSUP);
        put("LOGBASE", LOGBASE);
        put("COMMONCOMBININGPALETTE", COMMONCOMBININGPALETTE);
        put("OTHERCOMBININGPALETTE", OTHERCOMBININGPALETTE);
        put("SHORTSLASH", SHORTSLASH);
        put("LONGSLASH", LONGSLASH);
        put("SHORTVLINE", SHORTVLINE);
        put("LONGVLINE", LONGVLINE);
        put("SHORTSTROKE", SHORTSTROKE);
        put("LONGSTROKE", LONGSTROKE);
        put("REVERSESLASH", REVERSESLASH);
        put("DOUBLEVLINE", DOUBLEVLINE);
        put("LONGDIVISION", LONGDIVISION);
        put("MIXEDNUMBER", MIXEDNUMBER);
        put("OVERBAR_AS_MEAN", OVERBAR_AS_MEAN);
        put("OVERBAR_AS_CONJUGATE", OVERBAR_AS_CONJUGATE);
        put("BOLD", BOLD);
        put("ITALIC", ITALIC);
        put("TOOLBOX", TOOLBOX);
        put("CUT", CUT);
        put("COPY", COPY);
        put("PASTE", PASTE);
        put("UNDO", UNDO);
        put("BIGGER", BIGGER);
        put("SMALLER", SMALLER);
        put("CHECKSYNTAX", CHECKSYNTAX);
        put("HELP", SHOWEDITORHELP);
        put("REDO", REDO);
        put("FORMAT", FORMATSOURCE);
        put("SHORTSUM", SHORTSUM);
    }

    private static void put(String keyword, int id)
    {
        commands.put(keyword, Integer.valueOf(id));
    }

    /**
     * Returns the command id of a toolbar keyword. Keywords are case-sensitive, so that an entity
     * name such as sub or prime is not taken for the command SUB or PRIME.
     *
     * @param keyword the button text
     * @return the command id, or -1 (MAKEZILCH) if the text is no command keyword
     */
    public static int getCommandID(String keyword)
    {
        Integer id = commands.get(keyword);
        return (id == null) ? MAKEZILCH : id.intValue();
    }
}
