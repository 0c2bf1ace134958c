/*
 * Stand-in for the FlexLM licence client: the error it raises. The major code tells the kind of
 * failure; the callers look at -3, -4, -5, -9, -10, -15, -16, -17 and -39.
 */
package com.macrovision.flexlm;

public class FlexlmException extends Exception
{
	private final int major;

	public FlexlmException(int major, String message)
	{
		super(message);
		this.major = major;
	}

	public int getMajor()
	{
		return major;
	}
}
