/*
 * Shows a document-modal Swing dialog that hosts a style editor panel, and only builds its
 * interface once a license check has passed. Each constructor sets the product version if needed,
 * stores the host, config and options, runs checkLicense (which throws on failure), and then runs
 * init. The preference fields are state shared by several methods: readExportOptions fills them,
 * initUI and updateEditorPanel push them into the panel, the public setters change both the field
 * and the panel, and writeExportOptions saves them when the dialog closes. callbackInfo records
 * the outcome that callers read back, and it also blocks the public accessors while the instance
 * counts as unlicensed.
 */
package com.telberen.mathflow.sdk.editor;

import com.telberen.koij.SystemInfo;
import com.telberen.mathflow.sdk.license.LicenseConstants;
import com.telberen.mathflow.sdk.license.LicenseException;
import com.telberen.mathflow.sdk.license.LicenseInterface;
import com.telberen.mathflow.sdk.license.LicenseSource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import welmefen.app.Handler;
import welmefen.app.StyleConfigurationInfo;
import welmefen.app.StyleEditorPanel;
import welmefen.constants.AttributeConstants;
import welmefen.constants.CommandIDConstants;
import welmefen.constants.FontMapper;
import welmefen.constants.PreferenceConstants;
import welmefen.constants.UIConstants;
import welmefen.editor.EditTopWindow;
import welmefen.editor.FunctionsRecognizedDialog;
import welmefen.editor.StyleEditorJMenu;
import welmefen.fonts.FontBroker;
import welmefen.fonts.StylesManager;
import welmefen.resources.Messages;
import welmefen.util.ApplicationInfo;
import welmefen.util.BoxUtilities;
import welmefen.util.DSIProductInfo;
import welmefen.util.EquationUtilities;
import welmefen.util.HelpInfo;
import welmefen.util.MathFlowStandardButton;
import welmefen.util.OptionsInfo;
import welmefen.util.UIManager;

/**
 * Callers learn how editing ended through getCallbackInfo, and read the result through
 * getFormattedMathML or getEquationImage; the implemented constant interfaces supply the bare
 * constant names used below.
 */
public class StyleEditorDialog extends JDialog implements EditTopWindow,AttributeConstants,CommandIDConstants,LicenseConstants
{
    static {
        // Runs once when the class loads, so the look and feel is installed before any dialog
        // instance builds components.
        UIManager.initMathFlowLookAndFeel();
    }
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Created in init with this dialog as its first parameter; it stays null if init returns
     * early, and setDefaultStatus calls it directly.
     */
    private Handler hl;
    /**
     * Passed unchanged to the editor panel in initUI.
     */
    private Object host;
    /**
     * The same instance is queried in checkLicense and used again in closeEditorWindow to check
     * the "StyleEditor" license back in.
     */
    private LicenseSource licenseSource;
    
    private StyleEditorPanel editorPanel;
    private StyleEditorJMenu styleMenu;
    private StyleEditorAboutBox aboutBox;
    
    // default preference values
    //
    // -- toolbar --
    private String toolbarName = "#standard";
    /**
     * Stays empty until a stored "toolbarfile" option or a successful setToolbarPreferences call
     * replaces it.
     */
    private String toolbarConfigFile = "";
    /**
     * Sets the start folder for loadToolbarConfigFile, which overwrites it after each approved
     * choice, so the folder last used is saved on close.
     */
    private String toolbarDirectory = PreferenceConstants.DEFAULT_PAL_TOOLBAR_DIRECTORY;
    
    // -- color --
    private final String default_backcolor_str = "#ffffff";
    private final String default_forecolor_str = "#000000";
    
    // -- size --
    private final Dimension default_size = new Dimension(700,400);
    
    // -- position --
    private final Point default_position = new Point(10,10);
    
    // -- export options --
    private String bgcolorString = default_backcolor_str;
    private String fgcolorString = default_forecolor_str;
    /**
     * Starts as the same Dimension as default_size, not a copy.
     */
    private Dimension initialSize = default_size;
    /**
     * Starts as the same Point as default_position; readExportOptions changes x and y in place, or
     * swaps in PreferenceConstants.DEFAULT_POSITION.
     */
    private Point initialPosition = default_position;

    // -- parsing options --
    private int spacebarBehavior = 0;
    private boolean autoStretchy = true;
    private boolean autoItalics = true;
    private boolean autoFunctions = true;
    private boolean greekNormal = true;
    private boolean ddDoubleStruck = false;

    // -- zoom option --
    private int zoomIndex = StyleEditorPanel.DEFAULT_ZOOM_INDEX;
    
    // -- line-breaking definitions
    private boolean autoLinebreak = true;
    /**
     * Line-break width used until a valid "linebreakwidth" option replaces it.
     */
    private int linebreakWidth = 300;
    private boolean dsiLinebreakOp = false;
    
    // -- callback for exit
	private int callbackInfo = 2;
	
    /**
     * Possible results of getCallbackInfo once the dialog has closed; -1 is the fourth value,
     * returned while the dialog is licensed and open.
     */
    public static final int CANCELED = 0;
    public static final int COMPLETED = 1;
    public static final int NO_LICENSE = 2;

    // error string
    private String errorString = "";

    // preference file
    private OptionsInfo optionsInfo;

    private StyleConfigurationInfo configInfo;

    // default preference file
    private static final String PREF_FILEDIR = ApplicationInfo.USER_HOME;
    /**
     * Joined to the user home folder with the platform separator to form the DEFAULT_OPTIONS file
     * path.
     */
    private static final String PREF_FILENAME = ".stylerc2";
    
    /**
     * lastSend, sendInterval and userTime are only carried through: read from the options file and
     * written back, with defaults filled in on write when absent.
     */
    private String lastSend;
    private String sendInterval;
    private Long userTime;
    
    /**
     * Static, so every dialog built without its own OptionsInfo reads from and writes to this one
     * shared instance.
     */
    private static final OptionsInfo DEFAULT_OPTIONS = new OptionsInfo(
        PREF_FILEDIR+File.separatorChar+PREF_FILENAME
    );
    
    /**
     * Shared configuration used by every constructor that takes no StyleConfigurationInfo.
     */
    private static final StyleConfigurationInfo DEFAULT_CONFIG = new StyleConfigurationInfo();

    public StyleEditorDialog(JFrame owner, Object host, String licenseString, int licenseType) throws LicenseException {
    	// The shorter constructors all pass DEFAULT_CONFIG and/or DEFAULT_OPTIONS to the full
    	// constructor for the same owner type.
    	this(owner, host, licenseString, licenseType, DEFAULT_CONFIG, DEFAULT_OPTIONS);
    }

    public StyleEditorDialog(JFrame owner, Object host, String licenseString, int licenseType,
    	    StyleConfigurationInfo configInfo) throws LicenseException {
        this(owner, host, licenseString, licenseType, configInfo, DEFAULT_OPTIONS);
    }
    
    public StyleEditorDialog(JFrame owner, Object host, String licenseString, int licenseType,
            OptionsInfo options) throws LicenseException {
        this(owner, host, licenseString, licenseType, DEFAULT_CONFIG, options);
    }
    
    /**
     * Order matters: the license is checked before init, so when checkLicense throws, the
     * exception reaches the caller and no panel, menu or preferences are ever set up.
     */
    public StyleEditorDialog(JFrame owner, Object host, String licenseString, int licenseType,
            StyleConfigurationInfo configInfo, OptionsInfo options) throws LicenseException {
        super(owner,"",Dialog.ModalityType.DOCUMENT_MODAL);
        
        // set product version if the caller has not set it
        if(DSIProductInfo.getProduct() == -1) {
            DSIProductInfo.setVersionInfo(6, 0);
        }
        
        this.host = host;
        this.configInfo = configInfo;
        optionsInfo = options;
        
        licenseSource = new LicenseSource(licenseString, licenseType);
        
        checkLicense(licenseSource);
        
        // license OK - initialize GUI
        init();
    }

    public StyleEditorDialog(JDialog owner, Object host, String licenseString, int licenseType) throws LicenseException {
        this(owner, host, licenseString, licenseType, DEFAULT_CONFIG, DEFAULT_OPTIONS);
    }

    public StyleEditorDialog(JDialog owner, Object host, String licenseString, int licenseType,
            StyleConfigurationInfo configInfo) throws LicenseException {
        this(owner, host, licenseString, licenseType, configInfo, DEFAULT_OPTIONS);
    }
    
    public StyleEditorDialog(JDialog owner, Object host, String licenseString, int licenseType,
            OptionsInfo options) throws LicenseException {
        this(owner, host, licenseString, licenseType, DEFAULT_CONFIG, options);
    }

    /**
     * Same sequence as the JFrame-owner constructor; only the owner type passed to JDialog
     * differs.
     */
    public StyleEditorDialog(JDialog owner, Object host, String licenseString, int licenseType,
            StyleConfigurationInfo configInfo, OptionsInfo options) throws LicenseException {
        super(owner,"",Dialog.ModalityType.DOCUMENT_MODAL);
        
        // set product version if the caller has not set it
        if(DSIProductInfo.getProduct() == -1) {
            DSIProductInfo.setVersionInfo(6, 0);
        }
        
        this.host = host;
        this.configInfo = configInfo;
        optionsInfo = options;
        
        licenseSource = new LicenseSource(licenseString, licenseType);
        
        checkLicense(licenseSource);
        
        // license OK - initialize GUI
        init();
    }

	/**
	 * Only status 3 passes. Status 0 throws "invalid", status 2 throws "could not be checked out",
	 * and every other value (for example 1 or 4) throws "expired", with 1 instead of 0 as the
	 * exception's second argument. Each failure also sets callbackInfo and errorString before
	 * throwing.
	 */
	private void checkLicense(LicenseSource licenseSource) throws LicenseException {
        
		// on license check error - set error msg and callbackInfo and throw an
        // exception to the caller

        int licenseStatus = licenseSource.getLicenseInstance().getLicenseStatus("StyleEditor");
        LicenseException einv, enav, eexp;
        
		switch(licenseStatus) {
		case 0:
            callbackInfo = NO_LICENSE;
            errorString = Messages.getString("The license for {0} is invalid", "Style Editor") + "\n";
            einv = new LicenseException(errorString, 0);
            throw einv;
        case 2:
            callbackInfo = NO_LICENSE;
        	errorString = Messages.getString("The license for {0} could not be checked out", "Style Editor") + "\n";
            enav = new LicenseException(errorString, 0);
            throw enav;
        case 3:
            // -1 is kept apart from CANCELED, COMPLETED and NO_LICENSE so that an open, licensed
            // dialog matches none of the outcome constants.
            callbackInfo = -1;
            break;
        default:
            callbackInfo = NO_LICENSE;
        	errorString = Messages.getString("The license for {0} has expired", "Style Editor") + "\n";
            eexp = new LicenseException(errorString, 1);
            throw eexp;
		}
		
	}

	/**
	 * readExportOptions must run before initUI, because initUI sizes and places the window from
	 * initialSize and initialPosition and pushes the loaded fields into the panel.
	 */
	private void init() {
        
        // license check error: do nothing
        if(callbackInfo == NO_LICENSE) {
            return;
        }

        // The Windows menu font and color setup runs only when the numeric Java version is at
        // least 1.2 and the OS name starts with lowercase "windows".
        if (SystemInfo.JAVA_NUMERICAL_VERSION >= 1.2) {
            if (SystemInfo.OS_NAME.startsWith("windows")) {
                UIConstants.initWindowsMenuFont();
                UIConstants.initWindowsMenuColor();
            }
        }
        // The mapping file is looked up in the preference folder before any editor component is
        // created.
        FontBroker.setFontMappingFile(ApplicationInfo.getPrefDir()+"FontMapping.opt");
        FontBroker.setFontModel(FontBroker.PREFER_SYSTEM_FONTS);
        
        hl = new Handler();
        hl.setParameters(this, null);

        // read previously stored options
        readExportOptions();

        initUI();
    }

    /**
     * The panel comes from the overridable factory and is then replaced by what
     * getContentPane(this) returns. updateEditorPanel and the menu setup must both come after that
     * swap so they act on the panel that is actually displayed.
     */
    private void initUI() {
        setTitle("MathFlow Style Editor");
        setFont(UIConstants.EDITOR_FONT);
        
        Container contentpane = getContentPane();
        contentpane.setLayout(new BorderLayout());
        
        editorPanel = createEditorPanel();
        // The cast throws ClassCastException if getContentPane returns anything other than a
        // StyleEditorPanel.
        editorPanel = (StyleEditorPanel)editorPanel.getContentPane(this);
        editorPanel.setHost(host);
        updateEditorPanel();
        
        contentpane.add(editorPanel, BorderLayout.CENTER);
        
        // The OK/Cancel row is added only when the configuration asks for it; without it, closing
        // the window or the panel's eqQuit still ends editing.
        if(configInfo.includeButtons()) {
	        JPanel buttonPanel = createButtonPanel();
	        buttonPanel.setBackground(UIConstants.MAIN_PANEL_BACKGROUND);
	        contentpane.add(buttonPanel, BorderLayout.SOUTH);
        }
        
        // This static Swing default turns off lightweight popups for JPopupMenus created
        // afterwards anywhere in the JVM, not just in this dialog.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);
        // createEditorMenu receives editorPanel, so it has to run after the panel field holds its
        // final value.
        styleMenu = createEditorMenu();
        styleMenu.initMenu(UIConstants.MENU_FONT);
        editorPanel.setEditorMenu(styleMenu);

        // Size and position come from readExportOptions, or from the defaults when no option was
        // stored.
        setSize(initialSize);
        setLocation(initialPosition);

        // MouseListener - for hiding toolbar submenus
        addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                editorPanel.hideToolbarSubMenus();
            }
        });

        // FocusListener - for transporting the focus to equation component.
        addFocusListener(new FocusAdapter() {
            public void focusGained(final FocusEvent e) {
                editorPanel.renewFocus();
            }
        });

        addWindowListener(new EFWAdapter());
        addComponentListener(new EFCAdapter());
        
        // The close box therefore does nothing by itself; EFWAdapter.windowClosing decides between
        // OK and Cancel, and that path saves the options and disposes the dialog.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    }

    /**
     * Subclasses can override this factory; the default MyEditorPanel sends eqQuit to the OK path
     * and the About request to this dialog.
     */
    protected StyleEditorPanel createEditorPanel() {
    	return new MyEditorPanel(hl, configInfo, optionsInfo);
    }

    protected StyleEditorJMenu createEditorMenu() {
        return new StyleEditorJMenu(this, editorPanel);
    }
    
    /**
     * Copies every stored editing, zoom, toolbar and line-break field into the panel in one step,
     * so the panel matches what was loaded.
     */
    private void updateEditorPanel() {
        editorPanel.setToolbarNameAndConfig(toolbarName, toolbarConfigFile);
        editorPanel.setZoomIndex(zoomIndex);
        editorPanel.setSpacebarBehavior(spacebarBehavior);
        editorPanel.setAutoStretchy(autoStretchy);
        editorPanel.setAutoItalics(autoItalics);
        editorPanel.setAutoFunctions(autoFunctions);
        editorPanel.setUpperGreekNormal(greekNormal);
        // Unlike the other settings, this one goes to the static FontMapper rather than to the
        // panel.
        FontMapper.setDifferentialDDoubleStruck(ddDoubleStruck);
        editorPanel.setAutoLineBreakEnabled(autoLinebreak);
        editorPanel.setLineBreakWidth(linebreakWidth);
        editorPanel.setDSILinebreakOpEnabled(dsiLinebreakOp);
    }

    /**
     * Both buttons go through the same methods as window closing and eqQuit, so every way of
     * ending an edit sets callbackInfo and closes through closeEditorWindow.
     */
    private JPanel createButtonPanel() {
        JPanel p = new JPanel();
        JButton okButton = new MathFlowStandardButton(Messages.getString("OK"));
        JButton cancelButton = new MathFlowStandardButton(Messages.getString("Cancel"));
        p.add(okButton);
        p.add(cancelButton);
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed();
            }
        });
        return p;
    }
    
    /**
     * Showing an unlicensed dialog displays errorString instead and returns; hiding always goes
     * through to JDialog.
     */
    public void setVisible(boolean visible) {
        if(visible && callbackInfo == NO_LICENSE) {
            JOptionPane.showMessageDialog(this, errorString, Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        super.setVisible(visible);
    }
    
    /**
     * returnToNormalMode runs before callbackInfo is set and the window closes, so the panel
     * leaves any special mode first.
     */
    void cancelButtonActionPerformed() {
    	editorPanel.returnToNormalMode();
    	callbackInfo = CANCELED;
		closeEditorWindow();
    }

    /**
     * An empty equation counts as CANCELED even after OK, so a caller that sees COMPLETED knows
     * there is content to read.
     */
    void okButtonActionPerformed() {
    	editorPanel.returnToNormalMode();
    	if (EquationUtilities.isEquationEmpty(editorPanel.getMathMLDocument()))
    		callbackInfo = CANCELED;
    	else
    		callbackInfo = COMPLETED;
		closeEditorWindow();
    }
    
    /**
     * The license is checked in first, then the options and functions are saved, then the dialog
     * is disposed. Saving before dispose matters because writeExportOptions reads the panel's zoom
     * index and uses this dialog as the parent of its error messages.
     */
    protected void closeEditorWindow() {
        // check in licenses
        LicenseInterface license = licenseSource.getLicenseInstance();
        if(license != null) {
            license.checkInLicense("StyleEditor");
        }
        writeExportOptions();
        dispose();
    }

    /**
     * Sets user preferences concerning editing functions
     *
     * @param spacebar
     * @param autoStretchy
     * @param autoItalics
     * @param autoFunctions
     * @param greekNormal
     * @param ddDoubleStruck
     */
    public void setEditingPreferences(int spacebar, boolean autoStretchy, boolean autoItalics,
                                      boolean autoFunctions, boolean greekNormal, boolean ddDoubleStruck) {
        // Each value is stored in its field and also applied to the panel at once; the stored
        // fields are what writeExportOptions saves on close.
        spacebarBehavior = spacebar;
        this.autoStretchy = autoStretchy;
        this.autoItalics = autoItalics;
        this.autoFunctions = autoFunctions;
        this.greekNormal = greekNormal;
        this.ddDoubleStruck = ddDoubleStruck;
        editorPanel.setSpacebarBehavior(spacebar);
        editorPanel.setAutoStretchy(autoStretchy);
        editorPanel.setAutoItalics(autoItalics);
        editorPanel.setAutoFunctions(autoFunctions);
        editorPanel.setUpperGreekNormal(greekNormal);
        FontMapper.setDifferentialDDoubleStruck(ddDoubleStruck);
    }
    
    /**
     * @return spacebar behavior option
     */
    public int getSpacebarBehavior() {
        return spacebarBehavior;
    }
    
    /**
     * @return autoStretchy option
     */
    public boolean getAutoStretchy() {
    	return autoStretchy;
    }
    
    /**
     * @return autoItalics option
     */
    public boolean getAutoItalics() {
        return autoItalics;
    }
    
    /**
     * @return autoFunctions option
     */
    public boolean getAutoFunctions() {
        return autoFunctions;
    }
    
    /**
     * @return greekNormal option
     */
    public boolean getUpperGreekNormal() {
        return greekNormal;
    }

    /**
     * @return ddDoubleStruck option
     */
    public boolean getDifferentialDDoubleStruck() {
        return ddDoubleStruck;
    }

    /**
     * Sets user preferences concerning toolbar
     */
    public void setToolbarPreferences(String tbname, String config) {
        
        // The panel rebuilds only when the name changes or the name is "custom", since a custom
        // toolbar can come with a new config file under the same name. The fields change only when
        // the panel reports that a new toolbar was built, so a failed rebuild keeps the old saved
        // values.
        if (!toolbarName.equals(tbname) || toolbarName.equals("custom")) {
            boolean newToolbarBuilt = editorPanel.setToolbarNameAndConfig(tbname, config, true);
            if (newToolbarBuilt) {
                toolbarName = tbname;
                toolbarConfigFile = config;
            }
        }
    }
    
    /**
     * @return toolbar name
     */
    public String getToolbarName() {
        return toolbarName;
    }
    
    /**
     * @return toolbar configuration file name
     */
    public String getToolbarConfigFile() {
        return toolbarConfigFile;
    }
    
    /**
     * Lets the user choose a toolbar configuration file
     *
     * @return path of the file selected by the user, or null if canceled
     */
    public String loadToolbarConfigFile(int tbType) {
        
        // The chooser opens in toolbarDirectory; approving saves the chooser's current folder for
        // next time, while cancel or error returns null and leaves the folder unchanged.
        JFileChooser chooser = new JFileChooser();
        chooser.setCurrentDirectory(new File(toolbarDirectory));
        int returnVal = chooser.showOpenDialog(this);
        
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            toolbarDirectory = chooser.getCurrentDirectory().getAbsolutePath();
            return chooser.getSelectedFile().getAbsolutePath();
        }
        else {
            return null;
        }
    }

    /**
     * Both scheme colors are fixed UIConstants values, not the bgcolor/fgcolor preference strings.
     */
    public Color getSchemeColor() {
    	return UIConstants.MAIN_PANEL_BACKGROUND;
    }
    
    public Color getSchemeColorDark() {
    	return UIConstants.BUTTON_PANEL_BACKGROUND;
    }
    
    /**
     * Forces equation component's repaint.
     */
    public void repaintEquation() {
        editorPanel.forceRepaintEquation();
    }
    
    /**
     * Processes a command ID received from main editor panel
     */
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
    
	/**
	 * Sets line-breaking preferences and applies them to the editor panel.
	 */
	public void setLinebreakPreferences(boolean autoLinebreak, int linebreakWidth, boolean dsiLinebreakOp) {
    	// Same pattern as setEditingPreferences: store each value for saving, then apply it to the
    	// panel.
    	this.autoLinebreak = autoLinebreak;
    	this.linebreakWidth = linebreakWidth;
    	this.dsiLinebreakOp = dsiLinebreakOp;
    	
        editorPanel.setAutoLineBreakEnabled(autoLinebreak);
        editorPanel.setLineBreakWidth(linebreakWidth);
        editorPanel.setDSILinebreakOpEnabled(dsiLinebreakOp);
	}

	public void closeErrorHandler() {
		editorPanel.closeErrorHandler();
	}

    /**
     * A stored key overrides its field only when present. Boolean options become true only for the
     * exact string "true", so "TRUE" or "yes" gives false. Width and height are raised to at least
     * 350 and 250, so a stored width of 200 becomes 350. Position values outside the screen are
     * re-centered.
     */
    protected void readExportOptions() {
        
        if (optionsInfo != null) {
            // Called only when optionsInfo is non-null; with a null optionsInfo every field keeps
            // its default, but the functions file is still read at the end.
            optionsInfo.readOptions();
            String value;
            
            // color options
            value = optionsInfo.getOption("bgcolor");
            if (value != null)
                bgcolorString = value;
            value = optionsInfo.getOption("fgcolor");
            if (value != null)
                fgcolorString = value;
            
            // toolbar options
            value = optionsInfo.getOption("toolbarname");
            if (value != null)
                toolbarName = value;
            value = optionsInfo.getOption("toolbardir");
            if (value != null)
                toolbarDirectory = value;
            value = optionsInfo.getOption("toolbarfile");
            if (value != null)
                toolbarConfigFile = value;
                        
            // parse options
            value = optionsInfo.getOption("spacebar");
            // A malformed value for spacebar, zoomIndex, width, height, xpos or ypos is ignored,
            // and the current value is kept.
            if (value != null)
                spacebarBehavior = OptionsInfo.parseIntOption(value, spacebarBehavior);
            
            value = optionsInfo.getOption("autostretchy");
            if (value != null)
            	autoStretchy = value.equals("true");
            
            value = optionsInfo.getOption("autoitalics");
            if (value != null)
                autoItalics = value.equals("true");
            
            value = optionsInfo.getOption("autofunctions");
            if (value != null)
                autoFunctions = value.equals("true");
            
            value = optionsInfo.getOption("upperGreekNormal");
            if (value != null)
                greekNormal = value.equals("true");

            value = optionsInfo.getOption("ddDoubleStruck");
            if (value != null)
                ddDoubleStruck = value.equals("true");

            // auto linebreak options
            value = optionsInfo.getOption("autolinebreak");
            if (value != null)
            	autoLinebreak = value.equals("true");
            
            value = optionsInfo.getOption("linebreakwidth");
            if (value != null) {
                // A non-numeric "linebreakwidth" is caught and ignored, so the previous width of
                // 300 or the last valid value stays.
                try {
                	linebreakWidth = Integer.parseInt(value);
                }
            	catch (NumberFormatException nfe) {}
            }
            
            value = optionsInfo.getOption("dsilinebreakop");
            if (value != null)
            	dsiLinebreakOp = value.equals("true");

            value = optionsInfo.getOption("zoomIndex");
            if (value != null) {
                zoomIndex = OptionsInfo.parseIntOption(value, zoomIndex);
            }
            
            // other export options ...
            value = optionsInfo.getOption("helpExe");
            if (value != null) {
                HelpInfo.setHelpExecutable(value);
            }
            
            value = optionsInfo.getOption("width");
            if (value != null) {
                int w = OptionsInfo.parseIntOption(value, initialSize.width);
                initialSize.width = (w < 350)? 350 : w;
            }
            
            value = optionsInfo.getOption("height");
            if (value != null) {
                int h = OptionsInfo.parseIntOption(value, initialSize.height);
                initialSize.height = (h < 250)? 250 : h;
            }
            
            value = optionsInfo.getOption("xpos");
            if(value != null) {
                initialPosition.x = OptionsInfo.parseIntOption(value, initialPosition.x);
            }
            
            value = optionsInfo.getOption("ypos");
            if(value != null) {
                initialPosition.y = OptionsInfo.parseIntOption(value, initialPosition.y);
            }
            
            // don't allow a dialog to be "offscreen" (either in or below
            // client area, or above or to the right of the screen itself
            Dimension sd = Toolkit.getDefaultToolkit().getScreenSize();
            if(initialPosition.x >= sd.width || initialPosition.x < 0) {
                initialPosition.x = (sd.width - initialSize.width)/2;
            }
            if(initialPosition.y >= sd.height || initialPosition.y < 0) {
                initialPosition.y = (sd.height - initialSize.height)/2;
            }
            
            // Re-centering a window wider or taller than the screen gives a negative value, for
            // example (1280-2000)/2 = -360, and then the shared default position is used instead.
            if(initialPosition.x < 0 || initialPosition.y < 0) {
                initialPosition = PreferenceConstants.DEFAULT_POSITION;
            }
            
            value = optionsInfo.getOption("lastSend");
            if (value != null)
            	lastSend = value;
            value = optionsInfo.getOption("sendInterval");
            if (value != null)
            	sendInterval = value;
            value = optionsInfo.getOption("userTime");
            // userTime starts as the current time in epoch seconds; a stored parseable value
            // replaces it, and a malformed one is ignored.
            userTime = new Long(Calendar.getInstance().getTimeInMillis()/1000);
            if (value != null) {
                try {
                    userTime = new Long(Long.parseLong(value));
                }
                catch (NumberFormatException nfe) {}
            }
        }

        // Runs whether or not optionsInfo is null.
        FunctionsRecognizedDialog.readFunctionsFromFile();
    }

    protected void writeExportOptions() {
        boolean succeed = false;
        
        if (optionsInfo != null) {
            // Cleared before any setOption, so what gets written is rebuilt only from the values
            // set below.
            optionsInfo.clearOptions();
            
            optionsInfo.setOption("bgcolor", bgcolorString);
            optionsInfo.setOption("fgcolor", fgcolorString);
            
            // toolbar options
            optionsInfo.setOption("toolbarname", toolbarName);
            optionsInfo.setOption("toolbardir", toolbarDirectory);
            optionsInfo.setOption("toolbarfile", toolbarConfigFile);
            
            // parse options
            optionsInfo.setOption("spacebar", ""+spacebarBehavior);
            optionsInfo.setOption("autostretchy", ""+autoStretchy);
            optionsInfo.setOption("autoitalics", ""+autoItalics);
            optionsInfo.setOption("autofunctions", ""+autoFunctions);
            optionsInfo.setOption("upperGreekNormal", ""+greekNormal);
            optionsInfo.setOption("ddDoubleStruck", ""+ddDoubleStruck);
            
            // auto linebreak options
            optionsInfo.setOption("autolinebreak", ""+autoLinebreak);
            optionsInfo.setOption("linebreakwidth", linebreakWidth+"");
            optionsInfo.setOption("dsilinebreakop", ""+dsiLinebreakOp);
            
            // zoom index
            optionsInfo.setOption("zoomIndex", ""+editorPanel.getZoomIndex());
            
            // other export options ...
            optionsInfo.setOption("helpExe", HelpInfo.getHelpExecutable());
            
            optionsInfo.setOption("width", ""+initialSize.width);
            optionsInfo.setOption("height", ""+initialSize.height);
            optionsInfo.setOption("xpos", ""+initialPosition.x);
            optionsInfo.setOption("ypos", ""+initialPosition.y);

            // Missing lastSend, sendInterval or userTime values get defaults on write: today's
            // date as yyyy-MM-dd, "30", and the current epoch seconds.
            if(lastSend != null)
            	optionsInfo.setOption("lastSend", lastSend);
            else
            {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            	optionsInfo.setOption("lastSend", df.format(Calendar.getInstance().getTime()));
            }
            if(sendInterval != null)
            	optionsInfo.setOption("sendInterval", sendInterval);
            else
            	optionsInfo.setOption("sendInterval", "30");
            if (userTime != null)
            	optionsInfo.setOption("userTime", userTime.toString());
            else
            	optionsInfo.setOption("userTime",new Long(Calendar.getInstance().getTimeInMillis()/1000).toString());
            
            // A failed write shows an error naming the file but does not stop the close; the
            // functions file below is still written.
            succeed = optionsInfo.writeOptions();
            if (!succeed) {
                String errMessage = Messages.getString("Can't save preference file: {0}",optionsInfo.getFile());
                JOptionPane.showMessageDialog(this, errMessage, Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
            }
        }

        // Runs even when optionsInfo is null or the options write failed, with its own error
        // message on failure.
        succeed = FunctionsRecognizedDialog.writeFunctions(this);
        if (!succeed) {
            String errMessage = Messages.getString("Can't save functions file: {0}",FunctionsRecognizedDialog.getFunctionsFilePath());
            JOptionPane.showMessageDialog(this, errMessage, Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
        }
    }


    /**
     * Returns the image of current MathML presentation,
     * or null if there is no license.
     */
    public Image getEquationImage(int pointsize, String bgcolor) {
        // Returns null instead of an image while the instance counts as unlicensed.
        if (callbackInfo == NO_LICENSE) {
            return null;
        }
        return editorPanel.getEquationImage(pointsize, bgcolor);
    }

    /**
     * Returns the image of current MathML presentation,
     * or null if there is no license.
     */
    public Image getEquationImage(int pointsize, int dpi, String foreground, String background,
                                  String halignment, String valignment, int border, 
                                  int breakwidth, int width, int height) {
        if (callbackInfo == NO_LICENSE) {
            return null;
        }
        return editorPanel.getEquationImage(pointsize, dpi, foreground, background, halignment, valignment, border, breakwidth, width, height);
    }

    /**
     * @return MathML output (document or fragment) of required type and attributes
     *
     * @param markupType		MathML markup (pure Presentation vs MathML3)
     * @param formatLevel		level of XML formatting (for human readability)
     * @param namespaceAttr		whether the output should contain the MathML namespace attribute
     * @param namespacePrefix	prefix to use with each MathML-related element (can be null or "")
     * @param characterType		type of escaping to apply (char entity reference vs hex/dec code)
     */
    public String getFormattedMathML(int markupType,          // PRES_MARKUP or MATHML3_MARKUP
                                     int formatLevel,         // FORMAT_NONE, etc.
                                     int namespaceAttr,       // ATTR_NAMESPACE
                                     String namespacePrefix,  // null or e.g. "mml"
                                     int characterType) {     // HEXADECIMAL, DECIMAL, ENTITY_REF
    	
        if (callbackInfo == NO_LICENSE) {
            return "";
        }
        boolean nsattr = (namespaceAttr == 1);
        return EquationUtilities.getFormattedMathML(
            editorPanel.getMathMLDocument(), markupType, formatLevel, nsattr, namespacePrefix, characterType, false
        );
    }

    /**
     * Sets the equation to this MathML presentation string.
     *
     * @param mathml : MathML presentation as a String
     *
     */
    public void setMathML(String mathml) {
        // Ignored while the instance counts as unlicensed.
        if (callbackInfo == NO_LICENSE) {
            return;
        }
        editorPanel.setMathML(mathml);
    }

    /**
     * Returns -1 while the dialog is licensed and open, CANCELED or COMPLETED after it closes, and
     * NO_LICENSE when the license check failed.
     */
    public int getCallbackInfo() {
        return callbackInfo;
    }

    /**
     * The point size is converted with screenToInternalDPI before the panel is asked; the height
     * and ascent methods below use the same conversion.
     */
    public int getPreferredWidthAt(int pointSize) {
        return editorPanel.getPreferredWidth(BoxUtilities.screenToInternalDPI(pointSize));
    }
    public int getPreferredHeightAt(int pointSize) {
        return editorPanel.getPreferredHeight(BoxUtilities.screenToInternalDPI(pointSize));
    }
    public int getPreferredAscentAt(int pointSize) {
        return editorPanel.getPreferredAscent(BoxUtilities.screenToInternalDPI(pointSize));
    }
    
    public String getBackgroundColor() {
    	return bgcolorString;
    }

    public String getForegroundColor() {
    	return fgcolorString;
    }

    /**
     * Returns the live object, so changes the caller makes to it end up in the saved width and
     * height.
     */
    public Dimension getInitialSize() {
        return initialSize;
    }
    
    /**
     * The window was already sized and placed in the constructor, so this setter and
     * setInitialPosition only change what writeExportOptions saves on close.
     */
    public void setInitialSize(Dimension initialSize) {
        this.initialSize = initialSize;
    }
    
    public Point getInitialPosition() {
        return initialPosition;
    }
    
    public void setInitialPosition(Point initialPosition) {
        this.initialPosition = initialPosition;
    }
    
    /**
     * Guarded against a null panel; clears both the undo history and the menu's undo entry.
     */
    protected void clearUndoStack() {
        if(editorPanel != null) {
            editorPanel.eqClearUndoInfo();
            editorPanel.disableUndoMenu();
        }
    }
    
    /**
     * The About box is created once and reused, then centered over this dialog: a dialog at
     * (100,100) sized 700x400 and a box sized 300x200 place the box at (300,200).
     */
    protected void showAboutBox() {
        if (aboutBox == null) {
        	aboutBox = new StyleEditorAboutBox(this);
        }
        final Rectangle r1 = this.getBounds();
        final Rectangle r2 = aboutBox.getBounds();
        aboutBox.setLocation(r1.x + (r1.width-r2.width)/2, r1.y + (r1.height-r2.height)/2);
        aboutBox.setVisible(true);
    }
    
    /**
     * <p>Sets the status message shown when the user stops browsing</p>
     *
     * @param msg : defaultstatus message as a String
     *
     */
    public void setDefaultStatus(String msg){
    	// Throws NullPointerException if init returned before hl was created.
    	hl.setDefaultStatus(msg);
    }
    
    public void setDefaultEquationStyle(String fontname, int size, String fgcolor, String bgcolor) {
    	editorPanel.setDefaultEquationStyle(fontname, size, fgcolor, bgcolor);
    }
    
    /**
     * Sets the font as the FontBroker default, then sets the panel's point size to the font's
     * size.
     */
    public void setDefaultEquationFont(Font f) {
        FontBroker.setDefaultFont(f);
        editorPanel.setPointSize(f.getSize());
    }
    
    public int getScreenFontSize() {
    	return editorPanel.getScreenFontSize();
    }
    
    private class EFCAdapter extends ComponentAdapter {
        /**
         * Resizing repaints the panel, and moving closes its toolbar submenus; both happen only
         * while the panel is visible.
         */
        public void componentResized(ComponentEvent e) {
            if (editorPanel.isVisible()) {
                editorPanel.repaintAll();
            }
        }
        public void componentMoved(ComponentEvent e) {
            if (editorPanel.isVisible()) {
                // closes the submenus attached to the toolbar
                editorPanel.hideToolbarSubMenus();
            }
        }
    }
    
    private class EFWAdapter extends WindowAdapter {
    	/**
    	 * Closing the window follows the OK or Cancel path as the configuration chooses; either
    	 * path disposes through closeEditorWindow, and then the panel's error handler is closed.
    	 */
    	public void windowClosing(WindowEvent e) {
    		if(configInfo.treatWindowClosingAsOK()) {
    			okButtonActionPerformed();
    		}
    		else {
    			cancelButtonActionPerformed();
    		}
    		closeErrorHandler();
    	}
    	public void windowActivated(WindowEvent e) {
            editorPanel.renewFocus();
        }
        public void windowOpened(WindowEvent e) {
            // The panel is notified, updated and focused only on the first open, guarded by
            // shouldCallNotify.
            if (shouldCallNotify) {
                editorPanel.notifyComponentShown();
                editorPanel.updateAll();
                editorPanel.renewFocus();
                shouldCallNotify = false;
            }

            // The configured default style is inserted only when it is a recognised math variant
            // label.
            String dStyle = configInfo.getDefaultStyle();
            if(dStyle != null && StylesManager.isMathVariantLabel(dStyle)) {
                editorPanel.insertDefaultStyle(dStyle);
            }

            // Undo history is cleared after the default style insertion, so that insertion cannot
            // be undone.
            clearUndoStack();
            Clipboard clipboard = editorPanel.getSystemClipboard();
            // Paste is disabled when there is no system clipboard or it has no contents.
            if (clipboard == null || clipboard.getContents(null) == null)
                editorPanel.disablePasteMenu();
        }
    }
    
    /**
     * Inner panel that closes the dialog on eqQuit through the OK path, so an empty equation still
     * yields CANCELED, and sends About requests to the dialog.
     */
    private class MyEditorPanel extends StyleEditorPanel {
        private static final long serialVersionUID = 1L;

        MyEditorPanel(Handler hl, StyleConfigurationInfo configInfo, OptionsInfo optionsInfo) {
    		super(hl, configInfo, optionsInfo);
    	}

    	public void eqQuit() {
        	okButtonActionPerformed();
        }

        protected void showAboutBox() {
        	StyleEditorDialog.this.showAboutBox();
        }
    }
    
    // flag for the first show only
    private boolean shouldCallNotify = true;
	
}
