/*
 * Holds one glyph's metrics and its image as packed ints in the layout ArrayData uses, four bytes
 * per int, with nbytes giving the real byte count. The image is decoded only when getImage is
 * called, by unpacking the ints to bytes and reading them with ImageIO.
 */
package welmefen.symfonts;

import java.awt.Font;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class SymChar
{
	protected int img_ints[];
	protected int nbytes;

	protected int ascent;

	protected int descent;

	protected int height;

	protected int width;

	protected int advance;

	protected int srcFontMeasure;

	protected Font srcFont;

	protected Image image;

	public int getAscent()
	{
		return ascent;
	}

	public int getDescent()
	{
		return descent;
	}

	public int getHeight()
	{
		return height;
	}

	public int getWidth()
	{
		return width;
	}

	public int getAdvance()
	{
		return advance;
	}

	public int getSrcFontMeasure()
	{
		return srcFontMeasure;
	}

	public Font getFont()
	{
		return srcFont;
	}

	public Image getImage()
	{
		if (image != null)
		{
			return image;
		}

		ArrayData ad = new ArrayData();
		// nbytes drops the zero padding in the last int; e.g. 6 bytes in 2 ints keep only the
		// first two bytes of the second.
		ad.setInts(img_ints,nbytes);
		ByteArrayInputStream bais = new ByteArrayInputStream(ad.getBytes());
		try
		{
			try{
				// This setting applies to ImageIO across the whole JVM, not just this read.
				ImageIO.setUseCache(false);
				// ImageIO.read returns null when no reader recognizes the data; the result is not
				// kept in image, so each call decodes again.
				BufferedImage img = ImageIO.read(bais);
				return img;
			} finally{
				bais.close();
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public SymChar(
		int ascent,
		int descent,
		int width,
		int advance,
		int nbytes,
		int[] data,
		int srcFontMeasure,
		Font srcFont)
	{
		this.ascent = ascent;
		this.descent = descent;
		this.height = ascent+descent;
		this.width = width;
		this.advance = advance;
		img_ints = data;
		this.nbytes = nbytes;
		this.srcFontMeasure = srcFontMeasure;
		this.srcFont = srcFont;
		image = null;
	}
}
