/*
 * Builds the main window of a math equation editor around a private StyleEditorPanel subclass, and
 * keeps the editing and export preferences that the option dialogs read and change. Construction
 * runs in a fixed order. It parses the command line for a file to load and an install URL, derives
 * the help and preference locations from that URL, reads the preference file, runs the version
 * check, builds the UI, and only then loads the file. Dialog callbacks update the preference
 * fields and rewrite the whole preference file. The inner panel reads the same fields when it
 * saves or copies the equation as applet HTML, MathML or an image. The panel also remembers the
 * last save format, so a plain Save repeats it without asking.
 */
package welmefen.editor;

import com.telberen.koij.SystemInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

import welmefen.app.Handler;
import welmefen.app.StyleConfigurationInfo;
import welmefen.app.StyleEditorPanel;
import welmefen.constants.AttributeConstants;
import welmefen.constants.CommandIDConstants;
import welmefen.constants.FontMapper;
import welmefen.constants.PreferenceConstants;
import welmefen.constants.UIConstants;
import welmefen.fonts.FontBroker;
import welmefen.gif.GIFEncoder;
import welmefen.jpeg.Jpeg;
import welmefen.png.PNGEncoder;
import welmefen.resources.Messages;
import welmefen.util.ApplicationInfo;
import welmefen.util.BoxUtilities;
import welmefen.util.DSIProductInfo;
import welmefen.util.EquationUtilities;
import welmefen.util.HelpInfo;
import welmefen.util.JAboutBox;
import welmefen.util.JavaHelpWindowAdapter;
import welmefen.util.OptionsInfo;
import welmefen.util.OutputHandler;
import welmefen.util.UIManager;
import welmefen.util.VersionCheck;
import welmefen.util.VersionInfo;
import welmefen.wizard.CommandLineProcessor;

/**
*
*  The main application window of the Editor app.
*
**/
public class EditorFrame extends JFrame
		  implements  EditAppletExporter, EditMathMLExporter,
				  EditImageExporter, AttributeConstants,
				  CommandIDConstants
{
    private static final long serialVersionUID = 1L;

/**
 * Files walked by the design-mode Prev/Next buttons; it stays null until one of those buttons
 * first builds it with getTestSuite.
 */
Vector<File> testsuite = null;
/**
 * Position in testsuite; it starts at -1 so that the first Next press moves to index 0.
 */
int currentIndex = -1;
/**
 * Only when this is true does initUI add the row of test buttons below the editor.
 */
private boolean designMode = false; // this is for testing use

/**
 * Command-line arguments passed to Handler and CommandLineProcessor; null when a constructor
 * without arguments is used.
 */
private String []argv;
private Handler hl;
   
/**
 * The option dialogs, the about box and the confirm dialog are created on first use and reused.
 * The SaveAs dialogs are rebuilt on each command and kept here so that writeExportOptions can
 * refresh whichever ones exist.
 */
JAboutBox aboutbox;
ConfirmDialog confirm;
SaveAs saveAsApplet;
SaveAs saveAsImage;
SaveAs saveAsMathML;
AppletOptionDialog appletOptionDialog; 
ImageOptionDialog imageOptionDialog;
ImageTagOptionDialog imageTagOptionDialog;
MathMLExportOptionDialog mathmlOptionDialog;

/**
 * Set from the command line in init, then to the chosen file's name, without its directory, in
 * eqOpenCallback; init loads it when it is non-empty.
 */
String currentLoadFile = "";
String currentLoadDir = System.getProperty("user.dir");
/**
 * After a save chooser is approved, currentSaveDir ends with File.separator, so currentSaveDir +
 * currentSaveFile forms the full path.
 */
String currentSaveFile = "";
String currentSaveDir = System.getProperty("user.dir");
static String helpPath; // save the value of the helpURL before entering the export preference dialog
/**
 * Every key/value pair read from the preference file; it is static, so instances share it, and
 * later reads overwrite earlier values per key.
 */
private static Hashtable<String,String> options = new Hashtable<String,String>();
    
StyleEditorPanel editorPanel;
WebEQEditorJMenu editorMenubar;
    
/**
 * Text of the most recent error or warning shown to the user.
 */
String message;
    
    // for preferences dialog
    private final int default_app_pt_size = 18; // use 18pt as default
    private final String default_codebase_url = "./"; // use relatvie path as default
    private final String default_backcolor_str = "white"; // use white as default
    private final String default_forecolor_str = "black"; // use black as default
    /**
     * Each default_* constant pairs with a current field; the get*(true) getters return the
     * constant, and get*(false) returns the current value.
     */
    int app_pt_size = default_app_pt_size;
    String codebase_url = default_codebase_url;
    String backcolor_str = default_backcolor_str;
    String forecolor_str = default_forecolor_str;
    
    private final String default_image_type = "png"; // use png as the default image export type. 
    private final String default_image_base = "Image";
    private final String default_image_url = "images/"; // use relatvie path as default
    private final boolean default_screen_preserved = false;
    /**
     * These are not final: eqSaveAsImage overwrites them with the pixel size of the last rendered
     * image, so getImageWidth(true) returns that size.
     */
    String default_image_width = "";
    String default_image_height = "";
    String image_type = default_image_type;
    String image_base = default_image_base;
    String image_width = default_image_width;
    String image_height = default_image_height;
    /**
     * Starts empty rather than default_image_url; only getImageURL(true) yields default_image_url.
     */
    String image_url = "";
    boolean screen_preserved = default_screen_preserved;
    /**
     * File name of the last image that was saved without error. Null means none, and both
     * eqCopyAsImage and the save-as-image command then refuse with a warning; eqNew and a failed
     * image save set it back to null.
     */
    String image_name = null;
    
    private final int default_markup_type = 1;
    private final int default_encoding = 0;
    private final boolean default_strip_whitespace = false;
    private final boolean default_use_declaration = false;
    private final boolean default_use_prefix = false;
    private final String default_namespace_prefix = "m:";
    private final boolean default_set_clipboard = false;
    /**
     * Persisted under the keys "markuptype", "encoding", "stripws", "usedecl", "useprefix",
     * "prefix" and "setclipboard"; the panel reads them back through getMathMLOption.
     */
    int markup_type = default_markup_type;
    int encoding = default_encoding;
    boolean strip_whitespace = default_strip_whitespace;
    boolean use_declaration = default_use_declaration;
    boolean use_prefix = default_use_prefix;
    String namespace_prefix = default_namespace_prefix;
    boolean set_clipboard = default_set_clipboard;
    
    /**
     * The name "custom" makes setToolbarPreferences rebuild the toolbar even when the name is
     * unchanged.
     */
    private String toolbarName = "#standard";
    private String toolbarConfigFile = "";
    private String toolbar_directory = PreferenceConstants.DEFAULT_PAL_TOOLBAR_DIRECTORY;
    /**
     * Editing options pushed to the panel in initUI and in setEditingPreferences, and persisted by
     * writeExportOptions.
     */
    private int spacebar_behavior = 0;
    private boolean autostretchy = true;
    private boolean autoitalics = true;
    private boolean autofunctions = true;
    private boolean greek_normal = true;
    private boolean dd_doublestruck = false;
    
    /**
     * Line-break settings are held only in memory; writeExportOptions does not write them.
     */
    private boolean autoLinebreak = true;
    private int linebreakWidth = 300;
    private boolean dsiLinebreakOp = false;
    /**
     * Read from "zoomIndex" and applied in initUI; writeExportOptions saves the panel's current
     * zoom, not this field.
     */
    private int zoom_index = 2;
    
    /**
     * Version-check bookkeeping read from and written back to the preference file. userTime
     * defaults to the current time in whole seconds when the file has no "userTime".
     */
    private String lastSend;
    private String sendInterval;
    private Long userTime = new Long(System.currentTimeMillis() / 1000);
    
	/**
	 * The configInfo is the configuration information we use to control the UI and some other features
	 */	
    private StyleConfigurationInfo configInfo = null;      
    /**
     * Configuration used by the constructors that take none; the static block switches on each
     * listed preference option.
     */
    private static final StyleConfigurationInfo DEFAULT_CONFIG = new StyleConfigurationInfo();

    static {	    	
	DEFAULT_CONFIG.setIncludeGeneralEditPref(true);
	DEFAULT_CONFIG.setIncludeGreekUppercaseOption(true);
	DEFAULT_CONFIG.setIncludeParenthesesStretchyOption(true);
	DEFAULT_CONFIG.setIncludeRenderDDDoublestruckOption(true);
	DEFAULT_CONFIG.setIncludeSpacebarOption(true);
	DEFAULT_CONFIG.setIncludeToolbarOption(true);     
	DEFAULT_CONFIG.setIncludeAutoItalicOption(true);
	DEFAULT_CONFIG.setIncludeCommonFunctionsOption(true);

    // Help and look-and-feel setup runs once per class load, before any frame builds its UI.
    HelpInfo.setHelpType(1);
    HelpInfo.setEditorType(-1);
    UIManager.initMathFlowLookAndFeel();
    }


/**
*
*	Constructors
*
**/
public EditorFrame()
{ 
	// Every constructor delegates to EditorFrame(String[], StyleConfigurationInfo).
	this(null,DEFAULT_CONFIG);
}
   
public EditorFrame(StyleConfigurationInfo configInfo)
{
	this(null,configInfo);
}

public EditorFrame(String[] arg)
{   
	this(arg,DEFAULT_CONFIG);
}

public EditorFrame(String[] arg,StyleConfigurationInfo configInfo)
{
	// argv and configInfo must be assigned before init(): init passes argv to Handler and
	// CommandLineProcessor, and initUI passes configInfo to the panel.
	argv = arg;
	this.configInfo = configInfo;
	init();
}


private void init()
{
    DSIProductInfo.setVersionInfo(1, 0);
    
    // Handle SystemInfo.OS == windows and Java version >= 1.2
    if ((SystemInfo.JAVA_NUMERICAL_VERSION >= 1.2) && (SystemInfo.OS_NAME.startsWith("windows"))) {
	UIConstants.initWindowsMenuFont();
	UIConstants.initWindowsMenuColor();
    }
    
    // The Handler receives this frame and the arguments before initUI, because the panel is
    // constructed with it.
    hl = new Handler();
    hl.setParameters(this,argv);
    
    // The mapping file path uses ApplicationInfo's preference directory as it stands at this
    // point, which comes before setPrefDirFromURL below.
    FontBroker.setFontMappingFile(ApplicationInfo.getPrefDir() + "FontMapping.opt");
    FontBroker.setFontModel(FontBroker.PREFER_SYSTEM_FONTS);
    
    String installDir = null;
    // The command line is parsed only when arguments exist. Any exception prints a message, and
    // init continues with whatever currentLoadFile and installDir hold by then.
    if (argv != null && argv.length > 0) {
	try 
	    {      	
		CommandLineProcessor clp = new CommandLineProcessor((URL)null,argv); 
		// parse out the command line pattern
		currentLoadFile = clp.getString("", "");
		// The "hp" option supplies the install URL; without it installDir stays null, and the help
		// and preference paths below are not derived from it.
		URL tmp = clp.getURL("hp", (URL)null);
		installDir = tmp == null ? null : tmp.toString(); 
		if (installDir != null) {
		    int index = installDir.indexOf("file:");  
		    if(index > -1 && SystemInfo.OS_NAME.startsWith("mac")) // in mac, we need two more "/"
			installDir = installDir.substring(0, index + 5) + "//" + installDir.substring(index + 5);
		    // A trailing slash lets the version segment be appended directly below, for example
		    // "file:/opt/we/" plus the version and "/classes/welmefen/html".
		    if (!installDir.endsWith("/")) {
			installDir = installDir + "/";
		    }
		}
	    }
	catch (Exception e) 
	    {
		System.out.println(Messages.getString("couldn't process command line arguments"));
	    }
    }
    	
    // setting help path (Help Directory + Version + /classes/welmefen/html)
    if (installDir != null) {
	// For example "file:/opt/we/" gives "file:/opt/we/" + version + "/classes/welmefen/html".
	String hp = installDir;
	hp = hp + VersionInfo.getVersion() +"/classes/welmefen/html";
	HelpInfo.setHelpURL(hp);
    }
  	
	// setting preferences directory
	if (installDir != null) {	    
	    // The preference directory is installDir + version + "/preferences/" + user name.
	    // readExportOptions and writeExportOptions do no file I/O when getPrefDir() is empty.
	    String pp = installDir;
	    pp = pp + VersionInfo.getVersion() + "/preferences/" + ApplicationInfo.USER_NAME;	    
	    ApplicationInfo.setPrefDirFromURL(pp);
	}
	else
	    ApplicationInfo.setPrefDirFromURL("");
	
	//read export prefernece options data from ApplicationInfo Preferences Directory
	readExportOptions();
	// without an install directory, use the help path saved in the preferences
	if (installDir == null && helpPath != null)
	{	    
	    HelpInfo.setHelpURL(helpPath);
	}    
	
	//check version
	versionCheck();

	// initUI creates editorPanel, so loading the startup file must come after it.
	initUI();
		
	if (currentLoadFile != null && currentLoadFile.length() > 0)
	    editorPanel.loadEquation(currentLoadFile);
    
}
	
    private void initUI()
	{
		setTitle(Messages.getString("{0} Editor",VersionInfo.getProduct()));

		setFont(UIConstants.EDITOR_FONT);		    
	    // The eq* delegations below cast editorPanel back to MyEditorPanel, so the object kept
	    // after getContentPane(this) must be of that type.
	    editorPanel = new MyEditorPanel(hl,configInfo);
	    editorPanel = (StyleEditorPanel)editorPanel.getContentPane(this);
	    // These push the values that readExportOptions loaded, or the field defaults, into the new
	    // panel.
	    editorPanel.setToolbarNameAndConfig(toolbarName,toolbarConfigFile);
	    editorPanel.setZoomIndex(zoom_index);
	    editorPanel.setSpacebarBehavior(spacebar_behavior);
	    editorPanel.setAutoStretchy(autostretchy);
	    editorPanel.setAutoItalics(autoitalics);
	    editorPanel.setAutoFunctions(autofunctions);
	    editorPanel.setUpperGreekNormal(greek_normal);
	    // This flag is set on FontMapper as static state, not on the panel.
	    FontMapper.setDifferentialDDoubleStruck(dd_doublestruck);

		getContentPane().add(editorPanel,"Center");
	
		if ( designMode ) {
		    JPanel buttonPanel = new JPanel();
		    buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 35, 10));

		    // Prev starts disabled because the walk begins before the first file.
		    final JButton b1 = new JButton(Messages.getString("Prev Equation"));
		    b1.setEnabled(false);
		    final JButton b2 = new JButton(Messages.getString("Next Equation"));
		    final JButton b3 = new JButton(Messages.getString("Get MathML"));
		    final JButton b4 = new JButton(Messages.getString("Get Content MathML"));
		
		    // Prev steps back one file and disables itself when it reaches index 0, so it cannot
		    // move below the first file.
		    b1.addActionListener(new ActionListener() {
			    public void actionPerformed(ActionEvent e) {
				if ( testsuite == null ) {
				    testsuite = getTestSuite();
				}
				currentIndex--;
				if ( currentIndex <= 0 )
				    b1.setEnabled(false);
				else
				    b1.setEnabled(true);
				File currentFile = (File)testsuite.elementAt(currentIndex);
				String filename = currentFile.getAbsolutePath();
				editorPanel.loadEquation(filename);
				editorPanel.setPromptString(filename);	  
			    
			    }
			});

		    // Next steps forward one file. The first press moves from -1 to 0 and leaves Prev
		    // disabled; the second press moves to 1 and enables Prev.
		    b2.addActionListener(new ActionListener() {
			    public void actionPerformed(ActionEvent e) {
				if ( testsuite == null ) {
				    testsuite = getTestSuite();
				}
				currentIndex++;
				if ( currentIndex > 0 )
				    b1.setEnabled(true);
				else
				    b1.setEnabled(false);
			    
				File currentFile = (File)testsuite.elementAt(currentIndex);
				String filename = currentFile.getAbsolutePath();
				editorPanel.loadEquation(filename);
				editorPanel.setPromptString(filename);	  

				// Both MathML forms of the newly loaded file are generated; a marker line is
				// printed on standard output when their strings differ.
				String rawMathML = EquationUtilities.getMathML(editorPanel.getMathMLDocument());
				String cMathML = EquationUtilities.getContentMathML(editorPanel.getMathMLDocument());

				if ( !rawMathML.equals(cMathML)) {
				    System.out.println("*********something different***************");
				}
			    }
			});
			
			

		    b3.addActionListener(new ActionListener() {
			    public void actionPerformed(ActionEvent e) {
				// Opens a 400x400 output window at (600,150) that shows the current equation's
				// MathML; b4 does the same with content MathML.
				OutputHandler oh = new OutputHandler(getSchemeColor(), Messages.getString("{0} MathML Output",VersionInfo.getProduct()));
				oh.println(EquationUtilities.getMathML(editorPanel.getMathMLDocument()));
				oh.setSize(400, 400);								
				oh.setLocation(600,150);								
				oh.setVisible(true);
			    }
			});
		
		    b4.addActionListener(new ActionListener() {
			    public void actionPerformed(ActionEvent e) {
				OutputHandler oh = new OutputHandler(getSchemeColor(), Messages.getString("{0} MathML Output",VersionInfo.getProduct()));
				oh.println(EquationUtilities.getContentMathML(editorPanel.getMathMLDocument()));
				oh.setSize(400, 400);								
				oh.setLocation(600,150);								
				oh.setVisible(true);
			    }
			});
        
		    buttonPanel.add(b1);
		    buttonPanel.add(b2);
		    buttonPanel.add(b3);
		    buttonPanel.add(b4);
		    getContentPane().add(buttonPanel,"South");
		}

		// The menu bar needs the panel, and the panel then keeps the menu so that it can change
		// items such as the Save label through updateSaveMenu.
		editorMenubar = new WebEQEditorJMenu(this,editorPanel);
		editorMenubar.initMenu(UIConstants.MENU_FONT);
		editorPanel.setEditorMenu(editorMenubar);
		
		// The insets are added so that the content keeps a width of 698 whatever the border: with
		// 8-pixel side insets the frame is 714 wide and 400 high.
		int leftInset = getInsets().left;
		int rightInset = getInsets().right;
		setSize(698 + leftInset + rightInset, 400);
		
		// Centers the frame on screen: on a 1920x1080 screen a 714x400 frame goes to (603, 340).
		Dimension sd = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension md = getSize();
		setLocation((sd.width - md.width)/2, (sd.height - md.height)/2);
		
		// When the mouse enters the frame, any open toolbar submenus close.
		addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
			    editorPanel.hideToolbarSubMenus();
			}
		    });
		
		addComponentListener(new EFCAdapter());
		addWindowListener(new EFWAdapter());
		// Closing must go through EFWAdapter.windowClosing and eqQuit, which can cancel when the
		// equation has unsaved changes.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	}

    
    public void setVisible(boolean visible) {
	// After the frame is shown it is brought forward, the panel is notified, refreshed and given
	// focus, and toolbarName is re-read from the panel. This keeps setToolbarPreferences and the
	// saved preference in step with the toolbar actually in use.
	super.setVisible(visible);
	if (visible) {
	    toFront();
	    editorPanel.notifyComponentShown();			
	    editorPanel.updateAll();
	    editorPanel.renewFocus();	
	    toolbarName = editorPanel.getToolbarName();
	}		
    }
	

    /**
 * Reads the editor's saved preferences from a file within the
	 * ApplicationInfo directory
 **/	
    private void readExportOptions() 
    {
	// When the preference directory is empty, nothing is read and every field keeps its
	// initializer value.
	if (ApplicationInfo.getPrefDir().length() > 0) {
	    try {
		
		BufferedReader in = 
		    new BufferedReader(new FileReader(ApplicationInfo.getPrefDir() + ApplicationInfo.getPrefFileName()));
		try {
		    String line;
		    do {
			line = in.readLine();
			if (line != null) {
			    // Each line is split at its first '='. Lines without '=' or ending in '=' are
			    // skipped, and the value keeps any further '=': "a=b=c" stores key "a" with value
			    // "b=c".
			    int eqIndex = line.indexOf("=");
			    if (eqIndex >= 0 && eqIndex < line.length() - 1) {
				String key = line.substring(0, eqIndex);
				String value = line.substring(eqIndex + 1);
				options.put(key, value);
			    }
			}
		    } while (line != null);
		} 
		finally 
		    {
			// The reader is closed even when readLine throws.
			in.close();
		    }
	    }
	    // a missing preference file is not reported to the user
	    catch (FileNotFoundException e) {
		return;
	    }
	    catch (Exception e) {
		return;
	    }
	    // Each key overrides its field only when present. Boolean keys become true only for the
	    // exact text "true", so "TRUE" reads as false.
	    String value = options.get("ptsize");
	    if (value != null)
		app_pt_size = Integer.parseInt(value);

	    value = options.get("codebase");
	    if (value != null)
		codebase_url = value;

	    value = options.get("bgcolor");
	    if (value != null)
		backcolor_str = value;

	    value = options.get("fgcolor");
	    if (value != null)
		forecolor_str = value;
	
	    value = options.get("imagetype");
	    if (value != null)
		image_type = value;
	    
	    value = options.get("imagebase");
	    if (value != null)
		image_base = value;
	    
	    value = options.get("imageurl");
	    if (value != null)
		image_url = value;
	    
	    value = options.get("screenPreserved");
	    if (value != null)
		screen_preserved = (value.equals("true")?true:false);
	    
	    value = options.get("markuptype");
	    if (value != null)
		markup_type = Integer.parseInt(value);
	    
	    value = options.get("encoding");
	    if (value != null)
		encoding = Integer.parseInt(value);
	    
	    value = options.get("stripws");
	    if (value != null)
		strip_whitespace = (value.equals("true")?true:false);
	    
	    value = options.get("usedecl");
	    if (value != null)
		use_declaration = (value.equals("true")?true:false);
	    
	    value = options.get("useprefix");
	    if (value != null)
		use_prefix = (value.equals("true")?true:false);
	    
	    value = options.get("useprefix");
	    if (value != null)
		use_prefix = (value.equals("true")?true:false);
	    
	    value = options.get("prefix");
	    if (value != null)
		namespace_prefix = value;
	    
	    value = options.get("setclipboard");
	    if (value != null)
		set_clipboard = (value.equals("true")?true:false);
	    
	    value = options.get("toolbarname");
	    if (value != null)
		toolbarName = value;
	    
	    value = options.get("toolbardir");
	    if (value != null)
		toolbar_directory = value;
	    
	    value = options.get("toolbarfile");
	    if (value != null)
		toolbarConfigFile = value;
	    
	    value = options.get("spacebar");
	    if (value != null)
		spacebar_behavior = Integer.parseInt(value);
	
	    value = options.get("autostretchy");
	    if (value != null)
		autostretchy = (value.equals("true")?true:false);
	 
	    value = options.get("autoitalics");
	    if (value != null)
		autoitalics = (value.equals("true")?true:false);
	
	    value = options.get("autofunctions");
	    if (value != null)
		autofunctions = (value.equals("true")?true:false);

	    value = options.get("upperGreekNormal");
	    if (value != null)
		greek_normal = (value.equals("true")?true:false);

	    value = options.get("ddDoubleStruck");
	    if (value != null)
		dd_doublestruck = (value.equals("true")?true:false);
	    
	    value = options.get("zoomIndex");
	    if (value != null)
		zoom_index = Integer.parseInt(value);
	    
	    // helpPath is static; init falls back to it for the help URL when there is no install
	    // directory.
	    value = options.get("helpPath");
	    if (value != null)
		helpPath = value;
	    
	    // The help executable goes straight into HelpInfo and is not kept in a field.
	    value = options.get("helpExe");
	    if (value != null)
		HelpInfo.setHelpExecutable(value);
	    
	    value = options.get("lastSend");
	    if (value != null)
		lastSend = value;
	    
	    value = options.get("sendInterval");
	    if (value != null)
		sendInterval = value;
	    
	    value = options.get("userTime");
	    if (value != null)
		userTime = new Long(Long.parseLong(value));
	}
    }
	

    /**
 * Write the editor's preferences to a file within the
	 * ApplicationInfo directory
 **/		    
    void writeExportOptions() 
    {
	// Set when the preference directory is empty or when writing throws; either case shows an
	// error dialog.
	boolean failed = false;
	
	if (ApplicationInfo.getPrefDir().length() > 0) {
	    try {
		
		// FileOutputStream replaces the whole file on each call, so every preference has to be
		// written here each time. The product, version and release lines are read back only into
		// options, not into any field.
		PrintWriter out = 
		    new PrintWriter(new FileOutputStream(ApplicationInfo.getPrefDir() + 
							 ApplicationInfo.getPrefFileName()));
		try {
		    out.println("product=" + VersionInfo.getProduct());
		    out.println("version=" + VersionInfo.getVersion());
		    out.println("release=" + VersionInfo.getRelease());
		    out.println("ptsize=" + app_pt_size);
		    out.println("codebase=" + codebase_url);
		    out.println("bgcolor=" + backcolor_str);
		    out.println("fgcolor=" + forecolor_str);
		    out.println("imagetype=" + image_type);
		    out.println("imagebase=" + image_base);
		    out.println("imageurl=" + image_url);
		    out.println("screenPreserved=" + screen_preserved);
		    out.println("markuptype=" + markup_type);
		    out.println("encoding=" + encoding);
		    out.println("stripws=" + strip_whitespace);
		    out.println("usedecl=" + use_declaration);
		    out.println("useprefix=" + use_prefix);
		    out.println("prefix=" + namespace_prefix);
		    out.println("setclipboard=" + set_clipboard);
		    out.println("toolbarname=" + toolbarName);
		    // The toolbar directory and file are written only when non-empty; on reading, a
		    // missing key keeps the field's default.
		    if (toolbar_directory.length() > 0)
			out.println("toolbardir=" + toolbar_directory);
		    if (toolbarConfigFile.length() > 0)
			out.println("toolbarfile=" + toolbarConfigFile);
		    out.println("spacebar=" + spacebar_behavior);
		    out.println("autostretchy=" + autostretchy);
		    out.println("autoitalics=" + autoitalics);
		    out.println("autofunctions=" + autofunctions);
		    out.println("upperGreekNormal=" + greek_normal);
		    out.println("ddDoubleStruck=" + dd_doublestruck);
		    // The zoom is taken from the live panel, so this method needs editorPanel and can only
		    // run after initUI.
		    out.println("zoomIndex=" + editorPanel.getZoomIndex());
		    if (helpPath != null)
			out.println("helpPath=" + helpPath);
		    if (HelpInfo.getHelpExecutable() != null)
			out.println("helpExe=" + HelpInfo.getHelpExecutable());
		    // When no last-send date is known yet, today's date is written in yyyy-MM-dd form; a
		    // missing interval is written as 30.
		    if (lastSend != null)
			out.println("lastSend=" + lastSend);
		    else {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			out.println("lastSend=" + df.format(Calendar.getInstance().getTime()));
		    }
		    if (sendInterval != null)
			out.println("sendInterval=" + sendInterval);
		    else
			out.println("sendInterval=30");
		    if (userTime != null)
			out.println("userTime=" + userTime.toString());
		    out.flush();
		} 
		finally 
		    {
			out.close();
		    }
	    }
	    catch (Exception e) {
		failed = true;
		System.out.println(e);
	    }
	}
	else
	    failed = true;
	
	// On failure the SaveAs dialogs are not refreshed.
	if (failed) {
	    message = Messages.getString("Can't save preference file:") + ApplicationInfo.getPrefDir() + ApplicationInfo.getPrefFileName();
			JOptionPane.showMessageDialog(
			    this,
			    message,
			    Messages.getString("Error"),
			    JOptionPane.ERROR_MESSAGE);
	    return;
	}
		
	// Open SaveAs dialogs re-read the option values that were just saved.
	if (saveAsApplet != null)
	    saveAsApplet.refresh();
	
	if (saveAsImage != null)
	    saveAsImage.refresh();
	
	if (saveAsMathML != null)
	    saveAsMathML.refresh();
    }
     
    //
    //preference dialogs callbacks
    //
    public void setEditingPreferences(int spacebar,
				      boolean autoStretchy,
				      boolean autoItalics,
				      boolean autoFunctions,
				      boolean greekNormal,
				      boolean ddDoubleStruck)
    {
	// The new values are stored, pushed to the panel and FontMapper, and then persisted.
	spacebar_behavior = spacebar;
	autostretchy = autoStretchy;
	autoitalics = autoItalics;
	autofunctions = autoFunctions;
	greek_normal = greekNormal;
	dd_doublestruck = ddDoubleStruck;
	editorPanel.setSpacebarBehavior(spacebar);
	editorPanel.setAutoStretchy(autoStretchy);
	editorPanel.setAutoItalics(autoItalics);
	editorPanel.setAutoFunctions(autoFunctions);
	editorPanel.setUpperGreekNormal(greekNormal);
	FontMapper.setDifferentialDDoubleStruck(ddDoubleStruck);
	writeExportOptions();
    }
    
    public int getSpacebarBehavior()
    {
	return spacebar_behavior;
    }
    
    public boolean getAutoStretchy()
    {
	return autostretchy;
    }
    
    public boolean getAutoItalics()
    {
	return autoitalics;
    }
    
    public boolean getAutoFunctions()
    {
	return autofunctions;
    }
    
    public boolean getUpperGreekNormal()
    {
	return greek_normal;
    }

    public boolean getDifferentialDDoubleStruck()
    {
	return dd_doublestruck;
    }




    public void setToolbarPreferences(String tbname, String config) {
	// The toolbar is rebuilt only when the name changes, or always for "custom". The fields change
	// only when the panel reports that a new toolbar was built, so a failed rebuild keeps the
	// previous name and config.
	if (!toolbarName.equals(tbname) || toolbarName.equals("custom")) {
	    boolean newToolbarBuilt = editorPanel.setToolbarNameAndConfig(tbname, config, true);
	    if (newToolbarBuilt) {
		toolbarName = tbname;
		toolbarConfigFile = config;
	    }
	}
    }
    
    public String getToolbarName() {
	return toolbarName;
    }

    public String getToolbarConfigFile() {
	return toolbarConfigFile;
    }
    
    public String loadToolbarConfigFile(int tbType) {
	// Opens in the remembered toolbar directory. On approval it stores the chosen directory for
	// next time and returns the file's absolute path; on cancel it returns null.
	JFileChooser chooser = new JFileChooser();
	chooser.setCurrentDirectory(new File(toolbar_directory));
	int returnVal = chooser.showOpenDialog(this);
	if (returnVal == JFileChooser.APPROVE_OPTION) {
	   toolbar_directory = chooser.getCurrentDirectory().getAbsolutePath();
	   return chooser.getSelectedFile().getAbsolutePath();
	}
	return null;
    }	
    
    /**
     * Both scheme colors come from UIConstants and do not depend on the preferences.
     */
    public Color getSchemeColor() {
		return UIConstants.MAIN_PANEL_BACKGROUND;
    }
    

    public Color getSchemeColorDark() 
    {
    return UIConstants.BUTTON_PANEL_BACKGROUND;
    }


    public void repaintEquation() {
 	editorPanel.forceRepaintEquation();
    }
    
    public void processCommandID(int ID)
    {
		editorPanel.processCommandID(ID);
    }

    public boolean isAutoLinebreakEnabled()
    {
	return autoLinebreak;
    }
    
    public int getLinebreakWidth()
    {
	return linebreakWidth;
    }
    
    public boolean isDSILinebreakOpEnabled()
    {
	return dsiLinebreakOp;
    }
    
    public void setLinebreakPreferences(boolean autoLinebreak, int linebreakWidth, boolean dsiLinebreakOp)
    {
	// Stored in memory and applied to the panel only; writeExportOptions does not persist them.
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
    
    //
    // Applet options dialog callbacks
    //
    public void setAppletOptions(int ptsize, String codebase, String bgcolor, String fgcolor)
    {
	// These values feed getAppletTags and are persisted immediately.
	app_pt_size = ptsize;
	codebase_url = codebase;
	backcolor_str = bgcolor;
	forecolor_str = fgcolor;
	
	writeExportOptions();
    }

    /**
     * Like the other get*(boolean) methods, true returns the fixed default and false returns the
     * current preference.
     */
    public int getAppletPtSize(boolean is_default)
    {
	if (is_default)
	    return default_app_pt_size;
	else
	    return app_pt_size;
    }
    
    public String getCodebaseURL(boolean is_default)
    {
	if (is_default)
	    return default_codebase_url;
	else
	    return codebase_url;
    }
    
    public String getBackgroundColor(boolean is_default)
    {
	if (is_default)
	    return default_backcolor_str;
	else
	    return backcolor_str;
    }
    
    public String getForegroundColor(boolean is_default)
    {
	if (is_default)
	    return default_forecolor_str;
	else
	    return forecolor_str;
    }
    
    public void eqCopyAsApplet()
    {
	((MyEditorPanel)editorPanel).eqCopyAsApplet();
    }
    
    public void eqSaveAsApplet()
    {
	((MyEditorPanel)editorPanel).eqSaveAsApplet(true);
    }
    
    //
    // Image options dialog callbacks
    //
    public void setImageOptions(String imageType, String base, boolean preserved)
    {
	// image_type selects the encoder in eqSaveAsImage: "jpeg", "png", or GIF for any other value.
	image_type = imageType;
	image_base = base;
	screen_preserved = preserved;
	writeExportOptions();
    }
    
    
    //
    // Image tag options dialog callbacks
    //
    public void setImageTagOptions(String width, String height, String url)
    {
	// These feed the <img> tag built by eqCopyAsImage; eqSaveAsImage later overwrites the width
	// and height.
	image_width = width;
	image_height = height;
	image_url = url;
	
	writeExportOptions();
    }
    
    public String getImageType(boolean is_default)
    {
	if (is_default)
	    return default_image_type;
	else
	    return image_type;
    }
    
    public String getImageBase(boolean is_default)
    {
	if (is_default)
				return default_image_base;
	else
	    return image_base;
    }
    
    /**
     * Because eqSaveAsImage overwrites default_image_width, the "default" here is the width of the
     * last rendered image.
     */
    public String getImageWidth(boolean is_default)
    {
	if (is_default)
				return default_image_width;
	else
	    return image_width;
    }
    
    public String getImageHeight(boolean is_default)
    {
	if (is_default)
				return default_image_height;
	else
	    return image_height;
    }
    
    public String getImageURL(boolean is_default)
    {
	if (is_default)
				return default_image_url;
	else
	    return image_url;
    }
    
    public String getImageName()
    {    
	return image_name;
    }
    
    public void eqCopyAsImage()
    {
	((MyEditorPanel)editorPanel).eqCopyAsImage();
    }
    
    public void eqSaveAsImage()
    {
	((MyEditorPanel)editorPanel).eqSaveAsImage(true);
    }
    
    public boolean getScreenPreserved(boolean is_default)
    {
	if (is_default)
	    return default_screen_preserved;
	else
	    return screen_preserved;
    }
 
 	public void setScreenPreserved(boolean preserved) {
		// This only changes the field; the value is written on the next writeExportOptions.
		screen_preserved = preserved;
	} 
    //
    // MathML options dialog callbacks
    //
public void setMathMLOptions(int markupType, int encoding, boolean stripWhitespace,
			     boolean useNSDeclaration, boolean useNSPrefix, String nsPrefix,
				 boolean setClipboardFormat)
{
    // Persisted at once; the panel picks the values up on its next MathML export through
    // getMathMLOption.
    markup_type = markupType;
    this.encoding = encoding;
    strip_whitespace = stripWhitespace;
    use_declaration = useNSDeclaration;
    use_prefix = useNSPrefix;
    namespace_prefix = nsPrefix;
    set_clipboard = setClipboardFormat;
    
    writeExportOptions();
    
}
    
public int getMarkupType(boolean is_default)
{
    if (is_default)
	return default_markup_type;
    else
	return markup_type;
}
    
public int getCharEncoding(boolean is_default)
{
    if (is_default)
	return default_encoding;
    else
	return encoding;
}
    
public boolean getStripWhitespace(boolean is_default)
{
    if (is_default)
	return default_strip_whitespace;
    else
	return strip_whitespace;
}

public boolean getUseNSDeclaration(boolean is_default)
{
    if (is_default)
	return default_use_declaration;
    else
	return use_declaration;
}

public boolean getUseNSPrefix(boolean is_default)
{
    if (is_default)
	return default_use_prefix;
    else
	return use_prefix;
}

public String getNamespacePrefix(boolean is_default)
{
    if (is_default)
	return default_namespace_prefix;
    else
	return namespace_prefix;
}

public boolean getSetClipboardFormat(boolean is_default)
{
    if (is_default)
	return default_set_clipboard;
    else
	return set_clipboard;
}

/**
 * The MathML export options under the names StyleEditorPanel.getMathMLTags reads them by, the
 * names they are stored under in the preference file.
 */
String getMathMLOption(String key)
{
    // Values come back as text, so use_prefix false gives "false"; an unknown key gives null.
    if (key.equals("markuptype"))
	return "" + markup_type;
    if (key.equals("encoding"))
	return "" + encoding;
    if (key.equals("stripws"))
	return "" + strip_whitespace;
    if (key.equals("usedecl"))
	return "" + use_declaration;
    if (key.equals("useprefix"))
	return "" + use_prefix;
    if (key.equals("prefix"))
	return namespace_prefix;
    if (key.equals("setclipboard"))
	return "" + set_clipboard;
    return null;
}

public void eqCopyAsMathML()
{
    ((MyEditorPanel)editorPanel).eqCopyAsMathML();
}

	public void eqSaveAsMathML()
	{
            ((MyEditorPanel)editorPanel).eqSaveAsMathML(true);
	}
    
	
    // 
    // socket/versioncheck stuff
    //
    
    private void versionCheck() {	
	VersionCheck.setDS_Product("WEQE");
	VersionCheck.setDS_ProdVer(VersionInfo.getVersion());
	// Only the first three letters of the OS name, in upper case, are sent, so "windows" becomes
	// "WIN".
	VersionCheck.setDS_OS(SystemInfo.OS_NAME.toUpperCase().substring(0,3));
	VersionCheck.setDS_OSVer(SystemInfo.OS_VERSION);
	VersionCheck.setDS_UserTime(userTime.toString());						    
	VersionCheck.setLastSend(lastSend);
	VersionCheck.setSendInterval(sendInterval);
	// The returned value, when not null, becomes the new lastSend.
	String retval = VersionCheck.versionCheck(lastSend, sendInterval);
	if (retval != null)
	    lastSend = retval;
    }
	
	/**
	 * method to tell if the about box is there.
	 */
	boolean isAboutBoxShowing() {

		// The box counts as showing only when it exists and isShowing() is true.
		if ((aboutbox != null) && aboutbox.isShowing()) {
			return true;
		} else {
			return false;
		}
	}
	
    Vector<File> getTestSuite() {
		// Collects every regular file under a fixed root directory, depth first, in the order
		// listFiles returns them.
		File root = new File("C:\\qa\\testsuite");
		Vector<File> tests = new Vector<File>();
		addFileRecursive(root,tests);
	return tests;
    }
	
	private void addFileRecursive(File f,Vector<File> v) {
	
	// Regular files are appended and directories are descended into; other entries are ignored.
	File []files = f.listFiles();
	for ( int i = 0; i < files.length; i++) {
	    File temp = files[i];
	    if ( temp.isFile())
		v.addElement(temp);
	    else if ( temp.isDirectory()) {
		addFileRecursive(temp,v);
	    }
	}

    }

/**
*
* Adapters for Window and Component events
*
*/

	
	private class EFCAdapter extends ComponentAdapter {

		public void componentResized (ComponentEvent e) {

			// A resize repaints the whole panel.
			editorPanel.repaintAll();
		}
		
		public void componentMoved (ComponentEvent e) {
			// Moving the frame closes the toolbar submenus and hides the about box.
			editorPanel.hideToolbarSubMenus();
			if (aboutbox != null && aboutbox.isShowing()) {
				aboutbox.setVisible(false);
			}	    
		}
	}
	
	private class EFWAdapter extends WindowAdapter {

		public void windowClosing(WindowEvent e) {
		    // The error handler is closed first; eqQuit may still cancel the quit if the user
		    // cancels in the confirm dialog.
		    closeErrorHandler();
		    editorPanel.eqQuit();
		}
	    
		public void windowDeactivated(WindowEvent e){
		}
	  
		public void windowDeiconified(WindowEvent e)
		{

			// On restore from the taskbar the editor gets keyboard focus back.
			if (editorPanel != null)
				editorPanel.renewFocus();   	      	            
		}	

		public void windowIconified(WindowEvent e)
		{
		    // The box is disposed but the reference is kept, so showAboutBox reuses the same
		    // object.
		    if ( aboutbox != null ) 
			aboutbox.dispose();
		
		}
	}
	
	
	
	/**
	 * Panel subclass that adds confirmation before discarding unsaved work, the applet, MathML and
	 * image exports, and the frame-level option and save commands.
	 */
	private class MyEditorPanel extends StyleEditorPanel
	{
private static final long serialVersionUID = 1L;
	    /**
	     * Last successful save format: 0 means none yet, so eqSaveAs shows the format dialog
	     * instead of saving directly.
	     */
	    private int save_as_type = 0;  // none, applet, mathml, image
	    private final int SAVE_AS_APPLET = 1;
	    private final int SAVE_AS_MATHML = 2;
	    private final int SAVE_AS_IMAGE = 3;
	
	    MyEditorPanel(Handler hl,StyleConfigurationInfo config)
		 {
		
		super(hl,config);
		// The frame's MathML export options format the markup this panel exports.
		optionsInfo = new OptionsInfo() {
			public String getOption(String key) {
			    return getMathMLOption(key);
			}
		    };
	    }
	    
	    //
	    //overriding some functions in the EditorPanel
	    //
	    
	    public void eqNew()
	    {
		// A tainted equation needs confirmation; Cancel leaves everything as it was.
		boolean goAhead = true;
		
		if (eq != null && eq.isTainted())
		    goAhead = showConfirmBox();

		if (!goAhead)
		    return;
	
		super.eqNew();
		
		// Export state is reset so that the next Save asks for a format instead of overwriting the
		// previous file.
		image_name = null;
		save_as_type = 0;
		currentSaveFile = "";
		editorMenubar.updateSaveMenu("");
	    }

	    public void eqOpen()
	    {
		boolean goAhead = true;
		
		if (eq != null && eq.isTainted())
		    goAhead = showConfirmBox();
		
		if (!goAhead)
		    return;
        
		eqOpenCallback();
	    }
	    
	    public void eqSave()
	    {
		// Save repeats the last format to the same file without a chooser; the format dialog
		// appears only before the first save.
		eqSaveAs();
	    }
	    
	    public void eqQuit()
	    {
			// The current help URL is captured before quitting so that writeExportOptions stores
			// it.
			if (helpPath == null)
				helpPath = HelpInfo.getHelpURL();

		boolean goAhead = true;
		
		if (eq != null && eq.isTainted())
		    goAhead = showConfirmBox();
	
		if (!goAhead)
		    return;

			// Notify a listener on the local editor port that the editor is shutting down
			try {
				// Connects to the local host on Editor.port and sends the single line
				// "notifyShutdown"; any failure is ignored, so quitting goes on.
				InetAddress localHost = InetAddress.getLocalHost();
				Socket theClient = new Socket(localHost,Editor.port);
				PrintWriter pw = new PrintWriter(theClient.getOutputStream());
				pw.println ("notifyShutdown");
				pw.close();
				theClient.close();
 			}
			catch (Exception e) { /* no listener */ }

		// Preferences are written before super.eqQuit so that they are saved on exit.
		writeExportOptions();
		
		super.eqQuit();

	    }

	
	private void eqOpenCallback()
	{		
		// The chooser opens in the last directory with the last file name preselected.
		JFileChooser chooser = new JFileChooser(currentLoadDir);
		chooser.setSelectedFile(new File(currentLoadDir, currentLoadFile));
		
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			
		   currentLoadDir = chooser.getCurrentDirectory().getAbsolutePath();
		   currentLoadFile = chooser.getSelectedFile().getName();
		   loadEquation(new File(currentLoadDir, currentLoadFile).getPath());
		   // The loaded equation is marked tainted, so a later New, Open or Quit asks for
		   // confirmation.
		   eq.setTainted(true);
		}
	}
    
	private void eqSaveAs()
	{
		// The last format is dispatched with no chooser: for example save_as_type 3 writes the
		// image straight to currentSaveDir + currentSaveFile, and 0 opens the format dialog.
		switch (save_as_type) {
			case SAVE_AS_APPLET :
				eqSaveAsApplet(false);
				break;
			case SAVE_AS_MATHML :
				eqSaveAsMathML(false);
				break;
			case SAVE_AS_IMAGE :
				eqSaveAsImage(false);
				break;
			default :
			EqSaveDialog f = new EqSaveDialog(EditorFrame.this);
			Rectangle r1 = EditorFrame.this.getBounds();
			Rectangle r2 = f.getBounds();
			// Centers the dialog over the frame: a 700x400 frame at (100,50) and a 300x200 dialog
			// give (300, 150).
			f.setLocation(r1.x + (r1.width - r2.width) /2, r1.y + (r1.height - r2.height) /2);
			f.setVisible(true);
		}
	}
	
	void eqSaveAsApplet(boolean showFileDialog)
	{
	    if (showFileDialog) {
		
		JFileChooser chooser = new JFileChooser(currentSaveDir);
		chooser.setDialogTitle(Messages.getString("Save As Applet"));
		// The current name is offered only if the last save was also an applet, so an image or
		// MathML name is not suggested for HTML.
		if (save_as_type == SAVE_AS_APPLET)
		    chooser.setSelectedFile(new File(currentSaveDir, currentSaveFile));
		chooser.setFileFilter(new MyFileFilter((short)1));  // HTML
		
		int returnVal = chooser.showSaveDialog(this);
		// Cancel returns before any path or state changes.
		if (returnVal != JFileChooser.APPROVE_OPTION) return;
		if (returnVal == JFileChooser.APPROVE_OPTION) {
		    
		    currentSaveDir = chooser.getCurrentDirectory().getAbsolutePath();
		    currentSaveFile = chooser.getSelectedFile().getName();
		    // The separator is added so that the directory and file name can be joined by simple
		    // concatenation.
		    if (!currentSaveDir.endsWith(File.separator))
			currentSaveDir = currentSaveDir.concat(File.separator);
		}
	    }
	    OutputHandler out = new OutputHandler(currentSaveDir + currentSaveFile);    
	    String html = getAppletTags();
	    
	    out.println(html);
	    out.close();
		
		setPromptString(Messages.getString("Saved as:") + currentSaveDir + currentSaveFile);
	    // After writing, the equation is no longer tainted, the format is remembered for Save, and
	    // the menu label changes.
	    eq.setTainted(false); 
		save_as_type = SAVE_AS_APPLET;
	    editorMenubar.updateSaveMenu(Messages.getString("Applet"));
	    updateAll();
	}
	
	void eqSaveAsImage(boolean showFileDialog)
	{
	    if (showFileDialog) {
		
		JFileChooser chooser = new JFileChooser(currentSaveDir);
		
		// The suggested name is image_base plus the type's extension, for example "Image.png"; any
		// type other than "jpeg" or "png" is saved as GIF.
		if (image_type.equals("jpeg")) {
		    chooser.setDialogTitle(Messages.getString("Save As JPEG"));
		    chooser.setSelectedFile(new File(currentSaveDir, image_base + ".jpg"));
		    chooser.setFileFilter(new MyFileFilter((short)2));
		}
		else if (image_type.equals("png")) {
		    chooser.setDialogTitle(Messages.getString("Save As PNG"));
		    chooser.setSelectedFile(new File(currentSaveDir, image_base + ".png"));
		    chooser.setFileFilter(new MyFileFilter((short)3));
		}
		else {
		    chooser.setDialogTitle(Messages.getString("Save As GIF"));
		    chooser.setSelectedFile(new File(currentSaveDir, image_base + ".gif"));
		    chooser.setFileFilter(new MyFileFilter((short)4));
		}
		
		int returnVal = chooser.showSaveDialog(this);
		if (returnVal != JFileChooser.APPROVE_OPTION) return;
		if (returnVal == JFileChooser.APPROVE_OPTION) {
		    
		   currentSaveDir = chooser.getCurrentDirectory().getAbsolutePath();
		   currentSaveFile = chooser.getSelectedFile().getName();
		   if (!currentSaveDir.endsWith(File.separator))
		       currentSaveDir = currentSaveDir.concat(File.separator);
		}
	    }
	    
	    // The rendering state is changed for the export: non-MML display off, top vertical
	    // alignment, and zoom 100 unless screen_preserved. All of it is restored after the file is
	    // written.
	    boolean savedSetting = eq.isNonMMLDisplayable();
	    eq.setNonMMLDisplayable(false);
	    eq.setVAlign("top");
		
	    // The image background is the color resolved from the root's first child. The equation's
	    // own background is set to it only for this redraw, then set back.
	    Color bgc = eq.root.getChild(0).resolveColor((short)81);
	    Color old_bgc = eq.getBackground();
	    eq.initBG(bgc);
	    float oldZoom = eq.getZoomFactor();
	    if (!screen_preserved)
		eq.setZoomFactor(100F);
	    eq.root.layout();
	    eq.redraw();
	    eq.initBG(old_bgc);
	    
	    // compute the image size
	    int img_w = eq.root.getWidth() + 1;
	    int img_h = eq.root.getHeight() + 1;
	    
	    // When the equation has line breaks, the image width is the widest line, not the root
	    // width. Each break entry is the right edge of a line (LineBreakManager), and eq.indents
	    // holds the indent of each line. For example, with breaks [120, 200] and indents [0, 30],
	    // the lines are 120-0=120, then 200-120+30=110. So the width is 120.
	    if (eq.breaks.size() > 0) {
		int leftEdge = 0;
		int rightEdge = 0;
			int max = 0;
			int lineWidth = 0;
			Integer prevBreak = null; 
			for (Integer breakPoint : eq.breaks) {
				rightEdge = Math.abs(breakPoint.intValue());
			    leftEdge = prevBreak == null ? 0 : Math.abs(prevBreak.intValue());
				lineWidth = rightEdge - leftEdge;
				lineWidth += eq.indents.elementAt(eq.breaks.indexOf(breakPoint)).intValue();
				if (lineWidth > max)
				    max = lineWidth;
				prevBreak = breakPoint;
			}
		// set to last position
		lineWidth = eq.root.getWidth() - Math.abs(prevBreak.intValue());
			if (prevBreak.intValue() > 0)
			    lineWidth += eq.indent;
		if (lineWidth > max)
		    max = lineWidth;
		img_w = max;
			// When the equation has breaks, the height also gains eq.offsety.
			img_h += eq.offsety;
	    }
	    
	    // Padding goes on both sides: a width of 120 with an x padding of 5 becomes 130.
	    img_w = img_w + 2 * eq.getXPadding();
	    img_h = img_h + 2 * eq.getYPadding();
	    
	    // The rendered size becomes both the default and the current size for the image tag.
	    default_image_width = "" + img_w;
	    default_image_height = "" + img_h;
	    image_width = default_image_width;
	    image_height = default_image_height;
	    
	    // The image is filled with the background and the equation face is drawn at the padding
	    // offset. A drawing error is only printed, and the save continues.
	    Image my_face = eq.getHandler().getComponent().createImage(img_w, img_h);
	    Graphics my_graphics = my_face.getGraphics();
	    my_graphics.setColor(bgc);
	    my_graphics.fillRect(0, 0, img_w + 10, img_h + 10);
	    my_graphics.setColor(Color.black);
	    
	    try {
		my_graphics.drawImage(eq.getFace(), eq.getXPadding(), eq.getYPadding(), handler.getImageObserver());
	    }
	    catch(Exception e) {
		System.out.println(Messages.getString("graphics error while attempting to save equation image"));
	    }
	    // image_name is set before encoding and cleared again below if the encoder fails.
	    image_name = currentSaveFile;
	    Exception saveError = null;
	    
	    if (image_type.equals("jpeg")) {
		try {
		    new Jpeg(my_face, currentSaveDir + image_name, 90, 1);
		}
		catch (Exception e) { saveError = e; }
	    }
	    else if (image_type.equals("png")) {
		// PNG and GIF files carry the equation's MathML as embedded application data; JPEG files
		// do not.
		PNGEncoder pnge = new PNGEncoder(my_face);
		String mml_data = EquationUtilities.getFormattedMathML(eq,
			    0,
				       1,
				       false,
				       "",
				       1,
				       false);
		pnge.setApplicationData("MathML", mml_data);
		pnge.write(currentSaveDir + image_name);
	    }
			else {
		try {
		    GIFEncoder ge = new GIFEncoder(my_face);
		
		    // The GIF is written through a buffered file stream.
		    OutputStream output =
		    new BufferedOutputStream(new FileOutputStream(currentSaveDir + image_name));

		    String mml_data = EquationUtilities.getFormattedMathML(eq,
			    0,
				       1,
				       false,
				       "",
				       1,
				       false);
		    ge.setApplicationData((byte[])null, (String)null, mml_data);

		    ge.Write(output);
		}
		catch (Exception e) { saveError = e; }
	    }
	    
	    // The rendering state is restored whether or not the save succeeded.
	    eq.setNonMMLDisplayable(savedSetting);
	    eq.setVAlign("edit");
	    if (!screen_preserved)
		eq.setZoomFactor(oldZoom); 
	    eq.root.layout();
	    eq.redraw();
	    
	    // On failure the error is shown, and the taint flag and the remembered save format stay as
	    // they were.
	    if (saveError != null) {
		image_name = null;
		JOptionPane.showMessageDialog(EditorFrame.this, saveError.toString(), Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
		return;
	    }
	    
		setPromptString(Messages.getString("Saved as:") + currentSaveDir + currentSaveFile);
	    eq.setTainted(false); 
		save_as_type = SAVE_AS_IMAGE;
	    editorMenubar.updateSaveMenu(Messages.getString("Image"));
	    updateAll();
	}
	
	void eqSaveAsMathML(boolean showFileDialog)
	{
	    if (showFileDialog) {
		
		JFileChooser chooser = new JFileChooser(currentSaveDir);
		chooser.setDialogTitle(Messages.getString("Save As MathML"));
		// As for applets, the last file name is offered only when the last save was MathML.
		if (save_as_type == SAVE_AS_MATHML)
		    chooser.setSelectedFile(new File(currentSaveDir, currentSaveFile));
		chooser.setFileFilter(new MyFileFilter((short)5));  // MATHML
		
		int returnVal = chooser.showSaveDialog(this);
		if (returnVal != JFileChooser.APPROVE_OPTION) return;
		if (returnVal == JFileChooser.APPROVE_OPTION) {
		    
		   currentSaveDir = chooser.getCurrentDirectory().getAbsolutePath();
		   currentSaveFile = chooser.getSelectedFile().getName();
		   if (!currentSaveDir.endsWith(File.separator))
		       currentSaveDir = currentSaveDir.concat(File.separator);
		}
	    }
	    OutputHandler out = new OutputHandler(currentSaveDir + currentSaveFile);	    
		String html = getMathMLTags(false, false);
	    out.println(html);
	    out.close();
		
		setPromptString(Messages.getString("Saved as:") + currentSaveDir + currentSaveFile);
	    eq.setTainted(false); 
			save_as_type = SAVE_AS_MATHML;
	    editorMenubar.updateSaveMenu(Messages.getString("MathML"));
	    updateAll();
	}
	
	void eqCopyAsApplet()
	{
		// Copying as applet also places the equation in the editor's internal clipboard and
		// enables Paste. The HTML goes to the system clipboard and to a clipboard window, which is
		// created here if none exists.
		clipboard = eq.root.getCopy();
      	editorMenu.enablePasteMenu();
				
		String tag_str = getAppletTags();
		placeOnClipboard(tag_str);
		
		if (clipboardWindow != null)
		    clipboardWindow.setContents(tag_str);
		else {
			clipboardWindow = new ClipboardWindow(EditorFrame.this);
		    clipboardWindow.setContents(tag_str);
		}
	}

	void eqCopyAsImage()
	{
	    if (image_name == null) {
		showMessageBox(Messages.getString("You have to save the equation as an image first."),
			    Messages.getString("Warning"), 2);
	    }
	    else {
		// Make sure there is a trailing slash when setting the image_url.
		if (image_url.length() > 0 && !image_url.endsWith("/"))
		    image_url = image_url + "/";
		
		String tag_str = "<img src=" + "\"" + 
		image_url + image_name +
		"\"" + " width=" + "\"" + image_width + "\"" + " height=" + "\"" + image_height + "\"" +
		"/>";
		placeOnClipboard(tag_str);
		
	    // Unlike the applet copy, this only updates an existing clipboard window and never creates
	    // one.
	    if (clipboardWindow != null)
		clipboardWindow.setContents(tag_str);
	    }
	}
	
	void eqCopyAsMathML()
	{
		// Copies the equation internally and puts the MathML on the system clipboard, updating the
		// clipboard window only if one exists.
		clipboard = eq.root.getCopy();
      	editorMenu.enablePasteMenu();
				
		String tag_str = getMathMLTags(false, false);
		placeOnClipboard(tag_str);
		
		if (clipboardWindow != null)
		    clipboardWindow.setContents(tag_str);
	}
	
	private void placeOnClipboard(String text)
	{
		// The system clipboard is fetched once and cached. If it is unavailable the copy is
		// skipped; otherwise this panel becomes the clipboard owner.
		if (systemClipboard == null) {
			systemClipboard = getToolkit().getSystemClipboard();
		}
		if (systemClipboard == null)
		    return;
	    StringSelection ss = new StringSelection(text);
		systemClipboard.setContents(ss, this); 
		
	}

	private String getAppletTags()
	{
	    int height, width, max;
	    
	    // The equation is laid out at the applet point size to measure it, then restored. The
	    // height is twice the larger of ascent and descent, keeping the baseline centered: ascent
	    // 20 and descent 8 give 40.
	    int orig_ptsize = eq.getPointSize();
	    eq.setPointSize(BoxUtilities.screenToInternalDPI(app_pt_size));
	    eq.root.layout();
	    width = eq.root.getWidth() + 2;
	    max = eq.root.getAscent() > eq.root.getDescent() ? eq.root.getAscent() : eq.root.getDescent();
	    height = 2 * max;
		String valignString = "";
	    
	    // With line breaks the width becomes the widest line plus 5, computed as in eqSaveAsImage,
	    // and a centered valign parameter is added.
	    if (eq.breaks.size() > 0) {
		int leftEdge = 0;
		int rightEdge = 0;
			int temp = 0;
			int lineWidth = 0;
			Integer prevBreak = null; 
			for (Integer breakPoint : eq.breaks) {
				rightEdge = Math.abs(breakPoint.intValue());
			    leftEdge = prevBreak == null ? 0 : Math.abs(prevBreak.intValue());
				lineWidth = rightEdge - leftEdge;
				lineWidth += eq.indents.elementAt(eq.breaks.indexOf(breakPoint)).intValue();
				if (lineWidth > temp)
				    temp = lineWidth;
				prevBreak = breakPoint;
			}
		// set to last position
		lineWidth = eq.root.getWidth() - Math.abs(prevBreak.intValue());
			if (prevBreak.intValue() > 0)
			    lineWidth += eq.indent;
		if (lineWidth > temp)
		    temp = lineWidth;
		width = temp + 5;

		// With breaks, each row after the first (one break entry a row) adds the root height plus
		// 5. For example, a height of 40 and three breaks gives 40 + 45*2 = 130.
		height = eq.root.getHeight() + (eq.root.getHeight() + 5) * (eq.breaks.size() - 1);
		
		valignString = "<param name=\"valign\" value=\"center\">\n";
	    }
	    
	    // The original size is restored and laid out again before the MathML is generated, so the
	    // equation is left as it was.
	    eq.setPointSize(orig_ptsize);
	    eq.root.layout();
	    String tags = getMathMLTags(true, false);
	    // The tag uses the codebase, point size and colors from the applet preferences, and places
	    // the MathML in the "eq" parameter.
	    return "<applet archive=" + "\"" + "WebEQApplet.jar" + "\"" + " codebase=" + "\"" + 
		codebase_url + "\"" + " code=" + "\"" + "welmefen.ViewerControl" + "\"" + " width=" + "\"" + width + "\"" + " height=" + "\"" + height + "\"" + " align=" + "\"" + "middle" + "\"" + ">\n" +
		"<param name=\"useslibrary\" value=\"WebEQApplet\">\n" +
		"<param name=\"useslibrarycodebase\" value=\"WebEQApplet.cab\">\n" +
		"<param name=\"useslibraryversion\" value=\"" + "3,7,0,0" + "\">\n" +
		"<param name=\"parser\" value=\"mathml\">\n" +
		"<param name=\"size\" value=\"" + app_pt_size + "\">\n" +
						valignString +
		"<param name=\"background\" value=\"" + backcolor_str + "\">\n" +
		"<param name=\"foreground\" value=\"" + forecolor_str + "\">\n" +
		"<param name=\"eq\" value=\"" + tags + "\">\n" + 
		"</applet>\n";
	}
	
	public void processCommandID(int ID, String title)
	{
		Rectangle r1, r2, r3;
	    
	    r1 = EditorFrame.this.getBounds();
	    
	    // Option dialogs are built once and re-centered on each use. SaveAs dialogs are rebuilt
	    // each time and stored in the frame fields, and unknown IDs go to the superclass.
	    switch(ID) {
		case 141: // applet options
		    
		    if (appletOptionDialog == null) {
			appletOptionDialog =  new AppletOptionDialog(EditorFrame.this);
				appletOptionDialog.addWindowListener(new JavaHelpWindowAdapter());
		    }
		    
		    r2 = appletOptionDialog.getBounds();
		    appletOptionDialog.setLocation(r1.x + (r1.width - r2.width) /2, r1.y + (r1.height - r2.height) /2);
		    appletOptionDialog.setVisible(true);
		    
		    break;
		
		case 143: // image options
		    
		    if (imageOptionDialog == null) {
			imageOptionDialog =  new ImageOptionDialog(EditorFrame.this);
				imageOptionDialog.addWindowListener(new JavaHelpWindowAdapter());
		    }
		    
		    r2 = imageOptionDialog.getBounds();
		    imageOptionDialog.setLocation(r1.x + (r1.width - r2.width) /2, r1.y + (r1.height - r2.height) /2);
		    imageOptionDialog.setVisible(true);
		
		    break;
		
		case 159: // image tag options
				    
		    if (imageTagOptionDialog == null) {
			imageTagOptionDialog =  new ImageTagOptionDialog(EditorFrame.this);
				 imageTagOptionDialog.addWindowListener(new JavaHelpWindowAdapter());
		    }
		    
		    r2 = imageTagOptionDialog.getBounds();
		    imageTagOptionDialog.setLocation(r1.x + (r1.width - r2.width) /2, r1.y + (r1.height - r2.height) /2);
		    imageTagOptionDialog.setVisible(true);
		
		    break;
		
		case 144: // MathML options
		    
		    if (mathmlOptionDialog == null) {
			mathmlOptionDialog =  new MathMLExportOptionDialog(EditorFrame.this);
				mathmlOptionDialog.addWindowListener(new JavaHelpWindowAdapter());
		    }
		    
		    r2 = mathmlOptionDialog.getBounds();
		    mathmlOptionDialog.setLocation(r1.x + (r1.width - r2.width) /2, r1.y + (r1.height - r2.height) /2);
		    mathmlOptionDialog.setVisible(true);
		
		    break;
		case 145: // save as applet
		
		    saveAsApplet = new SaveAs(EditorFrame.this, 0, true);
		    
		    r2 = saveAsApplet.getBounds();
		    saveAsApplet.setLocation(r1.x + (r1.width - r2.width) /2, r1.y + (r1.height - r2.height) /2);
		    saveAsApplet.setVisible(true);
		
		    break;
	    
		case 146: // save as MathML
		
		    saveAsMathML = new SaveAs(EditorFrame.this, 1, true);
		    
		    r3 = saveAsMathML.getBounds();
		    saveAsMathML.setLocation(r1.x + (r1.width - r3.width) /2, r1.y + (r1.height - r3.height) /2);
		    saveAsMathML.setVisible(true);
		
		    break;
	    
		case 147: // save as image
		    
		    // Saving as an image through this command requires an earlier image save and no
		    // changes since then.
		    if (image_name == null) {
				message = Messages.getString("You have to save the equation as an image first.");
				showMessageBox(message, Messages.getString("Warning"), 2);
		    }
		    else if (eq.isTainted()) {
				message = Messages.getString("Equation has changed, you need save the equation image again.");
				showMessageBox(message, Messages.getString("Warning"), 2);
		    }
		    else {
		    
			saveAsImage = new SaveAs(EditorFrame.this, 2, true);
		    
			r2 = saveAsImage.getBounds();
			saveAsImage.setLocation(r1.x + (r1.width - r2.width) /2, r1.y + (r1.height - r2.height) /2);
			saveAsImage.setVisible(true);
		    }
		
		    break;
	    
		case 149: // copy as applet
		
		    saveAsApplet = new SaveAs(EditorFrame.this, 0, false);
			
			r3 = saveAsApplet.getBounds();
			saveAsApplet.setLocation(r1.x + (r1.width - r3.width) /2, r1.y + (r1.height - r3.height) /2);
			saveAsApplet.setVisible(true);
			
		    break;
	    
		case 150: // copy as image
		    
		    saveAsImage = new SaveAs(EditorFrame.this, 2, false);
			
			r3 = saveAsImage.getBounds();
			saveAsImage.setLocation(r1.x + (r1.width - r3.width) /2, r1.y + (r1.height - r3.height) /2);
			saveAsImage.setVisible(true);
			
		    break;
	    
		case 151: // copy as MathML
		
		    saveAsMathML = new SaveAs(EditorFrame.this, 1, false);
			
			r3 = saveAsMathML.getBounds();
			saveAsMathML.setLocation(r1.x + (r1.width - r3.width) /2, r1.y + (r1.height - r3.height) /2);
			saveAsMathML.setVisible(true);
			
		    break;
	    
		case 209: // document header for MathPlayer
			placeOnClipboard("<html xmlns:m = \"http://www.w3.org/1998/Math/MathML\">\n<head>\n<object id=\"mathplayer\" classid=\"clsid:32F66A20-7614-11D4-BD11-00104BD3F987\"></object>\n<?import namespace=\"m\" implementation=\"#mathplayer\"?>\n</head>\n<!-- begin your XHTML document like this -->\n");
			break;
			
		case 210: // document header with the MathML stylesheet
			placeOnClipboard("<?xml version=\"1.0\"?>\n<?xml-stylesheet type=\"text/xsl\" href=\"http://www.w3.org/Math/XSL/mathml.xsl\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\">\n<head></head>\n<!-- begin your XHTML document like this -->\n");
			break;
		
		case 211: // XHTML plus MathML document header
			placeOnClipboard("<?xml version=\"1.0\"?>\n<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1 plus MathML 2.0//EN\" \n\"http://www.w3.org/TR/MathML2/dtd/xhtml-math11-f.dtd\">\n<html xmlns=\"http://www.w3.org/1999/xhtml\">\n<!-- begin your XHTML document like this -->\n");
			break;
	 
		default:	
		    super.processCommandID(ID, title);
	    }
	}

	public void updateAll()
	{
		// Every refresh also hides the about box if it is showing.
		super.updateAll();

		if (aboutbox != null && aboutbox.isShowing()) {
				aboutbox.setVisible(false);
			}	    
	}
	
	public void processKeyPress(int keyCode, char keyChar, boolean shiftDown, boolean altDown,
				    boolean ctrlDown, boolean metaDown)
	{
	    // While the about box is showing, every other key only beeps and never reaches the editor.
	    if (aboutbox != null && aboutbox.isShowing()) {
		// Escape or Enter closes the about box
		if ((keyCode == 27) || (keyCode == 10)) {
		    aboutbox.setVisible(false);
		    renewFocus();
		}
		else
		    Toolkit.getDefaultToolkit().beep();
	    }
	    else {
		super.processKeyPress(keyCode, keyChar, shiftDown, altDown, ctrlDown, metaDown);
	    }
	}

	
	// For override
	protected void showAboutBox() {
		if (aboutbox == null) {
			aboutbox = new EditorJAboutBox(EditorFrame.this);
		}	    
		Rectangle r1 = EditorFrame.this.getBounds();
		Rectangle r2 = aboutbox.getBounds();

	// Inside an owner applet that is not running in the applet viewer, the centered position is
	// offset by the applet's screen location.
	if ((ownerApplet != null) && !window.getClass().getName().equals("sun.applet.AppletViewer")) {
	    Point p = ownerApplet.getLocationOnScreen();
	    aboutbox.setLocation(p.x + (r1.x + (r1.width - r2.width) /2), p.y + (r1.y + (r1.height - r2.height) /2));		    
	}
	else {
	    aboutbox.setLocation(r1.x + (r1.width - r2.width) /2, r1.y + (r1.height - r2.height) /2);
	}
	
		aboutbox.setVisible(true);
	}  
    
		private boolean showConfirmBox() {
			int ans;
	    
			if (confirm == null) {
			confirm = new ConfirmDialog(EditorFrame.this);
			}	    

			Rectangle r1 = EditorFrame.this.getBounds();
			Rectangle r2 = confirm.getBounds();
	    
			confirm.setLocation(r1.x + (r1.width - r2.width) /2, r1.y + (r1.height - r2.height) /2);

			confirm.setVisible(true);
	
			// Yes saves and then goes ahead once eqSave returns, Cancel stops the action, and No
			// goes ahead without saving.
			if ((ans = confirm.getAnswer()) == JOptionPane.YES_OPTION) {
			editorPanel.eqSave();
			return true;
			}
	
			if (ans == JOptionPane.CANCEL_OPTION)
			return false;
	
			// ans == JOptionPane.NO_OPTION
			return true;
		}
	}
	
	
	
	/**
	 * Directories are always accepted so the user can browse into them; files must have one of the
	 * type's extensions, compared in lower case.
	 */
	private class MyFileFilter extends FileFilter {
	    
	    private short type = 0;
	    
	    public static final short HTML = 1;
	    public static final short JPEG = 2;
	    public static final short PNG = 3;
	    public static final short GIF = 4;
	    public static final short MATHML = 5;
	    
	    public MyFileFilter(short type) {
		this.type = type;
	    }
	    
	    public boolean accept(File f) {
		if (f.isDirectory())
		    return true;
		
		String extension = getExtension(f);
		// A file without a usable extension is never accepted.
		if (extension == null)
		    return false;
		
		switch (type) {
		
		case HTML: {
		    if (extension.equals("html") ||
			extension.equals("htm"))
			return true;
		    return false;
		}
		
		case JPEG: {
		    if (extension.equals("jpeg") ||
			extension.equals("jpg"))
			return true;
		    return false;
		}
		
		case PNG: {
		    if (extension.equals("png"))
			return true;
		    return false;
		}
		
		case GIF: {
		    if (extension.equals("gif"))
			return true;
		    return false;
		}
		
		case MATHML: {
		    if (extension.equals("mathml") ||
			extension.equals("mml"))
			return true;
		    return false;
		}
		
		default:
		    return false;
		}    
	    }
    
	    public String getDescription() {
		
		// Any type other than the first four is described as MathML.
		if (type == HTML)
		    return Messages.getString("Just HTML Files");
		else if (type == JPEG)
		    return Messages.getString("Just JPEG Files");
		else if (type == PNG)
		    return Messages.getString("Just PNG Files");
		else if (type == GIF)
		    return Messages.getString("Just GIF Files");
		else
		    return Messages.getString("Just MATHML Files");
	    }
			
	    private String getExtension(File f) {
		
		String ext = null;
		
		String s = f.getName();
		int i = s.lastIndexOf('.');
		
		// For example "Eq.MML" gives "mml", while ".profile" and "file." give null.
		if (i > 0 && i < s.length() - 1) // not starting with .
		    ext = s.substring(i+1).toLowerCase();
		
		return ext;
	    }
	}
    }
