/*
 * Runs MessagesChecker headless on a prepared folder, given as both working directory and
 * argument, and matches its report of exactly three problems, each listed with its #n, kind and
 * key.
 */
package welmefen.priv.externalizing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import welmefen.priv.ToolProcess;

class MessagesCheckerTest {

	@Test
	void reportsDuplicateUnescapedAndMalformedLines() throws Exception {
		File dir = new File("src/test/resources/welmefen/priv/externalizing/checker").getAbsoluteFile();
		ToolProcess run = ToolProcess.run(dir, true, "welmefen.priv.externalizing.MessagesChecker", dir.getPath());
		assertEquals(0, run.status, run.output);
		// Carriage returns are dropped so the expected text, written with \n, matches on any
		// platform.
		String out = run.output.replace("\r", "");
		assertTrue(out.contains("Found 3 problems:\n"
				+ "#5\t (duplicate) -->\twelmefen.sample.Insert\n"
				+ "#6\t (unescaped@21) -->\twelmefen.sample.Save file\n"
				+ "#7\t (malformed) -->\twelmefen.sample.no value here\n"), out);
	}
}
