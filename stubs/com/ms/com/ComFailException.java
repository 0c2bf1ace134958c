/*
 * Stand-in for the Microsoft JVM's COM failure: thrown from a COM method to return a failing
 * HRESULT to the COM caller.
 */
package com.ms.com;

public class ComFailException extends RuntimeException
{
	public ComFailException(int hr)
	{
		super("HRESULT 0x" + Integer.toHexString(hr));
	}
}
