/*
 * Converts a scripted function box, reached in function context, into content markup under
 * c_parent. getRuleMatch reads an integer power from child 2 through getPower and picks one of
 * four rules, and applyRule dispatches to the matching builder. Powers 2 to 4 become a compose
 * apply of repeated function copies, 1 the plain function, 0 a single box, -1 an inverse apply,
 * and -2 to -4 a compose of inverse copies. An MSubsup that is not an MSub with any other script
 * is copied whole as an identifier.
 */
package welmefen.parser.mathml;

import welmefen.schema.Box;
import welmefen.schema.ContentBox;
import welmefen.schema.MSub;
import welmefen.schema.MSubsup;
import welmefen.schema.MSup;

public class FunctionRuleSet extends P2CRuleSet {

	public static void applyRule(int rule, Box p_subtree, ContentBox c_parent)
			throws P2CConverterException {
		// Rule numbers come from getRuleMatch; any other value, including -1, does nothing here.
		switch (rule) {
		case 1:
			processPower(p_subtree, c_parent);
			break;
		case 2:
			processInverse(p_subtree, c_parent);
			break;
		case 3:
			processInversePower(p_subtree, c_parent);
			break;
		case 4:
			processSymbolicPower(p_subtree, c_parent);
			break;
		}
	}
	
	public static int getRuleMatch(Box p_subtree) {
		// -1 means no match. Order matters: a box whose power is 7, or not a number, fails the
		// first three tests and can still match rule 4.
		int rule = -1;
		if (isFunctionPower(p_subtree))
			rule = 1;
		else if (isInverseFunction(p_subtree))
			rule = 2;
		else if (isInverseFunctionPower(p_subtree))
			rule = 3;
		else if (isSymbolicFunctionPower(p_subtree))
			rule = 4;
		return rule;
	}

	public static boolean isFunctionPower(Box p_subtree) {
		int pow;
		try {
			pow = getPower(p_subtree);
		} catch (NumberFormatException infe) {
			return false;
		}
		// Accepts 0 to 4 inclusive, so a power of 5 does not match here.
		if ((pow >= 0) && (pow < 5))
			return true;
		else
			return false;
	}

	public static boolean isInverseFunction(Box p_subtree) {
		int pow;
		try {
			pow = getPower(p_subtree);
		} catch (NumberFormatException infe) {
			return false;
		}
		if (pow == -1)
			return true;
		else
			return false;
	}

	public static boolean isInverseFunctionPower(Box p_subtree) {
		int pow;
		try {
			pow = getPower(p_subtree);
		} catch (NumberFormatException infe) {
			return false;
		}
		// Matches only -2, -3 and -4; -1 is left to isInverseFunction.
		if ((pow < -1) && (pow > -5))
			return true;
		else
			return false;
	}

	public static boolean isSymbolicFunctionPower(Box p_subtree) {
		// symbolic powers are Msubsup, but not Msub
		if ((p_subtree instanceof MSubsup) && !(p_subtree instanceof MSub))
			return true;
		else
			return false;
	}

    private static void processPower(Box p_subtree, ContentBox c_parent)
	    throws P2CConverterException {
	int num = 0;
	try {
	    num = FunctionRuleSet.getPower(p_subtree);
	} catch (NumberFormatException infe) {
	}
	// num stays 0 if getPower throws. Example: f^3 gives apply(compose, f, f, f), each f converted
	// from child 0 in function context 1.
	if (num > 1) {
	    ContentBox applybox = P2CRuleSet.makeApplyBox(c_parent, p_subtree);

	    ContentBox composebox = new ContentBox(applybox,
			(short) 191, 205);
		applybox.addChild(composebox);
	    if (p_subtree instanceof MSup) {
		for (int i = 0; i < num; i++) {
		    P2CConverter.processExpression(p_subtree.getChild(0), applybox,
			    1);
		}
	    } else {
		// In the subscripted form one identifier is built, and only copies of it are attached.
		ContentBox identifier = makeSubscriptedIdentifier(p_subtree, c_parent);
		for (int i = 0; i < num; i++) {
		    applybox.addChild(identifier.getCopy());
		}
	    }
	} else if (num == 1) {
	    // A power of 1 is the plain function. It is attached straight into c_parent, with any
	    // subscript kept.
	    if (p_subtree instanceof MSup) {
		P2CConverter.processExpression(p_subtree.getChild(0), c_parent, 1);
	    } else {
		c_parent.addChild(makeSubscriptedIdentifier(p_subtree, c_parent));
	    }
	} else { // if num == 0
	    // A power of 0 adds one box to c_parent and converts nothing from the function.
	    ContentBox id = new ContentBox(c_parent, (short) 195, 0);
	    c_parent.addChild(id);
	}

    }

	/**
	 * An identifier under c_parent that holds a fresh MSub of the script's base and subscript, so
	 * f_1 stays f_1. The caller attaches it, or copies of it.
	 */
	private static ContentBox makeSubscriptedIdentifier(Box p_subtree, ContentBox c_parent) {
	    ContentBox identifier = new ContentBox(c_parent, (short) 169,
		    0);
	    // Two-way peer link, so the presentation box points at this identifier.
	    p_subtree.cpeer = identifier;
	    identifier.ppeer = p_subtree;
	    identifier.empty = false;
	    MSub fnbox = new MSub(identifier);
	    // Only children 0 and 1 are copied; for a three-child script the power in child 2 is left
	    // out.
	    fnbox.addChild(p_subtree.getChild(0).getCopy());
	    fnbox.addChild(p_subtree.getChild(1).getCopy());
	    identifier.addChild(fnbox);
	    return identifier;
	}

	private static void processInverse(Box p_subtree, ContentBox c_parent)
	throws P2CConverterException {
	ContentBox applybox = P2CRuleSet.makeApplyBox(c_parent, p_subtree);

	ContentBox inversebox = new ContentBox(applybox, (short) 113,
			203);
    applybox.addChild(inversebox);
	if (p_subtree instanceof MSup) {
	    P2CConverter.processExpression(p_subtree.getChild(0), applybox, 1);
	} else {
	    applybox.addChild(makeSubscriptedIdentifier(p_subtree, c_parent).getCopy());
	}

    }

	private static void processInversePower(Box p_subtree, ContentBox c_parent)
	throws P2CConverterException {
	int num = 0;
	try {
	    num = FunctionRuleSet.getPower(p_subtree);
	} catch (NumberFormatException infe) {
	}

	// Uses the same kind code as makeApplyBox and holds the inverse operator followed by the
	// function.
	ContentBox inverseExpr = new ContentBox(c_parent, (short) 171,
		0);
	inverseExpr.empty = false;

	ContentBox inverse = new ContentBox(inverseExpr, (short) 113,
			203);
	inverseExpr.addChild(inverse);
	if (p_subtree instanceof MSup) {
	    // Unlike processPower, the base is converted with the default context 0.
	    P2CConverter.processExpression(p_subtree.getChild(0), inverseExpr);
	} else {
	    ContentBox identifier = new ContentBox(inverseExpr, (short) 169,
		    0);
	    identifier.empty = false;
	    MSub fnbox = new MSub(identifier);
	    fnbox.addChild(p_subtree.getChild(0).getCopy());
	    fnbox.addChild(p_subtree.getChild(1).getCopy());
	    identifier.addChild(fnbox);
	    inverseExpr.addChild(identifier);
	}

	if (num < -1) {
	    ContentBox applybox = P2CRuleSet.makeApplyBox(c_parent, p_subtree);

	    ContentBox composebox = new ContentBox(applybox,
			(short) 191, 205);
		applybox.addChild(composebox);

	    // Adds -num copies: a power of -3 gives apply(compose, inv f, inv f, inv f).
	    for (int i = 0; i < (-num); i++) {
		applybox.addChild(inverseExpr.getCopy());
	    }
	} else {
	    // When num is -1 or above, the single inverse expression is linked to p_subtree and
	    // attached directly.
	    inverseExpr.ppeer = p_subtree;
	    p_subtree.cpeer = inverseExpr;
	    c_parent.addChild(inverseExpr);
	}

    }

	private static void processSymbolicPower(Box p_subtree, ContentBox c_parent) {
	    ContentBox identifier = new ContentBox(c_parent, (short) 169, 0);
	    p_subtree.cpeer = identifier;
	    identifier.ppeer = p_subtree;
	    identifier.empty = false;
	    Box fnbox;
	    // The new box keeps the script kind (MSup first, then MSub, else MSubsup), so a symbolic
	    // power stays a script.
	    if (p_subtree instanceof MSup) {
	        fnbox = new MSup(identifier);
	    } else if (p_subtree instanceof MSub) {
	        fnbox = new MSub(identifier);
	    } else {
	        fnbox = new MSubsup(identifier);
	    }
	    fnbox.addChild(p_subtree.getChild(0).getCopy());
	    fnbox.addChild(p_subtree.getChild(1).getCopy());
	    fnbox.addChild(p_subtree.getChild(2).getCopy());
	    identifier.addChild(fnbox);
	    c_parent.addChild(identifier);
    }

    static int getPower(Box p_subtree) throws NumberFormatException {
	if (p_subtree instanceof MSubsup) {
	    // Child 2 holds the power; any box that is not an MSubsup throws at once.
	    Box script = p_subtree.getChild(2);
	    // the script is converted on a copy into a detached holder box
	    ContentBox holder = new ContentBox(p_subtree, (short) 171,
		    0);
	    holder.empty = false;
	    try {
		P2CConverter.processExpression(script.getCopy(), holder);
	    } catch (P2CConverterException pce) {
		throw new NumberFormatException();
	    }
	    String digits = "";
	    // Only one converted result is accepted; anything else, such as a sum, is not an integer
	    // power.
	    if (holder.getNumChildren() != 1)
		throw new NumberFormatException();
	    Box child = holder.getChild(0);
	    if ((child != null) && (child instanceof ContentBox)
		    && ((ContentBox) child).name.equals("cn")) {
		// A plain number: a script of 3 gives digits "3".
		digits = child.getUData();
	    } else if ((child != null) && (child instanceof ContentBox)
		    && ((ContentBox) child).name.equals("apply")
		    && (child.getNumChildren() == 2)) {
		// A two-child apply whose operator is minus and whose operand is a cn gives a negative
		// value: a script of -2 gives digits "-2".
		Box op = child.getChild(0);
		if ((op instanceof ContentBox)
			&& (((ContentBox) op).name.equals("minus") || ((ContentBox) op).name
				.equals("plus"))) {
		    digits += "-";
		    Box number = child.getChild(1);
		    if ((number == null) || !(number instanceof ContentBox)
			    || !((ContentBox) number).name.equals("cn")) {
			throw new NumberFormatException();
		    }
		    digits += number.getUData();

		} else {
		    throw new NumberFormatException();
		}
	    } else {
		throw new NumberFormatException();
	    }
	    // parseInt throws NumberFormatException for text such as "2.5", which the callers treat as
	    // no match.
	    int num = Integer.parseInt(digits);
	    return num;
	} else
	    throw new NumberFormatException();
    }

}
