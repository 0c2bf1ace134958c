/*
 * Stand-in for the Synthetica "Sky Metallic" Swing look and feel: the Metal look and feel with
 * a light sky blue theme.
 */
package de.javasoft.plaf.synthetica;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class SyntheticaSkyMetallicLookAndFeel extends MetalLookAndFeel
{
	protected void createDefaultTheme()
	{
		setCurrentTheme(new DefaultMetalTheme() {
			public String getName() { return "Sky Metallic"; }
			protected ColorUIResource getPrimary1() { return new ColorUIResource(0x4A7DB5); }
			protected ColorUIResource getPrimary2() { return new ColorUIResource(0x8DB6E2); }
			protected ColorUIResource getPrimary3() { return new ColorUIResource(0xC6DDF5); }
			protected ColorUIResource getSecondary1() { return new ColorUIResource(0x7A8A9C); }
			protected ColorUIResource getSecondary2() { return new ColorUIResource(0xB8C8DA); }
			protected ColorUIResource getSecondary3() { return new ColorUIResource(0xE4EDF7); }
		});
	}
}
