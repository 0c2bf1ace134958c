/*
 * Builds a Publisher and its PublisherFrame without Publisher.main, filling the private fields
 * scanner, sopts, uiopts and pf by reflection. setUp points ApplicationInfo.USER_HOME at a
 * temporary directory, and tearDown restores it and disposes the frame, the windows it owns and
 * any OutputHandler window. The first test counts the menu items, fills the form and clicks OK. It
 * then checks the options the frame wrote, the key error and the empty output. The second test
 * checks that the two error-output check boxes exclude each other.
 */
package welmefen.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenuBar;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welmefen.app.Handler;
import welmefen.util.ApplicationInfo;
import welmefen.util.OutputHandler;

/**
 * The Publisher window, built as Publisher.main builds it once its key check has passed (no key
 * is made here, so its scanner then refuses to convert, as it does for any run without a key).
 */
class PublisherTest {

	/**
	 * A fresh temporary directory per test, used as USER_HOME and as the place of the output file.
	 */
	@TempDir
	Path home;

	private String savedHome;
	private PublisherFrame pf;

	@BeforeEach
	void setUp() {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the publisher needs a display");
		// If the assumption skipped the test, savedHome stays null and tearDown leaves USER_HOME
		// alone.
		savedHome = ApplicationInfo.USER_HOME;
		ApplicationInfo.USER_HOME = home.toString() + File.separator;
	}

	@AfterEach
	void tearDown() {
		if (savedHome != null)
			ApplicationInfo.USER_HOME = savedHome;
		// Window.getWindows holds windows from earlier tests too, so only this test's frame, its
		// owned windows and output windows are disposed.
		for (Window w : Window.getWindows())
			if (w == pf || w.getOwner() == pf || w instanceof OutputHandler)
				w.dispose();
	}

	/**
	 * getDeclaredField looks only in the object's own class, so the field must be declared there
	 * and not inherited.
	 */
	private static Object get(Object o, String field) throws Exception {
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(o);
	}

	private static void set(Object o, String field, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(o, value);
	}

	@Test
	void theFormIsPublishedThroughTheScanner() throws Exception {
		Publisher p = new Publisher();
		Handler h = new Handler();
		// The handler gets the publisher as its first parameter, and the scanner below is built on
		// this handler.
		h.setParameters(p, null);
		set(p, "scanner", new Scanner(h));
		set(p, "sopts", new ScannerOptions());
		set(p, "uiopts", new UIOptions());
		pf = new PublisherFrame(p, new String[0]);
		set(p, "pf", pf);
		// With an empty key the scanner refuses to convert, which is what the last assertions
		// expect.
		p.getScannerOptions().setKeyString("");

		JMenuBar bar = pf.getJMenuBar();
		assertEquals(4, bar.getMenu(0).getItemCount());   // two selections, a separator, Quit
		assertEquals(4, bar.getMenu(1).getItemCount());   // the four option dialogs
		assertEquals(3, bar.getMenu(2).getItemCount());   // help, a separator, About

		// The output file is inside the temporary home.
		File out = home.resolve("out.html").toFile();
		((JRadioButton) get(pf, "cb_textarea")).setSelected(true);
		((JTextArea) get(pf, "t_src")).setText("<p>$x^2$</p>");
		((JTextField) get(pf, "t_outfile")).setText(out.getPath());
		((JComboBox<?>) get(pf, "c_output_type")).setSelectedIndex(0);   // Viewer Control Applets
		// Publishes from the form as it now stands: a text-area source, the given output file and
		// the first output type.
		pf.okButtonClicked();

		ScannerOptions so = p.getScannerOptions();
		// The settings written into ScannerOptions: parser auto, applet tags on and images off for
		// the first output type.
		assertEquals("auto", so.getParser());
		assertTrue(so.getWriteAppletTags());
		assertFalse(so.getDoImages());
		assertTrue(so.getErr().getString().contains("Key not valid"), so.getErr().getString());
		// Either no output file was created or it is empty.
		assertTrue(!out.exists() || Files.size(out.toPath()) == 0);
	}

	@Test
	void theTwoErrorOutputsTakeTurns() throws Exception {
		Publisher p = new Publisher();
		set(p, "sopts", new ScannerOptions());
		set(p, "uiopts", new UIOptions());
		// This test needs only the frame, so scanner and pf are left unset.
		pf = new PublisherFrame(p, new String[0]);
		Object tod = get(pf, "tod");
		JCheckBox toFile = (JCheckBox) get(tod, "cb_file_errors");
		JCheckBox toHTML = (JCheckBox) get(tod, "cb_HTML_errors");
		// HTML errors start selected. Each click on one box selects it and clears the other.
		assertTrue(toHTML.isSelected());
		toFile.doClick();
		assertTrue(toFile.isSelected());
		assertFalse(toHTML.isSelected());
		toHTML.doClick();
		assertTrue(toHTML.isSelected());
		assertFalse(toFile.isSelected());
	}
}
