package welmefen.gif;

import java.awt.AWTException;
import java.awt.Image;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**  A Java Graphics Interchange Format (GIF) encoder.
             */
public class Gif {

	/** The constructor takes two arguments - an Image object to save, and
	 *     the path to the file (the user must have write permission to
	 *     that part of the file system) 
	 * @param image Image to be saved
	 * @param str Path to GIF file
	   	*/
	public Gif(Image image, String str) {

		// Encoding and writing both happen inside the constructor. Encoder and I/O exceptions are
		// caught here, so the caller gets no result or error signal.
		try {
			GIFEncoder encode = new GIFEncoder(image);
			OutputStream output = new BufferedOutputStream(new FileOutputStream(str));
			encode.Write(output);
		}
		catch (AWTException e) {} catch (IOException e) {}
	}

	/** This constructor takes an additional three arguments to specify the RGB
	*     bit mask of the color to make transparent.
	* @param image Image to be saved
	* @param str Path to GIF file
	* @param R Red
	* @param G Green
	* @param B Blue
	 */
	public Gif(Image image, String str, byte R, byte G, byte B) {
		try {
			// R, G and B give the color the encoder should mark as transparent.
			GIFEncoder encode = new GIFEncoder(image, R, G, B);
			OutputStream output = new BufferedOutputStream(new FileOutputStream(str));
			encode.Write(output);
		}
		catch (AWTException e) {} catch (IOException e) {}
	}

}
