/*
 * Checked exception for license failures that carries an integer code: one of the LicenseConstants
 * status values, or -1 when none was given.
 */
package com.telberen.mathflow.sdk.license;

/**
 * LicenseException class is thrown when the license is bad.
 *
 */
public class LicenseException extends Exception implements LicenseConstants {
	private static final long serialVersionUID = 1L;
	private int code;

	public LicenseException(String message) {
		super(message);
		code = -1;
	}
		
	/**
	 * This is the only constructor that sets a real code at creation; callers branch on it through
	 * getCode.
	 */
	public LicenseException(String message, int newcode) {
		super(message);
		code = newcode;
	}

	public LicenseException(Throwable cause) {
		super(cause);
		code = -1;
	}

	public LicenseException(String message, Throwable cause) {
		super(message, cause);		
		code = -1;
	}

	public void setCode(int newcode) {
		code = newcode;
	}

	public int getCode() {
		return code;
	}
}
