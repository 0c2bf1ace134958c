/*
 * Holds process-wide settings in static fields: user and Java paths read from system properties at
 * class load, the preference directory, the names of preference and data files, and licensee
 * details. setPrefDirFromURL, setUserHomeDirectory and setMyPrefDir all set the preference
 * directory through setPrefDir. Once setMyPrefDir has run, the other two no longer change it. The
 * remaining members are plain setters and getters with no checks.
 */
package welmefen.util;

import com.telberen.koij.SystemInfo;

import java.awt.Color;
import java.io.File;

import welmefen.resources.Messages;

/**
 * Used to set and store and information used by application to determine
 * operating system-specific information.
 */
public class ApplicationInfo {
    public static final String FILE_SEPARATOR = System.getProperty("file.separator");
    public static final String PATH_SEPARATOR = System.getProperty("path.separator");
    public static String USER_NAME = "";
    public static String JAVA_HOME = "";
    public static String USER_HOME = "";

    //preference files
    private static String prefDir = "";
    private static String prefFileName = ".mfeditorrc";
    private static String prefHostFileName = ".mfxmhostrc";
    private static String stylesFileName = ".mfstyles";
    private static String functionsFileName = ".mffunctions";
    private static String attrsFileName = ".mfattributes";
    private static String opsDictFileName = ".mfopdict";

    //licensee info
    private static String licenseeName = "";
    private static String licenseeOrg = "";
    private static String regKey = "";
    private static boolean evalEdition = false;
    private static String expireDate = "";

    static {
        try {
            // On platforms other than Windows these values end with the file separator, so a user
            // name of "bob" becomes "bob/".
            USER_NAME = normalizePath(System.getProperty("user.name"));
            JAVA_HOME = normalizePath(System.getProperty("java.home"));
            USER_HOME = normalizePath(System.getProperty("user.home"));
        } catch (Exception securityException) {
            //already been initialized to empty string
        }
    }

    /**
     * Lock flag: while it is true, setPrefDir ignores every call, so only setMyPrefDir can change
     * prefDir.
     */
    private static boolean myPrefDirSet = false;

    /**
     * Turns a file URL into a directory path and creates the directory if it is absent; url must
     * be non-null. If the URL has no file: scheme, or the directory can't be made,
     * USER_HOME/preferences/USER_NAME is used instead, after an error dialog when creation failed.
     */
    public static void setPrefDirFromURL(String url) {
        String temp = null;
        int index = url.toLowerCase().indexOf("file://");
        if (index > -1) {
            temp = url.substring(index + 7);
            if (SystemInfo.OS_NAME.startsWith("windows") &&
                temp.charAt(0) == '/')
                    temp = temp.substring(1);
        } else {
            index = url.toLowerCase().indexOf("file:");
            if (index > -1) temp = url.substring(index + 5);
        }

        boolean verified = false;
        if (temp != null) {
            // Forward slashes become the platform separator, so "C:/prefs" becomes "C:\prefs" on
            // Windows.
            temp = temp.replace('/', FILE_SEPARATOR.charAt(0));
            File tempFile = new File(temp);
            if (!tempFile.exists()) {
                if (!tempFile.mkdirs()) {
                    ErrorHandler eh = new ErrorHandler(Color.lightGray);
                    eh.print(Messages.getString("Can't create directory: {0}", tempFile.getAbsolutePath()));
                    eh.setVisible(true);
                }
                else verified = true;
            } else verified = true;
        }

        if (verified)
            setPrefDir(temp);
        else {
            String home = USER_HOME;
            // A separator is added only when home is non-empty, so an empty USER_HOME gives the
            // relative path preferences/<user>.
            if (home.length() > 0 && !home.endsWith(FILE_SEPARATOR)) home = home + FILE_SEPARATOR;
            File aFile = new File(home +
                "preferences" + FILE_SEPARATOR +
                USER_NAME);
            if (!aFile.exists()) {
                if (!aFile.mkdirs()) {
                    ErrorHandler eh = new ErrorHandler(Color.lightGray);
                    eh.print(Messages.getString("Can't create directory: {0}", aFile.getAbsolutePath()));
                    eh.setVisible(true);
                }
            }
            // Set even when mkdirs failed above, so prefDir may name a directory that does not
            // exist.
            setPrefDir(home + "preferences" + FILE_SEPARATOR + USER_NAME);
        }
    }

    /**
     * Null paths are ignored; any other path gets a trailing separator, so "/opt/p" is stored as
     * "/opt/p/".
     */
    protected static void setPrefDir(String path) {
        //do not allow setting if user has explicitly override
        if (!myPrefDirSet)
            if (path != null) {
                if (!path.endsWith(FILE_SEPARATOR)) {
                    path = path + FILE_SEPARATOR;
                }
                prefDir = path;
            }
    }

    /**
     * USER_HOME is stored as given, without normalizePath, and also becomes the preference
     * directory unless setMyPrefDir has locked it.
     */
    public static void setUserHomeDirectory(String userhome) {
        USER_HOME = userhome;
        setPrefDir(USER_HOME);
    }
    //sets the preference directory and locks it against later changes
    public static void setMyPrefDir(String path) {
        // The lock is cleared first so the call below always takes effect, then set so that later
        // setPrefDir calls are ignored.
        myPrefDirSet = false;
        setPrefDir(path);
        myPrefDirSet = true;
    }

    public static String getPrefDir() {
        return prefDir;
    }

    public static void setPrefFileName(String name) {
        prefFileName = name;
    }

    public static String getPrefFileName() {
        return prefFileName;
    }

    public static void setHostPrefFileName(String name) {
        prefHostFileName = name;
    }

    public static String getHostPrefFileName() {
        return prefHostFileName;
    }

    public static void setStylesFileName(String name) {
        stylesFileName = name;
    }

    public static String getStylesFileName() {
        return stylesFileName;
    }

    public static void setFunctionFileName(String name) {
        functionsFileName = name;
    }

    public static String getfunctionFileName() {
        return functionsFileName;
    }

    /**
     * Returns the path unchanged on Windows. Elsewhere it removes the first doubled separator and
     * adds a trailing one, so "/home//bob" becomes "/home/bob/".
     */
    private static String normalizePath(String path) {
        if (SystemInfo.OS_NAME.startsWith("windows")) return path;

        String goodpath = path;
        if (goodpath != null &&
            goodpath != "") {
            int index = path.indexOf(FILE_SEPARATOR +
                FILE_SEPARATOR);
            // Only the first occurrence is collapsed, so "a//b//c" becomes "a/b//c/".
            if (index > -1) {
                goodpath = path.substring(0, index) +
                    path.substring(index + 1);
                path = goodpath;
            }
            if (!path.endsWith(FILE_SEPARATOR)) {
                path = path + FILE_SEPARATOR;
            }
        } else
            path = "";
        return path;
    }

    public static void setLicenseeName(String name) {
        licenseeName = name;
    }

    public static String getLicenseeName() {
        return licenseeName;
    }

    public static void setLicenseeOrg(String org) {
        licenseeOrg = org;
    }

    public static String getLicenseeOrg() {
        return licenseeOrg;
    }

    public static void setRegistrationKey(String key) {
        regKey = key;
    }

    public static String getRegistrationKey() {
        return regKey;
    }

    public static void setEvalEdition(boolean isEval) {
        evalEdition = isEval;
    }

    public static boolean isEvalEdition() {
        return evalEdition;
    }

    public static void setExpirationDate(String date) {
        expireDate = date;
    }

    public static String getExpirationDate() {
        return expireDate;
    }

    public static String getAttributesFileName() {
        return attrsFileName;
    }

    public static String getOpDictFileName() {
        return opsDictFileName;
    }
}
