/*
 * Wraps a license key string and its type, and builds the matching LicenseInterface during
 * construction, so getLicenseInstance is ready once the constructor returns. An empty key falls
 * back to a per-product trial held in user preferences. Construction fails with a LicenseException
 * when that trial has expired or when the calling class is not one of the listed editor and
 * composer classes.
 */
package com.telberen.mathflow.sdk.license;

import welmefen.resources.Messages;

/**
 * LicenseSource represents a source of licensing information. 
 * It encapsulates a license key and a type flag for a license key. 
 * type indicates wether key is a FlexLM key, or a DSI key. 
 * @see LicenseInterface
 */
public class LicenseSource implements LicenseConstants {
	private String licenseString;
	private int licenseType;
	private LicenseInterface license;
	
	public LicenseSource(String newString) throws LicenseException {
		this(newString, FLEXLM_LIC);
	}

	public LicenseSource(String newString, int newType) throws LicenseException {
		// Index 1 of a freshly created stack trace is the frame that invoked this constructor; its
		// class name must match one of the names listed below.
		String caller = (new Throwable()).getStackTrace()[1].getClassName();	
		
		if(!caller.equals("com.telberen.mathflow.sdk.editor.StyleEditorApplet") &&
				!caller.equals("com.telberen.mathflow.sdk.editor.StyleEditorDialog") &&
				!caller.equals("com.telberen.mathflow.sdk.editor.StyleEditorFrame") &&
				!caller.equals("com.telberen.mathflow.sdk.editor.StructureEditorApplet") &&
				!caller.equals("com.telberen.mathflow.sdk.editor.StructureEditorDialog") &&
				!caller.equals("com.telberen.mathflow.sdk.editor.StructureEditorFrame") &&
				!caller.equals("com.telberen.mathflow.sdk.editor.SimpleEditorApplet") &&
				!caller.equals("com.telberen.mathflow.sdk.editor.SimpleEditorDialog") &&
				!caller.equals("com.telberen.mathflow.sdk.editor.SimpleEditorFrame") &&
				!caller.equals("com.telberen.mathflow.sdk.editor.SimpleEditorPanel") &&
				!caller.equals("com.telberen.mathflow.sdk.composer.EquationComposer") &&
				!caller.equals("com.telberen.mathflow.sdk.composer.DocumentComposer"))
			throw new LicenseException(Messages.getString("Invalid caller"));

		licenseString = newString;
		licenseType = newType;
		// An empty key selects trial mode. The caller's class name picks the product, and the
		// method returns early so neither key class is built. A null key throws
		// NullPointerException here.
		if (newString.length() == 0) {

			TrialLicense trial = new TrialLicense(caller);
			if (trial.isExpired())	{ 				
				String errorString = Messages.getString("The license for {0} has expired", "");
				LicenseException eexp = new LicenseException(errorString, LICENSE_EXPIRED);
				throw eexp;
			} else {
				license = trial;
				return;
			}
		}

		// Any type value other than TELBEREN_KEY, including unknown ones, builds a FlexlmLicense.
		if (licenseType == TELBEREN_KEY)
			license = new TelberenKey(licenseString);
		else
			license = new FlexlmLicense(licenseString);
	}
	
	public String getLicenseString()
	{
		return licenseString;
	}

	public int getLicenseType()
	{
		return licenseType;
	}
	
	public LicenseInterface getLicenseInstance()
	{
		return license;
	}
}
