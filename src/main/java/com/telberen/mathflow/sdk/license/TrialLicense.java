/*
 * Tracks a per-product trial period in the user's Preferences tree. The constructor derives the
 * product from the caller's class name. It then either reads the stored marker and checks its
 * checksum and expiry day, or, on first use, writes a new marker dated 30 days ahead. Persisted
 * changes go through makeLicenseMarker, which rewrites the whole marker. getDaysRemaining reads
 * the same marker statically without building an instance. Dates are whole days since the epoch.
 */
package com.telberen.mathflow.sdk.license;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.prefs.Preferences;

import welmefen.resources.Messages;
import welmefen.util.DSIProductInfo;

/**
 * TrialLicense class keeps the trial period state of a product in the user preferences. 
 * @see LicenseSource
 */

public class TrialLicense implements LicenseInterface, LicenseConstants {
	/**
	 * expirationDate counts days since the epoch; licenseState holds a DemoState ordinal, not the
	 * enum value itself.
	 */
	private int expirationDate = 0;
	private int licenseState = 0;
	private static Preferences systemPref = Preferences.userRoot();
	private String productString = "";
	private static int IN_COOKIE = 227345;
	private static int OUT_COOKIE = 918873;
	private static int TRIAL_PERIOD_DAYS = 30;
	private static int CHECK_SUM_SEED = 43213264;
	/**
	 * Markers look like z<checksum>z<expiry>z<state>z. Splitting on "z" yields an empty first
	 * element, which is why the fields are read from indexes 1, 2 and 3.
	 */
	private static String MARKER_SEPARATOR = "z";
	private static int SIMPLE_SUFFIX =	9753;
	private static int STYLE_SUFFIX =	1259;
	private static int STRUCTURE_SUFFIX =4037;
	/**
	 * The preferences key is this prefix with a product suffix appended, e.g. "Options2.1" plus
	 * 9753 gives "Options2.19753" for Simple.
	 */
	private static String PREF_KEY = "Options2.1";
	private static int cookie;
	private static boolean goodcookie = false;
	public enum DemoState {demoStateInitial, demoStateDemo, demoStateNormal, demoStateExpired, demoStateRevoked};

	public TrialLicense(String caller) throws LicenseException {
		// The product is the text between "editor." and "Editor", e.g. Simple for
		// ...editor.SimpleEditorApplet. The +7 skips the seven characters of "editor.". Composer
		// class names contain no "Editor", so they get "Invalid caller".
		int index = caller.indexOf("Editor");
		if (index > 0)	{
			String pre = caller.substring(0, index);
			index = caller.indexOf("editor");
			if (index > 0)	{
				pre = pre.substring(index + 7);
				productString = pre;
				String prefString = systemPref.get(createPrefKey(pre), "");
				if (prefString.length() > 0)	{
					// Missing fields stay 0. On a NumberFormatException, checksum is still 0
					// because it is parsed last, while state and expires become 1; the checksum
					// test below then always fails and the trial is marked expired.
					int checksum=0, expires=0, state = 0;
					try {
						String []prefs = prefString.split(MARKER_SEPARATOR);
						if (prefs.length > 2 && prefs[2].length() > 0) {
							expires = Integer.parseInt(prefs[2]);
							expirationDate = expires;
						}
						if (prefs.length > 3 && prefs[3].length() > 0) {
							state = Integer.parseInt(prefs[3]);
							// A stored state outside the DemoState ordinals leaves licenseState
							// unchanged but still counts in the checksum.
							for(DemoState sts : DemoState.values())
								if (sts.ordinal() == state)
									licenseState = state;
						}
						if (prefs.length > 1 && prefs[1].length() > 0) 
							checksum = Integer.parseInt(prefs[1]);
					} catch (NumberFormatException nfe) {
						state = 1;
						expires = 1;
					}
					// Same formula as makeLicenseMarker. Example: expiry day 20000 and state 1
					// give (1 + 20000) * 3 + 43213264 = 43273267; any other stored checksum for
					// that pair fails.
					int checker = (state + expires) * 3 + CHECK_SUM_SEED;
					if (checker != checksum) {
						// Rewrites the marker only when the state actually changes to expired.
						if (licenseState != DemoState.demoStateExpired.ordinal()) {
							licenseState = DemoState.demoStateExpired.ordinal();
							makeLicenseMarker(licenseState); 
						}
						return;
					}
					if (!isKeyCurrent()) {
						if (licenseState != DemoState.demoStateExpired.ordinal()) {
							licenseState = DemoState.demoStateExpired.ordinal();
							makeLicenseMarker(licenseState); 
						}
						return;
					}
				} else {
					// No marker yet, so start a demo trial ending TRIAL_PERIOD_DAYS from today and
					// persist it.
					Calendar cal = new GregorianCalendar(); // setup
					Calendar now = new GregorianCalendar(); 
					// roll on DAY_OF_YEAR wraps within the year without touching YEAR, so a date
					// that wrapped to before today is moved forward one year.
					cal.roll(Calendar.DAY_OF_YEAR, TRIAL_PERIOD_DAYS);
					if (cal.before(now))
						// rolls over 365 is a catastrophe
						cal.roll(Calendar.YEAR, 1); 
					expirationDate = calcDaysAfterEpoch((cal.getTimeInMillis()));
					licenseState = DemoState.demoStateDemo.ordinal();
					makeLicenseMarker(licenseState); 
				}
			} else  throw new LicenseException(Messages.getString("Invalid caller"));
		} else  throw new LicenseException(Messages.getString("Invalid caller"));
	}

	/**
	 * Static state shared by all instances; goodcookie is true only when the value equals
	 * IN_COOKIE.
	 */
	static void setCookie(int aCookie)
	{
		cookie = aCookie;
		goodcookie = (cookie == IN_COOKIE);
		if (goodcookie == false)
		{
			// cookie is bad
		}
	}

	static int getCookie()
	{
		return cookie;
	}

	/**
	 * Integer division truncates, so any time within the same UTC day maps to one number, e.g.
	 * 86,400,000 ms is day 1.
	 */
	private static int calcDaysAfterEpoch(long millisecsAfterEpoch) {
	    long days = millisecsAfterEpoch / (24L * 60 * 60 * 1000);
	    if (days < Integer.MIN_VALUE || days > Integer.MAX_VALUE)
	      throw new IllegalArgumentException("Bad time value");
	    return (int) days;
	  }
	
//	return true if the trial has expired
	public boolean isExpired()
	{
		if (licenseState == DemoState.demoStateExpired.ordinal())
			return true;
		return false;
	}

	/**
	 * The feature argument is not used. The result depends only on isKeyCurrent, which also
	 * persists the expired state when it finds one.
	 */
	public int getLicenseStatus(String feature)
	{
		boolean current = isKeyCurrent();
		if (current == true)
			return LICENSE_OK;
		else
			return LICENSE_EXPIRED;
	}

	public static String getPurchaseURL()
	{
		return "http://www.vendor.example/products/eval.htm";
	}

	/**
	 * Returns -1 when no marker exists, 0 when the state is expired or a field is unparsable, and
	 * otherwise expiry minus today, which is negative once the day has passed. productID must be
	 * the short product name, such as Simple. Unlike the constructor, this does not verify the
	 * checksum.
	 */
	public static int getDaysRemaining(String productID)
	{
		DSIProductInfo.getProductName(productID);
		String prefString = systemPref.get(createPrefKey(productID), "");
		if (prefString.length() > 0)	{
			int expires=0, state = 0;
			try {
				String []prefs = prefString.split(MARKER_SEPARATOR);
				if (prefs.length > 2 && prefs[2].length() > 0) 
					expires = Integer.parseInt(prefs[2]);
				if (prefs.length > 3 && prefs[3].length() > 0) {
					int stateTemp = Integer.parseInt(prefs[3]);
					for(DemoState sts : DemoState.values())
						if (sts.ordinal() == stateTemp)
							state = stateTemp;
				}
				if (state == DemoState.demoStateExpired.ordinal())
					return 0;
				int today = calcDaysAfterEpoch((new java.util.Date()).getTime());
				int diffDays = expires - today;
				return diffDays;
			} catch (NumberFormatException nfe) {
				return 0;
			}			
		}
		return -1;
	}

	/**
	 * Any product other than Simple or Style, including an empty string, maps to the Structure
	 * suffix.
	 */
	private static String createPrefKey(String productID) {
		DSIProductInfo.getProductName(productID);
		String prefKeyString = PREF_KEY;
		if (productID.equals("Simple"))
			prefKeyString += SIMPLE_SUFFIX;
		else
			if (productID.equals("Style"))
				prefKeyString += STYLE_SUFFIX;
			else
				prefKeyString += STRUCTURE_SUFFIX;
		return prefKeyString;
	}
	
	/**
	 * A trial grants every check-out, and checkInLicense does nothing.
	 */
	public boolean checkOutLicense(String feature) {
		return true;
	}

	public void checkInLicense(String feature) {
	}
	
	/**
	 * The comparison is strictly greater-than, so the trial is still current on the expiration day
	 * itself and expires the day after.
	 */
	private boolean isKeyCurrent()
	{
		int today = calcDaysAfterEpoch((new java.util.Date()).getTime());
		setCookie(OUT_COOKIE);
		if (today > expirationDate) {
			if (licenseState != DemoState.demoStateExpired.ordinal()) {
				licenseState = DemoState.demoStateExpired.ordinal();
				makeLicenseMarker(licenseState); 
			}
			return false;
		}
		return true;
	}

	/**
	 * An out-of-range state is ignored and the current licenseState is written instead.
	 * productString must already be set, because it chooses the preferences key.
	 */
	private void makeLicenseMarker(int newLicenseState) {
		if (newLicenseState >= DemoState.demoStateInitial.ordinal() && 
				newLicenseState <= DemoState.demoStateRevoked.ordinal())
			licenseState = newLicenseState;
		int checksum = (expirationDate + licenseState) * 3 + CHECK_SUM_SEED;
		String marker = "" + MARKER_SEPARATOR + checksum + MARKER_SEPARATOR + 
		expirationDate + MARKER_SEPARATOR + licenseState + MARKER_SEPARATOR;
		systemPref.put(createPrefKey(productString), marker);
 	}
}
