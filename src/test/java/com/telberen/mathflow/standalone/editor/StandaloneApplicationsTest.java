package com.telberen.mathflow.standalone.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

import com.telberen.mathflow.sdk.editor.Gui;

import welmefen.app.SimpleConfigurationInfo;
import welmefen.app.StructureConfigurationInfo;
import welmefen.app.StyleConfigurationInfo;
import welmefen.resources.Messages;
import welmefen.util.VersionInfo;

/**
 * The three standalone applications as a user drives them. As shipped they ask for the FlexLM
 * licence "telberen.lic", which the stand-in refuses: the application shows its own warning. Behind
 * the check, the editor dialog built with an empty licence string (the product's trial) takes the
 * application's MathML, and OK hands the MathML and the preview image back; Cancel leaves them.
 */
class StandaloneApplicationsTest {

	static final String MML = "<math><mi>y</mi><mo>=</mo><mfrac><mi>a</mi><mi>b</mi></mfrac></math>";

	static void showApplication(JFrame app) throws Exception {
		Gui.run(() -> {
			app.setSize(700, 500);
			app.setLocation(200, 100);
			app.setVisible(true);
		});
	}

	static void pressEditEquation(JFrame app) {
		Gui.later(() -> Gui.button(app, "Edit Equation...").doClick());
	}

	/** Edit Equation with the licence the application asks for gives its "not valid" warning. */
	static void assertRefused(JFrame app) throws Exception {
		showApplication(app);
		pressEditEquation(app);
		Gui.waitFor(() -> Gui.optionPane() != null, "the licence warning");
		JOptionPane pane = Gui.call(Gui::optionPane);
		assertEquals("Your MathFlow SDK license is not valid.", pane.getMessage());
		Gui.run(() -> Gui.button(pane, "OK").doClick());
		Gui.waitFor(() -> Gui.optionPane() == null, "the warning to close");
		assertEquals(null, Gui.field(app, "editorDialog"));
		Gui.run(() -> app.dispose());
	}

	/** With the trial dialog in place: OK returns the MathML and the image, Cancel changes nothing. */
	static void assertEditing(JFrame app, Window dialog) throws Exception {
		Gui.setField(app, "editorDialog", dialog);
		JTextArea src = (JTextArea) Gui.field(app, "srcInput");
		showApplication(app);
		Gui.run(() -> src.setText(MML)); // as File > Open MathML... leaves it

		pressEditEquation(app);
		Gui.waitFor(dialog::isShowing, "the editor dialog");
		Gui.run(() -> Gui.button(dialog, Messages.getString("OK")).doClick());
		Gui.waitFor(() -> !dialog.isShowing(), "OK to close the dialog");
		String text = Gui.call(src::getText);
		assertTrue(text.contains("<mfrac>") && text.contains("<mi>b</mi>"), text);
		Object canvas = Gui.field(app, "imgCanvas");
		assertNotNull(canvas.getClass().getMethod("getImage").invoke(canvas));

		pressEditEquation(app);
		Gui.waitFor(dialog::isShowing, "the editor dialog again");
		Gui.run(() -> {
			dialog.getClass().getMethod("setMathML", String.class).invoke(dialog, "<math><mi>z</mi></math>");
			Gui.button(dialog, Messages.getString("Cancel")).doClick();
		});
		Gui.waitFor(() -> !dialog.isShowing(), "Cancel to close the dialog");
		assertEquals(text, Gui.call(src::getText));
		Gui.run(() -> {
			dialog.dispose();
			app.dispose();
		});
	}

	@Test
	void theAboutBoxHasTheVersionBeforeAnyEditorExists() throws Exception {
		List<Callable<JFrame>> starts = Arrays.asList(StandaloneSimpleEditorApplication::new,
				StandaloneStyleEditorApplication::new, StandaloneStructureEditorApplication::new);
		for (Callable<JFrame> start : starts) {
			VersionInfo.setVersion("");
			JFrame app = Gui.call(start);
			// what the About box paints after "version"
			assertEquals("2.1", VersionInfo.getVersion());
			Gui.run(app::dispose);
		}
	}

	@Test
	void simpleEditorApplication() throws Exception {
		assertRefused(Gui.call(StandaloneSimpleEditorApplication::new));
		StandaloneSimpleEditorApplication app = Gui.call(StandaloneSimpleEditorApplication::new);
		SimpleConfigurationInfo config = new SimpleConfigurationInfo();
		config.setMenuBarIncluded(true);
		assertEditing(app, Gui.call(() -> new StandaloneSimpleEditorDialog(app, "", 0, config)));
	}

	@Test
	void styleEditorApplication() throws Exception {
		assertRefused(Gui.call(StandaloneStyleEditorApplication::new));
		StandaloneStyleEditorApplication app = Gui.call(StandaloneStyleEditorApplication::new);
		StyleConfigurationInfo config = new StyleConfigurationInfo();
		config.setHelp(1, "../docs/help/html/style/index.htm");
		assertEditing(app, Gui.call(() -> new StandaloneStyleEditorDialog(app, "", 0, config)));
	}

	@Test
	void structureEditorApplication() throws Exception {
		assertRefused(Gui.call(StandaloneStructureEditorApplication::new));
		StandaloneStructureEditorApplication app = Gui.call(StandaloneStructureEditorApplication::new);
		StructureConfigurationInfo config = new StructureConfigurationInfo();
		config.setHelp(1, "../docs/help/html/structure/index.htm");
		assertEditing(app, Gui.call(() -> new StandaloneStructureEditorDialog(app, "", 0, config)));
	}
}
