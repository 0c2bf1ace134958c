/*
 * Tests DocumentComposer in two ways: as a command-line program started in its own JVM, and as an
 * object whose documents are processed in a temporary folder. The main tests check usage text,
 * exit status and the licence refusal messages. The processing tests build an instance with
 * composer, run its inner DocumentProcessor and MathVisitor through process by reflection, and
 * read the rewritten document back with read. They then compare the output with the input text and
 * inspect the images written. Every test gets its own temporary dir, so each starts from an empty
 * folder.
 */
package com.telberen.mathflow.sdk.composer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.telberen.mathflow.sdk.license.LicenseException;

import welmefen.parser.html.CHTMLDocumentNode;
import welmefen.priv.ToolProcess;
import welmefen.parser.html.CVisitor;
import welmefen.parser.html.RStatus;

class DocumentComposerTest {

	/**
	 * Serves both as the main class for the child JVM and as the prefix that process joins with
	 * "$DocumentProcessor" to load the nested classes by name.
	 */
	static final String MAIN = "com.telberen.mathflow.sdk.composer.DocumentComposer";
	/**
	 * Expected src and altimg values are built as folder + SEP + file name, so the assertions
	 * match the composer's paths on any platform.
	 */
	static final String SEP = System.getProperty("file.separator");

	/**
	 * Holds two math elements, one inline with a MathML namespace and one display block without,
	 * so images mode must make eq1 and eq2. The &amp; entity outside math checks that ordinary
	 * text survives unchanged.
	 */
	static final String HTML = "<html>\n<head><title>Test</title></head>\n<body>\n"
			+ "<p>Inline: <math xmlns=\"http://www.w3.org/1998/Math/MathML\"><msup><mi>x</mi><mn>2</mn></msup><mo>+</mo><mn>1</mn></math> done.</p>\n"
			+ "<p>Display:</p>\n<math display=\"block\"><mfrac><mi>a</mi><mi>b</mi></mfrac></math>\n"
			+ "<p>End &amp; bye.</p>\n</body>\n</html>\n";

	/**
	 * Uses an m: prefix for MathML, so mathml mode must find prefixed elements and keep the
	 * prefix. The test compares this text exactly once the added attributes are removed.
	 */
	static final String XHTML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:m=\"http://www.w3.org/1998/Math/MathML\">\n"
			+ "<head><title>X</title></head>\n<body>\n"
			+ "<p>Root: <m:math><m:msqrt><m:mi>x</m:mi><m:mo>+</m:mo><m:mn>1</m:mn></m:msqrt></m:math>.</p>\n"
			+ "<p>Fraction: <m:math display=\"block\"><m:mfrac><m:mi>a</m:mi><m:mi>b</m:mi></m:mfrac></m:math></p>\n"
			+ "</body>\n</html>\n";

	@TempDir
	Path dir;

	/**
	 * What beginProcessing does after its licence checkout: every math element of the input goes
	 * through the composer's own DocumentProcessor and MathVisitor, and the tree is written to the
	 * output document. Returns the number of images made.
	 */
	static int process(DocumentComposer dc) throws Exception {
		// The nested classes are loaded by binary name. DocumentProcessor is built with the
		// constructor that takes the composer, and MathVisitor with the one that takes the
		// processor.
		Class<?> processorClass = Class.forName(MAIN + "$DocumentProcessor");
		Constructor<?> pc = processorClass.getDeclaredConstructor(DocumentComposer.class);
		// setAccessible lets the test call these constructors whatever their access level.
		pc.setAccessible(true);
		Object processor = pc.newInstance(dc);
		Constructor<?> vc = Class.forName(MAIN + "$DocumentProcessor$MathVisitor").getDeclaredConstructor(processorClass);
		vc.setAccessible(true);
		// The visitor is used as a CVisitor, the type that DoForAll takes.
		CVisitor visitor = (CVisitor) vc.newInstance(processor);

		CHTMLDocumentNode doc = new CHTMLDocumentNode();
		// Reading must report RStatus.Ok, so a failed parse stops the test here instead of
		// visiting a partial tree.
		assertEquals(RStatus.Ok, doc.Read(0, new File(dc.GetInputDoc())));
		doc.DoForAll(visitor, null);
		// The writer is closed in finally, which flushes the buffer even if Write throws, so read
		// later sees the whole document.
		BufferedWriter out = new BufferedWriter(new FileWriter(dc.GetOutputDoc()));
		try {
			doc.Write(out);
		} finally {
			out.close();
		}
		// successfulCount is read from the processor by reflection after the visit. Callers
		// compare it with the number of math elements in the input.
		Field ok = processorClass.getDeclaredField("successfulCount");
		ok.setAccessible(true);
		return ok.getInt(processor);
	}

	/**
	 * Writes text to dir/name and points the composer at dir/out_name, with images in dir/images
	 * named "eq". For example, "in.html" gives out_in.html plus images eq1.png and eq2.png.
	 */
	DocumentComposer composer(String name, String text, String outputType, String imageType) throws Exception {
		Path in = Files.write(dir.resolve(name), text.getBytes("UTF-8"));
		DocumentComposer dc = new DocumentComposer();
		dc.SetInputDoc(in.toString());
		dc.SetOutputDoc(dir.resolve("out_" + name).toString());
		dc.SetOutputType(outputType);
		dc.SetImageFolder(dir.resolve("images").toString());
		dc.SetImageName("eq");
		dc.SetImageType(imageType);
		return dc;
	}

	String read(String file) throws Exception {
		return new String(Files.readAllBytes(new File(file).toPath()), "UTF-8");
	}

	@Test
	void mainWithoutArgumentsPrintsUsageAndExitsZero() throws Exception {
		// The helper lives in EquationComposerTest and is shared by both composer tests. With no
		// arguments the program prints its usage and exits with status 0.
		ToolProcess r = EquationComposerTest.run(dir, MAIN);
		assertEquals(0, r.status, r.output);
		assertTrue(r.output.contains("Usage: DocumentComposer -license"), r.output);
		assertTrue(r.output.contains("-outputtype <mathml | images>"), r.output);
	}

	@Test
	void mainRefusesMalformedKeyAndFlexlmLicenceFile() throws Exception {
		Files.write(dir.resolve("in.html"), HTML.getBytes("UTF-8"));
		// A string with the shape of a product key but an invalid value must end the run with
		// status 1 and both messages.
		ToolProcess key = EquationComposerTest.run(dir, MAIN, "-license", EquationComposerTest.BAD_KEY,
				"-inputdoc", "in.html", "-outputtype", "images");
		assertEquals(1, key.status, key.output);
		assertTrue(key.output.contains("The license for Document Composer for Java is invalid"), key.output);
		assertTrue(key.output.contains("error: A valid license is required"), key.output);

		// A licence file is refused at checkout with its own message. The file checks afterwards
		// show that neither refusal left an output document or image folder behind.
		Path lic = EquationComposerTest.flexlmLicenceFile(dir);
		ToolProcess flex = EquationComposerTest.run(dir, MAIN, "-license", lic.toString(),
				"-inputdoc", "in.html");
		assertEquals(1, flex.status, flex.output);
		assertTrue(flex.output.contains("The license for Document Composer for Java could not be checked out"), flex.output);
		assertFalse(Files.exists(dir.resolve("in_out.html")));
		assertFalse(Files.exists(dir.resolve("in_images")));
	}

	@Test
	void mainReportsAnOptionGivenLastWithoutItsValue() throws Exception {
		Files.write(dir.resolve("in.html"), HTML.getBytes("UTF-8"));
		// -outputtype is the last argument and has no value. The run must not fail with an index
		// exception and must still reach the licence error.
		ToolProcess r = EquationComposerTest.run(dir, MAIN, "-license", EquationComposerTest.BAD_KEY,
				"-inputdoc", "in.html", "-outputtype");
		assertEquals(1, r.status, r.output);
		assertFalse(r.output.contains("IndexOutOfBoundsException"), r.output);
		assertTrue(r.output.contains("error: A valid license is required"), r.output);
	}

	@Test
	void licenceTypeFollowsTheShapeOfTheString() throws Exception {
		DocumentComposer dc = composer("in.html", HTML, "images", "gif");
		// SetLicense picks the licence kind from the string's shape. The key shape fails with code
		// 0 and the file path with code 2.
		assertEquals(0, assertThrows(LicenseException.class, () -> dc.SetLicense(EquationComposerTest.BAD_KEY)).getCode());
		String file = EquationComposerTest.flexlmLicenceFile(dir).toString();
		assertEquals(2, assertThrows(LicenseException.class, () -> dc.SetLicense(file)).getCode());
		// After both failures ProcessDocument still throws, and out_in.html is never created.
		assertThrows(LicenseException.class, dc::ProcessDocument);
		assertFalse(Files.exists(dir.resolve("out_in.html")));
	}

	@Test
	void imagesModeReplacesEveryMathAndLeavesTheRest() throws Exception {
		DocumentComposer dc = composer("in.html", HTML, "images", "png");
		// Both math elements are counted as images made.
		assertEquals(2, process(dc));

		String out = read(dc.GetOutputDoc());
		String folder = dc.GetImageFolder();
		// Images are numbered from 1 in document order. Each math element becomes a self-closed
		// img whose src is the image folder joined with the file name.
		assertTrue(out.contains("<img src=\"" + folder + SEP + "eq1.png\" />"), out);
		assertTrue(out.contains("<img src=\"" + folder + SEP + "eq2.png\" />"), out);
		// No trace of "math" may remain, not even the namespace URI, which sat inside the first
		// math element.
		assertFalse(out.contains("math"), out);
		// The lazy pattern without DOTALL works because each math element lies on one line.
		// Dropping math from the input and img from the output must leave equal strings, so
		// nothing else changed.
		assertEquals(HTML.replaceAll("<math.*?</math>", ""), out.replaceAll("<img [^>]*/>", ""));

		for (String name : new String[] { "eq1.png", "eq2.png" }) {
			BufferedImage img = ImageIO.read(new File(folder, name));
			// Each image must decode and be larger than 5 pixels each way, which rules out empty
			// renders.
			assertTrue(img.getWidth() > 5 && img.getHeight() > 5, name);
		}
	}

	@Test
	void mathmlModeAddsAltimgAndMetricsToEachMath() throws Exception {
		DocumentComposer dc = composer("in.xhtml", XHTML, "mathml", "gif");
		// Font metrics must be on for this run, because the pattern below requires dsi:ascent and
		// dsi:descent.
		assertTrue(dc.IsFontMetricsEnabled());
		assertEquals(2, process(dc));

		String out = read(dc.GetOutputDoc());
		String folder = dc.GetImageFolder();
		// The new attributes follow any existing ones, in the order altimg, dsi:ascent,
		// dsi:descent. The n-th match must name eqN.gif.
		Matcher m = Pattern.compile("<m:math[^>]* altimg=\"([^\"]*)\" dsi:ascent=\"(\\d+)\" dsi:descent=\"(\\d+)\">").matcher(out);
		int n = 0;
		while (m.find()) {
			n++;
			assertEquals(folder + SEP + "eq" + n + ".gif", m.group(1));
			BufferedImage img = ImageIO.read(new File(m.group(1)));
			int metrics = Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(3));
			// The image height must be within one pixel of ascent plus descent. For example,
			// ascent 14 and descent 5 allow heights 18 to 20.
			assertTrue(Math.abs(img.getHeight() - metrics) <= 1, img.getHeight() + " vs " + metrics);
		}
		assertEquals(2, n, out);
		// the math markup itself and the rest of the document stay as they were
		assertEquals(XHTML, out.replaceAll(" xmlns:dsi=\"[^\"]*\" altimg=\"[^\"]*\" dsi:ascent=\"\\d+\" dsi:descent=\"\\d+\"", ""));
	}

	@Test
	void documentCutOffInsideItsLastTagIsStillProcessed() throws Exception {
		DocumentComposer dc = composer("cut.html", HTML + "<p", "images", "png");
		// The document ends in an unterminated "<p". Both math elements must still be processed,
		// and the timeout fails the test if reading the cut-off tag never finishes. The cast
		// selects the int overload of assertEquals for the boxed result.
		assertEquals(2, (int) assertTimeoutPreemptively(Duration.ofSeconds(30), () -> process(dc)));
	}

	@Test
	void typeAndOutputTypeAreTakenInAnyCase() throws Exception {
		// "Images" still selects images mode, while "PNG" is kept as given for the file name and
		// the src extension.
		DocumentComposer dc = composer("in.html", HTML, "Images", "PNG");
		assertEquals(2, process(dc));
		assertTrue(read(dc.GetOutputDoc()).contains("eq1.PNG\" />"));
		assertTrue(new File(dc.GetImageFolder(), "eq1.PNG").isFile());
	}

	@Test
	void optionsAreSavedAndReadBack() throws Exception {
		DocumentComposer dc = composer("in.html", HTML, "images", "png");
		dc.SetPointSize(16);
		dc.SetBackground("transparent");
		dc.SetPadding(2);
		String file = dir.resolve("options.xml").toString();
		// Every option set here and in composer is written to the XML file, and a fresh instance
		// reads it back.
		dc.SaveOptions(file);

		PrintStream err = System.err;
		// System.err is swallowed while reading, since ReadOptions reports on that stream. It is
		// restored in finally so that later tests keep their error output.
		System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
		DocumentComposer back = new DocumentComposer();
		try {
			back.ReadOptions(file);
		} finally {
			System.setErr(err);
		}
		assertEquals(dc.GetInputDoc(), back.GetInputDoc());
		assertEquals(dc.GetOutputDoc(), back.GetOutputDoc());
		assertEquals("images", back.GetOutputType());
		assertEquals(dc.GetImageFolder(), back.GetImageFolder());
		assertEquals("eq", back.GetImageName());
		assertEquals("png", back.GetImageType());
		assertEquals(16, back.GetPointSize());
		assertEquals("transparent", back.GetBackground());
		assertEquals(2, back.GetPadding());
		// Font metrics come back disabled for this images-mode options file.
		assertFalse(back.IsFontMetricsEnabled());
	}
}
