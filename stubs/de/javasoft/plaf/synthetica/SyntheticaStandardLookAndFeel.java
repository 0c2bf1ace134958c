/*
 * Stand-in for the Synthetica "Standard" Swing look and feel: the Metal look and feel with its
 * default (Ocean) theme.
 */
package de.javasoft.plaf.synthetica;

import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.OceanTheme;

public class SyntheticaStandardLookAndFeel extends MetalLookAndFeel
{
	protected void createDefaultTheme()
	{
		setCurrentTheme(new OceanTheme());
	}
}
