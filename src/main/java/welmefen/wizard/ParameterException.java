/*
 * Exception holding a parameter name and its rejected value; toString formats both into a
 * localized invalid-value message through Messages.
 */
package welmefen.wizard;

import welmefen.resources.Messages;

public class ParameterException extends Exception 
{

	private static final long serialVersionUID = 1L;
	private String name;
	private String value;

	public ParameterException(String nm, String val) 
	{
		name = nm;
		value = val;
	}

	public String toString()
	{
		return Messages.getString("{0} is an invalid value for {1}", new String[] { value, name });	
	}
}
