package com.telberen.mathflow.sdk.editor;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;

import welmefen.resources.Messages;
import welmefen.util.DSIProductInfo;
import welmefen.util.JAboutBox;
import welmefen.util.VersionInfo;

/**
 * About box of the Simple Editor: the SDK logo with the product name and the version.
 * It is modal; Escape or closing the window hides it, so the editor can show it again.
 */
public class SimpleEditorAboutBox extends JAboutBox {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the about box of an editor frame or applet.
	 * 
	 * @param owner
	 *            the editor's frame, or null
	 */
	public SimpleEditorAboutBox(Frame owner) {
		super(owner);
		setResizable(false);
	}

	/**
	 * Creates the about box of an editor dialog.
	 * 
	 * @param owner
	 *            the editor dialog
	 */
	public SimpleEditorAboutBox(Dialog owner) {
		super(owner);
		setResizable(false);
	}

	/** Loads the SDK logo from beside this class; it sets the size of the box. */
	protected void loadImage() {
		logoImage = (new ImageIcon(SimpleEditorAboutBox.class.getResource("SDK-aboutbox.png"))).getImage();
	}

	/** Paints the product name and the version on the logo. */
	protected void paintCustomText(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(Color.black);
		g2.setFont(new Font("Helvetica", Font.BOLD, 14));
		g2.drawString(DSIProductInfo.getProductName("Simple"), 40, 60);
		g2.setFont(new Font("Helvetica", Font.BOLD, 12));
		g2.drawString(Messages.getString("version {0}", VersionInfo.getVersion() + VersionInfo.getRelease()), 55, 80);
	}
}
