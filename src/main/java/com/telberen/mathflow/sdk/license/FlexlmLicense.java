/*
 * Gets floating feature licenses for the SDK from a FlexLM license file or server. The constructor
 * stores the file path and calls initFlexLM, which builds a shared LicenseSource and, through
 * checkValidity, one FeatureSpecifier and License for each listed feature. If the first attempt
 * reports code -15, -16 or -17, it retries once with a "-failover" file name. checkOutLicense and
 * checkInLicense find a feature's index in the feature list and use the License, socket and port
 * at that index. The source, the feature arrays and the sockets are static and shared by every
 * instance, while the per-feature flags and error state belong to each instance.
 */
package com.telberen.mathflow.sdk.license;

import com.telberen.koij.SystemInfo;
import com.macrovision.flexlm.Feature;
import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.FlexlmListException;
import com.macrovision.flexlm.License;
import com.macrovision.flexlm.Userdata;
import com.macrovision.flexlm.Userlist;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import welmefen.resources.Messages;
import welmefen.util.DSIProductInfo;
import welmefen.util.VersionInfo;

/**
 * This class is used to get a floating license from a floating license server.
 */
public class FlexlmLicense implements LicenseInterface, LicenseConstants
{
	/**
	 * The messages are built once when the class loads and are word-wrapped to 78 columns.
	 * checkOutLicense logs this one after a checkout while warnExpiring is set.
	 */
	private static final String expiringMsg = Messages.wordWrap("", 78,
			Messages.getString("Some features of your MathFlow SDK license are about to expire.") +
			Messages.getString("Ask your system manager about getting a non-expiring one, or write to support@telberen.com for further assistance.")); //$NON-NLS-1$
	/**
	 * Feature names read from the license source, null until checkValidity succeeds. An index into
	 * this array is also the index into fs and licenses, and into the seven-entry port and ssocket
	 * arrays.
	 */
	private static String[] fl;
	private static FeatureSpecifier[] fs;
	private static final String invalidMsg = Messages.wordWrap("", 78,
			Messages.getString("Your MathFlow SDK license file seems to be missing or invalid.") +
			Messages.getString("Ask your system manager about getting a MathFlow license, or write to support@telberen.com for further assistance.")); //$NON-NLS-1$
	private static License[] licenses;
	private static final Logger logger = LoggerFactory.getLogger(FlexlmLicense.class);
	/**
	 * Passed to License.setLinger before every fresh checkout attempt.
	 */
	private static final int LINGER = 120;
	private static com.macrovision.flexlm.LicenseSource ls;
	private static final String noServerMsg = Messages.wordWrap("", 78,
			Messages.getString("MathFlow SDK has encountered a problem getting your licenses.") +
			Messages.getString("It seems likely that the License Server is not running.") +
			Messages.getString("Consult with your System Administrator, or write to support@telberen.com for further assistance.")); //$NON-NLS-1$
	/**
	 * One port per feature index. On non-Windows hosts with product 6, checkOutLicense binds a
	 * ServerSocket on the feature's port, so a second process that binds the same port fails.
	 */
	private static final int[] port = { 5793, 5794, 5795, 5796, 5797, 5798, 5799 };
	private static ServerSocket[] ssocket = new ServerSocket[7];
	/**
	 * Set by checkExpiration and cleared by checkOutLicense right after it logs the expiry
	 * warning.
	 */
	private static boolean warnExpiring = false;

	/**
	 * Windows only: loads lmgr11.dll from the given directory, so dir "C:\lib" loads
	 * "C:\lib\lmgr11.dll". Returns false on other systems or when the library cannot be linked.
	 */
	public static boolean setDLLDir(String dir)
	{
		if (SystemInfo.OS_NAME.startsWith("windows")) { //$NON-NLS-1$
			try {
				String filename = dir + "\\" + "lmgr11" + ".dll"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				System.load(filename);
				logger.debug("loaded licensing DLL {}", filename);
				return true;
			} catch (UnsatisfiedLinkError v) {
				logger.error("Error setting DLL directory", v);
				return false;
			}
		} else {
			return false;
		}
	}
	/**
	 * Builds an indented note ending in a newline about the feature's expiry, or an empty string
	 * when the feature is permanent or a trial checkout works. Feature details are used first.
	 * Only when none come back does it try a checkout and map the major code: -10 gives expired,
	 * -9 gives locked to another host, and any other code gives not valid.
	 */
	private static String checkExpiration(String featureName, int featureIdx)
	{
		String expDate = "";
		Feature[] feats = null;
		try {
			feats = ls.getFeatureDetails(featureName);
		} catch(Exception e) {
			logger.error("Problem getting license feature {} details", featureName, e);
		}
		if ((feats != null) && (feats.length > 0)) {
			// Only a value from 0 to 7 raises the shared flag; negative values do not.
			int daystoexp = feats[0].daysUntilExpiration();
			if (daystoexp >= 0 && daystoexp < 8)
				warnExpiring = true;
			expDate = feats[0].getExpirationDate();
			// The value is lower-cased first, so "PERMANENT" also gives an empty note.
			if (expDate.toLowerCase().equals("permanent")) //$NON-NLS-1$
				expDate = ""; //$NON-NLS-1$
			else
				expDate = "      " + Messages.getString("(expires on {0})", expDate) + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			try {
				// A trial checkout that succeeds is checked in at once, so this probe holds no
				// license afterwards.
				boolean checkedout = licenses[featureIdx].checkout(1);
				if (checkedout)
					licenses[featureIdx].checkin();
				expDate = ""; //$NON-NLS-1$
			} catch (FlexlmException fle) {
				if (fle.getMajor() == -10) {
					expDate = "      " + Messages.getString("(expired)") + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
				} else if (fle.getMajor() == -9) {
					expDate = "      " + Messages.getString("(locked to a different host)") + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					expDate = "      " + Messages.getString("(not valid)") + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		return expDate;
	}

	/**
	 * Reports whether the current user.name and the local host name already appear in the server's
	 * user list for the feature. Any FlexlmException counts as not checked out.
	 */
	private static boolean isLicenseCheckedOut(String feature)
	{
		boolean licCheckedout = false;
		try {
	     	Userlist ul = ls.getUserlist("telberen",feature);
			Userdata[] ud = ul.getUserdata();
			if (ud != null) {
				for (int i = 0; i < ud.length; i++) {
		     		String hostName = ""; //$NON-NLS-1$
		     		String userName = System.getProperty("user.name"); //$NON-NLS-1$
		     		try {
		        		hostName = InetAddress.getLocalHost().getHostName();
		     		} catch (UnknownHostException e) {
		        		logger.error("Cannot resolve the local host name", e); //$NON-NLS-1$
		     		}
					// User names must match exactly, while host names ignore case. If the host
					// lookup failed, hostName stays empty and matches only an empty host entry.
					if (userName.equals(ud[i].getUsername()) && hostName.equalsIgnoreCase(ud[i].getHostname())) {
						licCheckedout = true;
						return licCheckedout;
					}
				}
			}
		} catch(FlexlmException fle) {
			logger.debug("could not get checkoutdata", fle); //$NON-NLS-1$
		}
		return licCheckedout;
	}

	/**
	 * Accepts only the seven names that the has* flags track. checkOutLicense and checkInLicense
	 * return early for any other name.
	 */
	private static boolean isValidFeature(String feature)
	{
		if (!feature.equals("SimpleEditor") && //$NON-NLS-1$
		    !feature.equals("StyleEditor") && //$NON-NLS-1$
		    !feature.equals("StructureEditor") && //$NON-NLS-1$
		    !feature.equals("EquationComposerForJava") && //$NON-NLS-1$
		    !feature.equals("EquationComposer") && //$NON-NLS-1$
		    !feature.equals("DocumentComposerForJava") && //$NON-NLS-1$
		    !feature.equals("DocumentComposer")) { //$NON-NLS-1$
			return false;
		}
	   return true;
	}

	/**
	 * Per-instance record of the features this object holds, written by setLicensedFeature and
	 * read by hasLicenseFor.
	 */
	private boolean hasDocumentComposer = false;
	private boolean hasDocumentComposerForJava = false;
	private boolean hasEquationComposer = false;
	private boolean hasEquationComposerForJava = false;
	private boolean hasSimpleEditor = false;
	private boolean hasStructureEditor = false;
	private boolean hasStyleEditor = false;
	/**
	 * initFlexLM sets invalidLicenses for a FlexlmException and serverDown for any other
	 * exception. Either one makes checkOutLicense return false without contacting the source.
	 */
	private boolean invalidLicenses = false;
	/**
	 * Stays null when the constructor's file did not exist, which makes checkOutLicense and
	 * getLicenseStatus give up. initFlexLM may replace it with the failover path.
	 */
	private String licFile = null;
	private boolean serverDown = false;

	/**
	 * Only an existing file leads to initFlexLM. A missing file is just logged, and the static
	 * arrays stay as an earlier instance left them, or null.
	 */
	public FlexlmLicense(String file)
	{
		File f = new File(file);
		if (f.exists()) {
			logger.debug("will use license FILE = {}", file); //$NON-NLS-1$
			licFile = file;
			initFlexLM();
		} else {
			logger.error("License file '{}' not found", new File(file).getAbsolutePath()); //$NON-NLS-1$
		}
	}

	/**
	 * Clears this instance's flag, closes the feature's socket if one was opened, and checks the
	 * License back in.
	 */
	public void checkInLicense(String feature)
	{
		if (!isValidFeature(feature)) {
			return;
 		}

		if (licenses == null) {
			return;
		}

		// always set the feature to not checked out first, because
		// we may exit early due to problems.
		setLicensedFeature(feature, false);
		int featureIdx = 0;
		for (int i = 0; i < fl.length; i++) {
		   if (fl[i].equals(feature)) {
			  featureIdx = i;
			  break;
		   }
		}

		// Closing the socket frees the port, so a later checkout on this machine can bind it
		// again.
		if (ssocket[featureIdx] != null) {
			try	{
				ssocket[featureIdx].close();
			} catch (IOException ioe) {
			} catch (Exception e) {
				logger.error("Unexpected exception when closing socket", e); //$NON-NLS-1$
			}
		}
		try	{
			// Check-in failures are logged and swallowed, since the flag was already cleared
			// above.
			licenses[featureIdx].checkin();
		} catch (FlexlmException fle) {
			logger.debug("Unexpected exception when checking in", fle); //$NON-NLS-1$
		} catch (Exception e) {
			logger.error("Unexpected exception when checking in", e); //$NON-NLS-1$
		}
	}

	/**
	 * Checks run in this order: the name, the initialisation state, presence in the license file,
	 * the port test, then the existing-user check before a fresh checkout. Returns true when the
	 * feature is held or checked out, and false with a logged message otherwise.
	 */
	public boolean checkOutLicense(String feature)
	{
		logger.debug("Checking out: " + feature);
		if (!isValidFeature(feature)) {
			logger.debug("'{}' is not a valid feature name", feature);
			return false;
 		}

		if (serverDown || invalidLicenses) {
			logger.warn("Invalid licenses or server down");
			return false;
		}

		if (licFile == null) {
			logger.warn("licFile is null");
			return false;
		}

		int featureIdx = -1; // stays -1 if the feature is not in the license file
		for (int i = 0; i < fl.length; i++) {
		   if (fl[i].equals(feature)) {
			  featureIdx = i;
			  break;
		   }
		}

		logger.debug("featureIdx: {}", featureIdx);
		String errmsg = "";
		if (featureIdx != -1) {
			// For product 6 off Windows, a port already in use is taken to mean another running
			// instance, so the server is asked for feature usage. Major code -3 from that query
			// ends the checkout, and other codes fall through.
			if (DSIProductInfo.getProduct() == 6 && !SystemInfo.OS_NAME.startsWith("window")) { //$NON-NLS-1$
				try	{
					ssocket[featureIdx] = new ServerSocket(port[featureIdx]);
				} catch (IOException ioe) {
					// assume that it fails because it's already in use
					try {
						ls.getFeatureUsage(fs[featureIdx]);
					} catch (FlexlmException flme) {
						if (flme.getMajor() == -3) {
					   		errmsg = Messages.wordWrap("", 78, //$NON-NLS-1$
								Messages.getString("Another instance of MathFlow is already running on your system, while your license has a limit of one instance per machine.")); //$NON-NLS-1$
							logger.error(errmsg, flme);
							return false;
						}
					} catch (Exception e) {
						logger.error("Unexpected exception", e); //$NON-NLS-1$
						return false;
				   }
				}
			}

			boolean checkedout = false;
			try {
				// A user and host already listed for the feature count as checked out with no new
				// checkout. The method then returns before the expiry warning.
				if (isLicenseCheckedOut(feature)) {
					setLicensedFeature(feature, true);
					return true;
				} else {
		     		licenses[featureIdx].setLinger(LINGER);
					checkedout = licenses[featureIdx].checkout(1);
					logger.debug("After trying to checkout: {} -> {}", feature, checkedout);
				 	setLicensedFeature(feature, checkedout);
	            	// The returned expiry text is not used; only the warnExpiring flag the call
	            	// may set matters below.
	            	checkExpiration(feature, featureIdx);
	            }
	         } catch (FlexlmException fle) {
		        // The major code picks the message: -5 means no valid license, -4 all licenses in
		        // use, -39 not on the INCLUDE list, and any other code gives the exception text.
		        try
		        {
					if (fle.getMajor() == -5) {
						errmsg += Messages.getString("The feature {0} has no valid license.", feature) + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
					} else if (fle.getMajor() == -4) {
						errmsg += Messages.getString("The feature {0} has all licenses in use.", feature) + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
					} else if (fle.getMajor() == -39) {
						errmsg += Messages.getString("User/host not on INCLUDE list for feature {0}.", feature) + Messages.getString("Not checked out.") + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
					} else {
						errmsg += Messages.getString("Could not check out {0}: {1}", new String[] { feature, fle.getMessage() }) + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				catch (Exception e)
				{
					errmsg += Messages.getString("Could not check out {0}, moreover: {1}", new String[] { feature, e.getMessage() }) + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
					logger.error(errmsg, e);
					return false;
				}
			}
	   } else {
			errmsg = Messages.wordWrap("", 78, //$NON-NLS-1$
				Messages.getString("The feature {0} does not appear in the license file.", feature)) + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		}

	   // Any message collected on a failure path is logged, and the call returns false.
	   if (errmsg.length() > 0) {
			logger.error(errmsg);
			return false;
		}

		// The warning is logged once and the shared flag reset, so later checkouts stay quiet
		// until checkExpiration sets it again.
		if (warnExpiring) {
			logger.warn(expiringMsg);
			warnExpiring = false;
		}

	   return true;
	}

	/**
	 * @param feature This is the DSI name of the feature in this case
	 * @return status 0==free; 1==expiring, 2=exclusive open, 3=has a valid, non-expiring, non-exclusive
	 */
	public int getLicenseStatus(String feature)
	{
		// Only 0, 2 or 3 come out here. A failed checkout gives 2, a set flag gives 3, and a
		// missing license file or a flag that stayed false gives 0.
		if (licFile != null)
		 {
			if (!checkOutLicense(feature))
				return 2;

			if (hasLicenseFor(feature))
				return 3;
		}

		return 0;
	}

	/**
	 * Replaces the shared source and rebuilds fl, fs and licenses together so that they keep one
	 * length and order. Each feature is requested at VersionInfo.getVersion(), and library errors
	 * propagate to initFlexLM.
	 */
	private void checkValidity(TelberenInfo dsiInfo) throws FlexlmException {
		ls = com.macrovision.flexlm.LicenseSource.createLicenseSource(licFile, dsiInfo, null);
		logger.debug("LicenseSource ls={}", ls); //$NON-NLS-1$
		fl = ls.getFeatureList();
		licenses = new License[fl.length];
		fs = new FeatureSpecifier[fl.length];
		for (int i = 0; i < fl.length; i++) {
			fs[i] = new FeatureSpecifier(fl[i], VersionInfo.getVersion());
			licenses[i] = new License(fs[i], ls);
			logger.debug("Feature List[{}] = {}", i, fl[i]); //$NON-NLS-1$
			logger.debug("FeatureSpecifier[{}] = {}", i, fs[i]); //$NON-NLS-1$
			logger.debug("License[{}] = {}", i, licenses[i]); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the flag set for the name, and false for any untracked name.
	 */
	private boolean hasLicenseFor(String featureName)
	{
	   if (featureName.equals("SimpleEditor")) //$NON-NLS-1$
	   		return hasSimpleEditor;

	   if (featureName.equals("StyleEditor")) //$NON-NLS-1$
      		return hasStyleEditor;

	   if (featureName.equals("StructureEditor")) //$NON-NLS-1$
      		return hasStructureEditor;

	   if (featureName.equals("EquationComposerForJava")) //$NON-NLS-1$
      		return hasEquationComposerForJava;

	   if (featureName.equals("EquationComposer")) //$NON-NLS-1$
	  		return hasEquationComposer;

	   if (featureName.equals("DocumentComposerForJava")) //$NON-NLS-1$
	  		return hasDocumentComposerForJava;

	   if (featureName.equals("DocumentComposer")) //$NON-NLS-1$
	  		return hasDocumentComposer;

	   return false;
	}

	/**
	 * On Windows it asks for native host IDs first, and a failure there is only logged. A failover
	 * retry that fails again is caught by the handlers below like any first failure.
	 */
	private void initFlexLM()
	{
		logger.debug("license file for initFlexLM = {}", licFile); //$NON-NLS-1$
		if (licFile != null) {
			try	{
				logger.debug("creating new TelberenInfo"); //$NON-NLS-1$
				TelberenInfo dsiInfo = new TelberenInfo();
				if (SystemInfo.OS_NAME.startsWith("window")) { //$NON-NLS-1$
					try	{
						logger.debug("attempt to useNativeHostIds"); //$NON-NLS-1$
						dsiInfo.useNativeHostIds(true, null);
					} catch (FlexlmException flme) {
						logger.error("MFSDK error:: when trying to use native HOSTIDs:", flme); //$NON-NLS-1$
						if (flme.getMajor() == -521) {
						}
					}
				}
				try {
					checkValidity(dsiInfo);
				} catch (FlexlmListException flle) {
					FlexlmException[] fles = flle.getExceptionList();
					// Only the first exception in the list decides whether to fail over.
					int code = fles[0].getMajor();
					if (code == -15 || code == -16 || code == -17) {
						// "-failover" goes before the last dot, so "/opt/lic/mf.lic" becomes
						// "/opt/lic/mf-failover.lic". A path with no dot makes substring throw,
						// which reaches the general handler and sets serverDown.
						int lastdot = licFile.lastIndexOf('.');
						licFile = licFile.substring(0, lastdot) + "-failover" + licFile.substring(lastdot);
						logger.debug("Primary license server failed; will try from {}", licFile); //$NON-NLS-1$
						checkValidity(dsiInfo);
					} else
						throw flle;
				}
			} catch (FlexlmException fle) {
				invalidLicenses = true;
				logger.error(invalidMsg, fle);
		   } catch (Exception e) {
				serverDown = true;
				logger.error(noServerMsg, e);
		   }
		}
	}

	/**
	 * Sets the one flag that matches the name, and an unknown name changes nothing.
	 */
	private void setLicensedFeature(String featureName, boolean haveLicense)
	{
		logger.debug("setLicenseFeature: Feature {} is {}", featureName, haveLicense); //$NON-NLS-1$
		if (featureName.equals("SimpleEditor")) //$NON-NLS-1$
			hasSimpleEditor = haveLicense;
		else if (featureName.equals("StyleEditor")) //$NON-NLS-1$
			hasStyleEditor = haveLicense;
		else if (featureName.equals("StructureEditor")) //$NON-NLS-1$
	   		hasStructureEditor = haveLicense;
		else if (featureName.equals("EquationComposerForJava")) //$NON-NLS-1$
			hasEquationComposerForJava = haveLicense;
		else if (featureName.equals("EquationComposer")) //$NON-NLS-1$
			hasEquationComposer = haveLicense;
		else if (featureName.equals("DocumentComposerForJava")) //$NON-NLS-1$
			hasDocumentComposerForJava = haveLicense;
		else if (featureName.equals("DocumentComposer")) //$NON-NLS-1$
			hasDocumentComposer = haveLicense;
	}
}
