/*
 * Captures what BoxUtilities.main prints for "1 2 3pt" by replacing System.out with a UTF-8
 * buffer, restoring it in finally. The output is compared after platform line separators become
 * "\n". The expected text shows that bare numbers get em for columnspacing, ex for rowspacing, em
 * then ex for framespacing, and no unit for minsize, while "3pt" keeps its unit each time.
 */
package welmefen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class BoxUtilitiesMainTest {

	@Test
	void printsTheUnitsEachSpacingAttributeGivesBareNumbers() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			BoxUtilities.main(new String[] { "1 2 3pt" });
		} finally {
			System.setOut(out);
		}
		assertEquals("1 2 3pt\n"
				+ "for columnspacing: \n1em 2em 3pt\n"
				+ "for rowspacing: \n1ex 2ex 3pt\n"
				+ "for framespacing: \n1em 2ex 3pt\n"
				+ "for minsize: \n1 2 3pt\n",
				buf.toString("UTF-8").replace(System.getProperty("line.separator"), "\n"));
	}
}
