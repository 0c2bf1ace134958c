/*
 * Stand-in for the FlexLM licence client: one feature's licence, checked out from and in to its
 * licence source. The stand-in's server never answers, so checkout always fails.
 */
package com.macrovision.flexlm;

public class License
{
	private final FeatureSpecifier feature;
	private final LicenseSource source;
	private int linger;

	public License(FeatureSpecifier feature, LicenseSource source)
	{
		this.feature = feature;
		this.source = source;
	}

	/** Seconds the licence stays held after checkin. */
	public void setLinger(int seconds)
	{
		linger = seconds;
	}

	/**
	 * Asks the server for count licences; refused, since no server answers.
	 */
	public boolean checkout(int count) throws FlexlmException
	{
		throw source.noServer();
	}

	/** Nothing is ever checked out, so there is nothing to give back. */
	public void checkin() throws FlexlmException
	{
	}
}
