package welmefen.parser.mathml;

import java.io.StringReader;
import java.util.Stack;

import org.w3c.dom.Document;

import welmefen.app.EEquation;
import welmefen.constants.AttributeConstants;
import welmefen.constants.EntityNames;
import welmefen.editor.Template;
import welmefen.parser.Parser;
import welmefen.resources.Messages;
import welmefen.schema.Box;
import welmefen.schema.ContentBox;
import welmefen.schema.MAction;
import welmefen.schema.MAlignGroup;
import welmefen.schema.MAlignMark;
import welmefen.schema.MEnclose;
import welmefen.schema.MError;
import welmefen.schema.MFenced;
import welmefen.schema.MFrac;
import welmefen.schema.MI;
import welmefen.schema.MLabeledTr;
import welmefen.schema.MMultiscripts;
import welmefen.schema.MN;
import welmefen.schema.MO;
import welmefen.schema.MOver;
import welmefen.schema.MPadded;
import welmefen.schema.MPhantom;
import welmefen.schema.MRoot;
import welmefen.schema.MRow;
import welmefen.schema.MS;
import welmefen.schema.MSpace;
import welmefen.schema.MSqrt;
import welmefen.schema.MStyle;
import welmefen.schema.MSub;
import welmefen.schema.MSubsup;
import welmefen.schema.MSup;
import welmefen.schema.MTable;
import welmefen.schema.MTd;
import welmefen.schema.MText;
import welmefen.schema.MTr;
import welmefen.schema.MUnder;
import welmefen.schema.MUnderover;
import welmefen.schema.TextNode;
import welmefen.util.ErrorHandlerInterface;
import welmefen.util.ForeignAttributes;

/**
 * Parses MathML text into two parallel trees. Each element becomes a ContentBox added under the
 * current Box, and a presentation peer (ppeer) is added under the parent's peer. The two are
 * linked both ways through ppeer and cpeer. The instance keeps parse state in fields, so one
 * instance must not run two parses at the same time.
 */
public class mathml extends Parser
    implements MathMLConstants, AttributeConstants
{
    /**
     * Created anew by every parse call and shared by all the helper methods of that call.
     */
    Tokenizer st = null;

    static final String copyright = "MathML parser: Copyright (c) 1997 Example Foundation";

    /**
     * Names of the open elements, innermost on top, lower-cased and without any namespace prefix.
     * Every push in parseTag is matched by exactly one pop: for the end tag in parseSequence, or
     * for "/>" in parseParam or in the foreign start-tag scan. It is cleared after a failed parse
     * so a reused instance starts with no open tags.
     */
    private Stack<String> start_tag_stack = new Stack<String>();
    /**
     * Pending cursor and highlight instructions, concatenated, e.g. "<?hlstart?><?cursor?>". It is
     * reset to "" once an owner for them has been found.
     */
    private String piData = "";
    /**
     * Set from an hlstart instruction until the matching hlend. Elements parsed while it is set
     * get reverse video.
     */
    private boolean inHLMode;
    /**
     * True from the start tag of a type 1 element until its end tag. Outside it, comments,
     * instructions and foreign markup are dropped by processNonMathMLElement.
     */
    private boolean inMathMode;
    private boolean debug = false;

    /**
     * Parses a string containing MathML and populates out with
     * the resulting Box tree.
     *
     * @param mml is the string to be parsed.
     * @param out is the root Box to populate.
     */
    public void parse(String mml, Box out) throws ParseException
    {
        // With no error handler, failures are only thrown; nothing is printed.
        parse(mml, null, out, null);
    }

    /**
     * Parses a string containing MathML and populates root with
     * the resulting Box tree.
     *
     * @param mml is the string to be parsed.
     * @param macros is not used.
     * @param root is the root Box to populate.
     * @param out is where to send errors.
     */
    @Override
    public void parse(String mml, String macros, Box root,
                      ErrorHandlerInterface out)
        throws ParseException
    {
        // mml must not be null, because StringReader rejects null.
        StringReader reader = new StringReader(mml);
        st = new Tokenizer(reader);
        try {
            // The modes are reset on each call because the instance may be reused.
            inHLMode = false;
            inMathMode = false;
            // The root acts as the outermost sequence. Reaching EOF with any element still open
            // throws.
            parseSequence(root);
            // post-processing: carry selected root attributes over to
            // the peer's attribute environment for inheritance.
            String attrValue = root.getExplicitAttribute((short) 88);
            // Key 89 is read only when key 88 is absent. A value of "block" or "display" in either
            // one sets key 21 to "true" in the peer's environment.
            if (attrValue == null) {
                attrValue = root.getExplicitAttribute((short) 89);
            }
            if (attrValue != null) {
                if (attrValue.equals("block") || attrValue.equals("display")) {
                    root.ppeer.attributeEnvironment.setAttribute((short) 21, "true");
                }
            }
            // Key 73 is copied only for the exact value "dsi-linebreakop"; any other value stays
            // on the root alone.
            attrValue = root.getExplicitAttribute((short) 73);
            if (attrValue != null && attrValue.equals("dsi-linebreakop")) {
                root.ppeer.attributeEnvironment.setAttribute((short) 73, attrValue);
            }
            // Keys 107 to 116 are copied unchanged whenever they were set explicitly. processCSS
            // runs after these copies, so a CSS display rule overrides the key 21 set above.
            attrValue = root.getExplicitAttribute((short) 107);
            if (attrValue != null) {
                root.ppeer.attributeEnvironment.setAttribute((short) 107, attrValue);
            }
            attrValue = root.getExplicitAttribute((short) 108);
            if (attrValue != null) {
                root.ppeer.attributeEnvironment.setAttribute((short) 108, attrValue);
            }
            attrValue = root.getExplicitAttribute((short) 109);
            if (attrValue != null) {
                root.ppeer.attributeEnvironment.setAttribute((short) 109, attrValue);
            }
            attrValue = root.getExplicitAttribute((short) 110);
            if (attrValue != null) {
                root.ppeer.attributeEnvironment.setAttribute((short) 110, attrValue);
            }
            attrValue = root.getExplicitAttribute((short) 111);
            if (attrValue != null) {
                root.ppeer.attributeEnvironment.setAttribute((short) 111, attrValue);
            }
            attrValue = root.getExplicitAttribute((short) 112);
            if (attrValue != null) {
                root.ppeer.attributeEnvironment.setAttribute((short) 112, attrValue);
            }
            attrValue = root.getExplicitAttribute((short) 113);
            if (attrValue != null) {
                root.ppeer.attributeEnvironment.setAttribute((short) 113, attrValue);
            }
            attrValue = root.getExplicitAttribute((short) 114);
            if (attrValue != null) {
                root.ppeer.attributeEnvironment.setAttribute((short) 114, attrValue);
            }
            attrValue = root.getExplicitAttribute((short) 115);
            if (attrValue != null) {
                root.ppeer.attributeEnvironment.setAttribute((short) 115, attrValue);
            }
            attrValue = root.getExplicitAttribute((short) 116);
            if (attrValue != null) {
                root.ppeer.attributeEnvironment.setAttribute((short) 116, attrValue);
            }
            // process the CSS of the root element if present
            processCSS(root);
        } catch (ParseException pe) {
            // The error is reported to out when one is given, and is then rethrown.
            if (out != null) {
                pe.printError(out);
            }
            start_tag_stack.removeAllElements();
            throw pe;
        } catch (Exception e) {
            // Any other exception is swallowed. The caller returns normally with whatever part of
            // the tree had been built.
            e.printStackTrace();
            if (out != null) {
                out.println(Messages.getString("Unknown parsing problem..."));
            }
            start_tag_stack.removeAllElements();
            return;
        } finally {
            reader.close();
        }
    }

    /**
     * Parse the parameters of a tag, sets them, and returns true if it
     * finds a "slash greater-than" empty tag combination.
     *
     * @param empty_flag: true if this should be an empty tag already. 
     */ 
    private boolean parseParam(Box b, String tagname, boolean empty_flag)
        throws ParseException
    {
        // Reads the attributes that follow a tag name, up to '>' or "/>". Returns true for "/>",
        // and in that case pops start_tag_stack itself, so the caller must push the tag name
        // first. With empty_flag set, the tag must end in "/>" and a bare '>' throws. Values are
        // entity-decoded through toUnicode.
        boolean foundEmptyTag = false;
        
        for(;;) {
            Token t = null;
            boolean atEnd = false;

            String param = "";
            // A name may span several tokens; they are concatenated until '=' is reached.
            for(;;) {
                t = st.nextToken();
                if (t.ttype == '=') {
                    if (param.length() > 0) {
                        break;
                    } else {
                        throw new ParseException(Messages.getString("missing parameter name in {0}", tagname), st);
                    }
                } else if (t.ttype == -1) {
                    throw new ParseException(Messages.getString("unexpected EOF: malformed tag?"), st);
                } else if (t.ttype == '>') {
                    if (empty_flag) {
                        throw new ParseException(Messages.getString("malformed empty element"), st);
                    } else if (param.length() > 0) {
                        // we are expecting an '='!
                        throw new ParseException(Messages.getString("missing '=' in parameter in {0}", tagname), st);
                    } else {
                        atEnd = true;
                        break;
                    }
                } else if (t.ttype == '/') {
                    t = st.nextToken();
                    if (t.ttype != '>') {
                        throw new ParseException(Messages.getString("malformed empty element"), st);
                    }
                    // if we encounter this, the enclosing entity is an empty tag
                    // so we need to pop the stack
                    start_tag_stack.pop();
                    atEnd = true;
                    foundEmptyTag = true;
                    break;
                } else {
                    // a parameter name has to start with a word token
                    if ((param.length() == 0) && (t.ttype != -3)) {
                        throw new ParseException(Messages.getString("parameters to tags must start with words"), st);
                    }
                    param += t.sval;
                }
            }
            if (atEnd) {
                break;
            }
            // Names are lower-cased before the dictionary lookup, so attribute names match
            // regardless of case.
            param = param.toLowerCase();
            String value = "";

            t = st.nextToken();
            if(t.ttype == '\'' || t.ttype == '"') {
                // we're inside quotes! keep swallowing value parts
                // until we hit the same quote type again.
                int matching = t.ttype;
                t = st.nextTokenOrSep();
                // An unclosed quote reads on to EOF, which is reported as a run-away value below.
                while ((t.ttype != -1) && (t.ttype != matching)) {
                    value += t.sval;
                    // scan, but don't skip, seps.
                    t = st.nextTokenOrSep();
                }
            } else {
                // unquoted value: read until one of the stopping tokens
                for(;;) {
                    // An unquoted value ends at a token of type -2, at EOF, or at '>' or '/'.
                    if ((t.ttype == -1) ||
                        (t.ttype == -2)) {
                        break;
                    } else if (t.ttype == '>' || t.ttype == '/') {
                        // An unquoted value cannot be empty, e.g. "a=>" throws.
                        if ("".equals(value)) {
                            throw new ParseException(Messages.getString("missing parameter value"), st);
                        }
                        // push this token back so the next round of the
                        // outer loop sees it
                        st.pushBack();
                        break;
                    } else {
                        value += t.sval;
                    }
                    // scan, but don't skip, seps.
                    t = st.nextTokenOrSep();
                }
            }

            if (t.ttype == -1) {
                throw new ParseException(Messages.getString("run away parameter value?"), st);
            }

            // Known MathML names are stored by their short key, and allowed foreign names by their
            // name. Other names throw, except in lax mode or with an "xml" or "xlink" prefix; in
            // those cases the attribute is dropped without being stored.
            if (MathMLDictionary.AttributeTypes.containsKey(param))
            {
                // register the attribute for this display element.
                short attKey = MathMLDictionary.getAttribute(param);
                b.setAttributeByKey(attKey, toUnicode(value));
            } else {
                // Register as extra data or fall through to error case
                if (ForeignAttributes.isAllowedAttribute(param)) {
                    b.setAttributeByName(param, toUnicode(value));
                } else if (!ForeignAttributes.isLaxAttributeParsing() &&
                           !param.startsWith("xml") &&
                           !param.startsWith("xlink")) {
                    // xml: and xlink: namespaced attributes are fine, themselves.

                    throw new ParseException(Messages.getString("{0} is an invalid parameter name", param), st);
                }
            }
        }
        return foundEmptyTag;
    }

    /**
     * Processes the contents of a given ContentBox
     *
     * @param b the current Box.
     */
    private void parseSequence(Box b)
        throws ParseException
    {
        // Consumes tokens until the end tag that closes b, which it pops, or until EOF. Text
        // between tags is collected in rawData under a MathML element, or in foreignData under a
        // foreign one. It is flushed before every tag, comment or instruction so that data and
        // nodes stay in document order. Afterwards, elements with a fixed number of children are
        // checked.
        boolean done = false;
        String rawData = "";
        String foreignData = "";

        // used for cursor and selection processing.
        int cursorPos = 0;
        TextNode cursorNode = null;

        // Inside a highlight range, the element is selected as soon as it is opened.
        if (inHLMode && b.ppeer != null) {
            if (b.ppeer.my_view instanceof EEquation) {
                // set the reverse video on the top node
                b.ppeer.setReverseVideoRecursive(true);
            }
        }
        while(!done) {
            Token t = st.nextTokenOrSep();
            switch(t.ttype) {
            case -1:
                if (!start_tag_stack.empty()) {
                    throw new ParseException(Messages.getString("unexpected EOF: missing end tag ?"), st);
                }

                done = true;
                break;

            case '<':
                t = st.nextToken();
                if (t.ttype == '!') {
                    // "<!" markup, a comment or doctype, is read up to the first '>' token and
                    // kept verbatim.
                    String content = "<!";
                    boolean runaway = true;
                    while(t.ttype != -1) {
                        // scan, but don't skip, seps.
                        t = st.nextTokenOrSep();
                        content += t.getValue();
                        if (t.ttype == '>') {
                            runaway = false;
                            break;
                        }
                    }
                    if (runaway) {
                        throw new ParseException(Messages.getString("unexpected EOF: runaway comment or doctype?"), st);
                    }

                    // flush the data we've got so far
                    if (rawData.length() > 0) {
                        // A leading space is dropped only when b has no data yet and the text is
                        // longer than one character. A trailing space is held back in rawData, so
                        // it survives if text continues after the comment. E.g. " a b " on an
                        // empty box adds "a b" and keeps " ". A lone " " is never trimmed.
                        String lastSpaceChar = "";
                        if ((b.getAData().length() == 0)
                            && (rawData.length() > 1)
                            && (rawData.charAt(0) == ' ')) {
                            rawData = rawData.substring(1);
                        }

                        if ((rawData.length() > 1)
                            && (rawData.charAt(rawData.length() - 1) == ' ')) {
                            rawData = rawData.substring(0,rawData.length() - 1);
                            lastSpaceChar = " ";
                        }

                        b.addData(rawData);
                        rawData = lastSpaceChar;
                    }
                    if (foreignData.length() > 0) {
                        // Pending foreign text becomes its own node first, so it stays ahead of
                        // the comment node.
                        processNonMathMLElement(b, foreignData, 11);
                        foreignData = "";
                    }

                    processNonMathMLElement(b, content, 10);
                    TextNode comment = b.ppeer.getLastTextNode();
                    // Pending instructions are attached in front of the comment only outside the
                    // token elements and only when the node is displayable. Otherwise they stay
                    // pending.
                    if (piData != null && piData.length() > 0) {
                        if (!isTokenElement((ContentBox)b) &&
                            comment.isDisplayable()) {
                            processInternalPIBeforeElement(piData, comment);
                            piData = "";
                        }
                    }
                } else if (t.ttype == '?') {
                    Token t2 = null;
                    boolean runaway = true;
                    // The instruction ends at a '>' whose preceding token ends in '?'. A '>'
                    // inside the body, as in "<?a > b?>", does not end it.
                    String tempPIData = "<?";
                    while(t.ttype != -1) {
                        t2 = t;
                        // scan, but don't skip, seps.
                        t = st.nextTokenOrSep();
                        tempPIData += t.sval;
                        if (t.ttype == '>') {
                            String ctmp = t2.sval;
                            if (ctmp.length() > 1) {
                                ctmp = ctmp.substring(ctmp.length()-1);
                            }
                            if (ctmp.equals("?")) {
                                runaway = false;
                                break;
                            }
                        }
                    }
                    if (runaway) {
                        throw new ParseException(Messages.getString("unexpected EOF: runaway processing instruction?"), st);
                    }

                    // flush the data we've got so far
                    if (rawData.length() > 0) {
                        // Same trimming rule as for comments above.
                        String lastSpaceChar = "";
                        if ((b.getAData().length() == 0)
                            && (rawData.length() > 1)
                            && (rawData.charAt(0) == ' ')) {
                            rawData = rawData.substring(1);
                        }

                        if ((rawData.length() > 1)
                            && (rawData.charAt(rawData.length() - 1) == ' ')) {
                            rawData = rawData.substring(0,rawData.length() - 1);
                            lastSpaceChar = " ";
                        }

                        b.addData(rawData);
                        rawData = lastSpaceChar;
                    }
                    // The length is taken before the flush clears foreignData. It serves as the
                    // cursor offset when the open element is foreign.
                    int foreignDataLength = foreignData.length();
                    if (foreignDataLength > 0) {
                        processNonMathMLElement(b, foreignData, 11);
                        foreignData = "";
                    }

                    // Only these three exact instructions are editor state. They build up in
                    // piData and never enter the tree; any other instruction is stored as a kind 9
                    // node.
                    if (tempPIData.equals("<?cursor?>") ||
                        tempPIData.equals("<?hlstart?>") ||
                        tempPIData.equals("<?hlend?>")) {
                        piData += tempPIData;
                        if (tempPIData.equals("<?cursor?>")) {
                            if (!start_tag_stack.isEmpty()) {
                                String startTagName = start_tag_stack.peek();
                                short type = MathMLDictionary.getKeyword(startTagName);
                                if (type == -1) {
                                    // for foreign markup nodes, don't handle them now;
                                    // remember the position of the processing instruction
                                    cursorPos = foreignDataLength;
                                } else {
                                    // The cursor offset is the length of the data read so far,
                                    // e.g. 2 after "ab".
                                    cursorPos = b.getUData().length();
                                    if (b.ppeer != null && b.ppeer.getNumTextNodes() > 0) {
                                        TextNode last = b.ppeer.getLastTextNode();
                                        // A text node that sits exactly at that offset becomes the
                                        // candidate cursor owner.
                                        if (last.getPosInUData() == cursorPos) {
                                            // remember this cursor cursorNode as the possible value
                                            // for cursor when we find the token node in the end
                                            cursorNode = last;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        processNonMathMLElement(b, tempPIData, 9);
                        TextNode piElement = b.ppeer.getLastTextNode();

                        if (piData != null && piData.length() > 0) {
                            if (!isTokenElement((ContentBox)b) &&
                                piElement.isDisplayable()) {
                                processInternalPIBeforeElement(piData, piElement);
                                piData = "";
                            }
                        }
                    }
                } else if (t.ttype == '/') {
                    // get the entire tag
                    String[] tags = processTagWithNamespace(true);
                    String endTagName = tags[0];
                    String tagData = tags[1];

                    t = st.nextToken();
                    if (t.ttype != '>') {
                        throw new ParseException(Messages.getString("missing closing '>'"), st);
                    }

                    tagData += ">";
                    // The end tag must match the innermost open element; an empty stack or a
                    // different name throws.
                    if (start_tag_stack.isEmpty()) {
                        throw new ParseException(Messages.getString("unexpected EOF: cannot find matching start tag for </{0}>", endTagName), st);
                    }

                    String startTagName = start_tag_stack.pop();
                    if (!startTagName.equals(endTagName)) {
                        throw new ParseException(Messages.getString("unexpected EOF: cannot find matching start tag for </{0}>", endTagName), st);
                    }

                    // check if we are out of a foreign element
                    short type = MathMLDictionary.getKeyword(endTagName);
                    // A foreign element has no Box of its own, so its end tag only extends the
                    // foreign markup node. The loop then goes on with b still open.
                    if (type == -1) {
                        if (foreignData.length() > 0) {
                            processNonMathMLElement(b, foreignData, 11);
                            foreignData = "";
                        }
                        processNonMathMLElement(b, tagData, 11);
                        TextNode lastNode = b.ppeer.getLastTextNode();
                        if (piData != null && piData.length() > 0) {
                            if (lastNode.isDisplayable()) {
                                // handle any pending internal PI for a closing foreign tag
                                processInternalPIWithinElement(piData, lastNode, cursorPos, null);
                                piData = "";
                            }
                        }
                        continue;
                    }

                    // handle any pending internal PI for a closing tag
                    if (piData != null && piData.length() > 0) {
                        // Pending instructions right before an end tag belong to this element,
                        // using the cursor position recorded for it.
                        if (isValidPIOwner(type)) {
                            processInternalPIWithinElement(piData, b.ppeer, cursorPos, cursorNode);
                            piData = "";
                        }
                    }

                    // flush the data we've got so far
                    if (rawData.length() > 0) {
                        // Unlike the flush before a comment, the trailing space is dropped
                        // outright, since nothing follows inside this element.
                        if ((b.getAData().length() == 0)
                            && (rawData.length() > 1)
                            && (rawData.charAt(0) == ' ')) {
                            rawData = rawData.substring(1);
                        }

                        if (rawData.length() > 1
                            && (rawData.charAt(rawData.length() - 1) == ' ')) {
                            rawData = rawData.substring(0,rawData.length() - 1);
                        }

                        b.addData(rawData);
                    }

                    // If the peer was already reversed by an hlstart inside it, the whole element
                    // becomes the right end of the selection. While still in highlight mode, it
                    // becomes the left end instead.
                    if ( b.ppeer != null &&
                         b.ppeer.my_view instanceof EEquation &&
                         b.ppeer.getNumChildren() > 0 )
                    {
                        EEquation eq = (EEquation)b.ppeer.my_view;
                        if ( b.ppeer.isReverseVideo() )
                        {
                            // set the reverse video for the whole element
                            b.ppeer.setReverseVideoRecursive(true);
                            eq.rightmostSelection = b.ppeer;
                            if ( debug )
                            {
                                System.out.println("select full house: " + b.ppeer);
                            }
                        }
                        else if ( inHLMode )
                        {
                            // set the reverse video for the rest of the element
                            b.ppeer.setReverseVideoRecursive(true);
                            eq.leftmostSelection = b.ppeer;
                            if ( debug )
                            {
                                System.out.println("select full house: " + b.ppeer);
                            }
                        }
                    }

                    // Closing the type 1 element ends math mode, so markup after it is ignored.
                    if ( type == 1 )
                    {
                       inMathMode = false;
                    }
                    // Returns control to the call that opened this element.
                    done = true;
                } else {
                    // a start tag follows
                    if (rawData.length() != 0) {
                        // Before a child tag, a single leading and trailing space are trimmed
                        // whenever the text is longer than one character.
                        if (rawData.length() > 1 && rawData.charAt(0) == ' ') {
                            rawData = rawData.substring(1);
                        }

                        if (rawData.length() > 1
                            && (rawData.charAt(rawData.length() - 1) == ' ')) {
                            rawData = rawData.substring(0,rawData.length() - 1);
                        }

                        b.addData(rawData);
                        rawData = "";
                    }
                    if (foreignData.length() > 0) {
                        processNonMathMLElement(b, foreignData, 11);
                        foreignData = "";
                    }

                    // The name token after '<' is pushed back so processTagWithNamespace reads it
                    // again.
                    st.pushBack();
                    if (piData == null || piData.length() == 0) {
                        parseTag(b);
                    } else {
                        parseTag(b, piData);
                    }
                }
                break;

            default:
                // we want to know if the current tag on the stack is a MathML one. if it
                // isn't, then any data is considered a foreign element
                if (start_tag_stack.isEmpty()) {
                    break;
                } else {
                    String startTagName = start_tag_stack.peek();
                    short type = MathMLDictionary.getKeyword(startTagName);
                    if ( type == -1 ) {
                        foreignData += t.sval;
                    } else {
                        rawData += t.sval;
                    }
                }
                break;
            }
        }

        // make some post-parsing checks on the number of children
        String tagname = ((ContentBox)b).name;
        // Boxes without a name get no child-count check.
        if (tagname != null) {
            if ((tagname.equals("mfrac")) ||
                (tagname.equals("mroot")) ||
                (tagname.equals("msub")) ||
                (tagname.equals("msup")) ||
                (tagname.equals("munder")) ||
                (tagname.equals("mover"))) {
                // These need exactly two children: mfrac, mroot, msub, msup, munder and mover.
                if (b.getNumChildren() != 2) {
                    throw new ParseException(Messages.getString("The <{0}> element requires exactly two children", tagname), st);
                }
            } else if ((tagname.equals("msubsup")) ||
                       (tagname.equals("munderover"))) {
                if (b.getNumChildren() != 3) {
                    throw new ParseException(Messages.getString("The <{0}> element requires exactly three children", tagname), st);
                }
            } else if ((tagname.equals("maction")) ||
                       (tagname.equals("mlabeledtr")) ||
                       (tagname.equals("mmultiscripts"))) {
                if (b.getNumChildren() == 0) {
                    throw new ParseException(Messages.getString("The <{0}> element must contain at least one child", tagname), st);
                }
            }
        } else if (b.ppeer == b.my_view.root) {
            // at the root: if all that remains after the last element
            // is a cursor PI, put the cursor at the end of the root.
            String leftover = "";
            Token t = st.nextToken();
            while(t != null && t.ttype != -1) {
                leftover += t.sval;
                t = st.nextToken();
            }
            if (leftover.startsWith("<?")
                && leftover.endsWith("?>")
                && leftover.equals("<?cursor?>")
                && (b.my_view instanceof EEquation)) {
                EEquation eq = (EEquation)b.my_view;
                eq.setCursorOwner(b.ppeer);
                eq.setCursorAtBegin(false);
            }
        }
    }

    /**
     * Processes a tag with no pending processing instructions.
     * 
     * @param parent the current Box.
     */
    private void parseTag(Box parent)
        throws ParseException
    {
        parseTag(parent, null);
    }

    /**
     * This calls the appropriate processing method according to what the tag
     * is.
     *
     * @param parent the current Box.
     */
    private void parseTag(Box parent, String PIData)
        throws ParseException
    {
        ContentBox me = null;

        String[] tags = processTagWithNamespace(false);

        String tagName = tags[0];

        String tagData = tags[1];

        short type = MathMLDictionary.getKeyword(tagName);
        // The push comes before attribute parsing because "/>" makes parseParam pop.
        start_tag_stack.push(tagName);
        // The text of a foreign start tag, attributes included, is copied verbatim up to its
        // closing '>'. Reaching '<' first throws.
        if (type == -1) {
            // take the markup of the foreign start tag wholesale
            // up to its closing '>'
            Token t = st.nextTokenOrSep();
            boolean tagClosed = false;
            while(t.ttype != '<') {
                tagData += t.sval;
                if (t.ttype == '>') {
                    tagClosed = true;
                    break;
                } else if (t.ttype == '/') {
                    t = st.nextToken();
                    if (t.ttype != '>') {
                        throw new ParseException(Messages.getString("malformed empty element"), st);
                    }

                    tagData += ">";
                    // if we encounter this, the enclosing entity is an empty tag
                    // so we need to pop the stack
                    start_tag_stack.pop();
                    tagClosed = true;
                    break;
                } else {
                    t = st.nextTokenOrSep();
                }
            }

            if (!tagClosed) {
                throw new ParseException(Messages.getString("missing closing '>'"), st);
            }
        }

        // internal PIs of a foreign element inside a token element are dropped
        if (type == -1 && isTokenElement((ContentBox)parent)) {
            PIData = null;
        }
        else if ( PIData != null )
        {
            // transfer the internal PI that can apply to the MathML elements
            this.piData = "";
        }

        // process highlight start tag for MathML elements that can have it as the ppeer
        if (PIData != null && isValidPIOwner(type) && PIData.indexOf("<?hlstart?>") > -1) {
            inHLMode = true;
            if ( debug )
            {
                System.out.println("in parseTag()...");
                System.out.println("start the highlight mode for " + tagName);
                System.out.println("real selection for this node will happen later");
            }
        }
        switch (type) {

        // the math element's attributes are set on the parent box
        case 1:
            parseParam(parent, tagName, false);
            if(parent.ppeer != null) {
                parent.ppeer.setAttributeList(parent.getAttributeList());
            } 
            // we now know we're inside the MathML math environment
            inMathMode = true;
            break;

        case 2:
        case 3:
        case 4:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 72:
        case 73:
        case 343:
            process_pr(parent, new ContentBox(parent, type, -1), tagName);
            break;

        // After parsing, any child of the table that is not a row is wrapped in a new MTr.
        case 23:
            me = new ContentBox(parent, type, -1);
            process_pr(parent, me, tagName);
            wrapMatrixRows(me.ppeer);
            break;

        // After parsing, any child of the row that is not a cell is wrapped in a new MTd.
        case 24:
        case 31:
            me = new ContentBox(parent, type, -1);
            process_pr(parent, me, tagName);
            wrapMatrixCells(me.ppeer);
            break;

        case 25:
            // alignment groups must precede other content in a cell
            me = new ContentBox(parent, type, -1);
            process_pr(parent, me, tagName);
            if (!checkGroupAlignPositions(me.ppeer)) {
                throw new ParseException(Messages.getString("<maligngroup/> must precede other content in <mtd>"), st);
            }
            break;

        // Allowed only as a direct child of mmultiscripts, checked through the parent's name.
        case 70:
            if("mmultiscripts".equals(((ContentBox)parent).name)) {
                process_pr(parent, new ContentBox(parent, type, -1), tagName);
            } else {
                throw new ParseException(Messages.getString("<none/> encountered outside of mmultiscripts environment"), st);
            }
            break;

        // Allowed only as a direct child of mmultiscripts, checked through the parent's name.
        case 71:
            if("mmultiscripts".equals(((ContentBox)parent).name)) {
                process_pr(parent, new ContentBox(parent, type, -1), tagName);
            } else {
                throw new ParseException(Messages.getString("<mprescripts/> encountered outside of mmultiscripts environment"), st);
            }
            break;
        // Content elements. Each group passes a different third constructor argument.
        case 101:
        case 102:
        case 103:
        case 104:
        case 105:
        case 109:
        case 110:
        case 111:
            process_empty_ct(parent, new ContentBox(parent, type, 201), tagName);
            break;
        case 106:
        case 107:
        case 108:
        case 112:
        case 162:
        case 198:
            process_empty_ct(parent, new ContentBox(parent, type, 200), tagName);
            break;
        case 113:
        case 115:
        case 116:
        case 128:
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
        case 159:
        case 160:
        case 161:
        case 192:
        case 193:
        case 195:
        case 196:
        case 197:
        case 268:
        case 269:
        case 270:
        case 271:
        case 272:
        case 275:
        case 276:
        case 290:
        case 291:
        case 292:
        case 293:
        case 294:
        case 295:
        case 296:
        case 297:
        case 298:
        case 299:
        case 300:
        case 333:
        case 334:
        case 335:
            process_empty_ct(parent, new ContentBox(parent, type, 203), tagName);
            break;
        // The separator is turned into "<sep/>" data on the parent.
        case 114:
            process_sep(parent, new ContentBox(parent, type, 202), tagName);
            break;
        case 117:
        case 118:
        case 119:
        case 120:
        case 121:
        case 166:
        case 190:
        case 267:
        case 277:
        case 278:
        case 279:
        case 338:
            process_empty_ct(parent, new ContentBox(parent, type, 204), tagName);
            break;
        case 122:
        case 123:
        case 124:
        case 125:
        case 126:
        case 153:
        case 154:
        case 155:
        case 156:
        case 157:
        case 158:
        case 163:
        case 164:
        case 165:
        case 167:
        case 168:
        case 191:
        case 266:
        case 273:
        case 274:
        case 339:
            process_empty_ct(parent, new ContentBox(parent, type, 205), tagName);
            break;
        case 127:
        case 129:
        case 136:
        case 152:
            process_empty_ct(parent, new ContentBox(parent, type, 208), tagName);
            break;
        case 130:
        case 134:
        case 135:
            process_empty_ct(parent, new ContentBox(parent, type, 207), tagName);
            break;
        case 131:
        case 132:
        case 133:
            process_empty_ct(parent, new ContentBox(parent, type, 206), tagName);
            break;
        case 169:
        case 170:
        case 171:
        case 172:
        case 173:
        case 174:
        case 175:
        case 176:
        case 177:
        case 178:
        case 179:
        case 180:
        case 181:
        case 182:
        case 183:
        case 184:
        case 185:
        case 186:
        case 187:
        case 188:
        case 189:
        case 194:
        case 250:
        case 336:
        case 337:
        case 340:
        case 341:
        case 342:
            process_ct(parent, new ContentBox(parent, type, 0), tagName);
            break;
        case 251:
        case 252:
        case 253:
        case 254:
        case 255:
        case 256:
        case 257:
        case 258:
        case 259:
        case 260:
        case 261:
        case 262:
        case 263:
        case 264:
        case 265:
            process_empty_ct(parent, new ContentBox(parent, type, 0), tagName);
            break;
        case 350:
        case 351:
        case 352:
        case 353:
        case 354:
        case 355:
        case 356:
            throw new ParseException(Messages.getString("The new MathML 3 elementary math elements are not yet supported"), st);
        default:
            // here we handle a foreign element tag and its attributes
            processNonMathMLElement(parent, tagData, 11);
            break;
        }
        // The owner of the pending instructions is the parent's peer for the math element.
        // Otherwise it is the parent's last text node if that node follows every child, or else
        // the last child.
        if (PIData != null && isValidPIOwner(type)) {
            Box current = null;
            if (type == 1) {
                current = parent.ppeer;
            } else {
                Box lastChild = (Box)parent.ppeer.getLastChild();
                TextNode lastNode = null;
                if (parent.ppeer.canDisplayTextNode()) {
                    lastNode = parent.ppeer.getLastTextNode();
                }
                if (lastNode != null
                    && lastNode.getPosInChildren() == parent.ppeer.getNumChildren()) {
                    current = lastNode;
                } else {
                    current = lastChild;
                }
            }
            processInternalPIBeforeElement(PIData, current);
        }
    }

    /**
     * Builds a content element. Its peer is a copy made after the attributes are parsed, so the
     * copy carries them. "<apply/>" throws. Child data is copied to the peer after the children
     * are parsed, and a PeerConverter failure is rethrown as a ParseException.
     */
    private void process_ct(Box parent, ContentBox me, String tagname, 
                            boolean empty_flag)
        throws ParseException
    {
        me.name = tagname;
        parent.addChild(me);
        empty_flag = parseParam(me, tagname, false);
        if( empty_flag & tagname.equals("apply") ) {
            throw new ParseException(Messages.getString("The <apply> element requires at least one child."), st);
        }

        me.empty = empty_flag;

        Box ppp = parent.ppeer;
        ContentBox ppeer = (ContentBox)me.getCopy();
        ppp.addChild(ppeer);

        me.ppeer = ppeer;
        ppeer.cpeer = me;

        if(!empty_flag) {
            parseSequence(me);
            ppeer.addData(me.getAData());
        }

        try {
            PeerConverter.makeEquiv(ppeer);
        } catch (PeerException pe) {
            throw new ParseException(pe.getMessage(), st);
        }
    }

    private void process_ct(Box parent, ContentBox me, String tagname)
        throws ParseException
    {
        process_ct(parent, me, tagname, false);
    }

    private void process_empty_ct(Box parent, ContentBox me, String tagname)
        throws ParseException
    {
        process_ct(parent, me, tagname, true);
    }

    /**
     * Builds a presentation element. me joins the parent before its attributes are read. "/>" is
     * allowed only for tags that isValidEmptyElement accepts. Token elements (types 2, 3, 4, 6 and
     * 8) copy their data to the peer after parsing.
     */
    private void process_pr(Box parent, ContentBox me, String tagname)
        throws ParseException
    {
        parent.addChild(me);
        boolean empty_flag = parseParam(me, tagname, false);

        if (empty_flag && !isValidEmptyElement(tagname)) {
            throw new ParseException(Messages.getString("The <{0}> element cannot be empty", tagname), st);
        }

        boolean isTokenElement = false;
        me.name = tagname;

        Box ppp = parent.ppeer;
        Box ppeer = null;
        me.empty = false;
        // create the presentation peer for this element
        switch(me.type) {
        case 2:
            isTokenElement = true;
            ppeer = new MI(ppp);
            break;
        case 3:
            isTokenElement = true;
            ppeer = new MN(ppp);
            break;
        case 4:
            isTokenElement = true;
            ppeer = new MO(ppp);
            break;
        case 6:
            isTokenElement = true;
            ppeer = new MText(ppp);
            break;
        case 7:
            // mspace is marked empty even when written with an end tag.
            me.empty = true;
            ppeer = new MSpace(ppp);
            break;
        case 8:
            isTokenElement = true;
            ppeer = new MS(ppp);
            break;
        case 9:
            ppeer = new MStyle(ppp);
            break;
        case 10:
            ppeer = new MError(ppp);
            break;
        case 11:
            ppeer = new MPhantom(ppp);
            break;
        case 28:
            ppeer = new MPadded(ppp);
            break;
        case 23:
            ppeer = new MTable(ppp);
            break;
        case 24:
            ppeer = new MTr(ppp);
            break;
        case 25:
            ppeer = new MTd(ppp);
            break;
        case 26:
            ppeer = new MAction(ppp);
            break;
        case 12:
            ppeer = new MRow(ppp);
            break;
        case 13:
            ppeer = new MFrac(ppp);
            break;
        case 14:
            ppeer = new MSqrt(ppp);
            break;
        case 15:
            ppeer = new MRoot(ppp);
            break;
        case 27:
            ppeer = new MFenced(ppp);
            break;
        case 16:
            ppeer = new MSub(ppp);
            break;
        case 17:
            ppeer = new MSup(ppp);
            break;
        case 18:
            ppeer = new MSubsup(ppp);
            break;
        case 19:
            ppeer = new MUnder(ppp);
            break;
        case 20:
            ppeer = new MOver(ppp);
            break;
        case 21:
            ppeer = new MUnderover(ppp);
            break;
        case 22:
            ppeer = new MMultiscripts(ppp);
            break;
        case 29:
            ppeer = new MEnclose(ppp);
            break;
        case 30:
            me.empty = true;
            ppeer = new MSpace(ppp);
            break;
        case 31:
            ppeer = new MLabeledTr(ppp);
            break;
        case 71:
            // mprescripts is not added as a child; it only marks the
            // end of the postscripts in the enclosing mmultiscripts
            me.empty = true;
            ppeer = new Box(ppp);
            break;
        case 70:
            me.empty = true;
            ppeer = new Box(ppp);
            break;
        case 72:
            me.empty = true;
            ppeer = new MAlignGroup(ppp);
            break;
        case 73:
            me.empty = true;
            ppeer = new MAlignMark(ppp);
            break;
        case 343:
            me.empty = true;
            ppeer = new Template(ppp);
            Document equation = ppp.getOwnerDocument();
            if ( equation instanceof EEquation  )
            {
                // register the Template element with this EEquation
                ((EEquation)equation).addTemplate((Template)ppeer);
            }
            break;
        default:
            break;
        }

        // For type 71 the peer is built but never attached, and the parent's peer is cast to
        // MMultiscripts. parseTag only lets type 71 through under an mmultiscripts parent.
        if(me.type != 71) {
            ppp.addChild(ppeer);
            me.ppeer = ppeer;
            ppeer.cpeer = me;
        } else {
            ((MMultiscripts)ppp).postscripts_done();
            me.ppeer = null;
        }
        
        ppeer.setAttributeList(me.getAttributeList());
        if (me.empty) {
            // inform the peer that it is an empty element
            ppeer.setEmptyElement(true);
        }

        // The action element is initialised after its attributes are set and before its children
        // are parsed.
        if ( me.type == 26) {
            // initialize the action element
            ((MAction)ppeer).init();
        }
        // The children are parsed after the peer is attached, so nested elements attach under it.
        if (!empty_flag) {
            parseSequence(me);
            if (isTokenElement) {
                ppeer.addData(me.getAData());
            }
        }
    }

    /**
     * The separator must be written "/>". Its attributes are read into me, but me is never
     * attached. parseParam's pop balances the push done in parseTag.
     */
    private void process_sep(Box parent, ContentBox me, String tagname)
        throws ParseException
    {
        // the separator must be an empty element; its attributes are
        // read but the separator itself is added as data to the parent
        parseParam(me, tagname, true);
        parent.addData("<sep/>");
    }

    // Wraps every child of the table that is not an MTr into a new row.
    private void wrapMatrixRows(Box table) {
        Box tmp = null;

        for(int i = 0; i < table.getNumChildren(); i++){
            tmp = table.getChild(i);
            if ( !(tmp instanceof MTr)) {
                tmp = table.removeChildAt(i);
                MTr row = new MTr(table);
                tmp.setParent(row);
                row.addChild(tmp);
                wrapMatrixCells(row);
                table.insertChildAt(row, i);
            }
        }
    }

    // Converts entity references in a string to Unicode characters.
    private String toUnicode(String s) {
        StringBuffer chars = new StringBuffer();
        char c;
        int j;
        for(int i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            if(c == '&') {
                j = s.indexOf(';', i);
                if(j > 0) {
                    chars.append(EntityNames.get(s.substring(i + 1, j)));
                    i = j;
                } else {
                    chars.append(c);
                }
            } else {
                chars.append(c);
            }
        }

        return chars.toString();
    }

    // Wraps every child of the row that is not an MTd into a new cell.
    private void wrapMatrixCells(Box row) {
        Box tmp = null;

        for(int i = 0; i < row.getNumChildren(); i++){
            tmp = row.getChild(i);
            if (!(tmp instanceof MTd)) {
                tmp = row.removeChildAt(i);
                MTd cell = new MTd(row);
                tmp.setParent(cell);
                cell.addChild(tmp);
                row.insertChildAt(cell, i);
            }
        }
    }

    /**
     * Goes recursively through the cell (mtd) element and checks
     * if all alignment groups are first.
     */
    private boolean checkGroupAlignPositions(Box cell) {
        boolean hasAlignments = false;
        for (int i = 0; i < cell.getNumChildren(); i++) {
            hasAlignments |= hasAlignGroups(cell.getChild(i));
        }
        if (hasAlignments) {
            return isAlignGroupFirst(cell.getChild(0));
        } else {
            return true;
        }
    }

    /**
     * Goes recursively through a box looking for maligngroup's
     * @param b is the current box.
     * @returns true when one is encountered
     */
    private boolean hasAlignGroups(Box b) {
        if (b instanceof MAlignGroup) {
            return true;
        } else {
            for (int i = 0; i < b.getNumChildren(); i++) {
                if (hasAlignGroups(b.getChild(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if the first leaf of the expression is an alignment group
     * @param b is the expression to search.
     * @returns true if the first alignment group (if any) was first.
     */
    private boolean isAlignGroupFirst(Box b) {
        if (b instanceof MAlignGroup) {
            return true;
        } else {
            if (b.getNumChildren() > 0) {
                return isAlignGroupFirst(b.getChild(0));
            } else {
                return false;
            }
        }
    }

    /****************************************************************************************************
     * PROCESSING FOR CSS (INLINE STYLE ATTRIBUTE)
     ****************************************************************************************************/

    /**
     * Process the STYLE attribute of the root box for CSS information.
     *
     * @param root
     *            the root Box of the MathML expression
     */
    private void processCSS(Box root)
    {
        String css = root.getExplicitAttribute((short) 65);

        if(css == null || css.length() == 0) {
            return;
        }

        root.ppeer.setAttributeByKey((short) 65, css);
        // give up if anything other than whitespace precedes a '{'
        int braceIdx = css.indexOf("{");
        for(int i = 0; i < braceIdx; i++) {
            if(!Character.isWhitespace(css.charAt(i))) {
                return;
            }
        }

        // process each semicolon-separated rule
        int lastidx = 0;
        // Splits on ';', e.g. "color:red; font-size:12pt" gives "color:red" and " font-size:12pt".
        // The part after the last ';' is handled separately below.
        int idx = css.indexOf(";");
        while(idx > 0) {
            String rule = css.substring(lastidx, idx);
            lastidx = idx + 1;
            idx = css.indexOf(";", idx + 1);
            processCSSRule(root, rule);
        }
        // process the remainder after the last semicolon
        processCSSRule(root, css.substring(lastidx));
    }

    /**
     * called once for each CSS rule that is declared. This method
     * normalizes the String it gets passed before decoding it further.
     *
     * @param root
     *            the Box that is currently being visited
     * @param rule
     *            the text to process as a CSS style rule
     */
    private void processCSSRule(Box root, String rule)
    {
        String nRule = normalizeRule(rule);

        // the key is the property name, and the value is the rest
        String key = "";
        String value = "";

        // An empty normalized rule leaves key "" and matches nothing.
        if(nRule.length() > 0) {
            int idx = nRule.indexOf(":");
            key = nRule.substring(0, idx);
            value = nRule.substring(idx + 1);
        }

        if(key.equals("font-family")) {
            root.ppeer.attributeEnvironment.setAttribute((short) 3, value);
        } else if(key.equals("font-style")) {
            if("oblique".equals(value)) {
                value = "italic";
            }
            root.ppeer.attributeEnvironment.setAttribute((short) 2, value);
        } else if(key.equals("font-weight")) {
            if("lighter".equals(value) ||
               "100".equals(value) ||
               "200".equals(value) ||
               "300".equals(value) ||
               "400".equals(value)) {
                value = "normal";
            }
            root.ppeer.attributeEnvironment.setAttribute((short) 1,
                                    value);
        } else if(key.equals("font-size")) {
            root.ppeer.attributeEnvironment.setAttribute((short) 0, value);
        } else if(key.equals("color")) {
            root.ppeer.attributeEnvironment.setAttribute((short) 4, value);
        } else if(key.equals("background")) {
            root.ppeer.attributeEnvironment.setAttribute((short) 17, value);
        } else if(key.equals("display")) {
            String val = "inline".equals(value) ? "false" : "true";
            root.ppeer.attributeEnvironment.setAttribute((short) 21, val);
        }
    }

    /**
     * normalizes the rule passed into "key:value" form.  The key is
     * the last word before the colon, and the value runs from the first
     * non-whitespace character after the colon to the last character
     * that is neither whitespace nor '}'.
     *
     * @arg rule is the CSS style rule to normalize.
     * @return a string containing the normalized version of the argument,
     *         or an empty string if the rule has no key or no value.
     */
    private String normalizeRule(String rule)
    {
        if(rule == null) {
            return "";
        }

        int colonIdx = rule.indexOf(":");
        if(colonIdx == -1) {
            return "";
        }

        int ptr = colonIdx - 1;
        boolean done = false;
        boolean startToken = false;
        StringBuffer kb = new StringBuffer();
        for(; ptr > -1 && (!done); ptr--) {
            char c = rule.charAt(ptr);
            if(!Character.isWhitespace(c) && !startToken) {
                startToken = true;
            }

            if((Character.isWhitespace(c) || (c == '{')) && startToken) {
                // this marks when we jump out of the key string
                // and go into the whitespace in front of it
                done = true;
            }
 
            if(startToken && (!done)) {
                kb.insert(0, c);
            }
        }

        // there was only whitespace up to the start of the string
        if((ptr == -1) && (!startToken)) {
            return "";
        }

        kb.append(':');

        // jump over any whitespace till the next character
        // is the start of the value
        for(ptr = colonIdx + 1; (ptr < rule.length()) &&
                Character.isWhitespace(rule.charAt(ptr)); ptr++) {
        }

        // this is where we found either the end of the string, so there's
        // nothing for the value, or we found a real character.
        if(ptr == rule.length()) {
            return "";
        }
        colonIdx = ptr;

        // step backwards from the end of the rule over whitespace and '}'
        // characters, stopping at the colon.
        for(ptr = rule.length() - 1; (rule.charAt(ptr) == '}' ||
                                      Character.isWhitespace(rule.charAt(ptr))) &&
                (rule.charAt(ptr) != ':'); ptr--) {
        }

        if(rule.charAt(ptr) == ':') {
            return "";
        }

        // everything from the start of the value to ptr in the rule now goes in.
        kb.append(rule.substring(colonIdx, ptr + 1));

        return kb.toString();
    }

    /****************************************************************************************************
     * PROCESSING FOR INTERNAL PROCESSING INSTRUCTIONS
     ****************************************************************************************************/
    private boolean isValidPIOwner(short type)
    {
        switch (type) {
        case -1:
            return true; // foreign elements
        case 1:
        case 2:
        case 3:
        case 4:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 71:
        case 72:
        case 73:
        case 343:
            return true;
        default:
            return false;
        }
    }

    /**
     * processInternalPIWithinElement
     * <p>
     * This method processes any internal processing instructions that appear after an element up to the closing tag.
     * <p>
     * @param data is the internal processing instruction String
     * @param b is the box (ppeer)
     * @param cursorPos is the cursor position recorded for the element's data
     * @param cursorNode is the text node recorded at the cursor position, or null
     */
    private void processInternalPIWithinElement(String data, Box b, int cursorPos, TextNode cursorNode)
    {
        if (data.indexOf("<?cursor?>") > -1) {
            if (b != null && b.my_view instanceof EEquation) {
                EEquation eq = (EEquation)b.my_view;
                if (b.getNumChildren() == 0) {
                    // if no child, easy to resolve - cursor could be in this Box
                    eq.setCursorOwner(b);
                    // For a type 2 peer, the cursor goes to a displayable text node, or else to
                    // offset cursorPos. For other childless boxes, it goes to the start when
                    // cursorPos is 0 and to the end otherwise.
                    if (b.type == 2) {
                        // check if an appropriate TextNode can be found, starting from cursorNode
                        cursorNode = findValidCursorOwner(cursorNode);
                        if (cursorNode != null) {
                            eq.setCursorOwner(cursorNode);
                        } else {
                            eq.setCursorPosInOwner(cursorPos);
                        }
                    } else {
                        if (cursorPos == 0) {
                            eq.setCursorAtBegin(true);
                        } else {
                            eq.setCursorAtBegin(false);
                        }
                    }
                } else {
                    // try the last child if it's a TextNode
                    TextNode node = b.getLastTextNode();                                        //check if this Box has at least one TextNode
                    // A text node counts as trailing only when its child position equals the child
                    // count.
                    if (node != null
                        && node.getPosInChildren() == b.getNumChildren()) {                     //check if it's the last child of this Box
                        node = findValidCursorOwner(node);                                      //get a valid text node for the cursor
                    } else {
                        node = null;
                    }

                    if (node != null) {
                        eq.setCursorOwner(node); 
                    } else {
                        // otherwise the cursor goes to the last child
                        eq.setCursorOwner((Box)b.getLastChild());
                    }
                }

                if (debug) {
                    System.out.println("set the cursor owner: " + eq.getCursorOwner());
                    System.out.println("cursor position in data: " + eq.getCursorPosInOwner());
                }
            }
        } else if (data.indexOf("<?hlstart?>") > -1 && data.indexOf("<?hlend?>") > -1) {
            if (b != null && b.my_view instanceof EEquation) {
                EEquation eq = (EEquation)b.my_view;
                b.setReverseVideoRecursive(true);
                eq.haveSelection = true;
                eq.leftmostSelection = b;
                eq.rightmostSelection = b;
                if ( debug ) {
                    System.out.println("select part of the data: " + b);
                }
            }
        } else if (data.indexOf("<?hlstart?>") > -1) {
            if (b != null && b.my_view instanceof EEquation) {
                EEquation eq = (EEquation)b.my_view;
                b.setReverseVideoRecursive(true);
                eq.haveSelection = true;
                eq.leftmostSelection = b;
                inHLMode = true; 	//set the highlight mode
                if ( debug ) {
                    System.out.println("in parseSequence()...");
                    System.out.println("select the start of selection: " + b);
                }
            }
        } else if (data.indexOf("<?hlend?>") > -1) {
            if (b != null && b.my_view instanceof EEquation) {
                EEquation eq = (EEquation)b.my_view;
                if (b.getNumChildren() == 0) {
                    b.setReverseVideo(true);        
                    eq.rightmostSelection = b;
                    System.out.println("in parseSequence()...");
                    System.out.println("select the end of selection: " + b);
                } else {
                    if (b.isReverseVideo()) {
                        // set the reverse video for the whole tag
                        b.setReverseVideoRecursive(true);
                        eq.rightmostSelection = b;
                    } else {
                        // get the class name of this Tag
                        String name = b.getClass().getName();
                        // When the selection began at the first child, the whole element is
                        // selected. The exception is an MSqrt or MEnclose peer, matched by exact
                        // class name, where only the right end moves to the last child.
                        if (eq.leftmostSelection == b.getChild(0) &&
                            !(name.equals("welmefen.schema.MSqrt") ||
                              name.equals("welmefen.schema.MEnclose"))) {
                            b.setReverseVideoRecursive(true);
                            eq.leftmostSelection = b;
                            eq.rightmostSelection = b;
                        } else {
                            // mark the last child so the entire Box is not set to reverse video
                            eq.rightmostSelection = (Box)b.getLastChild();
                        }
                    }
                }
                // clear the highlighting mode
                inHLMode = false;	
            }
        }
    }

    /**
     * processInternalPIBeforeElement
     * <p>
     * This method processes any internal processing instructions that appear before an element start tag.
     * <p>
     * @param pi is the internal processing instruction String
     * @param b is the box (ppeer)
     */
    private void processInternalPIBeforeElement(String pi, Box b)
    {
        Box parent = b.getParent();
        Box lastChild = null;
        TextNode lastNode = null;

        if (parent != null) {
            lastChild = (Box)parent.getLastChild();
            if (parent.canDisplayTextNode()) {
                lastNode = parent.getLastTextNode();
            }
        }

        Box prev = null;
        TextNode prevTextNode = null;
        if (b instanceof TextNode) {
            prevTextNode = findValidCursorOwner(((TextNode)b).getPrevPeer());
            if (prevTextNode != null && prevTextNode.getPosInChildren() == ((TextNode)b).getPosInChildren()) {
                prev = prevTextNode;
            } else {
                // find the correct child
                prev = lastChild;
                // Walks back from the last child until it reaches a box whose ID is below the text
                // node's child position.
                while (prev != null && prev.getBoxID() >= ((TextNode)b).getPosInChildren()) {
                    prev = (Box)prev.getPreviousSibling(false);
                }
            }
        } else {
            if (parent != null) {
                // find the correct TextNode
                while (lastNode != null && lastNode.getPosInChildren() > b.getBoxID()) {
                    lastNode = lastNode.getPrevPeer();
                }
                prevTextNode = findValidCursorOwner(lastNode);
                if (prevTextNode != null && prevTextNode.getPosInChildren() == b.getBoxID()) {
                    prev = prevTextNode;
                } else {
                    // find the correct child
                    prev = (Box)b.getPreviousSibling(false);
                }
            }
        }

        if (pi.indexOf("<?cursor?>") > -1) {
            if (b.my_view instanceof EEquation) {
                EEquation eq = (EEquation)b.my_view;
                if (parent == null) {
                    // no parent: the cursor goes to the start of this box
                    eq.setCursorOwner(b);
                    eq.setCursorAtBegin(true);
                } else if (prev != null) {
                    // set the cursor owner to the last valid previous sibling
                    eq.setCursorOwner(prev);
                    eq.setCursorAtBegin(false);
                } else if (b instanceof TextNode && !((TextNode)b).isDisplayable()) {
                    eq.setCursorOwner(parent);
                    eq.setCursorAtBegin(true);
                } else {
                    eq.setCursorOwner(b);
                    eq.setCursorAtBegin(true);
                }

                if (debug) {
                    System.out.println("set the cursor owner: " + eq.getCursorOwner());
                    System.out.println("cursor at begin: " + eq.isCursorAtBegin());
                }
            }
        } else if (pi.indexOf("<?hlstart?>") > -1) {
            if (b.my_view instanceof EEquation) {
                // for now to select this single MathML element
                EEquation eq = (EEquation)b.my_view;
                if (!(b instanceof TextNode) || (((TextNode)b).isDisplayable())) {
                    b.setReverseVideoRecursive(true);
                    eq.haveSelection = true;
                    eq.leftmostSelection = b;
                }

                if ( debug ) {
                    System.out.println("in parseTag()...");
                    System.out.println("select the start of selection (delayed): " + b);
                }
            }
        } else if (pi.indexOf("<?hlend?>") > -1) {
            if (b.my_view instanceof EEquation) {
                EEquation eq = (EEquation)b.my_view;
                // At hlend, prev becomes the right end of the selection, and b itself is
                // un-reversed.
                if (prev != null) {
                    eq.rightmostSelection = prev;
                }
                b.setReverseVideoRecursive(false);
                inHLMode = false;
                if ( debug ) {
                    System.out.println("in parseTag()...");
                    System.out.println("signal the end of selection: " + prev);
                }
            }
        }
    }

    /**
     * Walks back only across nodes at the same data and child position. Returns null for null
     * input or when none of them is displayable.
     */
    private TextNode findValidCursorOwner(TextNode node)
    {
        // find a displayable text node starting from node
        // backwards in case the cursor was on an artificial one
        if (node != null) {
            if (node.isDisplayable()) {
                return node;
            } else {
                int pos1 = node.getPosInUData();
                int pos2 = node.getPosInChildren();
                TextNode prev = node.getPrevPeer();
                while (prev != null
                       && prev.getPosInUData() == pos1
                       && prev.getPosInChildren() == pos2) {
                    if (prev.isDisplayable()) {
                        return prev;
                    } else {
                        prev = prev.getPrevPeer();
                    }
                }
            }
        }
        return null;
    }

    /**
     * processNonMathMLElement
     * <p>
     * This method processes foreign markup, comments and processing instructions,
     * which are stored as text nodes on both the box and its peer.
     * <p>
     *
     * @param b: is the regular old Box
     * @param text: the data as is
     * @param kind: the text node kind
     **/
    private void processNonMathMLElement(Box b, String text, int kind)
    {
        Box ppp = b.ppeer;
        if (ppp == null) {
            return;
        }

        // We need to prevent comments from being parsed if they are on the outside of the MathML tags
        if (!inMathMode) {
            return;
        }

        if (text.equals(" ")) {
            return;
        }

        int aPos = b.getAData().length();
        int uPos = b.getUData().length();
        TextNode prev = b.getLastTextNode();

        // better to combine text nodes than to add extra ones- less clutter
        if (prev != null && prev.getKind() == kind) {
            if (ppp.type == 2) {
                if (prev.getPosInUData() == uPos) {
                    prev.appendText(text);
                    ((TextNode)(prev.ppeer)).appendText(text);

                    return;
                }
            } else if(prev.getPosInChildren() == (ppp.getNumChildren())) {
                prev.appendText(text);
                ((TextNode)(prev.ppeer)).appendText(text);

                return;
            }
        }

        TextNode cpeer = new TextNode(b);
        cpeer.setKind(kind);
        cpeer.setText(text);
        cpeer.setPosInAData(aPos);
        cpeer.setPosInUData(uPos);
        cpeer.setPosInChildren(b.getNumChildren());

        b.addTextNode(cpeer);

        TextNode ppeer = new TextNode(ppp);
        ppeer.setKind(kind);
        ppeer.setText(text);
        ppeer.setPosInAData(aPos);
        ppeer.setPosInUData(uPos);
        ppeer.setPosInChildren(ppp.getNumChildren());

        ppp.addTextNode(ppeer);
        cpeer.ppeer = ppeer;
    }

    /************************************************************************************************
     * isTokenElement:
     * 
     * This method checks if the box type is a MathML type that can contain data inside it
     * This includes the types MI, MN and MTEXT.
     ************************************************************************************************/
    private boolean isTokenElement(ContentBox b)
    {
        if (b.type == 2 || b.type == 3 || b.type == 6) {
            return true;
        }

        return false;
    }


    /****************************************************************************************************
     * processTagWithNamespace:
     * <p>
     * This method skips over any namespace prefix in the tag so we can process the main tag name.
     * It returns the lower-cased tag name and the tag markup read so far, including the namespace.
     * <p>
     ****************************************************************************************************/
    private String[] processTagWithNamespace(boolean isEndTag)
        throws ParseException
    {
        Token t = st.nextToken();
        String tagName = t.sval.toLowerCase();
        String tagData = "<";
        if (isEndTag) {
            tagData += "/" + t.sval;
        } else {
            tagData += t.sval;
        }
        
        Token nmsc = st.nextTokenOrSep();
        while (nmsc.ttype != '>'
               && nmsc.ttype != '/'
               && nmsc.ttype != -2
               && nmsc.ttype != -1) {
            // this would be the case for a namespace!
            if (nmsc.ttype == ':') {
                t = st.nextToken();
                if(t.ttype != -3) {
                    throw new ParseException(Messages.getString("missing tag name"), st);
                }
                tagName = t.sval.toLowerCase();
                tagData += ":" + t.sval;
                nmsc = st.nextTokenOrSep();
                continue;
            } else {
                tagName += nmsc.sval.toLowerCase();
                tagData += nmsc.sval;
            }
            nmsc = st.nextTokenOrSep();
        }
        
        if (nmsc.ttype != '>' && nmsc.ttype != '/' && nmsc.ttype != -2) {
            throw new ParseException(Messages.getString("missing closing '>'"), st);
        }
        
        // leave the terminating token for the caller
        st.pushBack();
        // Checks the last name token read, which is the local name after a prefix.
        if(t.ttype != -3) {
            throw new ParseException(Messages.getString("malformed tag name"), st);
        }
        
        String[] result = new String[2];
        result[0] = tagName;
        result[1] = tagData;
        return result;
    }

    /**
     * These elements require children, so "<x/>" is refused for them. Every other tag may be
     * self-closing.
     */
    private boolean isValidEmptyElement(String tagname)
    {
        if(tagname.equals("mfrac") ||
           tagname.equals("mroot") ||
           tagname.equals("msub") ||
           tagname.equals("msup") ||
           tagname.equals("munder") ||
           tagname.equals("mover") ||
           tagname.equals("msubsup") ||
           tagname.equals("munderover") ||
           tagname.equals("maction") ||
           tagname.equals("mlabeledtr") ||
           tagname.equals("mmultiscripts")) {
            return false;
        }
        else
            return true;
    }
} // class mathml
