/*
 * Runs HeadlessImageWriter headless in a temporary folder and expects exit status 0 and done in
 * its output. It then reads back the test.gif left there and requires a non-empty image with at
 * least one dark pixel.
 */
package welmefen.priv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HeadlessImageWriterTest {

	@Test
	void writesTheSampleEquationToTestGif(@TempDir Path dir) throws Exception {
		ToolProcess run = ToolProcess.run(dir.toFile(), true, "welmefen.priv.HeadlessImageWriter");
		assertEquals(0, run.status, run.output);
		assertTrue(run.output.contains("done"), run.output);
		BufferedImage img = ImageIO.read(dir.resolve("test.gif").toFile());
		assertTrue(img.getWidth() > 0 && img.getHeight() > 0);
		// something is drawn: x, the operator and 9 are darker than the background
		int dark = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if ((img.getRGB(x, y) & 0xff) < 128)
					dark++;
		assertTrue(dark > 0);
	}
}
