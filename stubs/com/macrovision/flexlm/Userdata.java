/*
 * Stand-in for the FlexLM licence client: one user holding a licence, as the server lists it.
 */
package com.macrovision.flexlm;

public class Userdata
{
	private final String username;
	private final String hostname;

	public Userdata(String username, String hostname)
	{
		this.username = username;
		this.hostname = hostname;
	}

	public String getUsername()
	{
		return username;
	}

	public String getHostname()
	{
		return hostname;
	}
}
