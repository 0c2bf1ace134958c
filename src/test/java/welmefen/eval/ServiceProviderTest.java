package welmefen.eval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welmefen.AppletPage;

/**
 * The ServiceProvider applet has no user interface: a page's script asks it for an evaluator or a
 * comparator. AppletPage stands in for the browser's part: it loads the page from a local folder
 * (a file code base), so the applet starts.
 */
class ServiceProviderTest {

	ServiceProvider provider;
	AppletPage page;

	@BeforeEach
	void setUp() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "an applet needs a display");
		page = new AppletPage(new File(System.getProperty("java.io.tmpdir")));
		provider = page.open(new ServiceProvider(), 1, 1);
	}

	@AfterEach
	void tearDown() {
		if (page != null)
			page.close();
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
