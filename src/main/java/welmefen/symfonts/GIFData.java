package welmefen.symfonts;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;

import welmefen.gif.GIFEncoder;

/**
 * Class that handles conversion between an image and an array of bytes (in GIF
 * format), and with the array of bytes and its corresponding array of ints.
 */

public class GIFData extends ArrayData
{
	Image image;

	// creates an empty GIFData with no image
	public GIFData()
	{
		image = null;
	}

	// //////////////////////////// DATA INIT INTERFACES ///////////

	// creates a GIFData object from an image
	public GIFData(Image image)
	{
		// setBytes below replaces this with an image decoded from the encoded GIF bytes.
		this.image = image;

		GIFEncoder encoder = null;
		ByteArrayOutputStream outStream = null;

		try
		{
			encoder = new GIFEncoder(image);
			outStream = new ByteArrayOutputStream();

			encoder.Write(outStream);
		} catch (Exception e)
		{
			System.out.println("exception: " + e);
			throw new RuntimeException("could not encode image as GIF", e);
		}

		// Only reached when the encoder was built and Write completed, so the bytes form a
		// whole GIF.
		byte[] bytes = outStream.toByteArray();
		setBytes(bytes);
	}

	// // //////////////////////////// DATA ACCESS INTERFACES ///////

	public Image getImage()
	{
		return image;
	}

	// //////////////////////////// DATA MODIFIER INTERFACES ///////////

	// these ovverride the parent class; they do everything that it does, but
	// also get the image (now that they have bytes to set it with)
	@Override
	public void setBytes(byte[] bytes)
	{
		super.setBytes(bytes);
		// This keeps image matching the bytes after every update, including the call from the
		// constructor.
		this.image = Toolkit.getDefaultToolkit().createImage(bytes);
	}

	@Override
	public void setInts(int[] ints, int nbytes)
	{
		super.setInts(ints, nbytes);

		// bytes was just rebuilt by super.setInts and trimmed to nbytes.
		this.image = Toolkit.getDefaultToolkit().createImage(bytes);
	}
}
