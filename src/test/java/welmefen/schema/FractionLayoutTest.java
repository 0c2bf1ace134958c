/*
 * Lays out equations at 24 points and 72 DPI and checks the geometry of fractions, fences and
 * radicals both from the box tree and from pixels. paint draws an equation into an RGB image of
 * its own size. barRows finds the band of rows dark across most of a horizontal span, which
 * locates the fraction bar so the tree's positions can be compared with it.
 */
package welmefen.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import welmefen.app.DEquationFactory;
import welmefen.app.Equation;
import welmefen.app.EquationOptions;
import welmefen.app.EquationProvider;

class FractionLayoutTest {

	static EquationProvider provider(String mml) throws Exception {
		EquationOptions opts = new EquationOptions();
		opts.setPointsize(24);
		opts.setDPI(72);
		return DEquationFactory.instantiateEquationProvider(mml, opts, null);
	}

	/** The painted equation, black on white, the tree's origin at the image's. */
	static BufferedImage paint(EquationProvider eq) {
		// Painting at 0,0 into an image of the reported size puts box coordinates directly on
		// pixels.
		BufferedImage img = new BufferedImage(eq.getEquationSize().width, eq.getEquationSize().height,
				BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		eq.paintEquation(g, 0, 0, true);
		g.dispose();
		return img;
	}

	/** The rows between x0 and x1 dark across at least 4/5 of that span: a fraction bar. */
	static int[] barRows(BufferedImage img, int x0, int x1) {
		int first = -1, last = -1;
		for (int y = 0; y < img.getHeight(); y++) {
			int dark = 0;
			for (int x = x0; x < x1; x++)
				if ((img.getRGB(x, y) & 0xff) < 128)
					dark++;
			// This is the integer form of dark/(x1-x0) >= 4/5: for a span of 50, 40 dark pixels
			// are enough. The result stays {-1,-1} when no row qualifies.
			if (dark * 5 >= (x1 - x0) * 4) {
				if (first < 0)
					first = y;
				last = y;
			}
		}
		return new int[] { first, last };
	}

	@Test
	void numeratorOverBarOverDenominator() throws Exception {
		String[] thickness = { "", " linethickness='3px'", " linethickness='0'" };
		// Expected bar thickness in rows for each variant: 1 by default, 3 for 3px, and none for
		// 0.
		int[] rows = { 1, 3, 0 };
		for (int k = 0; k < thickness.length; k++) {
			EquationProvider ep = provider("<math><mi>y</mi><mo>=</mo><mfrac" + thickness[k]
					+ "><mrow><mi>a</mi><mo>+</mo><mi>b</mi></mrow><mi>c</mi></mfrac></math>");
			Box frac = ((Equation) ep).root.getChild(2);
			BufferedImage img = paint(ep);
			Box num = frac.getChild(0);
			Box den = frac.getChild(1);

			assertTrue(frac.getWidth() >= num.getWidth() && frac.getWidth() >= den.getWidth());
			// This is centring with rounding slack: 2*left + width may differ from the fraction's
			// width by at most 1, which means within half a pixel.
			assertTrue(Math.abs(2 * num.getLeft() + num.getWidth() - frac.getWidth()) <= 1, "numerator centred");
			assertTrue(Math.abs(2 * den.getLeft() + den.getWidth() - frac.getWidth()) <= 1, "denominator centred");
			assertTrue(num.getTop() + num.getHeight() < den.getTop());
			assertEquals(frac.getHeight(), den.getTop() + den.getHeight(), "denominator at the bottom");
			assertEquals(frac.getAscent() + frac.getDescent(), frac.getHeight());

			// The scan covers the middle half of the fraction, starting a quarter of its width in,
			// placed in image coordinates through getHPos.
			int left = frac.getHPos() + frac.getWidth() / 4;
			int[] bar = barRows(img, left, left + frac.getWidth() / 2);
			// A missing bar counts as 0 rows; otherwise the band runs from its first to its last
			// row inclusive.
			assertEquals(rows[k], (bar[0] < 0) ? 0 : bar[1] - bar[0] + 1, "bar" + thickness[k]);
			if (rows[k] > 0) {
				assertTrue(frac.getVPos() + num.getTop() + num.getHeight() <= bar[0], "numerator above the bar");
				assertTrue(bar[1] < frac.getVPos() + den.getTop(), "denominator below the bar");
				// the bar is on the axis, above the baseline of the row
				assertTrue(bar[1] < frac.getVPos() + frac.getAscent());
			}
		}
	}

	@Test
	void fencesBarsAndRadicalsGrowToWhatTheyHold() throws Exception {
		String frac = "<mfrac><mfrac><mi>a</mi><mi>b</mi></mfrac><mi>c</mi></mfrac>";
		Equation eq = (Equation) provider("<math><mo>(</mo>" + frac + "<mo>)</mo><mo>|</mo>" + frac
				+ "<mo>|</mo><msqrt>" + frac + "</msqrt></math>");
		eq.getPreferredSize();
		Box f = eq.root.getChild(1);
		// Children 0, 2, 3 and 5 are the fences around the nested fractions at 1 and 4. Each must
		// reach within 2 pixels of the ascent and descent of the fraction at child 1.
		for (int i : new int[] { 0, 2, 3, 5 }) {
			Box fence = eq.root.getChild(i);
			assertTrue(fence.getAscent() >= f.getAscent() - 2 && fence.getDescent() >= f.getDescent() - 2,
					"fence " + i + " " + fence.getAscent() + "/" + fence.getDescent());
			assertTrue(fence.getWidth() > 0, "fence " + i);
		}
		Box root = eq.root.getChild(6);
		Box radicand = root.getChild(0);
		// the radical sign stands left of the radicand and the bar covers it
		assertTrue(radicand.getLeft() >= 8, "room for the radical sign: " + radicand.getLeft());
		assertTrue(root.getAscent() > radicand.getAscent() && root.getDescent() >= radicand.getDescent());
	}
}
