package welmefen.xmetal;

import welmefen.util.DSIProductInfo;

/**
 * Obtains the license instance for the MathFlow use and sets editor feature. The
 * "expected license file" is set to the telberen.lic file within the XMetaL
 * MathFlow directory. The static initializer is called once per <B>class
 * loader</B>
 * 
 * 
 */
public class MathFlowLicense {

	/**
	 * The static initializer runs once per class loader and before getInstance can return. Every
	 * caller therefore sees this shared instance already configured with the editor feature,
	 * license file and host id executable.
	 */
	private static welmefen.license.MathFlowLicense mfinstance = welmefen.license.MathFlowLicense.getInstance();

	static {
		mfinstance.setEditorFeature("XMETAL_Editor");

		mfinstance.setExpectedLicenseFile(DSIProductInfo.getXMetaLCustomDir() + "\\Author\\MathFlow\\dessci.lic");

		mfinstance.setLMHostIDExec(DSIProductInfo.getXMetaLCustomDir() + "\\MathFlow\\resources\\lmhostid.exe");
	}

	/**
	 * Returns the MathFlow license instance used for licensing the product
	 * 
	 * @return MathFlow license instance
	 */
	public static welmefen.license.MathFlowLicense getInstance() {
		return mfinstance;
	}
}
