package com.telberen.mathflow.sdk.editor;

import com.telberen.koij.SystemInfo;
import com.telberen.mathflow.sdk.license.LicenseConstants;
import com.telberen.mathflow.sdk.license.LicenseException;
import com.telberen.mathflow.sdk.license.LicenseInterface;
import com.telberen.mathflow.sdk.license.LicenseSource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import welmefen.app.Equation;
import welmefen.app.Handler;
import welmefen.app.StyleConfigurationInfo;
import welmefen.app.StyleEditorPanel;
import welmefen.constants.AttributeConstants;
import welmefen.constants.CommandIDConstants;
import welmefen.constants.FontMapper;
import welmefen.constants.UIConstants;
import welmefen.editor.BrowserControl;
import welmefen.editor.EditTopWindow;
import welmefen.editor.FunctionsRecognizedDialog;
import welmefen.editor.StyleEditorJMenu;
import welmefen.fonts.FontBroker;
import welmefen.resources.Messages;
import welmefen.util.BoxUtilities;
import welmefen.util.DSIProductInfo;
import welmefen.util.EquationUtilities;
import welmefen.util.HelpInfo;
import welmefen.util.UIManager;
import welmefen.util.VersionInfo;

/**
 *
 * This class provides the implementation of the MathML style editor applet.
 *
 */
public class StyleEditorApplet extends JApplet implements EditTopWindow,
		BrowserControl, AttributeConstants, CommandIDConstants,
		LicenseConstants {
	private static final long serialVersionUID = 1L;

	/* Implementation */
	private Handler hl; // error handler and key/status listener
	private StyleEditorPanel editorPanel;
	private StyleEditorJMenu styleMenu;
	private StyleEditorAboutBox aboutBox;
	private Component hostFrame;
	// toolbar properties
	private String toolbarName = "#standard";
	// MathFlow license checkout
	private LicenseSource licenseSource;
	// editing preferences
	private int spacebarBehavior = 0;
	private boolean autoStretchy = true;
	private boolean autoItalics = true;
	private boolean autoFunctions = true;
	private boolean greekNormal = true;
	private boolean ddDoubleStruck = false;
	// auto-linebreak preferences
	private boolean autoLinebreak = true;
	private int linebreakWidth = 300;
	private boolean dsiLinebreakOp = false;
	// license error message and license ID
	private String errorString = "";
	/**
	 * Stays empty when a license string is supplied; the licID parameter may replace it.
	 */
	private String userLicID = "";
	/* Default toolbar configuration properties */
	private static final StyleConfigurationInfo DEFAULT_CONFIG = new StyleConfigurationInfo();
	/**
	 * Never null from the constructors shown; the short forms pass DEFAULT_CONFIG.
	 */
	private StyleConfigurationInfo configInfo;
	/* Indicates whether need call notification methods in start() */
	private boolean shouldCallNotify = true;
	/** Indicates whether has a license to use StyleEditor. */
	private boolean hasLicense = false;
	/** Constructors */
	/* Creates the applet with a valid Mathflow license and default config info. */
	public StyleEditorApplet(String licenseString, int licenseType)
			throws LicenseException {
		// The LicenseException comes from building the LicenseSource in the delegated constructor.
		this(licenseString, licenseType, DEFAULT_CONFIG);
	}

	/* Creates the applet with a valid MathFlow license and config info. */
	public StyleEditorApplet(String licenseString, int licenseType,
			StyleConfigurationInfo configInfo) throws LicenseException {
		// The license is set up here, so checkLicenseStatus skips both parameter lookups.
		licenseSource = new LicenseSource(licenseString, licenseType);
		this.configInfo = configInfo;
	}

	/* Creates the applet with a MathFlow license ID and default config info. */
	public StyleEditorApplet(String licID) {
		this(licID, DEFAULT_CONFIG);
	}

	/* Creates the applet with a MathFlow license ID and config info. */
	public StyleEditorApplet(String licID, StyleConfigurationInfo configInfo) {
		// The license lookup is deferred to init, where the licKey, licURL and licID parameters
		// may still override this ID.
		this.userLicID = licID;
		this.configInfo = configInfo;
	}

	/* Creates the applet with a MathFlow license ID mflic.telberen by default. */
	public StyleEditorApplet() {
		// Uses the default license ID "telberen", which the licID parameter can replace.
		this("telberen");
	}

	/* SwingEquation & BrowserControl public methods */

	public void init() {
		initApplet();
	}

	/**
	 * Runs on every start. When unlicensed it shows the stored error each time and returns before
	 * touching editorPanel, which initApplet never created.
	 */
	public void start() {
		// Check if the applet has a valid license
		if (!hasLicense) {
			JOptionPane.showMessageDialog(this, errorString, Messages
					.getString("Error"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Call notification methods.
		if (shouldCallNotify) {
			// Notification runs only on the first start after initApplet; initApplet sets
			// shouldCallNotify back to true.
			editorPanel.notifyComponentShown();
			editorPanel.updateAll();
			editorPanel.renewFocus();
			shouldCallNotify = false;
		}
		// Disables undo menu.
		clearUndoStack();
		// Disables paste menu if there is no data in clipboard.
		Clipboard clipboard = editorPanel.getSystemClipboard();
		// Paste is disabled both when no clipboard is reachable and when it holds no contents.
		if (clipboard == null || clipboard.getContents(null) == null) {
			editorPanel.disablePasteMenu();
		}

		editorPanel.renewFocus();
	}

	public void destroy() {
		// check in the MathFlow license
		LicenseInterface license = licenseSource != null ? licenseSource
				.getLicenseInstance() : null;
		// licenseSource is null when the codebase check skipped licensing or loading failed, so
		// there is nothing to check in.
		if (license != null) {
			license.checkInLicense("StyleEditor");
		}

		// closes error handler
		if (editorPanel != null) {
			closeErrorHandler();
		}
	}

	/**
	 * Gets a license key from the given URL.
	 *
	 * @param licURL
	 *            The license server.
	 * @param licID
	 *            The MFSDK license ID.
	 * @return The MathFlow license source.
	 * @exception LicenseException
	 *                if failed to load the license source.
	 */
	private LicenseSource loadLicFromURL(URL licURL, String licID)
			throws LicenseException {
		// Returns null instead of throwing on URL or I/O errors, so errorString is the only record
		// of why loading failed.
		LicenseSource lic = null;
		try {
			// The key file is "mf-aux/mflic." plus the license ID, relative to licURL, and only
			// its first line is read as the key. Failures set errorString and return null; the
			// caller reports that null at the final null check in checkLicenseStatus.
			URL url = new URL(licURL, "mf-aux/mflic." + licID);
			BufferedReader bf = new BufferedReader(new InputStreamReader(url
					.openStream()));
			String licKey = bf.readLine();
			lic = new LicenseSource(licKey, 1);
		} catch (MalformedURLException mue) {
			errorString = "This is a malformed URL: " + licURL.toString();
		} catch (IOException ioe) {
			errorString = "Cannot load the license from the server";
		}
		return lic;
	}

	/**
	 * Checks the MathFlow license status. It first tries to get the license key
	 * from the parameter "licKey", then from the parameter "licURL" combined
	 * with "licID".
	 *
	 * @return True if has a valid license, false otherwise.
	 */
	private boolean checkLicenseStatus() {
		URL codeBase = getCodeBase();

		// No codeBase or a local codeBase needs no license check
		if (codeBase == null || codeBase.toString() == null
				|| codeBase.toString().startsWith("file") // local
				|| codeBase.toString().startsWith("http://localhost")) { // local
			return true;
		}

		// For applet, check license information
		String value = "";
		// try to create a license source with parameter "licKey" for the first
		// time.
		if (licenseSource == null) {
			// Skipped when the license-string constructor already built a source. The licKey
			// parameter comes before licURL/licID, and a bad key fails at once without trying the
			// server.
			try {
				value = getParameter("licKey");
				if (value != null && value.length() > 0) {
					licenseSource = new LicenseSource(value, 1);
				}
			} catch (LicenseException le) {
				errorString = le.getMessage();
				return false;
			}
		}

		// try to create a license source with licence server parameters if the
		// previous did not work.
		if (licenseSource == null) {
			// Without a licURL parameter the key file is looked up relative to the applet's
			// codebase.
			try {
				value = getParameter("licURL");
				URL licURL;
				if (value != null && value.length() > 0) {
					if (!value.endsWith("/")) {
						value = value + "/";
					}
					licURL = new URL(value);
				} else {
					licURL = codeBase;
				}

				// A non-empty licID parameter replaces the ID given to the constructor; otherwise
				// the constructor's ID is used.
				value = getParameter("licID");
				if (value != null && value.length() > 0) {
					userLicID = value;
				}

				licenseSource = loadLicFromURL(licURL, userLicID);
			} catch (LicenseException le) {
				errorString = le.getMessage();
				return false;
			} catch (MalformedURLException mue) {
				// value still holds the licURL text here, because licID is read only after the URL
				// has been built.
				errorString = "This is a malformed URL: " + value;
				return false;
			}
		}

		// Neither parameter route produced a source; errorString holds the reason from the last
		// attempt.
		if (licenseSource == null) {
			System.err.println(errorString);
			return false;
		}

		// Checks for the validity of the license.
		boolean isLicValid = false;
		// The status is fetched before the demo-key test but is ignored when the demo key is in
		// use.
		int licenseStatus = licenseSource.getLicenseInstance().getLicenseStatus(
				"StyleEditor");
		if (licenseSource.getLicenseString().equals(
				"Your MathFlow SDK product key goes here")) {
			// This means the applet is running with the demo license
			if (getCodeBase() == null || getCodeBase().toString() == null
					|| getCodeBase().toString().startsWith("file")
					|| getCodeBase().toString().startsWith("http://localhost")) {
				isLicValid = true;
			} else {
				errorString = Messages.getString(
						"The license for {0} can only be run locally",
						"Style Editor")
						+ "\n";
				isLicValid = false;
			}
		} else {
			// Only status 3 counts as valid. 0 gives the invalid message, 2 the checkout message,
			// and every other value the expired message.
			switch (licenseStatus) {
			default:
				errorString = Messages.getString(
						"The license for {0} has expired", "Style Editor")
						+ "\n";
				isLicValid = false;
				break;
			case 0:
				errorString = Messages.getString(
						"The license for {0} is invalid", "Style Editor")
						+ "\n";
				isLicValid = false;
				break;
			case 2:
				errorString = Messages.getString(
						"The license for {0} could not be checked out",
						"Style Editor")
						+ "\n";
				isLicValid = false;
				break;
			case 3:
				isLicValid = true;
			}
		}

		return isLicValid;
	}

	/* private methods */

	/** Initializes the applet. */
	private void initApplet() {
		// Version info is set only when getProduct returns -1; any other value is kept.
		if (DSIProductInfo.getProduct() == -1) {
			DSIProductInfo.setVersionInfo(6, 0);
		}
		UIManager.initMathFlowLookAndFeel();

		// Checks license.
		hasLicense = checkLicenseStatus();
		// Without a license no handler, font model, preferences or UI is set up, so editorPanel
		// stays null.
		if (!hasLicense) {
			return;
		}

		// Initializes windows menu and font.
		if (SystemInfo.JAVA_NUMERICAL_VERSION >= 1.2
				&& SystemInfo.OS_NAME.startsWith("windows")) {
			// Windows menu font and colour are applied only on Java 1.2 or later under Windows.
			UIConstants.initWindowsMenuFont();
			UIConstants.initWindowsMenuColor();
		}

		// Initializes the handler
		hl = new Handler();
		// The handler must exist before initUI, since createEditorPanel hands it to the panel.
		// loadPreferences must run before initUI because updateEditorPanel pushes those fields
		// into the panel.
		hl.setParameters(this, null);
		String defaultStatus = VersionInfo.getProductAndVersion()
				+ " (c) 2015 Example Software, Inc.";
		hl.setDefaultStatus(defaultStatus);

		// Initializes the font model
		String useNewFont = getParameter("preferSystemFonts");
		// A missing preferSystemFonts parameter gives model 2, the same as "true"; any other text,
		// case-insensitive, gives model 1.
		if (useNewFont != null) {
			boolean b = Boolean.valueOf(useNewFont.toLowerCase())
					.booleanValue();
			if (b) {
				FontBroker.setFontModel(FontBroker.PREFER_SYSTEM_FONTS);
			} else {
				FontBroker.setFontModel(FontBroker.PREFER_INTERNAL_FONTS);
			}
		} else {
			FontBroker.setFontModel(FontBroker.PREFER_SYSTEM_FONTS);
		}

		// Loads applet preferences
		loadPreferences();
		// Initializes user interface.
		initUI();

		shouldCallNotify = true;
	}

	/* Initializes user interface. */
	private void initUI() {
		setFont(UIConstants.EDITOR_FONT);

		Container contentpane = getContentPane();
		contentpane.setLayout(new BorderLayout());

		editorPanel = createEditorPanel();
		// The panel is replaced by what getContentPane returns; everything after this point,
		// including the menu, must use the replaced instance.
		editorPanel = (StyleEditorPanel) editorPanel.getContentPane(this);
		updateEditorPanel();
		contentpane.add(editorPanel, BorderLayout.CENTER);

		// Heavyweight popups let menus show above heavyweight components. This is set before the
		// menu is built so its popups use it.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		// createEditorMenu reads the editorPanel field, so it must run after the panel is
		// assigned.
		styleMenu = createEditorMenu();
		styleMenu.initMenu(UIConstants.MENU_FONT);
		editorPanel.setEditorMenu(styleMenu);

		addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				editorPanel.hideToolbarSubMenus();
			}
		});

		addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				editorPanel.renewFocus();
			}
		});

		addComponentListener(new EFCAdapter());
	}

	/* Creates an instance of MathML editor panel. */
	protected StyleEditorPanel createEditorPanel() {
		// Subclasses may override this to supply another panel; hl must already be set when it
		// runs.
		return new MyEditorPanel(hl, configInfo);
	}

	/* Creates an instance of Java menu for MathML editor panel. */
	protected StyleEditorJMenu createEditorMenu() {
		return new MyStyleEditorMenu(this, editorPanel);
	}

	/* Loads applet properties. */
	private void loadPreferences() {
		// Unparseable numbers and empty strings leave the field defaults (0 and 300) in place.
		String value = getParameter("spacebarBehavior");
		if (value != null && value.length() > 0) {
			try {
				spacebarBehavior = Integer.parseInt(value);
			} catch (NumberFormatException nfe) {
				/* do nothing */
			}
		}

		value = getParameter("autoStretchy");
		if (value != null && value.length() > 0) {
			autoStretchy = Boolean.valueOf(value.toLowerCase()).booleanValue();
		}

		value = getParameter("autoItalics");
		if (value != null && value.length() > 0) {
			autoItalics = Boolean.valueOf(value.toLowerCase()).booleanValue();
		}

		value = getParameter("recognizeCommonFunctions");
		if (value != null && value.length() > 0) {
			autoFunctions = Boolean.valueOf(value.toLowerCase()).booleanValue();
		}

		value = getParameter("upperGreekNormal");
		if (value != null && value.length() > 0) {
			greekNormal = Boolean.valueOf(value.toLowerCase()).booleanValue();
		}

		value = getParameter("ddDoubleStruck");
		if (value != null && value.length() > 0) {
			ddDoubleStruck = Boolean.valueOf(value.toLowerCase())
					.booleanValue();
		}

		value = getParameter("commonFunctionsList");
		if (value != null && value.length() > 0) {
			FunctionsRecognizedDialog.readFunctionsFromString(value);
		}

		// Unlike the boolean parameters above, this one and dsilinebreakop are compared
		// case-sensitively with "true", so "TRUE" turns the feature off.
		value = getParameter("autolinebreak");
		if (value != null) {
			autoLinebreak = value.equals("true");
		}

		// An empty value is not skipped here, but it fails parsing and keeps the default.
		value = getParameter("linebreakwidth");
		if (value != null) {
			try {
				linebreakWidth = Integer.parseInt(value);
			} catch (NumberFormatException nfe) {
				// do nothing
			}
		}

		value = getParameter("dsilinebreakop");
		if (value != null) {
			dsiLinebreakOp = value.equals("true");
		}
	}

	/* Updates applet properties */
	private void updateEditorPanel() {
		// Set toolbar properties
		String value = getParameter("toolbarMarkup");
		// toolbarMarkup takes precedence, and usePredefinedToolbar is then ignored. If the markup
		// is rejected, toolbarName stays "#standard" and no toolbar is configured here.
		if (value != null) {
			// unescape the markup on old Mac OS versions
			if (SystemInfo.OS_NAME.startsWith("mac")
					&& SystemInfo.OS_MAJOR_NUMERICAL_VERSION < 10) {
				value = EquationUtilities.unescapeMathML(value);
			}
			boolean done = editorPanel.setToolbarString(value);
			if (done) {
				toolbarName = "custom";
				// Caching as "custom" lets setToolbarPreferences switch back to this toolbar
				// later.
				editorPanel.setCachedPalToolbar(
						"custom", editorPanel
								.getPaletteToolbar());
			}
		} else {
			value = getParameter("usePredefinedToolbar");
			// Unknown names are ignored and the "#standard" default is used.
			if (value != null && isPredefinedToolbarName(value)) {
				toolbarName = value;
			}
			editorPanel.setToolbarNameAndConfig(toolbarName, null);
		}
		// Set editing preferences
		editorPanel.setSpacebarBehavior(spacebarBehavior);
		// These repeat the fields loaded by loadPreferences, so that method must have run first.
		editorPanel.setAutoStretchy(autoStretchy);
		editorPanel.setAutoItalics(autoItalics);
		editorPanel.setAutoFunctions(autoFunctions);
		editorPanel.setUpperGreekNormal(greekNormal);
		FontMapper.setDifferentialDDoubleStruck(ddDoubleStruck);
		// Set auto linebreak attributes
		editorPanel.setAutoLineBreakEnabled(autoLinebreak);
		editorPanel.setLineBreakWidth(linebreakWidth);
		editorPanel.setDSILinebreakOpEnabled(dsiLinebreakOp);

		// Set point size
		String size = getParameter("pointSize");
		// The parameter is in screen points and is converted to the panel's internal DPI;
		// non-numeric sizes are ignored.
		if (size != null && size.length() > 0) {
			try {
				// converts to internal dpi
				editorPanel.setPointSize(BoxUtilities
						.screenToInternalDPI(Integer.parseInt(size)));
			} catch (NumberFormatException nfe) {
				/* do nothing */
			}
		}

		// initialize foreground color & background
		String fgColor = getParameter("foreground");
		if (fgColor != null)
			editorPanel.setEquationForeground(fgColor);
		String bgColor = getParameter("background");
		if (bgColor != null)
			editorPanel.setEquationBackground(bgColor);

		// Set displayStyle property
		String displaystyle = getParameter("displayStyle");
		if (displaystyle != null) {
			editorPanel.setDisplayStyle(Boolean.valueOf(
					displaystyle.toLowerCase()).booleanValue());
		}

		// display the current formula
		String source = getParameter("mathML");
		// An empty mathML parameter falls back to urlEncodedMathML.
		if (source == null || source.length() == 0) {
			source = EquationUtilities.getURLDecodedString(getParameter("urlEncodedMathML"));
		}

		// With no formula from either parameter, the editor starts with an empty math element.
		if (source == null)
			source = "<math><mrow></mrow></math>";
		else {
			if (SystemInfo.OS_NAME.startsWith("mac")
					&& SystemInfo.OS_MAJOR_NUMERICAL_VERSION < 10) {
				source = EquationUtilities.unescapeMathML(source);
			}
		}
		editorPanel.initDesignViewMathML(source);

		// customized clipboard and pasteThru
		String uce = getParameter("enableUnsignedClipboard");
		if (uce != null)
			editorPanel.setUnsignedClipboardEnabled(Boolean.valueOf(uce
					.toLowerCase()).booleanValue());

		// Set P2C properties
		String hints = getParameter("p2cConversionContext");
		if (hints != null)
			editorPanel.setDefaultContentHints(hints);
		String fn = getParameter("p2cFunctionNames");
		if (fn != null)
			editorPanel.setFunctionNameList(fn);
	}

	/* Sets up editing preferences */
	public void setEditingPreferences(int spacebar, boolean autoStretchy,
			boolean autoItalics, boolean autoFunctions, boolean greekNormal,
			boolean ddDoubleStruck) {
		// save new preferences
		spacebarBehavior = spacebar;
		this.autoStretchy = autoStretchy;
		this.autoItalics = autoItalics;
		this.autoFunctions = autoFunctions;
		this.greekNormal = greekNormal;
		this.ddDoubleStruck = ddDoubleStruck;

		// update editing preferences in StyleEditorPanel
		editorPanel.setSpacebarBehavior(spacebar);
		editorPanel.setAutoStretchy(autoStretchy);
		editorPanel.setAutoItalics(autoItalics);
		editorPanel.setAutoFunctions(autoFunctions);
		editorPanel.setUpperGreekNormal(greekNormal);
		FontMapper.setDifferentialDDoubleStruck(ddDoubleStruck);
	}

	/* Gets the spacebar behavior property. */
	public int getSpacebarBehavior() {
		return spacebarBehavior;
	}

	/* Gets if auto stretch vertical operators. */
	public boolean getAutoStretchy() {
		return autoStretchy;
	}

	/* Gets if auto italic capital letters. */
	public boolean getAutoItalics() {
		return autoItalics;
	}

	/* Gets if auto recognize common functions. */
	public boolean getAutoFunctions() {
		return autoFunctions;
	}

	/* Gets if does not italicize upper case Greek letters. */
	public boolean getUpperGreekNormal() {
		return greekNormal;
	}

	/* Gets if uses a non-italic letter d when it's used as a differential. */
	public boolean getDifferentialDDoubleStruck() {
		return ddDoubleStruck;
	}

	/* Sets up toolbar preferences. */
	public void setToolbarPreferences(String tbname, String config) {
		// Does nothing when the name is unchanged. "custom" restores the cached toolbar and
		// ignores config.
		if (!toolbarName.equals(tbname)) {
			if (tbname.equals("custom")) {
				editorPanel.setPaletteToolbar(editorPanel
						.getCachedPalToolbar("custom"));
			} else {
				editorPanel.setToolbarNameAndConfig(tbname, config, true);
			}
			toolbarName = tbname;
		}
	}

	/* Gets toolbar name. */
	public String getToolbarName() {
		return toolbarName;
	}

	/* Gets toolbar configuration file name. */
	public String getToolbarConfigFile() {
		return "";
	}

	/* Loads toolbar configuration file. */
	public String loadToolbarConfigFile(int tbType) {
		return "";
	}

	/* Gets the color of the scheme. */
	public Color getSchemeColor() {
		return UIConstants.MAIN_PANEL_BACKGROUND;
	}

	/* Gets the dark color of the scheme. */
	public Color getSchemeColorDark() {
		return UIConstants.BUTTON_PANEL_BACKGROUND;
	}

	/* Repaints the equation */
	public void repaintEquation() {
		editorPanel.forceRepaintEquation();
	}

	/* Processes toolbar command event with given id. */
	public void processCommandID(int id) {
		editorPanel.processCommandID(id);
	}

	public boolean isAutoLinebreakEnabled() {
		return autoLinebreak;
	}

	public int getLinebreakWidth() {
		return linebreakWidth;
	}

	public boolean isDSILinebreakOpEnabled() {
		return dsiLinebreakOp;
	}

	public void setLinebreakPreferences(boolean autoLinebreak,
			int linebreakWidth, boolean dsiLinebreakOp) {
		this.autoLinebreak = autoLinebreak;
		this.linebreakWidth = linebreakWidth;
		this.dsiLinebreakOp = dsiLinebreakOp;

		editorPanel.setAutoLineBreakEnabled(autoLinebreak);
		editorPanel.setLineBreakWidth(linebreakWidth);
		editorPanel.setDSILinebreakOpEnabled(dsiLinebreakOp);
	}

	/* Closes the error handler */
	public void closeErrorHandler() {
		editorPanel.closeErrorHandler();
	}

	/* Gets the URL-encoded presentation MathML of the formula. */
	public String getURLEncodedMathML() {
		return EquationUtilities.getURLEncodedMathML(editorPanel
				.getMathMLDocument());
	}

	/* Gets the URL-encoded content MathML of the formula. */
	public String getURLEncodedContentMathML() {
		return EquationUtilities.getURLEncodedContentMathML(editorPanel
				.getMathMLDocument());
	}

	/* Gets the double-escaped presentation MathML of the formula. */
	public String getDoubleEscapedMathML() {
		return EquationUtilities.getDoubleEscapedMathML(editorPanel
				.getMathMLDocument());
	}

	/* Gets the double-escaped content MathML of the formula. */
	public String getDoubleEscapedContentMathML() {
		return EquationUtilities.getDoubleEscapedContentMathML(editorPanel
				.getMathMLDocument());
	}

	/* Gets the packed presentation MathML of the formula. */
	public String getPackedMathML() {
		return EquationUtilities.getPackedMathML(editorPanel
				.getMathMLDocument());
	}

	/* Gets the packed content MathML of the formula. */
	public String getPackedContentMathML() {
		return EquationUtilities.getPackedContentMathML(editorPanel
				.getMathMLDocument());
	}

	/* Gets the presentation MathML of the formula. */
	public String getMathML() {
		return EquationUtilities.getMathML(editorPanel.getMathMLDocument());
	}

	/* Gets the content MathML of the formula. */
	public String getContentMathML() {
		return EquationUtilities.getContentMathML(editorPanel
				.getMathMLDocument());
	}

	/*
	 * Returns the formatted MathML of the formula with the given markup type,
	 * format level, namespace attribute, namespace prefix and character type.
	 */
	public String getFormattedMathML(int markupType, int formatLevel,
			boolean namespaceAttr, String namespacePrefix, int characterType) {
		return EquationUtilities.getFormattedMathML(editorPanel
				.getMathMLDocument(), markupType, formatLevel, namespaceAttr,
				namespacePrefix, characterType, false);
	}

	public String getFormattedMathMLSelection(int markupType, int formatLevel,
			boolean namespaceAttr, String namespacePrefix, int characterType) {
		return EquationUtilities.getFormattedMathML(editorPanel
				.getMathMLDocument(), markupType, formatLevel, namespaceAttr,
				namespacePrefix, characterType, true);
	}

	/* Gets selected formula in presentation MathML format */
	public String getSelection() {
		return EquationUtilities.getFormattedMathML(editorPanel
				.getMathMLDocument(), 0,
				0, false, "",
				0, true);
	}

	/* Gets selected formula in content MathML format */
	public String getContentSelection() {
		// Differs from getSelection only in markup type 2 instead of 0.
		return EquationUtilities.getFormattedMathML(editorPanel
				.getMathMLDocument(), 2,
				0, false, "",
				0, true);
	}

	/* Gets the point size of formula in current equation font */
	public int getPointSize() {
		// convert to screen dpi
		return BoxUtilities.internalToScreenDPI(editorPanel.getPointSize());
	}

	/* Sets the point size of formula in current equation font */
	public void setPointSize(int size) {
		// convert size from screen dpi to internal dpi
		editorPanel.setPointSize(BoxUtilities.screenToInternalDPI(size));
		editorPanel.repaintEquation();
	}

	/**
	 * Highlights the syntax.
	 *
	 * @param turnOn
	 *            true if to turn on syntax highlight, false otherwise.
	 */
	public void highlightSyntax(boolean turnOn) {
		editorPanel.highlightSyntax(turnOn);
	}

	/**
	 * Sets a string to prompt the user to input something instead of empty
	 * string in equation.
	 *
	 * @param message
	 *            The string to prompt the user.
	 */
	public void setPromptString(String message) {
		editorPanel.setPromptString(message);
	}

	/**
	 * Creates the image the formula in the applet.
	 *
	 * @return The formula image.
	 */
	public Image getEquationImage() {
		return editorPanel.getEquationImage();
	}

	/**
	 * Creates the image the formula with given point size in the applet.
	 *
	 * @param pointSize
	 *            The point size of image.
	 * @return The formula image.
	 */
	public Image getEquationImage(int pointSize) {
		return editorPanel.getEquationImage(pointSize);
	}

	/**
	 * Creates the image the formula with given point size in the applet.
	 *
	 * @param pointSize
	 *            The point size of image.
	 * @param bgColor
	 *            The background color of image in hex, i.e. "#FF0000".
	 *
	 * @return The formula image.
	 */
	public Image getEquationImage(int pointSize, String bgColor) {
		return editorPanel.getEquationImage(pointSize, bgColor);
	}

	/**
	 * Creates the image the formula with a variety of parameters.
	 *
	 * @param pointSize
	 *            The point size of image.
	 * @param dpi
	 *            The dpi of image.
	 * @param fgColor
	 *            The foreground color of image, in hex format,i.e. "#00FF00".
	 * @param bgColor
	 *            The background color of image, in hex format,i.e. "#00FF00".
	 * @param halignment
	 *            The horizontal alignment of image.
	 * @param valignment
	 *            The vertical alignment of the image.
	 * @param border
	 *            The border size in pixels.
	 * @param breakwidth
	 *            The line break width.
	 * @param width
	 *            The width of the image
	 * @param height
	 *            The height of the image.
	 * @return The formula image.
	 */
	public Image getEquationImage(int pointSize, int dpi, String fgColor,
			String bgColor, String halignment, String valignment, int border,
			int breakwidth, int width, int height) {
		return editorPanel.getEquationImage(pointSize, dpi, fgColor, bgColor,
				halignment, valignment, border, breakwidth, width, height);
	}

	/* Clears the formula. */
	public void clearEquation() {
		// clear clipboard
		editorPanel.resetClipboard();
		// reset selection and undo
		editorPanel.resetState();
		// clear formula and notify event listener.
		editorPanel.clearCurrentEquation();
	}

	/* Returns true if the formula is empty, otherwise false. */
	public boolean isEquationEmpty() {
		return EquationUtilities.isEquationEmpty(editorPanel
				.getMathMLDocument());
	}

	/* Sets presentation MathML to the formula. */
	public void setMathML(String mathml) {
		// Ignored while unlicensed, because editorPanel is null then.
		if (hasLicense)
			editorPanel.setMathML(mathml);
	}

	/* Sets the URL decoded presentation MathML. */
	public void setURLEncodedMathML(String mml) {
		editorPanel.setMathML(EquationUtilities.getURLDecodedString(mml));
	}

	/* Inserts MathML at caret. */
	public void insertMathMLAtCursor(String mml) {
		editorPanel.insertMathMLAtCursor(mml);
	}

	/* Gets the applet height with current equation point size. */
	public int getAppletHeight() {
		return editorPanel.getAppletHeight();
	}

	/* Gets the applet height at given point size. */
	public int getAppletHeightAt(String pointSize) {
		int pt = 18;
		// The 18 is never used: a parse failure returns the height at the current size. Valid
		// input is taken as screen points and converted to internal DPI.
		try {
			pt = Integer.parseInt(pointSize);
		} catch (Exception e) {
			System.out
					.println(Messages
							.getString("Number format is wrong, return applet height at current point size."));
			return editorPanel.getAppletHeight();
		}
		return editorPanel
				.getAppletHeight(BoxUtilities.screenToInternalDPI(pt));
	}

	/* Gets preferred height of the formula. */
	public int getPreferredHeight() {
		return editorPanel.getPreferredHeight();
	}

	/* Gets preferred height of the formula at given point size. */
	public int getPreferredHeightAt(String pointSize) {
		int pt = 18;
		// As in getAppletHeightAt, unparseable input falls back to the current point size.
		try {
			pt = Integer.parseInt(pointSize);
		} catch (Exception e) {
			System.out
					.println(Messages
							.getString("Number format is wrong, return equation height at current point size."));
			return editorPanel.getPreferredHeight();
		}
		return editorPanel
				.getPreferredHeight(BoxUtilities.screenToInternalDPI(pt));
	}

	/* Gets preferred width of the formula. */
	public int getPreferredWidth() {
		return editorPanel.getPreferredWidth();
	}

	/* Gets preferred width of the formula at given point size. */
	public int getPreferredWidthAt(String pointSize) {
		int pt = 18;
		// As in getAppletHeightAt, unparseable input falls back to the current point size.
		try {
			pt = Integer.parseInt(pointSize);
		} catch (Exception e) {
			System.out
					.println(Messages
							.getString("Number format is wrong, return equation width at current point size."));
			return editorPanel.getPreferredWidth();
		}
		return editorPanel
				.getPreferredWidth(BoxUtilities.screenToInternalDPI(pt));
	}

	/* Gets preferred ascent of the formula. */
	public int getPreferredAscent() {
		return editorPanel.getPreferredAscent();
	}

	/* Gets preferred ascent of the formula at given point size. */
	public int getPreferredAscentAt(String pointSize) {
		int pt = 18;
		// As in getAppletHeightAt, unparseable input falls back to the current point size.
		try {
			pt = Integer.parseInt(pointSize);
		} catch (Exception e) {
			System.out
					.println(Messages
							.getString("Number format is wrong, return equation ascent at current point size."));
			return editorPanel.getPreferredAscent();
		}
		return editorPanel
				.getPreferredAscent(BoxUtilities.screenToInternalDPI(pt));
	}

	/**
	 * Gets the foreground color of the editor.
	 *
	 * @return the foreground color of the editor.
	 */
	public String getForegroundColor() {
		return editorPanel.getEquationForeground();
	}

	/**
	 * Sets the foreground color of the editor.
	 *
	 * @param fgColor
	 *            the foreground color of editor which can be a hex color name,
	 *            i.e. "#FF0000" for red.
	 */
	public void setForegroundColor(String fgColor) {
		editorPanel.setEquationForeground(fgColor);
	}

	/**
	 * Gets the background color of the formula.
	 *
	 * @return the background color of the formula.
	 */
	public String getBackgroundColor() {
		return editorPanel.getEquationBackground();
	}

	/**
	 * Sets the background color of the formula.
	 *
	 * @param bgColor
	 *            the background color of the formula which can be a hex name,
	 *            i.e. "#FF0000" for red.
	 */
	public void setBackgroundColor(String bgColor) {
		editorPanel.setEquationBackground(bgColor);
	}

	/**
	 * Gets the display style attribute value used to parse the MathML document.
	 * When the displayStyle attribute is true, the formula is
	 * processed in display style everywhere. When the displayStyle attribute
	 * is false, the formula is processed in in-line style everywhere.
	 *
	 * @return The displayStyle attribute value.
	 */
	public boolean getDisplayStyle() {
		return editorPanel.getDisplayStyle();
	}

	/**
	 * Sets the display style attribute value to be used to parse the MathML
	 * document.
	 *
	 * @param b
	 *            True if the MathML document is processed in display style,
	 *            false otherwise.
	 */
	public void setDisplayStyle(boolean b) {
		editorPanel.setDisplayStyle(b);
	}

	/* Gets the version of style editor. */
	public String getVersion() {
		return VersionInfo.getVersion();
	}

	/* Gets the functions comma separated list */
	public String getCommonFunctionsList() {
		return FunctionsRecognizedDialog.getCommaSepList();
	}

	/* Sets the functions comma separated list */
	public void setCommonFunctionsList(String list) {
		FunctionsRecognizedDialog.readFunctionsFromString(list);
	}

	/* Sets up toolbar markup */
	public void setToolbarMarkup(String toolbarMarkup) {
		editorPanel.setToolbarString(toolbarMarkup);
	}

	/* Sets the location of the help */
	public void setHelp(int helpType, String helpFile) {
		HelpInfo.setHelpType(helpType, helpFile);
	}

	/* Sets the default status message */
	public void setDefaultStatus(String msg) {
		hl.setDefaultStatus(msg);
	}

	/* Sets up default equation style */
	public void setDefaultEquationStyle(String fontname, int size,
			String fgcolor, String bgcolor) {
		editorPanel.setDefaultEquationStyle(fontname, size, fgcolor, bgcolor);
	}

	/* Sets up default equation font */
	public void setDefaultEquationFont(Font f) {
		FontBroker.setDefaultFont(f);
		editorPanel.setPointSize(BoxUtilities.screenToInternalDPI(f.getSize()));
	}

	/* Gets the screen font size. */
	public int getScreenFontSize() {
		return editorPanel.getScreenFontSize();
	}

	/* Gets the DOM Equation document. */
	public Equation getMathMLDocument() {
		return editorPanel.getMathMLDocument();
	}

	/* Clears the selection, repaints everything and renews the focus. */
	public void refresh() {
		editorPanel.clearSelection();
		editorPanel.repaintAll();
		editorPanel.renewFocus();
	}

	/* Clear undo stack, disable undo/redo menu items. */
	protected void clearUndoStack() {
		// Guards calls made before initUI has created the panel, such as when unlicensed.
		if (editorPanel != null){
			editorPanel.eqClearUndoInfo();
			editorPanel.disableUndoMenu();
		}
	}

	/* Shows about dialog box. */
	protected void showAboutBox() {
		// The dialog and its owner frame are built once and reused. The owner is the nearest Frame
		// up the parent chain.
		if (aboutBox == null) {
			hostFrame = getParent();
			while (!(hostFrame instanceof Frame) && hostFrame != null) {
				hostFrame = hostFrame.getParent();
			}
			aboutBox = new StyleEditorAboutBox((Frame) hostFrame);
		}

		// set location of aboutBox on the screen
		Rectangle r1 = hostFrame.getBounds();
		Rectangle r2 = aboutBox.getBounds();
		// Centres the box on the host frame, whose bounds are already in screen coordinates; a
		// frame 800 wide and a box 300 wide put the left edge at r1.x + 250.
		aboutBox.setLocation(r1.x + (r1.width - r2.width) / 2, r1.y
				+ (r1.height - r2.height) / 2);
		aboutBox.setVisible(true);
	}

	/* Inner assistant classes */
	private class EFCAdapter extends ComponentAdapter {
		/**
		 * Repaints after a resize only while the panel is visible.
		 */
		public void componentResized(ComponentEvent e) {
			if (editorPanel.isVisible())
				editorPanel.repaintAll();
		}

		/**
		 * Open toolbar submenus would stay at the old position after a move, so they are hidden.
		 */
		public void componentMoved(ComponentEvent e) {
			if (editorPanel.isVisible())
				editorPanel.hideToolbarSubMenus();
		}
	}

	/**
	 * Returns true if the given string is the name of one of the predefined
	 * toolbars.
	 *
	 * @param name
	 *            The toolbar name.
	 * @return True if the given string is one of the predefined toolbar name.
	 */
	private boolean isPredefinedToolbarName(String name) {
		if (name.equals("#standard")
				|| name
						.equals("#extrasymbols")
				|| name.equals("#basic")
				|| name.equals("#websafe")) {
			return true;
		} else {
			return false;
		}
	}

	/* Inner assistant classes */

	/**
	 * This class is used to replace the default about dialog with user defined
	 * one.
	 */
	private class MyEditorPanel extends StyleEditorPanel {
		private static final long serialVersionUID = 1L;

		MyEditorPanel(Handler hl, StyleConfigurationInfo configInfo) {
			super(hl, configInfo);
		}

		/**
		 * Sends the panel's about request to the applet's own about box.
		 */
		protected void showAboutBox() {
			StyleEditorApplet.this.showAboutBox();
		}
	}

	/** This class is used to replace the default style editor menu. */
	private class MyStyleEditorMenu extends StyleEditorJMenu {
		public MyStyleEditorMenu(JApplet owner, StyleEditorPanel editorPanel) {
			super(owner, editorPanel);
		}

		// removes file menu from editor.
		protected boolean makeFileMenu(Font font) {
			// Returning false leaves the editor without a File menu.
			return false;
		}

		// add a "Clear Equation" menu.
		protected void makeEditMenu(Font font) {
			// The base Edit menu is built first so the Clear item is appended after it.
			super.makeEditMenu(font);
			// "Clear Equation" menu
			JMenuItem jmi = new JMenuItem(Messages
					.getString("Clear Current Equation"));
			jmi.setMnemonic('N');
			jmi.setFont(font);
			jmi.setBackground(UIConstants.MAIN_PANEL_BACKGROUND);
			jmi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Calls eqNew directly, unlike clearEquation, which also resets the clipboard,
					// selection and undo state.
					editorPanel.eqNew();
				}
			});
			editMenu.add(jmi);
		}
	}
}
