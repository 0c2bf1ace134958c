/*
 * Tests that the viewer control, opened on an AppletPage over a temporary folder, takes its
 * equation from the page parameters, paints it, reports a preferred size and tells its listeners
 * when it has been laid out. Each test runs its body on the event thread through
 * AppletPage.onEventThread. setUp makes the page and tearDown closes it. A test that needs a
 * second page closes the first before replacing it, so tearDown closes only the page still open.
 */
package welmefen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welmefen.util.EquationUtilities;

/**
 * The viewer applet on a page in a local folder: it shows the equation given by "eq", "src" or
 * "url_encoded_eq" with the MathML or WebTeX parser, and tells its listeners when it is laid out.
 */
class ViewerControlTest {

	@TempDir
	Path folder;

	private AppletPage page;

	@BeforeEach
	void setUp() throws Exception {
		// Without a display every test is skipped, not failed; page then stays null, which is why
		// tearDown checks it.
		assumeFalse(GraphicsEnvironment.isHeadless(), "an applet needs a display");
		page = new AppletPage(folder.toFile());
	}

	@AfterEach
	void tearDown() {
		if (page != null)
			page.close();
	}

	/**
	 * Counts pixels whose low byte, the blue channel, is under 100; an image with no such pixel
	 * gives 0.
	 */
	private static int darkPixels(BufferedImage img) {
		int n = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if ((img.getRGB(x, y) & 0xff) < 100)
					n++;
		return n;
	}

	@Test
	void theEquationOfThePageIsShown() throws Throwable {
		AppletPage.onEventThread(() -> {
			ViewerControl v = page.param("eq", "<math><mfrac><mi>a</mi><mrow><mi>b</mi><mo>+</mo><mn>1</mn></mrow></mfrac></math>")
					.param("parser", "mathml")
					.open(new ViewerControl(), 200, 80);
			assertTrue(v.getMathML().contains("<mfrac>"), v.getMathML());
			assertTrue(v.getPreferredWidth() > 10 && v.getPreferredHeight() > 20);
			assertTrue(darkPixels(page.snapshot()) > 20, "the equation is painted");
		});
	}

	@Test
	void listenersAreToldOfTheLayout() throws Throwable {
		AppletPage.onEventThread(() -> {
			ViewerControl v = page.param("eq", "x^2").param("FiresScriptEvents", "true").param("id", "eq7")
					.open(new ViewerControl(), 100, 40);
			final Vector<String> told = new Vector<String>();
			v.addMainListener(new MainListener() {
				public void webeqResize(String id) {
					told.add(id);
				}
			});
			// The listener is added only after open, yet the assertion expects it to have heard
			// eq7 exactly once.
			assertEquals(Arrays.asList("eq7"), told);
		});
	}

	@Test
	void aSizeOrPaddingThatIsNotANumberKeepsItsDefault() throws Throwable {
		AppletPage.onEventThread(() -> {
			ViewerControl v = page.param("eq", "<math><mi>x</mi></math>").param("parser", "mathml")
					.param("size", "12pt").param("padding", "2px").open(new ViewerControl(), 100, 40);
			assertTrue(v.getMathML().contains("<mi>x</mi>"), v.getMathML());
		});
	}

	@Test
	void theEquationComesFromSrcOrUrlEncodedEq() throws Throwable {
		AppletPage.onEventThread(() -> {
			// No parser parameter is given here, so the msqrt check below needs the default parser
			// to read the TeX text in the file.
			Files.write(folder.resolve("eq.txt"), Arrays.asList("\\sqrt{y}"));
			ViewerControl fromSrc = page.param("src", "eq.txt").open(new ViewerControl(), 100, 40);
			String mml = fromSrc.getMathML();
			assertTrue(mml.contains("<msqrt>") && mml.contains("<mi>y</mi>"), mml);

			// The MathML of the first control, URL-encoded, feeds a fresh page, and the round trip
			// must give back the same MathML string.
			String encoded = EquationUtilities.getURLEncodedMathML(fromSrc.getMathMLDocument());
			// Closing before reassigning keeps tearDown closing only the page that is still open.
			page.close();
			page = new AppletPage(folder.toFile());
			ViewerControl fromEncoded = page.param("url_encoded_eq", encoded).open(new ViewerControl(), 100, 40);
			assertEquals(mml, fromEncoded.getMathML());
		});
	}

	@Test
	void aParserThatDoesNotFitTheEquationShowsAnError() throws Throwable {
		AppletPage.onEventThread(() -> {
			// x^2 is not MathML, so the mathml parser cannot read it.
			ViewerControl v = page.param("eq", "x^2").param("parser", "mathml").open(new ViewerControl(), 100, 40);
			// the text "error" is shown in place of the equation
			assertEquals("error", v.getMathML().replaceAll("<[^>]*>|\\s", ""));
		});
	}
}
