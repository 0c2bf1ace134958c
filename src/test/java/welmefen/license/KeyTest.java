package welmefen.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welmefen.util.ApplicationInfo;

/**
 * The WebEQ key check: License refuses keys of the wrong form, length or family, and Key asks for
 * the registration through KeyInputDialog when the key file is missing or its key is refused. No
 * key is made here; the key file lives in a temporary home folder.
 */
class KeyTest {

	@TempDir
	Path home;

	private String savedHome;

	@BeforeEach
	void pointHomeAtTempFolder() {
		savedHome = ApplicationInfo.USER_HOME;
		ApplicationInfo.USER_HOME = home.toString() + File.separator;
	}

	@AfterEach
	void restoreHome() {
		ApplicationInfo.USER_HOME = savedHome;
	}

	private static boolean accepted(String key) {
		return new License(key, 853973).keyIsValid();
	}

	@Test
	void malformedKeysAreRefused() {
		assertFalse(accepted(""));
		assertFalse(accepted("this is not a key!!"));
		// right length, but the dashes are not where the number and the check code meet
		assertFalse(accepted("WEQE350x123456xABCDE"));
		// the registration number must be numeric
		assertFalse(accepted("WEQE350-12A456-ABCDE"));
		// right form, wrong check code
		assertFalse(accepted("WEQE350-123456-ABCDE"));
	}

	@Test
	void keysOfTheWrongLengthAreRefused() {
		assertFalse(accepted("WQ350-123456-ABCD"));      // 17 characters
		assertFalse(accepted("WEQEX3500-123456-ABCDE")); // 22 characters
	}

	@Test
	void theAlwaysRefusedKeysAreRefused() {
		assertFalse(accepted("WBQB300-000001-12345"));
		assertFalse(accepted("WEQE300-000001-12345"));
		// the 3.5 beta key ran out on 1 October 2003
		assertFalse(accepted("WEQB350-000001-128AY"));
	}

	@Test
	void withoutKeyFileTheUserIsAskedAndARefusedKeyGivesInvalid() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the key dialog needs a display");
		KeyDialogUser user = KeyDialogUser.start("Jo Tester", "Test Org", "WEQE350-123456-ABCDE");
		int status;
		try {
			status = new Key().getLicenseStatus();
		} finally {
			user.finish();
		}
		assertEquals(Key.LICENSE_INVALID, status);
		// asked once for the missing file, once more after the refused key
		assertEquals(2, user.answered());
		List<String> lines = Files.readAllLines(home.resolve(".webeqrc-35"));
		assertEquals(Arrays.asList("WEQE350-123456-ABCDE", "Jo Tester", "Test Org"), lines);
	}
}
