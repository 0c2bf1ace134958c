/*
 * Splits markup text into styled runs for a source editor. splitText scans the string once,
 * character by character, and builds an ordered list of tag, text and whitespace runs, plus a
 * separate list of quoted attribute values; each entry carries a start offset, a length and a
 * style index. The style index selects a SimpleAttributeSet from the shared attrs table that
 * initAttributes builds, and getAttr hands that set to the caller for coloring. Both lists are
 * rebuilt on every splitText call, so getAttArray reflects only the latest split unless
 * setAttArray has replaced it since.
 */
package welmefen.sourceeditor;

import java.awt.Color;
import java.util.Vector;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class SourceStyler
{

    /**
        Constants that define different "styles" for Document markup.
        **/
    static final int PLAIN_TEXT = 0;
    static final int TAG = 1;
    static final int ATTRIBUTE = 2;
    static final int ERROR = 3;
    static final int WHITESPACE = 4;
    /**
     * Size of the attrs table and one past the largest style index, so a new style needs an index
     * below it and this count raised.
     */
    static final int NUM_ATTRS = 5;
    /**
     * Runs from the last splitText call, in document order.
     */
    private Vector<StyledText> mathmlArray;
    /**
     * Quoted attribute spans from the last splitText call, kept apart from the runs because they
     * lie inside tag runs; their index and length are positions in the original string.
     */
    private Vector<StyledText> attArray;
    /**
    The set of colored attributes. These can be set by a subclass to change 
    the appearance at run time.
    **/
    protected static SimpleAttributeSet[] attrs;

    public SourceStyler()
    {
        super();

        // initAttributes is overridable, so a subclass version runs here during construction,
        // before the subclass's own field initializers.
        initAttributes();
    }

    /**
    Initialize the attributes to use in styling our text.
    **/
    protected void initAttributes()
    {
        // attrs is static, so each new instance rebuilds the table and replaces it for every
        // instance, including a table a subclass had customized.
        attrs = new SimpleAttributeSet[NUM_ATTRS];
        attrs[PLAIN_TEXT] = new SimpleAttributeSet();
        StyleConstants.setForeground(attrs[PLAIN_TEXT], Color.black);

        attrs[WHITESPACE] = new SimpleAttributeSet();
        StyleConstants.setForeground(attrs[WHITESPACE], Color.black);

        attrs[TAG] = new SimpleAttributeSet();
        StyleConstants.setForeground(attrs[TAG], Color.blue);

        attrs[ATTRIBUTE] = new SimpleAttributeSet();
        StyleConstants.setForeground(attrs[ATTRIBUTE], new Color(120, 0, 65));

        attrs[ERROR] = new SimpleAttributeSet();
        StyleConstants.setForeground(attrs[ERROR], Color.red);
    }

    public SimpleAttributeSet getAttr(int attrIndex)
    {
        // attrIndex must be one of the style constants, 0 to NUM_ATTRS - 1; any other value throws
        // ArrayIndexOutOfBoundsException.
        return attrs[attrIndex];
    }

    public Vector<StyledText> getAttArray()
    {
        return attArray;
    }

    public void setAttArray(Vector<StyledText> array)
    {
        attArray = array;
    }

    /**
     * Remove every match of the delimiter regex from the text
     * 
     * @param text
     */
    private String removeChar(String text, String delimiter)
    {

        StringBuffer maltText = new StringBuffer();
        // The delimiter is a regular expression, so characters such as '.' or '|' must be escaped;
        // the pieces between matches are joined back, e.g. "<a\nb>" split on "\n" gives "<ab>".
        String tempText[] = text.split(delimiter); // remove those
        maltText = new StringBuffer();
        for (int i = 0; i < tempText.length; i++)
        {
            maltText.append(tempText[i]);

        }
        return maltText.toString();

    }

    /*
    * Split Text from document into smaller pieces by its tag, data and
    * attributes.
    * 
    * @param mathml
    * 
    * @return Vector
    */
    public Vector<StyledText> splitText(String mathml)
    {
        // True from an opening '<' until its '>', and tag is non-null for exactly that stretch.
        boolean inTag = false;
        mathmlArray = new Vector<StyledText>();
        attArray = new Vector<StyledText>();
        StyledText tag = null;
        StyledText data = null;
        StyledText attribute = null;
        // Counts the characters of the open text run; it matters only while data is non-null and
        // is reset whenever a run or tag is emitted.
        int dataLength = 0;
        // Each flag is true while no attribute quoted with that character is open; they are not
        // reset between tags.
        boolean firstDouble = true;
        boolean firstSingle = true;
        char[] mathmlChars = mathml.toCharArray();
        char ch;
        int x = 0;

        // For "<m>x</m>" the loop yields a TAG run at 0 with length 3, a PLAIN_TEXT run "x" at 3
        // with length 1, and a TAG run at 4 with length 4.
        for (x = 0; x < mathmlChars.length; x++)
        {
            ch = mathmlChars[x];
            switch (ch)
            {
            case '<':
                // A second '<' before any '>' means the earlier one did not open a tag, so
                // everything from it up to here is emitted as plain text; e.g. "a<b<c>" yields
                // "a", "<b" and "<c>".
                if (inTag)
                { // need to check if previous inTag wasn't closed
                    // add data
                    data = new StyledText();
                    data.setIndex(tag.getIndex());
                    data.setAttr(PLAIN_TEXT);
                    data.setLength(x - tag.getIndex()); // exclude last '<'
                    data.setContent(mathml.substring(data.getIndex(), data.getIndex() + data.getLength()));
                    mathmlArray.add(data);
                    dataLength = 0;
                    data = null;
                    tag = null;
                }
                // A text run ends at the next '<', with the length counted since it started.
                if (data != null)
                {
                    // add data
                    data.setLength(dataLength);
                    data.setContent(mathml.substring(data.getIndex(), data.getIndex()
                            + data.getLength()));
                    mathmlArray.add(data);
                    dataLength = 0;
                    data = null;
                }

                inTag = true;
                tag = new StyledText();
                tag.setIndex(x);
                tag.setAttr(TAG);
                break;
            case '>':
                // A '>' outside any tag is ordinary text and either starts a run or extends the
                // open one.
                if (!inTag && data == null)
                { // special case: not in tag, but
                    // not in data
                    data = new StyledText();
                    data.setIndex(x);
                    data.setAttr(PLAIN_TEXT);
                    dataLength++; // add bracket to data
                }
                else if (!inTag && data != null)
                { // special case: regular data
                    dataLength++;
                }

                if (tag != null)
                {
                    // add the tag to the array
                    inTag = false;
                    // The span includes the closing '>'.
                    tag.setLength(x - tag.getIndex() + 1);
                    String content =
                            new String(mathml.substring(tag.getIndex(), tag.getIndex() + tag.getLength()));
                    //remove \n and \r
                    content = removeChar(content, "\n");//remove \n
                    content = removeChar(content, "\r");//remove \r
                    tag.setContent(content);
                    tag.setLength(content.length());
                    mathmlArray.add(tag);
                    dataLength = 0;
                    tag = null;
                }

                break;
            case '"':
                // attribute start or end
                if (!inTag && data != null)
                    dataLength++; // quote inside a text run
                // Inside a tag, the first double quote starts an attribute span and the next
                // closes it, with both quotes included.
                if (inTag && firstDouble)
                {
                    attribute = new StyledText();
                    attribute.setIndex(x);
                    attribute.setAttr(ATTRIBUTE);
                    firstDouble = false;
                }
                else if (inTag && attribute != null)
                {
                    attribute.setLength(x - attribute.getIndex() + 1);
                    attribute.setContent(mathml.substring(attribute.getIndex(), attribute.getIndex()
                            + attribute.getLength()));
                    attArray.add(attribute);
                    firstDouble = true;
                    attribute = null;
                }
                break;
            case '\'':
                // attribute start, or end. /r /n is handled by other if
                // statements
                if (!inTag && data != null)
                    dataLength++; // quote inside a text run
                // A single quote starts an attribute only when no double-quoted one is open, so an
                // apostrophe inside a double-quoted value neither starts nor ends a span.
                if (inTag && firstSingle && firstDouble)
                {
                    attribute = new StyledText();
                    attribute.setIndex(x);
                    attribute.setAttr(ATTRIBUTE);
                    firstSingle = false;
                }
                else if (inTag && firstSingle == false && attribute != null)
                {
                    attribute.setLength(x - attribute.getIndex() + 1);
                    attribute.setContent(mathml.substring(attribute.getIndex(), attribute.getIndex()
                            + attribute.getLength()));
                    attArray.add(attribute);
                    firstSingle = true;
                    attribute = null;
                }
                break;
            default:
                // "Normal Stuff"

                if (data == null && ("\n".equals(String.valueOf(ch)) || " ".equals(String.valueOf(ch))))
                {
                    // The decrement here cancels the increment at the end of this case. Newlines
                    // and spaces outside text add nothing to dataLength. Inside a text run every
                    // character counts, since content is taken as index plus dataLength.
                    dataLength--;
                }
                else
                {

                    // Any other character outside a tag starts a run when none is open, and the
                    // increment below then makes dataLength 1. Leading spaces and newlines are
                    // thus skipped, and a gap holding only them yields no run, while a tab or
                    // carriage return does start one.
                    if (!inTag && data == null)
                    {
                        dataLength = 0;
                        data = new StyledText();
                        data.setIndex(x);
                        data.setAttr(PLAIN_TEXT);
                    }
                }

                dataLength++;
                break;
            }
        }

        // Input ending in text flushes the open run; input ending after an unmatched '<' emits
        // that tail as plain text instead.
        if (data != null)
        {
            // add data
            data.setLength(dataLength);
            data.setContent(mathml.substring(data.getIndex(), data.getIndex() + data.getLength()));
            mathmlArray.add(data);
            dataLength = 0;
            data = null;
        }
        else if (tag != null)
        {
            //here tag is not null due to a false open in tag that was printed as normal text

            data = new StyledText();
            data.setIndex(tag.getIndex());
            data.setAttr(PLAIN_TEXT);
            // x equals the input length here, so the run covers everything from the '<' to the
            // end.
            data.setLength(x - tag.getIndex());
            data.setContent(mathml.substring(data.getIndex(), data.getIndex() + data.getLength()));
            mathmlArray.add(data);
            dataLength = 0;
            data = null;
            tag = null;
        }

        return mathmlArray;
    }

    /**
     * One run or attribute span; index and attr stay -1 until splitText sets them.
     */
    protected class StyledText
    {

        private int index;
        private int length;
        private int attr;
        private String content;
        private int indent;
        private boolean endTag = false;

        StyledText()
        {
            index = -1;
            length = 0;
            attr = -1;
            content = "";
            indent = 0;
        }

        public int getAttr()
        {
            return attr;
        }

        public void setAttr(int value)
        {
            attr = value;
        }

        public int getIndex()
        {
            return index;
        }

        public void setIndex(int value)
        {
            index = value;
        }

        public int getLength()
        {
            return length;
        }

        public void setLength(int value)
        {
            length = value;
        }

        public String getContent()
        {
            return content;
        }

        public void setContent(String value)
        {

            content = value;
            // Whitespace-only content, and also empty content, overrides the style with
            // WHITESPACE, so setAttr must come before setContent, as in splitText; a later setAttr
            // would undo this.
            if (isWhiteSpace(content))
                setAttr(WHITESPACE);

        }

        public int getIndent()
        {
            return indent;
        }

        public void setIndent(int value)
        {
            indent = value;
        }

        public boolean isEndTag()
        {
            return endTag;
        }

        public void setEndTag(boolean value)
        {
            endTag = value;
        }

        private boolean isWhiteSpace(String s)
        {

            for (int i = 0; i < s.length(); i++)
            {
                // Character.isWhitespace also counts tabs, carriage returns and other whitespace,
                // not just spaces and newlines.
                if (!Character.isWhitespace(s.charAt(i)))
                { return false; }
            }
            return true;
        }

        @Override
        public String toString()
        {
            return "content=" + content + " index=" + index + " attr=" + attr;
        }
    } // end class StyledText

}
