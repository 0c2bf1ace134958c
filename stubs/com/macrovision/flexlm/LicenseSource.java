/*
 * Stand-in for the FlexLM licence client and its licence server. The client part reads the
 * feature names of a licence file (its FEATURE and INCREMENT lines); the server never answers,
 * so every request that needs it (checkout, usage, users, details, server info) fails with
 * major code -15, as a client does when no licence server can be reached. No checkout is ever
 * granted.
 */
package com.macrovision.flexlm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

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

	/**
	 * The feature names in the licence file, each once, in file order. A source that is not a
	 * readable file would have to be asked over the network, and fails.
	 */
	public String[] getFeatureList() throws FlexlmException
	{
		if (!new File(source).isFile())
			throw new FlexlmListException(new FlexlmException[] { noServer() });
		Set<String> names = new LinkedHashSet<String>();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(source));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					String[] words = line.trim().split("\\s+");
					if (words.length > 1 && (words[0].equalsIgnoreCase("FEATURE") || words[0].equalsIgnoreCase("INCREMENT")))
						names.add(words[1]);
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			throw new FlexlmException(-1, "Cannot read license file " + source + ": " + e.getMessage());
		}
		return names.toArray(new String[names.size()]);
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
