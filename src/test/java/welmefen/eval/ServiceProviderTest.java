package welmefen.eval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The ServiceProvider applet has no user interface: a page's script asks it for an evaluator or a
 * comparator. Browser stands in for the browser's part: it loads the page from a local folder (a
 * file code base), so the applet starts, and hands it the page's parameters.
 */
class ServiceProviderTest {

	static final class Browser implements AppletStub, AppletContext {
		private final URL codeBase;
		private final Map<String, String> params = new HashMap<String, String>();

		Browser(File folder) throws MalformedURLException {
			codeBase = folder.toURI().toURL();
		}

		/** What the browser does for an applet tag: attach the applet to the page and start it. */
		void load(Applet applet) {
			applet.setStub(this);
			applet.init();
			applet.start();
		}

		public boolean isActive() {
			return true;
		}

		public URL getDocumentBase() {
			try {
				return new URL(codeBase, "page.html");
			} catch (MalformedURLException e) {
				return codeBase;
			}
		}

		public URL getCodeBase() {
			return codeBase;
		}

		public String getParameter(String name) {
			return params.get(name.toLowerCase());
		}

		public AppletContext getAppletContext() {
			return this;
		}

		public void appletResize(int width, int height) {
		}

		public AudioClip getAudioClip(URL url) {
			return null;
		}

		public Image getImage(URL url) {
			return null;
		}

		public Applet getApplet(String name) {
			return null;
		}

		public Enumeration<Applet> getApplets() {
			return Collections.emptyEnumeration();
		}

		public void showDocument(URL url) {
		}

		public void showDocument(URL url, String target) {
		}

		public void showStatus(String status) {
		}

		public void setStream(String key, InputStream stream) {
		}

		public InputStream getStream(String key) {
			return null;
		}

		public Iterator<String> getStreamKeys() {
			return Collections.<String>emptyList().iterator();
		}
	}

	ServiceProvider provider;

	@BeforeEach
	void setUp() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "an applet needs a display");
		provider = new ServiceProvider();
		new Browser(new File(System.getProperty("java.io.tmpdir"))).load(provider);
	}

	@Test
	void pageScriptGetsAWorkingEvaluatorAndComparator() {
		Evaluator ev = (Evaluator) provider.getService("evaluator");
		assertTrue(ev.setMathML("<math><mn>3</mn><msup><mi>t</mi><mn>2</mn></msup></math>"));
		assertEquals(12.0, ev.evalAt(2), 0);

		Comparator cmp = (Comparator) provider.getService(" Comparator ");
		cmp.setPrintErrors(false);
		cmp.setMathML("<math><mn>2</mn><mi>x</mi></math>", "<math><mi>x</mi><mo>+</mo><mi>x</mi></math>");
		assertFalse(cmp.compareAsContent());
		assertTrue(cmp.compareAsFunction());

		assertNull(provider.getService("grapher"));
		assertTrue(provider.getError().contains("none of evaluator|comparator"), provider.getError());
	}

	@Test
	void evaluatorMainParsesItsSample() {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			Evaluator.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// main prints only the message of a failure
		assertFalse(captured.toString().contains("Error"), captured.toString());
		assertFalse(captured.toString().contains("Exception"), captured.toString());
	}
}
