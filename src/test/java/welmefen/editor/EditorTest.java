package welmefen.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welmefen.license.ExpiredFrame;
import welmefen.license.KeyDialogUser;
import welmefen.util.ApplicationInfo;
import welmefen.util.VersionInfo;

/**
 * The WebEQ editor application. Its start checks the key in ~/.webeqrc-35 (here a temporary
 * home folder); behind the check it opens an EditorFrame with the command line, and a second
 * start hands its command line to the first over localhost:5782.
 */
class EditorTest {

	@TempDir
	Path home;

	private String savedHome;

	@BeforeEach
	void setUp() {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the editor needs a display");
		savedHome = ApplicationInfo.USER_HOME;
		ApplicationInfo.USER_HOME = home.toString() + File.separator;
	}

	@AfterEach
	void restoreHome() {
		if (savedHome != null)
			ApplicationInfo.USER_HOME = savedHome;
	}

	@Test
	void aRefusedKeyEndsInTheExpiredFrame() throws Exception {
		Files.write(home.resolve(".webeqrc-35"), Arrays.asList("no-such-key", "Jo Tester", "Test Org"));
		KeyDialogUser user = KeyDialogUser.start("Jo Tester", "Test Org", "still-no-key");
		VersionInfo.setProduct("");
		try {
			new Editor(new String[0]);
		} finally {
			user.finish();
		}
		assertEquals(1, user.answered());
		ExpiredFrame expired = null;
		for (Window w : Window.getWindows())
			if (w instanceof ExpiredFrame && w.isShowing())
				expired = (ExpiredFrame) w;
		assertTrue(expired != null, "the expired-licence frame is shown");
		assertEquals("Your WebEQ license key is Invalid or Expired.",
				((JLabel) expired.getContentPane().getComponent(0)).getText());
		expired.dispose();
	}

	@Test
	void behindTheKeyCheckTheFrameOpensTheFileAndExportsIt() throws Exception {
		File mml = home.resolve("eq.mml").toFile();
		Files.write(mml.toPath(), Arrays.asList("<math><mi>x</mi><mo>+</mo><mn>1</mn></math>"));
		// what Editor does once the key is accepted
		EditorFrame ef = new EditorFrame(new String[] { mml.getPath() });
		ef.setVisible(true);
		try {
			ef.eqCopyAsMathML();
			String markup = clipboardText();
			assertTrue(markup.contains("<mi>x</mi>") && markup.contains("<mn>1</mn>"), markup);

			// the MathML export options are applied: content markup
			ef.setMathMLOptions(2, 0, false, false, false, "m:", false);
			ef.eqCopyAsMathML();
			markup = clipboardText();
			assertTrue(markup.contains("<plus/>") && markup.contains("<ci>x</ci>"), markup);

			ef.eqCopyAsApplet();
			String tag = clipboardText();
			assertTrue(tag.startsWith("<applet") && tag.contains("code=\"welmefen.ViewerControl\"")
					&& tag.contains("<param name=\"eq\" value=\"<math>"), tag);

			// save as image, as the dialog's Save does once a file is chosen
			ef.currentSaveDir = home.toString() + File.separator;
			ef.currentSaveFile = "eq.png";
			Method save = ef.editorPanel.getClass().getDeclaredMethod("eqSaveAsImage", boolean.class);
			save.setAccessible(true);
			save.invoke(ef.editorPanel, false);
			BufferedImage img = ImageIO.read(home.resolve("eq.png").toFile());
			assertTrue(img.getWidth() > 20 && img.getHeight() > 10);
			assertEquals("eq.png", ef.getImageName());
		} finally {
			ef.dispose();
		}
	}

	@Test
	void saveAfterNewAsksWhereToSave() throws Exception {
		EditorFrame ef = new EditorFrame(new String[0]);
		ef.setVisible(true);
		try {
			ef.currentSaveDir = home.toString() + File.separator;
			ef.currentSaveFile = "eq.png";
			Method save = ef.editorPanel.getClass().getDeclaredMethod("eqSaveAsImage", boolean.class);
			save.setAccessible(true);
			save.invoke(ef.editorPanel, false);
			// the new equation has no file yet, so Save opens the save dialog
			ef.editorPanel.eqNew();
			SwingUtilities.invokeLater(() -> ef.editorPanel.eqSave());
			EqSaveDialog asked = null;
			for (int i = 0; i < 50 && asked == null; i++) {
				Thread.sleep(100);
				for (Window w : Window.getWindows())
					if (w instanceof EqSaveDialog && w.isShowing())
						asked = (EqSaveDialog) w;
			}
			assertTrue(asked != null, "Save after New shows the save dialog");
			SwingUtilities.invokeAndWait(asked::dispose);
		} finally {
			ef.dispose();
		}
	}

	@Test
	void aSecondStartHandsItsArgumentsToTheFirstOnLoopback() throws Exception {
		assumeTrue(InetAddress.getLocalHost().isLoopbackAddress(), "localhost must be the loopback interface");
		ServerSocket first;
		try {
			first = new ServerSocket(Editor.port, 2, InetAddress.getLoopbackAddress());
		} catch (java.io.IOException busy) {
			assumeTrue(false, "port " + Editor.port + " is in use");
			return;
		}
		try {
			first.setSoTimeout(10000);
			Method hand = Editor.class.getDeclaredMethod("findExistingInstance", String[].class);
			hand.setAccessible(true);
			Object handed = hand.invoke(editorAsMainMakesIt(), (Object) new String[] { "eq.mml", "-hp", "/opt/webeq" });
			assertEquals(Boolean.TRUE, handed);
			Socket s = first.accept();
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			List<String> args = new ArrayList<String>();
			for (String line = in.readLine(); line != null; line = in.readLine())
				args.add(line);
			s.close();
			assertEquals(Arrays.asList("eq.mml", "-hp", "/opt/webeq"), args);
		} finally {
			first.close();
		}
	}

	/** Without a first instance the start opens its own editor. */
	@Test
	void withNoFirstInstanceTheStartIsTheFirst() throws Exception {
		assumeTrue(InetAddress.getLocalHost().isLoopbackAddress(), "localhost must be the loopback interface");
		try {
			new ServerSocket(Editor.port, 2, InetAddress.getLoopbackAddress()).close();
		} catch (java.io.IOException busy) {
			assumeTrue(false, "port " + Editor.port + " is in use");
		}
		Method hand = Editor.class.getDeclaredMethod("findExistingInstance", String[].class);
		hand.setAccessible(true);
		assertEquals(Boolean.FALSE, hand.invoke(editorAsMainMakesIt(), (Object) new String[] { "eq.mml" }));
	}

	/**
	 * The Editor object main creates, without its constructor: the constructor checks the key
	 * first, and no key is made for the tests.
	 */
	private static Editor editorAsMainMakesIt() throws Exception {
		Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		f.setAccessible(true);
		Object unsafe = f.get(null);
		return (Editor) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, Editor.class);
	}

	private static String clipboardText() throws Exception {
		return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
	}
}
