/*
 * Opens GraphControl on a page in a fresh temporary folder and checks both what it reports and
 * what it draws. Page parameters give the equations, their colours, hatching and the ranges.
 * Pixels of each equation's colour are counted in a snapshot, and range setters are checked for
 * accepting "pi" and reporting a non-number.
 */
package welmefen.grapher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welmefen.AppletPage;

/**
 * The graph applet on a page in a local folder: it plots the MathML functions and inequalities
 * eq0..eq9 of the page over the ranges the page gives.
 */
class GraphControlTest {

	/**
	 * A new folder for each test, used as the page's location.
	 */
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

	/**
	 * Compares only the RGB parts, so alpha is ignored; antialiased edge pixels of a slightly
	 * different colour are not counted.
	 */
	private static int pixels(BufferedImage img, Color c) {
		int n = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if ((img.getRGB(x, y) & 0xffffff) == (c.getRGB() & 0xffffff))
					n++;
		return n;
	}

	@Test
	void theFunctionsAndInequalitiesOfThePageArePlotted() {
		// "y =" gives a function and "y >" an inequality; ymax is given as the word pi.
		GraphControl g = page
				.param("eq0", "<math><mi>y</mi><mo>=</mo><msup><mi>x</mi><mn>3</mn></msup><mo>-</mo><mi>x</mi></math>")
				.param("eqcolor0", "#ff0000")
				.param("eq1", "<math><mi>y</mi><mo>&gt;</mo><mn>1</mn><mo>-</mo><mi>x</mi></math>")
				.param("eqcolor1", "#0000ff")
				.param("angledhatch1", "true")
				.param("xmin", "-2").param("xmax", "2").param("ymin", "-3").param("ymax", "pi")
				.open(new GraphControl(), 400, 300);
		// An empty error means every parameter was accepted.
		assertEquals("", g.getError());
		assertEquals(2, g.getNumEquations());
		assertTrue(g.getEvaluator(0) != null && g.getEvaluator(1) != null);
		assertTrue(g.grapherCanvas.getObject(0) instanceof GrapherFunction);
		assertTrue(g.grapherCanvas.getObject(1) instanceof GrapherInequality);
		assertTrue(g.getAngledHatching(1));
		// eq0 has no angledhatch parameter, so hatching stays off for it.
		assertFalse(g.getAngledHatching(0));
		assertEquals(-2, g.getXMin());
		assertEquals(Math.PI, g.getYMax(), 1e-12);

		BufferedImage plot = page.snapshot();
		assertTrue(pixels(plot, Color.red) > 100, "the function is drawn in its colour");
		assertTrue(pixels(plot, Color.blue) > 100, "the inequality is drawn in its colour");
	}

	@Test
	void aRangeThatIsNotANumberIsReported() {
		GraphControl g = page.param("eq0", "<math><mi>y</mi><mo>=</mo><mi>x</mi></math>")
				.open(new GraphControl(), 200, 200);
		// Setters report problems through getError rather than by throwing: "pi" is accepted,
		// "tall" is not.
		g.setXMax("pi");
		assertEquals("", g.getError());
		assertEquals(Math.PI, g.getXMax(), 1e-12);
		g.setYMax("tall");
		assertTrue(g.getError().startsWith("Error setting YMax:"), g.getError());
	}
}
