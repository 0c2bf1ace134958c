/*
 * Reads facts about the running JVM and operating system once, in a static initializer, into
 * public constants, and offers checks built on them. Raw system properties are read first, and the
 * major, major.minor and numeric forms are derived from them, so the order of the assignments
 * matters. Numbers that cannot be parsed become 0 and an error is logged. A missing build
 * properties resource leaves the build number at "0".
 */
package com.telberen.koij;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Useful information about the runtime environment (java version, operating
 * system, etc.)
 * 
 */
public class SystemInfo {

    public static final String BUILD_NUMBER;
    public static final double JAVA_NUMERICAL_VERSION;
    public static final String JAVA_USUAL_VERSION;
    public static final String JAVA_VENDOR;
    public static final String JAVA_VERSION;
    public static final int OS_MAJOR_NUMERICAL_VERSION;
    public static final String OS_MAJOR_VERSION;
    public static final String OS_NAME;
    public static final double OS_NUMERICAL_VERSION;
    public static final String OS_VERSION;

    private static final String BUILD_NUMBER_PROPERTY = "dsi.build.number";
    private static final String BUILD_PROPERTIES_RESOURCE_PATH = "/build.properties";
    private static final String DEFAULT_BUILD_NUMBER = "0";
    private static final Logger logger = LoggerFactory.getLogger(SystemInfo.class);

    static {

        // Load build info from the build.properties file, if available.

        Properties buildProperties = new Properties();

        try {

            // Looked up on the classpath; a null stream means the resource is absent, which is not
            // treated as an error.
            InputStream stream = SystemInfo.class.getResourceAsStream(BUILD_PROPERTIES_RESOURCE_PATH);
            if (stream != null) {
                try {
                    buildProperties.load(stream);
                } finally {
                    stream.close();
                }
            }

        } catch (IOException e) {
            logger.error("error loading build.properties", e);
        }

        BUILD_NUMBER = buildProperties.getProperty(BUILD_NUMBER_PROPERTY, DEFAULT_BUILD_NUMBER);

        // Lower-cased so that isMacOSX and isWindowsXP can compare it with lower-case literals.
        OS_NAME = System.getProperty("os.name").toLowerCase();
        OS_VERSION = System.getProperty("os.version");

        JAVA_VENDOR = System.getProperty("java.vendor").toLowerCase();
        JAVA_VERSION = System.getProperty("java.version");

        OS_MAJOR_VERSION = getMajorVersion(OS_VERSION);
        JAVA_USUAL_VERSION = getMajorMinorVersion(JAVA_VERSION);

        // Parses the shortened Java version: for example, "1.8.0_292" becomes "1.8" and then 1.8.
        // OS_VERSION is parsed whole, so a three-part value such as "10.15.7" fails and yields 0.
        JAVA_NUMERICAL_VERSION = parseDouble(JAVA_USUAL_VERSION);
        OS_NUMERICAL_VERSION = parseDouble(OS_VERSION);
        OS_MAJOR_NUMERICAL_VERSION = parseInt(OS_MAJOR_VERSION);
    }

    /*
     * Returns the major and minor version of 'version'. E.g. 10.2.3 -> 10.2,
     * 10.3 -> 10.3, 5.2 -> 5.2
     */
    public static String getMajorMinorVersion(String version) {
        // Finds the second dot. For "10.2.3" the first dot is at 2 and the search from 3 finds 4,
        // giving "10.2". For "10.3" the second search returns -1, so the whole string is kept.
        int idx = version.indexOf(".");

        // A trailing first dot, as in "5.", skips the second search and cuts there, giving "5".
        if (idx != version.length() - 1)
            idx = version.indexOf(".", idx + 1);
        if (idx < 0)
            idx = version.length();

        return version.substring(0, idx);
    }

    public static String getMajorVersion(String version) {
        // "10.15.7" gives "10"; a string without a dot is returned whole.
        int idx = version.indexOf(".");
        if (idx < 0)
            idx = version.length();
        return version.substring(0, idx);
    }

    public static String getTempDirectory() {
        try {
            // Creating and deleting a throwaway file reveals the directory the platform uses for
            // temp files, which is returned with a trailing separator; the fallback returns the
            // java.io.tmpdir property as it is.
            File tempfile = File.createTempFile("test", "tmp");
            String tmpdir = tempfile.getParent() + File.separator;
            tempfile.delete();
            return tmpdir;
        } catch (IOException ioe) {
            logger.error("error getting temp directory", ioe);
            return System.getProperty("java.io.tmpdir");
        }
    }

    public static boolean isMacOSX() {

        if (OS_NAME.startsWith("mac os x")) {
            return true;
        }

        // Also accepts names starting with "mac" whose OS major version is 10.
        if (OS_NAME.startsWith("mac") && OS_MAJOR_NUMERICAL_VERSION == 10) {
            return true;
        }

        return false;
    }

    public static boolean isWindowsXP() {

        if (OS_NAME.equals("windows xp")) {
            return true;
        }

        // NT and 2000 names count as XP only from OS version 5.1 upward: "5.1" passes and "5.0"
        // does not.
        if ((OS_NAME.equals("windows nt") || OS_NAME.equals("windows 2000")) && OS_NUMERICAL_VERSION >= 5.1) {
            return true;
        }

        return false;
    }

    private static double parseDouble(String value) {
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            logger.error("error parsing {} as double", value, e);
            return 0;
        }
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            logger.error("error parsing {} as int", value, e);
            return 0;
        }
    }
}
