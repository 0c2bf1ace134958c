/*
 * Grants SDK features from a license key string instead of a server. getLicenseStatus checks that
 * the key's suffix matches its prefix, then that a letter in the key covers the feature, then, for
 * evaluation keys, that the embedded date has not passed. A static cookie is set to IN_COOKIE
 * before the checks and moved to OUT_COOKIE by the helpers, and getLicenseStatus rejects the key
 * unless that happened. checkOutLicense always returns true and checkInLicense does nothing.
 */
package com.telberen.mathflow.sdk.license;

import java.util.Calendar;
import java.util.Date;

import welmefen.resources.Messages;

/**
 * This class is used to get a license from key file.
 */
public class TelberenKey implements LicenseInterface, LicenseConstants
{
   private String keyString = "";
   /**
    * The cookie fields are static, so one value is shared across all instances and is reset at the
    * start of every getLicenseStatus call.
    */
   private static int IN_COOKIE = 0x6FA6A;
   private static int OUT_COOKIE = 0xB464B;
   private static int cookie;
   private static boolean goodcookie = false;

   /**
    * Constructor only sets the key
    */
   public TelberenKey(String key)
   {
      keyString = key;
   }

   static void setCookie(int aCookie)
   {
      cookie = aCookie;
      goodcookie = (cookie == IN_COOKIE);
      if (!goodcookie)
      {
      }
   }

   static int getCookie()
   {
      return cookie;
   }

   /**
    * Returns 0 for a null key, a key whose suffix does not match, or a feature the key does not
    * cover. It returns 1 for an evaluation key that is not current, and 3 otherwise. Resetting to
    * IN_COOKIE first stops an OUT_COOKIE left by an earlier call from passing the check below.
    */
   public int getLicenseStatus(String feature)
   {
      // feature is 'EquationComposerForJava' or whatever the DSI name is
      if (keyString == null)
         return 0; // not checked out

      setCookie(IN_COOKIE);
      boolean valid = isKeyValid(keyString);
      if (getCookie() != OUT_COOKIE || !valid)
         return 0;

      boolean feature_valid = isKeyValidForFeature(keyString, feature);
      if (!feature_valid)
         return 0;

      boolean current = isKeyCurrent(keyString);
      if (getCookie() != OUT_COOKIE)
         return 0;

      if (!current)
         return 1;

      return 3;
   }

   public boolean checkOutLicense(String feature)
   {
      return true;
   }

   public void checkInLicense(String feature)
   {
   }

   /**
    * @param key new license key string
    */
   public void setKeyString(String key)
   {
      keyString = key;
   }

   /**
    * @return license key string
    */
   public String getKeyString()
   {
      return keyString;
   }

   /**
    * The key is valid when it equals the text before its second dash, a dash, and the suffix
    * getDSIKey computes from that text. Fewer than two dashes gives false, and a parse failure
    * prints a message and gives false.
    */
   private static boolean isKeyValid(String key)
   {
      try
      {
         // parse key for product name
         final int n = key.indexOf("-");
         final int n1 = key.indexOf("-", n+1);
         if (n1 < 0)
            return false;

         final String pre = key.substring(0, n1);
         final String k = getDSIKey(pre);
         setCookie(OUT_COOKIE);
         final boolean v = key.equals(k);
         return v;
      }
      catch (Exception e)
      {
         System.err.println(Messages.getString("fatal error: bad key format"));
         return false;
      }
   }

   /**
    * The character four places before the first dash selects coverage: A or a covers every
    * feature, B to H in either case each cover one named feature, and anything else covers none.
    */
   private static boolean isKeyValidForFeature(String key, String feature)
   {
      // parse key for product name
      final int n = key.indexOf("-");
      final char f = key.charAt(n - 4);
      switch (f)
      {
         case 'A':
         case 'a':
            // MathFlow SDK, all
            return true;

         case 'B':
         case 'b':
            if (feature.equals("SimpleEditor"))
               return true;
            else
               return false;

         case 'C':
         case 'c':
            if (feature.equals("StyleEditor"))
               return true;
            else
               return false;

         case 'D':
         case 'd':
            if (feature.equals("StructureEditor"))
               return true;
            else
               return false;

         case 'E':
         case 'e':
            if (feature.equals("EquationComposerForJava"))
               return true;
            else
               return false;

         case 'F':
         case 'f':
            if (feature.equals("EquationComposer"))
               return true;
            else
               return false;

         case 'G':
         case 'g':
            if (feature.equals("DocumentComposerForJava"))
               return true;
            else
               return false;

         case 'H':
         case 'h':
            if (feature.equals("DocumentComposer"))
               return true;
            else
               return false;

         default:
            return false;
      }
   }

   /**
    * An evaluation key has '2' just before its first dash and starts with "MFS". A null, dashless
    * or unparsable key is not an evaluation key.
    */
   private static boolean isEvalKey(String key)
   {
      try
      {
         if (key == null)
            return false;

         // parse key for product name
         final int n = key.indexOf("-");
         if (n < 0)
            return false;

         final char c = key.charAt(n - 1);
         if (c != '2')
            return false;

         final String s = key.substring(0, 3);
         setCookie(OUT_COOKIE);
         final boolean v = s.equals("MFS");
         return v;
      }
      catch (Exception e)
      {
         System.err.println(Messages.getString("fatal error: bad key format"));
         return false;
      }
   }

   /**
    * A parse error returns false before setCookie runs, but isKeyValid already set OUT_COOKIE, so
    * getLicenseStatus reports 1.
    */
   private static boolean isKeyCurrent(String key)
   {
      if (key == null)
         return false;

      if (!isEvalKey(key))
         return true; // not an eval key -> always current

      try
      {
         // convert date field to a calendar date
         Calendar calendar = stringToCalendar(key);
         // add one day -> eval keys stay valid until the end of that day
         calendar.add(Calendar.DATE, 1);
         Date date = calendar.getTime();
         final Date today = new Date();
         setCookie(OUT_COOKIE); // set the outcookie
         return today.before(date);
      }
      catch (Exception e)
      {
         return false;
      }
   }

   /**
    * The product part is the prefix minus its last seven characters, and the number part is its
    * last six, so the character between them is skipped. The prefix must be at least seven
    * characters long.
    */
   private static String getDSIKey(String r)
   {
      int n = r.length();
      String product = r.substring(0, n - 7);
      String number = r.substring(n - 6);
      return r + "-" + getRegNumSuffix(product, number);
   }

   private static String getRegNumSuffix(String product, String number)
   {
      int n = product.length();
      long p = Long.parseLong(product.substring(n - 5), 36);
      long m = Long.parseLong(number, 36);
      if (m == 0)
         m = 1;
      long g = m * p;
      g %= 44099087;
      g += 1336337;
      String temp = Long.toString(g, 34);
      temp = temp.toUpperCase();
      String suffix = "";
      for (int i = 0; i < temp.length(); ++i)
      {
         char c = temp.charAt(i);
         switch (c)
         {
            case 'I':
               suffix += "Y";
               break;
            case 'O':
               suffix += "Z";
               break;
            default:
               suffix += c;
         }
      }
      return suffix;
   }

   /**
    * The six digits after the first dash are a two-digit year after 2000, a month made zero-based
    * for Calendar, and a day. The day moves back by one when os.name is exactly "Mac OS", and the
    * time of day stays as getInstance set it.
    */
   private static Calendar stringToCalendar(String s)
   {
      final int n = s.indexOf("-");
      final int y = 2000 + Integer.parseInt(s.substring(n + 1, n + 3));
      final int mo = Integer.parseInt(s.substring(n + 3, n + 5)) - 1;
      int dy = Integer.parseInt(s.substring(n + 5, n + 7));
      final String os = System.getProperty("os.name");

      if (os.equals("Mac OS"))
      {
         --dy;
      }
      Calendar calendar = Calendar.getInstance();
      calendar.set(y, mo, dy);
      return calendar;
   }
}
