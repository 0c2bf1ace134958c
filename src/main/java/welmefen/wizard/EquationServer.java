/*
 * Command-line entry point that checks a license, gathers rendering options and hands an equation
 * or a source document to a Scanner, which produces HTML with applet tags or MathML, image files,
 * or both. main builds the static option parser from the arguments, works out the license status
 * and calls start only when that status is accepted. start may replace the parser with one built
 * from a -readoptions file, reads every option and may write them to a -saveoptions file. It then
 * opens the input and macro sources, derives the output-mode flags and image paths, fills a
 * ScannerOptions and runs the Scanner. The static parameter and keystring fields carry state from
 * main into start, so start depends on main having run first, and both the normal run and each
 * reported error end in System.exit(0).
 */
package welmefen.wizard;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import welmefen.app.Handler;
import welmefen.license.Key;
import welmefen.resources.Messages;
import welmefen.util.ErrorHandler;
import welmefen.util.OutputHandler;
import welmefen.util.VersionInfo;

/**
 * This class is used to process a wtex file and/or create an HTML file with an
 * equation applet, or create JPEG/PNG/GIF images. It is basically a
 * simple wrapper around the Scanner.
 */

public class EquationServer extends Frame {

    private static final long serialVersionUID = 1L;
    /* package private */
	static CommandLineProcessor parameter = null;
	
	private static int licenseStatus; // this is what tells us if we are legit
									  // or not.
	private static Key      licenseKey = new Key();
	private static String keystring = null; // key string handed on to the Scanner

	/**
	 * The =main()= is how this program starts
	 */
	public static void main(java.lang.String[] args) {
	    // The instance is created before option parsing so that it can later serve as the Frame
	    // passed to the Handler in start.
	    final EquationServer server = new EquationServer();
		URL basepath;

		VersionInfo.setWebEQVersionInfo(0); // Define WebEQ version for internal use

		try {
			// An empty File resolves to the current working directory, so the base URL points at
			// the directory the program was launched from.
			basepath = new URL("file:" + new File("").getAbsolutePath());
		} catch (MalformedURLException e) {
			// A malformed base is not fatal: the option parser is simply given a null base.
			basepath = null;
		}
		parameter = new CommandLineProcessor(basepath, args);
		
		String keyfile = null;
		// Any exception while reading -keyfile is swallowed and keyfile stays null, which selects
		// the default license lookup below.
		try{
		    keyfile = parameter.getString("keyfile", null);
		}catch (Exception e){}
		
		if (keyfile == null){
			licenseStatus = licenseKey.getLicenseStatus();
		} 
		else {
			licenseStatus = licenseKey.getLicenseStatus(keyfile);	
		}
		
		// The key string is read after the status check and is passed on to the Scanner through
		// ScannerOptions in start.
		keystring = licenseKey.getKeyString();
		// Only status 2 lets processing continue; every other value prints the localized message
		// and exits with status 0.
		switch (licenseStatus) {
		case 2:
		    server.start(args);
		    break;
		default:
		    System.out.println(Messages.getString("{0} License is invalid or has expired", VersionInfo.getProduct()));
		    System.exit(0);
		    break;
		}
		// start already calls System.exit on its own paths, so this exit is reached only if start
		// returns normally.
		System.exit(0);
	}

	// ------------------------------------------------
	// start
	// We kick off this class the way applets are kicked off
	// ------------------------------------------------

	public void start(String[] args) {

		// The handler receives this frame and the raw arguments before any option is parsed, and
		// it is later given to the Scanner.
		Handler handler = new Handler();
		handler.setParameters(this, args);

		String outfile = null;
		URL src = null;
		String eq = null;
		Reader in = null;
		OutputHandler out = null;
		ErrorHandler err = null;
		String keyfile = null;

		// values for the command line arguments

		int point = 0;
		String fg = null;
		String bg = null;
		String codebase = null;
		String code = null;
		String archive = null;
		String cabbase = null;
		String macro = null;
		String macro_string = "";
		URL lmacro = null;
		String par = null;
		String delims = null;
		boolean expand = true;
		boolean domathml = false;
		boolean writetags = true;
		boolean allowcut = false;
		boolean linebreak = false;
		boolean ddDoubleStruck = false;
		int breakWidth = 0;
		int unicode = 0;
		String align = null;
		String valign = null;
		boolean controls = true;
		boolean mathmlcomments = false;
		String outtype = null;
		boolean htmlerrors = false;
		String errfile = null;
		String usersimgdir = null;
		int namespace = 0;
		String namespace_string = null;
		String prefix = null;
		boolean iehead = false;
		boolean install = false;
		String installer = null;

		double leading = 0, xscale = 1, yscale = 1;
		int padding = 1;
		String fontname = null;
		boolean doimages = true;
		String imgtype = null;
		String imgsdir = null;
		String imgname = null;
		String imgsfilebase = null;
		String colorspace = null;
		String quality = null;
		int resolution = 0;

		String saveoptions = null;
		String readoptions = null;

		try {
			// The source is read under the empty option name, which the usage text shows as the
			// bare sourcefile argument, and -eq gives an inline equation instead.
			src = parameter.getURL("", (URL) null);
			eq = parameter.getString("eq", null);
			readoptions = parameter.getString("readoptions", null);
		} catch (ParameterException e) {
			System.out.println(e);
			printUsage();
			System.exit(0);
		}

		// src and eq were already read from the real command line, so they are kept even though
		// the parser is replaced below.
		if (readoptions != null) {
			// This has room for 50 key=value lines, two entries each: more than the 38 that
			// -saveoptions can write.
			String opts[] = new String[100];
			int i = 0;

			BufferedReader optsin;
			try {
				optsin = new BufferedReader(new FileReader(readoptions));

				try {
				    for(String line = optsin.readLine(); line != null; line = optsin.readLine()) {
		                    String key, value;
		                    int weq;

                            weq = line.indexOf("=");
                            // Lines with no '=' or with '=' as the last character are skipped, so
                            // "size=" and comment-like lines without '=' are ignored.
                            if ((weq < 0) || (weq >= line.length() - 1)) {
                                continue;
                            }

                            // The split happens at the first '=', so "bg=#ff0000" becomes key "bg"
                            // and value "#ff0000", and a value may itself contain '='.
                            key = line.substring(0, weq);
                            value = line.substring(weq + 1);

                            // Each line turns into a flag and its value, so "size=24" is stored as
                            // "-size" and "24", the same form the command line uses.
                            opts[i] = "-" + key;
                            opts[i + 1] = value;

                            i += 2;
				    }
				} finally {
					optsin.close();
				}
				URL basepath;
				try {
					basepath = new URL("file:" + new File("").getAbsolutePath());
				} catch (MalformedURLException e) {
					basepath = null;
				}
				// Only the filled slots are copied, so the new parser sees exactly i entries, for
				// example 4 entries from two valid lines.
				String newargs[] = new String[i];
				for (int j = 0; j < i; j++) {
					newargs[j] = opts[j];
				}
				// From here on every option lookup uses only the file's key=value pairs; other
				// command-line flags are no longer consulted.
				parameter = new CommandLineProcessor(basepath, newargs);
			} catch (IOException e) {
				// A read failure leaves the original command-line parser in place and processing
				// continues.
				System.out.println(Messages.getString("Problems reading options from file:") + readoptions);
				System.out.println(Messages.getString("Going on anyway..."));
			}
		}

		try {

			outfile = parameter.getString("o", null);

			allowcut = parameter.getBoolean("allowcut", false);
			archive = parameter.getString("archive", null);
			bg = parameter.getString("bg", null);
			fg = parameter.getString("fg", null);
			cabbase = parameter.getString("cabbase", null);
			code = parameter.getString("code", "welmefen.ViewerControl");
			codebase = parameter.getString("codebase", null);
			// String options that are matched by value are lower-cased here, so "-outtype
			// MathML_Only" from the usage text compares equal to "mathml_only" later.
			colorspace = parameter.getString("colorspace", "colors").toLowerCase();
			controls = parameter.getBoolean("controls", true);
			delims = parameter.getString("delims", "auto").toLowerCase();
			errfile = parameter.getString("errors", null);
			expand = parameter.getBoolean("expand", true);

			htmlerrors = parameter.getBoolean("htmlerrors", false);
			imgname = parameter.getString("imgname", "");
			imgtype = parameter.getString("imgtype", "none").toLowerCase();
			leading = parameter.getDouble("leading", 0.0);
			linebreak = parameter.getBoolean("linebreak", false);
			ddDoubleStruck = parameter.getBoolean("ddDoubleStruck", false);
			align = parameter.getString("align", "left");
			valign = parameter.getString("valign", "baseline");
			lmacro = parameter.getURL("lmacro", (URL) null);
			macro = parameter.getString("macro", null);
			
			mathmlcomments = parameter.getBoolean("mathmlcomments", false);
			outtype = parameter.getString("outtype", "applets").toLowerCase();
			par = parameter.getString("parser", "auto").toLowerCase();
			point = parameter.getInteger("size", 18);
			fontname = parameter.getString("fontfamily", null);
			quality = parameter.getString("quality", "excellent").toLowerCase();
			saveoptions = parameter.getString("saveoptions", null);
			usersimgdir = parameter.getString("imgdir", null);
			xscale = parameter.getDouble("xscale", 1.0);
			yscale = parameter.getDouble("yscale", 1.0);
			resolution = parameter.getInteger("resolution", 0);
			namespace_string = parameter.getString("namespace", "none").toLowerCase();

			prefix = parameter.getString("prefix", null);
			installer = parameter.getString("installer", null);
			keyfile = parameter.getString("keyfile", null);
			breakWidth = parameter.getInteger("breakwidth", 0);
			unicode = parameter.getInteger("unicode", 0);

		} catch (ParameterException e) {
			System.out.println(e);
			printUsage();
			System.exit(0);
		}

		// map the namespace name to its header declaration code
		if (namespace_string.equals("mathplayer")) {
			namespace = 2;
		} else if (namespace_string.equals("stylesheet")) {
			namespace = 4;
		} else if (namespace_string.equals("viewercontrol")) {
			namespace = 5;
		} else if (namespace_string.equals("mozilla")) {
			namespace = 1;
		} else if (namespace_string.equals("techexplorer")) {
			namespace = 3;
		} else {
			namespace = 0;
		}

		// With -htmlerrors, messages are gathered in a StringBuffer instead of the -errors file.
		if (htmlerrors) {
			err = new ErrorHandler(new StringBuffer());
		} else {
			err = new ErrorHandler(errfile);
		}

		// ------------------------------------------------
		// Now we will create a standard options saving mechanism.
		// ------------------------------------------------
		if (saveoptions != null) {
			try {
				// Keys are written under the same names that the lookups above use, so the file
				// can be fed back through -readoptions; optional values that are null are left
				// out.
				PrintStream optsout = new PrintStream(new FileOutputStream(saveoptions));
				try {
					optsout.println("size=" + point);
					if (fontname != null)
						optsout.println("fontfamily=" + fontname);
					if (bg != null)
						optsout.println("bg=" + bg);
					if (fg != null)
						optsout.println("fg=" + fg);
					optsout.println("parser=" + par);
					optsout.println("delims=" + delims);
					optsout.println("expand=" + expand);
					if (codebase != null)
						optsout.println("codebase=" + codebase);
					if (code != null)
						optsout.println("code=" + code);
					if (archive != null)
						optsout.println("archive=" + archive);
					if (cabbase != null)
						optsout.println("cabbase=" + cabbase);
					if (macro != null)
						optsout.println("macro=" + macro);
					if (lmacro != null)
						optsout.println("lmacro=" + lmacro);
					optsout.println("xscale=" + xscale);
					optsout.println("yscale=" + yscale);
					optsout.println("resolution=" + resolution);
					optsout.println("leading=" + leading);
					if (errfile != null)
						optsout.println("errors=" + errfile);
					optsout.println("mathmlcomments=" + mathmlcomments);
					optsout.println("outtype=" + outtype);
					optsout.println("imgtype=" + imgtype);
					optsout.println("imgname=" + imgname);
					optsout.println("quality=" + quality);
					optsout.println("colorspace=" + colorspace);
					optsout.println("allowcut=" + allowcut);
					optsout.println("linebreak=" + linebreak);
					optsout.println("ddDoubleStruck=" + ddDoubleStruck);
					optsout.println("breakwidth=" + breakWidth);
					optsout.println("unicode=" + unicode);
					optsout.println("align=" + align);
					optsout.println("valign=" + valign);
					optsout.println("controls=" + controls);
					optsout.println("htmlerrors=" + htmlerrors);
					if (keyfile != null)
						optsout.println("keyfile=" + keyfile);
					optsout.println("namespace=" + namespace_string);
					if (prefix != null)
						optsout.println("prefix=" + prefix);
					optsout.println("iehead=" + iehead);
					if (installer != null)
						optsout.println("installer=" + installer);
				} finally {
					optsout.close();
				}
			} catch (IOException ioe) {
				// The failure is reported through the error handler just created, and processing
				// carries on without the saved file.
				err.println(Messages.getString("Problems saving the options to file:") + saveoptions);
				err.println(Messages.getString("Going on anyway..."));
			}
		}

		// Without either a source or an inline equation there is nothing to process, so the usage
		// text is printed and the program exits.
		if ((src == null) && (eq == null)) {
			printUsage();
			System.exit(0);
		}

		// If a URL is specified for the input, use an InputStream on that URL.
		// otherwise, create a StringReader.

		if (src != null) {
		    // The source URL takes priority over -eq when both are given.
		    InputStream is = null;
			try {
				is = src.openStream();
			} catch (IOException ioe) {
				System.out.println("Can't open the input stream from this URL:" + src);
				System.exit(0);
			}
			if (is != null) {
                // Input is decoded as UTF-8; the platform default charset is used only if that
                // encoding is reported as unsupported.
                try {
                    in = new BufferedReader (new InputStreamReader(is,"UTF-8"));
                } catch (UnsupportedEncodingException uee) {
                    in = new BufferedReader(new InputStreamReader(is));
                }
			}    
		} else {
			in = new StringReader(eq);
		}

		// If an output file is specified, the OutputHandler will write to it.
		// otherwise, the OutputHandler will write the text to System.out.
		out = new OutputHandler(outfile, null);

		// The -lmacro contents are read fully into memory, decoded as UTF-8 and appended to
		// macro_string, which is otherwise empty.
		if (lmacro != null) {
			try {
				InputStream macroIn = lmacro.openStream();
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream macroBytes = new ByteArrayOutputStream();

				int len;
				// on a read error, report it and stop
				try {
					// The outer loop runs only once: it breaks after a complete read, or an
					// IOException is printed and rethrown to the catch below, which reports a bad
					// macro file and exits.
					while (true) {
						try {
							while ((len = macroIn.read(buffer)) != -1) {
								macroBytes.write(buffer, 0, len);
							}
							break;
						} catch (IOException e) {
							System.out.println(e);
							throw e;
						}
					}
				} finally {
					macroIn.close();
				}
				macro_string += new String(macroBytes.toByteArray(), "UTF-8");
			} catch (Exception e) {
				System.out.println(Messages.getString("Bad macro file:") + lmacro);
				System.exit(0);
			}
		}
		// strip trailing line breaks from the macro definitions
		try {
			// Trailing '\n' and '\r' characters are removed one by one; an empty string, or one
			// made only of line breaks, ends with charAt(-1) throwing, which the empty catch
			// absorbs and leaves the trimmed result in place.
			int len = macro_string.length() - 1;
			char last = macro_string.charAt(len);
			while (last == '\n' || last == '\r') {
				macro_string = macro_string.substring(0, len);
				len--;
				last = macro_string.charAt(len);
			}
		} catch (Exception e) {
		}

		// From the lower-cased outtype, "mathml_applets" gives MathML with applet tags,
		// "mathml_only" gives MathML without tags, and "applets" gives tags without MathML.
		domathml = outtype.startsWith("mathml");
		writetags = outtype.endsWith("applets");
		// Images are made for "images_only" in every case, or for any other outtype except
		// "mathml_only" when an image type was named; "images_only" with imgtype "none" falls back
		// to png.
		doimages = outtype.equals("images_only") || ((!imgtype.equals("none")) && !outtype.equals("mathml_only"));
		if (doimages && imgtype.equals("none")) {
			imgtype = "png";
		}

		if (installer != null) {
			install = true;
		}

		// A namespace is used only for MathML written without applet tags and a namespace other
		// than none; in every other mode the prefix is reset to the empty string.
		boolean useNamespace = false;
		if (domathml && !writetags) {
			useNamespace = (namespace != 0);
		} else {
			useNamespace = false;
			prefix = "";
		}

		// Image names and folders are taken from the output file name, so image output without -o
		// still gets the base name "Untitled".
		if ((outfile == null) && doimages) {
			outfile = "Untitled";
		}

		// Now try to set up all of the file extensions properly.

		if (doimages) {
			// The path is split at whichever of '\' or '/' comes last, so "out/page.html" gives
			// imgsdir "out/" and imgsfilebase "page.html"; with no separator last is -1, imgsdir
			// is "" and the base name is the whole string.
			int lastback = outfile.lastIndexOf('\\');
			int lastfor = outfile.lastIndexOf('/');
			int last = (lastback > lastfor) ? lastback : lastfor;
			try {
				imgsfilebase = outfile.substring(last + 1);
				imgsdir = outfile.substring(0, last + 1);
			} catch (StringIndexOutOfBoundsException e) {
			}

			if (usersimgdir != null) {
				// An absolute -imgdir must lie under the output file's directory and is made
				// relative to it, so imgsdir "/web/" with "/web/img" leaves "img".
				if (usersimgdir.startsWith("/")) {
					if (usersimgdir.startsWith(imgsdir)) {
						usersimgdir = usersimgdir.substring(imgsdir.length());
					} else {
						System.out.println(Messages.getString("The -imgdir directory must be a subdirectory of the directory containing the output file."));
						System.exit(0);
					}
				}
				// The image folder is created if it is missing, using a single mkdir, so its
				// parent directories must already exist.
				File newdir = new File(imgsdir + usersimgdir);
				if (newdir.exists()) {
					if (newdir.isDirectory()) {
						imgsdir = imgsdir + usersimgdir;
					} else {
						System.out.println(Messages.getString("The -imgdir argument must be a directory"));
						System.exit(0);
					}
				} else if (newdir.mkdir()) {
					imgsdir = imgsdir + usersimgdir;
				} else {
					System.out.println(Messages.getString("Could not create the image directory {0}",usersimgdir));
					System.out.println(Messages.getString("You may need to create one or more of the parent directories."));
					System.exit(0);
				}
				// A trailing '/' is added to both paths so image file names can be appended to
				// them directly.
				if (!imgsdir.endsWith("/")) {
					imgsdir += '/';
					usersimgdir += '/';
				}
			}
			// The extension is dropped from the base name, so "page.html" becomes "page".
			int pt = imgsfilebase.lastIndexOf('.');
			if (pt != -1) {
				try {
					imgsfilebase = imgsfilebase.substring(0, pt);
				} catch (StringIndexOutOfBoundsException eu) {
				}
			}

		} else {
			// When no images are made, both image path values are passed to the Scanner as null.
			imgsfilebase = null;
			imgsdir = null;
		}

		// Every option collected above, plus the opened reader, output and error handlers, reaches
		// the Scanner only through this object; padding always keeps its starting value of 1.
		ScannerOptions so = new ScannerOptions();
		so.setIn(in);
		so.setOut(out);
		so.setErr(err);
		so.setDoMathML(domathml);
		so.setWriteAppletTags(writetags);
		so.setMacroDefs(macro_string);
		so.setKeyString(keystring);

		so.setPointSize(point);

		so.setForeground(fg);
		so.setBackground(bg);
		so.setBreakWidth(breakWidth);
		so.setAlign(align);
		so.setValign(valign);
		so.setCodebase(codebase);
		so.setCode(code);
		so.setArchive(archive);
		so.setCabbase(cabbase);
		so.setParser(par);
		so.setMacroFile(macro);
		so.setExpandEqn(expand);
		so.setHeaderDeclaration(namespace);
		so.setNamespace(useNamespace);
		so.setPrefix(prefix);
		so.setIEHead(iehead);
		so.setInstall(install);
		so.setInstallDir(installer);
		so.setDoImages(doimages);
		so.setImgType(imgtype);
		so.setUserImgBase(imgname);
		so.setDefaultImgDir(imgsdir);
		so.setDefaultImgBase(imgsfilebase);
		so.setColorspace(colorspace);
		so.setQuality(quality);
		so.setAllowCut(allowcut);
		so.setLinebreak(linebreak);
		so.setDifferentialDDoubleStruck(ddDoubleStruck);
		so.setControls(controls);
		so.setHtmlErrors(htmlerrors);
		so.setUserImgDir(usersimgdir);
		so.setLeading(leading);
		so.setXScale(xscale);
		so.setYScale(yscale);
		so.setResolution(resolution);
		so.setPadding(padding);
		so.setUnicode(unicode);
		so.setFontFamily(fontname);

		// process does the actual conversion, writing through the output and error handlers set
		// above before they are closed.
		Scanner s = new Scanner(handler);
		s.process(so);
		// Before we finish we cleanup and close down.

		try {
			// A failure to close the input is ignored, so the error and output handlers are still
			// closed before exit.
			in.close();
		} catch (IOException ioe) {
		}
		err.close();
		out.close();
		System.exit(0);

	}

	/**
	 * Lists the accepted options in alphabetical order, apart from -fontfamily and -resolution;
	 * the placeholder words are localized through Messages while the option names stay fixed.
	 */
	public void printUsage() {

		System.out.println("EquationServer v" + VersionInfo.getVersion());
		System.out.println(Messages.getString("Usage:") + "  java EquationServer [" + Messages.getString("options") + "] -eq '" + Messages.getString("equation") + "' | " + Messages.getString("sourcefile") + "\n");
		System.out.println(Messages.getString("Options include:"));
		System.out.println("       -align left | center | right");
		System.out.println("       -allowcut true | false");
		System.out.println("       -archive " + Messages.getString("name"));
		System.out.println("       -bg #rrggbb");
		System.out.println("       -breakwidth " + Messages.getString("number"));
		System.out.println("       -cabbase " + Messages.getString("name"));
		System.out.println("       -code " + Messages.getString("classname"));
		System.out.println("       -codebase URL");
		System.out.println("       -colorspace colors | grayscale");
		System.out.println("       -controls true | false");
		System.out.println("       -ddDoubleStruck true | false");
		System.out.println("       -delims webtex | mathml | auto");
		System.out.println("       -errors " + Messages.getString("filename"));
		System.out.println("       -expand true | false");
		System.out.println("       -fg #rrggbb");
		System.out.println("       -htmlerrors true | false");
		System.out.println("       -imgdir " + Messages.getString("dir"));
		System.out.println("       -imgname " + Messages.getString("name"));
		System.out.println("       -imgtype none | jpeg | png | gif");
		System.out.println("       -keyfile " + Messages.getString("filename"));
		System.out.println("       -leading " + Messages.getString("number"));
		System.out.println("       -linebreak true | false");
		System.out.println("       -lmacro " + Messages.getString("filename"));
		System.out.println("       -macro " + Messages.getString("filename"));
		System.out.println("       -mathmlcomments true | false");
		System.out.println("       -namespace none | mozilla | mathplayer | techexplorer | stylesheet");
		System.out.println("       -o " + Messages.getString("outputfile"));
		System.out.println("       -outtype Applets | MathML_Applets | MathML_Only | Images_Only");
		System.out.println("       -parser webtex | mathml | auto");
		System.out.println("       -prefix " + Messages.getString("string"));
		System.out.println("       -quality excellent | verygood | good | notsogood");
		System.out.println("       -readoptions " + Messages.getString("filename"));
		System.out.println("       -saveoptions " + Messages.getString("filename"));
		System.out.println("       -size " + Messages.getString("pointsize"));
		System.out.println("       -fontfamily " + Messages.getString("fontname"));
		System.out.println("       -unicode 0=MathML name | 1=numerical reference | 2=unicode character");
		System.out.println("       -valign top | center | middle | baseline | bottom");
		System.out.println("       -xscale " + Messages.getString("number"));
		System.out.println("       -yscale " + Messages.getString("number"));
		System.out.println("       -resolution dpi (0=" + Messages.getString("screen resolution") + ")");

	}

}
