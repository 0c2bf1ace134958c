/*
 * Holds the registration key, user name and organisation for the current user and turns them into
 * one of three license status codes. getLicenseStatus picks a key file in the home directory
 * according to the build's evaluation flag and reads it. If the file is missing, it either writes
 * a fresh one-month evaluation key or opens KeyInputDialog, which stores the entered values
 * through the setters and updateKeyFile. getLStatus passes keyString to License and maps its
 * answers to a status. getLicenseStatus(String) must run before updateKeyFile, because it sets the
 * keyFile that updateKeyFile writes to.
 */
package welmefen.license;

import java.awt.Dialog;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Calendar;

import welmefen.resources.Messages;
import welmefen.util.ApplicationInfo;
import welmefen.util.VersionInfo;

/****************************************************************************
 * 
 * Class Key encapsulates all the functionality related to the copy
 * protection mechanism. The user registration information and the key
 * are persistant between different Java VM invocations. This is build as
 * a separate class to reflect its behaiviour as a bean.
 * 
 ****************************************************************************/

public class Key
{

    /**************************************************************************
    *
    * PROTECTED AND PRIVATE FIELDS
    *
    **************************************************************************/

    private static boolean    evaluationFlag = VersionInfo.getEvaluationFlag();
    /**
     * Read once when the class loads, and returned by getStatusLine only in evaluation builds.
     */
    private static String     evalStatusLine =
        Messages.getString("This copy of WebEQ is an unlicensed evaluation edition."); //$NON-NLS-1$

    /**
     * The key and user fields start as empty strings rather than null, so getLStatus and the
     * getters have a value even when no file was read.
     */
    private String            keyString = "";  //$NON-NLS-1$

    private String            nameString = "";  //$NON-NLS-1$
    private String            orgString = "";  //$NON-NLS-1$

    private String            evalString = "";  //$NON-NLS-1$

    // Location of the license key file
    
    private String            keyFile;

    /**
     * getLStatus hands IN_COOKIE to License and, after each check, treats any cookie other than
     * OUT_COOKIE as an invalid license, so these values must match the ones License uses.
     */
    private static int        IN_COOKIE = 853973;
    private static int        OUT_COOKIE = 115572;

    /**
     * Status codes returned by both getLicenseStatus overloads; getLStatus picks among them.
     */
    public static final int  LICENSE_INVALID = 0;
    public static final int  LICENSE_EXPIRED = 1;
    public static final int  LICENSE_OK = 2;

    private int licenseStatus;
    
    /**
     * Refreshed from License.keyIsEval on every getLStatus call, before the key's validity is
     * known.
     */
    private boolean           evalKeyFlag = true;
    
    /**************************************************************************
    *
    * METHOD: getLicenseStatus
    *
    * Returns a status code indicating whether there is a valid
    * license.
    * 
    **************************************************************************/

    public int getLicenseStatus()
    {

        // Determine the location of the license key file.

        String homepath = ApplicationInfo.USER_HOME;
        
        // The separator is added only when it is missing, so a home path that already ends with
        // one does not get it twice.
        if (!homepath.endsWith(ApplicationInfo.FILE_SEPARATOR)) {
            homepath += ApplicationInfo.FILE_SEPARATOR;
        }

        // Evaluation and full builds look for differently named files, so each keeps its own key
        // in the same home directory.
        if (evaluationFlag) {
            return getLicenseStatus(homepath + "_dsevts-35"); //$NON-NLS-1$
        } else {
            return getLicenseStatus(homepath + ".webeqrc-35"); //$NON-NLS-1$
        }
    }

    /**************************************************************************
    *
    * METHOD: getLicenseStatus
    *
    **************************************************************************/
    
    public int getLicenseStatus(String keyFile)
    {
        
        // Stored so that updateKeyFile later writes back to the same file that was read here.
        this.keyFile = keyFile;
        
        // Read the contents of the key file
        
        try {
            
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(keyFile)));
            try {
                if(evaluationFlag) {
                    // An evaluation file holds a single line, the key, whose first eight
                    // characters are the yyyyMMdd expiry date written by License.makeKey.
                    keyString = in.readLine();
                    if(keyString == null) keyString = "";  //$NON-NLS-1$
                    // A key shorter than eight characters leaves evalString unchanged, empty
                    // unless set earlier, so no expiry message is shown. Otherwise the yyyyMMdd
                    // prefix is rearranged into mm/dd/yyyy for the message.
                    if (keyString.length() >= 8) {
                        String yy = keyString.substring(0, 4);
                        String mm = keyString.substring(4, 6);
                        String dd = keyString.substring(6, 8);
                     
                        evalString = Messages.getString("This evaluation edition expires on {0}.", (mm + "/" + dd + "/" + yy)); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    
                } else {
                    // A full-edition file holds key, name and organisation on three lines, the
                    // order updateKeyFile writes them. Lines missing from a shorter file come back
                    // as null and are turned into empty strings below.
                    keyString  = in.readLine();
                    nameString = in.readLine();
                    orgString  = in.readLine();
                    if(nameString == null) nameString = "";  //$NON-NLS-1$
                    if(orgString  == null) orgString  = "";  //$NON-NLS-1$
                    if(keyString  == null) keyString  = "";  //$NON-NLS-1$
                }
            } finally {
                // The finally block closes the reader even when a readLine call throws.
                in.close();        
           }
        } catch (FileNotFoundException fnfe) {
            
            // The key file was not found: create an evaluation key, or
            // prompt the user for the key info.

            if(evaluationFlag)
            	initializeEvalKey(keyFile);
            else
            	initializeKey();
        } catch (IOException e) {
        }
        // Verify the key to determine if the user has registered.

        licenseStatus = getLStatus();

        // Evaluation builds return the checked status directly and never prompt; an invalid or
        // expired evaluation key is left for the caller to handle.
        if (evaluationFlag) {
            return licenseStatus;
        }
        
        // In a full build a key in evaluation format never counts as a license, even when it
        // passes the checks.
        if (evalKeyFlag) {
            licenseStatus = Key.LICENSE_INVALID;
        }

        // The user is prompted only once. KeyInputDialog is modal, so initializeKey returns only
        // after the dialog is hidden, and the key is then checked again and that result is
        // returned, whatever it is.
        if (licenseStatus != Key.LICENSE_OK) {

            // key was not verified, prompt the user for key info

            initializeKey();

            licenseStatus = getLStatus();
        }

        return licenseStatus;
    }

    /**
     * Checks validity first and currency second, and after each check requires that License has
     * switched its cookie to OUT_COOKIE. Invalid therefore wins over expired: a key that passes
     * keyIsValid but fails keyIsCurrent gives LICENSE_EXPIRED, and one that fails keyIsValid gives
     * LICENSE_INVALID without its date being looked at.
     */
    private int getLStatus()
    {

        int lstatus = Key.LICENSE_INVALID;
        License l = new License(keyString, IN_COOKIE);
        
        l.setCookie(IN_COOKIE);
        // evalKeyFlag is recorded before validity is checked, so getLicenseStatus has it even when
        // the key fails.
        evalKeyFlag = l.keyIsEval();
        
        boolean k1 = l.keyIsValid();

        if (l.getCookie() != OUT_COOKIE) {
            lstatus = Key.LICENSE_INVALID;
            return lstatus;
        }

        if (!k1) {
            lstatus = Key.LICENSE_INVALID;
            return lstatus;
        }

        boolean k2 = l.keyIsCurrent();
        
        if (l.getCookie() != OUT_COOKIE) {
            lstatus = Key.LICENSE_INVALID;
            return lstatus;
        }

        if (!k2) {
            lstatus = Key.LICENSE_EXPIRED;
            return lstatus;
        }

        lstatus = Key.LICENSE_OK;
        return lstatus;

    }

    /**************************************************************************
    *
    * METHOD: getStatusLine
    *
    **************************************************************************/
    
    public static String getStatusLine()
    {

        // Full builds get an empty status line.
        String statusLine = ""; //$NON-NLS-1$
        
        if (evaluationFlag) {
            statusLine = evalStatusLine;
        }

        return statusLine;
        
    }

    /**************************************************************************
    *
    * METHOD: initializeEvalKey
    *
    **************************************************************************/

    private void initializeEvalKey(String keyfile)
    {

        // Creates a key dated one month from now and tagged "DSEval", the tag keyIsEval looks for,
        // then saves it as the single line evaluation files use. Write errors are dropped, but
        // keyString already holds the new key, so the check that follows in getLicenseStatus still
        // uses it.
        License new_license = new License(IN_COOKIE);
        Calendar calendar = Calendar.getInstance();
        // Calendar.add keeps the date in range, so a month-end day becomes the last day of a
        // shorter next month.
        calendar.add(Calendar.MONTH, 1);
        new_license.setKeyFromCalendarAndString(calendar, "DSEval"); //$NON-NLS-1$
        keyString = new_license.getKey();
        try {
            PrintStream out = new PrintStream(new FileOutputStream(keyfile));
            out.println(keyString);
            out.close();
        } catch (java.lang.Exception e) {
        }

    }
    
    /**************************************************************************
     * 
     * Method that calls the dialog which prompts for the key information.
     * 
     **************************************************************************/

    private void initializeKey()
    {

        new License(IN_COOKIE);
        // A blank, never-shown Frame exists only to own the modal dialog. setVisible(true) blocks
        // until the dialog hides itself.
        Frame ff = new Frame();
        Dialog kid = new KeyInputDialog(ff, this);
        kid.setLocation(200, 200);
        kid.setVisible(true);

    }
    
    /**************************************************************************
    *
    * METHOD: setKeyString
    *
    **************************************************************************/
    
    public void setKeyString(String in)
    {
        // Called by KeyInputDialog; the values stay in memory until updateKeyFile writes them out.
        keyString = in;
    }
    
    /**************************************************************************
    *
    * METHOD: getKeyString
    *
    **************************************************************************/
    
    public String getKeyString()
    {
        return keyString;
    }

    /**************************************************************************
    *
    * METHOD: setNameString
    *
    **************************************************************************/
    
    public void setNameString(String in)
    {
        nameString = in;
    }

    /**************************************************************************
    *
    * METHOD: getNameString
    *
    **************************************************************************/
    
    public String getNameString()
    {
        return nameString;
    }
    
    /**************************************************************************
    *
    * METHOD: setOrgString
    *
    **************************************************************************/
    
    public void setOrgString(String in)
    {
        orgString = in;
    }
    
    /**************************************************************************
    *
    * METHOD: getOrgString
    *
    **************************************************************************/
    
    public String getOrgString()
    {
        return orgString;
    }

    /**************************************************************************
    *
    * METHOD: isEvalEdition
    *
    **************************************************************************/
    
    public boolean isEvalEdition()
    {
        return evaluationFlag;
    }

    /**************************************************************************
    *
    * METHOD: getEvalString
    *
    **************************************************************************/
    
    public String getEvalString()
    {
        return evalString;
    }
    
    /**************************************************************************
    *
    * METHOD: loadKeyString
    *
    **************************************************************************/
    
    public String loadKeyString(String keyfile)
    {
    
        // Returns the file's first line, or an empty string for an empty file. Any read error
        // instead returns the localized "Keyfile not found" text in the same String, so a caller
        // receives that text where a key would be.
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(keyfile)));
            String key = null;
            try {
                key = in.readLine();
                if (key == null) {
                    key = "";  //$NON-NLS-1$
                }
            } finally {
                in.close();
            }
            return key;
        } catch (FileNotFoundException fnfe) {
            return Messages.getString("Keyfile not found");  //$NON-NLS-1$
        } catch (IOException e) {
            return Messages.getString("Keyfile not found");  //$NON-NLS-1$
        }
    }
    
    /**************************************************************************
    *
    * METHOD: updateKeyFile
    *
    **************************************************************************/
    
    public void updateKeyFile()
    {
    
        // Overwrites keyFile with key, name and organisation on three lines, the order
        // getLicenseStatus reads back. Any error, including a keyFile that was never set, is
        // dropped silently.
        try {
            PrintStream out = new PrintStream(new FileOutputStream(keyFile));
            out.println(keyString);
            out.println(nameString);
            out.println(orgString);
            out.close();
        } catch (Exception e) {
        }

    }

    
}
