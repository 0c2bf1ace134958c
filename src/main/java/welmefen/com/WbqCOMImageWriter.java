/*
 * Wraps MathML equation rendering behind COM-callable methods that report failure by throwing
 * ComFailException with fixed codes. SetMathML parses markup into an Equation held in the eq
 * field, and GetFormattedMathML and SaveEquationImage read that field. Calling either of them
 * before a successful SetMathML, or after a failed one, throws. Every public method first runs
 * init once, which creates the shared image-observer Frame and default EquationOptions used by
 * each equation built afterwards.
 */
package welmefen.com;

import com.ms.com.ComFailException;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Image;
import java.io.FileOutputStream;

import welmefen.app.DEquationFactory;
import welmefen.app.Equation;
import welmefen.app.EquationOptions;
import welmefen.constants.ColorDictionary;
import welmefen.gif.GIFEncoder;
import welmefen.jpeg.Jpeg;
import welmefen.png.PNGEncoder;
import welmefen.util.EquationUtilities;

public class WbqCOMImageWriter implements IWbqImageWriter, IWbqMathMLFormatter
{
	/**
	 * The native library has to be loaded before any instance exists, because the constructor
	 * immediately calls the native modifyClassPath declared below.
	 */
	static
	{
		System.loadLibrary("WebEQ");
	}

	public native void modifyClassPath();
	
	private EquationOptions opts = null;
	private Frame imgobserver = null;
	private boolean isInitialized = false;
	private Equation eq = null;

	public WbqCOMImageWriter()
	{
		modifyClassPath();
    }

	public void SetMathML(String mathml)
	{
		// Initialization is lazy and happens on the first call of any public method, so the Frame
		// is created only when it is needed.
		if (!isInitialized)
		{		
			init();
		}

		try
		{
			eq = (Equation)DEquationFactory.instantiateEquationProvider(mathml,
                                                                        opts,
                                                                        imgobserver);
		}
		catch (Exception e)
		{
			// Clearing eq means a failed parse does not leave the previous equation in place, so
			// the later format and save calls throw instead of using stale content.
			eq = null;
			throw new com.ms.com.ComFailException(-2147483645);
		}
	}

	public String GetFormattedMathML(int markupType,
	                                 int formatLevel,
	                                 int namespaceAttr,
	                                 String namespacePrefix,
	                                 int characterType)
    {
		if (!isInitialized)
		{		
			init();
		}

		if (eq != null)
		{
			// Only the exact value 1 turns the namespace attribute on; 0, -1 or any other value
			// gives false.
			boolean nsattr = (namespaceAttr == 1) ? true : false;
			return EquationUtilities.getFormattedMathML(eq,
                                                        markupType,
                                                        formatLevel,
                                                        nsattr,
                                                        namespacePrefix,
                                                        characterType,
                                                        false);
		}
		else
			throw new com.ms.com.ComFailException(-2147483640);
	}

	public void SaveEquationImage(String filename,
	                              int filetype,
	                              int pointsize,
	                              int dpi,
	                              String bgcolor,
	                              String fgcolor,
	                              String halignment,
	                              String valignment,
	                              int border,
	                              int breakwidth,
	                              int width,
	                              int height)
    {
		if (!isInitialized)
		{		
			init();
		}

		if (eq != null)
		{
			// component value of the color to make transparent, -1 for none
			int cc = -1;
			// A transparent background is drawn as a solid colour that contrasts with the
			// foreground, and that colour is recorded in cc as the key. For example, fgcolor
			// "#fff" resolves to white, so the background becomes black and cc is 0. Any other
			// foreground, including one that resolves to null, gets a white background and cc 255.
			if ("transparent".equals(bgcolor))
			{
				Color fg = ColorDictionary.resolveColor(fgcolor);
				if (!Color.white.equals(fg))
				{
					bgcolor = "white";
					cc = 255;
				}
				else
				{
					bgcolor = "black";
					cc = 0;
				}
			}
			Image img = eq.getEquationImage(pointsize,
                                            dpi,
                                            fgcolor,
                                            bgcolor,
                                            0,
                                            false,
                                            halignment,
                                            valignment,
                                            border,
                                            breakwidth,
                                            width,
                                            height);

			switch (filetype)
			{
				case 0: // png
					if (cc >= 0)
					{
						// The same cc value is passed as the red, green and blue key bytes; the
						// cast turns 255 into the signed byte -1, which has the bit pattern 0xFF.
						new PNGEncoder(img, (byte)cc, (byte)cc, (byte)cc).write(filename);
					}
					else
					{
						new PNGEncoder(img).write(filename);
					}
					break;
				case 1:	// jpeg
					// JPEG gets no transparency key, so a transparent request saves the
					// substituted solid background.
					// A failure to write the JPEG is reported to the caller.
					try
					{
						new Jpeg(img, filename, 90, 1);
					}
					catch (Exception e)
					{
						throw new com.ms.com.ComFailException(-2147483640);
					}
					break;
				case 2:	// gif
					// A failure to write the GIF is reported to the caller.
					try
					{
						if (cc >= 0)
						{
							new GIFEncoder(img, (byte)cc, (byte)cc, (byte)cc).Write(new FileOutputStream(filename));
						}
						else
						{
							new GIFEncoder(img).Write(new FileOutputStream(filename));
						}
					}
					catch (Exception e)
					{
						throw new com.ms.com.ComFailException(-2147483640);
					}
					break;
				// An unknown file type is rejected only after the image has already been rendered,
				// and nothing is written.
				default:
					throw new com.ms.com.ComFailException(134217731);
			}
		}
		else
			throw new com.ms.com.ComFailException(-2147483640);
	}

	private void init()
	{
		// addNotify gives the frame a native peer without showing it; the frame is then passed as
		// the image observer to every equation.
		imgobserver = new Frame();
		imgobserver.addNotify();

		opts = new EquationOptions();

		// The flag is set only after both shared objects exist, so a throw in the lines above
		// makes the next call try init again.
		isInitialized = true;
	}
}
