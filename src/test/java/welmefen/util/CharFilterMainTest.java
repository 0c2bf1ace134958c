package welmefen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welmefen.priv.ToolProcess;

class CharFilterMainTest {

	@Test
	void printsEachSampleThroughBothTables(@TempDir Path dir) throws Exception {
		// the program ends with System.exit, so it runs in a JVM of its own
		ToolProcess run = ToolProcess.run(dir.toFile(), true, "welmefen.util.CharFilter");
		assertEquals(0, run.status, run.output);
		String out = run.output.replace("\r", "");
		// no character map file is there, so the built-in tables apply and leave these alone
		assertTrue(out.contains("----------\n<math><mrow><mi>aa&#x03B1;x</mi></mrow></math>\n"
				+ "**********\n<math><mrow><mi>aa&#x03B1;x</mi></mrow></math>\n"), out);
		// entities come back as hexadecimal references
		assertTrue(out.contains("----------\n#x3b9\n**********\n#x3b9\n"
				+ "----------\n#x3b5\n**********\n#x3b5\n"
				+ "----------\n#x3b1\n**********\n#x3b1"), out);
	}
}
