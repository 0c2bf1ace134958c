/*
 * Tests each SDK editor window type, dialog and frame, for the simple, style and structure
 * editors, plus the simple editor as a panel in a host frame. Each window is built, given MathML,
 * shown, closed with OK through showAndPress, and checked with assertResult for the callback
 * value, the formatted MathML and a rendered image. One owner frame, made before all tests and
 * disposed after them, serves as the parent of every dialog and frame.
 */
package com.telberen.mathflow.sdk.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Image;
import java.awt.Window;
import java.util.function.IntSupplier;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.telberen.mathflow.sdk.license.LicenseConstants;

import welmefen.resources.Messages;

/**
 * The SDK editors as dialog, frame and panel, each built with an empty licence string (the
 * product's own 30-day trial): set MathML, show, press OK, and read back the MathML and the image.
 */
class EditorWindowsTest implements LicenseConstants {

	static final String MML = "<math><mi>x</mi><mo>=</mo><mfrac><mn>1</mn><mn>2</mn></mfrac></math>";
	/**
	 * The values getCallbackInfo reports after OK and after Cancel.
	 */
	static final int COMPLETED = 1, CANCELED = 0;
	static JFrame owner;

	@BeforeAll
	static void owner() throws Exception {
		owner = Gui.call(() -> new JFrame("host"));
	}

	@AfterAll
	static void restore() throws Exception {
		Gui.run(() -> owner.dispose());
	}

	/** Shows the window as its host does (a modal dialog blocks there), then presses a button. */
	static void showAndPress(Window w, String button) throws Exception {
		// setVisible is queued with Gui.later, because for a modal dialog the call blocks until
		// the window closes. The test waits for the window to show, clicks the button, then waits
		// for it to close.
		Gui.later(() -> w.setVisible(true));
		Gui.waitFor(w::isShowing, "the editor window");
		Gui.run(() -> Gui.button(w, Messages.getString(button)).doClick());
		Gui.waitFor(() -> !w.isShowing(), button + " to close the editor");
	}

	static void assertResult(IntSupplier callback, String markup, Image image) {
		assertEquals(COMPLETED, callback.getAsInt());
		// The fraction's <mfrac> and <mn>2</mn> must survive the round trip through the editor.
		assertTrue(markup.contains("<mfrac>") && markup.contains("<mn>2</mn>"), markup);
		assertNotNull(image);
		// An image larger than 10 pixels each way shows that something was rendered.
		assertTrue(image.getWidth(null) > 10 && image.getHeight(null) > 10);
	}

	@Test
	void simpleEditorDialog() throws Exception {
		SimpleEditorDialog d = Gui.call(() -> new SimpleEditorDialog(owner, owner, "", TELBEREN_KEY));
		Gui.run(() -> d.setMathML(MML));
		showAndPress(d, "OK");
		assertResult(d::getCallbackInfo, d.getFormattedMathML(0, 0, 0, "", 0), d.getEquationImage(18, "white"));
	}

	@Test
	void styleEditorDialog() throws Exception {
		StyleEditorDialog d = Gui.call(() -> new StyleEditorDialog(owner, owner, "", TELBEREN_KEY));
		Gui.run(() -> d.setMathML(MML));
		showAndPress(d, "OK");
		assertResult(d::getCallbackInfo, d.getFormattedMathML(0, 0, 0, "", 0), d.getEquationImage(18, "white"));
	}

	@Test
	void structureEditorDialogOkAndCancel() throws Exception {
		StructureEditorDialog d = Gui.call(() -> new StructureEditorDialog(owner, owner, "", TELBEREN_KEY));
		Gui.run(() -> d.setMathML(MML));
		showAndPress(d, "OK");
		assertResult(d::getCallbackInfo, d.getFormattedMathML(0, 0, 0, "", 0), d.getEquationImage(18, "white"));

		StructureEditorDialog c = Gui.call(() -> new StructureEditorDialog(owner, owner, "", TELBEREN_KEY));
		// A second dialog is closed with Cancel and never given MathML, so its callback must be
		// CANCELED.
		showAndPress(c, "Cancel");
		assertEquals(CANCELED, c.getCallbackInfo());
	}

	@Test
	void simpleEditorFrame() throws Exception {
		SimpleEditorFrame f = Gui.call(() -> new SimpleEditorFrame(owner, "", TELBEREN_KEY));
		Gui.run(() -> f.setMathML(MML));
		showAndPress(f, "OK");
		assertResult(f::getCallbackInfo, f.getFormattedMathML(0, 0, 0, "", 0), f.getEquationImage(18, "white"));
	}

	@Test
	void styleEditorFrame() throws Exception {
		StyleEditorFrame f = Gui.call(() -> new StyleEditorFrame(owner, "", TELBEREN_KEY));
		Gui.run(() -> f.setMathML(MML));
		showAndPress(f, "OK");
		assertResult(f::getCallbackInfo, f.getFormattedMathML(0, 0, 0, "", 0), f.getEquationImage(18, "white"));
	}

	@Test
	void structureEditorFrame() throws Exception {
		StructureEditorFrame f = Gui.call(() -> new StructureEditorFrame(owner, "", TELBEREN_KEY));
		Gui.run(() -> f.setMathML(MML));
		showAndPress(f, "OK");
		assertResult(f::getCallbackInfo, f.getFormattedMathML(0, 0, 0, "", 0), f.getEquationImage(18, "white"));
	}

	@Test
	void simpleEditorPanel() throws Exception {
		JFrame frame = Gui.call(() -> new JFrame("panel"));
		SimpleEditorPanel p = Gui.call(() -> {
			SimpleEditorPanel panel = new SimpleEditorPanel("", TELBEREN_KEY);
			// The panel is set up in this order: initialize with its host frame, configure the
			// toolbar and cursor, show the frame, call notifyEditorShown, and only then call
			// setMathML.
			panel.initialize(frame);
			panel.setToolbarMarkup("<tb><btn cue='degree'>deg</btn></tb>");
			panel.setDefaultCursorColor(Color.black);
			frame.getContentPane().add(panel);
			frame.setSize(700, 300);
			frame.setVisible(true);
			panel.notifyEditorShown();
			panel.setMathML(MML);
			return panel;
		});
		String markup = Gui.call(() -> p.getFormattedMathML(0, 0, 0, "", 0));
		assertTrue(markup.contains("<mfrac>"), markup);
		Image image = Gui.call(() -> p.getEquationImage(18, 96, "#000000", "#ffffff", "left", "baseline", 2, 0, 0, 0));
		assertNotNull(image);
		// A preferred height above the ascent means the fraction gives a descent below the
		// baseline.
		assertTrue(p.getPreferredWidthAt(18) > 10 && p.getPreferredAscentAt(18) > 0
				&& p.getPreferredHeightAt(18) > p.getPreferredAscentAt(18));
		Gui.run(() -> {
			// notifyEditorClosed is called before the host frame is disposed.
			p.notifyEditorClosed();
			frame.dispose();
		});
	}
}
