/*
 * Runs parts of the sample programs under JUnit: the skin demo's refusal, the button skin's look
 * and feel, a SimpleEditorPanel set up as a sample sets it up, and a structure editor frame under
 * a third-party theme. Look and feel is global UIManager state, so the one in place before the
 * class runs is kept; each test that changes it puts it back, and so does the class as a whole.
 * Editor work goes through Gui so that it runs on the event thread.
 */
package com.yourcompany.samplecode.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.plaf.synth.SynthLookAndFeel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.telberen.mathflow.sdk.editor.Gui;
import com.telberen.mathflow.sdk.editor.SimpleEditorPanel;
import com.telberen.mathflow.sdk.editor.StructureEditorFrame;

import de.javasoft.plaf.synthetica.SyntheticaSkyMetallicLookAndFeel;
import welmefen.app.EquationCharacterCountEvent;
import welmefen.app.EquationCharacterCountListener;
import welmefen.resources.Messages;

/**
 * The sample programs: as shipped they pass "YOUR-LICENSE-KEY" and are refused; their look and
 * feel and their editors are tried here, the editors behind the check with an empty licence
 * string (the product's trial).
 */
class SampleProgramsTest {

	/**
	 * Shared by all tests of the class and set once before any of them.
	 */
	static LookAndFeel lookAndFeel;

	@BeforeAll
	static void keepLookAndFeel() {
		lookAndFeel = UIManager.getLookAndFeel();
	}

	@AfterAll
	static void restore() throws Exception {
		// Leaves the look and feel as found for whatever runs later in the same JVM.
		UIManager.setLookAndFeel(lookAndFeel);
	}

	@Test
	void theSkinDemoIsRefusedItsPlaceholderKey() {
		// The refused demo never assigns its frame.
		assertNull(new MathFlowSkinDemoApp().frame);
	}

	@Test
	void theButtonSkinLoadsAsTheSynthLookAndFeel() throws Exception {
		// The private static setup method is reached by reflection and invoked with a null
		// receiver.
		Method init = SampleSimpleEditorPanelApp2.class.getDeclaredMethod("initSynthLookAndFeel");
		init.setAccessible(true);
		init.invoke(null);
		try {
			assertTrue(UIManager.getLookAndFeel() instanceof SynthLookAndFeel);
			// A button built after the switch takes its opacity and colour from the loaded skin.
			JButton b = Gui.call(() -> new JButton("Update MathML Source"));
			assertTrue(b.isOpaque());
			assertEquals(new Color(0xD6DFEA), b.getBackground());
			// the editor's error window is an AWT text area, whose scroll bars need these
			assertNotNull(UIManager.getDimension("ScrollBar.minimumThumbSize"));
			assertNotNull(UIManager.getDimension("ScrollBar.maximumThumbSize"));
		} finally {
			// Put back even when an assertion fails.
			UIManager.setLookAndFeel(lookAndFeel);
		}
	}

	@Test
	void theSamplePanelEditsAndCountsCharacters() throws Exception {
		// Filled by the listener on the event thread and read only after Gui.call has returned.
		final List<Integer> counts = new ArrayList<Integer>();
		JFrame frame = Gui.call(() -> new JFrame("sample"));
		SimpleEditorPanel p = Gui.call(() -> {
			// An empty licence string gives the trial.
			SimpleEditorPanel panel = new SimpleEditorPanel("", 1);
			panel.initialize(frame);
			panel.setDefaultCursorColor(Color.black);
			// Two toolbar rows of three buttons each.
			panel.setToolbarMarkup("<tb><row><btn>BIGGER</btn><btn>SMALLER</btn><btn cue='superscript'>SUP</btn></row>"
					+ "<row><btn>rarr</btn><btn>deg</btn><btn>PARENS</btn></row></tb>");
			panel.setMaximumCharacterCount(500);
			// Records each new count; reaching the maximum is ignored here.
			panel.registerEquationCharacterCountListener(new EquationCharacterCountListener() {
				public void characterCountChanged(EquationCharacterCountEvent e) {
					counts.add(e.getCharacterCount());
				}

				public void maxCharacterCountReached(EquationCharacterCountEvent e) {
				}
			});
			panel.setLineBreakWidth(604);
			// The frame is shown before notifyEditorShown is called and before any MathML is set.
			frame.getContentPane().add(panel);
			frame.setSize(750, 300);
			frame.setVisible(true);
			panel.notifyEditorShown();
			// 9 × 9 counts as three characters: 9, × and 9.
			panel.setMathML("<math><mn>9</mn><mo>&times;</mo><mn>9</mn></math>");
			return panel;
		});
		String markup = Gui.call(() -> p.getFormattedMathML(0, 0, 0, "", 0));
		assertTrue(markup.contains("<mn>9</mn>") && markup.contains("<mo>"), markup);
		// The count read back and a count the listener received must both be 3.
		assertEquals(3, (int) Gui.call(p::getEquationCharacterCount));
		assertTrue(counts.contains(3), counts.toString());
		assertNotNull(Gui.call(() -> p.getEquationImage()));
		Gui.run(() -> {
			// notifyEditorClosed pairs with notifyEditorShown and runs before the frame is
			// disposed.
			p.notifyEditorClosed();
			frame.dispose();
		});
	}

	@Test
	void theSkinDemoEditorWorksUnderItsTheme() throws Exception {
		// The theme is set before the frame is built, so the frame is created under it.
		UIManager.setLookAndFeel(new SyntheticaSkyMetallicLookAndFeel());
		try {
			StructureEditorFrame f = Gui.call(() -> new StructureEditorFrame(this, "", 1));
			Gui.run(() -> {
				// MathML whose elements carry an m: namespace prefix.
				f.setMathML("<m:math xmlns:m='http://www.w3.org/1998/Math/MathML'><m:mi>y</m:mi><m:mo>=</m:mo><m:mn>5</m:mn></m:math>");
				f.setSize(700, 600);
				f.setVisible(true);
			});
			// OK is found by the text Messages gives for it.
			Gui.run(() -> Gui.button(f, Messages.getString("OK")).doClick());
			Gui.waitFor(() -> !f.isShowing(), "OK to close the editor");
			// The callback number equals the constructor's last argument, 1.
			assertEquals(1, f.getCallbackInfo());
			// After OK has closed the frame, its formatted MathML still holds the loaded 5.
			assertTrue(f.getFormattedMathML(0, 0, 0, "", 0).contains("<mn>5</mn>"));
		} finally {
			// Restored even when the editor fails.
			UIManager.setLookAndFeel(lookAndFeel);
		}
	}
}
