package welmefen.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welmefen.app.Handler;
import welmefen.app.StyleConfigurationInfo;
import welmefen.app.StyleEditorPanel;
import welmefen.constants.CommandIDConstants;
import welmefen.constants.UIConstants;
import welmefen.util.EquationUtilities;

/**
 * The rules editing rests on, in a Style editor panel: how the cursor crosses a fraction, where
 * an inserted template puts the cursor and what it takes in, and how far undo goes back.
 */
class EditingRulesTest implements CommandIDConstants {

	private StyleEditorPanel panel;
	private long when = System.currentTimeMillis();

	@BeforeEach
	void openPanel() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the editor panel needs a display");
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame();
			Handler handler = new Handler();
			handler.setParameters(frame, null);
			panel = new StyleEditorPanel(handler, new StyleConfigurationInfo());
			panel.getContentPane(frame);
			panel.setToolbarNameAndConfig("#standard", null);
			frame.getContentPane().add(panel);
			StyleEditorJMenu menu = new StyleEditorJMenu(frame, panel);
			menu.initMenu(UIConstants.MENU_FONT);
			panel.setEditorMenu(menu);
			frame.setSize(600, 300);
			frame.setVisible(true);
			panel.notifyComponentShown();
			panel.updateAll();
		});
	}

	@AfterEach
	void closeWindows() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	@Test
	void cursorCrossesAFraction() throws Exception {
		type("x");
		command(MAKEMFRACT);
		type("a");
		// down goes to the denominator, up back to the start of the numerator
		key(KeyEvent.VK_DOWN, 0);
		type("b");
		key(KeyEvent.VK_UP, 0);
		type("2");
		assertEquals("<math><mrow><mi>x</mi><mfrac><mrow><mn>2</mn><mi>a</mi></mrow><mrow><mi>b</mi></mrow></mfrac></mrow></math>",
				mathml());
		// right at the end of the numerator leaves the fraction, not into the denominator
		key(KeyEvent.VK_RIGHT, 0);
		key(KeyEvent.VK_RIGHT, 0);
		type("=");
		// left from beside the fraction enters it at the end of the numerator
		key(KeyEvent.VK_LEFT, 0);
		key(KeyEvent.VK_LEFT, 0);
		type("3");
		assertEquals("<math><mrow><mi>x</mi><mfrac><mrow><mn>2</mn><mi>a</mi><mn>3</mn></mrow><mrow><mi>b</mi></mrow></mfrac>"
				+ "<mo>=</mo></mrow></math>", mathml());
	}

	@Test
	void insertedTemplateTakesTheCursorOrTheSelection() throws Exception {
		// the cursor goes to the first template, tab to the next ones, then out
		command(MAKEMSUBSUP);
		assertEquals("<math><mrow><msubsup><mrow><template></template></mrow><mrow><template></template></mrow>"
				+ "<mrow><template></template></mrow></msubsup></mrow></math>", mathml());
		type("a");
		key(KeyEvent.VK_TAB, 0);
		type("b");
		key(KeyEvent.VK_TAB, 0);
		type("c");
		key(KeyEvent.VK_TAB, 0);
		type("d");
		assertEquals("<math><mrow><msubsup><mrow><mi>a</mi></mrow><mrow><mi>b</mi></mrow><mrow><mi>c</mi></mrow></msubsup>"
				+ "<mi>d</mi></mrow></math>", mathml());

		// a selection of several siblings goes into the template as they stand
		SwingUtilities.invokeAndWait(() -> panel.setMathML("<math><mi>x</mi><mo>=</mo><mi>a</mi><mo>+</mo><mi>b</mi></math>"));
		for (int i = 0; i < 5; i++)
			key(KeyEvent.VK_RIGHT, 0);
		for (int i = 0; i < 3; i++)
			key(KeyEvent.VK_LEFT, InputEvent.SHIFT_MASK);
		command(MAKEMSQRT);
		assertEquals("<math><mrow><mi>x</mi><mo>=</mo><msqrt><mrow><mi>a</mi><mo>+</mo><mi>b</mi></mrow></msqrt></mrow></math>",
				mathml());
	}

	@Test
	void undoGoesBackThreeSteps() throws Exception {
		String[] states = new String[5];
		type("a");
		type("+");
		states[1] = mathml();
		command(MAKEMSUP);
		states[2] = mathml();
		type("b");
		states[3] = mathml();
		type("c");
		states[4] = mathml();
		for (int i = 3; i >= 1; i--) {
			key(KeyEvent.VK_Z, InputEvent.CTRL_MASK);
			assertEquals(states[i], mathml());
		}
		// no fourth step is kept
		key(KeyEvent.VK_Z, InputEvent.CTRL_MASK);
		assertEquals(states[1], mathml());
	}

	private void command(int id) throws Exception {
		SwingUtilities.invokeAndWait(() -> panel.processCommandID(id));
	}

	private String mathml() throws Exception {
		String[] m = new String[1];
		SwingUtilities.invokeAndWait(() -> m[0] = EquationUtilities.getMathML(panel.getMathMLDocument()));
		return m[0].replaceAll(">\\s+<", "><").trim();
	}

	private void type(String s) throws Exception {
		for (char c : s.toCharArray())
			send(KeyEvent.getExtendedKeyCodeForChar(c), c, 0);
	}

	private void key(int code, int modifiers) throws Exception {
		char c = (modifiers & InputEvent.CTRL_MASK) != 0 ? (char) (code - KeyEvent.VK_A + 1) : KeyEvent.CHAR_UNDEFINED;
		send(code, c, modifiers);
	}

	/** A key as the keyboard sends it to the equation: pressed, typed for a printable one, released. */
	private void send(int code, char c, int modifiers) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			when += 50;
			Component eq = panel.getMathMLDocument();
			eq.dispatchEvent(new KeyEvent(eq, KeyEvent.KEY_PRESSED, when, modifiers, code, c));
			if (c >= ' ' && c != KeyEvent.CHAR_UNDEFINED)
				eq.dispatchEvent(new KeyEvent(eq, KeyEvent.KEY_TYPED, when, modifiers, KeyEvent.VK_UNDEFINED, c));
			eq.dispatchEvent(new KeyEvent(eq, KeyEvent.KEY_RELEASED, when, modifiers, code, c));
		});
	}

	@Test
	void aClearedToolbarTakesNewButtons() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			ConfigToolbar tb = new ConfigToolbar(panel, null, Color.white);
			tb.addButton("a");
			tb.adjustButtonAlignment(30, 40, 20);
			tb.addSeparator();
			tb.clear();
			// the new button and its metrics are the only ones left
			ConfigButton b = tb.addButton("b");
			tb.adjustButtonAlignment(10, 14, 8);
			tb.clearHighlights();
			assertEquals(10, tb.getMaxAscent());
			assertEquals(b.rtWidth + 2, tb.getPreferredWidth());
			tb.removeButton(b);
			assertEquals(0, tb.getComponentCount());
		});
	}
}
