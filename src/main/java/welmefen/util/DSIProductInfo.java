package welmefen.util;

import com.telberen.koij.SystemInfo;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import welmefen.constants.InfoConstants;
import welmefen.constants.OperatorDictionary;
import welmefen.editor.TemplateImageFactory;
import welmefen.resources.Messages;

/**
 * Provides extended info about the editor.  Hardcodes the application type
 * (publisher/editor), handling of the Arbortext epic
 * specific information, etc. 
 */
public class DSIProductInfo implements InfoConstants {

    /**
     * Preference file names. The Arbortext and XMetaL names get the host version appended, e.g.
     * ".mfeditorrc" with 5.3 gives ".mfeditorrc5.3".
     */
    public static final String MATHFLOW_EPIC_PREFFILE = ".mfeditorrc";
    public static final String MATHFLOW_XPP_PREFFILE = ".mfxpprc";
    public static final String WEBEQ_PUBLISHER_PREFFILE = ".wizardrc";
    public static final String WEBEQ_EDITOR_PREFFILE = ".editorrc";
    public static final String MATHFLOW_XMETAL_PREFFILE = ".mfxmetalrc";
    public static final String MATHFLOW_XMETAL_HOST_PREFFILE = ".mfxmhostrc";

    /** File for character map to use */
    public static String charMapFile = "";
    /** Custom dir path for epic */
    public static String epicCustomPath = "";
    /** XMetaL custom dir path */
    public static String xmetalCustomPath = "";
    /** XPP install dir path */
    public static String xppInstallPath = "";

    private static boolean acsFeaturesEnabled = false;
    private static float epicVersion;
    private static String img_attr = "altimg";
    private static String licenseSource;
    private static final Logger logger = LoggerFactory.getLogger(DSIProductInfo.class);
    /**
     * -1 means no product is selected; setVersionInfo resets it to -1 on an unknown code.
     */
    private static int product = -1;
    private static String secondLicenseSource;
    private static boolean useJavaRendering = false;
    private static String valign_attr = "altimg-valign";
    /**
     * Used in the XMetaL preference file names until setXMVersion parses another value.
     */
    private static float xmetalVersion = 4.5f;

    public static String getCharMapFile() {
        return charMapFile;
    }

    public static String getEpicCustomDir() {
        return epicCustomPath;
    }

    /**
     * Returns the best directory to use to store temporary files.
     * @return best directory to use for temporary files
     */
    public static String getEpicTempDir(String value) {
        // value must not be null. A non-empty value gets a trailing separator and is probed by
        // creating a file in it, so "/work/tmp" comes back as "/work/tmp/" when writable. An empty
        // or unusable value yields the system temp directory instead.
        if (!value.equals("")) {
             if (!value.endsWith(File.separator)) {
                value += File.separator;
            }
            File tempfile;
            try {
                tempfile = File.createTempFile("test", "tmp", new File(value));
                // The probe is deleted at once; only whether creation succeeded matters.
                tempfile.delete();
            } catch (IOException e) {
                logger.error("The directory '{}' cannot be used for temporary files", value, e);
                value = SystemInfo.getTempDirectory();
            }
        } else {
                value = SystemInfo.getTempDirectory();
         }
        return value;
    }

    public static float getEpicVersion() {
        return epicVersion;
    }

    public static String getImageFileAttr() {
        return img_attr;
    }

    public static String getLicenseSource() {
        return licenseSource;
    }

    /**
     * Returns the trimmed path of the operator dictionary.
     * @return operator dictionary path
     */
    public static String getOperatorDictionary() {
        return OperatorDictionary.getOpDictFile().trim();
    }

    public static int getProduct() {
        return product;
    }

    public static String getProductName(String productID) {
        // Matching ignores case. Any other ID throws IllegalArgumentException, and a null ID
        // throws NullPointerException.
        if (productID.equalsIgnoreCase("Simple")) {
            return "MathFlow Simple Editor";
        } else if (productID.equalsIgnoreCase("Style")) {
            return "MathFlow Style Editor";
        } else if (productID.equalsIgnoreCase("Structure")) {
            return "MathFlow Structure Editor";
        } else {
            throw new IllegalArgumentException("Bad product name");
        }
    }

    public static String getSecondLicenseSource() {
        return secondLicenseSource;
    }

    public static String getVAlignAttr() {
        return valign_attr;
    }

    public static String getXMetaLCustomDir() {
        return xmetalCustomPath;
    }

    public static float getXMVersion() {
        return xmetalVersion;
    }

    public static String getXppInstallDir() {
        return xppInstallPath;
    }

    /**
     * Returns whether or not the editor is in ACS mode. 
     */
    public static boolean isACSFeaturesEnabled() {
        return acsFeaturesEnabled;
    }

    /**
     * Returns a boolean, indicating whether Java rendering is enabled.
     * @return boolean
     */
    public static boolean isJavaRendering() {
        return useJavaRendering;
    }

    /**
     * Is the current product a locked down version of MathFlow?
     * @return true if the current product is a locked down version of
     * MathFlow
     */
    public static boolean isMathFlowProduct() {
        // These are the Arbortext, XMetaL and XPP codes of setVersionInfo; the WebEQ (1, 2) and
        // SDK (6) codes are not counted.
        return product == 3
                || product == 4
                || product == 5;
    }

    public static void setACSFeaturesEnabled(boolean b) {
        acsFeaturesEnabled = b;
        // Only enabling changes the image attribute; turning the flag off leaves "other" in place.
        if (acsFeaturesEnabled) {
            setImageFileAttr("other");
            // force regeneration of template images with new image cues
            TemplateImageFactory.resetCuesForACS();
        }
        logger.trace("ACS features enabled: {}", acsFeaturesEnabled);
    }

    public static void setCharMapFile(String path) {
        charMapFile = path;
        logger.trace("character map: '{}'", path);
    }

    public static void setEpicCustomDir(String path) {
        epicCustomPath = path;
        // This selects the Arbortext product, which builds the charmap path from epicCustomPath,
        // so the path must be assigned first.
        setVersionInfo(3, 0);
        logger.trace("Arbortext 'custom' directory: '{}'", path);
    }

    /**
     * Sets the Epic version info 
     * @param ev version number
     */
    public static void setEpicVersion(float ev) {
        epicVersion = ev;
        // set the name of the Epic preference file based on the Epic version
        ApplicationInfo.setPrefFileName(MATHFLOW_EPIC_PREFFILE + epicVersion);
        logger.trace("Abortext version: {}", ev);
    }

    /** sets the image file attribute */
    public static void setImageFileAttr(String ia) {
        img_attr = ia;
        logger.trace("image file attribute: '{}'", ia);
    }

    /**
     * Toggles the use of Java rendering.
     * @param  usejava  set to true to use Java rendering. 
     */
    public static void setJavaRendering(boolean usejava) {
        useJavaRendering = usejava;
        logger.trace("use Java rendering: {}", usejava);
    }

    public static void setLicenseSource(String licsrc) {
        licenseSource = licsrc;
        // The failover source is derived only while none is set. The first call fixes it, and
        // later calls keep it, as does an earlier setSecondLicenseSource. For example "lic.dat"
        // gives "lic-failover.dat" and "server" gives "server-failover". licsrc must not be null
        // here.
        if (secondLicenseSource == null) {
            int lastdot = licenseSource.lastIndexOf('.');
            if (lastdot < 0) {
                // no extension: append the suffix at the end
                setSecondLicenseSource(licenseSource + "-failover");
            } else {
                setSecondLicenseSource(licenseSource.substring(0, lastdot) + "-failover" + licenseSource.substring(lastdot));
            }
        }
        logger.trace("license source: '{}'", licsrc);
    }

    /**
     * Sets the operator dictionary file name. Overrides built-in
     * operator dictionary file name.
     * @param  path  absolute or relative path to operator dictionary
     */
    public static void setOperatorDictionary(String path) {
        // path must not be null; it is stored trimmed.
        OperatorDictionary.setOpDictFile(path.trim());
        logger.trace("operator dictionary: '{}'", path);
    }

    public static void setSecondLicenseSource(String licsrc) {
        secondLicenseSource = licsrc;
        logger.trace("second license source: '{}'", licsrc);
    }

    /** sets the vertical alignment attribute */
    public static void setVAlignAttr(String va) {
        valign_attr = va;
        logger.trace("vertical align attribute: '{}'", va);
    }

    /**
     * Computes the product details and
    * sets up the running parameters.
     * @param  product  the product
     */
    public static void setVersionInfo(int product, int version) {
        // Codes, per the log lines: 1 WebEQ Editor, 2 WebEQ Publisher, 3 Arbortext, 4 XMetaL, 5
        // XPP, 6 SDK. In every case version info from the jar wins, and the product-specific
        // setter runs only when the jar gives none.
        DSIProductInfo.product = product;
        switch (product) {
            case 1:
                logger.trace("setting version info: Webeq Editor");
                if (!VersionInfo.setVersionInfoFromJar(version)) {
                    VersionInfo.setWebEQVersionInfo(version);
                }
                HelpInfo.setHelpType(1);
                setWebEQHelpInfo(version);
                ApplicationInfo.setPrefFileName(WEBEQ_EDITOR_PREFFILE);
                break;

            case 2:
                logger.trace("setting version info: Webeq Publisher");
                if (!VersionInfo.setVersionInfoFromJar(version)) {
                    VersionInfo.setWebEQVersionInfo(version);
                }
                HelpInfo.setHelpType(1);
                setWebEQHelpInfo(version);
                ApplicationInfo.setPrefFileName(WEBEQ_PUBLISHER_PREFFILE);
                break;

            case 3:
                logger.trace("setting version info: MathFlow for Arbortext");
                if (!VersionInfo.setVersionInfoFromJar(version)) {
                    VersionInfo.setMFEpicVersionInfo(version);
                }
                setMFEpicApplicationInfo(version);
                // Products 3 to 5 also turn on lax foreign-attribute parsing and use the structure
                // editor JavaHelp set. WebEQ instead uses help type 1 with a topic map.
                ForeignAttributes.setLaxAttributeParsing(true);
                HelpInfo.setHelpType(0);
                HelpInfo.setJavaHelpSet("javahelp/structure/MathFlow Structure Editor.hs");
                break;

            case 4:
                logger.trace("setting version info: MathFlow for XMetaL");
                if (!VersionInfo.setVersionInfoFromJar(version)) {
                    VersionInfo.setMFXMetaLVersionInfo(version);
                }
                // This reads xmetalVersion, so setXMVersion must run before this call to affect
                // the preference file names.
                setMFXMetaLApplicationInfo(version);
                ForeignAttributes.setLaxAttributeParsing(true);
                HelpInfo.setHelpType(0);
                HelpInfo.setJavaHelpSet("javahelp/structure/MathFlow Structure Editor.hs");
                break;

            case 5:
                logger.trace("setting version info: MathFlow for XPP");
                if (!VersionInfo.setVersionInfoFromJar(version)) {
                    VersionInfo.setMFXppVersionInfo(version);
                }
                setMFXppApplicationInfo(version);
                ForeignAttributes.setLaxAttributeParsing(true);
                HelpInfo.setHelpType(0);
                HelpInfo.setJavaHelpSet("javahelp/structure/MathFlow Structure Editor.hs");
                break;

            case 6:
                logger.trace("setting version info: MathFlow SDK");
                if (!VersionInfo.setVersionInfoFromJar(version)) {
                    VersionInfo.setMFSDKVersionInfo(version);
                }
                // The SDK sets only the preference directory; help, file name and attribute
                // parsing keep their earlier state.
                ApplicationInfo.setPrefDir(ApplicationInfo.USER_HOME);
                break;

            default:
                logger.error("Error: Invalid product name specified {}", product);
                // After an unknown code, isMathFlowProduct returns false.
                DSIProductInfo.product = -1;
                break;
        }
    }

    public static void setXMetaLCustomDir(String path) {
        xmetalCustomPath = path;
        logger.trace("XMetaL 'custom' directory: '{}'", path);
    }

    public static void setXMVersion(String ev) {
        // On a parse failure the previous version (4.5 by default) is kept. A null string throws
        // NullPointerException, which is not caught.
        try {
            xmetalVersion = Float.parseFloat(ev);
        } catch (NumberFormatException e) {
            logger.error("error parsing '{}' as a float", ev, e);
        }
    }

    public static void setXppInstallDir(String path) {
        xppInstallPath = path;
        logger.trace("XPP install directory: '{}'", path);
    }

    /**
     * Sets the preferences directory for epic (the user home directory)
     * and the default character map file.
     * @param ver the version of epic
     */
    private static void setMFEpicApplicationInfo(int ver) {
        // A null user home becomes an empty path. A missing home directory only shows a dialog,
        // and the preference directory is still set to it. Any exception falls back to an empty
        // preference directory.
        String home = (ApplicationInfo.USER_HOME != null) ? ApplicationInfo.USER_HOME : "";
        try {
            File temp = new File(home);
            if (!temp.exists()) {
                ErrorHandler eh = new ErrorHandler(Color.lightGray);
                eh.print(Messages.getString("Can't write to directory:") + home);
                eh.setVisible(true);
            }

            ApplicationInfo.setPrefDir(home);
        } catch (Exception e) {
            ApplicationInfo.setPrefDir("");
            logger.error("error setting Arbortext application info", e);
        }

        // use the default charmap.txt in
        // <Arbortext custom dir>/lib/mathflow/auxiliary
        setCharMapFile(getEpicCustomDir() + "/lib/mathflow/auxiliary/charmap.txt");
    }

    private static void setMFXMetaLApplicationInfo(int ver) {
        String home = (ApplicationInfo.USER_HOME != null) ? ApplicationInfo.USER_HOME : "";
        try {
            File temp = new File(home);
            if (!temp.exists()) {
                ErrorHandler eh = new ErrorHandler(Color.lightGray);
                eh.print(Messages.getString("Can't write to directory:") + home);
                eh.setVisible(true);
            }

            ApplicationInfo.setPrefDir(home);
            // With the default version these are ".mfxmetalrc4.5" and ".mfxmhostrc4.5".
            ApplicationInfo.setPrefFileName(MATHFLOW_XMETAL_PREFFILE + xmetalVersion);
            ApplicationInfo.setHostPrefFileName(MATHFLOW_XMETAL_HOST_PREFFILE + xmetalVersion);
        } catch (Exception e) {
            ApplicationInfo.setPrefDir("");
            logger.error("error setting XMetaL application info", e);
        }
    }

    private static void setMFXppApplicationInfo(int ver) {
        String home = (ApplicationInfo.USER_HOME != null) ? ApplicationInfo.USER_HOME : "";
        try {
            File temp = new File(home);
            if (!temp.exists()) {
                ErrorHandler eh = new ErrorHandler(Color.lightGray);
                eh.print(Messages.getString("Can't write to directory:") + home);
                eh.setVisible(true);
            }

            ApplicationInfo.setPrefDir(home);
            // Unlike Arbortext and XMetaL, the XPP file name carries no version.
            ApplicationInfo.setPrefFileName(MATHFLOW_XPP_PREFFILE);
        } catch (Exception e) {
            ApplicationInfo.setPrefDir("");
            logger.error("error setting XPP application info", e);
        }
    }

    // map help topic ids to their help file paths in a Hashtable for efficient lookup
    private static void setWebEQHelpInfo(int ver) {
        Hashtable<String, String> docsRefs = new Hashtable<String, String>(20);
        docsRefs.put("EditorMain", "Editor/index.htm");
        docsRefs.put("CommonProp", "Editor/index-cp.htm");
        docsRefs.put("ActionProp", "Editor/index-ap.htm");
        docsRefs.put("FontProp", "Editor/index-fp.htm");
        docsRefs.put("OpProp", "Editor/index-op.htm");
        docsRefs.put("LayoutProp", "Editor/index-lp.htm");
        docsRefs.put("MatrixProp", "Editor/index-mp.htm");
        docsRefs.put("AppletOption", "Editor/index-aep.htm");
        docsRefs.put("GeneralPreference", "Editor/index-tp.htm");
        docsRefs.put("ImageOption", "Editor/index-iep.htm");
        docsRefs.put("ImageTagOption", "Editor/index-itep.htm");
        docsRefs.put("InsertSymbol", "Editor/index-insertS.htm");
        docsRefs.put("InsertMatrix", "Editor/index-insertT.htm");
        docsRefs.put("InsertMMultiscripts", "Editor/index-insertMulti.htm");
        docsRefs.put("InsertMSpace", "Editor/index-insertMSpace.htm");
        docsRefs.put("MSpaceProp", "Editor/index-msprops.htm");
        docsRefs.put("MathMLExportOption", "Editor/index-mep.htm");

        docsRefs.put("PublisherMain", "Publisher/index.htm");
        docsRefs.put("PublisherAppletOptions", "Publisher/index-mvo.htm");
        docsRefs.put("PublisherGeneralOptions", "Publisher/index-ao.htm");
        docsRefs.put("PublisherImageOptions", "Publisher/index-io.htm");
        docsRefs.put("PublisherTranslationOptions", "Publisher/index-to.htm");

        docsRefs.put("CustomizeToolbar", "programs/Editor/toolbar.html#CustomizeToolbar");
        HelpInfo.setTopicMap(docsRefs);

        // The offset is the version followed by classes, welmefen and html, joined with
        // FILE_SEPARATOR.
        HelpInfo.setInstallDirOffset(VersionInfo.getVersion() + ApplicationInfo.FILE_SEPARATOR
                + "classes" + ApplicationInfo.FILE_SEPARATOR + "welmefen" + ApplicationInfo.FILE_SEPARATOR + "html");

        HelpInfo.setInstallDirPrompt("installation");

        String help = "welmefen" + ApplicationInfo.FILE_SEPARATOR + "html";
        // get the current runtime class loader
        ClassLoader cl = DSIProductInfo.class.getClassLoader();

        // set helpurl to the full path of css/html help file for WebEQ
        // get the URL of the resource named "welmefen/html" from the loader
        URL hsURL = cl.getResource(help);
        // getResource returns null when the resource is not on the class path; the help URL then
        // stays unchanged.
        if (hsURL != null) {
            // get the filename from the URL
            HelpInfo.setHelpURL(hsURL.getPath());
        } 
    }
}
