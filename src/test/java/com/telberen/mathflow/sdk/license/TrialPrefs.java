package com.telberen.mathflow.sdk.license;

import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * For tests: the trial markers TrialLicense keeps in the user preferences, one per editor. begin()
 * notes what it finds and clears the markers, so the editors built with an empty licence string
 * start a fresh 30-day trial; end() puts back what begin() found.
 */
public final class TrialPrefs {

	/** The markers' keys: "Options2.1" and the suffix of the Simple, Style and Structure editor. */
	public static final String SIMPLE = "Options2.19753";
	public static final String STYLE = "Options2.11259";
	public static final String STRUCTURE = "Options2.14037";

	private static final Preferences PREFS = Preferences.userRoot();
	private static final String[] KEYS = { SIMPLE, STYLE, STRUCTURE };
	private static Map<String, String> found;

	private TrialPrefs() {
	}

	public static synchronized void begin() {
		if (found != null)
			return;
		found = new HashMap<String, String>();
		for (String key : KEYS) {
			found.put(key, PREFS.get(key, null));
			PREFS.remove(key);
		}
	}

	public static synchronized void end() {
		if (found == null)
			return;
		for (String key : KEYS) {
			String value = found.get(key);
			if (value == null)
				PREFS.remove(key);
			else
				PREFS.put(key, value);
		}
		found = null;
		try {
			PREFS.flush();
		} catch (BackingStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Writes a marker as TrialLicense does: state, expiry day (days since 1970) and checksum. */
	public static void putMarker(String key, int expires, int state, int checksum) {
		PREFS.put(key, "z" + checksum + "z" + expires + "z" + state + "z");
	}

	/** The checksum TrialLicense accepts for an expiry day and state. */
	public static int checksum(int expires, int state) {
		return (state + expires) * 3 + 43213264;
	}

	/** Today as TrialLicense counts days. */
	public static int today() {
		return (int) (System.currentTimeMillis() / (24L * 60 * 60 * 1000));
	}
}
