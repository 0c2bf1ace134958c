package welmefen.sourceeditor;

import java.awt.Color;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Filter of the source editor's document. Text typed or pasted into the pane comes with the
 * pane's input attributes, which carry the colour of the highlighted markup beside the caret; that
 * colour is dropped, so new text does not take the look of the tag or error beside it, and is
 * coloured by the next formatting or validation. A colour other than that of the text beside the
 * place, such as the error style validation writes over the faulty tag, is kept.
 */
public class SourceDocumentFilter extends DocumentFilter {

    public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
            throws BadLocationException {
        super.insertString(fb, offset, string, withoutNeighbourColour(fb.getDocument(), offset, attr));
    }

    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
            throws BadLocationException {
        super.replace(fb, offset, length, text, withoutNeighbourColour(fb.getDocument(), offset, attrs));
    }

    /**
     * Returns the attributes without their foreground colour when that colour is the one of the
     * character before or at offset; otherwise, and for null, the attributes as given.
     */
    private AttributeSet withoutNeighbourColour(Document doc, int offset, AttributeSet attr) {
        if (attr == null || !attr.isDefined(StyleConstants.Foreground)) {
            return attr;
        }
        if (doc instanceof StyledDocument && doc.getLength() > 0) {
            StyledDocument sdoc = (StyledDocument) doc;
            Color colour = StyleConstants.getForeground(attr);
            Color before = StyleConstants.getForeground(sdoc.getCharacterElement(Math.max(offset - 1, 0)).getAttributes());
            Color at = StyleConstants.getForeground(sdoc.getCharacterElement(offset).getAttributes());
            if (!colour.equals(before) && !colour.equals(at)) {
                return attr;
            }
        }
        SimpleAttributeSet plain = new SimpleAttributeSet(attr);
        plain.removeAttribute(StyleConstants.Foreground);
        return plain;
    }
}
