/*
 * Drives each editor applet through one sequence in an AppletPage. The page's mathML parameter
 * must appear in getMathML, then set, image, metric, empty and clear calls are tried. Script gives
 * tryApplet a single view of the applet classes; each test wraps its applet in an anonymous
 * adapter. Two extra tests cover a page whose code base reports a remote host and a placeholder
 * licKey, and the structure applet's source-view File menu.
 */
package com.telberen.mathflow.sdk.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Image;
import java.io.File;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import welmefen.AppletPage;
import welmefen.resources.Messages;

/**
 * The three editor applets in a page kept in a local folder (the browser's part is
 * welmefen.AppletPage): the page's parameters reach the editor, and the methods a page's script
 * calls work. A local code base needs no licence, by the product's own rule; a page from another
 * host must bring a valid key.
 */
class EditorAppletsTest {

	/**
	 * This equation differs from the page's a - b parameter, so reading it back proves that
	 * setMathML replaced the content.
	 */
	static final String MML = "<math><msqrt><mi>x</mi></msqrt><mo>+</mo><mn>1</mn></math>";

	/**
	 * Lists the page-script methods shared by the three applets, with point sizes given as int or
	 * String as each applet method takes them.
	 */
	interface Script {
		void setMathML(String mml);
		String getMathML();
		Image getEquationImage(int pointSize, String background);
		int getPreferredWidthAt(String pointSize);
		int getPreferredAscentAt(String pointSize);
		boolean isEquationEmpty();
		void clearEquation();
	}

	/** Opens the applet in a page with its mathML parameter, runs the page's script, closes the page. */
	static void tryApplet(JApplet applet, Script script) throws Exception {
		AppletPage page = new AppletPage(new File("."))
				.param("mathML", "<math><mi>a</mi><mo>-</mo><mi>b</mi></math>");
		// The page is opened at 700 by 400 and is closed in finally, so a failed assertion never
		// leaves it open.
		Gui.run(() -> page.open(applet, 700, 400));
		try {
			assertTrue(Gui.call(() -> applet.isShowing()));
			// The equation from the page's mathML parameter must already be loaded when the applet
			// shows.
			assertTrue(Gui.call(() -> script.getMathML()).contains("<mi>b</mi>"));

			Gui.run(() -> script.setMathML(MML));
			String mml = Gui.call(() -> script.getMathML());
			assertTrue(mml.contains("<msqrt>") && mml.contains("<mn>1</mn>"), mml);
			Image image = Gui.call(() -> script.getEquationImage(18, "#ffffff"));
			assertTrue(image.getWidth(null) > 10 && image.getHeight(null) > 10);
			// The metric queries take the point size as the string "18", as a page script passes
			// it.
			assertTrue(script.getPreferredWidthAt("18") > 10 && script.getPreferredAscentAt("18") > 0);

			assertFalse(Gui.call(() -> script.isEquationEmpty()));
			Gui.run(() -> script.clearEquation());
			// isEquationEmpty must go from false to true across clearEquation.
			assertTrue(Gui.call(() -> script.isEquationEmpty()));
		} finally {
			Gui.run(() -> page.close());
		}
	}

	@Test
	void simpleEditorApplet() throws Exception {
		final SimpleEditorApplet a = Gui.call(() -> new SimpleEditorApplet());
		tryApplet(a, new Script() {
			public void setMathML(String mml) { a.setMathML(mml); }
			public String getMathML() { return a.getMathML(); }
			public Image getEquationImage(int pt, String bg) { return a.getEquationImage(pt, bg); }
			public int getPreferredWidthAt(String pt) { return a.getPreferredWidthAt(pt); }
			public int getPreferredAscentAt(String pt) { return a.getPreferredAscentAt(pt); }
			public boolean isEquationEmpty() { return a.isEquationEmpty(); }
			public void clearEquation() { a.clearEquation(); }
		});
	}

	@Test
	void anAppletServedFromAnotherHostIsRefusedAMalformedKey() throws Exception {
		final URL remote = new URL("http://www.example.com/math/");
		// Overriding getCodeBase makes the page report a remote code base while its files stay
		// local, and licKey carries a placeholder key.
		AppletPage page = new AppletPage(new File(".")) {
			public URL getCodeBase() {
				return remote;
			}
		}.param("licKey", "YOUR-LICENSE-KEY");
		SimpleEditorApplet a = Gui.call(() -> new SimpleEditorApplet());
		// open is queued with Gui.later rather than run, so the test can go on to find the licence
		// error pane and press OK on it.
		Gui.later(() -> page.open(a, 500, 300));
		Gui.waitFor(() -> Gui.optionPane() != null, "the licence error");
		JOptionPane pane = Gui.call(Gui::optionPane);
		// The pane message must start with the licence text naming the Simple Editor.
		assertTrue(String.valueOf(pane.getMessage()).startsWith("The license for Simple Editor"), String.valueOf(pane.getMessage()));
		Gui.run(() -> Gui.button(pane, "OK").doClick());
		Gui.waitFor(() -> Gui.optionPane() == null, "the error to close");
		Gui.run(() -> a.setMathML(MML)); // ignored without a licence
		Gui.run(() -> page.close());
	}

	@Test
	void styleEditorApplet() throws Exception {
		final StyleEditorApplet a = Gui.call(() -> new StyleEditorApplet());
		tryApplet(a, new Script() {
			public void setMathML(String mml) { a.setMathML(mml); }
			public String getMathML() { return a.getMathML(); }
			public Image getEquationImage(int pt, String bg) { return a.getEquationImage(pt, bg); }
			public int getPreferredWidthAt(String pt) { return a.getPreferredWidthAt(pt); }
			public int getPreferredAscentAt(String pt) { return a.getPreferredAscentAt(pt); }
			public boolean isEquationEmpty() { return a.isEquationEmpty(); }
			public void clearEquation() { a.clearEquation(); }
		});
	}

	/** The applet has no OK for Exit to run: its source view's File menu holds New alone. */
	@Test
	void structureAppletsSourceMenuOffersNoExit() throws Exception {
		final StructureEditorApplet a = Gui.call(() -> new StructureEditorApplet());
		AppletPage page = new AppletPage(new File("."));
		Gui.run(() -> page.open(a, 700, 400));
		try {
			// sourceMenubar is read from the applet by field name. Its first menu must be File and
			// hold exactly one item, New.
			JMenu file = Gui.call(() -> ((JMenuBar) Gui.field(a, "sourceMenubar")).getMenu(0));
			assertEquals(Messages.getString("File"), file.getText());
			assertEquals(1, file.getMenuComponentCount());
			assertEquals(Messages.getString("New"), file.getItem(0).getText());
		} finally {
			Gui.run(() -> page.close());
		}
	}

	@Test
	void structureEditorApplet() throws Exception {
		final StructureEditorApplet a = Gui.call(() -> new StructureEditorApplet());
		tryApplet(a, new Script() {
			public void setMathML(String mml) { a.setMathML(mml); }
			public String getMathML() { return a.getMathML(); }
			public Image getEquationImage(int pt, String bg) { return a.getEquationImage(pt, bg); }
			public int getPreferredWidthAt(String pt) { return a.getPreferredWidthAt(pt); }
			public int getPreferredAscentAt(String pt) { return a.getPreferredAscentAt(pt); }
			public boolean isEquationEmpty() { return a.isEquationEmpty(); }
			public void clearEquation() { a.clearEquation(); }
		});
	}
}
