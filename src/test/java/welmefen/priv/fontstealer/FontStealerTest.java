/*
 * Tests the font-capturing tool in two ways. Doit.main is called directly with a font name, style
 * and size, and it must print a single identifier built from them. The chooser test builds a
 * FontStealer on the event thread from a CSV char table and presses one cell of its symbol canvas.
 * A second event-thread task then paints the display, stamps the character and dumps font block 5
 * as Java source, which is checked after the windows are disposed.
 */
package welmefen.priv.fontstealer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class FontStealerTest {

	@Test
	void doitPrintsTheFontIdentifier() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			Doit.main(new String[] { "Times New-Roman", "1", "24" });
		} finally {
			System.setOut(out);
		}
		// The name loses its space and hyphen and is upper-cased, and style 1 and size 24 follow
		// it after underscores.
		assertEquals("id = fontTIMESNEWROMAN_1_24", buf.toString("UTF-8").trim());
	}

	@Test
	void aCharacterPickedInTheChooserIsStampedIntoTheFontBlock() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// load MouseEvent before any window is up: loaded on the event thread while the pointer
		// crosses a new window, the JDK's X toolkit can deadlock with its class initialisation
		Class.forName("java.awt.event.MouseEvent");
		final String table = new File("src/test/resources/welmefen/priv/fontstealer/chartable.csv").getAbsolutePath();
		List<Frame> before = Arrays.asList(Frame.getFrames());
		// A one-element array lets the anonymous Runnables hand the tool back to the test thread.
		final FontStealer[] fs = new FontStealer[1];
		final ByteArrayOutputStream block = new ByteArrayOutputStream();
		try {
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					fs[0] = new FontStealer(new CharTable(table), 5);
					// press the cell of U+2207 (row 0, column 7) in the symbol chooser
					SymbolCanvas canvas = fs[0].symbolChooser.symbolCanvas;
					// A cell is taken as twice the canvas font size. With a size of 12, a cell is
					// 24 pixels, and column 7 is pressed at x = 7*24+12 = 180, y = 12.
					int cell = 2 * canvas.getFont().getSize();
					canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
							7 * cell + cell / 2, cell / 2, 1, false));
				}
			});
			// This is a second task, so events queued while the press was handled are processed
			// before painting and stamping.
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					// the magnified display measures the glyph when it paints
					DisplayPanel display = fs[0].displayPanel;
					display.paintImmediately(0, 0, display.getWidth(), display.getHeight());
					fs[0].charPanel.stampButton.doClick();
					fs[0].fontBlock.dump(new PrintStream(block, true), 5, fs[0].charTable);
				}
			});
			assertEquals("2207", fs[0].charPanel.unicodeText.getText());
			assertEquals("nabla", fs[0].charPanel.getCharName());
		} finally {
			// Only frames opened by this test are disposed; any that existed before are left
			// alone.
			for (Frame f : Frame.getFrames())
				if (!before.contains(f))
					f.dispose();
		}
		String src = block.toString("UTF-8");
		assertTrue(src.startsWith("package welmefen.symfonts;"), src);
		assertTrue(src.contains("public final class sym5 extends SymFont"), src);
		assertTrue(src.contains("charHash.put(new Character((char)0x2207),  // charnabla"), src);
		assertTrue(src.contains("int img1[] = {"), src);
	}
}
