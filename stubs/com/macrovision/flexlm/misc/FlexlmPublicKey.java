/*
 * Stand-in for the FlexLM licence client: a vendor's public key, given as a hex string, for
 * checking the signatures in licence files.
 */
package com.macrovision.flexlm.misc;

import java.security.PublicKey;

public class FlexlmPublicKey implements PublicKey
{
	private final String vendor;
	private final byte[] encoded;

	public FlexlmPublicKey(String vendor, String hex)
	{
		this.vendor = vendor;
		encoded = new byte[hex.length() / 2];
		for (int i = 0; i < encoded.length; i++)
			encoded[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
	}

	public String getAlgorithm()
	{
		return "FLEXlm";
	}

	public String getFormat()
	{
		return "RAW";
	}

	public byte[] getEncoded()
	{
		return encoded.clone();
	}
}
