/*
 * A text pane that installs its own SourceEditorKit and a SourceStyledDocument guarded by a
 * SourceDocumentFilter, then sets left-aligned tab stops spaced by the document's pretty-print
 * indent. read loads a stream through that kit into the same document. Shift+Tab indents every
 * line of the selection. A left click clears highlights and resets the selection state.
 */
package welmefen.sourceeditor;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;

/**
 * This class represents the source editor's text pane that is displayed
 * in the SourceEditorPanel.  Maintains the styled document and 
 * cursor location functions.
 * 
 *
 */
public class SourceEditorTextPane extends JTextPane implements MouseListener {
	
	private static final long serialVersionUID = 1L; 
    SourceStyledDocument styledDoc;
    private SourceDocumentFilter filter;
    /**
     * Built before the constructor runs, and each new SourceEditorKit replaces the static undo
     * manager and the undo/redo actions, so creating a pane resets them for every editor.
     */
    private SourceEditorKit editorKit = new SourceEditorKit();
    private SelectTabAction selTabAction;
	int selectionIndent;
	
	public SourceEditorTextPane() {
		//Register so this component knows how to sync the MathML document
		setEditorKit(editorKit);
		// setEditorKit installs the kit's default document, so this document must be set
		// afterwards to replace it.
		styledDoc = new SourceStyledDocument(this);
		setDocument(styledDoc);  
		init();
	}

	private void init() {
		//Add filter to document to prevent pretty printed text from changing
		filter = new SourceDocumentFilter();
		styledDoc.setDocumentFilter(filter);	
		selectionIndent = 0;
		addSelectTabAction();
		setDragEnabled(true);
		
        // Set up the tab stops based on the indent amount specified 
		// in the StyledDocument.
		List<Object> list = new ArrayList<Object>();
		// getppIndent must be positive or this loop never ends; an indent of 4 gives stops at 4,
		// 8, … 296.
		for (int x = styledDoc.getppIndent(); x < 300; x += styledDoc.getppIndent()) {
		    float pos = (float)x;
		    int align = TabStop.ALIGN_LEFT;
		    int leader = TabStop.LEAD_NONE;
		    TabStop tstop =
		        new TabStop(pos, align, leader);
		    list.add(tstop);
		}
		TabStop[] tstops=(TabStop[])list.toArray(new TabStop[0]);

		TabSet tabs = new TabSet(tstops);
		
		// Associate tabs with default style.
		Style style = this.getLogicalStyle();
		StyleConstants.setTabSet(style, tabs);		
		this.setLogicalStyle(style);
	}

    /**
     * Override the read method to load the styled document from the input stream.
     *
     * @param  in                the stream to read from
     * @param  desc              the description
     * @exception IOException     problems reading the file.
     */
	public void read(Reader in, Object desc) throws IOException {
		if (desc != null) {
			styledDoc.putProperty(Document.StreamDescriptionProperty, desc);
		}

		try {
			// A BadLocationException is rethrown as an IOException so OpenAction reports it
			// through its own error dialog.
			editorKit.read(in, styledDoc, 0);
			setDocument(styledDoc);
		} catch (BadLocationException e) {
			throw new IOException(e.getMessage());
		}

	}
	
	public void mouseClicked(MouseEvent nme) {
		// Only the left button resets the highlight, indent and selection state; other buttons
		// leave them as they are.
		if( nme.getButton() == MouseEvent.BUTTON1) {
			getHighlighter().removeAllHighlights();
			selectionIndent = 0;
			styledDoc.setSelection(false);
		}
	}
	
    public void mousePressed(MouseEvent arg0) {}
	public void mouseReleased(MouseEvent arg0) {}
	public void mouseEntered(MouseEvent arg0) {}
	public void mouseExited(MouseEvent arg0) {}  
	
	public SourceEditorKit getSourceEditorKit() {
		return editorKit;
	}
	
	public void addSelectTabAction() {
	    InputMap inputMap = getInputMap();
	    ActionMap actionMap = getActionMap();
	    // Shift+Tab is bound under the key name "Tab", which ties it to the action stored under
	    // that name below.
	    KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 
	    		    InputEvent.SHIFT_MASK);
	    inputMap.put(key, "Tab");
	    selTabAction = new SelectTabAction();
	    actionMap.put("Tab", selTabAction);
	}
	
    public class SelectTabAction extends AbstractAction {
		
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
        	SourceEditorTextPane textPane = SourceEditorTextPane.this;
		    int indent = textPane.selectionIndent;
		    String selectedText = textPane.getSelectedText();
		    String newText = "";
		    String spaces = "";
		    if (selectedText != null) {
		    	// The replacement and re-highlighting are bracketed in one update of the
		    	// document's undo support.
		    	styledDoc.getUndoSupport().beginUpdate();
		    	int begin = textPane.getSelectionStart();
		    	int end = textPane.getSelectionEnd();
		    	indent += styledDoc.getppIndent();
		    	for(int x = 0; x < indent; x++) {
		    		spaces = spaces + " ";
		    	}
		    	int index = selectedText.indexOf('\n');
		    	if (index < 0)
		    		newText = selectedText;
		    	else {
		    		newText = insertSpaces(selectedText);
		    	}
		    	// With an indent of 2 and "a\nb" selected, this gives "  a\n  b": the first line
		    	// gets its prefix here, and later lines get theirs from insertSpaces.
		    	newText = spaces + newText;	
		    	textPane.replaceSelection(newText);
		    	styledDoc.highlightSyntax();
		    	// The end grows by the number of spaces added (4 in that example), and the start
		    	// moves past one indent width.
		    	end = end + (newText.length() - selectedText.length());
		    	textPane.select((begin + styledDoc.getppIndent()),end);
		    	styledDoc.getUndoSupport().endUpdate();
		    }
		}
		
		private String insertSpaces(String selectedText) {
			int indent = selectionIndent;
			indent += styledDoc.getppIndent();
			String spaces = "";
			String newText = "";
			for (int x = 0; x < indent; x++) {
			   	spaces = spaces + " ";
			}
			int index = selectedText.indexOf('\n');
			// With no newline, index is -1, so temp1 is empty and temp2 is the whole string, which
			// ends the recursion. A trailing newline leaves a run of spaces at the end.
			String temp1 = selectedText.substring(0, index + 1);
			String temp2 = selectedText.substring(index + 1);
			
			if (index >= 0) {
				newText = temp1 + spaces + insertSpaces(temp2);
			} else {
				newText = temp2;
			}
			return newText;
		}
    }	
}
