/*
 * Renders MathML to PNG or EPS files and reports the equation's dimensions, using either a native
 * library reached through the GenerateImage native method or a pure-Java WebEQ renderer. Class
 * initialization probes both renderers once and stores the results in the static flags mpWorks and
 * webeqWorks, which every later conversion reads. A conversion cleans the MathML and checks
 * MathFlowLicense, where each check also needs the matching cookie. It then tries the native path
 * when mpWorks is set, falls back to WebEQ, and converts pixel metrics to points when the unit is
 * "pt". EPS output needs an EPS license and the native library; otherwise it degrades to PNG where
 * licenses allow.
 */
package welmefen.epic;

import com.telberen.koij.SystemInfo;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import welmefen.app.DEquation;
import welmefen.app.DEquationFactory;
import welmefen.app.EquationException;
import welmefen.app.EquationOptions;
import welmefen.constants.ColorDictionary;
import welmefen.constants.OperatorDictionary;
import welmefen.fonts.FontBroker;
import welmefen.fonts.StylesManager;
import welmefen.png.PNGEncoder;
import welmefen.resources.Messages;
import welmefen.util.ApplicationInfo;
import welmefen.util.CharFilter;
import welmefen.util.DSIProductInfo;
import welmefen.util.EquationUtilities;
import welmefen.util.ErrorMessage;
import welmefen.util.GraphicsUtilities;
import welmefen.util.ImageWriterUtil;
import welmefen.util.VersionInfo;

public class MathFlowImageWriter {
  private static final Logger logger = LoggerFactory.getLogger(MathFlowImageWriter.class);

	/**
	 * Points per inch; px2pt and pt2px scale by res/INXPTS.
	 */
	private static final float INXPTS = 72.0f;
	/**
	 * Resolutions above this need a draft license in convertToPNGMP; at or below it an image
	 * license is enough.
	 */
	private static final int MEDRES = 200;
	/**
	 * Fallback resolution used when headless or when a high-resolution request is downgraded;
	 * since it equals INXPTS, one pixel then equals one point.
	 */
	private static final int LOWRES = (int) INXPTS;
	/**
	 * Multiplied by the resolution to give the native line-break width in pixels, so 96 dpi gives
	 * 960 pixels, which is ten inches.
	 */
	private static final int DEFAULT_LINEBREAKWIDTH = 10;

	/**
	 * Every license check compares MathFlowLicense.getCookie() with this value, and a mismatch
	 * counts as no license.
	 */
	private static int OUT_COOKIE = 870249;
	
	/**
	 * Used both in the DLL file name and as the name for the System.loadLibrary fallback.
	 */
	private static final String MATHPLAYER_LIB_NAME = "MathFlow";  

	/**
	 * Writes the file in outputformat ("png", "gif" or "eps" as called here) and returns its
	 * dimensions; calling it while the library is unbound throws UnsatisfiedLinkError, which is
	 * why callers catch Error as well as Exception.
	 */
	private native MPImage GenerateImage(String fixedmml, String outputformat,
			double pointSize, int imgRes, int lineBreakWidth, String outfilename,
			String startcol, String endcol, String opDictFilePath);
	
	
	/**
	 * Passed to the WebEQ equation provider as its image observer; stays null unless
	 * imgObserverInit runs.
	 */
	private static Frame imgobserver = null;
	private static int imgidx = 0;
	private static String ext;
	/**
	 * Set true only after loadLibrary's test render succeeds; every native call is gated on it.
	 */
	private static boolean mpWorks = false;
	/**
	 * Set when native loading failed on Windows; the first PNG or EPS conversion shows a one-time
	 * dialog and clears it.
	 */
	private static boolean showDLLErrorMsg = false;
	/**
	 * Cleared if the class-initialization test render through WebEQ throws.
	 */
	private static boolean webeqWorks = true;	// assume true, will check later.

	static {
		DSIProductInfo.setVersionInfo(3,0);
		logger.debug("inintializing new font model...:1");
		FontBroker.setFontMappingFile(ApplicationInfo.getPrefDir()+"FontMapping.opt");
		FontBroker.setFontModel(FontBroker.PREFER_SYSTEM_FONTS);

		// first, test out imagewriter to see if WebEQ generates images...
    logger.debug("testing image generation...:2");
		mpWorks = false;
		showDLLErrorMsg = false;
		webeqWorks = true;
		try
		{
      logger.debug("creating temp file:3");
			// The file only needs to exist so the test render has a path to write to; it is
			// deleted afterwards.
			File tempfile = File.createTempFile("test", ext);
			String outfilename = tempfile.getAbsolutePath();
      logger.debug("created temp file: {} :4", outfilename);
			MathFlowImageWriter test = new MathFlowImageWriter();
      logger.debug("created test IW:5");
			// A small arrow equation at 12 pt and 20 dpi; any exception that escapes the render
			// marks WebEQ as unusable.
			test.convertToPNGWebEq("<math><mrow><mn>2</mn><mo>&rarr;</mo><mn>4</mn></mrow></math>", 12.0, outfilename,  20, "#000000", "#ffffff\n");
      logger.debug("created test image, now will delete:6");
			tempfile.delete();
      logger.debug("deleted test image; webeqWOrks=true:7");
		}
		catch (Exception e)
		{
      logger.error("test for whether or not webeq works failed", e);
			webeqWorks = false;
		}


    // The native renderer is only tried on Windows when Java rendering isn't forced; elsewhere
    // mpWorks stays false and no dialog is queued.
    if (SystemInfo.OS_NAME.startsWith("windows") && !DSIProductInfo.isJavaRendering()) {
      String libPath;
      // First attempt: the DLL in the custom directory's lib\dll folder.
      libPath = DSIProductInfo.getEpicCustomDir() + "\\lib\\dll\\" + MATHPLAYER_LIB_NAME + ".dll";
      try
      {
        logger.debug("loading {}.dll from {}",MATHPLAYER_LIB_NAME,libPath);
        // loadLibrary already retries by name through System.loadLibrary, so an
        // UnsatisfiedLinkError here means both the path and the library search failed.
        loadLibrary(libPath);
      }
      catch (UnsatisfiedLinkError ule)
      {
        logger.debug("unsatisfied link loading library {}",libPath,ule);
        // if the library is not found there, try the default install location

        float epicVersion = DSIProductInfo.getEpicVersion();

        // An unknown version of 0.0 is replaced by 5.2 so that the alternate path still names a
        // concrete folder.
        if (epicVersion == 0.0f)
        {
          logger.debug("epicVersion is 0.0, setting it to 5.2");
          epicVersion = 5.2f;
        }
        
        // Second attempt: the default install location built from the MathFlow and Epic versions;
        // for example, version 5.2 gives an Arbortext5.2 folder.
        String altPath = "C:\\Program Files\\MathFlow " + VersionInfo.getVersion() + " for Arbortext\\Arbortext" +
        		epicVersion + "\\custom\\lib\\dll\\"+MATHPLAYER_LIB_NAME+".dll";
        try
        {
          logger.debug("loading {}.dll from {}",MATHPLAYER_LIB_NAME,altPath);
          loadLibrary(altPath);
        }
        catch (UnsatisfiedLinkError ule2)
        {
          logger.error("Error when loading the dll from {}",libPath,ule);
          logger.error("Error when loading the dll from {}",altPath, ule2);
          mpWorks = false;
        }
      }
      catch (Exception e)
      {
        logger.error("error loading dll", e);
      }
      // mpWorks is false whenever both loads failed or the test render in loadLibrary threw, so
      // the dialog is queued for each of those cases.
      if (!mpWorks)
      {
        showDLLErrorMsg = true;
      }
    }

		// read style definitions
		StylesManager.readStyles();
	}

	/**
	 * Reports in pixels; returns the baseline slot, index 2 of the metrics.
	 */
	public double convertToPNG(String mml, double pointsize,
      String filename, int resolution, String fgcolor, String bgcolor)
	{
		return convertToPNG(mml, pointsize, filename, resolution, fgcolor, bgcolor, "px");
	}  
	

	/**
	 * Returns element 2 of the metrics (the baseline for native output, the descent for WebEQ), or
	 * 0.0 for a null result; a license refusal yields an all-zero array and so also 0.0.
	 */
	public double convertToPNG(String mml, double pointsize,
      String filename, int resolution, String fgcolor, String bgcolor, String unit)
  {
	  double [] result = convertToPNGMP(mml, pointsize, filename, resolution, fgcolor, bgcolor,	unit);
	  if (result == null)
	    return 0.0;
	  else 
	    return result[2];
	}  
	

	double[] convertToPNGMP(String mml, double pointsize,
			String filename, int resolution, String fgcolor, String bgcolor)
	{
		return convertToPNGMP(mml, pointsize, filename, resolution, fgcolor, bgcolor,	"px");
	}
	

	/**
	 * Produces a five-element array of width, height, baseline, left bearing and right bearing, in
	 * pixels or in points according to unit. On a license refusal or when both renderers fail, it
	 * returns all zeros rather than throwing.
	 */
	double[] convertToPNGMP(String mml, double pointsize,
			String filename, int resolution, String fgcolor, String bgcolor, String unit)
	{
		// This flag is shared, so whichever of this method or convertToEPS runs first shows the
		// dialog; the message depends on whether WebEQ is still available.
		if (showDLLErrorMsg)
		{
			showDLLErrorMsg = false;
			if (webeqWorks)
			{
				ErrorMessage.doErrMessage(Messages.getString("There is a problem using native libraries.")+Messages.getString("Will revert to java code.")+"\n"+Messages.getString("Images may look different and pdf equations will be of lower quality."));
			}
			else
			{
				ErrorMessage.doErrMessage(Messages.getString("There is a problem generating equation images.")+"\n"+Messages.getString("No equations will display."));
			}
		}
		
		logger.debug("before anything PI, really: \n{}",mml);
    // Cleanup order: strip via removePI and removeATICT, filter characters, resolve named styles,
    // then adapt for the native renderer; both renderers receive the same result.
    mml = MathFlowUtil.removePI(mml);
    
    logger.debug("after removing PI: \n{}",mml);
		mml = MathFlowUtil.removeATICT(mml);

		logger.debug("after removing ATICT: \n{}",mml);
		mml = CharFilter.filterIn(mml);
		
		logger.debug("after filtering: \n{}",mml);
		mml = StylesManager.resolveNamedStyles(mml);

		logger.debug("after resolving names: \n{}",mml);
		mml = ImageWriterUtil.postProcessForMP(mml);

		logger.debug("after postProcessing: \n{}",mml);

		// License gate. Above MEDRES a draft license is required, and with only an image license
		// the request is downgraded; for example, 300 dpi becomes LOWRES, 72 dpi. At or below
		// MEDRES, including 0 for screen resolution, an image license is required. Each check also
		// needs the cookie to match OUT_COOKIE.
		if (resolution > MEDRES && (!MathFlowLicense.hasDraft() || MathFlowLicense.getCookie() != OUT_COOKIE))
		{
			// if no draft license
			if (MathFlowLicense.hasImage() && MathFlowLicense.getCookie() == OUT_COOKIE)
			{
				ErrorMessage.doErrMessage(Messages.getString("Generation of high-resolution equation images has no available licenses")+"\n"+Messages.getString("Lower resolution images will be used instead"));
				resolution = LOWRES;
			}
			else
			{
				ErrorMessage.doErrMessage(Messages.getString("Equation image generation has no available licenses")+"\n"+Messages.getString("Will not generate any images"));
				return new double[5];
			}
		}
		else if (resolution <= MEDRES && (!MathFlowLicense.hasImage() || MathFlowLicense.getCookie() != OUT_COOKIE))
		{
			ErrorMessage.doErrMessage(Messages.getString("Equation image generation has no available licenses")+"\n"+Messages.getString("Will not generate any images"));
			return new double[5];
		}

        logger.debug("Generating PNG\n\tmml: {}\n\tpointsize: {}\n\tfilename: {}\n\tresolution: {}\n\tfgcolor: {}\n\tbgcolor: {}\n\tmpWorks: {}\n\twebeqWorks: {}", mml,pointsize,filename,resolution,fgcolor,bgcolor,mpWorks,webeqWorks);
		// The resolution the renderers actually use, needed for the pixel-to-point conversion: the
		// requested value, else 72 when headless, else the screen resolution, matching the
		// derivation inside both render methods.
		int effres = resolution != 0 ? resolution : (GraphicsUtilities.isHeadless() ? LOWRES :
				Toolkit.getDefaultToolkit().getScreenResolution());
		// convertToPNGMathPlayer returns null on failure; fixpxUnits then throws on the null
		// array, so this catch also sends that case on to WebEQ.
		if (mpWorks) try {
          logger.debug("calling convertToPNGMathPlayer");
          return fixpxUnits(convertToPNGMathPlayer(mml, pointsize, filename,
               		resolution, fgcolor, bgcolor), effres, unit);
		} catch (Exception e) {
			// will go on to try convertToPNGWebEq
			logger.error(e.getMessage(),e);
		}

		if (webeqWorks)
		{
			double [] retVal;
			try
			{
                logger.debug("calling convertToPNGWebEq");
				// Any exception here, including the one from a null equation after a failed parse,
				// shows a dialog and returns zeros.
				retVal = fixpxUnits(convertToPNGWebEq(mml, pointsize, filename, resolution, fgcolor, bgcolor), effres, unit);
			}
			catch (Exception e)
			{
                logger.error("Image generation failed for equation {}",mml,e);
				ErrorMessage.doErrMessage(Messages.getString("Image generation failed for equation"));
				return new double[5];
			}
			// Reaching this point with mpWorks true means the native attempt failed and WebEQ was
			// used instead.
			if (mpWorks)
			{
				logger.info("Using java image generation");
			}
			return retVal;
		}
		return new double[5];
	}
	
	/**
	 * Resolution 0 is replaced as in convertToPNGMP, and the line-break width is ten inches in
	 * pixels; any Exception or Error, or a null native result that makes convert throw, yields
	 * null instead of propagating.
	 */
	private int[] convertToPNGMathPlayer(String mml, double pointsize,
			String filename, int resolution, String fgcolor, String bgcolor) {
        logger.debug("Generating image with MathPlayer");
		int res = resolution;
		

		if (resolution == 0)
		{
			res = GraphicsUtilities.isHeadless() ? LOWRES :
          Toolkit.getDefaultToolkit().getScreenResolution();
		}

		try
		{
			return convert(GenerateImage(mml, "png", pointsize, res, res*DEFAULT_LINEBREAKWIDTH, filename,
          fgcolor, bgcolor, OperatorDictionary.getOpDictFile()));
		} catch (Exception e) {
            logger.error("exception generating image",e);
		} catch (Error err) {
            logger.error("error generating image",err);
		}
        return null;
	}
	
	/**
	 * Writes a PNG with the formatted MathML embedded under the key "MathML"; returns width,
	 * height and descent in pixels, with both bearings set to 0.
	 */
	private int[] convertToPNGWebEq(String mml, double pointsize,
			String filename, int resolution, String fgcolor, String bgcolor) {
		DEquation deq = null;
        logger.debug("generating imate with WebEQ");
		EquationOptions eos = new EquationOptions();
        logger.debug("created EquationOptions, headless={}", GraphicsUtilities.isHeadless());
		// Rounds half up for positive sizes; for example, 11.6 becomes 12 and 11.4 becomes 11.
		int intpointsize = (int) (pointsize + 0.5);
		eos.setPointsize(intpointsize);
		int res = resolution;
		if (resolution == 0)
		{
            logger.debug("getting resolution");
			res = GraphicsUtilities.isHeadless() ? LOWRES :
              Toolkit.getDefaultToolkit().getScreenResolution();
            logger.debug("res={}",res);
		}
		eos.setDPI(res);
		try
		{
            logger.debug("creating DEquationFactory");
			deq = (DEquation)DEquationFactory.instantiateEquationProvider(mml, eos, imgobserver);
            logger.debug("created DEquationFactory");
			PNGEncoder pnge;
			int cc = -1;
			// bgcolor must not be null. For a transparent background the image is drawn on white,
			// or on black when the foreground resolves to white, so the background never matches
			// the text; cc carries that color's channel value for the three-byte PNGEncoder
			// constructor.
			if ("transparent".equals(bgcolor.toLowerCase()))
			{
				Color fg = ColorDictionary.resolveColor(fgcolor);
				if (!Color.white.equals(fg))
				{
					bgcolor = "white";
					cc = 0xFF;
				}
				else
				{
					bgcolor = "black";
					cc = 0x00;
				}
			}
            logger.debug("bgcolor={}",bgcolor);
            logger.debug("getting eqimg");
			// The size is rounded the same way as intpointsize.
			Image eqimg = deq.getEquationImage((int)(pointsize + 0.5), res, fgcolor, bgcolor,
                    0, false, "center", "center", 0, 0, 0, 0);
			imgidx++;			
            logger.debug("getting pnge");
			if (cc >= 0)
				pnge = new PNGEncoder(eqimg, (byte)cc, (byte)cc, (byte)cc, res);
			else
				pnge = new PNGEncoder(eqimg, res);
			// The MathML as WebEQ parsed it, stored in the PNG alongside the picture.
			String mml_data = EquationUtilities.getFormattedMathML(deq, 0, 1, false, "", 1, false);
			pnge.setApplicationData("MathML",mml_data);
            logger.debug("writing image for {} to {}",mml_data,filename);
			pnge.write(filename);
		}
		catch (EquationException ee)
		{
            logger.error("error converting {} to image",mml,ee);
		}
		// Slot 2 holds the descent, which convertToPNG reads as the baseline value.
		int [] out = new int[5];
		out[0] = deq.root.getWidth();
		out[1] = deq.root.getHeight();
		out[2] = deq.root.getDescent();
		out[3] = 0;
		out[4] = 0;
		return out;
	}

	/**
	 * Shows error dialogs and reports in pixels.
	 */
	public double convertToEPS(String mml, double pointsize,
			String filename, int resolution, String fgcolor, String bgcolor) {
		return convertToEPS(mml, pointsize, filename, resolution, fgcolor, bgcolor,	true);
	}
	
	private double convertToEPS(String mml, double pointsize,
			String filename, int resolution, String fgcolor, String bgcolor, boolean showErrorDialogs)
	{
		return convertToEPS(mml, pointsize, filename, resolution, fgcolor, bgcolor, "px",	showErrorDialogs);
	}
	
	public double convertToEPS(String mml, double pointsize,
			                       String filename, int resolution, String fgcolor, String bgcolor, String unit)
	{
		return convertToEPS(mml, pointsize, filename, resolution, fgcolor, bgcolor, unit, true);
	}
	
	/**
	 * Writes an EPS through the native renderer when an EPS license exists, and otherwise falls
	 * back to PNG where licenses allow. Returns the baseline in the requested unit, or 0.0 when
	 * nothing is written.
	 */
	public double convertToEPS(String mml, double pointsize,
			String filename, int resolution, String fgcolor, String bgcolor, String unit, boolean showErrorDialogs) {

        logger.debug("In convertToEPS:\n\tmml: {}\n\tpointsize: {}\n\tfilename: {}\n\tresolution: {}\n\tfgcolor: {}\n\tbgcolor: {}\n\tunit: {}\n\tshowErrorDialogs: {}\n\tmpWorks: {}", mml,pointsize,filename,resolution,fgcolor,bgcolor,unit,showErrorDialogs,mpWorks);
        logger.debug("before ResolveNamedStyles");

        // Here styles and native post-processing run before PI and ATICT removal, the reverse of
        // the order in convertToPNGMP.
        mml = StylesManager.resolveNamedStyles(mml);

        logger.debug("before postProcessForMP");

		mml = ImageWriterUtil.postProcessForMP(mml);
        logger.debug("converting to eps");
		if (showDLLErrorMsg)
		{
			showDLLErrorMsg = false;
			if (webeqWorks)
			{
                logger.error("There is a problem using native libraries.\nWill revert to java code.\nImages may look different and pdf equations will be of lower quality.");
				ErrorMessage.doErrMessage(Messages.getString("There is a problem using native libraries.")+" "+Messages.getString("Will revert to java code.")+"\n"+Messages.getString("Images may look different and pdf equations will be of lower quality."));
			}
			else
			{
                logger.error("There is a problem generating equation images.\nNo equations will display.");
				ErrorMessage.doErrMessage(Messages.getString("There is a problem generating equation images.")+"\n"+Messages.getString("No equations will display."));
			}
		}
		
        if (MathFlowLicense.hasEPS() && MathFlowLicense.getCookie() == OUT_COOKIE)
        {
          if (mpWorks) try {

            mml = MathFlowUtil.removePI(mml);
            String fixedmml = MathFlowUtil.removeATICT(mml);
            fixedmml = CharFilter.filterIn(fixedmml);

            logger.debug("Calling native eps generation with:\n\tfixedmml: {}\n\tpointsize: {}\n\tresolution: {}\n\tfilename: {}\n\tfgcolor: {}\n\tbgcolor: {}",fixedmml,pointsize,resolution,filename,fgcolor,bgcolor);

            // The resolution is passed unchanged, so 0 isn't replaced here as it is in the PNG
            // path.
            MPImage im = GenerateImage(fixedmml, "eps", pointsize, resolution, resolution*DEFAULT_LINEBREAKWIDTH, filename, fgcolor, bgcolor, OperatorDictionary.getOpDictFile());

            if (logger.isDebugEnabled()) {
              if (im == null)
                logger.debug("eps image generation failed!");
              else
                logger.debug("got image with\n\theight: {}\n\twidth: {}",im.height, im.width);
            }
            // A null image makes im.baseline throw; the catch below absorbs that and control moves
            // on to the PNG fallback.
            return fixpxUnits(im.baseline, resolution, unit);
          } catch (Exception e) {
            // will go on to try image generation
            logger.error("exception in convertToEPS",e);
          } catch (Error err) {
            // will go on to try image generation
            logger.error("exception in convertToEPS",err);
          }

          double retVal;	// variable to hold return value
          // otherwise, fall back to png image generation
          try
          {
            logger.debug("Calling native eps generation with:\n\tmml: {}\n\tpointsize: {}\n\tresolution: {}\n\tfilename: {}\n\tfgcolor: {}\n\tbgcolor: {}\n\tunit: {}",mml,pointsize,resolution,filename,fgcolor,bgcolor, unit);
            // The fallback goes through convertToPNG, whose own license gate still applies, and
            // writes PNG data to the same filename.
            retVal = convertToPNG(mml, pointsize, filename, resolution,
                                  fgcolor, bgcolor, unit);
          }
          catch (Exception e)
          {
            logger.debug("Image generation failed for equation\n{}",mml);
            if (showErrorDialogs)
            {
              ErrorMessage.doErrMessage(Messages.getString("Image generation failed for equation")+"\n"+mml);
            }
            return 0.0;
          }
          // The warning is shown only when the native path had been expected to work.
          if (mpWorks && showErrorDialogs)
          {
            logger.debug("PDF composition with high-resolution (postscript) equations failed"+"\n"+"Lower resolution images will be used instead");
            ErrorMessage.doErrMessage(Messages.getString("PDF composition with high-resolution (postscript) equations failed")+"\n"+Messages.getString("Lower resolution images will be used instead"));
          }
          return retVal;
			}


		// Without an EPS license, a draft license plus an image license still allow a PNG in place
		// of the EPS.
		if (MathFlowLicense.hasDraft() && MathFlowLicense.getCookie() == OUT_COOKIE) // if draft license
        {
            if (MathFlowLicense.hasImage() && MathFlowLicense.getCookie() == OUT_COOKIE) // if image license
            {
              logger.debug("PDF composition with high-resolution (postscript) equations has no available licenses"+"\n"+"Lower");
              if (showErrorDialogs)
              {
                ErrorMessage.doErrMessage(Messages.getString("PDF composition with high-resolution (postscript) equations has no available licenses")+"\n"+Messages.getString("Lower resolution images will be used instead"));
              }
              return convertToPNG(mml, pointsize, filename, resolution, fgcolor, bgcolor, unit);
            }
        }
		// Neither route is licensed.
		if (showErrorDialogs)
			{
			ErrorMessage.doErrMessage(Messages.getString("PDF composition with equations has no available licenses")+"\n"+Messages.getString("No equations will display."));
			}
		return 0.0;
	}

	/**
	 * Creates the shared observer once; addNotify gives the Frame a native peer without showing
	 * it.
	 */
	private void imgObserverInit() {

    if (imgobserver == null)
    {
		  imgobserver = new Frame();
		  imgobserver.addNotify();
    }
	}

	
	/**
	 * Pixels to points as px*72/res; for example, 200 px at 144 dpi is 100 pt. The division is in
	 * float, so res 0 gives infinity or NaN rather than an exception.
	 */
	static double px2pt(int px, int res)
	{
		return (px*INXPTS/res);
	}
	
	/**
	 * Points to pixels, rounded to nearest; for example, 10 pt at 96 dpi is 13.33, giving 13.
	 */
	static int pt2px(double pt, int res)
	{
		return (int) (Math.round(pt*res/INXPTS));
	}

	/**
	 * Copies MPImage fields into the order used by every metrics array (width, height, baseline,
	 * left bearing, right bearing); a null image throws.
	 */
	static int[] convert(MPImage im)
	{
		int[] in = new int[5];
		in[0] = im.width;
		in[1] = im.height;
		in[2] = im.baseline;
		in[3] = im.leftbearing;
		in[4] = im.rightbearing;
		return in;
	}

	/**
	 * Only the exact, case-sensitive string "pt" triggers conversion, and every element is scaled
	 * alike; for example, {144, 72, 36} at 144 dpi becomes {72, 36, 18}. Any other unit, null
	 * included, copies the pixels as doubles.
	 */
	static double[] fixpxUnits(int[] px, int res, String unit)
	{
		double[] out = new double[px.length];
		if (unit != null && unit.equals("pt"))
		{
		  for (int i = 0; i < px.length; ++i)
			{
				out[i] = px2pt(px[i], res);		// every dimension needs to be affected
			}
		}
		else
		{
		  for (int i = 0; i < px.length; ++i)
		  {
		  	out[i] = px[i];
		  }
		}
		return out;
	}
	
	/**
	 * Single-value form, used for the EPS baseline.
	 */
	static double fixpxUnits(int px, int res, String unit)
	{
		if (unit != null && unit.equals("pt"))
		{
			return px2pt(px, res);
		}
		return px;		
	}

  /**
   * An inner, non-static class, so each instance needs an enclosing MathFlowImageWriter; holds the
   * pixel dimensions from the native renderer.
   */
  class MPImage {

    public int width, height;
    public int baseline, leftbearing, rightbearing;

    public MPImage(int w, int h, int b, int lb, int rb){
      width = w;
      height = h;
      baseline = b;
      leftbearing = lb;
      rightbearing = rb;
    }
  }

  /**
   * Builds an MPImage bound to this instance, which the inner class requires.
   */
  private MPImage createObj(int width, int height, int baseline, int leftBearing,
                            int rightBearing) {
    return new MPImage(width, height, baseline, leftBearing, rightBearing);
}

	/**
	 * Manual test harness: args[0] is the custom directory, which is also used to locate the
	 * license file, and output goes to c:\tmp.
	 */
	public static void main(String[] args)
	{
		DSIProductInfo.setEpicCustomDir(args[0]);
        DSIProductInfo.setLicenseSource(args[0] + "\\lib\\mathflow\\dessci.lic");
                
		MathFlowImageWriter mmlControl = new MathFlowImageWriter();

		String mml1 = "<math><mi>x</mi><mo>-</mo><mn>2</mn><mo>=</mo><mn>0</mn></math>";
		String mml2 = "<m:math xmlns:m=\"http://www.w3.org/1998/Math/MathML\"><m:mrow>" +
		"<m:mfrac><m:mrow><m:mi>d</m:mi></m:mrow><m:mrow><m:mi>d</m:mi><m:mi>x</m:mi>" +
		"</m:mrow></m:mfrac><m:mrow><m:mi>f</m:mi><m:mrow><m:mo>(</m:mo><m:mi>x</m:mi>" +
		"<m:mo>)</m:mo></m:mrow></m:mrow><m:mspace depth=\"0.0ex\" height=\"0.0ex\" width=\"0.3em\"/>" +
		"<m:mo>=</m:mo><m:mstyle displaystyle=\"true\"><m:mrow><m:munder><m:mrow><m:mo>lim</m:mo>" +
		"</m:mrow><m:mrow><m:mi>h</m:mi><m:mo>&rarr;</m:mo><m:mn>0</m:mn></m:mrow>" +
		"</m:munder></m:mrow></m:mstyle><m:mfrac><m:mrow><m:mrow><m:mi>f</m:mi><m:mrow><m:mo>(</m:mo>" +
		"<m:mi>x</m:mi><m:mo>+</m:mo><m:mi>h</m:mi><m:mo>)</m:mo></m:mrow></m:mrow><m:mo>-</m:mo>" +
		"<m:mrow><m:mi>f</m:mi><m:mrow><m:mo>(</m:mo><m:mi>x</m:mi><m:mo>)</m:mo>" +
		"</m:mrow></m:mrow></m:mrow><m:mrow><m:mi>h</m:mi></m:mrow></m:mfrac>" +
		"</m:mrow></m:math>";

		String mml3 = "<m:math xmlns:m=\"http://www.w3.org/1998/Math/MathML\"><m:mrow>"
				+ "<m:mstyle  displaystyle=\"true\"><m:mrow><m:mi>&dgr;</m:mi><m:mi>J</m:mi><m:mo>&ap;</m:mo> "
				+ "<m:mspace depth=\"0.0ex\" height=\"0.0ex\" width=\"0.4em\"/><m:mrow><m:mo>[</m:mo> <m:mrow><m:mfrac>"
				+ "<m:mrow><m:mo>&part;</m:mo><m:mi>L</m:mi></m:mrow> <m:mrow><m:mo>&part;</m:mo><m:mover>"
				+ "<m:mrow><m:mi>q</m:mi></m:mrow><m:mrow><m:mo>&dot;</m:mo> </m:mrow></m:mover></m:mrow></m:mfrac>"
				+ "</m:mrow><m:msubsup><m:mrow><m:mo>]</m:mo></m:mrow> <m:mrow><m:msub><m:mrow><m:mi>t</m:mi>"
				+ "</m:mrow><m:mrow><m:mn>1</m:mn></m:mrow></m:msub></m:mrow> <m:mrow><m:msub><m:mrow><m:mi>t</m:mi>"
				+ "</m:mrow><m:mrow><m:mn>2</m:mn></m:mrow></m:msub></m:mrow> </m:msubsup></m:mrow><m:mo>+</m:mo> "
				+ "<m:mrow><m:munderover><m:mrow><m:mo largeop=\"true\" stretchy=\"true\">&sum;</m:mo></m:mrow> "
				+ "<m:mrow><m:mi>i</m:mi><m:mo>=</m:mo><m:mn>0</m:mn></m:mrow><m:mrow><m:mi>n</m:mi></m:mrow>"
				+ "</m:munderover> <m:mspace depth=\"0.0ex\" height=\"0.0ex\" width=\"0.2em\"/><m:mrow>"
				+ "<m:mrow><m:mo>(</m:mo> <m:mfrac><m:mrow><m:mo>&part;</m:mo><m:mi>L</m:mi></m:mrow>"
				+ "<m:mrow><m:mo>&part;</m:mo><m:mi>q</m:mi> </m:mrow></m:mfrac><m:mo>&minus;</m:mo>"
				+ "<m:mrow><m:mfrac><m:mrow><m:mo>&DifferentialD;</m:mo></m:mrow><m:mrow>"
				+ "<m:mo>&DifferentialD;</m:mo><m:mi>t</m:mi></m:mrow></m:mfrac></m:mrow>"
				+ "<m:mfrac><m:mrow><m:mo>&part;</m:mo><m:mi>L</m:mi></m:mrow><m:mrow><m:mo>&part;</m:mo>"
				+ "<m:mover><m:mrow><m:mi>q</m:mi></m:mrow><m:mrow><m:mo>&dot;</m:mo></m:mrow></m:mover>"
				+ "</m:mrow></m:mfrac><m:mo>)</m:mo></m:mrow><m:mi>&dgr;</m:mi><m:mi>q</m:mi><m:mi mathvariant=\"normal\">"
				+ "&Dgr;</m:mi><m:msub><m:mrow><m:mi>t</m:mi></m:mrow><m:mrow><m:mi>i</m:mi>"
				+ "</m:mrow></m:msub></m:mrow></m:mrow></m:mrow></m:mstyle></m:mrow></m:math>";

		String basedir = "c:\\tmp\\";
		// convertToPNG always writes PNG data, whatever the file extension.
		mmlControl.convertToPNG(mml1, 24.0, basedir + "giftest2.gif", 96, "black", "white");

		// Each resolution calls the native path directly, skipping cleanup and license checks, and
		// prints the baseline slot; a null result throws and skips the rest of that resolution.
		int [] res = {96, 192, 600, 960, 1200};
	
        for (int i = 0; i < res.length; ++i) {
		try {
      System.out.println("mml1_mp_" + res[i] + ":" + mmlControl.convertToPNGMathPlayer(mml1, 12.0, basedir + "mml1_mp_" + res[i] + ".png", res[i], "black", "white")[2]);
      System.out.println("mml2_mp_" + res[i] + ":" + mmlControl.convertToPNGMathPlayer(mml2, 12.0, basedir + "mml2_mp_" + res[i] + ".png", res[i], "black", "white")[2]);
      System.out.println("mml3_mp_" + res[i] + ":" + mmlControl.convertToPNGMathPlayer(mml3, 12.0, basedir + "mml3_mp_" + res[i] + ".png", res[i], "black", "white")[2]);
        }
        catch(Exception e) {
          logger.error(e.getMessage(),e);
        }
        }
		System.out.println("Testing complete.  See "+basedir+" for output");
		System.exit(0);
	}

	/**
	 * Loads the DLL, falling back to a search by name on any Error or Exception from System.load,
	 * then checks it with a test render. An UnsatisfiedLinkError from the fallback propagates to
	 * the caller.
	 */
	private static void loadLibrary(String aPath) throws UnsatisfiedLinkError
	{
      try {
        System.load(aPath);
      } 
      catch (java.lang.Error le) {
        logger.debug("error loading library {}",aPath,le);
        System.loadLibrary(MATHPLAYER_LIB_NAME);
      }
      catch (Exception e) {
        logger.debug("error loading library {}",aPath,e);
        System.loadLibrary(MATHPLAYER_LIB_NAME);
      }

		MathFlowImageWriter test = new MathFlowImageWriter();
		try
		{
      logger.debug("calling GenerateImage");
      String temp = SystemInfo.getTempDirectory();
      temp += "test.gif";
			// A 20 dpi GIF with line-break width MEDRES and no operator dictionary file; only
			// whether the call throws matters.
			test.GenerateImage("<math><mrow><mn>2</mn><mo>&rarr;</mo><mn>4</mn></mrow></math>", "gif", 12.0, 20, MEDRES, temp, "#000000", "#ffffff", null);
			mpWorks = true;
		}
		catch (Exception e)
		{
      logger.debug("GenerateImage threw exception",e);
			mpWorks = false;
		}
    catch (Error e)
    {
      logger.debug("GenerateImage caused error",e);
      mpWorks = false;
    }
	}





	/**
	 * Writes the five dimensions to basename.dims, replacing any earlier content; write failures
	 * are only logged.
	 */
	private static void logdims(String basename, MPImage im)
	{
		try
		{
			PrintWriter out = new PrintWriter(new FileOutputStream(basename+".dims"));
			try
			{
				out.println("w="+im.width+" h="+im.height+" b="+im.baseline+" l="+im.leftbearing+" r="+im.rightbearing);
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception e)
		{
            logger.error("problem writing {}.dims",basename);
		}
	}

	/**
	 * Writes only the baseline to the same basename.dims file, so it replaces what logdims wrote.
	 */
	private static void logbaseline(String basename, int b)
	{
		try
		{
			PrintWriter out = new PrintWriter(new FileOutputStream(basename+".dims"));
			try
			{
				out.println(" b="+b);
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception e)
		{
            logger.error("problem writing {}.dims",basename);
		}
	}

	/**
	 * Result of the class-initialization probes; the value is fixed once the class has loaded.
	 */
	public static boolean getMPWorks()
	{
	  return mpWorks;
	}
	
	/**
	 * Cleared only by the WebEQ test render during class initialization.
	 */
	public static boolean getWebeqWorks()
	{
		return webeqWorks;
	}


}
