package welmefen.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class MessagesMainTest {

	@Test
	void printsTheSamplesAndWrapsTheLongLine() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			Messages.main(new String[0]);
		} finally {
			System.setOut(out);
			// main switches to Spanish; later users get the default back
			Messages.setLocale(Locale.getDefault());
		}
		String[] lines = buf.toString("UTF-8").split("\r?\n");
		assertEquals("use -migajas to specify a MathML filename or -ricos to specify the MathML directly", lines[0]);
		assertEquals("Methinks \"faa\" is not a valid fee argument. Will use fii as the default background color.", lines[4]);
		// the line printed as is, then the same text wrapped five times with growing indents
		String text = lines[8];
		int i = 9;
		for (String indent : new String[] { "", "   ", "      ", "         ", "            " }) {
			StringBuilder joined = new StringBuilder();
			// Lines are taken until the rejoined length reaches the text's, so the pieces of one
			// copy never run into the next copy.
			while (joined.length() < text.length()) {
				String line = lines[i++];
				assertTrue(line.startsWith(indent) && line.length() <= 78, line);
				if (joined.length() > 0)
					joined.append(' ');
				joined.append(line.substring(indent.length()));
			}
			assertEquals(text, joined.toString());
		}
		// The five copies must use up all the output.
		assertEquals(lines.length, i);
	}
}
