/*
 * Provides the main Swing window of the publisher wizard: it lays out source and output controls,
 * loads saved settings from a key=value preference file, and hands the work to a Publisher engine.
 * Construction runs init, which reads an optional hp command-line URL to set the help and
 * preference locations, builds and shows the UI, applies stored defaults, creates the four option
 * dialogs and may run a version check. Before saving, getFields copies the window's choices and
 * then each dialog's fields into the publisher's UIOptions and ScannerOptions. The static options
 * table and basepath are shared by all instances. Closing the window goes through saveDefaults
 * before the process exits.
 */
package welmefen.wizard;

import com.telberen.koij.SystemInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import welmefen.constants.UIConstants;
import welmefen.resources.Messages;
import welmefen.util.ApplicationInfo;
import welmefen.util.DSIProductInfo;
import welmefen.util.ErrorHandler;
import welmefen.util.FixedSizeButton;
import welmefen.util.HelpInfo;
import welmefen.util.JAboutBox;
import welmefen.util.UIManager;
import welmefen.util.VersionCheck;
import welmefen.util.VersionInfo;

/**
 * PublisherFrame should be considered a renderer of a public interface of the
 * class Publisher (e.g. an MVC design pattern.).  It encapsulates its own
 * private view of the world.
 */
public class PublisherFrame extends JFrame implements ActionListener, ItemListener
{

	private static final long serialVersionUID = 1L;
	// The underlying wizard engine object.
    private Publisher publisher;

    // Target of command line arguments
    private String [] argv;

    //Our about box
    JAboutBox aboutbox;

    // The option dialogs.
    private GeneralOptionsDialog god;
    private AppletOptionsDialog aod;
    private TranslationOptionsDialog tod;
    private ImageOptionsDialog iod;

    // The file browser.
    private JFileChooser srcFileChooser = new JFileChooser();
    /**
     * Each chooser keeps its own current directory, which saveDefaults stores as sourcedir or
     * outputdir and setDefaults restores at startup.
     */
    private JFileChooser outFileChooser = new JFileChooser();

    // The graphic components for the main interface.
    private JMenuBar menubar;
    private JMenu file_menu;
    private JMenu options_menu;
    private JMenu help_menu;
        
    private JPanel  p_source_title = new JPanel();
    private JPanel  input_choices = new JPanel();
    private JPanel  p_from_file = new JPanel();
    private JPanel  p_from_text = new JPanel();
    private JLabel  l_input = new JLabel(Messages.getString("Source Document"));
    private JLabel  l_input_language = new JLabel(Messages.getString("Math encoding:"));
    private JTextField t_infile = new JTextField(40);
    /**
     * Three rows and 52 columns set the text area's preferred size; its text is used as the
     * equation markup only while the screen input button is selected.
     */
    private JTextArea t_src = new JTextArea(Messages.getString("Enter source markup here.  Include delimiters around equation markup."), 3, 52);
    private JComboBox c_input_language = new JComboBox();
    private JRadioButton cb_inputfile = new JRadioButton(Messages.getString("Input from file"));
    private JRadioButton cb_textarea = new JRadioButton(Messages.getString("Input from screen"));
    private JButton   b_browse_input = new FixedSizeButton(Messages.getString("Browse..."));
    
    private JPanel  p_output_title = new JPanel();
    private JPanel  output_choices = new JPanel();
    private JPanel  p_to_file = new JPanel();
    private JPanel  p_output_type = new JPanel();
    private JLabel  l_output = new JLabel(Messages.getString("Output Document"));
    private JLabel  l_output_type = new JLabel(Messages.getString("Equation format:"));

    /**
     * Right-aligned label that is enabled and disabled together with the image type combo box.
     */
    private JLabel  l_image_type = new JLabel(Messages.getString("Image type:"), SwingConstants.RIGHT);
  
    private JTextField t_outfile = new JTextField(40);
    private JComboBox c_output_type = new JComboBox();
    private JComboBox c_image_type = new JComboBox();
    private JRadioButton  cb_outputfile = new JRadioButton(Messages.getString("Output to file"));
    private JRadioButton  cb_screen = new JRadioButton(Messages.getString("Output to screen"));
    private JButton   b_browse_output = new FixedSizeButton(Messages.getString("Browse..."));
    
    private JPanel  button_panel = new JPanel();
    /**
     * Its text is swapped for a working message while publisher.start runs.
     */
    private JButton   ok_button = new FixedSizeButton(Messages.getString("Process now"));
    
    // Mapping from output type labels to output type names.
    private Hashtable<String, String> labelsToAC = new Hashtable<String, String>(4);

    // Action commands of the menu items.
    private static final String AC_APPEARANCE = "Appearance Options...";
    /**
     * Each AC_ constant is both the action command set on a menu item and the string
     * actionPerformed compares against; menu labels are localized through Messages but these
     * commands are not, so dispatch does not depend on the display language.
     */
    private static final String AC_VIEWER = "Viewer Control Options...";
    private static final String AC_TRANSLATION = "Translation Options...";
    private static final String AC_IMAGE = "Image Options...";
    private static final String AC_SELECTSOURCE = "Select source file";
    private static final String AC_SELECTOUTPUT = "Select output file";
    private static final String AC_QUIT = "Quit";
    private static final String AC_HELP = "Help";
    private static final String AC_ABOUT = "About";

    // List of options which may contain default settings value.  
    static Hashtable<String, String> options = new Hashtable<String, String>();

    // To do a version check or not
    boolean versionCheck = true;
    // Version check information
    private String lastSend;
    /**
     * lastSend and sendInterval come from the preference file as strings, may be null on first
     * run, feed the version check, and are written back with defaults of today's date and 30.
     */
    private String sendInterval;
    // User Time information
    private Long   userTime = new Long(System.currentTimeMillis()/1000);

    // For browsing.
    static String basepath = 
        System.getProperty("user.dir");

    // Initialize fonts and colors.
    static final Font TITLE_FONT = new Font("Helvetica", Font.BOLD, 12);
    static final Font PUBLISHER_FONT = new Font("Helvetica", Font.PLAIN, 12);
    
    /**
     * Error messages from saveDefaults are reported through this handler, which is bound to this
     * frame.
     */
    private ErrorHandler err = new ErrorHandler(this);
    
    /** Constructor.  Creates and links graphic interface. */
    public PublisherFrame(Publisher pub, String [] arg)
    {
        publisher = pub;
        argv = arg;
        // init does all setup, including making the window visible, before the constructor
        // returns.
        init();
    }

    /**
     * Setup runs in a fixed order: help and preference locations come first because setDefaults
     * reads the preference file from that directory; initUI must fill the combo boxes before
     * setDefaults selects indices in them; the version check needs lastSend, sendInterval and
     * userTime loaded by setDefaults.
     */
    private void init()
    {
        // set the product and version
        DSIProductInfo.setVersionInfo(2, 0);

        // The Windows menu font and color are set only when the runtime reports Java 1.2 or later
        // and the OS name begins with windows, and this happens before initUI builds the menus.
        if (SystemInfo.JAVA_NUMERICAL_VERSION >= 1.2 &&
            SystemInfo.OS_NAME.startsWith("windows")) 
        {
            UIConstants.initWindowsMenuFont();
            UIConstants.initWindowsMenuColor();
        }

        // Stays null unless the hp argument yields a URL; every later branch that sets the help
        // and preference paths keys off this value.
        String installDir = null;
        
        // process the command line
        if (argv != null && argv.length > 0)
        {
            try 
            {
                // Any exception here, including one raised while reading the hp value, is printed
                // to standard output and setup continues; if it came from the hp lookup,
                // installDir is still null.
                CommandLineProcessor clp =
                    new CommandLineProcessor((URL) null, argv);
                installDir = clp.getURL("hp", (URL) null).toString();

                if (installDir != null)
                {
                    // on the Mac, insert "//" after "file:"
                    int index = installDir.indexOf("file:");
                    if ((index > -1) &&
                        (SystemInfo.OS_NAME.startsWith("mac")))
                    {
                        installDir =
                            installDir.substring(0, (index + 5)) +
                            "//" + installDir.substring(index + 5);
                    }

                    // A trailing slash is needed because the help and preference paths below are
                    // built by plain string concatenation; file:/opt/pub becomes file:/opt/pub/.
                    if (!installDir.endsWith("/"))
                    {
                        installDir = installDir + "/";
                    }
                }
            } 
            catch (Exception e)
            {
                System.out.println(Messages.getString("couldn't process command line arguments:") +e);
            }
        }

        // set up the Help as derived from the installation dir
        // and the current version
        if (installDir != null)
        {
            String hp = installDir;
            // With installDir file:/opt/pub/ the help URL becomes file:/opt/pub/ followed by the
            // version string and /classes/welmefen/html.
            hp += VersionInfo.getVersion() + "/classes/welmefen/html";
            HelpInfo.setHelpURL(hp);
        }

        // set the preferences directory path
        if (installDir != null)
        {
            String pp = installDir;
            pp += VersionInfo.getVersion();
            // Preferences live per user under the versioned install directory, for example
            // file:/opt/pub/<version>/preferences/<user name>.
            pp += "/preferences/" + ApplicationInfo.USER_NAME;
            ApplicationInfo.setPrefDirFromURL(pp);
        }
        else
        {
            // Without an install directory the preference location is set from an empty string;
            // readDefaults and saveDefaults both skip file access whenever getPrefDir() returns an
            // empty string.
            ApplicationInfo.setPrefDirFromURL("");
        }
        
        HelpInfo.setHelpType(1);

        // Initialize other options.
        initUI();
        // setDefaults calls readDefaults, so the shared options table is filled at this point.
        setDefaults();
        makeOptions();
      
        // do the version check
        if (versionCheck) {
            // Runs after setDefaults so the stored lastSend, sendInterval and userTime are passed
            // to the check; a new date it returns is persisted only by the next saveDefaults.
            versionCheck();
        }
        
        // set the help path from the preferences if not set from
        // command line
        if ( installDir == null
             && publisher.getStoredHelpPath() != null 
             ) {
            // A command-line install directory takes precedence; only without one is the helppath
            // loaded by setDefaults used.
            HelpInfo.setHelpURL(publisher.getStoredHelpPath());
        }
    }
    
    /**
     * Each item gets an unlocalized AC_ action command and a localized label; setupSubMenus then
     * attaches the font and this frame as listener to every item of the finished menu, so items
     * must be added before that call.
     */
    private void setUpMenus()
    {
        JMenuItem   jmi = new JMenuItem();

        // File menu items.
        file_menu = new JMenu(Messages.getString("File"));
        file_menu.setFont(UIConstants.MENU_FONT);
        jmi = new JMenuItem(Messages.getString("Select source file"));
        jmi.setActionCommand(AC_SELECTSOURCE);
        file_menu.add(jmi);
        jmi = new JMenuItem(Messages.getString("Select output file"));
        jmi.setActionCommand(AC_SELECTOUTPUT);
        file_menu.add(jmi);
        file_menu.addSeparator();
        jmi = new JMenuItem(Messages.getString("Quit"));
        jmi.setActionCommand(AC_QUIT);
        file_menu.add(jmi);
        setupSubMenus(file_menu);

        // Options menu items.
        options_menu = new JMenu(Messages.getString("Options"));
        options_menu.setFont(UIConstants.MENU_FONT);
        jmi = new JMenuItem(Messages.getString("Appearance Options..."));
        jmi.setActionCommand(AC_APPEARANCE);
        options_menu.add(jmi);
        jmi = new JMenuItem(Messages.getString("Viewer Control Options..."));
        jmi.setActionCommand(AC_VIEWER);
        options_menu.add(jmi);
        jmi = new JMenuItem(Messages.getString("Translation Options..."));
        jmi.setActionCommand(AC_TRANSLATION);
        options_menu.add(jmi);
        jmi = new JMenuItem(Messages.getString("Image Options..."));
        jmi.setActionCommand(AC_IMAGE);
        options_menu.add(jmi);
        setupSubMenus(options_menu);
        
        // Help menu items.
        help_menu = new JMenu(Messages.getString("Help"));
        help_menu.setFont(UIConstants.MENU_FONT);
        // The product name is substituted into the {0} placeholder of the localized label.
        jmi = new JMenuItem(Messages.getString("{0} Publisher Help", VersionInfo.getProduct()));
        jmi.setActionCommand(AC_HELP);
        help_menu.add(jmi);
        help_menu.addSeparator();
        jmi = new JMenuItem(Messages.getString("About {0} Publisher", VersionInfo.getProduct()));
        jmi.setActionCommand(AC_ABOUT);
        help_menu.add(jmi);
        setupSubMenus(help_menu);

        // Set up the menubar itself.
        menubar = new JMenuBar();
        menubar.add(file_menu);
        menubar.add(options_menu);
        menubar.add(help_menu);
        
        setJMenuBar(menubar);
    }

    private void setupSubMenus(JMenu menu)
    {
        for (int i = 0; i < menu.getItemCount(); ++i)
        {
            JMenuItem item = menu.getItem(i);
    
            // Separators count in getItemCount, but JMenu.getItem returns null for them, so this
            // check skips separators.
            if(item != null) 
            {
                item.setFont(UIConstants.MENU_FONT);
                item.addActionListener(this);
            }
        }
    }
    
    /** Deal with interface specifics. */
    private void initUI()
    {       
        setTitle(VersionInfo.getProduct() + " Publisher");

        setFont(PUBLISHER_FONT);
        
        setUpMenus();
        
        // Grouping makes each pair of radio buttons mutually exclusive; the update methods and
        // getFields read isSelected on the file button of each pair to decide what applies.
        ButtonGroup group1 = new ButtonGroup();
        group1.add(cb_inputfile);
        group1.add(cb_textarea);

        ButtonGroup group2 = new ButtonGroup();
        group2.add(cb_outputfile);
        group2.add(cb_screen);

        // Main window setup.
        Container contentpane = this.getContentPane();
        contentpane.setLayout(new GridBagLayout());
        // One GridBagConstraints object is reused and mutated between calls; this works because
        // GridBagLayout copies the constraints when a component is added, so later changes do not
        // move components already placed.
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0,5,0,5);
        // Five full-width rows of the content pane: source title, input choices, output title,
        // output choices and the button panel.
        constrain(contentpane, p_source_title,   0, 0, 2, 1, GridBagConstraints.CENTER, c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0,5,2,5);
        constrain(contentpane, input_choices,    0, 1, 2, 1, GridBagConstraints.CENTER, c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(2,5,0,5);
        constrain(contentpane, p_output_title,   0, 2, 2, 1, GridBagConstraints.CENTER, c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0,5,5,5);
        constrain(contentpane, output_choices,    0, 3, 2, 1, GridBagConstraints.CENTER, c);
        c.fill = GridBagConstraints.HORIZONTAL;
        constrain(contentpane, button_panel,   0, 4, 2, 1, GridBagConstraints.CENTER, c);

        // source options panel.
        p_source_title.setLayout(new GridBagLayout());
        l_input.setFont(TITLE_FONT);
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(2,3,2,1);
        constrain(p_source_title, l_input,   0, 0, 1, 1, GridBagConstraints.NORTHWEST, c);
        
        input_choices.setLayout(new GridBagLayout());
        c.insets = new Insets(4,3,2,3);
        constrain(input_choices, l_input_language,   0, 0, 1, 1, GridBagConstraints.WEST, c);
        // The order of these three entries is relied on by getFields, which maps index 0 to auto,
        // 1 to webtex and 2 to mathml, and by the stored intype index.
        c_input_language.addItem(Messages.getString("Auto detect"));
        c_input_language.addItem(Messages.getString("WebTex only"));
        c_input_language.addItem(Messages.getString("MathML only"));
        JPanel p = new JPanel();
        p.setLayout(new FlowLayout(FlowLayout.LEFT,1,1));
        p.add(c_input_language);
        c.fill = GridBagConstraints.HORIZONTAL;
        constrain(input_choices, p, 1, 0, 2, 1, GridBagConstraints.WEST, c);
        
        // input from file.
        c.fill = GridBagConstraints.NONE;
        // weightx 0 keeps the radio button column from taking extra width, while the file panel
        // beside it gets weightx 1.
        c.weightx = 0.0;
        c.insets = new Insets(2,5,2,3);
        constrain(input_choices, cb_inputfile,   0, 1, 1, 1, GridBagConstraints.WEST, c);
        p_from_file.setLayout(new FlowLayout(FlowLayout.LEFT,1,1));
        p_from_file.add(t_infile);
        p_from_file.add(b_browse_input);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets = new Insets(2,3,2,3);
        constrain(input_choices, p_from_file, 1, 1, 1, 1, GridBagConstraints.WEST, c);
        
        // input from text area.
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.insets = new Insets(2,5,2,3);
        constrain(input_choices, cb_textarea,   0, 2, 1, 1, GridBagConstraints.NORTHWEST, c);
        p_from_text.setLayout(new FlowLayout(FlowLayout.LEFT,0,2));
        p_from_text.add(t_src);
        c.insets = new Insets(2,3,8,3);
        c.weightx = 1.0;
        c.fill = GridBagConstraints.BOTH;
        constrain(input_choices, p_from_text,  1, 2, 1, 1, GridBagConstraints.EAST, c);


        // destination options panel.
        p_output_title.setLayout(new GridBagLayout());
        l_output.setFont(TITLE_FONT);
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(2,3,2,1);
        c.weightx = 1.0;
        constrain(p_output_title, l_output,   0, 0, 1, 1, GridBagConstraints.NORTHWEST, c);
        
        // the output rendering options panel.
        output_choices.setLayout(new GridBagLayout());
        c.insets = new Insets(2,3,2,3);
        c.fill = GridBagConstraints.NONE;
        constrain(output_choices, l_output_type,   0, 0, 1, 1, GridBagConstraints.WEST, c);
        
        // control the image format type depending
        // on the output rendering type.
        p_output_type.setLayout(new GridBagLayout());
	// Entry order defines the indices used by updateOutputType, the stored outtype value and its
	// default of 2.
	c_output_type.addItem(Messages.getString("Viewer Control Applets"));
	c_output_type.addItem(Messages.getString("Applets with fallback images"));
	c_output_type.addItem(Messages.getString("Strict MathML"));
	c_output_type.addItem(Messages.getString("Images Only"));

	// Keys are the localized labels shown in the combo box and values the fixed internal names, so
	// getFields can compare the selection against untranslated strings whatever the display
	// language.
	labelsToAC.put(Messages.getString("Viewer Control Applets"), "Viewer Control Applets");
	labelsToAC.put(Messages.getString("Applets with fallback images"), "Applets with fallback images");
	labelsToAC.put(Messages.getString("Strict MathML"), "Strict MathML");
	labelsToAC.put(Messages.getString("Images Only"), "Images Only");

        c.insets = new Insets(3,1,3,1);
        constrain(p_output_type, c_output_type,   0, 0, 1, 1, GridBagConstraints.WEST, c);

        // getFields lowercases the selected name, so JPEG becomes jpeg; the stored imgtype index
        // refers to this order.
        c_image_type.addItem("PNG");
        c_image_type.addItem("JPEG");
        c_image_type.addItem("GIF");
        c.insets = new Insets(3,1,3,6);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        constrain(p_output_type, l_image_type,   1, 0, 1, 1, GridBagConstraints.EAST, c);
        c.insets = new Insets(3,1,3,1);
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        constrain(p_output_type, c_image_type,   2, 0, 1, 1, GridBagConstraints.EAST, c);
        c.insets = new Insets(3,1,3,1);
        c.weightx = 0.0;
        // The output type panel holds both the format combo box and the image type controls in one
        // cell beside the format label.
        constrain(output_choices, p_output_type,   1, 0, 1, 1, GridBagConstraints.WEST, c);

        // output to file.
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.insets = new Insets(2,5,2,3);
        constrain(output_choices, cb_outputfile,      0, 1, 1, 1, GridBagConstraints.WEST, c);
        p_to_file.setLayout(new FlowLayout(FlowLayout.LEFT,1,1));
        p_to_file.add(t_outfile);
        p_to_file.add(b_browse_output);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets = new Insets(3,1,3,1);
        constrain(output_choices, p_to_file,    1, 1, 1, 1, GridBagConstraints.WEST, c);

        // output to screen.
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.insets = new Insets(2,5,2,3);
        constrain(output_choices, cb_screen,         0, 2, 1, 1, GridBagConstraints.WEST, c);

        // ok button.
        button_panel.setLayout(new FlowLayout(FlowLayout.CENTER));
        button_panel.add(ok_button);
        // Enter on the focused button starts processing directly; a mouse click arrives through
        // actionPerformed instead.
        ok_button.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e) 
            {
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    okButtonClicked();
                }
            }});
    
        // pack must run before the size is read, because centering uses the packed size: a
        // 1280x1024 screen and a 600x400 window give location (340, 312).
        pack();

        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension sd = tk.getScreenSize();
        Dimension md = this.getSize();
        this.setLocation((sd.width - md.width)/2, (sd.height - md.height)/2);
        this.setResizable(false);
        // The window becomes visible before the listeners below are attached; setDefaults later
        // changes selections with them attached and also calls the update methods itself.
        this.setVisible(true);

        b_browse_input.addActionListener(this); 
        b_browse_output.addActionListener(this); 
        ok_button.addActionListener(this); 
 
        c_output_type.addItemListener(this);

        cb_inputfile.addItemListener(this);
        cb_textarea.addItemListener(this);
        cb_outputfile.addItemListener(this);
        cb_screen.addItemListener(this);

        // Closing the window is routed to closeWindow, which saves preferences and exits;
        // DO_NOTHING_ON_CLOSE below keeps Swing from hiding or disposing the frame on its own.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {closeWindow();}
            public void windowIconified(WindowEvent e) 
            {
                // Minimizing disposes the about box, but the field keeps the object, so the About
                // command shows it again through setVisible.
                if (aboutbox != null) {
                    aboutbox.dispose();
                } 
            }});
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

 	addComponentListener(new ComponentAdapter()
        {
            public void componentMoved(ComponentEvent e)
            {
	        // Moving the frame hides a showing about box instead of leaving it at its old centered
	        // position.
	        if (aboutbox != null &&
		    aboutbox.isShowing())
	        {
		    aboutbox.setVisible(false);
	        }
            }});
    }

    /** Really just read all defaults. */
    private void readDefaults()
    {
        // File access is skipped when no preference directory is set; the file path is the
        // directory and file name concatenated directly.
        if(ApplicationInfo.getPrefDir().length() > 0) {
            // Any failure, including a missing file on first run, is swallowed and leaves the
            // options table as it was.
            try {
                BufferedReader in = new BufferedReader
                    (new FileReader(ApplicationInfo.getPrefDir() + ApplicationInfo.getPrefFileName()));
                try {
                    for (;;) {
                        String line = in.readLine();
                        if (line != null) {
                            // Each line splits at its first '=': a=b=c gives key a and value b=c.
                            // Lines without '=' or ending with it are skipped, so no empty value
                            // is ever stored; a line starting with '=' stores an empty key. A
                            // repeated key keeps its last value.
                            int weq = line.indexOf("=");

                            if (weq >= 0 && weq < line.length() - 1) {
                                String key = line.substring(0, weq);
                                String value = line.substring(weq+1);
                                options.put(key, value);
                            }
                        }
                        // The null check ends the loop at end of file, and the finally block
                        // closes the reader even when reading throws.
                        if (line == null) {break;}
                    }
                }
                finally {
                    in.close();
                }
            }
            catch (Exception e) {
                /* recover by using whatever defaults we have. */
            }
        }
    }
    /** Once we know that we have to change options, */
    /* do it in one shot and write the whole file.*/
    void saveDefaults()
    {
        // The publisher's option objects are updated in place by getFields and then written out;
        // getFields also reads the option dialogs, so makeOptions must have run first.
        ScannerOptions sopts = publisher.getScannerOptions();
        UIOptions uiopts = publisher.getUIOptions();
        try {
            // If getURL rejects the source file, getFields stops there, so the output type, output
            // file and dialog fields are not copied in and the values those objects already held
            // are written.
            getFields(uiopts, sopts);
        }
        catch (ParameterException pex) {
            // an invalid source file name is ignored; the
            // remaining settings are still saved
        }
       PrintWriter out;
        // The file is replaced entirely on each save, and FileOutputStream creates it when
        // missing; without a preference directory only an error is reported and nothing is
        // written.
        if(ApplicationInfo.getPrefDir().length() > 0) {
            try {
                out = new PrintWriter
                    (new FileOutputStream(ApplicationInfo.getPrefDir() + ApplicationInfo.getPrefFileName()));
            } catch (Exception e) {
                err.println(Messages.getString("Cannot save preference file:"));
                err.println(ApplicationInfo.getPrefDir() + ApplicationInfo.getPrefFileName());
                return;
            }
        } else {
            err.println(Messages.getString("The preference directory is not specified."));
            return;
        }
        // Keys written here must match those setDefaults reads; saving the choosers' current
        // directories makes browsing in the next session start there.
        out.println("sourcedir=" + srcFileChooser.getCurrentDirectory().getAbsolutePath());
        out.println("outputdir=" + outFileChooser.getCurrentDirectory().getAbsolutePath());
        // Empty file names are not written, which matches readDefaults, since it would drop an
        // empty value anyway.
        if (t_infile.getText() != null &&
            t_infile.getText().length() > 0)
        {
            out.println("srcfile=" + t_infile.getText());
        }
        if (t_outfile.getText() != null &&
            t_outfile.getText().length() > 0)
        {
            out.println("outfile=" + t_outfile.getText());
        }        
        // Combo boxes are stored by index, not by label, so a saved file stays valid when the
        // display language changes but depends on the entry order built in initUI.
        out.println("intype=" + c_input_language.getSelectedIndex());
        out.println("outtype=" + c_output_type.getSelectedIndex());
        out.println("imgtype=" + c_image_type.getSelectedIndex());
        // Now add all the scanner options as key=value lines.
        out.println("size=" + sopts.getPointsize());
        out.println("bg=" + sopts.getBackground());
        out.println("fg=" + sopts.getForeground());
        out.println("padsize=" + uiopts.padsize);
        out.println("valign=" + sopts.getValign());
        out.println("codebase=" + sopts.getCodebase());
        out.println("linebreak=" + sopts.getLinebreak());
        out.println("breakwidth=" + sopts.getBreakWidth());
        out.println("controls=" + sopts.getControls());
        out.println("allowcut=" + sopts.getAllowCut());
        out.println("install=" + sopts.getInstall());
        out.println("installdir=" + sopts.getInstallDir());
        out.println("htmlerrors=" + sopts.getHtmlErrors());
        if (uiopts.errorfile != null ) {
            out.println("errors=" + uiopts.errorfile);
        }
        out.println("namespace=" + sopts.getHeaderDeclaration());


        // The prefix is written with a trailing colon appended, and left out entirely when empty.
        if(sopts.getPrefix().length() > 0)
            out.println("prefix=" + sopts.getPrefix() + ":");
        out.println("unicode=" + sopts.getUnicode());
        out.println("domathml=" + sopts.getDoMathML());
        if (uiopts.macrofile != null ) {
            out.println("lmacro=" + uiopts.macrofile);
        }
        if (sopts.getUserImgDir() != null ) {
            out.println("usersimgdir=" + sopts.getUserImgDir());
        }
        if (sopts.getUserImgBase() != null ) {
            out.println("imgname=" + sopts.getUserImgBase());
        }
        // store the help path on the distributed side
        if ( publisher.getStoredHelpPath() != null) {
            // A help path kept by the publisher wins over the current help URL.
            out.println("helppath=" + publisher.getStoredHelpPath());
        }
        // default is determined by the help path if it is there
        else if (HelpInfo.getHelpURL() != null) {
            out.println("helppath=" + HelpInfo.getHelpURL());
        }
        if (lastSend != null)
        {
            out.println("lastSend=" + lastSend);
        }
	else
        {
	    // On the first save, with no stored lastSend, today's date is written in yyyy-MM-dd form.
	    SimpleDateFormat df =
		new SimpleDateFormat("yyyy-MM-dd");
	    out.println("lastSend=" + df.format(Calendar.getInstance()
						 .getTime()));
        }

        if (sendInterval != null)
        {
            out.println("sendInterval=" + sendInterval);
        }
	else
        {
	    // 30 is written as the default send interval when none was loaded.
	    out.println("sendInterval=30");
        }

	// userTime holds seconds since the epoch taken at construction unless a stored value replaced
	// it, so the first save fixes that time for later runs.
	if (userTime != null)
        {
            out.println("userTime=" + userTime.toString());
        }

        // close flushes the buffered lines to the file.
        out.close();
    }

    /** Called at startup to apply all the defaults. */
    private void setDefaults()
    {
        String value = null;         // Values from defaults file.
        int index = 0;                // Index for lookup.
        
        // Must run after initUI, because the combo boxes need their entries before
        // setSelectedIndex is called on them.
        readDefaults();
        // get the helppath
        value = (String)options.get("helppath") ;
        if ( value != null)
        {
            publisher.setStoredHelpPath(value);
        }

        value = (String)options.get("intype");
        if(value != null)
        {
            try
            {
                // A value that is not a number leaves index at 0, Auto detect; a stored index must
                // lie within 0 to 2, because setSelectedIndex rejects out-of-range values.
                index = Integer.parseInt(value);
            }
            catch (Exception e) { }
        }
        c_input_language.setSelectedIndex(index);                

        value = (String)options.get("sourcedir");
        if(value != null)
        {
            // If the stored path is not a directory, JFileChooser uses its parent and walks up
            // until it finds a traversable one.
            srcFileChooser.setCurrentDirectory(new File(value));
        }
        
        value = (String)options.get("outputdir");
        if(value != null)
        {
            outFileChooser.setCurrentDirectory(new File(value));
        }

        value = (String)options.get("srcfile");
        if(value != null)
        {
            t_infile.setText(value);
        }

        value = (String)options.get("outfile");
        if(value != null)
        {
            t_outfile.setText(value);
        }

        value = (String)options.get("outtype");
        // Without a stored or parsable outtype, the default index 2 selects Strict MathML.
        index = 2;
        if(value != null)
        {
            try
            {
                index = Integer.parseInt(value);
            }
            catch (Exception e) { }
        }
        c_output_type.setSelectedIndex(index);

        value = (String)options.get("imgtype");
        // Default image type index 0 is PNG.
        index = 0;
        if(value != null)
        {
            try
            {
                index = Integer.parseInt(value);
            }
            catch (Exception e) { }
        }
        c_image_type.setSelectedIndex(index);
        // Called explicitly so the image controls match the restored output type, whether or not
        // an item event fired.
        updateOutputType();

        // Input and output always start in file mode, because the radio choices are not saved.
        cb_inputfile.setSelected(true);
        updateInputChoices();

        cb_outputfile.setSelected(true);
        updateOutputChoices();


        value = (String)options.get("lastSend");
        if (value != null)
        {
	    lastSend = value;
        }

        value = (String)options.get("sendInterval");
        if (value != null)
        {
	    sendInterval = value;
        }
	
        value = (String)options.get("userTime");
        if (value != null)
        {
	    // The stored time replaces the construction-time value, so the same user time is reported
	    // across sessions.
	    userTime = new Long(Long.parseLong(value));
        }
    }

    private void makeOptions()
    {
        // Each dialog gets this frame as owner and the shared publisher; the dialogs are created
        // once and reused every time their menu command is chosen.
        god = new GeneralOptionsDialog(this, publisher);
        aod = new AppletOptionsDialog(this, publisher);
        tod = new TranslationOptionsDialog(this, publisher);
        iod = new ImageOptionsDialog(this, publisher);
    }

    public void getFields(UIOptions uiopts, ScannerOptions sopts)
        throws ParameterException
    {
        // Index order follows the entries added in initUI: 2 is MathML only, 1 is WebTex only, and
        // anything else, including -1, is auto.
        int ps = c_input_language.getSelectedIndex();
        if (ps == 2) {
            sopts.setParser("mathml");
        }
        else if (ps == 1) {
            sopts.setParser("webtex");
        }
        else {
            sopts.setParser("auto");
        }

        // Exactly one of srcfile and eq is set: a file selection clears the typed markup, and
        // screen input clears the file.
        if (cb_inputfile.isSelected())
        {
            // An empty file field yields the null default; a value getURL cannot turn into a URL
            // throws ParameterException, and the rest of this method is skipped.
            uiopts.srcfile = getURL(Messages.getString("Source file"), t_infile.getText(), (URL) null);
            uiopts.eq = null;
        }
        else
        {
            uiopts.eq = t_src.getText();
            uiopts.srcfile = null;
        }

        // The selected localized label is mapped back to its fixed name before the comparisons
        // below.
        uiopts.outtype = (String) labelsToAC.get(c_output_type.getSelectedItem());
        // Only the two image-producing types set the image type; for the applet and MathML types,
        // sopts keeps whatever image type it already had.
        if (uiopts.outtype.equals("Applets with fallback images") ||
            uiopts.outtype.equals("Images Only"))
        {
            sopts.setImgType(((String) c_image_type.getSelectedItem()).toLowerCase());
        }

        if (cb_outputfile.isSelected())
        {
            uiopts.outfile = t_outfile.getText();
        }
        else
        {
            // A null outfile means output to the screen.
            uiopts.outfile = null;
        }
        
        // Now collect the settings of the option dialogs
        god.getFields(uiopts, sopts);
        // The dialogs are read after the window fields, in the order appearance, viewer,
        // translation and image, all writing into the same two option objects.
        aod.getFields(uiopts, sopts);
        tod.getFields(uiopts, sopts);
        iod.getFields(uiopts, sopts);
    }
    
    /** Handle various activities, such as button and menu item presses. */
    public void actionPerformed(ActionEvent e)
    {
        // Menu items are matched by action command first. Buttons carry no explicit command, so
        // Swing uses their label text, and they reach the source checks below only while that text
        // equals none of the AC_ constants.
        String arg = e.getActionCommand();
        // A null command becomes an empty string, so the equals calls below cannot throw.
        if(arg == null) { arg = ""; }
        Object target = e.getSource();
        Rectangle r2;
        Rectangle r1 = this.getBounds();
        
        if (arg.equals(AC_APPEARANCE)) {
            r2 = god.getBounds();
            // The dialog is centered on the frame: with the frame at x 100 and 600 wide and a
            // dialog 400 wide, x is 100 + (600 - 400)/2 = 200.
            god.setLocation(r1.x + (r1.width - r2.width)/2, r1.y + (r1.height - r2.height)/2);
            god.setVisible(true);
            god.disableApplyButton();
        }
        else if (arg.equals(AC_VIEWER)) {
            r2 = aod.getBounds();
            aod.setLocation(r1.x + (r1.width - r2.width)/2, r1.y + (r1.height - r2.height)/2);
            aod.setVisible(true);
            aod.disableApplyButton();
        }
        else if (arg.equals(AC_TRANSLATION)) {
            r2 = tod.getBounds();
            tod.setLocation(r1.x + (r1.width - r2.width)/2, r1.y + (r1.height - r2.height)/2);
            tod.setVisible(true);
            tod.disableApplyButton();
        }
        else if (arg.equals(AC_IMAGE)) {
            r2 = iod.getBounds();
            iod.setLocation(r1.x + (r1.width - r2.width)/2, r1.y + (r1.height - r2.height)/2);
            iod.setVisible(true);
            iod.disableApplyButton();
        }
        else if (arg.equals(AC_SELECTSOURCE)) {
            // The menu command also switches input to file mode and enables its controls before
            // browsing.
            cb_inputfile.setSelected(true);
            updateInputChoices();
            browseFile(srcFileChooser, t_infile);
        }
        else if (arg.equals(AC_SELECTOUTPUT)) {
            cb_outputfile.setSelected(true);
            updateOutputChoices();
            browseFile(outFileChooser, t_outfile);
        }
        else if (arg.equals(AC_QUIT)) {
            closeWindow();
        }
        else if (arg.equals(AC_HELP)) {
            HelpInfo.launchHelp(this, "", "PublisherMain");
        }
        else if (arg.equals(AC_ABOUT)) {
            // The about box is created on first use and reused afterwards.
            if (aboutbox == null) {
              aboutbox = new PublisherJAboutBox(this);
            }                

            r2 = aboutbox.getBounds();
            aboutbox.setLocation(r1.x + (r1.width - r2.width)/2,
                                 r1.y + (r1.height - r2.height)/2);
            aboutbox.setVisible(true);
        }
        else if (target == ok_button) {
            okButtonClicked();
        }
        else if (target == b_browse_input) {
            browseFile(srcFileChooser, t_infile);
        }
        else if (target == b_browse_output) {
            browseFile(outFileChooser, t_outfile);
        }  
    }

    /** Update the dependent controls when a choice changes. */
    public void itemStateChanged(ItemEvent e)
    {
        // Radio buttons fire on both deselection and selection, so switching a pair runs the
        // update twice; each update reads the current state, so the result is the same.
        Object target = e.getSource();

        if (target == c_output_type)
        {
            updateOutputType();
        }
        else if ((target == cb_inputfile) ||
                 (target == cb_textarea))
        {
            updateInputChoices();
        }

        if ((target == cb_outputfile) ||
            (target == cb_screen))
        {
            updateOutputChoices();
        }
    }

    private void updateOutputType()
    {
        // The image type controls are enabled only for indices 1 and 3, the same two types for
        // which getFields sets an image type; -1 leaves them unchanged.
        int otype = c_output_type.getSelectedIndex();
        if (otype == 0)
        {
            l_image_type.setEnabled(false);
            c_image_type.setEnabled(false);
        }
        else if (otype == 1)
        {
            l_image_type.setEnabled(true);
            c_image_type.setEnabled(true);
        }
        else if (otype == 2)
        {
            l_image_type.setEnabled(false);
            c_image_type.setEnabled(false);
        }
        else if (otype == 3)
        {
            l_image_type.setEnabled(true);
            c_image_type.setEnabled(true);
        }
    }
    
    private void updateInputChoices()
    {
        // The file field and browse button are enabled in file mode and the text area otherwise,
        // mirroring which input getFields uses.
        if (cb_inputfile.isSelected())
        {
            t_infile.setEnabled(true);
            b_browse_input.setEnabled(true);
            t_src.setEnabled(false);

        }
        else
        {
            t_infile.setEnabled(false);
            b_browse_input.setEnabled(false);
            t_src.setEnabled(true);
        }
    }
    
    private void updateOutputChoices()
    {
        // The output file controls are disabled in screen mode, where getFields sets outfile to
        // null.
        if (cb_outputfile.isSelected())
        {
            t_outfile.setEnabled(true);
            b_browse_output.setEnabled(true);
        }
        else
        {
            t_outfile.setEnabled(false);
            b_browse_output.setEnabled(false);
        }
    }

    /** Turn manually typed file names into URLs. */
    private URL getURL(String name, String value, URL defaultValue)
        throws ParameterException
    {
        boolean isdrive = false;
        URL result;
        
        if (!value.equals(""))
        { try
          { result = new URL(value); }
          catch (MalformedURLException e)
          {
              // A Windows path like C:\doc.html fails as a URL because C is not a known protocol,
              // so it is checked here as a drive path.
              try {
                  // check for a DOS drive
                  String ostype = SystemInfo.OS_NAME;
                  String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

                  // A drive path needs a letter, a colon and the platform separator as third
                  // character, and counts only on Windows or OS/2; values shorter than three
                  // characters throw here and are treated as not a drive.
                  isdrive =
                      ((abc.indexOf(value.toUpperCase().charAt(0)) != -1) &&
                       (value.charAt(1) == ':') &&
                       (ApplicationInfo.FILE_SEPARATOR.charAt(0) == value.charAt(2)) &&
                       (ostype.startsWith("windows") ||
                        ostype.startsWith("os/2")));
              }
              catch (StringIndexOutOfBoundsException f) {
                  isdrive = false;
              }
              if (isdrive ||
                  ApplicationInfo.FILE_SEPARATOR.charAt(0) == value.charAt(0))
              {
                  try { result = new URL("file:" + value); }
                  catch (MalformedURLException f)
                  { throw new ParameterException(name, value); }
              }
              else
              {
                  // Relative names resolve against basepath, which starts as the working
                  // directory; the separator appended here stays in the static field for all later
                  // calls. With basepath /home/u, docs/a.html becomes file:/home/u/docs/a.html.
                  if (!basepath.endsWith(ApplicationInfo.FILE_SEPARATOR))
                  {
                      basepath += ApplicationInfo.FILE_SEPARATOR;
                  }
                  try { result = new URL("file:" + basepath + value); }
                  catch (MalformedURLException f)
                  { throw new ParameterException(name, value); }
              }
          }
        }
        else result = defaultValue;
        
        return result;
    }

    /**
     * Utility method for placing components on a grid bag layout.
     */
    public void constrain(Container container, Component component,
                                 int x, int y, int w, int h, int anchor, GridBagConstraints c)
    {
        // The caller's constraints object is changed in place; fill, weights and insets carry over
        // from whatever the caller last set.
        c.gridx = x; c.gridy = y; c.gridwidth = w; c.gridheight = h;
        c.anchor = anchor;
        container.add(component, c);
    }

    /** Browse through the file system for a file. */
    private void browseFile(JFileChooser chooser, JTextField t)
    {
        // set up the selected file from the data in the entry field
        chooser.setCurrentDirectory(new File(t.getText()));

        // The open dialog serves both input and output; the field changes only when the user
        // approves a file, and then holds its absolute path.
        int returnVal = chooser.showOpenDialog(this);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            t.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    void okButtonClicked()
    {
        // publisher.start runs on the calling thread, so the button text and cursor are restored
        // only after it returns.
        this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        
        ok_button.setText(Messages.getString("working..."));
        publisher.start();
        ok_button.setText(Messages.getString("Process now"));
        
        this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    void closeWindow()
    {
        // Preferences are saved before System.exit ends the JVM with status 0; a save that cannot
        // open its file only reports an error, and the exit still follows.
        saveDefaults();
        System.exit(0);
    }

    /** Do a Version Check */
    private void versionCheck() { 
        VersionCheck.setDS_Product("WEQP");
        VersionCheck.setDS_ProdVer(VersionInfo.getVersion());
        // The OS code is the first three letters of the upper-cased OS name, so windows gives WIN.
        VersionCheck.setDS_OS(SystemInfo.OS_NAME.toUpperCase()
            .substring(0,3));
        VersionCheck.setDS_OSVer(SystemInfo.OS_VERSION);
        VersionCheck.setDS_UserTime(userTime.toString());
        VersionCheck.setLastSend(lastSend);
        VersionCheck.setSendInterval(sendInterval);

        // a non-null result is the new last send date
        String retval = VersionCheck.versionCheck(lastSend, sendInterval);
        // A null result keeps the old lastSend, which saveDefaults writes back.
        if (retval != null)
        {
            lastSend = retval;
        }
    }

   /**
    * Static initializers run in textual order when the class loads, so this block runs after the
    * static fields above and before any instance field creates a Swing component.
    */
   static
    {
        // install the MathFlow look and feel
        UIManager.initMathFlowLookAndFeel();
    }
}
