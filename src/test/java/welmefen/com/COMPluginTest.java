package welmefen.com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ms.com.ComFailException;

/**
 * The COM control, called as its COM host calls it. The host's native WebEQ library is the
 * stand-in built from stubs/native (the build passes its folder as java.library.path).
 */
class COMPluginTest {

	static final String MML = "<math><mfrac><mn>1</mn><mi>n</mi></mfrac><mo>=</mo><msup><mi>e</mi><mi>x</mi></msup></math>";

	@TempDir
	Path dir;

	@Test
	void imageWriterSavesPngJpegAndGif() throws Exception {
		WbqCOMImageWriter w = new WbqCOMImageWriter();
		w.SetMathML(MML);
		String out = w.GetFormattedMathML(0, 1, 1, "m", 1);
		assertTrue(out.contains("<m:mfrac><m:mn>1</m:mn><m:mi>n</m:mi></m:mfrac>"), out);
		int width = -1;
		for (int type = 0; type < 3; type++) {
			File f = dir.resolve("eq" + type).toFile();
			w.SaveEquationImage(f.getPath(), type, 24, 96, "white", "black", "center", "center", 2, 0, 0, 0);
			BufferedImage img = ImageIO.read(f);
			assertTrue(img.getWidth() > 20 && img.getHeight() > 20, "type " + type);
			if (width < 0) width = img.getWidth();
			assertEquals(width, img.getWidth(), "the same equation in each file type");
		}
		// a GIF or JPEG that cannot be written is refused, not reported as saved
		for (int type = 1; type < 3; type++) {
			int t = type;
			assertThrows(ComFailException.class,
					() -> w.SaveEquationImage(dir.resolve("missing/eq" + t).toString(), t, 24, 96, "white", "black", "center", "center", 2, 0, 0, 0));
		}
		// an unknown file type is refused with the control's own failure code
		assertThrows(ComFailException.class,
				() -> w.SaveEquationImage(dir.resolve("eq3").toString(), 3, 24, 96, "white", "black", "center", "center", 2, 0, 0, 0));
	}

	@Test
	void editorShowsEditsAndNotifiesItsHostOnClosing() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the editor is a window: needs a display");
		WbqCOMEditor ed = new WbqCOMEditor();
		List<String> notes = new ArrayList<String>();
		ed.Init();
		ed.SetCallback(notes::add);
		// the editor answers nothing before it has been shown once
		assertThrows(ComFailException.class, () -> ed.SetMathML(MML));
		try {
			ed.Show();
			ed.SetMathML(MML);
			assertEquals(0, ed.IsTainted());
			// the editor's tree wraps parts in rows of its own
			String out = ed.GetFormattedMathML(0, 1, 0, "", 1).replaceAll("</?mrow>", "");
			assertTrue(out.contains("<mfrac><mn>1</mn><mi>n</mi></mfrac><mo>=</mo>"), out);
			File png = dir.resolve("ed.png").toFile();
			ed.SaveEquationImage(png.getPath(), 0, 24, 96, "transparent", "black", "center", "center", 0, 0, 0, 0);
			assertTrue(ImageIO.read(png).getWidth() > 20);
			assertThrows(ComFailException.class, () -> ed.SaveEquationImage(dir.resolve("missing/ed.jpg").toString(),
					1, 24, 96, "white", "black", "center", "center", 0, 0, 0, 0));
			EventQueue.invokeAndWait(() -> ed.dispatchEvent(new WindowEvent(ed, WindowEvent.WINDOW_CLOSING)));
			assertEquals(java.util.Collections.singletonList("closing"), notes);
			assertTrue(!ed.isVisible());
		} finally {
			EventQueue.invokeAndWait(ed::dispose);
		}
	}
}
