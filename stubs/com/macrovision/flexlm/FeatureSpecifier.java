/*
 * Stand-in for the FlexLM licence client: names a feature and the version asked for.
 */
package com.macrovision.flexlm;

public class FeatureSpecifier
{
	private final String name;
	private final String version;

	public FeatureSpecifier(String name, String version)
	{
		this.name = name;
		this.version = version;
	}

	public String toString()
	{
		return name + " " + version;
	}
}
