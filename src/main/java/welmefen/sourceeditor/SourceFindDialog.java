package welmefen.sourceeditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

import welmefen.resources.Messages;

/**
 * SourceFindDialog is used for searching and replacing MathML source markup
 */
public class SourceFindDialog extends JDialog implements ActionListener {

	// --------------------------------------------------------------------
	//                         INSTANCE DATA
	// --------------------------------------------------------------------

	@SuppressWarnings("hiding")
	private static final long serialVersionUID = 1L;
	/**
	 * Both are re-read from the text fields on every action, so they always match what the user
	 * currently sees.
	 */
	private String findWord, replaceWord;
	private JTextField findText, replaceText;
	JButton replace, replaceAll;
	/**
	 * Holds the radio buttons' action commands, "Up" or "Down". The default must agree with the
	 * radio button selected at start.
	 */
	private String searchDir;
	Highlighter hiLite;
	private JTextComponent textPane;
	private SourceStyledDocument doc;
	/**
	 * Start offset of the match last highlighted by Find Next, or -1 when the last search found
	 * nothing. replaceWord() replaces at this offset without searching again.
	 */
	int index;
	/** Length of the match last highlighted by Find Next. */
	private int matchLength;

	// --------------------------------------------------------------------
	//                          CONSTRUCTORS
	// --------------------------------------------------------------------

	/**
	 * Constructs a SourceFindDailog in owner of type Dialog.
	 * 
	 * @param owner
	 *            the Dialog from which dialog is displayed
	 * @param textPane
	 *            SourceEditor's code area with MathML markup in it
	 */
	public SourceFindDialog(Dialog owner, JTextComponent textPane)
			throws HeadlessException {
		super(owner);
		setTitle(Messages.getString("Find")); //$NON-NLS-1$
		this.textPane = textPane;
		init();
	}

	/**
	 * Constructs a SourceFindDailog in owner of type Frame.
	 * 
	 * @param owner
	 *            the Frame from which dialog is displayed
	 * @param textPane
	 *            SourceEditor's code area with MathML markup in it
	 */
	public SourceFindDialog(Frame owner, JTextComponent textPane)
			throws HeadlessException {
		super(owner);
		setTitle(Messages.getString("Find")); //$NON-NLS-1$
		this.textPane = textPane;
		init();
	}

	// --------------------------------------------------------------------
	//                    REPLACEMETHODS AND CLASSES
	// --------------------------------------------------------------------

	private void init() {
		searchDir = "Down"; //$NON-NLS-1$
		findWord = ""; //$NON-NLS-1$
		replaceWord = ""; //$NON-NLS-1$
		hiLite = textPane.getHighlighter();
		// The document must be a SourceStyledDocument, or this cast throws ClassCastException and
		// the dialog is never built.
		doc = (SourceStyledDocument) textPane.getDocument();
		index = -1;

		// Find and replace TextFields and their labels
		//
		JLabel findLabel = new JLabel(Messages.getString("Find:")); //$NON-NLS-1$
		Component space = Box.createRigidArea(new Dimension(36, 15));
		findText = new JTextField(20);

		JLabel replaceLabel = new JLabel(Messages.getString("Replace with:")); //$NON-NLS-1$
		replaceText = new JTextField(20);
		replaceText.setActionCommand("Replace"); //$NON-NLS-1$
		replaceText.getDocument().addDocumentListener(
				new MyDocumentListener());

		JPanel findPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JPanel replacePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		findPanel.add(findLabel);
		findPanel.add(space);
		findPanel.add(findText);
		replacePanel.add(replaceLabel);
		replacePanel.add(replaceText);

		JPanel findReplacePanel = new JPanel();
		findReplacePanel.setLayout(new BoxLayout(findReplacePanel,
				BoxLayout.Y_AXIS));
		findReplacePanel.add(findPanel);
		findReplacePanel.add(replacePanel);

		// Search direction buttons
		//
		JRadioButton up = new JRadioButton(Messages.getString("Up")); //$NON-NLS-1$
		up.setActionCommand("Up"); //$NON-NLS-1$
		JRadioButton down = new JRadioButton(Messages.getString("Down")); //$NON-NLS-1$
		down.setActionCommand("Down"); //$NON-NLS-1$
		down.setSelected(true);

		ButtonGroup bGroup = new ButtonGroup();
		bGroup.add(up);
		bGroup.add(down);

		JPanel radioPanel = new JPanel();
		radioPanel.setLayout(new BoxLayout(radioPanel, BoxLayout.X_AXIS));
		radioPanel.add(up);
		radioPanel.add(down);

		// Find Replace and Cancel buttons
		//
		JButton findNext = new JButton(Messages.getString("Find Next")); //$NON-NLS-1$
		findNext.setActionCommand("FindNext"); //$NON-NLS-1$
		replace = new JButton(Messages.getString("Replace")); //$NON-NLS-1$
		replace.setActionCommand("Replace"); //$NON-NLS-1$
		// Replace stays disabled until a match is highlighted, since it acts on the stored index.
		replace.setEnabled(false);
		replaceAll = new JButton(Messages.getString("Replace All")); //$NON-NLS-1$
		replaceAll.setActionCommand("ReplaceAll"); //$NON-NLS-1$
		replaceAll.setEnabled(false);
		JButton cancel = new JButton(Messages.getString("Cancel")); //$NON-NLS-1$
		cancel.setActionCommand("Cancel"); //$NON-NLS-1$

		// Register listeners
		findNext.addActionListener(this);
		replace.addActionListener(this);
		replaceAll.addActionListener(this);
		cancel.addActionListener(this);
		up.addActionListener(this);
		down.addActionListener(this);

		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(findNext);
		buttonPanel.add(replace);
		buttonPanel.add(replaceAll);
		buttonPanel.add(cancel);

		// Add all panels to the dialog's ContentPane
		getContentPane().add(findReplacePanel, BorderLayout.NORTH);
		getContentPane().add(radioPanel, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
	}

	public void actionPerformed(ActionEvent e) {

		findWord = findText.getText();
		replaceWord = replaceText.getText();

		if ("Cancel".equals(e.getActionCommand())) { //$NON-NLS-1$
			dispose();
		} else if ("FindNext".equals(e.getActionCommand())) { //$NON-NLS-1$
			highlightWord();
		} else if ("Replace".equals(e.getActionCommand())) { //$NON-NLS-1$
			replaceWord();
		} else if ("ReplaceAll".equals(e.getActionCommand())) { //$NON-NLS-1$
			replaceAll();
		} else {
			// Set search direction
			searchDir = e.getActionCommand();
		}
	}

	/** Listens for typed text -- enables Replace and Replace All buttons */
	private class MyDocumentListener implements DocumentListener {
		public void insertUpdate(DocumentEvent e) {
			Highlighter.Highlight[] hiliteArray = hiLite.getHighlights();
			// Replace is enabled only when a match is highlighted. Replace All needs only
			// replacement text.
			if (hiliteArray.length != 0) {
				replace.setEnabled(true);
			}
			replaceAll.setEnabled(true);
		}

		public void removeUpdate(DocumentEvent e) {
			// Both buttons are disabled only once the replacement field is empty, not on every
			// deletion.
			if (e.getDocument().getLength() == 0) {
				replace.setEnabled(false);
				replaceAll.setEnabled(false);
			}
		}

		public void changedUpdate(DocumentEvent e) {
			Highlighter.Highlight[] hiliteArray = hiLite.getHighlights();
			if (hiliteArray.length != 0) {
				replace.setEnabled(true);
			}
			replaceAll.setEnabled(true);
		}
	}

	// Searches for next occurrence of word in specified direction. If none,
	// displays an error message. If found, highlights it in the textarea.
	private void highlightWord() {
		String docText = ""; //$NON-NLS-1$

		int caretPos = 0;
		index = -1;

		try {
			docText = doc.getText(0, doc.getLength());
			caretPos = textPane.getCaretPosition();
		} catch (BadLocationException ble) {
			// Do nothing!
		}

		Highlighter.Highlight[] currHilighted = hiLite.getHighlights();

		if (currHilighted.length == 0) {
			// No previous highlights, so search from text position
			index = searchFromIndex(caretPos, docText);
		} else {

			// Go through highlights
			Highlighter.Highlight hL = null;
			String hLWord = ""; //$NON-NLS-1$
			int wordIndex = -1;
			for (int n = 0; n < currHilighted.length; n++) {
				hL = currHilighted[n];
				hLWord = docText.substring(hL.getStartOffset(), hL
						.getEndOffset());
				if (hLWord.equalsIgnoreCase(findWord)) {
					// Searching up from the match's start, or down from its end, steps past the
					// current match so it is not found again.
					if (searchDir.equals("Up")) { //$NON-NLS-1$
						wordIndex = hL.getStartOffset();
					} else {
						wordIndex = hL.getEndOffset();
					}
					// Forces the loop to exit, so the first highlight whose text equals findWord
					// wins.
					n = currHilighted.length; // get out of the loop
				}
			}

			// An offset of -1 is taken to mean that no highlight held findWord, so the search
			// starts from the caret instead.
			if (wordIndex != -1) {
				index = searchFromIndex(wordIndex, docText);
			} else {
				index = searchFromIndex(caretPos, docText);
			}

		}

		if (index == -1) {
			// Word not found
			JOptionPane.showMessageDialog(this, Messages.getString("Cannot find \"{0}\"", findWord), Messages //$NON-NLS-1$
					.getString("Not Found"), //$NON-NLS-1$
					JOptionPane.ERROR_MESSAGE);

		} else {

			// Word found, highlight it
			hiLite.removeAllHighlights();
			try {
				matchLength = findWord.length();
				hiLite.addHighlight(index, index + findWord.length(),
						new DefaultHighlighter.DefaultHighlightPainter(
								Color.GRAY));

				// Putting the caret after the match lets a search that falls back to the caret
				// continue past it.
				textPane.setCaretPosition(index + findWord.length());

				replace.setEnabled(true);
			} catch (BadLocationException ble) {
				// Do nothing!
			}
		}
	}

	/** Get the next index of findWord to look for */
	private int searchFromIndex(int wordIndex, String docText) {
		int index = 0;
		if (searchDir.equals("Up")) { //$NON-NLS-1$
			String subSearchText = docText.substring(0, wordIndex)
					.toLowerCase();
			// Up finds the last match that ends at or before wordIndex. For example, "abcab"
			// searching "AB" from 3 looks only in "abc" and returns 0.
			index = subSearchText.lastIndexOf(findWord.toLowerCase());
		} else {
			// Down finds the first match starting at or after wordIndex. For example, "abcab"
			// searching "ab" from 1 returns 3.
			index = (docText.toLowerCase()).indexOf(findWord.toLowerCase(),
					wordIndex);
		}

		return index;
	}

	// Replaces hilighted text with a new word
	private void replaceWord() {
		try {
			doc.replace(index, matchLength, replaceWord, null);

			hiLite.addHighlight(index, index + replaceWord.length(),
					new DefaultHighlighter.DefaultHighlightPainter(Color.GRAY));

			// After a replacement, the highlight covers the new text. A following Find Next that
			// does not match it there restarts from this caret.
			textPane.setCaretPosition(index + replaceWord.length());
			index = -1;
			replace.setEnabled(false);
		} catch (BadLocationException ble) {
			// Do nothing!
		}
	}

	// Searches and replaces all occurrences of the old word by new one
	private void replaceAll() {
		try {
			String docText = doc.getText(0, doc.getLength());
			// Unlike Find Next, Replace All is case-sensitive. String.replace substitutes every
			// literal occurrence.
			if (findWord.length() == 0 || docText.indexOf(findWord) == -1) {
				JOptionPane.showMessageDialog(this, Messages.getString("Cannot find \"{0}\"", findWord), //$NON-NLS-1$
                        Messages.getString("Not Found"), //$NON-NLS-1$
						JOptionPane.ERROR_MESSAGE);
			} else {
				String newText = docText.replace(findWord, replaceWord);
				// The whole document is rewritten in a single edit rather than one edit per match.
				doc.replace(0, doc.getLength(), newText, null);
			}
		} catch (BadLocationException ble) {
			// Do nothing!
		}
	}


	public String getFindWord()
	{
		return findWord;
	}
}
	// End of SourceFindDialog class
