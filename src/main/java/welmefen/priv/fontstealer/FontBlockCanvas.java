package welmefen.priv.fontstealer;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

class FontBlockCanvas extends Canvas {
	private static final long serialVersionUID = 1L;

	FontBlock fontBlock;
	CharTable charTable;
	
	// offscreen image.
	BufferedImage offscreen;
	int offscreenW = 300;
	int offscreenH = 800;

	/**
	 * Create a canvas displaying the given font block.
	 */
	public FontBlockCanvas( FontBlock fontBlock, CharTable charTable ) {
		this.fontBlock = fontBlock;
		this.charTable = charTable;
		// This is a fixed 300x800 buffer, so stamps drawn past its edges are cut off.
		offscreen = new BufferedImage(offscreenW,offscreenH,BufferedImage.TYPE_INT_RGB);
	}

	/**
	 * Clear Graphics g by calling an overridden paint method.
	 */
	@Override
	public void update( Graphics g ) {
		// The clear happens here; paint then redraws from the offscreen buffer.
		g.clearRect(0,0,getWidth(),getHeight());
		paint(g);
	}

	/******************************************************
	Draw the font block's character stamps.
	*******************************************************/
	@Override
	public void paint( Graphics g ) {
	   Graphics2D g2 = (Graphics2D) g;
	  
	   // Draw into offcreen image.
	   Graphics2D o2 = offscreen.createGraphics();
	   // The whole buffer is refilled with white before each render, so stamps removed by clear()
	   // disappear on the next paint.
	   o2.setColor(Color.white);
	   o2.fillRect(0,0,offscreenW,offscreenH);
	   o2.setColor(Color.black);       
	   fontBlock.render( o2, charTable );
	   o2.dispose();

	   // Draw resulting offscreen image to initial g2.
	   g2.drawImage(offscreen,0,0,this);
	}
}
