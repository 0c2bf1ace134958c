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
	 * @throws AWTException if the pixels cannot be grabbed or the image has more than 256 colours
	 * @throws IOException if the file cannot be written
	   	*/
	public Gif(Image image, String str) throws AWTException, IOException {

		// Encoding and writing both happen inside the constructor, and their exceptions reach the
		// caller.
		GIFEncoder encode = new GIFEncoder(image);
		OutputStream output = new BufferedOutputStream(new FileOutputStream(str));
		encode.Write(output);
	}

	/** This constructor takes an additional three arguments to specify the RGB
	*     bit mask of the color to make transparent.
	* @param image Image to be saved
	* @param str Path to GIF file
	* @param R Red
	* @param G Green
	* @param B Blue
	* @throws AWTException if the pixels cannot be grabbed or the image has more than 256 colours
	* @throws IOException if the file cannot be written
	 */
	public Gif(Image image, String str, byte R, byte G, byte B) throws AWTException, IOException {
		// R, G and B give the color the encoder should mark as transparent.
		GIFEncoder encode = new GIFEncoder(image, R, G, B);
		OutputStream output = new BufferedOutputStream(new FileOutputStream(str));
		encode.Write(output);
	}

}
