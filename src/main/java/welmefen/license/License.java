/*
 * Issues and checks two key formats. An evaluation key is a yyyyMMdd date, a two-digit tag length,
 * the tag, then a hex checksum from encode. A full key is product, dash, six-digit number, dash,
 * then a suffix that getRegNumSuffix derives from the product and number. Methods that hand out a
 * key or the signature work only while the cookie equals IN_COOKIE, and the check methods switch
 * the cookie to OUT_COOKIE, which Key reads afterwards.
 */
package welmefen.license;

import java.util.Calendar;
import java.util.Date;

/****************************************************************************
 * 
 * This class implements the fundamental issuing and verification of a key.
 * 
 ****************************************************************************/

public class License {

    /**
     * Added position by position into the folded characters in encode, repeating every eight
     * positions.
     */
    private static int[] signature = { 0, 0, 0, 0, 0, 0, 0, 0 };
    private static int IN_COOKIE = 853973;
    private static int OUT_COOKIE = 115572;
    int cookie;
    private boolean goodcookie = false;
    private String key;

    /****************************************************************************
     * 
     * Class Constructors
     * 
     ****************************************************************************/

    public License(int cookie) {
        setCookie(cookie);
    }

    public License(String key, int cookie) {
        this(cookie);
        this.key = key;
    }

    public void setCookie(int cookie) {
        this.cookie = cookie;

        // goodcookie follows the latest setCookie call. Once a check has set OUT_COOKIE, getKey
        // returns "" and the key-setting methods do nothing until IN_COOKIE is set again.
        goodcookie = (cookie == IN_COOKIE);
    }

    public int getCookie() {
        return cookie;
    }

    /**
     * Expects r to be a product, one separator character, then a six-character number. For
     * "ABCDE-123456", n is 12, product is "ABCDE" and number is "123456", and the result is
     * "ABCDE-123456-" followed by the derived suffix.
     */
    public void setDSIKey(String r) {
        if (!goodcookie)
            return;

        int n = r.length();

        String product = r.substring(0, n - 7);

        String number = r.substring(n - 6);

        key = r + "-" + getRegNumSuffix(product, number);
    }

    public void setKeyFromCalendarAndString(String c, String s) {
        if (!goodcookie)
            return;
        // The string must begin with yyyyMMdd digits, which stringToCalendar parses.
        Calendar calendar = stringToCalendar(c);
        key = makeKey(calendar, s);
    }

    public void setKeyFromCalendarAndString(Calendar c, String s) {
        if (!goodcookie)
            return;
        key = makeKey(c, s);
    }

    public String getKey() {
        if (goodcookie)
            return (key);
        return ("");
    }

    /**
     * A few fixed key prefixes, and the single key betaTimeout35 knows once its cutoff has passed,
     * are rejected before any format check. For an evaluation key with tag "DSEval", n is 6, so
     * the first 16 characters are the prefix and the whole key must equal that prefix followed by
     * encode of it.
     */
    public boolean keyIsValid() {
        if (key.startsWith("WBQB300") || key.startsWith("WEQE300") || betaTimeout35(key)) {
            return false;
        }
        if (keyIsEval()) {
            try {
                int n;
                int kl;
                if (key == null)
                    return false;
                kl = key.length();
                if (kl < 10)
                    return false;
                try {
                    n = Integer.parseInt(key.substring(8, 10));
                } catch (NumberFormatException e) {
                    return false;
                }
                if (kl < 10 + n)
                    return false;
                String pre = key.substring(0, 10 + n);

                String s = pre + encode(pre);

                setCookie(OUT_COOKIE);

                boolean v = key.equals(s);

                return (v);
            } catch (Exception e) {
                System.out.println("fatal error: bad key format");
                return false;
            }
        }
        // For a full key of length 20, the dashes must sit at positions 14 and 7. The product is
        // characters 0 to 6, the number 8 to 13 and the suffix 15 to 19. Since n is at least 18,
        // the product has at least five characters, which getRegNumSuffix needs.
        setCookie(OUT_COOKIE);
        int n = key.length();
        if (n < 18 || n > 20)
            return false;
        if (key.charAt(n - 6) != '-' || key.charAt(n - 13) != '-')
            return false;
        if (!isNumeric(key.substring(n - 12, n - 6)))
            return false;
        String product = key.substring(0, n - 13);
        String number = key.substring(n - 12, n - 6);

        String suffix = key.substring(n - 5);

        if (getRegNumSuffix(product, number).equals(suffix))
            return true;
        return false;
    }

    /**
     * Reads the two-digit tag length at positions 8 and 9 and compares the tag that follows with
     * "DSEval". A malformed key returns false instead of throwing, and the cookie switches only
     * once the length checks have passed.
     */
    public boolean keyIsEval() {
        try {

            int n;
            int kl;

            if (key == null)
                return false;
            kl = key.length();
            if (kl < 10)
                return false;
            try {
                n = Integer.parseInt(key.substring(8, 10));
            } catch (NumberFormatException e) {
                return false;
            }
            if (n < 0)
                return false;
            if (kl < 10 + n)
                return false;

            String s = key.substring(10, 10 + n);

            setCookie(OUT_COOKIE);

            boolean v = s.equals("DSEval");

            return (v);

        } catch (Exception e) {
            System.out.println("fatal error: bad key format");
            return false;
        }
    }

    /**
     * A key that is not an evaluation key always counts as current. For an evaluation key the
     * cutoff is one day after the date in its first eight characters, so the key still works on
     * its listed expiry day. Any parse failure returns false.
     */
    public boolean keyIsCurrent() {
        if (!keyIsEval())
            return true;

        try {
            Calendar calendar;

            if (key == null)
                return (false);

            calendar = stringToCalendar(key);
            calendar.add(Calendar.DATE, 1);

            Date date = calendar.getTime();
            Date today = new Date();

            setCookie(OUT_COOKIE);

            return today.before(date);

        } catch (Exception e) {
            return false;
        }

    }

    public int[] getSignature() {
        if (goodcookie)
            return (signature);
        return (null);
    }

    // Internal routines

    private static Calendar stringToCalendar(String s) {
        // Calendar months start at zero, so the parsed month is lowered by one.
        int year = Integer.parseInt(s.substring(0, 4));
        int month = Integer.parseInt(s.substring(4, 6)) - 1;
        int date = Integer.parseInt(s.substring(6, 8));

        // On classic Mac OS the day is shifted back by one

        String os = System.getProperty("os.name");

        if (os.equals("Mac OS"))
            --date;

        Calendar calendar = Calendar.getInstance();

        // set changes only year, month and day; the time-of-day fields keep the current time taken
        // by getInstance.
        calendar.set(year, month, date);

        return calendar;
    }

    /**
     * Folds the string in half by adding each front character to its mirror at the back, then adds
     * the signature, sums groups of three, and joins the sums as unpadded hex. For a 16-character
     * prefix, clen is 8, c[0] is a[0]+a[15], and dlen is 3, the last group holding only two
     * values.
     */
    private String encode(String s) {
        int i;
        int base = 3;
        char a[] = s.toCharArray();
        int clen = a.length / 2 + (a.length % 2);
        char c[] = new char[clen];

        for (i = 0; i < c.length; i++) {
            c[i] = a[i];
            // When the length is odd, the middle character has no partner. For length 5, clen is 3
            // and at i=2 the test 2+3<5 fails, so c[2] is just a[2].
            if ((i + clen) < a.length)
                c[i] += (char) a[a.length - 1 - i];
        }
        for (i = 0; i < c.length; i++)
            c[i] += (char) signature[i % signature.length];

        int q = c.length / base;
        int r = c.length % base;
        int dlen = q + (r == 0 ? 0 : 1);
        int d[] = new int[dlen];
        for (i = 0; i < d.length; i++) {
            d[i] = 0;
            for (int j = 0; j < base; j++)
                if ((i * base + j) < c.length)
                    d[i] += (int) c[i * base + j];
        }

        String s0, encoding;
        encoding = "";
        for (i = 0; i < d.length; i++) {
            s0 = toHexString(d[i]);

            encoding += s0;
        }

        return encoding;
    }

    /**
     * Left-pads with zeros up to length, counting a minus sign toward it; longer numbers are not
     * cut. intString(7,2) gives "07" and intString(-5,3) gives "-05".
     */
    private String intString(int n, int length) {
        String s;

        boolean neg = n < 0;

        if (neg)
            n = -n;

        s = Integer.toString(n);

        int extra = length - s.length();

        if (neg)
            extra--;

        for (int j = 0; j < extra; j++)
            s = "0" + s;

        if (neg)
            s = "-" + s;

        return s;
    }

    private String calendarString(Calendar c) {
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int date = c.get(Calendar.DATE);

        return intString(year, 4) + intString(month, 2) + intString(date, 2);
    }

    /**
     * The tag is cut to 99 characters so its length fits the two-digit field. With tag "DSEval"
     * the key is the 8-digit date, "06", "DSEval", then encode of those 16 characters.
     */
    private String makeKey(Calendar c, String s) {
        String key = calendarString(c);

        if (s.length() > 99)
            s = s.substring(0, 99);

        key = key + intString(s.length(), 2);

        key = key + s;

        String encoding = encode(key);

        key = key + encoding;

        return key;
    }

    /**
     * Produces lowercase hex digits from the lowest place up. For 300: 300%16 is 12, giving "c"
     * and n=288; then 288%256/16 is 2, giving "2c" and n=256; then 256%4096/256 is 1, giving "12c"
     * and n=0. Zero gives "0", and a negative n gives an empty string.
     */
    private static String toHexString(int n) {
        String digits[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f", };
        String hex_s = "";
        int base = 16;
        int oldbase = 1;
        int r = 0;

        if (n == 0)
            hex_s = "0";
        else
            while (n > 0) {
                r = (n % base) / oldbase;
                hex_s = digits[r] + hex_s;
                n -= r * oldbase;
                oldbase = base;
                base *= 16;
            }

        return hex_s;
    }

    /**
     * Reads the last five product characters and the number as base 36, treats a number of zero as
     * 1, multiplies, reduces with the fixed modulus and offset, then writes the result in
     * uppercase base 34. A product shorter than five characters, or characters outside base 36,
     * make this throw.
     */
    private String getRegNumSuffix(String product, String number) {
        int n = product.length();

        long n1 = Long.parseLong(product.substring(n - 5), 36);
        long n2 = Long.parseLong(number, 36);

        if (n2 == 0)
            n2 = 1;
        long n3 = n1 * n2;
        long n4 = n3 % 44099087 + 1336337;

        String temp = Long.toString(n4, 34);

        temp = temp.toUpperCase();

        String suffix = "";

        for (int i = 0; i < temp.length(); i++) {
            char c = temp.charAt(i);
            if (c == 'I')
                suffix += 'Y';
            else if (c == 'O')
                suffix += 'Z';
            else
                suffix += c;
        }

        return suffix;
    }

    /**
     * Accepts anything Integer.parseInt accepts, so a leading sign also passes.
     */
    private boolean isNumeric(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Applies to exactly one listed key and reports it as timed out from a fixed cutoff date
     * onward; every other key returns false.
     */
    private boolean betaTimeout35(String key) {

        if (!"WEQB350-000001-128AY".equals(key)) {
            return false;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.set(2003, Calendar.OCTOBER, 1);

        Date timeout = calendar.getTime();
        Date today = new Date();

        return !today.before(timeout);
    }

}
