/*
 * Stand-in for an Arbortext host window. Outside the host there is no window to raise.
 */
package com.arbortext.epic.ui;

public class Window
{
	/** Raises the host window above the others. */
	public void bringToFront()
	{
	}
}
