/*
 * Stand-in for the Synthetica "Orange Metallic" Swing look and feel: the Metal look and feel with
 * an orange and silver theme.
 */
package de.javasoft.plaf.synthetica;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class SyntheticaOrangeMetallicLookAndFeel extends MetalLookAndFeel
{
	protected void createDefaultTheme()
	{
		setCurrentTheme(new DefaultMetalTheme() {
			public String getName() { return "Orange Metallic"; }
			protected ColorUIResource getPrimary1() { return new ColorUIResource(0xB85C00); }
			protected ColorUIResource getPrimary2() { return new ColorUIResource(0xF08A24); }
			protected ColorUIResource getPrimary3() { return new ColorUIResource(0xFFC68A); }
			protected ColorUIResource getSecondary1() { return new ColorUIResource(0x7F7F7F); }
			protected ColorUIResource getSecondary2() { return new ColorUIResource(0xC0C0C0); }
			protected ColorUIResource getSecondary3() { return new ColorUIResource(0xE8E8E8); }
		});
	}
}
