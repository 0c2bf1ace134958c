/*
 * A box for a run of non-MathML text in the equation's box tree; its kind code decides whether the
 * current view shows it. size() gives it a small zoom-scaled width with padding, and paint() draws
 * a downward triangle whose polygon is kept so isMouseOver can hit-test against it. printSelected
 * writes the raw text, adding highlight or cursor processing instructions when writing an editable
 * view's contents. The position fields tie the node to its parent's data, and the peer methods ask
 * the parent to step through its text-node lists.
 */
package welmefen.schema;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;

import welmefen.app.EEquation;
import welmefen.app.Equation;
import welmefen.editor.Cursor;
import welmefen.util.BoxUtilities;
import welmefen.util.OutputHandlerInterface;

public class TextNode extends Box {

    private String text;
    private int posInAData = 0;   // position in the underlying entity data
    private int posInUData = 0;   // position in the underlying token data
    private int posInChildren;    // the index of this TextNode in its parent's getChildren vector
    /**
     * Set by size() from the zoom factor; makePoly uses it to inset the triangle from both sides
     * of the box.
     */
    private int padding;

    public static final int DEFAULT_WIDTH = 5;
    public static final int DEFAULT_HEIGHT = 12;
    public static final int DEFAULT_PADDING = 1;

    /**
     * Polygon from the most recent paint; it stays null until the first paint, so isMouseOver
     * reports false before then.
     */
    private Polygon p;

    public TextNode(Equation view) {
        super(view);
        init();
    }

    public TextNode(Box myparent) {
        super(myparent);
        init();
    }

    public TextNode() {
        init();
    }

    private void init() {
        // Kind 0 matches none of the codes isDisplayable accepts, so a new node is not displayable
        // until its kind changes.
        this.type = 128;
        this.kind = 0;
        this.emptyTag = true;
    }

    @Override
    public void position() {
    }

    //main size function
    @Override
    public void size() {
        setFontDepth(depth);
        this.fgcolor = resolveColor((short) 4);
        this.bgcolor = resolveColor((short) 17);
        // Worked values: factor 150 gives width (int)(7.5+0.5)=8 and padding 2, so the total is
        // 12. Factor 50 keeps width 5, padding becomes (int)(0.5+0.5)=1, so the total is 7. Factor
        // 100 also totals 7.
        float factor = my_view.getZoomFactor();
        if (factor > 100.0f) {
            this.width = (int) (DEFAULT_WIDTH * factor / 100.0f + 0.5);
        } else {
            this.width = DEFAULT_WIDTH;
        }
        this.padding = (int) (DEFAULT_PADDING * factor / 100.0f + 0.5);
        this.width += 2 * padding;
        // The box sits wholly above the baseline: ascent equals height and descent is zero.
        this.height = xheight;
        this.ascent = this.xheight;
        this.descent = 0;

    }

    public String getText() {
        return text;
    }

    public void setText(String s) {
        text = s;
    }

    public void appendText(String s) {
        text = text + s;
    }

    public int getPosInAData() {
        return posInAData;
    }

    public void setPosInAData(int pos) {
        posInAData = pos;
    }

    public int getPosInUData() {
        return posInUData;
    }

    public void setPosInUData(int pos) {
        posInUData = pos;
    }

    public int getPosInChildren() {
        return posInChildren;
    }

    public void setPosInChildren(int pos) {
        posInChildren = pos;
    }

    public int getPadding() {
        return padding;
    }

    //printSelected function for TextNode
    //TextNode does not consider start and end tags - it's just text

    @Override
    public void printSelected(String indent, OutputHandlerInterface ps, boolean doSelection, boolean doNamespace,
            String prefix, boolean doContent, int unicode, int escapePref, boolean outputCursor) {

        // When only the selection is written, nodes that are not reverse-video print nothing.
        if (doSelection == true && !reverse_video) {

            return;
        }

        String output = text;

        // Markers are added only for displayable nodes whose parent is not type 2, and only when
        // cursor output is requested on an EEquation view.
        if (isDisplayable() && ((Box) this.parent).type != 2 && outputCursor && my_view instanceof EEquation) {

            Cursor cursor = ((EEquation) my_view).getECursor();
            if (my_view.haveSelection) {

                // This test and the next run one after the other. A single highlighted node that
                // opens the highlight can therefore also close it in the same call, so its text is
                // wrapped in both markers.
                if (my_view.inHLMode == false && isReverseVideo()) {

                    output = "<?hlstart?>" + output;
                    my_view.inHLMode = true;

                }

                if (my_view.inHLMode == true && isReverseVideo()) {
                    Box next = (Box) getNextSibling(false);

                    // For the last sibling, the highlight closes here only if the parent is not
                    // itself highlighted; otherwise the end marker is left open past this node.
                    if (next == null) {
                        if (getParent().isReverseVideo() == false) {
                            output = output + "<?hlend?>";
                            my_view.inHLMode = false;

                        }
                    } else if (next.isReverseVideo() == false) {
                        output = output + "<?hlend?>";
                        my_view.inHLMode = false;
                    }
                }

            } else if (cursor.getBox() == this) {

                // Without a selection, only the node holding the cursor gets a marker, placed
                // before or after the text.
                if (cursor.isAtBegin()) {
                    output = "<?cursor?>" + output;

                } else {
                    output = output + "<?cursor?>";
                }

            }

        }

        ps.println(indent + output);
    }

    //The paint code goes here
    @Override
    public void paint(Graphics g, int baseleft, int basetop) {
        int bgLeft, bgTop, bgHeight;
        // Screen position adds the parent's painting offsets and the view's scroll offsets to the
        // box's own position.
        bgLeft = baseleft + this.left + parent.getPaintingHOffset() + my_view.offsetx;
        bgTop = basetop + this.top + parent.getPaintingVOffset() + my_view.offsety;
        bgHeight = this.height;

        rvPaint(g, bgLeft, bgTop, this.width, bgHeight);
        // absleft and abstop leave out those offsets; makePoly adds them back.
        this.absleft = baseleft + this.left;
        this.abstop = basetop + this.top;

        if (this.reverse_video) {
            int realLeft = absleft + parent.getPaintingHOffset() + my_view.offsetx;
            int realTop = abstop + parent.getPaintingVOffset() + my_view.offsety;

            g.setColor(fgcolor);
            // The highlight rectangle uses a fixed height of 14 at every zoom level.
            g.fillRect(realLeft - 1, realTop - 1, this.width + 1, 14);
            g.setColor(bgcolor);
        } else {
            Color desiredColor = BoxUtilities.pickGoodColor(this.getFG(), this.getBG(), Color.red);
            g.setColor(desiredColor);
        }

        // The polygon is rebuilt on every paint, so hit-testing follows the latest layout.
        p = makePoly();
        g.fillPolygon(p);

    }

    public boolean isMouseOver(int x, int y) {
        if (p != null) {
            return p.contains(x, y);
        } else {
            return false;
        }
    }

    /**
     * This function creates the polygon to describe the triangle
     * for this TextNode. 
     */
    private Polygon makePoly() {
        Polygon p = new Polygon();
        int startX = absleft + parent.getPaintingHOffset() + my_view.offsetx + padding + 1;
        int startY = abstop + parent.getPaintingVOffset() + my_view.offsety + 1;
        float factor = my_view.getZoomFactor();

        // point 1
        p.addPoint(startX, startY);
        // point 2
        int midX = startX + ((this.width - (padding + 1) * 2 - 1) / 2);
        // The triangle's depth doubles below zoom 100. With width 7 and padding 1, midX is
        // startX+1 and endX is startX+2; midY is startY+3 at zoom 100, or startY+6 at zoom 50.
        int midY = startY + ((this.width / 2) * (factor < 100.0f ? 2 : 1));
        p.addPoint(midX, midY);
        // point 3
        int endX = startX + this.width - (padding + 1) * 2 - 1;
        p.addPoint(endX, startY);

        return p;
    }

    @Override
    public Object clone() {
        // Copies the text and all three position fields onto the node produced by cloneNode.
        TextNode node = (TextNode) cloneNode(true);
        node.setText(text);
        node.setPosInAData(posInAData);
        node.setPosInUData(posInUData);
        node.setPosInChildren(posInChildren);
        return node;
    }

    @Override
    public Box getCopy() {
        TextNode node = (TextNode) super.getCopy();
        node.setText(text);
        node.setKind(kind);
        node.setPosInAData(posInAData);
        node.setPosInUData(posInUData);
        node.setPosInChildren(posInChildren);
        return node;
    }

    public TextNode getPrevPeer() {
        // Steps one place back in the parent's list of text nodes; what comes back at either end
        // depends on the parent's getTextNode.
        return parent.getTextNode(parent.getTextNodeIndex(this) - 1);
    }

    public TextNode getNextPeer() {
        return parent.getTextNode(parent.getTextNodeIndex(this) + 1);
    }

    public TextNode getPrevDisplayPeer() {
        // Uses the parent's displayed-node list, so peers that are not shown are skipped.
        return parent.getDisplayTextNode(parent.getDisplayTextNodeIndex(this) - 1);
    }

    public TextNode getNextDisplayPeer() {
        return parent.getDisplayTextNode(parent.getDisplayTextNodeIndex(this) + 1);
    }

    /**
     * Returns true if this TextNode should be displayed under
     * the current conditions; only used for non-MathML TextNodes
     */
    public final boolean isDisplayable() {
        int displayTypes = my_view.getNonMMLDisplayTypes();
        // Each kind maps to one bit of the view's display mask: 10 to 4, 9 to 2, 11 to 8. Any
        // other kind is never displayed.
        if (kind == 10 && (displayTypes & 4) == 4) {
            return true;
        }
        if (kind == 9 && (displayTypes & 2) == 2) {
            return true;
        }
        if (kind == 11 && (displayTypes & 8) == 8) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if this TextNode is at the end of its underlying MathML token,
     * false otherwise
     */
    public final boolean isAtEndOfToken() {
        // True only for a node under a type-2 parent whose token position equals the parent's data
        // length, and which is the last displayed text node.
        if (((Box) this.parent).type == 2
                && this.posInUData == this.parent.getDataLength()
                && this.parent.getDisplayTextNodeIndex(this) == this.parent.getNumDisplayTextNodes() - 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if this TextNode is markup data, but not a complete markup instance
     */
    public final boolean isIncompleteMarkup() {
        if (kind == 11) {
            // Example: "<b>x</b>" matches its opening tag's name at the end, so it is complete.
            // "<b>x" has no matching close and counts as incomplete.
            if (text.startsWith("</") && text.endsWith(">")) {	// can't contain the entire 
                return true;                                // closing tag, have to be 
            }                                               // part of opening tag
            if (text.startsWith("<")) {					// check for complete opening tag
                int i = text.indexOf(">");
                if (i < 0) { // opening tag is not closed
                    return true;
                }
                String tagName = text.substring(1, i);
                if (text.endsWith("</" + tagName + ">")) {// found complete opening tag    	    		
                    return false;
                } else {
                    return true;
                }
            }
            // Text that does not start with markup is scanned tag by tag. For "a<i>b</i>c": i=1,
            // the tag is "i", "</i>" is found at 5, and the search resumes at 8. No further '<' is
            // found, so the result is false.
            int i = text.indexOf("<");
            if (i < 0) { // no start of markup in here
                return false;
            }
            if (text.charAt(i + 1) == '/') {// starts with a close tag
                return true;
            }
            while (i > 0) {	// check for opening tag w/out corresponding closing tag
                int j = text.indexOf(">", i);
                if (j < 0) { // opening tag is not closed
                    return true;
                }
                String tagName = text.substring(i + 1, j);
                int index = text.indexOf("</" + tagName + ">");
                if (index < 0) {
                    return true;
                }
                // The offset index+length+2 lands on the '>' of the found closing tag, so the next
                // '<' is searched for after it.
                i = text.indexOf("<", index + tagName.length() + 2);
            }
        }
        return false;
    }
    // function to help display internal variables when debugging

    @Override
    public void printDebug(String indent) {
        // Nodes under a type-2 parent show their data positions; all others show their index among
        // the parent's children.
        String info = "<TextNode [" + text + "]>";
        if (((Box) this.parent).type == 2) {
            info = info + " posInAData=" + posInAData;
            info = info + " posInUData=" + posInUData;
        } else {
            info = info + " posInChildren=" + posInChildren;
        }
        info = info + " display=" + isDisplayable();
        System.out.println(indent + info);
    }
} // end class TextNode
