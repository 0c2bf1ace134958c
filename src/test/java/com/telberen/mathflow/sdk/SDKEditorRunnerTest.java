package com.telberen.mathflow.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.telberen.mathflow.sdk.editor.Gui;
import com.telberen.mathflow.sdk.editor.StructureEditorFrame;

import welmefen.app.StructureConfigurationInfo;
import welmefen.resources.Messages;

/**
 * SDKEditorRunner asks for a structure editor frame with "YOUR-LICENSE-KEY" and is refused; behind
 * the check the same frame, with the runner's configuration and an empty licence string (the
 * product's trial), edits and returns its MathML.
 */
class SDKEditorRunnerTest {

	@Test
	void theRunnerIsRefusedItsPlaceholderKey() throws Exception {
		SDKEditorRunner runner = Gui.call(SDKEditorRunner::new);
		assertNull(runner.editorFrame);
	}

	@Test
	void theRunnersFrameEditsBehindTheCheck() throws Exception {
		StructureConfigurationInfo config = new StructureConfigurationInfo();
		config.setHelp(0);
		StructureEditorFrame f = Gui.call(() -> new StructureEditorFrame(this, "", 1, config));
		Gui.run(() -> {
			f.setMathML("<math><msup><mi>e</mi><mi>x</mi></msup></math>");
			f.setLocation(250, 300);
			f.setVisible(true);
		});
		Gui.run(() -> Gui.button(f, Messages.getString("OK")).doClick());
		Gui.waitFor(() -> !f.isShowing(), "OK to close the editor");
		assertEquals(1, f.getCallbackInfo());
		assertTrue(f.getFormattedMathML(0, 0, 0, "", 0).contains("<msup>"));
	}
}
