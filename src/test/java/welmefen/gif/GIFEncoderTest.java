/*
 * Checks GIFEncoder and Gif by encoding images and decoding them again with ImageIO. Seeded random
 * images of 1 to 256 colours must read back pixel for pixel, a chosen colour must read back
 * transparent, and stored application data must come back whole from the GIF metadata. Images with
 * too many colours and files that cannot be written must throw.
 */
package welmefen.gif;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.AWTException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.NodeList;

class GIFEncoderTest {

	/**
	 * The seed makes each image the same on every run. Random palette entries may coincide, so an
	 * image has at most, not exactly, the given number of colours.
	 */
	private static BufferedImage randomImage(int w, int h, int colors, long seed) {
		Random random = new Random(seed);
		int[] palette = new int[colors];
		for (int i = 0; i < colors; i++)
			palette[i] = (i * 0x010305 + random.nextInt(1 << 24)) & 0xFFFFFF;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				// runs of one colour as well as noise, so that long LZW strings also occur
				img.setRGB(x, y, palette[(x / 7 + y) % 3 == 0 ? 0 : random.nextInt(colors)]);
		return img;
	}

	private static byte[] encode(GIFEncoder encoder) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		encoder.Write(os);
		return os.toByteArray();
	}

	@Test
	void pixelsReadBackUnchanged() throws Exception {
		int[] counts = { 1, 2, 5, 16, 100, 256 };
		for (int colors : counts) {
			// The colour count doubles as the seed, so each size gets a different image.
			BufferedImage img = randomImage(301, 157, colors, colors);
			BufferedImage back = ImageIO.read(new ByteArrayInputStream(encode(new GIFEncoder(img))));
			assertEquals(img.getWidth(), back.getWidth());
			assertEquals(img.getHeight(), back.getHeight());
			for (int y = 0; y < img.getHeight(); y++)
				for (int x = 0; x < img.getWidth(); x++)
					assertEquals(img.getRGB(x, y), back.getRGB(x, y), colors + " colours, pixel " + x + "," + y);
		}
	}

	@Test
	void transparentColourReadsBackTransparent() throws Exception {
		BufferedImage img = randomImage(40, 30, 8, 3);
		// Pixel (0,0) is always palette[0], since (0/7 + 0) % 3 == 0, so the transparent colour
		// occurs in every run of that colour.
		int bg = img.getRGB(0, 0) & 0xFFFFFF;
		// The byte casts keep the low eight bits of each shift, giving the red, green and blue
		// parts.
		GIFEncoder encoder = new GIFEncoder(img, (byte) (bg >> 16), (byte) (bg >> 8), (byte) bg);
		BufferedImage back = ImageIO.read(new ByteArrayInputStream(encode(encoder)));
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++) {
				int rgb = img.getRGB(x, y) & 0xFFFFFF;
				// The unsigned shift leaves the alpha as 0 to 255.
				int alpha = back.getRGB(x, y) >>> 24;
				assertEquals(rgb == bg ? 0 : 255, alpha);
				if (rgb != bg)
					assertEquals(rgb, back.getRGB(x, y) & 0xFFFFFF);
			}
	}

	@Test
	void applicationDataIsStored() throws Exception {
		String mml = "<math><mi>x</mi></math>";
		StringBuilder sb = new StringBuilder();
		// The 23-character string is appended 31 times, giving 713 characters, more than one GIF
		// data sub-block of at most 255 bytes can hold.
		while (sb.length() < 700)
			sb.append(mml);
		GIFEncoder encoder = new GIFEncoder(randomImage(10, 10, 3, 1));
		encoder.setApplicationData(null, null, sb.toString());
		ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(encode(encoder)));
		Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
		ImageReader reader = readers.next();
		reader.setInput(in);
		IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
		NodeList apps = root.getElementsByTagName("ApplicationExtension");
		assertEquals(1, apps.getLength());
		IIOMetadataNode app = (IIOMetadataNode) apps.item(0);
		assertEquals("003", app.getAttribute("authenticationCode"));
		// Equal text shows the sub-blocks were joined back in order.
		assertEquals(sb.toString(), new String((byte[]) app.getUserObject(), "UTF-8"));
		assertTrue(reader.read(0).getWidth() == 10);
	}

	@Test
	void moreThan256ColoursIsRefused() {
		BufferedImage img = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		// Each of the 400 pixels gets a different value (0 to 399) at (i % 20, i / 20), well over
		// 256 colours.
		for (int i = 0; i < 400; i++)
			img.setRGB(i % 20, i / 20, i);
		assertThrows(AWTException.class, () -> new GIFEncoder(img));
	}

	@Test
	void gifThatCannotBeSavedThrows(@TempDir Path dir) {
		BufferedImage img = randomImage(10, 10, 3, 1);
		// The "missing" folder is never created, so both Gif constructors must fail to write.
		String missing = dir.resolve("missing/eq.gif").toString();
		assertThrows(IOException.class, () -> new Gif(img, missing));
		assertThrows(IOException.class, () -> new Gif(img, missing, (byte) 0, (byte) 0, (byte) 0));
		// Asks for a palette of 1000 colours, expecting the same AWTException as the encoder's
		// colour limit.
		assertThrows(AWTException.class, () -> new Gif(randomImage(40, 40, 1000, 2), dir.resolve("eq.gif").toString()));
	}
}
