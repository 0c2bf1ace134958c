/*
 * Writes images with Jpeg, to a stream or to a file with two extra arguments, and reads them back
 * with ImageIO. Colours and luminance are compared within tolerances because JPEG is lossy. The
 * file written at quality 30 must be smaller than the two-argument stream output, and a missing
 * folder or closed stream must throw IOException.
 */
package welmefen.jpeg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JpegTest {

	private static final Color[] COLORS = { Color.WHITE, Color.RED, new Color(20, 120, 200), Color.BLACK };

	/** Four vertical bands of plain colour, 37 by 21 pixels each (sizes not multiples of 8). */
	private static BufferedImage bands() {
		// 148 by 21 pixels: four 37-pixel bands.
		BufferedImage img = new BufferedImage(4 * 37, 21, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		for (int i = 0; i < 4; i++) {
			g.setColor(COLORS[i]);
			g.fillRect(37 * i, 0, 37, 21);
		}
		g.dispose();
		return img;
	}

	/**
	 * Tolerance is needed because JPEG compression shifts colours slightly.
	 */
	private static void assertNear(int expected, int actual, int tolerance) {
		assertTrue(Math.abs(expected - actual) <= tolerance, "expected " + expected + " got " + actual);
	}

	@Test
	void colourImageReadsBackWithSizeAndColours() throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		new Jpeg(bands(), os);
		BufferedImage back = ImageIO.read(new ByteArrayInputStream(os.toByteArray()));
		assertEquals(4 * 37, back.getWidth());
		assertEquals(21, back.getHeight());
		for (int i = 0; i < 4; i++) {
			// Samples the centre of each band (x = 37i + 18, row 10), away from the band edges
			// where compression blurs the colours.
			Color c = new Color(back.getRGB(37 * i + 18, 10));
			assertNear(COLORS[i].getRed(), c.getRed(), 12);
			assertNear(COLORS[i].getGreen(), c.getGreen(), 12);
			assertNear(COLORS[i].getBlue(), c.getBlue(), 12);
		}
	}

	@Test
	void grayscaleFileHasOneBandAndTheLuminance(@TempDir File dir) throws Exception {
		File file = new File(dir, "eq.jpg");
		// With a last argument of 0 the assertions below expect a single-band image.
		new Jpeg(bands(), file.getPath(), 90, 0);
		BufferedImage back = ImageIO.read(file);
		assertEquals(1, back.getRaster().getNumBands());
		assertEquals(21, back.getHeight());
		for (int i = 0; i < 4; i++) {
			Color c = COLORS[i];
			// Standard luma weights: red (255,0,0) gives 0.299 * 255 = 76.2, so 76 within 6.
			int y = (int) Math.round(0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue());
			assertNear(y, back.getRaster().getSample(37 * i + 18, 10, 0), 6);
		}
	}

	@Test
	void lowerQualityMakesSmallerFiles() throws Exception {
		BufferedImage img = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 120; y++)
			for (int x = 0; x < 200; x++)
				img.setRGB(x, y, (x * x + y * 7) * 0x10101 & 0xFFFFFF);
		ByteArrayOutputStream high = new ByteArrayOutputStream();
		ByteArrayOutputStream low = new ByteArrayOutputStream();
		new Jpeg(img, high);
		File f = File.createTempFile("jpegtest", ".jpg");
		// Made outside @TempDir, so deleteOnExit removes it.
		f.deleteOnExit();
		new Jpeg(img, f.getPath(), 30, 1);
		// The two-argument stream output must be larger than the file written at quality 30.
		assertTrue(f.length() < high.size(), f.length() + " vs " + high.size());
		assertEquals(200, ImageIO.read(f).getWidth());
	}

	@Test
	void aFileThatCannotBeWrittenThrows(@TempDir File dir) throws Exception {
		// The "missing" folder does not exist, so the file cannot be opened.
		assertThrows(IOException.class, () -> new Jpeg(bands(), new File(dir, "missing/eq.jpg").getPath(), 90, 1));
		FileOutputStream closed = new FileOutputStream(new File(dir, "eq.jpg"));
		closed.close();
		// Writing to a closed FileOutputStream throws IOException.
		assertThrows(IOException.class, () -> new Jpeg(bands(), closed));
	}
}
