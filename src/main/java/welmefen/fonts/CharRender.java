package welmefen.fonts;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.util.Hashtable;

import welmefen.constants.UIConstants;
import welmefen.resources.Messages;
import welmefen.util.GraphicsUtilities;

/**
 * This class produces Image or Paints a character
 */
public final class CharRender {

	/**
	 * The Pool of previously constructed images
	 */
	static final Hashtable<String, Image> imagePool = new Hashtable<String, Image>();

	/**
	 * Stroke used for point sizes below 12
	 */
	static final BasicStroke stroke8 = new BasicStroke(0.5f);

	/**
	 * Stroke used for point sizes 12 to 17
	 */
	static final BasicStroke stroke10 = new BasicStroke(0.7f);

	/**
	 * Stroke used for point sizes 18 to 25
	 */
	static final BasicStroke stroke12 = new BasicStroke(1.0f);

	/**
	 * Stroke used for point sizes 26 to 33
	 */
	static final BasicStroke stroke14 = new BasicStroke(1.5f);

	/**
	 * Stroke used for point sizes 34 to 49
	 */
	static final BasicStroke stroke18 = new BasicStroke(2.0f);

	/**
	 * Stroke used for point sizes 50 to 69
	 */
	static final BasicStroke stroke24 = new BasicStroke(3.0f);

	/**
	 * Stroke used for point sizes 70 to 83
	 */
	static final BasicStroke stroke30 = new BasicStroke(4.0f);

	/**
	 * Stroke used for point sizes 84 and above
	 */
	static final BasicStroke stroke36 = new BasicStroke(4.5f);

	/**
	 * This is the top level driver for painting a character. It decides how to
	 * paint a character. It might use fonts, images, or draw graphics.
	 * 
	 * @param my_graphics the Graphics canvas to paint on
	 * @param e the character to paint
	 * @param x the left bearing to paint at
	 * @param y the baseline to paint at
	 * @param fg_color the color to paint it
	 * @param bg_color the color behind it
	 * @param com the component (unused)
	 */
	public static void paint(Graphics my_graphics, ExtendedChar e, int x, int y, Color fg_color, Color bg_color,
			Component com) {
		// Callers must pass a Graphics2D, or this cast throws ClassCastException.
		Graphics2D g2 = (Graphics2D)my_graphics;
		g2.setColor(fg_color);
		// Order matters: a system font wins over a font block, and only a positive font block
		// selects the stored image. Zero or negative falls through to drawn shapes. getCharImage
		// uses the same order.
		if (e.isSystemFont()) {
			font_paint(g2, e, x, y - e.vadjust);
		}
		else if (e.getFontBlock() > 0)
			image_paint(g2, e, x, y - e.getAscent(), fg_color, bg_color);
		else {
			graphics_paint(g2, e, x, y);
		}
	}

	/**
	 * This method produces images of characters, sized by the character's
	 * CharInfo.
	 * 
	 * @param c the character to paint
	 * @param fgColor the foreground color to use
	 * @param bgColor the background color
	 * @return the image
	 */
	public static Image getCharImage(ExtendedChar c, Color fgColor, Color bgColor) {
		CharInfo d = c.getCharInfo();
		return getCharImage(c, fgColor, bgColor, d.w, d.getHeight());
	}

	/**
	 * This method produces images of characters, using a font, a stored
	 * image or drawn graphics.
	 * 
	 * @param c the character to paint
	 * @param fgColor the foreground color to use
	 * @param bgColor the background color
	 * @param w the width of the character
	 * @param h the height of the character
	 * @return the image
	 */
	public static Image getCharImage(ExtendedChar c, Color fgColor, Color bgColor, int w, int h) {

		// Same selection order as paint(), so painted characters and their images take the same
		// path.
		if (c.isSystemFont()) {
			return getFontCharImage(c, fgColor, bgColor, w, h);
		}
		else if (c.getFontBlock() > 0)
			return getImageCharImage(c, fgColor, bgColor, w, h);
		else
			return getGraphicsCharImage(c, fgColor, bgColor, w, h);
	}

	/**
	 * This method gets an image for a character from its stored character
	 * image. Caches em.
	 * 
	 * @param c the character to paint
	 * @param fgColor the foreground color to use
	 * @param bgColor the background color
	 * @return the image
	 */
	public static synchronized Image getImageCharImage(ExtendedChar c, Color fgColor, Color bgColor) {
		CharInfo d = c.getCharInfo();
		return getImageCharImage(c, fgColor, bgColor, d.w, d.getHeight());
	}

	/**
	 * This method gets an image for a character from its stored character
	 * image. Caches em.
	 * 
	 * @param c the character to paint
	 * @param fgColor the foreground color to use
	 * @param bgColor the background color
	 * @param w the width of character image to generate
	 * @param h the height of character image to generate
	 * @return the image
	 */
	public static synchronized Image getImageCharImage(ExtendedChar c, Color fgColor, Color bgColor, int w, int h) {

		// get from pool
		String key = fgColor.getRGB() + "-" + bgColor.getRGB();
		// Key is fg RGB, bg RGB, char, h, w in that order, e.g. black on white, 'a', h 20, w 10
		// gives "-16777216--1-a-20-10". It is built before the one-pixel clamp below, so sizes 0
		// and 1 make separate entries holding the same image.
		key += "-" + c.getChar() + "-" + h + "-" + w;

		// The whole lookup, build and put runs under the class lock, so two threads asking for the
		// same key never both build it.
		Image charImage = (Image)imagePool.get(key);
		if (charImage != null) {
			return charImage;
		}

		// Nothing is pooled when there is no stored image, so every later call for this character
		// logs again and returns null.
		if (c.getCharImage() == null) {
			System.out.println(Messages.getString("can't create image for {0}", c
					.toString()));
			return null;
		}

		Image filteredImage = null;

		// Use it for this char
		Image masterImage = c.getCharImage();

		// Zero or negative sizes still yield a one-pixel image.
		w = (w > 0) ? w : 1; // at least one pixel
		h = (h > 0) ? h : 1;

		ImageFilter filter = new ScaleColorFilter(w, h, fgColor, bgColor);
		filteredImage = filterImage(masterImage, filter);
		// stuff into pool
		imagePool.put(key, filteredImage);

		// Nothing in this class removes pool entries, so each distinct key stays once built.
		return filteredImage;
	}

	/**
	 * This method gets an image for a character painted with its system font.
	 * 
	 * @param c the character to paint
	 * @param fgColor the foreground color to use
	 * @param bgColor the background color
	 * @return the image
	 */
	public static Image getFontCharImage(ExtendedChar c, Color fgColor, Color bgColor) {
		CharInfo d = c.getCharInfo();
		return getFontCharImage(c, fgColor, bgColor, d.w, d.getHeight());
	}

	/**
	 * This method gets an image for a character painted with its system font.
	 * 
	 * @param c the character to paint
	 * @param fgColor the foreground color to use
	 * @param bgColor the background color
	 * @param w the width of character image to generate
	 * @param h the height of character image to generate
	 * @return the image
	 */
	public static Image getFontCharImage(ExtendedChar c, Color fgColor, Color bgColor, int w, int h) {
		w = (w > 0) ? w : 1; // at least one pixel
		h = (h > 0) ? h : 1;

		// This path builds a new image on every call; nothing is pooled.
		Image charImage = null;
		Image filteredImage = null;
		// The glyph is drawn black on a white ground. fgColor and bgColor are applied only by the
		// filter below.
		charImage = GraphicsUtilities.createImage(w, h);
		Graphics CharGC = charImage.getGraphics();
		CharGC.setColor(Color.white);
		CharGC.fillRect(0, 0, w, h);
		CharGC.setColor(Color.black);

		// Passing the ascent as the baseline puts the glyph's top at row 0.
		font_paint(CharGC, c, 0, c.getCharInfo().ascent);
		CharGC.dispose();

		ImageFilter filter = new ScaleColorFilter(w, h, fgColor, bgColor);
		filteredImage = filterImage(charImage, filter);

		return filteredImage;
	}

	/**
	 * This method gets an image for a character drawn from shapes.
	 * 
	 * @param c the character to paint
	 * @param fgColor the foreground color to use
	 * @param bgColor the background color
	 * @return the image
	 */
	public static Image getGraphicsCharImage(ExtendedChar c, Color fgColor, Color bgColor) {
		CharInfo d = c.getCharInfo();
		return getGraphicsCharImage(c, fgColor, bgColor, d.w, d.getHeight());
	}

	/**
	 * This method gets an image for a character drawn from shapes.
	 * 
	 * @param c the character to paint
	 * @param fgColor the foreground color to use
	 * @param bgColor the background color
	 * @param w the width of character image to generate
	 * @param h the height of character image to generate
	 * @return the image
	 */
	public static Image getGraphicsCharImage(ExtendedChar c, Color fgColor, Color bgColor, int w, int h) {
		w = (w > 0) ? w : 1; // at least one pixel
		h = (h > 0) ? h : 1;

		Image charImage = GraphicsUtilities.createImage(w, h);
		Graphics CharGC = charImage.getGraphics();
		Image filteredImage = null;
		CharGC.setColor(Color.white);
		CharGC.fillRect(0, 0, w, h);
		CharGC.setColor(Color.black);

		// Besides drawing, this leaves the character's CharInfo x at 0 and y at its ascent.
		graphics_paint(CharGC, c, 0, c.getCharInfo().ascent);
		CharGC.dispose();

		ImageFilter filter = new ScaleColorFilter(w, h, fgColor, bgColor);
		filteredImage = filterImage(charImage, filter);
		return filteredImage;
	}

	/**
	 * This method does the work of painting a system font to the graphic
	 * canvas
	 * 
	 * @param myg the canvas
	 * @param c the character to paint
	 * @param posx the left bearing posx coordinate
	 * @param posy the baseline posy
	 */
	private static void font_paint(Graphics myg, ExtendedChar c, int posx, int posy) {

		char thischar[] = new char[1];
		thischar[0] = c.getChar();

		Graphics2D g2 = (Graphics2D)myg;
		g2.setFont(c.getFont());

		// Hints are changed only when antialiasing is enabled. The hint stays set on g2 after
		// return, so later draws on the same Graphics inherit it.
		if (FontBroker.isAntialiasingEnabled()) {
			// Only 'z' at font size 24 or less is drawn without antialiasing.
			if (thischar[0] == 'z' && c.getFont().getSize() <= 24) {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			}
			else
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		}

		// The replacement is looked up after the 'z' test, so that test sees the original char. A
		// null result keeps the original.
		Character newChar = FontBroker.getReplaceChar(thischar[0], g2.getFont().getName());
		if (newChar != null)
			thischar[0] = newChar.charValue();

		g2.drawChars(thischar, 0, 1, posx, posy);
	}

	/**
	 * This method does the work of painting a range (font_block) image
	 * character onto canvas.
	 * 
	 * @param myg the canvas
	 * @param c the character to paint
	 * @param x the left bearing posx coordinate
	 * @param y the top posy
	 * @param fgColor the foreground color to use
	 * @param bgColor the background color
	 */
	private static void image_paint(Graphics myg, ExtendedChar c, int x, int y, Color fgColor, Color bgColor) {
		Image image = getImageCharImage(c, fgColor, bgColor);
		myg.drawImage(image, x, y, null);
	}

	/**
	 * This method does the work of painting a character by drawing shapes.
	 * 
	 * @param myg the canvas
	 * @param c the extended character to paint
	 * @param posx the left bearing posx coordinate
	 * @param posy the baseline posy
	 */
	private static void graphics_paint(Graphics myg, ExtendedChar c, int posx, int posy) {
		// This writes the paint position into the character's own CharInfo. Every draw method
		// below reads its position from d.x and d.y, so these must be set before the switch.
		CharInfo d = c.getCharInfo();
		d.x = posx;
		d.y = posy;

		// A char with no case draws nothing.
		switch (c.getChar()) {
			case '(':
				drawPAREN(d, 0, myg);
				break;
			case ')':
				drawPAREN(d, 1, myg);
				break;
			// drawBRAK's topmask bit 1 closes the bottom and bit 2 the top: 3 for square brackets,
			// 2 for ceilings, 1 for floors.
			case '[':
				drawBRAK(d, 0, 3, myg);
				break;
			case ']':
				drawBRAK(d, 1, 3, myg);
				break;
			case '{':
				drawBRACE(d, 0, myg);
				break;
			case '|':
				drawVRUL(d, myg, false);
				break;
			case '}':
				drawBRACE(d, 1, myg);
				break;
			case '\u00a8':
				drawDDOT(d, myg);
				break;
			case '\u00af':
				drawBAR(d, myg);
				break;
			case '\u02c7':
				drawHAT(d, myg, true);
				break;
			case '\u02d9':
				drawDOT(d, myg);
				break;
			case '\u02dc':
				drawTILDE(d, myg);
				break;
			case '\u2016':
				drawVRUL(d, myg, true);
				break;
			case '\u221a':
				drawSQRT(d, myg);
				break;
			case '\u2308':
				drawBRAK(d, 0, 2, myg);
				break;
			case '\u2309':
				drawBRAK(d, 1, 2, myg);
				break;
			case '\u230a':
				drawBRAK(d, 0, 1, myg);
				break;
			case '\u230b':
				drawBRAK(d, 1, 1, myg);
				break;
			case '\u2322':
				drawFROWN(d, myg);
				break;
			case '\u2329':
				drawANGLE(d, 0, myg);
				break;
			case '\u232a':
				drawANGLE(d, 1, myg);
				break;
			case '\u23b4':
			case '\ue505':
				drawHBRAK(d, myg, true);
				break;
			case '\u23b5':
			case '\ue504':
				drawHBRAK(d, myg, false);
				break;
			case '\u27f5':
				drawHARROW(d, myg, 0);
				break;
			case '\u27f6':
				drawHARROW(d, myg, 1);
				break;
			case '\u27f7':
				drawHARROW(d, myg, 2);
				break;
			case '\ue191':
				drawVARROW(d, myg, 0);
				break;
			case '\ue193':
				drawVARROW(d, myg, 1);
				break;
			case '\ue195':
				drawVARROW(d, myg, 2);
				break;
			case '\ue1c0':
				drawVEC(d, myg);
				break;
			case '\uee5e':
				drawHAT(d, myg, false);
				break;
			case '\ueffa':
				drawTEMPLATE(d, myg);
				break;
			case '\ueffb':
				drawGRAYTEMPLATE(d, myg);
				break;
			case '\ueffc':
				drawGRAYTEMPLATE(d, myg);
				break;
			case '\ufe37':
				drawCUB(d, myg, false);
				break;
			case '\ufe38':
				drawCUB(d, myg, true);
				break;
			case '\ufffd':
				drawUNKNOWN(d, myg);
				break;
			default:
				break;
		}
	}

	/**
	 * Applies an image filter to an image and copies the result into a new
	 * image.
	 * 
	 * @param source the source, already an Image
	 * @param filter the Filter to apply to it
	 * @return the resulting image
	 */
	private static Image filterImage(Image source, ImageFilter filter) {
		Toolkit tk = Toolkit.getDefaultToolkit();
		Image temp = tk.createImage(new FilteredImageSource(source.getSource(), filter));

		// The cast requires GraphicsUtilities.createImage to return a BufferedImage. The filtered
		// result is copied into it so callers get a concrete image.
		BufferedImage filteredImage = (BufferedImage)GraphicsUtilities.createImage(temp.getWidth(null), temp
				.getHeight(null));

		Graphics g = filteredImage.createGraphics();
		g.drawImage(temp, 0, 0, null);
		g.dispose();

		return filteredImage;
	}

	/**
	 * This method draws the SQRT symbol. It uses CharInfo to paint to scale
	 * 
	 * @param d CharInfo supplies dimensions
	 * @param g the graphics surface to paint on
	 */
	private static void drawSQRT(CharInfo d, Graphics g) {

		int x = d.x;
		int y = d.y;
		int w = d.w;
		int h = d.getHeight() - 1;

		int x1 = x + (int)(w * 0.10);
		int x2 = x + (int)(w * 0.40);
		int inc;
		// inc widens the short down-stroke: 2 above 24, 1 above 12, otherwise 0.
		if (d.p > 24)
			inc = 2;
		else if (d.p > 12)
			inc = 1;
		else
			inc = 0;

		// The polygon runs from x2 on the baseline to x1 at half height and back. With inc 0 it
		// collapses to a single line.
		int xp[] = { x2, x1 + inc, x1, x2 - inc, x2 };
		int yp[] = { y, (int)(y - h / 2.0), (int)(y - h / 2.0), y, y };

		// Long stroke from the top right corner down to x2 on the baseline. With w 20, x1 is x + 2
		// and x2 is x + 8.
		g.drawLine(x + w, y - h, x2, y);
		g.drawPolygon(xp, yp, 5);
		g.fillPolygon(xp, yp, 5);
		// Small tick from x1 at half height down-left to x, two pixels lower.
		g.drawLine(x1, (int)(y - h / 2.0), x, (int)(y - h / 2.0 + 2.0));
	}

	/**
	 * This method draws the vertical Rule symbol. It uses CharInfo to paint to
	 * scale
	 * 
	 * @param d CharInfo supplies dimensions
	 * @param g the graphics surface to paint on
	 * @param norm : true if double bar, false if single bar
	 */
	private static void drawVRUL(CharInfo d, Graphics g, boolean norm) {
		int x = d.x;
		int y = d.y;
		int w = d.w;
		int h = d.getHeight();
		int a = d.ascent;
		int wa[] = new int[2];

		// Bars sit at w / 5 and 4 * w / 5 unless they would be under 3 apart. With w 10 they are
		// at 2 and 8; with w 3 they become 0 and 3.
		if (norm) {
			wa[0] = w / 5;
			wa[1] = 4 * w / 5;
			if (wa[1] - wa[0] < 3) {
				wa[0] = 0;
				wa[1] = w;
			}
		}
		else {
			// A single bar uses the same column twice, so the loop draws it twice.
			wa[0] = w / 2;
			wa[1] = wa[0];
		}

		for (int i = 0; i < 2; i++) {
			g.drawLine(x + wa[i], y + h - a, x + wa[i], y - a);
			// Above 18 each bar gains a second column, but a double bar only when its bars are
			// more than 2 apart.
			if (d.p > 18 && (norm && wa[1] - wa[0] > 2 || !norm))
				g.drawLine(x + wa[i] + 1, y + h - a, x + wa[i] + 1, y - a);
		}
	}

	/**
	 * This draws a bracket, can be optionally closed on top or bottom
	 * 
	 * @param d CharInfo supplies dimensions
	 * @param side 0 = left, 1 = right
	 * @param topmask 1 = bottom, 2 = top, 3 = both
	 * @param g the canvas
	 */
	private static void drawBRAK(CharInfo d, int side, int topmask, Graphics g) {
		int h = d.getHeight();
		int x = d.x;
		// y is the last pixel row of the box and y - h the first. With d.y 15, ascent 15 and
		// height 20, rows run from 0 to 19.
		int y = d.y + h - d.ascent - 1;
		h--;
		int w = d.w - 1;

		int inc = 0;
		// Above 18 every stroke is doubled one pixel inward.
		if (d.p > 18)
			inc = 1;

		if (side == 0) {
			g.drawLine(x, y, x, y - h);
			g.drawLine(x + inc, y, x + inc, y - h);
		}
		else {
			g.drawLine(x + w, y, x + w, y - h);
			g.drawLine(x + w - inc, y, x + w - inc, y - h);
		}

		if ((topmask & 1) != 0) {
			g.drawLine(x, y, x + w, y);
			g.drawLine(x, y - inc, x + w, y - inc);
		}
		if ((topmask & 2) != 0) {
			g.drawLine(x, y - h, x + w, y - h);
			g.drawLine(x, y - h + inc, x + w, y - h + inc);
		}
	}

	/**
	 * This draws an angle bracket ( < or > )
	 * 
	 * @param d CharInfo supplies dimensions
	 * @param side 0 = left, 1 = right
	 * @param g the canvas
	 */
	private static void drawANGLE(CharInfo d, int side, Graphics g) {
		int h = d.getHeight();
		int x = d.x;
		int y = d.y + h - d.ascent;
		int w = d.w - 1;

		int inc = 0;
		if (d.p > 18)
			inc = 1;

		if (side == 0) {
			g.drawLine(x + w, y, x, y - h / 2);
			g.drawLine(x, y - h / 2, x + w, y - h);
			g.drawLine(x + w + inc, y, x + inc, y - h / 2);
			g.drawLine(x + inc, y - h / 2, x + w + inc, y - h);
		}
		else {
			g.drawLine(x, y, x + w, y - h / 2);
			g.drawLine(x + w, y - h / 2, x, y - h);
			g.drawLine(x - inc, y, x + w - inc, y - h / 2);
			g.drawLine(x + w - inc, y - h / 2, x - inc, y - h);
		}
	}

	/**
	 * Draw the Brace using CharInfo measurements
	 * 
	 * @param d CharInfo supplies dimensions
	 * @param side 0 = left, 1 = right
	 * @param g the canvas
	 */
	private static void drawBRACE(CharInfo d, int side, Graphics g) {
		Graphics2D g2 = (Graphics2D)g;

		// Stroke thresholds match the field comments and the tables in drawHAT, drawFROWN and
		// drawCUB; keep all four in step.
		if (d.p < 12)
			g2.setStroke(stroke8);
		else if (d.p < 18)
			g2.setStroke(stroke10);
		else if (d.p < 26)
			g2.setStroke(stroke12);
		else if (d.p < 34)
			g2.setStroke(stroke14);
		else if (d.p < 50)
			g2.setStroke(stroke18);
		else if (d.p < 70)
			g2.setStroke(stroke24);
		else if (d.p < 84)
			g2.setStroke(stroke30);
		else
			g2.setStroke(stroke36);

		// Half of 1.5 times the stroke width is taken off top and bottom. With stroke12 and height
		// 40, lineWidth is 1.5 and h is 38.5.
		float lineWidth = ((BasicStroke)g2.getStroke()).getLineWidth() * 1.5f;

		double x = d.x;
		double y = d.y + d.descent - lineWidth / 2;
		double w = d.w;
		double h = d.getHeight() - lineWidth;
		double rx = w;
		// Each quarter arc spans ry / 2 vertically, so capping ry at h / 4 keeps the four arcs
		// within half the height, leaving room for the lines.
		double ry = Math.min(2 * rx, h / 4);

		//side: 0 - left, 1 - right

		AffineTransform transformUp = AffineTransform.getTranslateInstance(0, (side == 0) ? 0 : -h / 2);
		// For side 0 both shifts are zero. For side 1 the upper-half arcs move down h / 2 and the
		// lower-half arcs move up h / 2, swapping halves. The straight lines never move.
		AffineTransform transformDown = AffineTransform.getTranslateInstance(0, (side == 0) ? 0 : h / 2);

		//draw: top right arc:
		g2.draw(transformDown.createTransformedShape(new Arc2D.Double(x + rx / 2, y - h, rx, ry, 90, 90, Arc2D.OPEN)));

		//draw: upper right line:
		g2
				.draw(new Line2D.Double(x + rx / 2, y - h + ry / 2, x + rx / 2, y - h / 2
						- ry / 2));

		//down left arc:
		g2.draw(transformDown.createTransformedShape(new Arc2D.Double(x - rx / 2, y - h / 2 - ry, rx, ry, 270, 90,
				Arc2D.OPEN)));

		//up left arc:
		g2
				.draw(transformUp.createTransformedShape(new Arc2D.Double(x - rx / 2, y - h / 2, rx, ry, 0, 90,
						Arc2D.OPEN)));

		//draw: lower right line:
		g2.draw(new Line2D.Double(x + rx / 2, y - h / 2 + ry / 2, x + rx / 2, y - ry / 2));

		//bottom right arc:
		g2
				.draw(transformUp
						.createTransformedShape(new Arc2D.Double(x + rx / 2, y - ry, rx, ry, 180, 90, Arc2D.OPEN)));
	}

	/**
	 * Draw parenthesis using CharInfo for measurement
	 * 
	 * @param d CharInfo supplies dimensions
	 * @param side 0 = left, 1 = right
	 * @param g the canvas
	 */
	private static void drawPAREN(CharInfo d, int side, Graphics g) {
		int x = d.x;
		int y = d.y;
		int w = d.w;
		int h = d.getHeight();
		int a = d.ascent;

		// The arc's half-angle comes from the box shape. With h 40 and w 10, atan(2) is 63.4, so
		// deg_ang is 63 and the arc sweeps 126 degrees.
		double ang = Math.atan(h / (2.0 * w));
		int deg_ang = (int)((ang / Math.PI) * 180.0);

		if (side == 0) {
			// Each threshold (18, 24, 30, 36, 48) adds an arc shifted left and widened, thickening
			// the stroke.
			g.drawArc((int)(x + .2 * w + 1), y - a, 2 * w, h, 180 - deg_ang, 2 * deg_ang);
			if (d.p > 18)
				g.drawArc((int)(x + .2 * w), y - a, 2 * w + 2, h, 180 - deg_ang, 2 * deg_ang);

			if (d.p > 24)
				g.drawArc((int)(x + .2 * w) - 1, y - a, 2 * w + 4, h, 180 - deg_ang, 2 * deg_ang);

			if (d.p > 30)
				g.drawArc((int)(x + .2 * w), y - a, 2 * w, h, 180 - deg_ang, 2 * deg_ang);

			if (d.p > 36) {
				g.drawArc((int)(x + .2 * w) - 2, y - a, 2 * w + 6, h, 180 - deg_ang, 2 * deg_ang);
				g.drawArc((int)(x + .2 * w) - 3, y - a, 2 * w + 8, h, 180 - deg_ang, 2 * deg_ang);
			}

			if (d.p > 48)
				g.drawArc((int)(x + .2 * w) - 4, y - a, 2 * w + 10, h, 180 - deg_ang, 2 * deg_ang);
		}
		else {
			// The ellipse starts 1.2 * w left of x, so only its right part falls in the cell. The
			// sweep is negative, running clockwise.
			g.drawArc((int)(x - 1.2 * w), y - a, 2 * w, h, deg_ang, -2 * deg_ang);
			if (d.p > 18)
				g.drawArc((int)(x - 1.2 * w) - 1, y - a, 2 * w + 2, h, deg_ang, -2 * deg_ang);
			if (d.p > 24)
				g.drawArc((int)(x - 1.2 * w) - 2, y - a, 2 * w + 4, h, deg_ang, -2 * deg_ang);
			if (d.p > 30)
				g.drawArc((int)(x - 1.2 * w) + 1, y - a, 2 * w, h, deg_ang, -2 * deg_ang);
			if (d.p > 36) {
				g.drawArc((int)(x - 1.2 * w) - 3, y - a, 2 * w + 6, h, deg_ang, -2 * deg_ang);
				g.drawArc((int)(x - 1.2 * w) - 4, y - a, 2 * w + 8, h, deg_ang, -2 * deg_ang);
			}
			if (d.p > 48)
				g.drawArc((int)(x - 1.2 * w) - 5, y - a, 2 * w + 10, h, deg_ang, -2 * deg_ang);
		}
	}

	/**
	 * Draw a horizontal arrow using CharInfo for measurement
	 * 
	 * @param d CharInfo supplies dimensions
	 * @param type 0 = left, 1 = right, 2 = both
	 * @param g the canvas
	 */
	private static void drawHARROW(CharInfo d, Graphics g, int type) {

		int x = d.x;
		int y = d.y;
		int w = d.w;
		// a is both the head's half-height and, times 1.4, its length. With ascent 10 and descent
		// 4, a is 7, mid is y - 2 and the head is 9 long.
		int a = (d.ascent + d.descent) / 2;
		int mid = y - d.ascent + a + 1;

		g.drawLine(x, mid, x + w, mid);
		if (d.p > 24)
			g.drawLine(x, mid + 1, x + w, mid + 1);

		// Type 1 or 2 gets a right head, type 0 or 2 a left head.
		if (type == 1 || type == 2) { // side == arrow side
			g.drawLine(x + w - (int)(1.4 * a), mid - a, x + w, mid);
			g.drawLine(x + w - (int)(1.4 * a), mid + a, x + w, mid);
			if (d.p > 24) {
				g.drawLine(x + w - (int)(1.4 * a) - 1, mid - a, x + w - 1, mid);
				g.drawLine(x + w - (int)(1.4 * a), mid + a + 1, x + w, mid + 1);
			}
		}

		if (type == 0 || type == 2) {
			g.drawLine(x + (int)(1.4 * a), mid - a, x, mid);
			g.drawLine(x + (int)(1.4 * a), mid + a, x, mid);
			if (d.p > 24) {
				g.drawLine(x + (int)(1.4 * a) + 1, mid - a, x + 1, mid);
				g.drawLine(x + (int)(1.4 * a), mid + a + 1, x, mid + 1);
			}
		}
	}

	/**
	 * Draw a vertical arrow using CharInfo for measurement
	 * 
	 * @param d CharInfo supplies dimensions
	 * @param type 0 = up, 1 = down, 2 = both
	 * @param g the canvas
	 */
	private static void drawVARROW(CharInfo d, Graphics g, int type) {

		int x = d.x;
		int y = d.y;
		int w = d.w;
		int as = d.ascent;
		int ds = d.descent;
		// The head is 1.1 * a tall; with w 10, a is 5 and the head is 5 tall.
		int a = w / 2;
		int mid = x + a;

		g.drawLine(mid, y + ds, mid, y - as);
		if (d.p > 24)
			g.drawLine(mid + 1, y + ds, mid + 1, y - as);

		if (type == 0 || type == 2) {
			g.drawLine(x, y - as + (int)(1.1 * a), mid, y - as);
			g.drawLine(x + w, y - as + (int)(1.1 * a), mid, y - as);
			if (d.p > 24) {
				g.drawLine(x + 1, y - as + (int)(1.1 * a), mid + 1, y - as);
				g.drawLine(x + w - 1, y - as + (int)(1.1 * a), mid, y - as);
			}
		}
		if (type == 1 || type == 2) {
			g.drawLine(x, y + ds - (int)(1.1 * a), mid, y + ds);
			g.drawLine(x + w, y + ds - (int)(1.1 * a), mid, y + ds);
			if (d.p > 24) {
				g.drawLine(x + 1, y + ds - (int)(1.1 * a), mid + 1, y + ds);
				g.drawLine(x + w - 1, y + ds - (int)(1.1 * a), mid, y + ds);
			}
		}
	}

	/**
	 * Paint unknown character
	 * 
	 * @param d CharInfo supplies dimensions
	 * @param g the canvas
	 */
	private static void drawUNKNOWN(CharInfo d, Graphics g) {
		int x = d.x;
		int y = d.y;
		int w = d.w;
		int h = d.getHeight();
		// drawRect covers one pixel more than its size, so the right edge lands at x + w - gap.
		int gap = (d.p > 18) ? 2 : 1;

		g.drawRect(x + gap, y - d.ascent + gap, w - 2 * gap, h - 2 * gap);
	}

	/**
	 * Paint template character
	 * 
	 * @param d CharInfo supplies dimensions
	 * @param g the canvas
	 */
	private static void drawTEMPLATE(CharInfo d, Graphics g) {
		int x = d.x;
		int y = d.y;
		int w = d.w;
		int h = d.getHeight();
		int gap = (d.p > 18) ? 2 : 1;

		g.drawRect(x + gap, y - d.ascent + gap, w - 2 * gap, h - 2 * gap);
	}

	/**
	 * Paint template character as a filled gray box
	 * 
	 * @param d CharInfo supplies dimensions
	 * @param g the canvas
	 */
	private static void drawGRAYTEMPLATE(CharInfo d, Graphics g) {
		int x = d.x;
		int y = d.y;
		int w = d.w;
		int h = d.getHeight();
		int gap = (d.p > 18) ? 2 : 1;

		// This colour stays set on g after return.
		g.setColor(UIConstants.BUTTON_PANEL_BACKGROUND.darker());
		g.fillRect(x + gap, y - d.ascent + gap, w - 2 * gap, h - 2 * gap);
	}

	/**
	 * Paint a bar using CharInfo dimensions
	 * 
	 * @param d CharInfo supplies dimensions
	 * @param g the canvas
	 */
	private static void drawBAR(CharInfo d, Graphics g) {
		int x = d.x;
		int y = d.y;
		int w = d.w;

		g.drawLine(x, y, x + w, y);
		if (d.p > 18)
			g.drawLine(x, y + 1, x + w, y + 1);
	}

	/**
	 * Paint a dot using CharInfo dimensions
	 * 
	 * @param d CharInfo supplies dimensions
	 * @param g the canvas
	 */
	private static void drawDOT(CharInfo d, Graphics g) {
		int x = d.x;
		int y = d.y;
		int w = d.w;
		// The size is the ascent, at least 1. Below 3 a square is drawn instead of an oval. With w
		// 8 and rad 4 the dot starts at x + 3, y - 2.
		int rad = d.ascent < 1 ? 1 : d.ascent;

		if (rad < 3)
			g.fillRect(x + (int)(1.5 + (w - rad) / 2), y - (int)(rad / 2 + .6), rad, rad);
		else
			g.fillOval(x + (int)(1.5 + (w - rad) / 2), y - (int)(rad / 2 + .6), rad, rad);
	}

	/**
	 * Paint a double dot using CharInfo dimensions
	 * 
	 * @param d CharInfo supplies dimensions
	 * @param g the canvas
	 */
	private static void drawDDOT(CharInfo d, Graphics g) {
		int x = d.x;
		int y = d.y;
		int w = d.w;

		int rad = d.ascent < 1 ? 1 : d.ascent;

		if (rad < 3) {
			// With w 10 and rad 4 the dots start at x + 1 and x + 7.
			g.fillRect(x + (w / 2) - rad, y - (int)(rad / 2 + .6), rad, rad);
			g.fillRect(x + (w + rad) / 2, y - (int)(rad / 2 + .6), rad, rad);
		}
		else {
			g.fillOval(x + (w / 2) - rad, y - (int)(rad / 2 + .6), rad, rad);
			g.fillOval(x + (w + rad) / 2, y - (int)(rad / 2 + .6), rad, rad);
		}
	}

	/**
	 * Paint a hat using CharInfo dimensions
	 * 
	 * @param d CharInfo supplies dimensions
	 * @param g the canvas
	 * @param check true to draw an inverted hat (caron)
	 */
	private static void drawHAT(CharInfo d, Graphics g, boolean check) {
		int x = d.x;
		int y = d.y;
		int w = d.w;
		int a = d.ascent;

		// The ends rise descent above the baseline and the apex rises ascent - 1. check swaps the
		// two, flipping the hat.
		int v[] = new int[] { d.descent, a - 1 };
		if (check) {
			v[0] = a - 1;
			v[1] = d.descent;
		}

		Graphics2D g2 = (Graphics2D)g;

		if (d.p < 12)
			g2.setStroke(stroke8);
		else if (d.p < 18)
			g2.setStroke(stroke10);
		else if (d.p < 26)
			g2.setStroke(stroke12);
		else if (d.p < 34)
			g2.setStroke(stroke14);
		else if (d.p < 50)
			g2.setStroke(stroke18);
		else if (d.p < 70)
			g2.setStroke(stroke24);
		else if (d.p < 84)
			g2.setStroke(stroke30);
		else
			g2.setStroke(stroke36);

		g2.draw(new Line2D.Double(x, y - v[0], x + w / 2, y - v[1]));
		g2.draw(new Line2D.Double(x + w - 1, y - v[0], x + w / 2, y - v[1]));
	}

	/**
	 * Draw a frown
	 * 
	 * @param d CharInfo supplies dimensions
	 * @param g the canvas
	 */
	private static void drawFROWN(CharInfo d, Graphics g) {
		int x = d.x;
		int y = d.y;
		int w = d.w - 1;
		int a = d.ascent;

		Graphics2D g2 = (Graphics2D)g;
		int lineWidth = 1;
		if (d.p < 12) {
			g2.setStroke(stroke8);
		}
		else if (d.p < 18) {
			g2.setStroke(stroke10);
		}
		else if (d.p < 26) {
			g2.setStroke(stroke12);
			lineWidth = 2;
		}
		else if (d.p < 34) {
			g2.setStroke(stroke14);
			lineWidth = 2;
		}
		else if (d.p < 50) {
			g2.setStroke(stroke18);
			lineWidth = 3;
		}
		else if (d.p < 70) {
			g2.setStroke(stroke24);
			lineWidth = 3;
		}
		else if (d.p < 84) {
			g2.setStroke(stroke30);
			lineWidth = 4;
		}
		else {
			g2.setStroke(stroke36);
			lineWidth = 4;
		}

		// Arc type 0 is Arc2D.OPEN; the sweep runs from 10 to 170 degrees over an ellipse 1.6 * a
		// tall.
		g2.draw(new Arc2D.Double(x + lineWidth / 2, y - a + lineWidth / 2, w - lineWidth, 1.6 * a, 10, 160, 0));
	}

	/**
	 * Paint a vector arrow
	 * 
	 * @param d CharInfo supplies dimensions
	 * @param g the canvas
	 */
	private static void drawVEC(CharInfo d, Graphics g) {
		int x = d.x;
		int y = d.y;
		int w = d.w - 1;
		int a = d.ascent;

		g.drawLine(x, y, x + w, y);
		// Only one barb is drawn, rising 1.3 * a to the left of the tip.
		g.drawLine(x + w - (int)(1.30 * a), y - a, x + w, y);

		if (d.p > 24) {
			g.drawLine(x, y + 1, x + w, y + 1);
			g.drawLine(x + w - (int)(1.30 * a) - 1, y - a, x + w - 1, y);
		}
	}

	/**
	 * Draw a tilde
	 * 
	 * @param d CharInfo supplies dimensions
	 * @param g the canvas
	 */
	private static void drawTILDE(CharInfo d, Graphics g) {
		int x = d.x;
		int y = d.y;
		int w = d.w;
		int end = 0;
		// With w 20 and p 30, iw is 4 and iy is 2, giving break points at x, x + 4, x + 8, x + 12,
		// x + 16 and x + 20.
		double iw = w / 5;
		int iy = d.p / 15;

		if (iw < 1)
			iw = 1;
		if (iy < 1)
			iy = 1;

		// Above 24 the loop draws the rows y and y + 1; otherwise just y.
		if (d.p > 24)
			end = y + 2;
		else
			end = y + 1;

		for (int ty = y; ty < end; ty++) {
			g.drawLine(x, ty, (int)(x + iw), ty - iy);
			g.drawLine((int)(x + iw), ty - iy, (int)(x + 2.0 * iw), ty - iy);
			g.drawLine((int)(x + 2.0 * iw), ty - iy, (int)(x + w - 2.0 * iw), ty + iy);
			g.drawLine((int)(x + w - 2.0 * iw), ty + iy, (int)(x + w - iw), ty + iy);
			g.drawLine((int)(x + w - iw), ty + iy, x + w, ty);
		}
	}

	/**
	 * Draw a horizontal curly brace
	 * 
	 * @param d CharInfo supplies dimensions
	 * @param g the canvas
	 * @param upper true for U+FE38, false for U+FE37
	 */
	private static void drawCUB(CharInfo d, Graphics g, boolean upper) {
		Graphics2D g2 = (Graphics2D)g;

		if (d.p < 12) {
			g2.setStroke(stroke8);
		}
		else if (d.p < 18) {
			g2.setStroke(stroke10);
		}
		else if (d.p < 26) {
			g2.setStroke(stroke12);
		}
		else if (d.p < 34) {
			g2.setStroke(stroke14);
		}
		else if (d.p < 50) {
			g2.setStroke(stroke18);
		}
		else if (d.p < 70) {
			g2.setStroke(stroke24);
		}
		else if (d.p < 84) {
			g2.setStroke(stroke30);
		}
		else {
			g2.setStroke(stroke36);
		}

		float lineWidth = ((BasicStroke)g2.getStroke()).getLineWidth() * 1.5f;

		double x = d.x + lineWidth / 2;
		double y = d.y;
		double w = d.w - lineWidth;
		// An upper brace takes its depth from the descent, otherwise from the ascent. rx is capped
		// at a quarter of w.
		double a = upper ? d.descent : d.ascent;
		double ry = 2 * a;
		double rx = Math.min(ry * 2, w / 4);

		// When upper is true, the left arcs shift right w / 2 and the right arcs shift left w / 2,
		// swapping ends and middle. When it is false both shifts are zero.
		AffineTransform transformRight = AffineTransform.getTranslateInstance(upper ? (w / 2) : 0, 0);
		AffineTransform transformLeft = AffineTransform.getTranslateInstance(upper ? -(w / 2) : 0, 0);

		//left end arc:
		g2.draw(transformRight.createTransformedShape(new Arc2D.Double(x, y, rx, ry, 90, 90, Arc2D.OPEN)));

		//left line:
		g2.draw(new Line2D.Double(x + rx / 2, y, x + (w / 2) - rx / 2, y));

		//left middle arc:
		g2.draw(transformRight.createTransformedShape(new Arc2D.Double(x + (w / 2) - rx, y - ry, rx, ry, 270, 90,
				Arc2D.OPEN)));

		//right middle arc:
		g2.draw(transformLeft.createTransformedShape(new Arc2D.Double(x + (w / 2), y - ry, rx, ry, 180, 90, Arc2D.OPEN)));

		//right line:
		g2.draw(new Line2D.Double(x + (w / 2) + rx / 2, y, x + w - rx / 2, y));

		//right end arc:
		g2
				.draw(transformLeft.createTransformedShape(new Arc2D.Double(x + w - rx, y, rx, ry, 0, 90,
						Arc2D.OPEN)));
	}

	/**
	 * Paint a horizontal square bracket
	 * 
	 * @param d CharInfo supplies dimensions
	 * @param g the canvas
	 * @param isTopBracket true for a top bracket, false for a bottom bracket
	 */
	private static void drawHBRAK(CharInfo d, Graphics g, boolean isTopBracket) {
		int x = d.x;
		int y = d.y;
		int w = d.w;
		// a is at least 2, and ds is trimmed by one when it exceeds 1.
		int a = (d.ascent < 2) ? 2 : d.ascent;
		int ds = (d.descent > 1) ? d.descent - 1 : d.descent;
		int hinc, vinc;

		if (d.p > 24)
			hinc = 1;
		else
			hinc = 0;
		if (d.p > 18)
			vinc = 1;
		else
			vinc = 0;

		int voff;
		// A top bracket's bar sits at y - a, a bottom one's at y + ds. vinc doubles the bar inward
		// above 18.
		if (isTopBracket)
			voff = a;
		else
			voff = -ds;
		{
			g.drawLine(x, y - voff, x + w, y - voff);
			if (vinc != 0) {
				if (isTopBracket)
					g.drawLine(x, y - voff + 1, x + w, y - voff + 1);
				else
					g.drawLine(x, y - voff - 1, x + w, y - voff - 1);
			}
			// Above 24 both end posts are doubled inward.
			for (int i = 0; i <= hinc; i++) {
				g.drawLine(x + i, y - a, x + i, y + ds - 1);
				g.drawLine(x + w - i, y - a, x + w - i, y + ds - 1);
			}
		}
	}
}
