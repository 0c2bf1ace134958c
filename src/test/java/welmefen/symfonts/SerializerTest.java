/*
 * Runs the serializer tool on a GIF in a separate JVM through ToolDriver. It then reads the file
 * "foo" that the tool writes in the working directory. The width, ascent and height lines and the
 * hexadecimal int array are parsed from it. The ints are decoded with ArrayData, as a symbol
 * character's image is, and every pixel is compared with the GIF.
 */
package welmefen.symfonts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welmefen.priv.ToolProcess;

class SerializerTest {

	@Test
	void writesTheEncodingOfTheImageFile(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		String gif = new File("src/test/resources/welmefen/priv/templatemaker/box.gif").getAbsolutePath();
		// the window stays open, so the driver ends the run once main has returned
		ToolProcess run = ToolProcess.run(dir.toFile(), false, "welmefen.priv.ToolDriver",
				"-", "welmefen.symfonts.serializer", gif);
		assertEquals(0, run.status, run.output);
		String out = new String(Files.readAllBytes(dir.resolve("foo")), "UTF-8");
		// The header values are fixed by the pattern. Group 1 is the byte count and group 2 the
		// body of the int array.
		Matcher m = Pattern.compile("  width =16;\n  ascent=6;\n  height=12;\n  bytes =(\\d+);\n  int imgdata\\[\\]= \\{([^}]*)\\};").matcher(out);
		assertTrue(m.find(), out);
		List<Integer> ints = new ArrayList<Integer>();
		Matcher h = Pattern.compile("0x([0-9a-f]{8})").matcher(m.group(2));
		while (h.find())
			ints.add((int) Long.parseLong(h.group(1), 16));
		int[] data = new int[ints.size()];
		for (int i = 0; i < data.length; i++)
			data[i] = ints.get(i);
		// decoded as a symbol character's image is
		ArrayData ad = new ArrayData();
		// The byte count is passed with the ints, since the ints alone only give a multiple of
		// four bytes.
		ad.setInts(data, Integer.parseInt(m.group(1)));
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(ad.getBytes()));
		BufferedImage src = ImageIO.read(new File(gif));
		assertEquals(src.getWidth(), img.getWidth());
		assertEquals(src.getHeight(), img.getHeight());
		// Compares every pixel, and a failure names its x,y position.
		for (int y = 0; y < src.getHeight(); y++)
			for (int x = 0; x < src.getWidth(); x++)
				assertEquals(src.getRGB(x, y), img.getRGB(x, y), x + "," + y);
	}
}
