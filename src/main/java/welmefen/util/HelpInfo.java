package welmefen.util;

import java.awt.Desktop;
import java.awt.Window;
import java.io.File;
import java.util.Hashtable;

import javax.swing.JFileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import welmefen.app.EditorPanel;
import welmefen.resources.Messages;

/**
 * Where and how help is shown. All state is static and shared by every editor in the JVM.
 * <p>
 * Help types: 0 shows topics of a JavaHelp set by help ID; 1 shows HTML help pages, a page or a
 * directory on the local machine (the WebEQ installation, whose pages are named through a topic
 * map); {@link #EXTERNAL_BROWSER} (2) shows an HTML page given by URL; {@link #NO_HELP} shows
 * nothing. HTML help is shown by HelpFrame, in the applet's browser, through the configured help
 * executable or in the desktop browser, and falls back to a built-in help dialog.
 */
public class HelpInfo {

    private static final Logger logger = LoggerFactory.getLogger(HelpInfo.class);

    /**
     * Help type for an HTML help page given by URL and shown in a browser.
     */
    public static final int EXTERNAL_BROWSER = 2;

    /**
     * Help type that shows no help at all.
     */
    public static final int NO_HELP = 3;

    /**
     * JavaHelp topic shown when a caller gives no help ID, the main topic of the editors.
     */
    private static final String DEFAULT_JAVAHELP_ID = "O606";

    private static int helpType = 1;
    /**
     * HTML help location as it was set: a URL, or a file or directory path.
     */
    private static String helpURL = null;
    /**
     * Command line of a program that shows HTML help; "%1" in it stands for the page.
     */
    private static String helpExecutable = null;
    /**
     * Resource name of the JavaHelp set, e.g. "javahelp/style/MathFlow Style Editor.hs".
     */
    private static String javaHelpSet = null;
    /**
     * The JavaHelp object for javaHelpSetOfObject; made again when the help set changes.
     */
    private static JavaHelp javaHelp = null;
    private static String javaHelpSetOfObject = null;
    /**
     * Maps HTML help keys, such as "EditorMain", to pages relative to helpURL.
     */
    private static Hashtable<String, String> topicMap = null;
    /**
     * Path of the HTML help below the installation directory, and the name of that directory
     * used when asking the user for it.
     */
    private static String installDirOffset = null;
    private static String installDirPrompt = null;
    private static EditorPanel editorPanel = null;
    /**
     * -1 WebEQ editor, 0 simple, 1 style, 2 structure editor.
     */
    private static int editorType = -1;

    public static int getHelpType() {
        return helpType;
    }

    public static void setHelpType(int type) {
        helpType = type;
    }

    /**
     * Sets the help type with its location. For type 0 the location names the JavaHelp set; for
     * types 1 and 2 it is the HTML help page, directory or URL. For other types it is ignored.
     *
     * @param type the help type.
     * @param location help set name, or HTML help location.
     */
    public static void setHelpType(int type, String location) {
        helpType = type;
        if (type == 0) {
            javaHelpSet = location;
        } else if (type == 1 || type == EXTERNAL_BROWSER) {
            helpURL = location;
        }
    }

    public static String getHelpURL() {
        return helpURL;
    }

    public static void setHelpURL(String url) {
        helpURL = url;
    }

    public static String getHelpExecutable() {
        return helpExecutable;
    }

    /**
     * @param exe the command line, with "%1" standing for the page; null to use the desktop
     *        browser.
     */
    public static void setHelpExecutable(String exe) {
        helpExecutable = exe;
    }

    public static String getJavaHelpSet() {
        return javaHelpSet;
    }

    public static void setJavaHelpSet(String helpSet) {
        javaHelpSet = helpSet;
    }

    public static void setTopicMap(Hashtable<String, String> map) {
        topicMap = map;
    }

    public static void setInstallDirOffset(String offset) {
        installDirOffset = offset;
    }

    public static void setInstallDirPrompt(String prompt) {
        installDirPrompt = prompt;
    }

    /**
     * The panel whose applet and host window help is shown for.
     */
    public static void setEditorPanel(EditorPanel ep) {
        editorPanel = ep;
    }

    /**
     * @param type -1 WebEQ editor, 0 simple, 1 style, 2 structure editor.
     */
    public static void setEditorType(int type) {
        editorType = type;
    }

    /**
     * Returns the JavaHelp object of the current help set, loading the set on first use and
     * again whenever the help set has been changed since.
     */
    public static JavaHelp getJavaHelpObject() {
        if (javaHelp == null
                || (javaHelpSet == null ? javaHelpSetOfObject != null : !javaHelpSet.equals(javaHelpSetOfObject))) {
            javaHelp = new JavaHelp(editorPanel, javaHelpSet);
            javaHelpSetOfObject = javaHelpSet;
        }
        return javaHelp;
    }

    /**
     * The desktop, used to open pages in the default browser.
     */
    public static Desktop getDesktopObject() {
        return Desktop.getDesktop();
    }

    /**
     * Returns the URL of the main help page: the help location itself.
     */
    public static String getAbsoluteTopicURL() {
        return getAbsoluteTopicURL(null);
    }

    /**
     * Returns the URL of the HTML help page for key. A key in the topic map names a page relative
     * to the help location, e.g. "EditorMain" gives &lt;help dir&gt;/Editor/index.htm; any other
     * key gives the help location itself. Paths are made absolute file URLs. Returns null while no
     * help location is set.
     *
     * @param key HTML help key, or null for the main page.
     */
    public static String getAbsoluteTopicURL(String key) {
        if (helpURL == null) {
            return null;
        }
        String location = helpURL;
        String topic = (key != null && topicMap != null) ? topicMap.get(key) : null;
        if (topic != null && topic.length() > 0) {
            if (location.endsWith("/") || location.endsWith(File.separator)) {
                location = location + topic;
            } else {
                location = location + "/" + topic;
            }
        }
        return convertToURL(location);
    }

    /**
     * Turns a help location into URL form. A location that starts with a protocol, such as
     * "http:" or "file:", is kept, with spaces written as %20. Anything else is a file path,
     * relative ones against the working directory: "/opt/we/html/index.htm#top" gives
     * "file:/opt/we/html/index.htm#top".
     */
    public static String convertToURL(String location) {
        if (location == null) {
            return null;
        }
        // at least two letters before the colon, so a drive letter such as "C:" is a path
        if (location.matches("[A-Za-z][A-Za-z0-9+.\\-]+:.*")) {
            return location.replace(" ", "%20");
        }
        String fragment = "";
        int hash = location.indexOf('#');
        if (hash >= 0) {
            fragment = location.substring(hash);
            location = location.substring(0, hash);
        }
        return new File(location).toURI().toString() + fragment;
    }

    /**
     * Shows help for a dialog or window.
     *
     * @param w the window help is asked from; may be null.
     * @param javaHelpID topic of the JavaHelp set (type 0); empty for the main topic.
     * @param htmlKey HTML help key (other types); empty for the main page.
     */
    public static void launchHelp(Window w, String javaHelpID, String htmlKey) {
        if (helpType == NO_HELP) {
            return;
        }
        if (helpType == 0) {
            JavaHelp jh = getJavaHelpObject();
            if (jh.isHelpSetLoaded()) {
                String id = (javaHelpID == null || javaHelpID.length() == 0) ? DEFAULT_JAVAHELP_ID : javaHelpID;
                try {
                    jh.showID(id, "javax.help.MainWindow", "Main_Window", w);
                    return;
                } catch (Exception e) {
                    logger.error("Problem opening help topic {}", id, e);
                }
            }
            // without a usable help set, the HTML help (or the built-in dialog) is shown
        }
        if (helpType == 1 && (helpURL == null || helpURL.length() == 0)) {
            locateInstallation(w);
        }
        new HelpFrame(editorPanel, w, htmlKey);
    }

    /**
     * Asks the user for the installation directory when the HTML help lies in a known place
     * below it, and takes the help location from the answer.
     */
    private static void locateInstallation(Window w) {
        if (installDirOffset == null) {
            return;
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(Messages.getString("Please locate the {0} directory",
                installDirPrompt != null ? installDirPrompt : ""));
        if (chooser.showOpenDialog(w) == JFileChooser.APPROVE_OPTION) {
            File helpDir = new File(chooser.getSelectedFile(), installDirOffset);
            if (helpDir.isDirectory()) {
                helpURL = helpDir.getPath();
            } else {
                logger.warn("no help found in {}", helpDir);
            }
        }
    }
}
