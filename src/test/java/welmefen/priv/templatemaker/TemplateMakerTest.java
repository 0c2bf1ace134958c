/*
 * Runs the template tools in non-headless JVMs of their own through ToolDriver, which presses
 * their Do All button. The fragment files they write hold, per entry, cue, w, a, h and b values
 * and an int array. fragmentImage takes entry n's array and b value out with a regular expression,
 * rebuilds the bytes through ArrayData and decodes them with ImageIO, so the pixels can be
 * checked. The third test only opens testapp and reads its first image.
 */
package welmefen.priv.templatemaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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
import welmefen.symfonts.ArrayData;

class TemplateMakerTest {

	/** Input made for the runs. */
	static final File INPUT = new File("src/test/resources/welmefen/priv/templatemaker");

	@Test
	void doAllWritesAnImageFragmentPerFormula(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		String templates = new File(INPUT, "templates.txt").getAbsolutePath();
		// ToolDriver calls TemplateMaker's main with the templates file and then presses Do All;
		// the result is read from foo in the temporary working directory.
		ToolProcess run = ToolProcess.run(dir.toFile(), false, "welmefen.priv.ToolDriver",
				"Do All", "welmefen.priv.templatemaker.TemplateMaker", templates);
		assertEquals(0, run.status, run.output);
		String out = new String(Files.readAllBytes(dir.resolve("foo")), "UTF-8");
		assertTrue(out.contains("  cue[0]=\"Fraction\";\n  w[0]="), out);
		assertTrue(out.contains("  cue[1]=\"Superscript\";\n"), out);
		assertTrue(out.contains("  images[1]=img1;"), out);
		BufferedImage img = fragmentImage(out, 0);
		// the fraction is drawn in black on the templates' background
		int dark = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if ((img.getRGB(x, y) & 0xff) < 100)
					dark++;
		assertTrue(dark > 10, "dark pixels: " + dark);
	}

	@Test
	void imageMakerDoAllWritesTheFragmentsOfTheImageFiles(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// The tool is given the relative name images.txt, so its input files are copied into the
		// working directory first.
		for (String name : new String[] { "images.txt", "box.gif", "slash.gif" })
			Files.copy(new File(INPUT, name).toPath(), dir.resolve(name));
		// the tool writes to c:/bar, which is a folder c: of the working directory here
		Files.createDirectory(dir.resolve("c:"));
		ToolProcess run = ToolProcess.run(dir.toFile(), false, "welmefen.priv.ToolDriver",
				"Do All", "welmefen.priv.templatemaker.ImageMaker", "images.txt");
		assertEquals(0, run.status, run.output);
		String out = new String(Files.readAllBytes(dir.resolve("c:").resolve("bar")), "UTF-8");
		assertTrue(out.contains("  cue[111]=\"Box\";\n  w[111]=16;\n  a[111]=6;\n  h[111]=12;\n"), out);
		assertTrue(out.contains("  cue[112]=\"Slash\";\n  w[112]=10;\n"), out);
		BufferedImage img = fragmentImage(out, 111);
		assertEquals(16, img.getWidth());
		assertEquals(12, img.getHeight());
		// The image is black at (5,5) and white at the corner; masking with 0xffffff drops the
		// alpha byte.
		assertEquals(0x000000, img.getRGB(5, 5) & 0xffffff);
		assertEquals(0xffffff, img.getRGB(0, 0) & 0xffffff);
	}

	@Test
	void testappShowsTheFirstTemplateImage() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		testapp t = new testapp();
		try {
			assertEquals(1, t.imgno);
			assertNotNull(t.img);
			assertTrue(t.img.getWidth(null) > 0);
		} finally {
			t.dispose();
		}
	}

	/** The image of entry n of a fragment file, decoded as the template factory decodes it. */
	static BufferedImage fragmentImage(String out, int n) throws Exception {
		// Matches b[n]=count; followed by int imgn[]= { ... }, capturing the count and the body
		// between the braces; the spacing must agree with what the tools write.
		Matcher m = Pattern.compile("b\\[" + n + "\\]=(\\d+);\\s*int img" + n + "\\[\\]= \\{([^}]*)\\}").matcher(out);
		assertTrue(m.find(), out);
		List<Integer> ints = new ArrayList<Integer>();
		Matcher h = Pattern.compile("0x([0-9a-f]{8})").matcher(m.group(2));
		while (h.find())
			ints.add((int) Long.parseLong(h.group(1), 16));
		int[] data = new int[ints.size()];
		for (int i = 0; i < data.length; i++)
			data[i] = ints.get(i);
		ArrayData ad = new ArrayData();
		// setInts takes the ints together with the b value, and getBytes then yields the bytes
		// that ImageIO decodes.
		ad.setInts(data, Integer.parseInt(m.group(1)));
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(ad.getBytes()));
		assertNotNull(img);
		return img;
	}
}
