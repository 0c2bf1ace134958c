/*
 * Stand-in for the FlexLM licence client: the error raised when every licence source in a list
 * failed; it carries one FlexlmException per source, and its own major code is the first one's.
 */
package com.macrovision.flexlm;

public class FlexlmListException extends FlexlmException
{
	private final FlexlmException[] exceptions;

	public FlexlmListException(FlexlmException[] exceptions)
	{
		super(exceptions[0].getMajor(), exceptions[0].getMessage());
		this.exceptions = exceptions;
	}

	public FlexlmException[] getExceptionList()
	{
		return exceptions;
	}
}
