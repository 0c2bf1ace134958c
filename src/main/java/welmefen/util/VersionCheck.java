/*
 * Builds a version-check request from shared static fields, sends it as a GET to a web server and
 * returns the date it ran. Callers fill the product, OS and user fields through the setters, and
 * may call SetMFLicenseInfo to derive a license type, a count and a SHA digest of host names read
 * from the license file. versionCheck then calls init, which resets several constant fields and
 * counts days since the static lastSend. It asks shouldSend whether the interval has passed and
 * only then opens the URL. All fields are static, so every call shares one set of values; print
 * runs init and writes the same fields and URL to standard output.
 */
package welmefen.util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

import welmefen.license.MathFlowLicense;

public class VersionCheck
{
  private static String DS_VCURL  = null;  // Version Check web server
  private static String DS_Product= null;  // Product name
  private static String DS_ProdVer= null;  // Product version
  private static String DS_ProdLang=null;  // Language   EN | FR | GE etc.
  private static String DS_OS     = null;  // Operating System
  private static String DS_OSVer  = null;  // OS version
  private static String DS_OSLang = null;  // OS language, code page 1033
  private static String DS_Vendor = null;  // Vendor id
  /**
   * init copies DS_UserTime into this field and DS_Random, so setDS_UserTime must run before
   * versionCheck for all three to carry a value.
   */
  private static String DS_MachTime=null;
  private static String DS_UserTime=null;
  private static String DS_Random = null;
  /**
   * init resets this to "0" and replaces it with the day count only when lastSend parses.
   */
  private static String DS_LastVC = null;  // Days since last version check
  private static String DS_LastTip= null;
  private static String DS_ShowTips=null;
  private static String DS_AutoVC = null;

  /**
   * Only init reads these two statics; versionCheck decides whether to send from its own arguments
   * of the same names, so a caller sets the statics for DS_LastVC and passes the arguments for the
   * send decision.
   */
  private static String lastSend=null;
  private static String sendInterval=null;

  /**
   * These pairs go into the request only when DSIProductInfo reports the matching product kind;
   * License, ELC and HASH are filled by SetMFLicenseInfo.
   */
  private static String MF_HAppVers=null; 
  private static String MF_JREVers =null; 
  private static String MF_EqCount =null; 
  private static String MF_License =null; //"Fixed/Concurrent/Unknown" 
  private static String MF_ELC     =null; //"#licences 
  private static String MF_HASH    =null;

  /**
   * Returns today's date as yyyy-MM-dd after a request is attempted. Returns null when shouldSend
   * declines or an exception reaches the outer catch. An IOException from the server still yields
   * the date.
   */
  public static String versionCheck(String lastSend, String sendInterval) {
    init();
    
    try{
    	//Setting User Last Send Date
	    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	    boolean shouldSend = shouldSend(lastSend, sendInterval);
    
	    if(!shouldSend) return null;	    

	    URL url = null;
	    BufferedReader in = null;
        
	    try{
	      // A null field appears in the query as the text null, and the version gets a literal
	      // 0.0.0 suffix, so 2.1 becomes 2.10.0.0.
	      url = new URL(DS_VCURL+
			  "?DS_Product="+ DS_Product+
			  "&DS_ProdVer="+ DS_ProdVer
			                   +"0.0.0"
			  +"&DS_ProdLang="+ DS_ProdLang+
			  "&DS_OS="  +       DS_OS     +
			  "&DS_OSVer="+      DS_OSVer+
			  "&DS_OSLang="+     DS_OSLang+
			  "&DS_Vendor="+     DS_Vendor+
			  "&DS_MachTime="+   DS_MachTime+
			  "&DS_UserTime="+   DS_UserTime+
			  "&DS_Random="+     DS_Random+
			  "&DS_LastVC="+     DS_LastVC+
			  "&DS_LastTip="+    DS_LastTip+
			  "&DS_ShowTips="+   DS_ShowTips+
			  "&DS_AutoVC="+     DS_AutoVC+
				 (DSIProductInfo.isMathFlowProduct()?"&MF_HAppVers="+MF_HAppVers+
			      "&MF_JREVers="+MF_JREVers+
			      "&MF_EqCount="+MF_EqCount+
			      "&MF_License="+MF_License+
			      "&MF_ELC="+MF_ELC+
			      "&MF_HASH="+MF_HASH:"")
			  );
	    } catch (MalformedURLException murle) {
	    }

	    // If the URL could not be built, url is still null here; the resulting exception lands in
	    // the outer catch, and the method returns null.
	    try{
	      in = new BufferedReader(new InputStreamReader(url.openStream()));
	      // The stream is opened only to deliver the request and is closed unread, so the response
	      // is ignored.
	      in.close();
        } catch (IOException ioe ) {
		}
        
	    //When everything is done, return current date
	    return df.format(Calendar.getInstance().getTime()).toString();

    } catch(Exception e) {
    }
    
    return null;
  }
    
  /**
   * Returns true once at least sendInterval days have passed since lastSend. Returns false when
   * lastSend is null or does not parse as yyyy-MM-dd. With interval 30, a lastSend 31 days ago
   * puts nextSendDate a day in the past and returns true; 29 days ago returns false.
   */
  public static boolean shouldSend(String lastSend, String sendInterval)
  {
    //Setting user last Send Date, current date and if should send
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    Date today;
    
    if(lastSend != null) {
	    // A null interval defaults to 30 days.
	    if(sendInterval == null) sendInterval = "30";
	    Date lastSendDate = null;
	    Date nextSendDate = null;
	    today = Calendar.getInstance().getTime();
	    //Setting user next Send Date. If current date is less than that don't send
	    	try{
	      lastSendDate = df.parse(lastSend);
	      } catch( Exception e) { return false; }
	    
	    Calendar cal = Calendar.getInstance();
	    
	    cal.setTime(lastSendDate);
	    
	    // A non-numeric interval makes Integer.parseInt throw NumberFormatException out of this
	    // method; versionCheck's outer catch then returns null.
	    cal.add(Calendar.DATE, Integer.parseInt(sendInterval));
	    
	    nextSendDate = cal.getTime();
	      
	    // lastSend parses to midnight, so the check falls due from the very start of the due day.
	    if(today.getTime()<nextSendDate.getTime()) return false;
	    else return true;
	}
	
		return false;
  }

  /**
   * Exceptions are swallowed here, and a lastSend that fails to parse returns early with DS_LastVC
   * still "0".
   */
  private static void init() {
	try{
		//Used to parse the user Last Send Date
	    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	    
	    // These assignments run on every versionCheck and print, so a URL, language or auto flag
	    // given to the setters beforehand is replaced here.
	    DS_VCURL = "http://version.mathvendor.example/versioncheck/";
	    DS_ProdLang="EN";
	    DS_OSLang = "1033";
	    DS_Vendor="0";
	    DS_MachTime=DS_UserTime;
	    DS_Random = DS_UserTime;
	    DS_LastVC = "0";
	    DS_LastTip= "0";
	    DS_ShowTips="0";
	    DS_AutoVC="1";
	    	    
	    // Sets the static default only; nothing later in init reads it.
	    if(sendInterval == null) sendInterval = "30";
	    
	    if(lastSend != null) {
	    	Date lastSendDate = null;
	    	Date today;
	    	Date lastVC;
	    	today = Calendar.getInstance().getTime();
	    	try{
	    		lastSendDate = df.parse(lastSend);
	    	} catch( Exception e) { return; }
	    	Calendar previous = Calendar.getInstance();
	    
	    	previous.setTime(lastSendDate);
	    	
	    	lastVC = previous.getTime();
	    	
	    	//Number of days since the user's last version check
	    	long diff = today.getTime() - lastVC.getTime();
	    	
	    	// Division by 86,400,000 ms per day truncates, so 36 hours gives 1; a lastSend in the
	    	// future gives a negative count.
	    	DS_LastVC = String.valueOf((int)(diff / (1000 * 60 * 60 * 24)));
	    }
        
	} catch (Exception e) {
	}
  }

  /**
   * Each setter stores into a shared static field that the next versionCheck or print uses, unless
   * init overwrites that field.
   */
  public static void setDS_VCURL(String url) {
    DS_VCURL = url;
  }

  public static void setDS_Product(String product) {
    DS_Product = product;
  }

  public static void setDS_ProdVer(String prodver) {
    DS_ProdVer = prodver;
  }

  public static void setDS_ProdLang(String prodlang) {
    DS_ProdLang = prodlang;
  }

  public static void setDS_OS(String os) {
    DS_OS = os;
  }

  public static void setDS_OSVer(String osver) {
    DS_OSVer = osver;
  }

  public static void setDS_AutoVC(String auto) {
    DS_AutoVC = auto;
  }
  
  public static void setLastSend(String value) {
	lastSend = value;
  }

  public static void setSendInterval(String value) {
	sendInterval = value;
  }

  public static void setDS_UserTime(String value) {
	  DS_UserTime = value;
  }

  public static void setMF_HAppVers(String value) {
	MF_HAppVers=value;
  }

  public static void setMF_JREVers(String value) {
	MF_JREVers=value;
  }

  public static void setMF_EqCount(String value) {
	MF_EqCount=value;
  }

  public static void setMF_License(String value) {
	MF_License=value;
  }

  public static void setMF_ELC(String value) {
	MF_ELC=value;
  }

  public static void setMF_HASH(String mf_hash) {
	MF_HASH=mf_hash;
  }

  /**
   * Writes two uppercase hex digits per byte, high nibble first: 0x0A gives 0A and -1 gives FF.
   * Masking before the shift keeps sign extension out of the array index.
   */
  public static String toHexString(byte[] bytes)
  {
    final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    StringBuffer buf = new StringBuffer(bytes.length * 2);
    
    for (int i=0; i < bytes.length; i++) {
        int hi = (bytes[i] & 0xf0) >> 4;
        buf.append(DIGITS[hi]);
        int lo = bytes[i] & 0x0f;
        buf.append(DIGITS[lo]);
    }
    return buf.toString();
  }

  public static byte[] toByteArray(String string)
  {
    // Expects an even-length string of hex digits in either case, and turns each pair into one
    // byte: "0a" gives 10 and "FF" gives -1. An odd length throws StringIndexOutOfBoundsException
    // on the last pair.
    byte[] retVal = new byte[string.length()/2];

    for(int i=0; i<string.length(); i+=2)
    {
      char highChar = string.charAt(i);
      char lowChar  = string.charAt(i+1);
      int high = -1;
      int low  = -1;
      if(highChar>='A' && highChar<='F')
      {
        // convert to 10 - 15
        high = (highChar-'A')+10;
      }
      else if(highChar>='a' && highChar<='f')
      {
        high = (highChar-'a')+10;
      }
      else if(highChar>='0' && highChar<='9')
      {
        high = highChar-'0';
      }

      if(lowChar>='A' && lowChar<='F')
      {
        // convert to 10 - 15
        low = (lowChar-'A')+10;
      }
      else if(lowChar>='a' && lowChar<='f')
      {
        low = (lowChar-'a')+10;
      }
      else if(lowChar>='0' && lowChar<='9')
      {
        low = lowChar-'0';
      }

      // i is always even, so i/2 is the byte index for the pair.
      retVal[i==0 ? 0 : i/2] = (byte)((high<<4) | low);
    }

    return retVal;
  }
  
  /**
   * getFeatureCounts gives parallel rows: names in result[0] and counts in result[1]. Null stores
   * Unknown, -1 and hash "0". For each name ending in Editor, "uncounted" means Fixed with count 1
   * and one HOSTID digested. "server_error" means Concurrent with count -1. Any other count means
   * Concurrent with that count, and every SERVER host is digested. A later match overwrites the
   * type and count and adds to the same digest.
   */
  public static void SetMFLicenseInfo() {
	  String[][] result = MathFlowLicense.getFeatureCounts();
	  String hash = "0";
	  String licenseType = "Unknown";
	  String licenseCount = "-1";
	  
	  if(result==null) {
	      setMF_License(licenseType);
	      setMF_ELC(licenseCount);
	      setMF_HASH(hash);
	  } else {
		  MessageDigest md = null;
		  try {
			  // If SHA is unavailable, md stays null, no host is digested and hash keeps "0".
			  md = MessageDigest.getInstance("SHA");
		  } catch (NoSuchAlgorithmException e1) {
			  e1.printStackTrace();
		  }
		  String HOSTID = "HOSTID=";
		  if(result.length==2) 
			  for (int i = 0; i < result[0].length; i++) 
				  if(result[0][i]!=null && result[0][i].endsWith("Editor")) {
					  if("uncounted".equals(result[1][i])) {
						  licenseType = "Fixed";
						  licenseCount = "1";
						  
						  String	licSource =  DSIProductInfo.getLicenseSource();
						  try {
							  FileReader f = new FileReader(licSource);
							  BufferedReader br = new BufferedReader(f);
							  try {
								  String line;
								  while ((line = br.readLine()) != null) {
									  // Lines starting with ## are skipped. The host is the text
									  // between HOSTID= and the next space, so "HOSTID=h1 x"
									  // yields h1; a HOSTID with no space after it is skipped.
									  if(line.startsWith("##"))
										  continue;
									  int start_index = line.indexOf(HOSTID);
									  int end_index = -1;
									  if (start_index < 0)
										  continue;
									  start_index = start_index + HOSTID.length();
									  end_index = line.indexOf(' ', start_index);
									  if (end_index >= 0) {
										  String host = line.substring(start_index, end_index);
										  if(host==null || host.length()<=0) 
											  continue;
										  if(md!=null)
											  md.update(host.getBytes());
										  // Only the first usable HOSTID is digested.
										  break;
									  }
								  };
							  } finally {
								  // finally closes the reader even when a read throws.
								  br.close();
							  }
						  } catch (FileNotFoundException e) {
							  e.printStackTrace();
						  } catch (IOException e) {
							  e.printStackTrace();
						  }
					  } else if ("server_error".equals(result[1][i])) {
						  licenseType = "Concurrent";
					  } else {
						  licenseType = "Concurrent";
						  licenseCount = result[1][i];
						  String	licSource =  DSIProductInfo.getLicenseSource();
						  try {
							  FileReader f = new FileReader(licSource);
							  BufferedReader br = new BufferedReader(f);
							  try {
								  String line;
								  while ((line = br.readLine()) != null) {
									  if(line.startsWith("SERVER")) {
										  StringTokenizer tok = new StringTokenizer(line, " ");
										  // Only lines of exactly three space-separated tokens
										  // count, and the third is digested, so "SERVER a b" adds
										  // b; every such line is digested, not just the first.
										  if(tok.countTokens()==3) {
											  tok.nextToken();
											  tok.nextToken();
											  String host = tok.nextToken();
											  if(md!=null)
												  md.update(host.getBytes());
										  }
									  }
								  };
							  } finally {
								  br.close();
							  }
						  } catch (FileNotFoundException e) {
							  e.printStackTrace();
						  } catch (IOException e) {
							  e.printStackTrace();
						  }
					  }
				  }
		  
		  // A SHA digest is 20 bytes, so the hash is 40 hex characters.
		  if(md!=null) hash=toHexString(md.digest());
		  
		  setMF_HASH(hash);
	      setMF_ELC(licenseCount);
	      setMF_License(licenseType);
	  }

  }

  /**
   * Runs init first, so the printed fields and URL match what versionCheck would build, including
   * the 0.0.0 version suffix.
   */
  public static void print() {
	  init();
      System.out.println("DS_Product  = "+DS_Product);
      System.out.println("DS_ProdVer  = "+DS_ProdVer+"0.0.0");
      System.out.println("DS_ProdLang = "+DS_ProdLang);
      System.out.println("DS_OS       = "+DS_OS);
      System.out.println("DS_OSVer    = "+DS_OSVer);
      System.out.println("DS_OSLang   = "+DS_OSLang);
      System.out.println("DS_Vendor   = "+DS_Vendor);
      System.out.println("DS_MachTime = "+DS_MachTime);
      System.out.println("DS_UserTime = "+DS_UserTime);
      System.out.println("DS_Random   = "+DS_Random);
      System.out.println("DS_LastVC   = "+DS_LastVC);
      System.out.println("DS_LastTip  = "+DS_LastTip);
      System.out.println("DS_ShowTips = "+DS_ShowTips);
      System.out.println("DS_AutoVC   = "+DS_AutoVC);
      if(DSIProductInfo.isMathFlowProduct()) {
    	  System.out.println("MF_HAppVers ="+MF_HAppVers);
    	  System.out.println("MF_JREVers  ="+MF_JREVers);
    	  System.out.println("MF_EqCount  ="+MF_EqCount);
    	  System.out.println("MF_License  ="+MF_License);
    	  System.out.println("MF_ELC      ="+MF_ELC);
    	  System.out.println("MF_HASH     ="+MF_HASH);
      }
      System.out.println(DS_VCURL+
    		  "?DS_Product="+ DS_Product+
    		  "&DS_ProdVer="+ DS_ProdVer
    		                   +"0.0.0"+
    		  "&DS_ProdLang="+ DS_ProdLang+
    		  "&DS_OS="  +       DS_OS     +
    		  "&DS_OSVer="+      DS_OSVer+
    		  "&DS_OSLang="+     DS_OSLang+
    		  "&DS_Vendor="+     DS_Vendor+
    		  "&DS_MachTime="+   DS_MachTime+
    		  "&DS_UserTime="+   DS_UserTime+
    		  "&DS_Random="+     DS_Random+
    		  "&DS_LastVC="+     DS_LastVC+
    		  "&DS_LastTip="+    DS_LastTip+
    		  "&DS_ShowTips="+   DS_ShowTips+
    		  "&DS_AutoVC="+     DS_AutoVC+
    		 (DSIProductInfo.isMathFlowProduct()?"&MF_HAppVers="+MF_HAppVers+
    		  "&MF_JREVers="+MF_JREVers+
    		  "&MF_EqCount="+MF_EqCount+
    		  "&MF_License="+MF_License+
    		  "&MF_ELC="+MF_ELC+
    		  "&MF_HASH="+MF_HASH:"")
    		  );

  }

}
