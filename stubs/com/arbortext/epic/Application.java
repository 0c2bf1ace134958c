/*
 * Stand-in for the Arbortext host application, as seen by the plug-in: its active window and
 * active document. Outside the host there is neither, so both are null.
 */
package com.arbortext.epic;

import com.arbortext.epic.ui.Window;

public class Application
{
	public static Window getActiveWindow()
	{
		return null;
	}

	/** The document being edited in the host (an ADocument). */
	public static Object getActiveDocument()
	{
		return null;
	}
}
