package welmefen.priv.externalizing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import welmefen.resources.Messages;

/**
 * A utility class to get the String keys and values from the messages.properties
 * file and check for problems.
 * 
 */
public class MessagesChecker
{

   /**
    * the name of the messages.properties file
    */
   private final static String messagesFile = "messages.properties";

   /**
    * the path part of the full path name of the messages.properties file - for
    * example: "myproject/a/b/"
    */
   private static String messagesFilePath;

   /**
    * a regular expression that is used compare with the 'key' part of
    * key/value pair from the messages.properties file; matches ':' or white
    * space that is not preceded by a backslash - for example: "a::b=" would
    * match ':'
    */
   private final static Pattern unescapedP = Pattern.compile("[^\\\\][\\s:]");

   /**
    * the message pairs from the messages.properties file
    */
   private static Hashtable<String, String> messagesHT = new Hashtable<String, String>(
         1500);

   /**
    * a report of problems found - strings in the form "#&lt;LINE NUMBER&gt;\t
    * (&lt;PROBLEM DESCRIPTION&gt;) -->\t&lt;KEY&gt;" - for
    * example: "#551\t (duplicate) -->\tInsert"
    */
   private static Vector<String> problemLines = new Vector<String>(10);

   /**
    * indentation for messages
    */
   private final static String TAB = "   ";

   /**
    * Main method for the 'MessagesChecker' program
    * 
    */
   public static void main(String args[])
   {

      // Check the arguments.
      //
      if ((args == null) || (args.length < 1))
      {
         printUsage();
         System.exit(1);
      }

      messagesFilePath = args[0];

      // Read the 'messages.properties' file.
      //
      try
      {
         // The argument names a directory; the fixed file name is joined to it, so passing the
         // file itself will not work.
         FileReader messages_fr = new FileReader(new File(messagesFilePath,
               messagesFile));
         try
         {
            readMessages(messages_fr);
         } finally
         {
            // Closing in finally releases the reader even when readMessages throws; an IOException
            // from close is reported by the handler below.
            messages_fr.close();
         }
      } catch (FileNotFoundException fnfe)
      {
         System.out.println("Could not find " + messagesFile + " file:"
               + fnfe.toString());
      } catch (IOException ioe)
      {
         System.out.println("Problem reading lines from " + messagesFile
               + " file:" + ioe.toString());
      }

      // Output the result report from this run.
      //
      System.out.println("********************************************");
      System.out.println("Found " + problemLines.size() + " problems:");
      for (int i = 0; i < problemLines.size(); i++)
      {
         System.out.println((problemLines.elementAt(i)));
      }

      // The exit status is 0 even when problems were found or the file could not be read; only a
      // missing argument gives 1.
      System.exit(0);

   } // main

   /**
    * Read the lines from the messages.properties file and check for problems.
    * 
    */
   private static void readMessages(FileReader messagesFR) throws IOException
   {

      BufferedReader br = new BufferedReader(messagesFR);
      int lineNumber = 1;
      String line;
      while ((line = br.readLine()) != null)
      {

         // Ignore blank lines and comment lines.
         //
         line = line.trim();
         // Blank and comment lines still advance the counter, so reported numbers match physical
         // lines in the file.
         if ((line.length() == 0) || (line.startsWith("#")))
         {
            lineNumber++;
         } else
         {

            // Split at the '=' and check for problems.
            //
            String[] keyvalue = getKeyValue(line);
            // A null value means no unescaped '=' was found; "key=" gives an empty value and is
            // accepted.
            if (keyvalue[1] == null)
            {
               problemLines.addElement("#" + lineNumber + "\t (malformed)"
                     + " -->\t" + keyvalue[0]);
               lineNumber++;
            } else
            {

               // Check for an unescaped occurrence of a colon or white space
               // in
               // the key part of the messages.properties String.
               //
               Matcher unescapedM = unescapedP.matcher(keyvalue[0]);
               if (unescapedM.find())
               {
                  // start() is the index of the character before the offending one, so +2 gives
                  // the offending character's 1-based column: for "a:b" the match starts at 0 and
                  // the report reads unescaped@2. The key keeps any spaces before '=', so "a =b"
                  // is reported as well. A ':' or space as the very first character is never
                  // matched, because the pattern needs a character before it.
                  problemLines.addElement("#" + lineNumber + "\t (unescaped@"
                        + (unescapedM.start() + 2) + ")" + " -->\t"
                        + keyvalue[0]);
               }

               // Check for a duplicate key. If duplicate, leave the first one.
               // Otherwise add to MessageHashtable.
               //
               if (messagesHT.containsKey(keyvalue[0]))
               {
                  // The first occurrence stays in messagesHT; every later one is reported with its
                  // own line number.
                  problemLines.addElement("#" + lineNumber + "\t (duplicate)"
                        + " -->\t" + keyvalue[0]);
               } else
               {
                  messagesHT.put(keyvalue[0], keyvalue[1]);
               }
               lineNumber++;
            }
         }
      }

   } // readMessages

   /**
    * Split a line at the first '=' where it is not escaped. The '=' may not be
    * present.
    * 
    */
   private static String[] getKeyValue(String line)
   {

      String[] pair = new String[2];
      int i;
      for (i = 0; i < line.length(); i++)
      {

         // Iterate over the characters in the line.
         //
         char onechar = line.charAt(i);

         // Encountered an escape character - skip escaped character too.
         //
         if ((onechar == '\\') && (i < (line.length() - 1)))
         {
            // Skipping the escaped character keeps "\=" from ending the key. A backslash in the
            // last position is not skipped because nothing follows it.
            i++;

            // Encountered an '=' - single unescaped '=' all others escaped with
            // '\\' - stop looking at this point.
            //
         } else if (onechar == '=')
         {
            break;
         }
      }

      // Copy the key into the array.
      //
      pair[0] = line.substring(0, i);

      // If the value is missing, set the null flag.
      //
      if (i >= line.length())
      {
         // The loop ran off the end of the line without finding an unescaped '='.
         pair[1] = null;
      } else
      {
         // Everything after the first unescaped '=' is the value, including any further '='
         // characters.
         pair[1] = line.substring(i + 1);
      }

      return pair;
   }

   /**
    * Output the Usage.
    * 
    */
   private static void printUsage()
   {

      // Output the Usage.
      //
      Messages.cprintln("Usage:");
      Messages.cprintln("MessagesChecker dirpath");
      Messages.cprintln(TAB, "dirpath = path to the directory with the "
            + messagesFile + " file");
   }

} // MessagesChecker
