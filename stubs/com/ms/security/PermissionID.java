/*
 * Stand-in for the Microsoft JVM's permission identifiers, asked for through PolicyEngine.
 */
package com.ms.security;

public class PermissionID
{
	/** Access to the system: top level windows without warnings, files, and so on. */
	public static final PermissionID SYSTEM = new PermissionID();
	/** Access to user interface resources such as the system clipboard. */
	public static final PermissionID UI = new PermissionID();

	private PermissionID()
	{
	}
}
