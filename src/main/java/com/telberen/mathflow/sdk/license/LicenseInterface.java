package com.telberen.mathflow.sdk.license;

/**
 * A licence as LicenseSource hands it out: a trial (TrialLicense), a product key (TelberenKey) or
 * a FlexLM licence (FlexlmLicense). The editors and composers ask it for the status of their
 * feature before they work, and check the feature in when they are done.
 */
public interface LicenseInterface {

	/**
	 * Returns the status of a feature such as "StructureEditor" or "EquationComposerForJava":
	 * one of LicenseConstants.LICENSE_INVALID (0), LICENSE_EXPIRED (1), LICENSE_NOT_AVAILABLE (2)
	 * or LICENSE_OK (3).
	 *
	 * @param feature the licensed feature.
	 * @return the licence status.
	 */
	public int getLicenseStatus(String feature);

	/**
	 * Returns the seat of a feature that is no longer in use.
	 *
	 * @param feature the licensed feature.
	 */
	public void checkInLicense(String feature);
}
