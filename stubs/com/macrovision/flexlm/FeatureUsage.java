/*
 * Stand-in for the FlexLM licence client: how many licences of a feature the server has, and how
 * many of them are in use.
 */
package com.macrovision.flexlm;

public class FeatureUsage
{
	private final int count;
	private final int countInUse;

	public FeatureUsage(int count, int countInUse)
	{
		this.count = count;
		this.countInUse = countInUse;
	}

	public int getCount()
	{
		return count;
	}

	public int getCountInUse()
	{
		return countInUse;
	}
}
