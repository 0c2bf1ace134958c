package welmefen.parser.mathml;

import java.util.Vector;

import welmefen.resources.Messages;
import welmefen.schema.Box;
import welmefen.schema.ContentBox;
import welmefen.schema.MFrac;
import welmefen.schema.MI;
import welmefen.schema.MN;
import welmefen.schema.MO;
import welmefen.schema.MOver;
import welmefen.schema.MRoot;
import welmefen.schema.MRow;
import welmefen.schema.MSqrt;
import welmefen.schema.MSub;
import welmefen.schema.MSubsup;
import welmefen.schema.MSup;
import welmefen.schema.MTable;
import welmefen.schema.MTd;
import welmefen.schema.MText;
import welmefen.schema.MTr;
import welmefen.schema.MUnder;
import welmefen.schema.MUnderover;

/**
 * Gives the content elements of the presentation tree their presentation form. The parser puts a
 * copy of each content element (a ContentBox) into the presentation tree and calls makeEquiv on
 * it once its children are parsed. makeEquiv puts the presentation markup the element is shown
 * as in that copy's place: an identifier for a ci, a fraction for a divide, a row with operators
 * for a plus, and so on. The children were converted before, so the new markup is built from
 * their presentation forms, which each content element reaches through its ppeer. The new box
 * takes the content element as its cpeer, so that content output still writes the content
 * markup.
 * <p>
 * Parentheses are put around an argument that binds more loosely than the operator it is an
 * argument of, for example (a+b)c or (a+b)<sup>2</sup>.
 */
public class PeerConverter {

    // binding strength of the shown forms; an argument of a looser one gets parentheses
    private static final int PREC_IMPLIES = 1;
    private static final int PREC_OR = 2;
    private static final int PREC_AND = 3;
    private static final int PREC_NOT = 4;
    private static final int PREC_RELATION = 5;
    private static final int PREC_UNION = 6;
    private static final int PREC_INTERSECT = 7;
    private static final int PREC_CARTESIAN = 8;
    private static final int PREC_PLUS = 10;
    private static final int PREC_NEGATE = 15;
    private static final int PREC_TIMES = 20;
    private static final int PREC_APPLY = 25;
    private static final int PREC_FRACTION = 29;
    private static final int PREC_POWER = 30;
    private static final int PREC_POSTFIX = 40;
    private static final int PREC_ATOM = 100;

    /** function application and invisible times */
    private static final String APPLY_FUNCTION = "\u2061";
    private static final String INVISIBLE_TIMES = "\u2062";

    /**
     * Replaces the content element's copy in the presentation tree with its presentation form.
     *
     * @param peer the copy of a content element in the presentation tree, whose cpeer is the
     * content element and whose children are already converted
     * @throws PeerException when the copy has no content element, is not in the tree, or a child
     * has no presentation form
     */
    public static void makeEquiv(ContentBox peer) throws PeerException {
        if (!(peer.cpeer instanceof ContentBox)) {
            throw new PeerException(Messages.getString("The <{0}> element has no content peer", String.valueOf(peer.name)));
        }
        ContentBox content = (ContentBox) peer.cpeer;
        Box parent = peer.getParent();
        int index = (parent == null) ? -1 : parent.getChildIndex(peer);
        if (index < 0) {
            throw new PeerException(Messages.getString("The <{0}> element is missing from the presentation tree", String.valueOf(content.name)));
        }

        Box result = convert(content, parent);
        parent.setChild(result, index);
        // A child's own form that is shown unchanged keeps its own content element.
        if (result.cpeer == null) {
            result.cpeer = content;
        }
        content.ppeer = result;
        if (peer.isReverseVideo()) {
            result.setReverseVideoRecursive(true);
        }
    }

    /**
     * Builds the presentation form of a content element.
     */
    private static Box convert(ContentBox c, Box at) throws PeerException {
        switch (c.type) {
        case 169: // ci
        case 250: // csymbol
            if (children(c).size() > 0) {
                return contents(c, at);
            }
            return mi(at, text(c));
        case 170: // cn
            return convertNumber(c, at);
        case 171: // apply
        case 172: // reln
            return convertApply(c, at);
        case 173: // lambda
            return convertLambda(c, at);
        case 174: // interval
            return convertInterval(c, at);
        case 175: // list
            return convertCollection(c, at, "(", ")");
        case 178: // set
            return convertCollection(c, at, "{", "}");
        case 179: // vector
            return convertVector(c, at);
        case 176: // matrix
            return convertMatrix(c, at);
        case 177: // matrixrow
            return convertMatrixRow(c, at);
        case 340: // piecewise
            return convertPiecewise(c, at);
        case 341: // piece
        case 342: // otherwise
            return convertPiece(c, at);
        case 187: { // semantics: the first child is shown, the annotations are not
            Vector<ContentBox> kids = children(c);
            if (kids.size() == 0) {
                return new MRow(at);
            }
            return pres(kids.elementAt(0));
        }
        case 181: // declare
        case 188: // annotation-xml
        case 189: // annotation
            return new MRow(at);
        case 185: // bvar: its degree is shown by the element that binds it
            return contents(c, at, 186);
        case 251:
            return mi(at, "\u2124");
        case 252:
            return mi(at, "\u211d");
        case 253:
            return mi(at, "\u211a");
        case 254:
            return mi(at, "\u2115");
        case 255:
            return mi(at, "\u2102");
        case 256:
            return mi(at, "\u2119");
        case 257:
            return mi(at, "e");
        case 258:
            return mi(at, "i");
        case 259:
            return mi(at, "NaN");
        case 260:
            return mi(at, "true");
        case 261:
            return mi(at, "false");
        case 262:
            return mi(at, "\u03b3");
        case 263:
            return mi(at, "\u03c0");
        case 264:
            return mi(at, "\u2205");
        case 265:
            return mi(at, "\u221e");
        default:
            if (isOperatorElement(c)) {
                return operatorAlone(c, at);
            }
            // condition, fn, degree, limits, logbase, momentabout, domainofapplication
            return contents(c, at);
        }
    }

    //////////////////////////////////////////////////////////////////////
    // tokens
    //////////////////////////////////////////////////////////////////////

    /**
     * A number; the parts of a rational or complex number are separated by &lt;sep/&gt; in its
     * data. A base other than 10 is written as a subscript.
     */
    private static Box convertNumber(ContentBox c, Box at) {
        String type = c.getExplicitAttribute((short) 50);
        String base = c.getExplicitAttribute((short) 51);
        String[] parts = splitAtSep(c.getAData());
        Box number;
        if ("rational".equals(type) && parts.length > 1) {
            MFrac frac = new MFrac(at);
            frac.addChild(mn(at, parts[0]));
            frac.addChild(mn(at, parts[1]));
            number = frac;
        } else if ("complex-cartesian".equals(type) && parts.length > 1) {
            String im = parts[1];
            String sign = "+";
            if (im.startsWith("-")) {
                sign = "\u2212";
                im = im.substring(1);
            }
            number = row(at, mn(at, parts[0]), mo(at, sign), mn(at, im), mo(at, INVISIBLE_TIMES), mi(at, "i"));
        } else if ("complex-polar".equals(type) && parts.length > 1) {
            MSup power = new MSup(at);
            power.addChild(mi(at, "e"));
            power.addChild(row(at, mi(at, "i"), mo(at, INVISIBLE_TIMES), mn(at, parts[1])));
            number = row(at, mn(at, parts[0]), mo(at, INVISIBLE_TIMES), power);
        } else if ("e-notation".equals(type) && parts.length > 1) {
            number = mn(at, parts[0] + "E" + parts[1]);
        } else {
            String all = "";
            for (int i = 0; i < parts.length; i++) {
                all += parts[i];
            }
            number = mn(at, all);
        }
        if (base != null && base.trim().length() > 0 && !base.trim().equals("10")) {
            MSub sub = new MSub(at);
            sub.addChild(number);
            sub.addChild(mn(at, base.trim()));
            number = sub;
        }
        return number;
    }

    /**
     * An operator element that is not applied, such as the sin of a composition: its function
     * name or symbol.
     */
    private static Box operatorAlone(ContentBox c, Box at) {
        String name = functionName(c.type);
        if (name != null) {
            return mi(at, name);
        }
        String symbol = operatorSymbol(c.type);
        if (symbol != null) {
            return mo(at, symbol);
        }
        switch (c.type) {
        case 113: // inverse
            return row(at, mo(at, "\u2212"), mn(at, "1"));
        case 192: // abs
        case 272: // card
            return mo(at, "|");
        case 299: // ceiling
            return mo(at, "\u2308");
        case 300: // floor
            return mo(at, "\u230a");
        default:
            return mi(at, String.valueOf(c.name));
        }
    }

    //////////////////////////////////////////////////////////////////////
    // apply
    //////////////////////////////////////////////////////////////////////

    /**
     * The qualifiers of an apply, and its arguments.
     */
    private static class Parts {
        ContentBox op = null;
        Vector<ContentBox> args = new Vector<ContentBox>();
        Vector<ContentBox> bvars = new Vector<ContentBox>();
        ContentBox lowlimit = null;
        ContentBox uplimit = null;
        ContentBox degree = null;
        ContentBox condition = null;
        ContentBox logbase = null;
        ContentBox momentabout = null;
        ContentBox interval = null;
    }

    private static Parts split(ContentBox c) {
        Parts p = new Parts();
        Vector<ContentBox> kids = children(c);
        if (kids.size() == 0) {
            return p;
        }
        p.op = kids.elementAt(0);
        boolean bigOperator = (p.op.type == 130 || p.op.type == 134 || p.op.type == 135);
        for (int i = 1; i < kids.size(); i++) {
            ContentBox k = kids.elementAt(i);
            switch (k.type) {
            case 185:
                p.bvars.addElement(k);
                break;
            case 183:
                p.lowlimit = k;
                break;
            case 184:
                p.uplimit = k;
                break;
            case 186:
                p.degree = k;
                break;
            case 180:
            case 336: // domainofapplication is shown as a condition
                p.condition = k;
                break;
            case 194:
                p.logbase = k;
                break;
            case 337:
                p.momentabout = k;
                break;
            case 174:
                // an interval before the operand of an integral, sum or product gives its limits
                if (bigOperator && i < kids.size() - 1) {
                    p.interval = k;
                } else {
                    p.args.addElement(k);
                }
                break;
            default:
                p.args.addElement(k);
                break;
            }
        }
        return p;
    }

    private static Box convertApply(ContentBox c, Box at) throws PeerException {
        Parts p = split(c);
        if (p.op == null) {
            return new MRow(at);
        }
        if (!isOperatorElement(p.op)) {
            return applyFunction(p, at);
        }
        int k = p.op.type;
        int n = p.args.size();
        switch (k) {
        // relations
        case 101:
        case 102:
        case 103:
        case 104:
        case 105:
        case 106:
        case 107:
        case 108:
        case 109:
        case 110:
        case 111:
        case 198:
        case 266:
        case 267:
        case 338:
            return infix(p.args, operatorSymbol(k), PREC_RELATION, false, at);
        case 112: { // tendsto; its type tells from which side
            Box shown = infix(p.args, operatorSymbol(k), PREC_RELATION, false, at);
            String side = p.op.getExplicitAttribute((short) 50);
            if (n == 2 && ("above".equals(side) || "below".equals(side))) {
                Box target = shown.getChild(shown.getNumChildren() - 1);
                MSup sup = new MSup(at);
                shown.setChild(sup, shown.getNumChildren() - 1);
                sup.addChild(target);
                sup.addChild(mo(at, "above".equals(side) ? "+" : "\u2212"));
            }
            return shown;
        }
        case 162: // implies
            return infix(p.args, operatorSymbol(k), PREC_IMPLIES, false, at);
        // logic and sets
        case 163:
            return infix(p.args, operatorSymbol(k), PREC_AND, false, at);
        case 164:
        case 165:
            return infix(p.args, operatorSymbol(k), PREC_OR, false, at);
        case 161: // not
            return prefix(operatorSymbol(k), p.args, PREC_NOT, at);
        case 167:
            return infix(p.args, operatorSymbol(k), PREC_UNION, false, at);
        case 166:
            return infix(p.args, operatorSymbol(k), PREC_UNION, true, at);
        case 168:
            return infix(p.args, operatorSymbol(k), PREC_INTERSECT, false, at);
        case 339:
            return infix(p.args, operatorSymbol(k), PREC_CARTESIAN, false, at);
        case 196: // forall
        case 197: // exists
            return quantifier(p, at);
        // arithmetic
        case 122: // plus
            return convertPlus(p, at);
        case 119: // minus
            if (n == 1) {
                return prefix(operatorSymbol(k), p.args, PREC_NEGATE, at);
            }
            return infix(p.args, operatorSymbol(k), PREC_PLUS, true, at);
        case 123: // times
            return convertTimes(p, at);
        case 121: // rem
        case 191: // compose
        case 277: // vectorproduct
        case 278: // scalarproduct
        case 279: // outerproduct
            return infix(p.args, operatorSymbol(k), PREC_TIMES, k == 121, at);
        case 118: { // divide
            if (n != 2) {
                return infix(p.args, "/", PREC_TIMES, true, at);
            }
            MFrac frac = new MFrac(at);
            frac.addChild(pres(p.args.elementAt(0)));
            frac.addChild(pres(p.args.elementAt(1)));
            return frac;
        }
        case 190: { // quotient: the integer part of a / b
            return fenced(at, "\u230a", "\u230b", infix(p.args, "/", PREC_TIMES, true, at));
        }
        case 120: { // power
            if (n != 2) {
                return infix(p.args, "^", PREC_POWER, true, at);
            }
            MSup sup = new MSup(at);
            sup.addChild(operand(p.args.elementAt(0), PREC_ATOM, at));
            sup.addChild(pres(p.args.elementAt(1)));
            return sup;
        }
        case 116: // factorial
            return postfix(p.args, "!", at);
        case 113: // inverse
            return script(p.args, row(at, mo(at, "\u2212"), mn(at, "1")), at);
        case 160: // transpose
            return script(p.args, mi(at, "T"), at);
        case 115: { // exp
            MSup sup = new MSup(at);
            sup.addChild(mi(at, "e"));
            sup.addChild(group(p.args, at));
            return sup;
        }
        case 127: { // root
            if (p.degree != null) {
                MRoot root = new MRoot(at);
                root.addChild(group(p.args, at));
                root.addChild(pres(p.degree));
                return root;
            }
            MSqrt sqrt = new MSqrt(at);
            sqrt.addChild(group(p.args, at));
            return sqrt;
        }
        case 192: // abs
        case 272: { // card
            return fenced(at, "|", "|", group(p.args, at));
        }
        case 299: { // ceiling
            return fenced(at, "\u2308", "\u2309", group(p.args, at));
        }
        case 300: { // floor
            return fenced(at, "\u230a", "\u230b", group(p.args, at));
        }
        case 193: { // conjugate
            MOver over = new MOver(at);
            over.setAttributeByKey((short) 28, "true");
            over.addChild(group(p.args, at));
            over.addChild(mo(at, "\u00af"));
            return over;
        }
        case 129: { // log, with its base as a subscript
            Box name = mi(at, "log");
            if (p.logbase != null) {
                MSub sub = new MSub(at);
                sub.addChild(name);
                sub.addChild(pres(p.logbase));
                name = sub;
            }
            return function(name, p.args, at);
        }
        case 124: // max
        case 125: // min
            if (p.condition != null || p.bvars.size() > 0) {
                return row(at, mi(at, functionName(k)), mo(at, APPLY_FUNCTION), setBuilder(p, at));
            }
            return function(mi(at, functionName(k)), p.args, at);
        case 153: { // mean: a bar over one argument, angle brackets around several
            if (n == 1) {
                MOver over = new MOver(at);
                over.setAttributeByKey((short) 28, "true");
                over.addChild(pres(p.args.elementAt(0)));
                over.addChild(mo(at, "\u00af"));
                return over;
            }
            return fencedList(p.args, "\u2329", "\u232a", at);
        }
        case 154: // sdev
            return row(at, mi(at, "\u03c3"), mo(at, APPLY_FUNCTION), fencedList(p.args, "(", ")", at));
        case 155: { // variance
            MSup sup = new MSup(at);
            sup.addChild(mi(at, "\u03c3"));
            sup.addChild(mn(at, "2"));
            return row(at, sup, mo(at, APPLY_FUNCTION), fencedList(p.args, "(", ")", at));
        }
        case 152: { // moment: the mean of the degree-th power, about a point as a subscript
            Box inner = group(p.args, at);
            if (p.degree != null) {
                MSup sup = new MSup(at);
                sup.addChild(parenthesize(inner, p.args.size() == 1 ? precedence(p.args.elementAt(0)) : PREC_ATOM,
                                          PREC_ATOM, at));
                sup.addChild(pres(p.degree));
                inner = sup;
            }
            Box angle = fenced(at, "\u2329", "\u232a", inner);
            if (p.momentabout != null) {
                MSub sub = new MSub(at);
                sub.addChild(angle);
                sub.addChild(pres(p.momentabout));
                return sub;
            }
            return angle;
        }
        case 158: { // selector: the indices as subscripts of the first argument
            if (n == 0) {
                return operatorAlone(p.op, at);
            }
            Box base = operand(p.args.elementAt(0), PREC_ATOM, at);
            if (n == 1) {
                return base;
            }
            MRow indices = new MRow(at);
            for (int i = 1; i < n; i++) {
                if (i > 1) {
                    indices.addChild(mo(at, ","));
                }
                indices.addChild(pres(p.args.elementAt(i)));
            }
            MSub sub = new MSub(at);
            sub.addChild(base);
            sub.addChild(indices);
            return sub;
        }
        case 268: // divergence
            return row(at, mo(at, "\u2207"), mo(at, "\u22c5"), operand(single(p.args), PREC_APPLY, at));
        case 269: // grad
            return row(at, mo(at, "\u2207"), operand(single(p.args), PREC_APPLY, at));
        case 270: // curl
            return row(at, mo(at, "\u2207"), mo(at, "\u00d7"), operand(single(p.args), PREC_APPLY, at));
        case 271: { // laplacian
            MSup sup = new MSup(at);
            sup.addChild(mo(at, "\u2207"));
            sup.addChild(mn(at, "2"));
            return row(at, sup, operand(single(p.args), PREC_APPLY, at));
        }
        case 130: // int
        case 134: // sum
        case 135: // product
            return bigOperator(p, at);
        case 136: // limit
            return convertLimit(p, at);
        case 131: // diff
            return convertDiff(p, at);
        case 132: // partialdiff
            return convertPartialDiff(p, at);
        default: {
            String name = functionName(k);
            if (name != null) {
                return function(mi(at, name), p.args, at);
            }
            String symbol = operatorSymbol(k);
            if (symbol != null) {
                return infix(p.args, symbol, PREC_TIMES, false, at);
            }
            return function(operatorAlone(p.op, at), p.args, at);
        }
        }
    }

    /**
     * f(x, y): the function's form, the function application operator and the arguments in
     * parentheses.
     */
    private static Box applyFunction(Parts p, Box at) throws PeerException {
        Box f = operand(p.op, PREC_POWER, at);
        return row(at, f, mo(at, APPLY_FUNCTION), fencedList(p.args, "(", ")", at));
    }

    /**
     * A named function such as sin or log: a single simple argument follows the name with no
     * parentheses, sin x; anything else is put in parentheses, sin(x + y).
     */
    private static Box function(Box name, Vector<ContentBox> args, Box at) throws PeerException {
        if (args.size() == 1 && isSimple(args.elementAt(0))) {
            return row(at, name, mo(at, APPLY_FUNCTION), pres(args.elementAt(0)));
        }
        return row(at, name, mo(at, APPLY_FUNCTION), fencedList(args, "(", ")", at));
    }

    /**
     * The sum of the arguments; an argument that is a negation is shown as a subtraction.
     */
    private static Box convertPlus(Parts p, Box at) throws PeerException {
        MRow r = new MRow(at);
        if (p.args.size() == 1) {
            r.addChild(mo(at, "+"));
            r.addChild(operand(p.args.elementAt(0), PREC_TIMES, at));
            return r;
        }
        for (int i = 0; i < p.args.size(); i++) {
            ContentBox a = p.args.elementAt(i);
            if (i > 0) {
                if (isNegation(a)) {
                    r.addChild(mo(at, "\u2212"));
                    r.addChild(operand(split(a).args.elementAt(0), PREC_PLUS + 1, at));
                    continue;
                }
                r.addChild(mo(at, "+"));
            }
            r.addChild(operand(a, PREC_PLUS, at));
        }
        return r;
    }

    /**
     * The product of the arguments: a times sign before a number, otherwise juxtaposition.
     */
    private static Box convertTimes(Parts p, Box at) throws PeerException {
        if (p.args.size() == 1) {
            return operand(p.args.elementAt(0), PREC_TIMES, at);
        }
        MRow r = new MRow(at);
        for (int i = 0; i < p.args.size(); i++) {
            ContentBox a = p.args.elementAt(i);
            if (i > 0) {
                r.addChild(mo(at, startsWithNumber(a) ? "\u00d7" : INVISIBLE_TIMES));
            }
            r.addChild(operand(a, PREC_TIMES, at));
        }
        return r;
    }

    /**
     * The arguments joined by an operator. An argument looser than prec gets parentheses; with
     * strict, so does an argument after the first that is as loose, a - (b - c).
     */
    private static Box infix(Vector<ContentBox> args, String op, int prec, boolean strict, Box at)
        throws PeerException {
        MRow r = new MRow(at);
        if (args.size() == 1) {
            r.addChild(mo(at, op));
        }
        for (int i = 0; i < args.size(); i++) {
            if (i > 0) {
                r.addChild(mo(at, op));
            }
            r.addChild(operand(args.elementAt(i), (strict && i > 0) ? prec + 1 : prec, at));
        }
        return r;
    }

    /**
     * A prefix operator before its argument: -x, not p.
     */
    private static Box prefix(String op, Vector<ContentBox> args, int prec, Box at) throws PeerException {
        MRow r = new MRow(at);
        r.addChild(mo(at, op));
        if (args.size() == 1) {
            r.addChild(operand(args.elementAt(0), prec + 1, at));
        } else if (args.size() > 1) {
            r.addChild(fencedList(args, "(", ")", at));
        }
        return r;
    }

    /**
     * A postfix operator after its argument: n!.
     */
    private static Box postfix(Vector<ContentBox> args, String op, Box at) throws PeerException {
        MRow r = new MRow(at);
        if (args.size() == 1) {
            r.addChild(operand(args.elementAt(0), PREC_ATOM, at));
        } else if (args.size() > 1) {
            r.addChild(fencedList(args, "(", ")", at));
        }
        r.addChild(mo(at, op));
        return r;
    }

    /**
     * The argument with a superscript: f<sup>-1</sup>, A<sup>T</sup>.
     */
    private static Box script(Vector<ContentBox> args, Box superscript, Box at) throws PeerException {
        MSup sup = new MSup(at);
        if (args.size() == 1) {
            sup.addChild(operand(args.elementAt(0), PREC_ATOM, at));
        } else {
            sup.addChild(fencedList(args, "(", ")", at));
        }
        sup.addChild(superscript);
        return sup;
    }

    /**
     * For all and there exists: the bound variables, or the condition when there is one, then a
     * colon and the statement.
     */
    private static Box quantifier(Parts p, Box at) throws PeerException {
        MRow r = new MRow(at);
        r.addChild(mo(at, operatorSymbol(p.op.type)));
        if (p.condition != null) {
            r.addChild(pres(p.condition));
        } else {
            for (int i = 0; i < p.bvars.size(); i++) {
                if (i > 0) {
                    r.addChild(mo(at, ","));
                }
                r.addChild(pres(p.bvars.elementAt(i)));
            }
        }
        if (p.args.size() > 0) {
            r.addChild(mo(at, ":"));
            for (int i = 0; i < p.args.size(); i++) {
                if (i > 0) {
                    r.addChild(mo(at, ","));
                }
                r.addChild(operand(p.args.elementAt(i), PREC_IMPLIES, at));
            }
        }
        return r;
    }

    /**
     * An integral, sum or product: the sign with its limits, the operand and, for an integral,
     * the differentials of the bound variables.
     */
    private static Box bigOperator(Parts p, Box at) throws PeerException {
        int k = p.op.type;
        Box sign = mo(at, operatorSymbol(k));
        Box low = null;
        Box high = null;
        if (p.interval != null) {
            Vector<ContentBox> ends = children(p.interval);
            if (ends.size() > 0) {
                low = pres(ends.elementAt(0));
            }
            if (ends.size() > 1) {
                high = pres(ends.elementAt(1));
            }
        } else {
            if (p.lowlimit != null) {
                low = pres(p.lowlimit);
            }
            if (p.uplimit != null) {
                high = pres(p.uplimit);
            }
        }
        Box under = null;
        if (low != null) {
            // a sum or product names its variable at the lower limit: i = 1
            if (k != 130 && p.bvars.size() > 0) {
                under = row(at, pres(p.bvars.elementAt(0)), mo(at, "="), low);
            } else {
                under = low;
            }
        } else if (p.condition != null) {
            under = pres(p.condition);
        }

        Box op = sign;
        // an integral takes its limits as scripts, a sum or product under and over the sign
        if (under != null && high != null) {
            Box b = (k == 130) ? new MSubsup(at) : new MUnderover(at);
            b.addChild(sign);
            b.addChild(under);
            b.addChild(high);
            op = b;
        } else if (under != null) {
            Box b = (k == 130) ? new MSub(at) : new MUnder(at);
            b.addChild(sign);
            b.addChild(under);
            op = b;
        } else if (high != null) {
            Box b = (k == 130) ? new MSup(at) : new MOver(at);
            b.addChild(sign);
            b.addChild(high);
            op = b;
        }

        MRow r = new MRow(at);
        r.addChild(op);
        r.addChild(group(p.args, PREC_PLUS + 1, at));
        if (k == 130) {
            for (int i = 0; i < p.bvars.size(); i++) {
                r.addChild(mi(at, "d"));
                r.addChild(pres(p.bvars.elementAt(i)));
            }
        }
        return r;
    }

    /**
     * lim under which the variable tends to the lower limit, or the condition, then the operand.
     */
    private static Box convertLimit(Parts p, Box at) throws PeerException {
        Box under = null;
        if (p.lowlimit != null) {
            if (p.bvars.size() > 0) {
                under = row(at, pres(p.bvars.elementAt(0)), mo(at, "\u2192"), pres(p.lowlimit));
            } else {
                under = pres(p.lowlimit);
            }
        } else if (p.condition != null) {
            under = pres(p.condition);
        }
        Box lim = mi(at, "lim");
        if (under != null) {
            MUnder u = new MUnder(at);
            u.addChild(lim);
            u.addChild(under);
            lim = u;
        }
        return row(at, lim, group(p.args, PREC_PLUS + 1, at));
    }

    /**
     * A derivative: f&prime; without a bound variable, otherwise df/dx for a name and
     * d/dx (expression) for anything else, with the degree as the power of d.
     */
    private static Box convertDiff(Parts p, Box at) throws PeerException {
        if (p.bvars.size() == 0) {
            MSup sup = new MSup(at);
            sup.addChild(group(p.args, PREC_ATOM, at));
            sup.addChild(mo(at, "\u2032"));
            return sup;
        }
        ContentBox bvar = p.bvars.elementAt(0);
        ContentBox degree = degreeOf(bvar);
        Box d = mi(at, "d");
        Box x = pres(bvar);
        if (degree != null) {
            MSup dn = new MSup(at);
            dn.addChild(d);
            dn.addChild(pres(degree).getCopy());
            d = dn;
            MSup xn = new MSup(at);
            xn.addChild(x);
            xn.addChild(pres(degree));
            x = xn;
        }
        MFrac frac = new MFrac(at);
        if (p.args.size() == 1 && p.args.elementAt(0).type == 169) {
            frac.addChild(row(at, d, pres(p.args.elementAt(0))));
            frac.addChild(row(at, mi(at, "d"), x));
            return frac;
        }
        frac.addChild(d);
        frac.addChild(row(at, mi(at, "d"), x));
        return row(at, frac, group(p.args, PREC_APPLY, at));
    }

    /**
     * A partial derivative: &part;<sup>n</sup>f / &part;x &part;y for a name, the fraction before
     * anything else. The total degree is the degree of the apply or the sum of the variables'
     * degrees. Without bound variables but with a list of indices it is D<sub>1,2</sub>f.
     */
    private static Box convertPartialDiff(Parts p, Box at) throws PeerException {
        if (p.bvars.size() == 0) {
            if (p.args.size() == 2 && p.args.elementAt(0).type == 175) {
                MRow indices = new MRow(at);
                Vector<ContentBox> list = children(p.args.elementAt(0));
                for (int i = 0; i < list.size(); i++) {
                    if (i > 0) {
                        indices.addChild(mo(at, ","));
                    }
                    indices.addChild(pres(list.elementAt(i)));
                }
                MSub sub = new MSub(at);
                sub.addChild(mi(at, "D"));
                sub.addChild(indices);
                return row(at, sub, operand(p.args.elementAt(1), PREC_ATOM, at));
            }
            return row(at, mo(at, "\u2202"), group(p.args, PREC_ATOM, at));
        }

        // the denominator, one partial of each variable, and the total degree
        MRow den = new MRow(at);
        int total = 0;
        boolean numeric = true;
        MRow sum = new MRow(at);
        for (int i = 0; i < p.bvars.size(); i++) {
            ContentBox bvar = p.bvars.elementAt(i);
            ContentBox degree = degreeOf(bvar);
            den.addChild(mo(at, "\u2202"));
            if (sum.getNumChildren() > 0) {
                sum.addChild(mo(at, "+"));
            }
            if (degree == null) {
                den.addChild(pres(bvar));
                total++;
                sum.addChild(mn(at, "1"));
            } else {
                MSup xn = new MSup(at);
                xn.addChild(pres(bvar));
                xn.addChild(pres(degree));
                den.addChild(xn);
                sum.addChild(pres(degree).getCopy());
                Vector<ContentBox> value = children(degree);
                try {
                    if (value.size() != 1 || value.elementAt(0).type != 170) {
                        throw new NumberFormatException();
                    }
                    total += Integer.parseInt(text(value.elementAt(0)));
                } catch (NumberFormatException e) {
                    numeric = false;
                }
            }
        }
        Box order = null;
        if (p.degree != null) {
            order = pres(p.degree);
        } else if (!numeric) {
            order = sum;
        } else if (total > 1) {
            order = mn(at, String.valueOf(total));
        }
        Box num = mo(at, "\u2202");
        if (order != null) {
            MSup sup = new MSup(at);
            sup.addChild(num);
            sup.addChild(order);
            num = sup;
        }
        MFrac frac = new MFrac(at);
        if (p.args.size() == 1 && p.args.elementAt(0).type == 169) {
            frac.addChild(row(at, num, pres(p.args.elementAt(0))));
            frac.addChild(den);
            return frac;
        }
        frac.addChild(num);
        frac.addChild(den);
        return row(at, frac, group(p.args, PREC_APPLY, at));
    }

    //////////////////////////////////////////////////////////////////////
    // containers
    //////////////////////////////////////////////////////////////////////

    /**
     * &lambda;x.body
     */
    private static Box convertLambda(ContentBox c, Box at) throws PeerException {
        MRow r = new MRow(at);
        r.addChild(mi(at, "\u03bb"));
        Vector<ContentBox> kids = children(c);
        boolean first = true;
        for (int i = 0; i < kids.size(); i++) {
            ContentBox k = kids.elementAt(i);
            if (k.type == 185) {
                if (!first) {
                    r.addChild(mo(at, ","));
                }
                r.addChild(pres(k));
                first = false;
            }
        }
        r.addChild(mo(at, "."));
        for (int i = 0; i < kids.size(); i++) {
            ContentBox k = kids.elementAt(i);
            if (k.type != 185) {
                r.addChild(pres(k));
            }
        }
        return r;
    }

    /**
     * An interval, its closure giving the brackets: [a, b], (a, b], ...
     */
    private static Box convertInterval(ContentBox c, Box at) throws PeerException {
        String closure = c.getExplicitAttribute((short) 47);
        String open = "[";
        String close = "]";
        if ("open".equals(closure)) {
            open = "(";
            close = ")";
        } else if ("open-closed".equals(closure)) {
            open = "(";
        } else if ("closed-open".equals(closure)) {
            close = ")";
        }
        return fencedList(children(c), open, close, at);
    }

    /**
     * A list or set of its elements, or with bound variables the elements that meet the
     * condition: {x | x &lt; 1}.
     */
    private static Box convertCollection(ContentBox c, Box at, String open, String close) throws PeerException {
        Parts p = new Parts();
        Vector<ContentBox> kids = children(c);
        for (int i = 0; i < kids.size(); i++) {
            ContentBox k = kids.elementAt(i);
            if (k.type == 185) {
                p.bvars.addElement(k);
            } else if (k.type == 180) {
                p.condition = k;
            } else {
                p.args.addElement(k);
            }
        }
        if (p.bvars.size() > 0 || p.condition != null) {
            return fenced(at, open, close, setBuilderContent(p, at));
        }
        return fencedList(p.args, open, close, at);
    }

    /**
     * {elements | condition} in braces.
     */
    private static Box setBuilder(Parts p, Box at) throws PeerException {
        return fenced(at, "{", "}", setBuilderContent(p, at));
    }

    private static Box setBuilderContent(Parts p, Box at) throws PeerException {
        MRow r = new MRow(at);
        Vector<ContentBox> shown = (p.args.size() > 0) ? p.args : p.bvars;
        for (int i = 0; i < shown.size(); i++) {
            if (i > 0) {
                r.addChild(mo(at, ","));
            }
            r.addChild(pres(shown.elementAt(i)));
        }
        if (p.condition != null) {
            // U+2223 (divides), not '|': the normalizer reads a plain bar as an absolute value
            r.addChild(mo(at, "\u2223"));
            r.addChild(pres(p.condition));
        }
        return r;
    }

    /**
     * A vector is a column in parentheses.
     */
    private static Box convertVector(ContentBox c, Box at) throws PeerException {
        MTable table = new MTable(at);
        Vector<ContentBox> kids = children(c);
        for (int i = 0; i < kids.size(); i++) {
            MTr tr = new MTr(table);
            MTd td = new MTd(tr);
            td.addChild(pres(kids.elementAt(i)));
            tr.addChild(td);
            table.addChild(tr);
        }
        return fenced(at, "(", ")", table);
    }

    /**
     * A matrix is a table of its rows in parentheses.
     */
    private static Box convertMatrix(ContentBox c, Box at) throws PeerException {
        MTable table = new MTable(at);
        Vector<ContentBox> kids = children(c);
        for (int i = 0; i < kids.size(); i++) {
            table.addChild(tableRow(pres(kids.elementAt(i)), at));
        }
        return fenced(at, "(", ")", table);
    }

    private static Box convertMatrixRow(ContentBox c, Box at) throws PeerException {
        MTr tr = new MTr(at);
        Vector<ContentBox> kids = children(c);
        for (int i = 0; i < kids.size(); i++) {
            MTd td = new MTd(tr);
            td.addChild(pres(kids.elementAt(i)));
            tr.addChild(td);
        }
        return tr;
    }

    /**
     * The pieces, one a row of a value and its condition, after a brace; each column is as wide as
     * its widest cell.
     */
    private static Box convertPiecewise(ContentBox c, Box at) throws PeerException {
        MTable table = new MTable(at);
        table.setAttributeByKey((short) 31, "left");
        table.setAttributeByKey((short) 39, "false");
        Vector<ContentBox> kids = children(c);
        for (int i = 0; i < kids.size(); i++) {
            table.addChild(tableRow(pres(kids.elementAt(i)), at));
        }
        return fenced(at, "{", "", table);
    }

    /**
     * A piece is a table row of its value and condition; otherwise has the word instead.
     */
    private static Box convertPiece(ContentBox c, Box at) throws PeerException {
        MTr tr = (MTr) convertMatrixRow(c, at);
        if (c.type == 342) {
            MTd td = new MTd(tr);
            MText word = new MText(td);
            word.addData("otherwise");
            td.addChild(word);
            tr.addChild(td);
        }
        return tr;
    }

    /**
     * A table row as it is, anything else as a row with one cell.
     */
    private static Box tableRow(Box b, Box at) {
        if (b instanceof MTr) {
            return b;
        }
        MTr tr = new MTr(at);
        MTd td = new MTd(tr);
        td.addChild(b);
        tr.addChild(td);
        return tr;
    }

    //////////////////////////////////////////////////////////////////////
    // binding strength
    //////////////////////////////////////////////////////////////////////

    /**
     * How tightly the shown form of a content element binds.
     */
    private static int precedence(ContentBox c) {
        switch (c.type) {
        case 170: { // cn
            String type = c.getExplicitAttribute((short) 50);
            if ("rational".equals(type)) {
                return PREC_FRACTION;
            }
            if ("complex-cartesian".equals(type)) {
                return PREC_PLUS;
            }
            if ("complex-polar".equals(type)) {
                return PREC_TIMES;
            }
            if (text(c).startsWith("-")) {
                return PREC_NEGATE;
            }
            return PREC_ATOM;
        }
        case 171:
        case 172:
            break;
        case 173: // lambda
            return PREC_PLUS;
        default:
            return PREC_ATOM;
        }
        Parts p = split(c);
        if (p.op == null) {
            return PREC_ATOM;
        }
        if (!isOperatorElement(p.op)) {
            return PREC_APPLY;
        }
        int n = p.args.size();
        switch (p.op.type) {
        case 101:
        case 102:
        case 103:
        case 104:
        case 105:
        case 106:
        case 107:
        case 108:
        case 109:
        case 110:
        case 111:
        case 112:
        case 198:
        case 266:
        case 267:
        case 338:
            return PREC_RELATION;
        case 162:
        case 196:
        case 197:
            return PREC_IMPLIES;
        case 163:
            return PREC_AND;
        case 164:
        case 165:
            return PREC_OR;
        case 161:
            return PREC_NOT;
        case 166:
        case 167:
            return PREC_UNION;
        case 168:
            return PREC_INTERSECT;
        case 339:
            return PREC_CARTESIAN;
        case 122:
            return (n == 1) ? PREC_NEGATE : PREC_PLUS;
        case 119:
            return (n == 1) ? PREC_NEGATE : PREC_PLUS;
        case 123:
            return (n == 1) ? precedence(p.args.elementAt(0)) : PREC_TIMES;
        case 121:
        case 191:
        case 277:
        case 278:
        case 279:
            return PREC_TIMES;
        case 118:
            return (n == 2) ? PREC_FRACTION : PREC_TIMES;
        case 113:
        case 115:
        case 120:
        case 160:
            return PREC_POWER;
        case 116:
            return PREC_POSTFIX;
        case 130:
        case 134:
        case 135:
        case 136:
            return PREC_PLUS;
        case 127:
        case 152:
        case 153:
        case 158:
        case 190:
        case 192:
        case 193:
        case 272:
        case 299:
        case 300:
            return PREC_ATOM;
        default:
            return PREC_APPLY;
        }
    }

    /**
     * Whether the shown form begins with a digit, so that a times sign is written before it.
     */
    private static boolean startsWithNumber(ContentBox c) {
        if (c.type == 170) {
            return true;
        }
        if (c.type == 171 || c.type == 172) {
            Parts p = split(c);
            if (p.op != null && isOperatorElement(p.op) && p.args.size() > 0
                && (p.op.type == 120 || p.op.type == 116 || p.op.type == 123)) {
                return startsWithNumber(p.args.elementAt(0));
            }
        }
        return false;
    }

    /** Whether c is a negation, an apply of minus to one argument. */
    private static boolean isNegation(ContentBox c) {
        if (c.type != 171 && c.type != 172) {
            return false;
        }
        Parts p = split(c);
        return p.op != null && p.op.type == 119 && p.args.size() == 1;
    }

    /** A name, number or constant, which a function name takes without parentheses. */
    private static boolean isSimple(ContentBox c) {
        return (c.type == 169 && children(c).size() == 0)
            || (c.type == 170 && precedence(c) == PREC_ATOM)
            || (c.type >= 251 && c.type <= 265);
    }

    /** Whether c is an operator element such as plus or sin, rather than a token or container. */
    private static boolean isOperatorElement(ContentBox c) {
        return c.content_type >= 200 && c.content_type <= 208;
    }

    //////////////////////////////////////////////////////////////////////
    // names and symbols
    //////////////////////////////////////////////////////////////////////

    /**
     * The name a function is written with, or null for an element that is not shown as a name.
     */
    private static String functionName(int keyword) {
        switch (keyword) {
        case 124:
            return "max";
        case 125:
            return "min";
        case 126:
            return "gcd";
        case 274:
            return "lcm";
        case 128:
            return "ln";
        case 129:
            return "log";
        case 115:
            return "exp";
        case 159:
            return "det";
        case 273:
            return "arg";
        case 156:
            return "median";
        case 157:
            return "mode";
        case 195:
            return "id";
        case 333:
            return "dom";
        case 334:
            return "codom";
        case 335:
            return "im";
        case 275:
            return "\u211c";
        case 276:
            return "\u2111";
        case 136:
            return "lim";
        case 137:
        case 138:
        case 139:
        case 140:
        case 141:
        case 142:
        case 143:
        case 144:
        case 145:
        case 146:
        case 147:
        case 148:
        case 149:
        case 150:
        case 151:
        case 290:
        case 291:
        case 292:
        case 293:
        case 294:
        case 295:
        case 296:
        case 297:
        case 298:
            // the trigonometric functions are written as their element names
            return MathMLDictionary.getElementName((short) keyword);
        default:
            return null;
        }
    }

    /**
     * The operator symbol of an element, or null for an element that has none.
     */
    private static String operatorSymbol(int keyword) {
        switch (keyword) {
        case 101:
            return "=";
        case 102:
            return "<";
        case 103:
            return "\u2264";
        case 104:
            return ">";
        case 105:
            return "\u2265";
        case 106:
            return "\u2208";
        case 107:
            return "\u2209";
        case 108:
            return "\u2288";
        case 109:
            return "\u2260";
        case 110:
            return "\u2286";
        case 111:
            return "\u2282";
        case 112:
            return "\u2192";
        case 116:
            return "!";
        case 118:
            return "/";
        case 119:
            return "\u2212";
        case 121:
            return "mod";
        case 122:
            return "+";
        case 123:
            return "\u00d7";
        case 130:
            return "\u222b";
        case 131:
            return "d";
        case 132:
            return "\u2202";
        case 134:
            return "\u2211";
        case 135:
            return "\u220f";
        case 161:
            return "\u00ac";
        case 162:
            return "\u21d2";
        case 163:
            return "\u2227";
        case 164:
            return "\u2228";
        case 165:
            return "\u22bb";
        case 166:
            return "\u2216";
        case 167:
            return "\u222a";
        case 168:
            return "\u2229";
        case 191:
            return "\u2218";
        case 196:
            return "\u2200";
        case 197:
            return "\u2203";
        case 198:
            return "\u2284";
        case 266:
            return "\u2261";
        case 267:
            return "\u2248";
        case 268:
            return "\u2207\u22c5";
        case 269:
            return "\u2207";
        case 270:
            return "\u2207\u00d7";
        case 277:
            return "\u00d7";
        case 278:
            return "\u22c5";
        case 279:
            return "\u2297";
        case 338:
            return "\u2223";
        case 339:
            return "\u00d7";
        default:
            return null;
        }
    }

    //////////////////////////////////////////////////////////////////////
    // building
    //////////////////////////////////////////////////////////////////////

    /**
     * The presentation form of a converted child.
     */
    private static Box pres(ContentBox c) throws PeerException {
        if (c.ppeer == null) {
            throw new PeerException(Messages.getString("The <{0}> element has no presentation peer", String.valueOf(c.name)));
        }
        return c.ppeer;
    }

    /**
     * The argument's form, in parentheses when it binds more loosely than prec.
     */
    private static Box operand(ContentBox c, int prec, Box at) throws PeerException {
        return parenthesize(pres(c), precedence(c), prec, at);
    }

    private static Box parenthesize(Box b, int own, int prec, Box at) {
        if (own >= prec) {
            return b;
        }
        return fenced(at, "(", ")", b);
    }

    /**
     * The first argument, where one argument is expected.
     *
     * @throws PeerException when there is none
     */
    private static ContentBox single(Vector<ContentBox> args) throws PeerException {
        if (args.size() == 0) {
            throw new PeerException(Messages.getString("An operator is applied to no argument"));
        }
        return args.elementAt(0);
    }

    /**
     * One argument as it is, several in parentheses separated by commas.
     */
    private static Box group(Vector<ContentBox> args, Box at) throws PeerException {
        return group(args, 0, at);
    }

    /**
     * One argument, in parentheses when it binds more loosely than prec; several in parentheses
     * separated by commas; none as an empty row.
     */
    private static Box group(Vector<ContentBox> args, int prec, Box at) throws PeerException {
        if (args.size() == 0) {
            return new MRow(at);
        }
        if (args.size() == 1) {
            return operand(args.elementAt(0), prec, at);
        }
        return fencedList(args, "(", ")", at);
    }

    /**
     * The arguments between two fences, separated by commas.
     */
    private static MRow fencedList(Vector<ContentBox> args, String open, String close, Box at)
        throws PeerException {
        Box[] parts = new Box[Math.max(0, 2 * args.size() - 1)];
        for (int i = 0; i < args.size(); i++) {
            if (i > 0) {
                parts[2 * i - 1] = mo(at, ",");
            }
            parts[2 * i] = pres(args.elementAt(i));
        }
        return fenced(at, open, close, parts);
    }

    /**
     * A row of the opening fence, the parts and the closing fence, the fences operators of their
     * own, as the normalizer pairs them; an empty fence is left out.
     */
    private static MRow fenced(Box at, String open, String close, Box... parts) {
        MRow r = new MRow(at);
        if (open.length() > 0) {
            r.addChild(mo(at, open));
        }
        for (int i = 0; i < parts.length; i++) {
            r.addChild(parts[i]);
        }
        if (close.length() > 0) {
            r.addChild(mo(at, close));
        }
        return r;
    }

    /**
     * The forms of all children, or of the children but those of one type, in a row; a single one
     * as it is.
     */
    private static Box contents(ContentBox c, Box at) throws PeerException {
        return contents(c, at, -1);
    }

    private static Box contents(ContentBox c, Box at, int skipType) throws PeerException {
        Vector<Box> shown = new Vector<Box>();
        Vector<ContentBox> kids = children(c);
        for (int i = 0; i < kids.size(); i++) {
            if (kids.elementAt(i).type != skipType) {
                shown.addElement(pres(kids.elementAt(i)));
            }
        }
        if (shown.size() == 1) {
            return shown.elementAt(0);
        }
        MRow r = new MRow(at);
        for (int i = 0; i < shown.size(); i++) {
            r.addChild(shown.elementAt(i));
        }
        return r;
    }

    /** The degree element of a bound variable, or null. */
    private static ContentBox degreeOf(ContentBox bvar) {
        Vector<ContentBox> kids = children(bvar);
        for (int i = 0; i < kids.size(); i++) {
            if (kids.elementAt(i).type == 186) {
                return kids.elementAt(i);
            }
        }
        return null;
    }

    /** The element children of a content element. */
    private static Vector<ContentBox> children(ContentBox c) {
        Vector<ContentBox> kids = new Vector<ContentBox>();
        for (int i = 0; i < c.getNumChildren(); i++) {
            Box b = c.getChild(i);
            if (b instanceof ContentBox) {
                kids.addElement((ContentBox) b);
            }
        }
        return kids;
    }

    /** The data of a token, without the spaces around it. */
    private static String text(ContentBox c) {
        return c.getAData().trim();
    }

    /** The parts of a token's data between &lt;sep/&gt; marks, each trimmed. */
    private static String[] splitAtSep(String data) {
        Vector<String> parts = new Vector<String>();
        int from = 0;
        int at;
        while ((at = data.indexOf("<sep/>", from)) >= 0) {
            parts.addElement(data.substring(from, at).trim());
            from = at + 6;
        }
        parts.addElement(data.substring(from).trim());
        return parts.toArray(new String[parts.size()]);
    }

    private static MI mi(Box at, String text) {
        MI b = new MI(at);
        b.addData(text);
        return b;
    }

    private static MN mn(Box at, String text) {
        MN b = new MN(at);
        b.addData(text);
        return b;
    }

    private static MO mo(Box at, String text) {
        MO b = new MO(at);
        b.addData(text);
        return b;
    }

    private static MRow row(Box at, Box... parts) {
        MRow r = new MRow(at);
        for (int i = 0; i < parts.length; i++) {
            r.addChild(parts[i]);
        }
        return r;
    }
}
