package welmefen.parser.mathml;

import welmefen.constants.AttributeConstants;
import welmefen.schema.Box;
import welmefen.schema.ContentBox;
import welmefen.schema.MRow;

// subclasses of P2CRuleSet implement each rule set used for converting
// various expressions in the presentation MathML markup.
public abstract class P2CRuleSet implements AttributeConstants, MathMLConstants, 
	P2CRuleConstants {

    /*
     * These methods are used by the subclasses (ruleset classes) and the
     * converter class
     */

    /*
     * return the left most non-child of a tree
     */
    protected static Box findLeftMostTerminal(Box startbox) {
	// Follows child 0 down to a leaf. If startbox has no children, startbox itself is returned.
	Box terminal = startbox;
	while (terminal.getNumChildren() > 0)
	    terminal = terminal.getChild(0);
	return terminal;
    }

    /*
     * return the right most non-child of a tree (right descendant)
     */
    protected static Box findRightMostTerminal(Box startbox) {
	Box terminal = startbox;
	// Also handles a null children list, which the leftmost version does not check.
	while ((terminal.children != null) && (terminal.children.size() > 0))
	    terminal = terminal.children.lastElement();
	return terminal;
    }

    /*
     * Reduces redundant nested mrow objects: follows a chain of MRows that
     * each have exactly one child and returns the innermost MRow of that chain.
     */
    protected static Box removeNestedMRows(Box startbox) {
	// For example, mrow(mrow(mrow(x))) returns the innermost mrow, the one holding x.
	if (!(startbox instanceof MRow))
	    return startbox;
	int nchildren = startbox.getNumChildren();
	if (nchildren != 1) // return if this node has more than one child
	    return startbox;

	// mrow node has only one child. Now, see if this child is also an MRow
	if (startbox.getChild(0) instanceof MRow) {
	    return removeNestedMRows(startbox.getChild(0));
	} else {
	    return startbox;
	}

    }

    /**
     * Creates a new ContentBox whose local name is <i>apply </i>. The fields
     * ppeer and cpeer are set here. These records provide
     * appropriate references for evaluating content markup produced from
     * subsequent rule matches.
     * 
     * <pre>
     * Pre-conditions:
     *     parent: parent Box in the content markup tree.
     *     p_peer: associated peer in the presentation markup tree.
     * <br><br>
     * Post-conditions:
     *  The new ContentBox named <i>apply </i> has been created and attached to 
     *  parent.
     * </pre>
     */
    protected static ContentBox makeApplyBox(ContentBox parent, Box p_peer) {
	ContentBox applybox = new ContentBox(parent, (short) 171,
		0);
	applybox.empty = false;
	// The box is attached to parent and the peers are linked both ways before it is returned.
	// Callers may later point p_peer.cpeer elsewhere.
	parent.addChild(applybox);
	applybox.ppeer = p_peer;
	p_peer.cpeer = applybox;
	return applybox;
    }

    public static void convertError(String s, Box b)
	    throws P2CConverterException {
	// Never returns normally.
	throw new P2CConverterException(s, b);
    }

}
