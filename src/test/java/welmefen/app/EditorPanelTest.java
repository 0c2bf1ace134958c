/*
 * Drives the three editor panels inside a JFrame with key and mouse events dispatched on the Swing
 * event thread, then checks the MathML each panel hands back. A test calls show to make the frame
 * and its Handler, then builds and joins a panel inside ui, then calls shown. Only after that can
 * type, keys, toolbar and mathml be used, since they all read the panel field that join sets. edit
 * and malformed hold the steps all three panels share. closeWindows disposes every window after
 * each test, dialogs included.
 */
package welmefen.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.telberen.mathflow.sdk.editor.SimpleEditorMenu;
import com.telberen.mathflow.sdk.editor.StructureEditorMenu;
import com.telberen.mathflow.sdk.editor.StyleEditorMenu;

import welmefen.editor.ConfigButton;
import welmefen.editor.ConfigButtonPalette;
import welmefen.editor.FrameButton;
import welmefen.constants.UIConstants;
import welmefen.editor.MatrixPropDialog;
import welmefen.editor.SimpleEditorJMenu;
import welmefen.editor.StructureEditorJMenu;
import welmefen.editor.StyleEditorJMenu;
import welmefen.editor.StyleFontPropDialog;
import welmefen.editor.SymbolPaletteDialog;
import welmefen.util.EquationUtilities;
import welmefen.util.ErrorHandler;

/**
 * The Simple, Style and Structure editor panels in a frame, joined as the editor frames join
 * them: typing, templates from the toolbar, cursor moves, selection, clipboard, undo, a dialog,
 * the MathML back, and malformed MathML.
 */
class EditorPanelTest {

	private JFrame frame;
	private EditorPanel panel;
	/**
	 * Timestamp for the made-up events, advanced 50 ms per key or click so each event is later
	 * than the one before it.
	 */
	private long when = System.currentTimeMillis();

	@BeforeEach
	void needsDisplay() {
		// Headless runs skip every test here rather than fail them.
		assumeFalse(GraphicsEnvironment.isHeadless(), "the editor panels need a display");
	}

	@AfterEach
	void closeWindows() throws Exception {
		// Disposes every Window, not only frame, so the palettes and property dialogs a test
		// opened do not carry over into the next test.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	@Test
	void simplePanelEdits() throws Exception {
		Handler handler = show();
		ui(() -> {
			SimpleEditorPanel sp = new SimpleEditorPanel(handler, new SimpleConfigurationInfo());
			join(sp, "#standard");
			SimpleEditorJMenu menu = new SimpleEditorJMenu(frame, sp);
			menu.initMenu(UIConstants.MENU_FONT);
			sp.setEditorMenu(menu);
			shown();
		});
		edit();

		// the Simple editor's dialog: the symbol palette puts the symbol clicked at the cursor,
		// here into the identifier before it
		ui(() -> panel.processCommandID(65));
		SymbolPaletteDialog palette = (SymbolPaletteDialog) dialog(SymbolPaletteDialog.class);
		// components searches depth first, so the first FrameButton in that order is the one
		// clicked; the expected MathML pins which symbol it carries.
		ui(() -> click(components(palette, FrameButton.class).get(0)));
		assertEquals("<math><mrow><mi>p</mi><mo>+</mo><mi>q&alpha;</mi></mrow></math>", mathml());

		malformed();
	}

	@Test
	void stylePanelEdits() throws Exception {
		Handler handler = show();
		ui(() -> {
			StyleEditorPanel sp = new StyleEditorPanel(handler, new StyleConfigurationInfo());
			join(sp, "#standard");
			StyleEditorJMenu menu = new StyleEditorJMenu(frame, sp);
			menu.initMenu(UIConstants.MENU_FONT);
			sp.setEditorMenu(menu);
			shown();
		});
		edit();

		// select q and make it red in the font properties dialog; undo takes it back
		keys(KeyEvent.VK_LEFT, InputEvent.SHIFT_MASK);
		// invokeLater instead of ui, because ui would wait until processCommandID returns; the
		// test thread polls with dialog instead and fills in the dialog in a later ui call.
		SwingUtilities.invokeLater(() -> panel.processCommandID(152));
		Dialog fonts = dialog(StyleFontPropDialog.class);
		ui(() -> {
			// postActionEvent fires the field's action listeners as Enter would, so the colour is
			// taken before Done closes the dialog.
			JTextField color = fieldAfter(fonts, "Font Color");
			color.setText("red");
			color.postActionEvent();
			button(fonts, "Done").doClick();
		});
		assertEquals("<math><mrow><mi>p</mi><mo>+</mo><mi mathcolor='red'>q</mi></mrow></math>", mathml());
		keys(KeyEvent.VK_Z, InputEvent.CTRL_MASK);
		assertEquals("<math><mrow><mi>p</mi><mo>+</mo><mi>q</mi></mrow></math>", mathml());

		malformed();
	}

	@Test
	void structurePanelEdits() throws Exception {
		Handler handler = show();
		ui(() -> {
			StructureEditorPanel sp = new StructureEditorPanel(handler, new StructureConfigurationInfo());
			// The structure panel gets no toolbar name from join; its palette and tab toolbars are
			// set by label on the next lines instead.
			join(sp, null);
			sp.setDefaultPalToolbarLabel("#mathflow_standard_tworow");
			sp.setDefaultTabToolbarLabel("#mathflow_standard_tab");
			sp.setDesignViewPalToolbarLabel("#mathflow_standard_tworow");
			sp.setTabToolbarLabel("#mathflow_standard_tab");
			StructureEditorJMenu menu = new StructureEditorJMenu(frame, sp);
			menu.initMenu(UIConstants.MENU_FONT);
			sp.setEditorMenu(menu);
			shown();
		});
		edit();

		// a 2x2 matrix, selected whole, gets its row spacing from the table properties dialog
		ui(() -> panel.setMathML("<math><mi>q</mi></math>"));
		keys(KeyEvent.VK_RIGHT, 0);
		toolbar("MATRIX2X2");
		type("1");
		// From inside the first cell, four shift-lefts are what the test needs to reach a
		// selection of the whole table before the command runs.
		for (int i = 0; i < 4; i++)
			keys(KeyEvent.VK_LEFT, InputEvent.SHIFT_MASK);
		SwingUtilities.invokeLater(() -> panel.processCommandID(154));
		Dialog table = dialog(MatrixPropDialog.class);
		ui(() -> {
			JTextField rowspacing = fieldAfter(table, "Row Spacing");
			// The dialog must show the table's current row spacing before it is changed.
			assertEquals("1.0ex", rowspacing.getText());
			rowspacing.setText("2ex");
			rowspacing.postActionEvent();
			button(table, "Done").doClick();
		});
		// Only the start of the MathML up to the first cell is compared; the message shows the
		// whole string if it fails.
		assertTrue(mathml().startsWith("<math><mrow><mi>q</mi><mtable width='auto' rowspacing='2ex'><mtr><mtd><mn>1</mn></mtd>"),
				mathml());

		malformed();
	}

	@Test
	void aPanelLeftEditableTypesEachKeyOnce() throws Exception {
		Handler handler = show();
		ui(() -> {
			join(new SimpleEditorPanel(handler, new SimpleConfigurationInfo()), "#standard");
			shown();
			// No menu is set and edit is not run: with read-only mode turned off after shown, a
			// single typed x must go in once, not twice.
			panel.setReadOnlyMode(false);
		});
		type("x");
		assertEquals("<math><mrow><mi>x</mi></mrow></math>", mathml());
	}

	@Test
	void aStylePanelPaintsItsEquationWholeOnTheFirstCall() throws Exception {
		Handler handler = show();
		ui(() -> {
			StyleEditorPanel sp = new StyleEditorPanel(handler, new StyleConfigurationInfo());
			join(sp, "#standard");
			shown();
			sp.setMathML("<math><mfrac><mrow><mi>a</mi><mo>+</mo><mi>b</mi></mrow><mi>c</mi></mfrac></math>");
			// the first paint lays the equation out; a second one paints the same
			BufferedImage first = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
			BufferedImage second = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
			// Both calls paint at the same place into equal blank images, so any differing pixel
			// shows the first call drawing unlike the later one.
			sp.paintEquation(first.getGraphics(), 10, 100, true);
			sp.paintEquation(second.getGraphics(), 10, 100, true);
			for (int y = 0; y < 200; y++)
				for (int x = 0; x < 300; x++)
					assertEquals(second.getRGB(x, y), first.getRGB(x, y), x + "," + y);
		});
	}

	/** The SDK's menus replace the Help menu; its Help and About still reach the panel. */
	@Test
	void theSdkMenusHelpAndAboutReachThePanel() throws Exception {
		Handler handler = show();
		// Filled on the event thread inside ui and read after it returns; invokeAndWait has
		// finished by then, so all six entries are in.
		List<String> shown = new ArrayList<String>();
		ui(() -> {
			// Each panel overrides its about and help hooks to record the call instead of opening
			// a window.
			StyleEditorPanel style = new StyleEditorPanel(handler, new StyleConfigurationInfo()) {
				protected void showAboutBox() { shown.add("about"); }
				protected void launchHelp(String id) { shown.add("help"); }
			};
			StructureEditorPanel structure = new StructureEditorPanel(handler, new StructureConfigurationInfo()) {
				protected void showAboutBox() { shown.add("about"); }
				protected void launchHelp(String id) { shown.add("help"); }
			};
			SimpleEditorPanel simple = new SimpleEditorPanel(handler, new SimpleConfigurationInfo()) {
				protected void showAboutBox() { shown.add("about"); }
				protected void launchHelp(String id) { shown.add("help"); }
			};
			style.getContentPane(frame);
			structure.getContentPane(frame);
			simple.getContentPane(frame);
			// clickHelpMenu reads frame.getJMenuBar() right after each initMenu, so each menu must
			// leave its own bar on the frame. Both SDK menus fit a StyleEditorJMenu variable, so
			// one loop serves them and the simple menu follows.
			for (StyleEditorJMenu menu : new StyleEditorJMenu[] { new StyleEditorMenu(frame, style),
					new StructureEditorMenu(frame, structure) }) {
				menu.initMenu(UIConstants.MENU_FONT);
				clickHelpMenu(frame.getJMenuBar());
			}
			new SimpleEditorMenu(frame, simple).initMenu(UIConstants.MENU_FONT);
			clickHelpMenu(frame.getJMenuBar());
		});
		// Three menus, each choosing help before about in item order, give this list of six.
		assertEquals("[help, about, help, about, help, about]", shown.toString());
	}

	/** Chooses each item of the menu bar's last menu, Help. */
	private static void clickHelpMenu(JMenuBar bar) {
		// JMenu.getItem gives null for entries that are not menu items, such as separators, so
		// those are skipped.
		JMenu help = bar.getMenu(bar.getMenuCount() - 1);
		for (int i = 0; i < help.getItemCount(); i++)
			if (help.getItem(i) != null)
				help.getItem(i).doClick();
	}

	/**
	 * The editing all three panels share: typing, the four templates from the toolbar, moves,
	 * selection, copy, paste, cut and undo, and the MathML back.
	 */
	private void edit() throws Exception {
		// Each toolbar template leaves the cursor in its first slot, which is why a goes straight
		// into the numerator after FRAC.
		type("x=");
		toolbar("FRAC");
		type("a");
		// Down moves from numerator to denominator, and the right after b leaves the fraction so
		// the next + lands in the main row.
		keys(KeyEvent.VK_DOWN, 0);
		type("b");
		keys(KeyEvent.VK_RIGHT, 0);
		type("+");
		toolbar("SUP");
		type("c");
		keys(KeyEvent.VK_RIGHT, 0);
		type("2");
		keys(KeyEvent.VK_RIGHT, 0);
		type("+");
		toolbar("ROOT");
		type("d");
		// Up moves from the base d into the root's index, where 3 goes.
		keys(KeyEvent.VK_UP, 0);
		type("3");
		// from the index, right goes through the base and then out of the root
		for (int i = 0; i < 3; i++)
			keys(KeyEvent.VK_RIGHT, 0);
		type("+");
		toolbar("MATRIX2X2");
		type("1");
		// The three matrix cells left untouched stay as empty template elements in the MathML.
		assertEquals("<math><mrow><mi>x</mi><mo>=</mo><mfrac><mrow><mi>a</mi></mrow><mrow><mi>b</mi></mrow></mfrac>"
				+ "<mo>+</mo><msup><mrow><mi>c</mi></mrow><mrow><mn>2</mn></mrow></msup>"
				+ "<mo>+</mo><mroot><mrow><mi>d</mi></mrow><mrow><mn>3</mn></mrow></mroot>"
				+ "<mo>+</mo><mtable><mtr><mtd><mn>1</mn></mtd><mtd><template></template></mtd></mtr>"
				+ "<mtr><mtd><template></template></mtd><mtd><template></template></mtd></mtr></mtable></mrow></math>",
				mathml());

		// the clipboard: copy "+q", paste it after itself, undo; cut q, undo
		ui(() -> assertTrue(panel.setMathML("<math><mi>p</mi><mo>+</mo><mi>q</mi></math>")));
		// Three rights put the cursor after q at the end of p+q; the two shift-lefts then select +
		// and q.
		for (int i = 0; i < 3; i++)
			keys(KeyEvent.VK_RIGHT, 0);
		keys(KeyEvent.VK_LEFT, InputEvent.SHIFT_MASK);
		keys(KeyEvent.VK_LEFT, InputEvent.SHIFT_MASK);
		keys(KeyEvent.VK_C, InputEvent.CTRL_MASK);
		// Right ends the selection at its right edge, so the paste goes in after q.
		keys(KeyEvent.VK_RIGHT, 0);
		keys(KeyEvent.VK_V, InputEvent.CTRL_MASK);
		assertEquals("<math><mrow><mi>p</mi><mo>+</mo><mi>q</mi><mo>+</mo><mi>q</mi></mrow></math>", mathml());
		keys(KeyEvent.VK_Z, InputEvent.CTRL_MASK);
		assertEquals("<math><mrow><mi>p</mi><mo>+</mo><mi>q</mi></mrow></math>", mathml());
		// After the undo the cursor is again after q, so one shift-left selects only q.
		keys(KeyEvent.VK_LEFT, InputEvent.SHIFT_MASK);
		keys(KeyEvent.VK_X, InputEvent.CTRL_MASK);
		assertEquals("<math><mrow><mi>p</mi><mo>+</mo></mrow></math>", mathml());
		keys(KeyEvent.VK_Z, InputEvent.CTRL_MASK);
		assertEquals("<math><mrow><mi>p</mi><mo>+</mo><mi>q</mi></mrow></math>", mathml());
		// Leaves the cursor after q, where the style test's selection starts.
		keys(KeyEvent.VK_RIGHT, 0);
	}

	/** Malformed MathML set into the panel is refused, reported, and leaves an empty equation. */
	private void malformed() throws Exception {
		// A one-slot array lets the lambda passed to ui hand back its result, since lambdas may
		// only capture effectively final locals; show and mathml use the same pattern.
		boolean[] accepted = new boolean[1];
		// The mo is never closed, so the parser meets </math> while still inside it; the error
		// text must name that tag.
		ui(() -> accepted[0] = panel.setMathML("<math><mi>a</mi><mo>+</math>"));
		assertFalse(accepted[0]);
		// errH is cast to ErrorHandler to read its state: the error must be both recorded and on
		// screen.
		ErrorHandler err = (ErrorHandler) panel.errH;
		assertTrue(err.errorOccurred());
		assertTrue(err.isShowing());
		assertTrue(err.getString().contains("</math>"), err.getString());
		assertEquals("<math><mrow></mrow></math>", mathml());
	}

	/** A frame and the handler the panel is made with, as the editor frames make them. */
	private Handler show() throws Exception {
		Handler[] h = new Handler[1];
		ui(() -> {
			frame = new JFrame();
			h[0] = new Handler();
			h[0].setParameters(frame, null);
		});
		return h[0];
	}

	/**
	 * Must run before shown and before any helper, since it sets the panel field they all read.
	 */
	private void join(EditorPanel p, String toolbar) {
		panel = p;
		panel.getContentPane(frame);
		if (toolbar != null)
			panel.setToolbarNameAndConfig(toolbar, null);
		frame.getContentPane().add(panel);
	}

	/** Shows the frame with the panel and its menu in it, and starts editing. */
	private void shown() {
		frame.setSize(800, 500);
		// toolbar skips buttons that are not showing, so the frame has to be visible before any
		// toolbar click.
		frame.setVisible(true);
		panel.notifyComponentShown();
		panel.updateAll();
	}

	private String mathml() throws Exception {
		String[] m = new String[1];
		ui(() -> m[0] = EquationUtilities.getMathML(panel.getMathMLDocument()));
		// Whitespace between tags and at the ends is dropped, so the expected strings do not
		// depend on how getMathML indents.
		return m[0].replaceAll(">\\s+<", "><").trim();
	}

	private void type(String s) throws Exception {
		for (char c : s.toCharArray())
			key(KeyEvent.getExtendedKeyCodeForChar(c), c, 0);
	}

	private void keys(int code, int modifiers) throws Exception {
		// With Ctrl, the character is the control code code - VK_A + 1: Ctrl+C gives 3, Ctrl+V 22,
		// Ctrl+X 24, Ctrl+Z 26. Without Ctrl it is CHAR_UNDEFINED.
		char c = (modifiers & InputEvent.CTRL_MASK) != 0 ? (char) (code - KeyEvent.VK_A + 1) : KeyEvent.CHAR_UNDEFINED;
		key(code, c, modifiers);
	}

	/** A key as the keyboard sends it to the equation: pressed, typed for a printable one, released. */
	private void key(int code, char c, int modifiers) throws Exception {
		ui(() -> {
			// Pressed, typed and released share one timestamp, 50 ms after the last event.
			when += 50;
			Component eq = panel.eq;
			eq.dispatchEvent(new KeyEvent(eq, KeyEvent.KEY_PRESSED, when, modifiers, code, c));
			// Control codes below space and CHAR_UNDEFINED get no KEY_TYPED, so arrows and Ctrl
			// shortcuts arrive as pressed and released only.
			if (c >= ' ' && c != KeyEvent.CHAR_UNDEFINED)
				eq.dispatchEvent(new KeyEvent(eq, KeyEvent.KEY_TYPED, when, modifiers, KeyEvent.VK_UNDEFINED, c));
			eq.dispatchEvent(new KeyEvent(eq, KeyEvent.KEY_RELEASED, when, modifiers, code, c));
		});
	}

	/** Clicks the toolbar button with the label, opening the palette that holds it first. */
	private void toolbar(String label) throws Exception {
		ui(() -> {
			// The first showing button that has the label wins, or else the first whose palette
			// holds it; hidden buttons are skipped entirely.
			for (Component c : components(panel, ConfigButton.class)) {
				ConfigButton b = (ConfigButton) c;
				if (!b.isShowing())
					continue;
				if (label.equals(b.getLabel())) {
					click(b);
					return;
				}
				ConfigButtonPalette palette = b.getPalette();
				for (int i = 0; palette != null && i < palette.getNumButtons(); i++) {
					if (label.equals(palette.getButton(i).getLabel())) {
						click(b);
						click(palette.getButton(i));
						return;
					}
				}
			}
			// Thrown on the event thread, it reaches the test thread through ui.
			throw new AssertionError("no toolbar button " + label);
		});
	}

	private void click(Component b) {
		when += 50;
		// A press and release at (5,5) with button 1 and no separate click event; the tests expect
		// this pair alone to work the button.
		b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_PRESSED, when, InputEvent.BUTTON1_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
		b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_RELEASED, when, InputEvent.BUTTON1_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
	}

	/** Waits for a dialog of the class to show. */
	private Dialog dialog(Class<?> type) throws Exception {
		// Polls up to 100 times, 50 ms apart, about five seconds, then fails. It runs on the test
		// thread, not in ui, so the event thread stays free to open the dialog.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					return (Dialog) w;
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	/** The text field that follows the label in the dialog. */
	private static JTextField fieldAfter(Container c, String label) {
		// Components come in depth-first order, so the field returned is the first JTextField
		// after the label in that order.
		List<Component> all = components(c, Component.class);
		for (int i = 0; i < all.size(); i++)
			if (all.get(i) instanceof JLabel && label.equals(((JLabel) all.get(i)).getText()))
				for (int j = i + 1; j < all.size(); j++)
					if (all.get(j) instanceof JTextField)
						return (JTextField) all.get(j);
		throw new AssertionError("no field " + label);
	}

	private static AbstractButton button(Container c, String text) {
		for (Component b : components(c, AbstractButton.class))
			if (text.equals(((AbstractButton) b).getText()))
				return (AbstractButton) b;
		throw new AssertionError("no button " + text);
	}

	/**
	 * A match is added before its children are searched, and a matching container is both returned
	 * and searched.
	 */
	private static List<Component> components(Container c, Class<?> type) {
		List<Component> found = new ArrayList<Component>();
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				found.add(k);
			if (k instanceof Container)
				found.addAll(components((Container) k, type));
		}
		return found;
	}

	/**
	 * Runs r on the event thread and waits for it. Anything thrown there is caught and rethrown
	 * here as it was, so an assertion failing inside ui fails the test instead of being lost on
	 * the event thread.
	 */
	private void ui(ThrowingRunnable r) throws Exception {
		Throwable[] failure = new Throwable[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				r.run();
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		if (failure[0] instanceof Exception)
			throw (Exception) failure[0];
		if (failure[0] instanceof Error)
			throw (Error) failure[0];
	}

	/**
	 * Like Runnable, but its body may throw checked exceptions, so ui bodies can call helpers that
	 * declare them.
	 */
	private interface ThrowingRunnable {
		void run() throws Exception;
	}
}
