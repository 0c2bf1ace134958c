package welmefen.parser.mathml;

import java.util.Hashtable;
import java.util.StringTokenizer;

import welmefen.app.Equation;
import welmefen.constants.TNormalizationException;
import welmefen.resources.Messages;
import welmefen.schema.Box;
import welmefen.schema.ContentBox;
import welmefen.schema.MEnclose;
import welmefen.schema.MStyle;
import welmefen.schema.MTable;
import welmefen.schema.MTd;
import welmefen.schema.MText;
import welmefen.schema.MTr;
import welmefen.schema.Normalizer;

public class P2CConverter implements P2CRuleConstants {
    /**
     * Last fallback in getContentHint, used after the inherited attribute and the equation's own
     * default.
     */
    private static Hashtable<String, String> defaultContentHints = new Hashtable<>();
    private static final String DEFAULT_VECTOR_INTERVAL_RULE = "interval";
    private static final String DEFAULT_LIST_INTERVAL_RULE = "interval";
    private static final String DEFAULT_MEAN_MOMENT_RULE = "mean";
    private static final String DEFAULT_CONJUGATE_MEAN_RULE = "conjugate";



    static {
      defaultContentHints.put("vector-interval-rule",DEFAULT_VECTOR_INTERVAL_RULE);
    	defaultContentHints.put("list-interval-rule",DEFAULT_LIST_INTERVAL_RULE);
    	defaultContentHints.put("mean-moment-rule",DEFAULT_MEAN_MOMENT_RULE);
    	defaultContentHints.put("conjugate-mean-rule",DEFAULT_CONJUGATE_MEAN_RULE);  	
    }

    /**
     * Core function that takes an Equation and tries to convert the Box tree on
     * the Equation to a MathML content markup tree represented as a content
     * markup tree.
     */
    public static void validateSyntax(Equation eq)
	    throws TNormalizationException, P2CConverterException {
	// convert requires a normalized tree, so layout and normalization must run first.
	eq.root.layout();
    Normalizer.normalize(eq.root);
	convert(eq.root, eq.markupRoot);

    }

    /**
     * Translates a presentation markup tree into content markup. <br>
     * <br>
     * Pre-conditions:
     * ------------------------------------------------------------<br>
     * The presentation tree must have been properly normalized.
     * 
     * <pre>
     * see Normalizer.normalize(Box b)
     * <br><br>
     * Post-conditions:
     * ------------------------------------------------------------<br>
     * p_tree will have a fully converted peer in the <i>under
     * construction</i> content markup tree that can be accessed at
     * c_tree.getRoot().
     * </pre>
     *  
     */
	public static void convert(Box p_tree, ContentBox c_tree)
			throws P2CConverterException {
		// Old content is cleared first so that converting again does not add to the previous
		// result.
		while (c_tree.children.size() > 0) {
			c_tree.removeChild();
		}

		// This changes p_tree in place. Space-like and non-keyword MText boxes are gone before any
		// rule sees the tree.
		removeSpacelikeElement(p_tree);
		processExpression(p_tree, c_tree);
	}

    /*
     * Here we assume that the children of the specified box are ordered from
     * left to right. Expressions like those in the initial branch are processed
     * using the appropriate rule.
     */
	public static void processExpression(Box p_subtree, ContentBox c_parent)
			throws P2CConverterException {
		processExpression(p_subtree, c_parent, 0);
	}

    /*
     * Here we assume that the children of the specified box are ordered from
     * left to right. Expressions like those in the initial branch are processed
     * using the appropriate rule.
     */
	public static void processExpression(Box p_subtree, ContentBox c_parent,
			int context) throws P2CConverterException {
		int rule = -1;
		if (p_subtree.isSpaceLike())
			return;
		// Hints are stored before any rule runs, so rules for this box and for its descendants can
		// read them through getContentHint.
		String hints = p_subtree
				.getExplicitAttribute((short) 45);
		if (hints != null) {
			setContentHints(hints, p_subtree);
		}
		// Context 1 marks function position. There the function-power rules are tried before the
		// primary rules.
		if (context == 1) {
			rule = FunctionRuleSet.getRuleMatch(p_subtree);
			if (rule != -1)
				FunctionRuleSet.applyRule(rule, p_subtree, c_parent);
		}
		if (rule == -1) {
			rule = PrimaryRuleSet.getRuleMatch(p_subtree);
			if (rule != -1)
				PrimaryRuleSet.applyRule(rule, p_subtree, c_parent);
		}

		if (rule == -1) {
			// The class name is compared exactly, so only plain Box counts here, not its
			// subclasses. These containers have no meaning of their own. Their children are
			// converted one by one into the same c_parent, in context 0.
			if (p_subtree.getClass().getName().equals("welmefen.schema.Box")
					|| (p_subtree instanceof MEnclose)
					|| (p_subtree instanceof MStyle)
					|| (p_subtree instanceof MTr)
					|| (p_subtree instanceof MTd)) { // process its children
				for (int i = 0; i < p_subtree.getNumChildren(); i++) {
					Box child = p_subtree.getChild(i);
					// Fences and commas are structural only and produce no content.
					if (!child.isSpaceLike() && !child.isLFence()
							&& !child.isRFence() && !child.isAFence()
							&& !child.getUData().equals(","))
						processExpression(child, c_parent);
				}
			} else if (p_subtree instanceof MTable) {
				throw new P2CConverterException(
						Messages.getString("Ambiguous matrix"), p_subtree); //$NON-NLS-1$
			} else {
				throw new P2CConverterException(
						Messages.getString("Malformed expression"), p_subtree); //$NON-NLS-1$
			}
		}
	}


    /*
     * Recursively removes space-like boxes and MText boxes that are not
     * condition keywords.
     */
    public static void removeSpacelikeElement(Box p_tree) {
  		// The node removes itself from its parent by its box ID, and its own children are still
  		// visited afterwards.
  		if ( p_tree instanceof MText ) {
  			if ( !((MText)p_tree).isConditionKeyword() ) {
  				p_tree.getParent().removeChildAt(p_tree.getBoxID());
  			}
  		} else if (p_tree.isSpaceLike() ) {
  				p_tree.getParent().removeChildAt(p_tree.getBoxID());
  		}
  		// Children are visited from last to first. A child that removes itself then shifts only
  		// siblings that have already been visited.
  		for (int i = p_tree.getNumChildren() - 1; i >= 0; i--)
  			removeSpacelikeElement(p_tree.getChild(i));
  	}
  	public static String getContentHint(String key, Box b) {
		String value = b.getInheritedAttributeByName(key);
		if (value == null) {
			// The owner document must be an Equation, or this cast fails.
			Equation eq = (Equation)b.getOwnerDocument();
			value = eq.getDefaultContentHint(key);
		}
		if (value == null) {
			value = defaultContentHints.get(key);
		}
		// Null if no level defines the key.
		return value;
  	}
  	
	public static void setContentHints(String hints, Box b ) {
		// The whole string is lowercased and split on commas into "key:value" pairs. For example,
		// "Mean-Moment-Rule: Moment, foo" sets mean-moment-rule to moment and ignores foo.
		StringTokenizer st = new StringTokenizer(hints.toLowerCase(),",");
		while (st.hasMoreTokens()) {
			String hint = st.nextToken().trim();
			
			int index = hint.indexOf(":");
			// index > 0 requires a non-empty key. The value is everything after the first colon.
			// Invalid pairs are dropped silently.
			if (index > 0) {
				String key = hint.substring(0,index).trim();
				String value = hint.substring(index + 1).trim();
				if ( isValidContentHint(key,value)) {
					b.setInheritedAttributeByName(key,value);
				}
			}
		}
  	}
  	public static boolean isValidContentHint(String key, String value) {
    	// Each key allows exactly two values. Unknown keys are always rejected.
    	if ( key.equals("vector-interval-rule") ) {
			if (value.equals("interval") || value.equals("vector") ) {
				return true;
			}
		} else if ( key.equals("list-interval-rule")) {
			if (value.equals("interval") || value.equals("list") ) {
				return true;
			}
		} else if ( key.equals("mean-moment-rule")) {
			if (value.equals("mean") || value.equals("moment") ) {
				return true;
			}
		} else if ( key.equals("conjugate-mean-rule")) {
			if (value.equals("mean") || value.equals("conjugate") ) {
				return true;
			}
		}
		return false;
  	}

}
