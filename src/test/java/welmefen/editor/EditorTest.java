/*
 * Runs the editor application against a temporary home folder and checks its start-up key check,
 * the frame's copy, export and save paths, the hand-off of a command line from a second start to a
 * first over a loopback socket, and the functions and layout-property dialogs. setUp points
 * ApplicationInfo.USER_HOME at the folder before each test and restoreHome puts the old value
 * back, so files the tests write there are the ones the code finds. Private methods and static
 * fields are reached by reflection. The Editor objects used for the hand-off are allocated without
 * their constructor, so no key check runs for them.
 */
package welmefen.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.WindowEvent;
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
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.telberen.mathflow.sdk.editor.Gui;

import welmefen.app.Equation;
import welmefen.license.ExpiredFrame;
import welmefen.license.KeyDialogUser;
import welmefen.util.ApplicationInfo;
import welmefen.util.BoxUtilities;
import welmefen.util.EquationUtilities;
import welmefen.util.OptionsInfo;
import welmefen.util.VersionInfo;

/**
 * The WebEQ editor application. Its start checks the key in ~/.webeqrc-35 (here a temporary
 * home folder); behind the check it opens an EditorFrame with the command line, and a second
 * start hands its command line to the first over localhost:5782.
 */
class EditorTest {

	/**
	 * JUnit makes a new folder for each test and deletes it afterwards; it serves as the home
	 * folder.
	 */
	@TempDir
	Path home;

	/**
	 * Stays null when the headless assumption aborts setUp, so restoreHome leaves USER_HOME alone
	 * for a skipped test.
	 */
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
		// The key file has three lines: a key the check refuses, a name and an organisation.
		Files.write(home.resolve(".webeqrc-35"), Arrays.asList("no-such-key", "Jo Tester", "Test Org"));
		// The helper answers the key prompt that the refusal opens, with another key that is also
		// refused; answered() counts its answers.
		KeyDialogUser user = KeyDialogUser.start("Jo Tester", "Test Org", "still-no-key");
		VersionInfo.setProduct("");
		try {
			new Editor(new String[0]);
		} finally {
			// In finally, so the answering helper is stopped even if the constructor throws.
			user.finish();
		}
		assertEquals(1, user.answered());
		ExpiredFrame expired = null;
		// Every open window is scanned, and the last showing ExpiredFrame found is kept.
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
		// The frame is built directly with the file path as its only argument, so no key check is
		// made.
		ef.setVisible(true);
		try {
			ef.eqCopyAsMathML();
			String markup = clipboardText();
			assertTrue(markup.contains("<mi>x</mi>") && markup.contains("<mn>1</mn>"), markup);

			// the MathML export options are applied: content markup
			ef.setMathMLOptions(2, 0, false, false, false, "m:", false);
			ef.eqCopyAsMathML();
			markup = clipboardText();
			// After the options change, the same equation copies as content markup: plus and ci
			// appear instead of presentation tokens.
			assertTrue(markup.contains("<plus/>") && markup.contains("<ci>x</ci>"), markup);

			ef.eqCopyAsApplet();
			String tag = clipboardText();
			assertTrue(tag.startsWith("<applet") && tag.contains("code=\"welmefen.ViewerControl\"")
					&& tag.contains("<param name=\"eq\" value=\"<math>"), tag);

			// save as image, as the dialog's Save does once a file is chosen
			ef.currentSaveDir = home.toString() + File.separator;
			ef.currentSaveFile = "eq.png";
			// eqSaveAsImage is private; called with false, it is expected to write to
			// currentSaveDir plus currentSaveFile, which is where ImageIO reads the PNG back.
			Method save = ef.editorPanel.getClass().getDeclaredMethod("eqSaveAsImage", boolean.class);
			save.setAccessible(true);
			save.invoke(ef.editorPanel, false);
			BufferedImage img = ImageIO.read(home.resolve("eq.png").toFile());
			// These bounds only confirm that something larger than a few pixels was drawn.
			assertTrue(img.getWidth() > 20 && img.getHeight() > 10);
			// The name comes back without its folder.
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
			// An image is saved first, so the frame has a file before New; the dialog below then
			// shows that New dropped it.
			Method save = ef.editorPanel.getClass().getDeclaredMethod("eqSaveAsImage", boolean.class);
			save.setAccessible(true);
			save.invoke(ef.editorPanel, false);
			// the new equation has no file yet, so Save opens the save dialog
			ef.editorPanel.eqNew();
			// invokeLater rather than invokeAndWait: the save dialog is modal and would block the
			// call until closed, so the test polls from its own thread instead.
			SwingUtilities.invokeLater(() -> ef.editorPanel.eqSave());
			EqSaveDialog asked = null;
			// Up to 50 polls of 100 ms, about five seconds, for a showing EqSaveDialog.
			for (int i = 0; i < 50 && asked == null; i++) {
				Thread.sleep(100);
				for (Window w : Window.getWindows())
					if (w instanceof EqSaveDialog && w.isShowing())
						asked = (EqSaveDialog) w;
			}
			assertTrue(asked != null, "Save after New shows the save dialog");
			// Disposing the modal dialog on the event thread lets the queued eqSave return.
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
			// Binding the editor's port first makes this test the running instance, with a backlog
			// of 2 connections.
			first = new ServerSocket(Editor.port, 2, InetAddress.getLoopbackAddress());
		} catch (java.io.IOException busy) {
			// A busy port belongs to another process, so the test is skipped; the return only lets
			// the compiler see first as assigned.
			assumeTrue(false, "port " + Editor.port + " is in use");
			return;
		}
		try {
			// accept waits at most ten seconds and then throws SocketTimeoutException instead of
			// hanging the test.
			first.setSoTimeout(10000);
			Method hand = Editor.class.getDeclaredMethod("findExistingInstance", String[].class);
			hand.setAccessible(true);
			// The array is cast to Object so invoke passes it as the one argument instead of
			// spreading it as varargs.
			Object handed = hand.invoke(editorAsMainMakesIt(), (Object) new String[] { "eq.mml", "-hp", "/opt/webeq" });
			// TRUE means the command line was sent to the listening instance.
			assertEquals(Boolean.TRUE, handed);
			Socket s = first.accept();
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			List<String> args = new ArrayList<String>();
			// One argument per line, read until the sender closes the connection.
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
			// Binding and closing at once shows the port is free, so nothing answers the
			// connection attempt.
			new ServerSocket(Editor.port, 2, InetAddress.getLoopbackAddress()).close();
		} catch (java.io.IOException busy) {
			assumeTrue(false, "port " + Editor.port + " is in use");
		}
		Method hand = Editor.class.getDeclaredMethod("findExistingInstance", String[].class);
		hand.setAccessible(true);
		// FALSE: no instance listens, so this start goes on as the first.
		assertEquals(Boolean.FALSE, hand.invoke(editorAsMainMakesIt(), (Object) new String[] { "eq.mml" }));
	}

	/**
	 * The Editor object main creates, without its constructor: the constructor checks the key
	 * first, and no key is made for the tests.
	 */
	private static Editor editorAsMainMakesIt() throws Exception {
		// allocateInstance builds an Editor with every field at its default value and without
		// running any constructor.
		Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		f.setAccessible(true);
		Object unsafe = f.get(null);
		return (Editor) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, Editor.class);
	}

	private static String clipboardText() throws Exception {
		// Reads the system clipboard as a string; this throws if the clipboard holds no text.
		return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
	}

	/** The functions dialog shows the list saved in the functions file, and Cancel keeps edits out of the next save. */
	@Test
	void functionsDialogShowsTheSavedListAndCancelDropsTheEdits() throws Exception {
		Path file = home.resolve(".mffunctions");
		Files.write(file, Arrays.asList("functions=cos,foo,sin"));
		// fileInfo is static, so the old value is saved here and put back in finally, and later
		// tests see the original file.
		Field info = FunctionsRecognizedDialog.class.getDeclaredField("fileInfo");
		info.setAccessible(true);
		Object savedInfo = info.get(null);
		info.set(null, new OptionsInfo(file.toString()));
		JFrame owner = new JFrame();
		try {
			FunctionsRecognizedDialog d = new FunctionsRecognizedDialog(owner, false);
			assertEquals("cos,foo,sin", FunctionsRecognizedDialog.getCommaSepList());
			d.removeFunction("foo");
			d.addFunction("bar");
			d.cancelButtonClicked();
			// The file still holds the original line, so Cancel kept the removal of foo and the
			// addition of bar out of the save.
			assertTrue(FunctionsRecognizedDialog.writeFunctions(owner));
			assertEquals(Arrays.asList("functions=cos,foo,sin"), Files.readAllLines(file));
			// closing the window drops the edits as Cancel does; OK keeps them
			d.removeFunction("cos");
			d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
			// WINDOW_CLOSING is dispatched straight to the dialog, as the window manager would
			// send it.
			assertEquals("cos,foo,sin", FunctionsRecognizedDialog.getCommaSepList());
			d.removeFunction("cos");
			d.okButtonClicked();
			d.addFunction("bar");
			d.cancelButtonClicked();
			// OK kept the removal of cos; the later addition of bar was cancelled, giving foo,sin.
			assertEquals("foo,sin", FunctionsRecognizedDialog.getCommaSepList());
			// a list set from outside, as an applet's setCommonFunctionsList does, is what is read back
			FunctionsRecognizedDialog.readFunctionsFromString("tan, foo");
			// The input tan, foo comes back as foo,tan: the space is dropped and the names are in
			// alphabetical order.
			assertEquals("foo,tan", FunctionsRecognizedDialog.getCommaSepList());
		} finally {
			owner.dispose();
			info.set(null, savedInfo);
			// The static list fields are reset, functionListCust to an empty array and list_model
			// to null, so the next dialog starts without this test's list; the automatic function
			// names go back to the defaults.
			for (String name : new String[] { "functionListCust", "list_model" }) {
				Field f = FunctionsRecognizedDialog.class.getDeclaredField(name);
				f.setAccessible(true);
				f.set(null, name.equals("list_model") ? null : new String[0]);
			}
			BoxUtilities.setAutoFunctionNameList(BoxUtilities.DEFAULT_FUNCTION_NAMES);
		}
	}

	/**
	 * Layout properties on two fractions: changing only the bevel keeps each one's line thickness,
	 * and a thickness typed in goes on both.
	 */
	@Test
	void layoutOfSeveralFractionsKeepsTheirThickness() throws Exception {
		EditorFrame ef = new EditorFrame(new String[0]);
		ef.setVisible(true);
		try {
			// The dialog work runs inside Gui.call, and its returned array carries both MathML
			// strings out to the assertions.
			String[] m = Gui.call(() -> {
				ef.editorPanel.setMathML("<math><mfrac linethickness=\"2\"><mi>a</mi><mi>b</mi></mfrac>"
						+ "<mfrac linethickness=\"3\"><mi>c</mi><mi>d</mi></mfrac></math>");
				LayoutPropDialog d = new LayoutPropDialog(ef.editorPanel, ef);
				String[] out = new String[2];
				for (int i = 0; i < 2; i++) {
					// Each pass selects the whole equation and rescans it, so the second pass
					// starts from what the first one applied.
					ef.editorPanel.highlight(ef.editorPanel.getMathMLDocument().root);
					d.updateProperties(scan(ef));
					colours(d, "black", "white");
					((JComboBox<?>) Gui.field(d, "beveledChoice")).setSelectedItem("true");
					if (i == 1)
						((JTextField) Gui.field(d, "linethicknessField")).setText("4");
					d.apply();
					out[i] = EquationUtilities.getMathML(ef.editorPanel.getMathMLDocument());
				}
				d.dispose();
				return out;
			});
			// The writer puts attribute values in single quotes, so the checks search for that
			// form.
			assertTrue(m[0].contains("linethickness='2'") && m[0].contains("linethickness='3'") && m[0].contains("bevelled"), m[0]);
			// The split count minus one counts the matches: a text with two matches, as in a4b4c
			// split on 4, gives three pieces.
			assertEquals(2, m[1].split("linethickness='4'").length - 1, m[1]);
		} finally {
			ef.dispose();
		}
	}

	/**
	 * Layout properties: x is coloured (an mstyle and mrow go round it), then the whole row; putting
	 * the row back to black takes off the second mstyle only.
	 */
	@Test
	void layoutUnwrapsTheRowItWrapped() throws Exception {
		EditorFrame ef = new EditorFrame(new String[0]);
		ef.setVisible(true);
		try {
			String[] m = Gui.call(() -> {
				Equation eq = ef.editorPanel.getMathMLDocument();
				ef.editorPanel.setMathML("<math><mi>x</mi><mo>+</mo><mi>y</mi></math>");
				LayoutPropDialog d = new LayoutPropDialog(ef.editorPanel, ef);
				// The first child of the root is the row, and its first child is x.
				ef.editorPanel.highlight(eq.root.getChild(0).getChild(0));
				d.updateProperties(scan(ef));
				colours(d, "red", "white");
				d.apply();
				ef.editorPanel.highlight(eq.root.getChild(0));
				d.updateProperties(scan(ef));
				colours(d, "blue", "white");
				d.apply();
				String wrapped = EquationUtilities.getMathML(eq);
				// After the row was coloured, this path is expected to reach the blue-wrapped row,
				// not x; black is then expected to remove blue and keep red.
				ef.editorPanel.highlight(eq.root.getChild(0).getChild(0));
				d.updateProperties(scan(ef));
				colours(d, "black", "white");
				d.apply();
				d.dispose();
				return new String[] { wrapped, EquationUtilities.getMathML(eq) };
			});
			assertTrue(m[0].contains("blue") && m[0].contains("red"), m[0]);
			assertTrue(m[1].contains("red") && m[1].contains("<mo>+</mo>") && !m[1].contains("blue"), m[1]);
		} finally {
			ef.dispose();
		}
	}

	private static SelectionAttributes scan(EditorFrame ef) {
		// A fresh SelectionAttributes is filled on each call, from the root of the current
		// equation.
		SelectionAttributes sa = new SelectionAttributes();
		sa.scan(ef.editorPanel.getMathMLDocument().root);
		return sa;
	}

	/**
	 * Sets the four fields the tests leave alone besides the colours: display style and script
	 * level to automatic.
	 */
	private static void colours(LayoutPropDialog d, String fg, String bg) throws Exception {
		((JTextField) Gui.field(d, "foregroundField")).setText(fg);
		((JTextField) Gui.field(d, "backgroundField")).setText(bg);
		((JComboBox<?>) Gui.field(d, "displaystyleChoice")).setSelectedItem("automatic");
		((JComboBox<?>) Gui.field(d, "scriptlevelChoice")).setSelectedItem("automatic");
	}
}
