package welmefen.epic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welmefen.priv.ToolProcess;
import welmefen.util.DSIProductInfo;

/**
 * The Arbortext plug-in as its host drives it: the host names its custom directory and licence
 * file, then renders equations through MathFlowImageWriter, asks for the HTML options through
 * MPDialog and edits an equation through MathFlowJDialog. The FlexLM stand-in refuses every
 * licence, so each call takes its refusal branch; the work behind a check is tried by the calls
 * the licensed branch makes.
 */
class ArbortextPluginTest {

	static final String FRACTION = "<math><mfrac><mi>a</mi><mn>2</mn></mfrac><mo>+</mo><msup><mi>x</mi><mn>2</mn></msup></math>";

	@TempDir
	static Path dir;

	@BeforeAll
	static void host() {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the plug-in reports through modal dialogs: needs a display");
		HostWarnings.start();
		String custom = dir.resolve("custom").toString();
		DSIProductInfo.setEpicCustomDir(custom);
		DSIProductInfo.setLicenseSource(custom + "/lib/mathflow/telberen.lic");
	}

	@AfterAll
	static void done() {
		HostWarnings.stop();
	}

	/** Pixels clearly darker than the white background. */
	static int inked(BufferedImage img) {
		int n = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++) {
				int rgb = img.getRGB(x, y);
				if ((rgb >>> 24) > 128 && ((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff) < 300)
					n++;
			}
		return n;
	}

	@Test
	void imageWriterWritesPngAndReturnsItsBaseline() throws Exception {
		MathFlowImageWriter writer = new MathFlowImageWriter();
		// no native renderer here: the Java renderer is the one that works
		assertFalse(MathFlowImageWriter.getMPWorks());
		assertTrue(MathFlowImageWriter.getWebeqWorks());

		File png = dir.resolve("eq72.png").toFile();
		double baseline = writer.convertToPNG(FRACTION, 12.0, png.getPath(), 72, "black", "white");
		BufferedImage img = ImageIO.read(png);
		assertTrue(inked(img) > 30, "the equation shows");
		// the denominator hangs below the baseline
		assertTrue(baseline > 0);

		// in points, the pixels count at the resolution asked for
		File png144 = dir.resolve("eq144.png").toFile();
		double px = writer.convertToPNG(FRACTION, 12.0, png144.getPath(), 144, "black", "white");
		double pt = writer.convertToPNG(FRACTION, 12.0, png144.getPath(), 144, "black", "white", "pt");
		assertEquals(px * 72 / 144, pt, 1e-9);
	}

	@Test
	void withoutDraftLicenceHighResolutionDropsToScreenResolution() throws Exception {
		MathFlowImageWriter writer = new MathFlowImageWriter();
		File low = dir.resolve("low.png").toFile();
		File high = dir.resolve("high.png").toFile();
		writer.convertToPNG(FRACTION, 12.0, low.getPath(), 72, "black", "white");
		HostWarnings.take();
		writer.convertToPNG(FRACTION, 12.0, high.getPath(), 300, "black", "white");
		assertTrue(HostWarnings.any(HostWarnings.take(), "Generation of high-resolution equation images has no available licenses"));
		assertEquals(ImageIO.read(low).getWidth(), ImageIO.read(high).getWidth());
	}

	@Test
	void withoutEpsLicenceNoImageIsWritten() {
		MathFlowImageWriter writer = new MathFlowImageWriter();
		File eps = dir.resolve("refused.eps").toFile();
		HostWarnings.take();
		assertEquals(0.0, writer.convertToEPS(FRACTION, 12.0, eps.getPath(), 144, "black", "white", "pt"));
		assertFalse(eps.exists());
		assertTrue(HostWarnings.any(HostWarnings.take(), "PDF composition with equations has no available licenses"));
	}

	@Test
	void workBehindTheCompositionChecks() throws Exception {
		MathFlowImageWriter writer = new MathFlowImageWriter();
		// EPS licensed, no native renderer: convertToEPS writes a PNG under the EPS name
		File eps = dir.resolve("fallback.eps").toFile();
		double shift = writer.convertToPNG(FRACTION, 12.0, eps.getPath(), 144, "black", "white", "pt");
		assertTrue(shift > 0);
		assertTrue(inked(ImageIO.read(eps)) > 30);

		// draft licensed: the Java renderer at print resolution
		Method java = MathFlowImageWriter.class.getDeclaredMethod("convertToPNGWebEq", String.class, double.class,
				String.class, int.class, String.class, String.class);
		java.setAccessible(true);
		File low = dir.resolve("java72.png").toFile();
		File print = dir.resolve("java300.png").toFile();
		int[] dims72 = (int[]) java.invoke(writer, FRACTION, 12.0, low.getPath(), 72, "black", "white");
		int[] dims300 = (int[]) java.invoke(writer, FRACTION, 12.0, print.getPath(), 300, "black", "white");
		assertTrue(dims300[0] > 3 * dims72[0], "300 dpi is about four times 72 dpi");
		assertEquals(dims300[0], ImageIO.read(print).getWidth());
		assertTrue(inked(ImageIO.read(print)) > 200);
	}

	@Test
	void hostMarkupIsCutFromTheMathBeforeRendering() {
		// processing instructions and the host's change-tracking (atict) elements, with their content
		String host = "<?xml version='1.0'?><math><?Pub Caret?><mi>x</mi><atict:del user='a'/><mo>+</mo>"
				+ "<atict:ins user='a'><mn>1</mn></atict:ins><mn>2</mn></math>";
		assertEquals("<math><mi>x</mi><mo>+</mo><mn>2</mn></math>",
				MathFlowUtil.removeATICT(MathFlowUtil.removePI(host)));
	}

	@Test
	void htmlOptionsDialogAnswersAsItsButtonsSay() throws Exception {
		final MPDialog dialog = new MPDialog();
		answerWhenShown(dialog, new Runnable() {
			public void run() {
				dialog.okB.doClick();
			}
		});
		String[] answer = dialog.bringUp(dir.resolve("doc.xml").toString(), 1);
		// images mode by default; the file takes the html extension
		assertArrayEquals(new String[] { dir.resolve("doc.html").toString(), "1", "images", "1", "", null }, answer);

		answerWhenShown(dialog, new Runnable() {
			public void run() {
				dialog.mathmlRB.doClick();
				dialog.mathmlCB.setSelectedIndex(1);
				dialog.okB.doClick();
			}
		});
		answer = dialog.bringUp(dir.resolve("doc.html").toString(), 0, 1, new String[] { "a.xsl", "b.xsl" },
				new String[] { "A", "B" }, new String[] { "UTF-8", "ISO-8859-1" });
		assertArrayEquals(new String[] { dir.resolve("doc.xml").toString(), "1", "umss", "0", "b.xsl", "ISO-8859-1" }, answer);

		// a name without an extension gets one
		answerWhenShown(dialog, new Runnable() {
			public void run() {
				dialog.mathmlCB.setSelectedIndex(0);
				dialog.okB.doClick();
			}
		});
		assertEquals(dir.resolve("report.html").toString(), dialog.bringUp(dir.resolve("report").toString(), 1)[0]);

		// a dot in a folder's name is not the file's extension
		answerWhenShown(dialog, new Runnable() {
			public void run() {
				dialog.okB.doClick();
			}
		});
		assertEquals(dir.resolve("v1.2/report.html").toString(), dialog.bringUp(dir.resolve("v1.2/report").toString(), 1)[0]);

		answerWhenShown(dialog, new Runnable() {
			public void run() {
				dialog.cancelB.doClick();
			}
		});
		assertArrayEquals(new String[6], dialog.bringUp("doc.html", 0));
		dialog.dispose();
	}

	/** Presses the dialog's buttons, on the event thread, once the modal dialog shows. */
	static void answerWhenShown(final java.awt.Dialog dialog, final Runnable presses) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					while (!dialog.isShowing())
						Thread.sleep(50);
					EventQueue.invokeAndWait(presses);
				} catch (Exception e) {
					dialog.setVisible(false);
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/**
	 * The editor dialog, as the host opens it. Its SDK base class first checks the plug-in's own
	 * built-in SDK key, which this tree holds only as a placeholder: the check ends the JVM with
	 * status 1 before the FlexLM editor check is reached.
	 */
	@Test
	void editorDialogEndsOnTheBuiltInSdkKey() throws Exception {
		ToolProcess run = ToolProcess.run(dir.toFile(), false, EditorHost.class.getName(), dir.resolve("custom").toString());
		assertEquals(1, run.status, run.output);
		assertTrue(run.output.contains("Internal MF SDK licensing error"), run.output);
		assertFalse(run.output.contains("doModal"), run.output);
	}

	/** The host's calls on the editor dialog: check out, open with an equation, run, read back. */
	public static class EditorHost {
		public static void main(String[] args) throws Exception {
			HostWarnings.start();
			DSIProductInfo.setEpicCustomDir(args[0]);
			DSIProductInfo.setLicenseSource(args[0] + "/lib/mathflow/telberen.lic");
			MathFlowLicense.checkOutLicense("Editor");
			MathFlowJDialog dialog = new MathFlowJDialog("<math><mi>x</mi></math>");
			System.out.println("doModal " + dialog.doModal());
			System.out.println(dialog.GetFormattedMathML("m"));
			List<String> warnings = HostWarnings.take();
			System.out.println(warnings);
			System.exit(0);
		}
	}
}
