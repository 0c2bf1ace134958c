package welmefen.schema;

import welmefen.action.SyntaxInfo;
import welmefen.app.EEquation;
import welmefen.app.Equation;
import welmefen.constants.ActionConstants;
import welmefen.constants.AttributeConstants;
import welmefen.constants.OperatorDictionary;
import welmefen.constants.OperatorFormInfo;
import welmefen.constants.OperatorProperty;
import welmefen.constants.SemanticConstants;
import welmefen.constants.TNormalizationException;
import welmefen.editor.Cursor;
import welmefen.editor.Template;
import welmefen.parser.mathml.MathMLDictionary;
import welmefen.parser.mathml.PrimaryRuleSet;
import welmefen.resources.Messages;
import welmefen.util.BoxUtilities;
import welmefen.util.EquationUtilities;
import welmefen.util.IntSet;

/**
 *
 * This class implements a normalization algorithm via an
 * operator precedence parsing algorithm on mrow children.
 *
 * @see Box
 */
public class Normalizer implements ActionConstants, AttributeConstants, SemanticConstants {
	/** Counts the iterations of an internal parser loop. */
	private static int recursionDepth = 0;
	/**
	 * The default function names, consulted by isValidFunctionName; setFunctionNameList replaces
	 * them.
	 */
	private static String[] functionNameList = { "f", "g" };

	/**
	 * Normalize method documentation.
	 * <BR><B>Details:</B>
	 * Calls normalize with markup type 3.
	 * <P>
	 * Parameters:
	 * <PRE>
	 *   Box normalized_tree  is tree to be normalized.
	 * </PRE>
	 */
	public static final void normalize(Box normalized_tree) throws TNormalizationException {
		normalize(normalized_tree, 3);
	}

	/**
	 * Routine to normalize equation tree, grouping subtrees
	 * into wrapper rows when they'll be parsed out as interior
	 * nodes, e.g. x + y + z should be grouped into
	 * mrow( mrow( x, +, y ), +, z ).
	 * <P>
	 * Parameters:
	 * <UL>
	 *   <LI>Box normalized_tree is the equation tree to normalize.</LI>
	 *   <LI>int markupType is the conversion mapping scheme.</LI>
	 * </UL>
	 */
	public static final void normalize(Box normalized_tree, int markupType) throws TNormalizationException {
		int nchildren = normalized_tree.getNumChildren();

		// check explicitly to make sure we don't make a root break
		if ((normalized_tree.getClass().getName().equals("welmefen.schema.Box")) &&
			( (nchildren > 1) || ((nchildren == 1) && (!(normalized_tree.getChild(0) instanceof MRow))) )) {
			// The exact-class test excludes subclasses, so only a plain Box root gets its children
			// gathered into one row. A root with x, +, y ends up with a single MRow child.
			encapsulateChildrenIntoSubrow(normalized_tree, 0, nchildren-1);
		}

		// strip away MRows that have only a single child
		Normalizer.stripWrappers(normalized_tree);

		// remove or replace whitespace boxes
		processWhitespace(normalized_tree, markupType);

		try {
			// Set types of children based on data and the output
			// conversion type.
			setChildSemantics(normalized_tree, markupType);
		} catch (TNormalizationException scsError) {
			// for markup types above 3 the error is discarded
			if (markupType <= 3) {
				throw scsError;
			}
			debugLog("+++++++++ discarding scs error");
		}

		// convert prefix-form identifiers into function operators
		functionCheck(normalized_tree);

		// Function names are flagged for every markup type except 4.
		if (markupType != 4) {
			// flag function names
			flagFunctions(normalized_tree);
		}

		// creates new MROWs, like around angle and function arg constructs
		fixMarkupProblems(normalized_tree, markupType);

		// reset recursionDepth
		Normalizer.recursionDepth = 0;
		// precedenceParse also resets the shared counter for each row and raises an error once it
		// passes 8.
		try {
			// go into main loop
			normalizeNodes(normalized_tree, markupType);
		} catch (TNormalizationException nnError) {
			// trap if necessary
			if (markupType <= 3) {
				throw nnError;
			}
			debugLog("+++++++++ handling nn error" + nnError.getString());
		}
	}

	/** retrieves the cursor from the given box if there is one. */
	private static final Cursor getCursor(Box b) {
		Equation ownerDoc = (Equation)b.getOwnerDocument();

		//	 get box's cursor if it's an EEquation
		if (ownerDoc instanceof EEquation) {
			return ((EEquation)ownerDoc).getECursor();
		} else {
			return null;
		}
	}

	/**
	 * Return true if it's a postfix operator.
	 *
	 * @param l_sibling The box on the left side.
	 * @param r_sibling The box on the right side.
	 * @return <code>boolean</code>
	 */
	private static final boolean arePostfixOperatorSiblings(Box l_sibling, Box r_sibling) {
		// A null sibling counts as a missing operand, so an operator at the end of a row with an
		// operand before it is postfix.
		return (isLeftOperand(l_sibling) && (!isRightOperand(r_sibling)));
	}

	/**
	 * Return true if it's a prefix operator.
	 *
	 * @param l_sibling The box on the left side.
	 * @param r_sibling The box on the right side.
	 * @return <code>boolean</code>
	 */
	private static final boolean arePrefixOperatorSiblings(Box l_sibling, Box r_sibling) {
		return (isRightOperand(r_sibling) && (!isLeftOperand(l_sibling)));
	}

	/**
	 * Force enclosure of multiple children in a single mrow.
	 *
	 * @param root
	 */
	private static final void checkMRowEmbedding(Box root) {
		int nchildren = root.getNumChildren();
		if (nchildren > 1) {
			encapsulateChildrenIntoSubrow(root, 0, nchildren-1);
		}
	}

	/**
	 * Disambiguate fences (e.g. distinguish parens, absolute
	 * value bars, etc.)  Return TRUE if disambiguation succeeds.
	 *
	 * @param root
	 * @return <code>boolean</code>
	 */
	private static final boolean disambiguateFences(Box root) {
		// find initial fence
		int i0, i1, nchildren = root.getNumChildren();
		for (i0 = 0; (i0 < nchildren) && (root.getChild(i0).getSemanticType() != 6); i0++)
			;

		if (i0 >= nchildren) {
			return true;	// nothing to disambiguate
		}
		while (true) {
			i1 = i0+1;

			for (; (i1 < nchildren) && (root.getChild(i1).getSemanticType() != 6); i1++) {
				;
			}

			if (i1 >= nchildren) {	// didn't find a match
				// An odd ambiguous fence left over makes the whole row fail. normalizeNodes
				// reports this as an absolute-value error.
				return false;
			}

			// isValidAtom needs at least one operand between the fences, so adjacent bars such as
			// || are never paired.
			if (isValidAtom(root, i0+1, i1-1)) {
				root.getChild(i0).setSemanticType(2);
				root.getChild(i1).setSemanticType(3);
				// The recursive call restarts from index 0. Fences already resolved are now types
				// 2 and 3, so it sees only the remaining ambiguous ones. If the rest cannot be
				// paired, both marks are undone and i1 is tried as the opening fence instead. For
				// |a|+|b|, the pairs are 0-2 and 4-6.
				if (disambiguateFences(root)) {
					return true;
				}
			}
			root.getChild(i0).setSemanticType(6);
			root.getChild(i1).setSemanticType(6);
			i0 = i1;
		}
	}

	/**
	 * Encapsulate a range of children in a single mrow back-pointing
	 * like child i2.
	 *
	 * @param root
	 * @param i1
	 * @param i2
	 */
	private static final void encapsulateChildrenIntoSubrow(Box root, int i1, int i2) {
		MRow subrow = new MRow(root);
		boolean allSelected = true;
		try {
			// The back pointer is read from child i2 before any child moves.
			subrow.backPtr = root.getChild(i2).getBackPtr();
			for (int i = i1; i <= i2; i++) {
				// Each removal shifts the next child into slot i1, so the index stays at i1 for
				// all i2-i1+1 moves. Wrapping 0..2 in x,+,y,+,z gives row(x,+,y),+,z.
				Box child = root.getChild(i1);
				root.removeChildAt(i1);
				child.setParent(subrow);
				subrow.addChild(child);
				// The subrow is shown selected only if every moved child was selected.
				allSelected = child.isReverseVideo() && allSelected;
			}
		} catch (NullPointerException npe) { }
		root.insertChildAt(subrow, i1);

		// The new row is typed as an operand, so the precedence parser and the fence scans treat
		// it as one atom.
		subrow.setSemanticType(5);
		subrow.setSyntaxInfo(new SyntaxInfo(2));
		if (allSelected) {
			subrow.setReverseVideo(true);
		}
	}

	/**
	 * Regroups a fenced expression whose closing fence ended up
	 * inside the base of a following script.
	 *
	 * @param root
	 */
	private static final void subSupFenced(Box root) {
		// Rows with fewer than three children, or with no script at index 2, are left as they are.
		if (!(root.getChild(2) instanceof  MSubsup)) { return; }
		MSubsup newmss = (MSubsup) root.removeChildAt(2);
		Box inparen = root.removeChildAt(1);
		Box lfence = root.removeChildAt(0);
		Box rfence;
		// The loop follows the first children of the script base until an MO is found, using
		// copies. The closing fence thus leaves the base and ( a+b )² is regrouped as
		// msubsup(row((, a+b, )), 2).
		for (rfence = newmss.removeChildAt(0); (!(rfence instanceof MO)); rfence = rfence.getChild(0).getCopy())
			;
		MRow base = new MRow(newmss);
		base.setReverseVideo(inparen.isReverseVideo());
		base.addChild(lfence);
		base.addChild(inparen);
		base.addChild(rfence);
		newmss.insertChildAt(base, 0);
		root.insertChildAt(newmss, 0);

		newmss.setSemanticType(5);
		base.setSemanticType(5);
		newmss.setSemanticForm(0);
	}

	/**
	 * Find simple function names (like "f", "g", etc.) that
	 * are immediately followed by a function application operator.
	 *
	 * Set function names' syntax types appropriately.  Assumes
	 * semantic analysis is complete.
	 *
	 * @param root
	 */
	private static final void flagFunctions(Box root) {
		int nchildren = root.getNumChildren();
		for (int i = 0; i < nchildren; i++) {
			Box a = root.getChild(i);
			// getChild yields null past the last child, which is why b is checked.
			Box b = root.getChild(i+1);
			if (isFunctionName(a) && (b != null) && (b instanceof MO)  &&
				EquationUtilities.stringEqualsChar(b.getUData(), '\u2061')) {
				a.setSyntaxInfo(new SyntaxInfo(3));
			}
			flagFunctions(a);
		}
	}

	/**
	 * Converts prefix-form identifiers into operator boxes, dropping
	 * function application operators that have no operand and those
	 * that follow embellished operators.
	 *
	 * @param root
	 */
	private static final void functionCheck(Box root) {
		for (int i = 0; i < root.getNumChildren(); i++) {
			Box child = root.getChild(i);
			if (child instanceof MI) {
				if (child.getSemanticForm() == 2) {
					Box b = ((i+1 < root.getNumChildren()) ? root.getChild(i+1) : null);
					if ((b != null) && (b instanceof MO) &&
						EquationUtilities.stringEqualsChar(b.getUData(), '\u2061')) {
						Box parent = b.getParent();
						int k = 1;
						Box operand = parent.getChild(b.getBoxID() + k);
						while((operand != null) && operand.isSpaceLike()) {
							k++;
							operand = root.getChild(b.getBoxID() + k);
						}
						if (operand != null) {
							// A return here ends the scan of this row. Later children and their
							// subtrees are not visited.
							return;
						}
						// A function application operator with no operand after it is dropped, and
						// the identifier becomes an operator.
						parent.removeChildAt(b.getBoxID());
					} else if ((b != null) && (b.getUData().equals(")") || (b.getSemanticForm() == 1))) {
						return;
					}
					MO opbox = new MO(root);
					opbox.backPtr = root;
					opbox.setReverseVideo(child.isReverseVideo());
					opbox.my_view = child.my_view;
					opbox.setAttributeList(child.attributeList);
					opbox.udata = child.udata;
					opbox.adata = child.adata;
					opbox.semantic_type = child.semantic_type;
					opbox.semantic_form = child.semantic_form;
					opbox.semantic_prec = child.semantic_prec;
					// lim gets operator syntax 1; every other converted name gets syntax 3.
					if ("lim".equals(opbox.getAData())) {
						opbox.setSyntaxInfo(new SyntaxInfo(1));
					} else {
						opbox.setSyntaxInfo(new SyntaxInfo(3));
					}
					root.setChild(opbox, i);
					propagateEmbellishedOpStatus(opbox);
				}
			} else if (child.isEmbellishedOp()) {
				Box b = ((i+1 < root.getNumChildren()) ? root.getChild(i+1) : null);
				if ((b != null) && (b instanceof MO) &&
					EquationUtilities.stringEqualsChar(b.getUData(), '\u2061')) {
					// An embellished operator takes no function application operator, so one right
					// after it is dropped. The loop bound is reread, so the removal is accounted
					// for.
					root.removeChildAt(i+1);
				}
			} else if ((child.children != null) && (child.children.size() > 0)) {
				functionCheck(child);
			}
		}
	}

	/**
	 * Propagate operator semantics (and thus syntax)
	 * upwards when a function has been flagged.
	 *
	 * @param b
	 */
	private static final void propagateEmbellishedOpStatus(Box b) {
		Box par = null;
		Box temp = b;
		while (BoxUtilities.parentCheck(temp, true)) {
			par = temp.getParent();
			par.embellished_op = true;
			par.semantic_type = b.semantic_type;
			par.semantic_form = b.semantic_form;
			par.semantic_prec = b.semantic_prec;

			Box next = (Box) par.getNextSibling(false);
			if ((next != null) && (next instanceof MO) && EquationUtilities.stringEqualsChar(next.getUData(), '\u2061')) {
				// Each ancestor now acts as the operator, so a function application operator right
				// after any of them is removed, just as in functionCheck.
				next.getParent().removeChildAt(next.getBoxID());
			}
			temp = par;
		}
	}

	/**
	 * Add invisible function application operators as needed.
	 *
	 * Recognize patterns:
	 * <UL>
	 *   <LI><I>function-name '(' ...</I></LI>
	 *   <LI><I>function-name absolute-value-like expression</I></LI>
	 *   <LI><I>parenthesized function combination followed by an expression</I></LI>
	 * </UL>
	 *
	 * @param root
	 */
	private static final void insertApplyFunction(Box root) {
		int nchildren = root.getNumChildren();
		for (int i = 0; i < (nchildren - 1); i++) {
			Box a = root.getChild(i);		while (a.isSpaceLike() && (i < nchildren-2)) { i++; a = root.getChild(i); }
			int j = 1;
			Box b = root.getChild(i+j);	while (b.isSpaceLike() && (i+j < nchildren-1)) { j++; b = root.getChild(i+j); }
			if (isSimpleFunctionForm(a, b) ||
				(isFunctionName(a) && isMetaLParen(b)) ||
				(isFunctionName(a) && PrimaryRuleSet.isAbslike(b)) ||
				(isComplexPrefixFunction(a) && (b.getSemanticType() == 5))) {
				a.setSemanticForm(2);
				a.setSyntaxInfo(new SyntaxInfo(3));
				MO mo = new MO(root);
				mo.backPtr = a.getBackPtr();
				mo.setReverseVideo(a.isReverseVideo());
				mo.setSemanticType(1);
				mo.setSemanticForm(1);
				OperatorProperty op = OperatorDictionary.simpleLookUp('\u2061');
				mo.setSemanticPrecedence(op.precedence);
				mo.setUData(String.valueOf('\u2061'));
				mo.setAData("&ApplyFunction;");
				root.insertChildAt(mo, i+1);
				nchildren++;
				i++;
				// fixWrapperMRow may wrap the span from a to b into a new row, changing the child
				// count, so it is reread. The earlier i++ already skips the inserted operator.
				fixWrapperMRow(a, b);
				nchildren = root.getNumChildren();
			} else if (a instanceof MI && b instanceof MO
					&& EquationUtilities.stringEqualsChar(b.getUData(), '\u2061')) {
				int k = 1;
				// The scan stops one short of the end, so the last child can be the operand even
				// if it is space-like.
				Box operand = root.getChild(i+j+k);
				while ((operand != null) && (operand.isSpaceLike())
						&& (i+j+k < root.getNumChildren()-1)) {
					k++;
					operand = root.getChild(i+j+k);
				}
				if (operand != null) {
					if (operand.getSemanticType() == 5) {
						fixWrapperMRow(a, operand);
						nchildren = root.getNumChildren();
					}
				}
			} else if (a instanceof MO && BoxUtilities.isAutoFunctionName(a.getUData())
					&& a.getSemanticForm() == 2
					&& (isMetaLParen(b) || b.getSemanticType() == 5 && !isFunctionName(b))) {
				fixWrapperMRow(a, b);
				nchildren = root.getNumChildren();
			}
		}
	}

	/**
	 * Add invisible multiplication operators as needed
	 *
	 * @param root
	 */
	private static final void insertInvisibleTimes(Box root) {
		int nchildren = root.getNumChildren();
		for (int i = 0; i < (nchildren - 1); i++) {
			Box a = root.getChild(i);		while (a.isSpaceLike() && (i < nchildren-2)) { i++; a = root.getChild(i); }
			int j = 1;
			Box b = root.getChild(i+j);	while (b.isSpaceLike() && (i+j < nchildren-1)) { j++; b = root.getChild(i+j); }
			if (!isMixedNumberSymbol(a, b) && !isRepeatingDecimal(a, b)
				&& (a.getSemanticType() == 5) && (b.getSemanticType() == 5)
				&& !isForallOrExistsExpression(a,b)) {
				MO mo = new MO(root);
				mo.backPtr = a.getBackPtr();
				// The inserted operator is shown selected only when both operands are.
				mo.setReverseVideo(a.isReverseVideo() && b.isReverseVideo());
				mo.setSemanticType(1);
				mo.setSemanticForm(1);
				OperatorProperty op = OperatorDictionary.simpleLookUp('\u2062');
				mo.setSemanticPrecedence(op.precedence);
				mo.setUData(String.valueOf('\u2062'));
				mo.setAData("&InvisibleTimes;");
				mo.setSyntaxInfo(new SyntaxInfo(1));
				root.insertChildAt(mo, i+1);
				nchildren++;
				i++;
			}
		}
	}

	/**
	 * Return true if they're infix operator siblings.
	 *
	 * @param l_sibling
	 * @param child
	 * @param r_sibling
	 * @return <code>boolean</code>
	 * @throws TNormalizationException
	 */
	private static final boolean insureAreInfixOperatorSiblings(Box l_sibling, Box child, Box r_sibling) throws TNormalizationException {
		boolean l_bad = (!isLeftOperand(l_sibling));
		boolean r_bad = (!isRightOperand(r_sibling));

		if (l_bad || r_bad) {
			String s = null;
			String temp;
			if (l_bad && (!r_bad)) {
				temp = "infix operator seems to be missing its left operand";
				s = Messages.getString(temp);
			}
			if (r_bad && (!l_bad)) {
				temp = "infix operator seems to be missing its right operand";
				s = Messages.getString(temp);
			}
			if (r_bad && l_bad) {
				temp = "infix operator seems to be missing both its operands";
				s = Messages.getString(temp);
			}
			tNormalizeError(s, child);
		}
		// This either returns true or throws, after picking the message for whichever side is
		// missing.
		return true;
	}

	/** Returns true when the box is a known function name, possibly scripted. */
	private static final boolean isFunctionName(Box b) {
		if ((b instanceof MI) && (isValidFunctionName(b.getAData()))) {
			return true;
		} else if ((b instanceof MSubsup) || (b instanceof MUnderover)) {
			// Single-child rows around the base are unwrapped, so a scripted name such as f² still
			// counts.
			for (b = b.getChild(0); (b != null) && (b instanceof MRow) && (b.getNumChildren() == 1); b = b.getChild(0))
				;
			if ((b != null) && (b instanceof MI) && (isValidFunctionName(b.getAData()))) {
				return true;
			}
		}
	return false;
	}

	/** Used to determine paranthesized sum of products
	 * and similar forms.
	 */
	private static final boolean isComplexPrefixFunction(Box b) {
		if (!(b instanceof MRow)) {
			return false;
		} else if ((b.getChild(0) instanceof MO) && (b.getChild(0).getUData().equals("("))) {
			if ((b.getChild(b.getNumChildren() - 1) instanceof MO)
						&& (b.getChild(b.getNumChildren() - 1).getUData().equals(")"))) {
				for (int i = 1; i < b.getNumChildren() - 1; i++) {
					Box temp = b.getChild(i);
					if (temp instanceof MRow) {
						if (!isComplexPrefixFunction(temp)) {
							return false;
						}
					} else if ((temp instanceof MSubsup) || (temp instanceof MUnderover)) {
						for (temp = temp.getChild(0); (temp instanceof MRow) && (temp.getNumChildren() == 1);
							 	temp = temp.getChild(0))
							;
						// Inside the parentheses, only function names, nested forms of the same
						// kind, and operators of type 2 or 3 are allowed.
						if (!(temp instanceof MI) || temp.getSyntaxInfo().type != 3) {
							return false;
						}
					} else if ((temp instanceof MI) && temp.getSyntaxInfo().type == 3) {
						;
					} else if (temp instanceof MO) {
						int optype = PrimaryRuleSet.getOperatorType(temp);
						if ((optype != 2) && (optype != 3)) {
							return false;
						}
					} else {
						return false;
					}
				}
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/** Returns true if the box can serve as a left operand. */
	private static final boolean isLeftOperand(Box b) {
		if (b == null) { return false; }
		switch (b.getSemanticType()) {
		case 5:
			return true;
		case 1:
			// Besides operands, a postfix operator and right or ambiguous fences can stand to the
			// left of an infix operator.
			return (b.getSemanticForm() == 3);
		case 3:
		case 6:
			return true;
		default:
			return false;
		}
	}

	/** Return true if it is a left paren box pointer.*/
	private static final boolean isMetaLParen(Box b) {
		if (b == null) { return false; }
		else if ((b instanceof MO) && (b.getUData().equals("("))) { return true; }
		else if (!(b instanceof MRow)) { return false; }
		return isMetaLParen(b.getChild(0));
	}

	/** Returns true if right operand, false otherwise. */
	private static final boolean isRightOperand(Box b) {
		if (b == null) { return false; }

		switch (b.getSemanticType()) {
		case 5:
			return true;
		case 1:
			// Besides operands, a prefix operator and left or ambiguous fences can stand to the
			// right of an infix operator.
			return (b.getSemanticForm() == 2);
		case 2:
		case 6:		// treat ambiguous fences as RIGHT operands
			return true;
		default:
			return false;
		}
	}

	// predicate functions

	/**
	 * Use a simple form test; usually appropriate in
	 * contexts where e.g. absolute value bars are used.
	 * <P>
	 * Determine if the range of children contains an operand
	 * and no ambiguous fences.
	 *
	 * @param root
	 * @param i0
	 * @param i1
	 * @return <code>boolean</code>
	 */
	private static final boolean isValidAtom(Box root, int i0, int i1) {
		boolean contains_operand = false;
		boolean contains_a_fence = false;

		for (int i = i0; i <= i1; i++) {
			switch (root.getChild(i).getSemanticType()) {
			case 5:
				contains_operand = true;
				break;
			case 6:
				contains_a_fence = true;
				break;
			default:
				break;
			}
		}
		return ((!contains_a_fence) && contains_operand);
	}

	/**
	 * Scan for <UL>
	 *   <LI><I>[combining character]</I></LI>
	 *   <LI><I>[combining character]...</I></LI>
	 *</UL>
	 * <P> and remove the initial combining characters.
	 *
	 * @param box
	 */
	public static final void fixCombining(Box box) {
		int num;

		if (box.type == 2) {
			for (int i = 0; i < box.getDataLength(); i++) {
				// Stepping back to index 0 after a removal means a whole run of leading combining
				// characters is removed. Inside the data, only the first combining character of a
				// run is kept, so [c1, a, c2, c3] becomes [a, c2].
				if ((i == 0) && (BoxUtilities.isCombining(box.getData(0)))) {
					box.removeData(0);
					i--;
				} else if ((BoxUtilities.isCombining(box.getData(i)))
							&& BoxUtilities.isCombining(box.getData(i-1))) {
					box.removeData(i);
					i--;
				}
			}
		} else {
			num = box.getNumChildren();
			for (int i = 0; i < num; i++) {
				fixCombining(box.getChild(i));
			}
		}
	}

	private static final void fixMarkupProblems(Box tree, int markupType) {
		int nchildren = tree.getNumChildren();
		for (int i = 0; i < nchildren; i++) {
			fixMarkupProblems(tree.getChild(i), markupType);
		}

		fixFunctionArg(tree);			// fix function arg rowing
		fixDegenerateScripts(tree);	// takes care of bad sub and subsup scripts
		fixAngleIdentifier(tree);	// angle special symbols
		checkSpecialConstruct(tree); // repeating decimal and mixed num check
	}

	/**
	 * Replaces subsup and underover scripts that have one empty
	 * script with the matching single-script node type.
	 *
	 * @param root
	 */
	private static final void fixDegenerateScripts(Box root) {
		int needFix = 0;
		if ((root instanceof MSubsup) && (!(root instanceof MSub)) && (!(root instanceof MSup))) {
			needFix = 1;
		}
		if ((root instanceof MUnderover) && (!(root instanceof MUnder)) && (!(root instanceof MOver))) {
			needFix = 2;
		}

		if (needFix != 0) {
			// get box's cursor if it's an EEquation
			Cursor cursor = getCursor(root);
			Box child1 = root.getChild(1);
			Box child2 = root.getChild(2);
			boolean empty1 = false;
			boolean empty2 = false;
			Box discard = null;
			if ((child1 instanceof MRow) &&
				(child1.getNumChildren() == 0)) {
				empty1 = true;
				// An empty script row is replaced by a plain Box placeholder, so the replacement
				// still gets three children.
				discard = root.removeChildAt(1);
				root.insertChildAt(new Box(root), 1);
			}
			if ((child2 instanceof MRow) &&
				(child2.getNumChildren() == 0)) {
				empty2 = true;
				discard = root.removeChildAt(2);
				root.insertChildAt(new Box(root), 2);
			}
			// Only the last removed script is compared with the cursor. When both scripts are
			// empty, that is the second one.
			if ((cursor != null) && (cursor.getBox() == discard)) {
				cursor.setBox(root.getChild(0));
			}
			Box replacement = null;
			// An empty first script gives MSup or MOver, and an empty second script gives MSub or
			// MUnder. If both are empty, the node keeps its type.
			if (empty1 && (!empty2)) {
				replacement = ((needFix == 1) ? (Box) new MSup(root) : (Box) new MOver(root));
			}
			if (empty2 && !empty1) {
				replacement = ((needFix == 1) ? (Box) new MSub(root) : (Box) new MUnder(root));
			}
			if (replacement != null) {
				replacement.setReverseVideo(root.isReverseVideo());
				replacement.backPtr = root.getBackPtr();
				for (int i = 0; i <3; i++) {
					replacement.addChild(root.getChild(i));
				}
				// for cursor-related box replacement
				if ((cursor != null) && (cursor.getBox() == root)) {
					cursor.setBox(replacement);
				}
				Box parent = root.getParent();
				parent.removeChildAt(root.getBoxID());
				parent.insertChildAt(replacement, root.getBoxID());
			}
		}
	}


	/**
	 * Keeps an arguments of a function name within a specific MRow.
	 *
	 * @param root
	 */
	private static final void fixFunctionArg(Box root) {
		int nchildren = root.getNumChildren();
		for (int i = 0; i < nchildren; i++) {
			fixFunctionArg(root.getChild(i));
		}
		if ((nchildren > 0) &&
			root.getClass().getName().equals("welmefen.schema.MRow") &&
			root.getParent().getClass().getName().equals("welmefen.schema.MRow") &&
			(root.getChild(0).getSemanticType() == 2)) {
			int fencetype = root.getChild(0).getSemanticFenceType();
			int level = 1;
			for (int i = 1; i < nchildren - 1; i++) {
				Box child = root.getChild(i);
				if ((child.getSemanticType() == 2) && (child.getSemanticFenceType() == fencetype)) {
					level++;
				}
				if ((child.getSemanticType() == 3) && (child.getSemanticFenceType() == fencetype)) {
					level--;
				}
				if (level == 0) {
					int id = root.getBoxID() + 1;
					for( int j = i; j < nchildren-1; j++) {
						// Worked case: row((, x, ), y) inside a row becomes row((, x, )), y. Every
						// child after the closing fence moves to the parent, right after this row.
						Box orphan = root.removeChildAt(i+1);
						root.getParent().insertChildAt(orphan, id++);
					}
					// Setting nchildren to i ends the scan. A closing fence in the last slot never
					// triggers the move, because the loop stops one short of it.
					nchildren	= i;
				}
			}
		}
	}

	/**
	 * Looks for an angle MO followed by three same-case letter MIs,
	 * merges the letters into one MI and makes sure the angle and
	 * the letters are in the same MROW.
	 *
	 * @param root
	 */
	private static final void fixAngleIdentifier(Box root) {
		int nchildren = root.getNumChildren();

		for (int i = 0; i < nchildren - 3; i++) { // only worry if there are three more children
			Box a = root.getChild(i);
			while ((a != null) && (a.isSpaceLike())) {  //skip past whitespace
				a = (Box) a.getNextSibling(false);
			}
			if ((a instanceof MO) &&
					(EquationUtilities.stringEqualsChar(a.getUData(), '\u2220'))) { 	//case where angle found
				Box b1 = (Box) a.getNextSibling(false);
				while ((b1 != null) && (b1.isSpaceLike())) {  //skip past whitespace
					b1 = (Box) b1.getNextSibling(false);
				}
				// b2 and b3 are taken without skipping whitespace, so ∠ A B C merges to ABC only
				// when the letters are direct siblings.
				Box b2 = (Box) b1.getNextSibling(false); //get b2 and b3 regardless of whitespace
				Box b3 = (Box) b2.getNextSibling(false);

				// make sure we only matched on same case letters
				if (isSameCaseLetters(b1, b2, b3)) {

					// now that we know the 3 letters following the angle key belong together
					// make a new MI containing those three letters, remove them from the old
					// location and put the new MI in b1's old location.
					MI newMI = new MI(root);
					newMI.addData(b1.getAData() + b2.getAData() + b3.getAData());
					// b3 is removed before b2 so that b2's index is still valid. b1 keeps its
					// index, and the merged MI takes its place.
					root.removeChildAt(b3.getBoxID());
					root.removeChildAt(b2.getBoxID());
					root.setChild(newMI, b1.getBoxID());

					// encapsulate the three above into the same MROW as 'a'
					if (!(root.getClass().getName().equals("welmefen.schema.MRow")) ||
						(a.getBoxID() != 0) || (newMI.getBoxID() != root.getNumChildren() - 1)) {

						encapsulateChildrenIntoSubrow(root, a.getBoxID(), newMI.getBoxID());
						nchildren = root.getNumChildren();
					}
				}
			}
		}
	}

	// private method wrapping the checks for repeate decimal and mixed fraction
	private static final void checkSpecialConstruct(Box root) {
		int nchildren = root.getNumChildren();

		for (int i = 0; i < nchildren-1; i++) {
			Box a = root.getChild(i);
			while ((a.isSpaceLike()) && i < nchildren-2) { i++; a = root.getChild(i); } // skip past whitespace
			int j = 1;
			Box b = root.getChild(i+j);

			while ((b.isSpaceLike()) && i+j < nchildren-1) { j++; b = root.getChild(i+j); }
			if (isMixedNumberSymbol(a, b) || isRepeatingDecimal(a, b)) {

				// might be special construct, but if there is only one and it's already in a row we're ok
				if (!(root.getClass().getName().equals("welmefen.schema.MRow")) ||
					(a.getBoxID() != 0) || (b.getBoxID() != root.getNumChildren() - 1)) {

					encapsulateChildrenIntoSubrow(root, i, i+j);
					nchildren = root.getNumChildren();
				}
			}
		}
	}

	// loop for going through and normalizing each piece of equation
	/**
	 * Normalize lone MRows and other like-pieces.
	 *
	 */
	private static final void normalizeNodes(Box root, int markupType) throws TNormalizationException {
		// normalize the MROW piece of the tree
		if (root instanceof MRow) {
			// Fix symmetric characters types
			if (!disambiguateFences(root)) {
				tNormalizeError(Messages.getString("can't make sense of absolute values"), root);
			}
			// add the <mrow> tags as needed
			processFences(root, markupType);
			// This runs after processFences, so a parenthesized argument is already a single
			// operand row.
			insertApplyFunction(root);
			// Function application goes in first. Once an operator sits between a function name
			// and its argument, they are no longer adjacent operands, so no invisible times is
			// added there.
			insertInvisibleTimes(root);
			precedenceParse(root);
		} else if (root instanceof MSqrt)
			normalizeSqrt(root);
		else if (root instanceof MStyle)
			checkMRowEmbedding(root);
		else if (root instanceof MTd)
			checkMRowEmbedding(root);
		else if (root instanceof MPadded)
				checkMRowEmbedding(root);
		else if (root instanceof MPhantom)
				checkMRowEmbedding(root);

		// The count is read after the row was restructured, so newly made wrapper rows are
		// descended into as well.
		int nchildren = root.getNumChildren();

		for (int i = 0; i < nchildren; i++) {
			Box child = root.getChild(i);
			try {
				normalizeNodes(child, markupType);
			} catch (TNormalizationException childError) {
				// for markup types above 3, discard
				// and keep marching through
				if (markupType <= 3) {
					throw childError;
				}
				// For markup types above 3, a failing child is skipped and its siblings are still
				// normalized.
				debugLog("+++++++ discarding child normalization problem");
			}

		}
	}

	/**
	 * Wraps the arguments of a square root into a single mrow,
	 * leaving out a trailing empty box.
	 *
	 * @param root
	 */
	private static final void normalizeSqrt(Box root) {
		int nchildren = root.getNumChildren();
		if (nchildren == 0) {
			return;
		}
		int empty_boxes = 0;

		// a trailing plain Box is an empty placeholder
		if (root.getChild(nchildren - 1).getClass().getName().equals("welmefen.schema.Box")) {
			empty_boxes = 1;
		}
		// A trailing plain Box is kept outside the wrapper. sqrt(x, +, 1) becomes sqrt(row(x, +,
		// 1)), while sqrt(x, Box) is left unchanged.
		if (nchildren > 1 + empty_boxes) {
			encapsulateChildrenIntoSubrow(root, 0, nchildren - 1 - empty_boxes);
		}
	}

	/**
	 * The precedence parser proper.
	 *
	 * This routine repeatedly groups the operator of highest
	 * precedence together with its operands into a subrow, until
	 * at most one precedence remains in the row.
	 *
	 * @param root
	 */
	private static final void precedenceParse(Box root) throws TNormalizationException {
		int last_p, max_p, i0, i1, i0_form, i1_form, i, j0, j1, nchildren, p, numTrailingArgs;
		IntSet precedences = new IntSet();
		Box child;
		recursionDepth = 0;
		do {
			last_p = max_p = -2;
			i0 = i1 = -2;
			precedences.clear();

			nchildren = root.getNumChildren();
			for (i = 0; i < nchildren; i++) {
				child = root.getChild(i);

				Box terminal_op = (child.isEmbellishedOp() ? BoxUtilities.getCoreOperator(child) : null);
				if (terminal_op != null) {
					p = terminal_op.getSemanticPrecedence();
					// The highest positive precedence wins, and a later run of that precedence
					// restarts the span. With * above +, a*b+c*d marks only the second *.
					// Equal-precedence operators that follow each other extend the span, so i0..i1
					// can cover several operators.
					if (p > 0) {    // skip zero and negative precedences
						if (p >= max_p) {
							max_p = p;
							if (p != last_p) {
								i1 = i0 = i;
							} else i1 = i;
						}
						last_p = p;
					}
					precedences.addElement(p);
				}
			}

			// Zero and negative precedences are never chosen as the maximum, but they still count
			// as a distinct level here. A row with a single level is left flat, so x+y+z is not
			// regrouped.
			if (precedences.size() <= 1) break;

			i0_form = root.getChild(i0).getSemanticForm();
			i1_form = root.getChild(i1).getSemanticForm();

			if ((i0_form == 1) || (i0_form == 3)) {
				// This walks left past fences and spaces until it reaches an operand or an
				// operator. For a+b*c with * highest, j0 stops at b.
				for (j0 = i0 - 1; j0 >= 0 && root.getChild(j0).getSemanticType() != 5 && root.getChild(j0).getSemanticType() != 1; j0--)
					;
				if (j0 < 0) {
					tNormalizeError(Messages.getString("infix or postfix operator seems to be at beginning of row"), root);
				}
			} else j0 = i0;

			if ((i1_form == 2) || (i1_form == 1)) {
				numTrailingArgs = identifyTrailingArgsAndBvars(root, i1);

                for (i1++; i1 < nchildren; i1++) {
                    if (root.getChild(i1).getSemanticType() == 5)
                        break;
                    else if (root.getChild(i1).getSemanticType() == 1)
                        tNormalizeError(Messages.getString("infix or prefix" +
                                        " operator is missing right operand"), root);
                }

				// Worked case for a+b*c: i1 moves from * to c, numTrailingArgs is 1, so j1 equals
				// i1 and b*c is wrapped, giving a + row(b*c).
				if (i1 + numTrailingArgs - 1 >= nchildren) {
					tNormalizeError(Messages.getString("infix or prefix operator is missing right operand"), root);
				}
				// When identifyTrailingArgsAndBvars returns 2, the grouping takes one more child
				// after the first operand.
				j1 = i1 + numTrailingArgs - 1;
			} else j1 = i1;

			encapsulateChildrenIntoSubrow(root, j0, j1);

			// recursionDepth is static and reset at the start of each row, so this limit of 8
			// applies to the groupings made in one row. Concurrent normalize calls share the same
			// counter.
			if (++recursionDepth > 8) {
				tNormalizeError(Messages.getString("recursion depth exceeded -- couldn't normalize expression"), root);
			}
		} while (precedences.size() > 1);
	}

	/**
	* Groups matched fence pairs into subrows, handles interval-like
	* mixed fences such as [a, b) and curly braces in front of a
	* piecewise table, and reports unmatched fences.
	*
	* @param root
	*/
	private static final void processFences(Box root, int markupType) throws TNormalizationException {
		int nchildren = root.getNumChildren();
		int i0, i1;
		int i;
		int level = 0;
		int lfencetype = 0;
		int rfencetype = 0;
		int type;
		if (nchildren == 0) { return; }

		//	process for piecewise functions
		Box piecewiseBrace = null;

		// check to make sure row does not begin with rfence
		if (root.getChild(0).getSemanticType() == 3) {
			if (root.getNumChildren() > 1) {
				tNormalizeError(Messages.getString("right fence can't be the first thing in a row"), root.getChild(0));
			} else {
				// A single right fence is allowed to stand alone in a row.
				return; 	// rfence alone is fine
			}
		}

		Box firstChild = root.getChild(0);
		Box lastChild = root.getChild(nchildren - 1);

		boolean delimited_by_fence_pair = false;
		if (firstChild.getSemanticType() == 2 &&
			lastChild.getSemanticType() == 3 &&
			(firstChild.getSemanticFenceType() == lastChild.getSemanticFenceType())) {
			level = 1;
			int fencetype = firstChild.getSemanticFenceType();
			delimited_by_fence_pair = true;

			for (i = 1; i < nchildren - 1; i++) {
				Box child = root.getChild(i);
				if ((child.getSemanticType() == 2) && (child.getSemanticFenceType()==fencetype)) {
					level++;
				}
				if ((child.getSemanticType() == 3) && (child.getSemanticFenceType()==fencetype)) {
					level--;
				}
				if (level == 0) {
					delimited_by_fence_pair = false;
				}
			}
			// the inner nesting must return to the outer pair's level
			if (delimited_by_fence_pair && level != 1) {
				tNormalizeError(Messages.getString("Fence nesting level mismatch [1]"), root);
			}
		}

		if (delimited_by_fence_pair) {
			if (nchildren > 2) {
				//  add intermediate mrow in this special case
				if ((nchildren != 3) ||
					!(root.getChild(1) instanceof MRow)) {
					encapsulateChildrenIntoSubrow(root, 1, nchildren-2);
					Box wrapperRow = root.getChild(1);
					// Forms are recomputed because the wrapped children have new edges. For
					// example, a leading minus now has no left sibling and can become prefix.
					setChildFormAndPrecedences(wrapperRow, markupType);
				}
				subSupFenced(root);
			}
			return;
		}

		boolean found_left = false;
		boolean found_right = false;
		do {
			nchildren = root.getNumChildren();
			found_left = false;
			found_right = false;
			lfencetype = -1;
			for (i0 = 0; i0 < nchildren; i0++) {
				if ((root.getChild(i0).getSemanticType() == 2) &&
					 (!((piecewiseBrace != null) && root.getChild(i0) == piecewiseBrace))) {
					found_left = true;
					lfencetype = root.getChild(i0).getSemanticFenceType();
					break;
				}
			}
			level = 0;
			for (i1 = i0 + 1; i1 < nchildren; i1++) {
				type = root.getChild(i1).getSemanticType();
				if (type == 2) {
					level++;
				}
				if (type == 3) {
					if (level == 0) {
						rfencetype = root.getChild(i1).getSemanticFenceType();
						if ( rfencetype != lfencetype ) {
							// check for interval-like operators
							if (!(lfencetype == 1 && rfencetype == 2) &&
								!(lfencetype == 2 && rfencetype == 1) ) {
								tNormalizeError(Messages.getString("Fence nesting error (overlap?)"), root.getChild(i1));
							}

							Box tempChild = root.getChild(i0+1);
							int count1 = 0;
							while (!isCommaSeperator(tempChild) && !(tempChild.getBoxID() >= i1-1)) {
								if (!tempChild.isSpaceLike()) {
									count1++;
								}
								tempChild = root.getChild(tempChild.getBoxID()+1);
							}
							if (!isCommaSeperator(tempChild) || count1 <= 0) { // will throw complaint
								tNormalizeError(Messages.getString("Fence nesting error (overlap?)"), root.getChild(i1));
							}
							int indexComma = tempChild.getBoxID();
							int count2 = 0;
							if ((indexComma < i1-1) &&
								!isCommaSeperator((tempChild = root.getChild(indexComma+1))))  { // throws complaint if false
								while (!isCommaSeperator(tempChild) && !(tempChild.getBoxID() >= i1)) {
									if (!tempChild.isSpaceLike()) {
										count2++;
									}
									tempChild = root.getChild(tempChild.getBoxID()+1);
								}
							}
							if (isCommaSeperator(tempChild) || count2 <= 0) { // will throw complaint
								tNormalizeError(Messages.getString("Fence nesting error (overlap?)"), root.getChild(i1));
							}

							// wrap 'a'...,...'b' and encapsulate children into mrow
							if (indexComma-i0 > 2) {
								// Worked case: with children [ x + 1 , y ) and i0 = 0, the comma
								// is at 4. Wrapping 1..3 removes two slots, so offset is 2, i1
								// moves from 6 to 4, and the comma sits at i0+2.
								int offset = indexComma-1 - (i0+1);
								encapsulateChildrenIntoSubrow(root, i0+1, indexComma-1);
								Box wrapperRow = root.getChild(i0+1);
								setChildFormAndPrecedences(wrapperRow, markupType);
								indexComma = i0+2;
								i1 = i1 - offset;
							}

							if (i1-indexComma > 2) {
								encapsulateChildrenIntoSubrow(root, indexComma+1, i1-1);
								Box wrapperRow = root.getChild(indexComma+1);
								setChildFormAndPrecedences(wrapperRow, markupType);
								i1 = indexComma+2;
							}

							encapsulateChildrenIntoSubrow(root, i0+1, i1-1);
							Box wrapperRow = root.getChild(i0+1);
							setChildFormAndPrecedences(wrapperRow, markupType);
							subSupFenced(root);
							// Returning here ends fence processing for this row after the first
							// interval. Later fences in the same row are not handled, and the
							// final check for stray right fences is not reached.
							return;
						}

						found_right = true;
						break;
					}
					level--;
				}
			}
			if (found_left) {		 // matched or mismatched
				if (found_right) {	  // matched
					if (i0 >= i1) {
						tNormalizeError(Messages.getString("Unable to match fences here"), root);
					}

					// The wrapped span includes both fences. The new row is an operand, so the
					// next pass no longer sees its left fence at this level.
					encapsulateChildrenIntoSubrow(root, i0, i1);
					Box wrapperRow = root.getChild(i0);
					setChildFormAndPrecedences(wrapperRow, markupType);
				} else {	 // mismatched

					if (root.getChild(i0).getUData().equals("{") && isPiecewiseLike(root.getChild(i0+1))) {
						piecewiseBrace = root.getChild(i0);
						if (root.getNumChildren() != 2) {
							encapsulateChildrenIntoSubrow(root, i0, i0+1);
							Box wrapperRow =root.getChild(i0);
							setChildFormAndPrecedences(wrapperRow, markupType);
						}
					} else {
						tNormalizeError(Messages.getString("left fence has no matching right one"), root.getChild(i0));
					}
				}
			}
		} while (found_left);

		// Any right fence still at this level after pairing has no partner.
		nchildren = root.getNumChildren();
		for (i = 0; i < nchildren; i++) {
			if (root.getChild(i).getSemanticType() == 3) {
				tNormalizeError(Messages.getString("right fence has no matching left one"), root.getChild(i));
			}
		}
	}

	private static boolean isCommaSeperator(Box b) {
		if ((b instanceof MO) && b.getUData( ).equals(",")) {
			return true;
		}
		return false;
	}

	/**
	 * Replace whitespace atomic boxes and remove
	 * empty boxes that don't convey layout info.
	 *
	 * @param root
	 */
	private static final void processWhitespace(Box root, int markupType) {
		int nchildren = root.getNumChildren();
		for (int i = 0; i < nchildren; i++) {
			Box child = root.getChild(i);
			if (isRemovableWhitespace(child, markupType)) {
				// Removed and replaced boxes are not descended into. The index is stepped back, so
				// the next child is not skipped.
				root.removeChildAt(i);
				i--;
				nchildren--;
			} else if (isNonTextWhitespace(child, markupType)) {
				MText spacebox = new MText(root);
				spacebox.setReverseVideo(child.isReverseVideo());
				spacebox.is_spacelike = true;
				spacebox.backPtr = root;
				spacebox.my_view = child.my_view;
				spacebox.setAttributeList(child.attributeList);
				spacebox.udata = child.udata;
				spacebox.adata = child.adata;
				root.setChild(spacebox, i);
			} else if (child.getNumChildren() > 0) {
					processWhitespace(child,markupType);
			}
		}
	}

	/**
	 *
	 * Returns true for whitespace-only boxes that can be removed
	 * when the markup type is 4.
	 *
	 * @param child
	 * @return <code>boolean</code>
	 */
	private static final boolean isRemovableWhitespace(Box child, int markupType) {
		if (markupType == 4) {
			if ((child instanceof MI) || (child instanceof MText)) {
				return BoxUtilities.hasWhitespaceUdata(child);
			}
			else if (child instanceof MAction) {
				for (int i = 0; i < child.getNumChildren(); i++) {
					if (!isRemovableWhitespace(child.getChild(i), markupType)) {
						return false;
					}
				}
				// An MAction counts as removable only if all its children are. A childless MAction
				// is therefore removable.
				return true;
			}
			else return BoxUtilities.isAllSpace(child);
		}
		return false;
	}

	/**
	 * Fixes any space-like mi's to type MText.
	 *
	 * @param child
	 * @return <code>boolean</code>
	 */
	private static final boolean isNonTextWhitespace(Box child, int markupType) {
		if (markupType == 4) { return false; }
		if (child instanceof MI) {
			return BoxUtilities.hasWhitespaceUdata(child);
		}
		return false;
	}

	/**
	 * Sets the semantic types of the children, then determines the
	 * operator forms (prefix, infix and postfix) and precedences.
	 *
	 * @param root
	 */
	private static final void setChildSemantics(Box root, int markupType) throws TNormalizationException {
		setChildTypes(root, markupType);
		setChildFormAndPrecedences(root, markupType);
	}

	/**
	 * Recursively sets the semantic types and syntax info of the
	 * children from the operator dictionary.
	 *
	 * @param root
	 */
	private static final void setChildTypes(Box root, int markupType) throws TNormalizationException {
		int nchildren = root.getNumChildren();
		for (int i = 0; i < nchildren; i++) {
			Box child = root.getChild(i);
			// The string looked up in the operator dictionary is taken from the child, and it
			// decides whether the child is treated as an operator.
			String lookupstr = child.opLookupString();
			OperatorFormInfo ofi = OperatorDictionary.formLookUp(lookupstr);
			if ((child instanceof MI && ofi != null) || child.isEmbellishedOp()) {
				if (ofi == null) { 			// if containing null
					if (markupType <= 3) {
						tNormalizeError(Messages.getString("Unknown operator"), child);
					} else {
						// For markup types above 3, an unknown embellished operator becomes a
						// plain operator with form 0.
						child.setSemanticType(1);
						child.setSemanticForm(0);
						ofi = new OperatorFormInfo(1,new OperatorProperty(0,3,3,1));
						debugLog("+++++++ defaulting type and form");
					}
				} // end if null
				else if (ofi.nforms == 1) {
					if (ofi.op.isLFence() && ofi.op.isRFence()) {
						child.setSemanticType(6);
						child.setSemanticFenceType(ofi.op.fencetype);
					} else if (ofi.op.isLFence()) {
						child.setSemanticType(2);
						child.setSemanticFenceType(ofi.op.fencetype);
					} else if (ofi.op.isRFence()) {
						child.setSemanticType(3);
						child.setSemanticFenceType(ofi.op.fencetype);
					} else {
						// check for cases where sigma box displays sigma
						if ((child instanceof MI) &&
							(ofi.form == 2)	 ) {
							if (EquationUtilities.stringEqualsChar(child.getUData(), '\u03c3')) {
								child.setSemanticType(5);
								child.setSemanticForm(0);
								child.setSyntaxInfo(new SyntaxInfo(2));
								// Each continue also skips the syntax-info switch and the
								// recursion into this child.
								continue;
							}
							Box func = child;
							// The climb goes up through scripted function names, such as the base
							// of f², so that neighbours are looked up at the level where the whole
							// name sits.
							while (isFunctionName(func.getParent())) { func = func.getParent(); }
							Box next = (Box) func.getNextSibling(false);
							if (next != null) {
								int optype = PrimaryRuleSet.getOperatorType(next);
								if ((optype == 2) || (optype == 3)
									|| next.getUData().equals(")")) {
									child.setSemanticType(5);
									child.setSemanticForm(0);
									child.setSyntaxInfo(new SyntaxInfo(3));
									continue;
								}
							} else {
								Box prev = (Box) func.getPreviousSibling(false);
								if (prev != null) {
									int optype = PrimaryRuleSet.getOperatorType(prev);
									if ((optype == -1) || (optype == 2) || (optype == 3)) {
										child.setSemanticType(5);
										child.setSemanticForm(0);
										child.setSyntaxInfo(new SyntaxInfo(3));
										continue;
									}
								}
							}
						}
						child.setSemanticType(1);
					}
					child.setSemanticForm(ofi.form );
					child.setSemanticPrecedence(ofi.op.precedence);
				} else {  // if not single form operator
					// A multi-form operator keeps form 0 here. setChildFormAndPrecedences picks
					// prefix, postfix or infix later from its siblings.
					child.setSemanticType(1);
					child.setSemanticForm(0);
				}
			} 		//instanceof MI
			else if	(child.isSpaceLike()) {
				child.setSemanticType(4);
			}
			else {
				// Space-like children become type 4, and anything else that is not an operator
				// counts as an operand.
				child.setSemanticType(5); // anything else is an operand
			}
			switch (child.getSemanticType()) {
			case 1:
				// Syntax info follows the semantic type: operators 1, operands 2, fences 5,
				// everything else 4.
				child.setSyntaxInfo(new SyntaxInfo(1));
				break;
			case 2:
			case 3:
			case 6:
				child.setSyntaxInfo(new SyntaxInfo(5));
				break;
			case 5:
				child.setSyntaxInfo(new SyntaxInfo(2));
				break;
			default:
				child.setSyntaxInfo(new SyntaxInfo(4));
				break;
			}
			setChildTypes(child, markupType);
		}
	}

	/**
	 * Sets form and precedence of the children.
	 *
	 * Children that aren't top-level embellished operators take the
	 * form and precedence of the parent. Multi-form operators get
	 * their prefix, postfix or infix form from their siblings.
	 *
	 * @param root
	 */
	private static final void setChildFormAndPrecedences(Box root, int markupType) throws TNormalizationException {
		int nchildren = root.getNumChildren();

		for (int i = 0; i < nchildren; i++) {
			Box child = root.getChild(i);
			// if it's not an embellished op then set form an precedence
			// according to parent
			if (!BoxUtilities.isTopLevelEmbellishedOp(child)) {
				child.setSemanticForm(root.getSemanticForm());
				child.setSemanticPrecedence(root.getSemanticPrecedence());

			} else {
				// otherwise figure out what to set it to based on context
				// and semantics of operator
				if (child.getSemanticType() == 1
						&& OperatorDictionary.isMultiForm(child.opLookupString())) {
					Box l_sibling = null;
					int j;
					for (j = i-1; l_sibling == null && j >= 0; j--) {
						if (!root.getChild(j).isSpaceLike()) {
							l_sibling = root.getChild(j);
						}
					}
					Box r_sibling = null;
					for (j = i+1; r_sibling == null && j < nchildren; j++) {
						if (!root.getChild(j).isSpaceLike()) {
							r_sibling = root.getChild(j);
						}
					}

					OperatorProperty op;
					// The order is prefix, then postfix, then infix. In -x at the start of a row
					// there is no left sibling and x is a right operand, so - is prefix. In a - b
					// neither test holds, so it is infix.
					if (((op = OperatorDictionary.simpleLookUp("_pre_" + child.opLookupString())) != null)
						&& arePrefixOperatorSiblings(l_sibling, r_sibling)) {
						child.setSemanticForm(2);
						child.setSemanticPrecedence(op.precedence);
						continue;
					} else if (((op = OperatorDictionary.simpleLookUp("_post_" + child.opLookupString())) != null)
									 && arePostfixOperatorSiblings(l_sibling, r_sibling)) {
						child.setSemanticForm(3);
						child.setSemanticPrecedence(op.precedence);
						continue;
					} else {	// not postfix or a prefix
						op = OperatorDictionary.simpleLookUp(child.opLookupString());
						if (op == null) {
							if (markupType <= 3) {
								tNormalizeError(Messages.getString("this operator does not have an infix form"), child);
							} else {	   // otherwise default to infix
								child.setSemanticForm(1);
								child.setSemanticPrecedence(1);
								debugLog("+++++++ defaulting form and precedence");
							}
						} else {
							try {
								if (insureAreInfixOperatorSiblings(l_sibling, child, r_sibling)) {
									child.setSemanticForm(1);
									child.setSemanticPrecedence(op.precedence);
								}
							} catch (TNormalizationException insureException) {
								// Only markup type 4 falls back to infix with precedence 1. Other
								// types above 3 rethrow, and normalize then discards the error.
								if (markupType != 4) {
									throw insureException;
								}
								// for markup type 4, treat as infix
								child.setSemanticForm(1);
								child.setSemanticPrecedence(1);
								debugLog("+++++++ defaulting form and precedence");
							}
						}
					}
				}
				setChildFormAndPrecedences(child, markupType);
			}
		}
	}

	private static final int identifyTrailingArgsAndBvars(Box root, int opnum) {
		Box op = root.getChild(opnum);
		// An infix operator always takes exactly one trailing argument.
		if (op.getSemanticForm() == 1) { return 1; }  // standard case

		char opchar = '\000';
		if (op.isEmbellishedOp()) {
			Box core = BoxUtilities.getCoreOperator(op);
			opchar = (core.getUData().length() > 0 ? core.getUData().charAt(0) : '\000');
		}
		char testChar = '\000';
		if (op.children.size() != 0) {
			String foo = ((op.getChild(0)).getUData());
			if (foo.length() > 0) {
				testChar = (op.getChild(0)).getUData().charAt(0);
			}
		} else {
			// For a childless operator, this branch requires a non-empty UData.
			testChar = op.getUData().charAt(0);
		}
		// A mismatch is only logged. The result depends on opchar alone.
		if (testChar != opchar) {
			debugLog("+++++++++++  opChars differ: testChar = " + (int) testChar + " opchar=" + (int) opchar);
		}

		// Only an operator whose core starts with U+222B (integral sign) can take two trailing
		// arguments. The second one must sit exactly two places after the operator, with no space
		// in between.
		if (opchar != '\u222b') { return 1; } // single arg

		// Too few children after the operator for a second argument.
		if (opnum + 2 >= root.getNumChildren()) { return 1; }  // out of range

		Box arg2 = root.getChild(opnum + 2);
		// The second argument must be an operand.
		if (arg2.getSemanticType() != 5) { return 1; }  // default case

		// Retyping the second argument to 7 keeps it from counting as an ordinary operand (type 5)
		// afterwards.
		arg2.semantic_type = 7;
		// The caller extends the grouping by one child when 2 is returned.
		return 2;  // special case involving second arg + single bvar
	}

	/**
	 * Error handler for normalize.
	 *
	 * Throws a normalization error carrying the message and
	 * the box that is the source of the error.
	 * <P>
	 * Parameters:
	 * <PRE>
	 *   String s		 is the error message.
	 *   Box b 		 is an object that gives error source.
	 * </PRE>
	 */
	public static final void tNormalizeError(String s, Box b) throws TNormalizationException {
		// Every normalization failure is raised through here with the message and the box at
		// fault.
		throw new TNormalizationException(s, b);
	}

	/**
	 * Removes redundant MRows that have a single child, working
	 * depth first and moving the child into the MRow's place.
	 */
	public static final void stripWrappers(Box b) {
		// The default form strips every single-child MRow that has a parent.
		stripWrappers(b, false);
	}

	public static final void stripWrappers(Box b, boolean mrowOnly) {
		for (int i=0; i< b.children.size(); i++) {
			stripWrappers(b.getChild(i), mrowOnly);
		}

		if ((b.getNumChildren() == 1)
				&& (b.getParent() != null)
				&& (b.getClass().getName().equals("welmefen.schema.MRow"))
				&& (!mrowOnly || b.getChild(0).getClass().getName().equals("welmefen.schema.MRow"))) {
			int id = b.getBoxID();
			b.getParent().removeChildAt(id);
			Box child = b.removeChildAt(0);
			b.getParent().insertChildAt(child,id);
			if (b.getAttributeList() != null) {
				// The removed row's attributes carry over to the child that takes its place.
				child.appendAttributeList(b.getAttributeList());
			}
		}
	}

	/**
	 * Wraps the children of boxes inside MRow tags where
	 * the normalizer expects rows.
	 * <P>
	 * Parameters:
	 * <PRE>
	 *   Box b  is the Box that is required to be wrapped in MRows.
	 * </PRE>
	 */
	public static final void insertWrappers(Box b) {
		Box core;
		MRow mrow;
		boolean skipWrappers;

		// Templates and text nodes are never wrapped.
		if ((b instanceof Template) || (b instanceof TextNode)
			|| ((b.getClass().getName().equals("welmefen.schema.Box"))
				&& (b != b.my_view.root))) {
			return;
		}

		if (b instanceof MAction) {
			int type = ((MAction)b).getActionType();
			if (type == 2) {
				for (int i = 0; i < b.getNumChildren(); i++) {
					String className =  b.getChild(i).getClass().getName();
					if (!className.equals("welmefen.schema.MRow")) {
						mrow = new MRow(b);
						mrow.addChild(b.getChild(i));
						if (b.getChild(i).isReverseVideo()) {
							mrow.setReverseVideo(true);
						}
						b.setChild(mrow,i);
					}
				}
				// For action type 2, each non-row child gets its own row, and nothing below is
				// wrapped.
				return;
			} else if ((b.getNumChildren() > 1) && (type != 1)) {
				mrow = new MRow(b);
				for (int i = 0; i < b.getNumChildren(); i++) {
					mrow.addChild(b.getChild(i));
				}
				b.removeAllChildren();
				b.addChild(mrow);
				core = mrow;
			} else {
				core = ((MAction)b).getActiveChild();
				if ((core.getClass().getName().equals("welmefen.schema.MRow")) || (core instanceof MAction)) {
					;
				} else {
					int coreIndex = core.getBoxID();
					mrow = new MRow(b);
					mrow.addChild(core);
					b.setChild(mrow, coreIndex);
					if (core.isReverseVideo()) {
						mrow.setReverseVideo(true);
					}
				}
			}
			if (core.getNumChildren() > 0) {
				insertWrappers(core);
			}
			return;
		}

		String className = b.getClass().getName();
		int numChildren = b.getNumChildren();

		// rows, tables and fenced elements don't get wrappers for their children
		if(!(className.equals("welmefen.schema.MRow") || (b instanceof MTable) ||
			(b instanceof MTr) || (b instanceof MTd) ||
			(b instanceof MFenced)) ) {
			// Elements that take any number of children, other than MMultiscripts, get all
			// children in one row. This is skipped when the single child is already a row, MStyle
			// or placeholder, or when only one of several children is not a placeholder.
			if ((EEquation.getMaxNumChildren(className) >= Integer.MAX_VALUE)
				&& !(className.equals("welmefen.schema.MMultiscripts"))) {
				if (!((numChildren == 1) &&
						(b.getChild(0).getClass().getName().equals("welmefen.schema.MRow") ||
						(b.getChild(0).getClass().getName().equals("welmefen.schema.MStyle")) ||
							((b.getChild(0).getClass().getName().equals("welmefen.schema.Box"))))) ||
					  (numChildren > 1)) {
					skipWrappers = false;
					if (numChildren > 1) {
						int realNumChildren = 0;
						for (int i = 0; i < numChildren; i++) {
							String clsName = b.getChild(i).getClass().getName();
							if (!clsName.equals("welmefen.schema.Box")) {
								realNumChildren++;
							}
						}
						if (realNumChildren == 1) {
							skipWrappers = true;
						}
					}
					if (!skipWrappers) {
						mrow = new MRow(b);
						for (int i = 0; i < numChildren; ++i) {
							mrow.addChild(b.getChild(i));
						}

						// The new row is marked selected when all its children are selected.
						fixReverseVideo(mrow);

						b.removeAllChildren();
						b.addChild(mrow);

						// Text nodes move into the new row along with the children.
						for (int i = 0; i < b.getNumTextNodes(); i++) {
							mrow.addTextNode(b.getTextNode(i));
						}
						b.removeAllTextNodes();
					}
				}
			} else {
				// Fixed-arity elements get a row around each child separately.
				for (int i = 0; i < numChildren; i++) {
					className =	 b.getChild(i).getClass().getName();
					if (!((className.equals("welmefen.schema.MRow")) ||
							(className.equals("welmefen.schema.MStyle")) ||
								(className.equals("welmefen.schema.Box")))) {
						mrow = new MRow(b);
						mrow.addChild(b.getChild(i));
						if (b.getChild(i).isReverseVideo()) {
							mrow.setReverseVideo(true);
						}
						b.setChild(mrow, i);
					}
				}
			}
		}

		for (int i = 0; i < b.getNumChildren(); i++) {
			// Children of type 2 are not descended into.
			if (((Box) b.getChild(i)).type == 2) {
				continue;
			}
			insertWrappers(b.getChild(i));
		}
	}


	public static final boolean isPiecewiseLike(Box b) {
		if (!(b instanceof MTable) || b.getNumChildren() == 0) {
			return false;
		}
		for (int i = 0; i < b.getNumChildren(); i++) {
			Box mtr = b.getChild(i);

			// Each table row must have exactly two cells.
			if (mtr.getNumChildren() != 2) {
				return false;
			}

			// mtd's can either be wrapped or root
			Box mtd = mtr.getChild(1);
			// A cell whose only child is a row is unwrapped before testing.
			if (mtd.getNumChildren() == 1 && mtd.getChild(0) instanceof MRow) {
				mtd = mtd.getChild(0);
			}
			// An empty cell yields no child and fails this test. A matching table looks like rows
			// (x, "if x>0") and (0, "otherwise").
			if (!(mtd.getChild(0) instanceof MText
					&& (mtd.getChild(0).getAData().startsWith("if") || mtd.getChild(0).getAData().startsWith("otherwise")))) {
				return false;
			}
		}
		return true;
	}

	public static final void fixReverseVideo(Box b) {
		if( b.getNumChildren() == 0) {
			return;
		}

		// select the row when all its children are selected
		boolean isAllSelected = true;
		Box temp;
		for( int i=0; i<b.getNumChildren(); i++) {
			temp = b.getChild(i);

			// plain placeholder boxes are ignored
			if( !temp.getClass().getName().equals("welmefen.schema.Box") && !temp.isReverseVideo()) {
				isAllSelected = false;
				break;
			}
		}

		if( isAllSelected && !b.isReverseVideo()) {
			b.setReverseVideo(true);
		}
	}

	public static final void fixWrapperMRow(Box a, Box b) {
		// check for non-space siblings outside of a..b
		boolean before = false, after = false;
		Box root = a.getParent();
		int insertionPoint = a.getBoxID();
		for (int t = 0; t < insertionPoint; t++) {
			before |= !(root.getChild(t).isSpaceLike());
		}
		for (int t = b.getBoxID() + 1; t < root.getNumChildren(); t++) {
			after |= !(root.getChild(t).isSpaceLike());
		}
		boolean selectionFlag = a.isReverseVideo();
		for (int i = a.getBoxID() + 1; i <= b.getBoxID(); i++) {
			// Selection is kept only if a and every sibling up to b are selected.
			selectionFlag &= root.getChild(i).isReverseVideo();
			if (!selectionFlag) { break; }
		}
		// a and b must be siblings, with b after a. The wrap happens only when other non-space
		// siblings exist, since otherwise the parent already holds just this span.
		if ((before) || (after)) {
			MRow wrapper = new MRow(root);
			wrapper.backPtr = a.getBackPtr();
			wrapper.setReverseVideo(selectionFlag);
			wrapper.setSemanticType(5);
			while (root.getChild(insertionPoint) != b) {
				wrapper.addChild(root.removeChildAt(insertionPoint));
			}
			wrapper.addChild(root.removeChildAt(insertionPoint));
			// The wrapper takes a's slot and holds a through b in order.
			root.insertChildAt(wrapper, insertionPoint);
		}

	}

	/**
	 * Set up table for detecting function names that
	 * are not prebuilt into the normalization routine.
	 * @param s
	 */
	public static final void setFunctionNameList(String[] s) {
		// This replaces the list shared by every normalize call. A null list makes
		// isValidFunctionName throw.
		functionNameList = s;
	}

	private static final boolean isValidFunctionName(String s) {
		// Dictionary keywords are valid whatever functionNameList holds.
		if (MathMLDictionary.getFunctionKeyword(s) != -1) { return true; }
		for(int i = 0; i < functionNameList.length; i++) {
			if (functionNameList[i].equals(s)) { return true; }
		}
		return false;
	}

	private static boolean isForallOrExistsExpression(Box a, Box b) {

		Box coreOp;
		for (coreOp = a;
				(coreOp != null) && (coreOp.getClass().getName().equals("welmefen.schema.MRow"));
				coreOp = coreOp.getChild(0))
			;
		// The first children of exact MRows around a are unwrapped to reach the core operator.
		if((coreOp instanceof MO) &&
			(EquationUtilities.stringEqualsChar((coreOp).getUData(), '\u2200'))) {
			Box keyword;
			for(keyword = b.getParent().getChild(b.getBoxID()-1);
				(keyword != null) && (BoxUtilities.isWhiteSpace(keyword));
				keyword = b.getParent().getChild(keyword.getBoxID()-1));
			// The keyword is the nearest non-whitespace box before b, compared by its exact AData.
			if ((keyword.getAData()).equals(", then&nbsp;")) {
				return true;
			}
		}
		else if ((coreOp instanceof MO) &&
			(EquationUtilities.stringEqualsChar((coreOp).getUData(), '\u2203'))) {
			Box keyword;
			for(keyword = b.getParent().getChild(b.getBoxID()-1);
				(keyword != null) && (BoxUtilities.isWhiteSpace(keyword));
				keyword = b.getParent().getChild(keyword.getBoxID()-1));
			if ((keyword.getAData()).equals(", for which&nbsp;")) {
				return true;
			}
		}
		return false;
	}

	private static void debugLog(String msg) {
		// Logging is off; the flag is a local constant.
		boolean debug = false;
		if (debug) { System.out.println(msg); }
	}

	private static boolean isSimpleFunctionForm(Box a, Box b) {
		if(isMetaLParen(b)) {
			while((b != null) && (!(b.getUData().equals("(")))) {
				b = b.getChild(0);
			}
		}
		if (b == null) { return false; }
		Box temp = b; Box parent = temp.getParent(); Box c = parent.getChild(b.getBoxID()+1); Box d;
		while ((c != null) && (c.isSpaceLike()) && (c.getBoxID() < parent.getNumChildren()-2)) {
			c = parent.getChild(c.getBoxID()+1);
		}
		if (c == null) { return false; }
		d = parent.getChild(c.getBoxID()+1);
		while ((d != null) && (d.isSpaceLike()) && (d.getBoxID() < parent.getNumChildren()-1)) {
			d = parent.getChild(d.getBoxID()+1);
		}
		if (d == null) { return false; }
		// Only single-character forms match: f ( x ) does, f ( x + 1 ) and longer names do not.
		// Spaces between the parts are skipped.
		if ((a instanceof MI) && (a.getAData().length() == 1)
			&& ((c instanceof MI) || (c instanceof MN)) && (c.getAData().length() == 1)
			&& (b instanceof MO) && (b.getUData().equals("("))
			&& (d instanceof MO) && (d.getUData().equals(")"))) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isSameCaseLetters(Box a, Box b, Box c) {
		char aLetter, bLetter, cLetter;
		if ((a instanceof MI) && (b instanceof MI) && (c instanceof MI)) {
			// A name longer than one character maps to '0', which is neither case, so the test
			// fails.
			aLetter = (a.getUData().length() == 1 ? a.getUData().charAt(0) : '0');
			bLetter = (b.getUData().length() == 1 ? b.getUData().charAt(0) : '0');
			cLetter = (c.getUData().length() == 1 ? c.getUData().charAt(0) : '0');
			if ((Character.isLowerCase(aLetter)) &&
				(Character.isLowerCase(bLetter)) &&
				(Character.isLowerCase(cLetter))) {
				return true;
			} else if ((Character.isUpperCase(aLetter)) &&
					   (Character.isUpperCase(bLetter)) &&
					   (Character.isUpperCase(cLetter))) {
				// All three letters must share one case: A B C and a b c match, A b C does not.
				return true;
			}
		}
		return false;
	}

	public static boolean isMixedNumberSymbol(Box a, Box b) {
		if((a instanceof MN) && (BoxUtilities.isInteger(a.getUData()))
			&& (b instanceof MFrac) && (b.getChild(0) instanceof MN)
			&& (BoxUtilities.isInteger(b.getChild(0).getUData()))
			&& (b.getChild(1) instanceof MN)
			&& (BoxUtilities.isInteger(b.getChild(1).getUData()))) {
			// An integer followed by a fraction of two integers, such as 3 ½, is a mixed number.
			return true;
		}
		return false;
	}

	public static boolean isRepeatingDecimal(Box a, Box b) {
		if ((a instanceof MN) && (BoxUtilities.isDecimal(a.getUData()))
			&& (b instanceof MOver) && (b.getChild(0) instanceof MN)
			&& (BoxUtilities.isInteger(b.getChild(0).getUData()))
			&& (b.getChild(2) instanceof MO)
			&& (EquationUtilities.stringEqualsChar(b.getChild(2).getUData(), '\u00af'))) {
			return true;
		}
		return false;
	}
}
