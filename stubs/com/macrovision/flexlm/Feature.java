/*
 * Stand-in for the FlexLM licence client: the details of one licensed feature, as the licence
 * server reports them.
 */
package com.macrovision.flexlm;

public class Feature
{
	private final String expirationDate;
	private final int daysUntilExpiration;

	public Feature(String expirationDate, int daysUntilExpiration)
	{
		this.expirationDate = expirationDate;
		this.daysUntilExpiration = daysUntilExpiration;
	}

	/** "permanent" or the date the feature expires on. */
	public String getExpirationDate()
	{
		return expirationDate;
	}

	public int daysUntilExpiration()
	{
		return daysUntilExpiration;
	}
}
