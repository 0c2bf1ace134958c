/*
 * Calls StringsReporter.main in this JVM on a sample source tree while standard output is
 * captured. It checks the findings for Sample.java, that Skipped.java never appears, and the
 * closing counts.
 */
package welmefen.priv.externalizing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class StringsReporterTest {

	@Test
	void listsStringsNotRoutedThroughMessages() throws Exception {
		File base = new File("src/test/resources/welmefen/priv/externalizing/sources/welmefen");
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			StringsReporter.main(new String[] { base.getPath() });
		} finally {
			// System.out is restored in finally, so a failing run does not leave later tests
			// writing into the buffer.
			System.setOut(out);
		}
		String report = buf.toString("UTF-8").replace("\r", "");
		assertTrue(report.contains("Sample.java\n"
				+ "#8:\n(unhandled String) not routed\n"
				+ "#9:\n(missing key) welmefen.sample.Missing from the bundle\n"
				+ "#11:\n(index out of range) //$NON-NLS-2$\n(unhandled String) x\n"), report);
		// the priv folder is left out
		assertFalse(report.contains("Skipped.java"), report);
		// The totals agree with the findings above: one missing key, two unhandled strings and one
		// bad marker.
		assertTrue(report.contains("all strings     = 4\n"
				+ "externalized    = 1\n"
				+ "ignored         = 2\n"
				+ "Errors:\n"
				+ "missing keys    = 1\n"
				+ "unhandled       = 2\n"
				+ "bad $NON-NLS-n$ = 1\n"), report);
	}
}
