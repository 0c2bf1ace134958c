package welmefen.sourceeditor;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Filter of the source editor's document. Text typed or pasted into the pane comes with the
 * pane's input attributes, which carry the colour of the highlighted markup at the caret; the
 * colour is dropped, so new text does not take the look of the tag or error beside it. The
 * highlighting of the text already there stays as the last formatting or validation left it,
 * and new text is coloured by the next one.
 */
public class SourceDocumentFilter extends DocumentFilter {

    public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
            throws BadLocationException {
        super.insertString(fb, offset, string, withoutColour(attr));
    }

    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
            throws BadLocationException {
        super.replace(fb, offset, length, text, withoutColour(attrs));
    }

    /**
     * Returns a copy of the attributes without a foreground colour; null stays null.
     */
    private AttributeSet withoutColour(AttributeSet attr) {
        if (attr == null || !attr.isDefined(StyleConstants.Foreground)) {
            return attr;
        }
        SimpleAttributeSet plain = new SimpleAttributeSet(attr);
        plain.removeAttribute(StyleConstants.Foreground);
        return plain;
    }
}
