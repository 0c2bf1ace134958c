package welmefen.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welmefen.AppletPage;

/**
 * The input applet on a page in a local folder: a WYSIWYG editor started with the page's
 * equation, which the page's script reads and sets through the applet's public methods.
 */
class InputControlTest {

	@TempDir
	java.nio.file.Path folder;

	private AppletPage page;

	@BeforeEach
	void setUp() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "an applet needs a display");
		page = new AppletPage(folder.toFile());
	}

	@AfterEach
	void tearDown() {
		if (page != null)
			page.close();
	}

	/** The markup without the rows the editor keeps each slot in. */
	private static String withoutRows(String mml) {
		return mml.replace("<mrow>", "").replace("</mrow>", "");
	}

	@Test
	void theScriptReadsAndSetsTheEquation() throws Throwable {
		AppletPage.onEventThread(() -> {
			InputControl ic = page.param("eq", "<math><msup><mi>x</mi><mn>2</mn></msup></math>").param("size", "24")
					.open(new InputControl(), 500, 250);
			assertTrue(withoutRows(ic.getPackedMathML()).contains("<msup><mi>x</mi><mn>2</mn></msup>"), ic.getPackedMathML());
			int sizeFromPage = ic.getFontSize();
			assertFalse(ic.isEmpty());

			ic.setMathML("<math><mfrac><mn>1</mn><mi>n</mi></mfrac></math>");
			assertTrue(ic.getMathML().contains("<mfrac>"), ic.getMathML());
			assertTrue(ic.getPreferredWidth() > 0 && ic.getPreferredHeight() > 0);

			// what the page hands on to a viewer or server comes back as the same equation
			String encoded = ic.getURLEncodedMathML();
			ic.clearEquation();
			assertTrue(ic.isEmpty());
			ic.setURLEncodedMathML(encoded);
			assertTrue(withoutRows(ic.getPackedMathML()).contains("<mfrac><mn>1</mn><mi>n</mi></mfrac>"), ic.getPackedMathML());

			// sizes snap to the editor's size steps; the page's size is one of them
			ic.setFontSize(24);
			assertEquals(sizeFromPage, ic.getFontSize());
			ic.setFontSize(36);
			assertTrue(ic.getPointSize() > sizeFromPage);
		});
	}
}
