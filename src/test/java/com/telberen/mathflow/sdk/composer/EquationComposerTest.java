/*
 * Tests EquationComposer from its command line, through its licence rules, and through rendering
 * and options files. The main tests start the class in a separate JVM with run and check exit
 * status and messages. The other tests drive an instance directly. Rendering is checked through
 * the composer's own getImageWriter, reached by reflection, so images can be made and measured
 * with the options set on the instance. DocumentComposerTest reuses run, BAD_KEY and the
 * licence-file helper.
 */
package com.telberen.mathflow.sdk.composer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.telberen.mathflow.sdk.license.LicenseException;

import welmefen.app.ImageWriter;
import welmefen.priv.ToolProcess;

class EquationComposerTest {

	static final String MAIN = "com.telberen.mathflow.sdk.composer.EquationComposer";
	/**
	 * A MathML equation, x equals one half, whose fraction gives the image some height.
	 */
	static final String MML = "<math><mi>x</mi><mo>=</mo><mfrac><mn>1</mn><mn>2</mn></mfrac></math>";
	/** The shape of a product key (dashes at 7 and 14), but not a valid one. */
	static final String BAD_KEY = "ABCDEFG-HIJKLM-NOP";

	@TempDir
	Path dir;

	/** Runs a main in its own JVM, headless, in workDir, as a user runs it. */
	static ToolProcess run(Path workDir, String main, String... args) throws Exception {
		return ToolProcess.run(workDir.toFile(), true, main, args);
	}

	/**
	 * Writes a licence file with a server line and one feature line for each composer, so both
	 * composer tests can present it. In the shown tests its checkout is always refused with code
	 * 2.
	 */
	static Path flexlmLicenceFile(Path dir) throws IOException {
		return Files.write(dir.resolve("mathflow.lic"),
				"SERVER this_host ANY\nFEATURE EquationComposerForJava telberen 6.0 permanent 1\nFEATURE DocumentComposerForJava telberen 6.0 permanent 1\n".getBytes("UTF-8"));
	}

	/** The ImageWriter GenerateImageFile renders with, set up from the composer's options. */
	static ImageWriter imageWriterOf(EquationComposer ec) throws Exception {
		// getImageWriter is looked up as a declared method and made accessible. Each call builds
		// the writer from the composer's current options, which is why the image test calls it
		// again after SetPadding.
		Method m = EquationComposer.class.getDeclaredMethod("getImageWriter");
		m.setAccessible(true);
		return (ImageWriter) m.invoke(ec);
	}

	@Test
	void mainWithoutArgumentsPrintsUsageAndExitsZero() throws Exception {
		// With no arguments the program prints its usage, including the allowed image types, and
		// exits with status 0.
		ToolProcess r = run(dir, MAIN);
		assertEquals(0, r.status, r.output);
		assertTrue(r.output.contains("Usage: EquationComposer -license"), r.output);
		assertTrue(r.output.contains("-imagetype <gif | png>"), r.output);
	}

	@Test
	void mainRefusesMalformedKeyAfterReportingBadOptions() throws Exception {
		// Bad options are reported before the licence check: "bmp" is not an allowed type and
		// pointsize is empty. The run then fails on the key with status 1, and no image appears
		// under the name img.gif.
		ToolProcess r = run(dir, MAIN, "-license", BAD_KEY, "-mathml", MML, "-imagetype", "bmp", "-pointsize", "",
				"-imagefolder", dir.toString());
		assertEquals(1, r.status, r.output);
		assertTrue(r.output.contains("\"bmp\" is not a valid argument for imagetype."), r.output);
		assertTrue(r.output.contains("No value provided for pointsize."), r.output);
		assertTrue(r.output.contains("The license for Equation Composer for Java is invalid"), r.output);
		assertTrue(r.output.contains("error: A valid license is required"), r.output);
		assertFalse(Files.exists(dir.resolve("img.gif")));
	}

	@Test
	void mainReportsAnOptionGivenLastWithoutItsValue() throws Exception {
		// -mathml is the last argument and has no value. This must be reported without an index
		// exception before the licence error.
		ToolProcess r = run(dir, MAIN, "-license", BAD_KEY, "-imagetype", "png", "-mathml");
		assertEquals(1, r.status, r.output);
		assertFalse(r.output.contains("IndexOutOfBoundsException"), r.output);
		assertTrue(r.output.contains("error: A valid license is required"), r.output);
	}

	@Test
	void mainRefusesFlexlmLicenceFile() throws Exception {
		Path lic = flexlmLicenceFile(dir);
		ToolProcess r = run(dir, MAIN, "-license", lic.toString(), "-mathml", MML);
		assertEquals(1, r.status, r.output);
		assertTrue(r.output.contains("The license for Equation Composer for Java could not be checked out"), r.output);
		assertTrue(r.output.contains("error: A valid license is required"), r.output);
	}

	@Test
	void licenceTypeFollowsTheShapeOfTheString() throws Exception {
		EquationComposer ec = new EquationComposer();
		// dashes at 7 and 14: a product key, which the key check finds invalid (code 0)
		LicenseException key = assertThrows(LicenseException.class, () -> ec.SetLicense(BAD_KEY));
		assertEquals(0, key.getCode());
		// anything else names a FlexLM licence file, whose checkout is refused (code 2)
		String file = flexlmLicenceFile(dir).toString();
		LicenseException flex = assertThrows(LicenseException.class, () -> ec.SetLicense(file));
		assertEquals(2, flex.getCode());
		// a dash at 7 in a string too short for the second one
		assertThrows(StringIndexOutOfBoundsException.class, () -> ec.SetLicense("ABCDEFG-HIJ"));
		// the composers get no trial for an empty string
		assertThrows(LicenseException.class, () -> ec.SetLicense(""));

		// Even with MathML and a folder set, generating to a file or to memory throws
		// LicenseException after the failed SetLicense calls, and no image file is written.
		ec.SetMathML(MML);
		ec.SetImageFolder(dir.toString());
		assertThrows(LicenseException.class, ec::GenerateImageFile);
		assertThrows(LicenseException.class, ec::GenerateImageData);
		assertFalse(Files.exists(dir.resolve("img.gif")));
	}

	@Test
	void imageIsWrittenWithTheChosenTypeColoursAndPadding() throws Exception {
		EquationComposer ec = new EquationComposer();
		ec.SetMathML(MML);
		ec.SetImageType("png");
		ec.SetPointSize(24);
		ec.SetBackground("yellow");
		ec.SetForeground("#0000ff");
		// The width reads -1 until an image has been made.
		assertEquals(-1, ec.GetWidth());

		File plain = dir.resolve("plain.png").toFile();
		// makeImage returns true on success. Afterwards GetWidth equals the plain image's width,
		// so the composer records the size of the last image it made.
		assertTrue(imageWriterOf(ec).makeImage(ec.GetMathML(), plain.getAbsolutePath(), ec.GetImageType()));
		BufferedImage p = ImageIO.read(plain);
		assertEquals(ec.GetWidth(), p.getWidth());

		ec.SetPadding(10);
		File padded = dir.resolve("padded.png").toFile();
		assertTrue(imageWriterOf(ec).makeImage(ec.GetMathML(), padded.getAbsolutePath(), ec.GetImageType()));
		BufferedImage img = ImageIO.read(padded);
		// A padding of 10 adds 10 pixels on every side. For example, a 120 by 40 image becomes 140
		// by 60.
		assertEquals(p.getWidth() + 20, img.getWidth());
		assertEquals(p.getHeight() + 20, img.getHeight());
		// The baseline is reported as height minus ascent, which is the descent measured up from
		// the bottom edge.
		assertEquals(ec.GetHeight() - ec.GetAscent(), ec.GetBaseline());

		// yellow all round the padding, blue in the glyphs
		assertEquals(0xffff00, img.getRGB(0, 0) & 0xffffff);
		assertEquals(0xffff00, img.getRGB(img.getWidth() - 1, img.getHeight() - 1) & 0xffffff);
		int blue = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if ((img.getRGB(x, y) & 0xffffff) == 0x0000ff)
					blue++;
		// Only pixels that are exactly #0000ff are counted, so softened glyph edges do not count.
		// More than 20 shows the glyphs were drawn in the foreground colour.
		assertTrue(blue > 20, "blue pixels: " + blue);
	}

	@Test
	void optionsAreSavedAndReadBack() throws Exception {
		EquationComposer ec = new EquationComposer();
		ec.SetImageFolder("images");
		ec.SetImageName("eq");
		ec.SetImageType("png");
		ec.SetPointSize(18);
		ec.SetDPI(144);
		ec.SetBackground("#ffff00");
		ec.SetForeground("navy");
		ec.SetBreakWidth(300);
		ec.SetPadding(4);
		String file = dir.resolve("options.xml").toString();
		// Every option set above is written to the XML file, and a fresh instance reads it back.
		ec.SaveOptions(file);

		PrintStream err = System.err;
		// ReadOptions reports on System.err, so the stream is swallowed during the read and
		// restored in finally.
		System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
		EquationComposer back = new EquationComposer();
		try {
			back.ReadOptions(file);
		} finally {
			System.setErr(err);
		}
		assertEquals("images", back.GetImageFolder());
		assertEquals("eq", back.GetImageName());
		assertEquals("png", back.GetImageType());
		assertEquals(18, back.GetPointSize());
		assertEquals(144, back.GetDPI());
		assertEquals("#ffff00", back.GetBackground());
		assertEquals("navy", back.GetForeground());
		assertEquals(300, back.GetBreakWidth());
		assertEquals(4, back.GetPadding());
	}

	@Test
	void badValuesInAnOptionsFileAreReportedAndDefaulted() throws Exception {
		Path file = Files.write(dir.resolve("bad.xml"),
				"<options>\n<pointsize></pointsize>\n<imagetype>tiff</imagetype>\n<padding>4</padding>\n</options>\n".getBytes("UTF-8"));
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true, "UTF-8"));
		EquationComposer ec = new EquationComposer();
		ec.SetPointSize(30);
		try {
			ec.ReadOptions(file.toString());
		} finally {
			System.setErr(err);
		}
		String out = captured.toString("UTF-8");
		assertTrue(out.contains("No value provided for pointsize."), out);
		assertTrue(out.contains("\"tiff\" is not a valid argument for imagetype."), out);
		// The bad values fall back to defaults: pointsize becomes 12 although 30 was set just
		// before, and the type becomes gif. The valid padding of 4 is still applied.
		assertEquals(12, ec.GetPointSize());
		assertEquals("gif", ec.GetImageType());
		assertEquals(4, ec.GetPadding());
	}
}
