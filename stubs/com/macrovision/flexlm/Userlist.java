/*
 * Stand-in for the FlexLM licence client: the users holding licences of one feature.
 */
package com.macrovision.flexlm;

public class Userlist
{
	private final Userdata[] userdata;

	public Userlist(Userdata[] userdata)
	{
		this.userdata = userdata;
	}

	public Userdata[] getUserdata()
	{
		return userdata;
	}
}
