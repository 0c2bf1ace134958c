package welmefen.priv;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class P2CTesterTest {

	@Test
	void checkAllReportsTheTestsWhoseContentDiffers() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// load MouseEvent before any window is up: loaded on the event thread while the pointer
		// crosses a new window, the JDK's X toolkit can deadlock with its class initialisation
		Class.forName("java.awt.event.MouseEvent");
		String file = new File("src/test/resources/welmefen/priv/p2ctests.txt").getAbsolutePath();
		List<Frame> before = Arrays.asList(Frame.getFrames());
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			// as main does
			final P2CTester t = new P2CTester();
			t.start(new String[] { file });
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					TestDriveTest.click(t, "check all");
				}
			});
		} finally {
			System.setOut(out);
			for (Frame f : Frame.getFrames())
				if (!before.contains(f))
					f.dispose();
		}
		String report = buf.toString("UTF-8");
		String run = report.substring(report.indexOf("Checking equations.."), report.indexOf("Testing finished."));
		// every test is counted as it is checked, and only test 3 shows a problem; the engine's own
		// messages may come between them
		for (int i = 0; i < 4; i++)
			assertTrue(run.contains("#" + i + ".. "), run);
		assertTrue(run.contains("Problem in test 3: deliberate failure"), run);
		assertTrue(run.contains("node plus differs from times"), run);
		for (int i = 0; i < 3; i++)
			assertFalse(run.contains("Problem in test " + i), run);
	}
}
