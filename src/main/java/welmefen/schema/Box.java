package welmefen.schema;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

import welmefen.action.SyntaxInfo;
import welmefen.app.EEquation;
import welmefen.app.Equation;
import welmefen.constants.AttributeConstants;
import welmefen.constants.ColorDictionary;
import welmefen.constants.EntityNames;
import welmefen.constants.FontMapper;
import welmefen.constants.OperatorProperty;
import welmefen.dom.MathMLDOMNamedNodeMap;
import welmefen.dom.MathMLDOMNodeList;
import welmefen.editor.Cursor;
import welmefen.fonts.ExtendedChar;
import welmefen.fonts.FontBroker;
import welmefen.util.AttributeLinkList;
import welmefen.util.BoxUtilities;
import welmefen.util.OutputHandlerInterface;

/**
 * The base of the MathML layout tree, and also its DOM element. Every element box extends it;
 * a plain Box is the root of a tree (it prints as <code>math</code>), an empty script or radix
 * slot, or a container whose children form one row.
 * <p>
 * <b>Tree.</b> <code>children</code> holds the child boxes in order; each child knows its
 * <code>parent</code> and its index there (<code>boxID</code>). Comments, processing
 * instructions and foreign markup are TextNodes kept apart from the children: in a token at a
 * position in its data, elsewhere before the child of index <code>posInChildren</code>. Rows that
 * show them (addDisplayTextNodeAsChild) put the displayable ones among their children while laid
 * out. A TextNode that is not a child has boxID -1.
 * <p>
 * <b>Data.</b> A token keeps its text twice: <code>adata</code> as written (entity references
 * kept) and <code>udata</code> as characters, one character per character or reference of adata.
 * <code>data</code> holds the glyphs built from udata by setData().
 * <p>
 * <b>Attributes.</b> <code>attributeList</code> holds the attributes written on the element, by
 * the short keys of AttributeConstants. A value is looked up in the internal attributes the line
 * breaking sets, then in the element's own attributes, then in the attribute environments of the
 * element and of its ancestors (an mstyle opens one from its attributes, and the root one holds
 * the equation defaults), and last among the defaults (getAttributeDefaultValue). A value equal to
 * INHERITED or AUTOMATIC counts as not set. getAttributeByKey also turns lengths with units into
 * numbers of the attribute's unit (em or ex); getAttributeAsString gives the text as it stands.
 * <p>
 * <b>Layout and painting.</b> layout() clears the metrics and calls size(), which sizes the box
 * (laying out its children first), then position(), which places the children relative to the
 * box. left and top are the box's place in its parent, ascent and descent are measured from the
 * baseline. paint(g, baseleft, basetop) draws the box at its parent's origin plus left and top,
 * moved by the view offsets and by the painting offsets the line breaking sets on a box and its
 * ancestors. The default is a row: children side by side on a common baseline.
 */
public class Box implements Element {

    /** The box this one is a child of; null for the root. */
    public Box parent = null;
    /** The child boxes in order. */
    public Vector<Box> children = new Vector<Box>();
    /** The comments, instructions and foreign markup of this element, ordered by position. */
    private Vector<TextNode> textNodes = new Vector<TextNode>();
    /** The equation view the box belongs to. */
    public Equation my_view = null;

    /** Place in the parent and metrics, in pixels. */
    public int left = 0;
    public int top = 0;
    public int width = 0;
    public int ascent = 0;
    public int descent = 0;
    public int height = 0;
    /** Script depth: 0 at the top, one more in each script or fraction level. */
    public int depth = 0;
    /** Height of an 'x' in the box's font. */
    public int xheight = 0;
    /** Place on the face where the box was painted last. */
    public int absleft = 0;
    public int abstop = 0;

    public Color fgcolor = null;
    public Color bgcolor = null;

    /** The font the box lays out with, its metrics and precedence (FontBroker). */
    public Font fn = null;
    public FontMetrics fm = null;
    public int font_prec = FontBroker.PREFER_SYMFONTS;
    public boolean useNewFontSystem = false;

    /** Attributes written on the element. */
    public AttributeLinkList attributeList = new AttributeLinkList(this);
    /** Attributes this box hands down to itself and its descendants. */
    public AttributeLinkList attributeEnvironment = new AttributeLinkList();
    /** Attributes set by the layout itself (line breaking); never written out. */
    private AttributeLinkList internalAttributes = new AttributeLinkList();

    /** Character data: as written, and as characters. */
    public String adata = "";
    public String udata = "";
    /** The glyphs of udata. */
    public ExtendedChar[] data = new ExtendedChar[0];

    /** Index in the parent's children, -1 when not a child. */
    public int boxID = -1;
    public int type = 0;
    public int kind = 0;

    /** The twin in the presentation tree (ppeer) or content tree (cpeer). */
    public Box ppeer = null;
    public Box cpeer = null;
    /** The box this one is a copy of. */
    public Box backPtr = null;

    public boolean embellished_op = false;
    public boolean is_spacelike = false;
    public boolean atomic = true;
    public boolean italic = false;
    public boolean reverse_video = false;
    /** The element is written as an empty tag. */
    public boolean emptyTag = false;
    public int breakLookAhead = 0;

    public SyntaxInfo syntax_info = null;
    public int semantic_type = 0;
    public int semantic_form = 0;
    public int semantic_prec = 0;
    public int semantic_fencetype = 0;

    /** Painting offsets set by line breaking. */
    private int hOffset = 0;
    private int vOffset = 0;
    /** Set when forced breaks wrapped the box into several lines. */
    private boolean lineWrapped = false;
    private int singleLineHeight = 0;

    private Hashtable<String, Object> userData = null;
    /** The DOM view of the attributes, made when first asked for. */
    protected NamedNodeMap attributeMap = null;

    /** x-heights of the fonts used so far. */
    private static final Hashtable<Font, Integer> xHeights = new Hashtable<Font, Integer>();

    /** Default values of the attributes, by name. Attributes not listed default to "". */
    private static final Hashtable<String, String> DEFAULTS = new Hashtable<String, String>();

    static {
        DEFAULTS.put("linethickness", "1");
        DEFAULTS.put("numalign", "center");
        DEFAULTS.put("denomalign", "center");
        DEFAULTS.put("bevelled", "false");
        DEFAULTS.put("displaystyle", "false");
        DEFAULTS.put("lquote", "\"");
        DEFAULTS.put("rquote", "\"");
        DEFAULTS.put("align", "axis");
        DEFAULTS.put("rowalign", "baseline");
        DEFAULTS.put("columnalign", "center");
        DEFAULTS.put("groupalign", "{left}");
        DEFAULTS.put("alignmentscope", "true");
        DEFAULTS.put("rowspacing", "1.0ex");
        DEFAULTS.put("columnspacing", "0.8em");
        DEFAULTS.put("rowlines", "none");
        DEFAULTS.put("columnlines", "none");
        DEFAULTS.put("frame", "none");
        DEFAULTS.put("framespacing", "0.4em 0.5ex");
        DEFAULTS.put("equalrows", "true");
        DEFAULTS.put("equalcolumns", "true");
        DEFAULTS.put("side", "right");
        DEFAULTS.put("minlabelspacing", "0.8em");
        DEFAULTS.put("rowspan", "1");
        DEFAULTS.put("columnspan", "1");
        DEFAULTS.put("edge", "left");
        DEFAULTS.put("selection", "1");
        DEFAULTS.put("display", "inline");
        DEFAULTS.put("linebreak", "auto");
        DEFAULTS.put("indentalign", "auto");
        DEFAULTS.put("indentshift", "0");
        DEFAULTS.put("indentalignfirst", "indentalign");
        DEFAULTS.put("indentshiftfirst", "indentshift");
        DEFAULTS.put("indentalignlast", "indentalign");
        DEFAULTS.put("indentshiftlast", "indentshift");
    }

    /** Named spaces in eighteenths of an em. */
    private static final String[] NAMED_SPACES = { "veryverythinmathspace", "verythinmathspace",
        "thinmathspace", "mediummathspace", "thickmathspace", "verythickmathspace",
        "veryverythickmathspace" };

    //////////////////////////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////////////////////////

    public Box() {
    }

    /**
     * A box for the given parent's view. The box is not added to the parent's children.
     */
    public Box(Box parent) {
        this.parent = parent;
        if (parent != null) {
            my_view = parent.my_view;
        }
    }

    /**
     * A box of the given view with no parent, such as the root.
     */
    public Box(Equation view) {
        my_view = view;
    }

    //////////////////////////////////////////////////////////////////////
    // Children
    //////////////////////////////////////////////////////////////////////

    public Box getParent() {
        return parent;
    }

    public void setParent(Box p) {
        parent = p;
    }

    public int getNumChildren() {
        return children.size();
    }

    /**
     * @return the child at index i, or null when there is none
     */
    public Box getChild(int i) {
        if (i < 0 || i >= children.size()) {
            return null;
        }
        return children.elementAt(i);
    }

    public int getChildIndex(Box b) {
        return children.indexOf(b);
    }

    public int getBoxID() {
        return boxID;
    }

    public boolean isFirstChild() {
        return parent != null && boxID == 0;
    }

    public boolean isLastChild() {
        return parent != null && boxID >= 0 && boxID == parent.getNumChildren() - 1;
    }

    /**
     * Appends b to the children; b takes this box as parent.
     */
    public void addChild(Box b) {
        children.addElement(b);
        b.parent = this;
        b.boxID = children.size() - 1;
    }

    /**
     * Inserts b before the child at index pos. Comments and other text nodes placed at that
     * child stay before it: only the ones after it move along.
     */
    public void insertChildAt(Box b, int pos) {
        int e = elementIndex(pos);
        children.insertElementAt(b, pos);
        b.parent = this;
        for (int i = 0; i < textNodes.size(); i++) {
            TextNode t = textNodes.elementAt(i);
            if (t.boxID < 0 && t.getPosInChildren() > e) {
                t.setPosInChildren(t.getPosInChildren() + 1);
            }
        }
        renumber();
    }

    /**
     * Inserts b before the child at index pos, after the first childOffset text nodes: the text
     * nodes at that place from index childOffset on come after b.
     */
    public void insertChildAt(Box b, int pos, int childOffset) {
        int e = elementIndex(pos);
        children.insertElementAt(b, pos);
        b.parent = this;
        for (int i = 0; i < textNodes.size(); i++) {
            TextNode t = textNodes.elementAt(i);
            if (t.boxID < 0
                && (t.getPosInChildren() > e || (t.getPosInChildren() == e && i >= childOffset))) {
                t.setPosInChildren(t.getPosInChildren() + 1);
            }
        }
        renumber();
    }

    /**
     * Puts b in place of the child at index i.
     */
    public void setChild(Box b, int i) {
        children.setElementAt(b, i);
        b.parent = this;
        b.boxID = i;
    }

    /**
     * Removes the child at index i; text nodes after it move back one place. The removed box
     * keeps its parent and its index, so that the place it was taken from can be found.
     *
     * @return the removed child, or null when there is none
     */
    public Box removeChildAt(int i) {
        if (i < 0 || i >= children.size()) {
            return null;
        }
        int e = elementIndex(i);
        Box b = children.elementAt(i);
        children.removeElementAt(i);
        if (!(b instanceof TextNode)) {
            for (int k = 0; k < textNodes.size(); k++) {
                TextNode t = textNodes.elementAt(k);
                if (t.boxID < 0 && t.getPosInChildren() > e) {
                    t.setPosInChildren(t.getPosInChildren() - 1);
                }
            }
        }
        if (b instanceof TextNode) {
            b.boxID = -1;
        }
        renumber();
        return b;
    }

    /**
     * Removes the last child.
     *
     * @return the removed child, or null when there is none
     */
    public Box removeChild() {
        return removeChildAt(children.size() - 1);
    }

    /**
     * Empties the child list. The former children keep their parent, as they are usually moved
     * into another box first.
     */
    public void removeAllChildren() {
        children.removeAllElements();
    }

    /**
     * @return the children that are elements, without the text nodes shown among them
     */
    public Vector<Box> getAllChildren() {
        Vector<Box> v = new Vector<Box>();
        for (int i = 0; i < children.size(); i++) {
            Box b = children.elementAt(i);
            if (!(b instanceof TextNode)) {
                v.addElement(b);
            }
        }
        return v;
    }

    /**
     * The right-most leaf under this box, following the last children.
     */
    public Box getBoxObjectOfRightMostChild() {
        Box b = this;
        while (b.getNumChildren() > 0) {
            b = b.getChild(b.getNumChildren() - 1);
        }
        return b;
    }

    /**
     * Takes the selection out of the tree: the selected box, or for a run of selected siblings a
     * row (kind 3) holding them. What is taken keeps the parent and the index it was taken from.
     *
     * @return the selection, or null when nothing is selected
     */
    public Box cutSelected() {
        return takeSelected(true);
    }

    /**
     * A copy of the selection, not selected itself: of the selected box, or for a run of selected
     * siblings a row (kind 3) holding copies of them.
     *
     * @return the copy, or null when nothing is selected
     */
    public Box copySelected() {
        return takeSelected(false);
    }

    private Box takeSelected(boolean cut) {
        Box p = findSelectionParent(this);
        if (p == null) {
            return null;
        }
        int first = 0;
        while (!p.getChild(first).isReverseVideo()) {
            first++;
        }
        int last = first;
        while (last + 1 < p.getNumChildren() && p.getChild(last + 1).isReverseVideo()) {
            last++;
        }
        if (first == last) {
            Box b = p.getChild(first);
            if (cut) {
                p.removeChildAt(first);
                return b;
            }
            Box c = b.getCopy();
            c.setReverseVideoRecursive(false);
            return c;
        }
        Box holder = new MRow(p);
        holder.boxID = first;
        for (int i = first; i <= last; i++) {
            Box c;
            if (cut) {
                c = p.removeChildAt(first);
            } else {
                c = p.getChild(i).getCopy();
                c.setReverseVideoRecursive(false);
            }
            holder.addChild(c);
        }
        holder.boxID = first;
        return holder;
    }

    /** The first box, in document order, with a selected child. */
    private static Box findSelectionParent(Box b) {
        for (int i = 0; i < b.getNumChildren(); i++) {
            if (b.getChild(i).isReverseVideo()) {
                return b;
            }
        }
        for (int i = 0; i < b.getNumChildren(); i++) {
            Box p = findSelectionParent(b.getChild(i));
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /** The children that are shown; a line break rewrite shows another box instead. */
    public Box getDisplayChild(int n) {
        return getChild(n);
    }

    public int getDisplayChildIndex(Box b) {
        return getChildIndex(b);
    }

    public int getNumDisplayChildren() {
        return children.size();
    }

    /**
     * The next sibling; when skipSpaceLike is set, space-like siblings are passed over.
     */
    public Node getNextSibling(boolean skipSpaceLike) {
        if (parent == null) {
            return null;
        }
        int i = parent.children.indexOf(this);
        if (i < 0) {
            return null;
        }
        Box b = parent.getChild(i + 1);
        while (skipSpaceLike && b != null && b.isSpaceLike()) {
            b = parent.getChild(b.boxID + 1);
        }
        return b;
    }

    /**
     * The previous sibling; when skipSpaceLike is set, space-like siblings are passed over.
     */
    public Node getPreviousSibling(boolean skipSpaceLike) {
        if (parent == null) {
            return null;
        }
        int i = parent.children.indexOf(this);
        if (i < 0) {
            return null;
        }
        Box b = parent.getChild(i - 1);
        while (skipSpaceLike && b != null && b.isSpaceLike()) {
            b = parent.getChild(b.boxID - 1);
        }
        return b;
    }

    /** Sets every child's boxID to its index. */
    private void renumber() {
        for (int i = 0; i < children.size(); i++) {
            children.elementAt(i).boxID = i;
        }
        syncTextNodePositions();
    }

    /** The number of element children before index pos of the child list. */
    private int elementIndex(int pos) {
        int e = 0;
        for (int i = 0; i < pos && i < children.size(); i++) {
            if (!(children.elementAt(i) instanceof TextNode)) {
                e++;
            }
        }
        return e;
    }

    /** Text nodes shown among the children take the position they are shown at. */
    private void syncTextNodePositions() {
        int e = 0;
        for (int i = 0; i < children.size(); i++) {
            Box b = children.elementAt(i);
            if (b instanceof TextNode) {
                ((TextNode) b).setPosInChildren(e);
            } else {
                e++;
            }
        }
    }

    //////////////////////////////////////////////////////////////////////
    // Text nodes
    //////////////////////////////////////////////////////////////////////

    /**
     * Adds a text node, keeping the nodes ordered by position: in a token by the place in the
     * data, elsewhere by the child it comes before. A node goes after the nodes at its place.
     */
    public void addTextNode(TextNode t) {
        int i = textNodes.size();
        while (i > 0 && textNodePos(textNodes.elementAt(i - 1)) > textNodePos(t)) {
            i--;
        }
        textNodes.insertElementAt(t, i);
        t.parent = this;
        t.boxID = -1;
    }

    private int textNodePos(TextNode t) {
        return (type == 2) ? t.getPosInUData() : t.getPosInChildren();
    }

    public int getNumTextNodes() {
        return textNodes.size();
    }

    /**
     * @return the text node at index i, or null when there is none
     */
    public TextNode getTextNode(int i) {
        if (i < 0 || i >= textNodes.size()) {
            return null;
        }
        return textNodes.elementAt(i);
    }

    public int getTextNodeIndex(Box b) {
        return textNodes.indexOf(b);
    }

    public TextNode getLastTextNode() {
        return getTextNode(textNodes.size() - 1);
    }

    public boolean hasTextNodes() {
        return textNodes.size() > 0;
    }

    public Vector<TextNode> getAllTextNodes() {
        return new Vector<TextNode>(textNodes);
    }

    /**
     * Removes the text nodes, also from the children they are shown among.
     */
    public void removeAllTextNodes() {
        removeTextNodeChildren();
        textNodes.removeAllElements();
    }

    /**
     * Whether text nodes can be shown in this box: in the data of an identifier, number or text,
     * or among the children of a row.
     */
    public boolean canDisplayTextNode() {
        return (this instanceof MI) || (this instanceof MN) || (this instanceof MStyle)
            || (this instanceof MEnclose) || (this instanceof MError);
    }

    /**
     * The text nodes that are shown under the current settings of the view.
     */
    public int getNumDisplayTextNodes() {
        if (!canDisplayTextNode()) {
            return 0;
        }
        int n = 0;
        for (int i = 0; i < textNodes.size(); i++) {
            if (textNodes.elementAt(i).isDisplayable()) {
                n++;
            }
        }
        return n;
    }

    /**
     * @return the shown text node of index i, or null when there is none
     */
    public TextNode getDisplayTextNode(int i) {
        if (i < 0 || !canDisplayTextNode()) {
            return null;
        }
        int n = 0;
        for (int k = 0; k < textNodes.size(); k++) {
            TextNode t = textNodes.elementAt(k);
            if (t.isDisplayable()) {
                if (n == i) {
                    return t;
                }
                n++;
            }
        }
        return null;
    }

    public int getDisplayTextNodeIndex(Box b) {
        if (!canDisplayTextNode()) {
            return -1;
        }
        int n = 0;
        for (int k = 0; k < textNodes.size(); k++) {
            TextNode t = textNodes.elementAt(k);
            if (t.isDisplayable()) {
                if (t == b) {
                    return n;
                }
                n++;
            }
        }
        return -1;
    }

    public TextNode getLastDisplayTextNode() {
        return getDisplayTextNode(getNumDisplayTextNodes() - 1);
    }

    /**
     * Puts the shown text nodes among the children, each before the child it belongs in front
     * of, so that they are laid out and painted with the row. The nodes placed by an earlier call
     * are taken out first.
     */
    public void addDisplayTextNodeAsChild() {
        removeTextNodeChildren();
        int elements = children.size();
        int placed = 0;
        for (int k = 0; k < textNodes.size(); k++) {
            TextNode t = textNodes.elementAt(k);
            if (t.isDisplayable()) {
                int pos = Math.min(Math.max(t.getPosInChildren(), 0), elements);
                children.insertElementAt(t, pos + placed);
                t.parent = this;
                placed++;
            }
        }
        if (placed > 0) {
            renumber();
        }
    }

    /** Takes the text nodes out of the children. */
    private void removeTextNodeChildren() {
        boolean removed = false;
        for (int i = children.size() - 1; i >= 0; i--) {
            if (children.elementAt(i) instanceof TextNode) {
                children.elementAt(i).boxID = -1;
                children.removeElementAt(i);
                removed = true;
            }
        }
        if (removed) {
            renumber();
        }
    }

    /**
     * Runs checkTextNodes on this box and everything in it.
     */
    public void checkTextNodesRecursive() {
        checkTextNodes();
        for (int i = 0; i < children.size(); i++) {
            getChild(i).checkTextNodesRecursive();
        }
    }

    /**
     * Puts the text nodes in order again after they were moved into this box: they take this box
     * as parent, and positions past the data are brought back to its end.
     */
    public void checkTextNodes() {
        Vector<TextNode> nodes = new Vector<TextNode>(textNodes);
        textNodes.removeAllElements();
        for (int i = 0; i < nodes.size(); i++) {
            TextNode t = nodes.elementAt(i);
            if (type == 2) {
                if (t.getPosInUData() > udata.length()) {
                    t.setPosInUData(udata.length());
                    t.setPosInAData(adata.length());
                }
                if (t.getPosInUData() < 0) {
                    t.setPosInUData(0);
                    t.setPosInAData(0);
                }
            }
            addTextNode(t);
        }
    }

    //////////////////////////////////////////////////////////////////////
    // Character data
    //////////////////////////////////////////////////////////////////////

    public String getAData() {
        return adata;
    }

    public void setAData(String s) {
        adata = s;
    }

    public String getUData() {
        return udata;
    }

    public void setUData(String s) {
        udata = s;
    }

    /**
     * Appends text as written (entity references allowed) to adata, and its characters to udata.
     */
    public void addData(String s) {
        adata = adata + s;
        udata = udata + toUnicode(s);
    }

    /**
     * Replaces the data with the given text.
     */
    public void replaceData(String s) {
        adata = "";
        udata = "";
        addData(s);
        setData();
    }

    /**
     * Inserts text as written at character position pos of the data. The text nodes at that
     * position come after it.
     *
     * @return the number of characters inserted
     */
    public int insertData(String s, int pos) {
        return insertData(s, pos, 0);
    }

    /**
     * Inserts text as written at character position pos of the data, after the first
     * childOffset text nodes at that position.
     *
     * @return the number of characters inserted
     */
    public int insertData(String s, int pos, int childOffset) {
        if (pos < 0) {
            pos = 0;
        }
        if (pos > udata.length()) {
            pos = udata.length();
        }
        int k = adataIndex(pos);
        String u = toUnicode(s);
        udata = udata.substring(0, pos) + u + udata.substring(pos);
        adata = adata.substring(0, k) + s + adata.substring(k);
        for (int i = 0; i < textNodes.size(); i++) {
            TextNode t = textNodes.elementAt(i);
            if (t.getPosInUData() > pos || (t.getPosInUData() == pos && i >= childOffset)) {
                t.setPosInUData(t.getPosInUData() + u.length());
                t.setPosInAData(t.getPosInAData() + s.length());
            }
        }
        setData();
        return u.length();
    }

    /**
     * Removes the character at position pos of the data, with its reference in adata.
     */
    public void removeData(int pos) {
        if (pos < 0 || pos >= udata.length()) {
            return;
        }
        int[] k = getAdataIdx(pos);
        udata = udata.substring(0, pos) + udata.substring(pos + 1);
        adata = adata.substring(0, k[0]) + adata.substring(k[1]);
        for (int i = 0; i < textNodes.size(); i++) {
            TextNode t = textNodes.elementAt(i);
            if (t.getPosInUData() > pos) {
                t.setPosInUData(t.getPosInUData() - 1);
                t.setPosInAData(t.getPosInAData() - (k[1] - k[0]));
            }
        }
        setData();
    }

    /**
     * The start and end in adata of the text of character pos of udata: a reference "&...;" or a
     * single character.
     */
    public int[] getAdataIdx(int pos) {
        int start = adataIndex(pos);
        int end = adataIndex(pos + 1);
        return new int[] { start, end };
    }

    /** The place in adata where character pos of udata starts. */
    private int adataIndex(int pos) {
        int k = 0;
        for (int i = 0; i < pos && k < adata.length(); i++) {
            k = nextAdataIndex(k);
        }
        return k;
    }

    /** The place in adata after the character or reference starting at k. */
    private int nextAdataIndex(int k) {
        if (adata.charAt(k) == '&') {
            int j = adata.indexOf(';', k);
            if (j > 0) {
                return j + 1;
            }
        }
        return k + 1;
    }

    /**
     * Builds the glyphs of the data.
     */
    public void setData() {
        data = new ExtendedChar[udata.length()];
        for (int i = 0; i < udata.length(); i++) {
            data[i] = FontMapper.get(udata.charAt(i));
        }
    }

    public int getDataLength() {
        return udata.length();
    }

    /**
     * The characters of the data and the shown text nodes together.
     */
    public int getTotalDataLength() {
        return getDataLength() + getNumDisplayTextNodes();
    }

    /**
     * @return the glyph of character i, or null when there is none
     */
    public ExtendedChar getData(int i) {
        if (i < 0 || i >= data.length) {
            return null;
        }
        return data[i];
    }

    /**
     * The advance of glyph i; the first glyph also takes its left side bearing.
     */
    public int charWidth(int i) {
        int w = BoxUtilities.getAdvance(data, i);
        if (i == 0) {
            w += BoxUtilities.getLSB(data, 0);
        }
        return w;
    }

    /**
     * The width of the first n characters and of the shown text nodes before character n.
     */
    public int getDataWidth(int n) {
        int w = 0;
        for (int i = 0; i < n && i < data.length; i++) {
            w += charWidth(i);
        }
        for (int i = 0; i < getNumDisplayTextNodes(); i++) {
            TextNode t = getDisplayTextNode(i);
            if (t.getPosInUData() < n) {
                w += t.getWidth();
            }
        }
        return w;
    }

    /**
     * Turns text as written into characters: entity references by name ("&alpha;"), decimal
     * ("&#945;") and hexadecimal ("&#x3B1;") become one character each. In a token written in a
     * script, fraktur or double-struck variant the letters become the characters of that
     * alphabet.
     */
    private String toUnicode(String s) {
        StringBuffer sb = new StringBuffer();
        String variant = (type == 2) ? getAttributeAsString((short) 83) : "";
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int j = (c == '&') ? s.indexOf(';', i) : -1;
            if (j > i) {
                String name = s.substring(i + 1, j);
                if (name.startsWith("#")) {
                    int code = 0xFFFD;
                    try {
                        if (name.startsWith("#x") || name.startsWith("#X")) {
                            code = Integer.parseInt(name.substring(2), 16);
                        } else {
                            code = Integer.parseInt(name.substring(1));
                        }
                    } catch (NumberFormatException e) {
                    }
                    // udata keeps one character per reference
                    c = (code >= 0 && code <= 0xFFFF) ? (char) code : (char) 0xFFFD;
                } else {
                    c = EntityNames.get(name);
                }
                i = j;
            }
            sb.append(toVariant(c, variant));
        }
        return sb.toString();
    }

    /** The character c in the alphabet of a mathvariant. */
    private static char toVariant(char c, String variant) {
        if ("double-struck".equals(variant)) {
            if (c >= 'A' && c <= 'Z') {
                return fixRunHoles(c, 2);
            }
        } else if ("fraktur".equals(variant) || "bold-fraktur".equals(variant)) {
            if (c >= 'A' && c <= 'Z') {
                return fixRunHoles(c, 1);
            }
            if (c >= 'a' && c <= 'z') {
                return (char) (c + 61369);
            }
        } else if ("script".equals(variant) || "bold-script".equals(variant)) {
            if (c >= 'A' && c <= 'Z') {
                return fixRunHoles(c, 0);
            }
        }
        return c;
    }

    /**
     * The capital c in a private-use alphabet run: font 0 is script (from U+F100), 1 fraktur (from
     * U+F000) and 2 double-struck (from U+F080). The letters Unicode already has in its
     * letterlike symbols are holes in the runs, and come as those symbols.
     */
    public static char fixRunHoles(char c, int font) {
        switch (font) {
        case 0:
            switch (c) {
            case 'B': return '\u212C';
            case 'E': return '\u2130';
            case 'F': return '\u2131';
            case 'H': return '\u210B';
            case 'I': return '\u2110';
            case 'L': return '\u2112';
            case 'M': return '\u2133';
            case 'R': return '\u211B';
            default: return (char) (0xF100 + c - 'A');
            }
        case 1:
            switch (c) {
            case 'C': return '\u212D';
            case 'H': return '\u210C';
            case 'I': return '\u2111';
            case 'R': return '\u211C';
            case 'Z': return '\u2128';
            default: return (char) (0xF000 + c - 'A');
            }
        case 2:
            switch (c) {
            case 'C': return '\u2102';
            case 'H': return '\u210D';
            case 'N': return '\u2115';
            case 'P': return '\u2119';
            case 'Q': return '\u211A';
            case 'R': return '\u211D';
            case 'Z': return '\u2124';
            default: return (char) (0xF080 + c - 'A');
            }
        default:
            return c;
        }
    }

    //////////////////////////////////////////////////////////////////////
    // Attributes
    //////////////////////////////////////////////////////////////////////

    public AttributeLinkList getAttributeList() {
        return attributeList;
    }

    public void setAttributeList(AttributeLinkList list) {
        attributeList = list;
    }

    public int getNumAttributes() {
        return attributeList.size();
    }

    public void setAttributeByKey(short key, String value) {
        attributeList.setAttribute(key, value);
    }

    public void removeAttributeByKey(short key) {
        attributeList.removeAttribute(key);
    }

    /**
     * Takes over the attributes of list that this element does not set itself.
     */
    public void appendAttributeList(AttributeLinkList list) {
        String[][] infos = list.getAttributeInfos();
        for (int i = infos[0].length - 1; i >= 0; i--) {
            if (!attributeList.hasAttribute(infos[0][i])) {
                attributeList.setAttribute(infos[0][i], infos[1][i]);
            }
        }
    }

    /**
     * Sets an attribute by its name; names MathML does not know are kept as written.
     */
    public void setAttributeByName(String name, String value) {
        attributeList.setAttribute(name, value);
    }

    /**
     * Sets an attribute the layout itself decides. It wins over the written one and is never
     * written out.
     */
    public void setInternalAttributeByKey(short key, String value) {
        internalAttributes.setAttribute(key, value);
    }

    /**
     * @return the attribute as written on this element, or null
     */
    public String getExplicitAttribute(short key) {
        return attributeList.getAttribute(key);
    }

    /**
     * The value of the attribute as text: from this element, else inherited, else the default.
     */
    public String getAttributeAsString(short key) {
        String v = lookUp(key, (short) -1);
        return (v != null) ? v : getAttributeDefaultValue(key);
    }

    /**
     * The value of the attribute written on this element or on one of its ancestors up to and
     * including upTo, or null when none has it.
     */
    public String getAttributeAsString(short key, Box upTo) {
        for (Box b = this; b != null; b = b.parent) {
            String v = b.attributeList.getAttribute(key);
            if (isSet(v)) {
                return v;
            }
            v = b.attributeEnvironment.getAttribute(key);
            if (isSet(v)) {
                return v;
            }
            if (b == upTo) {
                break;
            }
        }
        return null;
    }

    /**
     * The value of the attribute, with lengths in the attribute's unit turned into numbers of
     * that unit: "2em" of a width gives "2.0", "0.5ex" of a height "0.5".
     */
    public String getAttributeByKey(short key) {
        return processAttributeUnits(getAttributeAsString(key), key);
    }

    /**
     * The value of a MathML 2 attribute pair: the new attribute (mathsize, mathcolor, ...) wins
     * over its deprecated one (fontsize, color, ...) set on the same element or nearer.
     *
     * @return the value as text, or "" when neither is set
     */
    public String getDeprecatedAttributePair(short oldKey, short newKey) {
        String v = lookUp(newKey, oldKey);
        if (v != null) {
            return v;
        }
        v = getAttributeDefaultValue(newKey);
        if (v.length() > 0) {
            return v;
        }
        return getAttributeDefaultValue(oldKey);
    }

    /**
     * The value an attribute has when neither the element nor its ancestors set it.
     */
    protected String getAttributeDefaultValue(short key) {
        if (key < 0 || key >= AttributeConstants.ATTRIBUTE_NAMES.length) {
            return "";
        }
        String v = DEFAULTS.get(AttributeConstants.ATTRIBUTE_NAMES[key]);
        return (v != null) ? v : "";
    }

    /**
     * The nearest value of key (or of key2 at the same place, key first): internal, written on
     * this element, then the environments of this box and its ancestors. An ancestor mstyle that
     * has not been laid out yet hands down its written attributes.
     */
    private String lookUp(short key, short key2) {
        String v = internalAttributes.getAttribute(key);
        if (!isSet(v) && key2 >= 0) {
            v = internalAttributes.getAttribute(key2);
        }
        if (isSet(v)) {
            return v;
        }
        v = attributeList.getAttribute(key);
        if (!isSet(v) && key2 >= 0) {
            v = attributeList.getAttribute(key2);
        }
        if (isSet(v)) {
            return v;
        }
        for (Box b = this; b != null; b = b.parent) {
            AttributeLinkList env = b.attributeEnvironment;
            if (b != this && b.getClass() == MStyle.class && env.isEmpty()) {
                env = b.attributeList;
            }
            v = env.getAttribute(key);
            if (!isSet(v) && key2 >= 0) {
                v = env.getAttribute(key2);
            }
            if (isSet(v)) {
                return v;
            }
        }
        return null;
    }

    private static boolean isSet(String v) {
        return v != null && !v.equals(AttributeConstants.INHERITED)
            && !v.equals(AttributeConstants.AUTOMATIC);
    }

    /**
     * An attribute given by name, from this element or the nearest ancestor, or null. Content
     * hints are handed down this way.
     */
    public String getInheritedAttributeByName(String name) {
        for (Box b = this; b != null; b = b.parent) {
            String v = b.attributeList.getAttribute(name);
            if (v != null) {
                return v;
            }
            v = b.attributeEnvironment.getAttribute(name);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /**
     * Hands an attribute given by name down to this box and its descendants.
     */
    public void setInheritedAttributeByName(String name, String value) {
        attributeEnvironment.setAttribute(name, value);
    }

    /**
     * Turns the lengths in a value into numbers of the attribute's unit, token by token: 'h'
     * attributes take em, 'v' ex and 'b' em and ex by turns. Other tokens stay as they are.
     */
    private String processAttributeUnits(String value, short key) {
        if (key < 0 || key >= AttributeConstants.ATTRIBUTE_UNITS.length) {
            return value;
        }
        char unit = (char) AttributeConstants.ATTRIBUTE_UNITS[key];
        if (unit != 'h' && unit != 'v' && unit != 'b') {
            return value;
        }
        StringTokenizer st = new StringTokenizer(value);
        if (st.countTokens() == 0) {
            return value;
        }
        StringBuffer sb = new StringBuffer();
        boolean horizontal = unit != 'v';
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (isNamedSpace(token) || (BoxUtilities.isNumberWithUnit(token) && !BoxUtilities.isNumber(token))) {
                token = processUnits(token, (short) (horizontal ? 0 : 1), key);
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(token);
            if (unit == 'b') {
                horizontal = !horizontal;
            }
        }
        return sb.toString();
    }

    private static boolean isNamedSpace(String s) {
        String t = s.startsWith("negative") ? s.substring(8) : s;
        for (int i = 0; i < NAMED_SPACES.length; i++) {
            if (NAMED_SPACES[i].equals(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A length as a number: in em for direction 0, in ex for direction 1. A number without unit
     * is already in that unit. "auto" and other words come back as they are.
     */
    public String processUnits(String value, short direction, short key) {
        return processUnits(value, direction, key, false);
    }

    /**
     * A length as a number: in em for direction 0, in ex for direction 1, and as a font size for
     * direction 2 (a size relative to the font size of the box's depth, in the view's zoomed
     * points). With asInteger the number is rounded to a whole one.
     */
    public String processUnits(String value, short direction, short key, boolean asInteger) {
        String v = value.trim().toLowerCase();
        double num;
        String unit;
        if (isNamedSpace(v)) {
            boolean negative = v.startsWith("negative");
            String t = negative ? v.substring(8) : v;
            int n = 1;
            while (!NAMED_SPACES[n - 1].equals(t)) {
                n++;
            }
            num = (negative ? -n : n) / 18.0;
            unit = "em";
        } else {
            int i = v.length();
            while (i > 0 && (Character.isLetter(v.charAt(i - 1)) || v.charAt(i - 1) == '%')) {
                i--;
            }
            unit = v.substring(i);
            try {
                num = Double.parseDouble(v.substring(0, i).trim());
            } catch (NumberFormatException e) {
                return value;
            }
        }

        double zoom = my_view.getZoomFactor() / 100.0;
        double fontSize = BoxUtilities.getFontSize(my_view.getScreenFontSize(), depth);
        double em;
        double ex;
        if (direction == 2) {
            em = fontSize;
            ex = fontSize / 2;
        } else {
            if (fm == null) {
                setFontDepth(depth);
            }
            em = FontBroker.getMWidth(fm);
            ex = xheight;
        }

        double px;
        if (unit.length() == 0) {
            if (direction != 2) {
                return format(num, asInteger);
            }
            px = num * zoom;
        } else if (unit.equals("%")) {
            if (direction != 2) {
                return format(num / 100.0, asInteger);
            }
            px = num / 100.0 * fontSize;
        } else if (unit.equals("em")) {
            px = num * em;
        } else if (unit.equals("ex")) {
            px = num * ex;
        } else if (unit.equals("px")) {
            px = num;
        } else if (unit.equals("pt")) {
            px = num * zoom;
        } else if (unit.equals("pc")) {
            px = num * 12 * zoom;
        } else if (unit.equals("in")) {
            px = num * 72 * zoom;
        } else if (unit.equals("cm")) {
            px = num * 72 / 2.54 * zoom;
        } else if (unit.equals("mm")) {
            px = num * 72 / 25.4 * zoom;
        } else {
            return value;
        }

        if (direction == 0) {
            return format(em != 0 ? px / em : 0, asInteger);
        } else if (direction == 1) {
            return format(ex != 0 ? px / ex : 0, asInteger);
        }
        return format(px, asInteger);
    }

    private static String format(double d, boolean asInteger) {
        if (asInteger) {
            return String.valueOf(Math.round(d));
        }
        return String.valueOf(d);
    }

    //////////////////////////////////////////////////////////////////////
    // Colours and fonts
    //////////////////////////////////////////////////////////////////////

    /**
     * The colour of the box: key 4 or 80 for the foreground, 17 or 81 for the background. It is
     * the colour set on the element or its environment, else the parent's, else the one its
     * ancestors hand down, else the view's.
     */
    public Color resolveColor(short key) {
        boolean fg = !(key == 17 || key == 81);
        short newKey = fg ? (short) 80 : (short) 81;
        short oldKey = fg ? (short) 4 : (short) 17;
        Color c = null;

        String v = internalAttributes.getAttribute(newKey);
        if (!isSet(v)) {
            v = attributeList.getAttribute(newKey);
        }
        if (!isSet(v)) {
            v = attributeList.getAttribute(oldKey);
        }
        if (!isSet(v)) {
            v = attributeEnvironment.getAttribute(newKey);
        }
        if (!isSet(v)) {
            v = attributeEnvironment.getAttribute(oldKey);
        }
        if (isSet(v) && v.length() > 0) {
            c = ColorDictionary.resolveColor(v.trim());
        }
        if (c == null && parent != null) {
            c = fg ? parent.fgcolor : parent.bgcolor;
        }
        if (c == null) {
            v = lookUp(newKey, oldKey);
            if (v != null && v.length() > 0) {
                c = ColorDictionary.resolveColor(v.trim());
            }
        }
        if (c == null && my_view != null) {
            c = fg ? my_view.getForeground() : my_view.getBackground();
        }
        if (c == null) {
            c = fg ? Color.black : Color.white;
        }
        return c;
    }

    public Color getFG() {
        return fgcolor;
    }

    public Color getBG() {
        return bgcolor;
    }

    /**
     * Sets the font for a script depth: the view's size shrunk for the depth.
     */
    public void setFontDepth(int d) {
        setRawFont(BoxUtilities.getFontSize(my_view.getScreenFontSize(), d));
    }

    /**
     * Sets the font of the given size, in the family and style the attributes ask for: the
     * mathvariant, else a named font style (class), else fontfamily, fontweight and fontstyle. A
     * single-character identifier is italic unless a style is given.
     */
    public void setRawFont(int size) {
        String family = null;
        int style = Font.PLAIN;
        String variant = getAttributeAsString((short) 83);
        if (variant.length() > 0) {
            if (variant.indexOf("bold") >= 0) {
                style |= Font.BOLD;
            }
            if (variant.indexOf("italic") >= 0) {
                style |= Font.ITALIC;
            }
            if (variant.indexOf("sans-serif") >= 0) {
                family = "SansSerif";
            } else if (variant.equals("monospace")) {
                family = "Monospaced";
            }
        } else {
            String weight;
            String slant;
            String label = getAttributeAsString((short) 64);
            String[] spec = (label.length() > 0) ? BoxUtilities.getFontSpecByStyleLabel(label) : null;
            if (spec != null) {
                family = spec[0];
                weight = spec[1];
                slant = spec[2];
            } else {
                family = getAttributeAsString((short) 3);
                weight = getAttributeAsString((short) 1);
                slant = getAttributeAsString((short) 2);
            }
            if ("bold".equals(weight)) {
                style |= Font.BOLD;
            }
            if ("italic".equals(slant)
                || ((slant == null || slant.length() == 0) && BoxUtilities.isSingleCharVariable(this, data))) {
                style |= Font.ITALIC;
            }
        }
        if (family == null || family.length() == 0) {
            Font def = FontBroker.getDefaultFont();
            family = (def != null) ? def.getFamily() : "Serif";
        }

        String key = family + "-p" + size + "-s" + style;
        fn = FontBroker.getFontByKey(key);
        fm = FontBroker.getFontMetrics(key);
        if (fm == null) {
            fm = Toolkit.getDefaultToolkit().getFontMetrics(fn);
            FontBroker.registerFontMetrics(key, fm);
        }
        xheight = computeXHeight(fn);
        font_prec = FontBroker.PREFER_SYMFONTS;
        useNewFontSystem = FontBroker.isNewFontSystemEnabled();
        italic = (style & Font.ITALIC) != 0;
    }

    /** The height of an 'x' in font f. */
    private int computeXHeight(Font f) {
        Integer h = xHeights.get(f);
        if (h == null) {
            Rectangle2D r = f.createGlyphVector(new FontRenderContext(null, true, true), "x")
                .getVisualBounds();
            int x = (int) Math.round(-r.getY());
            if (x <= 0) {
                x = fm.getAscent() / 2;
            }
            h = Integer.valueOf(x);
            xHeights.put(f, h);
        }
        return h.intValue();
    }

    /**
     * Gives every glyph of the data the box's font, then places combining marks on their bases.
     */
    public void setCharFonts() {
        for (int i = 0; i < data.length; i++) {
            data[i].setFont(fn, font_prec, useNewFontSystem);
        }
        for (int i = 0; i < data.length; i++) {
            BoxUtilities.adjustCombiningVPosition(data, i);
        }
    }

    public int getXHeight() {
        if (fm == null && my_view != null) {
            setFontDepth(depth);
        }
        return xheight;
    }

    //////////////////////////////////////////////////////////////////////
    // Layout
    //////////////////////////////////////////////////////////////////////

    /**
     * Clears the metrics, sizes the box and places its children.
     */
    public void layout() {
        left = 0;
        top = 0;
        width = 0;
        ascent = 0;
        descent = 0;
        embellished_op = false;
        is_spacelike = false;
        useNewFontSystem = false;
        hOffset = 0;
        vOffset = 0;
        lineWrapped = false;
        size();
        position();
    }

    /**
     * Sizes the box as a row: each child is laid out at this depth, the widths add up, and the
     * tallest ascent and deepest descent are kept. As in an mrow, the embellished operators then
     * stretch over the row (to the extent of the other children and of the core operators), so
     * that fences directly in math stretch too.
     */
    public void size() {
        fgcolor = resolveColor((short) 4);
        bgcolor = resolveColor((short) 17);
        setFontDepth(depth);

        int stretchAscent = 0;
        int stretchDescent = 0;
        int num_children = children.size();
        for (int i = 0; i < num_children; i++) {
            Box child = getChild(i);
            child.depth = depth;
            child.layout();
            Box core = child;
            if (child.isEmbellishedOp() && !(child instanceof MFrac)) {
                core = BoxUtilities.getCoreOperator(child);
                if (core == null) {
                    core = child;
                }
            }
            if (stretchAscent < core.getAscent()) {
                stretchAscent = core.getAscent();
            }
            if (stretchDescent < core.getDescent()) {
                stretchDescent = core.getDescent();
            }
            if (ascent < child.getAscent()) {
                ascent = child.getAscent();
            }
            if (descent < child.getDescent()) {
                descent = child.getDescent();
            }
            width += child.getWidth();
        }
        height = ascent + descent;
        stretchTo(stretchAscent, stretchDescent);
    }

    /**
     * Places the children left to right on the box's baseline.
     */
    public void position() {
        int currentx = 0;
        for (int i = 0; i < children.size(); i++) {
            Box child = getChild(i);
            child.setLeft(currentx);
            child.setTop(ascent - child.getAscent());
            currentx += child.getWidth();
        }
    }

    /**
     * Stretches the embellished operators among the children to the given ascent and descent,
     * and grows the box to hold them.
     *
     * @return whether an operator was stretched
     */
    public boolean stretchTo(int asc, int desc) {
        boolean didit = false;
        for (int i = 0; i < children.size(); i++) {
            Box child = getChild(i);
            if (child.isEmbellishedOp()) {
                didit |= child.stretchTo(asc, desc);
            }
        }
        if (didit) {
            growToChildren();
        }
        return didit;
    }

    /**
     * Grows the ascent and descent to hold the children, then places them.
     */
    private void growToChildren() {
        for (int i = 0; i < children.size(); i++) {
            Box child = getChild(i);
            if (ascent < child.getAscent()) {
                ascent = child.getAscent();
            }
            if (descent < child.getDescent()) {
                descent = child.getDescent();
            }
        }
        height = ascent + descent;
        position();
    }

    /**
     * Stretches the embellished operators among the children to the given width, and re-measures
     * and re-positions the box to hold them.
     *
     * @return whether an operator was stretched
     */
    public boolean widthTo(int w) {
        boolean didit = false;
        for (int i = 0; i < children.size(); i++) {
            Box child = getChild(i);
            if (child.isEmbellishedOp() && child.widthTo(w)) {
                didit = true;
                // the next layout, the table's, keeps the stretch
                if (child instanceof MO) {
                    ((MO) child).setSkipLayout(true);
                }
            }
        }
        if (didit) {
            width = 0;
            for (int i = 0; i < children.size(); i++) {
                width += getChild(i).getWidth();
            }
            growToChildren();
        }
        return didit;
    }

    public boolean isEmbellishedOp() {
        return embellished_op;
    }

    public boolean isSpaceLike() {
        return is_spacelike;
    }

    public boolean isAtomic() {
        return atomic;
    }

    public boolean isItalic() {
        return italic;
    }

    /**
     * Whether the box acts as an operator: an operator or an embellished one.
     */
    public boolean isOperator() {
        return isEmbellishedOp();
    }

    public boolean isLFence() {
        return (this instanceof MO) && opProperty().isLFence();
    }

    public boolean isRFence() {
        return (this instanceof MO) && opProperty().isRFence();
    }

    /**
     * Whether the box is an operand: neither an operator nor space.
     */
    public boolean isOperand() {
        return !isOperator() && !isSpaceLike();
    }

    /**
     * Whether the box is an opening or closing fence.
     */
    public boolean isAFence() {
        return isLFence() || isRFence();
    }

    private OperatorProperty opProperty() {
        MO mo = (MO) this;
        if (mo.getOperatorProperty() == null) {
            mo.dictLookUp();
        }
        return mo.getOperatorProperty();
    }

    /**
     * The text the operator dictionary is asked with: the core operator's characters (a zero
     * width space for an empty operator), or the box's own characters.
     */
    public String opLookupString() {
        Box core = isEmbellishedOp() ? BoxUtilities.getCoreOperator(this) : this;
        if (core == null) {
            core = this;
        }
        String s = core.getUData();
        if ((core instanceof MO) && s.length() == 0) {
            s = "\u200B";
        }
        return s;
    }

    public String getTokenType() {
        return null;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int k) {
        kind = k;
    }

    //////////////////////////////////////////////////////////////////////
    // Metrics and places
    //////////////////////////////////////////////////////////////////////

    public int getLeft() {
        return left;
    }

    /**
     * Places the box in its parent; a painting offset from an earlier line breaking is dropped.
     */
    public void setLeft(int x) {
        left = x;
        hOffset = 0;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int y) {
        top = y;
        vOffset = 0;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getAscent() {
        return ascent;
    }

    public int getDescent() {
        return descent;
    }

    /** The place of the box from the left of the tree, without painting offsets. */
    public int getHPos() {
        return left + ((parent != null) ? parent.getHPos() : 0);
    }

    /** The place of the box from the top of the tree, without painting offsets. */
    public int getVPos() {
        return top + ((parent != null) ? parent.getVPos() : 0);
    }

    public int getRight() {
        return getHPos() + width;
    }

    public void setHOffset(int x) {
        hOffset = x;
    }

    public void setVOffset(int y) {
        vOffset = y;
    }

    /** How far the box is painted right of its place: its offset and its ancestors'. */
    public int getPaintingHOffset() {
        return hOffset + ((parent != null) ? parent.getPaintingHOffset() : 0);
    }

    /** How far the box is painted below its place: its offset and its ancestors'. */
    public int getPaintingVOffset() {
        return vOffset + ((parent != null) ? parent.getPaintingVOffset() : 0);
    }

    public void setLookAhead(int la) {
        breakLookAhead = la;
    }

    /**
     * Takes the extent of the lines forced breaks wrapped the box into.
     */
    public void updateLineBreakInfo(Rectangle bounds) {
        if (!lineWrapped) {
            singleLineHeight = height;
        }
        lineWrapped = true;
        width = bounds.width;
        height = bounds.height;
    }

    public boolean isLineWrapped() {
        return lineWrapped;
    }

    /** The height of one line of the box, also when it is wrapped into several. */
    public int getSingleLineHeight() {
        return lineWrapped ? singleLineHeight : height;
    }

    //////////////////////////////////////////////////////////////////////
    // Painting
    //////////////////////////////////////////////////////////////////////

    /**
     * Paints the background, then the children at this box's origin.
     */
    public void paint(Graphics g, int baseleft, int basetop) {
        paintBackground(g, baseleft, basetop);
        for (int i = 0; i < children.size(); i++) {
            getChild(i).paint(g, baseleft + left, basetop + top);
        }
        absleft = baseleft + left;
        abstop = basetop + top;
    }

    /**
     * Fills the box when it is selected or has a background of its own.
     */
    public void paintBackground(Graphics g, int baseleft, int basetop) {
        rvPaint(g, baseleft + left + getPaintingHOffset() + my_view.offsetx,
                basetop + top + getPaintingVOffset() + my_view.offsety, width, height);
    }

    /**
     * Fills a rectangle in the foreground colour when the box is selected (reverse video), or in
     * its background colour when the box sets one.
     */
    protected void rvPaint(Graphics g, int x, int y, int w, int h) {
        if (reverse_video) {
            g.setColor(fgcolor);
            g.fillRect(x, y, w, h);
        } else if (hasOwnBackground() && bgcolor != null) {
            g.setColor(bgcolor);
            g.fillRect(x, y, w, h);
        }
    }

    /** Whether the element or its environment sets a background. */
    private boolean hasOwnBackground() {
        return isSet(attributeList.getAttribute((short) 81)) || isSet(attributeList.getAttribute((short) 17))
            || isSet(attributeEnvironment.getAttribute((short) 81))
            || isSet(attributeEnvironment.getAttribute((short) 17));
    }

    /**
     * Fills the rest of a broken line the way the box's background is filled.
     */
    protected void paintCleanup(Graphics g, int x, int y, int w, int h) {
        rvPaint(g, x, y, w, h);
    }

    /**
     * Paints the children from index from up to to.
     *
     * @return whether painting them started a new line
     */
    protected boolean paintBreakingChildren(Graphics g, int baseleft, int basetop, int from, int to, int bgTop) {
        int oldOffsetY = my_view.offsety;
        for (int i = from; i < to && i < children.size(); i++) {
            getChild(i).paint(g, baseleft + left, basetop + top);
        }
        absleft = baseleft + left;
        abstop = basetop + top;
        return my_view.offsety != oldOffsetY;
    }

    //////////////////////////////////////////////////////////////////////
    // Selection
    //////////////////////////////////////////////////////////////////////

    public boolean isReverseVideo() {
        return reverse_video;
    }

    public void setReverseVideo(boolean state) {
        reverse_video = state;
    }

    /**
     * Selects or deselects the box and everything in it.
     */
    public void setReverseVideoRecursive(boolean state) {
        setReverseVideo(state);
        for (int i = 0; i < children.size(); i++) {
            getChild(i).setReverseVideoRecursive(state);
        }
        for (int i = 0; i < textNodes.size(); i++) {
            textNodes.elementAt(i).setReverseVideo(state);
        }
    }

    /**
     * Deselects the box and everything in it; the view then has no selection.
     */
    public void clearSelection() {
        setReverseVideoRecursive(false);
        if (my_view != null) {
            my_view.haveSelection = false;
        }
    }

    //////////////////////////////////////////////////////////////////////
    // Syntax and semantics
    //////////////////////////////////////////////////////////////////////

    public SyntaxInfo getSyntaxInfo() {
        return syntax_info;
    }

    public void setSyntaxInfo(SyntaxInfo info) {
        syntax_info = info;
    }

    public int getSemanticType() {
        return semantic_type;
    }

    public void setSemanticType(int t) {
        semantic_type = t;
    }

    public int getSemanticForm() {
        return semantic_form;
    }

    public void setSemanticForm(int f) {
        semantic_form = f;
    }

    public int getSemanticPrecedence() {
        return semantic_prec;
    }

    public void setSemanticPrecedence(int p) {
        semantic_prec = p;
    }

    public int getSemanticFenceType() {
        return semantic_fencetype;
    }

    public void setSemanticFenceType(int t) {
        semantic_fencetype = t;
    }

    public Box getBackPtr() {
        return backPtr;
    }

    //////////////////////////////////////////////////////////////////////
    // Copies
    //////////////////////////////////////////////////////////////////////

    /**
     * A copy of the box and its subtree. The copy has the same parent and view, but is not among
     * the parent's children; its back pointer is this box.
     */
    public Box getCopy() {
        return copy(true);
    }

    private Box copy(boolean deep) {
        Box b;
        try {
            b = getClass().getConstructor(Box.class).newInstance(parent);
        } catch (Exception e) {
            throw new IllegalStateException(getClass().getName() + " cannot be copied: " + e);
        }
        b.parent = parent;
        b.my_view = my_view;
        b.attributeList = copyList(attributeList);
        b.attributeList.setElement(b);
        b.attributeEnvironment = copyList(attributeEnvironment);
        b.adata = adata;
        b.udata = udata;
        if (udata.length() > 0) {
            b.setData();
        }
        b.boxID = boxID;
        b.depth = depth;
        b.left = left;
        b.top = top;
        b.width = width;
        b.ascent = ascent;
        b.descent = descent;
        b.height = height;
        b.xheight = xheight;
        b.fgcolor = fgcolor;
        b.bgcolor = bgcolor;
        b.fn = fn;
        b.fm = fm;
        b.font_prec = font_prec;
        b.embellished_op = embellished_op;
        b.is_spacelike = is_spacelike;
        b.atomic = atomic;
        b.italic = italic;
        b.reverse_video = reverse_video;
        b.emptyTag = emptyTag;
        b.ppeer = ppeer;
        b.cpeer = cpeer;
        b.syntax_info = syntax_info;
        b.semantic_type = semantic_type;
        b.semantic_form = semantic_form;
        b.semantic_prec = semantic_prec;
        b.semantic_fencetype = semantic_fencetype;
        b.backPtr = this;
        for (int i = 0; i < textNodes.size(); i++) {
            TextNode t = (TextNode) textNodes.elementAt(i).getCopy();
            b.addTextNode(t);
        }
        if (deep) {
            for (int i = 0; i < children.size(); i++) {
                Box child = children.elementAt(i);
                if (!(child instanceof TextNode)) {
                    Box c = child.getCopy();
                    c.setParent(b);
                    b.addChild(c);
                }
            }
        }
        return b;
    }

    /** A copy of a list in the same order. */
    private static AttributeLinkList copyList(AttributeLinkList list) {
        // the copy constructor reverses the order, so copying twice keeps it
        return new AttributeLinkList(new AttributeLinkList(list));
    }

    //////////////////////////////////////////////////////////////////////
    // MathML output
    //////////////////////////////////////////////////////////////////////

    /**
     * The element name: the class name in lower case, "math" for a plain box at the root and
     * "none" for a plain box elsewhere.
     */
    private String getElementName() {
        if (getClass() == Box.class) {
            return (parent == null) ? "math" : "none";
        }
        return getClass().getSimpleName().toLowerCase();
    }

    /**
     * The tag name with the namespace prefix ("m" or "m:" give "m:mi").
     */
    public String makeTag(String prefix) {
        if (prefix == null) {
            prefix = "";
        }
        if (!"".equals(prefix) && prefix.charAt(prefix.length() - 1) != ':') {
            prefix += ":";
        }
        return prefix + getElementName();
    }

    public String makeTag() {
        return makeTag("");
    }

    public String makeHead() {
        return makeHead(false, "", false);
    }

    public String makeTail() {
        return makeTail("", false);
    }

    /**
     * The start tag with the written attributes, closed as an empty tag for an empty element.
     * With namespace the MathML namespace is declared. With outputCursor the editing state is
     * written before it as processing instructions: the start of a selection, or the cursor when
     * it stands at the start of this box; an empty element also takes what goes after it.
     */
    public String makeHead(boolean namespace, String prefix, boolean outputCursor) {
        String tag = "<" + makeTag(prefix);
        if (namespace) {
            if (prefix != null && !"".equals(prefix)) {
                String p = prefix.endsWith(":") ? prefix.substring(0, prefix.length() - 1) : prefix;
                tag += " xmlns:" + p + "='http://www.w3.org/1998/Math/MathML'";
            } else {
                tag += " xmlns='http://www.w3.org/1998/Math/MathML'";
            }
        }
        // the list holds the newest attribute first, so it is read backwards to write the
        // attributes in the order they were set
        String infos[][] = attributeList.getAttributeInfos();
        for (int i = infos[0].length - 1; i >= 0; i--) {
            tag += " " + infos[0][i] + "='" + infos[1][i] + "'";
        }
        tag += emptyTag ? "/>" : ">";
        if (outputCursor && my_view instanceof EEquation) {
            tag = markBefore() + tag;
            if (emptyTag) {
                tag = tag + markAfter();
            }
        }
        return tag;
    }

    /**
     * The end tag. With outputCursor the editing state after the element is written after it as
     * processing instructions: the end of a selection, or the cursor when it stands at the end
     * of this box.
     */
    public String makeTail(String prefix, boolean outputCursor) {
        String tag = "</" + makeTag(prefix) + ">";
        if (outputCursor && my_view instanceof EEquation) {
            tag = tag + markAfter();
        }
        return tag;
    }

    /**
     * The instruction that goes before the element: selection start or cursor. The cursor in a
     * token with content is written in its data instead.
     */
    private String markBefore() {
        if (my_view.haveSelection) {
            if (!my_view.inHLMode && reverse_video) {
                my_view.inHLMode = true;
                return "<?hlstart?>";
            }
        } else if (type != 2 || emptyTag) {
            Cursor cursor = ((EEquation) my_view).getECursor();
            if (cursor != null && cursor.getBox() == this && cursor.isAtBegin()) {
                return "<?cursor?>";
            }
        }
        return "";
    }

    /** The instruction that goes after the element: selection end or cursor. */
    private String markAfter() {
        if (my_view.haveSelection) {
            if (my_view.inHLMode && reverse_video) {
                Box next = (Box) getNextSibling(false);
                if (next == null) {
                    if (parent == null || !parent.isReverseVideo()) {
                        my_view.inHLMode = false;
                        return "<?hlend?>";
                    }
                } else if (!next.isReverseVideo()) {
                    my_view.inHLMode = false;
                    return "<?hlend?>";
                }
            }
        } else if (type != 2 || emptyTag) {
            Cursor cursor = ((EEquation) my_view).getECursor();
            if (cursor != null && cursor.getBox() == this && !cursor.isAtBegin()) {
                return "<?cursor?>";
            }
        }
        return "";
    }

    /**
     * The character data for output, with the text nodes at their places. level picks how
     * characters are written (EquationUtilities: 0 entity names, 1 numerical references, 2
     * characters, 3 as written, 4 entity names or else numerical references); escapePref 1
     * escapes &lt;, &gt; and &amp; written as characters, 2 also escapes the ampersand of every
     * reference. With outputCursor the cursor is written where it stands in the data.
     */
    public String unicodeData(int level, int escapePref, boolean outputCursor) {
        StringBuffer sb = new StringBuffer();
        Cursor cursor = null;
        if (outputCursor && my_view instanceof EEquation && !my_view.haveSelection) {
            cursor = ((EEquation) my_view).getECursor();
        }
        int cursorPos = -1;
        if (cursor != null && cursor.getBox() == this) {
            cursorPos = cursor.isAtBegin() ? 0 : cursor.getPositionInBox();
        }

        int k = 0;
        int node = 0;
        for (int i = 0; i <= udata.length(); i++) {
            while (node < textNodes.size() && textNodes.elementAt(node).getPosInUData() <= i) {
                TextNode t = textNodes.elementAt(node);
                if (t.boxID < 0) {
                    sb.append(t.getText());
                    if (cursor != null && cursor.getBox() == t) {
                        sb.append("<?cursor?>");
                    }
                }
                node++;
            }
            if (i == cursorPos) {
                sb.append("<?cursor?>");
            }
            if (i == udata.length()) {
                break;
            }
            int next = (k < adata.length()) ? nextAdataIndex(k) : k;
            String seg = (k < adata.length()) ? adata.substring(k, next) : String.valueOf(udata.charAt(i));
            k = next;
            sb.append(outputCharacter(seg, level, escapePref));
        }
        return sb.toString();
    }

    /** One character or reference of the data, written as level and escapePref ask. */
    private static String outputCharacter(String seg, int level, int escapePref) {
        String out;
        boolean reference = seg.length() > 1 && seg.charAt(0) == '&' && seg.endsWith(";");
        if (level == 3) {
            out = seg;
        } else if (reference && level == 0) {
            out = seg;
        } else {
            char c;
            if (reference) {
                String name = seg.substring(1, seg.length() - 1);
                if (name.equals("lt") || name.equals("gt") || name.equals("amp")
                    || name.equals("quot") || name.equals("apos")) {
                    // the markup characters stay references in every form
                    return (escapePref == 2) ? "&amp;" + seg.substring(1) : seg;
                }
                if (name.startsWith("#")) {
                    try {
                        c = (char) ((name.startsWith("#x") || name.startsWith("#X"))
                                    ? Integer.parseInt(name.substring(2), 16)
                                    : Integer.parseInt(name.substring(1)));
                    } catch (NumberFormatException e) {
                        c = (char) 0xFFFD;
                    }
                } else {
                    c = EntityNames.get(name);
                }
            } else {
                c = seg.charAt(0);
            }
            String name = (c > 127 && (level == 0 || level == 4)) ? EntityNames.getPreferredName(c) : null;
            if (name != null) {
                out = "&" + name + ";";
            } else if (c > 127 && (level == 1 || level == 4)) {
                out = "&#x" + Integer.toHexString(c).toUpperCase() + ";";
            } else if (escapePref != 0 && c == '<') {
                out = "&lt;";
            } else if (escapePref != 0 && c == '>') {
                out = "&gt;";
            } else if (escapePref != 0 && c == '&') {
                out = "&amp;";
            } else {
                out = String.valueOf(c);
            }
        }
        if (escapePref == 2) {
            out = out.replace("&", "&amp;");
        }
        return out;
    }

    /**
     * Writes the box, or with doSelection only its selected parts, as MathML: one element per
     * line, the children indented two more spaces. With doContent a box with a content twin
     * writes that instead.
     */
    public void printSelected(String indent, OutputHandlerInterface ps, boolean doSelection, boolean doNamespace,
                              String prefix, boolean doContent, int unicode, int escapePref, boolean outputCursor) {
        if (doSelection && !reverse_video) {
            printSelectedNodes(indent, ps, doSelection, doNamespace, prefix, doContent, unicode, escapePref,
                               outputCursor, 1, 0, getNumChildren(), true, true);
        } else if (doContent && cpeer != null) {
            cpeer.printSelected(indent, ps, doSelection, doNamespace, prefix, doContent, unicode, escapePref,
                                outputCursor);
        } else if (emptyTag) {
            ps.println(indent + makeHead(doNamespace, prefix, outputCursor));
        } else if (getNumChildren() == 0) {
            ps.println(indent + makeHead(doNamespace, prefix, outputCursor)
                       + unicodeData(unicode, escapePref, outputCursor) + makeTail(prefix, outputCursor));
        } else {
            ps.println(indent + makeHead(doNamespace, prefix, outputCursor));
            printSelectedNodes(indent + "  ", ps, doSelection, false, prefix, doContent, unicode, escapePref,
                               outputCursor, 1, 0, getNumChildren(), true, true);
            ps.println(indent + makeTail(prefix, outputCursor));
        }
    }

    /**
     * Writes the selected parts of the box.
     */
    public void printSelected(String indent, OutputHandlerInterface ps) {
        printSelected(indent, ps, true, false, "", false, 0, 0, false);
    }

    /**
     * Writes the box as MathML.
     */
    public void print(String indent, OutputHandlerInterface ps) {
        printSelected(indent, ps, false, false, "", false, 0, 0, false);
    }

    public void print(OutputHandlerInterface ps) {
        print("", ps);
    }

    /**
     * Writes the children from index start up to end, taking every step-th, with the text nodes
     * placed among them. With first the text nodes before child start are written, with last the
     * ones after child end - 1 (else only those right before child end).
     */
    protected void printSelectedNodes(String indent, OutputHandlerInterface ps, boolean doSelection,
                                      boolean doNamespace, String prefix, boolean doContent, int unicode,
                                      int escapePref, boolean outputCursor, int step, int start, int end,
                                      boolean first, boolean last) {
        for (int i = start; i < end; i += step) {
            Box child = getChild(i);
            if (child == null) {
                continue;
            }
            if (!(child instanceof TextNode) && (i > start || first)) {
                printTextNodes(indent, ps, elementIndex(i), elementIndex(i), doSelection, doNamespace, prefix,
                               doContent, unicode, escapePref, outputCursor);
            }
            if (child instanceof TextNode) {
                child.printSelected(indent, ps, doSelection, doNamespace, prefix, doContent, unicode, escapePref,
                                    outputCursor);
            } else {
                printSelectedNodesHelper(child, i, indent, ps, doSelection, doNamespace, prefix, doContent, unicode,
                                         escapePref, outputCursor);
            }
        }
        int e = elementIndex(end);
        printTextNodes(indent, ps, e, last ? Integer.MAX_VALUE : e, doSelection, doNamespace, prefix, doContent,
                       unicode, escapePref, outputCursor);
    }

    /** Writes the text nodes not shown as children whose place is from one child to another. */
    private void printTextNodes(String indent, OutputHandlerInterface ps, int from, int to, boolean doSelection,
                                boolean doNamespace, String prefix, boolean doContent, int unicode,
                                int escapePref, boolean outputCursor) {
        for (int k = 0; k < textNodes.size(); k++) {
            TextNode t = textNodes.elementAt(k);
            if (t.boxID < 0 && t.getPosInChildren() >= from && t.getPosInChildren() <= to) {
                t.printSelected(indent, ps, doSelection, doNamespace, prefix, doContent, unicode, escapePref,
                                outputCursor);
            }
        }
    }

    /**
     * Writes one child of printSelectedNodes.
     *
     * @return false
     */
    protected boolean printSelectedNodesHelper(Box tmp, int index, String indent, OutputHandlerInterface ps,
                                               boolean doSelection, boolean doNamespace, String prefix,
                                               boolean doContent, int unicode, int escapePref, boolean outputCursor) {
        tmp.printSelected(indent, ps, doSelection, doNamespace, prefix, doContent, unicode, escapePref,
                          outputCursor);
        return false;
    }

    public boolean isEmptyElement() {
        return emptyTag;
    }

    public void setEmptyElement(boolean b) {
        emptyTag = b;
    }

    //////////////////////////////////////////////////////////////////////
    // Debugging
    //////////////////////////////////////////////////////////////////////

    /** The metrics and data, for debugging output. */
    protected String getOtherInfo() {
        String info = "id=" + boxID + " depth=" + depth + " left=" + left + " top=" + top + " width=" + width
            + " ascent=" + ascent + " descent=" + descent;
        if (udata.length() > 0) {
            info += " data=" + udata;
        }
        if (reverse_video) {
            info += " selected";
        }
        return info;
    }

    /**
     * Prints the tree to standard output, one box a line.
     */
    public void printDebug(String indent) {
        System.out.println(indent + "<" + makeTag() + "> " + getOtherInfo());
        for (int i = 0; i < textNodes.size(); i++) {
            if (textNodes.elementAt(i).boxID < 0) {
                textNodes.elementAt(i).printDebug(indent + "  ");
            }
        }
        for (int i = 0; i < children.size(); i++) {
            getChild(i).printDebug(indent + "  ");
        }
    }

    public void printDebug() {
        printDebug("");
    }

    //////////////////////////////////////////////////////////////////////
    // DOM
    //////////////////////////////////////////////////////////////////////

    public String getNodeName() {
        return makeTag();
    }

    public String getNodeValue() throws DOMException {
        return null;
    }

    public void setNodeValue(String nodeValue) throws DOMException {
    }

    public short getNodeType() {
        return Node.ELEMENT_NODE;
    }

    public Node getParentNode() {
        return parent;
    }

    public NodeList getChildNodes() {
        MathMLDOMNodeList list = new MathMLDOMNodeList();
        for (int i = 0; i < children.size(); i++) {
            list.addNode(children.elementAt(i));
        }
        return list;
    }

    public Node getFirstChild() {
        return getChild(0);
    }

    public Node getLastChild() {
        return getChild(children.size() - 1);
    }

    public Node getPreviousSibling() {
        return getPreviousSibling(false);
    }

    public Node getNextSibling() {
        return getNextSibling(false);
    }

    public NamedNodeMap getAttributes() {
        if (attributeMap == null) {
            attributeMap = new MathMLDOMNamedNodeMap(this);
        }
        return attributeMap;
    }

    /**
     * The equation the box belongs to.
     */
    public Document getOwnerDocument() {
        return (my_view instanceof Document) ? (Document) my_view : null;
    }

    public Node insertBefore(Node newChild, Node refChild) throws DOMException {
        int i = (refChild == null) ? -1 : children.indexOf(refChild);
        if (refChild != null && i < 0) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "no such child");
        }
        if (i < 0) {
            addChild(asBox(newChild));
        } else {
            insertChildAt(asBox(newChild), i);
        }
        return newChild;
    }

    public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
        int i = children.indexOf(oldChild);
        if (i < 0) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "no such child");
        }
        setChild(asBox(newChild), i);
        return oldChild;
    }

    public Node removeChild(Node oldChild) throws DOMException {
        int i = children.indexOf(oldChild);
        if (i < 0) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "no such child");
        }
        return removeChildAt(i);
    }

    public Node appendChild(Node newChild) throws DOMException {
        addChild(asBox(newChild));
        return newChild;
    }

    private static Box asBox(Node n) {
        if (!(n instanceof Box)) {
            throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "not a MathML element");
        }
        return (Box) n;
    }

    public boolean hasChildNodes() {
        return children.size() > 0;
    }

    /**
     * A copy of the box, with its subtree when deep.
     */
    public Node cloneNode(boolean deep) {
        return deep ? getCopy() : copy(false);
    }

    public void normalize() {
    }

    public boolean isSupported(String feature, String version) {
        return false;
    }

    public String getNamespaceURI() {
        return null;
    }

    public String getPrefix() {
        return null;
    }

    public void setPrefix(String prefix) throws DOMException {
    }

    public String getLocalName() {
        return makeTag();
    }

    public boolean hasAttributes() {
        return attributeList.size() > 0;
    }

    public String getBaseURI() {
        return null;
    }

    public short compareDocumentPosition(Node other) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "compareDocumentPosition");
    }

    /**
     * The characters of the box and its descendants.
     */
    public String getTextContent() throws DOMException {
        StringBuffer sb = new StringBuffer(udata);
        for (int i = 0; i < children.size(); i++) {
            if (!(children.elementAt(i) instanceof TextNode)) {
                sb.append(children.elementAt(i).getTextContent());
            }
        }
        return sb.toString();
    }

    public void setTextContent(String textContent) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setTextContent");
    }

    public boolean isSameNode(Node other) {
        return this == other;
    }

    public String lookupPrefix(String namespaceURI) {
        return null;
    }

    public boolean isDefaultNamespace(String namespaceURI) {
        return false;
    }

    public String lookupNamespaceURI(String prefix) {
        return null;
    }

    public boolean isEqualNode(Node arg) {
        return this == arg;
    }

    public Object getFeature(String feature, String version) {
        return null;
    }

    public Object setUserData(String key, Object data, UserDataHandler handler) {
        if (userData == null) {
            userData = new Hashtable<String, Object>();
        }
        Object old = userData.get(key);
        if (data == null) {
            userData.remove(key);
        } else {
            userData.put(key, data);
        }
        return old;
    }

    public Object getUserData(String key) {
        return (userData == null) ? null : userData.get(key);
    }

    public String getTagName() {
        return makeTag();
    }

    /**
     * The attribute written on the element, or "" when it has none of that name.
     */
    public String getAttribute(String name) {
        String v = attributeList.getAttribute(name);
        return (v != null) ? v : "";
    }

    public void setAttribute(String name, String value) throws DOMException {
        attributeList.setAttribute(name, value);
    }

    public void removeAttribute(String name) throws DOMException {
        attributeList.removeAttribute(name);
    }

    public Attr getAttributeNode(String name) {
        return (Attr) attributeList.getAttributeNode(name);
    }

    public Attr setAttributeNode(Attr newAttr) throws DOMException {
        return (Attr) attributeList.setAttributeNode(newAttr);
    }

    public Attr removeAttributeNode(Attr oldAttr) throws DOMException {
        return (Attr) attributeList.removeAttributeNode(oldAttr.getName());
    }

    /**
     * The descendants with the given tag name ("*" for all), in document order.
     */
    public NodeList getElementsByTagName(String name) {
        MathMLDOMNodeList list = new MathMLDOMNodeList();
        collectElements(this, name, list);
        return list;
    }

    private static void collectElements(Box b, String name, MathMLDOMNodeList list) {
        for (int i = 0; i < b.children.size(); i++) {
            Box c = b.children.elementAt(i);
            if (c instanceof TextNode) {
                continue;
            }
            if ("*".equals(name) || name.equals(c.getNodeName())) {
                list.addNode(c);
            }
            collectElements(c, name, list);
        }
    }

    public String getAttributeNS(String namespaceURI, String localName) throws DOMException {
        return getAttribute(localName);
    }

    public void setAttributeNS(String namespaceURI, String qualifiedName, String value) throws DOMException {
        setAttribute(qualifiedName, value);
    }

    public void removeAttributeNS(String namespaceURI, String localName) throws DOMException {
        removeAttribute(localName);
    }

    public Attr getAttributeNodeNS(String namespaceURI, String localName) throws DOMException {
        return getAttributeNode(localName);
    }

    public Attr setAttributeNodeNS(Attr newAttr) throws DOMException {
        return setAttributeNode(newAttr);
    }

    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) throws DOMException {
        return getElementsByTagName(localName);
    }

    public boolean hasAttribute(String name) {
        return attributeList.hasAttribute(name);
    }

    public boolean hasAttributeNS(String namespaceURI, String localName) throws DOMException {
        return hasAttribute(localName);
    }

    public TypeInfo getSchemaTypeInfo() {
        return null;
    }

    public void setIdAttribute(String name, boolean isId) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setIdAttribute");
    }

    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setIdAttributeNS");
    }

    public void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setIdAttributeNode");
    }
}
