/*
 * Tries the licence rules by building a SimpleEditorPanel, a key, a licence-file check or a
 * LicenseSource from a licence string and a licence type, then reading the status or the
 * LicenseException code. The cases are the empty-string trial, an edited trial marker in the
 * preferences, malformed keys, a written licence file and a direct LicenseSource. The marker case
 * runs a separate JVM and reads only its printed output.
 */
package com.telberen.mathflow.sdk.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.telberen.mathflow.sdk.editor.SimpleEditorPanel;

import welmefen.priv.ToolProcess;

/**
 * The licence rules that decide whether an SDK editor starts, tried through the editors'
 * constructors as the programs call them (LicenseSource serves only the SDK's own classes).
 */
class LicenseRulesTest implements LicenseConstants {

	/**
	 * A fresh folder for each test, used by the separate JVM and for the written licence file.
	 */
	@TempDir
	Path dir;

	@Test
	void anEmptyLicenceStringGivesThe30DayTrial() throws LicenseException {
		// An empty string with the key type starts the trial instead of throwing.
		SimpleEditorPanel panel = new SimpleEditorPanel("", TELBEREN_KEY);
		assertTrue(panel.setMathML("<math><mi>x</mi></math>"));
		int days = TrialLicense.getDaysRemaining("Simple");
		// The trial count for "Simple" is read after the panel has started; either 30 or 29 is
		// accepted.
		assertTrue(days == 30 || days == 29, "days left: " + days);
	}

	@Test
	void anAlteredTrialMarkerRefuses() throws Exception {
		// a JVM of its own, whose preferences root is its folder
		ToolProcess run = ToolProcess.run(dir.toFile(), true, AlteredMarker.class.getName());
		// The child prints one line, so its output must end with the refusal and the expired code.
		assertTrue(run.output.endsWith("refused " + LICENSE_EXPIRED + "\n"), run.output);
	}

	/** Puts a Simple editor trial marker whose checksum is wrong, then builds the editor. */
	static class AlteredMarker {
		public static void main(String[] args) {
			// Milliseconds since the epoch divided by 86,400,000 give whole days; adding 10 names
			// a day ten days ahead.
			long later = System.currentTimeMillis() / (24L * 60 * 60 * 1000) + 10;
			// Written under the child JVM's user preferences root before the editor is built.
			Preferences.userRoot().put("Options2.19753", "z1z" + later + "z1z");
			try {
				new SimpleEditorPanel("", TELBEREN_KEY);
				System.out.println("started");
			} catch (LicenseException e) {
				System.out.println("refused " + e.getCode());
			}
			// Exits explicitly, so no AWT thread the editor may have started keeps the child
			// running.
			System.exit(0);
		}
	}

	@Test
	void aMalformedKeyRefuses() {
		// The placeholder key is rejected as invalid for the simple editor.
		assertEquals(LICENSE_INVALID, new TelberenKey("YOUR-LICENSE-KEY").getLicenseStatus(SIMPLE_EDITOR));
		// A key of this shorter form is also invalid.
		assertEquals(LICENSE_INVALID, new TelberenKey("MFSA2-201231").getLicenseStatus(SIMPLE_EDITOR));
		LicenseException e = assertThrows(LicenseException.class,
				() -> new SimpleEditorPanel("YOUR-LICENSE-KEY", TELBEREN_KEY));
		assertEquals(LICENSE_INVALID, e.getCode());
	}

	@Test
	void theFlexlmStandInRefuses() throws IOException {
		File lic = dir.resolve("telberen.lic").toFile();
		FileWriter w = new FileWriter(lic);
		// A licence file with a server line, a vendor line and two features signed 0.
		w.write("SERVER this_host ANY 27000\nVENDOR telberen\n"
				+ "FEATURE SimpleEditor telberen 6.0 permanent 1 SIGN=0\n"
				+ "FEATURE StructureEditor telberen 6.0 permanent 1 SIGN=0\n");
		// Closed before any check reads the file.
		w.close();
		// The file exists and names the structure editor, yet the feature is reported as not
		// available.
		assertEquals(LICENSE_NOT_AVAILABLE, new FlexlmLicense(lic.getPath()).getLicenseStatus(STRUCTURE_EDITOR));
		// A path with no file behind it gives invalid, not not-available.
		assertEquals(LICENSE_INVALID, new FlexlmLicense(dir.resolve("none.lic").toString()).getLicenseStatus(STRUCTURE_EDITOR));
		LicenseException e = assertThrows(LicenseException.class, () -> new SimpleEditorPanel(lic.getPath(), FLEXLM_LIC));
		// Through the editor's constructor, the licence file is refused as invalid.
		assertEquals(LICENSE_INVALID, e.getCode());
	}

	@Test
	void onlyTheSdksOwnClassesGetALicenceSource() {
		// Called from a test class, even an empty trial string is refused.
		assertThrows(LicenseException.class, () -> new LicenseSource("", TELBEREN_KEY));
	}
}
