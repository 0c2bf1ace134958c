package welmefen.wizard;

/**
 * Helper class for parsing strings at the front-end.
 */
public class DigitCheck {

	static String ott = "1234567890";


	/**
	 * Parse the contents looking for digits and one (.)
	 * period. This routine is not as smart as the parser
	 * used to parse floating point numbers. Leading (+) or (-)
	 * signs are not permitted.
	 * @param value the string value to check.
	 */
	public static void check(final String value) throws NumberFormatException {
		boolean pointSeen = false;
		// quick throw a simple number format exception
		if (value == null) {
			throw new NumberFormatException();
		}
		for (int i = 0; i < value.length(); i++) {
			final char ch = value.charAt(i);
			// we are actually just looking for digits or
			// the period mark, with only one per
			if (ott.indexOf(ch) == -1) {
				if (ch == '.' && !pointSeen) {
					pointSeen = true;
				} else {
					throw new NumberFormatException();
				}
			}
		}
	}

}
