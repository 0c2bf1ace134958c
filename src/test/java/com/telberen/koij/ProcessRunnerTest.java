/*
 * Checks that ProcessRunner.execute returns a command's standard output even when the command
 * first writes a megabyte of zeros to standard error. If that stream were left undrained, the
 * child would block writing to it, and the 30-second preemptive timeout turns such a hang into a
 * failure.
 */
package com.telberen.koij;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessRunnerTest {

	@Test
	void commandWritingMuchToStandardErrorStillReturnsItsOutput(@TempDir Path dir) throws Exception {
		// Skipped rather than failed where /bin/sh is missing, since the script needs a POSIX
		// shell.
		assumeTrue(new File("/bin/sh").canExecute(), "needs a POSIX shell");
		// far more than a pipe holds
		Path script = dir.resolve("noisy.sh");
		Files.write(script, "head -c 1000000 /dev/zero >&2\necho done\n".getBytes("UTF-8"));
		String out = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> ProcessRunner.execute("/bin/sh %s", script));
		// The trim drops the newline that echo adds, so only "done" is compared.
		assertEquals("done", out.trim());
	}
}
