package welmefen.xmetal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welmefen.priv.ToolProcess;
import welmefen.epic.HostWarnings;
import welmefen.license.MathFlowLicense;

/**
 * The XMetaL plug-in as its host's macros drive it: MathFlowUtil setters first, the editor
 * licence checked out, then images through MathFlowImageWriter and editing through
 * MathFlowJFrame. The FlexLM stand-in refuses the licence.
 */
class XMetaLPluginTest {

	static final String MML = "<math><mfrac><mi>a</mi><mi>b</mi></mfrac><mo>+</mo><msub><mi>x</mi><mn>1</mn></msub></math>";

	@TempDir
	static Path dir;

	static MathFlowUtil util;

	@BeforeAll
	static void host() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the plug-in reports through modal dialogs: needs a display");
		HostWarnings.start();
		// a licence file of one's own that lists features: listing grants nothing
		Files.createDirectories(dir.resolve("MathFlow"));
		Files.write(dir.resolve("MathFlow").resolve("telberen.lic"),
				"FEATURE XMETAL_Editor telberen 8.0 permanent 1\nFEATURE WordExchange telberen 8.0 permanent 1\n".getBytes("UTF-8"));
		util = hostSetup(dir.toString());
	}

	@AfterAll
	static void done() {
		HostWarnings.stop();
	}

	/** What the host's start-up macro tells the plug-in, in its order. */
	static MathFlowUtil hostSetup(String appPath) {
		MathFlowUtil util = new MathFlowUtil();
		util.SetHostVersion("8.0");
		util.SetApplicationPath(appPath);
		util.SetImageFileAttr("altimg");
		util.SetVAlignAttr("altimg-valign");
		util.SetLicenseSource(appPath + File.separator + "MathFlow" + File.separator + "telberen.lic");
		util.CheckOutLicense();
		return util;
	}

	static int inked(BufferedImage img) {
		int n = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++) {
				int rgb = img.getRGB(x, y);
				if (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff) < 400)
					n++;
			}
		return n;
	}

	@Test
	void editorLicenceIsRefused() {
		util.CheckOutLicense();
		assertEquals(0, util.LicenseStatus("XMETAL_Editor"));
		assertFalse(MathFlowLicense.getInstance().hasImport());
		assertEquals(0, util.LicenseStatus("WordExchange"));
	}

	@Test
	void generateImageWithoutLicenceWritesNothing() {
		MathFlowImageWriter writer = new MathFlowImageWriter();
		HostWarnings.take();
		assertArrayEquals(new String[] { "", "false", "" }, writer.GenerateImage(MML, "24", "black", "white", 96, -1));
		assertTrue(HostWarnings.any(HostWarnings.take(), "The MathFlow Editor has no available licenses"));
	}

	@Test
	void previewImageNeedsNoLicence() throws Exception {
		MathFlowImageWriter writer = new MathFlowImageWriter();
		String[] out = writer.GeneratePreviewImage(MML, "24");
		assertEquals("false", out[1]);
		assertEquals(MML, out[2]);
		File png = new File(out[0]);
		BufferedImage img = ImageIO.read(png);
		assertTrue(inked(img) > 50, "the equation shows");
		// preview colours: grey on light grey
		assertEquals(0xDDDDDD, img.getRGB(0, img.getHeight() - 1) & 0xffffff);
		assertEquals(img.getWidth(), writer.GetWidth());
		assertEquals(img.getHeight(), writer.GetHeight());
		assertTrue(writer.GetAscent() > 0 && writer.GetAscent() < writer.GetHeight());

		// a size that is not a whole number of points is rendered at 18
		writer.GeneratePreviewImage(MML, "18");
		int width18 = writer.GetWidth();
		writer.GeneratePreviewImage(MML, "12pt");
		assertEquals(width18, writer.GetWidth());

		writer.CleanupImageFiles();
		assertFalse(png.exists());
	}

	@Test
	void generateImageBehindTheCheck() throws Exception {
		MathFlowImageWriter writer = new MathFlowImageWriter();
		Method generate = MathFlowImageWriter.class.getDeclaredMethod("generateImage", String.class, String.class,
				String.class, String.class, int.class, int.class);
		generate.setAccessible(true);
		String[] out = (String[]) generate.invoke(writer, MML, "24", "black", "white", 192, -1);
		BufferedImage img = ImageIO.read(new File(out[0]));
		assertTrue(inked(img) > 100);
		assertEquals(0xFFFFFF, img.getRGB(0, img.getHeight() - 1) & 0xffffff);
		int width192 = img.getWidth();
		out = (String[]) generate.invoke(writer, MML, "24", "black", "white", 96, -1);
		assertTrue(width192 > 1.5 * ImageIO.read(new File(out[0])).getWidth());
		writer.CleanupImageFiles();
	}

	/**
	 * The editor frame, as the host opens it and as main -standalone does. Its SDK base class first
	 * checks the plug-in's own built-in SDK key, which this tree holds only as a placeholder: the
	 * check ends the JVM with status 1, before the editor licence or the -standalone skip count.
	 */
	@Test
	void editorFrameEndsOnTheBuiltInSdkKey() throws Exception {
		ToolProcess run = ToolProcess.run(dir.toFile(), false, EditorHost.class.getName(), dir.toString());
		assertEquals(1, run.status, run.output);
		assertTrue(run.output.contains("Internal MF SDK licensing error"), run.output);
		assertFalse(run.output.contains("CallbackInfo"), run.output);

		run = ToolProcess.run(dir.toFile(), false, MathFlowJFrame.class.getName(), "-standalone");
		assertEquals(1, run.status, run.output);
		assertTrue(run.output.contains("is standalone"), run.output);
		assertTrue(run.output.contains("Internal MF SDK licensing error"), run.output);
	}

	/** The host's calls on the editor frame. */
	public static class EditorHost {
		public static void main(String[] args) throws Exception {
			HostWarnings.start();
			hostSetup(args[0]);
			MathFlowJFrame frame = new MathFlowJFrame();
			frame.SetMathML(MML);
			frame.DoDialog();
			System.out.println("CallbackInfo " + frame.CallbackInfo());
			System.out.println(frame.GetFormattedMathML(0, 0, 1, "m", 0));
			System.out.println(HostWarnings.take());
			System.exit(0);
		}
	}
}
