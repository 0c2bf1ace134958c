package com.telberen.mathflow.sdk.editor;

import com.telberen.koij.SystemInfo;
import com.telberen.mathflow.sdk.license.LicenseConstants;
import com.telberen.mathflow.sdk.license.LicenseException;
import com.telberen.mathflow.sdk.license.LicenseInterface;
import com.telberen.mathflow.sdk.license.LicenseSource;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import welmefen.app.Handler;
import welmefen.app.SimpleConfigurationInfo;
import welmefen.constants.UIConstants;
import welmefen.editor.SimpleEditorJMenu;
import welmefen.fonts.FontBroker;
import welmefen.resources.Messages;
import welmefen.symfonts.GIFData;
import welmefen.util.ApplicationInfo;
import welmefen.util.BoxUtilities;
import welmefen.util.DSIProductInfo;
import welmefen.util.EquationUtilities;
import welmefen.util.MathFlowStandardButton;
import welmefen.util.OptionsInfo;

/**
 * Modal-style editor window; the host reads the outcome from getCallbackInfo after the frame
 * closes. Constructors throw LicenseException before any UI is built when the license check fails.
 */
public class SimpleEditorFrame extends JFrame implements LicenseConstants {

    private static final long serialVersionUID = 1L;

    private Handler handler;
    private Object host;
    private LicenseSource licenseSource;
    private welmefen.app.SimpleEditorPanel editorPanel;
    private SimpleEditorJMenu editorMenu;
    private SimpleEditorAboutBox aboutBox;
    private String toolbarName = "#standard";

    /**
     * Starts as NO_LICENSE; checkLicense changes it to -1 on success, and OK, Cancel or closing
     * set CANCELED or COMPLETED.
     */
    private int callbackInfo = NO_LICENSE;

    /** The user clicked cancel, the user clicked OK but the editor is empty, or the window was closed (it is treated as OK) */
    public static final int CANCELED = 0;
    /** The user clicked OK and the editor was not empty */
    public static final int COMPLETED = 1;
    /** There was a problem with the License */
    public static final int NO_LICENSE = 2;

    private String errorString = "";
    private String lastSend;
    private String sendInterval;
    private Long userTime;

    private OptionsInfo options;
    private SimpleConfigurationInfo configInfo;

    private static final String PREF_FILEDIR = ApplicationInfo.USER_HOME;
    private static final String PREF_FILENAME = ".simplerc1";
    /**
     * Shared by every frame built without an explicit OptionsInfo, so they all read and write the
     * same preference file in the user's home directory.
     */
    private static final OptionsInfo DEFAULT_OPTIONS =
            new OptionsInfo(PREF_FILEDIR + File.separatorChar + PREF_FILENAME);
    private static final SimpleConfigurationInfo DEFAULT_CONFIG = new SimpleConfigurationInfo();

    private boolean shouldCallNotify = true;
    /**
     * Passed to GIFData.setInts together with imageData; the two are used as a pair.
     */
    private int numBytes = 1525;

    private int[] imageData = {-943077704, -1176395648, -1602193536, -2139062144, -2147292288, 217612293, -291894533, -1526071936, 99848705, -206758901,
            -1710162511, 285454347, 9177082, -1408631128, 66831907, 383330591, -1206384453, 369668109, 45353218, -1190459935, 690153004, 651503131, -1190066520, 167622927, 79827722, -937946431,
            235403315, 787099175, -786163777, 403356949, 179179012, -904589860, 589156640, 432214285, -836363774, 909242161, 768418069, -1038479183, 235321102, 63443466, -483974451, 504873513,
            454311997, 171784685, 757718567, 549525518, -1156379939, 521795886, 717494288, -1205266148, 1161950512, 753544232, -904063817, 268807434, 47783191, -433840132, 841856791, 237324358,
            -113954361, 437435666, 166011678, -299293433, 926158908, 951388676, -1239346887, 1414725947, 938881839, -231789386, 218539529, 15279650, -232184320, 841884743, 1126778692, -1105719366,
            554836547, 1077367120, 272973762, 353358358, 267463978, 306002238, 1380986186, 1210992197, 843729169, 1060903233, 1040529973, -231658062, 168143113, 19022143, 1297635641, 1330497049,
            304760131, 1230329547, 403699249, 770189860, -517792487, 1010455898, 1529825349, -147904087, 335750720, 1078089045, -214749469, 707120411, 380504836, -954855412, 892554838, 1497519186,
            843597769, 470843401, -175306246, -1190328555, 909465438, 1598576472, -450156847, 488025613, 15346469, -1054927717, 251896337, 95490314, 53752119, 1229571350, 210701569, -148364199,
            1583302229, 1455429386, 188298997, 841855772, 210768640, -2146566975, 571753297, 1367345146, 53357582, 993561363, -22343161, -1123219650, 1313710096, 130423571, 1448828406, 875536406,
            68696633, 1381521935, 1077707796, 5002325, -786097871, 1111692352, 1005597740, -1508243321, 201111571, 212471302, -1105916670, 707202608, 787361575, -903669888, 318406666, -79736753,
            1028344978, 234811428, 569912105, -937422022, 1212786190, 78910475, -433577283, 487532353, 1052448525, -2146964835, 268718678, 1461665338, -954264658, 285573375, -324726268, 709050808,
            403547417, 118503476, 558121490, 1111426365, 941375293, -1425079936, 233817122, 330174985, -1340864096, 251850280, 521748029, 356334580, 740811297, 429589495, -753002243, 757710106,
            296096002, -1240200064, -2139062144, -2139062144, -2139062144, -2139062144, -2139062144, -2139062144, -2139062144, -2136901244, -2122284928, -2136178560, -2139053952, -1602191224, 2139128708,
            -1066385278, 110408698, 1946706469, 566481808, -211426735, -866506513, 195854680, -1476345726, -2003321304, 543261577, 313518290, -1504512950, 1428756297, 483214214, -837077491,
            -1685346296, 8471562, -1699409720, -2129459570, -1614875532, 685394676, -1927810988, 1348557880, -1073609584, -1762886456, -1297757043, -1778543379, 1242661779, 652197070, -1730567378,
            -986044005, -1478193087, 1652986016, -735696719, 1659326882, -738164309, 1002622277, 950933344, 1184715042, -1374639415, 1445765442, -927884577, 858917154, 651063750, -1834749820, 971056010,
            465239962, -244175668, -619908534, -1125124927, -704029258, -1268598766, 613510690, -310167911, 278779656, -1868650816, -1535019992, 1394399216, 734599118, -60616543, -700180360, -1991650390,
            -665834537, 2134871749, 201703658, -1090949230, -566465365, -681816943, 75420588, -623050695, -1476467448, 465637840, 830907445, 613551358, 2079946310, -1680815982, -1980891032, -1563652529,
            -1540841311, 219738113, -1405732686, 1286622164, -392045329, -455030900, -1750847093, -1320435485, 1292372541, 805930400, 809618353, -557546589, -595211134, -905066216, 37792955, -836419196,
            -1026547190, -1399884574, -871253783, -1601927404, 79857035, -2010348955, -963802911, -945837560, 40218075, -2102377326, -1519619903, -1683911511, 465142436, -1608323957, -1397635437,
            -144907967, -1462092247, 8662160, -676885287, 273794700, 353423901, -1318370141, 367496164, -2134666780, 2080376728, 1028253260, -1190770477, 266833212, 1619104216, 2087764894, -1361259958,
            707098866, 1286671480, 1229114760, -852454451, -1140193862, -1433151080, -507208187, 407177945, -411209013, -1340947229, -994348188, -2129164645, 1075889041, -840380026, -1661298670, -911811988,
            818124505, -1327298402, -99585212, -1760184309, -1820222700, -524120901, -1204746855, -244518584, -1591778293, 1262418796, -242372868, 73535159, -743329663, -2022740256, 1150540828, -1593337592,
            -1058240864, 4719052, -1695989679, 1303705660, -1013985658, -1262435961, -1488437181, -1849166767, 1167895651, 1622322224, 882914124, 1580764367, -444560144, 8623608, 165790, -729791152, -997237430,
            1372052449, -2053010626, -2125487461, -2054913861, -2139062144, -2139062144, -2139062144};

    /**
     * A constructor with default values
     * 
     * @see com.telberen.mathflow.sdk.license.LicenseInterface
     * 
     * @param host handle to host application 
     * @param licenseString the license string
     * @param licenseType the license type
     */
    public SimpleEditorFrame(Object host, String licenseString, int licenseType) throws LicenseException {
        this(host, licenseString, licenseType, DEFAULT_CONFIG, DEFAULT_OPTIONS);
    }

    /**
     * A constructor with default values
     * 
     * @param host handle to host application
     * @param licenseString the license string
     * @param licenseType the license type
     * @param configInfo object that describes the configuration of this SimpleEditor
     */
    public SimpleEditorFrame(Object host, String licenseString, int licenseType, SimpleConfigurationInfo configInfo) throws LicenseException {
        this(host, licenseString, licenseType, configInfo, DEFAULT_OPTIONS);
    }

    /**
     * A constructor with default values
     * 
     * @param host handle to host application
     * @param licenseString the license string
     * @param licenseType the license type
     * @param options for the editor
     */
    public SimpleEditorFrame(Object host, String licenseString, int licenseType, OptionsInfo options) throws LicenseException {
        this(host, licenseString, licenseType, DEFAULT_CONFIG, options);
    }

    /**
     * Constructor for SimpleEditorFrame accepting all of the arguments
     * 
     * @param host handle to host application
     * @param licenseString the license string
     * @param licenseType the license type
     * @param configInfo object that describes the configuration of this SimpleEditor
     * @param options for the editor
     */
    public SimpleEditorFrame(Object host, String licenseString, int licenseType, SimpleConfigurationInfo configInfo, OptionsInfo options) throws LicenseException {
        // Fields are assigned before checkLicense and init, because initUI and createEditorPanel
        // read configInfo.
        this.host = host;
        this.configInfo = configInfo;
        this.options = options;
        // Sets the product version only when none has been set yet, so a value set earlier in the
        // process is kept.
        if (DSIProductInfo.getProduct() == -1) {
            DSIProductInfo.setVersionInfo(6, 0);
        }
        licenseSource = new LicenseSource(licenseString, licenseType);
        // Throws on any non-success status, so init never runs for an unlicensed frame.
        checkLicense(licenseSource);
        init();
    }

    /**
     * Checks the license by examining the constructor arguments
     * 
     */
    private void checkLicense(LicenseSource licenseSource) throws LicenseException {
        int licenseStatus;
        licenseStatus = licenseSource.getLicenseInstance().getLicenseStatus("SimpleEditor");

        switch (licenseStatus) {
            // Success. -1 is none of CANCELED, COMPLETED or NO_LICENSE, so while the editor is
            // open getCallbackInfo returns -1.
            case 3:
                callbackInfo = -1;
                return;
            case 0:
                callbackInfo = NO_LICENSE;
                errorString = Messages.getString("The license for {0} is invalid", "Simple Editor") + "\n";
                // throw an exception
                LicenseException einv = new LicenseException(errorString, 0);
                throw einv;
            // Checkout failure uses exception code 0, the same as an invalid license.
            case 2:
                callbackInfo = NO_LICENSE;
                errorString = Messages.getString("The license for {0} could not be checked out", "Simple Editor") + "\n";
                // throw an exception
                LicenseException enav = new LicenseException(errorString, 0);
                throw enav;
            // Every other status, known or unknown, is reported as expired with exception code 1.
            default:
                callbackInfo = NO_LICENSE;
                errorString = Messages.getString("The license for {0} has expired", "Simple Editor") + "\n";
                // throw an exception
                LicenseException eexp = new LicenseException(errorString, 1);
                throw eexp;
        }
    }

    /**
     * Performs initialization of static singleton objects.
     */
    private void init() {
        if (callbackInfo == NO_LICENSE) {
            return;
        }

        // OS_NAME is compared in lower case, so the Windows menu font and colour are applied only
        // when it starts with "windows".
        if (SystemInfo.JAVA_NUMERICAL_VERSION >= 1.2 && SystemInfo.OS_NAME.startsWith("windows")) {
            UIConstants.initWindowsMenuFont();
            UIConstants.initWindowsMenuColor();
        }

        FontBroker.setFontMappingFile(ApplicationInfo.getPrefDir() + "FontMapping.opt");
        FontBroker.setFontModel(FontBroker.PREFER_SYSTEM_FONTS);

        // The handler must exist before initUI, because createEditorPanel passes it to the panel.
        handler = new Handler();
        handler.setParameters(this, null);

        readExportOptions();

        initUI();
    }

    /**
     * Creates the user interface for the simple editor.
     */
    private void initUI() {
        setTitle("MathFlow Simple Editor");

        setIconImage(loadImageFromData());
        setFont(UIConstants.EDITOR_FONT);
        setBackground(UIConstants.MAIN_PANEL_BACKGROUND);

        Container contentpane = getContentPane();

        editorPanel = createEditorPanel();
        // The field is replaced by what getContentPane returns, cast to SimpleEditorPanel; an
        // overriding createEditorPanel must return a panel whose getContentPane gives a
        // SimpleEditorPanel, or this throws ClassCastException.
        editorPanel = (welmefen.app.SimpleEditorPanel) editorPanel.getContentPane(this);
        editorPanel.setHost(host);
        editorPanel.setToolbarNameAndConfig(toolbarName, null);
        getContentPane().add(editorPanel, "Center");

        JPanel buttonPanel = createButtonPanel();
        contentpane.add(buttonPanel, "South");

        if (configInfo.getMenuBarIncluded()) {
            // This is a JVM-wide Swing setting: every later popup in the process becomes
            // heavyweight, not just this frame's menus.
            JPopupMenu.setDefaultLightWeightPopupEnabled(false);
            editorMenu = new SimpleEditorJMenu(this, editorPanel);
            editorMenu.initMenu(UIConstants.MENU_FONT);
            editorPanel.setEditorMenu(editorMenu);
        }

        // Insets are added to the width so the content area stays 698 pixels wide whatever the
        // window border; with left and right insets of 4, the frame is 706 wide. The height of 400
        // gets no insets.
        int leftInset = getInsets().left;
        int rightInset = getInsets().right;
        setSize(698 + leftInset + rightInset, 400);

        Dimension sd = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension md = getSize();
        // Centres on the screen: a 1920x1080 screen and a 706x400 frame give (607, 340).
        setLocation((sd.width - md.width) / 2, (sd.height - md.height) / 2);

        addMouseListener(new MouseAdapter() {

            public void mouseEntered(MouseEvent e) {
                editorPanel.hideToolbarSubMenus();
            }
        });

        addComponentListener(new EFCAdapter());
        addWindowListener(new EFWAdapter());
        // The default close is disabled so that closing always runs EFWAdapter.windowClosing,
        // which checks the license in and writes the options.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    }

    /**
     * Creates an editor panel. Override to use your own editor panel.
     */
    protected welmefen.app.SimpleEditorPanel createEditorPanel() {
        return new MySimpleEditorPanel(handler, configInfo);
    }

    /**
     * Creates a panel with OK and Cancel buttons.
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
     * Sets the visibility of this frame.
     * 
     * @param b <code>true</code> (to make this editor visible) or <code>false</code>
     */
    @Override
    public void setVisible(boolean b) {
        if (b) {
            // An unlicensed frame shows the stored error message instead of opening.
            if (callbackInfo == NO_LICENSE) {
                JOptionPane.showMessageDialog(this, errorString, Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            super.setVisible(true);
            toFront();

            // The panel's first-show work runs only on the first setVisible(true), not on later
            // shows.
            if (shouldCallNotify) {
                editorPanel.notifyComponentShown();
                editorPanel.updateAll();
                editorPanel.renewFocus();
                shouldCallNotify = false;
            }

            // Cleared on every show, so undo cannot step back past content set before showing, for
            // example by setMathML.
            clearUndoStack();

            Clipboard clipboard = editorPanel.getSystemClipboard();
            // Paste is disabled when there is no system clipboard or it holds no contents.
            if ((clipboard == null) || (clipboard.getContents(null) == null)) {
                editorPanel.disablePasteMenu();
            }
        } else {
            super.setVisible(false);
        }
    }

    // EVENT HANDLERS

    void cancelButtonActionPerformed() {
        editorPanel.returnToNormalMode();
        callbackInfo = CANCELED;
        closeEditorWindow();
    }

    void okButtonActionPerformed() {
        editorPanel.returnToNormalMode();
        // An empty equation is reported as CANCELED even though OK was clicked.
        if (EquationUtilities.isEquationEmpty(editorPanel.getMathMLDocument())) {
            callbackInfo = CANCELED;
        } else {
            callbackInfo = COMPLETED;
        }
        closeEditorWindow();
    }

    /**
     * Every close path (OK, Cancel, window close, Quit) comes here: the license is checked in,
     * then options are written, then the frame is disposed.
     */
    protected void closeEditorWindow() {
        // Release license
        LicenseInterface license = licenseSource.getLicenseInstance();
        if (license != null) {
            license.checkInLicense("SimpleEditor");
        }

        writeExportOptions();
        dispose();
    }

    /**
     * Each field is overwritten only when its key exists; a stored userTime that is not a number
     * is taken as a missing one.
     */
    protected void readExportOptions() {
        if (options != null) {
            options.readOptions();
            String value;
            value = options.getOption("lastSend");
            if (value != null) {
                lastSend = value;
            }
            value = options.getOption("sendInterval");
            if (value != null) {
                sendInterval = value;
            }
            value = options.getOption("userTime");
            if (value != null) {
                try {
                    userTime = new Long(Long.parseLong(value));
                } catch (NumberFormatException nfe) {
                    userTime = new Long(Calendar.getInstance().getTimeInMillis() / 1000L);
                }
            } else {
                // A missing userTime falls back to the current time in whole seconds.
                userTime = new Long(Calendar.getInstance().getTimeInMillis() / 1000L);  // seconds since the epoch
            }

        }
    }

    protected void writeExportOptions() {
        if (options != null) {
            // The stored options are cleared first, so only the three keys below remain in the
            // file after writing.
            options.clearOptions();
            if (lastSend != null) {
                options.setOption("lastSend", lastSend);
            } else {
                // With no lastSend the current date is stored as yyyy-MM-dd.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                options.setOption("lastSend", df.format(Calendar.getInstance().getTime()));
            }
            if (sendInterval != null) {
                options.setOption("sendInterval", sendInterval);
            } else {
                options.setOption("sendInterval", "30");
            }
            if (userTime != null) {
                options.setOption("userTime", userTime.toString());
            } else {
                options.setOption("userTime", new Long(Calendar.getInstance().getTimeInMillis() / 1000L).toString());
            }

            boolean b = options.writeOptions();
            // A failed write only shows an error dialog; closeEditorWindow still disposes the
            // frame afterwards.
            if (!b) {
                String message = Messages.getString("Can't save preference file: {0}", options.getFile());
                JOptionPane.showMessageDialog(this, message, Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Get the equation image rendered at the specified point size
     * 
     * @param pointsize	the point size of the equation
     * @param bgcolor the background color of the image to return
     * 
     * @return the equation image, or null if there is no license
     */
    public Image getEquationImage(int pointsize, String bgcolor) {
        // Unlicensed frames return null instead of rendering.
        if (callbackInfo == NO_LICENSE) {
            return null;
        }
        return editorPanel.getEquationImage(pointsize, bgcolor);
    }

    /**
     * Get the equation image rendered at the specified point size and resolution
     * 
     * @param pointsize	the point size of the equation
     * @param dpi	resolution for the image
     * @param foreground	foreground color
     * @param background	background color
     * @param halignment	horizontal alignment within the image
     * @param valignment	vertical alignment within the image
     * @param border	border of the image
     * @param breakwidth	line break width
     * @param width		width of the image
     * @param height	height of the image
     * @return		the equation image, or null if there is no license
     */
    public Image getEquationImage(int pointsize, int dpi, String foreground, String background, String halignment, String valignment, int border, int breakwidth, int width, int height) {
        if (callbackInfo == NO_LICENSE) {
            return null;
        }

        return editorPanel.getEquationImage(pointsize, dpi, foreground, background, halignment, valignment, border, breakwidth, width, height);
    }

    /**
     * Return the MathML markup (formatted) as determined by the given flags.
     * 
     * @param markupType	the markup type
     * @param formatLevel	the format level
     * @param namespaceAttr	1 if the namespace attribute is present
     * @param namespacePrefix the namespace prefix
     * @param characterType the character type
     * 
     * @return 		the MathML markup derived from the current equation as specified by the flags, or an empty string if there is no license
     */
    public String getFormattedMathML(int markupType, int formatLevel, int namespaceAttr, String namespacePrefix, int characterType) {
        if (callbackInfo == NO_LICENSE) {
            return "";
        }
        // Only 1 turns the namespace attribute on; any other value, such as 0 or 2, turns it off.
        boolean nsattr = (namespaceAttr == 1) ? true : false;
        return EquationUtilities.getFormattedMathML(editorPanel.getMathMLDocument(), markupType, formatLevel, nsattr, namespacePrefix, characterType, false);
    }

    /**
     * Sets the initial MathML markup data to be used in the editor.
     * 
     * @param mathml MathML markup
     */
    public void setMathML(String mathml) {
        if (callbackInfo == NO_LICENSE) {
            return;
        }
        editorPanel.setMathML(mathml);
    }

    /**
     * Sets the toolbar markup of the editor.
     */
    public void setToolbarMarkup(String toolbarMarkup) {
        editorPanel.setToolbarString(toolbarMarkup);
    }

    /**
     * @return the preferred WIDTH in pixels of this editor at the specified point size.
     */
    public int getPreferredWidthAt(int pointSize) {
        // The point size is converted with screenToInternalDPI before the panel measures; the same
        // applies to the height and ascent below.
        return editorPanel.getPreferredWidth(BoxUtilities.screenToInternalDPI(pointSize));
    }

    /**
     * @return the preferred HEIGHT in pixels of this editor at the specified point size.
     */
    public int getPreferredHeightAt(int pointSize) {
        return editorPanel.getPreferredHeight(BoxUtilities.screenToInternalDPI(pointSize));
    }

    /**
     * @return the preferred ascent in pixels of this editor at the specified point size.
     */
    public int getPreferredAscentAt(int pointSize) {
        return editorPanel.getPreferredAscent(BoxUtilities.screenToInternalDPI(pointSize));
    }

    /**
     * @return how the editor was closed: CANCELED, COMPLETED or NO_LICENSE
     */
    public int getCallbackInfo() {
        return callbackInfo;
    }

    protected void clearUndoStack() {
        editorPanel.eqClearUndoInfo();
        editorPanel.disableUndoMenu();
    }

    protected void showAboutBox() {
        // The about box is created on first use and reused afterwards.
        if (aboutBox == null) {
            aboutBox = new SimpleEditorAboutBox(this);
        }

        Rectangle r1 = getBounds();
        Rectangle r2 = aboutBox.getBounds();
        // Centres the about box over the frame's current bounds.
        aboutBox.setLocation(r1.x + (r1.width - r2.width) / 2, r1.y + (r1.height - r2.height) / 2);
        aboutBox.setVisible(true);
    }

    private Image loadImageFromData() {
        GIFData gd = new GIFData();
        gd.setInts(imageData, numBytes);
        Image image = gd.getImage();
        try {
            MediaTracker tracker = new MediaTracker(this);
            tracker.addImage(image, 0);
            // Blocks until the image data is decoded, so the frame icon is complete when set.
            tracker.waitForID(0);
        } catch (InterruptedException e) {
        }
        return image;
    }

    public void setDefaultStatus(String msg) {
        handler.setDefaultStatus(msg);
    }

    /**
     * Sets the default font for the SimpleEditor based on the family name, size, and foreground/background colors
     */
    public void setDefaultEquationStyle(String fontname, int size, String fgcolor, String bgcolor) {
        editorPanel.setDefaultEquationStyle(fontname, size, fgcolor, bgcolor);
    }

    /**
     * Sets the default font 
     */
    public void setDefaultEquationFont(Font f) {
        FontBroker.setDefaultFont(f);
        // The panel's point size follows the font's size; f must not be null.
        editorPanel.setPointSize(f.getSize());
    }

    /**
     * Returns the screen font size used in the simple editor
     */
    public int getScreenFontSize() {
        return editorPanel.getScreenFontSize();
    }

    // INNER CLASSES

    private class EFCAdapter extends ComponentAdapter {

        public void componentResized(ComponentEvent e) {
            editorPanel.repaintAll();
        }

        /**
         * Toolbar submenus and the about box are hidden, not moved, when the frame moves.
         */
        public void componentMoved(ComponentEvent e) {
            editorPanel.hideToolbarSubMenus();
            if (aboutBox != null && aboutBox.isShowing()) {
                aboutBox.setVisible(false);
            }
        }
    }

    private class EFWAdapter extends WindowAdapter {

        public void windowClosing(WindowEvent e) {
            // Closing the window counts as OK: the result is COMPLETED, or CANCELED when the
            // equation is empty.
            okButtonActionPerformed();
        }

        public void windowDeiconified(WindowEvent e) {
            if (editorPanel != null) {
                editorPanel.renewFocus();
            }
        }
    }

    // This class replaces SimpleEditorPanel to intercept
    // menu commands "Quit" and "About".
    private class MySimpleEditorPanel extends welmefen.app.SimpleEditorPanel {

        private static final long serialVersionUID = 1L;

        MySimpleEditorPanel(Handler handler, SimpleConfigurationInfo configInfo) {
            super(handler, configInfo);
        }

        /**
         * The Quit menu command behaves like the OK button.
         */
        public void eqQuit() {
            SimpleEditorFrame.this.okButtonActionPerformed();
        }

        /**
         * The About menu command opens this frame's about box.
         */
        protected void showAboutBox() {
            SimpleEditorFrame.this.showAboutBox();
        }
    }
}
