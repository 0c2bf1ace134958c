package welmefen.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welmefen.priv.ToolProcess;

class MathFlowLicenseMainTest {

	@Test
	void reportsThatThereIsNoValidLicense(@TempDir Path dir) throws Exception {
		// a JVM of its own, so that no licence source set by other tests is seen
		ToolProcess run = ToolProcess.run(dir.toFile(), true, "welmefen.license.MathFlowLicense");
		assertEquals(0, run.status, run.output);
		String out = run.output.replace("\r", "");
		assertTrue(out.contains("Your MathFlow license file seems to be missing or invalid.\n"
				+ "It should be telberen.lic\n"), out);
		// then the system properties, one per line
		assertTrue(out.contains("java.version=" + System.getProperty("java.version") + "\n"), out);
	}
}
