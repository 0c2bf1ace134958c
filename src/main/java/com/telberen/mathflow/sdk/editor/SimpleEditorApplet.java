package com.telberen.mathflow.sdk.editor;

import com.telberen.koij.SystemInfo;
import com.telberen.mathflow.sdk.license.LicenseConstants;
import com.telberen.mathflow.sdk.license.LicenseException;
import com.telberen.mathflow.sdk.license.LicenseInterface;
import com.telberen.mathflow.sdk.license.LicenseSource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import welmefen.app.Equation;
import welmefen.app.Handler;
import welmefen.constants.ColorDictionary;
import welmefen.constants.FontMapper;
import welmefen.constants.UIConstants;
import welmefen.editor.BrowserControl;
import welmefen.fonts.FontBroker;
import welmefen.resources.Messages;
import welmefen.util.BoxUtilities;
import welmefen.util.DSIProductInfo;
import welmefen.util.EquationUtilities;
import welmefen.util.FixedSizeButton;
import welmefen.util.HelpInfo;
import welmefen.util.UIManager;
import welmefen.util.VersionInfo;

public class SimpleEditorApplet extends JApplet
	implements BrowserControl, LicenseConstants
{
	private static final long serialVersionUID = 1L;
	
	private welmefen.app.SimpleEditorPanel editorPanel;
	private boolean shouldCallNotify = true;
	private Handler handler;
	private JTextField mac_text_field;

	private static final String DEFAULT_TOOLBAR_NAME = "#standard";

	private LicenseSource licenseSource;
	private String errorString = "";
	private String userLicID = "";

	private boolean hasLicense = false;

	/**
	   Creates an <code>SimpleEditorApplet</code>.
	   @param licenseString the license string to validate in Web applications.
	   @param licenseType The type of the license.
	*/
	public SimpleEditorApplet(String licenseString, int licenseType) throws LicenseException
	{
		licenseSource = new LicenseSource(licenseString, licenseType);
		HelpInfo.setEditorType(0);
	}

	/** Construct a SimpleEditorApplet with a user ID for user based license.
	 The license file is called mflic.&lt;userID&gt;
	 @param userID The ID part in the file name of a particular user's license.
	 */
	public SimpleEditorApplet(String userID)
	{
		userLicID = userID;
		HelpInfo.setEditorType(0);
	}

	/** Construct a SimpleEditorApplet with the default user ID for user based license.
	 The license file is called mflic.&lt;userID&gt;
	 */
	public SimpleEditorApplet()
	{
		this("telberen"); //using default userID
	}

	public void init()
	{
		// Initialize DSI Product info
		if (DSIProductInfo.getProduct() == -1) {
			DSIProductInfo.setVersionInfo(6, 0);
		}
		
		UIManager.initMathFlowLookAndFeel();
		// Without a license, init stops here. handler and editorPanel stay null, so every accessor
		// below that uses editorPanel depends on init having passed this point.
		hasLicense = checkLicenseStatus();
		if (!hasLicense)
			return;

		handler = new welmefen.app.Handler();
		handler.setParameters(this);

		String defaultStatus = VersionInfo.getProductAndVersion() + " (c) 2015 Example Vendor";
		handler.setDefaultStatus(defaultStatus);

		// A missing parameter selects the same font model as "true". Any value other than "true",
		// ignoring case, selects the other model.
		String useNewFont = getParameter("preferSystemFonts");
		if (useNewFont != null) {
			boolean b = Boolean.valueOf(useNewFont.toLowerCase()).booleanValue();
			if (b)
				FontBroker.setFontModel(FontBroker.PREFER_SYSTEM_FONTS);
			else
				FontBroker.setFontModel(FontBroker.PREFER_INTERNAL_FONTS);
		} else {
			FontBroker.setFontModel(FontBroker.PREFER_SYSTEM_FONTS);
		}

		initUI();

		shouldCallNotify = true;
	}

	public void start()
	{
		// The error dialog appears again on every start while no license is held.
		if (!hasLicense) {
			JOptionPane.showMessageDialog(this, errorString, Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		//do this only once the first time start() gets called
		if (shouldCallNotify) {
			editorPanel.notifyComponentShown();
			editorPanel.updateAll();
			editorPanel.renewFocus();
			shouldCallNotify = false;
		}
	}

	public void destroy()
	{
		// The removeAll is limited to this Java runtime under AppletViewer. All other environments
		// skip it.
		if (SystemInfo.JAVA_VERSION.startsWith("1.4.1")
			&& getAppletContext().getClass().getName().equals("sun.applet.AppletViewer"))
			removeAll();

		// Hidden, then dropped, so destroy can run more than once without touching the panel
		// again.
		if (editorPanel != null) {
			editorPanel.notifyComponentHidden();
			editorPanel = null;
		}

		// Checks the "SimpleEditor" license back in when the applet is destroyed. Nothing happens
		// when no license source was set, as with a local run.
		if (licenseSource != null) {
			LicenseInterface license = licenseSource.getLicenseInstance();
			if (license != null)
				license.checkInLicense("SimpleEditor");
		}
	}

	/**
	 * Reads the key from <licURL>mf-aux/mflic.<licID>. Only the first line of that file is used as
	 * the key. On a malformed URL or any I/O failure it returns null and sets errorString instead
	 * of throwing.
	 */
	private LicenseSource loadLicFromURL(URL licURL, String licID) throws LicenseException
	{
		LicenseSource lic = null;
		try {
			java.net.URL url = new java.net.URL(licURL, "mf-aux/mflic." + licID);
			BufferedReader bf = new BufferedReader(new InputStreamReader(url.openStream()));
			String licKey = bf.readLine();
			lic = new LicenseSource(licKey, 1);
		} catch (java.net.MalformedURLException mue) {
			errorString = "This is a malformed URL: " + licURL.toString();
		} catch (java.io.IOException ioe) {
			errorString = "Cannot load the license from the server";
		}
		return lic;
	}

	private boolean checkLicenseStatus()
	{
		URL codeBase = getCodeBase();
		//if running locally no need to check the license
		if (codeBase == null
			|| codeBase.toString() == null
			|| codeBase.toString().startsWith("file")
			|| codeBase.toString().startsWith("http://localhost")) {
			return true;
		}

		//continue only if not running locally, otherwise return early
		String value = "";

		// Sources are tried in order: the constructor's license string, then the licKey parameter,
		// then a file found through licURL and licID. Each later source is tried only while no
		// source has been found.
		if (licenseSource == null) {
			try {
				value = getParameter("licKey");
				if (value != null && value.length() > 0)
					licenseSource = new LicenseSource(value, 1);
			} catch (LicenseException le) {
				errorString = le.getMessage();
				return false;
			}
		}

		if (licenseSource == null) {
			try {
				value = getParameter("licURL");
				URL licURL;

				if (value != null && value.length() > 0) {
					// The trailing slash matters. loadLicFromURL resolves "mf-aux/mflic.<id>"
					// relative to this URL, and without the slash the relative lookup would
					// replace the last path segment instead of going below it.
					if (!value.endsWith("/")) {
						value = value + "/";
					}
					licURL = new URL(value);
				} else
					licURL = codeBase;

				value = getParameter("licID");

				// An empty or absent licID keeps the ID from the constructor, which is "telberen"
				// for the no-argument constructor.
				if (value != null && value.length() > 0)
					userLicID = value;

				licenseSource = loadLicFromURL(licURL, userLicID);
			} catch (LicenseException le) {
				errorString = le.getMessage();
				return false;
			} catch (java.net.MalformedURLException mue) {
				errorString = "This is a malformed URL: " + value;
				return false;
			}
		}

		// loadLicFromURL returns null after an I/O or URL failure and leaves the reason in
		// errorString.
		if (licenseSource == null) {
			System.err.println(errorString);
			return false;
		}

		// OK, everything seems to be okay, license is found in at least one place.
		boolean isLicValid = false;
		// The status is read before the placeholder-key test, so a license instance must exist
		// even when the placeholder key is in use.
		int licenseStatus = licenseSource.getLicenseInstance().getLicenseStatus("SimpleEditor");

		//See if it's the placeholder demo license, which only runs locally
		if (licenseSource.getLicenseString().equals("Your MathFlow SDK product key goes here")) {
			if ((getCodeBase() == null
				|| getCodeBase().toString() == null
				|| getCodeBase().toString().startsWith("file")
				|| getCodeBase().toString().startsWith("http://localhost"))) {
				isLicValid = true;
			} else {
				errorString = Messages.getString("The license for {0} can only be run locally", "Simple Editor") + "\n";
				isLicValid = false;
			}
			return isLicValid;
		}

		//not the demo license: check the license status
		switch (licenseStatus) {
			default :
				errorString = Messages.getString("The license for {0} has expired", "Simple Editor") + "\n";
				isLicValid = false;
				// falls through

			case 0 :
				errorString = Messages.getString("The license for {0} is invalid", "Simple Editor") + "\n";
				isLicValid = false;
				break;

			case 2 :
				break;

			case 3 :
				isLicValid = true;
				return isLicValid;
		}

		// Reached for any status except 3. Whatever the switch set, this is the text that start()
		// shows in its error dialog.
		errorString = Messages.getString("The license for {0} could not be checked out", "Simple Editor") + "\n";
		isLicValid = false;

		return isLicValid;
	}

	public String getURLEncodedMathML()
	{
		return EquationUtilities.getURLEncodedMathML(editorPanel.getMathMLDocument());
	}

	public String getURLEncodedContentMathML()
	{
		return EquationUtilities.getURLEncodedContentMathML(
			editorPanel.getMathMLDocument());
	}


	/** @deprecated  For names making it clearer that this
	 returns <b>MathML</b> URL-encoded, use {@link #getURLEncodedMathML()} */
	public String getEscapedMathML()
	{
		return getURLEncodedMathML();
	}


	/** @deprecated  For names making it clearer that this
	 returns <b>Content MathML</b> URL-encoded, use {@link #getURLEncodedContentMathML()} */
	public String getEscapedContentMathML()
	{
		return getURLEncodedContentMathML();
	}

	public String getDoubleEscapedMathML()
	{
		return EquationUtilities.getDoubleEscapedMathML(
			editorPanel.getMathMLDocument());
	}

	public String getDoubleEscapedContentMathML()
	{
		return EquationUtilities.getDoubleEscapedContentMathML(
			editorPanel.getMathMLDocument());
	}

	/** @deprecated use {@link #getDoubleEscapedMathML()} or {@link #getDoubleEscapedContentMathML()} */
	@Deprecated
	public String getDoubleEscapedMathML(boolean doContent)
	{
		if (doContent)
			return getDoubleEscapedContentMathML();
		return getDoubleEscapedMathML();
	}

	public String getPackedMathML()
	{
		return EquationUtilities.getPackedMathML(editorPanel.getMathMLDocument());
	}

	public String getPackedContentMathML()
	{
		return EquationUtilities.getPackedContentMathML(
			editorPanel.getMathMLDocument());
	}


	/** Returns the equation's MathML.
	 @see #getFormattedMathML(int,int,boolean,String,int)
	 */
	public String getMathML()
	{
		return EquationUtilities.getMathML(editorPanel.getMathMLDocument());
	}

	/** Returns the equation in Content MathML markup.
	 @see #getFormattedMathML(int,int,boolean,String,int)
	 */
	public String getContentMathML()
	{
		return EquationUtilities.getContentMathML(editorPanel.getMathMLDocument());
	}

	/** Returns the equation as MathML in the given format.
	 @param markupType A flag indicating what type of MathML to produce.
	 @param formatLevel A flag indicating how the MathML will be formatted.
	 @param namespaceEnabled Whether namespaces are passed through.
	 @param namespacePrefix The namespace prefix to put in front of MathML tags for
		namespace-enabled MathML.
	 @param characterEncoding A flag indicating how MathML characters are encoded. */
	public String getFormattedMathML(int markupType, int formatLevel,
		boolean namespaceEnabled, final String namespacePrefix, int characterEncoding)
	{
		return EquationUtilities.getFormattedMathML(
			editorPanel.getMathMLDocument(), markupType, formatLevel,
			namespaceEnabled, namespacePrefix, characterEncoding, false);
	}
	/** Returns the currently selected portion of the equation in the given format.
		@see #getFormattedMathML(int,int,boolean,String,int) */
	public String getFormattedMathMLSelection(int markupType, int formatLevel,
		boolean namespaceEnabled, final String namespacePrefix, int characterEncoding)
	{
		return EquationUtilities.getFormattedMathML(
			editorPanel.getMathMLDocument(), markupType, formatLevel,
			namespaceEnabled, namespacePrefix, characterEncoding, true);
	}


	/** Returns the MathML of the current selection. */
	public String getSelection()
	{
		// The final true limits the output to the current selection, as in
		// getFormattedMathMLSelection.
		return EquationUtilities.getFormattedMathML(
			editorPanel.getMathMLDocument(), 0,
			0, false, "", 0,
			true);
	}

	/** Returns the Content MathML of the current selection. */
	public String getContentSelection()
	{
		// Same as getSelection except for the markup type argument.
		return EquationUtilities.getFormattedMathML(
			editorPanel.getMathMLDocument(), 2,
			0, false, "", 0,
			true);
	}

	/** @return the text size in points.  Screen dpi is taken into account. */
	public int getPointSize()
	{
		return BoxUtilities.internalToScreenDPI(editorPanel.getPointSize());
	}

	/** Sets the text size for new textboxes/equations to a given number of points.
	  Screen dpi is taken into account.
	  @param size the point size (e.g. 16 for 16-point text). */
	public void setPointSize(int size)
	{
		// The size is stored in internal units, so getPointSize converts it back. The repaint
		// makes the change visible at once.
		editorPanel.setPointSize(BoxUtilities.screenToInternalDPI(size));
		editorPanel.repaintEquation();
	}

	/** Returns the screen font size of the equation. */
	public int getScreenFontSize()
	{
		return editorPanel.getScreenFontSize();
	}


	/** Turns on and off the syntax highlighting of the equation. */
	public void highlightSyntax(boolean h)
	{
		editorPanel.highlightSyntax(h);
	}

	/** Sets the "prompt string" in the editor. */
	public void setPromptString(String s)
	{
		editorPanel.setPromptString(s);
	}


	/** Returns the image of the equation. */
	public Image getEquationImage()
	{
		return editorPanel.getEquationImage();
	}

	/** Returns the image of the equation at the given text size.
	@see #getEquationImage() */
	public Image getEquationImage(int pointSize)
	{
		return editorPanel.getEquationImage(pointSize);
	}

	/** Returns the image of the equation at the given text size,
		with the given background color.
	@see #getEquationImage() */
	public Image getEquationImage(int pointSize, String backgroundColor)
	{
		return editorPanel.getEquationImage(pointSize, backgroundColor);
	}


	/** Clears the equation, resetting the clipboard and the editing state. */
	public void clearEquation()
	{
		// The clipboard and editing state are reset before the equation is cleared.
		editorPanel.resetClipboard();
		editorPanel.resetState();
		editorPanel.clearCurrentEquation();
	}


	/** @return true if and only if the equation is "empty". */
	public boolean isEquationEmpty()
	{
		return EquationUtilities.isEquationEmpty(editorPanel.getMathMLDocument());
	}

	/** @deprecated replaced with
		<code>public boolean isEquationEmpty()</code>
	*/
	public boolean isEmpty()
	{
		return isEquationEmpty();
	}

	/** Sets the equation's MathML, if a license is present.
		@param mml the MathML */
	public void setMathML(String mml)
	{
		// This is the only setter that tests hasLicense itself.
		if (hasLicense)
			editorPanel.setMathML(mml);
	}

	/** URL-decodes and sets the equation's MathML.
		@see EquationUtilities#getURLDecodedString(String) */
	public void setURLEncodedMathML(String mml)
	{
		editorPanel.setMathML(EquationUtilities.getURLDecodedString(mml));
	}


	/** Inserts a MathML string at the editing cursor. */
	public void insertMathMLAtCursor(String mml)
	{
		editorPanel.insertMathMLAtCursor(mml);
	}


	/** Gets the applet's height. */
	public int getAppletHeight()
	{
		return editorPanel.getAppletHeight();
	}

	/** @param pointSize A string representation of the text size (e.g. "18").
		<p>Returns the applet's height for given text size, or at the current size if it is not a number. */
	public int getAppletHeightAt(String pointSize)
	{
		int pt = 18;			//not used

		try{
			// A non-numeric string falls back to the height at the current size and never throws.
			// A number is taken as screen points and converted to internal units.
			pt = Integer.parseInt(pointSize);
		}
		catch(Exception e){
			System.out.println(Messages.getString("Number format is wrong, return applet height at current point size."));
			return editorPanel.getAppletHeight();
		}

		return editorPanel.getAppletHeight(BoxUtilities.screenToInternalDPI(pt));
	}

	/** @deprecated replaced with <code>getAppletHeight()</code>
	*/
	public int appletHeight()
	{
		return getAppletHeight();
	}

	/** @deprecated replaced with <code>getAppletHeightAt(String pointSize)</code>
	*/
	public int appletHeight(String pointSize)
	{
		return getAppletHeightAt(pointSize);
	}

	@Deprecated
	public int appletHeight(int pointSize)
	{
		// The int is turned into a string only to reuse the string-parsing path, so it always
		// parses.
		return getAppletHeightAt(pointSize + "");
	}


	public int getPreferredHeight()
	{
		return editorPanel.getPreferredHeight();
	}

	/** @param pointSize A string representation of the text size (e.g. "18"). */
	public int getPreferredHeightAt(String pointSize)
	{
		int pt = 18;			//not used

		try{
			pt = Integer.parseInt(pointSize);
		}
		catch(Exception e){
			System.out.println(Messages.getString("Number format is wrong, return equation height at current point size."));
			return editorPanel.getPreferredHeight();
		}

		return editorPanel.getPreferredHeight(BoxUtilities.screenToInternalDPI(pt));
	}

	@Deprecated
	public int preferredHeight()
	{
		return getPreferredHeight();
	}

	@Deprecated
	public int preferredHeight(String pointSize)
	{
		return getPreferredHeightAt(pointSize);
	}

	@Deprecated
	public int preferredHeight(int pointSize)
	{
		return getPreferredHeightAt(pointSize + "");
	}

	/** Gets the equation's width at the current text size. */
	public int getPreferredWidth()
	{
		return editorPanel.getPreferredWidth();
	}


	/** @param pointSize A string representation of the text size (e.g. "18"). */
	public int getPreferredWidthAt(String pointSize)
	{
		int pt = 18;			//not used

		try{
			pt = Integer.parseInt(pointSize);
		}
		catch(Exception e){
			System.out.println(Messages.getString("Number format is wrong, return equation width at current point size."));
			return editorPanel.getPreferredWidth();
		}

		return editorPanel.getPreferredWidth(BoxUtilities.screenToInternalDPI(pt));
	}

	@Deprecated
	public int preferredWidth()
	{
		return getPreferredWidth();
	}

	@Deprecated
	public int preferredWidth(String pointSize)
	{
		return getPreferredWidthAt(pointSize);
	}

	@Deprecated
	public int preferredWidth(int pointSize)
	{
		return editorPanel.getPreferredWidth(BoxUtilities.screenToInternalDPI(pointSize));
	}


	/** Gets the equation's ascent at the current text size. */
	public int getPreferredAscent()
	{
		return editorPanel.getPreferredAscent();
	}

	/** @param pointSize A string representation of the text size (e.g. "18"). */
	public int getPreferredAscentAt(String pointSize)
	{
		int pt = 18;			//not used

		try{
			pt = Integer.parseInt(pointSize);
		}
		catch(Exception e){
			System.out.println(Messages.getString("Number format is wrong, return equation ascent at current point size."));
			return editorPanel.getPreferredAscent();
		}

		return editorPanel.getPreferredAscent(BoxUtilities.screenToInternalDPI(pt));
	}

	@Deprecated
	public int preferredAscent()
	{
		return getPreferredAscent();
	}

	@Deprecated
	public int preferredAscent(String pointSize)
	{
		return getPreferredAscentAt(pointSize);
	}

	@Deprecated
	public int preferredAscent(int pointSize)
	{
		return getPreferredAscentAt(pointSize + "");
	}

	public void hideToolbar()
	{
		editorPanel.hideToolbar();
	}

	public void showToolbar()
	{
		editorPanel.showToolbar();
	}

	/** @return the foreground color for the equation as a string */
	public String getForegroundColor()
	{
		return editorPanel.getEquationForeground();
	}

	/** @param fgColor the foreground color for the equation as a string */
	public void setForegroundColor(String fgColor)
	{
		editorPanel.setEquationForeground(fgColor);
	}

	public String getBackgroundColor()
	{
		return editorPanel.getEquationBackground();
	}

	public void setBackgroundColor(String bgColor)
	{
		editorPanel.setEquationBackground(bgColor);
	}

	/** Returns true if the equation has Display Style instead of Text Style */
	public boolean getDisplayStyle()
	{
		return editorPanel.getDisplayStyle();
	}

	/** @param b true to use Display Style, false for Text Style */
	public void setDisplayStyle(boolean b)
	{
		editorPanel.setDisplayStyle(b);
	}

	/** Returns true if one-letter variables are generated italic automatically */
	public boolean getAutoItalics()
	{
		return editorPanel.getAutoItalics();
	}

	/** @param b false to prevent one-letter variables from being generated italic automatically */
	public void setAutoItalics(boolean b)
	{
		editorPanel.setAutoItalics(b);
	}

	/** Returns true if common functions such as sin
		and log are recognized automatically */
	public boolean getAutoFunctions()
	{
		return editorPanel.getAutoFunctions();
	}

	/** @param b true to recognize common functions automatically */
	public void setAutoFunctions(boolean b)
	{
		editorPanel.setAutoFunctions(b);
	}

	/** Returns false if stretchy symbols are not automatically made stretchy */
	public boolean getAutoStretchy()
	{
		return editorPanel.getAutoStretchy();
	}

	/** @param b false to turn off automatic generation of stretchy symbols */
	public void setAutoStretchy(boolean b)
	{
		editorPanel.setAutoStretchy(b);
	}

	/** Returns true if uppercase Greek letters are not slanted mathematical
		variables automatically */
	public boolean getUpperGreekNormal()
	{
		return editorPanel.getUpperGreekNormal();
	}

	/** @param b true to prevent uppercase Greek letters from becoming slanted mathematical
		variables automatically */
	public void setUpperGreekNormal(boolean b)
	{
		editorPanel.setUpperGreekNormal(b);
	}


	/** Returns true if d as a differential symbol (e.g. in dx) is generated as a
		double-struck letter. <i>This setting is global</i> */
	public boolean getDifferentialDDoubleStruck()
	{
		return FontMapper.getDifferentialDDoubleStruck();
	}

	/** @param b true to use double-struck font for differential d (e.g. in dx)
	  <br><i>This setting is global</i> */
	public void setDifferentialDDoubleStruck(boolean b)
	{
		// FontMapper is global, so this affects every equation that uses it, not only this editor.
		FontMapper.setDifferentialDDoubleStruck(b);
	}

	/** @param spacePref the spacebar behavior */
	public void setSpacebarBehavior(int spacePref)
	{
		editorPanel.setSpacebarBehavior(spacePref);
	}

	/** @return the current spacebar behavior of the editor */
	public int getSpacebarBehavior()
	{
		return editorPanel.getSpacebarBehavior();
	}
	/** Sets several editing preferences at once.
		@param spacebar the spacebar behavior
		@param autoStretchy Whether automatic stretching is on
		@param autoItalics Whether automatic italics are on
		@param autoFunctions Whether automatic function recognition is on
		@param greekNormal Whether uppercase Greek letters enter as plain text.
		@param ddDoubleStruck Whether differential d (dx, dy) is double-struck.
	*/
	public void setEditingPreferences(int spacebar,
									boolean autoStretchy,
									boolean autoItalics,
									boolean autoFunctions,
									boolean greekNormal,
									boolean ddDoubleStruck)
	{
		editorPanel.setSpacebarBehavior(spacebar);
		editorPanel.setAutoStretchy(autoStretchy);
		editorPanel.setAutoItalics(autoItalics);
		editorPanel.setAutoFunctions(autoFunctions);
		editorPanel.setUpperGreekNormal(greekNormal);
		// Unlike the other five settings, this one is global, not per panel.
		FontMapper.setDifferentialDDoubleStruck(ddDoubleStruck);
	}

	public String getVersion()
	{
		return VersionInfo.getVersion();
	}

	/** @deprecated replaced with {@link #setToolbarMarkup(String)} */
	public void setToolbarConfig(String toolbarMarkup)
	{
		setToolbarMarkup(toolbarMarkup);
	}

	/** Sets up the toolbar from a toolbar definition markup */
	public void setToolbarMarkup(String toolbarMarkup)
	{
		editorPanel.setToolbarString(toolbarMarkup);
	}


	/** Sets the help type and location.
		@param helpType the help type
		@param helpFile the help file or URL
	 */
	public void setHelp(int helpType, String helpFile)
	{
		HelpInfo.setHelpType(helpType, helpFile);
	}

	public void setDefaultStatus(String msg)
	{
		handler.setDefaultStatus(msg);
	}

	/** Sets the font, size, foreground, and background color of
		a newly created equation.
		@param familyName The font family name
		@param emSize The point size
		@param fgcolor The foreground color
		@param bgcolor The background color
		@see #setDefaultEquationFont(Font f)
	*/
	public void setDefaultEquationStyle(String familyName, int emSize, String fgcolor, String bgcolor)
	{
		editorPanel.setDefaultEquationStyle(familyName, emSize, fgcolor, bgcolor);
	}

	public void setDefaultEquationFont(Font f)
	{
		// The default font is set on the global FontBroker, while the size goes only to this
		// panel.
		FontBroker.setDefaultFont(f);
		editorPanel.setPointSize(BoxUtilities.screenToInternalDPI(f.getSize()));
	}

	public Equation getMathMLDocument()
	{
		return editorPanel.getMathMLDocument();
	}

	public void refresh()
	{
		editorPanel.clearSelection();
		editorPanel.repaintAll();
		editorPanel.renewFocus();
	}


	// start of private methods
	private void initUI()
	{
		this.setFont(UIConstants.EDITOR_FONT);

		Container contentpane = getContentPane();
		contentpane.setLayout(new java.awt.BorderLayout());

		// create editor panel
		editorPanel = createEditorPanel();
		// The panel from createEditorPanel is swapped for the one returned by
		// getContentPane(this). updateEditorPanel must run after this swap so that the parameters
		// reach the panel that is actually added.
		editorPanel = (welmefen.app.SimpleEditorPanel) editorPanel.getContentPane(this);
		updateEditorPanel();
		contentpane.add(editorPanel, BorderLayout.CENTER);

		// create Mac buttons if need be
		String dmb = getParameter("disableMacButtons");
		boolean macButtonDisabled = false;
		// Any value other than "true", ignoring case, leaves the Mac buttons enabled.
		if (dmb != null) {
			macButtonDisabled = Boolean.valueOf(dmb.toLowerCase()).booleanValue();
		}
		if (SystemInfo.OS_NAME.startsWith("mac") && !macButtonDisabled) {
			// "macButtonBackground" is preferred over the old "maccolor". An unknown or missing
			// color falls back to the standard button panel background.
			Color mac_color = ColorDictionary.resolveColor(getDeprecatedAttributePair("maccolor", "macButtonBackground"));
			if (mac_color == null) {
				mac_color = UIConstants.BUTTON_PANEL_BACKGROUND;
			}
			JPanel macPanel = new JPanel();
			FlowLayout mac_layout = new FlowLayout(FlowLayout.LEFT, 5, 5);
			macPanel.setLayout(mac_layout);
			macPanel.setBackground(mac_color);
			JLabel macLabel = new JLabel(Messages.getString("Title:") + " ");
			macPanel.add(macLabel);
			mac_text_field = new JTextField(30);
			String defaultValue = getParameter("title");
			if (defaultValue != null) {
				mac_text_field.setText(defaultValue);
			}
			macPanel.add(mac_text_field);
			JButton mac_button = new FixedSizeButton(Messages.getString("submit"));
			macPanel.add(mac_button);
			mac_button.addMouseListener(new MacButtonAdapter(this));
			contentpane.add(macPanel, BorderLayout.SOUTH);
		}
	}

	/**
	 * Called from initUI after init has created handler, so an override receives a non-null
	 * handler.
	 */
	protected welmefen.app.SimpleEditorPanel createEditorPanel()
	{
		return new MyEditorPanel(handler);
	}

	private class MyEditorPanel extends welmefen.app.SimpleEditorPanel
	{
		private static final long serialVersionUID = 1L;
		
		public MyEditorPanel(Handler handler)
		{
			super(handler);
		}

		/**
		 * Status and prompt text go to the applet's status line. This means setPromptString on the
		 * applet shows the text there too.
		 */
		public void showStatusline(String s)
		{
			SimpleEditorApplet.this.showStatus(s);
		}

		public void setPromptString(String s)
		{
			SimpleEditorApplet.this.showStatus(s);
		}
	}

	private class MacButtonAdapter extends MouseAdapter
	{
		JApplet myApplet;
		String baseURL = null;
		boolean doubleEscape = false;
		URL u = null;
		/**
		 * The parameters are read once, when initUI builds the Mac panel. Later changes to the
		 * page are not seen.
		 */
		public MacButtonAdapter(JApplet applet)
		{
			myApplet = applet;
			baseURL = getParameter("url");
			// Before Mac OS 10 the url parameter is unescaped first, as are toolbar and MathML
			// markup in updateEditorPanel.
			if (SystemInfo.OS_MAJOR_NUMERICAL_VERSION < 10) {
				if (baseURL != null) {
					baseURL = EquationUtilities.unescapeSpecialChars(baseURL);
				}
			}
			if (getParameter("doubleEscape") != null) {
				doubleEscape = getParameter("doubleEscape").toLowerCase().equals("true");
			}
		}

		public void mouseClicked(MouseEvent e)
		{
			// With no "url" parameter, or an empty one, the submit button does nothing.
			if (baseURL == null || "".equals(baseURL)) return; //do nothing
			try {
				String sep = "?";
				// If the base URL already has a query, the equation is appended with "&";
				// otherwise "?" starts the query. A "?" at index 0 does not count.
				if (baseURL.indexOf("?") > 0) {
					sep = "&";
				}
				String eqn = sep+"eq=";
				if (doubleEscape) {
					eqn += getDoubleEscapedMathML();
				} else {
					eqn += getURLEncodedMathML();
				}
				StringBuffer sb = new StringBuffer(mac_text_field.getText());
				StringBuffer out = new StringBuffer();
				// Only + & ? = < > space # and % are percent-encoded; every other character passes
				// through unchanged. For example, "a+b = c" becomes "a%2Bb%20%3D%20c".
				for (int i=0; i<sb.length(); i++) {
					if (sb.charAt(i)=='+') {
						out.append("%2B");
					} else if (sb.charAt(i) == '&') {
						out.append("%26");
					} else if (sb.charAt(i) == '?') {
						out.append("%3F");
					} else if (sb.charAt(i) == '=') {
						out.append("%3D");
					} else if (sb.charAt(i) == '<') {
						out.append("%3C");
					} else if (sb.charAt(i) == '>') {
						out.append("%3E");
					} else if (sb.charAt(i) == ' ') {
						out.append("%20");
					} else if (sb.charAt(i) == '#') {
						out.append("%23");
					} else if (sb.charAt(i) == '%') {
						out.append("%25");
					} else {
						out.append((char)sb.charAt(i));
					}
				}

				String title = "&title="+out.toString();
				// Width and height are appended only in double-escape mode.
				if (doubleEscape) {
					title += "&w="+getPreferredWidth()+"&h="+getAppletHeight();
				}
				u = new URL(baseURL+eqn+title);
				myApplet.getAppletContext().showDocument(u);
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
	}

	/**
	 * The new parameter name wins whenever it is present, even if it is empty. The old name is
	 * read only when the new one is absent.
	 */
	private String getDeprecatedAttributePair(String oldName, String newName)
	{
		String value = getParameter(newName);
		if (value == null)
			value = getParameter(oldName);
		return value;
	}

	private void updateEditorPanel()
	{
		String toolbarMarkup = getDeprecatedAttributePair("toolbar", "toolbarMarkup");
		if (toolbarMarkup != null) {
			if (SystemInfo.OS_NAME.startsWith("mac") && SystemInfo.OS_MAJOR_NUMERICAL_VERSION < 10)
				toolbarMarkup = EquationUtilities.unescapeMathML(toolbarMarkup);

			editorPanel.setToolbarString(toolbarMarkup);
		} else {
			// With no toolbar markup parameter, the named standard toolbar is used.
			editorPanel.setToolbarNameAndConfig(DEFAULT_TOOLBAR_NAME, null);
		}

		String size = getDeprecatedAttributePair("size", "pointSize");
		if (size != null && size.length() > 0) {
			try {
				// Values are given in screen points and converted to internal units. A non-numeric
				// size is ignored and the panel keeps its current size.
				editorPanel.setPointSize(BoxUtilities.screenToInternalDPI(Integer.parseInt(size)));
			} catch (NumberFormatException nfe) {
			}
		}

		String fgColor = getParameter("foreground");
		if (fgColor != null)
			editorPanel.setEquationForeground(fgColor);

		String bgColor = getParameter("background");
		if (bgColor != null)
			editorPanel.setEquationBackground(bgColor);

		String displaystyle = getDeprecatedAttributePair("displaystyle", "displayStyle");
		if (displaystyle != null)
			editorPanel.setDisplayStyle(Boolean.valueOf(displaystyle.toLowerCase()).booleanValue());

		String autoitalics = getDeprecatedAttributePair("autoitalics", "autoItalics");
		if (autoitalics != null)
			editorPanel.setAutoItalics(Boolean.valueOf(autoitalics.toLowerCase()).booleanValue());

		// Function recognition is the one preference forced on when its parameter is absent. The
		// other preferences keep the panel's own defaults.
		String autof = getDeprecatedAttributePair("autofunctions", "recognizeCommonFunctions");
		if (autof != null)
			editorPanel.setAutoFunctions(Boolean.valueOf(autof.toLowerCase()).booleanValue());
		else
			editorPanel.setAutoFunctions(true);

		String autos = getDeprecatedAttributePair("autostretchy", "autoStretchy");
		if (autos != null)
			editorPanel.setAutoStretchy(Boolean.valueOf(autos.toLowerCase()).booleanValue());

		String greekNormal = getParameter("upperGreekNormal");
		if (greekNormal != null)
			editorPanel.setUpperGreekNormal(Boolean.valueOf(greekNormal.toLowerCase()).booleanValue());

		String dd = getParameter("ddDoubleStruck");
		if (dd != null)
			FontMapper.setDifferentialDDoubleStruck(Boolean.valueOf(dd.toLowerCase()).booleanValue());

		String value = getParameter("spacebarBehavior");
		if (value != null && value.length() > 0) {
			try {
				// A non-numeric value is ignored, leaving the current spacebar behavior.
				editorPanel.setSpacebarBehavior(Integer.parseInt(value));
			} catch (NumberFormatException nfe) {
			}
		}

		String helpURL = getParameter("helpURL");
		if (helpURL != null) {
			URL url = null;
			// An absolute URL is tried first, then the value is resolved against the document
			// base. If both fail, the help settings stay unchanged.
			try {
				url = new URL(helpURL);
			} catch (MalformedURLException mue) {
				try {
					url = new URL(getDocumentBase(), helpURL);
				} catch (MalformedURLException mue2) {
				}
			}
			if (url != null)
				HelpInfo.setHelpType(2, url.toString());
		}

		// mathML (or the old name eq) takes precedence. The URL-encoded parameter is consulted
		// only when that value is absent or empty.
		String source = getDeprecatedAttributePair("eq", "mathML");
		if (source == null || source.length() == 0)	//check for URL-encoded
			source = EquationUtilities.getURLDecodedString(getDeprecatedAttributePair("url_encoded_eq", "urlEncodedMathML"));

		// If neither parameter gives markup, the editor starts with an empty math element. Mac OS
		// unescaping applies only to markup that came from a parameter.
		if (source == null) {
			source = "<math><mrow></mrow></math>";
		} else if (SystemInfo.OS_NAME.startsWith("mac") && SystemInfo.OS_MAJOR_NUMERICAL_VERSION < 10) {
			// unescape the markup on Mac OS before version 10
			source = EquationUtilities.unescapeMathML(source);
		}
		editorPanel.initDesignViewMathML(source);

		String uce = getParameter("enableUnsignedClipboard");
		if (uce != null)
			editorPanel.setUnsignedClipboardEnabled(Boolean.valueOf(uce.toLowerCase()).booleanValue());

		String hints = getDeprecatedAttributePair("conversionContext", "p2cConversionContext");
		if (hints != null)
			editorPanel.setDefaultContentHints(hints);

		String fn = getDeprecatedAttributePair("functionNames", "p2cFunctionNames");
		if (fn != null)
			editorPanel.setFunctionNameList(fn);
	}
}
