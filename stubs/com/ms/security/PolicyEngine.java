/*
 * Stand-in for the Microsoft JVM's security policy engine. Outside that browser's sandbox every
 * permission is held already, so asserting one simply returns.
 */
package com.ms.security;

public class PolicyEngine
{
	public static void assertPermission(PermissionID permission)
	{
	}
}
