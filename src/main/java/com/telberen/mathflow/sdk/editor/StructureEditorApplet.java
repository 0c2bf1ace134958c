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
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import welmefen.app.Equation;
import welmefen.app.Handler;
import welmefen.app.StructureConfigurationInfo;
import welmefen.app.StructureEditorPanel;
import welmefen.constants.AttributeConstants;
import welmefen.constants.CommandIDConstants;
import welmefen.constants.FontMapper;
import welmefen.constants.UIConstants;
import welmefen.editor.BrowserControl;
import welmefen.editor.FunctionsRecognizedDialog;
import welmefen.editor.StructureEditTopWindow;
import welmefen.editor.StructureEditorJMenu;
import welmefen.fonts.FontBroker;
import welmefen.resources.Messages;
import welmefen.sourceeditor.SourceEditorMenu;
import welmefen.util.BoxUtilities;
import welmefen.util.DSIProductInfo;
import welmefen.util.EquationUtilities;
import welmefen.util.HelpInfo;
import welmefen.util.UIManager;
import welmefen.util.VersionInfo;

/** The MathFlow StructureEditor javax.swing.JApplet public API
 */
public class StructureEditorApplet extends JApplet
implements StructureEditTopWindow, BrowserControl,
           AttributeConstants, CommandIDConstants, LicenseConstants
{
	private static final long serialVersionUID = 1L;
	private Handler handler;
    private StructureEditorPanel editorPanel;
    private StructureEditorJMenu structureMenu;
    private JMenuBar designMenubar;
    private SourceEditorMenu sourceMenubar;
    private StructureEditorAboutBox aboutBox;
    private Component hostFrame;
    private LicenseSource licenseSource = null;  
    
    /**
     * Lines 78 to 101 hold the defaults until loadPreferences overrides them from applet
     * parameters. The setters below keep them in step with the panel afterwards.
     */
    private int spacebarBehavior = 0;
    private boolean autoStretchy = true;
    private boolean autoItalics = true;
    private boolean autoFunctions = true;
    private boolean greekNormal = true;
    private boolean ddDoubleStruck = false;
    private boolean autoLinebreak = true;
    
    private int linebreakWidth = 300;
    private boolean dsiLinebreakOp = false;
    private String errorString = "";
    private String userLicID = "";

    // default structure editor configuration
    private static final StructureConfigurationInfo DEFAULT_CONFIG = new StructureConfigurationInfo();
    /**
     * DEFAULT_CONFIG is one static instance, shared by every applet built without its own
     * configuration.
     */
    private StructureConfigurationInfo configInfo = DEFAULT_CONFIG;
    
    private boolean shouldCallNotify = true;
    private boolean hasLicense = false;
    private boolean displayNonMML = false;
    private int nonMMLDisplayTypes = 0;
    private boolean showForeignMarkupWarning = true;
    private boolean rulerEnabled = true;
    private String rulerUnit = "Inches";
    
    /** Standard toolbar. */
    private String palToolbarLabel = "#mathflow_standard_tworow";
    /** Standard tab toolbar. */
    private String tabToolbarLabel = "#mathflow_standard_tab";

    /** Create an instance of the com.telberen.mathflow.sdk.editor.StructureEditorApplet  with a license.
     * @exception  LicenseException  Exception thown if there is a license error
     * @param licenseString The license string
     * @param licenseType The license type
     * @see LicenseSource
     * @see LicenseInterface
     */
    public StructureEditorApplet(String licenseString, int licenseType) throws LicenseException {
        this(licenseString, licenseType, DEFAULT_CONFIG);
    }
    
    /** Create an instance of the com.telberen.mathflow.sdk.editor.StructureEditorApplet with a license.
     * @exception  LicenseException  Exception thown if there is a license error
     * @param licenseString The license string
     * @param licenseType The license type
     * @param configInfo the configuration info
     * @see LicenseSource
     * @see LicenseInterface
     * @see StructureConfigurationInfo
     */
    public StructureEditorApplet(String licenseString, int licenseType,
                                   StructureConfigurationInfo configInfo) throws LicenseException {
        // The license is built at construction, so these constructors can throw before init. It
        // then takes precedence over the applet's license parameters.
        licenseSource = new LicenseSource(licenseString, licenseType);
        this.configInfo = configInfo;
    }
    
    /** Create an instance of the com.telberen.mathflow.sdk.editor.StructureEditorApplet with a package name.
     * @param licID license ID
     * @see StructureConfigurationInfo
     */
    public StructureEditorApplet(String licID) {
        this(licID, DEFAULT_CONFIG);
    }
      
    /** Create an instance of the com.telberen.mathflow.sdk.editor.StructureEditorApplet with a license package name.
     * @param licID license ID
     * @param configInfo the configuration info
     * @see StructureConfigurationInfo
     */
    public StructureEditorApplet(String licID, StructureConfigurationInfo configInfo) {
        // The license ID is only stored here; checkLicenseStatus uses it in init, and a licID
        // parameter can replace it there.
        userLicID = licID;
        this.configInfo = configInfo;
    }
    
    /** Create an instance of the com.telberen.mathflow.sdk.editor.StructureEditorApplet with the default package name. 
     */
    public StructureEditorApplet() {
        this("telberen");
    }
    
    public void init() {
        // A product version is set only when none has been set yet (getProduct() returns -1), so a
        // version set earlier in the JVM is kept.
        if (DSIProductInfo.getProduct() == -1)
            DSIProductInfo.setVersionInfo(6, 0);
        
        UIManager.initMathFlowLookAndFeel();
        
        // Without a license, init stops here. handler, editorPanel and the menus are then never
        // created, so every method that uses editorPanel depends on this check having passed.
        hasLicense = checkLicenseStatus();
        if (!hasLicense)
            return;
        
        // The Windows menu font and colour are applied only on Windows with Java 1.2 or later.
        if (SystemInfo.JAVA_NUMERICAL_VERSION >= 1.2 && SystemInfo.OS_NAME.startsWith("windows")) {
            UIConstants.initWindowsMenuFont();
            UIConstants.initWindowsMenuColor();
        }
        
        // Create handler and set equation properties
        handler = new Handler();
        handler.setParameters(this, null);
        String defaultStatus = VersionInfo.getProductAndVersion() + " (c) 2015 Example Corp.";
        handler.setDefaultStatus(defaultStatus);
        
        String useNewFont = getParameter("preferSystemFonts");
        // System fonts are the default. Font model 2 is used when the parameter is missing or
        // parses as true; model 1 only when it is present and not "true" in any case.
        if (useNewFont != null) {
            boolean preferSystemFonts = Boolean.valueOf(useNewFont.toLowerCase()).booleanValue();
            if (preferSystemFonts)
                FontBroker.setFontModel(FontBroker.PREFER_SYSTEM_FONTS);
            else
                FontBroker.setFontModel(FontBroker.PREFER_INTERNAL_FONTS);
        }
        else
            FontBroker.setFontModel(FontBroker.PREFER_SYSTEM_FONTS);
        
        // Preferences must be loaded before initUI, because updateEditorPanel pushes these fields
        // into the new panel.
        loadPreferences();
        
        initUI();
        
        // set only after the GUI is constructed
        shouldCallNotify = true;
   }
    
    public void start() {
        // The error dialog is shown on every start, not only the first. Returning early matters
        // because editorPanel is null when init stopped at the license check.
        if (!hasLicense) {
            JOptionPane.showMessageDialog(this, errorString, Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // The panel's shown/update/focus sequence runs only on the first start after init. Later
        // starts skip it and only clear undo and refresh the paste state.
        if (shouldCallNotify) {
            editorPanel.notifyComponentShown();
            editorPanel.updateAll();
            editorPanel.renewFocus();
            shouldCallNotify = false;
        }
        
        // clear undo stack from previous viewing
        clearUndoStack();
        
        // disable the paste option if no data on clipboard
        Clipboard clipboard = editorPanel.getSystemClipboard();
        // Paste is disabled when there is no clipboard or it is empty. It is never re-enabled
        // here; that is left to the panel.
        if (clipboard == null || clipboard.getContents(null) == null)
            editorPanel.disablePasteMenu();

        editorPanel.renewFocus();
    }
    
    public void destroy() {        
        // A license is checked in only if a LicenseSource exists. A run with a local code base may
        // have none, and then nothing is checked in.
        LicenseInterface license = licenseSource != null ? licenseSource.getLicenseInstance() : null; 
        if (license != null)
            license.checkInLicense("StructureEditor");
        
        if (editorPanel != null) {
            // clean up toolbar
            editorPanel.disposeToolbarSubMenus();
            
            // close the error handler ErrorHandler class
            closeErrorHandler();
        }
    }
    
    private LicenseSource loadLicFromURL(URL licURL, String licID) throws LicenseException {
        LicenseSource lic = null;
        try { 
            // The license file name is "mflic." followed by the license ID, found under "mf-aux/"
            // relative to licURL. With the default ID that is "mf-aux/mflic.telberen".
            URL url = new URL(licURL, "mf-aux/mflic." + licID);
            
            BufferedReader bf = new BufferedReader(new InputStreamReader(url.openStream()));
            // Only the first line of the file is used as the key. The key is always handed to
            // LicenseSource with type 1, the same type used for the licKey parameter.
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
     * Verify that the license is okay.  If it isn't, set an error message.
     *
     * @return true if the license is okay
     *         false if a license error occurred.
     */
    private boolean checkLicenseStatus()
    {
        // if applet is running locally, no license check is done
        URL codeBase = getCodeBase();
        if(codeBase == null || codeBase.toString() == null || 
                codeBase.toString().startsWith("file") ||
                codeBase.toString().startsWith("http://localhost"))
            return true;        	
        
        String value = "";
        // A licenseSource supplied through the two-argument or three-argument constructor skips
        // both parameter lookups.
        if (licenseSource == null) {
            // look for <param name="licKey">
            try {                
                value = getParameter("licKey");
                // A missing or empty licKey falls through to the URL lookup; only a key that
                // LicenseSource rejects ends the check here.
                if (value != null && value.length() > 0)
                    licenseSource = new LicenseSource(value, 1);
            } catch (LicenseException le) {
                errorString = le.getMessage();
                return false;
            }
        }
        
        if (licenseSource == null) {
            // look for <param name="licURL"> and <param name="licID">
            try {
                URL licURL;        
                value = getParameter("licURL");                
                if (value != null && value.length() > 0) {                    
                    if (!value.endsWith("/")) 
                        value = value + "/";                                        
                    licURL = new URL(value);
                } else {
                    licURL = codeBase;
                }
                
                value = getParameter("licID");
                // licID overrides the ID given to the constructor, and userLicID keeps the new
                // value. Without the parameter, the constructor ID is used, which is "telberen" for
                // the no-argument constructor.
                if (value != null && value.length() > 0)
                    userLicID = value;
                licenseSource = loadLicFromURL(licURL, userLicID);
                            
            } catch (LicenseException le) {
                errorString = le.getMessage();
                return false;
            } catch (MalformedURLException mue) {
                errorString = "This is a malformed URL: " + value;
                return false;
            }
        }
 
        // This is reached when loadLicFromURL failed. errorString already holds the reason and is
        // also what start() shows in its dialog.
        if (licenseSource == null) {
            // error occurred
            System.err.println(errorString);
            return false;
        }
        
        boolean isLicValid = false;
        // check for valid license
        int licenseStatus = licenseSource.getLicenseInstance().getLicenseStatus("StructureEditor");
        // The placeholder key string is compared literally. For it, the license status is not
        // consulted; it is accepted only when the code base is file-based or on localhost.
        if (licenseSource.getLicenseString().equals("Your MathFlow SDK product key goes here")) {
            if (getCodeBase() != null && getCodeBase().toString() != null && 
                    !getCodeBase().toString().startsWith("file") &&
                    !getCodeBase().toString().startsWith("http://localhost") ) {
                errorString = Messages.getString("The license for {0} can only be run locally", "Structure Editor") + "\n";
                isLicValid = false;
            } else {
                isLicValid = true;
            }
        }
        else {
            // Status 3 is the only status accepted. 2 means the license could not be checked out,
            // 0 means it is invalid, and every other value is reported as expired. Each message
            // ends with a newline.
            switch (licenseStatus) {
                case 3:
                    isLicValid = true;
                    break;
                case 2:
                    errorString = Messages.getString("The license for {0} could not be checked out", "Structure Editor") + "\n";
                    isLicValid = false;
                    break;
                case 0:
                    errorString = Messages.getString("The license for {0} is invalid", "Structure Editor") + "\n";
                    isLicValid = false;
                    break;
                default:
                    errorString = Messages.getString("The license for {0} has expired", "Structure Editor") + "\n";
                    isLicValid = false;
            }
        }
       return isLicValid;
    }
    
    /**
     * Create the user interface
     */
    private void initUI()
    {
        setFont(UIConstants.EDITOR_FONT);

        Container contentpane = getContentPane();
        contentpane.setLayout(new BorderLayout());
        editorPanel = createEditorPanel();
        
        // The panel is replaced by the object getContentPane(this) returns, and the field now
        // refers to that object. This must happen before updateEditorPanel and the menu factories,
        // because they read the editorPanel field rather than a local variable.
        editorPanel = (StructureEditorPanel) editorPanel.getContentPane(this);
        
        updateEditorPanel();
        contentpane.add(editorPanel, BorderLayout.CENTER);
        // This is a static Swing setting. It makes every popup created afterwards in this JVM
        // heavyweight, not just this applet's popups.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);
       
        // The design menu is built with the final editorPanel, and the panel is then told about
        // the menu. The source menu is built but not installed; the view switch in MyEditorPanel
        // installs it.
        structureMenu = createDesignViewMenubar();
        structureMenu.initMenu(UIConstants.MENU_FONT);
        designMenubar = structureMenu.getJMenuBar();
        editorPanel.setEditorMenu(structureMenu);
        
        sourceMenubar = createSourceViewMenubar();
        sourceMenubar.initMenu(UIConstants.MENU_FONT, UIConstants.MAIN_PANEL_BACKGROUND);
       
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
        
        // EFCAdapter reacts to resizes and moves of the applet; see that class.
        addComponentListener(new EFCAdapter());
    }

    protected StructureEditorPanel createEditorPanel() {
        return new MyEditorPanel(handler, configInfo);
    }

    protected StructureEditorJMenu createDesignViewMenubar() {
        return new MyStructureEditorMenu(this, editorPanel);
    }   

    protected SourceEditorMenu createSourceViewMenubar() {
        return new StructureEditorSourceMenu(editorPanel.getSourceEditorUtil(), this);
    }
    
    /**
     * Load preference settings
     */
    private void loadPreferences()
    {
        // spacebarBehavior, linebreakwidth and nonMMLDisplayTypes keep their defaults (0, 300 and
        // 0) when the value is not an integer. Negative values are taken as given.
        String value = getParameter("spacebarBehavior");
        if (value != null && value.length() > 0) {
            try {
                spacebarBehavior = Integer.parseInt(value);
            }
            catch (NumberFormatException nfe) {}
        }
        
        value = getParameter("rulerEnabled");
        // The boolean parameters use Boolean.valueOf: only "true", in any case, gives true, and
        // any other non-empty text gives false.
        if (value != null && value.length() > 0)
            rulerEnabled = Boolean.valueOf(value.toLowerCase()).booleanValue();
        value = getParameter("rulerUnit");
        // rulerUnit is taken only if it is exactly one of "Inches", "Centimeters", "Points" or
        // "Picas"; otherwise "Inches" stays.
        if (isValidRulerUnit(value))
            rulerUnit = value;
        
        value = getParameter("autoStretchy");
        if (value != null && value.length() > 0)
            autoStretchy = Boolean.valueOf(value.toLowerCase()).booleanValue();
        
        value = getParameter("autoItalics");
        if (value != null && value.length() > 0)
            autoItalics = Boolean.valueOf(value.toLowerCase()).booleanValue();
        
        value = getParameter("recognizeCommonFunctions");
        if (value != null && value.length() > 0)
            autoFunctions = Boolean.valueOf(value.toLowerCase()).booleanValue();

        value = getParameter("upperGreekNormal");
        if (value != null && value.length() > 0)
            greekNormal = Boolean.valueOf(value.toLowerCase()).booleanValue();
        
        value = getParameter("ddDoubleStruck");
        if (value != null && value.length() > 0)
            ddDoubleStruck = Boolean.valueOf(value.toLowerCase()).booleanValue();
        
        value = getParameter("autolinebreak");
        // Unlike the other booleans, autolinebreak and dsilinebreakop are true only for exactly
        // "true" (so "TRUE" gives false), and an empty value is not skipped.
        if (value != null)
            autoLinebreak = value.equals("true");
       
        value = getParameter("linebreakwidth");
        if (value != null) {
            try {
                linebreakWidth = Integer.parseInt(value);
            }
            catch (NumberFormatException nfe) {}
        }
        
        value = getParameter("dsilinebreakop");
        if (value != null)
            dsiLinebreakOp = value.equals("true");
        
        value = getParameter("commonFunctionsList");
        // The function list is stored statically in FunctionsRecognizedDialog, so it is shared by
        // every editor in the JVM.
        if (value != null && value.length() > 0)
            FunctionsRecognizedDialog.readFunctionsFromString(value);
        
        value = getParameter("displayNonMML");
        if (value != null && value.length() > 0)
            displayNonMML = Boolean.valueOf(value.toLowerCase()).booleanValue();
        value = getParameter("nonMMLDisplayTypes");
        if (value != null && value.length() > 0) {
            try {
                nonMMLDisplayTypes = Integer.parseInt(value);
            }
            catch (NumberFormatException nfe) {}
        }
        value = getParameter("showForeignMarkupWarning");
        if (value != null && value.length() > 0)
            showForeignMarkupWarning =
                Boolean.valueOf(value.toLowerCase()).booleanValue();
    }
    
    /**
     * Apply the loaded preferences and the applet parameters
     * (toolbars, equation style and initial MathML) to the editor panel.
     */
    private void updateEditorPanel() {
        if (!rulerEnabled) {
            editorPanel.setRulerEnabled(false);
        }
        else {
            editorPanel.setRulerUnit(rulerUnit);
        }
        
        // store the default standard toolbar label and tab toolbar
        // for later checking non-standard toolbar.
        editorPanel.setDefaultPalToolbarLabel("#mathflow_standard_tworow");
        editorPanel.setDefaultTabToolbarLabel("#mathflow_standard_tab");
        
        // When toolbarMarkup is present, it wins even if it is empty or invalid. The predefined
        // toolbar parameters are then ignored, and only the tab toolbar label is set.
        String value = getParameter("toolbarMarkup");
        // always give first priority to toolbarMarkup over any other
        // if specified (regardless of validity of its content). 
        if (value != null) {
            // On Mac OS before version 10, the markup is unescaped before use; the initial MathML
            // below gets the same treatment.
            if (SystemInfo.OS_NAME.startsWith("mac") && SystemInfo.OS_MAJOR_NUMERICAL_VERSION < 10) {
                value = EquationUtilities.unescapeMathML(value);
            }            
            editorPanel.setToolbarString(value);
            editorPanel.setTabToolbarLabel(tabToolbarLabel);
        } 
        else {
            value = getParameter("usePredefinedPalToolbar");
            // Only names accepted by isPredefinedPalToolbarName are taken; anything else keeps the
            // standard two-row label.
            if (value != null && isPredefinedPalToolbarName(value)) {
                if (value.equals("#standard"))
                    value = "mathflow_standard_tworow";
                palToolbarLabel = value;
            }
            // returns true for valid and false otherwise. 
            boolean toolbarSet = editorPanel.setDesignViewPalToolbarLabel(palToolbarLabel);
            if (!toolbarSet) {
                // remove the cached label before resetting to the default
                editorPanel.removePalToolbarLabel(palToolbarLabel);
                editorPanel.setPalToolbarLabel(editorPanel.getDefaultPalToolbarLabel());
            }
            
            value = getParameter("usePredefinedTabToolbar");
            // Only "#standard" and "#mathflow_standard_tab" are accepted; anything else keeps the
            // standard tab label.
            if (value != null && isPredefinedTabToolbarName(value)) {
                if (value.equals("#standard"))
                    value = "mathflow_standard_tab";
                tabToolbarLabel = value;
            }
            // The same remove-then-default fallback as for the palette toolbar, using the default
            // tab label.
            toolbarSet = editorPanel.setTabToolbarLabel(tabToolbarLabel);
            if (!toolbarSet) {
                editorPanel.removeTabToolbarLabel(tabToolbarLabel);
                editorPanel.setTabToolbarLabel(editorPanel.getDefaultTabToolbarLabel());
            }
        }
        
        editorPanel.setSpacebarBehavior(spacebarBehavior);
        editorPanel.setAutoStretchy(autoStretchy);
        editorPanel.setAutoItalics(autoItalics);
        editorPanel.setAutoFunctions(autoFunctions);
        editorPanel.setUpperGreekNormal(greekNormal);
        FontMapper.setDifferentialDDoubleStruck(ddDoubleStruck);

        editorPanel.setAutoLineBreakEnabled(autoLinebreak);
        editorPanel.setLineBreakWidth(linebreakWidth);
        editorPanel.setDSILinebreakOpEnabled(dsiLinebreakOp);

        editorPanel.setDisplayNonMML(displayNonMML);
        editorPanel.setNonMMLDisplayTypes(nonMMLDisplayTypes);
        editorPanel.setDisplayFMWarning(showForeignMarkupWarning);

        // The screen point size is converted to the panel's internal DPI. A value that is not a
        // number leaves the panel's size unchanged.
        String size = getParameter("pointSize");
        if (size != null && size.length() > 0) {
            try {
                editorPanel.setPointSize(BoxUtilities.
                    screenToInternalDPI(Integer.parseInt(size)));
            }
            catch (NumberFormatException nfe) {}
        }
        
        String fgColor = getParameter("foreground");
        if (fgColor != null)    
            editorPanel.setEquationForeground(fgColor);
        
        String bgColor = getParameter("background");
        if (bgColor != null)
            editorPanel.setEquationBackground(bgColor);
        
        String displaystyle = getParameter("displayStyle");
        if (displaystyle != null)
            editorPanel.setDisplayStyle(Boolean.valueOf(displaystyle.toLowerCase()).booleanValue());
        
        String source = getParameter("mathML");
        // An empty mathML parameter counts as missing, and urlEncodedMathML is tried instead. If
        // no source results, an empty math element with a single mrow is loaded.
        if (source == null || source.length() == 0) {
            // check for url encoded math ml
             source = EquationUtilities.getURLDecodedString(getParameter("urlEncodedMathML")); 
        }
        if (source == null)
            source = "<math><mrow></mrow></math>";
        else {
            if (SystemInfo.OS_NAME.startsWith("mac") && SystemInfo.OS_MAJOR_NUMERICAL_VERSION < 10) {
                source = EquationUtilities.unescapeMathML(source);
            }
        }
        // The initial equation is loaded after the style settings above, so it is laid out with
        // the configured point size, colours and display style.
        editorPanel.initDesignViewMathML(source);
        
        String uce = getParameter("enableUnsignedClipboard");
        if (uce != null)
            editorPanel.setUnsignedClipboardEnabled(
                Boolean.valueOf(uce.toLowerCase()).booleanValue());
        
        String hints = getParameter("p2cConversionContext");
        if (hints != null)
            editorPanel.setDefaultContentHints(hints);

        String fn = getParameter("p2cFunctionNames");
        if (fn != null)
            editorPanel.setFunctionNameList(fn);
    }
    
    /** setEditingPreferences
     * @param  spacebar
     * @param  autoStretchy
     * @param  autoItalics
     * @param  autoFunctions
     * @param  greekNormal
     * @param  ddDoubleStruck
     */
    public void setEditingPreferences(int spacebar, boolean autoStretchy,
                                      boolean autoItalics, boolean autoFunctions,
                                      boolean greekNormal, boolean ddDoubleStruck)
    {
        this.spacebarBehavior = spacebar;
        this.autoStretchy = autoStretchy;
        this.autoItalics = autoItalics;
        this.autoFunctions = autoFunctions;
        this.greekNormal = greekNormal; 
        this.ddDoubleStruck = ddDoubleStruck;
        // The fields and the panel are updated together so the getters report what the panel uses.
        // This needs init to have created editorPanel.
        editorPanel.setSpacebarBehavior(spacebar);
        editorPanel.setAutoStretchy(autoStretchy);
        editorPanel.setAutoItalics(autoItalics);
        editorPanel.setAutoFunctions(autoFunctions); 
        editorPanel.setUpperGreekNormal(greekNormal);
        // FontMapper is set through a static call, so this setting applies to every editor in the
        // JVM, not just this applet.
        FontMapper.setDifferentialDDoubleStruck(ddDoubleStruck);
    }

    /** getSpacebarBehavior
     * @return spacebarBehavior
     */
    public int getSpacebarBehavior() { return spacebarBehavior; }
    
    /** getAutoStretchy
     * @return autoStretchy
     */
    public boolean getAutoStretchy() { return autoStretchy; }
    
    /** getAutoItalics
     * @return autoItalics
     */
    public boolean getAutoItalics() { return autoItalics; }

    /** getAutoFunctions
     * @return autoFunctions
     */
    public boolean getAutoFunctions() { return autoFunctions; }

    /** getUpperGreekNormal
     * @return greekNormal
     */
    public boolean getUpperGreekNormal() { return greekNormal; }

    /** getDifferentialDDoubleStruck
     * @return ddDoubleStruck
     */
    public boolean getDifferentialDDoubleStruck() { return ddDoubleStruck; }
    
    /** setToolbarPreferences: does nothing.
     * @param  tbname
     * @param  config
     */
    public void setToolbarPreferences(String tbname, String config) {
    }

    /** getToolbarName
     * @return palToolbarLabel
     */
    public String getToolbarName() {
        // This returns the requested label, even when the panel fell back to its default toolbar.
        return palToolbarLabel;
    }
    
    /** getToolbarConfigFile: always returns an empty string
     * @return
     */
    public String getToolbarConfigFile() {
        return "";
    }
    
    /** loadToolbarConfigFile: always returns an empty string
     * @param tbType
     * @return
     */
    public String loadToolbarConfigFile(int tbType) {
        return "";
    }
    
    /** getSchemeColor
     * @return Color
     */
    public Color getSchemeColor(){
        return UIConstants.MAIN_PANEL_BACKGROUND;
    }

    /** getSchemeColorDark
     * @return Color
     */
    public Color getSchemeColorDark(){
        return UIConstants.BUTTON_PANEL_BACKGROUND;
    }
          
    public void repaintEquation() {
        editorPanel.forceRepaintEquation();
    }
    
    /** Process command based on id
     * @param id
     */
    public void processCommandID(int id){
        editorPanel.processCommandID(id);
    }
    
    /** This method determines whether the auto-linebreaking feature is enabled.
    * @return true if it is enabled; false otherwise.
    */
    public boolean isAutoLinebreakEnabled() { return autoLinebreak; }
    
    /** This method returns the breaking width. 
      * By default, this is 300 pixels.
      * @return the breaking width in pixels.
      */
    public int getLinebreakWidth() { return linebreakWidth; }

    /** This method determines whether displaying the linebreak
      * operator at breaking points is enabled.
      * @return true if it is enabled; false otherwise.
      */
    public boolean isDSILinebreakOpEnabled() { return dsiLinebreakOp; }

    /** This method sets several preferences related to the linebreak feature. 
      * @param autolinebreak If this method sets to true, the auto-linebreaking
      *   feature will be turned on; otherwise, the feature will be turned off.
      * @param linebreakwidth The breaking width for the auto-linebreaking
      *   feature. 
      * @param dsilinebreakop If this method sets to true, the editor will
      *   display the linebreak operator at breaking points.
      */
    public void setLinebreakPreferences(boolean autolinebreak,
                                        int linebreakwidth,
                                        boolean dsilinebreakop) { 
        autoLinebreak = autolinebreak;
        linebreakWidth = linebreakwidth;
        dsiLinebreakOp = dsilinebreakop;

        // The width is passed on unchecked; zero or negative values reach the panel as given.
        editorPanel.setAutoLineBreakEnabled(autoLinebreak);
        editorPanel.setLineBreakWidth(linebreakWidth);
        editorPanel.setDSILinebreakOpEnabled(dsiLinebreakOp);
    }
    
    /** Close ErrorHandler class */
    public void closeErrorHandler(){
        editorPanel.closeErrorHandler();
    }
    
    /** This method adds an item on the toolbar menu.
      * @param tbName
      * @param position The position of the inserted item
      * @param tbType 1 for the palette toolbar, anything else for the tab toolbar.
      */
    public void addToolbarMenuEntry(String tbName, int position, int tbType) {
        // Type 1 means the palette toolbar; any other value means the tab toolbar.
        if (tbType == 1)
            structureMenu.addPalToolbarMenu(tbName, position);
        else
            structureMenu.addTabToolbarMenu(tbName, position);
    }

    /** This method removes a specific item on the toolbar menu.
      * @param tbName
      * @param tbType 1 for the palette toolbar, anything else for the tab toolbar.
      * @return position The index of removed item for success, or -1
      * for failure.
      */
    public int removeToolbarMenuEntry(String tbName, int tbType) {
        // -1 is returned only if the menu's remove call reports it; the value comes straight from
        // structureMenu.
        int pos = -1;
        if (tbType == 1)
            pos = structureMenu.removePalToolbarMenu(tbName);
        else
            pos = structureMenu.removeTabToolbarMenu(tbName);
        return pos;
    }
    
    /** This method returns whether getting equation has ruler.
      * @return If enabling ruler upon getting equation, return true;
      * false otherwise. 
      */    
    public boolean getRulerEnabled() { return rulerEnabled; }
    
    /** Set ruler enabling upon getting equation.
      * @param b If b is true, enabling ruler; otherwise, disabling ruler.
      * By default, ruler is enabled. 
      */
    public void setRulerEnabled(boolean b) {
        // The panel is called only when the value changes. The field is updated after the panel
        // call, so a failing panel call leaves the old value reported.
        if (rulerEnabled != b) {
            editorPanel.setRulerEnabled(b);
            rulerEnabled = b;
        }
    }
    
    /** This method returns the unit of ruler.
      * @return the unit of ruler.
      */    
    public String getRulerUnit() { return rulerUnit; }
    
    /** This method sets the unit of ruler.
      * @param rulerUnit It should be one of "Inches", "Centimeters",
      * "Points" and "Picas". By default, the unit is
      * inches.
      */    
    public void setRulerUnit(String rulerUnit) {
        // Unlike the rulerUnit parameter, the value here is not checked against isValidRulerUnit.
        // A null argument counts as a change and is passed on.
        if (!this.rulerUnit.equals(rulerUnit)) {
            editorPanel.setRulerUnit(rulerUnit);
            this.rulerUnit = rulerUnit;
        }
    }
    
    /** This method returns whether foreign markup is displayed 
      *	with non-MathML fragments.
      * @return true if MathML is mixed with some non-MathML 
      * elements and it is displayed in the editor; false
      * otherwise.
      */
    public boolean getDisplayNonMML() { return displayNonMML; }

    /** This method sets whether foreign markup fragments will 
      * be displayed in the editor. 
      * By default, it is set to false.
      * @param b If b is true, display foreign markup fragments;
      * otherwise, ignore these fragments.
      */
    public void setDisplayNonMML(boolean b) {
        if (displayNonMML != b) {
            editorPanel.setDisplayNonMML(b);
            displayNonMML = b;
        }
    }
    
    /** This method returns the general rule to display foreign markup
      * fragments in the editor. 
      * @return the display type.
      */		
    public int getNonMMLDisplayTypes() { return nonMMLDisplayTypes; }

    /** This method sets the general rule to display foreign
      * markup fragments in the editor. By default, it is set 
      * to 0.
      * @param i the display type.
      */
    public void setNonMMLDisplayTypes(int i) {
        if (nonMMLDisplayTypes != i) {
            editorPanel.setNonMMLDisplayTypes(i);
            nonMMLDisplayTypes = i;
        }
    }
    
    /** This method returns whether a warning message box
      * pops up showing that there is an un-supported element
      * in the editor.
      * @return true if there is one; false otherwise.
      */
    public boolean getDisplayFMWarning() { return showForeignMarkupWarning; }
    
    /** This method sets whether a warning message box pops
      * up informing the user that the current MathML is 
      * mixed with some non-MathML elements and they may not 
      * be displayed correctly in the editor.
      * @param b If b is true, display a warning. By default,
      * a message will be shown.
      */
    public void setDisplayFMWarning(boolean b) {
        if (showForeignMarkupWarning != b) {
            editorPanel.setDisplayFMWarning(b);
            showForeignMarkupWarning = b;
        }
    }
    
    /** Get the entire MathML thing. The returned value
      * is in the type <b>"<i>Equation</i>"</b>. 
      * @return the MathML object.
      */    
    public Equation getMathMLDocument() {
        return editorPanel.getMathMLDocument();
    }
    
    /** Get the entire MathML in URL encoded format. The returned value
      * is in the type <b>"<i>String</i>"</b>. 
      * @return the url encoded formatted string of the MathML object.
      */        
    public String getURLEncodedMathML() {
        return EquationUtilities.getURLEncodedMathML(editorPanel.getMathMLDocument());
    }
    
    /** Get the entire MathML in content form and in URL encoded format. 
      * The returned value is in the type <b>"<i>String</i>"</b>. 
      * @return the url encoded formatted string of the MathML object in content format.
      */        
    public String getURLEncodedContentMathML() {
        return EquationUtilities.getURLEncodedContentMathML(editorPanel.getMathMLDocument());
    }    
    
    /** Get the entire MathML in double-escaped format. The returned value
      * is in the type <b>"<i>String</i>"</b>. 
      * @return the double-escaped formatted string of the MathML object.
      */        
    public String getDoubleEscapedMathML() {
        return EquationUtilities.getDoubleEscapedMathML(editorPanel.getMathMLDocument());
    }
    
    /** Get the entire MathML in content form and in double-escaped format. 
      * The returned value is in the type <b>"<i>String</i>"</b>. 
      * @return the double-escaped formatted string of the MathML object in content format.
      */            
    public String getDoubleEscapedContentMathML() {
        return EquationUtilities.getDoubleEscapedContentMathML(editorPanel.getMathMLDocument());
    }
    
    /** Get the entire MathML in packed format. The returned value
      * is in the type <b>"<i>String</i>"</b>.
      * @return the packed formatted string of the MathML object.
      */                
    public String getPackedMathML() {
        return EquationUtilities.getPackedMathML(editorPanel.getMathMLDocument());
    }
    
    /** Get the entire MathML in content form and in packed format. 
      * The returned value is in the type <b>"<i>String</i>"</b>. 
      * @return the packed formatted string of the MathML object in content format.
      */                
    public String getPackedContentMathML() {
        return EquationUtilities.getPackedContentMathML(editorPanel.getMathMLDocument());
    }
    
    /** Get the entire MathML. 
      * The returned value is in the type <b>"<i>String</i>"</b>. 
      * @return the formatted string of the MathML object.
      */                       
    public String getMathML() {
        return EquationUtilities.getMathML(editorPanel.getMathMLDocument());
    }
    
    /** Get the entire MathML in content form. 
      * The returned value is in the type <b>"<i>String</i>"</b>. 
      * @return the formatted string of the MathML object in content form.
      */                              
    public String getContentMathML() {
        return EquationUtilities.getContentMathML(editorPanel.getMathMLDocument());
    }
    
    /** Get the formatted MathML. 
      * The returned value is in the type <b>"<i>String</i>"</b>. 
      * @param markupType the markup representation type. 
      * @param formatLevel the format level.
      * @param namespaceAttr xmlns attribute.
      * @param namespacePrefix if the value of namespaceAttr is true then put this in the xmlns attribute.
      * @param characterType the character type.
      * @return the formatted string of the MathML object.
      */                              
    public String getFormattedMathML(int markupType, int formatLevel, boolean namespaceAttr,
                                     String namespacePrefix, int characterType) {
        return EquationUtilities.getFormattedMathML(editorPanel.getMathMLDocument(),
                                                    markupType, formatLevel, namespaceAttr,
                                                    namespacePrefix, characterType, false);
    }

    /** Get a formatted representation of the selected portion of the equation. 
      * The returned value is in the type <b>"<i>String</i>"</b>. 
      * @param markupType the markup representation type.
      * @param formatLevel the format level.
      * @param namespaceAttr xmlns attribute.
      * @param namespacePrefix If namespaceAttr is set 
      * to true, this parameter refers to the namespace prefix in the xmlns
      * attribute.
      * @param characterType the character type.
      * @return the formatted string of the selection.
      */                              
    public String getFormattedMathMLSelection(int markupType, int formatLevel,
                                              boolean namespaceAttr,
                                              String namespacePrefix,
                                              int characterType) {
        return EquationUtilities.getFormattedMathML(editorPanel.getMathMLDocument(),
                                                    markupType, formatLevel, namespaceAttr,
                                                    namespacePrefix, characterType, true);
    }
    
    /** Get a representation of the selected portion of the equation in default
      * format. The format of this representation is the same as would be 
      * returned from getFormattedMathMLSelection(0, 0, false, "", 0).
      * @return the default representation of the selection in MathML format.
      */                              
    public String getSelection() {
        // The last argument true formats only the selection; getFormattedMathML passes false for
        // the whole equation.
        return EquationUtilities.getFormattedMathML(editorPanel.getMathMLDocument(),
                                                    0, 0, false,
                                                    "", 0, true);
    }
    
    /** Get a representation of the selected portion of the equation in Content
      * Markup format. The format of this representation is the same as would be 
      * returned from getFormattedMathMLSelection(2, 0, false, "", 0).
      * @return the Content markup representation of the selection.
      */                              
    public String getContentSelection() {
        // The same as getSelection, but with markup type 2, the Content markup form.
        return EquationUtilities.getFormattedMathML(editorPanel.getMathMLDocument(),
                                                    2, 0, false,
                                                    "", 0, true);
    }
    
    /** Get the screen point size for the equation
    * @return the point size
    */
    public int getPointSize() {
        // The panel stores the size in internal DPI; it is converted back to screen points here,
        // mirroring setPointSize.
        return BoxUtilities.internalToScreenDPI(editorPanel.getPointSize());
    }
    
    /** Set the equation point size for the screen.
    * @param size the new point size
    */
    public void setPointSize(int size) {
        editorPanel.setPointSize(BoxUtilities.screenToInternalDPI(size));
        editorPanel.repaintEquation();
    }
    
    /** Pass the syntax highlighting setting to the editor.
     */
    public void highlightSyntax(boolean b) {
        editorPanel.highlightSyntax(b);
    }
    
    /** This method defines the message to display when the equation editor is empty.
    * @param msg The prompt string
    */
    public void setPromptString(String msg) {
        editorPanel.setPromptString(msg);
    }
    
    /**Generate an Image of the equation.
    * @return an image of the equation
    */
    public Image getEquationImage() {
        return editorPanel.getEquationImage();
    }
    
    /**Generate an Image of the equation at the desired point size.
    * @param pointSize the point size of the image
    * @return an image of the equation
    */
    public Image getEquationImage(int pointSize) {
        return editorPanel.getEquationImage(pointSize);
    }

    /** Generate an image of the equation at the desired point size with the given background color.
    *
    * @param pointSize the point size of the image
    * @param bgColor the background color
    * @return an image of the equation
    **/
    public Image getEquationImage(int pointSize, String bgColor) {
        return editorPanel.getEquationImage(pointSize, bgColor);
    }
	
	/** Generate an image of the equation using the size for the display,
	* foreground, background, horizontal alignment, vertical alignment,
	* border, linebreak width, width, and height.
	*
	* @param DPI the point size of the image
	* @param renderDPI the resolution
	* @param fgColor the foreground color
	* @param bgColor the background color
	* @param halign the horizontal alignment
	* @param valign the vertical alignment
	* @param border the border
	* @param linebreakWidth the linebreak width
	* @param maxWidth the width
	* @param maxHeight the height
	* @return an image of the equation
	**/
	public Image getEquationImage(int DPI, int renderDPI, String fgColor, String bgColor, String halign, String valign,
								  int border, int linebreakWidth, int maxWidth, int maxHeight) {
		return editorPanel.getEquationImage(DPI, renderDPI, fgColor, bgColor, halign, valign,
											border, linebreakWidth, maxWidth, maxHeight);
	}
    
    /** Reset internal clip board, state, and current equation
    */
    public void clearEquation() {
        // Clipboard, then editor state, then the equation are reset, in that order.
        editorPanel.resetClipboard();
        editorPanel.resetState();
        editorPanel.clearCurrentEquation();
    }
    
    /** Check whether equation is empty
    * @return true if empty
    */
    public boolean isEquationEmpty() {
        return EquationUtilities.isEquationEmpty(editorPanel.getMathMLDocument());
    }
    
    
    /** Set the equation to the specified string. 
    * @param mathml the MathML representation to set in the equation
    */
    public void setMathML(String mathml) {
        // Before init, or when the license check failed, the MathML is silently ignored.
        if (hasLicense) // if no license, don't set MathML
            editorPanel.setMathML(mathml);
    }
    
    /** Set the equation to the specified URL encoded string. 
    * @param mml the MathML representation in URL encoded format to set in the equation
    */
    public void setURLEncodedMathML(String mml) {
        // The URL-encoded text is decoded first, then handled like setMathML.
        editorPanel.setMathML(EquationUtilities.getURLDecodedString(mml));
    }
    
    /** Insert the specified string into the equation at the current insertion point
    * @param mathml the MathML representation to insert into the equation
    */
    public void insertMathMLAtCursor(String mathml) {
        editorPanel.insertMathMLAtCursor(mathml);
    }

    /** Return the height to use for the JApplet for the
    * current equation and point size.
    * @return the height
    */
    public int getAppletHeight() {
        return editorPanel.getAppletHeight();
    }

    /** Return the applet height to use for the current equation and the given point size.
    * @param  pointSize the point size used to compute the height
    * @return the height
    */
    public int getAppletHeightAt(String pointSize) {
        // 18 is replaced whenever parsing succeeds. On a bad number, the height at the current
        // point size is returned instead, and a message goes to standard output.
        int pt = 18;
        try {
            pt = Integer.parseInt(pointSize);
        }
        catch (Exception e) {
            System.out.println(Messages.getString("Number format is wrong, return applet height at current point size."));
            return editorPanel.getAppletHeight();
        }
        // The screen point size is converted to internal DPI, as everywhere the panel takes a
        // size.
        return editorPanel.getAppletHeight(BoxUtilities.screenToInternalDPI(pt));
    }
    
    public int getPreferredHeight() {
        return editorPanel.getPreferredHeight();
    }

    public int getPreferredHeightAt(String pointSize) {
        int pt = 18;
        try {
            pt = Integer.parseInt(pointSize);
        }
        catch (Exception e) {
            System.out.println(Messages.getString("Number format is wrong, return equation height at current point size."));
            return editorPanel.getPreferredHeight();
        }
        return editorPanel.getPreferredHeight(BoxUtilities.screenToInternalDPI(pt));
    }

    public int getPreferredWidth() {
        return editorPanel.getPreferredWidth();
    }

    public int getPreferredWidthAt(String pointSize) {
        int pt = 18;
        try {
            pt = Integer.parseInt(pointSize);
        }
        catch (Exception e) {
            System.out.println(Messages.getString("Number format is wrong, return equation width at current point size."));
            return editorPanel.getPreferredWidth();
        }
        return editorPanel.getPreferredWidth(BoxUtilities.screenToInternalDPI(pt));
    }

    public int getPreferredAscent() {
        return editorPanel.getPreferredAscent();
    }

    public int getPreferredAscentAt(String pointSize) {
        int pt = 18;
        try {
            pt = Integer.parseInt(pointSize);
        }
        catch (Exception e) {
            System.out.println(Messages.getString("Number format is wrong, return equation ascent at current point size."));
            return editorPanel.getPreferredAscent();
        }
        return editorPanel.getPreferredAscent(BoxUtilities.screenToInternalDPI(pt));
    }

    /** Get the foreground color of the equation
    * @return the foreground color
    */
    public String getForegroundColor() {
        return editorPanel.getEquationForeground();
    }
    
    /** Set the foreground color of the equation
    * @param fgColor the foreground color
    */
    public void setForegroundColor(String fgColor)  {
        editorPanel.setEquationForeground(fgColor);
    }

    /** Get the background color of the equation
    * @return the background color
    */
    public String getBackgroundColor() {
        return editorPanel.getEquationBackground();
    }
    
    /** Set the background color of the equation
    * @param bgColor the background color
    */
    public void setBackgroundColor(String bgColor)  {
        editorPanel.setEquationBackground(bgColor);
    }
    
    /** Get current display style setting.
    * @return the display style setting 
    */
    public boolean getDisplayStyle() {
        return editorPanel.getDisplayStyle();
    }
    
    /** Set current display style setting.
    * @param b represents the display style setting  
    */
    public void setDisplayStyle(boolean b) {
        editorPanel.setDisplayStyle(b);
    }
    
    /** Get current version of the applet */
   public String getVersion(){
      return VersionInfo.getVersion();
   }
    
    /**
     * Return: The common functions list separated by "," in a string.
     */
    public String getCommonFunctionsList() {
        return FunctionsRecognizedDialog.getCommaSepList();
    }
    
    /** Set the common functions list feature.
     *  Precondition: The functions list, split by "," in a String.
     */
    public void setCommonFunctionsList(String list) {
        FunctionsRecognizedDialog.readFunctionsFromString(list);
    }

    /** Set the toolbar to the specified markup.
      *
      *@param  markup         the toolbar markup in string
      */
    public void setToolbarMarkup(String markup){
        editorPanel.setToolbarString(markup);
    }

    /**This method sets the help type and the help file.
     *@param helpType
     *        the help type
     *@param helpPath
     *        html file path including host such as: "http://help.example" or jar file name such as: "myhelp.jar"
     */    
     public void setHelp(int helpType, String helpPath) {
         HelpInfo.setHelpType(helpType, helpPath);
     }
    
    /** Set the default status with the specific message
     * @param msg
     */
    public void setDefaultStatus(String msg){
        handler.setDefaultStatus(msg);
    }

  /** Set the default font, point size, and colors that should be used for new equations.
   * @param fontname          Font name
   * @param points            Point size
   * @param fgColor           Foreground color
   * @param bgColor           Background color
   */
    public void setDefaultEquationStyle(String fontname, int points, String fgColor, String bgColor) {
        editorPanel.setDefaultEquationStyle(fontname, points, fgColor, bgColor);
    }
    
    /** Sets the default font that should be used for new equations.
    * @param font The font to be specfied
    */
    public void setDefaultEquationFont(Font font){
        FontBroker.setDefaultFont(font);
        // The font's size goes to the panel with the screen-to-internal conversion used by
        // setPointSize.
        editorPanel.setPointSize(BoxUtilities.screenToInternalDPI(font.getSize()));
    }
    
    /** This method returns the screen font size. 
      * @return the screen font size. 
      */    
    public int getScreenFontSize() {
        return editorPanel.getScreenFontSize();
    }
    
    public void refresh()
   {
        editorPanel.clearSelection();
        editorPanel.repaintAll();
        editorPanel.renewFocus();
    }

    protected void clearUndoStack() {
        if (editorPanel != null) {
            editorPanel.eqClearUndoInfo();
            editorPanel.disableUndoMenu();
        }
    }

   /** Show about box */
   protected void showAboutBox() {
      if (aboutBox == null) {
         // Walks up the parent chain to the first Frame, which becomes the about box's owner. Both
         // the box and its frame are cached after the first call.
         for (hostFrame = getParent(); !(hostFrame instanceof Frame) && hostFrame != null; hostFrame = hostFrame.getParent())
            ;
         aboutBox = new StructureEditorAboutBox ((Frame)hostFrame);
      }

      Rectangle r1 = hostFrame.getBounds ();
      Rectangle r2 = aboutBox.getBounds ();
      // Centres the box over the host frame, whose bounds are already in screen coordinates. For
      // example, a frame at x 0 that is 800 wide and a box 300 wide give an x of 250.
      aboutBox.setLocation(r1.x + (r1.width - r2.width) / 2,
                           r1.y + (r1.height - r2.height) / 2);
      aboutBox.setVisible (true);
   }
    
    private boolean isPredefinedPalToolbarName(String pal) {
        if (pal.equals("#standard") || pal.equals("#mathflow_standard") ||
            pal.equals("#mathflow_standard_onerow") || pal.equals("#mathflow_standard_tworow") ||
            pal.equals("#extrasymbols") || pal.equals("#basic") ||
            pal.equals("#websafe"))
            return true;
        return false;
    }
    
    private boolean isPredefinedTabToolbarName(String tab) {
        if (tab.equals("#standard") || tab.equals("#mathflow_standard_tab"))
            return true;
        return false;
    }
    
    private boolean isValidRulerUnit(String unit) {
        if (unit != null && unit.length() > 0 && (unit.equals("Inches") ||
            unit.equals("Centimeters") || unit.equals("Points") ||
            unit.equals("Picas")))
            return true;
        else
            return false;
    }

    /**
     * Repaints the panel after a resize and closes open toolbar submenus after a move, but only
     * while the panel is visible.
     */
    private class EFCAdapter extends ComponentAdapter {
        public void componentResized(ComponentEvent e) {
            if (editorPanel.isVisible())
                editorPanel.repaintAll();
        }
        
        public void componentMoved(ComponentEvent e) {
            if (editorPanel.isVisible())
                editorPanel.hideToolbarSubMenus();
        }
    }
    
    private class MyEditorPanel extends StructureEditorPanel {
		private static final long serialVersionUID = 1L;
		MyEditorPanel(Handler handler, StructureConfigurationInfo configInfo) {
            super(handler, configInfo);
        }
        
        protected void showAboutBox() {
            StructureEditorApplet.this.showAboutBox();
        }

        /**
         * Switching to source view installs the source menubar after the panel has switched.
         */
        protected void designToSourceView() {
            super.designToSourceView();
            StructureEditorApplet.this.setJMenuBar(StructureEditorApplet.this.sourceMenubar);
        }
        
        /**
         * The undo stack is cleared after returning from source view. The design menubar is
         * restored only when the source was valid MathML; otherwise the source menubar stays.
         */
        protected void sourceToDesignView() {
            super.sourceToDesignView();
            StructureEditorApplet.this.clearUndoStack();
            if (isValidMathML)
                StructureEditorApplet.this.setJMenuBar(StructureEditorApplet.this.designMenubar);
        }
    }
    
    private class MyStructureEditorMenu extends StructureEditorJMenu {        

        public MyStructureEditorMenu(JApplet owner, StructureEditorPanel editorPanel) {
            super(owner, editorPanel);         
        }

        /**
         * The applet builds no File menu.
         */
        protected boolean makeFileMenu(Font font) {
            return false;
        }

        /**
         * Adds a "Clear Current Equation" item (mnemonic N) after the inherited Edit items. It
         * calls eqNew on the panel.
         */
        protected void makeEditMenu(Font font) {
            super.makeEditMenu(font);
            
            JMenuItem jmi = new JMenuItem(Messages.getString("Clear Current Equation"));
            jmi.setMnemonic('N');
            jmi.setFont(font);
            jmi.setBackground(UIConstants.MAIN_PANEL_BACKGROUND);
            jmi.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    editorPanel.eqNew();
                }
            });
            editMenu.add(jmi);
        }
    }
}
