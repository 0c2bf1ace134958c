package welmefen.priv.externalizing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import welmefen.resources.Messages;

/**
 * A utility class to analyze hard-coded Strings in Java code and check for
 * correct externalization of Strings.
 * 
 */
public class StringsReporter
{

   /**
    * the string for a call to the Messages.getString() function that looks up
    * a String value by a given key
    */
   private static final String EXTERNAL_CALL = "Messages.getString(";

   /**
    * the resource bundle name
    */
   private static final String BUNDLE_NAME = "welmefen.resources.messages"; //$NON-NLS-1$

   /**
    * the name of priv dir
    */
   private static final String PRIV = "priv";

   /**
    * the name of the sample dir that is not checked
    */
   private static final String SAMPLE = "yourcompany";

   /**
    * the default name of a messages file that should not be checked by
    * StringsReporter
    */
   private static final String MESSAGESFILE = "Messages.java";

   /**
    * a ResourceBundle that stores mappings of String keys to String values as
    * specified in the welmefen/resources/messages.properties file
    */
   private static final ResourceBundle rb = ResourceBundle
         .getBundle(BUNDLE_NAME);

   /**
    * a regular expression that is used compare with a line of the code being
    * checked to see if there are ignore comments specified
    */
   private static final Pattern ignoreP = Pattern
         .compile("//\\$NON-NLS-(\\d+)\\$"); //$NON-NLS-1$

   /**
    * the total number of Strings found in the source code being checked
    */
   private static int stringTotalCount = 0;

   /**
    * the total number of ignores specified with an ignore comment
    */
   private static int ignoredTotalCount = 0;

   /**
    * the total number of externalized Strings in the source code
    */
   private static int externalizedTotalCount = 0;

   /**
    * the total number of external Strings that are mapped to a missing key
    */
   private static int missingEntryTotalCount = 0;

   /**
    * the total number of Strings not handled by an ignore comment(s) or an
    * external call to getString()
    */
   private static int unhandledTotalCount = 0;

   /**
    * the total number of bad ignore comments - ones with undefined indexes or
    * ignore indexes that refer to Strings in external calls to getString()
    */
   private static int badIgnoreCommentTotalCount = 0;

   /**
    * a Vector of strings representing index numbers of quoted Strings used as
    * keys for lookups in external calls to getString()
    */
   private static Vector<String> foundKeys;

   /**
    * a Vector of quoted Strings found in source once for every occurrence –
    * i.e. if "hello" is found twice in line, two instances of hello are
    * inserted in the vector
    */
   private static Vector<String> foundStrings;

   /**
    * a Vector of strings representing index numbers of quoted Strings found
    * within a call to getString()
    * 
    */
   private static Vector<String> foundStringsInCall;

   /**
    * a Vector of the indexes from ignore comments found in source
    * 
    */
   private static Vector<String> foundIgnoreComments;

   /**
    * Checks each base directory in turn, then prints totals. The counters are static, so the
    * totals cover all directories given.
    */
   public static void main(String[] args)
   {

      // Check the arguments.
      //
      if ((args == null) || (args.length < 1))
      {
         printUsage();
         System.exit(1);
      }

      // Read each java base dir and recursively check the files in each.
      //
      for (int i = 0; i < args.length; i++)
      {

         File javaBaseDir = new File(args[i]);
         List<File> fileList = null;
         try
         {
            fileList = getFileListing(javaBaseDir);
         } catch (FileNotFoundException fnfe)
         {
            System.out.println("Error: basedir " + javaBaseDir + " not found");
            // A missing base directory ends the loop, so later base directories are not checked,
            // but the totals are still printed. Other validation failures throw
            // IllegalArgumentException out of main.
            break;
         }
         System.out.println("Report: basedir=" + javaBaseDir);
         Iterator<File> iFileList = fileList.iterator();
         while (iFileList.hasNext())
         {
            File file = iFileList.next();
            // The listing holds directories as well as files; only files are reported.
            if (file.isFile())
            {
               String report = getFileReport(file);
               // An empty report means no line in the file produced a problem.
               if (report.length() > 0)
               {
                  System.out.println(file);
                  System.out.println(report);
               } else
               {
                  System.out.println(file + ": OK");
               }
            }
         }
      }
      System.out.println("Totals:");
      System.out.println("all strings     = " + stringTotalCount);
      System.out.println("externalized    = " + externalizedTotalCount);
      System.out.println("ignored         = " + ignoredTotalCount);
      System.out.println("Errors:");
      System.out.println("missing keys    = " + missingEntryTotalCount);
      System.out.println("unhandled       = " + unhandledTotalCount);
      System.out.println("bad $NON-NLS-n$ = " + badIgnoreCommentTotalCount);

   } // main

   private static String getFileReport(File file)
   {
      String report = "";
      boolean inBlockComment = false;
      try
      {
         FileReader fr = new FileReader(file);
         try
         {
            BufferedReader br = new BufferedReader(fr);
            try
            {
               String packageName = "";
               String line;
               // Counted from 1 and advanced for every physical line, skipped ones included, so
               // reported numbers match the file.
               int lineNumber = 1;
               while ((line = br.readLine()) != null)
               {
                  String trimmed = line.trim();

                  if (trimmed.length() == 0)
                  {
                     lineNumber++;
                     continue;
                  }

                  if (inBlockComment && trimmed.endsWith("*/"))
                  {
                     inBlockComment = false;
                     lineNumber++;
                     continue;
                  } else if (inBlockComment)
                  {
                     lineNumber++;
                     continue;
                  }

                  if (trimmed.startsWith("/*"))
                  {
                     // A comment that also ends on this line does not open a
                     // block.
                     inBlockComment = !(trimmed.length() > 3 && trimmed
                           .endsWith("*/"));
                     lineNumber++;
                     continue;
                  } else if (trimmed.startsWith("//"))
                  {
                     lineNumber++;
                     continue;
                  }

                  if (trimmed.startsWith("package") && trimmed.length() > 7
                        && Character.isWhitespace(trimmed.charAt(7)))
                  {
                     // Drops the keyword and the last character, the ';': "package welmefen.foo;"
                     // yields "welmefen.foo". This name prefixes every key looked up; lines before
                     // the package statement use an empty prefix.
                     String subtrimmed = trimmed.substring(7).trim();
                     packageName = subtrimmed.substring(0,
                           subtrimmed.length() - 1);
                     lineNumber++;
                     continue;
                  }
                  // processLine fills the static vectors that analyzeProcessedLine reads, so the
                  // two calls must stay paired and in this order.
                  processLine(trimmed);
                  report += analyzeProcessedLine(lineNumber, packageName);
                  lineNumber++;
               }
            } finally
            {
               br.close();
            }
         } finally
         {
            fr.close();
         }
         return report;
      } catch (FileNotFoundException fnfe)
      {
         return "Could not find file";
      } catch (IOException ioe)
      {
         return "Problem reading lines from file";
      }

   } // getFileReport

   /**
    * Scans one line for string literals and Messages.getString( calls. Literals are numbered from
    * 1 so they line up with $NON-NLS-n$ numbers. A literal is recorded only if it closes on the
    * same line.
    */
   private static void processLine(String line)
   {
      // Fresh vectors for every line, so results from the previous line are discarded.
      foundStrings = new Vector<String>(5);
      foundStringsInCall = new Vector<String>(5);
      foundKeys = new Vector<String>(5);
      foundIgnoreComments = new Vector<String>(5);
      boolean inString = false;
      int inGetStringCall = 0;
      boolean gotKey = false;
      int charCount = 0;
      int stringCount = 1;
      int parensMatch = 0;
      StringBuffer sb = null;

      for (charCount = 0; charCount < line.length(); charCount++)
      {

         // Check the next character for a double-quote and that it is not
         // enclosed in single-quotes.
         //
         char testc = line.charAt(charCount);

         // The literal scan stops at a line comment, but the ignore-comment search after the loop
         // still sees the whole line, so markers after // are collected.
         if (!inString
               && (testc == '/')
               && (charCount + 1 < line.length())
               && (line.charAt(charCount + 1) == '/'))
         {
            // skip the remainder of the line
            break;
         }

         if ((line.substring(charCount).startsWith(EXTERNAL_CALL))
               || testc == '\"')
         {
            if (testc == '\"')
            {
               if (!inString)
               {
                  // A double quote with a single quote on each side is the char literal '"' and
                  // does not start a string.
                  if ((charCount > 0)
                        && (charCount + 1 < line.length() && (line
                              .charAt(charCount - 1) == '\'') && (line
                              .charAt(charCount + 1) == '\'')))
                  {
                     continue;
                  }
                  inString = true;
                  sb = new StringBuffer();
               } else
               {
                  // inString
                  if (inGetStringCall > 0)
                  {
                     foundStringsInCall.add("" + stringCount);
                     // Only the first literal inside a call is its key: in getString("a" + "b")
                     // literal 1 is the key, while both 1 and 2 count as in the call.
                     if (!gotKey)
                     {
                        foundKeys.add("" + stringCount);
                        gotKey = true;
                     }
                  }
                  foundStrings.add(sb.toString());
                  stringCount++;
                  inString = false;
               }
            }
            if (line.substring(charCount).startsWith(EXTERNAL_CALL))
            {
               inGetStringCall++;
               parensMatch = 1;
               gotKey = false;
               // Moves onto the '(' so the loop increment lands on the first argument character;
               // parensMatch already counts that '('.
               charCount += EXTERNAL_CALL.length() - 1;
            }
         } else
         {
            // not starting a string
            if (inString)
            {
               sb.append(testc);
               // An escaped character is copied and skipped, so \" does not end the literal.
               if ((testc == '\\') && (charCount + 1 < line.length()))
               {
                  sb.append(line.charAt(charCount + 1));
                  charCount++;
               }
            } else
            {
               // not inString
               if (inGetStringCall > 0)
               {
                  if (testc == ')')
                  {
                     parensMatch--;
                  } else if (testc == '(')
                  {
                     parensMatch++;
                  }
                  // The call ends once its opening parenthesis is balanced.
                  if (parensMatch == 0)
                  {
                     inGetStringCall--;
                  }
               }
            }
         }
      }

      // Check for ignore comments.
      //
      Matcher ignoreM = ignoreP.matcher(line.trim());
      while (ignoreM.find())
      {
         foundIgnoreComments.add(ignoreM.group(1));
      }
   } // processLine

   /**
    * check the Strings recognized on a single line against the resource
    * bundle, report the results and update totals
    * 
    */
   private static String analyzeProcessedLine(int lineNumber, String packageName)
   {

      String lineReport = "";
      // foundKeys holds 1-based indexes, hence the -1 when reading foundStrings.
      Enumeration<String> elems = foundKeys.elements();
      while (elems.hasMoreElements())
      {

         // Check for missing mapping between key and value.
         //
         String key = packageName + "."
               + foundStrings.elementAt(Integer.parseInt(elems.nextElement()) - 1);
         // The key looked up is the package name, a dot and the literal text as written, with
         // escapes included.
         if (!rb.containsKey(key))
         {
            lineReport += "(missing key) " + key + "\n";
            missingEntryTotalCount++;
         }
      }
      elems = foundIgnoreComments.elements();
      while (elems.hasMoreElements())
      {

         // Check for index out of range.
         //
         String index = elems.nextElement();
         // Ignore indexes are 1-based; 0, or a number above this line's literal count, is out of
         // range.
         if (!((Integer.parseInt(index) <= 0) || (Integer.parseInt(index) > foundStrings
               .size())))
         {

            // Check for $NON-NLS-n$ on a line where String is in call to
            // getString().
            //
            for (int j = 0; j < foundStringsInCall.size(); j++)
            {
               if (index.equals(foundStringsInCall.elementAt(j)))
               {
                  lineReport += "(ignore for String in getString()) //$NON-NLS-"
                        + index + "$\n";
                  badIgnoreCommentTotalCount++;
                  break;
               }
            }
         } else
         {
            lineReport += "(index out of range) //$NON-NLS-" + index + "$\n";
            badIgnoreCommentTotalCount++;
         }
      }
      for (int j = 1; j < foundStrings.size() + 1; j++)
      {

         // Check for Strings neither in a call to getString() nor marked by
         // an ignore comment.
         //
         if ((!foundIgnoreComments.contains("" + j))
               && (!foundStringsInCall.contains("" + j)))
         {
            lineReport += "(unhandled String) " + foundStrings.elementAt(j - 1)
                  + "\n";
            unhandledTotalCount++;
         }
      }
      // Literals inside a call count once, through the key. For getString("a" + "b") + "c" the
      // line has 3 literals, 2 of them in the call and 1 key, so 2 are added.
      stringTotalCount += foundStrings.size() - foundStringsInCall.size()
            + foundKeys.size();
      externalizedTotalCount += foundKeys.size();
      // Every ignore comment is counted here, including those reported as bad above.
      ignoredTotalCount += foundIgnoreComments.size();
      if (lineReport.length() > 0)
      {
         // The header is added only when there is something to report, so an empty result means
         // the line raised no problem.
         lineReport = "#" + lineNumber + ":" + "\n" + lineReport;
      }

      return lineReport;

   } // analyzeProcessedLine

   /**
    * Returns the files and directories below the start directory, sorted by File's natural
    * ordering of path names.
    */
   public static List<File> getFileListing(File aStartingDir)
         throws FileNotFoundException
   {
      validateDirectory(aStartingDir);
      List<File> result = getFileListingNoSort(aStartingDir);
      Collections.sort(result);
      return result;
   }

   private static List<File> getFileListingNoSort(File aStartingDir)
         throws FileNotFoundException
   {
      List<File> result = new ArrayList<File>();
      File[] filesAndDirs = aStartingDir.listFiles();
      List<File> filesDirs = Arrays.asList(filesAndDirs);
      Iterator<File> filesIter = filesDirs.iterator();
      while (filesIter.hasNext())
      {
         File file = filesIter.next();
         // Any file whose path ends in Messages.java is skipped, e.g. MyMessages.java; the .java
         // test ignores case but this test does not.
         if (file.isFile()
               && file.getName().toLowerCase().endsWith(".java") && (!file.getAbsolutePath().endsWith(MESSAGESFILE)))
         {
            result.add(file);
         } else if (!(file.isFile()) && !(file.getName().equals(PRIV)) && !(file.getName().equals(SAMPLE)))
         {
            result.add(file);
            List<File> deeperList = getFileListingNoSort(file);
            result.addAll(deeperList);
         }

      }
      return result;
   }

   /**
    * Checks run in this order: null, existence, type, readability. Only a missing directory gives
    * the checked FileNotFoundException that main catches.
    */
   private static void validateDirectory(File aDirectory)
         throws FileNotFoundException
   {
      if (aDirectory == null)
      {
         throw new IllegalArgumentException("Directory should not be null.");
      }
      if (!aDirectory.exists())
      {
         throw new FileNotFoundException("Directory does not exist: "
               + aDirectory);
      }
      if (!aDirectory.isDirectory())
      {
         throw new IllegalArgumentException("Is not a directory: " + aDirectory);
      }
      if (!aDirectory.canRead())
      {
         throw new IllegalArgumentException("Directory cannot be read: "
               + aDirectory);
      }
   }

   /**
    * Output the Usage
    * 
    */
   private static void printUsage()
   {

      // Output the Usage.
      //
      Messages.cprintln("Usage:");
      Messages.cprintln("StringsReporter basedir1 basedir2...");
      Messages.cprintln("   ", "basedir = path to the directory with the code to check(i.e.: welmefen)");
      Messages.cprintln("   ", "more than one basedir is allowed");
   } // printUsage

} // StringsReporter
