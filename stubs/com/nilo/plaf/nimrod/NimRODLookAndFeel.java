/*
 * Stand-in for the NimROD Swing look and feel: the Metal look and feel, coloured by the current
 * theme, which is set with the inherited setCurrentTheme (a NimRODTheme).
 */
package com.nilo.plaf.nimrod;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class NimRODLookAndFeel extends MetalLookAndFeel
{
}
