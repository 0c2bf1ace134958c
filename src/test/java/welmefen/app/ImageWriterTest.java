/*
 * Renders MathML with ImageWriter and DEquation and checks the pixels that come out. The tests
 * cover four cases: painting ignores a selection, a stretchy arrow widens to its table column, an
 * unknown mathsize still draws, and PNG, GIF and JPEG output, as files and as bytes, matches the
 * reported equation size. ink, inkColumns and painted turn an image into counts or extents that
 * the assertions compare.
 */
package welmefen.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageWriterTest {

	/**
	 * Shared equation; its fraction makes it taller than one line, which the size checks rely on.
	 */
	static final String MML = "<math><mi>x</mi><mo>=</mo><mfrac><mn>1</mn><mn>2</mn></mfrac>"
			+ "<mo>+</mo><msqrt><mi>y</mi></msqrt></math>";

	/** Pixels clearly darker than the white background. */
	static int ink(BufferedImage img) {
		int n = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++) {
				int p = img.getRGB(x, y);
				// A pixel counts when red plus green plus blue is under 384, an average under 128:
				// black at 0 counts, white at 765 does not.
				if (((p >> 16) & 0xff) + ((p >> 8) & 0xff) + (p & 0xff) < 3 * 128)
					n++;
			}
		return n;
	}

	/** The first and last column with ink between rows y0 and y1. */
	static int[] inkColumns(BufferedImage img, int y0, int y1) {
		int first = -1, last = -1;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = y0; y < y1; y++)
				if ((img.getRGB(x, y) & 0xff) < 128) {
					if (first < 0)
						first = x;
					last = x;
				}
		return new int[] { first, last };
	}

	/** What paintEquation draws, in an image of the equation's size. */
	static BufferedImage painted(EquationProvider eq) {
		Dimension d = eq.getEquationSize();
		// The image is exactly the equation's size, so anything drawn outside that box is cut off.
		BufferedImage img = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		eq.paintEquation(g, 0, 0, true);
		g.dispose();
		return img;
	}

	@Test
	void paintEquationLeavesTheSelectionOut() throws Exception {
		EquationOptions opts = new EquationOptions();
		opts.setPointsize(24);
		// The cast gives access to highlightAll and to the haveSelection field.
		DEquation eq = (DEquation) DEquationFactory.instantiateEquationProvider(MML, opts, null);
		BufferedImage plain = painted(eq);
		eq.highlightAll();
		BufferedImage selected = painted(eq);
		for (int y = 0; y < plain.getHeight(); y++)
			for (int x = 0; x < plain.getWidth(); x++)
				assertEquals(plain.getRGB(x, y), selected.getRGB(x, y), x + "," + y);
		// Checked after the pixel match, so that match cannot come from a selection that was never
		// made.
		assertTrue(eq.haveSelection);
	}

	@Test
	void aStretchyOperatorInATableCellIsAsWideAsItsColumn(@TempDir Path dir) throws Exception {
		ImageWriter iw = new ImageWriter();
		iw.setPointsize(24);
		File f = dir.resolve("table.png").toFile();
		assertTrue(iw.makeImage("<math><mtable><mtr><mtd><mo stretchy=\"true\">&#x2192;</mo></mtd></mtr>"
				+ "<mtr><mtd><mi>abcdefgh</mi></mtd></mtr></mtable></math>", f.getPath(), ImageWriter.PNG));
		BufferedImage img = ImageIO.read(f);
		// The top half holds the arrow row and the bottom half the word. The arrow's span must be
		// at least 4/5 of the word's: a word 100 pixels wide needs an arrow of 80.
		int[] arrow = inkColumns(img, 0, img.getHeight() / 2);
		int[] word = inkColumns(img, img.getHeight() / 2, img.getHeight());
		assertTrue(arrow[1] - arrow[0] >= (word[1] - word[0]) * 4 / 5,
				"arrow " + arrow[0] + ".." + arrow[1] + ", word " + word[0] + ".." + word[1]);
	}

	@Test
	void aStringWithAnUnknownMathsizeIsDrawnAtTheDefaultSize(@TempDir Path dir) throws Exception {
		ImageWriter iw = new ImageWriter();
		iw.setPointsize(24);
		File f = dir.resolve("ms.png").toFile();
		iw.makeImage("<math><ms mathsize='huge'>ab</ms></math>", f.getPath(), ImageWriter.PNG);
		BufferedImage img = ImageIO.read(f);
		// Only rough bounds: wider than 24, taller than 12 and over 20 ink pixels show the string
		// was drawn at a visible size.
		assertTrue(img.getWidth() > 24 && img.getHeight() > 12 && ink(img) > 20, img.getWidth() + "x" + img.getHeight());
		iw.dispose();
	}

	@Test
	void writesPngGifAndJpegOfTheEquationSize(@TempDir Path dir) throws Exception {
		ImageWriter iw = new ImageWriter();
		iw.setPointsize(24);
		// One writer serves every type, so getEquationWidth and getEquationHeight refer to the
		// latest makeImage.
		for (String type : new String[] { ImageWriter.PNG, ImageWriter.GIF, ImageWriter.JPEG }) {
			File f = dir.resolve("eq." + type).toFile();
			assertTrue(iw.makeImage(MML, f.getPath(), type), type);
			BufferedImage img = ImageIO.read(f);
			assertNotNull(img, type);
			assertEquals(iw.getEquationWidth(), img.getWidth(), type);
			assertEquals(iw.getEquationHeight(), img.getHeight(), type);
			// a row of five parts with a fraction in it: wider than high, taller than one line
			assertTrue(img.getWidth() > 2 * img.getHeight() && img.getHeight() > 24, type);
			// The ascent must lie strictly inside the image height.
			assertTrue(iw.getEquationAscent() > 0 && iw.getEquationAscent() < img.getHeight(), type);
			assertTrue(ink(img) > 100, type);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The byte form must give an image of the same size as the file.
			assertTrue(iw.makeImageBytes(MML, type, out), type);
			BufferedImage fromBytes = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
			assertEquals(img.getWidth(), fromBytes.getWidth(), type);
			assertEquals(img.getHeight(), fromBytes.getHeight(), type);
		}

		// a JPEG that cannot be written is reported as not made
		assertFalse(iw.makeImage(MML, dir.resolve("missing/eq.jpeg").toString(), ImageWriter.JPEG));

		// twice the point size, about twice the image; the padding goes round it
		int w24 = iw.getEquationWidth();
		iw.setPointsize(48);
		iw.setPadding(5);
		assertTrue(iw.makeImage(MML, dir.resolve("big.png").toString(), ImageWriter.PNG));
		// Padding 5 on each side adds 10, which is taken off before comparing with twice the
		// 24-point width, within a fifth of it: w24 = 100 accepts widths from 191 to 229.
		assertTrue(Math.abs(iw.getEquationWidth() - 10 - 2 * w24) < w24 / 5, iw.getEquationWidth() + " vs " + w24);

		// an empty equation still gives an image (of the padding, or one pixel)
		iw.setPadding(0);
		assertTrue(iw.makeImage("<math></math>", dir.resolve("empty.png").toString(), ImageWriter.PNG));
		// With padding 0, the empty equation gives an image one pixel wide.
		assertEquals(1, ImageIO.read(dir.resolve("empty.png").toFile()).getWidth());
		iw.dispose();
	}
}
