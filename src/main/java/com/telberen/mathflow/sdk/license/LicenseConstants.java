/*
 * Constants shared by the license classes, which implement this interface to use them unqualified:
 * product names, license file and folder names, status codes and key-type flags.
 */
package com.telberen.mathflow.sdk.license;

/**
 * LicenseConstants defines various constants.
 */
public interface LicenseConstants {
	public static final String SIMPLE_EDITOR = "SimpleEditor";
	public static final String STYLE_EDITOR = "StyleEditor";
	public static final String STRUCTURE_EDITOR = "StructureEditor";
	public static final String EQUATION_COMPOSER_FOR_JAVA = "EquationComposerForJava";
	public static final String EQUATION_COMPOSER = "EquationComposer";
	public static final String DOCUMENT_COMPOSER_FOR_JAVA = "DocumentComposerForJava";
	public static final String DOCUMENT_COMPOSER = "DocumentComposer";
	
	public static final String DSI_LICENSE_DAEMON = "telberen";
	public static final String FLEXLM_LIB_NAME = "lmgr11";
	public static final String EVAL_LICENSE_FOR_APPLETS = "Your MathFlow SDK product key goes here";
	public static final String LICENSE_FOLDER_NAME = "mf-aux";
	public static final String LICENSE_FILE_NAME = "mflic";
	public static final String LICENSE_ID = "telberen";
	
	/**
	 * Status codes returned by getLicenseStatus and carried as a LicenseException code. LICENSE_OK
	 * is 3, so a zero status means invalid, not success.
	 */
	public static final int LICENSE_INVALID = 0;
	public static final int LICENSE_EXPIRED = 1;
	public static final int LICENSE_NOT_AVAILABLE = 2;
	public static final int LICENSE_OK = 3;
	
	/**
	 * Key-type flags for LicenseSource. FLEXLM_LIC (0) is what the one-argument constructor picks;
	 * TELBEREN_KEY selects the other key class.
	 */
	public static final int FLEXLM_LIC = 0;
	public static final int TELBEREN_KEY = 1;
	
	public static final boolean debugMode = false;
}
