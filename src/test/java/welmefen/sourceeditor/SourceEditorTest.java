/*
 * Drives the MathML source editor frame through its text pane, buttons, status label and named
 * actions. Each test builds a SourceEditorFrame on the event thread and takes the SourceEditorUtil
 * from its panel. Every later read or change of the pane, label and buttons goes through ui, which
 * runs the step with invokeAndWait and rethrows its exception on the test thread. Actions that
 * open the find dialog or a file chooser are queued with invokeLater. window then polls for the
 * dialog, and the dialog is worked through ui. closeWindows disposes every window after each test.
 */
package welmefen.sourceeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Highlighter;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The MathML source editor in its frame: MathML shown as coloured, formatted text; editing,
 * formatting, validating, finding, saving and opening it.
 */
class SourceEditorTest {

	/**
	 * JUnit gives each test a fresh temporary directory, and the saved and opened files go there.
	 */
	@TempDir
	Path dir;

	/**
	 * Set in the first invokeAndWait of a test. Every helper that touches the editor reads it, so
	 * it must be set before they run.
	 */
	private SourceEditorUtil util;

	@AfterEach
	void closeWindows() throws Exception {
		// With no display the tests were skipped by their assumptions, so there are no windows to
		// close.
		if (GraphicsEnvironment.isHeadless())
			return;
		// Disposes every window in the JVM, so the find dialog and file choosers go as well as the
		// frame.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	@Test
	void editsFormatsValidatesFindsSavesAndOpens() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the source editor needs a display");
		SwingUtilities.invokeAndWait(() -> {
			SourceEditorFrame frame = new SourceEditorFrame("MathML Source Editor",
					"<math><mi>a</mi><mo>+</mo><mi>b</mi></math>", true, true);
			frame.pack();
			frame.setVisible(true);
			// find searches the content pane depth-first and takes the first SourceEditorPanel.
			util = ((SourceEditorPanel) find(frame.getContentPane(), SourceEditorPanel.class)).getEditorUtil();
		});

		// set in formatted, tags and text in their colours
		assertEquals("<math>\n    <mi>a</mi>\n    <mo>+</mo>\n    <mi>b</mi>\n</math>\n", text());
		assertEquals(Color.blue, colourAt(text().indexOf("<mi>")));
		// indexOf(">a<") + 1 is the offset of the letter a itself, so this checks the colour of
		// text rather than of a tag.
		assertEquals(Color.black, colourAt(text().indexOf(">a<") + 1));

		// edited as text, then formatted
		ui(() -> {
			util.getTextPane().selectAll();
			util.getTextPane().replaceSelection("<math><mi>x</mi><mo>=</mo><mn>1</mn></math>");
			// Replacing and formatting happen in one event-thread step, so the format sees the new
			// text.
			util.getFormatButton().doClick();
		});
		assertEquals("<math>\n    <mi>x</mi>\n    <mo>=</mo>\n    <mn>1</mn>\n</math>\n", text());
		assertEquals(Color.blue, colourAt(text().indexOf("<mn>")));

		// validated: fine, then a tag closed wrongly, shown in the status line and in red
		ui(() -> util.getValidateButton().doClick());
		assertEquals("Validation completed successfully", status());
		ui(() -> {
			util.getTextPane().selectAll();
			// "<mo>+</mi>" closes mo with the wrong tag, which validation must report.
			util.getTextPane().replaceSelection("<math><mi>a</mi><mo>+</mi></math>");
			util.getValidateButton().doClick();
		});
		assertTrue(status().contains("</mi>"), status());
		// The second "</mi>" in the text is the wrong closing tag, so lastIndexOf points at it.
		assertEquals(Color.red, colourAt(text().lastIndexOf("</mi>")));

		// found: Find Next marks the next "mo" after the caret
		ui(() -> util.getTextPane().setCaretPosition(0));
		// The action is queued rather than waited on. If the dialog it opens is modal,
		// invokeAndWait would not return until the dialog closed, and the test could not reach it.
		SwingUtilities.invokeLater(() -> action(SourceEditorKit.FIND_ACTION));
		Window find = window(SourceFindDialog.class);
		ui(() -> {
			((JTextField) find(find, JTextField.class)).setText("mo");
			button(find, "Find Next").doClick();
		});
		Highlighter.Highlight[] marks = util.getTextPane().getHighlighter().getHighlights();
		// Searching from caret 0 marks exactly one range: the first "mo" in the text, two
		// characters long.
		assertEquals(1, marks.length);
		assertEquals(text().indexOf("mo"), marks[0].getStartOffset());
		assertEquals(text().indexOf("mo") + 2, marks[0].getEndOffset());
		ui(() -> button(find, "Cancel").doClick());

		// saved as a file, and a file opened into a new, empty document
		File saved = dir.resolve("saved.mml").toFile();
		choose(SourceEditorKit.SAVE_AS_ACTION, saved);
		// The saved file, decoded with the default charset, must equal the pane's text exactly.
		assertEquals(text(), new String(Files.readAllBytes(saved.toPath()), Charset.defaultCharset()));

		File opened = dir.resolve("opened.mml").toFile();
		Files.write(opened.toPath(), "<math><mi>z</mi></math>".getBytes(Charset.defaultCharset()));
		ui(() -> action(SourceEditorKit.NEW_ACTION));
		// The New action leaves the document empty.
		assertEquals("", text());
		choose(SourceEditorKit.OPEN_ACTION, opened);
		// The opened file is shown as read, without the indenting the constructor applied to the
		// first text.
		assertEquals("<math><mi>z</mi></math>", text());
	}

	@Test
	void formattingKeepsAllOfTheText() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the source editor needs a display");
		SwingUtilities.invokeAndWait(() -> {
			SourceEditorFrame frame = new SourceEditorFrame("MathML Source Editor",
					"<math><mtext>a  b\nsaid \"c\" d</mtext></math>", true, true);
			frame.pack();
			frame.setVisible(true);
			util = ((SourceEditorPanel) find(frame.getContentPane(), SourceEditorPanel.class)).getEditorUtil();
		});
		// Formatting indents the mtext element but keeps its double space, newline and quotes as
		// they were.
		assertEquals("<math>\n    <mtext>a  b\nsaid \"c\" d</mtext>\n</math>\n", text());
	}

	/** Runs a file action and picks the file in its file chooser. */
	private void choose(String actionName, File file) throws Exception {
		// Queued for the same reason as Find: the chooser may block the event thread while it is
		// shown.
		SwingUtilities.invokeLater(() -> action(actionName));
		Window dialog = window(JFileChooser.class);
		ui(() -> {
			JFileChooser chooser = (JFileChooser) find(dialog, JFileChooser.class);
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		// Waits up to 100 × 50 ms = 5 s for the chooser to close after approval.
		for (int i = 0; i < 100 && dialog.isShowing(); i++)
			Thread.sleep(50);
		// An empty step returns only after the events queued before it have run, so the save or
		// load has finished before the test reads the text.
		ui(() -> { });
	}

	private void action(String name) {
		// Calls the named action directly, with the text pane as the event source.
		util.getActionByName(name).actionPerformed(new ActionEvent(util.getTextPane(), ActionEvent.ACTION_PERFORMED, name));
	}

	private String text() throws Exception {
		// A one-element array carries the result out of the lambda, since a lambda can only
		// capture effectively final locals.
		String[] t = new String[1];
		ui(() -> t[0] = util.getTextPane().getDocument().getText(0, util.getTextPane().getDocument().getLength()));
		return t[0];
	}

	private Color colourAt(int offset) throws Exception {
		Color[] c = new Color[1];
		ui(() -> {
			StyledDocument doc = (StyledDocument) util.getTextPane().getDocument();
			// Reads the foreground colour of the character element that holds the offset.
			c[0] = StyleConstants.getForeground(doc.getCharacterElement(offset).getAttributes());
		});
		return c[0];
	}

	private String status() throws Exception {
		String[] s = new String[1];
		ui(() -> s[0] = util.getStatusLabel().getText());
		return s[0];
	}

	/** Waits for a window that shows, or holds, a component of the class. */
	private static Window window(Class<?> type) throws Exception {
		// Polls up to 100 × 50 ms = 5 s. A window matches if it is of the type itself or holds a
		// component of that type.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows())
				if (w.isShowing() && (type.isInstance(w) || find(w, type) != null))
					return w;
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	/**
	 * Depth-first search in component order. Returns the first instance of the type, or null if
	 * there is none.
	 */
	private static Component find(Container c, Class<?> type) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				return k;
			if (k instanceof Container) {
				Component f = find((Container) k, type);
				if (f != null)
					return f;
			}
		}
		return null;
	}

	/**
	 * Same search, matching a button whose text equals the given text exactly.
	 */
	private static AbstractButton button(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))
				return (AbstractButton) k;
			if (k instanceof Container) {
				AbstractButton b = button((Container) k, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/**
	 * An exception from the step is caught on the event thread and rethrown here, so the test
	 * fails with it directly. Errors are not caught, and invokeAndWait reports them as an
	 * InvocationTargetException.
	 */
	private static void ui(UiStep r) throws Exception {
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				r.run();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
	}

	/**
	 * Exists because Runnable cannot throw the checked BadLocationException that Document.getText
	 * declares.
	 */
	private interface UiStep {
		void run() throws BadLocationException;
	}
}
