/*
 * Stand-in for the FlexLM licence client: the vendor's data (name, public keys, seeds and keys)
 * that a licence source is created with. Vendors subclass it.
 */
package com.macrovision.flexlm;

import java.security.PublicKey;

public abstract class VendorInfo
{
	private boolean nativeHostIds;

	public abstract String getVendorName();

	public abstract PublicKey getPublicKey(int strength);

	public abstract int[] getEncryptionSeeds();

	public abstract int[] getVendorKeys();

	public abstract int[] getCroKeys();

	public abstract int getDefaultStrength();

	/**
	 * Asks for the host IDs to be read natively. The stand-in only records the choice.
	 */
	public void useNativeHostIds(boolean use, Object options) throws FlexlmException
	{
		nativeHostIds = use;
	}
}
