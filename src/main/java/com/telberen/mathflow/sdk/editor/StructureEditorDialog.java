/*
 * Builds a document-modal Swing dialog around a structure editor panel for entering math, and lets
 * it work only after a license check. Each full constructor stores the host, configuration and
 * options, checks the license and then runs init. init loads saved preferences from an options
 * file into fields and builds the UI, and updateEditorPanel pushes those fields into the panel.
 * The user ends a session through OK, Cancel, the close box or Ctrl+W, and each finishing path
 * runs closeEditorWindow, which records size and position, checks the license back in, writes
 * preferences and disposes the window. Callers read the outcome with getCallbackInfo and the
 * equation through getMathMLDocument, getFormattedMathML or getEquationImage.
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
import java.awt.Dimension;
import java.awt.Font;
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
import java.awt.event.KeyEvent;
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

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.WindowConstants;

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
import welmefen.editor.Template;
import welmefen.fonts.FontBroker;
import welmefen.fonts.StylesManager;
import welmefen.schema.Box;
import welmefen.schema.MO;
import welmefen.sourceeditor.SourceEditorMenu;
import welmefen.util.ApplicationInfo;
import welmefen.util.BoxUtilities;
import welmefen.util.DSIProductInfo;
import welmefen.util.EquationUtilities;
import welmefen.util.ErrorHandlerInterface;
import welmefen.util.ForeignAttributes;
import welmefen.util.HelpInfo;
import welmefen.util.JAboutBox;
import welmefen.util.MathFlowStandardButton;
import welmefen.util.OptionsInfo;
import welmefen.util.VersionCheck;
import welmefen.util.VersionInfo;

/**
  * Structure Editor dialog that allows the user to create and edit math
  * expressions.  The window displays the current equation, and can contain
  * toolbars, a menu bar, a MathML source view, a status line and
  * OK/Cancel buttons.
  */
public class StructureEditorDialog extends JDialog
  implements StructureEditTopWindow, AttributeConstants, CommandIDConstants,
             LicenseConstants {

  private static final long serialVersionUID = -684622150348722098L;

  /**
   * Created in init and given to the editor panel; setDefaultStatus forwards to it.
   */
  private Handler hl;
  /**
   * Handed to the editor panel in initUI; the dialog itself never inspects it.
   */
  private Object host;
  /**
   * Set by the public constructors; closeEditorWindow checks the StructureEditor license back in
   * through it.
   */
  private LicenseSource licenseSource;

  /**
   * Created in initUI and then replaced by what its getContentPane(this) returns; nearly every
   * public method forwards to it, so they need init to have run.
   */
  private StructureEditorPanel editorPanel;
  /**
   * Design-view menu; its JMenuBar is cached in designMenubar so the inner panel can put it back
   * when the view returns to design.
   */
  private StructureEditorJMenu mathflowMenu;
  private JMenuBar designMenubar;
  /**
   * Installed as the dialog's menu bar by the inner panel when it switches to source view.
   */
  private SourceEditorMenu sourceMenubar;
  protected JAboutBox aboutBox;

  /**
   * Palette toolbar label asked for at startup; readExportOptions may overwrite it, and
   * updateEditorPanel falls back to the panel's default if the panel rejects it.
   */
  private String palToolbarLabel = "#mathflow_standard_tworow";
  private String palToolbarDirectory = PreferenceConstants.DEFAULT_PAL_TOOLBAR_DIRECTORY;
  /**
   * Extra palette toolbars, label to configuration file, loaded from numbered palLabel/palConfig
   * options and registered with the panel by updateEditorPanel.
   */
  private Hashtable<String, String> customPalToolbars = new Hashtable<String, String>();

  private String tabToolbarLabel = "#mathflow_standard_tab";
  private String tabToolbarDirectory = PreferenceConstants.DEFAULT_TAB_TOOLBAR_DIRECTORY;
  /**
   * Tab toolbars, kept the same way as the palette ones but under tabLabel/tabConfig keys.
   */
  private Hashtable<String, String> customTabToolbars = new Hashtable<String, String>();

  /**
   * The two colour strings only travel through the options file and the getters; nothing in the
   * dialog applies them to the UI.
   */
  private String bgcolorString = "#ffffff";
  private String fgcolorString = "#000000";

  /**
   * Each instance copies the default size and position, so readExportOptions can change width,
   * height, x and y in place without altering the shared constants.
   */
  private Dimension initialSize = new Dimension(PreferenceConstants.DEFAULT_SIZE);
  private Point initialPosition = new Point(PreferenceConstants.DEFAULT_POSITION);
  /**
   * Editing defaults: loaded by readExportOptions, pushed to the panel in updateEditorPanel and
   * saved by writeExportOptions; setEditingPreferences and the Ctrl+/ shortcut change them at run
   * time.
   */
  private int spacebarBehavior = 0;
  private boolean autoStretchy = true;
  private boolean autoItalics = true;
  private boolean autoFunctions = true;
  private boolean greekNormal = true;
  private boolean ddDoubleStruck = false;

  /**
   * Settings for non-MML markup display, each under its own options key and forwarded to the panel
   * by its setter only when the value changes.
   */
  private boolean displayNonMML = false;
  private int nonMMLDisplayTypes = 0;
  private boolean showForeignMarkupWarning = true;

  /**
   * While the ruler is off, updateEditorPanel never applies the unit, but the unit is still saved.
   */
  private boolean rulerEnabled = true;
  private String rulerUnit = "Inches";

  /**
   * Line-break settings; a malformed stored linebreakwidth leaves the default of 300 in place.
   */
  private boolean autoLinebreak = true;
  private int linebreakWidth = 300;
  private boolean dsiLinebreakOp = false;

  /**
   * Startup zoom and visibility; writeExportOptions saves the panel's live values for these rather
   * than the fields, so changes made inside the panel are kept.
   */
  private int zoomIndex = StructureEditorPanel.DEFAULT_ZOOM_INDEX;
  private boolean palToolbarEnabled = true;
  private boolean tabToolbarEnabled = true;
  private boolean miniToolbarEnabled = true;
  private boolean statuslineEnabled = true;

  /**
   * Outcome code for getCallbackInfo. It starts equal to NO_LICENSE, becomes -1 once checkLicense
   * passes, and becomes CANCELED or COMPLETED when the user closes the dialog. While it equals
   * NO_LICENSE, setVisible, setMathML and the image and MathML getters refuse to work.
   */
  private int callbackInfo = 2;
  public static final int CANCELED = 0;
  public static final int COMPLETED = 1;
  public static final int NO_LICENSE = 2;

  /**
   * Message built by checkLicense; setVisible(true) shows it instead of the dialog when the
   * license failed.
   */
  private String errorString = "";

  /**
   * Values handed to versionCheck and stored in the options file; userTime holds whole seconds
   * since the epoch.
   */
  protected String lastSend;
  protected String sendInterval;
  protected Long userTime;

  /**
   * Every dialog built without its own OptionsInfo shares this one static instance, bound to a dot
   * file in the user's home directory; DEFAULT_CONFIG is shared the same way.
   */
  private static final String PREF_FILEDIR = ApplicationInfo.USER_HOME;
  private static final String PREF_FILENAME = ".structurerc2";
  private static final OptionsInfo DEFAULT_OPTIONS =
    new OptionsInfo(PREF_FILEDIR + File.separatorChar + PREF_FILENAME);
  private static final StructureConfigurationInfo DEFAULT_CONFIG =
    new StructureConfigurationInfo();

  protected OptionsInfo optionsInfo = DEFAULT_OPTIONS;
  protected StructureConfigurationInfo configInfo = DEFAULT_CONFIG;
  /**
   * True until the first windowOpened event runs the panel's one-time notifyComponentShown and
   * updateAll; clearing it also enables the warning check on later activations.
   */
  protected boolean shouldCallNotify = true;
  /**
   * Set only when the options file supplied a palette toolbar label.
   */
  protected boolean newPrefLoaded = false;
  /**
   * View index restored from options and applied in initUI; 0 is the view that
   * initDesignViewMathML loads and 1 the view that initSourceViewMathML loads.
   */
  protected int currentView = 0;

  /**
   * Routes the close box into the same paths as the buttons, because initUI sets
   * DO_NOTHING_ON_CLOSE and nothing else closes the window.
   */
  private class EFWAdapter extends WindowAdapter {
    public void windowClosing(WindowEvent e) {
      // With ACS features on, the user is asked whether to save, and cancelling that prompt leaves
      // the dialog open; otherwise the configuration decides whether closing counts as OK or
      // Cancel.
      if (DSIProductInfo.isACSFeaturesEnabled()) {
        exitWindowWithOptions();
      } else {
        if (configInfo.treatWindowClosingAsOK())
          okButtonActionPerformed();
        else
          cancelButtonActionPerformed();
      }
      // Runs after either branch, including when the prompt was cancelled and the dialog stays
      // open.
      closeErrorHandler();
    }

    public void windowActivated(WindowEvent e) {
      processWindowActivatedEvent();
    }

    public void windowOpened(WindowEvent e) {
      processWindowOpenedEvent();
    }
  }

  /**
   * Limits the foreign markup warning to one showing per setVisible(true): setVisible clears it
   * only for view 0, and both window handlers set it before they display the warning.
   */
  private boolean suppressFMWarning = false;

  /**
   * Resizing repaints the whole panel and moving hides open toolbar submenus, each only while the
   * panel is visible.
   */
  private class EFCAdapter extends ComponentAdapter {
    public void componentResized(ComponentEvent e) {
      if (editorPanel.isVisible()) {
        editorPanel.repaintAll();
      }
    }

    public void componentMoved(ComponentEvent e) {
      if (editorPanel.isVisible()) {
        editorPanel.hideToolbarSubMenus();
      }
    }
  }

  //////////////////////////////////////////////////////////////////////
  //
  // Constructors
  //
  //////////////////////////////////////////////////////////////////////

  /**
   * This constructor can only be called from
   * <code>welmefen.epic.MathFlowJDialog</code>, for use in licensing purposes.
   */
  public StructureEditorDialog(JFrame owner) throws LicenseException {
    // This constructor only builds the bare dialog and checks the license; it never calls init.
    super(owner, "", JDialog.ModalityType.DOCUMENT_MODAL);
    // Version info is set to 6, 0 only while getProduct still reports -1, so a value set earlier
    // is kept.
    if (DSIProductInfo.getProduct() == -1) {
      DSIProductInfo.setVersionInfo(6, 0);
    }

    // Element 1 of a fresh stack trace is the method that invoked this constructor, so caller
    // holds that method's class name.
    String caller = (new Throwable()).getStackTrace()[1].getClassName();
    if (caller.equals("welmefen.epic.MathFlowJDialog")) {
      try {
        // The literal string and type 1 go straight to LicenseSource; a LicenseException here is
        // printed and the JVM exits with status 1 instead of passing the exception up.
        checkLicense(new LicenseSource("MFSDK-LICENSE-KEY-PLACEHOLDER", 1));
      }
      catch (LicenseException e) {
        System.err.println(welmefen.resources.Messages.getString("Internal MF SDK licensing error")); // i18n
        System.exit(1);
      }
    }
    else {
      // Any other caller gets a LicenseException, so no dialog object reaches it.
      throw new LicenseException(
          welmefen.resources.Messages.getString("Invalid caller")); // i18n
    }
  }

  /**
   * This constructs a StructureEditorDialog.   The editor is
   * a modal dialog, and it must be displayed with setVisible(true).
   * Since the editor is a modal dialog, calling setVisible(true) blocks
   * until the user selects OK or Cancel, or the window is closed.
   *
   * @param owner  the Frame owning the dialog
   *
   * @see LicenseSource
   */
  public StructureEditorDialog(JFrame owner, Object host,
                        String licenseString, int licenseType)
    throws LicenseException {
    // Delegates with the shared default configuration and options; the other short constructors do
    // the same for whichever argument they omit.
    this(owner, host, licenseString, licenseType, DEFAULT_CONFIG, DEFAULT_OPTIONS);
  }

  /**
   * @param owner  the Frame owning the dialog
   *
   * @param configInfo  a StructureConfigurationInfo object that
   * contains the layout configuration of the main window.
   */
  public StructureEditorDialog(JFrame owner, Object host,
                        String licenseString, int licenseType,
                        StructureConfigurationInfo configInfo)
    throws LicenseException {
    this(owner, host, licenseString, licenseType, configInfo, DEFAULT_OPTIONS);
  }

  /**
   * @param owner  the Frame owning the dialog
   *
   * @param options  an OptionsInfo object holding export options, such
   * as the zoom factor and view of the main window, as well as the foreground
   * and background color
   */
  public StructureEditorDialog(JFrame owner, Object host,
                        String licenseString, int licenseType, OptionsInfo options)
    throws LicenseException {
    this(owner, host, licenseString, licenseType, DEFAULT_CONFIG, options);
  }

  /**
   * @param owner  the Frame owning the dialog
   *
   * @param configInfo  a StructureConfigurationInfo object that
   * contains the layout configuration of the main window
   *
   * @param options  an OptionsInfo object holding export options, such
   * as the zoom factor and view of the main window, as well as the foreground
   * and background color
   */
  public StructureEditorDialog(JFrame owner, Object host,
                        String licenseString, int licenseType,
                        StructureConfigurationInfo configInfo, OptionsInfo options)
    throws LicenseException {
    // The fields are assigned before checkLicense because init, which runs only after a passing
    // check, reads configInfo and optionsInfo.
    super(owner, "", JDialog.ModalityType.DOCUMENT_MODAL);
    this.host = host;
    this.configInfo = configInfo;
    this.optionsInfo = options;

    // Initialize product version info, if not already set
    if (DSIProductInfo.getProduct() == -1) {
      DSIProductInfo.setVersionInfo(6, 0);
    }

    this.licenseSource = new LicenseSource(licenseString, licenseType);
    // checkLicense throws on any status but 3, so a failed check skips init and the exception
    // reaches the caller.
    checkLicense(licenseSource);
    init();
  }

  /**
   * This constructs a StructureEditorDialog from a JDialog.
   * The editor is
   * a modal dialog, and it must be displayed with setVisible(true).
   * Since the editor is a modal dialog, calling setVisible(true) blocks
   * until the user selects OK or Cancel, or the window is closed.
   *
   * @param owner  the Dialog owning the editor
   *
   * @see LicenseSource
   */
  public StructureEditorDialog(JDialog owner, Object host,
                        String licenseString, int licenseType)
    throws LicenseException {
    this(owner, host, licenseString, licenseType, DEFAULT_CONFIG, DEFAULT_OPTIONS);
  }

  /**
   * @param owner  the Dialog owning the editor
   *
   * @param configInfo  a StructureConfigurationInfo object that
   * contains the layout configuration of the main window.
   */
  public StructureEditorDialog(JDialog owner, Object host,
                        String licenseString, int licenseType,
                        StructureConfigurationInfo configInfo)
    throws LicenseException {
    this(owner, host, licenseString, licenseType, configInfo, DEFAULT_OPTIONS);
  }

  /**
   * @param owner  the Dialog owning the editor
   *
   * @param options  an OptionsInfo object holding export options, such
   * as the zoom factor and view of the main window, as well as the foreground
   * and background color
   */
  public StructureEditorDialog(JDialog owner, Object host,
                        String licenseString, int licenseType, OptionsInfo options)
    throws LicenseException {
    this(owner, host, licenseString, licenseType, DEFAULT_CONFIG, options);
  }

  /**
   * @param owner  the Dialog owning the editor
   *
   * @param configInfo  a StructureConfigurationInfo object that
   * contains the layout configuration of the main window
   *
   * @param options  an OptionsInfo object holding export options, such
   * as the zoom factor and view of the main window, as well as the foreground
   * and background color
   */
  public StructureEditorDialog(JDialog owner, Object host,
                        String licenseString, int licenseType,
                        StructureConfigurationInfo configInfo, OptionsInfo options)
    throws LicenseException {
    // The same steps as the JFrame variant, except that version info is set before the fields are
    // assigned.
    super(owner, "", JDialog.ModalityType.DOCUMENT_MODAL);

    // Initialize product version info, if not already set
    if (DSIProductInfo.getProduct() == -1) {
      DSIProductInfo.setVersionInfo(6, 0);
    }

    this.host = host;
    this.configInfo = configInfo;
    this.optionsInfo = options;
    this.licenseSource = new LicenseSource(licenseString, licenseType);
    checkLicense(licenseSource);
    init();
  }

  /**
   * Asks the license instance for the StructureEditor status and maps it: 3 passes and sets
   * callbackInfo to -1, 0 is reported as invalid, 2 as not checked out, and any other value as
   * expired. Each failure sets callbackInfo to NO_LICENSE, stores a localized message ending in a
   * newline in errorString, and throws a LicenseException with that message and a code of 0 for
   * invalid or not checked out and 1 for expired. The default label sits between cases, which does
   * not change how a value is matched.
   */
  private void checkLicense(LicenseSource licenseSource) throws LicenseException {
    int licenseStatus = licenseSource.getLicenseInstance().getLicenseStatus("StructureEditor");
    switch (licenseStatus) {
      case 0:
        callbackInfo = NO_LICENSE;
        errorString = welmefen.resources.Messages.getString("The license for {0} is invalid",
                        "Structure Editor") + "\n";
        LicenseException einv = new LicenseException(errorString, 0);
        throw einv;
      default:
        callbackInfo = NO_LICENSE;
        errorString = welmefen.resources.Messages.getString("The license for {0} has expired",
                        "Structure Editor") + "\n";
        LicenseException eexp = new LicenseException(errorString, 1);
        throw eexp;
      case 2:
        callbackInfo = NO_LICENSE;
        errorString = welmefen.resources.Messages.getString("The license for {0} could not be checked out",
                        "Structure Editor") + "\n";
        LicenseException enav = new LicenseException(errorString, 0);
        throw enav;
      case 3:
        callbackInfo = -1;
        break;
    }
  }

  /**
   * Returns at once when the license failed. Otherwise it creates the Handler, points FontBroker
   * at the mapping file in the preference directory, loads the saved options, then builds the UI.
   * readExportOptions must come first because updateEditorPanel, setSize and setLocation read the
   * fields it fills.
   */
  protected void init() {
    if (callbackInfo == NO_LICENSE) return;

    // The Windows menu font and colour setup runs only for Java 1.2 or later on an OS name
    // starting with lowercase "windows".
    if (SystemInfo.JAVA_NUMERICAL_VERSION >= 1.2 &&
        SystemInfo.OS_NAME.startsWith("windows")) {
      UIConstants.initWindowsMenuFont();
      UIConstants.initWindowsMenuColor();
    }

    hl = new Handler();
    hl.setParameters(this, null);
    FontBroker.setFontMappingFile(ApplicationInfo.getPrefDir() + "FontMapping.opt");
    FontBroker.setFontModel(FontBroker.PREFER_SYSTEM_FONTS);
    readExportOptions();

    initUI();
  }

  /**
   * Builds the content pane around the editor panel, creates both menu bars without installing
   * either, restores the saved view, size and position, and attaches the listeners; the inner
   * panel installs a menu bar when it switches views.
   */
  protected void initUI() {
    setTitle("MathFlow Editor");
    setFont(UIConstants.EDITOR_FONT);
    Container contentpane = getContentPane();
    contentpane.setLayout(new BorderLayout());

    editorPanel = createEditorPanel();
    // The object returned by getContentPane(this) replaces the created panel, and every later call
    // goes to it.
    editorPanel = (StructureEditorPanel)editorPanel.getContentPane(this);
    editorPanel.setHost(this.host);
    // Runs before the panel is added, so saved toolbars, zoom and editing defaults are in place
    // before the first layout.
    updateEditorPanel();
    contentpane.add(editorPanel, BorderLayout.CENTER);

    if (configInfo.includeButtons()) {
      JPanel buttonPanel = createButtonPanel();
      buttonPanel.setBackground(UIConstants.MAIN_PANEL_BACKGROUND);
      contentpane.add(buttonPanel, BorderLayout.SOUTH);
    }

    // A static Swing switch: popups created after this are heavyweight across the application, not
    // just in this dialog.
    JPopupMenu.setDefaultLightWeightPopupEnabled(false);

    mathflowMenu = createDesignViewMenubar();
    mathflowMenu.initMenu(UIConstants.MENU_FONT);
    designMenubar = mathflowMenu.getJMenuBar();
    editorPanel.setEditorMenu(mathflowMenu);

    sourceMenubar = createSourceViewMenubar();
    sourceMenubar.initMenu(UIConstants.MENU_FONT,
                           UIConstants.MAIN_PANEL_BACKGROUND);

    editorPanel.setCurrentView(currentView);

    if (DSIProductInfo.isACSFeaturesEnabled()) {
      // With ACS features on, Ctrl+W in the source editor opens the same save prompt as the close
      // box.
      editorPanel.getSourceEditorUtil().addCtrlKey(KeyEvent.VK_W, "CloseWindow", new CloseWindowAction());
    }

    setSize(initialSize);
    setLocation(initialPosition);

    // Entering the dialog with the mouse closes open toolbar submenus, and focus gained by the
    // dialog is passed on into the panel.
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
    // Closing is left to EFWAdapter, so the OK, Cancel or prompt path decides whether the window
    // goes away.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
  }

  /**
   * Factory hook; the default inner subclass sends view switches, quitting and shortcuts back to
   * this dialog.
   */
  protected StructureEditorPanel createEditorPanel() {
    return new MyEditorPanel(hl, configInfo, optionsInfo);
  }

  /**
   * Both menu factories read editorPanel, so they must run after the panel is created in initUI.
   */
  protected StructureEditorJMenu createDesignViewMenubar() {
    return new StructureEditorJMenu(this, editorPanel);
  }

  protected StructureEditorSourceMenu createSourceViewMenubar() {
    return new StructureEditorSourceMenu(editorPanel.getSourceEditorUtil(), this);
  }

  /**
   * Pushes the fields from readExportOptions into the panel. Custom toolbars are registered first,
   * in Hashtable enumeration order, so a saved label can name one of them. If the panel rejects a
   * saved palette or tab label, that label is removed and the panel's default is selected.
   * Toolbars, ruler and status line are only switched off here, never on, so a true flag leaves
   * the panel's own state unchanged.
   */
  protected void updateEditorPanel() {
    if (!rulerEnabled)
      editorPanel.setRulerEnabled(false);
    else
      editorPanel.setRulerUnit(rulerUnit);

    Enumeration<String> palNames = customPalToolbars.keys();
    while (palNames.hasMoreElements()) {
      String tbName = palNames.nextElement();
      String tbFile = customPalToolbars.get(tbName);
      editorPanel.addPalToolbarLabel(tbName, tbFile);
    }

    Enumeration<String> tabNames = customTabToolbars.keys();
    while (tabNames.hasMoreElements()) {
      String tbName = tabNames.nextElement();
      String tbFile = customTabToolbars.get(tbName);
      editorPanel.addTabToolbarLabel(tbName, tbFile);
    }

    // The defaults are set before the saved labels are tried, because the fallback reads them back
    // through the getters.
    editorPanel.setDefaultPalToolbarLabel("#mathflow_standard_tworow");
    editorPanel.setDefaultTabToolbarLabel("#mathflow_standard_tab");

    boolean toolbarSet = editorPanel.setDesignViewPalToolbarLabel(palToolbarLabel);
    if (!toolbarSet) {
      editorPanel.removePalToolbarLabel(palToolbarLabel);
      editorPanel.setPalToolbarLabel(editorPanel.getDefaultPalToolbarLabel());
    }

    toolbarSet = editorPanel.setTabToolbarLabel(tabToolbarLabel);
    if (!toolbarSet) {
      editorPanel.removeTabToolbarLabel(tabToolbarLabel);
      editorPanel.setTabToolbarLabel(editorPanel.getDefaultTabToolbarLabel());
    }

    editorPanel.setZoomIndex(zoomIndex);

    if (!palToolbarEnabled)
      editorPanel.setPalettesToolbarEnabled(false);
    if (!tabToolbarEnabled)
      editorPanel.setTabbedToolbarEnabled(false);
    if (!miniToolbarEnabled)
      editorPanel.setMiniToolbarEnabled(false);
    if (!statuslineEnabled)
      editorPanel.setStatuslineEnabled(false);

    editorPanel.setSpacebarBehavior(spacebarBehavior);
    editorPanel.setAutoStretchy(autoStretchy);
    editorPanel.setAutoItalics(autoItalics);
    editorPanel.setUpperGreekNormal(greekNormal);
    editorPanel.setAutoFunctions(autoFunctions);
    // ddDoubleStruck goes to FontMapper through a static setter rather than to the panel.
    FontMapper.setDifferentialDDoubleStruck(ddDoubleStruck);
    editorPanel.setDisplayNonMML(displayNonMML);
    editorPanel.setNonMMLDisplayTypes(nonMMLDisplayTypes);
    editorPanel.setDisplayFMWarning(showForeignMarkupWarning);

    editorPanel.setAutoLineBreakEnabled(autoLinebreak);
    editorPanel.setLineBreakWidth(linebreakWidth);
    editorPanel.setDSILinebreakOpEnabled(dsiLinebreakOp);
  }

  /**
   * Built only when the configuration asks for buttons; the buttons call the same OK and Cancel
   * handlers used by the close box and the save prompt.
   */
  private JPanel createButtonPanel() {
    JPanel p = new JPanel();
    JButton okButton = new MathFlowStandardButton(welmefen.resources.Messages.getString("OK")); // i18n
    JButton cancelButton = new MathFlowStandardButton(welmefen.resources.Messages.getString("Cancel")); // i18n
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
   * When the license failed, showing the dialog displays only the stored error message and leaves
   * the dialog hidden. Otherwise the warning flag is re-armed for view 0 and preset for any other
   * view, so the open and activate handlers show the foreign markup warning at most once, and only
   * in view 0. Hiding goes straight to JDialog.
   */
  public void setVisible(boolean visible) {
    if (visible) {
      if (callbackInfo == NO_LICENSE) {
        showErrorMessage(errorString);
        return;
      }
      if (editorPanel.getCurrentView() == 0)
        suppressFMWarning = false;
      else
        suppressFMWarning = true;
    }
    // Because the dialog is document-modal, showing it blocks here until closeEditorWindow
    // disposes it or it is hidden.
    super.setVisible(visible);
  }

   /**
    * Calls returnToNormalMode only in view 0, records CANCELED and closes; nothing is validated,
    * so Cancel always closes.
    */
   protected void cancelButtonActionPerformed() {
    if (editorPanel.getCurrentView() == 0)
      editorPanel.returnToNormalMode();
    callbackInfo = StructureEditorDialog.CANCELED;
    closeEditorWindow();
  }

  /**
   * In view 1 the source text is pushed into the design model first, and invalid source returns
   * with the dialog still open and callbackInfo unchanged. Any other view calls returnToNormalMode
   * instead. An empty equation is reported as CANCELED even though OK was chosen; anything else is
   * COMPLETED.
   */
  protected void okButtonActionPerformed() {
    if (editorPanel.getCurrentView() == 1) {
      boolean isValid = editorPanel.updateDesignViewMathML();
      if (!isValid)
        return;
    }
    else
      editorPanel.returnToNormalMode();

    if (EquationUtilities.isEquationEmpty(editorPanel.getMathMLDocument())) {
      callbackInfo = StructureEditorDialog.CANCELED;
    }
    else
      callbackInfo = StructureEditorDialog.COMPLETED;
    closeEditorWindow();
  }

  /**
   * Shared exit path. It captures the current size and on-screen location so writeExportOptions
   * saves them, checks the license back in, writes preferences and then disposes.
   * getLocationOnScreen requires the dialog to be showing, so this must run before dispose, while
   * the window is on screen.
   */
  protected void closeEditorWindow() {
    initialSize = getSize();
    initialPosition = getLocationOnScreen();
    LicenseInterface license = licenseSource.getLicenseInstance();
    if (license != null) {
      license.checkInLicense("StructureEditor");
    }

    writeExportOptions();
    dispose();
  }

  /**
   * Yes acts like OK and No like Cancel; choosing Cancel or closing the prompt returns without
   * doing anything. Even after Yes, the OK path keeps the editor open when the source view holds
   * invalid markup.
   */
  private void exitWindowWithOptions() {
    String message = welmefen.resources.Messages.getString("Do you want to save the equation?"); // i18n
    String title = welmefen.resources.Messages.getString("MathFlow Warning"); // i18n
    int retValue = JOptionPane.showConfirmDialog(this, message, title,
                                                 JOptionPane.YES_NO_CANCEL_OPTION,
                                                 JOptionPane.WARNING_MESSAGE);
    if (retValue == JOptionPane.YES_OPTION)
      okButtonActionPerformed();
    else if (retValue == JOptionPane.NO_OPTION)
      cancelButtonActionPerformed();
  }

  /**
   * Stores each flag in its field, so closing saves it, and applies it to the panel at once;
   * unlike the single-value setters further down, it forwards even when nothing changed.
   */
  public void setEditingPreferences(int spacebar,
                              boolean autoStretchy, boolean autoItalics,
                              boolean autoFunctions, boolean greekNormal,
                              boolean ddDoubleStruck) {
    this.spacebarBehavior = spacebar;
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

  public int getSpacebarBehavior() { return spacebarBehavior; }

  public boolean getAutoStretchy() { return autoStretchy; }

  public boolean getAutoItalics() { return autoItalics; }

  public boolean getAutoFunctions() { return autoFunctions; }

  public boolean getUpperGreekNormal() { return greekNormal; }

  public boolean getDifferentialDDoubleStruck() { return ddDoubleStruck; }

  /**
   * Both toolbar getters here always return null.
   */
  public String getToolbarName() {
      return null;
  }

  public String getToolbarConfigFile() {
      return null;
  }

  public void setToolbarPreferences(String tbName, String tbFile) {
      // toolbar preferences are not kept by this dialog
  }

  /**
   * Allows user to specify configuration file.
   */
  public String loadToolbarConfigFile(int tbType) {
    // tbType 1 selects the palette toolbar directory and any other value the tab toolbar
    // directory, both for opening the chooser and for remembering where the user finished.
    JFileChooser chooser = new JFileChooser();
    if (tbType == 1)
      chooser.setCurrentDirectory(new File(palToolbarDirectory));
    else
      chooser.setCurrentDirectory(new File(tabToolbarDirectory));
    int returnVal = chooser.showOpenDialog(this);
    // On approval the chooser's current directory is remembered and later saved by
    // writeExportOptions; cancel or error returns null and keeps the old directory.
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      if (tbType == 1)
        palToolbarDirectory = chooser.getCurrentDirectory().getAbsolutePath();
      else
        tabToolbarDirectory = chooser.getCurrentDirectory().getAbsolutePath();
      return chooser.getSelectedFile().getAbsolutePath();
    }
    else
      return null;
  }

  /**
   * Returns the color for the main window background.
   */
  public Color getSchemeColor() { return UIConstants.MAIN_PANEL_BACKGROUND; }

  /**
   * Returns the color for the button toolbar and dialog box
   * backgrounds.
   */
  public Color getSchemeColorDark() { return UIConstants.BUTTON_PANEL_BACKGROUND; }

  public void repaintEquation() { editorPanel.forceRepaintEquation(); }

  public void processCommandID(int id) { editorPanel.processCommandID(id); }

  public boolean isAutoLinebreakEnabled() { return autoLinebreak; }

  public int getLinebreakWidth() { return linebreakWidth; }

  public boolean isDSILinebreakOpEnabled() { return dsiLinebreakOp; }

  /**
   * Like setEditingPreferences: it updates the fields for saving and forwards all three values to
   * the panel even when they are unchanged.
   */
  public void setLinebreakPreferences(boolean autoLinebreak, int linebreakWidth,
                                      boolean dsiLinebreakOp) {
    this.autoLinebreak = autoLinebreak;
    this.linebreakWidth = linebreakWidth;
    this.dsiLinebreakOp = dsiLinebreakOp;
    editorPanel.setAutoLineBreakEnabled(autoLinebreak);
    editorPanel.setLineBreakWidth(linebreakWidth);
    editorPanel.setDSILinebreakOpEnabled(dsiLinebreakOp);
  }

  public void closeErrorHandler() { editorPanel.closeErrorHandler(); }

  /**
   * tbType 1 targets the palette toolbar menu and any other value the tabbed toolbar menu;
   * removeToolbarMenuEntry and loadToolbarConfigFile split on tbType the same way.
   */
  public void addToolbarMenuEntry(String tbName, int position, int tbType) {
    if (tbType == 1)
      mathflowMenu.addPalToolbarMenu(tbName, position);
    else
      mathflowMenu.addTabToolbarMenu(tbName, position);
  }

  public int removeToolbarMenuEntry(String tbName, int tbType) {
    if (tbType == 1)
      return mathflowMenu.removePalToolbarMenu(tbName);
    else
      return mathflowMenu.removeTabToolbarMenu(tbName);
  }

  public boolean getRulerEnabled() { return rulerEnabled; }

  /**
   * This setter and the ruler-unit and non-MML setters below call the panel only when the value
   * actually changes, and update the field after that call.
   */
  public void setRulerEnabled(boolean b) {
    if (rulerEnabled != b) {
      editorPanel.setRulerEnabled(b);
      rulerEnabled = b;
    }
  }

  public String getRulerUnit() { return rulerUnit; }

  public void setRulerUnit(String rulerUnit) {
    if (!this.rulerUnit.equals(rulerUnit)) {
      editorPanel.setRulerUnit(rulerUnit);
      this.rulerUnit = rulerUnit;
    }
  }

  public boolean getDisplayNonMML() { return displayNonMML; }

  public void setDisplayNonMML(boolean b) {
    if (displayNonMML != b) {
      editorPanel.setDisplayNonMML(b);
      displayNonMML = b;
    }
  }

  public int getNonMMLDisplayTypes() { return nonMMLDisplayTypes; }

  public void setNonMMLDisplayTypes(int i) {
    if (nonMMLDisplayTypes != i) {
      editorPanel.setNonMMLDisplayTypes(i);
      nonMMLDisplayTypes = i;
    }
  }

  public boolean getDisplayFMWarning() { return showForeignMarkupWarning; }

  public void setDisplayFMWarning(boolean b) {
    if (showForeignMarkupWarning != b) {
      editorPanel.setDisplayFMWarning(b);
      showForeignMarkupWarning = b;
    }
  }

  /**
   * No license check here, unlike the image and formatted-MathML getters.
   */
  public Equation getMathMLDocument() {
    return editorPanel.getMathMLDocument();
  }

  /**
   * A missing key keeps the field's current value, and so does a malformed spacebar, zoomIndex,
   * width, height, xpos or ypos; a malformed userTime is taken as a missing one. Integer.parseInt
   * throws NumberFormatException on a malformed number for the other numeric keys.
   */
  protected void readExportOptions() {
    // Every key is optional. When optionsInfo is null nothing is read, but the styles, recognized
    // functions and allowed attributes at the end are still loaded.
    if (optionsInfo != null) {
      // Loads the file before any getOption call reads from it.
      optionsInfo.readOptions();

      String value = optionsInfo.getOption("bgcolor");
      if (value != null) bgcolorString = value;

      value = optionsInfo.getOption("fgcolor");
      if (value != null) fgcolorString = value;

      value = optionsInfo.getOption("palToolbarLabel");
      // newPrefLoaded records that a palette label came from the file; the rewrite below applies
      // to the label whether or not it came from there.
      if (value != null) {
        palToolbarLabel = value;
        newPrefLoaded = true;
      }
      // A label of "#standard" is rewritten to the longer standard label before updateEditorPanel
      // tries it.
      if (palToolbarLabel.equals("#standard"))
        palToolbarLabel = "#mathflow_standard";

      value = optionsInfo.getOption("palToolbarDir");
      if (value != null) palToolbarDirectory = value;

      value = optionsInfo.getOption("tabToolbarLabel");
      if (value != null) tabToolbarLabel = value;

      value = optionsInfo.getOption("tabToolbarDir");
      if (value != null) tabToolbarDirectory = value;

      // Numbered pairs are read with matching indices, and a pair missing either half is skipped;
      // a count of zero or less reads nothing. For numPalLabels "2" the keys palLabel0,
      // palConfig0, palLabel1 and palConfig1 are read.
      value = optionsInfo.getOption("numPalLabels");
      int numLabels = 0;
      if (value != null)
        numLabels = Integer.parseInt(value);
      if (numLabels > 0)
        for (int i = 0; i < numLabels; i++) {
          String tbName = optionsInfo.getOption("palLabel" + i);
          String tbConfig = optionsInfo.getOption("palConfig" + i);
          if ((tbName != null)&&(tbConfig != null))
           customPalToolbars.put(tbName, tbConfig);
        }
      // numLabels is reused for the tab toolbars and is replaced only when numTabLabels is
      // present.
      value = optionsInfo.getOption("numTabLabels");
      if (value != null)
        numLabels = Integer.parseInt(value);
      if (numLabels > 0)
        for (int i = 0; i < numLabels; i++) {
          String tbName = optionsInfo.getOption("tabLabel" + i);
          String tbConfig = optionsInfo.getOption("tabConfig" + i);
          if ((tbName != null)&&(tbConfig != null))
           customTabToolbars.put(tbName, tbConfig);
        }

      value = optionsInfo.getOption("currentView");
      if (value != null) currentView = Integer.parseInt(value);

      value = optionsInfo.getOption("spacebar");
      if (value != null) spacebarBehavior = OptionsInfo.parseIntOption(value, spacebarBehavior);

      value = optionsInfo.getOption("rulerEnabled");
      // The keys tested with equals("true") need exactly that lowercase text, while the
      // Boolean.valueOf keys ignore case; both read any other text as false.
      if (value != null) rulerEnabled = value.equals("true");

      value = optionsInfo.getOption("rulerUnit");
      if (value != null) rulerUnit = value;

      value = optionsInfo.getOption("autostretchy");
      if (value != null) autoStretchy = value.equals("true");

      value = optionsInfo.getOption("autoitalics");
      if (value != null) autoItalics = value.equals("true");

      value = optionsInfo.getOption("upperGreekNormal");
      if (value != null) greekNormal = value.equals("true");

      value = optionsInfo.getOption("autofunctions");
      if (value != null) autoFunctions = value.equals("true");

      value = optionsInfo.getOption("ddDoubleStruck");
      if (value != null) ddDoubleStruck = value.equals("true");

      value = optionsInfo.getOption("displayNonMMLTags");
      if (value != null) displayNonMML = Boolean.valueOf(value).booleanValue();

      value = optionsInfo.getOption("nonMMLDisplayTypes");
      if (value != null) nonMMLDisplayTypes = Integer.parseInt(value);

      value = optionsInfo.getOption("displayNonMMLWarning");
      if (value != null) showForeignMarkupWarning = Boolean.valueOf(value).booleanValue();

      value = optionsInfo.getOption("autolinebreak");
      if (value != null) autoLinebreak = value.equals("true");

      // A malformed line-break width is swallowed, leaving 300 or the value read earlier.
      value = optionsInfo.getOption("linebreakwidth");
      if (value != null) {
        try {
          linebreakWidth = Integer.parseInt(value);
        }
        catch (NumberFormatException nfe) { }
      }

      value = optionsInfo.getOption("dsilinebreakop");
      if (value != null) dsiLinebreakOp = value.equals("true");

      value = optionsInfo.getOption("zoomIndex");
      if (value != null) zoomIndex = OptionsInfo.parseIntOption(value, zoomIndex);

      value = optionsInfo.getOption("palToolbarEnabled");
      if (value != null) palToolbarEnabled = Boolean.valueOf(value).booleanValue();

      value = optionsInfo.getOption("tabToolbarEnabled");
      if (value != null) tabToolbarEnabled = Boolean.valueOf(value).booleanValue();

      value = optionsInfo.getOption("miniToolbarEnabled");
      if (value != null) miniToolbarEnabled = Boolean.valueOf(value).booleanValue();

      value = optionsInfo.getOption("statuslineEnabled");
      if (value != null) statuslineEnabled = Boolean.valueOf(value).booleanValue();

      // The help settings go into HelpInfo's static state, not into fields of this dialog.
      value = optionsInfo.getOption("helpURL");
      if (value != null) HelpInfo.setHelpURL(value);
      value = optionsInfo.getOption("helpExe");
      if (value != null) HelpInfo.setHelpExecutable(value);

      // Saved width and height are clamped from below: width 200 becomes 350 and height 100
      // becomes 250, while 800 stays 800.
      value = optionsInfo.getOption("width");
      if (value != null) {
        int w = OptionsInfo.parseIntOption(value, initialSize.width);
        initialSize.width = ( w < 350 ) ? 350 : w;
      }
      value = optionsInfo.getOption("height");
      if (value != null) {
        int h = OptionsInfo.parseIntOption(value, initialSize.height);
        initialSize.height = ( h < 250 ) ? 250 : h;
      }
      value = optionsInfo.getOption("xpos");
      if (value != null)
        initialPosition.x = OptionsInfo.parseIntOption(value, initialPosition.x);
      value = optionsInfo.getOption("ypos");
      if (value != null)
        initialPosition.y = OptionsInfo.parseIntOption(value, initialPosition.y);

      // make sure that this window is within the screen
      Dimension sd = Toolkit.getDefaultToolkit().getScreenSize();
      // A position off either edge is centred again on that axis. With a 1280-pixel-wide screen, x
      // 1500 and width 600 give x = (1280 - 600) / 2 = 340. If the window is wider than the screen
      // the centred value is negative, for example width 1500 gives -110, and the check below then
      // resets both coordinates to the default position.
      if ((initialPosition.x >= sd.width)||(initialPosition.x < 0))
        initialPosition.x = (sd.width - initialSize.width) / 2;
      if ((initialPosition.y >= sd.height)||(initialPosition.y < 0))
        initialPosition.y = (sd.height - initialSize.height) / 2;
      if ((initialPosition.x < 0)||(initialPosition.y < 0))
        initialPosition = new Point(PreferenceConstants.DEFAULT_POSITION);

      // The versionCheck values are kept as text; a missing or malformed userTime becomes the
      // current time in whole seconds, so 7,500 milliseconds since the epoch becomes 7.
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
            userTime = new Long(java.util.Calendar.getInstance().getTimeInMillis() / 1000);
          }
      } else
          userTime = new Long(java.util.Calendar.getInstance().getTimeInMillis() / 1000);
    }
    // These three loads run even when optionsInfo is null.
    StylesManager.readStyles();
    FunctionsRecognizedDialog.readFunctionsFromFile();
    ForeignAttributes.readAllowedAttributes();
  }

  protected void writeExportOptions() {
    boolean succeed = false;
    if (optionsInfo != null) {
      // Clearing first drops every stored key, so only the keys written below remain and a toolbar
      // list that shrank leaves no old numbered entries behind.
      optionsInfo.clearOptions();

      optionsInfo.setOption("bgcolor", bgcolorString);
      optionsInfo.setOption("fgcolor", fgcolorString);

      // The toolbar labels, zoom and visibility flags come from the panel's live state, so choices
      // made during the session are saved; the editing flags come from the fields.
      optionsInfo.setOption("palToolbarLabel", editorPanel.getDesignViewPalToolbarLabel());
      optionsInfo.setOption("palToolbarDir", palToolbarDirectory);

      optionsInfo.setOption("tabToolbarLabel", editorPanel.getTabToolbarLabel());
      optionsInfo.setOption("tabToolbarDir", tabToolbarDirectory);

      // Saves the current palette toolbars
      Vector<String> labels = editorPanel.getPalToolbarLabels();
      // Each label is written with its configuration file under the same index, the layout
      // readExportOptions reads back; an empty list writes no count key, which reads back as zero.
      if (labels.size() > 0)
      {
        optionsInfo.setOption("numPalLabels", "" + labels.size());
        for (int i = 0; i < labels.size(); i++)
        {
          String name = labels.elementAt(i);
          String config = editorPanel.getPalToolbarConfigFile(name);
          optionsInfo.setOption("palLabel" + i, name);
          optionsInfo.setOption("palConfig" + i, config);
        }
      }

      // Saves the current tab toolbars
      labels = editorPanel.getTabToolbarLabels();
      if (labels.size() > 0)
      {
        optionsInfo.setOption("numTabLabels", "" + labels.size());
        for (int i = 0; i < labels.size(); i++)
        {
          String name = labels.elementAt(i);
          String config = editorPanel.getTabToolbarConfigFile(name);
          optionsInfo.setOption("tabLabel" + i, name);
          optionsInfo.setOption("tabConfig" + i, config);
        }
      }

      optionsInfo.setOption("currentView", "" + currentView);
      optionsInfo.setOption("spacebar", "" + spacebarBehavior);
      optionsInfo.setOption("rulerEnabled", "" + rulerEnabled);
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
      optionsInfo.setOption("linebreakwidth", linebreakWidth+"");
      optionsInfo.setOption("dsilinebreakop", "" + dsiLinebreakOp);

      optionsInfo.setOption("zoomIndex", "" + editorPanel.getZoomIndex());
      optionsInfo.setOption("palToolbarEnabled", "" + editorPanel.isPalettesToolbarEnabled());
      optionsInfo.setOption("tabToolbarEnabled", "" + editorPanel.isTabbedToolbarEnabled());
      optionsInfo.setOption("miniToolbarEnabled", "" + editorPanel.isMiniToolbarEnabled());
      optionsInfo.setOption("statuslineEnabled", "" + editorPanel.isStatuslineEnabled());

      if (HelpInfo.getHelpURL() != null)
        optionsInfo.setOption("helpURL", HelpInfo.getHelpURL());
      if (HelpInfo.getHelpExecutable() != null)
        optionsInfo.setOption("helpExe", HelpInfo.getHelpExecutable());

      optionsInfo.setOption("width", "" + initialSize.width);
      optionsInfo.setOption("height", "" + initialSize.height);

      optionsInfo.setOption("xpos", "" + initialPosition.x);
      optionsInfo.setOption("ypos", "" + initialPosition.y);

      // When the versionCheck values were never loaded, defaults are written: today's date as
      // yyyy-MM-dd, an interval of "30" and the current time in seconds.
      if (lastSend != null)
          optionsInfo.setOption("lastSend", lastSend);
      else
          optionsInfo.setOption("lastSend", (new SimpleDateFormat("yyyy-MM-dd")).format(Calendar.getInstance().getTime()));
      if (sendInterval != null)
          optionsInfo.setOption("sendInterval", sendInterval);
      else
          optionsInfo.setOption("sendInterval", "30");
      if (userTime != null)
          optionsInfo.setOption("userTime", userTime.toString());
      else
          optionsInfo.setOption("userTime", new Long(java.util.Calendar.getInstance().getTimeInMillis() / 1000).toString());

      // Each of the three writes is tried on its own and reports its own failure in an error
      // dialog; a failure stops neither the others nor the dispose that follows.
      succeed = optionsInfo.writeOptions();
      if (!succeed) {
        String errMessage = welmefen.resources.Messages.getString("Can't save preference file: {0}",
                              optionsInfo.getFile());
        showErrorMessage(errMessage);
      }
    }

    succeed = StylesManager.writeStyles(this);
    if (!succeed) {
      String errMessage = welmefen.resources.Messages.getString("Can't save styles file: {0}",
                            StylesManager.getStylesFilePath());
      showErrorMessage(errMessage);
    }

    succeed = FunctionsRecognizedDialog.writeFunctions(this);
    if (!succeed) {
      String errMessage = welmefen.resources.Messages.getString("Can't save functions file: {0}",
                            FunctionsRecognizedDialog.getFunctionsFilePath());
      showErrorMessage(errMessage);
    }
  }

  public java.awt.Image getEquationImage(int pointsize, String bgcolor) {
    // Both image getters return null while the license check has failed; otherwise the panel
    // renders the image.
    if (callbackInfo == NO_LICENSE) return null;
    return editorPanel.getEquationImage(pointsize, bgcolor);
  }

  public java.awt.Image getEquationImage(int pointsize, int dpi,
                                         String foreground, String background,
                                         String halignment, String valignment,
                                         int border, int breakwidth, int width, int height) {
    if (callbackInfo == NO_LICENSE) return null;
    return editorPanel.getEquationImage(pointsize,
                                        dpi,
                                        foreground, background,
                                        halignment, valignment,
                                        border, breakwidth,
                                        width, height);
  }

  public String getFormattedMathML(int markupType, int formatLevel,
                                   int namespaceAttr, String namespacePrefix, int characterType) {
    // Returns an empty string without a license; namespaceAttr 1 turns the namespace attribute on
    // and any other value turns it off.
    if (callbackInfo == NO_LICENSE) return "";
    boolean nsattr = ( namespaceAttr == 1 );
    return EquationUtilities.getFormattedMathML(editorPanel.getMathMLDocument(),
                                                markupType, formatLevel,
                                                nsattr, namespacePrefix, characterType, false);
  }

  /**
   * Initializes the editor with the given MathML string.
   */
  public void setMathML(String mathml) {
    if (callbackInfo == NO_LICENSE) return;

    boolean isValid = false;
    // View 0 loads through initDesignViewMathML, passing false on an OS name starting with
    // "windows" and true elsewhere, and then empties the undo history so the loaded equation is
    // not an undoable step.
    if (editorPanel.getCurrentView() == 0) {
      if (SystemInfo.OS_NAME.startsWith("windows")) {
        isValid = editorPanel.initDesignViewMathML(mathml, false);
      }
      else {
        isValid = editorPanel.initDesignViewMathML(mathml, true);
      }
      clearUndoStack();
    }
    else if (editorPanel.getCurrentView() == 1) {
      isValid = editorPanel.initSourceViewMathML(mathml);
    }
    // In any view other than 0 or 1 nothing is loaded and isValid stays false, so the
    // invalid-MathML message appears.
    if (!isValid)
      showErrorMessage(welmefen.resources.Messages.getString("The source is invalid MathML.")); // i18n
  }

  public int getCallbackInfo() { return callbackInfo; }

  /**
   * The point size is converted with screenToInternalDPI before the panel measures, in all three
   * size queries.
   */
  public int getPreferredWidthAt(int pointSize) {
    return editorPanel.getPreferredWidth(
      BoxUtilities.screenToInternalDPI(pointSize));
  }

  public int getPreferredHeightAt(int pointSize) {
    return editorPanel.getPreferredHeight(
      BoxUtilities.screenToInternalDPI(pointSize));
  }

  public int getPreferredAscentAt(int pointSize) {
    return editorPanel.getPreferredAscent(
      BoxUtilities.screenToInternalDPI(pointSize));
  }

  public String getBackgroundColor() { return bgcolorString; }

  public String getForegroundColor() { return fgcolorString; }

  /**
   * Returns two-dimensional size of the editor specified in screen pixels, not
   * points.  Use getPreferredWidthAt(int pointSize) and
   * getPreferredHeightAt(int pointSize) to get width and height of an
   * already edited equation at a particular point size.
   */
  public Dimension getInitialSize() { return initialSize; }

  /**
   * These setters store the caller's own object and the getters return the live one, so changes on
   * either side show up in what writeExportOptions saves until closeEditorWindow replaces both.
   */
  public void setInitialSize(Dimension initialSize) {
    this.initialSize = initialSize;
  }

  public Point getInitialPosition() { return initialPosition; }

  public void setInitialPosition(Point initialPosition) {
    this.initialPosition = initialPosition;
  }

  public void setDefaultStatus(String msg) { hl.setDefaultStatus(msg); }

  public void setDefaultEquationStyle(String fontname, int size,
                                String fgcolor, String bgcolor) {
    editorPanel.setDefaultEquationStyle(fontname, size, fgcolor, bgcolor);
  }

  public void setDefaultEquationFont(Font f) {
    // The panel's point size is taken from the font's size.
    FontBroker.setDefaultFont(f);
    editorPanel.setPointSize(f.getSize());
  }

  public int getScreenFontSize() { return editorPanel.getScreenFontSize(); }

  protected void clearUndoStack() {
    // Does nothing before the panel is built; otherwise clears its undo information and calls
    // disableUndoMenu.
    if (editorPanel != null) {
      editorPanel.eqClearUndoInfo();
      editorPanel.disableUndoMenu();
    }
  }

  protected void showErrorMessage(String message) {
    JOptionPane.showMessageDialog(this, message,
      welmefen.resources.Messages.getString("Error"), JOptionPane.ERROR_MESSAGE); // i18n
  }

  protected void showAboutBox() {
    // The about box is created on first use and reused, then centred over the dialog: bounds (100,
    // 100, 800, 600) and a 400 by 300 box give (100 + 200, 100 + 150) = (300, 250).
    if (aboutBox == null)
      aboutBox = new StructureEditorAboutBox(this);
    Rectangle r1 = getBounds();
    Rectangle r2 = aboutBox.getBounds();
    aboutBox.setLocation(r1.x + (r1.width - r2.width) / 2,
      r1.y + (r1.height - r2.height) / 2);
    aboutBox.setVisible(true);
  }

  protected void processWindowActivatedEvent() {
    // A tainted panel is fully repainted on activation and its taint flag cleared, so
    // isEquationTainted then reads false; focus is renewed either way.
    if (editorPanel.isTainted()) {
      editorPanel.repaintAll();
      editorPanel.renewFocus();
      editorPanel.setTainted(false);
    }
    else {
      editorPanel.renewFocus();
    }

    //
    // Displays foreign markup warning dialog box when window is activated.
    // Note that Windows EqEd only.
    //
    if (!shouldCallNotify && SystemInfo.OS_NAME.startsWith("windows") &&
        !suppressFMWarning && editorPanel.getCurrentView() == 0) {
      suppressFMWarning = true;
      editorPanel.displayForeignMarkupWarning();
    }
  }

  protected void processWindowOpenedEvent() {
    // The panel's show notification and full update run on the first opening only.
    if (shouldCallNotify) {
      editorPanel.notifyComponentShown();
      editorPanel.updateAll();
      shouldCallNotify = false;
    }

    //
    // Inserts the default style when EqEd invokes.
    //
    String dStyle = configInfo.getDefaultStyle();
    // A default style from the configuration is inserted only if StylesManager accepts it as a
    // math variant label; a font label is ignored here.
    if (dStyle != null && StylesManager.isMathVariantLabel(dStyle)) {
      editorPanel.insertDefaultStyle(dStyle);
    }

    // Undo is cleared after the default style is inserted, so that insertion cannot be undone.
    clearUndoStack();

    Clipboard clipboard = editorPanel.getSystemClipboard();
    // Paste is disabled when there is no system clipboard or it holds nothing.
    if (clipboard == null || clipboard.getContents(null) == null)
      editorPanel.disablePasteMenu();

    //
    // Displays foreign markup warning dialog box when window is opened.
    //
    if (!suppressFMWarning &&
        editorPanel.getCurrentView() == 0) {
      suppressFMWarning = true;
      editorPanel.displayForeignMarkupWarning();
    }
  }

  //////////////////////////////////////////////////////////////////////
  //
  // FOR "QUERY VERSION" MANAGEMENT
  //
  //////////////////////////////////////////////////////////////////////
  protected void versionCheck() {
    // Fills VersionCheck's settings and keeps a non-null return as the new lastSend. userTime must
    // be non-null, which readExportOptions ensures whenever optionsInfo was present. The OS code
    // is the first three letters of the upper-cased OS name, so "windows 10" gives "WIN".
    VersionCheck.setDS_Product("MATHFLOWSDK");
    VersionCheck.setDS_ProdVer(VersionInfo.getVersion());
    VersionCheck.setDS_OS((SystemInfo.OS_NAME.toUpperCase()).substring(0, 3));
    VersionCheck.setDS_OSVer(SystemInfo.OS_VERSION);
    VersionCheck.setDS_UserTime(userTime.toString());
    VersionCheck.setLastSend(lastSend);
    VersionCheck.setSendInterval(sendInterval);
    String retval = VersionCheck.versionCheck(lastSend, sendInterval);
    if (retval != null) lastSend = retval;
  }

  protected void addCustomToolbar(String configFile) {
    // Each call registers its file under the same fixed label "custom".
    editorPanel.addPalToolbarLabel("custom", configFile);
  }

  protected boolean isEquationTainted() {
    return editorPanel.isTainted();
  }

  protected void setErrorHandler(ErrorHandlerInterface eh) {
    editorPanel.setErrorHandler(eh);
  }

  protected void disposeHiddenWindows() {
    // Acts only when getProduct reports 3: non-modal dialogs are disposed before the editor hides
    // itself, and the toolbar submenus after.
    if (DSIProductInfo.getProduct() == 3) {
      editorPanel.disposeNonModalDialogs();
      setVisible(false);
      editorPanel.disposeToolbarSubMenus();
    }
  }

  ////////////////////////////////////////////////////////////
  // inner class
  ////////////////////////////////////////////////////////////
  private class MyEditorPanel extends StructureEditorPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Passes the dialog's Handler, configuration and options to the panel. The overrides call back
     * into the enclosing dialog: quitting acts as OK, view switches swap its menu bar, and the
     * about box is the dialog's own.
     */
    MyEditorPanel(Handler hl, StructureConfigurationInfo configInfo, OptionsInfo optionsInfo) {
      super(hl, configInfo, optionsInfo);
    }

    public void eqQuit() {
      okButtonActionPerformed();
    }

    protected void designToSourceView() {
      super.designToSourceView();
      // Once the panel is in source view, the source menu bar replaces the design one.
      StructureEditorDialog.this.setJMenuBar(sourceMenubar);
    }

    protected void sourceToDesignView() {
      // Returning to design view always clears undo, but the design menu bar comes back only when
      // the inherited isValidMathML flag is set; invalid source keeps the source menu bar.
      super.sourceToDesignView();
      StructureEditorDialog.this.clearUndoStack();
      if (isValidMathML)
        StructureEditorDialog.this.setJMenuBar(designMenubar);
    }

    protected void showAboutBox() {
      StructureEditorDialog.this.showAboutBox();
    }

    public void processCommandID(int id, String c) {
      // With ACS features on, commands 225 and 227 are handled here, with the string argument as
      // the style label, and never reach the superclass. The equation is marked tainted and
      // redrawn whenever eq is non-null, whether or not the style was applied. Every other id, and
      // every id when the flag is off, goes to the superclass.
      if (DSIProductInfo.isACSFeaturesEnabled()) {
        switch (id) {
          case 225: // apply style
            applyStyleToTokenElements(c);
            if (eq != null) {
              setTainted(true);
              forceRepaintEquation();
              updateAll();
              repaint();
            }
            return;
          case 227: // update style
            updateStyleToTokenElements(c);
            if (eq != null) {
              setTainted(true);
              forceRepaintEquation();
              updateAll();
              repaint();
            }
            return;
        }
      }
      super.processCommandID(id, c);
    }

    // Applies the style to the selected token elements, removing
    // conflicting style attributes first
    private boolean applyStyleToTokenElements(String styleLabel) {
      // Needs a selection and a label other than INHERITED, or it returns false without changing
      // anything. Undo state is stored before any change. A math variant label removes keys 3 and
      // 64 from each selected text box and sets key 83 to the converted label; a font label
      // removes 83 and 3 and sets 64 to the label as given. A label of neither kind returns false
      // at the first box, after undo was stored.
      if (eq.haveSelection && !styleLabel.equals(INHERITED)) {
        eq.storeUndoInfo();
        for (Box b:sAttribs.getText()) { // for each token element
          BoxUtilities.resetUdata(b);
          if (StylesManager.isMathVariantLabel(styleLabel)) {
            b.removeAttributeByKey((short) 3);
            b.removeAttributeByKey((short) 64);
            checkUpdate(b, (short) 83, StylesManager.convertLabelToAttr(styleLabel));
          }
          else if (StylesManager.isFontLabel(styleLabel)) {
            b.removeAttributeByKey((short) 83);
            b.removeAttributeByKey((short) 3);
            checkUpdate(b, (short) 64, styleLabel);
          }
          else
            return false;
        }
        // Operators take only font labels; a math variant label leaves them as they are.
        for (Box b:sAttribs.getOp()) { // because operators are not modified by sAttribs.set...
          if (StylesManager.isMathVariantLabel(styleLabel)) {
            // math variant labels are not applied to operators
          }
          else if (StylesManager.isFontLabel(styleLabel)) {
            b.removeAttributeByKey((short) 83);
            b.removeAttributeByKey((short) 3);
            checkUpdate(b, (short) 64, styleLabel);
          }
          else
            return false;
        }
        eq.requestFocus(); // need to set the focus at this time
        return true;
      }
      return false;
    }

    private boolean updateStyleToTokenElements(String styleLabel) {
      // Same guards and attribute steps as applyStyleToTokenElements, but italic and bold math
      // variant labels toggle against each box's current key-83 value, and focus is not requested
      // at the end.
      if (eq.haveSelection && !styleLabel.equals(INHERITED)) {
        eq.storeUndoInfo();
        for (Box b:sAttribs.getText()) { // for each token element
          BoxUtilities.resetUdata(b);
          if (StylesManager.isMathVariantLabel(styleLabel)) {
            String existingAttr = b.getAttributeAsString((short) 83);
            String correctedLabel = styleLabel;
            // Traced: italic on "bold-italic" gives "bold", on "bold" gives "bold italic", and on
            // "italic" or an empty value gives "normal". Bold on "bold" gives "normal" and on an
            // empty value gives "bold italic". Any other existing value, or any other label, keeps
            // the label unchanged. The new labels use spaces and pass through convertLabelToAttr,
            // while existing values are compared in hyphenated form.
            if (styleLabel.equals("italic")) {
              if (existingAttr.equals("italic") || existingAttr.equals("")) // turn off italic and set normal
                correctedLabel = "normal";
              else if (existingAttr.equals("bold-italic")) // turn off italic and set bold
                correctedLabel = "bold";
              else if (existingAttr.equals("sans-serif-italic")) // turn off italic and set sans-serif
                correctedLabel = "sans serif";
              else if (existingAttr.equals("sans-serif-bold-italic")) // turn off italic and set sans-serif bold
                correctedLabel = "sans serif bold";
              else if (existingAttr.equals("bold")) // turn on italic and set bold-italic
                correctedLabel = "bold italic";
              else if (existingAttr.equals("sans-serif")) // turn on italic and set sans-italic
                correctedLabel = "sans serif italic";
              else if (existingAttr.equals("bold-sans-serif")) // turn on italic and set bold-sans-italic
                correctedLabel = "sans serif bold italic";
            }
            else if (styleLabel.equals("bold")) {
              if (existingAttr.equals("bold")) // turn off bold and set normal
                correctedLabel = "normal";
              else if (existingAttr.equals("bold-italic")) // turn off bold and set italic
                correctedLabel = "italic";
              else if (existingAttr.equals("bold-sans-serif")) // turn off bold and set sans-serif
                correctedLabel = "sans serif";
              else if (existingAttr.equals("sans-serif-bold-italic")) // turn off bold and set sans-italic
                correctedLabel = "sans serif italic";
              else if (existingAttr.equals("italic") || existingAttr.equals("")) // turn on bold and set bold-italic
                correctedLabel = "bold italic";
              else if (existingAttr.equals("sans-serif")) // turn on bold and set bold-sans
                correctedLabel = "sans serif bold";
              else if (existingAttr.equals("sans-serif-italic")) // turn on bold and set bold-sans-italic
                correctedLabel = "sans serif bold italic";
            }
            b.removeAttributeByKey((short) 3);
            b.removeAttributeByKey((short) 64);
            checkUpdate(b, (short) 83, StylesManager.convertLabelToAttr(correctedLabel));
          }
          else if (StylesManager.isFontLabel(styleLabel)) {
            b.removeAttributeByKey((short) 83);
            b.removeAttributeByKey((short) 3);
            checkUpdate(b, (short) 64, styleLabel);
          }
          else
            return false;
        }
        for (Box b:sAttribs.getOp()) { // because operators are not modified by sAttribs.set...
          if (StylesManager.isMathVariantLabel(styleLabel)) {
            // math variant labels are not applied to operators
          }
          else if (StylesManager.isFontLabel(styleLabel)) {
            b.removeAttributeByKey((short) 83);
            b.removeAttributeByKey((short) 3);
            checkUpdate(b, (short) 64, styleLabel);
          }
          else
            return false;
        }
        return true;
      }
      return false;
    }

    protected boolean processControlShortcut(int keyCode, boolean shiftDown) {
      // Without ACS features every key goes to the superclass; with them, the keys below are
      // consumed and return true, and any other key falls through to the superclass.
      if (!DSIProductInfo.isACSFeaturesEnabled())
        return super.processControlShortcut(keyCode, shiftDown);

      switch (keyCode) {
        // Ctrl+Shift+M sends command 224 and Ctrl+M sends 226 through the one-argument
        // processCommandID.
        case KeyEvent.VK_M:
          if (shiftDown) {
            processCommandID(224);
          }
          else
            processCommandID(226);
          return true;
        // Plain Ctrl+minus inserts the minus sign and trims the next token; with Shift it only
        // inserts.
        case KeyEvent.VK_MINUS:
          if (shiftDown)
            insertEndashSymbol(false);
          else
            insertEndashSymbol(true);
          return true;
        case KeyEvent.VK_W:
          exitWindowWithOptions();
          return true;
        // With Shift, a Template.makeMFrac result is inserted under the cursor's parent. Without
        // it, the dialog's autoItalics field is flipped and applied, so the new setting is saved
        // on close, and a prompt naming the new default is shown with the value 5000.
        case KeyEvent.VK_SLASH: // toggle italic for single-character variables
          if (shiftDown)
            insertBoxFromToolbar(Template.makeMFrac(eq.getECursor().getParent(), eq), true);
          else {
            StructureEditorDialog.this.autoItalics = !StructureEditorDialog.this.autoItalics;
            setAutoItalics(StructureEditorDialog.this.autoItalics);
            if (StructureEditorDialog.this.autoItalics) {
              setPromptString(welmefen.resources.Messages.getString("make single-character variables {0} by default",
                "italic"), 5000);
            }
            else {
              setPromptString(welmefen.resources.Messages.getString("make single-character variables {0} by default",
                "roman"), 5000);
            }
          }
          return true;
        case KeyEvent.VK_B: // make bold
          if (shiftDown)
            insertBoxFromToolbar(Template.makeMSub(eq.getECursor().getParent(), eq), true);
          else
            processCommandID(227, "bold");
          return true;
        case KeyEvent.VK_I: // make italic
          if (shiftDown)
            insertBoxFromToolbar(Template.makeDefiniteIntegral(eq.getECursor().getParent(), eq), true);
          else
            processCommandID(227, "italic");
          return true;
      }
      return super.processControlShortcut(keyCode, shiftDown);
    }

    /**
     * Inserts a minus sign at the cursor, optionally removing the first
     * character of the following token.
     */
    private void insertEndashSymbol(boolean deleteNextToken) {
      // With a selection the shortcut is refused with a beep and a prompt, and nothing changes.
      if (eq.haveSelection) {
        Toolkit.getDefaultToolkit().beep();
        String message = welmefen.resources.Messages.getString("There is something selected, this shortcut is prohibited."); // i18n
        setPromptString(message, 5000);
        return;
      }

      // Undo state is stored before splitBox, so undo returns to the state before the split and
      // the insertion.
      eq.storeUndoInfo();
      eq.splitBox();
      Box box = eq.getECursor().getBox(); // this can be word
      Box parent = box.getParent();
      // At the start of a box the dash goes in front of it, and that box is also the next token;
      // otherwise the dash goes after it, and next is the following sibling, which may be null.
      Box next = eq.getECursor().isAtBegin() ? box : parent.getChild(box.getBoxID()+1);
      int insertPos = eq.getECursor().isAtBegin() ? box.getBoxID() : box.getBoxID()+1;
      MO dash = new MO(parent);
      dash.addData("&#x2212;");
      // Only a next box of type 2 is trimmed: its first data item is removed, and the box is
      // dropped if nothing is left. Example: cursor at the start of box 2 holding one item; box 2
      // is removed and the dash is inserted at index 2 in its place. With two items the box keeps
      // one and moves to index 3, behind the dash.
      if (deleteNextToken && (next != null) && (next.type == 2)) {
        next.removeData(0);
        if (next.getDataLength() <= 0)
          parent.removeChildAt(next.getBoxID());
      }
      parent.insertChildAt(dash, insertPos);
      // The cursor moves onto the new dash, then the equation is marked tainted, redrawn and given
      // focus.
      eq.getECursor().setBox(dash);
      setTainted(true);
      repaintAll();
      renewFocus();
    }

  }

  /**
   * Bound to Ctrl+W in the source editor when ACS features are on; it opens the same save prompt
   * as the close box.
   */
  private class CloseWindowAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    public CloseWindowAction() {
    }

    public void actionPerformed(ActionEvent ae) {
      exitWindowWithOptions();
    }
  }

}
