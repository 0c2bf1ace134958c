/*
 * Stand-in for Netscape's browser privilege manager. Outside that browser's sandbox every
 * privilege is held already, so enabling one simply returns.
 */
package netscape.security;

public class PrivilegeManager
{
	public static void enablePrivilege(String privilege)
	{
	}
}
