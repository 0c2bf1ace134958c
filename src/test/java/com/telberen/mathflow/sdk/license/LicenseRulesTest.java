package com.telberen.mathflow.sdk.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.telberen.mathflow.sdk.editor.SimpleEditorPanel;

/**
 * The licence rules that decide whether an SDK editor starts, tried through the editors'
 * constructors as the programs call them (LicenseSource serves only the SDK's own classes).
 */
class LicenseRulesTest implements LicenseConstants {

	@TempDir
	Path dir;

	@BeforeEach
	void freshTrial() {
		TrialPrefs.begin();
	}

	@AfterEach
	void restoreTrial() {
		TrialPrefs.end();
	}

	@Test
	void anEmptyLicenceStringGivesThe30DayTrial() throws LicenseException {
		SimpleEditorPanel panel = new SimpleEditorPanel("", TELBEREN_KEY);
		assertTrue(panel.setMathML("<math><mi>x</mi></math>"));
		int days = TrialLicense.getDaysRemaining("Simple");
		assertTrue(days == 30 || days == 29, "days left: " + days);
	}

	@Test
	void anExpiredTrialRefuses() {
		int yesterday = TrialPrefs.today() - 1;
		TrialPrefs.putMarker(TrialPrefs.SIMPLE, yesterday, 1, TrialPrefs.checksum(yesterday, 1));
		LicenseException e = assertThrows(LicenseException.class, () -> new SimpleEditorPanel("", TELBEREN_KEY));
		assertEquals(LICENSE_EXPIRED, e.getCode());
		assertEquals(0, TrialLicense.getDaysRemaining("Simple"));
	}

	@Test
	void anAlteredTrialMarkerRefuses() {
		int later = TrialPrefs.today() + 10;
		TrialPrefs.putMarker(TrialPrefs.SIMPLE, later, 1, TrialPrefs.checksum(later, 1) + 3);
		LicenseException e = assertThrows(LicenseException.class, () -> new SimpleEditorPanel("", TELBEREN_KEY));
		assertEquals(LICENSE_EXPIRED, e.getCode());
	}

	@Test
	void aMalformedKeyRefuses() {
		assertEquals(LICENSE_INVALID, new TelberenKey("YOUR-LICENSE-KEY").getLicenseStatus(SIMPLE_EDITOR));
		assertEquals(LICENSE_INVALID, new TelberenKey("MFSA2-201231").getLicenseStatus(SIMPLE_EDITOR));
		LicenseException e = assertThrows(LicenseException.class,
				() -> new SimpleEditorPanel("YOUR-LICENSE-KEY", TELBEREN_KEY));
		assertEquals(LICENSE_INVALID, e.getCode());
	}

	@Test
	void theFlexlmStandInRefuses() throws IOException {
		File lic = dir.resolve("telberen.lic").toFile();
		FileWriter w = new FileWriter(lic);
		w.write("SERVER this_host ANY 27000\nVENDOR telberen\n"
				+ "FEATURE SimpleEditor telberen 6.0 permanent 1 SIGN=0\n"
				+ "FEATURE StructureEditor telberen 6.0 permanent 1 SIGN=0\n");
		w.close();
		assertEquals(LICENSE_NOT_AVAILABLE, new FlexlmLicense(lic.getPath()).getLicenseStatus(STRUCTURE_EDITOR));
		assertEquals(LICENSE_INVALID, new FlexlmLicense(dir.resolve("none.lic").toString()).getLicenseStatus(STRUCTURE_EDITOR));
		LicenseException e = assertThrows(LicenseException.class, () -> new SimpleEditorPanel(lic.getPath(), FLEXLM_LIC));
		assertEquals(LICENSE_INVALID, e.getCode());
	}

	@Test
	void onlyTheSdksOwnClassesGetALicenceSource() {
		assertThrows(LicenseException.class, () -> new LicenseSource("", TELBEREN_KEY));
	}
}
