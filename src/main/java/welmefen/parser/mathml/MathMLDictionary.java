package welmefen.parser.mathml;

import java.util.HashMap;
import java.util.Hashtable;

import welmefen.constants.AttributeConstants;

/**
 * Names of the MathML elements and attributes and their numeric keywords. The parser, the schema,
 * the converters and the evaluator compare keywords as literal numbers, for example 101 for eq or
 * 171 for apply, so the numbers here must stay as they are.
 * <p>
 * An element keyword has one element name. Some keywords are reached only through an operator
 * symbol or a function name, as the operators of presentation markup are: "+" gives plus (122),
 * "lim" gives limit (136), and the ApplyFunction character gives fn (182). A keyword with no
 * element of its own, such as the one for a plus-minus sign, has no element name, so the
 * converter writes such an operator as a csymbol.
 */
public class MathMLDictionary {

    /** Keyword of the eq relation. */
    public static final short EQUAL = 101;
    /** Keyword of the lt relation. */
    public static final short LT = 102;
    /** Keyword of the leq relation. */
    public static final short LEQ = 103;
    /** Keyword of the gt relation. */
    public static final short GT = 104;
    /** Keyword of the geq relation. */
    public static final short GEQ = 105;

    /**
     * Attribute keys from AttributeConstants by lower-cased attribute name, since the parser
     * lower-cases the names it reads.
     */
    public static final Hashtable<String, Short> AttributeTypes = new Hashtable<String, Short>();

    /** Element keywords by element name. */
    private static final HashMap<String, Short> elements = new HashMap<String, Short>();
    /** Element names by keyword; null where a keyword has no element. */
    private static final String[] elementNames = new String[357];
    /** Keywords of operator symbols and of operator words such as "lim". */
    private static final HashMap<String, Short> operators = new HashMap<String, Short>();
    /** Keywords of the names written as function names, such as "sin" or "Re". */
    private static final HashMap<String, Short> functions = new HashMap<String, Short>();
    /**
     * Keys of the attributes that are the product's own rather than MathML: WebTeX laps and
     * rules, the maction highlight and status texts, and the line breaking extensions.
     */
    private static final short[] extensionAttributes = { 48, 49, 68, 69, 70, 71, 117, 118, 119 };

    static {
        for (short key = 0; key < AttributeConstants.ATTRIBUTE_NAMES.length; key++) {
            AttributeTypes.put(AttributeConstants.ATTRIBUTE_NAMES[key].toLowerCase(), Short.valueOf(key));
        }

        // presentation elements
        element(1, "math");
        element(2, "mi");
        element(3, "mn");
        element(4, "mo");
        element(6, "mtext");
        element(7, "mspace");
        element(8, "ms");
        element(9, "mstyle");
        element(10, "merror");
        element(11, "mphantom");
        element(12, "mrow");
        element(13, "mfrac");
        element(14, "msqrt");
        element(15, "mroot");
        element(16, "msub");
        element(17, "msup");
        element(18, "msubsup");
        element(19, "munder");
        element(20, "mover");
        element(21, "munderover");
        element(22, "mmultiscripts");
        element(23, "mtable");
        element(24, "mtr");
        element(25, "mtd");
        element(26, "maction");
        element(27, "mfenced");
        element(28, "mpadded");
        element(29, "menclose");
        element(30, "mglyph");
        element(31, "mlabeledtr");
        element(70, "none");
        element(71, "mprescripts");
        element(72, "maligngroup");
        element(73, "malignmark");
        // the editor's empty slot
        element(343, "template");
        // MathML 3 elementary math, which the parser refuses
        element(350, "mstack");
        element(351, "mlongdiv");
        element(352, "msgroup");
        element(353, "msrow");
        element(354, "mscarries");
        element(355, "mscarry");
        element(356, "msline");

        // content elements: relations
        element(101, "eq");
        element(102, "lt");
        element(103, "leq");
        element(104, "gt");
        element(105, "geq");
        element(106, "in");
        element(107, "notin");
        element(108, "notsubset");
        element(109, "neq");
        element(110, "subset");
        element(111, "prsubset");
        element(112, "tendsto");
        // basic elements and arithmetic
        element(113, "inverse");
        element(114, "sep");
        element(115, "exp");
        element(116, "factorial");
        element(118, "divide");
        element(119, "minus");
        element(120, "power");
        element(121, "rem");
        element(122, "plus");
        element(123, "times");
        element(124, "max");
        element(125, "min");
        element(126, "gcd");
        element(127, "root");
        element(128, "ln");
        element(129, "log");
        // calculus, series
        element(130, "int");
        element(131, "diff");
        element(132, "partialdiff");
        element(134, "sum");
        element(135, "product");
        element(136, "limit");
        // elementary functions
        element(137, "sin");
        element(138, "cos");
        element(139, "tan");
        element(140, "sec");
        element(141, "csc");
        element(142, "cot");
        element(143, "sinh");
        element(144, "cosh");
        element(145, "tanh");
        element(146, "sech");
        element(147, "csch");
        element(148, "coth");
        element(149, "arcsin");
        element(150, "arccos");
        element(151, "arctan");
        // statistics, linear algebra
        element(152, "moment");
        element(153, "mean");
        element(154, "sdev");
        element(155, "variance");
        element(156, "median");
        element(157, "mode");
        element(158, "selector");
        element(159, "determinant");
        element(160, "transpose");
        // logic, sets
        element(161, "not");
        element(162, "implies");
        element(163, "and");
        element(164, "or");
        element(165, "xor");
        element(166, "setdiff");
        element(167, "union");
        element(168, "intersect");
        // tokens and containers
        element(169, "ci");
        element(170, "cn");
        element(171, "apply");
        element(172, "reln");
        element(173, "lambda");
        element(174, "interval");
        element(175, "list");
        element(176, "matrix");
        element(177, "matrixrow");
        element(178, "set");
        element(179, "vector");
        element(180, "condition");
        element(181, "declare");
        element(182, "fn");
        element(183, "lowlimit");
        element(184, "uplimit");
        element(185, "bvar");
        element(186, "degree");
        element(187, "semantics");
        element(188, "annotation-xml");
        element(189, "annotation");
        element(190, "quotient");
        element(191, "compose");
        element(192, "abs");
        element(193, "conjugate");
        element(194, "logbase");
        element(195, "ident");
        element(196, "forall");
        element(197, "exists");
        element(198, "notprsubset");
        // MathML 2 content elements
        element(250, "csymbol");
        element(251, "integers");
        element(252, "reals");
        element(253, "rationals");
        element(254, "naturalnumbers");
        element(255, "complexes");
        element(256, "primes");
        element(257, "exponentiale");
        element(258, "imaginaryi");
        element(259, "notanumber");
        element(260, "true");
        element(261, "false");
        element(262, "eulergamma");
        element(263, "pi");
        element(264, "emptyset");
        element(265, "infinity");
        element(266, "equivalent");
        element(267, "approx");
        element(268, "divergence");
        element(269, "grad");
        element(270, "curl");
        element(271, "laplacian");
        element(272, "card");
        element(273, "arg");
        element(274, "lcm");
        element(275, "real");
        element(276, "imaginary");
        element(277, "vectorproduct");
        element(278, "scalarproduct");
        element(279, "outerproduct");
        element(290, "arcsec");
        element(291, "arccsc");
        element(292, "arccot");
        element(293, "arcsinh");
        element(294, "arccosh");
        element(295, "arctanh");
        element(296, "arcsech");
        element(297, "arccsch");
        element(298, "arccoth");
        element(299, "ceiling");
        element(300, "floor");
        element(333, "domain");
        element(334, "codomain");
        element(335, "image");
        element(336, "domainofapplication");
        element(337, "momentabout");
        element(338, "factorof");
        element(339, "cartesianproduct");
        element(340, "piecewise");
        element(341, "piece");
        element(342, "otherwise");
        // "does not exist" is written as not(exists ...)
        elementNames[329] = "exists";

        // operator symbols and words of the content elements
        operator(101, "=");
        operator(102, "<");
        operator(103, "\u2264", "\u2a7d");
        operator(104, ">");
        operator(105, "\u2265", "\u2a7e");
        operator(106, "\u2208");
        operator(107, "\u2209");
        operator(108, "\u2288");
        operator(109, "\u2260");
        operator(110, "\u2286");
        operator(111, "\u2282");
        // the direction arrows give the type of the approach
        operator(112, "\u2192", "\u2198", "\u2193", "\u2197", "\u2191");
        operator(116, "!");
        operator(118, "/", "\u00f7");
        operator(119, "-", "\u2212");
        operator(121, "mod");
        operator(122, "+");
        operator(123, "*", "\u00d7", "\u22c5", "\u00b7", "\u2217", "\u2062");
        operator(130, "\u222b");
        operator(131, "\u2146");
        operator(132, "\u2202");
        operator(134, "\u2211");
        operator(135, "\u220f");
        operator(136, "lim");
        operator(160, "\u22a4");
        operator(161, "\u00ac");
        operator(162, "\u21d2");
        operator(163, "\u2227");
        operator(164, "\u2228");
        operator(165, "\u22bb");
        operator(166, "\u2216");
        operator(167, "\u222a");
        operator(168, "\u2229");
        operator(182, "\u2061");
        operator(191, "\u2218");
        operator(196, "\u2200");
        operator(197, "\u2203");
        operator(198, "\u2284");
        operator(266, "\u2261");
        operator(267, "\u2248");
        operator(269, "\u2207");
        operator(275, "\u211c");
        operator(276, "\u2111");
        operator(279, "\u2297");
        operator(327, "~", "\u223c");
        operator(329, "\u2204");
        // operators with no content element of their own, by kind: binary, repeating, postfix,
        // prefix
        operator(199, "\u00b1");
        operator(301, "\u2213");
        operator(303, "\u21a6");
        operator(304, "\u21d4");
        operator(305, "\u221d");
        operator(306, "\u2245");
        operator(307, "\u226a");
        operator(308, "\u226b");
        operator(309, "\u2225");
        operator(310, "\u22a5");
        operator(311, "\u2287");
        operator(312, "\u2283");
        operator(313, "\u220b");
        operator(314, "\u2243");
        operator(320, "\u2296");
        operator(321, "\u2299");
        operator(322, "\u227a");
        operator(323, "\u227b");
        operator(324, "\u2aaf");
        operator(325, "\u2ab0");
        operator(328, "\u21d0");
        operator(330, "\u2190");
        operator(331, "\u2194");
        operator(332, "\u22a2");
        operator(349, "\u2298");
        operator(302, "\u2295");
        operator(326, "\u2294");
        operator(345, "%");
        operator(346, "\u222e");
        operator(347, "\u222f");
        operator(348, "\u2230");

        // function names
        function(115, "exp");
        function(124, "max");
        function(125, "min");
        function(126, "gcd");
        function(128, "ln");
        function(129, "log");
        function(137, "sin");
        function(138, "cos");
        function(139, "tan");
        function(140, "sec");
        function(141, "csc");
        function(142, "cot");
        function(143, "sinh");
        function(144, "cosh");
        function(145, "tanh");
        function(146, "sech");
        function(147, "csch");
        function(148, "coth");
        function(149, "arcsin");
        function(150, "arccos");
        function(151, "arctan");
        function(159, "det");
        function(273, "arg");
        function(275, "Re");
        function(276, "Im");
        function(290, "arcsec");
        function(291, "arccsc");
        function(292, "arccot");
        function(293, "arcsinh");
        function(294, "arccosh");
        function(295, "arctanh");
        function(296, "arcsech");
        function(297, "arccsch");
        function(298, "arccoth");
    }

    private static void element(int keyword, String name) {
        elements.put(name, Short.valueOf((short) keyword));
        elementNames[keyword] = name;
    }

    private static void operator(int keyword, String... symbols) {
        for (String symbol : symbols) {
            operators.put(symbol, Short.valueOf((short) keyword));
        }
    }

    private static void function(int keyword, String name) {
        functions.put(name, Short.valueOf((short) keyword));
    }

    private static short lookUp(HashMap<String, Short> table, String s) {
        Short keyword = table.get(s);
        return (keyword == null) ? -1 : keyword.shortValue();
    }

    /**
     * Returns the keyword of an element name, or -1 for a name that is not a MathML element.
     */
    public static short getKeyword(String name) {
        return lookUp(elements, name);
    }

    /**
     * Returns the element name of a keyword, or null when the keyword has no element.
     */
    public static String getElementName(short keyword) {
        if (keyword < 0 || keyword >= elementNames.length) {
            return null;
        }
        return elementNames[keyword];
    }

    /**
     * Returns the keyword of an element name, an operator symbol or word, or a function name, in
     * that order, or -1 when the text is none of them.
     */
    public static short getAnyKeyword(String s) {
        short keyword = lookUp(elements, s);
        if (keyword == -1) {
            keyword = lookUp(operators, s);
        }
        if (keyword == -1) {
            keyword = lookUp(functions, s);
        }
        return keyword;
    }

    /**
     * Returns the keyword of a function name such as "sin" or "Re", or -1.
     */
    public static short getFunctionKeyword(String s) {
        return lookUp(functions, s);
    }

    /**
     * Returns the key of an attribute name in any case, or -1 for a name that is not in the
     * dictionary.
     */
    public static short getAttribute(String name) {
        Short key = AttributeTypes.get(name.toLowerCase());
        return (key == null) ? -1 : key.shortValue();
    }

    /**
     * Tells whether the name is a MathML attribute. The product's own attributes in the
     * dictionary are not.
     */
    public static boolean isValidMathMLAttribute(String name) {
        short key = getAttribute(name);
        if (key == -1) {
            return false;
        }
        for (short extension : extensionAttributes) {
            if (key == extension) {
                return false;
            }
        }
        return true;
    }
}
