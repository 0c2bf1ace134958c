/*
 * Stand-in for the Microsoft JVM's extended AWT component peer, which gives the native window
 * handle of a component.
 */
package com.ms.awt.peer;

public interface ComponentPeerX
{
	int getHwnd();
}
