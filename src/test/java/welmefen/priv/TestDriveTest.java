package welmefen.priv;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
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

class TestDriveTest {

	@Test
	void checkAllReportsPassesAndFailuresOfATestFile() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// load MouseEvent before any window is up: loaded on the event thread while the pointer
		// crosses a new window, the JDK's X toolkit can deadlock with its class initialisation
		Class.forName("java.awt.event.MouseEvent");
		String file = new File("src/test/resources/welmefen/priv/testdrive.txt").getAbsolutePath();
		List<Frame> before = Arrays.asList(Frame.getFrames());
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			// as main does
			final TestDrive td = new TestDrive();
			td.start(new String[] { file });
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					click(td, "check all");
				}
			});
		} finally {
			System.setOut(out);
			for (Frame f : Frame.getFrames())
				if (!before.contains(f))
					f.dispose();
		}
		String report = buf.toString("UTF-8");
		String run = report.substring(report.indexOf("Checking equations.."));
		// passes are listed by number; the engine's own messages may come between them
		for (int i = 0; i < 3; i++) {
			assertTrue(run.contains("#" + i + ".. "), run);
			assertFalse(run.contains("test #" + i + ":"), run);
		}
		assertTrue(run.contains("Presentation-to-content differs for test #3: deliberate failure"), run);
		assertTrue(run.contains("Node plus differs from times"), run);
		assertFalse(run.contains("#3.. "), run);
		assertFalse(run.contains("Normalization differs"), run);
		assertTrue(run.contains("Checked 4 equations."), run);
	}

	/** Clicks the button labelled label, as the mouse does. */
	static void click(Container c, String label) {
		Button b = find(c, label);
		b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 2, 2, 1, false));
	}

	private static Button find(Container c, String label) {
		for (Component k : c.getComponents()) {
			if (k instanceof Button && label.equals(((Button) k).getLabel()))
				return (Button) k;
			if (k instanceof Container) {
				Button b = find((Container) k, label);
				if (b != null)
					return b;
			}
		}
		return null;
	}
}
