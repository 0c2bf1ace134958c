package welmefen.constants;

/**
 * One entry of the operator dictionary: the properties of an operator in one form. MO keeps its
 * own copy and overwrites fields from its attributes while it lays out, so the dictionary hands
 * out copies.
 */
public class OperatorProperty
{
    /**
     * The form: 1 infix, 2 prefix, 3 postfix, 0 not known. These are the semantic form numbers
     * the Normalizer uses.
     */
    int form;

    /**
     * Space left and right of the operator, in tenths of the M width (an em). MO scales them to
     * pixels in place.
     */
    public int lspace;
    public int rspace;

    /**
     * Binding strength: the operator with the higher number groups its operands first (the
     * MathML priority, e.g. 275 for +, 390 for invisible times).
     */
    public int precedence;

    public boolean stretchy = false;
    public boolean accent = false;
    /** largeop */
    public boolean large = false;
    /** movablelimits: scripts go under and over in display style. */
    public boolean movescripts = false;
    public boolean symmetric = false;

    /**
     * A binary operator (infix, with the medium space on both sides that the dictionary gives
     * binary operators, e.g. + or &times;).
     */
    public boolean binaryop = false;

    /**
     * Smallest and largest stretched size, as multiples of the normal size; 10000 stands for
     * infinity.
     */
    public double minsize = 1.0;
    public double maxsize = 10000.0;

    /**
     * For a fence: the family it belongs to, so that an opening fence matches the closing fence of
     * the same number. 1 is the parentheses, 2 the square brackets, 3 the curly brackets. 0 for an
     * operator that is no fence.
     */
    public int fencetype = 0;

    /** Opens (lfence) or closes (rfence) a fenced group; an infix fence such as | does either. */
    boolean lfence = false;
    boolean rfence = false;
    /** The separator property (comma, semicolon, invisible separator). */
    boolean separator = false;
    /** A relation (infix, with the thick space on both sides, e.g. = or &rarr;). */
    boolean relation = false;

    /**
     * @param form 1 infix, 2 prefix, 3 postfix, 0 not known
     * @param lspace left space in tenths of an em
     * @param rspace right space in tenths of an em
     * @param precedence binding strength
     */
    public OperatorProperty(int form, int lspace, int rspace, int precedence)
    {
        this.form = form;
        this.lspace = lspace;
        this.rspace = rspace;
        this.precedence = precedence;
    }

    public OperatorProperty copy()
    {
        OperatorProperty p = new OperatorProperty(form, lspace, rspace, precedence);
        p.stretchy = stretchy;
        p.accent = accent;
        p.large = large;
        p.movescripts = movescripts;
        p.symmetric = symmetric;
        p.binaryop = binaryop;
        p.minsize = minsize;
        p.maxsize = maxsize;
        p.fencetype = fencetype;
        p.lfence = lfence;
        p.rfence = rfence;
        p.separator = separator;
        p.relation = relation;
        return p;
    }

    public boolean isLFence()
    {
        return lfence;
    }

    public boolean isRFence()
    {
        return rfence;
    }

    public boolean isLargeOp()
    {
        return large;
    }

    /**
     * True for the operators that automatic line breaking breaks before and aligns on: the
     * relations.
     */
    public boolean isLineBreakOp()
    {
        return relation;
    }
}
