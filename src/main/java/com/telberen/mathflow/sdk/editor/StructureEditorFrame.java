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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import welmefen.app.Equation;
import welmefen.app.Handler;
import welmefen.app.StructureConfigurationInfo;
import welmefen.app.StructureEditorPanel;
import welmefen.constants.AttributeConstants;
import welmefen.constants.CommandIDConstants;
import welmefen.constants.FontMapper;
import welmefen.constants.PreferenceConstants;
import welmefen.constants.UIConstants;
import welmefen.editor.FunctionsRecognizedDialog;
import welmefen.editor.StructureEditTopWindow;
import welmefen.editor.StructureEditorJMenu;
import welmefen.fonts.FontBroker;
import welmefen.fonts.StylesManager;
import welmefen.resources.Messages;
import welmefen.sourceeditor.SourceEditorMenu;
import welmefen.symfonts.GIFData;
import welmefen.util.ApplicationInfo;
import welmefen.util.BoxUtilities;
import welmefen.util.DSIProductInfo;
import welmefen.util.EquationUtilities;
import welmefen.util.ForeignAttributes;
import welmefen.util.HelpInfo;
import welmefen.util.JAboutBox;
import welmefen.util.MathFlowStandardButton;
import welmefen.util.OptionsInfo;
import welmefen.util.VersionCheck;
import welmefen.util.VersionInfo;

/**
 * StructureEditorFrame is the simplest version of the
 * editor for standalone (frame environment, not applet) Java applications.
 */
public class StructureEditorFrame extends JFrame 
                                  implements StructureEditTopWindow,
                                             AttributeConstants,
					     CommandIDConstants,
					     LicenseConstants {
	private static final long serialVersionUID = 1L;

	// callback
	private Handler     handler;

	// host object
	private Object host;

	// license instance
	private LicenseSource licenseSource;

	private StructureEditorPanel editorPanel;

	private StructureEditorJMenu mathflowMenu;
	private JMenuBar designMenubar;
	private SourceEditorMenu sourceMenubar;

	protected JAboutBox aboutBox;

	// information which was read in from disk and/or configInfo
	private String palToolbarLabel = "#mathflow_standard_tworow";
	private String palToolbarDirectory = PreferenceConstants.DEFAULT_PAL_TOOLBAR_DIRECTORY;
	private Hashtable<String, String> customPalToolbars = new Hashtable<String, String>();

	private String tabToolbarLabel = "#mathflow_standard_tab";
	private String tabToolbarDirectory = PreferenceConstants.DEFAULT_TAB_TOOLBAR_DIRECTORY;
	private Hashtable<String, String> customTabToolbars = new Hashtable<String, String>();
	
	private String bgcolorString = "#ffffff";
	private String fgcolorString = "#000000";
	private Dimension initialSize = new Dimension(PreferenceConstants.DEFAULT_SIZE);
	private Point initialPosition = new Point(PreferenceConstants.DEFAULT_POSITION);
	private int spacebarBehavior = 0;
	private boolean autoStretchy = true;
	private boolean autoItalics = true;
	private boolean autoFunctions = true;
	private boolean greekNormal = true;
	private boolean ddDoubleStruck = false;

	private boolean rulerEnabled = true;
	private String rulerUnit = "Inches";
	private boolean displayNonMML = false;
	private int nonMMLDisplayTypes = 0;
	private boolean showForeignMarkupWarning = true;
	
	private int zoomIndex = StructureEditorPanel.DEFAULT_ZOOM_INDEX;

	private boolean autoLinebreak = true;
	private int linebreakWidth = 300;
	private boolean dsiLinebreakOp = false;

	private boolean palToolbarEnabled = true;
	private boolean tabToolbarEnabled = true;
	private boolean miniToolbarEnabled = true;
	private boolean statuslineEnabled = true;

	/**
	 * Starting at NO_LICENSE means that until checkLicense succeeds, setVisible shows an error and
	 * the image, MathML and setMathML methods return null, "" or nothing.
	 */
	private int callbackInfo = NO_LICENSE;		// editor callback info returned to app
	public static final int CANCELED = 0;
	public static final int COMPLETED = 1;
	public static final int NO_LICENSE = 2;


	private String errorString = "";	// error message from license failure

	protected String lastSend;          // value read from opt file
    protected String sendInterval;      // value read from opt file
    protected Long userTime;            // value read from opt file
	
	private static final String PREF_FILEDIR = ApplicationInfo.USER_HOME;
	private static final String PREF_FILENAME = ".structurerc1";
	/**
	 * The options file path is the user home directory followed by ".structurerc1".
	 * readExportOptions reads this file and writeExportOptions writes it back on every close.
	 */
	private static final OptionsInfo DEFAULT_OPTIONS = new OptionsInfo(PREF_FILEDIR + File.separatorChar + PREF_FILENAME);
	private static final StructureConfigurationInfo DEFAULT_CONFIG = new StructureConfigurationInfo();
	

	// preferences
	protected OptionsInfo optionsInfo = DEFAULT_OPTIONS;
	protected StructureConfigurationInfo configInfo = DEFAULT_CONFIG;
	protected boolean shouldCallNotify = true;
	protected boolean newPrefLoaded = false;
	protected boolean fromWindowClose = false;	// true when the exit is from window-closing

	// editor is opened at Design mode (0) or Source mode (1)? default is Design mode.
	private int currentView = 0;

	private Image iconImage = null;
	private int numBytes = 1554;
	private int imageData[] = {
		-943077704, -1176395648, -1602193536, -2139062144, -2147292288, 217612293, -293599254, -1710556251, 167608325, -208535053, -1390670950, 285061393, 61868800, -1945634132, 167684099, -70900970, 
		-651616328, 403225366, 145755394, -1274477895, 184934697, 585509926, -718922823, 285648905, -38203644, -1038939448, 403882254, 133706542, -366073903, 605536024, 180163850, -1374812982, 
		353229859, 500244505, -1022292530, 639238710, 837759277, -853469758, 437301518, 112659971, -938341661, 656592158, 398600475, 339754250, 1027206445, 702424864, -1055387973, 319479071, 
		435760682, -1005055816, 689511493, 1106587692, -366204726, 487896848, 95226370, -652404762, 606075954, 766973710, 625493753, 892454426, 314117383, -1375009603, 302638371, 518924581, 
		121058320, 1010349322, 79044881, 961827585, 993523251, 804400940, -1240660314, 151054630, 586295590, 3288612, 1195583815, 1153308687, -1172237790, 1128281937, 1343243583, -1038807127, 
		151114262, 267463978, 306002238, 1380986186, 1210992197, 843729169, 1060903233, 1040529973, -231658062, 168162865, 757219647, 1297635641, 1330497049, 304956739, 709182233, 1044203861, 
		1456150543, -399891231, 589109564, 978672219, 793265655, 791259412, 52838464, 1112888819, 858710826, 634198806, -954855412, 892554838, 1497519186, 843597769, 470843401, -175306246, 
		355874135, 1583302743, 1491413798, -786622802, 218163755, 633413396, -1693514846, 285585681, 167982129, -1088351433, 1229571350, 209718011, -1894972937, 673470814, 1598444886, -1072231925, 
		959903026, 766712844, -1877802880, 234664209, 113320468, 1129402752, 133825326, 739130168, -1961623893, 302497037, 130294291, 1045319072, 268916315, 1576416303, -1609169896, 976835160, 
		1510948924, -2079063936, 201109010, 167193385, 1280595409, 622413395, 1393572921, 826426132, 1077669940, 749083144, -2029257544, 319587336, -89518586, -1105916670, 707202608, 787361575, 
		-903669888, 318390096, 1329417036, -1844576752, 808448036, 565580812, -131388984, 538131016, 1235619332, -1273754650, 673365277, 254230846, -1156117091, 268718678, 1461665338, -954264658, 
		285573375, -324726268, 356334378, 1128380440, 228923655, 272118817, 1145180738, 1057307960, 2121430812, 1061006095, 25169391, -1340864096, 251850280, 536095783, -501147237, 66573086, 
		419245353, -1122365018, 285376640, -2136901244, -2122284928, -2136178560, -2139053952, -1602191224, 2139128720, -931110462, -2037009156, 2015400486, -1584027107, -665722203, -859534355, 
		1607479803, 344522951, -2121952060, 1082188485, 228575506, 148964103, -844902611, -365585834, 173717232, 1683626419, 1733370625, -2053983740, -522107962, 313189210, 1686717606, 
		1335875817, 143721338, 1712012272, 1073412836, -1327431160, -1950941016, 834815558, -1967059266, 1766863337, 322084520, 238877031, 572446223, -1800139544, 27478029, -1412014948, -1720416236, 
		725822998, -715943186, -2051231718, 1851958625, 49254572, -899782487, -2100710885, -466007523, -1964519630, 1200792818, -2008944253, -1961050876, 402961117, 1293683961, 1439497212, 838256991, 
		-1196070204, 710177134, 603161422, -1655697929, -2011980121, -1029133916, -917201445, -141982568, -1868529421, 264510180, 2141844226, 1747243311, 383811454, -1115941710, -1752417887, 94260474, 
		1983526168, 301164304, -53332120, -2105101448, -1322809967, -224345527, -1779446734, 1269517712, -668931610, -1867397723, 343988168, -1320261568, 1292145846, 1095010712, 1614990253, 1339618125, 
		127950565, 109509704, 102982, -1057763913, 1647618201, -1944068976, -2103687228, -1828276294, 1592066213, 628893828, -1417059118, 618044368, -1337678544, 1619165618, 1388075347, -2033978128, 
		162125620, 281062618, -94093168, -58183102, -1444776238, -1501510472, -511537248, 1151451667, 642106127, -2138427352, -1685860836, -2126144506, -603944423, 978400064, -2077052793, -393421792, 
		-1861776360, 611458484, 2003571477, -376641392, 59893888, 1372035397, 1772522925, 175112973, -376553360, -1047405696, 1722877855, -1343741366, 759080067, -1968697180, 51284176, 1751207358, 
		305494634, -1814258607, 94308844, 839560219, 2086835894, 1253364489, -1211685805, 262141933, 1086426299, -1736325737, -380604153, -1575161774, -2054209296, 1103476234, 2081492668, -771227255, 
		935171392, 25798472, 1086559454, 684820384, 190103882, -1641774029, -944766884, -1295077375, 402804666, -625622847, -2021821712, 76865324, -519595508, 2934433, 207139277, -1678946271, 
		-1900479132, 1674563463, -1194327673, -1471393661, -1832386479, 1134425912, 281251502, -1406073717, -1115911098, -1162234845, -806911860, 4227990, -66043257, -1613189051, 1440274400, 1101847731, 
		1103402707, -1260321130, -630689016, -947814016, -1149206400, -2139062144, -2139062144
	};

        /**
         * Constructor for testing the license, used by the XMetal client.
         */
        public StructureEditorFrame() throws LicenseException {
            // Initialize the DSIProductInfo to keep VersionCheck results correct
            if (DSIProductInfo.getProduct() == -1) {
                // A product value of -1 means no version info is set yet. Setting it only in that
                // case keeps any version info already registered for this process.
                DSIProductInfo.setVersionInfo(6, 0);
            }
            // class name of the caller
            String appIdentifier = new Throwable().getStackTrace()[1].getClassName(); 
    
            // temp license
            LicenseSource tempLicense = new LicenseSource("MFSDK-LICENSE-PLACEHOLDER", 1);
            // only allowed when called from the XMetal editor
            if (appIdentifier.equals("welmefen.xmetal.MathFlowJFrame")) {
                try {
                    checkLicense(tempLicense);    
                } catch (LicenseException le) {
                    // On this path a license failure ends the whole JVM with status 1 instead of
                    // reaching the caller. This constructor never calls init(), so no user
                    // interface is created.
                    System.err.println(Messages.getString("Internal MF SDK licensing error"));
                    System.exit(1);
                }
            } else {
                throw new LicenseException(Messages.getString("Invalid caller"));
            }
        }



    /**
     * Constructor without configInfo or options info.
     *
     * @param host Object to refer back to for any information
     * @param licenseString String DSI license
     * @param licenseType int type of the license
     */
    public StructureEditorFrame(Object host, String licenseString, int licenseType) throws LicenseException {
		// The shorter constructors pass the static DEFAULT_CONFIG and DEFAULT_OPTIONS. Every frame
		// built this way shares those objects, and so shares one options file in the user's home
		// directory.
		this(host, licenseString, licenseType, DEFAULT_CONFIG, DEFAULT_OPTIONS);
    }

    /**
     * Constructor with configInfo but not options info.
     *
     * @param host Object to refer back to for any information
     * @param licenseString String DSI license
     * @param licenseType int type of the license
     * @param configInfo StructureConfigurationInfo editor configuration options
     */
    public StructureEditorFrame(Object host, String licenseString, int licenseType, StructureConfigurationInfo configInfo) throws LicenseException {
		this(host, licenseString, licenseType, configInfo, DEFAULT_OPTIONS);
    }

    /**
     * Constructor with options info but not configInfo.
     *
     * @param host Object to refer back to for any information
     * @param licenseString String DSI license
     * @param licenseType int type of the license
     * @param options OptionsInfo containing saved editor options
     */
    public StructureEditorFrame(Object host, String licenseString, int licenseType, OptionsInfo options) throws LicenseException {
		this(host, licenseString, licenseType, DEFAULT_CONFIG, options);
    }

    /**
     * Constructor with configInfo and options info.
     *
     * @param host Object to refer back to for any information
     * @param licenseString String DSI license
     * @param licenseType int type of the license
     * @param configInfo StructureConfigurationInfo editor configuration options
     * @param options OptionsInfo containing saved editor options
     */
    public StructureEditorFrame(Object host, String licenseString, int licenseType, StructureConfigurationInfo configInfo, OptionsInfo options) throws LicenseException {
		this.host = host;
		this.configInfo = configInfo;
		optionsInfo = options;

		// Initialize the DSIProductInfo to keep VersionCheck results correct
		if (DSIProductInfo.getProduct() == -1) {
		    DSIProductInfo.setVersionInfo(6, 0);
		}

		licenseSource = new LicenseSource(licenseString, licenseType);
		// A failed check throws from here, so init() only runs for a valid license. The NO_LICENSE
		// guard inside init() covers subclasses that call init() some other way.
		checkLicense(licenseSource);

		init();
    }

	/**
	 * Maps the status for "StructureEditor": 0 is invalid, 2 is unavailable, 3 is valid, and every
	 * other value, including 1, is treated as expired. The invalid and unavailable cases throw
	 * with code 0, and expired throws with code 1. errorString keeps the message that
	 * setVisible(true) will show later.
	 */
	private void checkLicense(LicenseSource licenseSource) throws LicenseException {
		int licenseStatus = licenseSource.getLicenseInstance().getLicenseStatus("StructureEditor");
		
		switch (licenseStatus) {
			case 0: // invalid
				callbackInfo = NO_LICENSE; // callback to application license fail
				errorString = Messages.getString("The license for {0} is invalid", "Structure Editor") + "\n";
				LicenseException einv = new LicenseException(errorString, 0); 
				throw einv;
			case 2: // unavailable
				callbackInfo = NO_LICENSE; // callback to application license fail
				errorString = Messages.getString("The license for {0} could not be checked out", "Structure Editor") + "\n";
				LicenseException enav = new LicenseException(errorString, 0);
				throw enav;
			case 3: // valid
				// -1 matches none of CANCELED, COMPLETED or NO_LICENSE. It marks a licensed editor
				// whose session has not ended yet, and it lifts the NO_LICENSE guards in init,
				// setVisible and the export methods.
				callbackInfo = -1;
				return;
			default: // expired
				callbackInfo = NO_LICENSE; // callback to application license fail
				errorString = Messages.getString("The license for {0} has expired", "Structure Editor") + "\n";
				LicenseException eexp = new LicenseException(errorString, 1);
				throw eexp;
		}
	}


    /**
     * Initialization.
     */
    protected void init() {
		// Editor called at NO_LICENSE, must return to application
		if (callbackInfo == NO_LICENSE) {
			return;
		}

		// The Windows menu font and colour are set only on Java 1.2 or later and when the
		// lower-case OS name starts with "windows".
		if ((SystemInfo.JAVA_NUMERICAL_VERSION >= 1.2) && SystemInfo.OS_NAME.startsWith("windows")) {
			UIConstants.initWindowsMenuFont();
			UIConstants.initWindowsMenuColor();
		}		
		handler = new Handler();
		handler.setParameters(this, null);

		// Set up default FontBroker
		FontBroker.setFontMappingFile(ApplicationInfo.getPrefDir() + "FontMapping.opt");
		// FontBroker is static, so this mapping file and font model 2 apply to every editor in the
		// process.
		FontBroker.setFontModel(FontBroker.PREFER_SYSTEM_FONTS);

		// retrieve preferences and values from the options file
		readExportOptions(); 

		// initialize user interface components
		initUI();
    }


    /**
     * Initializes the user interface.
     */
    protected void initUI() {
		setTitle("MathFlow Editor");
		setFont(UIConstants.EDITOR_FONT);
		if (iconImage == null) {
		    // The icon is decoded only once and reused if initUI runs again.
		    iconImage = loadImageFromData();
		}
		setIconImage(iconImage);

		// Setup editor panels
		Container contentpane = getContentPane();
		contentpane.setLayout(new BorderLayout());

		editorPanel = createEditorPanel();
		// The panel's content pane replaces the created panel. All later calls and the add() to
		// the frame go to that returned object.
		editorPanel = (StructureEditorPanel)editorPanel.getContentPane(this);
		
		// add host object
		editorPanel.setHost(host);

		// setup editor view and options
		updateEditorPanel();

		contentpane.add(editorPanel, BorderLayout.CENTER);

		// Create an OK and CANCEL button panel at the bottom
		if (configInfo.includeButtons()) {
		    JPanel buttonPanel = createButtonPanel();
		    contentpane.add(buttonPanel, BorderLayout.SOUTH);
		}

		// mathflow menu
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		mathflowMenu = createDesignViewMenubar();
		mathflowMenu.initMenu(UIConstants.MENU_FONT);
		designMenubar = mathflowMenu.getJMenuBar();
		editorPanel.setEditorMenu(mathflowMenu);

		// Both menubars are built before setCurrentView runs. The view-switch overrides in
		// MyEditorPanel install designMenubar or sourceMenubar on the frame.
		sourceMenubar = createSourceViewMenubar();
		sourceMenubar.initMenu(UIConstants.MENU_FONT, UIConstants.MAIN_PANEL_BACKGROUND);

		editorPanel.setCurrentView(currentView);

		// Set the size and position of the editor
		setSize(initialSize);
		setLocation(initialPosition);

		// Set up listeners for what happens when focus changes and windows close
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
		// Closing the window does nothing on its own. EFWAdapter decides between OK and Cancel,
		// and both paths end in closeEditorWindow(), which disposes the frame.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
    }

    protected StructureEditorPanel createEditorPanel() {
	return new MyEditorPanel(handler, configInfo, optionsInfo);
    }

    protected StructureEditorJMenu createDesignViewMenubar() {
	return new StructureEditorJMenu(this, editorPanel);
    }

    protected SourceEditorMenu createSourceViewMenubar() {
	return new StructureEditorSourceMenu(editorPanel.getSourceEditorUtil(), this);
    }


    /**
     * Updates the settings of the EditorPanel
     *
     */
    protected void updateEditorPanel() {
		if (!rulerEnabled) {
			editorPanel.setRulerEnabled(false);
		} else {
			editorPanel.setRulerUnit(rulerUnit);
		}

		// add labels of custom toolbars found in options file before setting selected toolbar
		Enumeration<String> e = customPalToolbars.keys();
		while (e.hasMoreElements()) {
		    String tbName = (String)e.nextElement();
		    String tbFile = (String)customPalToolbars.get(tbName);
		    editorPanel.addPalToolbarLabel(tbName, tbFile);
		}
		Enumeration<String> e1 = customTabToolbars.keys();
		while (e1.hasMoreElements()) {
		    String tbName = (String)e1.nextElement();
		    String tbFile = (String)customTabToolbars.get(tbName);
		    editorPanel.addTabToolbarLabel(tbName, tbFile);
		}
	
		// set default toolbars
		editorPanel.setDefaultPalToolbarLabel("#mathflow_standard_tworow");
		editorPanel.setDefaultTabToolbarLabel("#mathflow_standard_tab");
		
		// set the palette toolbar
		boolean toolbarSet = editorPanel.setDesignViewPalToolbarLabel(palToolbarLabel);
		// A saved palette label that cannot be selected is removed and the default is used
		// instead. This way a label whose config no longer loads is not written back on close.
		if (!toolbarSet) {
			editorPanel.removePalToolbarLabel(palToolbarLabel);
			editorPanel.setPalToolbarLabel(editorPanel.getDefaultPalToolbarLabel());
		}
	
		// set the tab toolbar
		toolbarSet = editorPanel.setTabToolbarLabel(tabToolbarLabel);
		if (!toolbarSet) {
			editorPanel.removeTabToolbarLabel(tabToolbarLabel);
			editorPanel.setTabToolbarLabel(editorPanel.getDefaultTabToolbarLabel());
		}

		editorPanel.setZoomIndex(zoomIndex);

		// Only false values are pushed to the panel. true leaves whatever state the panel already
		// has.
		if (!palToolbarEnabled) {
		    editorPanel.setPalettesToolbarEnabled(false);
		}
		if (!tabToolbarEnabled) {
		    editorPanel.setTabbedToolbarEnabled(false);
		}
		if (!miniToolbarEnabled) {
		    editorPanel.setMiniToolbarEnabled(false);
		}
		if (!statuslineEnabled) {
			editorPanel.setStatuslineEnabled(false);
		}

		editorPanel.setSpacebarBehavior(spacebarBehavior);
		editorPanel.setAutoStretchy(autoStretchy);
		editorPanel.setAutoItalics(autoItalics);
		editorPanel.setUpperGreekNormal(greekNormal);
		editorPanel.setAutoFunctions(autoFunctions);
		FontMapper.setDifferentialDDoubleStruck(ddDoubleStruck);
		editorPanel.setDisplayNonMML(displayNonMML);
		editorPanel.setNonMMLDisplayTypes(nonMMLDisplayTypes);
		editorPanel.setDisplayFMWarning(showForeignMarkupWarning);

		editorPanel.setAutoLineBreakEnabled(autoLinebreak);
		editorPanel.setLineBreakWidth(linebreakWidth);
		editorPanel.setDSILinebreakOpEnabled(dsiLinebreakOp);
    }


    /**
     * Creates the OK and CANCEL button panel for this editor.
     *
     * @return JPanel containing the OK and CANCEL buttons
     */
    private JPanel createButtonPanel() {
		JPanel p = new JPanel();
		JButton okButton = new MathFlowStandardButton(Messages.getString("OK"));	
		JButton cancelButton = new MathFlowStandardButton(Messages.getString("Cancel"));
		p.add(okButton);
		p.add(cancelButton);

		// Set up actions for the buttons
		okButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent evt) {
			fromWindowClose = false;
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

    public void setVisible(boolean visible) {
		if (visible) {
			if (callbackInfo == NO_LICENSE) {
				// errorString can still be empty here if callbackInfo was never changed from its
				// starting value. A generic message is used in that case so the dialog is never
				// blank.
				if (errorString == null || errorString.equals("")) {
					errorString = Messages.getString("There is a problem with the FM SDK license");
				}
				showErrorMessage(errorString);
				return;
			}

			super.setVisible(true);
			this.toFront();

			// The notify and full update happen only on the first show. Later shows of the same
			// frame skip them.
			if (shouldCallNotify) {
				editorPanel.notifyComponentShown();
				editorPanel.updateAll();
				shouldCallNotify = false;
			}

			// insert default style if non-default
			String dStyle = configInfo.getDefaultStyle();
			// The configured default style is inserted on every show, but only when it is a
			// mathvariant label.
			if (dStyle != null && StylesManager.isMathVariantLabel(dStyle) ) {
				editorPanel.insertDefaultStyle(dStyle);
			}

			// clear old Undo Stack info
			clearUndoStack();
			// Check the clipboard
			Clipboard clipboard = editorPanel.getSystemClipboard();
			// Paste is disabled when there is no clipboard or it holds no contents. It is never
			// re-enabled here.
			if (clipboard == null || clipboard.getContents(null) == null) {
			    editorPanel.disablePasteMenu();
			}

			// Display the non MathML markup warning in design view
			if (editorPanel.getCurrentView() == 0) {
			    editorPanel.displayForeignMarkupWarning();
			}
        
		} else {
			super.setVisible(false);
		}
    }


    /**
     * Called when the cancel button is pressed.
     */
    protected void cancelButtonActionPerformed() {
		// View 0 is design and view 1 is source. In design view, inline function or bracket entry
		// is ended before closing. Source is re-highlighted only for product 4.
		if (editorPanel.getCurrentView() == 0) {
			// Clean up any inline functions or inline brackets
			editorPanel.returnToNormalMode();
		} else if (DSIProductInfo.getProduct() == 4) {
			// re-highlight the source
			editorPanel.getSourceEditorUtil().highlightSyntax();
		}

		// Callback to application
		callbackInfo = CANCELED;
		closeEditorWindow();
    }

    protected void okButtonActionPerformed() {
		boolean isValid;
		// In source view (1) the source must parse into the design view. If it does not, OK does
		// nothing: the window stays open and callbackInfo is left unchanged.
		if (editorPanel.getCurrentView() == 1) {
			isValid = editorPanel.updateDesignViewMathML();
			if (!isValid) {
				return;
			}
		} else {
			// Cleans up inline functions or brackets
			editorPanel.returnToNormalMode();
		}
	    
		// An empty equation is reported as CANCELED even though OK was pressed, so the host never
		// receives an empty result as COMPLETED.
		if (EquationUtilities.isEquationEmpty(editorPanel.getMathMLDocument())) {
			callbackInfo = CANCELED; // empty document
		} else {
			callbackInfo = COMPLETED; // callback to application with complete info
		}

		closeEditorWindow();
    }

    /**
     * The closeEditorWindow() method cleans up any internal state.
     * This ensures that if the bean is reinitialized, the cleanup will have
     * been done.
     */
    protected void closeEditorWindow() {
		// Remember the current size and location in case window is opened again
		initialSize = getSize();
		// getLocationOnScreen requires the frame to be showing, so closing must happen while it is
		// still displayed. The saved size and position feed the next show and the options file.
		initialPosition = getLocationOnScreen();

		// Check the License back in......
		LicenseInterface license = licenseSource.getLicenseInstance();
		if (license != null) {
			license.checkInLicense("StructureEditor");
		}

		// Options are written before dispose() because writeExportOptions reads the toolbar, zoom,
		// view and ruler state back from the panel.
		writeExportOptions();
		dispose();
    }


    /**
     * The fields keep these values for the options file. The panel calls apply them at once.
     * FontMapper is static, so the double-struck setting affects every editor in the JVM.
     */
    public void setEditingPreferences(int spacebar, boolean autoStretchy, boolean autoItalics, boolean autoFunctions, boolean greekNormal, boolean ddDoubleStruck) {
		spacebarBehavior = spacebar;
		this.autoStretchy = autoStretchy;
		this.autoItalics = autoItalics;
		this.autoFunctions = autoFunctions; 
		this.greekNormal = greekNormal;
		this.ddDoubleStruck = ddDoubleStruck;

		// for immediate effects
		editorPanel.setSpacebarBehavior(spacebar);
		editorPanel.setAutoStretchy(autoStretchy);
		editorPanel.setAutoItalics(autoItalics);
		editorPanel.setAutoFunctions(autoFunctions); 
		editorPanel.setUpperGreekNormal(greekNormal);
		FontMapper.setDifferentialDDoubleStruck(ddDoubleStruck);
    }

    public int getSpacebarBehavior() {
		return spacebarBehavior;
    }

    public boolean getAutoStretchy() {
		return autoStretchy;
    }

    public boolean getAutoItalics() {
		return autoItalics;
    }

    public boolean getAutoFunctions() {
		return autoFunctions;
    }

    public boolean getUpperGreekNormal() {
		return greekNormal;
    }

    public boolean getDifferentialDDoubleStruck() {
		return ddDoubleStruck;
    }

    public void setToolbarPreferences(String tbname, String config) {
    }

    public String getToolbarName() {
		return null;
    }

    public String getToolbarConfigFile() {
		return null;
    }

    // tbType 1 is the palette toolbar, anything else the tab toolbar
    public String loadToolbarConfigFile(int tbType) {
    	JFileChooser chooser = new JFileChooser();
        if (tbType == 1) {
            chooser.setCurrentDirectory(new File(palToolbarDirectory));
        } else {
            chooser.setCurrentDirectory(new File(tabToolbarDirectory));
        }
        int returnVal = chooser.showOpenDialog(this);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            if (tbType == 1) {
                palToolbarDirectory = chooser.getCurrentDirectory().getAbsolutePath();
            } else {
                tabToolbarDirectory = chooser.getCurrentDirectory().getAbsolutePath();
            }
            return chooser.getSelectedFile().getAbsolutePath();
        }
        return null;
    }

    public Color getSchemeColor() {
		return UIConstants.MAIN_PANEL_BACKGROUND;
    }


    public Color getSchemeColorDark() {
		return UIConstants.BUTTON_PANEL_BACKGROUND;
    }

    public void repaintEquation() {
    	editorPanel.forceRepaintEquation();
    }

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

    public void addToolbarMenuEntry(String tbName, int position, int tbType) {
		if (tbType == 1) {
		    mathflowMenu.addPalToolbarMenu(tbName, position);
		} else {
		    mathflowMenu.addTabToolbarMenu(tbName, position);
		}
    }

    public int removeToolbarMenuEntry(String tbName, int tbType) {
		if (tbType == 1) {
		    return mathflowMenu.removePalToolbarMenu(tbName);
		} else {
		    return mathflowMenu.removeTabToolbarMenu(tbName);
		}
    }

    public boolean getRulerEnabled() {
		// The panel can switch the ruler itself, so the field is refreshed from the panel before
		// it is returned.
		rulerEnabled = editorPanel.isRulerEnabled();
		return rulerEnabled;
    }

    public void setRulerEnabled(boolean b) {
		// The value is pushed to the panel only when it changes, which avoids needless menu
		// updates and repaints.
		if (rulerEnabled != b) {
			editorPanel.setRulerEnabled(b);
			editorPanel.updateMenu();
			rulerEnabled = b;
		}
    }

    public String getRulerUnit() {
		return rulerUnit;
    }

    public void setRulerUnit(String rulerUnit) {
		if (!this.rulerUnit.equals(rulerUnit)) {
			editorPanel.setRulerUnit(rulerUnit);
			this.rulerUnit = rulerUnit;
		}
    }

    public boolean getDisplayNonMML() {
		return displayNonMML;
    }

    public void setDisplayNonMML(boolean b) {
		if (displayNonMML != b) {
			editorPanel.setDisplayNonMML(b);
			displayNonMML = b;
		}
    }

    public int getNonMMLDisplayTypes() {
		return nonMMLDisplayTypes;
    }

    public void setNonMMLDisplayTypes(int i) {
		if (nonMMLDisplayTypes != i) {
			editorPanel.setNonMMLDisplayTypes(i);
			nonMMLDisplayTypes = i;
		}
    }

    public boolean getDisplayFMWarning() {
		return showForeignMarkupWarning;
    }

    public void setDisplayFMWarning(boolean b) {
		if (showForeignMarkupWarning != b) {
			editorPanel.setDisplayFMWarning(b);
			showForeignMarkupWarning = b;
		}
    }

    /**
     * Retrieves the equation in the editor.
     *
     * @return Equation currently in the editor
     */
    public Equation getMathMLDocument() {
		return editorPanel.getMathMLDocument();
    }


    /**
     * Reads the preferences from the options file.
     */
    protected void readExportOptions() {
		// With a null optionsInfo every field keeps its default, userTime stays null, and only the
		// styles, functions and attribute databases below are read.
		if (optionsInfo != null) {
			// Read all editor options from disk
			optionsInfo.readOptions();

			String value;
			value = optionsInfo.getOption("bgcolor");
			if (value != null) {
				bgcolorString = value;
			}

			value = optionsInfo.getOption("fgcolor");
			if (value != null) {
				fgcolorString = value;
			}

			value = optionsInfo.getOption("palToolbarLabel");
		    if (value != null) {
		    	palToolbarLabel = value;
				// newPrefLoaded is set only when the options file names a palette toolbar, not
				// when any option is found.
				newPrefLoaded = true;
			}
			// map the old standard label to the current default
		    if (palToolbarLabel.equals("#standard")) {
		    	palToolbarLabel = "#mathflow_standard_tworow";
		    }
		    
		    value = optionsInfo.getOption("palToolbarDir");
		    if (value != null) {
		        palToolbarDirectory = value;
		    }
		    
		    value = optionsInfo.getOption("tabToolbarLabel");
		    if (value != null) {
		    	tabToolbarLabel = value;
		    }
		    
		    value = optionsInfo.getOption("tabToolbarDir");
		    if (value != null) {
		        tabToolbarDirectory = value;
		    }

		    // read custom palette toolbars from options file
		    value = optionsInfo.getOption("numPalLabels");
		    int numLabels = 0;
		    if (value != null) {
		    	// Integer.parseInt throws NumberFormatException on a malformed count. Only
		    	// linebreakwidth and the spacebar, zoom, size and position numbers below keep
		    	// their value instead.
		    	numLabels = Integer.parseInt(value);
		    }
		    if (numLabels > 0) {
				for (int i = 0; i < numLabels; i++) {
			  		String tbName = optionsInfo.getOption("palLabel" + i);
			  		String tbConfig = optionsInfo.getOption("palConfig" + i);
			  		if (tbName != null && tbConfig != null) {
			    		customPalToolbars.put(tbName, tbConfig);
					}
		    	}
		    }
		    
		    // read custom tab toolbars from options file
		    value = optionsInfo.getOption("numTabLabels");
		    if (value != null) {
		    	numLabels = Integer.parseInt(value);
		    }
		    if (numLabels > 0) {
				for (int i = 0; i < numLabels; i++) {
			  		String tbName = optionsInfo.getOption("tabLabel" + i);
			  		String tbConfig = optionsInfo.getOption("tabConfig" + i);
			  		if (tbName != null && tbConfig != null) {
			    		customTabToolbars.put(tbName, tbConfig);
					}
		    	}
		    }

		    value = optionsInfo.getOption("currentView");
		    if (value != null) {
		    	currentView = Integer.parseInt(value);
		    }

		    
		    value = optionsInfo.getOption("spacebar");
		    if (value != null) {
		    	spacebarBehavior = OptionsInfo.parseIntOption(value, spacebarBehavior);
		    }

		    value = optionsInfo.getOption("rulerEnabled");
		    if (value != null) {
		    	// Only the exact string "true" gives true here. The Boolean.valueOf reads below
		    	// ignore case, so "TRUE" counts as true only for those keys.
		    	rulerEnabled = value.equals("true") ? true : false;
		    }
		    
			value = optionsInfo.getOption("rulerUnit");
		    if (value != null) {
		    	rulerUnit = value;
		    }

			value = optionsInfo.getOption("autostretchy");
		    if (value != null) {
		    	autoStretchy = value.equals("true") ? true : false;
		    }

			value = optionsInfo.getOption("autoitalics");
		    if (value != null) {
		    	autoItalics = value.equals("true") ? true : false;
		    }
		    
		    value = optionsInfo.getOption("upperGreekNormal");
		    if (value != null) {
		    	greekNormal = value.equals("true") ? true : false;
		    }

			value = optionsInfo.getOption("autofunctions");
		    if (value != null) {
		    	autoFunctions = value.equals("true") ? true : false;
		    }
		    
		    value = optionsInfo.getOption("ddDoubleStruck");
		    if (value != null) {
		    	ddDoubleStruck = value.equals("true") ? true : false;
		    }

		    value = optionsInfo.getOption("displayNonMMLTags");
		    if (value != null) {
		    	displayNonMML = Boolean.valueOf(value).booleanValue();
		    }

		    value = optionsInfo.getOption("nonMMLDisplayTypes");
		    if (value != null) {
		    	nonMMLDisplayTypes = Integer.parseInt(value);
		    }

		    value = optionsInfo.getOption("displayNonMMLWarning");
		    if (value != null) {
				showForeignMarkupWarning = Boolean.valueOf(value).booleanValue();
		    }
		    
		    value = optionsInfo.getOption("autolinebreak");
		    if (value != null) {
		    	autoLinebreak = value.equals("true") ? true : false;
		    }

		    value = optionsInfo.getOption("linebreakwidth");
		    if (value != null) {
		    	try {
		    		linebreakWidth = Integer.parseInt(value);
				} catch (NumberFormatException nfe) {
				}
		    }

		    value = optionsInfo.getOption("dsilinebreakop");
		    if (value != null) {
		    	dsiLinebreakOp = value.equals("true") ? true : false;
		    }

		    value = optionsInfo.getOption("zoomIndex");
		    if (value != null) {
		    	zoomIndex = OptionsInfo.parseIntOption(value, zoomIndex);
		    }

		    value = optionsInfo.getOption("palToolbarEnabled");
		    if (value != null) {
				palToolbarEnabled = Boolean.valueOf(value).booleanValue();
			}

		    value = optionsInfo.getOption("tabToolbarEnabled");
		    if (value != null) {
				tabToolbarEnabled = Boolean.valueOf(value).booleanValue();
			}

       	    value = optionsInfo.getOption("miniToolbarEnabled");
		    if (value != null) {
				miniToolbarEnabled = Boolean.valueOf(value).booleanValue();
			}
		    
		    value = optionsInfo.getOption("statuslineEnabled");
		    if (value != null) {
		    	statuslineEnabled = Boolean.valueOf(value).booleanValue();
		    }

		    value = optionsInfo.getOption("helpURL");
		    if (value != null) {
		    	HelpInfo.setHelpURL(value);
		    }

		    value = optionsInfo.getOption("helpExe");
		    if (value != null) {
		    	HelpInfo.setHelpExecutable(value);
		    }
		    
			value = optionsInfo.getOption("width");
		    if (value != null) {
		    	int w = OptionsInfo.parseIntOption(value, initialSize.width);
				// Saved sizes are raised to at least 350 x 250. For example, a stored width of 200
				// becomes 350. The frame's resize listener raises any width below 600 to 600.
				initialSize.width = ((w < 350) ? 350 : w);
		    }
			value = optionsInfo.getOption("height");
		    if (value != null) {
		    	int h = OptionsInfo.parseIntOption(value, initialSize.height);
		    	initialSize.height = ((h < 250) ? 250 : h);
		    }

			value = optionsInfo.getOption("xpos");
		    if (value != null) {
		    	initialPosition.x = OptionsInfo.parseIntOption(value, initialPosition.x);
		    }

			value = optionsInfo.getOption("ypos");
		    if (value != null) {
		    	initialPosition.y = OptionsInfo.parseIntOption(value, initialPosition.y);
		    }

		    Dimension sd = Toolkit.getDefaultToolkit().getScreenSize();
		    // A coordinate off the screen or negative is centred instead. For example, screen
		    // width 1920 and window width 800 give x = (1920 - 800) / 2 = 560.
		    if ((initialPosition.x >= sd.width) || (initialPosition.x < 0)) {
		    	initialPosition.x = ((sd.width - initialSize.width) / 2);
		    }
		    if ((initialPosition.y >= sd.height) || (initialPosition.y < 0)) {
		    	initialPosition.y = ((sd.height - initialSize.height) / 2);
		    }

		    // Centring a window larger than the screen gives a negative coordinate, so in that
		    // case both coordinates fall back to the default position.
		    if ((initialPosition.x < 0) || (initialPosition.y < 0)) {
		    	// If position is still not valid, reset to default
		    	initialPosition = new Point(PreferenceConstants.DEFAULT_POSITION);
		    }

		    // version feedback info
		    value = optionsInfo.getOption("lastSend");
		    if (value != null) {
		        lastSend = value;
		    }

		    value = optionsInfo.getOption("sendInterval");
		    if (value != null) {
		        sendInterval = value;
		    }

		    value = optionsInfo.getOption("userTime");
		    if (value != null) {
		        try {
		        	userTime = new Long(Long.parseLong(value));
		        } catch (NumberFormatException nfe) {
		        	userTime = new Long(Calendar.getInstance().getTimeInMillis()/1000L);
		        }
		    } else {
		        // When no userTime is stored, the current time in seconds is used. versionCheck
		        // depends on userTime not being null.
		        userTime = new Long(Calendar.getInstance().getTimeInMillis()/1000L);
		    }
		}

		// Read in all styles databases.
		StylesManager.readStyles();

		// Read in the list of functions recognized database.
		FunctionsRecognizedDialog.readFunctionsFromFile();

		// Read in the allowed attributes and elements databases.
		ForeignAttributes.readAllowedAttributes();
	}


	protected void writeExportOptions() {
		boolean succeed = false;
		if (optionsInfo != null) {
		    // Clear the optionsInfo object and fill it with new information
			optionsInfo.clearOptions();

			// Set all the properties as strings
			optionsInfo.setOption("bgcolor", bgcolorString);
			optionsInfo.setOption("fgcolor", fgcolorString);
			// store selected toolbars into options info
			optionsInfo.setOption("palToolbarLabel", editorPanel.getDesignViewPalToolbarLabel());
			optionsInfo.setOption("palToolbarDir", palToolbarDirectory);
			optionsInfo.setOption("tabToolbarLabel", editorPanel.getTabToolbarLabel());
			optionsInfo.setOption("tabToolbarDir", tabToolbarDirectory);
			// store custom palette toolbars names and config files into options info
			Vector<String> labels = editorPanel.getPalToolbarLabels();
			int i;
			int size = labels.size();
	
			if (size > 0) {
			    // The count and the keys palLabel0..palLabel(n-1) match the read loop in
			    // readExportOptions. The count is written only when n > 0, so an empty list reads
			    // back as zero.
			    optionsInfo.setOption("numPalLabels",""+size);
			    i=0;
			    String name,config;
			    for (String label : labels) {
					name = label;
					config = editorPanel.getPalToolbarConfigFile(name);
					optionsInfo.setOption("palLabel"+i,name);
					optionsInfo.setOption("palConfig"+i,config);
					i++;
			    }
			}

			// store custom tab toolbars names and config files into options info
			labels = editorPanel.getTabToolbarLabels();
			size = labels.size();

			if (size > 0) {
			    optionsInfo.setOption("numTabLabels", "" + size);
			    i = 0;
			    String name,config;
			    for (String label : labels) {
					// i follows the loop position, so elementAt(i) is the same value as label.
					name = labels.elementAt(i);
					config = editorPanel.getTabToolbarConfigFile(name);
					optionsInfo.setOption("tabLabel"+i, name);
					optionsInfo.setOption("tabConfig"+i, config);
					i++;
			    }
			}

			optionsInfo.setOption("currentView", "" + editorPanel.getCurrentView());
			
			optionsInfo.setOption("spacebar", "" + spacebarBehavior);
			optionsInfo.setOption("rulerEnabled", "" + editorPanel.isRulerEnabled());
			optionsInfo.setOption("rulerUnit", rulerUnit);
			optionsInfo.setOption("autostretchy", "" + autoStretchy);
			optionsInfo.setOption("autoitalics", "" + autoItalics);
			optionsInfo.setOption("upperGreekNormal", "" + greekNormal);
			optionsInfo.setOption("autofunctions", "" + autoFunctions);
			optionsInfo.setOption("ddDoubleStruck", "" + ddDoubleStruck);
			optionsInfo.setOption("displayNonMMLTags", "" + displayNonMML);
			optionsInfo.setOption("nonMMLDisplayTypes", "" + nonMMLDisplayTypes);
			optionsInfo.setOption("displayNonMMLWarning", "" + showForeignMarkupWarning);
			optionsInfo.setOption("autolinebreak", "" + autoLinebreak);
			optionsInfo.setOption("linebreakwidth", linebreakWidth + "");
			optionsInfo.setOption("dsilinebreakop", "" + dsiLinebreakOp);
			optionsInfo.setOption("zoomIndex", "" + editorPanel.getZoomIndex());
			optionsInfo.setOption("palToolbarEnabled", "" + editorPanel.isPalettesToolbarEnabled());
			optionsInfo.setOption("tabToolbarEnabled", "" + editorPanel.isTabbedToolbarEnabled());
			optionsInfo.setOption("miniToolbarEnabled", "" + editorPanel.isMiniToolbarEnabled());
			optionsInfo.setOption("statuslineEnabled", "" + editorPanel.isStatuslineEnabled());
			if (HelpInfo.getHelpURL() != null) {
			    optionsInfo.setOption("helpURL", HelpInfo.getHelpURL());
			}
			if (HelpInfo.getHelpExecutable() != null) {
			    optionsInfo.setOption("helpExe", HelpInfo.getHelpExecutable());
			}

			optionsInfo.setOption("width", "" + initialSize.width);
			optionsInfo.setOption("height", "" + initialSize.height);
			optionsInfo.setOption("xpos", "" + initialPosition.x);
			optionsInfo.setOption("ypos", "" + initialPosition.y);

			// version feedback info
			if (lastSend != null) {
			    optionsInfo.setOption("lastSend", lastSend);
			} else {
			    // With no stored value, lastSend becomes today's date in yyyy-MM-dd form and
			    // sendInterval becomes "30". These are the strings versionCheck later passes on.
			    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			    optionsInfo.setOption("lastSend",df.format(Calendar.getInstance().getTime()));
			}
			if (sendInterval != null) {
			    optionsInfo.setOption("sendInterval", sendInterval);
			} else {
			    optionsInfo.setOption("sendInterval", "30");
			}
			if (userTime != null) {
			    optionsInfo.setOption("userTime", userTime.toString());
			} else {
			    // userTime is in seconds, not milliseconds. For example, 1700000000000 ms / 1000
			    // gives "1700000000".
			    optionsInfo.setOption("userTime", new Long(Calendar.getInstance().getTimeInMillis()/1000L).toString());
			}

			succeed = optionsInfo.writeOptions();
			// A failed write only shows a dialog. The styles, functions and tab toolbar files
			// below are still written, even when optionsInfo is null.
			if (!succeed) {
				String errMessage = Messages.getString("Can't save preference file: {0}", optionsInfo.getFile());
				showErrorMessage(errMessage);
			}
		}

		// Write out all styles to file
		succeed = StylesManager.writeStyles(this);
		if (!succeed) {
			String errMessage = Messages.getString("Can't save styles file: {0}", StylesManager.getStylesFilePath());
			showErrorMessage(errMessage);
		}

		// Write out all the functions to file
		succeed = FunctionsRecognizedDialog.writeFunctions(this);
		if (!succeed) {
			String errMessage = Messages.getString("Can't save functions file: {0}", FunctionsRecognizedDialog.getFunctionsFilePath());
			showErrorMessage(errMessage);
		}

		// Write out the tabbed toolbar options
		String configFile = editorPanel.getTabToolbarConfigFile(editorPanel.getTabToolbarLabel());
		// The tabbed toolbar config is written only when the current tab label has a config file.
		// Built-in labels with no file are skipped.
		if (configFile != null) {
		    editorPanel.getMFToolbar().getTabbedToolbar().updateConfigFile(configFile);
		}
    }

	/**
	 * Get an image of the equation for the given pointsize and background color.
	 *
	 * @param pointsize int used to determine screen font size. 
	 * @param bgcolor background color of the image
	 *
	 * @return Image of the equation, or null when there is no license
	 */
	public Image getEquationImage(int pointsize, String bgcolor) {
		if (callbackInfo == NO_LICENSE) {
			return null;
		}
		return editorPanel.getEquationImage(pointsize, bgcolor);
	}

	/**
	 * Get an image of the equation for the given parameters.
 	 *
 	 * @param pointsize point size of resulting image
 	 * @param dpi resolution of image in dots per inch
 	 * @param foreground color of image foreground, eg. #000000
	 * @param background color of image background, eg. #ffffff
 	 * @param width width of the image
 	 * @param height height of the image
	 *
 	 * @return Image of the equation, or null when there is no license
 	 */
	public Image getEquationImage(int pointsize, int dpi, String foreground, String background, String halignment, String valignment, int border, int breakwidth, int width, int height) {
		if (callbackInfo == NO_LICENSE) {
			return null;
		}
		return editorPanel.getEquationImage(pointsize, dpi, foreground, background, halignment, valignment, border, breakwidth, width, height);
	}

	/**
	 * Get the formatted mathml of the current equation.
	 *
	 * @param markupType output markup type
	 * @param formatLevel formatting level
	 * @param namespaceAttr 1 to output the namespace attribute
	 * @param namespacePrefix the prefix to use for output. Use null for none.
	 * @param characterType character output type
	 *
	 * @return Formatted expression in a string, or "" when there is no license
	 */
	public String getFormattedMathML(int markupType, int formatLevel, int namespaceAttr, String namespacePrefix, int characterType) {
		if (callbackInfo == NO_LICENSE) {
			return "";
		}
		// Only 1 turns on the namespace attribute. Any other value, including 2, leaves it off.
		boolean nsattr = (namespaceAttr==1);
		return EquationUtilities.getFormattedMathML(editorPanel.getMathMLDocument(), markupType, formatLevel, nsattr, namespacePrefix, characterType, false);
	}


	public void setMathML(String mathml) {
		if (callbackInfo == NO_LICENSE) {
			return;
		}
		boolean isValid = false;
		// A view other than 0 or 1 loads nothing and reports the source as invalid.
		if (editorPanel.getCurrentView() == 0) {
			isValid = editorPanel.initDesignViewMathML(mathml);
		} else if (editorPanel.getCurrentView() == 1) {
			isValid = editorPanel.initSourceViewMathML(mathml);
		}

		if (!isValid) {
			showErrorMessage(Messages.getString("The source is invalid MathML."));
		}
	}
    
    /**
     * When the editor exits, callbackInfo is set to CANCELED, COMPLETED, or NO_LICENSE
     *
     * @return An int representing the exit state of the editor
     */
    public int getCallbackInfo() {
		return callbackInfo;
    }

    public void setCallbackInfo(int callbackInfo) {
		this.callbackInfo = callbackInfo;
    }

    /**
     * Retrieves the preferred width of this expression.
     *
     * @param pointSize int screen point size of equation
     * @return the preferred width of the expression
     */
    public int getPreferredWidthAt(int pointSize) {
		// The screen point size is converted to the panel's internal DPI before measuring. The
		// height and ascent methods below do the same.
		return editorPanel.getPreferredWidth(BoxUtilities.screenToInternalDPI(pointSize));
    }

    /**
     * Retrieves the preferred height of this expression
     *
     * @param pointSize int screen point size of equation
     * @return the preferred height of the expression
     */
    public int getPreferredHeightAt(int pointSize) {
		return editorPanel.getPreferredHeight(BoxUtilities.screenToInternalDPI(pointSize));
    }

    /**
     * Retrieves the preferred Ascent of this expression
	 *
	 * @param pointSize int screen point size of equation
	 * @return the preferred Ascent of the expression
     */
    public int getPreferredAscentAt(int pointSize)  {
		return editorPanel.getPreferredAscent(BoxUtilities.screenToInternalDPI(pointSize));
    }

    /**
     * Gets the background color of the equation area.
     *
     * @return the background color of the equation area (not including palettes).
     */
    public String getBackgroundColor() {
		return bgcolorString;
    }

    /**
     * Gets the foreground color of the equation area.
     *
     * @return the foreground color of the equation area (not including palettes).
     */
    public String getForegroundColor() {
		return fgcolorString;
    }

    /**
     * Gets the initial size of the editor's user interface (the window).
     *
     * @return Dimension containing size in pixels of the editor window.
     */
    public Dimension getInitialSize() {
		return initialSize;
    }

    /**
     * Sets the initial size of the editor's user interface (the window).
     *
     * @param initialSize Dimension containing desired initial size of editor window.
     */
    public void setInitialSize(Dimension initialSize) {
		this.initialSize = initialSize;
    }

    /**
     * Gets the initial position of the upper left corner of the editor's user interface (the window).
     *
     * @return Point containing position of upper left corner of editor window.
     */
    public Point getInitialPosition() {
		return initialPosition;
    }

    /**
     * Sets the initial position of the editor's user interface (the window).
     *
     * @param initialPosition Point containing desired initial position of editor window.
     */
    public void setInitialPosition(Point initialPosition) {
		this.initialPosition = initialPosition;
    }

    /**
     * Sets the default status message.
     *
     * @param msg String default status message.
     */
    public void setDefaultStatus(String msg) {
		handler.setDefaultStatus(msg);
    }

    /**
     * Sets the default equation style. 
     *
	 * @param fontname default font to render equation
     * @param size int size of equation (int point size)
     * @param fgcolor foreground color (in format "#RRGGBB")
     * @param bgcolor background color (in format "#RRGGBB")
     */
    public void setDefaultEquationStyle(String fontname, int size, String fgcolor, String bgcolor) {
		editorPanel.setDefaultEquationStyle(fontname, size, fgcolor, bgcolor);
    }

    /**
     * Sets the default equation font and uses its size as the equation point size.
	 *
	 * @param f Font to render equation. 
     */
    public void setDefaultEquationFont(Font f) {
		FontBroker.setDefaultFont(f);
		// The font's own size becomes the equation point size. FontBroker is static, so the
		// default font changes for every editor.
		editorPanel.setPointSize(f.getSize());
    }

	/**
	 * Gets the screen font size used for display of this editor.
	 *
	 * @return int the font size in points to be used for display of this editor.
	 */
	public int getScreenFontSize() {
		return editorPanel.getScreenFontSize();
	}

    // Clear the Undo stack and set Undo menu/button status
    protected void clearUndoStack() {
		if (editorPanel != null) {
	    	editorPanel.eqClearUndoInfo();
	    	editorPanel.disableUndoMenu();
		}
    }

    /**
     * Shows an error message
     *
     * @param message The message to show
     */
    protected void showErrorMessage(String message) {
		JOptionPane.showMessageDialog(this, message, Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
    }

    // Show the about box
    protected void showAboutBox() {
		if (aboutBox == null) {
		    aboutBox = new StructureEditorAboutBox(this);
		}
		Rectangle r1 = getBounds();
		Rectangle r2 = aboutBox.getBounds();
		// Centres the about box on the frame. For example, a frame at x = 100 with width 800 and a
		// box 400 wide gives x = 100 + 200 = 300.
		aboutBox.setLocation(r1.x + (r1.width-r2.width)/2, r1.y + (r1.height-r2.height)/2);
		aboutBox.setVisible(true);
    }

    // Loads the image from DATA ints
    private Image loadImageFromData() {
		GIFData gifData = new GIFData();
		gifData.setInts(imageData, numBytes);
		Image image = gifData.getImage();
		try {
		    MediaTracker tracker = new MediaTracker(this);
		    tracker.addImage(image, 0);
		    // Waits until the embedded icon is fully loaded, so setIconImage gets a complete
		    // image. If the wait is interrupted, the image is returned as it stands.
		    tracker.waitForID(0);
		} catch (InterruptedException ex) {
		}
		return image;
    }

    protected void versionCheck() {
		// Set VersionCheck parameters
		VersionCheck.setDS_Product("MATHFLOWSDK");
		VersionCheck.setDS_ProdVer(VersionInfo.getVersion());
		// This sends the first three letters of the upper-cased OS name. For example, "windows 10"
		// gives "WIN".
		VersionCheck.setDS_OS(SystemInfo.OS_NAME.toUpperCase().substring(0,3));
		VersionCheck.setDS_OSVer(SystemInfo.OS_VERSION);
		// userTime is null unless readExportOptions ran with an options object, so calling this
		// without one throws a NullPointerException.
		VersionCheck.setDS_UserTime(userTime.toString());
		VersionCheck.setLastSend(lastSend);
		VersionCheck.setSendInterval(sendInterval);

		String retval = VersionCheck.versionCheck(lastSend, sendInterval);
		// lastSend changes only when the check returns a value. The new value is saved on the next
		// close.
		if (retval != null) {
		    lastSend = retval;
		}
    }

	// internal method to add toolbar programmatically
	protected void addCustomToolbar(String configFile) {
		editorPanel.addPalToolbarLabel("custom", configFile);
	}

	// internal method to check if equation in edit panel is modified
	protected boolean isEquationTainted() {
		return editorPanel.isTainted();
	}

	// internal method to get current equation point size
	// return value is in screen display dpi
	protected int getEquationPointSize() {
		return BoxUtilities.internalToScreenDPI(editorPanel.getPointSize());
	}

	// internal method to set current equation point size
	// parameter is in screen display dpi
	protected void setEquationPointSize(int size) {
		// The caller passes screen points, and the panel stores internal-DPI points.
		// getEquationPointSize converts back the other way.
		int pt = BoxUtilities.screenToInternalDPI(size);
		editorPanel.setPointSize(pt);
	}

	// internal method to load source into edit panel
	protected int loadEquationFromFile(String srcFile) {
		return editorPanel.loadEquation(srcFile);
	}


    //----------------------------------------------------------------------------------------
    private class MyEditorPanel extends StructureEditorPanel {
    	private static final long serialVersionUID = 1L;

	MyEditorPanel(Handler handler, StructureConfigurationInfo configInfo, OptionsInfo optionsInfo) {
	    super(handler, configInfo, optionsInfo);
	}

	// quitting is treated as OK
	public void eqQuit() {
	    // A quit from inside the panel counts as a window close and goes through the OK path,
	    // including the empty-equation and invalid-source checks.
	    StructureEditorFrame.this.fromWindowClose = true;
	    StructureEditorFrame.this.okButtonActionPerformed();
	}

	protected void designToSourceView() {
	    super.designToSourceView();
	    StructureEditorFrame.this.setJMenuBar(sourceMenubar);
	}

	protected void sourceToDesignView() {
	    super.sourceToDesignView();
	    StructureEditorFrame.this.clearUndoStack();

	    // If the source is not valid MathML, the source menubar stays in place, because the panel
	    // has not actually returned to design view.
	    if (isValidMathML) {//if it is valid MathML,
	    	StructureEditorFrame.this.setJMenuBar(designMenubar);
	    	updateMenu();
	    }
	}

	protected void showAboutBox() {
	    StructureEditorFrame.this.showAboutBox();
	}
    }

    //----------------------------------------------------------------------------------------
    private class EFCAdapter extends ComponentAdapter {
		public void componentResized(ComponentEvent e) {
		    if (editorPanel.isVisible()) {
				editorPanel.repaintAll();
		    }

		    Dimension d = getSize();
		    // This holds the frame at least 600 pixels wide. A narrower resize is undone with the
		    // height kept.
		    if (d.width < 600) {
				System.out.println(Messages.getString("can't set the width any shorter"));
				// keep the window at least 600 pixels wide
				setSize(600, d.height);
		    }
		}

		public void componentMoved(ComponentEvent e) {
	    	if (editorPanel.isVisible()) {
				editorPanel.hideToolbarSubMenus();
			}
		}
    }

    //----------------------------------------------------------------------------------------
    private class EFWAdapter extends WindowAdapter {
		public void windowClosing(WindowEvent e) {
			// Set before either button action runs, so the close path can tell a window close from
			// a button press. The OK button resets it to false.
			fromWindowClose = true;
			if (configInfo.treatWindowClosingAsOK()) {
			    okButtonActionPerformed();
			} else {
			    cancelButtonActionPerformed();
			}
			
			// Any open error handler is closed after the OK or Cancel processing, including when
			// an invalid source kept the window open.
			closeErrorHandler();
		}

		public void windowActivated( WindowEvent e ) {
		    editorPanel.renewFocus();
		}
    }

}
