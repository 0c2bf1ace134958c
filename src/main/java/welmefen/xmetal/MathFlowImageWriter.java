package welmefen.xmetal;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.io.File;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import welmefen.app.DEquation;
import welmefen.app.DEquationFactory;
import welmefen.app.EquationOptions;
import welmefen.constants.ColorDictionary;
import welmefen.fonts.FontBroker;
import welmefen.fonts.StylesManager;
import welmefen.png.PNGEncoder;
import welmefen.resources.Messages;
import welmefen.util.ApplicationInfo;
import welmefen.util.BoxUtilities;
import welmefen.util.CharFilter;
import welmefen.util.EquationUtilities;
import welmefen.util.ErrorMessage;
import welmefen.util.OptionsInfo;

/**
 * Transforms MathML to an image.
 * 
 */
public class MathFlowImageWriter {
	private static final Logger logger = LoggerFactory.getLogger(MathFlowImageWriter.class);

	/**
	 * The license counts as held only when the cookie reported by the license instance equals this
	 * value. A license held with any other cookie is treated as absent. MathFlowJFrame uses the
	 * same value.
	 */
	private static final int OUT_COOKIE = 870249;

	private boolean hasEditor = false;
	private EquationOptions opts = null;
	private Frame imgObserver = null;
	private int pheight = -1;
	private int pwidth = -1;
	private int pascent = -1;
	private int imgIndex = 1;
	/** fully-qualified path to image file */
	private String imgFileName;
	/** prefix for temporary image file names */
	private String imgBaseName;
	private File imgFile;
	/** when true, no image is rendered and the MathML is returned instead */
	private boolean fastImageRendering;
	private Vector<File> generatedImages = new Vector();

	private static boolean debug = false;

	/**
	 * creates an instance of the MathFlow Image controller
	 */
	public MathFlowImageWriter() {

		logger.trace("enter MathFlowImageWriter constructor");
		
		// addNotify creates the native peer without showing the window, so this frame can act as
		// the image observer passed to the equation provider.
		imgObserver = new Frame();
		imgObserver.addNotify();
		imgBaseName = "MMLIMG";

		// The font mapping and font model are set once here, before any equation is rendered by
		// this instance.
		FontBroker.setFontMappingFile(ApplicationInfo.getPrefDir() + "FontMapping.opt");
		FontBroker.setFontModel(FontBroker.PREFER_SYSTEM_FONTS);
		// The fast-rendering setting is read from the host preferences only at construction;
		// afterwards only SetFastRendering changes it.
		fastImageRendering = GetFastRendering();

		logger.trace("exit MathFlowImageWriter constructor");
	}

	/**
	 * Generates an image for the equation and saves it as a temporary PNG
	 * file, after checking out an editor license if needed.
	 * 
	 * Works by first preparing the image, and storing it internally so that
	 * information about it can be retrieved.
	 * 
	 * Returns an array of strings consisting of: the path of the image file,
	 * whether fast rendering was used (boolean), and the original MathML
	 * preprocessed to remove things that would throw MathFlow or generate an
	 * error
	 */

	public String[] GenerateImage(String mathml, String sizeString, String fgcolor, String bgcolor, int resolution,
			int pageWidth) {

		String[] retVal = { "", "false", "" };

		// With debug set, the license check is skipped entirely.
		if (!debug) {
			hasEditor = MathFlowLicense.getInstance().hasEditor()
					&& MathFlowLicense.getInstance().getCookie() == OUT_COOKIE;
		} else {
			hasEditor = true;
		}
		if (!hasEditor) {
			// Checkout is tried at most once per call. If it still fails, an error is shown and
			// the array { "", "false", "" } is returned without rendering.
			MathFlowLicense.getInstance().checkOutLicense(welmefen.license.MathFlowLicense.EDITOR_FEATURE);
			hasEditor = MathFlowLicense.getInstance().hasEditor()
					&& MathFlowLicense.getInstance().getCookie() == OUT_COOKIE;
		}

		if (!hasEditor) {
			ErrorMessage.doErrMessage(Messages.getString("The MathFlow Editor has no available licenses"));
			return retVal;
		}

		return generateImage(mathml, sizeString, fgcolor, bgcolor, resolution, pageWidth);
	}

	/**
	 * Generates a preview image in fixed preview colors at screen
	 * resolution. Works by first preparing the image, and storing it
	 * internally so that information about it can be retrieved.
	 * 
	 * Returns an array of strings consisting of: the path of the image file,
	 * whether fast rendering was used (boolean), and the original MathML
	 * preprocessed to remove things that would throw MathFlow or generate an
	 * error
	 * 
	 * @param mathml
	 *            equation as MathML
	 * @param sizeString
	 *            point size for image creation
	 * @return an array of image path, is fast rendering and MathML definition
	 */
	public String[] GeneratePreviewImage(String mathml, String sizeString) {
		// Preview goes straight to the private generator, so no license check is made. It uses
		// fixed grey colors, screen resolution (0) and no break width (-1).
		return generateImage(mathml, sizeString, "#666666", "#DDDDDD", 0, -1);
	}

	/**
	 * create the image
	 * 
	 * @param mathml
	 *            string to process
	 * @param sizeString
	 *            size in points used to render the image
	 * @param fgcolor
	 *            the web string specifying the foreground color
	 * @param bgcolor
	 *            the web string specifying the background color
	 * @param resolution
	 *            in pixels per inch, if 0 will set for the screen
	 * @param pageWidth
	 *            the width used in layout calculations
	 * @return the string array with the results of the image generation
	 */
	private String[] generateImage(String mathml, String sizeString, String fgcolor, String bgcolor, int resolution,
			int pageWidth) {

		String[] retVal = { "", "false", "" };

		// Filtering happens before either path, so the MathML returned in slot 2 is always the
		// filtered text.
		mathml = preProcessMathMLString(mathml);

		try {
			// A temp file is created even in fast mode, so the caller always gets a path. In fast
			// mode the file is left empty, but it is still recorded for cleanup.
			imgFile = null;
			imgFileName = null;
			imgFile = File.createTempFile(imgBaseName, ".png");
			imgFileName = imgFile.getAbsolutePath();

			if (fastImageRendering) {
				retVal[0] = imgFileName;
				retVal[1] = Boolean.toString(true);
				retVal[2] = mathml;
				generatedImages.addElement(imgFile);
				imgIndex++;
				return retVal;
			}

			opts = new EquationOptions();
			// A null or non-numeric size falls back to 18 points; for example "12pt" gives 18.
			int pointSize = 18;

			try {
				pointSize = Integer.parseInt(sizeString);
			} catch (Exception e) {
			}

			opts.setPointsize(pointSize);
			// A resolution of 0 means screen resolution, derived from 72 through
			// screenToInternalDPI.
			if (resolution == 0) {
				opts.setDPI(BoxUtilities.screenToInternalDPI(72));
			} else {
				opts.setDPI(resolution);
			}
			// A page width of zero or less leaves the break width at its default.
			if (pageWidth > 0) {
				opts.setBreakWidth(pageWidth);
			}

			Color bgc = ColorDictionary.resolveColor(bgcolor);

			// An unresolvable color name falls back to white background and black foreground.
			if (bgc == null) {
				bgc = Color.white;
			}
			opts.setBackgroundColor(bgc);

			Color fgc = ColorDictionary.resolveColor(fgcolor);

			if (fgc == null) {
				fgc = Color.black;
			}
			opts.setForegroundColor(fgc);

			DEquation eq = (DEquation) DEquationFactory.instantiateEquationProvider(mathml, opts, imgObserver);
			Image face = eq.instantiateImage();
			Dimension d = eq.getEquationSize();

			// These values feed GetWidth, GetHeight and GetAscent. Only a full render updates
			// them; fast rendering and failures leave the previous values, and they start at -1.
			pwidth = d.width;
			pheight = d.height;
			pascent = eq.getEquationAscent();

			PNGEncoder pnge = new PNGEncoder(face);
			String mml_data = EquationUtilities.getFormattedMathML(eq, 0, 1, false, "", 1, false);

			// The formatted MathML is embedded in the PNG as application data under the key
			// "MathML".
			pnge.setApplicationData("MathML", mml_data);
			pnge.write(imgFileName);

			retVal[0] = imgFileName;
			retVal[1] = Boolean.toString(false);
			retVal[2] = mathml;
			generatedImages.addElement(imgFile);
			imgIndex++;
			return retVal;

		} catch (Exception e) {
			// Any failure is reported as fast rendering ("true"), so the caller gets the MathML in
			// slot 2 instead of a usable image.
			System.out.println(Messages.getString("Failed to create equation image. Will try to use fast rendering instead."));

			// If no file name was set for this call, a name such as "eqnimg3.png" is built from
			// imgIndex (here 3).
			retVal[0] = imgFileName == null || imgFileName.equals("") ? "eqnimg" + imgIndex + ".png" : imgFileName;
			retVal[1] = Boolean.toString(true);
			retVal[2] = mathml;
			if (imgFile != null) {
				generatedImages.addElement(imgFile);
			}
			imgIndex++;

			return retVal;
		}
	}

	/** return previous image width */
	public int GetWidth() {
		return pwidth;
	}

	/** return previous image height */
	public int GetHeight() {
		return pheight;
	}

	/** return previous image ascent */
	public int GetAscent() {
		return pascent;
	}

	/**
	 * remove any transient image files, but only those recorded internally
	 * 
	 */
	public void CleanupImageFiles() {
		// Only files recorded by this instance are deleted. Delete results are ignored, and the
		// list is emptied either way.
		for (int i = 0; i < generatedImages.size(); i++) {
			File f = (File) generatedImages.elementAt(i);

			f.delete();
		}
		generatedImages.removeAllElements();
	}

	/**
	 * sets fast rendering and stores the setting in the host preferences file
	 * 
	 * @param fastRendering
	 *            when true no image is rendered and the MathML is returned in
	 *            lieu of rendering
	 */
	public void SetFastRendering(boolean fastRendering) {
		fastImageRendering = fastRendering;

		// The setting is written back with read-modify-write, so the other options in the host
		// preferences file are kept.
		OptionsInfo info = new OptionsInfo(ApplicationInfo.getPrefDir() + ApplicationInfo.getHostPrefFileName());

		info.readOptions();
		info.setOption("fastrendering", Boolean.toString(fastRendering));
		info.writeOptions();
	}

	/**
	 * return the operational setting for fast rendering
	 * 
	 * @return true when configured for fast rendering
	 */
	public boolean GetFastRendering() {
		OptionsInfo info = new OptionsInfo(ApplicationInfo.getPrefDir() + ApplicationInfo.getHostPrefFileName());

		info.readOptions();
		String str = info.getOption("fastrendering");

		// A missing option gives null and so false. Only "true", in any case, gives true.
		return new Boolean(str).booleanValue();
	}

	/**
	 * apply MathFlow string filter for the creation of the image
	 * 
	 * @param mml
	 *            string to process
	 * @return mml MathML string value subject to filter
	 */
	private String preProcessMathMLString(String mml) {

		// Named styles are resolved only for fast rendering. A full render passes the MathML to
		// the equation provider without resolving them.
		if (fastImageRendering) {
			mml = StylesManager.resolveNamedStyles(mml);
		}

		return CharFilter.filterIn(mml);
	}

	/**
	 * test driver for the class
	 * 
	 * @param args
	 *            command line arguments
	 */
	public static void main(String[] args) {

		MathFlowUtil mfu = new MathFlowUtil();

		mfu.SetApplicationPath("C:/Program Files/Blast Radius/XMetaL 4.6/Style");
		mfu.SetLicenseSource("C:/Program Files/Blast Radius/XMetaL 4.6/Style/MathFlow/telberen.lic");

		MathFlowImageWriter mmlControl = new MathFlowImageWriter();

		mmlControl.SetFastRendering(false);
		StylesManager.readStyles();

		String mml = "<math><mstyle class='custom1'><mrow><mi>x</mi><mspace linebreak='newline'/><mi>y</mi></mrow></mstyle></math>";

		mml = StylesManager.resolveNamedStyles(mml);

		for (int i = 0; i < 1; i++) {
			System.out.println(java.util.Arrays.toString(mmlControl.GenerateImage(mml, "24", "black", "white", 96, -1)));
			System.out.println("width=" + mmlControl.GetWidth() + " height=" + mmlControl.GetHeight());
		}
		if (!debug) {
			mmlControl.CleanupImageFiles();
		}
		System.exit(0);
	}
}
