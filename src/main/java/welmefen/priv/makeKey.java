/*
 * Command-line tool that builds a License with a fixed cookie and prints the resulting key. One
 * argument is a name used with the default date; two are a date and a name, or "-f" and a key
 * identifier; "-s" with an identifier and a count prints that many keys with consecutive numbers.
 */
package welmefen.priv;

import welmefen.license.License;

public class makeKey {

  /**
   * Cookie passed to the License constructor.
   */
  private static int IN_COOKIE = 853973;

  String datestr = "20370101";
  String namestr = "";
  /**
   * Number of keys printed in "-s" mode; defaults to 1. Three arguments without "-s" still print a
   * single key.
   */
  int sequence_count = 1;

  public static void main(String[] argv) {
      new makeKey(argv);
  }

  public makeKey(String[] argv)
    {
      //check if argument is ok
      if( argv!=null && argv.length==3 )
	{
	  datestr = argv[0];
	  namestr = argv[1];
	  try {
	      sequence_count = Integer.parseInt(argv[2]);
	  }
	  catch (Exception e) {
	      System.out.println("The last argument should be a integer.");
	      System.exit(0);
	  }
	}
      else if( argv!=null && argv.length==2 )
	{
	  datestr = argv[0];
	  namestr = argv[1];
	}
      else if( argv!=null && argv.length==1 )
	{
	  namestr = argv[0];
	}
      else
	{
	  System.out.println("Usage:  makeKey [date] string\n   OR:  makeKey -f dsi_prefix-number\n   OR:  makeKey -s dsi_prefix-number #keys\n" +
			     "[date] is of the form YYYYMMDD\n"+
			     "If omitted, date defaults to 20370101\n\n");
	  System.exit(0);
	}

      License ll = new License(IN_COOKIE);
      if (datestr.equals("-f"))
	  {
		  ll.setDSIKey(namestr);
	  }
      else if (datestr.equals("-s"))
	  {
	      int sequence_number = 0;
	      String prefix = "";
	      try {
		  // The identifier is split at its last dash, e.g. "WEQE350-000001" gives prefix "WEQE350"
		  // and number 1.
		  sequence_number = Integer.parseInt(namestr.substring(namestr.lastIndexOf('-') + 1));
		  prefix = namestr.substring(0, namestr.lastIndexOf('-'));
	      }
	      catch (Exception e) {
		  System.out.println("The second argument must include \"dsi_prefix-number\" (e.g. WEQE350-000001)");
		  System.exit(0);
	      }
	      for (int i = 0; i < sequence_count; i++) {
		  // Number zero-padded to six digits and then incremented, so keys follow as 000001,
		  // 000002 and so on.
		  ll.setDSIKey(prefix + "-" + paddingString(sequence_number++ + "", 6, '0', true));
		  System.out.println(ll.getKey());
	      }
	      System.exit(0);
	  }
	else
	{
		ll.setKeyFromCalendarAndString(datestr, namestr);
	}
      System.out.println( ll.getKey() );
      System.exit(0);
    }

    /**
     * Pads s with c up to n characters, on the left or right; strings already n long or longer are
     * returned unchanged. Left padding "7" to 6 inserts a character for each i below 5, giving
     * "000007"; right padding appends for i from 2 to 6, also five characters.
     */
    public String paddingString(String s, int n, char c, boolean paddingLeft)
    {
        StringBuffer str = new StringBuffer(s);
        int strLength = str.length();
        if (n > 0 && n > strLength)
        {
            for (int i = 0; i <= n; i++)
            {
                if (paddingLeft)
                {
                    if (i < n - strLength)
                    {
                        str.insert(0, c);
                    }
                }
                else
                {
                    if (i > strLength)
                    {
                        str.append(c);
                    }
                }
            }
        }

       return str.toString();
    }
}
