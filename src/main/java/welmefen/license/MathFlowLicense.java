/*
 * Manages the application's feature licenses through the licensing library. A static initializer
 * opens the license source once per process and keeps only recognised feature names. For each kept
 * name it builds one FeatureSpecifier and one License, held in parallel static arrays indexed by
 * feature position. Callers use the singleton to check features out and in, which sets the has...
 * flags that the query methods read, and to build a text status report. An initialization failure
 * sets serverDown or invalidLicenses, and later checkouts are refused while either is set. The
 * host ID comes from the preferences file or an external tool and is cached there.
 */
package welmefen.license;

import com.telberen.koij.SystemInfo;
import com.telberen.koij.windows.WindowsRegistry;
import com.macrovision.flexlm.Feature;
import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FeatureUsage;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.FlexlmListException;
import com.macrovision.flexlm.LicenseSource;
import com.macrovision.flexlm.Userdata;
import com.macrovision.flexlm.Userlist;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import welmefen.resources.Messages;
import welmefen.util.ApplicationInfo;
import welmefen.util.DSIProductInfo;
import welmefen.util.ErrorMessage;
import welmefen.util.VersionInfo;




public class MathFlowLicense
{
  public static final  String    COPYRIGHT           = "Copyright \u00A9 2014 Example Software, Inc.  http://www.vendor.example\n";
  public static final  String    TITLE               = Messages.getString("About MathFlow");

  // value handed out through getCookie() after a has...() query
  private final static int      OUT_COOKIE = 870249;
  /**
   * Holds OUT_COOKIE after any has...() query and drops back to 0 once getCookie() reads it; it is
   * static, so all instances share it.
   */
  private static       int      cookie;

  /**
   * These feature names are mutable statics changed by the setters below. The filter in
   * checkValidity runs during class initialization, before any instance exists, so featureList
   * keeps the names that were current then.
   */
  public static String DRAFT_FEATURE      = "DraftComposition";
  public static String EDITOR_FEATURE     = "Editor";
  public static String EPS_FEATURE        = "EPScomposition";
  public static String MP_FEATURE         = "HTMLcomposition";
  public static String WORDEXCHANGE_FEATURE = "WordExchange";

  // local ports bound per feature to detect a second running instance
  private static final int []    port                = {5783,5784,5785,5786,5787};
  /**
   * Set when initialization fails with a non-licensing exception; checkOutLicense then refuses
   * every feature and reportStatus shows the no-server message.
   */
  private static          boolean       serverDown = false;
  /**
   * Slot i holds the socket bound for featureList[i]; the check-in methods close it again.
   */
  private static          ServerSocket  [] ssocket = { null, null, null, null, null };
  /**
   * Set by checkExpiration when a feature expires within seven days; checkOutLicense shows the
   * expiry warning and clears it.
   */
  private static          boolean warnExpiring = false;
  /**
   * Limits the expiry warning to a single display per process.
   */
  protected static        boolean warnExpiringAlreadyShown = false;
  private final static Logger logger = LoggerFactory.getLogger(MathFlowLicense.class);


  /**
   * Created at the end of the static initializer, so getInstance returns it once the class has
   * loaded.
   */
  private static MathFlowLicense    my_instance;
  private static String          licFile = null;
  /**
   * licenses[i] and featureSpecs[i] belong to featureList[i]. checkValidity fills all three
   * together, and they stay null if initialization never reaches it.
   */
  private static com.macrovision.flexlm.License [] licenses;
  private static LicenseSource   licenseSource;
  private static String          [] featureList;
  private static FeatureSpecifier   [] featureSpecs;

  private static boolean hasDraft = false;
  private static boolean hasEditor = false;
  private static boolean hasEPS = false;
  /**
   * Starts true and nothing in this class changes it, so hasImage() answers true.
   */
  private static boolean hasImage = true;
  private static boolean hasImport = false;
  private static boolean hasMP = false;

  /**
   * Cache for getFeatureCounts: row 0 is featureList itself and row 1 the usage text; once built
   * it is not refreshed.
   */
  public static String [][] featureCounts;

  /**
   * Read into invalidMsg when the class initializes, so a later setExpectedLicenseFile does not
   * change that message.
   */
  protected static  String EXPECTEDLICFILE = "telberen.lic";

  /**
   * Cached host ID, filled lazily by setHostID the first time a status report is built.
   */
  protected static  String LMHOSTID = null;

  /**
   * Relative path of the external host-ID tool run by setHostID; setLMHostIDExec replaces it.
   */
  protected static   String  lmhostidcom = "resources/lmhostid.exe";

  /**
   * Linger time applied to every checked-out feature except the editor, which gets 0; changed with
   * setLinger.
   */
  private static int LINGER = 0;

  private final static String expiringMsg
    = Messages.getString("Some features of your MathFlow license are about to expire")
    +         "\n" +  Messages.getString("(check the \"About MathFlow\" window for details.)")
    +         "\n" +  Messages.getString("Ask your system manager about getting a non-expiring one,")
    +         "\n" +  Messages.getString("or write to support@telberen.com for further assistance.");

  private final static String invalidMsg
    = Messages.getString("Your MathFlow license file seems to be missing or invalid.")
    +       "\n" + Messages.getString("It should be {0}", EXPECTEDLICFILE)
    +       "\n" + Messages.getString("Ask your system manager about getting a MathFlow license,")
    +       "\n" + Messages.getString("or write to support@telberen.com for further assistance.");
  /**
   * Set when initialization fails with a licensing exception; like serverDown, it blocks checkouts
   * and makes reportStatus return invalidMsg.
   */
  private static boolean invalidLicenses = false;

  private final static String noServerMsg
    = Messages.getString("MathFlow has encountered a problem getting your licenses.")
    +       "\n" + Messages.getString("It seems likely that the License Server is not running")
    +       "\n" + Messages.getString("Consult with your System Administrator,")
    +       "\n" + Messages.getString("or write to support@telberen.com for further assistance.");

  /**
   * Registry value where initialization records the chosen license source, for product 3 on
   * Windows.
   */
  private final static String MF_REGISTRY_KEY = "HKLM\\Software\\Design Science\\DSMF";
  private final static String LICENSE_FILE_REGISTRY_VALUE = "LicenseFile";

  
  /**
   * Runs once at class load, before my_instance exists. If a license source is configured, it
   * opens it and fills the feature arrays, retrying with a second source for three specific error
   * codes. It records any failure in serverDown or invalidLicenses. With no configured source
   * nothing is opened and licFile stays null, which reportStatus and checkOutLicense treat as an
   * invalid license.
   */
  static
  {
    licFile = DSIProductInfo.getLicenseSource();

    logger.trace("license file = '{}'", licFile);

	if (licFile != null)
	{
	  try
	  {
		telberenInfo  dsiInfo; 	  
		dsiInfo = new telberenInfo(); 
		// On Windows the library is asked to use native host IDs; a failure there is only logged,
		// so initialization continues.
		if (SystemInfo.OS_NAME.startsWith("window"))
		{
		  try
		  {
			dsiInfo.useNativeHostIds(true, null);
		  }
		  catch (Exception e)
		  {
			logger.error("exception when trying to use native HOSTIDs", e);		
		  }
		}

		try
		{
	      checkValidity(dsiInfo);
		}
		catch (FlexlmListException flle)
		{
		  FlexlmException [] exceptions = flle.getExceptionList();
		  // Only the first exception in the list decides whether to retry.
		  int code = exceptions[0].getMajor();
		  
		  // fall back to the second license source when the primary server cannot be reached
		  if (DSIProductInfo.getSecondLicenseSource() != null
		      && (-15 == code || -16 == code || -17 == code) )
		  {
		    licFile = DSIProductInfo.getSecondLicenseSource();
            logger.info("Primary license server failed; will try from '{}'", licFile);
		    // The retry reuses dsiInfo and rebuilds every static array; if it fails too, the
		    // exception reaches the outer handlers.
		    checkValidity(dsiInfo);
		  }
		  else
		  {
		    // Rethrown to the outer catch blocks, which choose between the invalid-license and
		    // server-down states.
		    throw flle;
		  }
		}
	  }	 
      catch (FlexlmException fle)
      {
	    logger.error("When init", fle); 
        invalidLicenses = true;
        ErrorMessage.doErrMessage(invalidMsg);
      }
      catch (Exception e)
      {
	    logger.error("When init gral; license server down?", e);
        serverDown = true;
        ErrorMessage.doErrMessage(noServerMsg);
      }
      // Runs whether or not validation succeeded, so after a fallback the registry receives the
      // second source, the last one tried.
      if (DSIProductInfo.getProduct() == 3
          && SystemInfo.OS_NAME.startsWith("window") )
      {
        try
        {
          WindowsRegistry.setNamedValue(
              MF_REGISTRY_KEY,
              LICENSE_FILE_REGISTRY_VALUE,
              licFile);
        }
        catch (Exception e)
        {
	      logger.error("exception writing to registry", e);        
        }
        catch (Error err)
        {
	      logger.error("error writing to registry", err);        
        }
      }
	}
    // Created even after a failure or with no source, so callers can still ask for a status
    // report.
    my_instance = new MathFlowLicense();
  }

  /**
   * Returns the cached table when present, and null when initialization produced no feature list;
   * otherwise it queries usage once per feature. A count of 10 with 3 in use gives "10_3". Major
   * code -3 gives "uncounted", and any other library error gives "server_error".
   */
  public static String [][] getFeatureCounts()
  {
    if (featureCounts != null)
    {
      return featureCounts;
    }
    else if (featureList == null)
    {
      return (String[][]) null;
    }

    featureCounts = new String[2][featureList.length];
    // Row 0 is the featureList array itself, assigned rather than copied.
    featureCounts[0] = featureList;
    FeatureUsage featureUsage = null;

    
    for (int i=0; i<featureList.length; i++)
    {
      try
      {
        featureUsage = licenseSource.getFeatureUsage(featureSpecs[i]);
        featureCounts[1][i] = featureUsage.getCount()
                                + "_" + featureUsage.getCountInUse();
      }
      catch(com.macrovision.flexlm.FlexlmException flme)
      {
        if (flme.getMajor()==-3)
        {
          featureCounts[1][i] = "uncounted";
        }
      	else
        {
          featureCounts[1][i] = "server_error";
        }
      }
    }
    return featureCounts;
  }

  public static MathFlowLicense getInstance()
  {
    return my_instance;
  }

  /**
   * Diagnostic entry point: prints the license report, every system property sorted by key, and
   * the local host name. Class initialization has already run when main executes, so the report
   * reflects the state it found.
   */
  public static void main(String [] argv)
  {
    MathFlowLicense mfl = new MathFlowLicense();

    System.out.println(mfl.reportStatus());

    Properties props = System.getProperties();
    // The TreeSet orders the keys, so the property dump comes out alphabetically.
    TreeSet<Object> propKeys = new TreeSet<Object>(props.keySet());
    
    Iterator<Object> keys = propKeys.iterator();
    while(keys.hasNext() )
    {
      String key = (String)keys.next();
      System.out.println(key + "=" + props.get(key));
	}
	
	try
	{
	  System.out.println(InetAddress.getLocalHost().getHostName());
	}
	catch (Exception e)
	{
	  e.printStackTrace();
	}
  }

  /**
   * Returns an indented, newline-terminated expiry note for the report, or an empty string for
   * permanent features and successful trial checkouts. It sets warnExpiring when the first feature
   * record expires within 0 to 7 days. For example, 5 days sets it, but 8 or a negative count does
   * not.
   */
  private static String checkExpiration(String featureName, int featureIdx)
  {
    String expDate = "";

    Feature [] feats = null;
    
    try
    {
      feats
        = licenseSource.getFeatureDetails(featureName);
    }
    catch (Exception e)
    {
      logger.error("Problem getting license feature '{}'", featureName, e);
    }

    // With no feature details, a trial checkout of one license followed by a check-in lets the
    // library's error code classify the feature instead.
    if (feats != null && feats.length > 0)
    {
      int daystoexp = feats[0].daysUntilExpiration();
        
      if ( daystoexp >= 0 && daystoexp < 8)
      {
        warnExpiring = true;
      }
      expDate = feats[0].getExpirationDate();

      // The comparison ignores case, so "Permanent" or "PERMANENT" also produce no note.
      if (!expDate.toLowerCase().equals("permanent"))
      {
      	expDate = "      " + Messages.getString("(expires on {0})", expDate) + "\n";
      }
      else
      {
      	expDate = "";
      }
    }
    else
    {
      try
      {
        // The license is checked straight back in, so the trial does not keep a seat.
        boolean checkedout = licenses[featureIdx].checkout(1);
        if (checkedout)
        {
          licenses[featureIdx].checkin();
        }
        expDate = "";
      }
      catch (FlexlmException fle)
      {
        // -10 maps to the expired note, -9 to the different-host note, and every other code to the
        // not-valid note.
        if (fle.getMajor() == -10)
        {
          expDate = "      " + Messages.getString("(expired)") + "\n";
        }
        else if (fle.getMajor() == -9)
        {
          expDate = "      " + Messages.getString("(locked to a different host)") + "\n";
        }
        else
        {
          expDate = "      " + Messages.getString("(not valid)") + "\n";
        }
      }
    }
    return expDate;
  }

  /**
   * Replaces licenseSource and rebuilds featureList, featureSpecs and licenses from scratch, so
   * the three arrays share one length and order. It keeps only features named by the five feature
   * fields or the two fixed editor names; any other name in the source is dropped.
   */
  private static void checkValidity(telberenInfo dsiInfo)
    throws FlexlmException
  {
    licenseSource = LicenseSource.createLicenseSource(licFile,dsiInfo,null);
	logger.trace("LicenseSource is '{}'", licFile);

	try
	{
	  // The result is discarded and a failure is only logged, so validation continues with the
	  // feature list.
	  licenseSource.getServerInfo();
	}
	catch (Exception e)
	{
	  logger.error("Unexpected exception when getting server info for '{}'\n" +
	      "If MathFlow is running under a Fixed or Evaluation License, " +
	      "no server is required and this exception may be ignored", 
	      licenseSource, e);
	}

    Vector<String> tmpflv = new Vector<String>();
    String []      tmpfl = licenseSource.getFeatureList();
    for (int i=0; i<tmpfl.length; i++)
    {
      if ( tmpfl[i].equals(EDITOR_FEATURE) ||
           tmpfl[i].equals(EPS_FEATURE) ||
           tmpfl[i].equals(DRAFT_FEATURE) ||
           tmpfl[i].equals(MP_FEATURE) ||
           tmpfl[i].equals(WORDEXCHANGE_FEATURE) ||
           tmpfl[i].equals("XMETAL_Editor") ||
           tmpfl[i].equals("XPP_Editor") )
      {
        tmpflv.addElement(tmpfl[i]);
      }
    }


    // featureList can be longer than the five-entry port and ssocket arrays, because the two extra
    // editor names are also kept.
    featureList = new String [tmpflv.size()];
    (tmpflv).copyInto(featureList);
    
    licenses = new com.macrovision.flexlm.License[featureList.length];
    featureSpecs = new FeatureSpecifier[featureList.length];
    for (int i=0; i<featureList.length; i++)
    {
      // Each spec pairs the feature name with the version reported by VersionInfo.
      featureSpecs[i] = new FeatureSpecifier(featureList[i],
                                             VersionInfo.getVersion());
      licenses[i] = new com.macrovision.flexlm.License(
                                              featureSpecs[i],licenseSource);

	  logger.trace("FeatureList[{}] = '{}'", i, featureList[i]);
	  logger.trace("FeatureSpecifier[{}] = '{}'", i, featureSpecs[i]);
	  logger.trace("License[{}] = '{}'", i, licenses[i]);
    }
  }

  /**
   * Only the five configurable feature names pass. The two extra editor names kept by
   * checkValidity are rejected here, so they are never checked out or in through this class.
   */
  private static boolean isValidFeature(String feature)
  {
    if (!feature.equals(EDITOR_FEATURE) &&
        !feature.equals(EPS_FEATURE)    &&
        !feature.equals(MP_FEATURE)     &&
        !feature.equals(DRAFT_FEATURE)  &&
        !feature.equals(WORDEXCHANGE_FEATURE) )
    {
      return false;
    }
    return true;
  }

  /**
   * Builds the detailed report: a HOSTID line when known, the license file, then one line per
   * feature with counts, users and expiry note. Draft, high-quality PDF and HTML lines are
   * gathered in compStr and appended under a "Composition:" heading after the others. A licensing
   * error other than -3 abandons the report and returns only that error's message.
   */
  private static String reportStatus(String keyFile)
  {
    String lmhostidStr = "";
	

    // Looks up the host ID lazily; setHostID may still leave it null, and then the HOSTID line is
    // omitted.
    if (LMHOSTID==null || LMHOSTID.length() <= 0)
	{
      setHostID();
	}

    if (LMHOSTID != null)
    {
      lmhostidStr = "HOSTID:    " + LMHOSTID + "\n";
    }
    String licStr = Messages.getString("License file:") + "\n   " + keyFile + "\n";

    String licensedFor = Messages.getString("Available Features:") + "\n";

    boolean isComposition = false;
    String compStr = "";
    FeatureUsage featureUsage = null;
    Userlist userlist;
    Userdata [] userdata = null;
    String expDate = "";
    String nextLine = "";
    String usersList = "";


    if (featureList == null)
    {
      licensedFor += Messages.getString("None") + "\n";
    }
    else
    {
      for (int i=0; i<featureList.length; i++)
      {
        try
        {
          // Called first, so expDate is ready for the -3 handler below even when the usage query
          // fails.
          expDate = checkExpiration(featureList[i], i);

          nextLine = "   ";
          if (featureList[i].equals(EDITOR_FEATURE))
          {
            nextLine += "Editor";
          }
          else if (featureList[i].equals(DRAFT_FEATURE))
          {
            // isComposition sends this line to compStr and is reset after each feature.
            isComposition = true;
            nextLine += "   Draft quality PDF";
          }
          else if (featureList[i].equals(EPS_FEATURE))
          {
            isComposition = true;
            nextLine += "   High quality PDF";
          }
          else if (featureList[i].equals(MP_FEATURE))
          {
            isComposition = true;
            nextLine += "   HTML";
          }
          else if (featureList[i].equals(WORDEXCHANGE_FEATURE))
          {
            nextLine += "Word Exchange";
          }
          else
          {
            nextLine += Messages.getString("Unknown Feature") + " (" + featureList[i] + ")";
          }

          featureUsage = licenseSource.getFeatureUsage(featureSpecs[i]);
          int count = featureUsage.getCount();
          int countUsed = featureUsage.getCountInUse();
         
          userlist = licenseSource.getUserlist("telberen",featureList[i]);
          usersList = "";
          if (userlist != null)
          {
            userdata = userlist.getUserdata();
            if (userdata != null && userdata.length > 0)
            {
              usersList = "                    in use by ";
              // Joins all users but the last with ", ", then adds the last name and a newline, so
              // users a, b, c become "in use by a, b, c".
              for (int j=0; j< userdata.length-1; j++)
              {
                usersList += userdata[j].getUsername() + ", ";
              }
              usersList += userdata[userdata.length-1].getUsername() +"\n";
            }
          }

         nextLine += ":\t\t " +
         		Messages.getString("{0} licenses ({1} in use)", new String[]{count+"",countUsed+""})
                 + "\n"
             + usersList
             + expDate ;

        }
        catch (FlexlmException flme)
        {
          if (flme.getMajor() == -3)
          {
            // For major code -3 the line gets no count or colon, only the expiry note, or a bare
            // newline when there is none.
            nextLine += "\t\t " + expDate;
			if (expDate.length() == 0)
			{
              nextLine += "\n";
			}
          }
       	  else
          {
            return flme.getMessage();
          }
        }
        catch (Exception e)
        {
		  // Non-licensing failures still produce a line, so one bad feature does not stop the
		  // report.
		  logger.error("invalid or expired feature '{}'", featureSpecs[i], e);			
          nextLine += ":\t\t " + Messages.getString("invalid or expired feature") + "\n";
        }
        if (isComposition)
        {
          compStr += nextLine;
          isComposition = false;
        }
        else
        {
          licensedFor += nextLine;
        }
      }
    }
    if (!compStr.equals(""))
    {
      licensedFor += "   " + Messages.getString("Composition:") + "\n" + compStr;
    }

    licensedFor = lmhostidStr + licStr + licensedFor;

    return licensedFor;
  }

  /**
   * Finds the host ID in two steps. First it scans the preferences file for the first line
   * starting "lmhostid=". Only if none is found does it run the external tool, then appends the
   * result to that file so the next call can reuse it. Failures in either step are logged.
   */
  private static void setHostID()
  {
    String prefDir = ApplicationInfo.getPrefDir();
    if (prefDir.length()>0)
    {
	  logger.trace("preferences dir: '{}'", prefDir);
      String line, file="";
      try
      {
	    file = (new File(prefDir+ApplicationInfo.getPrefFileName())).getCanonicalPath();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try
        {
          do
          {
            line = reader.readLine();
            if ( (line!=null) && (line.startsWith("lmhostid=")) )
            {
              // 9 is the length of the "lmhostid=" prefix, so only the value after it is kept.
              LMHOSTID = line.substring(9);
            }
          }
          while ( (line!=null) && (LMHOSTID==null) );
        }
        finally
        {
          reader.close();
        }
      }
      catch (Exception e)
      {
	    logger.warn("Exception when reading '{}'", file, e);
      }
    }

    // not cached in the preferences: ask the lmhostid tool and remember the result
    if ( (LMHOSTID==null) || (LMHOSTID.length()<=0) )
    {
	  logger.trace("lmhostid command = '{}'", lmhostidcom);
      try
      {
        Process child = Runtime.getRuntime().exec(new String[]{lmhostidcom});
        child.waitFor();

        byte [] bytes;
        InputStream stream = child.getInputStream();
        try
        {
          int available = stream.available();
          bytes = new byte[available];
          stream.read(bytes);
        }
        finally
        {
          stream.close();
        }

		String msg = new String(bytes);
		// The ID is the text between the first two double quotes. For output like 'id is "X1"',
		// the token 'id is ' is skipped and X1 becomes LMHOSTID. Output with fewer than two tokens
		// makes nextToken throw, and the catch below logs it.
		StringTokenizer tokenizer = new StringTokenizer(msg, "\"");
		  tokenizer.nextToken();
		LMHOSTID = tokenizer.nextToken();

        FileWriter writer
          = new FileWriter(prefDir+ApplicationInfo.getPrefFileName(),true);
        try
        {
          writer.write("lmhostid="+LMHOSTID+"\n");
        }
        finally
        {
          writer.close();
        }
      }
      catch (Exception e)
      {
	    logger.error("When getting hostid", e);
      }
    }
  }

  /**
   * Maps a feature name to its flag; the word-exchange feature sets hasImport, and unknown names
   * change nothing.
   */
  private static void setLicensedFeature(String featureName, boolean haveLicense)
  {
    logger.trace("Feature '{}' is {}", featureName, haveLicense);
    
    if (featureName.equals(EDITOR_FEATURE))
    {
      hasEditor = haveLicense;
    }
    else if (featureName.equals(DRAFT_FEATURE))
    {
      hasDraft = haveLicense;
    }
    else if (featureName.equals(EPS_FEATURE))
    {
      hasEPS = haveLicense;
    }
    else if (featureName.equals(MP_FEATURE))
    {
      hasMP = haveLicense;
    }
    else if (featureName.equals(WORDEXCHANGE_FEATURE))
    {
      hasImport = haveLicense;
    }
  }

  /**
   * Releases one feature: closes its instance-detection socket, checks the license back in and
   * clears its flag. It ignores names rejected by isValidFeature and calls made while no licenses
   * were built.
   */
  public void checkInLicense(String feature)
  {
    logger.trace("Checking in '{}'", feature);

    if (!isValidFeature(feature))
    {
      logger.warn("Not checking in invalid feature '{}'", feature);
      return;
    }

    if (licenses == null)
    {
      return;
    }
    
    int featureIdx = 0;	
    for (int i=0; i<featureList.length; i++)
	{
	  if (featureList[i].equals(feature))
	  {
          featureIdx = i;
          break;
	  }
	}

	logger.trace("Feature index found: {}", featureIdx);

    // The bound check is needed because featureList may hold more entries than the five sockets.
    if (featureIdx < ssocket.length && ssocket[featureIdx] != null)
    {
      try
      {
		ssocket[featureIdx].close();
      }
      catch (Exception e)
      {
	    logger.error("Unexpected exception when closing socket", e);
      }
    }

    try
    {
      licenses[featureIdx].checkin();
      // The flag is cleared only after checkin succeeds; an exception leaves it set.
      if (feature.equals(EDITOR_FEATURE))
      {
        hasEditor = false;
      }
      else if (feature.equals(EPS_FEATURE))
      {
        hasEPS = false;
      }
      else if (feature.equals(DRAFT_FEATURE))
      {
        hasDraft = false;
      }
      else if (feature.equals(MP_FEATURE))
      {
        hasMP = false;
      }
      else if (feature.equals(WORDEXCHANGE_FEATURE))
      {
        hasImport = false;
      }
      logger.trace("Feature '{}' successfully checked in", feature);
    }
    catch (Exception e)
    {
	  logger.error("Unexpected exception when checking in feature '{}'", 
	      feature, e);
    }
  }

  /**
   * Releases everything. Flags are cleared first, even when no licenses were built. Then every
   * socket is closed and every license checked in, each failure logged and the loop continued.
   */
  public void checkInLicenses()
  {
    hasEditor = false;  
    hasDraft = false;  
    hasEPS = false;    
    hasMP = false;     
    hasImport = false;
    
    if (licenses == null)
    {
      return;
    }
    
    for (int i=0; i<ssocket.length; i++)
    {
      if (ssocket[i] != null)
      {
        try
        {
          ssocket[i].close();
        }
        catch (java.io.IOException ioe)
        {
        }
        catch (Exception e)
        {
		  logger.error("Unexpected exception when closing socket", e);
        }
      }
    }
    
    for (int i=0; i<licenses.length; i++)
    {
      try
      {
        licenses[i].checkin();
      }
      catch (Exception e)
      {
	    logger.error("Unexpected exception when checking in '{}'", 
	        licenses[i], e);      
      }
    }
  }

  /**
   * Checks out one feature and sets its has... flag from the result. It drops names rejected by
   * isValidFeature, requests made after an initialization failure, and requests with no license
   * source, where it shows invalidMsg. Errors are gathered into one message shown at the end,
   * followed by the expiry warning at most once per process.
   */
  public void checkOutLicense(String feature)
  {
    logger.trace("checking out '{}'", feature);


    if (!isValidFeature(feature))
    {
      logger.warn("ignoring request for invalid feature, '{}'", feature);
      return;
    }


    if (serverDown || invalidLicenses)
    {
      logger.warn("license invalid or server down for feature '{}'", feature);
      return;
    }

    if (licFile == null)
    {
      ErrorMessage.doErrMessage(invalidMsg);
      return;
    }
    
    int featureIdx = -1;
    for (int i=0; i<featureList.length; i++)
	{
      if (featureList[i].equals(feature))
	  {
        featureIdx = i;
        break;
	  }
	}
    logger.trace("featureIdx: ", featureIdx);

    String errmsg = "";
    
    // A name absent from featureList skips checkout entirely, leaving its flag untouched and
    // showing no error.
    if (featureIdx != -1)
    {

	  // For product 3 off Windows, binding the feature's fixed local port detects a second running
	  // instance. If the port is taken and the usage query fails with -3, the user is told and
	  // checkout is abandoned. Any other outcome goes on to checkout.
	  if (DSIProductInfo.getProduct() == 3 &&
	      !SystemInfo.OS_NAME.startsWith("window"))
      {
        try
        {
          ssocket[featureIdx] = new ServerSocket(port[featureIdx]);
        }
        catch (IOException ioe)
        {
          try
          {
            licenseSource.getFeatureUsage(featureSpecs[featureIdx]);
          }
          catch (FlexlmException flme)
          {
            if (flme.getMajor() == -3)
            {
              errmsg = Messages.getString("Another instance of MathFlow is already running on your system,") + "\n";
              errmsg += Messages.getString("while your license has a limit of one instance per machine.") + "\n";
              errmsg += "(featureID = " + featureIdx + " Port " + port[featureIdx] + ")";

              ErrorMessage.doErrMessage(errmsg);
              return;
            }
          }
		  catch (Exception e)
		  {
		    logger.error("exception accessing features list", e);
		  }
        }
		catch (ArrayIndexOutOfBoundsException aiobe)
		{
		  logger.warn("array index out of bounds accessing features list", aiobe);
		}
      
      }
      
      boolean checkedout = false;
      try
      {
	    // The word-exchange feature is not checked out from the library; it is only flagged as
	    // licensed.
	    if (!feature.equals( WORDEXCHANGE_FEATURE))
        {
          if (feature.equals(EDITOR_FEATURE))
      	  {
            // The editor uses linger 0 whatever setLinger was given.
            licenses[featureIdx].setLinger(0);
      	  }
          else
          {
            licenses[featureIdx].setLinger(LINGER);
          }

          checkedout = licenses[featureIdx].checkout(1);
          logger.trace("After trying to checkout feature '{}' -> {}", feature, checkedout);

          setLicensedFeature(feature, checkedout);

          // Called for its side effect of setting warnExpiring; the returned note is discarded.
          checkExpiration(feature,featureIdx);
        }
        else
        {
          setLicensedFeature(feature,true);
        }
        
      }
      catch (FlexlmException fle)
      {
		// Codes -5, -4 and -39 get specific messages; any other code gets the library's own
		// message appended.
		try
		{
          if (fle.getMajor() == -5)
          {
            errmsg += Messages.getString("The feature {0} has no valid license", feature) + "\n";
          }
          else if (fle.getMajor() == -4)
          {
            errmsg += Messages.getString("The feature {0} has all licenses in use.", feature) + "\n";
          }
		  else if (fle.getMajor() == -39)
		  {
		    errmsg += Messages.getString("User/host not on INCLUDE list for feature {0}.", feature)
		      + Messages.getString(" Not checked out.") + "\n";
		  }
          else
          {
            errmsg += Messages.getString("Could not check out {0}:", feature) + fle.getMessage() + "\n";
          }
		}
		catch (Exception e)
		{
          errmsg += Messages.getString("Could not check out {0}, moreover:", feature) + e.getMessage() + "\n";		  
		}
      } 
    }
    if (errmsg.length() > 0)
    {
      ErrorMessage.doErrMessage(errmsg);
    }

    // warnExpiring may come from this checkout or an earlier one, and the warning appears only the
    // first time it is seen.
    if (warnExpiring && warnExpiringAlreadyShown == false)
    {
      warnExpiring = false;
      warnExpiringAlreadyShown = true;
      ErrorMessage.doErrMessage(expiringMsg);
    }
  }

  /**
   * Returns the cookie left by the last has...() call and resets it to 0, so two reads with no
   * query between them give the value and then 0.
   */
  public int getCookie()
  {
    int prevcookie = cookie;
    
    cookie = 0;
    return prevcookie;
  }

  public String getHostID()
  {
      return LMHOSTID;
  }

  /**
   * True when either the draft or the EPS feature is held, so an EPS license also counts as draft.
   */
  public boolean hasDraft()
  {    
    cookie = OUT_COOKIE;
    return hasDraft || hasEPS;
  }

  public boolean hasEditor()
  {
    cookie = OUT_COOKIE;
    return hasEditor;
  }

  public boolean hasEPS()
  {
    cookie = OUT_COOKIE;
    return hasEPS;
  }
  
  public boolean hasImage()
  {
    cookie = OUT_COOKIE;
    return hasImage;
  }

  /**
   * Also becomes true when the word-exchange feature appears in featureList, even without a
   * checkout; once true it stays true until a check-in clears it.
   */
  public boolean hasImport()
  {
    cookie = OUT_COOKIE;
    if (!hasImport && featureList != null)
    {
      for (int i=0; i<featureList.length; i++)
      {
        if (featureList[i].equals(WORDEXCHANGE_FEATURE) )
        {
          hasImport = true;
          break;
        }
      }
    }
    return hasImport;
  }

  public boolean hasMP()
  {
    cookie = OUT_COOKIE;
    return hasMP;
  }

  /**
   * Returns 1 or 0 from the same flags as the has... methods but leaves the cookie alone.
   * DRAFT_FEATURE counts as held when EPS is, and unknown names give 0.
   */
  public int LicenseStatus(String featureName)
  {
    if (featureName.equals(EDITOR_FEATURE))
    {
      return hasEditor ? 1 : 0;
    }
    else if (featureName.equals(DRAFT_FEATURE))
    {
      return (hasDraft || hasEPS)? 1 : 0;
    }
    else if (featureName.equals(EPS_FEATURE))
    {
      return hasEPS ? 1 : 0;
    }
    else if (featureName.equals(MP_FEATURE))
    {
      return hasMP ? 1 : 0;
    }
    else if (featureName.equals(WORDEXCHANGE_FEATURE))
    {
      return hasImport ? 1 : 0;
    }
    return 0;
  }

  /**
   * Picks the report by priority: no license source, then server down, then invalid licenses. Each
   * of these returns the host line plus a fixed message; only a healthy state builds the
   * per-feature report.
   */
  public String reportStatus()
  {
    String lmhostidStr = "";

    if (LMHOSTID==null || LMHOSTID.length()<=0)
    {
      setHostID();
    }

    if (LMHOSTID != null)
    {
      lmhostidStr = "HOSTID:    " + LMHOSTID + "\n";
    }
    
    if (licFile == null)
    {
      return lmhostidStr + invalidMsg;
    }
    else if (serverDown)
    {
      return lmhostidStr + noServerMsg;
    }
    else if (invalidLicenses)
    {
      return lmhostidStr + invalidMsg;
    }
    else
    {
      return reportStatus(licFile);
    }
  }

  /**
   * Affects only later comparisons. featureList keeps the names from class initialization, so a
   * new name may match none of its entries.
   */
  public  void setDraftFeature(String draftf)
  {
    DRAFT_FEATURE = draftf;
  }

  public  void setEditorFeature(String editorf)
  {
    EDITOR_FEATURE = editorf;
  }

  public  void setEPSFeature(String epsf)
  {
    EPS_FEATURE = epsf;
  }

  public  void setExchangeFeature(String exchf)
  {
    WORDEXCHANGE_FEATURE = exchf;
  }

  public  void setExpectedLicenseFile(String filename)
  {
    EXPECTEDLICFILE = filename;
  }

  /**
   * Takes effect at the next checkout of a non-editor feature.
   */
  public  void setLinger(int time)
  {
    LINGER = time;
  }

  /**
   * Used by setHostID only while no host ID is cached.
   */
  public void setLMHostIDExec(String filen)
  {
	lmhostidcom = filen;
  }

  public  void setMPFeature(String mpf)
  {
    MP_FEATURE = mpf;
  }
}
