/*
 * Turns an HTML page with embedded math into an output page where each expression is replaced by
 * applet markup, MathML, an image tag or a JavaScript array. The expressions it finds are MathML
 * `<math>` elements, `$...$` and `\[...\]` TeX-style spans, and `wbq`-quoted strings inside
 * scripts. process checks the key and reads all input into page. processDeclarations then edits
 * the html, head and body tags, processDefs pulls a macro comment out, and processDocument walks
 * page one character at a time through readChar, saveMark and restoreMark on a BufferedReader.
 * Each expression found goes through writeMathTag or writeScriptMath into sizeEq or sizeScriptEq,
 * which reset the shared PEquation in initEquation, parse, lay out and may write an image file.
 * Per-run state lives in fields that process resets at its start, so runs must not overlap.
 */
package welmefen.wizard;

import java.awt.Image;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import welmefen.app.Handler;
import welmefen.app.PEquation;
import welmefen.constants.AttributeConstants;
import welmefen.constants.EntityNames;
import welmefen.constants.FontMapper;
import welmefen.fonts.FontBroker;
import welmefen.gif.GIFEncoder;
import welmefen.jpeg.Jpeg;
import welmefen.license.License;
import welmefen.parser.Parser;
import welmefen.parser.mathml.mathml;
import welmefen.parser.webtex.webtex;
import welmefen.png.PNGEncoder;
import welmefen.resources.Messages;
import welmefen.schema.Box;
import welmefen.schema.ContentBox;
import welmefen.schema.MStyle;
import welmefen.util.BoxUtilities;
import welmefen.util.EquationUtilities;
import welmefen.util.ErrorHandler;
import welmefen.util.OutputHandler;
import welmefen.util.VersionInfo;

/**
 * Keeps one PEquation and two parsers for its whole lifetime, with per-run scanning state in
 * fields; process is synchronized because every run rewrites those shared fields.
 */
public class Scanner implements AttributeConstants {

	/**
	 * Supplies the AWT component used to create and measure images.
	 */
	Handler handler;
	/**
	 * Numbering for image file names, raised by generateImageName once per equation; reset per
	 * run, so names start again at 1.
	 */
	private int equationCount = 0;
	/**
	 * Set to "mathml" or "webtex" just before each writeMathTag call; sizeEq picks the parser by
	 * it and closeAppletTag uses it to resolve an "auto" parser value.
	 */
	private String markupType = null;
	/**
	 * headerDefs holds only the page's own macro comment text, written as the applet "macros"
	 * param; macroDefs holds the option macros plus that text and goes to the parsers.
	 */
	private String headerDefs = "";
	private String macroDefs = "";
	/**
	 * The whole input text; processDeclarations and processDefs rewrite it before scanning, and
	 * processTeXMath and processDocument print slices of it by index.
	 */
	private String page = "";
	/**
	 * Reused for every equation; initEquation gives it fresh root boxes each time.
	 */
	private PEquation eq = null;
	private Parser webtexparser = null;
	private Parser mathmlparser = null;
	/**
	 * Last character read; readChar sets it to 0 once the end has been reached.
	 */
	private char currentChar;
	private char currentCharAtMark;
	/**
	 * Reader over page; saveMark and restoreMark use its mark and reset for lookahead.
	 */
	private BufferedReader bsr;
	/**
	 * so is the options for the current run; constructorOpts is filled only by the deprecated long
	 * constructor.
	 */
	private ScannerOptions so;
	private ScannerOptions constructorOpts = null;
	private boolean atEOF = false;
	/**
	 * Count of characters read so far, which is the page index just past currentChar; lastPosition
	 * is its value at the last saveMark.
	 */
	private int positionInPage = 0;
	private int lastPosition = 0;

	/**
	 * Filled by generateImage and read afterwards by writeMathTag for the img tag's size.
	 */
	int imageWidth;
	int imageHeight;

	/**
	 * IN_COOKIE goes into the License; a run continues only if the license's cookie then equals
	 * OUT_COOKIE.
	 */
	private int IN_COOKIE = 853973;
	private int OUT_COOKIE = 115572;

	/**
	 * Frame messages written to the error stream.
	 */
	private static final String BEGIN_STARS = "******* ";
	private static final String END_STARS = " *******";
	private static final String ALL_STARS = "******************************************";
	private static final String INDENT = "       ";

	/////////////////////////////////////////////////////////////////
	// Set up the wizard
	/////////////////////////////////////////////////////////////////
	public Scanner(Handler hdlr) {
		// Both parsers share the handler; wizardIsRunning stays true except while generateImage
		// renders. addNotify makes the component displayable, which AWT requires before
		// createImage returns an image.
		handler = hdlr;

		webtexparser = new webtex();
		mathmlparser = new mathml();
		webtexparser.init(handler);
		mathmlparser.init(handler);
		FontBroker.initialize(true);
		eq = new PEquation(handler);
		eq.wizardIsRunning = true;
		eq.getHandler().getComponent().addNotify();
	}

	/////////////////////////////////////////////////////////////////
	// End setup code
	/////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////
	// process an input file to produce an output file
	/////////////////////////////////////////////////////////////////
	/////////////////
	// Check input current
	/////////////////
	public synchronized void process(ScannerOptions sopts) {
		// Re-initialize variables. needed in case of repeated sequential
		// runs, such as
		// when running the publisher in a repeating loop in a single JVM.
		// Otherwise,
		// the previous results would remain
		so = sopts;
		// All per-run fields are reset here, before the key checks, so a rejected run also leaves
		// clean state.
		equationCount = 0;
		markupType = null;
		headerDefs = "";
		macroDefs = "";
		page = "";
		currentChar = 0;
		currentCharAtMark = 0;
		atEOF = false;
		positionInPage = 0;
		lastPosition = 0;
		boolean current;
		// This exact sentinel in keystring ends the run before any License is built; like the
		// checks below, returning here skips the stream closes at the end of process.
		if (so.keystring.equals("Keyfile not found")) {
			so.getErr().println(
					BEGIN_STARS + Messages.getString("Keyfile not found")
							+ END_STARS);
			return;
		}
		// The run goes on only if the key is valid, is current and the cookie equals OUT_COOKIE;
		// each failed check prints one starred message and returns.
		License license = new License(so.keystring, IN_COOKIE);
		boolean valid = license.keyIsValid();
		if (!valid || (license.getCookie() != OUT_COOKIE)) {
			so.getErr().println(
					BEGIN_STARS + Messages.getString("Key not valid")
							+ END_STARS);
			return;
		} else {
			current = license.keyIsCurrent();
			if (!current || (license.getCookie() != OUT_COOKIE)) {
				so.getErr().println(
						BEGIN_STARS + Messages.getString("Key has expired")
								+ END_STARS);
				return;
			}
		}

		// Null directories become "" so later concatenations such as getUserImgDir() + imgfile do
		// not yield the text "null".
		if (so.getUserImgDir() == null)
			so.setUserImgDir("");
		if (so.getDefaultImgDir() == null)
			so.setDefaultImgDir("");

		// Input is read 1024 chars at a time and appended to page; on -1 the finally block closes
		// the input before the break.
		char[] buffer = new char[1024];

		// Read the whole input stream into one String so we have it all
		// for later searching, etc.
		while (true) {
			try {
				int read = so.getIn().read(buffer);
				try {
					if (read == -1) {
						break;
					} else {
						String str = new String(buffer, 0, read);
						page += str;
					}
				} finally {
					if (read == -1)
						so.getIn().close();
				}
			} catch (IOException e) {
				// After a read error the loop stops, but the page read so far is still processed
				// and written.
				so.getErr().println(
						BEGIN_STARS + Messages.getString("Error reading input stream") + END_STARS);
				so.getErr().println(e.toString());
				so.getErr().println(INDENT + Messages.getString("Check the output") + INDENT);
				so.getErr().println(ALL_STARS);
				break;
			}
		}

		// Order matters: declarations first (they may set the background from bgcolor, used later
		// by initEquation and closeAppletTag), then macro extraction, then scanning.
		processDeclarations();

		processDefs();

		// Clears any error recorded so far so that it is not reported against the first equation
		// by writeMathTag's errorOccurred check.
		so.getErr().clearError();

		processDocument();

		// Cleanup Time
		so.getErr().close();
		so.getOut().close();
	}

	/**
	 * The cast holds because the constructor always assigns a webtex instance to webtexparser.
	 */
	private String expandedSrc() {
		return ((webtex) webtexparser).expandedSrc();
	}

	/////////////////////////////////////////////////////////////////
	// Check the input for declarations and act on them
	/////////////////////////////////////////////////////////////////
	private void processDeclarations() {
		// header text goes before </head>, and postheader goes right after the opening body tag;
		// the html tag is searched only as "<html" or "<HTML".
		String header = "";
		String postheader = "";
		int body_start = page.indexOf("<body>");
		int html_start = page.indexOf("<html");
		if (html_start == -1) {
			html_start = page.indexOf("<HTML");
		}

		switch (so.getHeaderDeclaration()) {
		// With declaration 0, only the install option adds anything: a script include and a
		// one-pixel applet.
		case 0: // no namespace or MS stuff
			if (so.getInstall() == true) {
				header += "<script src=\"" + so.getInstallDir()
						+ "\"></script>" + OutputHandler.NEWLINE;
				postheader = OutputHandler.NEWLINE
						+ "<applet codebase=\"not_here\" code=\"welmefen.ViewerControl\" width=\"1\" height=\"1\""
						+ " name=\"tester\">"
						+ "<param name=\"eq\" value=\"x\">" + "</applet>"
						+ OutputHandler.NEWLINE;
			}
			break;

		case 1: // basic 1998 namespace declarations
			// Cases 1 to 5 act only when MathML output is on and applet tags are off.
			if ((so.getDoMathML()) && (so.getWriteAppletTags() == false)) {
				// Prepending the XML declaration shifts every offset, so html_start is found
				// again. The prefix is used here exactly as given, without the trailing-colon
				// strip of cases 2 and 5.
				page = "<?xml version=\"1.0\"?>"
						+ OutputHandler.NEWLINE
						+ "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" "
						+ "\"mathml.dtd\">" + OutputHandler.NEWLINE + page;
				html_start = page.indexOf("<html");
				if (html_start == -1) {
					html_start = page.indexOf("<HTML");
				}
				if (html_start != -1) {
					// html_end indexes the tag's '>', so the attributes land just before it:
					// "<html>" becomes "<html xmlns=... xmlns:m=...>" for prefix "m".
					int html_end = page.indexOf(">", html_start);
					page = page.substring(0, html_end)
							+ " xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:"
							+ so.getPrefix()
							+ "=\"http://www.w3.org/1998/Math/MathML\""
							+ page.substring(html_end);

				} else {
					so.getErr().println(
							Messages.getString("Couldn't write namespace declarations. No <html> element found."));
				}
			}
			break;

		case 2: // minimal namespace decl, MS stuff added as well
			if ((so.getDoMathML()) && (so.getWriteAppletTags() == false)) {

				// A prefix given as "m:" becomes "m" for the xmlns attribute and the import
				// instruction.
				String prefix = so.getPrefix();
				if (prefix.endsWith(":")) {
					prefix = prefix.substring(0, prefix.length() - 1);
				}

				// html_start from the top of the method is still valid here because nothing was
				// prepended in this case.
				if (html_start != -1) {
					int html_end = page.indexOf(">", html_start);
					page = page.substring(0, html_end) + " xmlns:" + prefix
							+ "=\"http://www.w3.org/1998/Math/MathML\""
							+ page.substring(html_end);
				} else {
					so.getErr().println(
							Messages.getString("Couldn't write namespace declarations. No <html> element found."));
				}
				header += "<object id=\"mathplayer\" classid=\"clsid:32F66A20-7614-11D4-BD11-00104BD3F987\">"
						+ "</object>"
						+ OutputHandler.NEWLINE
						+ "<?import namespace=\""
						+ prefix
						+ "\" implementation=\"#mathplayer\" ?>"
						+ OutputHandler.NEWLINE;

			}
			break;

		case 3: // techexplorer
			if ((so.getDoMathML()) && (so.getWriteAppletTags() == false)) {

				if (html_start != -1) {
					int html_end = page.indexOf(">", html_start);
					// This case always declares the prefix "mml", whatever prefix option is set.
					page = page.substring(0, html_end)
							+ " xmlns:mml=\"http://www.w3.org/1998/Math/MathML\"" // hard
							// coded
							// prefix!
							+ page.substring(html_end);
				} else {
					so.getErr().println(
							Messages.getString("Couldn't write namespace declarations. No <html> element found."));
				}
				header += "<object id=\"techexplorer\" classid=\"clsid:0E76D59A-C088-11D4-9920-002035EFB1A4\">"
						+ "</object>"
						+ OutputHandler.NEWLINE
						+ "<?import namespace=\"mml\" implementation=\"#techexplorer\" />" // hard
						// coded
						+ OutputHandler.NEWLINE;
			}
			break;

		case 4: // namespace declarations plus XSL stylesheet
			if ((so.getDoMathML()) && (so.getWriteAppletTags() == false)) {
				// Same steps as case 1, with a stylesheet instruction in place of the DOCTYPE.
				page = "<?xml version=\"1.0\"?>"
						+ OutputHandler.NEWLINE
						+ "<?xml-stylesheet type=\"text/xsl\" href=\"http://www.w3.org/Math/XSL/mathml.xsl\"?>"
						+ OutputHandler.NEWLINE + page;
				html_start = page.indexOf("<html");
				if (html_start == -1) {
					html_start = page.indexOf("<HTML");
				}
				if (html_start != -1) {
					int html_end = page.indexOf(">", html_start);
					page = page.substring(0, html_end)
							+ " xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:"
							+ so.getPrefix()
							+ "=\"http://www.w3.org/1998/Math/MathML\""
							+ page.substring(html_end);

				} else {
					so.getErr().println(
							Messages.getString("Couldn't write namespace declarations. No <html> element found."));
				}
			}
			break;

		case 5: // minimal ns decl plus behavior stylesheet
			if ((so.getDoMathML()) && (so.getWriteAppletTags() == false)) {

				String prefix = so.getPrefix();
				if (prefix.endsWith(":")) {
					prefix = prefix.substring(0, prefix.length() - 1);
				}

				if (html_start != -1) {
					int html_end = page.indexOf(">", html_start);
					page = page.substring(0, html_end) + " xmlns:" + prefix
							+ "=\"http://www.w3.org/1998/Math/MathML\""
							+ page.substring(html_end);
				} else {
					so.getErr().println(
							Messages.getString("Couldn't write namespace declarations. No <html> element found."));
				}
				// Assigns rather than appends the header. The Java "\\" yields one backslash, so
				// the CSS selector reads "m\:math" with the colon escaped.
				header = "<style> "
						+ prefix
						+ "\\"
						+ ":math {"
						+ "behavior: url(mml.htc)"
						+ "} </style>"
						+ OutputHandler.NEWLINE
						+ "<script for=\"webeq\" event=\"webeqResize(lbl)\" src=\"webeqResize.js\"></script>"
						+ OutputHandler.NEWLINE;

				if (so.getInstall() == true) {
					header += "<script src=\"" + so.getInstallDir()
							+ "\"></script>" + OutputHandler.NEWLINE;
					postheader = "<applet codebase=\"not_here\" code=\"welmefen.ViewerControl\" width=\"1\" height=\"1\""
							+ " name=\"tester\">"
							+ "<param name=\"eq\" value=\"x\">"
							+ "</applet>"
							+ OutputHandler.NEWLINE;
				}
			}
			break;

		default:
			break;
		}

		// Fallback order for the header: before </head> or </HEAD>, else before "<body>", else at
		// the very start of the page.
		if (!header.equals("")) {
			int head_end = page.indexOf("</head>");
			if (head_end == -1) {
				head_end = page.indexOf("</HEAD>");
			}
			if (head_end != -1) {
				page = page.substring(0, head_end)
						+ header
						+ page.substring(head_end);
			} else {
				// Found again, as the namespace attributes added above move the body.
				body_start = page.indexOf("<body>");
				if (body_start != -1) {
					page = page.substring(0, body_start)
							+ header
							+ page.substring(body_start);
					so.getErr().println(Messages.getString("Warning: No <head> found.  Writing declarations to start of <body>"));
				} else {
					so.getErr().println(Messages.getString("Warning: No <head> or <body> found.  Writing declarations to start of file"));
					page = header + page;
				}
			}
		}

		// The body tag is found again because the insertions above moved it; "<body" also matches
		// a tag with attributes. With no body tag, neither bgcolor nor postheader is handled.
		body_start = page.indexOf("<body");
		if (body_start == -1) {
			body_start = page.indexOf("<BODY");
		}
		if (body_start == -1) {
			return;
		}
		int body_end = page.indexOf(">", body_start);
		// Attributes are looked for in lower case; the body tag is written back as it was.
		String body = page.substring(body_start, body_end + 1);
		String lowerBody = body.toLowerCase();

		int s = lowerBody.indexOf("bgcolor=");
		if (s != -1) {
			int color_start = lowerBody.indexOf("#", s);
			if (color_start != -1) {
				// Takes the hex digits after '#', as in "#ffcc00" or "#fc0".
				int color_end = color_start + 1;
				while (color_end < body.length() && Character.digit(body.charAt(color_end), 16) != -1)
					color_end++;
				// The page's bgcolor overrides any background option for the rest of the run.
				so.setBackground(body.substring(color_start, color_end));
			}
		}
		// For declaration 0 or 5 with install on, webeqInstall() is added to onload. If onload
		// exists, s + 8 is just past `onload="`, so `onload="init()"` becomes
		// `onload="webeqInstall();init()"`.
		if (so.getInstall()
				&& (so.getHeaderDeclaration() == 5 || so
						.getHeaderDeclaration() == 0)) {
			s = lowerBody.indexOf("onload=");
			if (s == -1) {
				body = body.substring(0, body.length() - 1)
						+ " onload=\"webeqInstall();\">";
			} else {
				body = body.substring(0, s + 8)
						+ "webeqInstall();" + body.substring(s + 8);
			}
		}
		// The rebuilt body tag is followed directly by postheader, then the rest of the page.
		page = page.substring(0, body_start)
				+ body
				+ postheader
				+ page.substring(body_end + 1);

	}

	/////////////////////////////////////////////////////////////////
	// Find custom macro definitions in the page and remove them from the
	// output
	/////////////////////////////////////////////////////////////////
	private void processDefs() {
		// Option macros come first; the page's own definitions are appended after them.
		if (so.getMacroDefs() != null) {
			macroDefs = so.getMacroDefs();
		}
		// Only the first such comment is used. The 10 skipped characters are the "<!-- webeq"
		// marker, and def_end + 3 skips "-->". The comment is removed so the scanner never echoes
		// it.
		int def_start = page.indexOf("<!-- webeq");
		if (def_start == -1) {
			def_start = page.indexOf("<!-- WEBEQ");
		}
		if (def_start != -1) {
			int def_end = page.indexOf("-->", def_start);
			macroDefs += page.substring(def_start + 10, def_end);
			headerDefs = page.substring(def_start + 10, def_end);
			page = page.substring(0, def_start) + page.substring(def_end + 3);
		}

	}

	/////////////////////////////////////////////////////////////////
	// Scan input and write output
	/////////////////////////////////////////////////////////////////
	private void processDocument() {
		// Each loop turn reads one character and then peeks ahead; every peek restores the
		// position, so only the chosen branch consumes input.
		bsr = new BufferedReader(new StringReader(page));
		boolean inComment = false;
		boolean inScript = false;

		while (readChar()) {

			if (scriptStart()) {
				inScript = true;
			}
			if (scriptEnd()) {
				inScript = false;
			}
			// One flag serves both comments and pre blocks, so either end marker clears it.
			if (commentStart() || preStart()) {
				inComment = true;
			}
			if (commentEnd() || preEnd()) {
				inComment = false;
			}

			// A MathML start wins over TeX, TeX over script math, and anything else is echoed. A
			// parser option beginning with "auto" allows both markups; "mathml" or "webtex" allows
			// only that one.
			String display_mode = startTeXTag();
			if (startMathMLTag() && !inComment
					&& (inScript != true)
					&& (so.getParser().startsWith("auto") || so.getParser()
							.equals("mathml"))) {
				processMathMLMath();
			} else if ((inComment != true) && (display_mode != "none")
					&& (inScript != true)
					&& (so.getParser().startsWith("auto") || so.getParser()
							.equals("webtex"))) {
				if (display_mode == "inline" || display_mode == "block") {
					processTeXMath(display_mode);

				} else if (display_mode == "escape") {
					// For "\$" only the dollar sign is written and the backslash is dropped.
					readChar(); // skip the backslash
					writeChar(); // and write the escaped char
				}
			} else if ((inScript == true) && (startScriptMath())) {
				processScriptMath();
			} else {
				writeChar();
			}
		}

		// Prints any page text that lies past the characters counted by readChar.
		if (positionInPage < page.length())
			so.getOut().print(page.substring(positionInPage));

		try {
			bsr.close();
		} catch (IOException ioe) {
		}

	}

	//////////////////////////////////////
	// Check for the start of a MathML tag
	/////////////////////////////////////
	private boolean startMathMLTag() {
		// Peeks four more characters after '<', compares them to "<math" without case, and then
		// requires a space or '>' next. "<MATH>" matches but "<mathx" does not. The position is
		// restored to '<'.
		String test = "";
		saveMark();

		if (currentChar == '<') {
			test += currentChar;
			for (int i = 0; i < "<math".length() - 1; ++i) {
				if (readChar()) {
					test += currentChar;
				}
			}
		}
		boolean started = "<math".equals(test.toLowerCase());
		readChar();
		started = started && ((currentChar == ' ') || (currentChar == '>'));
		restoreMark();
		return started;
	}

	/**
	 * checks to see if current place in stream marks the end of a MathML
	 * expression. Sends any stream data consumed to the buffer.
	 */
	private boolean endMathMLTag(StringBuffer buf) {
		// On a match the closing tag text is appended to buf and the reader stays on its final
		// '>'.
		return checkPatternEnd("</math>", buf);
	}

	//////////////////////////////////////
	// Process MathML expression
	//////////////////////////////////////
	private void processMathMLMath() {
		// The buffer starts with the '<' already current. Characters are collected until
		// "</math>"; if the input ends first, the collected text is shown as an HTML error block
		// or echoed raw.
		StringBuffer math_buffer = new StringBuffer("");
		boolean found = false;
		math_buffer.append(currentChar);
		while (readChar()) {
			if (endMathMLTag(math_buffer)) {
				markupType = "mathml";
				writeMathTag(math_buffer, "inline");
				found = true;
				break;
			} else {
				math_buffer.append(currentChar);
			}
		}
		if (!found) {
			String message = Messages.getString("unexpected EOF: missing end tag for <math>");
			so.getErr().println(message);
			if (so.getHtmlErrors()) {
				so.getOut()
						.println(
								"<p><font color=\"#dd0000\"><b>"
										+ VersionInfo.getProduct()
										+ " Error</b><br/><pre>");
				so.getOut().print(getHTMLString(message));
				so.getOut().println("</pre></font>");

				so.getOut().println();
				so.getOut().println(
						"<font color=\"#0000ee\"><b>Original Code"
								+ "</b><br/><pre>");
				so.getOut().print(getHTMLString(math_buffer.toString()));
				so.getOut().println("</pre></font></p>");
			} else {
				so.getOut().print(math_buffer.toString());
			}
		}

	}

	/**
	 * Peeks one character past a backslash: "\$" gives escape, "\[" gives block, and a bare '$'
	 * gives inline. Any other backslash gives none and is echoed.
	 */
	private String startTeXTag() {
		saveMark();
		String retval = "none";
		if (currentChar == '\\') {
			readChar();
			if (currentChar == '$') {
				retval = "escape";
			}
			if (currentChar == '[') {
				retval = "block";
			}
		} else if (currentChar == '$') {
			retval = "inline";
		}
		restoreMark();
		return retval;

	}

	/**
	 * Called once per character inside a TeX span, it adds the translated character to buf and
	 * returns true only on the closing delimiter. For "block", a backslash not followed by ']' is
	 * rewound and appended alone.
	 */
	private boolean endTeXTag(StringBuffer buf, String expecting) {
		boolean retval = false;
		if (expecting == "inline" && currentChar == '$') {
			retval = true;
			buf.append(currentChar);

		} else if (expecting == "block" && currentChar == '\\') {
			saveMark();
			readChar();
			if (currentChar == ']') {
				retval = true;
				buf.append("\\]");
			} else {
				restoreMark();
				buf.append(currentChar);
			}
		} else if (currentChar == '<') {

			// An HTML tag inside math is skipped through its '>', also across quoted attribute
			// values; it is never added, so "<b>x</b>" contributes only "x".
			while (currentChar != '>' && !atEOF) {
				readChar();
				if (currentChar == '\"') {
					readChar();
					while (currentChar != '\"' && !atEOF)
						readChar();
				} else if (currentChar == '\'') {
					readChar();
					while (currentChar != '\'' && !atEOF)
						readChar();
				}
			} // not appending inline element to buffer
		} else if (currentChar == '&') {
			// An entity is read up to ';' and replaced by EntityNames' value for its name. The ';'
			// stays current and is not appended.
			readChar();
			StringBuffer entityNameBuf = new StringBuffer();
			while (currentChar != ';' && !atEOF) {
				entityNameBuf.append(currentChar);
				readChar();
			}
			String entityName = entityNameBuf.toString();
			buf.append(EntityNames.get(entityName));
		} else {
			buf.append(currentChar);
		}
		return retval;
	}

	//////////////////////////////////////
	// Process TeX expression
	//////////////////////////////////////
	private void processTeXMath(String display_mode) {
		StringBuffer math_buffer = new StringBuffer();
		// Index of the opening '$' or backslash, used to echo the whole span if no end is found.
		int start = positionInPage - 1;

		if (display_mode == "inline") {
			math_buffer.append("$");
		} else {
			// Skips the '[' of "\[" and seeds the buffer with "\[\displaystyle{" so that both ends
			// strip evenly.
			readChar();
			math_buffer = new StringBuffer("\\[\\displaystyle{");
		}
		while (readChar()) {
			if (endTeXTag(math_buffer, display_mode)) {
				String tmp = math_buffer.toString();
				int truncate;
				if (display_mode == "inline") {
					truncate = 1;
				} else {
					truncate = 2;
				}

				// The delimiters are cut from both ends. "$x^2$" gives "x^2", and
				// "\[\displaystyle{a+b\]" gives "\displaystyle{a+b", to which the '}' below is
				// added.
				tmp = tmp.substring(truncate, tmp.length() - truncate);
				math_buffer = new StringBuffer(tmp);
				if (display_mode == "block") {
					math_buffer.append('}');
				}
				markupType = "webtex";
				writeMathTag(math_buffer, display_mode);
				return;
			}
		}
		// On EOF a message is written and the page text from the opening delimiter on is echoed
		// to the output unchanged.
		so.getErr().println(Messages.getString("missing ending delimiter"));
		so.getOut().print(page.substring(start));
	}

	/**
	 * Checks for the start of a quoted wbq math string inside a script.
	 */
	private boolean startScriptMath() {
		// The pattern is lowercased before comparing, and the first character must equal 'w'.
		return (checkPatternStart("wbq\"") || checkPatternStart("wbq'"));

	}

	private void processScriptMath() {
		StringBuffer math_buffer = new StringBuffer("");

		// Four reads pass over "wbq" and the quote, leaving the first character of the math
		// current.
		for (int i = 0; i < 4; ++i) {
			readChar();
		}

		boolean found = false;
		math_buffer.append(currentChar);
		while (readChar()) {
			if (endMathMLTag(math_buffer)) {
				markupType = "mathml";
				writeScriptMath(math_buffer);
				// Consumes the character after "</math>", usually the closing quote, so the whole
				// quoted string is replaced by the array expression.
				readChar();
				found = true;
				break;
			} else {
				math_buffer.append(currentChar);
			}
		}
		if (!found) {
			String message = Messages.getString("unexpected EOF: missing end tag for <math>");
			so.getErr().println(message);
			if (so.getHtmlErrors()) {
				so.getOut()
						.println(
								"<p><font color=\"#dd0000\"><b>"
										+ VersionInfo.getProduct()
										+ " Error</b><br/><pre>");
				so.getOut().print(getHTMLString(message));
				so.getOut().println("</pre></font>");

				so.getOut().println();
				so.getOut().println(
						"<font color=\"#0000ee\"><b>Original Code"
								+ "</b><br/><pre>");
				so.getOut().print(getHTMLString(math_buffer.toString()));
				so.getOut().println("</pre></font></p>");
			} else {
				so.getOut().print(math_buffer.toString());
			}
		}

	}

	/**
	 * Check for the beginning of an HTML comment
	 */
	private boolean commentStart() {
		// The start checks peek and always restore, leaving the current character for the branches
		// that follow.
		return checkPatternStart("<!--");
	}

	/**
	 * Check for the beginning of a PRE tag.
	 */
	private boolean preStart() {
		return checkPatternStart("<pre>");
	}

	/**
	 * Check for the beginning of script tag.
	 */
	private boolean scriptStart() {
		return checkPatternStart("<script");
	}

	/**
	 * The end checks pass a null buffer, so the position is restored even on a match, and the
	 * marker text is still echoed.
	 */
	private boolean commentEnd() {
		return checkPatternEnd("-->", null);
	}

	private boolean preEnd() {
		return checkPatternEnd("</pre>", null);
	}

	private boolean scriptEnd() {
		return checkPatternEnd("</script>", null);
	}

	/////////////////////////////////////////////////////////////////
	// Utility routines
	/////////////////////////////////////////////////////////////////

	/**
	 * moves to the next char in the buffer and considers whether the end of the
	 * stream has been reached. Sets the atEOF flag if end of stream
	 * 
	 * @return returns true if a character was read. false only if the end of the
	 *         stream has been reached.
	 */

	private boolean readChar() {
		// Once the end has been seen, every later call returns false until restoreMark clears the
		// flag.
		if (atEOF) {
			// we had previously reached the end of the stream
			currentChar = 0;
			return false;
		}
		int i = 0;
		try {
			// A read exception returns false without setting atEOF or moving the position.
			i = bsr.read();

		} catch (Exception e) {
			return (false);
		}
		if (i == -1) {
			atEOF = true;
			return false;
		}
		currentChar = (char) i;
		// The count rises only on a successful read, so it stays equal to the page index just past
		// currentChar.
		++positionInPage;
		return true;
	}

	/**
	 * sends the character to the output
	 */
	private void writeChar() {
		so.getOut().print(currentChar);
	}

	/**
	 * looks starting at the current character for a match with the given
	 * string. The current position goes back to where it started before the
	 * method was called.
	 */
	private boolean checkPatternStart(String pattern) {
		// Up to pattern length minus one further characters are read. If the input ends sooner,
		// test stays shorter and cannot match. "<SCRIPT" matches because test is lowercased.
		String test = "";
		pattern = pattern.toLowerCase();
		saveMark();
		if (currentChar == pattern.charAt(0)
				|| currentChar == pattern.toLowerCase().charAt(0)) {
			test = test + pattern.charAt(0);
			for (int i = 1; i < pattern.length(); ++i) {
				if (readChar()) {
					test += currentChar;
				}
			}
		}
		boolean started = pattern.equals(test.toLowerCase());
		restoreMark();
		return started;
	}

	/**
	 * looks starting at the current character for a match with the given
	 * pattern string. If matched, the method returns true. When the values of
	 * the buffer and the string are needed, the caller should provide a buffer.
	 * The data read to check for the pattern will be appended to this buffer
	 * 
	 * @param pattern
	 *            string to look for
	 * @param buf
	 *            buffer to hold the read characters from the stream. If null,
	 *            the current stream position will be reset to its previous
	 *            state before the method was called
	 * 
	 * @return true if the pattern beginning at the current character was found.
	 */
	private boolean checkPatternEnd(String pattern, StringBuffer buf) {
		// The first character must match exactly, but the rest match without case, since only test
		// is lowercased.
		String test = "";
		saveMark();

		if (currentChar == pattern.charAt(0)) {
			test = test + currentChar;
			for (int i = 1; i < pattern.length(); ++i) {
				if (readChar()) {
					test += currentChar;
				}
			}
		}
		boolean ended = pattern.equals(test.toLowerCase());
		if (ended) {
			if (buf != null) {
				buf.append(test);
			} else {
				restoreMark();
			}
		} else {
			restoreMark();
		}
		return ended;
	}

	/**
	 * saves the current position and character and marks the point after the
	 * current character.
	 */
	private void saveMark() {
		try {
			// Eight is the read-ahead limit. The longest probe, "</script>", reads eight
			// characters past the mark, which is exactly that limit.
			bsr.mark(8);
		} catch (Exception e) {
		}
		lastPosition = positionInPage;
		currentCharAtMark = currentChar;
	}

	/**
	 * resets current position and number of characters read to the values
	 * before saveMark() was called. A mark is only set before the end of the
	 * stream, so an end reached while probing is cleared again.
	 */
	private void restoreMark() {
		try {
			bsr.reset();
		} catch (Exception e) {
		}
		atEOF = false;
		positionInPage = lastPosition;
		currentChar = currentCharAtMark;
	}

	/**
	 * writes the output for one equation. StringBuffer contains the equation
	 * markup
	 */
	private void writeMathTag(StringBuffer buf, String displayStyle) {
		// All markup for one equation is built in tmpout first, so on an error it can be swapped
		// whole for an error block.
		String sbi = buf.toString();

		// The font family is applied only to MathML input, by wrapping the content in mstyle.
		if (so.getFontFamily() != null && markupType.equals("mathml")) {
			sbi = addFontStyle(sbi, so.getFontFamily());
		}
		String mis = macroDefs;
		String imgfile = null;
		OutputHandler tmpout = new OutputHandler(new StringBuffer());

		// pre-generate the image file name - used in sizeEq
		// and in the img tag
		if (so.getDoImages())
			imgfile = generateImageName();

		// openAppletTag leaves the tag open; sizeEq adds the width, height and eq param;
		// closeAppletTag writes the remaining params.
		if (so.getWriteAppletTags()) {
			openAppletTag(tmpout);
		}

		boolean fullwidth = sizeEq(tmpout, sbi, mis, displayStyle, imgfile);
		if (so.getWriteAppletTags()) {
			closeAppletTag(tmpout, fullwidth);
		}

		if (so.getDoImages()) {
			// A leading '/' is removed, so "/img/" plus "eq1.png" becomes "img/eq1.png".
			String path = so.getUserImgDir() + imgfile;
			if (path.startsWith("/"))
				path = path.substring(1);
			if (so.getWriteAppletTags())
				tmpout.println("<br/>");
			tmpout.println("<img src=\""
					+ path + "\" alt=\""
					+ path + "\" height=\""
					+ imageHeight + "\" width=\""
					+ imageWidth + "\" align=\"middle\"/>");
		}
		// Any error recorded since the last clear replaces this equation's markup with the message
		// and its source, then clears the error so the next equation starts fresh. Without
		// htmlErrors the markup is written regardless.
		if (so.getHtmlErrors() == true) {
			if (so.getErr().errorOccurred() == true) {
				so.getOut().println(
						"<p><font color=\"#dd0000\"><b>"
								+ VersionInfo.getProduct() + " Error"
								+ "</b><br/><pre>");
				so.getOut().print(getHTMLString(so.getErr().getString()));
				so.getOut().println("</pre></font>");

				so.getOut().println();
				so.getOut().println(
						"<font color=\"#0000ee\"><b>Original Code"
								+ "</b><br/><pre>");
				so.getOut().print(getHTMLString(sbi));
				so.getOut().println("</pre></font></p>");
				so.getErr().clearError();
			} else {
				so.getOut().print(tmpout.getString());
			}
			tmpout.reset();
		} else {
			so.getOut().print(tmpout.getString());
		}

	}

	/**
	 * Produces output for Javascript.
	 * The StringBuffer passed in is a buffer that includes the MathML within the script tag
	 */
	private void writeScriptMath(StringBuffer buf) {
		// The array expression is printed before any error marker, which follows it as a line
		// comment.
		String sbi = buf.toString();
		String mis = macroDefs;
		OutputHandler tmpout = new OutputHandler(new StringBuffer());	
		sizeScriptEq(tmpout, sbi, mis);
		so.getOut().print(tmpout.getString());
		if (so.getHtmlErrors() == true) {
			if (so.getErr().errorOccurred() == true) {
				so.getOut().println("; // !!! Publisher Error -- check input");
				so.getErr().clearError();
			}
		}

	}

	private void openAppletTag(OutputHandler tmpout) {
		tmpout.print("<applet ");
		if (exists(so.getArchive()))
			tmpout.print("archive=\"" + so.getArchive() + "\" ");
		if (exists(so.getCodebase()))
			tmpout.print("codebase=\"" + so.getCodebase() + "\" ");
		// The tag is left without its closing '>' on purpose; sizeEq finishes it.
		tmpout.print("code=\"" + so.getCode() + "\" ");
	}

	/**
	 * Params are written only when they differ from the defaults seen here: align not "center",
	 * pointsize not 18, padding not 0, and the boolean options only when true.
	 */
	private void closeAppletTag(OutputHandler tmpout, boolean fullwidth) {
		if (exists(so.getCabbase()) == true) {
			tmpout
					.println("<param name=\"useslibrary\" value=\"WebEQApplet\">");
			tmpout
					.println("<param name=\"useslibrarycodebase\" value=\""
							+ so.getCabbase() + "\">");
			tmpout
					.println("<param name=\"useslibraryversion\" value=\"3,7,0,0\">");
		}
		if (exists(so.getForeground()))
			tmpout
					.println("<param name=\"foreground\" value=\""
							+ so.getForeground() + "\">");
		if (exists(so.getBackground()))
			tmpout
					.println("<param name=\"background\" value=\""
							+ so.getBackground() + "\">");
		if (!"center".equals(so.getAlign()))
			tmpout.println("<param name=\"align\" value=\"" + so.getAlign()
					+ "\">");

		// When line breaking is on and the equation overflowed the break width, top alignment and
		// linebreak replace the valign option.
		if (so.getLinebreak() && fullwidth) {
			tmpout.println("<param name=\"valign\" value=\"top\">");
			tmpout.println("<param name=\"linebreak\" value=\"true\">");
		} else if (!"baseline".equals(so.getValign())) {
			tmpout.println("<param name=\"valign\" value=\"" + so.getValign()
					+ "\">");
		}
		if (so.getPointsize() != 18) {
			tmpout.println("<param name=\"size\" value=\""
					+ so.getPointsize() + "\">");
		}
		if (so.getPadding() != 0) {
			tmpout.println("<param name=\"padding\" value=\""
					+ so.getPadding() + "\">");
		}
		if (so.getAllowCut() == true) {
			tmpout.println("<param name=\"selection\" value=\"true\">");
		}
		if (so.getControls() == true) {
			tmpout.println("<param name=\"controls\" value=\"true\">");
		}
		if (so.getDifferentialDDoubleStruck() == true) {
			tmpout.println("<param name=\"ddDoubleStruck\" value=\"true\">");
		}
		// MathML output always declares the mathml parser; otherwise an "auto" parser setting
		// becomes this equation's markupType.
		if (so.getDoMathML() == true) {
			tmpout.println("<param name=\"parser\" value=\"mathml\">");
		} else {
			String pval = (so.getParser() == null) ? "mathml" : so.getParser();
			if (pval.equals("auto")) {
				pval = markupType;
			}
			tmpout.println("<param name=\"parser\" value=\"" + pval + "\">");
		}
		// Macro file and page macros are passed to the applet only when equation expansion is off.
		if (so.getExpandEqn() == false) {
			if (exists(so.getMacroFile())) {
				tmpout.println("<param name=\"macrofile\" value=\""
						+ so.getMacroFile() + "\">");
			}
			if (exists(headerDefs)) {
				tmpout.println("<param name=\"macros\" value=\"" + headerDefs
						+ "\">");
			}
		}

		tmpout.println("</applet>");
	}

	/**
	 * Text is escaped only for file output; other outputs get it unchanged.
	 */
	private String getHTMLString(String str) {
		if (str == null)
			return "";
		if (so.getOut().isFileOutput() == false)
			return str;
		StringBuffer sb2 = new StringBuffer(str);
		// '&' is escaped first, so the "&lt;" and "&gt;" inserted later are not escaped again.
		// "a<b&c" becomes "a&lt;b&amp;c".
		int ind = sb2.toString().indexOf("&");
		while (ind > -1) {
			sb2.insert(ind + 1, "amp;");
			ind = sb2.toString().indexOf("&", ind + 1);
		}
		// '<' and then '>' are replaced from the last occurrence backwards, searching again each
		// time until none remain.
		ind = sb2.toString().lastIndexOf("<");
		while (ind > -1) {
			sb2.setCharAt(ind, '&');
			sb2.insert(ind + 1, "lt;");
			ind = sb2.toString().lastIndexOf("<");
		}
		ind = sb2.toString().lastIndexOf(">");
		while (ind > -1) {
			sb2.setCharAt(ind, '&');
			sb2.insert(ind + 1, "gt;");
			ind = sb2.toString().lastIndexOf(">");
		}
		return sb2.toString();
	}

	/**
	 * With no user base and a default base of "eq", the names are eq1.png, eq2.png and so on. With
	 * a user base of "fig", they are fig.png, then fig2.png. The extension is .jpg for jpeg, .gif
	 * for gif, and .png for any other type.
	 */
	private String generateImageName() {
		String filename;
		equationCount++;
		String userImgName = so.getUserImgBase();
		if (userImgName == null || "".equals(userImgName)) {
			filename = so.getDefaultImgBase() + equationCount;
		} else if (equationCount > 1) {
			filename = userImgName + equationCount;
		} else {
			filename = userImgName;
		}
		if (so.getImgType().equals("jpeg")) {
			filename += ".jpg";
		} else if (so.getImgType().equals("gif")) {
			filename += ".gif";
		} else {
			filename += ".png";
		}
		return filename;
	}

	private boolean exists(String foo) {
		return ((foo != null) && (foo.length() > 0));
	}

	/////////////////////////////////////////////////////////////////
	// Size the equation so that we know how big to make the applet tag
	/////////////////////////////////////////////////////////////////
	private boolean sizeEq(OutputHandler tmpout, String in, String min,
			String displayStyle, String imgfile) {
		// Parse exceptions are swallowed here; the parsers are given the error handler to report
		// on.
		initEquation();
		try {
			if (markupType.equals("mathml")) {
				mathmlparser.parse(in, min, eq.markupRoot, so.getErr());
			} else {
				webtexparser.parse(in, min, eq.markupRoot, so.getErr());
			}
		} catch (Exception e) {
		}
		int appletWidth = 0;
		int appletHeight = 0;

		boolean fullwidth = false;
		try {
			eq.redraw();
			appletWidth = eq.getPreferredWidth();
			appletHeight = eq.getPreferredHeight();

			// If the preferred width exceeds a nonzero break width, the equation is laid out again
			// at that width and fullwidth is set; the result drives closeAppletTag's linebreak
			// params.
			if (so.getBreakWidth() != 0) {
				if (appletWidth > so.getBreakWidth()) {
					eq.setSize(so.getBreakWidth(), 100);
					eq.redraw();
					appletWidth = eq.getPreferredWidth();
					appletHeight = eq.getPreferredHeight();
					fullwidth = true;
				} else {
					// Need to call layout again to update bounds of
					// the physical components with the correct valignment
					eq.setVAlign(so.getValign());
					eq.root.layout();
					appletWidth = eq.getPreferredWidth();
					appletHeight = eq.getPreferredHeight();
				}
			}
		} catch (Exception e) {
			// A layout failure is reported with a stack trace, and the method returns before
			// writing the size, image or eq param.
			so.getErr().println(BEGIN_STARS + Messages.getString("Publisher error -- check output") + END_STARS);
			so.getErr().println(e);
			e.printStackTrace();
			so.getErr().println(ALL_STARS);
			return fullwidth;
		}

		if (so.getWriteAppletTags() == true) {
			// Scaled sizes are bumped so the added margin is even and splits equally: width 100 at
			// scale 1.25 gives 125, a margin of 25, so 126.
			int xa = (int) (so.getXScale() * appletWidth);
			int ya = (int) (so.getYScale() * appletHeight);
			if ((xa - appletWidth) % 2 != 0)
				xa++;
			if ((ya - appletHeight) % 2 != 0)
				ya++;

			tmpout.print("width=\"" + xa + "\"");
			tmpout.print(" height=\"" + ya + "\"");
			if ("baseline".equals(so.getValign())) {
				tmpout.println(" align=\"middle\">");
			} else {
				tmpout.println(">");
			}
		}
		// The image is written to a file here; generateImage also sets imageWidth and imageHeight
		// for writeMathTag's img tag.
		if (so.getDoImages()) {
			generateImage(imgfile);
		}
		if (so.getWriteAppletTags() == true) {
			tmpout.print("<param name=\"eq\" value=\"");
		}
		// MathML output goes into the eq param, or stands alone when applet tags are off.
		if (so.getDoMathML()) {
			if (so.getWriteAppletTags() == true) {
				// write a newline before the MathML to make it easier to read
				// the output
				tmpout.println();
			}
			String tmp;
			if (markupType.equals("mathml")) {
				tmp = EquationUtilities.getFormattedMathML(eq, 0, so
						.getFormatLevel(), so.getNamespace(), so.getPrefix(),
						so.getUnicode(), 1, false, false,
						false);
				tmpout.println(tmp);
			} else {
				tmp = EquationUtilities.getFormattedMathML(eq, 1, so
						.getFormatLevel(), so.getNamespace(), so.getPrefix(),
						so.getUnicode(), 1, false, false,
						false);
				if (displayStyle == "block") {
					// Drops the leading five characters and reinserts them with a display
					// attribute. This assumes the formatted text begins with exactly "<math". The
					// attribute is single-quoted, as the formatted MathML writes attributes, so it
					// can stand inside an applet tag's value="...".
					tmp = tmp.substring(5);
					tmp = "<math display='block'" + tmp;
				}
				tmpout.println(tmp);
			}
		} else if (so.getWriteAppletTags())// WebTeX can only be written if
		// applet output is being generated
		{
			// Without MathML output the applet receives the TeX text, either the parser's expanded
			// source or the original input.
			String source = null;
			if (so.getExpandEqn() && markupType.equals("webtex")) {
				source = expandedSrc();
			} else {
				source = in;
			}
			tmpout.print(source);
		}
		if (so.getWriteAppletTags() == true) {
			tmpout.println("\">");
		}
		return fullwidth;
	}

	/////////////////////////////////////////////////////////////////
	// Size the equation and write it as a script array
	/////////////////////////////////////////////////////////////////
	private void sizeScriptEq(OutputHandler tmpout, String in, String min) {
		// Script math always uses the MathML parser and yields new Array("<mathml>", width,
		// height, ascent), with the namespace omitted.
		initEquation(); 
		try {
			mathmlparser.parse(in, min, eq.markupRoot, so.getErr());
		} catch (Exception e) {
		}

		try {
			eq.redraw();
		} catch (Exception e) {
			so.getErr().println(BEGIN_STARS + Messages.getString("Publisher error -- check output") + END_STARS);
			so.getErr().println(e);
			e.printStackTrace();
			so.getErr().println(ALL_STARS);
		}

		tmpout.print("new Array(\"");
		// always remove namespace
		tmpout.print(EquationUtilities.getFormattedMathML(eq, 0, 1, false, "",
				1, false));
		tmpout.print("\", " + eq.getPreferredWidth() + ", "
				+ eq.getPreferredHeight() + ", " + eq.getPreferredAscent()
				+ ")");
	}

	/////////////////////////////////////////////////////////////////
	// Set up the default colors and alignment and such
	/////////////////////////////////////////////////////////////////
	private void initEquation() {
		// Fresh root boxes discard the previous equation. The background is taken, in order, from
		// a leading MStyle child's explicit attributes, then the background option, then
		// "#ffffff"; the foreground is the option or "#000000".
		eq.setRoot(new Box(eq), new ContentBox(eq));
		eq.initBG(java.awt.Color.white);
		eq.initFG(java.awt.Color.black);

		String mbg = null;
		if ((eq.root.getChild(0)) instanceof MStyle) {
			mbg = eq.root.getChild(0).getExplicitAttribute((short) 81);
			if (mbg == null || mbg.length() == 0)
				mbg = eq.root.getChild(0).getExplicitAttribute((short) 17);
		}
		if (mbg == null || mbg.length() == 0)
			mbg = (so.getBackground() == null) ? "#ffffff" : so.getBackground();
		eq.root.attributeEnvironment.setAttribute((short) 17, mbg);

		String fg = (so.getForeground() == null) ? "#000000" : so.getForeground();
		eq.root.attributeEnvironment.setAttribute((short) 4, fg);
		eq.setPadding(so.getPadding());
		eq.setAlign(so.getAlign());
		eq.setVAlign(so.getValign());
		eq.setPointSize(BoxUtilities.screenToInternalDPI(so.getPointsize()));

		// A nonzero break width sets top alignment and a layout width of breakWidth by 1000.
		if (so.getBreakWidth() != 0) {
			eq.setVAlign("top");
			eq.setSize(so.getBreakWidth(), 1000);
		}
		eq.setAutoLinebreakEnabled(so.getLinebreak());
		FontMapper.setDifferentialDDoubleStruck(so.getDifferentialDDoubleStruck());

	}

	/////////////////////////////////////////////////////////////////
	// tell the equation renderer to write its Image to file
	/////////////////////////////////////////////////////////////////
	private void generateImage(String imgfile) {
		// wizardIsRunning is off only while the image renders, then restored.
		eq.wizardIsRunning = false;
		eq.root.layout();
		Image eqImage = eq.getEquationImage(so.getPointsize(), so
				.getResolution(), eq.root.attributeEnvironment
				.getAttribute((short) 4), eq.root.attributeEnvironment
				.getAttribute((short) 17), 0,
				false, so.getAlign(), so.getValign(), so
						.getPadding(), so.getBreakWidth(), 0, 0);
		eq.wizardIsRunning = true;
		imageWidth = eqImage.getWidth(handler.getComponent());
		imageHeight = eqImage.getHeight(handler.getComponent());
		int xa = (int) (so.getXScale() * imageWidth);
		int ya = (int) (so.getYScale() * imageHeight);

		Image paddedImage = null;
		// If neither scaled size is larger, the image is used as is. Otherwise it is centered on a
		// canvas filled with the color of the attribute code that initEquation set to the
		// background.
		if (xa <= imageWidth && ya <= imageHeight) {
			paddedImage = eqImage;
		} else {
			if ((xa - imageWidth) % 2 != 0)
				xa++;
			if ((ya - imageHeight) % 2 != 0)
				ya++;
			paddedImage = handler.getComponent().createImage(xa, ya);
			java.awt.Graphics tmpG = paddedImage.getGraphics();
			tmpG.setColor(eq.root.resolveColor((short) 17));
			tmpG.fillRect(0, 0, xa, ya);
			tmpG.drawImage(eqImage, (xa - imageWidth) / 2, (ya - imageHeight)
					/ 2, handler.getImageObserver());
		}
		// JPEG quality is 100 for "excellent", 50 for "good", 30 for "notsogood" or "not so good",
		// and 75 otherwise. "grayscale" selects color mode 0.
		if (so.getImgType().equals("jpeg")) {
			int qual = 75;
			int col = 1;
			if (so.getQuality().equals("excellent")) {
				qual = 100;
			} else if (so.getQuality().equals("good")) {
				qual = 50;
			} else if (so.getQuality().equals("notsogood")
					|| so.getQuality().equals("not so good")) {
				qual = 30;
			}
			if (so.getColorspace().equals("grayscale")) {
				col = 0;
			}
			try {
				new Jpeg(paddedImage, so.getDefaultImgDir()
						+ imgfile, qual, col);
			} catch (Exception e) {
				// JPEG and GIF write failures print to System.out, not to the error handler.
				System.out.println("error opening "
						+ so.getDefaultImgDir() + imgfile);
			}
		} else if (so.getImgType().equals("gif")) {
			try {
				GIFEncoder ge = new GIFEncoder(paddedImage);
				// GIF and PNG files carry the equation's MathML text as embedded application data.
				String mml_data = EquationUtilities.getFormattedMathML(
						eq, 0, 1, false, "", 1,
						false);
				ge.setApplicationData(null, null, mml_data);
				ge.Write(new FileOutputStream(so.getDefaultImgDir() + imgfile));
			} catch (Exception e) {
				System.out.println("error opening "
						+ so.getDefaultImgDir() + imgfile);
			}

		} else {
			PNGEncoder pnge = new PNGEncoder(paddedImage);
			String mml_data = EquationUtilities.getFormattedMathML(eq, 0,
					1, false, "", 1,
					false);
			pnge.setApplicationData("MathML", mml_data);
			pnge.write(so.getDefaultImgDir() + imgfile);
		}

	}

	@Deprecated
	public Scanner(Reader is, OutputHandler os, ErrorHandler error,
			Handler handler, boolean mathml, boolean tags, String file_macs,
			String keystring, int pt, String bkg, int bkw, String alg,
			String valg, String cb, String cd, String arch, String cab,
			String par, String mac, String dlm, boolean expnd,
			boolean comments, boolean nmsp, String pfx, boolean ieh,
			boolean inst, String instdir, boolean images, String imgty,
			String imgnm, String imgsd, String imgs, String colorsp,
			String qual, boolean allow_sel, boolean lnwrap, boolean ctrls,
			boolean htmlerr, String usersimgd, double ld, double xs, double ys,
			int pd) {
		// An IE head flag maps to header declaration 2, else 0, and a positive break width forces
		// line wrapping. The options are only stored; process() runs them.
		this(handler);

		int decl = ieh ? 2 : 0;
		lnwrap = bkw > 0 ? true : lnwrap;

		constructorOpts = makeOptsFromArgs(is, os, error, mathml, tags,
				file_macs, keystring, pt, "", // foreground
				bkg, bkw, alg, valg, cb, cd, arch, cab, par, mac, dlm, expnd,
				comments, decl, nmsp, pfx, ieh,
				inst, instdir, images, imgty, imgnm, imgsd, imgs, colorsp, qual,
				allow_sel, lnwrap, ctrls, htmlerr, usersimgd, ld, xs, ys, pd,
				0);
	}

	@Deprecated
	public void process() {
		// Does nothing when the object was built with the handler-only constructor.
		if (constructorOpts != null)
			process(constructorOpts);
	}

	@Deprecated
	public synchronized void process(Reader is, OutputHandler os,
			ErrorHandler error, boolean mathml, boolean tags, String file_macs,
			String keystring, int pt, String frg, String bkg, int bkw,
			String alg, String valg, String cb, String cd, String arch,
			String cab, String par, String mac, String dlm, boolean expnd,
			boolean comments, int nmsp, String pfx, boolean ieh, boolean inst,
			String instdir, boolean images, String imgty, String imgnm,
			String imgsd, String imgs, String colorsp, String qual,
			boolean allow_sel, boolean lnwrap, boolean ctrls, boolean htmlerr,
			String usersimgd, double ld, double xs, double ys, int pd, int uni) {

		// The namespace flag is set only for MathML output without applet tags and a nonzero nmsp;
		// otherwise the prefix is cleared. nmsp is also passed on as the header declaration
		// number.
		boolean namespace = false;
		if (mathml && !tags) {
			namespace = nmsp != 0;
		} else {
			namespace = false;
			pfx = "";
		}
		lnwrap = bkw > 0 ? true : lnwrap;
		ScannerOptions so = makeOptsFromArgs(is, os, error, mathml, tags,
				file_macs, keystring, pt, frg, bkg, bkw, alg, valg, cb, cd,
				arch, cab, par, mac, dlm, expnd, comments, nmsp, namespace,
				pfx, ieh, inst, instdir, images, imgty, imgnm, imgsd, imgs,
				colorsp, qual, allow_sel, lnwrap, ctrls, htmlerr, usersimgd, ld,
				xs, ys, pd, uni);

		process(so);
	}

	private ScannerOptions makeOptsFromArgs(Reader is, OutputHandler os,
			ErrorHandler error, boolean mathml, boolean tags, String file_macs,
			String keystring, int pt, String frg, String bkg, int bkw,
			String alg, String valg, String cb, String cd, String arch,
			String cab, String par, String mac, String dlm, boolean expnd,
			boolean comments, int nmsp, boolean ns,
			String pfx, boolean ieh, boolean inst, String instdir,
			boolean images, String imgty, String imgnm, String imgsd,
			String imgs, String colorsp, String qual, boolean allow_cut,
			boolean lnwrap, boolean ctrls, boolean htmlerr, String usersimgd,
			double ld, double xs, double ys, int pd, int uni) {
		// Copies each argument into its matching option without any checks.
		ScannerOptions so = new ScannerOptions();

		// Basic settings
		so.setIn(is);
		so.setOut(os);
		so.setErr(error);

		// Content type -- applet or mathml
		so.setDoMathML(mathml);

		// if false, output will not include the <applet> tag info
		so.setWriteAppletTags(tags);

		// list of macro definitions to be preloaded into the wizard.
		so.setMacroDefs(file_macs);

		so.setKeyString(keystring);
		so.setPointSize(pt);
		so.setForeground(frg);
		so.setBackground(bkg);
		so.setBreakWidth(bkw);
		so.setAlign(alg);
		so.setValign(valg);

		so.setCodebase(cb);
		so.setCode(cd);
		so.setArchive(arch);
		so.setCabbase(cab);
		so.setParser(par);
		so.setMacroFile(mac);
		so.setExpandEqn(expnd);

		so.setHeaderDeclaration(nmsp);
		so.setNamespace(ns);
		so.setPrefix(pfx);
		so.setIEHead(ieh);

		so.setInstall(inst);
		so.setInstallDir(instdir);

		// Some options for Renderer
		so.setDoImages(images);
		so.setImgType(imgty);
		so.setUserImgBase(imgnm);
		so.setDefaultImgDir(imgsd);
		so.setDefaultImgBase(imgs);
		so.setColorspace(colorsp);
		so.setQuality(qual);
		so.setAllowCut(allow_cut);
		so.setLinebreak(lnwrap);
		so.setControls(ctrls);
		so.setHtmlErrors(htmlerr);
		so.setUserImgDir(usersimgd);
		so
				.setLeading(ld);
		so.setXScale(xs);
		so.setYScale(ys);
		so.setPadding(pd);
		so.setUnicode(uni);

		return so;

	}

	/**
	 * Wraps everything between the first tag's '>' and the last '<' in mstyle, so
	 * "<math><mi>x</mi></math>" becomes "<math><mstyle fontfamily="F"><mi>x</mi></mstyle></math>".
	 */
	private String addFontStyle(String in, String fontfamily) {
		StringBuffer out = new StringBuffer();
		int idx0 = in.indexOf('>') + 1;
		out.append(in.substring(0, idx0));
		out.append("<mstyle fontfamily=\"" + fontfamily + "\">");
		int idx1 = in.lastIndexOf('<');
		out.append(in.substring(idx0, idx1));
		out.append("</mstyle>");
		out.append(in.substring(idx1));
		return out.toString();
	}
}
