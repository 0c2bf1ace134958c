/*
 * Stand-in for a NimROD look and feel theme: a Metal theme whose colours come from a theme file.
 * The file is read as Java properties; the keys primary1..primary3 and secondary1..secondary3
 * give colours such as #4A7DB5, and a missing key keeps the default Metal colour. An unreadable
 * file throws IOException.
 */
package com.nilo.plaf.nimrod;

import java.awt.Color;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

public class NimRODTheme extends DefaultMetalTheme
{
	private final Properties colours = new Properties();

	public NimRODTheme(String file) throws IOException
	{
		InputStream in = new FileInputStream(file);
		try {
			colours.load(in);
		} finally {
			in.close();
		}
	}

	private ColorUIResource colour(String key, ColorUIResource dflt)
	{
		String value = colours.getProperty(key);
		return value == null ? dflt : new ColorUIResource(Color.decode(value.trim()));
	}

	public String getName()
	{
		return "NimROD";
	}

	protected ColorUIResource getPrimary1() { return colour("primary1", super.getPrimary1()); }
	protected ColorUIResource getPrimary2() { return colour("primary2", super.getPrimary2()); }
	protected ColorUIResource getPrimary3() { return colour("primary3", super.getPrimary3()); }
	protected ColorUIResource getSecondary1() { return colour("secondary1", super.getSecondary1()); }
	protected ColorUIResource getSecondary2() { return colour("secondary2", super.getSecondary2()); }
	protected ColorUIResource getSecondary3() { return colour("secondary3", super.getSecondary3()); }
}
