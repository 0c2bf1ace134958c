/*
 * Renders a MathML string into GIF, JPEG or PNG output, written to a file or a byte stream, or
 * paints it onto a Graphics. Each render builds an EquationProvider through DEquationFactory using
 * the options set by the setter methods. It then records the equation's width, height and ascent
 * and turns the equation into an AWT Image for the chosen encoder. GIF and PNG output also carry
 * the formatted MathML as embedded data. Call dispose when finished to release the hidden frame.
 */
package welmefen.app;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import welmefen.gif.GIFEncoder;
import welmefen.jpeg.Jpeg;
import welmefen.png.PNGEncoder;
import welmefen.resources.Messages;
import welmefen.util.GraphicsUtilities;

public class ImageWriter {

    private EquationOptions opts = null;
    private Frame imgobserver = null;
    /**
     * The size fields stay -1 until a render succeeds, and afterwards hold the metrics of the most
     * recently rendered equation.
     */
    private int pheight = -1;
    private int pwidth = -1;
    private int pascent = -1;
    private EquationProvider eq;
    /**
     * setTransparentBGColor sets this, and the next makeGif or makePng call clears it, so
     * transparency applies to one written file only.
     */
    private boolean hasTransparency = false;

    public static final String GIF = "gif";
    public static final String JPEG = "jpeg";
    public static final String PNG = "png";

    public ImageWriter() {
        // No frame can exist in a headless environment, so the observer stays null and the factory
        // receives null.
        if(!GraphicsUtilities.isHeadless()){
            imgobserver = new java.awt.Frame();
            // addNotify gives the hidden frame a native peer without showing it, so the frame can
            // serve as the image observer.
            imgobserver.addNotify();
        }
        opts = new EquationOptions();
    }

    /**
     *
     * @param mml The MathML formatted equation.
     * @param filename Relative or absolute path to the filename for the image
     * @param imageType The type of image you want to create (ImageWriter.PNG, ImageWriter.GIF, ImageWriter.JPEG)
     * @return boolean indicating whether the operation was successful.
     */
    public boolean makeImage(String mml, String filename, String imageType) throws AWTException {
        Image face = getImage(mml);
        // eq is null here when getImage failed to create the provider.
        if ((face == null) || (eq == null)) {
            return false;
        }
        String mml_data = eq.getFormattedMathML(0, 1, false, "", 1);
        if (GIF.equals(imageType)) {
            return makeGif(face,filename,mml_data);
        }
        else if (JPEG.equals(imageType)) {
            return makeJpeg(face,filename);
        }
        else if (PNG.equals(imageType)) {
            return makePng(face,filename,mml_data);
        }
        // Any type other than the three constants returns false, and nothing is written.
        return false;
    }

    public Image getImage(String mml) {
       /*
        * Load the equation Image
        */
        eq = null;
        try {
            eq = DEquationFactory.instantiateEquationProvider(mml, opts, imgobserver);
        }
        catch (Exception e) {
            System.err.println(Messages.getString("failed to create EquationProvider"));
            return null;
        }
        Dimension d = eq.getEquationSize();
        pwidth = d.width;
        pheight = d.height;
        pascent = eq.getEquationAscent();
        return eq.instantiateImage();
    }
    
	/**
	 * Uses a local provider, so the eq field is untouched, although the size fields are still
	 * updated. The transparency flag is neither applied nor cleared here.
	 */
	public boolean makeImageBytes(String mml, String imageType, ByteArrayOutputStream outStream)
	{
		EquationProvider eq = null;
        try {
            eq = DEquationFactory.instantiateEquationProvider(mml, opts, imgobserver);
        }
        catch (Exception e) {
            System.err.println(Messages.getString("failed to create EquationProvider"));
            return false;
        }
        String mml_data = eq.getFormattedMathML(0, 1, false, "", 1);
        Dimension d = eq.getEquationSize();
        pwidth = d.width;
        pheight = d.height;
        pascent = eq.getEquationAscent();
        Image face = eq.instantiateImage();
		if (GIF.equals(imageType))
		{
			return makeGifBytes(face, outStream, mml_data);
        }
		else if (JPEG.equals(imageType))
			return makeJpegBytes(face, outStream);
        else if (PNG.equals(imageType))
            return makePngBytes(face, outStream, mml_data);
		return false;
	}

    public void setPadding(int pad) {
        opts.setPadding(pad);
    }

    public void setPointsize(int size) {
        opts.setPointsize(size);
    }
    
    public void setDPI(int dpi) {
        opts.setDPI(dpi);
    }
    
    public void setBreakWidth(int width) {
        opts.setBreakWidth(width);
    }
    public void setFGColor(int r, int g, int b) {
		opts.setForegroundColor(new Color(r,g,b));
	}

    public void setBGColor(int r, int g, int b) {
		opts.setBackgroundColor(new Color(r,g,b));
	}

    public void setTransparentBGColor(int r, int g, int b) {
        hasTransparency = true;
		setBGColor(r, g, b);
	}
	
    public int getEquationHeight() {
        return pheight;
    }

    public int getEquationWidth() {
        return pwidth;
    }

    public int getEquationAscent() {
        return pascent;
    }

    /**
     * Does nothing when no frame was created, as in headless mode; finalize also calls it.
     */
    public void dispose() {
        if(imgobserver != null)
            imgobserver.dispose();
    }

    @Override
    protected void finalize() throws Throwable {
        dispose();
    }

    /**
     * An AWTException from the encoder is rethrown to the caller; any other failure is printed and
     * reported as false.
     */
    private boolean makeGif(Image face, String filename, String mml_data) throws AWTException {
		try {
            GIFEncoder ge;
            if (hasTransparency) {
                hasTransparency = false;
                // The background color from setTransparentBGColor becomes the transparent color,
                // with each channel narrowed to a byte.
                ge = new GIFEncoder(face,(byte)opts.getBackgroundColor().getRed(),(byte)opts.getBackgroundColor().getGreen(),(byte)opts.getBackgroundColor().getBlue());
            }
            else {
                ge = new GIFEncoder(face);
            }
			OutputStream output = new BufferedOutputStream(new FileOutputStream(filename));
            ge.setApplicationData(null, null, mml_data);
            ge.Write(output);
		}
        catch (AWTException ae) {
			throw ae;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private boolean makeGifBytes(Image face, ByteArrayOutputStream os, String mml_data) {
		try {
			GIFEncoder ge = new GIFEncoder(face);
            ge.setApplicationData(null, null, mml_data);
            ge.Write(os);
		}
		catch (Exception e) { return false; }
		return true;
	}

    private boolean makeJpeg(Image face, String filename) {
        try {
            // The Jpeg constructor does the encoding and writing itself; the object is not used
            // afterwards.
            Jpeg jf = new Jpeg(face,filename);
        }
        catch (IOException e) { return false; }
        return true;
    }

	private boolean makeJpegBytes(Image face, ByteArrayOutputStream os) {
		try {
			Jpeg jf = new Jpeg(face,os);
		}
		catch (IOException e) { return false; }
		return true;
	}

    private boolean makePng(Image face, String filename, String mml_data) {
        PNGEncoder pnge = new PNGEncoder(face);
        if (hasTransparency) {
            hasTransparency = false;
            pnge.setTransparentColor((byte)opts.getBackgroundColor().getRed(),
                                     (byte)opts.getBackgroundColor().getGreen(),
                                     (byte)opts.getBackgroundColor().getBlue());
        }
        pnge.setApplicationData("MathML",mml_data);
        pnge.write(filename);
        // Returns true whenever write returns normally.
        return true;
    }

	private boolean makePngBytes(Image face, ByteArrayOutputStream os, String mml_data) {
		PNGEncoder pnge = new PNGEncoder(face);
        pnge.setApplicationData("MathML",mml_data);
		pnge.write(os);
		return true;
	}

	
	/**
	 * Given an equation in MathML, paint the equation at the given position into a Graphics object.  
	 * @param mml equation in MathML
	 * @param g Graphics object to paint the equation
	 * @param x x position
	 * @param y y position
	 */
	public void paintEquation(String mml, 
							   Graphics g, int x, int y)
	{
		EquationProvider eq = null;
        try {
				// Creation and painting share one try block, so a failure in either prints the
				// same message and no exception reaches the caller.
				eq = DEquationFactory.instantiateEquationProvider(mml, opts, imgobserver);
				eq.paintEquation(g, x, y, true);
        }
        catch (Exception e) {
            System.err.println(Messages.getString("failed to create EquationProvider"));
        }
	}
}
