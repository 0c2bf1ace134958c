/*
 * Stand-in for the FlexLM licence client and its licence server. The server never answers, so
 * every request (feature list, checkout, usage, users, details, server info) fails with major
 * code -15, as a client does when no licence server can be reached. No checkout is ever granted.
 */
package com.macrovision.flexlm;

public class LicenseSource
{
	/** Major code of a licence server that cannot be reached. */
	static final int NO_SERVER = -15;

	private final String source;

	private LicenseSource(String source)
	{
		this.source = source;
	}

	/**
	 * source is a licence file or a server address; vendorInfo names the vendor.
	 */
	public static LicenseSource createLicenseSource(String source, VendorInfo vendorInfo, Object options)
		throws FlexlmException
	{
		return new LicenseSource(source);
	}

	public String[] getFeatureList() throws FlexlmException
	{
		throw noServer();
	}

	public Feature[] getFeatureDetails(String feature) throws FlexlmException
	{
		throw noServer();
	}

	public FeatureUsage getFeatureUsage(FeatureSpecifier feature) throws FlexlmException
	{
		throw noServer();
	}

	public Userlist getUserlist(String vendor, String feature) throws FlexlmException
	{
		throw noServer();
	}

	public String getServerInfo() throws FlexlmException
	{
		throw noServer();
	}

	FlexlmException noServer()
	{
		return new FlexlmException(NO_SERVER, "Cannot connect to license server for " + source);
	}

	public String toString()
	{
		return source;
	}
}
