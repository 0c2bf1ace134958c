package welmefen.schema;

import java.awt.Graphics;

import welmefen.app.Equation;
import welmefen.constants.EntityNames;
import welmefen.constants.FontMapper;
import welmefen.constants.OperatorDictionary;
import welmefen.constants.OperatorProperty;
import welmefen.fonts.CharRender;
import welmefen.fonts.ExtendedChar;
import welmefen.fonts.FontBroker;
import welmefen.util.BoxUtilities;
import welmefen.util.OutputHandlerInterface;

/**
Represents a MathML mo, or operator, element (contains operator symbol data). <p>
The operator is based on the tokenized data specified by the 'udata' kept by the base class.
 */
public class MO extends Box {
    /**
     * Stores dictionary data to control how operator behaves.
     */
    OperatorProperty op = null;	// dictionary entry
    /**
     * Keeps track of whether an OperatorProperty has been looked up/set.
     */
    boolean opSet = false;
    /**
     * When set, the next call to layout() does nothing.
     */
    private boolean noLayout = false;
    /**
     * If true, paint draws the background without the left operator margin.
     * @see #paint
     */
    boolean marginTweak = false;
    /**
     * Convenience flag set by stretchTo() calls if the stretchy character is actually stretched (in some way).
     */
    boolean stretched = false;
    /**
     * Vertical offset applied when painting an accent that is the superscript of an msup.
     * @see #height
     * @see #ascent
     * @see #descent
     */
    int isAccentSuperscript = 0;
    /**
     * Saved value of the character before widthTo() replaced it.
     */
    ExtendedChar origUnstretchedChar = null;
    /**
     * Saved flag to indicate when differential operator has been encountered.
     */
    boolean ddflag = false;
    /**
     * Set while the fontstyle attribute is temporarily set to italic for a differential operator.
     */
    boolean cancelItalics = false;
    /**
     * Flag set when an invisible times at the start of a line is shown as the linebreak character.
     */
    boolean linebreakCharReplaced = false;

    /**
     * Creates a blank element.
     */
    public MO() {
        super();
        type = 2;
        embellished_op = true;
    }

    /**
     * Element copy constructor (does not propagate initialization).
     *
     * @param box to be copied
     */
    public MO(Box box) {
        super(box);
        type = 2;
        embellished_op = true;
    }

    /**
     * Creates an element that is part of an Equation view.
     *
     * @param eq the view that contains this element
     */
    public MO(Equation eq) {
        super(eq);
        type = 2;
        embellished_op = true;
    }

    /**
     * Looks up the operator properties to be used by this element.<br>
     * <b>Algorithm:</b><br>
     * &nbsp;+ Use form attribute if specified.<br>
     * &nbsp;+ Use position in parent (ignoring space-like children) to figure out form<br>
     * &nbsp;+ (special case for percent-sign used as standalone operator (math mode modulus))
     **/
    public void dictLookUp() {
        String lookupstr = udata;
        if ("".equals(udata))
            lookupstr = (new Character((char) 0x200B)).toString();
        String tmp = getAttributeByKey((short) 13);
        if (tmp != null && "prefix".equals(tmp)) {
            op = OperatorDictionary.lookUp("_pre_" + lookupstr);
        } else if (tmp != null && "postfix".equals(tmp)) {
            op = OperatorDictionary.lookUp("_post_" + lookupstr);
        } else if (tmp != null && "infix".equals(tmp)) {
            op = OperatorDictionary.lookUp(lookupstr);
        } else {

            Box btmp = this;
            // Climb while BoxUtilities.parentCheck accepts the box; the position tests below use
            // the outermost box reached.
            while (BoxUtilities.parentCheck(btmp, false))
                btmp = btmp.getParent();
            if (btmp.parent != null) {
                if ((btmp.getParent()).getNumChildren() == 1) {
                    op = OperatorDictionary.lookUp(lookupstr);
                } else {
                    // Leading space-like siblings are skipped, so the first other child takes
                    // prefix form.
                    int lowspl = 0;
                    while (btmp.getParent().getChild(lowspl).isSpaceLike())
                        lowspl++;
                    // A percent sign is postfix unless it sits between two MI or MN siblings, when
                    // the infix entry is used. MN is matched by class name.
                    if (btmp.getAData().equals("%")) { // math mode modulus
                        Box prev = (Box) btmp.getPreviousSibling(false);
                        Box next = (Box) btmp.getNextSibling(false);
                        op = OperatorDictionary.lookUp("_post_" + lookupstr);
                        if (prev != null && (prev instanceof MI || prev.getClass().getName().equals("welmefen.schema.MN")))
                            if (next != null && (next instanceof MI || next.getClass().getName().equals("welmefen.schema.MN")))
                                op = OperatorDictionary.lookUp(lookupstr);
                    } else if (btmp.getBoxID() == lowspl)
                        op = OperatorDictionary.lookUp("_pre_" + lookupstr);
                    else if (btmp.getBoxID() == (btmp.parent.getNumChildren() - 1))
                        op = OperatorDictionary.lookUp("_post_" + lookupstr);
                    else
                        op = OperatorDictionary.lookUp(lookupstr);
                }
            } else
                op = OperatorDictionary.lookUp(lookupstr);
        }
        opSet = true;
    }

    /**
     * Returns the value for an attribute based on operator dictionary
     * @return the value for the specified attribute
     * @param key the key for the attribute
     */
    @Override
    protected String getAttributeDefaultValue(short key) {
        String value = super.getAttributeDefaultValue(key);
        // The attributes under keys 28 and 7 default to true when the dictionary entry sets accent
        // or stretchy. The lookup runs on first use.
        if (key == 28) {
            if (!opSet)
                dictLookUp();
            if (op.accent)
                value = "true";
        }
        if (key == 7) {
            if (!opSet)
                dictLookUp();
            if (op.stretchy)
                value = "true";
        }
        return value;
    }

    @Override
    public Box getCopy() {
        // size() writes into op, so the copy takes op.copy() instead of sharing the reference.
        MO mo = (MO) super.getCopy();
        if (op != null) {
            mo.op = op.copy();
        }
        return mo;
    }

    public OperatorProperty getOperatorProperty() {
        return op;
    }

    public boolean isBinary() {
        if (op != null)
            return op.binaryop;
        return false;
    }

    public int getLSpace() {
        if (op != null)
            return op.lspace;
        return 0;
    }

    /**
     * For bookkeeping during attribute setting.
     */
    void setMarginTweak(boolean tweak) {
        marginTweak = tweak;
    }

    public void setProperty(OperatorProperty property) {
        op = property;
    }

    /**
     * Restores the original character if widthTo() replaced it, then re-measures the operator.
     */
    @Override
    public void layout() {
        // A skip requested through setSkipLayout() covers one call only; paint() also clears it.
        if (noLayout) {
            noLayout = false;

            return;
        }
        // Undo the glyph swap made by widthTo(), so measuring starts from the unstretched
        // character.
        if (origUnstretchedChar != null) {
            data[0] = origUnstretchedChar;
            origUnstretchedChar = null;
        }
        left = 0;
        top = 0;
        width = 0;
        ascent = 0;
        descent = 0;
        useNewFontSystem = false;
        size();
    }

    /**
     * Stretches this operator to the specified ascent and descent amounts.
     * @param asc  The ascent this operator should stretch to, in pixels
     * @param desc The descent this operator should stretch to, in pixels
     * @return <code>true</code> if the operator is vertically stretchy
     */
    @Override
    public boolean stretchTo(int asc, int desc) {
        int center = 0;
        if (op.stretchy) {
            // Horizontally stretchy operators are sized through widthTo() and never stretch
            // vertically here.
            if (isHorizontalStretchyChar())
                return false;
            // When this attribute is empty, the dictionary's symmetric flag decides. In the
            // non-symmetric case center = (asc - desc) / 2, so asc 20 and desc 10 give center 5
            // and up = down = 15. In the symmetric case the centre is 0.4 xheight: xheight 10
            // gives 4, up 16 and down 14.
            String tmp = getAttributeByKey((short) 8);
            tmp = (tmp.length() == 0) ? ((op.symmetric) ? "true" : "false") : tmp;
            if ("false".equals(tmp))
                center = (asc - desc) / 2;
            else
                center = (int) (0.4 * xheight); // center around the axis
            int up = asc - center;
            int down = desc + center;
            // Both halves take the larger value, so the glyph is balanced about the centre: 16 and
            // 14 become 16 and 16.
            if (up > down) {
                down = up;
            } else {
                up = down;
            }

            double i_min = 0.0;
            // A size attribute that resolves to a number is a multiple of the current height. If
            // the raw attribute text is not itself a plain number, the resolved value is rescaled
            // by xheight / height. A value that does not parse falls back to the dictionary's
            // minsize.
            String sizeAttrOrig = getAttributeAsString((short) 10);
            String sizeAttr = getAttributeByKey((short) 10);
            try {
                i_min = Double.valueOf(sizeAttr).doubleValue();
                try {
                    Double.valueOf(sizeAttrOrig.trim()).doubleValue();
                } catch (Exception e) {
                    i_min = (i_min * xheight) / (double) height;
                }
            } catch (Exception e) {
                i_min = op.minsize;
            }

            double i_max = 10000.0;
            sizeAttrOrig = getAttributeAsString((short) 9);
            sizeAttr = getAttributeByKey((short) 9);
            sizeAttr = (sizeAttr.equals("infinity")) ? "10000.0" : sizeAttr;
            try {
                i_max = Double.valueOf(sizeAttr).doubleValue();
                try {
                    Double.valueOf(sizeAttrOrig.trim()).doubleValue();
                } catch (Exception e) {
                    i_max = (i_max * xheight) / (double) height;
                }
            } catch (Exception e) {
                i_max = op.maxsize;
            }

            // The total is clamped between i_min and i_max times the height from before
            // stretching, split evenly. Height 20 and i_min 1.5 give up 15 and down 15. The upper
            // bound is applied last, so it wins when the two conflict.
            if ((up + down) < i_min * height) {
                up = (int) (i_min * (double) height / 2.0);
                down = (int) (i_min * (double) height - up);
            }
            if ((up + down) > i_max * height) {
                up = (int) (i_max * (double) height / 2.0);
                down = (int) (i_max * (double) height - up);
            }

            // Metrics change only when they miss the target by more than 1 + xheight/5 (xheight 10
            // gives 3 px). The new size is padded by 6 %, so a target of 20 px below the centre
            // becomes a descent of 21.
            int tolerance = 1 + getXHeight() / 5;
            if (Math.abs(descent - down + center) > tolerance) {
                descent = (int) (1.06 * (down - center));
                stretched = true;
            }
            if (Math.abs(ascent - up - center) > tolerance) {
                ascent = (int) (1.06 * (up + center));
                stretched = true;
            }

            ExtendedChar c = data[0];
            // Stretched vertical arrows switch to extended-font glyphs; the computed height is
            // kept.
            if (stretched) {

                // Remap stretchy char lookup to extended font glyphs
                switch (c.getChar()) {
                    case '\u2191':
                        data[0] = new ExtendedChar('\uE191', -1);
                        break;
                    case '\u2193':
                        data[0] = new ExtendedChar('\uE193', -1);
                        break;
                    case '\u2195':
                        data[0] = new ExtendedChar('\uE195', -1);
                        break;
                    default: // leave char as is
                        break;
                }

            }
            height = ascent + descent;
            return true;
        }
        return false;
    }

    /**
     * Stretches a horizontal stretchy operator to the given width.<br>
     * The ascent and descent are scaled along with the width (within limits).
     *
     * @param	w	The new desired width, in pixels
     * @return 	<code>false</code> if operator was not stretched
     */
    @Override
    public boolean widthTo(int w) {
        if (!isHorizontalStretchyChar() || !op.stretchy)
            return false;
        // The vertical scale follows the width change but is held to 0.8..1.3. Width 40 stretched
        // to 80 scales by 1.3, so an ascent of 10 becomes 13 after rounding.
        double scale = (double) w / (double) width;
        if (scale > 1.3)
            scale = 1.3;
        if (scale < .8)
            scale = 0.8;

        int tolerance = 1 + getXHeight() / 6;
        // A request that widens the box by no more than 1 + xheight/6, or narrows it, is ignored,
        // except for the caret. If the box is also within that tolerance of its glyph's width,
        // stretchy is switched off in op. Later calls then return false until size() looks op up
        // again.
        if ((w - width <= tolerance) && data[0].getChar() != '^') {
            if (width - data[0].getWidth() < tolerance)
                op.stretchy = false;
            return false;
        } else {
            width = w;
            ExtendedChar c = data[0];

            switch (c.getChar()) {
                case '^':		// ASCII caret -> extended font circumflex
                    origUnstretchedChar = c;
                    data[0] = new ExtendedChar('\uEE5E', -1);
                    break;
                case '~':		// ASCII tilde -> SMALL TILDE
                    origUnstretchedChar = c;
                    data[0] = new ExtendedChar((char) 0x02DC, -1);
                    break;
                case '\u02C7': // CARON
                    origUnstretchedChar = c;
                    data[0] = new ExtendedChar('\u02C7', -1);
                    break;
                case '\u2190': // LEFTWARDS ARROW
                    origUnstretchedChar = c;
                    data[0] = new ExtendedChar('\u27F5', -1);
                    break;

                case '\u2192': // RIGHTWARDS ARROW
                    origUnstretchedChar = c;
                    data[0] = new ExtendedChar('\u27F6', -1);
                    break;

                case '\u2194': // LEFT RIGHT ARROW
                    origUnstretchedChar = c;
                    data[0] = new ExtendedChar('\u27F7', -1);
                    break;

                case '\u21c0': // RIGHTWARDS HARPOON WITH BARB UPWARDS
                    origUnstretchedChar = c;
                    data[0] = new ExtendedChar('\uE1C0', -1);
                    break;
                default: // keep the char, only scale it below
                    break;
            }

            // This is a reference comparison, so the caron case, which builds a new object for the
            // same character, is also measured afresh. The new glyph's metrics replace the old
            // ones before scaling.
            if (data[0] != c) { // char was changed
                data[0].setFont(fn, font_prec, useNewFontSystem);
                ascent = data[0].getAscent();
                descent = data[0].getDescent();
            }
            ascent = (int) (ascent * scale + .5);
            descent = (int) (descent * scale + .5);
            height = ascent + descent;
            return true;
        }
    }

    /**
     * Measures the operator, applying any attributes which may affect the size and position of this operator.
     */
    @Override
    public void size() {
        boolean display = false;
        ascent = 0;
        // descent starts at -999 so the first glyph's descent is taken even when negative. ascent
        // starts at 0, so negative ascents count as 0.
        descent = -999;
        height = 0;
        width = 0;
        fgcolor = resolveColor((short) 4);
        bgcolor = resolveColor((short) 17);
        String tmp = getAttributeByKey((short) 21);
        if (tmp != null && "true".equals(tmp))
            display = true;

        setData();
        atomic = true;
        marginTweak = false;

        // The entry is looked up again on every measure, replacing whatever attribute overrides
        // and space scaling earlier passes wrote into op. The in-place rescaling of lspace and
        // rspace below assumes op holds dictionary values at that point.
        dictLookUp();
        tmp = getAttributeByKey((short) 11);
        if (tmp.length() > 0) {
            if ("true".equals(tmp)) {
                op.large = true;
            }
            if ("false".equals(tmp)) {
                op.large = false;
            }
        }

        ExtendedChar c;
        // An operator with no data gets a ZERO WIDTH SPACE, so data[0] exists from here on.
        try {
            c = data[0];
        } catch (ArrayIndexOutOfBoundsException e) {
            c = new ExtendedChar('\u200B', -1);
            data = new ExtendedChar[1];
            data[0] = c;
        }

        switch (c.getChar()) {
            case '+':
                c = new ExtendedChar('+', 5);
                break;
            case '=':
                c = new ExtendedChar('=', 5);
                break;
            case '-':
                // A hyphen-minus is drawn as U+2212 MINUS SIGN.
                c = new ExtendedChar('\u2212', 5);
                break;
            default:
                break;
        }

        // U+2145 and U+2146, double-struck italic D and d, mark a differential operator.
        if (udata.equals("\u2146") || udata.equals("\u2145"))
            ddflag = true;

        // the linebreak character may be given as a single character or an entity
        char lbChar = '\uFFFD';
        // For the EntityNames lookup, an entity keeps its leading '&' and drops the ';'. Any other
        // multi-character value leaves lbChar at U+FFFD, which below means no linebreak character.
        String linebreakChar = getAttributeByKey((short) 109);
        if (linebreakChar != null && linebreakChar.length() > 0) {
            if (linebreakChar.length() == 1)
                lbChar = linebreakChar.charAt(0);
            else if (linebreakChar.startsWith("&") && linebreakChar.endsWith(";"))
                lbChar = EntityNames.get(linebreakChar.substring(0, linebreakChar.length() - 1));
        }


        // A replacement made on an earlier pass is undone, dictionary entry included, once the
        // operator no longer starts a line.
        if (linebreakCharReplaced && !BoxUtilities.isStartOfLine(this)) {
            // restore INVISIBLE TIMES to singleton rendering
            c = new ExtendedChar((char) 0x2062, -1);
            op = OperatorDictionary.lookUp(String.valueOf(c.getChar()));
            linebreakCharReplaced = false;
        }

        // Invisible times is shown as '*' when syntax_info is set, as the linebreak character at
        // the start of a line, or as a dot operator between numbers. Otherwise it stays invisible.
        if (udata.equals("\u2062")) {
            c = new ExtendedChar((char) 0x2062, -1);
            if (syntax_info != null) {
                c = new ExtendedChar('*', 0);
            }
            // at the start of a line, show the linebreak character if one is given
            else if (BoxUtilities.isStartOfLine(this) && lbChar != '\uFFFD') {
                c = new ExtendedChar(lbChar,FontMapper.getFontBlock(lbChar));
                op = OperatorDictionary.lookUp(String.valueOf(c.getChar()));
                linebreakCharReplaced = true;
            }
            // show invisible times between numbers as a dot operator
            else if (parent.getNumChildren() > (boxID + 1) && (boxID - 1) >= 0 && isTrueNumber(parent.getChild(boxID - 1))) {
                if (isTrueNumber(parent.getChild(boxID + 1))) {
                    c = new ExtendedChar('\u22C5', 6);
                }
                // descend into scripts in order to catch exponents
                else if (parent.getChild(boxID + 1) instanceof MScripts) {
                    // Descend through first children to reach the base of the scripts.
                    Box candidate = parent.getChild(boxID + 1);
                    while (candidate.getNumChildren() > 0) {
                        candidate = candidate.getChild(0);
                    }
                    if (isTrueNumber(candidate)) {
                        c = new ExtendedChar('\u22C5', 6);
                    }
                }
            }
        }

        // Function application becomes a no-break space, except when nothing follows it, an
        // MFenced follows, or what follows starts with '('.
        if (udata.equals("\u2061")) {
            if (spaceRequiredAfterApplyFunc(parent, boxID))
                c = new ExtendedChar('\u00a0', -1);
            else
                c = new ExtendedChar('\u2061', -1);
        }

        
        // Large variants are used only for large operators in display mode. In every other case
        // they are mapped back to their base characters, so a large variant given as input also
        // renders small there.
        if (display && op.large) {
            switch (c.getChar()) {
                case '\u220F':
                    c = new ExtendedChar('\uE20F', 11);
                    break;
                case '\u2210':
                    c = new ExtendedChar('\uE210', 11);
                    break;
                case '\u2211':
                    c = new ExtendedChar('\uE211', 11);
                    break;
                case '\u2227':
                    c = new ExtendedChar('\u22c0', 11);
                    break;
                case '\u2228':
                    c = new ExtendedChar('\u22c1', 13);
                    break;
                case '\u2229':
                    c = new ExtendedChar('\u22c2', 11);
                    break;
                case '\u222a':
                    c = new ExtendedChar('\u22c3', 11);
                    break;
                case '\u222b':
                    c = new ExtendedChar('\uE22B', 11);
                    break;
                case '\u222c':
                    c = new ExtendedChar('\uE22C', 11);
                    break;
                case '\u222d':
                    c = new ExtendedChar('\uE22D', 11);
                    break;
                case '\u222E':
                    c = new ExtendedChar('\uE22E', 11);
                    break;
                case '\u2295':
                    c = new ExtendedChar('\u2a01', 11);
                    break;
                case '\u2297':
                    c = new ExtendedChar('\u2a02', 11);
                    break;
                case '\u2299':
                    c = new ExtendedChar('\u2a00', 13);
                    break;
                default:
                    break;
            }
        } else if (!display || !op.large) {
            switch (c.getChar()) {
                case '\u22c0':
                    c = new ExtendedChar('\u2227', 5);
                    break;
                case '\u22c1':
                    c = new ExtendedChar('\u2228', 25);
                    break;
                case '\u22C2':
                    c = new ExtendedChar('\u2229', 4);
                    break;
                case '\u22C3':
                    c = new ExtendedChar('\u222a', 4);
                    break;
                case '\u2a00':
                    c = new ExtendedChar('\u2299', 13);
                    break;
                case '\u2a01':
                    c = new ExtendedChar('\u2295', 5);
                    break;
                case '\u2a02':
                    c = new ExtendedChar('\u2297', 5);
                    break;
                case '\uE20F':
                    c = new ExtendedChar('\u220f', 5);
                    break;
                case '\uE210':
                    c = new ExtendedChar('\u2210', 24);
                    break;
                case '\uE211':
                    c = new ExtendedChar('\u2211', 5);
                    break;
                case '\uE22B':
                    c = new ExtendedChar('\u222b', 5);
                    break;
                case '\uE22C':
                    c = new ExtendedChar('\u222c', 5);
                    break;
                case '\uE22D':
                    c = new ExtendedChar('\u222d', 5);
                    break;
                case '\uE22E':
                    c = new ExtendedChar('\u222e', 5);
                    break;
                default:
                    break;
            }
        }

        data[0] = c;

        // if VerticalBarAutoStretchy is turned off, then don't stretch vertical bars
        if (!my_view.isVerticalBarAutoStretchy() && c.getChar() == '|')
            op.stretchy = false;


        // double and triple integrals use the prefix form
        char opchar = c.getChar();
        // Double and triple integrals always take the prefix entry, whatever their position. This
        // runs before the explicit attribute overrides below, so those still apply.
        switch (opchar) {
            case '\u222C':
            case '\u222D':
            case '\uE22C':
            case '\uE22D':
                op = OperatorDictionary.lookUp("_pre_" + String.valueOf(opchar));
                break;
            default:
                break;
        }

        // Explicit attributes override the dictionary. Only the exact strings true and false
        // count; any other value keeps the dictionary setting.
        tmp = getAttributeByKey((short) 12);
        if (tmp.length() > 0) {
            if ("true".equals(tmp))
                op.movescripts = true;
            if ("false".equals(tmp))
                op.movescripts = false;
        }

        tmp = getAttributeByKey((short) 28);
        if (tmp.length() > 0) {
            if ("true".equals(tmp))
                op.accent = true;
            if ("false".equals(tmp))
                op.accent = false;
        }

        tmp = getAttributeByKey((short) 7);
        if (tmp.length() > 0) {
            if ("true".equals(tmp))
                op.stretchy = true;
            if ("false".equals(tmp))
                op.stretchy = false;
        }


        // only these characters can stretch
        switch (c.getChar()) {
            case '(':
            case ')':
            case '[':
            case ']':
            case '^':
            case '{':
            case '|':
            case '}':
            case '~':
            case '\u00AF':
            case '\u02C7':
            case '\u02DC':
            case '\u2016':
            case '\u2190':
            case '\u2191':
            case '\u2192':
            case '\u2193':
            case '\u2194':
            case '\u2195':
            case '\u21c0':
            case '\u2308':
            case '\u2309':
            case '\u230A':
            case '\u230B':
            case '\u2322':
            case '\u2329':
            case '\u232A':
            case '\u23b4':
            case '\u23b5':
            case '\u27F5':
            case '\u27F6':
            case '\u27F7':
            case '\uE191':
            case '\uE193':
            case '\uE195':
            case '\uE1C0':
            case '\uEE5E':
            case '\uFE37':
            case '\uFE38':
                break;
            default:
                op.stretchy = false;
                break;
        }


        // Non-stretchy operators map stretch variants back to their plain characters.
        if (!op.stretchy) { // map stretch variants back to their plain characters
            switch (c.getChar()) {

                case '\u02c7': // caron
                    c = new ExtendedChar('\u02c7', 0);
                    break;
                case '\u02DC':
                    c = new ExtendedChar('~', 0);
                    break;
                case '\u27F5':
                    c = new ExtendedChar('\u2190', 3);
                    break;
                case '\u27F6':
                    c = new ExtendedChar('\u2192', 3);
                    break;
                case '\u27F7':
                    c = new ExtendedChar('\u2194', 24);
                    break;
                case '\uE1C0': // RIGHTWARDS HARPOON WITH BARB UPWARDS
                    c = new ExtendedChar('\u21C0', 12);
                    break;
                case '\uEE5E':
                    c = new ExtendedChar('^', 0);
                    break;
                default:
                    break;
            }
            data[0] = c;
        }

        // The italic setting made here lasts only for measuring and is removed after the glyph
        // loop below.
        if (ddflag && getExplicitAttribute((short) 83) == null) {
            setAttributeByKey((short) 83, "italic");
            cancelItalics = true;
        }

        String tsize = getDeprecatedAttributePair((short) 0, (short) 82);
        if ("small".equals(tsize))
            tsize = "80%";
        else if ("normal".equals(tsize))
            tsize = "100%";
        else if ("big".equals(tsize))
            tsize = "125%";
        
        // an accent used as the superscript of an msup is moved up by its descent when painted
        if ((op.accent) && (data.length == 1)) {

            // Climb through MRow and MStyle wrappers, tracking the chain's index in each parent.
            // If the first other ancestor is an MSup and that index is 2, the accent is marked,
            // and depth drops by one before the font depth is set below.
            Box parent = getParent();

            int positionInParent = parent.getChildIndex(this);

            while ((parent != null)
                    && ((parent instanceof MRow) || (parent instanceof MStyle))) {

                Box newparent = parent.getParent();
                if (newparent != null) {
                    positionInParent = newparent.getChildIndex(parent);
                }
                parent = newparent;
            }
            if ((parent != null) && (parent instanceof MSup) && (positionInParent == 2)) {
                isAccentSuperscript = -1;

                depth--;
            }
        }


        // An empty size, or one that does not parse as an integer after unit processing, falls
        // back to the depth-based font.
        if (!"".equals(tsize)) {
            try {
                int fontSize = Integer.parseInt(processUnits(tsize, (short) 2, (short) 0, true));
                setRawFont(fontSize);
            } catch (NumberFormatException e) {
                setFontDepth(depth);
            }
        } else
            setFontDepth(depth);
        switch (c.getChar()) {
            case '\u222B':
            case '\u222C':
            case '\u222D':
            case '\u222E':
            case '\uE22B':
            case '\uE22C':
            case '\uE22D':
            case '\uE22E':
                italic = true;
                break;
            default:
                break;
        }

        // An explicit value is a multiple of the M width: M width 12 and "0.5" give 6 px.
        // Otherwise the dictionary value is read as tenths of that width with integer division: 3
        // with M width 12 gives 36 / 10 = 3 px.
        tmp = getAttributeByKey((short) 5);
        if (tmp.length() > 0)
            op.lspace = (int) ((double) FontBroker.getMWidth(fm) * Double.valueOf(tmp).doubleValue());
        else
            op.lspace = (FontBroker.getMWidth(fm) * op.lspace) / 10;
        tmp = getAttributeByKey((short) 6);
        if (tmp.length() > 0)
            op.rspace = (int) ((double) FontBroker.getMWidth(fm) * Double.valueOf(tmp).doubleValue());
        else
            op.rspace = (FontBroker.getMWidth(fm) * op.rspace) / 10;
        // At any depth above 0 both spaces are halved; values of 1 px or less are kept.
        if (depth > 0) {
            if (op.lspace > 1)
                op.lspace = op.lspace / 2;
            if (op.rspace > 1)
                op.rspace = op.rspace / 2;
        }
        setCharFonts();
        
        // isAccentSuperscript becomes the negated descent and is added to the paint y, so the
        // glyph is drawn raised. Ascent 8 and descent 3 become ascent 11, descent 0 and an offset
        // of -3.
        if (isAccentSuperscript != 0) {
            // fold the descent into the ascent and remember it as the paint offset
            c = data[0];
            c.setAscent(c.getAscent() + c.getDescent());
            isAccentSuperscript = -c.getDescent();
            c.setDescent(0);
        }
        for (int i = 0; i < data.length; i++) {
            c = data[i];
            int t_ascent = c.getAscent();
            int t_descent = c.getDescent();
            if (t_ascent > ascent)
                ascent = t_ascent;
            if (t_descent > descent)
                descent = t_descent;
            width += charWidth(i);
        }
        if (ddflag && cancelItalics) {
            removeAttributeByKey((short) 83);
            cancelItalics = false;
        }
        height = ascent + descent;
        // A single U+FE37 or U+FE38 shorter than 4 px is forced to 2 px above and 2 px below.
        if (data.length == 1 && (data[0].getChar() == '\uFE37' || data[0].getChar() == '\uFE38') && height < 4) {
            descent = 2;
            ascent = 2;
            height = ascent + descent;
        }

        // Width includes both spaces; paint() subtracts them again to get the glyph width.
        width += op.lspace + op.rspace;
    }

    /*
     * Useful helper method
     * 
     * @returns boolean; true if the box is a non-negative number, false otherwise
     */

    private boolean isTrueNumber(Box candidate) {
        // Only boxes of kind 2 qualify. Their text may hold only digits, '.' and ',', with at
        // least one digit: "3.5" and "1,000" pass, "." and "-1" do not.
        if (candidate.kind != 2 || candidate.udata == null) {
            return false;
        }
        boolean hasDigit = false;
        for (int i = 0; i < candidate.udata.length(); i++) {
            char cc = candidate.udata.charAt(i);
            if (cc != '.' && cc != ',') {
                if (!('0' <= cc && cc <= '9')) {
                    return false;
                }
                hasDigit = true;
            }
        }
        return hasDigit;
    }

    /**
     * Paints the operator, adjusting stretched characters to the measured size.
     * @see #marginTweak
     */
    @Override
    public void paint(Graphics g, int baseleft, int basetop) {
        noLayout = false;

        if (!marginTweak)
            paintBackground(g, baseleft, basetop);
        else {
            // With marginTweak the background starts after the left space. Inside an MRow or at
            // the root it drops this box's top offset and uses the parent's height.
            int bgLeft = baseleft + left + getPaintingHOffset() + my_view.offsetx;
            int bgTop = basetop + top + getPaintingVOffset() + my_view.offsety;
            int bgHeight = height;
            
            if (getParent() instanceof MRow || getParent() == my_view.root) {            
                bgTop = basetop + getPaintingVOffset() + my_view.offsety;
                bgHeight = getParent().height;
            }
            
            rvPaint(g,bgLeft + op.lspace,bgTop,width -op.lspace,bgHeight);
        }

        int lx = baseleft + left + getPaintingHOffset() + my_view.offsetx + op.lspace;
        int ly = basetop + top + getPaintingVOffset() + my_view.offsety + isAccentSuperscript;

        ExtendedChar c = data[0];
        // A stretchy single glyph is refitted to the measured box before drawing. Long arrows and
        // the extended harpoon get new metrics only when their width is off. Other glyphs are
        // rebuilt with font block -1 and given the box's ascent, descent and width.
        if (data.length == 1 && op.stretchy) {
            int true_width = width - op.lspace - op.rspace;
            if ((c.getChar() == '\u2190') || (c.getChar() == '\u2192') || (c.getChar() == '\u2194') || (c.getChar() == '\u2191')
                    || (c.getChar() == '\u2193') || (c.getChar() == '\u2195') || (c.getChar() == '~') || (c.getChar() == '\u21c0')) {
                // these are painted with their current metrics
            }

            else if (c.getChar() == '\u27F5' || c.getChar() == '\u27F6' || c.getChar() == '\u27F7' || c.getChar() == '\uE1C0') {
                if (c.getWidth() != true_width) {
                    c.setFont(fn, font_prec);
                    c.setWidth(true_width);
                    c.setAscent(ascent);
                    c.setDescent(descent);
                }
            }

            else {
                if (c.getAscent() != ascent || c.getDescent() != descent || c.getWidth() != true_width) { // then repair its font also
                    if (c.getFontBlock() != -1) {
                        c = new ExtendedChar(c.getChar(),-1);
                        data[0] = c;
                    }
                    c.setFont(fn, font_prec);
                    c.setAscent(ascent);
                    c.setDescent(descent);
                    c.setWidth(true_width);
                }
            }
        }

        int lsb = BoxUtilities.getLSB(data, 0);

        // a single combining character is drawn back over the preceding character
        if (data.length == 1 && BoxUtilities.isCombining(c))
            lx += -c.getAdvance();
        // Reverse video swaps foreground and background.
        if (reverse_video)
            CharRender.paint(g, c, lx + lsb, ly + ascent, bgcolor, fgcolor, my_view.getHandler().getComponent());
        else
            CharRender.paint(g, c, lx + lsb, ly + ascent, fgcolor, bgcolor, my_view.getHandler().getComponent());
        lx += (BoxUtilities.getAdvance(data, 0) + lsb);
        for (int i = 1; i < data.length; i++) {
            c = data[i];
            if (reverse_video)
                CharRender.paint(g, c, lx, ly + ascent, bgcolor, fgcolor, my_view.getHandler().getComponent());
            else
                CharRender.paint(g, c, lx, ly + ascent, fgcolor, bgcolor, my_view.getHandler().getComponent());
            lx += BoxUtilities.getAdvance(data, i);
        }

        absleft = baseleft + left; // Update absolute position
        abstop = basetop + top;
    }

    /**
     * Show operator selection.
     * No Sub-selection allowed.
     */
    @Override
    public void printSelected(String indent, OutputHandlerInterface ps, boolean doSelection, boolean doNamespace, String prefix,
            boolean doContent, int unicode, int escapePref, boolean outputCursor) {
        // Prints only when selection is ignored or this operator is selected; there is no partial
        // selection inside an operator. With doContent, a content peer prints instead.
        if (!doSelection || reverse_video) {
            if (doContent && cpeer != null)
                cpeer.printSelected(indent, ps, doSelection, doNamespace, prefix, doContent, unicode, escapePref, outputCursor);
            else
                ps.println(indent + makeHead(false, prefix, outputCursor)
                        + unicodeData(unicode, escapePref, outputCursor) + makeTail(prefix, outputCursor));
        }
    }

    public boolean isStretched() {
        return stretched;
    }

    public void setSkipLayout(boolean skipLayout) {
        noLayout = skipLayout;
    }

    /**
     * Returns true if the operator is a single character that stretches horizontally.
     */
    public boolean isHorizontalStretchyChar() {
        // This tests udata, not data[0], so glyph swaps made by stretching do not change the
        // answer. Only single-character operators qualify.
        if (udata.length() != 1)
            return false;
        char uc0 = (udata.charAt(0));
        switch (uc0) {
            case '\u27F5':
            case '\u27F6':
            case '\u27F7':
            case '\u2190':
            case '\u2192':
            case '\u2194':
            case '\u21C0':
            case '\u00AF':
            case '\u0332':
            case '\uFE38': // overarcs and underarcs
            case '\uFE37':
            case '\u23B4':
            case '\u23B5':
            case '^':
            case '\uEE5E':
            case '\u02C7':
            case '\u2322':
            case '\u02DC':
            case '~':
            case '\uE1C0':
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns true unless this is the last child, or the next sibling is a fence or starts with an opening parenthesis.
     */
    private boolean spaceRequiredAfterApplyFunc(Box parent, int boxid) {
        // Returns false when no sibling follows or the next one is an MFenced. Otherwise it checks
        // the core operator of an embellished operator, or the first descendant through nested
        // MRows, and returns false for '('.
        if (parent.getNumChildren() == boxID + 1) {
            return false;
        } else {
            Box candidate = parent.getChild(boxID + 1);
            if (candidate instanceof MFenced) {
                return false;
            } else {
                if (candidate.isEmbellishedOp()) {
                    candidate = BoxUtilities.getCoreOperator(candidate);
                } else {
                    while (candidate instanceof MRow) {
                        candidate = candidate.getChild(0);
                    }
                }
                if ("(".equals(candidate.udata)) {
                    return false;
                }
            }
        }
        return true;
    }
}
