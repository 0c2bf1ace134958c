package com.telberen.mathflow.sdk.editor;

import com.telberen.koij.SystemInfo;
import com.telberen.mathflow.sdk.license.LicenseConstants;
import com.telberen.mathflow.sdk.license.LicenseException;
import com.telberen.mathflow.sdk.license.LicenseInterface;
import com.telberen.mathflow.sdk.license.LicenseSource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.MediaTracker;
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
import welmefen.symfonts.GIFData;
import welmefen.util.ApplicationInfo;
import welmefen.util.BoxUtilities;
import welmefen.util.DSIProductInfo;
import welmefen.util.EquationUtilities;
import welmefen.util.HelpInfo;
import welmefen.util.MathFlowStandardButton;
import welmefen.util.OptionsInfo;
import welmefen.util.UIManager;

/**
 * Frame that hosts a style editor panel behind a license check. The frame keeps its own copy of
 * every preference, reads it from an OptionsInfo file when built and writes it back when the
 * window closes. callbackInfo tells the host how the session ended.
 */
public class StyleEditorFrame extends JFrame implements
        EditTopWindow, AttributeConstants, CommandIDConstants, LicenseConstants {

    private static final long serialVersionUID = 1L;

	// members ---------------------------------------------------------

    private Handler handler;
    private Object host;
    private LicenseSource licenseSource; 
    private StyleEditorPanel editorPanel;
    private StyleEditorJMenu styleMenu;
    private StyleEditorAboutBox aboutBox;

    // preferences
    private String toolbarName = "#standard";
    private String toolbarConfigFile = "";
    private String toolbarDirectory = PreferenceConstants.DEFAULT_PAL_TOOLBAR_DIRECTORY;
    private final String default_backcolor_str = "#ffffff";
    private final String default_forecolor_str = "#000000";
    private final Dimension default_size = new Dimension(700, 400);
    private final Point default_position = new Point(10, 10);
    private String bgcolorString = default_backcolor_str;
    private String fgcolorString = default_forecolor_str;
    /**
     * initialSize starts as the same Dimension object that default_size holds. readExportOptions
     * changes width and height in place, so default_size changes with it.
     */
    private Dimension initialSize = default_size;
    /**
     * initialPosition starts as the same Point as default_position, so x and y written in
     * readExportOptions change default_position too, until the field is given a new Point.
     */
    private Point initialPosition = default_position;
    private int spacebarBehavior = 0;
    private boolean autoStretchy  = true;
    private boolean autoItalics   = true;
    private boolean autoFunctions = true;
    private boolean greekNormal   = true;
    private boolean ddDoubleStruck = false;
    /**
     * The saved zoom comes from editorPanel.getZoomIndex() in writeExportOptions, not from this
     * field. This field only seeds the panel.
     */
    private int zoomIndex = StyleEditorPanel.DEFAULT_ZOOM_INDEX;
    // linebreak preferences
    private boolean autoLinebreak = true;
    private int linebreakWidth = 300;
    private boolean dsiLinebreakOp = false;

    // another option setting; 
    // result passed back by getCallbackInfo()
    private int callbackInfo = 2;
    
    // possible values of the callbackInfo variable above
    public static final int CANCELED   = 0;
    public static final int COMPLETED  = 1;
    /**
     * callbackInfo starts at 2 (NO_LICENSE). checkLicense sets it to -1 on success, so -1 means
     * the session is open and neither OK nor Cancel has run yet.
     */
    public static final int NO_LICENSE = 2;
    
    private String errorString = "";
    
    // option info
    private OptionsInfo optionsInfo;
    private StyleConfigurationInfo configInfo;
    
    // default option info
    private static final String PREF_FILEDIR = ApplicationInfo.USER_HOME;
    private static final String PREF_FILENAME = ".stylerc1";
    private String lastSend;
    private String sendInterval;
    private Long userTime;
    
    /**
     * Shared by every frame built through the shorter constructors, so all of them read and write
     * one OptionsInfo object and the same .stylerc1 file in the user's home directory.
     */
    private static final OptionsInfo DEFAULT_OPTIONS =
        new OptionsInfo(PREF_FILEDIR + File.separatorChar + PREF_FILENAME);
    private static final StyleConfigurationInfo DEFAULT_CONFIG =
        new StyleConfigurationInfo();

	static {
        // Initialize for MathFlow Look and Feel
	    UIManager.initMathFlowLookAndFeel();
	}

    // constructors ----------------------------------------------------

    /**
     * Creates a new Style Editor frame, with default options and default
     * StyleConfigurationInfo. It is equivalent to
     * <CODE>StyleEditorFrame(host, licenseString, licenseType, DEFAULT_CONFIG
     * DEFAULT_OPTIONS)</CODE>, where <var>DEFAULT_OPTIONS</var> looks for a
     * file called .stylerc1 in the user's home directory, and <var>DEFAULT_CONFIG</var>
     * as in StyleConfigurationInfo().
     * 
     * @param host the source of the request.
     * @param licenseString a String representation of the license, which
     *     is interpreted based on the value of <var>licenseType</var>.
     * @param licenseType the type of the license source, defined in
     *      <var>LicenseSource</var>.
     * @throws LicenseException if the license checkout does not succeed.
     * @see StyleEditorFrame
     * @see StyleConfigurationInfo
     */
    public StyleEditorFrame(Object host, String licenseString, int licenseType)
            throws LicenseException {
        this(host, licenseString, licenseType, DEFAULT_CONFIG, DEFAULT_OPTIONS);

    }

    /**
     * Creates a new Style Editor frame, with default options.  It is equivalent to
     * <CODE>StyleEditorFrame(host, licenseString, licenseType, configInfo,
     * DEFAULT_OPTIONS)</CODE>, where <var>DEFAULT_OPTIONS</var> looks for a
     * file called .stylerc1 in the user's home directory.
     * 
     * @param host the source of the request
     * @param licenseString a String representation of the license, which
     *     is interpreted based on the value of <var>licenseType</var>.
     * @param licenseType the type of the license source, defined in
     *      <var>LicenseSource</var>.
     * @param configInfo a StyleConfigurationInfo object which specifies
     *     parameters that configure the style editor to meet specific needs
     * @throws LicenseException if the license checkout does not succeed.
     * @see StyleEditorFrame
     * @see StyleConfigurationInfo
     */
    public StyleEditorFrame(Object host, String licenseString, int licenseType,
            StyleConfigurationInfo configInfo) throws LicenseException {
        this(host, licenseString, licenseType, configInfo, DEFAULT_OPTIONS);

    }

    /**
     * Creates a new Style Editor frame, with default StyleConfigurationInfo.  It
     * is equivalent to <CODE>StyleEditorFrame(host, licenseString, licenseType,
     * DEFAULT_CONFIG, options)</CODE>, where DEFAULT_CONFIG is as in
     * StyleConfigurationInfo().
     * 
     * @param host the source of the request
     * @param licenseString a String representation of the license, which
     *     is interpreted based on the value of <var>licenseType</var>.
     * @param licenseType the type of the license source, defined in
     *      <var>LicenseSource</var>.
     * @param options an OptionsInfo object specifying preferences
     * @throws LicenseException if the license checkout does not succeed.
     * @see StyleEditorFrame
     * @see StyleConfigurationInfo
     */
    public StyleEditorFrame(Object host, String licenseString, int licenseType,
            OptionsInfo options) throws LicenseException {
        this(host, licenseString, licenseType, DEFAULT_CONFIG, options);

    }

    /**
     * Creates a new Style Editor frame. This is the main constructor which
     * initializes the style editor.
     *  
     * @param host the source of the request
     * @param licenseString a String representation of the license, which
     *     is interpreted based on the value of <var>licenseType</var>.
     * @param licenseType the type of the license source, defined in
     *      <var>LicenseSource</var>.
     * @param configInfo a StyleConfigurationInfo object which specifies
     *     parameters that configure the style editor to meet specific needs
     * @param options an OptionsInfo object specifying preferences
     * @throws LicenseException if the license checkout does not succeed.
     * @see StyleEditorFrame
     * @see StyleConfigurationInfo
     * @see OptionsInfo
     */
    public StyleEditorFrame(Object host, String licenseString, int licenseType,
            StyleConfigurationInfo configInfo, OptionsInfo options)
            throws LicenseException {
        
        // set the product version if none has been set yet
        if ( DSIProductInfo.getProduct( ) == -1 )
            DSIProductInfo.setVersionInfo( 6, 0 );
        
        // The fields are set before checkLicense so a later close can check the license back in
        // through licenseSource.
        this.host = host;
        this.configInfo = configInfo;
        this.optionsInfo = options;
        this.licenseSource = new LicenseSource(licenseString, licenseType);
        // checkLicense throws for every status except 3, so init and the UI only run with a
        // checked-out license.
        checkLicense(licenseSource);
        init();
    }

    /**
     * Check the license
     */
    private void checkLicense(LicenseSource licenseSource) throws LicenseException {
        int licenseStatus;
        // Status 0 means invalid, 2 means it could not be checked out, 3 means success, and any
        // other value is reported as expired.
        licenseStatus = (licenseSource.getLicenseInstance()).getLicenseStatus("StyleEditor");
        switch (licenseStatus) {
        case 0:
            callbackInfo = NO_LICENSE;
            errorString = Messages.getString("The license for {0} is invalid", "Style Editor") + "\n";
            LicenseException einv = new LicenseException(errorString, 0);
            throw (einv);
        case 2:
            callbackInfo = NO_LICENSE;
            errorString = Messages.getString("The license for {0} could not be checked out", "Style Editor") + "\n";
            LicenseException enav = new LicenseException(errorString, 0);
            throw (enav);
        case 3:
            // -1 is none of CANCELED, COMPLETED or NO_LICENSE. It marks a session in progress.
            callbackInfo = -1;
            break;
        default:
            callbackInfo = NO_LICENSE;
            errorString = Messages.getString("The license for {0} has expired", "Style Editor") + "\n";
            // Expired uses exception code 1. Invalid and unavailable use code 0.
            LicenseException eexp = new LicenseException(errorString, 1);
            throw (eexp);
        }
    }
        
    private void init() {
        // Guard for a failed check. The constructor has already thrown in that case, so the UI is
        // never built.
        if (callbackInfo == NO_LICENSE)
            return;

        if (SystemInfo.JAVA_NUMERICAL_VERSION >= 1.2
                && SystemInfo.OS_NAME.startsWith("windows")) {
        	UIConstants.initWindowsMenuFont();
        	UIConstants.initWindowsMenuColor();
        }
        // These are static FontBroker settings, so they apply to everything in the JVM that uses
        // FontBroker, not just this frame.
        FontBroker.setFontMappingFile(ApplicationInfo.getPrefDir() + "FontMapping.opt");
        FontBroker.setFontModel(FontBroker.PREFER_SYSTEM_FONTS);
        handler = new Handler();
        handler.setParameters(this, null);

        // Must run before initUI. initUI reads initialSize, initialPosition and the preference
        // fields that this call fills in.
        readExportOptions();
        initUI();
    }

    private void initUI() {
        setTitle("MathFlow Style Editor");
        setIconImage(loadImageFromData());
        setFont(UIConstants.EDITOR_FONT);

        Container contentpane = getContentPane();
        contentpane.setLayout(new BorderLayout());

        editorPanel = createEditorPanel();
        // The panel is replaced by the object that getContentPane(this) returns. All later calls,
        // and the one added to the frame, use that returned object.
        editorPanel = (StyleEditorPanel) editorPanel.getContentPane(this);
        editorPanel.setHost(host);

        // Pushes the loaded preferences into the panel before it is shown.
        updateEditorPanel();
        contentpane.add(editorPanel, BorderLayout.CENTER);

        if ( configInfo.includeButtons() ) {
            JPanel buttonPanel = createButtonPanel();
            buttonPanel.setBackground(UIConstants.MAIN_PANEL_BACKGROUND);
            contentpane.add(buttonPanel, BorderLayout.SOUTH);
        }

        // A static Swing switch. It makes every popup menu created afterwards in this JVM
        // heavyweight, not only this frame's menus.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);
        styleMenu = createEditorMenu();
        // Note: this should be done after StyleEditorPanel has been created fully
        styleMenu.initMenu(UIConstants.MENU_FONT);
        editorPanel.setEditorMenu(styleMenu);

        // Uses the size and position after readExportOptions clamped them. Later calls to
        // setInitialSize or setInitialPosition do not move the window.
        setSize(initialSize);
        setLocation(initialPosition);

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
        addWindowListener(new EFWAdapter());
        addComponentListener(new EFCAdapter());
        // Closing does nothing by default. EFWAdapter decides between OK and Cancel, and both end
        // in closeEditorWindow, which disposes the frame.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    }

    private class EFWAdapter extends WindowAdapter {
    	public void windowClosing(WindowEvent e) {
    		// The window close button is treated as OK or Cancel depending on configInfo. Either
    		// way callbackInfo is set before the frame is disposed.
    		if (configInfo.treatWindowClosingAsOK()) okButtonActionPerformed();
    		else cancelButtonActionPerformed();
    		closeErrorHandler();
    	}
    	public void windowActivated(WindowEvent e) {
    		editorPanel.renewFocus();
    	}
    }

    private class EFCAdapter extends ComponentAdapter {
    	public void componentResized(ComponentEvent e) {
    		// Skipped while the panel is hidden, for example during construction, when resize
    		// events can arrive before the frame is shown.
    		if ( editorPanel.isVisible() ) editorPanel.repaintAll( );
    	}
    	public void componentMoved(ComponentEvent e) {
    	    if ( editorPanel.isVisible() )
    	        editorPanel.hideToolbarSubMenus( );
    	}
    }
    
    /**
     * Panel subclass that routes the panel's quit action to the OK path and its about request to
     * this frame's about box.
     */
    private class MyEditorPanel extends StyleEditorPanel {
        private static final long serialVersionUID = 1L;

    	MyEditorPanel(Handler handler, StyleConfigurationInfo configInfo, OptionsInfo optionsInfo) {
    		super(handler, configInfo, optionsInfo);
    	}
    	public void eqQuit() {
    		okButtonActionPerformed();
    	}
    	protected void showAboutBox() {
    	    StyleEditorFrame.this.showAboutBox();
    	}
    }

    /**
     * An overridable factory. It runs from initUI after handler exists, so an override may rely on
     * handler, configInfo and optionsInfo.
     */
    protected StyleEditorPanel createEditorPanel() {
    	return new MyEditorPanel(handler, configInfo, optionsInfo);
    }
    
    /**
     * Reads editorPanel, so it must run only after createEditorPanel and getContentPane have
     * replaced the field.
     */
    protected StyleEditorJMenu createEditorMenu()  {
    	return new StyleEditorJMenu(this, editorPanel);
    }

    /**
     * Update the editor panel based on the preferences.
     */
    private void updateEditorPanel() {
        editorPanel.setToolbarNameAndConfig(toolbarName, toolbarConfigFile);
        editorPanel.setZoomIndex(zoomIndex);
        editorPanel.setSpacebarBehavior(spacebarBehavior);
        editorPanel.setAutoStretchy(autoStretchy);
        editorPanel.setAutoItalics(autoItalics);
        editorPanel.setAutoFunctions(autoFunctions);
        editorPanel.setUpperGreekNormal(greekNormal);
        // FontMapper holds this as a static setting, so it affects every equation rendered in the
        // JVM.
        FontMapper.setDifferentialDDoubleStruck(ddDoubleStruck);
        editorPanel.setAutoLineBreakEnabled(autoLinebreak);
        editorPanel.setLineBreakWidth(linebreakWidth);
        editorPanel.setDSILinebreakOpEnabled(dsiLinebreakOp);
    }

    private JPanel createButtonPanel() {
        final JPanel p = new JPanel();
        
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

    // implemented in EditTopWindow -----------------------------------

    public void setVisible(boolean visible) {
        if (visible) {
        	// Without a license the frame is never shown. The error text built in checkLicense is
        	// shown instead.
        	if (callbackInfo == NO_LICENSE) {
        		JOptionPane.showMessageDialog(this, errorString,
                        Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
        		return;
        	}
            super.setVisible(true);
            toFront();
            // Runs only on the first show. Later shows skip the notify and full update.
            if(shouldCallNotify) {
              editorPanel.notifyComponentShown();
              editorPanel.updateAll();  // for init to have correct preferences
              editorPanel.renewFocus(); // asynchronous updateAll
              shouldCallNotify = false;
            }
            // The default style is inserted each time the frame is shown, and only if it is a
            // known math variant label.
            String dStyle = configInfo.getDefaultStyle();
            if ( dStyle != null && StylesManager.isMathVariantLabel(dStyle) )
                   editorPanel.insertDefaultStyle ( dStyle );
            // Cleared after the default style is inserted, so that insertion and any earlier
            // session cannot be undone.
            clearUndoStack();
            Clipboard clipboard = editorPanel.getSystemClipboard();
            // Paste starts disabled when there is no system clipboard or it holds nothing.
            if ( clipboard == null || clipboard.getContents(null) == null )   
            	editorPanel.disablePasteMenu();
        } else {
            super.setVisible(false);
        }
    }

    // StyleEditorFrame specific methods ------------------------------

    void cancelButtonActionPerformed() {
        editorPanel.returnToNormalMode();
        callbackInfo = CANCELED;
        closeEditorWindow();
    }

    void okButtonActionPerformed() {
        editorPanel.returnToNormalMode();
        // An empty equation ends as CANCELED even when OK was pressed.
        if (EquationUtilities.isEquationEmpty(editorPanel.getMathMLDocument())) {
            callbackInfo = CANCELED;
        } else {
            callbackInfo = COMPLETED;
        }
        closeEditorWindow();
    }

    /**
     * Called when Editor Window needs to be closed
     */
    protected void closeEditorWindow() {
        // The license is checked in before the options are saved and the window disposed. This
        // runs for OK, Cancel and window closing alike.
        LicenseInterface license = licenseSource.getLicenseInstance();
        if (license != null) {
            license.checkInLicense("StyleEditor");
        }
        writeExportOptions();
        dispose();
    }

    // EditTopWindow interface methods ---------------------------------

    /**
     *  Set editing preferences.
     */
    public void setEditingPreferences(int spacebar, boolean autoStretchy,
                boolean autoItalics, boolean autoFunctions, boolean greekNormal, boolean ddDoubleStruck) {
        this.spacebarBehavior = spacebar;
        this.autoStretchy = autoStretchy;
        this.autoItalics = autoItalics;
        this.autoFunctions = autoFunctions;
        this.greekNormal   = greekNormal;
        this.ddDoubleStruck = ddDoubleStruck;
        editorPanel.setSpacebarBehavior(spacebarBehavior);
        editorPanel.setAutoStretchy(autoStretchy);
        editorPanel.setAutoItalics(autoItalics);
        editorPanel.setAutoFunctions(autoFunctions);
        editorPanel.setUpperGreekNormal(greekNormal);
        FontMapper.setDifferentialDDoubleStruck(ddDoubleStruck);
    }
    
    /**
     *  Get spacebar behavior value.
     */
    public int getSpacebarBehavior() {
        return spacebarBehavior;
    }

    /**
     *  Get autoStretchy value.
     */
    public boolean getAutoStretchy() {
        return autoStretchy;
    }

    /**
     *  Get auto Italics when typing.
     */
    public boolean getAutoItalics() {
        return autoItalics;
    }

    /**
     *  Get auto functions recognized when typing.
     */
    public boolean getAutoFunctions() {
        return autoFunctions;
    }
    
    /**
     *  Get upper case Greek in Normal style.
     */
    public boolean getUpperGreekNormal() {
        return greekNormal;
    }

    /*
     * Whether "d" ranges in DoubleStruck glyph.
     */
    public boolean getDifferentialDDoubleStruck() {
        return ddDoubleStruck;
    }

    /**
     * Set toolbar preferences. The title on toolbar menu will be changed.
     * 
     * @param tbname toolbar name (predefined or custom);
     *                if it is "custom" the full config path of a custom toolbar 
     *                must be specified via the second argument
     * @param config the full config path of a custom toolbar 
     */
    public void setToolbarPreferences(String tbname, String config) {
        // Rebuilding is skipped when the name is unchanged. "custom" is always rebuilt because its
        // config path may differ.
        if (toolbarName.equals(tbname) && ! toolbarName.equals("custom")) return;
        boolean newToolbarBuilt = editorPanel.setToolbarNameAndConfig(tbname, config, true);
        // The fields change only if the panel built a new toolbar, so a failed load keeps the old
        // name and file, and those are what gets saved.
        if (newToolbarBuilt) {
            toolbarName = tbname;
            toolbarConfigFile = config;
        }
    }

    /**
     *  Get toolbar name.
     */
    public String getToolbarName() {
        return toolbarName;
    }

    /**
     *  Get toolbar configuration file.
     */
    public String getToolbarConfigFile() {
        return toolbarConfigFile;
    }
    
    /**
     * Loads toolbar configuration XML file, via FileChooser dialog
     * 
     * @param tbType toolbar type
     */
    public String loadToolbarConfigFile(int tbType) {
        JFileChooser chooser = new JFileChooser();
        chooser.setCurrentDirectory(new File(toolbarDirectory));
        int returnVal = chooser.showOpenDialog(this);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            // The chosen directory is remembered and saved as "toolbardir". Cancel returns null
            // and leaves the directory unchanged.
            toolbarDirectory = chooser.getCurrentDirectory().getAbsolutePath();
            return chooser.getSelectedFile().getAbsolutePath();
        }
        else return null;
    }
    
    /**
     *  Get the default background color of MainPanel.
     */
    public Color getSchemeColor() {
        return UIConstants.MAIN_PANEL_BACKGROUND;
    }

    /**
     *  Get the dark background color of buttons.
     */
    public Color getSchemeColorDark() {
        return UIConstants.BUTTON_PANEL_BACKGROUND;
    }

    /**
     *  Force to repaint the equation editor panel.
     */
    public void repaintEquation() {
        editorPanel.forceRepaintEquation();
    }

    public void processCommandID(int id) {
        editorPanel.processCommandID(id);
    }

    /**
     * Gets autoLinebreak option
     * @return whether automatic linebreaking is enabled
     */
    public boolean isAutoLinebreakEnabled() {
        return autoLinebreak;
    }

    /**
     * Gets linebreakWidth option
     * @return the linebreak width
     */
    public int getLinebreakWidth() {
        return linebreakWidth;
    }

    /**
     * Gets dsiLinebreakOp option
     * @return the operator preference for internal linebreaks
     */
    public boolean isDSILinebreakOpEnabled() {
        return dsiLinebreakOp;
    }

    /**
     * Sets linebreak preferences
     * @param autoLinebreak - on/off
     * @param linebreakWidth - maximum width of an equation line
     * @param dsiLinebreakOp - operator preference for internal linebreaks,
     * off = after; on = before  
     */
    public void setLinebreakPreferences(boolean autoLinebreak, int linebreakWidth, boolean dsiLinebreakOp) {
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
     * Declared here but set by an instance initializer, which runs before the constructor body, so
     * setVisible sees true on the first show.
     */
    private boolean shouldCallNotify = true;

    // Export Options -------------------------------------------------
    /**
     *  Read and set export options.
     */
    protected void readExportOptions() {
        if (optionsInfo != null) {
            // read options from file
            optionsInfo.readOptions();

            // update fields based on the values that have been read
            String value;

            // Each key that is missing from the file leaves the field's default in place.
            if ((value = optionsInfo.getOption("bgcolor")) != null)
                bgcolorString = value;
            if ((value = optionsInfo.getOption("fgcolor")) != null)
                fgcolorString = value;

            // toolbar options
            if ((value = optionsInfo.getOption("toolbarname")) != null)
                toolbarName = value;
            if ((value = optionsInfo.getOption("toolbardir")) != null)
                toolbarDirectory = value;
            if ((value = optionsInfo.getOption("toolbarfile")) != null)
                toolbarConfigFile = value;

            // editing options
            if ((value = optionsInfo.getOption("spacebar")) != null)
                spacebarBehavior = OptionsInfo.parseIntOption(value, spacebarBehavior);
            // Boolean options are true only for the exact text "true". Any other text, such as
            // "TRUE" or "yes", gives false.
            if ((value = optionsInfo.getOption("autostretchy")) != null)
                autoStretchy = value.equals("true");
            if ((value = optionsInfo.getOption("autoitalics")) != null)
                autoItalics = value.equals("true");
            if ((value = optionsInfo.getOption("autofunctions")) != null)
                autoFunctions = value.equals("true");
            if ((value = optionsInfo.getOption("upperGreekNormal")) != null)
                greekNormal = value.equals("true");
            if ((value = optionsInfo.getOption("ddDoubleStruck")) != null)
                ddDoubleStruck = value.equals("true");

            // linebreak options
            if ((value = optionsInfo.getOption("autolinebreak")) != null)
                autoLinebreak = value.equals("true");
            // A bad number keeps the previous value, here and for spacebar, zoomIndex, width,
            // height, xpos and ypos; a bad userTime is taken as a missing one.
            if ((value = optionsInfo.getOption("linebreakwidth")) != null) {
                try {
                    linebreakWidth = Integer.parseInt(value);
                } catch (NumberFormatException nfe) {
                }
            }
            if ((value = optionsInfo.getOption("dsilinebreakop")) != null)
                dsiLinebreakOp = value.equals("true");

            // general options
            if ((value = optionsInfo.getOption("zoomIndex")) != null)
                zoomIndex = OptionsInfo.parseIntOption(value, zoomIndex);
            if ((value = optionsInfo.getOption("helpExe")) != null)
                HelpInfo.setHelpExecutable(value);
            if ((value = optionsInfo.getOption("width")) != null) {
                int w = OptionsInfo.parseIntOption(value, initialSize.width);
                // Minimum width is 350 and minimum height is 250. For example, a saved width of
                // 200 becomes 350.
                initialSize.width = (w < 350) ? 350 : w;
            }
            if ((value = optionsInfo.getOption("height")) != null) {
                int h = OptionsInfo.parseIntOption(value, initialSize.height);
                initialSize.height = (h < 250) ? 250 : h;
            }
            if ((value = optionsInfo.getOption("xpos")) != null) {
                initialPosition.x = OptionsInfo.parseIntOption(value, initialPosition.x);
            }
            if ((value = optionsInfo.getOption("ypos")) != null) {
                initialPosition.y = OptionsInfo.parseIntOption(value, initialPosition.y);
            }
            
            // make sure the position is valid
            Dimension sd = Toolkit.getDefaultToolkit().getScreenSize();
            // An off-screen or negative coordinate centres the window. For example, a screen width
            // of 1280 and a window width of 700 give x = 290.
            if ((initialPosition.x >= sd.width) || (initialPosition.x < 0)) {
                initialPosition.x = (sd.width - initialSize.width) / 2;
            }
            if ((initialPosition.y >= sd.height) || (initialPosition.y < 0)) {
                initialPosition.y = (sd.height - initialSize.height) / 2;
            }
            // Centring gives a negative value when the window is larger than the screen. In that
            // case the shared default position is used.
            if ((initialPosition.x < 0) || (initialPosition.y < 0)) {
                initialPosition = PreferenceConstants.DEFAULT_POSITION;
            }

            // send statistics information
            if ((value = optionsInfo.getOption("lastSend")) != null)
                lastSend = value;
            if ((value = optionsInfo.getOption("sendInterval")) != null)
                sendInterval = value;
            if ((value = optionsInfo.getOption("userTime")) != null) {
                // userTime is in seconds. When the key is missing, the current time in
                // milliseconds divided by 1000 is used.
                try {
                    userTime = new Long(Long.parseLong(value));
                } catch (NumberFormatException nfe) {
                    userTime = new Long(Calendar.getInstance().getTimeInMillis() / 1000L);
                }
            } else { // no userTime option, use the current one
                userTime = new Long(Calendar.getInstance().getTimeInMillis() / 1000L);
            }
        }

        // read the set of user functions
        FunctionsRecognizedDialog.readFunctionsFromFile();
    }

    /**
     *  Write out new export options.
     */
    protected void writeExportOptions() {
        boolean succeed = false;
        // With no optionsInfo only the functions file is written. Otherwise the options are
        // cleared first, so only the keys written below end up in the file.
        if (optionsInfo != null) {
            // clear current options
            optionsInfo.clearOptions();

            // write options
            optionsInfo.setOption("bgcolor", bgcolorString);
            optionsInfo.setOption("fgcolor", fgcolorString);

            // toolbar options
            optionsInfo.setOption("toolbarname", toolbarName);
            optionsInfo.setOption("toolbardir", toolbarDirectory);
            optionsInfo.setOption("toolbarfile", toolbarConfigFile);

            // editing options
            optionsInfo.setOption("spacebar", "" + spacebarBehavior);
            optionsInfo.setOption("autostretchy", "" + autoStretchy);
            optionsInfo.setOption("autoitalics", "" + autoItalics);
            optionsInfo.setOption("autofunctions", "" + autoFunctions);
            optionsInfo.setOption("upperGreekNormal", "" + greekNormal);
            optionsInfo.setOption("ddDoubleStruck", "" + ddDoubleStruck);

            // linebreak options
            optionsInfo.setOption("autolinebreak", "" + autoLinebreak);
            optionsInfo.setOption("linebreakwidth", linebreakWidth + "");
            optionsInfo.setOption("dsilinebreakop", "" + dsiLinebreakOp);
            
            // general options
            optionsInfo.setOption("zoomIndex", "" + editorPanel.getZoomIndex());
            // The zoom written above is the panel's current value, so zoom changes made in the
            // editor persist.
            optionsInfo.setOption("helpExe", HelpInfo.getHelpExecutable());
            // The initial size and position are stored, not the frame's current bounds, so moving
            // or resizing the window does not carry to the next session.
            optionsInfo.setOption("width", "" + initialSize.width);
            optionsInfo.setOption("height", "" + initialSize.height);
            optionsInfo.setOption("xpos", "" + initialPosition.x);
            optionsInfo.setOption("ypos", "" + initialPosition.y);

            // send statistics information
            if (lastSend != null) {
                // When lastSend was never read, today's date is stored, formatted yyyy-MM-dd.
                optionsInfo.setOption("lastSend", lastSend);
            } else { // no lastSend time, use the current date
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                optionsInfo.setOption("lastSend", df.format(Calendar.getInstance().getTime()));
            }
            // When sendInterval was never read, "30" is stored.
            if (sendInterval != null) {
                optionsInfo.setOption("sendInterval", sendInterval);
            } else  // no sendInterval option
                optionsInfo.setOption("sendInterval", "30");

            if (userTime != null) {
                optionsInfo.setOption("userTime", userTime.toString());
            } else { // no userTime option, use the current time
                optionsInfo.setOption("userTime", (new Long(Calendar.getInstance().getTimeInMillis() / 1000L)).toString());
            }
            // write out options
            succeed = optionsInfo.writeOptions();
            // A failed write shows an error but does not stop the close. The functions file below
            // is still written.
            if (!succeed) {
                String errMessage = Messages.getString("Can't save preference file: {0}", optionsInfo.getFile());
                JOptionPane.showMessageDialog(this, errMessage, Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
            }
        }

        // write out the set of user functions
        succeed = FunctionsRecognizedDialog.writeFunctions(this);
        // The functions file is written whether or not optionsInfo exists.
        if (!succeed) {
            String errMessage = Messages.getString("Can't save functions file: {0}", FunctionsRecognizedDialog.getFunctionsFilePath());
            JOptionPane.showMessageDialog(this, errMessage, Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    // Export Methods --------------------------------------------------

    /**
     * @param pointsize the size of the image in points
     * @param bgcolor a string representation of the image's background color
     * @return Equation's Image with specified point size and background color.
     */
    public Image getEquationImage(int pointsize, String bgcolor) {
    	// Without a license this returns null, not an image.
    	if (callbackInfo == NO_LICENSE) return null;
        return editorPanel.getEquationImage(pointsize, bgcolor);
    }

    public Image getEquationImage(int pointsize, int dpi, String foreground, String background,
            String halignment, String valignment, int border, int breakwidth, int width, int height) {
    	if (callbackInfo == NO_LICENSE) return null;
        return editorPanel.getEquationImage(pointsize, dpi, foreground, background,
                halignment, valignment, border, breakwidth, width, height);
    }

    /**
     * @param markupType the type of MathML to be obtained
     * @param formatLevel whether the MathML produced has new lines and indentation added to it
     * @param namespaceAttr 1 to include the namespace attribute
     * @param namespacePrefix a namespace prefix to use, such as "m"
     * @return The MathML of the current equation formatted with the specified options.
     */
    public String getFormattedMathML(int markupType, int formatLevel, int namespaceAttr, String namespacePrefix, int characterType) {
    	// Without a license this returns an empty string.
    	if (callbackInfo == NO_LICENSE) return "";
        // Only the value 1 adds the namespace attribute. Any other value leaves it out.
        boolean nsattr = (namespaceAttr == 1);
        return EquationUtilities.getFormattedMathML(editorPanel.getMathMLDocument(),
                markupType, formatLevel, nsattr, namespacePrefix, characterType, false);
    }

    /**
     * Sets MathML markup to the style editor.
     */
    public void setMathML(String mathml) {
    	if (callbackInfo == NO_LICENSE) return;
        editorPanel.setMathML(mathml);
    }


    /**
     * What was the the completion status of the last
     * edit session with the style editor.
     *
     * @return COMPLETED if visual editing was completed
     *         via the OK button, and
     *         CANCELED if the editing session was
     *         aborted or the equation is empty.
     */
    public int getCallbackInfo() {
        // The value is -1 while a session is open, 0 after Cancel or an empty OK, 1 after OK with
        // content, and 2 when there is no license.
        return callbackInfo;
    }

    /**
     * @param pointSize the point size
     * @return Preferred width
     */
    public int getPreferredWidthAt(int pointSize) {
        // The screen point size is converted to the internal DPI before the panel measures the
        // equation.
        return editorPanel.getPreferredWidth( 
              BoxUtilities.screenToInternalDPI( pointSize ) );
    }

    /**
     * @param pointSize the point size
     * @return Preferred height
     */
    public int getPreferredHeightAt(int pointSize) {
        return editorPanel.getPreferredHeight( 
              BoxUtilities.screenToInternalDPI( pointSize ) );
    }

    /**
     * @param pointSize the point size
     * @return Preferred ascent
     */
    public int getPreferredAscentAt(int pointSize) {
        return editorPanel.getPreferredAscent( 
              BoxUtilities.screenToInternalDPI( pointSize ) );
    }

    /**
     * @return The background color preference.
     */
    public String getBackgroundColor() {
        return bgcolorString;
    }

    /**
     * @return Current foreground color string setting.
     */
    public String getForegroundColor() {
        return fgcolorString;
    }

    /**
     * @return the initialSize
     */
    public Dimension getInitialSize() {
        // Returns the live Dimension, so changes a caller makes to it are what writeExportOptions
        // saves.
        return initialSize;
    }

    /**
     * @param initialSize The initial size (Dimension) to set.
     */
    public void setInitialSize(Dimension initialSize) {
        // Has no effect on the current window size. It only changes what is saved on close.
        this.initialSize = initialSize;
    }

    /**
     * @return the initialPosition
     */
    public Point getInitialPosition() {
        return initialPosition;
    }

    /**
     * @param initialPosition The initial position (Point) to set.
     */
    public void setInitialPosition(Point initialPosition) {
        this.initialPosition = initialPosition;
    }

    /**
     * Initialize undo information and menu
     */
    protected void clearUndoStack()
    {
        // editorPanel stays null until initUI has run.
        if (editorPanel != null)
        {
            editorPanel.eqClearUndoInfo();
            editorPanel.disableUndoMenu();
        }
    }
    
    // helper methods -------------------------------------------------
    protected void showAboutBox() {
        // Create about box first time about box is used
        if (aboutBox == null) {
            // The about box is built on first use and reused after that.
            aboutBox = new StyleEditorAboutBox(this);
        }

        // Align about box with Style editor window
        Rectangle r1 = getBounds();
        Rectangle r2 = aboutBox.getBounds();
        // The about box is centred on the frame. For example, a frame at x 100 and 700 wide with a
        // box 300 wide puts the box at x = 300.
        aboutBox.setLocation(r1.x + (r1.width - r2.width) / 2, r1.y
                + (r1.height - r2.height) / 2);

        // Present aligned with the frame bounds
        aboutBox.setVisible(true);
    }
    
    private Image loadImageFromData() {
        Image image;
        
        GIFData gd = new GIFData();
        // The icon is built from the imageData and numBytes instance fields. Their initializers
        // run before the constructor body, so they are set when initUI calls this method.
        gd.setInts(imageData, numBytes);
        image = gd.getImage();
        
        // Check availability
        try
        {
            // Waits until the icon has fully loaded before it is used. An interrupt is ignored and
            // the image is returned as it is.
            MediaTracker tracker = new MediaTracker(this);
            tracker.addImage(image, 0);
            tracker.waitForID(0);
        }
        catch (InterruptedException e) {}
        
        return image;
    }

    // GIF data for the frame icon
    private int numBytes = 1525;
    private int[] imageData = {-943077704, -1176395648, -1602193536, -2139062144, -2147292288, 217612293, -291894533,
            -1526071936, 99848705, -206758901, -1710162511, 285454347, 9177082, -1408631128, 66831907, 383330591,
            -1206384453, 369668109, 45353218, -1190459935, 690153004, 651503131, -1190066520, 167622927, 79827722,
            -937946431, 235403315, 787099175, -786163777, 403356949, 179179012, -904589860, 589156640, 432214285,
            -836363774, 909242161, 768418069, -1038479183, 235321102, 63443466, -483974451, 504873513, 454311997,
            171784685, 757718567, 549525518, -1156379939, 521795886, 717494288, -1205266148, 1161950512, 753544232,
            -904063817, 268807434, 47783191, -433840132, 841856791, 237324358, -113954361, 437435666, 166011678,
            -299293433, 926158908, 951388676, -1239346887, 1414725947, 938881839, -231789386, 218539529, 15279650,
            -232184320, 841884743, 1126778692, -1105719366, 554836547, 1077367120, 272973762, 353358358, 267463978,
            306002238, 1380986186, 1210992197, 843729169, 1060903233, 1040529973, -231658062, 168143113, 19022143,
            1297635641, 1330497049, 304760131, 1230329547, 403699249, 770189860, -517792487, 1010455898, 1529825349,
            -147904087, 335750720, 1078089045, -214749469, 707120411, 380504836, -954855412, 892554838, 1497519186,
            843597769, 470843401, -175306246, -1190328555, 909465438, 1598576472, -450156847, 488025613, 15346469,
            -1054927717, 251896337, 95490314, 53752119, 1229571350, 210701569, -148364199, 1583302229, 1455429386,
            188298997, 841855772, 210768640, -2146566975, 571753297, 1367345146, 53357582, 993561363, -22343161,
            -1123219650, 1313710096, 130423571, 1448828406, 875536406, 68696633, 1381521935, 1077707796, 5002325,
            -786097871, 1111692352, 1005597740, -1508243321, 201111571, 212471302, -1105916670, 707202608, 787361575,
            -903669888, 318406666, -79736753, 1028344978, 234811428, 569912105, -937422022, 1212786190, 78910475,
            -433577283, 487532353, 1052448525, -2146964835, 268718678, 1461665338, -954264658, 285573375, -324726268,
            709050808, 403547417, 118503476, 558121490, 1111426365, 941375293, -1425079936, 233817122, 330174985,
            -1340864096, 251850280, 521748029, 356334580, 740811297, 429589495, -753002243, 757710106, 296096002,
            -1240200064, -2139062144, -2139062144, -2139062144, -2139062144, -2139062144, -2139062144, -2139062144,
            -2136901244, -2122284928, -2136178560, -2139053952, -1602191224, 2139128708, -1066385278, 110408698,
            1946706469, 566481808, -211426735, -866506513, 195854680, -1476345726, -2003321304, 543261577, 313518290,
            -1504512950, 1428756297, 483214214, -837077491, -1685346296, 8471562, -1699409720, -2129459570, -1614875532,
            685394676, -1927810988, 1348557880, -1073609584, -1762886456, -1297757043, -1778543379, 1242661779,
            652197070, -1730567378, -986044005, -1478193087, 1652986016, -735696719, 1659326882, -738164309, 1002622277,
            950933344, 1184715042, -1374639415, 1445765442, -927884577, 858917154, 651063750, -1834749820, 971056010,
            465239962, -244175668, -619908534, -1125124927, -704029258, -1268598766, 613510690, -310167911, 278779656,
            -1868650816, -1535019992, 1394399216, 734599118, -60616543, -700180360, -1991650390, -665834537, 2134871749,
            201703658, -1090949230, -566465365, -681816943, 75420588, -623050695, -1476467448, 465637840, 830907445,
            613551358, 2079946310, -1680815982, -1980891032, -1563652529, -1540841311, 219738113, -1405732686,
            1286622164, -392045329, -455030900, -1750847093, -1320435485, 1292372541, 805930400, 809618353, -557546589,
            -595211134, -905066216, 37792955, -836419196, -1026547190, -1399884574, -871253783, -1601927404, 79857035,
            -2010348955, -963802911, -945837560, 40218075, -2102377326, -1519619903, -1683911511, 465142436,
            -1608323957, -1397635437, -144907967, -1462092247, 8662160, -676885287, 273794700, 353423901, -1318370141,
            367496164, -2134666780, 2080376728, 1028253260, -1190770477, 266833212, 1619104216, 2087764894, -1361259958,
            707098866, 1286671480, 1229114760, -852454451, -1140193862, -1433151080, -507208187, 407177945, -411209013,
            -1340947229, -994348188, -2129164645, 1075889041, -840380026, -1661298670, -911811988, 818124505,
            -1327298402, -99585212, -1760184309, -1820222700, -524120901, -1204746855, -244518584, -1591778293,
            1262418796, -242372868, 73535159, -743329663, -2022740256, 1150540828, -1593337592, -1058240864, 4719052,
            -1695989679, 1303705660, -1013985658, -1262435961, -1488437181, -1849166767, 1167895651, 1622322224,
            882914124, 1580764367, -444560144, 8623608, 165790, -729791152, -997237430, 1372052449, -2053010626,
            -2125487461, -2054913861, -2139062144, -2139062144, -2139062144};

    public void setDefaultStatus(String msg) {
        // Goes through the Handler that init created, so it needs a licensed, initialized frame.
        handler.setDefaultStatus (msg);
    }
    
    public void setDefaultEquationStyle(String fontname, int size, String fgcolor, String bgcolor) {
        editorPanel.setDefaultEquationStyle(fontname, size, fgcolor, bgcolor);
    }

    public void setDefaultEquationFont(Font f) {
        // FontBroker's default font is static and is shared by every editor in the JVM. Only the
        // point size is passed to this frame's panel.
        FontBroker.setDefaultFont(f);
        editorPanel.setPointSize(f.getSize());
    }
    
    public int getScreenFontSize() {
        return editorPanel.getScreenFontSize();
    }

}
