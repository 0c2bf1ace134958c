/*
 * Renders each math element of a markup document to a GIF or PNG file. It then writes a
 * transformed copy in which each element either gains altimg and metric attributes or is replaced
 * by an img element. processCommandlineArgs fills the option fields in fixed passes from the
 * arguments and an optional XML options file, with command-line values taking precedence. Each
 * setter validates its value, falls back to a default and records a message in lastMessage before
 * throwing. A license is checked out and back in around option parsing and again around
 * processing. DocumentProcessor parses the input, walks it with MathVisitor and renders every
 * equation through one cached ImageWriter, while System.err and System.out are redirected for
 * logging or muting.
 */
package com.telberen.mathflow.sdk.composer;

import com.telberen.mathflow.sdk.license.LicenseConstants;
import com.telberen.mathflow.sdk.license.LicenseException;
import com.telberen.mathflow.sdk.license.LicenseInterface;
import com.telberen.mathflow.sdk.license.LicenseSource;

import java.awt.Color;
import java.awt.Toolkit;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;

import welmefen.app.ImageWriter;
import welmefen.constants.ColorDictionary;
import welmefen.constants.OperatorDictionary;
import welmefen.fonts.FontBroker;
import welmefen.parser.html.CHTMLDocumentNode;
import welmefen.parser.html.CHTMLElementNode;
import welmefen.parser.html.CHTMLNode;
import welmefen.parser.html.CHTMLTextNode;
import welmefen.parser.html.CVisitor;
import welmefen.parser.html.ParserConstants;
import welmefen.parser.html.RStatus;
import welmefen.resources.Messages;
import welmefen.util.DSIProductInfo;
import welmefen.util.GraphicsUtilities;

/**
 * DocumentComposer is a class to generate images and MathML
 */
public class DocumentComposer implements LicenseConstants, ParserConstants, ComposerConstants
{
    /**
     * Static switch read only in createImage: when true, any exception caught while rendering an
     * equation also has its stack trace printed, in addition to the message shown through
     * ShowError.
     */
    private static boolean DODEBUG = true;
    /**
     * File objects for the options files named by -readoptions and -saveoptions. They are set by
     * ReadOptions and SaveOptions, while the string fields readoptions and saveoptions keep the
     * same names for displayOptions.
     */
    private File readOptionsFile = null;
    private File saveOptionsFile = null;
    /**
     * The process's standard streams, captured when the object is created and before any
     * redirection. SetVerbosity and SetLogFile put them back when no log file is in use, and
     * SetVerbosity compares System.err with originalSystemErr to decide whether the current error
     * stream is a redirected one it may close.
     */
    private PrintStream originalSystemErr = System.err;
    private PrintStream originalSystemOut = System.out;
    /**
     * Accumulates newline-terminated messages from the setters and from processing. Callers show
     * it with ShowError and then call ClearLastMessage, so each message is printed once. Nothing
     * is appended while verbosity is mute.
     */
    private String lastMessage = "";
    /**
     * Set true only by a successful checkOutLicense and reset by every checkInLicense;
     * processCommandlineArgs reads it to decide whether a license is held before it fills in
     * defaults.
     */
    private boolean licenseSrcFound = false;
    /**
     * Set by SetInputDoc only when the named file exists. An empty name or a missing file leaves
     * it false, which makes processCommandlineArgs exit with status 1.
     */
    private boolean inputFileFound = false;
    /**
     * Keys are the lower-cased option names found on the command line, each mapped to "true". The
     * options-file visitors skip any option whose key is present so that the command-line value
     * wins. The table stays null until processCommandlineArgs builds it, and while it is null the
     * visitors apply every option from the file.
     */
    private Hashtable<String,String> existingOptionsHT;
    /**
     * Static, so the last license error text is shared by every DocumentComposer in the process;
     * checkOutLicense overwrites it before each throw.
     */
    private static String errorString = "";
    /**
     * Holds the source created by the latest checkOutLicense; checkInLicense asks it for the
     * license instance to return.
     */
    private LicenseSource licenseSource;

    /**
     * Option values with their defaults. processCommandlineArgs, the options-file visitors and the
     * public setters all write these fields, and writeXML and displayOptions read them back. The
     * defaults here match the ones printed by usage.
     */
    private String license = "";
    private String inputdoc = "";
    private String outputdoc = "";
    private String outputtype = "mathml"; // mathml,images
    /**
     * Empty imagefolder and imagename mean no value has been chosen yet; processCommandlineArgs
     * derives both from the input name once the license check passes.
     */
    private String imagefolder = "";
    private String imagename = "";
    private String imagetype = "gif"; // gif,png
    /**
     * Numeric options and their ranges as enforced by the setters: pointsize must be positive, dpi
     * positive (zero is replaced by a screen or headless resolution), and breakwidth and padding
     * zero or more.
     */
    private int pointsize = 12;
    private int dpi = 96;
    private String bg="white";
    private String fg="black";
    private int breakwidth = 0;
    private int padding = 0;
    private boolean fontmetrics = true;
    private String fontmapping = "";
    /**
     * Null means messages go to the original standard error. A non-null file is where System.err
     * and System.out are redirected unless verbosity is mute.
     */
    private File logfile = null;
    private String verbosity = "normal"; // mute,normal,debug
    /**
     * Names of the options files exactly as given, kept so displayOptions can print them and
     * processCommandlineArgs can decide whether to save.
     */
    private String readoptions = "";
    private String saveoptions = "";


    /**
     * main method to handle the command line arguments
     */
    public static void main(String[] args)
    {
        // With no arguments at all the usage text is printed and the process ends with status 0
        // before any object is created.
        if (args.length<1)
        {
            usage();

            System.exit(0);
        }

        DocumentComposer app = new DocumentComposer();
        // Parses and validates every option and checks the license out and in. It may itself call
        // System.exit(1) when the license or the input document is unusable, and in that case none
        // of the following lines run.
        app.processCommandlineArgs(args);
        // DocumentProcessor is an inner class, so it is created through app and reads the option
        // fields just set on it.
        DocumentComposer.DocumentProcessor dp = app.new DocumentProcessor();

        try
        {
            // beginProcessing checks the license out again, renders the equations and writes the
            // output document. Per-equation failures are reported inside it, so only license and
            // string-index errors reach these catch blocks.
            dp.beginProcessing();
        }
        catch (LicenseException e)
        {
            // beginProcessing has already appended the exception text to lastMessage, so showing
            // and then clearing lastMessage reports it exactly once.
            app.ShowError(app.GetLastMessage());
            app.ClearLastMessage();
        }
        catch (StringIndexOutOfBoundsException e)
        {
            app.ShowError(app.GetLastMessage());
            app.ClearLastMessage();
        }

        // Prints whatever remains, such as the equation summary appended at the end of
        // beginProcessing. After one of the catches above this is empty and prints only a blank
        // line unless muted.
        app.ShowError(app.GetLastMessage());
        app.ClearLastMessage();

        // GetLogFile returns an empty string when no log file was set, so the current System.err
        // is closed only when a log file was named. Closing it flushes the buffered log text
        // before exit.
        if (!app.GetLogFile().equals(""))
        {
            app.closeLogFile();
        }

        // The exit status is 0 here however many equations failed; only processCommandlineArgs
        // exits with 1.
        System.exit(0);
    }


    /**
     * process the command line arguments
     * @param cmdLineArgs the array of command line args
     */
    private void processCommandlineArgs(String[] cmdLineArgs)
    {
        // Copies the arguments into a list so that one extra element can be added. numArgs still
        // counts only the real arguments and bounds every loop below.
        LinkedList<String> args = new LinkedList<String>(Arrays.asList(cmdLineArgs));
        int numArgs = args.size();
        args.add(""); // a flag given last without its value reads an empty value

        // Stays empty unless -readoptions is found in the second pass. It is used only to pull
        // verbosity and logfile out of the options file early.
        String optionsFileName = "";

        // put the command line arguments in a Hashtable
        this.existingOptionsHT = new Hashtable<String, String>();
        // First pass: records which recognised options appear, without applying any, so that later
        // reads of the options file can skip them. For example, with arguments -license k
        // -inputdoc, numArgs is 3 and the sentinel makes the value read for -inputdoc the empty
        // string. Aliases such as -imgtype, -background, -foreground and -size are not recorded,
        // and neither are -readoptions, -saveoptions and -antialiasingoff.
        for (int i=0; i<numArgs; i++)
        {
            String arg = String.valueOf(args.get(i));
            // The empty check must come first, because argLowerCase is computed before
            // IsCmdLinePrefix is tested and substring(1) on an empty string would throw. The later
            // passes avoid this because they test IsCmdLinePrefix first in a short-circuit
            // condition.
            if (arg.equals(""))
            {
                continue;
            }

            // Strips the first character whatever it is, so -DPI and /dpi both give dpi; only the
            // prefix check in the condition tells an option from a value.
            String argLowerCase = arg.substring(1).toLowerCase();
            if (IsCmdLinePrefix(arg) && argLowerCase.equals("license") ||
                IsCmdLinePrefix(arg) && argLowerCase.equals("inputdoc") ||
                IsCmdLinePrefix(arg) && argLowerCase.equals("outputdoc") ||
                IsCmdLinePrefix(arg) && argLowerCase.equals("outputtype") ||
                IsCmdLinePrefix(arg) && argLowerCase.equals("imagefolder") ||
                IsCmdLinePrefix(arg) && argLowerCase.equals("imagename") ||
                IsCmdLinePrefix(arg) && argLowerCase.equals("imagetype") ||
                IsCmdLinePrefix(arg) && argLowerCase.equals("pointsize") ||
                IsCmdLinePrefix(arg) && argLowerCase.equals("dpi") ||
                IsCmdLinePrefix(arg) && argLowerCase.equals("bg") ||
                IsCmdLinePrefix(arg) && argLowerCase.equals("fg") ||
                IsCmdLinePrefix(arg) && argLowerCase.equals("breakwidth") ||
                IsCmdLinePrefix(arg) && argLowerCase.equals("padding") ||
                IsCmdLinePrefix(arg) && argLowerCase.equals("fontmetrics") ||
                IsCmdLinePrefix(arg) && argLowerCase.equals("fontmapping") ||
                IsCmdLinePrefix(arg) && argLowerCase.equals("charmap") ||
                IsCmdLinePrefix(arg) && argLowerCase.equals("opdict") ||
                IsCmdLinePrefix(arg) && argLowerCase.equals("logfile") ||
                IsCmdLinePrefix(arg) && argLowerCase.equals("verbosity"))
            {
                // add the keys to the Hashtable so that they can be compared with values in the options file
                this.existingOptionsHT.put(argLowerCase, "true");
            }
        }

        // check for the verbosity command line argument
        for (int i=0; i<numArgs; i++)
        {
            String arg = String.valueOf(args.get(i));
            // Second pass: verbosity is applied before anything else so that messages from later
            // passes, including those about the options file, are filtered or redirected according
            // to it. A bad value is discarded silently here; the seventh pass applies it again and
            // reports it then.
            if (IsCmdLinePrefix(arg) && (arg.substring(1).toLowerCase()).equals("verbosity"))
            {
                try {
                    // set the verbosity level
                    SetVerbosity(String.valueOf(args.get(i+1)));
                }
                catch (IllegalArgumentException e)
                {
                    ClearLastMessage();
                }
            }
            // get the options filename
            else if (IsCmdLinePrefix(arg) && (arg.substring(1).toLowerCase()).equals("readoptions"))
            {
                // If -readoptions is given more than once, the last one wins for this early
                // lookup.
                optionsFileName = String.valueOf(args.get(i+1));
            }
        }

        // Verbosity and logfile are taken from the options file now only if at least one of them
        // was not on the command line. determineMessageOptions checks each key again, so a
        // command-line value is never overwritten.
        if (!optionsFileName.equals(""))
        {
            // look for verbosity and logfile in the XML file
            if (this.existingOptionsHT.get("verbosity") == null ||
                this.existingOptionsHT.get("logfile") == null)
            {
                File optionsFile = new File(optionsFileName);
                if (optionsFile.exists())
                {
                    determineMessageOptions(optionsFile);
                }
            }
        }

        // check for the logfile command line argument
        for (int i=0; i<numArgs; i++)
        {
            String arg = String.valueOf(args.get(i));
            // Third pass: the log file is opened after verbosity is known, because SetLogFile
            // redirects the streams only when verbosity is not mute. An unopenable file is only
            // appended to lastMessage and is printed with the next message shown from it.
            if (IsCmdLinePrefix(arg) && (arg.substring(1).toLowerCase()).equals("logfile"))
            {
                try {
                    // set the log file
                    SetLogFile(String.valueOf(args.get(i+1)));
                }
                catch (IllegalArgumentException e)
                {
                    ShowError(GetLastMessage());
                    ClearLastMessage();
                }
            }
        }

        // check for the license source and try to check out a license
        for (int i=0; i<numArgs; i++)
        {
            String arg = String.valueOf(args.get(i));
            // Fourth pass: SetLicense validates the key or file by checking a license out and back
            // in, and checkOutLicense then checks it out again and keeps it, which sets
            // licenseSrcFound for the test after the option passes. With several -license flags,
            // each is tried and the last one decides licenseSrcFound.
            if (IsCmdLinePrefix(arg) && (arg.substring(1).toLowerCase()).equals("license"))
            {
                String val = String.valueOf(args.get(i+1));
                try {
                    SetLicense(val);
                    checkOutLicense();
                }
                catch (LicenseException e)
                {
                    ShowError(GetLastMessage());
                    ClearLastMessage();
                }
                catch (StringIndexOutOfBoundsException e)
                {
                    ShowError(GetLastMessage());
                    ClearLastMessage();
                }
            }
        }

        // check for the input file argument
        for (int i=0; i<numArgs; i++)
        {
            String arg = String.valueOf(args.get(i));
            // Fifth pass: the input document is set before the options file and the remaining
            // options, because SetImageFolder, SetImageName and SetOutputDoc derive their fallback
            // values from it.
            if (IsCmdLinePrefix(arg) && (arg.substring(1).toLowerCase()).equals("inputdoc"))
            {
                String val = String.valueOf(args.get(i+1));
                try {
                    SetInputDoc(val);
                }
                catch (IllegalArgumentException e)
                {
                    ShowError(GetLastMessage());
                    ClearLastMessage();
                }
            }
        }

        // check for the options filename
        for (int i=0; i<numArgs; i++)
        {
            String arg = String.valueOf(args.get(i));
            // Sixth pass: the options file is read after license and input are known and before
            // the remaining command-line options, so those are applied afterwards and take
            // precedence. ReadOptions throws only when the file does not exist; parse errors are
            // reported inside readXML.
            if (IsCmdLinePrefix(arg) && (arg.substring(1).toLowerCase()).equals("readoptions"))
            {
                String val = String.valueOf(args.get(i+1));
                try {
                    ReadOptions(val);
                }
                catch (Exception e)
                {
                    ShowError(GetLastMessage());
                    ClearLastMessage();
                }
            }
        }

        // collect the other arguments
        for (int i=0; i<numArgs; i++)
        {
            // Seventh pass: applies every other option in argument order. Each branch reads the
            // next argument as its value without skipping it, so that value is examined as a
            // possible option name on the next iteration. Values that do not start with - or /
            // fall through all branches.
            String arg = String.valueOf(args.get(i));
            try
            {
                if (IsCmdLinePrefix(arg) && (arg.substring(1).toLowerCase()).equals("verbosity"))
                {
                    // Verbosity is applied a second time here. For normal or debug with a log file
                    // set, SetVerbosity now reopens the log in append mode and closes the stream
                    // that SetLogFile opened.
                    SetVerbosity(String.valueOf(args.get(i+1)));
                }
                else if (IsCmdLinePrefix(arg) && (arg.substring(1).toLowerCase()).equals("outputdoc"))
                {
                    SetOutputDoc(String.valueOf(args.get(i+1)));
                }
                else if (IsCmdLinePrefix(arg) && (arg.substring(1).toLowerCase()).equals("outputtype"))
                {
                    // Setting outputtype to images also clears fontmetrics, which is why
                    // fontmetrics gets a later pass of its own.
                    SetOutputType(String.valueOf(args.get(i+1)));
                }
                else if (IsCmdLinePrefix(arg) && (arg.substring(1).toLowerCase()).equals("imagefolder"))
                {
                    SetImageFolder(String.valueOf(args.get(i+1)));
                }
                else if (IsCmdLinePrefix(arg) && (arg.substring(1).toLowerCase()).equals("imagename"))
                {
                    SetImageName(String.valueOf(args.get(i+1)));
                }
                else if (IsCmdLinePrefix(arg) &&
                         ((arg.substring(1).toLowerCase()).equals("imagetype") ||
                          (arg.substring(1).toLowerCase()).equals("imgtype")))
                {
                    SetImageType(String.valueOf(args.get(i+1)));
                }
                else if (IsCmdLinePrefix(arg) &&
                         ((arg.substring(1).toLowerCase()).equals("bg") ||
                          (arg.substring(1).toLowerCase()).equals("background")))
                {
                    SetBackground(String.valueOf(args.get(i+1)));
                }
                else if (IsCmdLinePrefix(arg) &&
                         ((arg.substring(1).toLowerCase()).equals("fg") ||
                          (arg.substring(1).toLowerCase()).equals("foreground")))
                {
                    SetForeground(String.valueOf(args.get(i+1)));
                }
                else if (IsCmdLinePrefix(arg) &&
                         ((arg.substring(1).toLowerCase()).equals("pointsize") ||
                          (arg.substring(1).toLowerCase()).equals("size")))
                {
                    SetPointSizeAsString(String.valueOf(args.get(i+1)));
                }
                else if (IsCmdLinePrefix(arg) && (arg.substring(1).toLowerCase()).equals("dpi"))
                {
                    SetDPIAsString(String.valueOf(args.get(i+1)));
                }
                else if (IsCmdLinePrefix(arg) && (arg.substring(1).toLowerCase()).equals("breakwidth"))
                {
                    SetBreakWidthAsString(String.valueOf(args.get(i+1)));
                }
                else if (IsCmdLinePrefix(arg) && (arg.substring(1).toLowerCase()).equals("padding"))
                {
                    SetPaddingAsString(String.valueOf(args.get(i+1)));
                }
                else if (IsCmdLinePrefix(arg) && (arg.substring(1).toLowerCase()).equals("fontmapping"))
                {
                    SetFontMapping(String.valueOf(args.get(i+1)));
                }
                else if (IsCmdLinePrefix(arg) && (arg.substring(1).toLowerCase()).equals("charmap"))
                {
                    SetCharMap(String.valueOf(args.get(i+1)));
                }
                else if (IsCmdLinePrefix(arg) && (arg.substring(1).toLowerCase()).equals("opdict"))
                {
                    SetOperatorDictionary(String.valueOf(args.get(i+1)));
                }
                else if (IsCmdLinePrefix(arg) && (arg.substring(1).toLowerCase()).equals("antialiasingoff"))
                {
                    // -antialiasingoff takes no value and changes a static FontBroker setting, so
                    // it affects every later rendering in the process rather than a field of this
                    // object; writeXML never saves it.
                    FontBroker.setAntialiasingEnabled(false);
                }
            }
            catch (NumberFormatException e)
            {
                ShowError(GetLastMessage());
                ClearLastMessage();
            }
            catch (IllegalArgumentException e)
            {
                ShowError(GetLastMessage());
                ClearLastMessage();
            }
        }

        // Last pass: fontmetrics is applied after outputtype so that SetFontMetrics sees the final
        // output type. For example, -fontmetrics true with -outputtype images leaves fontmetrics
        // false and reports why.
        for (int i=0; i<numArgs; i++)
        {
            String arg = String.valueOf(args.get(i));
            if (IsCmdLinePrefix(arg) && (arg.substring(1).toLowerCase()).equals("fontmetrics"))
            {
                // set the fontmetrics
                String val = String.valueOf(args.get(i+1));
                try
                {
                    SetFontMetricsAsString(val);
                }
                catch (IllegalArgumentException e)
                {
                    ShowError(GetLastMessage());
                    ClearLastMessage();
                }
            }
        }

        // ensure a valid license and input file

        // use the the default settings if the input file is valid
        if ((this.licenseSrcFound) && !this.license.equals(""))
        {
            if (!this.inputFileFound)
            {
                // Reached when a license is held but SetInputDoc never succeeded, for example when
                // the file does not exist or -inputdoc was absent or had no value.
                ShowError(Messages.getString("error: A valid {0} file is required","inputdoc"));
                System.exit(1);
                return;
            }

            // GetInputDocAsFile throws rather than returning null when inputdoc is empty, but
            // inputFileFound has just guaranteed that a name is set.
            if ((GetInputDocAsFile() != null))
            {
                if (GetOutputDocAsFile() == null)
                {
                    // The default output name comes from AppendToFileName; for example, input
                    // docs/report.html gives report_out.html. Only the name part is kept, so the
                    // output file is created relative to the working directory, not beside the
                    // input.
                    File outputdocFile = AppendToFileName(GetInputDocAsFile(), "_out", true, false);
                    SetOutputDoc(outputdocFile.getName());
                }

                if (GetImageFolderAsFile() == null)
                {
                    // The default image folder is the input name without its last extension plus
                    // _images; for example, report.html gives report_images, again relative to the
                    // working directory.
                    SetDefaultFolder(GetInputDocAsFile(), "_images", false, false);
                }

                // The default image base name is the input name with up to two trailing extensions
                // removed, because the code below strips at the last dot and setExtension with a
                // null suffix strips once more. For example, a.b.c.html becomes a.b.c and then
                // a.b, while report.html becomes report.
                if (GetImageName().equals(""))
                {
                    File inputFile = GetInputDocAsFile();
                    String input = inputFile.getName();

                    // eliminate any extension
                    int dot = input.lastIndexOf('.');
                    if (dot >= 0)
                    {
                        input = input.substring(0, dot); // remove all extensions
                    }

                    // output the new filename
                    input = setExtension(input, null);

                    // SetImageName accepts the derived name unless it contains one of the
                    // characters it forbids.
                    try {
                        SetImageName(input);
                    }
                    catch (IllegalArgumentException e)
                    {
                        ShowError(GetLastMessage());
                        ClearLastMessage();
                    }
                }
            }
        }
        else
        {
            // Reached when no license could be checked out or the license string is empty; the
            // exit happens before saveoptions is written.
            ShowError(Messages.getString("error: A valid license is required"));
            // exit with an error, could not find a valid license
            System.exit(1);
            return;
        }

        // check for the saveoptions filename
        for (int i=0; i<numArgs; i++)
        {
            String arg = String.valueOf(args.get(i));
            // The saveoptions flag is only recorded at this point. Saving waits until the defaults
            // above are filled in, so the derived outputdoc, imagefolder and imagename are written
            // too.
            if (IsCmdLinePrefix(arg) && (arg.substring(1).toLowerCase()).equals("saveoptions"))
            {
                String val = String.valueOf(args.get(i+1));
                try {
                    this.saveoptions = val;
                }
                catch (Exception e)
                {
                    ShowError(GetLastMessage());
                    ClearLastMessage();
                }
            }
        }

        if (!this.saveoptions.equals(""))
        {
            try {
                SaveOptions(this.saveoptions);
            }
            catch (Exception e)
            {
                ShowError(GetLastMessage());
                ClearLastMessage();
            }
        }

        // Returns the license that was checked out in the license pass;
        // DocumentProcessor.beginProcessing checks one out again when processing starts.
        checkInLicense();
    } // end method processCommandlineArgs


    /**
     * redirect system err and system out to the log file
     * @param log - log file
     */
    private void openLogFile(File log) throws FileNotFoundException
    {
        try {
            // FileOutputStream without the append flag truncates the log file, and the PrintStream
            // flushes automatically on println.
            OutputStream os = new BufferedOutputStream(new FileOutputStream(log));
            PrintStream ps = new PrintStream(os, true);

            // When muted, the file is still created or truncated, but the streams stay on the
            // in-memory sink set by SetVerbosity.
            if (!this.verbosity.equals("mute"))
            {
                System.setErr(ps);
                System.setOut(ps);
            }
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException covers paths that cannot be created or opened. SetLogFile
            // catches it and records the message.
            throw e;
        }
    }


    /**
     * close system error stream
     */
    private void closeLogFile()
    {
        // Closes whatever System.err currently is: the log stream when output is redirected, the
        // in-memory sink when muted, or otherwise the original standard error. Only main calls it,
        // at the very end.
        System.err.close();
    }


    /**
     * add message to the verbose message
     * @param e exception to get the last message from
     */
    private void AppendToLastMessage(Exception e)
    {
        // Messages are dropped entirely when muted, so GetLastMessage then stays empty.
        if (!this.verbosity.equals("mute"))
        {
            this.lastMessage += e.getMessage() + "\n";
        }
    }


    /**
     * add message to the verbose message
     * @param addmsg string to append to the verbose message
     */
    private void AppendToLastMessage(String addmsg)
    {
        if (!this.verbosity.equals("mute"))
        {
            this.lastMessage += addmsg + "\n";
        }
    }


    /**
     * GetLastMessage
     * @return last message string value
     */
    public String GetLastMessage()
    {
        return this.lastMessage;
    }


    /**
     * ClearLastMessage
     * clear out verbose message
     */
    public void ClearLastMessage()
    {
        this.lastMessage = "";
    }


    /**
     * display the last message string
     * @param msg message string
     */
    private void ShowError(String msg)
    {
        // Writes to System.err, which may be the console, the log file or the mute sink, depending
        // on SetVerbosity and SetLogFile.
        if (!this.verbosity.equals("mute"))
        {
            System.err.println(msg);
        }
    }


    /**
     * check if @param file contains "verbosity" and "logfile"
     * @param file file to check
     */
    private void determineMessageOptions(File file)
    {
        // Runs before the full options read so that verbosity and logfile from the file take
        // effect before other messages are produced. Each visitor walks the whole document and
        // applies only its own element.
        if (file != null)
        {
            // create and parse the document
            CHTMLDocumentNode dn = new CHTMLDocumentNode(0, file);
            // Read must return RStatus.Ok. A file that fails to parse is ignored silently here and
            // is reported later by readXML.
            if (file.exists() && dn.Read(0, file) == RStatus.Ok)
            {
                if (this.existingOptionsHT.get("verbosity") == null)
                {
                    VerbosityVisitor verbosityVisitor = new VerbosityVisitor();
                    dn.DoForAll(verbosityVisitor, null);
                }

                if (this.existingOptionsHT.get("logfile") == null)
                {
                    LogFileVisitor logfileVisitor = new LogFileVisitor();
                    dn.DoForAll(logfileVisitor, null);
                }
            }
        }
    }


    /**
     * read the options from the XML file @param file
     * @param file the xml file to read
     */
    private void readXML(File file)
    {
        // Called by ReadOptions after it has checked that the file exists.
        if (file != null)
        {
            // create and parse the document
            CHTMLDocumentNode dn = new CHTMLDocumentNode(0, file);
            if (file.exists())
            {
                if (dn.Read(0, file) == RStatus.Ok)
                {
                    // check for the verbosity option
                    if (existingOptionsHT == null)
                    {
                        VerbosityVisitor verbosityVisitor = new VerbosityVisitor();
                        dn.DoForAll(verbosityVisitor, null);
                    }

                    // check for the logfile option
                    if (existingOptionsHT == null)
                    {
                        LogFileVisitor logfileVisitor = new LogFileVisitor();
                        dn.DoForAll(logfileVisitor, null);
                    }

                    // visit the elements in the XML file
                    OptionsVisitor optionsVisitor = new OptionsVisitor();
                    dn.DoForAll(optionsVisitor, null);
                    // The confirmation goes through ShowError, so it appears on the error stream
                    // unless muted.
                    ShowError(Messages.getString("Imported the readoptions file.") + "\n");
                }
                else
                {
                    ShowError(Messages.getString("error: could not parse the options file") + "\n");
                }
            }
            else
            {
                ShowError(Messages.getString("error: could not find the options file") + "\n");
            }
        }
    }


    /**
     * write the options to the XML file @param file
     * @param file the xml file to write
     */
    private void writeXML(File file)
    {
        if (file != null)
        {
            try {
                // FileWriter overwrites any existing file at this path.
                BufferedWriter outputSaveOptions = new BufferedWriter(new FileWriter(file));
                try
                {
                    // write the options to the file
                    outputSaveOptions.write(ComposerUtils.makeTag("options", false));
                    outputSaveOptions.newLine();
                    outputSaveOptions.write(ComposerUtils.wrapInTags("license", this.license));
                    outputSaveOptions.newLine();
                    if (!GetInputDoc().equals(""))
                    {
                        outputSaveOptions.write(ComposerUtils.wrapInTags("inputdoc", this.inputdoc));
                        outputSaveOptions.newLine();
                    }
                    if (!GetOutputDoc().equals(""))
                    {
                        outputSaveOptions.write(ComposerUtils.wrapInTags("outputdoc", this.outputdoc));
                        outputSaveOptions.newLine();
                    }
                    outputSaveOptions.write(ComposerUtils.wrapInTags("outputtype", this.outputtype));
                    outputSaveOptions.newLine();
                    if (!GetImageFolder().equals(""))
                    {
                        outputSaveOptions.write(ComposerUtils.wrapInTags("imagefolder", this.imagefolder));
                        outputSaveOptions.newLine();
                    }
                    if (!GetImageName().equals(""))
                    {
                        outputSaveOptions.write(ComposerUtils.wrapInTags("imagename", this.imagename));
                        outputSaveOptions.newLine();
                    }
                    outputSaveOptions.write(ComposerUtils.wrapInTags("imagetype", this.imagetype));
                    outputSaveOptions.newLine();
                    outputSaveOptions.write(ComposerUtils.wrapInTags("pointsize", this.pointsize));
                    outputSaveOptions.newLine();
                    outputSaveOptions.write(ComposerUtils.wrapInTags("dpi", this.dpi));
                    outputSaveOptions.newLine();
                    outputSaveOptions.write(ComposerUtils.wrapInTags("bg", this.bg));
                    outputSaveOptions.newLine();
                    outputSaveOptions.write(ComposerUtils.wrapInTags("fg", this.fg));
                    outputSaveOptions.newLine();
                    outputSaveOptions.write(ComposerUtils.wrapInTags("breakwidth", this.breakwidth));
                    outputSaveOptions.newLine();
                    outputSaveOptions.write(ComposerUtils.wrapInTags("padding", this.padding));
                    outputSaveOptions.newLine();
                    if (!GetCharMap().equals(""))
                    {
                        // charmap and opdict are read back from the static holders that SetCharMap
                        // and SetOperatorDictionary write to.
                        outputSaveOptions.write(ComposerUtils.wrapInTags("charmap", GetCharMap()));
                        outputSaveOptions.newLine();
                    }
                    if ((GetOperatorDictionary() != null) && !GetOperatorDictionary().equals(""))
                    {
                        outputSaveOptions.write(ComposerUtils.wrapInTags("opdict", GetOperatorDictionary()));
                        outputSaveOptions.newLine();
                    }
                    outputSaveOptions.write(ComposerUtils.wrapInTags("fontmetrics", Boolean.toString(this.fontmetrics)));
                    outputSaveOptions.newLine();
                    if (!GetFontMapping().equals(""))
                    {
                        outputSaveOptions.write(ComposerUtils.wrapInTags("fontmapping", this.fontmapping));
                        outputSaveOptions.newLine();
                    }
                    if (!GetLogFile().equals(""))
                    {
                        // The getter is tested instead of the field because it turns a null
                        // logfile into an empty string.
                        outputSaveOptions.write(ComposerUtils.wrapInTags("logfile", this.logfile.toString()));
                        outputSaveOptions.newLine();
                    }
                    outputSaveOptions.write(ComposerUtils.wrapInTags("verbosity", this.verbosity));
                    outputSaveOptions.newLine();
                    outputSaveOptions.write(ComposerUtils.makeTag("options", true));
                    // The finally block closes the writer even when a write fails, and the
                    // IOException then reaches the catch below.
                    outputSaveOptions.flush();
                }
                finally
                {
                    // close the file
                    outputSaveOptions.close();
                }
            }
            catch (IOException e)
            {
                // A write failure is reported and appended to lastMessage but not thrown, so
                // SaveOptions sees no exception for it.
                ShowError(Messages.getString("error: could not write the output options file"));
                AppendToLastMessage(e);
            }
        }
    }


    /**
     * is this arg a command line prefix?
     */
    protected boolean IsCmdLinePrefix(String arg)
    {
        // An empty argument is never an option, and this check also keeps charAt(0) from throwing.
        if (arg.length() == 0)
        {
            return false;
        }
        else
        {
            // Both the dash form and the slash form count, so -inputdoc and /inputdoc name the
            // same option.
            return (arg.charAt(0) == '-' || arg.charAt(0) == '/');
        }
    }


    /**
     * display the options
     */
    private void displayOptions()
    {
        // Prints straight to System.err instead of going through ShowError; beginProcessing calls
        // it only when verbosity is debug.
        System.err.println(Messages.getString("Options Used:"));
        System.err.println(Messages.getString("============="));

        System.err.print("license = ");
        System.err.println(GetLicense());

        if (!GetInputDoc().equals(""))
        {
            System.err.print("inputdoc = ");
            System.err.println(GetInputDoc());
        }
        if (!GetOutputDoc().equals(""))
        {
            System.err.print("outputdoc = ");
            System.err.println(GetOutputDoc());
        }

        if (!GetOutputType().equals(""))
        {
            System.err.print("outputtype = ");
            System.err.println(GetOutputType());
        }

        if (!GetImageFolder().equals(""))
        {
            System.err.print("imagefolder = ");
            System.err.println(GetImageFolder());
        }
        if (!GetImageName().equals(""))
        {
            System.err.print("imagename = ");
            System.err.println(GetImageName());
        }

        System.err.print("imagetype = ");
        System.err.println(GetImageType());

        System.err.print("pointsize = ");
        System.err.println(GetPointSize());

        System.err.print("dpi = ");
        System.err.println(GetDPI());

        System.err.print("bg = ");
        System.err.println(GetBackground());

        System.err.print("fg = ");
        System.err.println(GetForeground());

        System.err.print("breakwidth = ");
        System.err.println(GetBreakWidth());

        System.err.print("padding = ");
        System.err.println(GetPadding());

        if (!GetCharMap().equals(""))
        {
            System.err.print("charmap = ");
            System.err.println(GetCharMap());
        }
        if (!GetOperatorDictionary().equals(""))
        {
            System.err.print("opdict = ");
            System.err.println(GetOperatorDictionary());
        }

        System.err.print("fontmetrics = ");
        System.err.println(IsFontMetricsEnabled());

        if (!GetFontMapping().equals(""))
        {
            System.err.print("fontmapping = ");
            System.err.println(GetFontMapping());
        }
        if (!GetLogFile().equals(""))
        {
            System.err.print("logfile = ");
            System.err.println(GetLogFile());
        }

        System.err.print("verbosity = ");
        System.err.println(GetVerbosity());

        if (!this.readoptions.equals(""))
        {
            System.err.print("readoptions = ");
            System.err.println(this.readoptions);
        }
        if (!this.saveoptions.equals(""))
        {
            System.err.print("saveoptions = ");
            System.err.println(this.saveoptions);
        }
    }


    /**
     * append a string to the file name before suffix
     * @param path original file name in which "appendValue" needs to be inserted
     * @param appendValue string to be inserted into the original file name
     * @param includeExt boolean indicating whether to include extension in final file path
     * @param isImage boolean indicating whether path is for an image
     */
    protected File AppendToFileName(File path, String appendValue, boolean includeExt, boolean isImage)
    {
        // get the file name
        String tempPath = path.getName();

        // grab the output file extension, if any
        String extension = "";
        // Only the last dot counts, so report.v2.html yields the extension html and the base
        // report.v2.
        int dot = tempPath.lastIndexOf('.');
        if (dot >= 0)
        {
            extension = tempPath.substring(dot+1, tempPath.length()); // get the extension
            tempPath = tempPath.substring(0, dot); // remove the extension
        }

        // append the user data to the filename
        tempPath += appendValue;

        // There are three outcomes. Image paths get gif or png from the current image type, and
        // any type other than png gives gif. Other paths keep the original extension, or none if
        // there was none. With includeExt false the result has no extension. For example, notes
        // with _out and includeExt true gives notes_out, because an empty extension is passed as
        // null.
        if (includeExt)
        {
            if (isImage)
            {
                String imgtype = GetImageType();
                // append the extension
                if ("png".equalsIgnoreCase(imgtype))
                {
                    tempPath = setExtension(tempPath, "png");
                }
                else // "gif".equalsIgnoreCase(imgtype)
                {
                    tempPath = setExtension(tempPath, "gif");
                }
            }
            else
            {
                // append the original file extension if set to include an extension
                tempPath = setExtension(tempPath, extension.equals("") ? null : extension);
            }
        }
        else
        {
            // output the new filename
            tempPath = setExtension(tempPath, null);
        }

        // The result is built from the name alone, so any parent directory of path is dropped.
        return new File(tempPath);
    }


    /**
     * set the default image folder
     */
    protected void SetDefaultFolder(File path, String appendValue, boolean includeExt, boolean isImage)
    {
        // get the file name
        String tempPath = path.getName();

        // eliminate any extension
        int dot = tempPath.lastIndexOf('.');
        if (dot >= 0)
        {
            tempPath = tempPath.substring(0, dot); // remove all extensions
        }

        // append the user data to the filename
        tempPath += appendValue;
        this.imagefolder = tempPath;
    }


    /**
     * set an extension for the path
     * @param path original file path in which "suffix" needs to be inserted
     * @param suffix string to be inserted into the original file path
     */
    private String setExtension(String path, String suffix)
    {
        // With a null suffix the last extension is removed. Otherwise the text after the last dot
        // is replaced, or the suffix is appended when there is no dot. For example, (report_out,
        // html) gives report_out.html and (eq.tmp, png) gives eq.png.
        int dot;

        // eliminate any extension
        dot = path.lastIndexOf('.');
        if (suffix == null)
        {
            // output the path without the extension
            if (dot >= 0)
            {
                path = path.substring(0, dot); // remove the extension
            }
        }
        else
        {
            // use the suffix in place of the original extension
            if (dot >= 0)
            {
                path = path.substring(0, dot) + "." + suffix;
            }
            else // add the suffix
            {
                path += "." + suffix;
            }
        }

        return path;
    }


    /**
     * process the document
     */
    public void ProcessDocument() throws LicenseException, StringIndexOutOfBoundsException
    {
        // Public entry point for callers that set the options through the setters rather than the
        // command line. A fresh DocumentProcessor is made for each call, so the image counter
        // restarts at 1 each time.
        DocumentComposer.DocumentProcessor dp = new DocumentComposer.DocumentProcessor();

        // Both exceptions are rethrown unchanged; beginProcessing has already appended their text
        // to lastMessage.
        try
        {
            dp.beginProcessing();
        }
        catch (LicenseException e)
        {
            throw e;
        }
        catch (StringIndexOutOfBoundsException e)
        {
            throw e;
        }
    } // end ProcessDocument method


    /**
     * DocumentProcessor class to handle processing the document
     */
    private class DocumentProcessor
    {
        /**
         * Lets the nested MathVisitor reach this processor's createImage method and counters.
         */
        DocumentProcessor self = this;

        /**
         * Per-run state: mImageCounter numbers the image files, totalEquationCount counts the math
         * elements passed to createImage, and successfulCount counts those whose image was
         * written. beginProcessing resets all three.
         */
        int mImageCounter;
        int totalEquationCount;
        int successfulCount;

        /**
         * MathMLvisitor class to handle image generation
         */
        private class MathVisitor extends CVisitor
        {
            public MathVisitor()
            {
            }

            /**
             * visits element nodes
             */
            public boolean DoElementNode(CHTMLElementNode node, CHTMLNode next)
            {
                // check the node
                String[] name = new String[1];
                name[0] = "";
                // The name comes back through a one-element array. The namespace prefix is
                // dropped, so math and m:math both match, and the comparison ignores case.
                node.GetNameWithoutNamespace(name);

                if (name[0].equalsIgnoreCase("math"))
                {
                    // write the visited node to the stream
                    StringWriter stream = new StringWriter();
                    // The whole math element, children included, is serialized to text, and that
                    // text is the input handed to the image writer.
                    node.Write(stream);

                    String math = stream.toString();
                    // An element that writes out as nothing is skipped without being counted.
                    if (math.length() > 0)
                    {
                        self.createImage(math, node);
                    }
                }
                else
                {
                    // Returning true lets the traversal continue into this element's children, so
                    // math nested anywhere in the document is found.
                    return true;
                }

                // don't visit the children of the math element
                return false;
            }
        } // end MathVisitor class


        public DocumentProcessor()
        {
        }


        /**
         * begin processing the document
         */
        public void beginProcessing() throws LicenseException, StringIndexOutOfBoundsException
        {
            try
            {
                // The license is checked out at the start of each run and checked in at the end. A
                // failure appends its message to lastMessage and aborts before any file is
                // touched.
                checkOutLicense();
            }
            catch (StringIndexOutOfBoundsException e)
            {
                AppendToLastMessage(e);
                throw e;
            }
            catch (LicenseException e)
            {
                AppendToLastMessage(e);
                throw e;
            }

            // always display options in debug mode
            if (GetVerbosity().equals("debug"))
            {
                displayOptions();
            }

            // initialize the image name counter
            mImageCounter = 0;

            // initialize equation counter
            totalEquationCount = 0;
            successfulCount = 0;

            // open the input file
            File inputdocFile = GetInputDocAsFile();
            // A missing input, an unparsable input or an unwritable output is reported but not
            // thrown, and in each case the license is still checked in.
            if (inputdocFile.exists())
            {
                // create and parse the document
                CHTMLDocumentNode doc = new CHTMLDocumentNode();
                // Read parses the whole input file into the tree before any equation is rendered.
                if (doc.Read(0, inputdocFile) == RStatus.Ok)
                {
                    // create the visitor object
                    MathVisitor visitor = new MathVisitor();

                    // use the MathVisitor to translate MathML to equation images
                    doc.DoForAll(visitor, null);

                    // report how many equations we successfully processed
                    AppendToLastMessage("\n" + Messages.getString("Successfully processed {0} equations out of {1} equations encountered.",
                        new String[] {"" + successfulCount, "" + totalEquationCount}) + "\n");

                    // create output file
                    try
                    {
                        // save the transformed document
                        BufferedWriter output = new BufferedWriter(new FileWriter(outputdoc));
                        try
                        {
                            doc.Write(output);
                            output.flush();
                        }
                        finally
                        {
                            // close the file
                            output.close();
                        }
                    }
                    catch (IOException e)
                    {
                        ShowError(Messages.getString("error: could not write the {0} file","outputdoc"));
                    }
                }
                else
                {
                    ShowError(Messages.getString("error: could not parse the {0} file","inputdoc"));
                }
            }
            else
            {
                ShowError(Messages.getString("error: could not find the {0} file","inputdoc"));
            }

            // This call also resets licenseSrcFound to false.
            checkInLicense();
        } // end beginProcessing method


        /**
         * create the equation in an image
         */
        private void createImage(String mml, CHTMLElementNode mathNode)
        {
            try
            {
                // count the encountered equation
                totalEquationCount++;

                boolean imageFolderCreated = false;
                // An empty imagefolder yields null, and images then go to the working directory.
                // If the folder neither exists nor can be created, images also go to the working
                // directory under the bare file name.
                File imageFolderFile = GetImageFolderAsFile();
                if (imageFolderFile != null)
                {
                    // does the folder exist?
                    imageFolderCreated = imageFolderFile.exists();

                    if (!imageFolderCreated)
                    {
                        // create all folders along imageFolder string if they do not exist
                        imageFolderCreated = imageFolderFile.mkdirs();
                    }
                }

                // remove extension from image name, if necessary
                String fileName = imagename;
                // A trailing .gif or .png is removed from the base name, and the field itself is
                // changed, so the check does not repeat on later equations. For example, imagename
                // eq.png becomes eq. The length test accepts only an extension of exactly four
                // characters: the dot plus three letters.
                int dot = fileName.lastIndexOf('.');
                if (dot >= 0 &&
                    (fileName.lastIndexOf(".gif") == dot ||
                     fileName.lastIndexOf(".png") == dot))
                {
                    String extension = fileName.substring(dot, fileName.length());
                    if (extension.length() == 4)
                    {
                        imagename = fileName.substring(0, dot); // remove the extension
                    }
                }

                // construct the image file path
                fileName = imagename + (++mImageCounter) + "." + imagetype;
                File filePath = null;
                // filePath keeps the folder as given, so a relative imagefolder gives a relative
                // path in src or altimg, while makeImage is given the absolute form.
                if (imageFolderCreated)
                {
                    filePath = new File(imagefolder, fileName);
                }
                else
                {
                    filePath = new File(fileName);
                }

                // generate the equation image
                getImageWriter().setPointsize(GetPointSize());
                getImageWriter().setDPI(GetDPI());
                Color fc = ColorDictionary.resolveColor(GetForeground());
                // A foreground that does not resolve falls back to black; SetForeground normally
                // makes sure that fg resolves.
                if (fc==null)
                {
                    getImageWriter().setFGColor(Color.BLACK.getRed(),Color.BLACK.getGreen(),Color.BLACK.getBlue());
                }
                else
                {
                    getImageWriter().setFGColor(fc.getRed(),fc.getGreen(),fc.getBlue());
                }
                // Only the exact string transparent selects a transparent background, matching the
                // special case in SetBackground.
                if (GetBackground().equals("transparent"))
                {
                    // pick a transparent color that differs from the foreground
                    if ((fc.getRed() == 245) && (fc.getGreen() == 245) && (fc.getBlue() == 245))
                    {
                        getImageWriter().setTransparentBGColor(244,244,244);
                    }
                    else
                    {
                        getImageWriter().setTransparentBGColor(245,245,245);
                    }
                }
                else
                {
                    Color bc = ColorDictionary.resolveColor(GetBackground());
                    if (bc==null)
                    {
                        getImageWriter().setBGColor(Color.WHITE.getRed(),Color.WHITE.getGreen(),Color.WHITE.getBlue());
                    }
                    else
                    {
                        getImageWriter().setBGColor(bc.getRed(),bc.getGreen(),bc.getBlue());
                    }
                }
                getImageWriter().setPadding(GetPadding());
                getImageWriter().setBreakWidth(GetBreakWidth());
                // makeImage renders the MathML and writes the file at the absolute path. The image
                // type is lower-cased here, although the file name above keeps the case as given.
                // The result only decides whether the equation counts as successful: the document
                // is rewritten in both cases.
                boolean imageCreated = getImageWriter().makeImage(mml, filePath.getAbsolutePath(), GetImageType().toLowerCase());
                // In images mode the math element is removed from the output and an img element
                // pointing at the image takes its place. In mathml mode the element stays and
                // gains attributes.
                if (GetOutputType().equalsIgnoreCase("images"))
                {
                    if (mathNode != null)
                    {
                        // replace in place with an "img" element
                        CHTMLElementNode imgNode = new CHTMLElementNode(5, "img", false);
                        // The src value carries its own double quotes. It is the path the image
                        // was written to, joined with the platform's file separator, so it
                        // depends on the machine that ran the conversion.
                        imgNode.SetAttribute("src", "\"" + filePath.getPath() + "\"");

                        // replace old node with new img node
                        mathNode.Replace(imgNode);
                    }
                }
                else
                {
                    if (mathNode != null)
                    {
                        // add additional attributes to the existing math node
                        CHTMLElementNode mathElement = mathNode;
                        // The namespace declaration binds the dsi: attributes added below.
                        // Attribute values carry their own double quotes, as the img src does.
                        mathElement.SetAttribute("xmlns:dsi",
                            "\"http://www.telberen.com/MathFlow/DocumentComposer\"");
                        mathElement.SetAttribute("altimg", "\"" + filePath.getPath() + "\"");

                        // Ascent and descent come from the equation just rendered, and descent is
                        // the height minus the ascent. For a height of 30 and an ascent of 22, the
                        // descent attribute is 8.
                        if (IsFontMetricsEnabled())
                        {
                            mathElement.SetAttribute("dsi:ascent",
                                "\"" + getImageWriter().getEquationAscent() + "\"");
                            mathElement.SetAttribute("dsi:descent",
                                "\"" + (getImageWriter().getEquationHeight() -
                                getImageWriter().getEquationAscent()) + "\"");
                        }
                    }
                }

                // successfulCount feeds the summary appended at the end of beginProcessing. A
                // failed render is reported together with the MathML text that failed.
                if (imageCreated)
                {
                    // we have successfully processed this equation
                    successfulCount++;
                }
                else
                {
                    ShowError(Messages.getString("error: Unable to create image for MathML:") + " " + mml);
                }
            }
            catch (OutOfMemoryError err)
            {
                ShowError(Messages.getString("The image is too large, please increase the Java heap size."));
            }
            catch (Exception e)
            {
                ShowError(e.getMessage());

                if (DODEBUG)
                {
                    e.printStackTrace();
                }
            }
        } // end createImage method
    } // end DocumentProcessor class


    /**
     * VerbosityVisitor class for reading verbosity from the options file
     */
    private class VerbosityVisitor extends CVisitor
    {
        /**
         * Counts the options elements seen; once the count reaches two, later elements are no
         * longer applied.
         */
        int optionsTagCount = 0;

        public VerbosityVisitor()
        {
        }

        /**
         * DoElementNode for visiting element nodes
         */
        public boolean DoElementNode(CHTMLElementNode node, CHTMLNode next)
        {
            // check the node
            String[] name = new String[1];
            name[0] = "";
            node.GetNameWithoutNamespace(name);

            // While fewer than two options elements have been seen, a verbosity element is applied
            // unless the command line set verbosity. A bad value leaves normal in place, because
            // SetVerbosity set normal before it rejected the value.
            if (optionsTagCount < 2)
            {
                try {
                    if (name[0].equalsIgnoreCase("options"))
                    {
                        optionsTagCount++;
                    }
                    else if (name[0].equalsIgnoreCase("verbosity"))
                    {
                        if (existingOptionsHT != null)
                        {
                            if (existingOptionsHT.get("verbosity") == null)
                            {
                                SetVerbosity(getOptionContent(node));
                            }
                        }
                        else
                        {
                            SetVerbosity(getOptionContent(node));
                        }
                    }
                }
                catch (IllegalArgumentException e)
                {
                    // The message is cleared rather than shown, so an invalid verbosity in the
                    // options file is never reported.
                    ClearLastMessage();
                }
            }
            else
            {
                // Returning true in every case keeps the traversal going through the whole
                // document.
                return true;
            }

            return true;
        }


        /**
         * get the option's value from the element node passed in
         * @param node the option element node
         * @return the option's value
         */
        private String getOptionContent(CHTMLElementNode node)
        {
            // Only a text node as the first child counts. An empty element, or one whose first
            // child is another element, yields an empty string, which the setters treat as a
            // missing value.
            String option = "";
            CHTMLNode child = node.GetFirst();
            if (child!=null && (child instanceof CHTMLTextNode))
            {
                option = ((CHTMLTextNode)child).GetText();
            }

            return option;
        }
    } // end VerbosityVisitor class


    /**
     * LogFileVisitor class for reading the logfile from the options file
     */
    private class LogFileVisitor extends CVisitor
    {
        /**
         * Same counting rule as in VerbosityVisitor.
         */
        int optionsTagCount = 0;


        public LogFileVisitor()
        {
        }


        /**
         * DoElementNode for visiting element nodes
         */
        public boolean DoElementNode(CHTMLElementNode node, CHTMLNode next)
        {
            // check the node
            String[] name = new String[1];
            name[0] = "";
            node.GetNameWithoutNamespace(name);

            if (optionsTagCount < 2)
            {
                try {
                    if (name[0].equalsIgnoreCase("options"))
                    {
                        optionsTagCount++;
                    }
                    else if (name[0].equalsIgnoreCase("logfile"))
                    {
                        // A logfile element is applied only when the command line did not give
                        // one. SetLogFile opens the file at once and redirects the streams,
                        // truncating any earlier content.
                        if (existingOptionsHT != null)
                        {
                            if (existingOptionsHT.get("logfile") == null)
                            {
                                SetLogFile(getOptionContent(node));
                            }
                        }
                        else
                        {
                            SetLogFile(getOptionContent(node));
                        }
                    }
                }
                catch (IllegalArgumentException e)
                {
                    // Unlike VerbosityVisitor, this visitor prints its errors, so an empty logfile
                    // element is reported.
                    ShowError(GetLastMessage());
                    ClearLastMessage();
                }
            }
            else
            {
                return true;
            }

            return true;
        }


        /**
         * get the option's value from the element node passed in
         * @param node the option element node
         * @return the option's value
         */
        private String getOptionContent(CHTMLElementNode node)
        {
            // Same extraction rule as VerbosityVisitor.getOptionContent.
            String option = "";
            CHTMLNode child = node.GetFirst();
            if (child != null && (child instanceof CHTMLTextNode))
            {
                option = ((CHTMLTextNode)child).GetText();
            }

            return option;
        }
    }


    /**
     * OptionsVisitor class for reading the options from the options file
     */
    private class OptionsVisitor extends CVisitor
    {
        /**
         * Same counting rule as in the other two visitors.
         */
        int optionsTagCount = 0;

        public OptionsVisitor()
        {
        }

        /**
         * DoElementNode for visiting element nodes
         */
        public boolean DoElementNode(CHTMLElementNode node, CHTMLNode next)
        {
            // check the node
            String[] name = new String[1];
            name[0] = "";
            node.GetNameWithoutNamespace(name);

            // Each recognised element goes through the same public setter that the command line
            // uses, unless its key is in existingOptionsHT. A null table means every value in the
            // file is applied.
            if (optionsTagCount < 2)
            {
                try
                {
                    if (name[0].equalsIgnoreCase("options"))
                    {
                        optionsTagCount++;
                    }
                    else if (name[0].equalsIgnoreCase("license"))
                    {
                        if (existingOptionsHT != null)
                        {
                            if (existingOptionsHT.get("license") == null)
                            {
                                // The license from the file is validated by SetLicense and then
                                // checked out and kept, so licenseSrcFound is true for the test in
                                // processCommandlineArgs.
                                SetLicense(getOptionContent(node));
                                checkOutLicense();
                            }
                        }
                        else
                        {
                            SetLicense(getOptionContent(node));
                            checkOutLicense();
                        }
                    }
                    else if (name[0].equalsIgnoreCase("inputdoc"))
                    {
                        if (existingOptionsHT != null)
                        {
                            if (existingOptionsHT.get("inputdoc") == null)
                            {
                                SetInputDoc(getOptionContent(node));
                            }
                        }
                        else
                        {
                            SetInputDoc(getOptionContent(node));
                        }
                    }
                    else if (name[0].equalsIgnoreCase("verbosity"))
                    {
                        if (existingOptionsHT != null)
                        {
                            if (existingOptionsHT.get("verbosity") == null)
                            {
                                SetVerbosity(getOptionContent(node));
                            }
                        }
                        else
                        {
                            SetVerbosity(getOptionContent(node));
                        }
                    }
                    else if (name[0].equalsIgnoreCase("outputdoc"))
                    {
                        if (existingOptionsHT != null)
                        {
                            if (existingOptionsHT.get("outputdoc") == null)
                            {
                                SetOutputDoc(getOptionContent(node));
                            }
                        }
                        else
                        {
                            SetOutputDoc(getOptionContent(node));
                        }
                    }
                    else if (name[0].equalsIgnoreCase("outputtype"))
                    {
                        if (existingOptionsHT != null)
                        {
                            if (existingOptionsHT.get("outputtype") == null)
                            {
                                SetOutputType(getOptionContent(node));
                            }
                        }
                        else
                        {
                            SetOutputType(getOptionContent(node));
                        }
                    }
                    else if (name[0].equalsIgnoreCase("imagefolder"))
                    {
                        if (existingOptionsHT != null)
                        {
                            if (existingOptionsHT.get("imagefolder") == null)
                            {
                                SetImageFolder(getOptionContent(node));
                            }
                        }
                        else
                        {
                            SetImageFolder(getOptionContent(node));
                        }
                    }
                    else if (name[0].equalsIgnoreCase("imagename"))
                    {
                        if (existingOptionsHT != null)
                        {
                            if (existingOptionsHT.get("imagename") == null)
                            {
                                SetImageName(getOptionContent(node));
                            }
                        }
                        else
                        {
                            SetImageName(getOptionContent(node));
                        }
                    }
                    else if (name[0].equalsIgnoreCase("imagetype"))
                    {
                        if (existingOptionsHT != null)
                        {
                            if (existingOptionsHT.get("imagetype") == null)
                            {
                                SetImageType(getOptionContent(node));
                            }
                        }
                        else
                        {
                            SetImageType(getOptionContent(node));
                        }
                    }
                    else if (name[0].equalsIgnoreCase("imgtype"))
                    {
                        // Aliases share a key: imgtype is checked against imagetype, background
                        // against bg, foreground against fg, and size against pointsize.
                        if (existingOptionsHT != null)
                        {
                            if (existingOptionsHT.get("imagetype") == null)
                            {
                                SetImageType(getOptionContent(node));
                            }
                        }
                        else
                        {
                            SetImageType(getOptionContent(node));
                        }
                    }
                    else if (name[0].equalsIgnoreCase("background"))
                    {
                        if (existingOptionsHT != null)
                        {
                            if (existingOptionsHT.get("bg") == null)
                            {
                                SetBackground(getOptionContent(node));
                            }
                        }
                        else
                        {
                            SetBackground(getOptionContent(node));
                        }
                    }
                    else if (name[0].equalsIgnoreCase("bg"))
                    {
                        if (existingOptionsHT != null)
                        {
                            if (existingOptionsHT.get("bg") == null)
                            {
                                SetBackground(getOptionContent(node));
                            }
                        }
                        else
                        {
                            SetBackground(getOptionContent(node));
                        }
                    }
                    else if (name[0].equalsIgnoreCase("foreground"))
                    {
                        if (existingOptionsHT != null)
                        {
                            if (existingOptionsHT.get("fg") == null)
                            {
                                SetForeground(getOptionContent(node));
                            }
                        }
                        else
                        {
                            SetForeground(getOptionContent(node));
                        }
                    }
                    else if (name[0].equalsIgnoreCase("fg"))
                    {
                        if (existingOptionsHT != null)
                        {
                            if (existingOptionsHT.get("fg") == null)
                            {
                                SetForeground(getOptionContent(node));
                            }
                        }
                        else
                        {
                            SetForeground(getOptionContent(node));
                        }
                    }
                    else if (name[0].equalsIgnoreCase("pointsize"))
                    {
                        if (existingOptionsHT != null)
                        {
                            if (existingOptionsHT.get("pointsize") == null)
                            {
                                SetPointSizeAsString(getOptionContent(node));
                            }
                        }
                        else
                        {
                            SetPointSizeAsString(getOptionContent(node));
                        }
                    }
                    else if (name[0].equalsIgnoreCase("size"))
                    {
                        if (existingOptionsHT != null)
                        {
                            if (existingOptionsHT.get("pointsize") == null)
                            {
                                SetPointSizeAsString(getOptionContent(node));
                            }
                        }
                        else
                        {
                            SetPointSizeAsString(getOptionContent(node));
                        }
                    }
                    else if (name[0].equalsIgnoreCase("dpi"))
                    {
                        if (existingOptionsHT != null)
                        {
                            if (existingOptionsHT.get("dpi") == null)
                            {
                                SetDPIAsString(getOptionContent(node));
                            }
                        }
                        else
                        {
                            SetDPIAsString(getOptionContent(node));
                        }
                    }
                    else if (name[0].equalsIgnoreCase("breakwidth"))
                    {
                        if (existingOptionsHT != null)
                        {
                            if (existingOptionsHT.get("breakwidth") == null)
                            {
                                SetBreakWidthAsString(getOptionContent(node));
                            }
                        }
                        else
                        {
                            SetBreakWidthAsString(getOptionContent(node));
                        }
                    }
                    else if (name[0].equalsIgnoreCase("padding"))
                    {
                        if (existingOptionsHT != null)
                        {
                            if (existingOptionsHT.get("padding") == null)
                            {
                                SetPaddingAsString(getOptionContent(node));
                            }
                        }
                        else
                        {
                            SetPaddingAsString(getOptionContent(node));
                        }
                    }
                    else if (name[0].equalsIgnoreCase("fontmapping"))
                    {
                        if (existingOptionsHT != null)
                        {
                            if (existingOptionsHT.get("fontmapping") == null)
                            {
                                SetFontMapping(getOptionContent(node));
                            }
                        }
                        else
                        {
                            SetFontMapping(getOptionContent(node));
                        }
                    }
                    else if (name[0].equalsIgnoreCase("charmap"))
                    {
                        if (existingOptionsHT != null)
                        {
                            if (existingOptionsHT.get("charmap") == null)
                            {
                                SetCharMap(getOptionContent(node));
                            }
                        }
                        else
                        {
                            SetCharMap(getOptionContent(node));
                        }
                    }
                    else if (name[0].equalsIgnoreCase("opdict"))
                    {
                        if (existingOptionsHT != null)
                        {
                            if (existingOptionsHT.get("opdict") == null)
                            {
                                SetOperatorDictionary(getOptionContent(node));
                            }
                        }
                        else
                        {
                            SetOperatorDictionary(getOptionContent(node));
                        }
                    }
                    else if (name[0].equalsIgnoreCase("fontmetrics"))
                    {
                        if (existingOptionsHT != null)
                        {
                            if (existingOptionsHT.get("fontmetrics") == null)
                            {
                                SetFontMetricsAsString(getOptionContent(node));
                            }
                        }
                        else
                        {
                            SetFontMetricsAsString(getOptionContent(node));
                        }
                    }
                }
                catch (NumberFormatException e)
                {
                    ShowError(GetLastMessage());
                    ClearLastMessage();
                }
                catch (IllegalArgumentException e)
                {
                    ShowError(GetLastMessage());
                    ClearLastMessage();
                }
                catch (LicenseException e)
                {
                    ShowError(GetLastMessage());
                    ClearLastMessage();
                }
                catch (Exception e)
                {
                    // SetLicense can also throw StringIndexOutOfBoundsException, which lands in
                    // this branch.
                    ShowError(GetLastMessage());
                    ClearLastMessage();
                }
            }
            else
            {
                return true;
            }

            return true;
        }


        /**
         * get the option's value from the element node passed in
         * @param node the option element node
         * @return the option's value
         */
        private String getOptionContent(CHTMLElementNode node)
        {
            String option = "";
            CHTMLNode child = node.GetFirst();
            if (child!=null && (child instanceof CHTMLTextNode))
            {
                option = ((CHTMLTextNode)child).GetText();
            }

            return option;
        }
    } // end OptionsVisitor class


    /**
     * usage - static method to display usage
     */
    private static void usage()
    {
        // Prints through Messages.cprintln rather than System.err. The defaults listed at the end
        // match the field initializers.
        Messages.cprintln("");
        Messages.cprintln(Messages.getString("Usage:") + " DocumentComposer -license <" + Messages.getString("filename") +
            " | " + Messages.getString("product_key") + "> -inputdoc <" + Messages.getString("filename") + ">" +
            " [" + Messages.getString("options") + "]");
        Messages.cprintln("");
        Messages.cprintln("   ", "-license <" + Messages.getString("filename") + " | " +
            Messages.getString("product_key") + ">");
        Messages.cprintln("      ", Messages.getString("specifies the path and filename for the license file or a product key"));
        Messages.cprintln("   ", "-inputdoc <" + Messages.getString("filename") + ">");
        Messages.cprintln("      ", Messages.getString("specifies the path and file name for the document to be transformed"));
        Messages.cprintln("");
        Messages.cprintln(Messages.getString("options include:"));
        Messages.cprintln("   ", "-outputdoc <" + Messages.getString("filename") + ">");
        Messages.cprintln("      ", Messages.getString("specifies the path and file name for the transformed document"));
        Messages.cprintln("   ", "-outputtype <mathml | images>");
        Messages.cprintln("      ", Messages.getString("specifies whether to write out MathML or image tags"));
        Messages.cprintln("   ", "-imagefolder <" + Messages.getString("dirpath") + ">");
        Messages.cprintln("      ", Messages.getString("specifies the path to a directory that will contain the image files"));
        Messages.cprintln("   ", "-imagename <" + Messages.getString("filename") + ">");
        Messages.cprintln("      ", Messages.getString("specifies the base file name for the resulting images (e.g. \"abc\" might result in \"abc1.gif\")"));
        Messages.cprintln("   ", "-imagetype <gif | png>");
        Messages.cprintln("      ", Messages.getString("specifies the format for the image"));
        Messages.cprintln("   ", "-antialiasingoff");
        Messages.cprintln("      ", Messages.getString("specifies whether we want to turn off the anti-aliasing for rendering"));
        Messages.cprintln("   ", "-pointsize <" + Messages.getString("int") + ">");
        Messages.cprintln("      ", Messages.getString("specifies the base font point size for the equations"));
        Messages.cprintln("   ", "-dpi <" + Messages.getString("int") + ">");
        Messages.cprintln("      ", Messages.getString("specifies the resolution of the resulting image in dots per inch"));
        Messages.cprintln("   ", "-bg <" + Messages.getString("CSS color name") + " | " + "transparent" + " | #rrggbb>");
        Messages.cprintln("      ", Messages.getString("specifies the background color for the equation"));
        Messages.cprintln("   ", "-fg <" + Messages.getString("CSS color name") + " | #rrggbb>");
        Messages.cprintln("      ", Messages.getString("specifies the foreground color for the equation"));
        Messages.cprintln("   ", "-breakwidth <" + Messages.getString("int") + ">");
        Messages.cprintln("      ", Messages.getString("specifies the width for line wrapping long equations"));
        Messages.cprintln("   ", "-padding <" + Messages.getString("int") + ">");
        Messages.cprintln("      ", Messages.getString("specifies the padding around the border of an equation image"));
        Messages.cprintln("   ", "-charmap <" + Messages.getString("filename") + ">");
        Messages.cprintln("      ", Messages.getString("specifies the full path and file name for a character mapping file"));
        Messages.cprintln("   ", "-fontmetrics <true | false>");
        Messages.cprintln("      ", Messages.getString("specifies whether metrics data should be included in the transformed document (it is false when {0} is set to \"{1}\")",
            new String[] {"outputtype", "images"}));
        Messages.cprintln("   ", "-fontmapping <" + Messages.getString("filename") + ">");
        Messages.cprintln("      ", Messages.getString("specifies the path and file name for the font mapping file"));
        Messages.cprintln("   ", "-logfile <" + Messages.getString("filename") + ">");
        Messages.cprintln("      ", Messages.getString("specifies the path and file name for a log file"));
        Messages.cprintln("   ", "-opdict <" + Messages.getString("filename") + ">");
        Messages.cprintln("      ", Messages.getString("specifies the path and file name for an operator dictionary file"));
        Messages.cprintln("   ", "-verbosity <mute | normal | debug>");
        Messages.cprintln("      ", Messages.getString("specifies what processing messages should be displayed"));
        Messages.cprintln("   ", "-readoptions <" + Messages.getString("filename") + ">");
        Messages.cprintln("      ", Messages.getString("specifies the path and file name of an XML file for reading in options values"));
        Messages.cprintln("   ", "-saveoptions <" + Messages.getString("filename") + ">");
        Messages.cprintln("      ", Messages.getString("specifies the path and file name of an XML file for saving out options values"));
        Messages.cprintln("");
        Messages.cprintln("   ", Messages.getString("options default to:"));
        Messages.cprintln("      ", "outputdoc = <inputdoc " + Messages.getString("directory") + ">/<inputdoc " +
            Messages.getString("filename") + ">+\"_out\"+inputdoc " + Messages.getString("suffix"));
        Messages.cprintln("      ", "outputtype = mathml");
        Messages.cprintln("      ", "imagefolder = <inputdoc " + Messages.getString("directory") + ">/<inputdoc " +
            Messages.getString("filename") + ">+\"_images\"");
        Messages.cprintln("      ", "imagename = <inputdoc " + Messages.getString("filename") + ">+<" +
            Messages.getString("sequence number") + ">+\".\"+" + "imagetype");
        Messages.cprintln("      ", "imagetype = gif");
        Messages.cprintln("      ", "pointsize = 12");
        Messages.cprintln("      ", "dpi = 96");
        Messages.cprintln("      ", "bg = white");
        Messages.cprintln("      ", "fg = black");
        Messages.cprintln("      ", "breakwidth = 0");
        Messages.cprintln("      ", "padding = 0");
        Messages.cprintln("      ", "fontmetrics = true");
        Messages.cprintln("      ", "fontmapping = none");
        Messages.cprintln("      ", "charmap = none");
        Messages.cprintln("      ", "logfile = none");
        Messages.cprintln("      ", "opdict = none");
        Messages.cprintln("      ", "verbosity = normal");
        Messages.cprintln("      ", "readoptions = none");
        Messages.cprintln("      ", "saveoptions = none");
    } // end usage


    /**
     * check out the license
     * @throws LicenseException
     * @throws StringIndexOutOfBoundsException
     */
    private void checkOutLicense() throws LicenseException, StringIndexOutOfBoundsException
    {
        if (license == null)
        {
            throw new LicenseException(
                Messages.getString("Null is not allowed as a license for {0}","Document Composer for Java"));
        }
        else
        {
            int licenseType = 0;
            try
            {
                // Classifies the license string. A product key has dashes at index 7 and index 14;
                // anything else, including strings of eight characters or fewer, is treated as a
                // file name. A string of 8 to 14 characters with a dash at index 7 makes
                // charAt(14) throw StringIndexOutOfBoundsException, which is rethrown to the
                // callers that catch it.
                if (license.length() > 7)
                {
                    if (license.charAt(7) == '-' && license.charAt(14) == '-')
                    {
                        // product key
                        licenseType = 1;
                    }
                    else
                    {
                        // file license
                        licenseType = 0;
                    }
                }
            }
            catch (StringIndexOutOfBoundsException e)
            {
                throw e;
            }

            // Version information is set only when getProduct returns -1, so a value already set
            // elsewhere in the process is kept.
            if (DSIProductInfo.getProduct()==-1)
            {
                DSIProductInfo.setVersionInfo(6, 0);
            }

            // A new LicenseSource replaces any earlier one, so a later checkInLicense returns the
            // license from this checkout.
            licenseSource = new LicenseSource(license, licenseType);
            LicenseInterface dsiLicense = licenseSource.getLicenseInstance();
            // Status 3 is the only success. Statuses 0 and 2 have their own messages and codes,
            // and any other status is reported as expired. Every failure clears licenseSrcFound
            // before throwing.
            int licenseStatus = dsiLicense.getLicenseStatus("DocumentComposerForJava");
            switch( licenseStatus )
            {
                case 3:
                    licenseSrcFound = true;
                    break;

                case 0:
                    licenseSrcFound = false;
                    errorString = Messages.getString("The license for {0} is invalid","Document Composer for Java" );
                    LicenseException einv = new LicenseException(errorString, 0);
                    throw einv;

                case 2:
                    licenseSrcFound = false;
                    errorString = Messages.getString("The license for {0} could not be checked out","Document Composer for Java");
                    LicenseException enav = new LicenseException(errorString, 2);
                    throw enav;

                default:
                    licenseSrcFound = false;
                    errorString = Messages.getString("The license for {0} has expired","Document Composer for Java" );
                    LicenseException eexp = new LicenseException(errorString, 1);
                    throw eexp;
            } // end switch
        } // end else
    } // end checkOutLicense method


    /**
     * check in the license
     */
    private void checkInLicense()
    {
        // Uses the source from the most recent checkOutLicense. The check-in is skipped when that
        // source has no license instance, but licenseSrcFound is cleared either way.
        LicenseInterface licenseInstance = licenseSource.getLicenseInstance();
        if (licenseInstance != null)
        {
            licenseInstance.checkInLicense("DocumentComposerForJava");
        }
        licenseSrcFound = false;
    } // end checkInLicense method


    /**
     * get methods
     */

    public String GetBackground()
    {
        return this.bg;
    }
    public int GetBreakWidth()
    {
        return this.breakwidth;
    }
    public int GetDPI()
    {
        return this.dpi;
    }
    public boolean IsFontMetricsEnabled()
    {
        return this.fontmetrics;
    }
    public String GetFontMapping()
    {
        return this.fontmapping;
    }
    /**
     * Returns null for an empty mapping name; getImageWriter calls it only after it has checked
     * that the name is non-empty.
     */
    private File GetFontMappingAsFile() throws NullPointerException
    {
        if (!this.fontmapping.equals(""))
        {
            File result = new File(this.fontmapping);
            return result;
        }
        else
        {
            return null;
        }
    }
    /**
     * charmap and opdict are not fields of this class. Both getters read the static values set by
     * SetCharMap and SetOperatorDictionary, so every instance shares them.
     */
    public String GetCharMap()
    {
        return DSIProductInfo.getCharMapFile();
    }
    public String GetOperatorDictionary()
    {
        return OperatorDictionary.getOpDictFile();
    }
    public String GetForeground()
    {
        return this.fg;
    }
    public String GetImageFolder()
    {
        return this.imagefolder;
    }
    private File GetImageFolderAsFile()
    {
        if (!this.imagefolder.equals(""))
        {
            File result = new File(this.imagefolder);
            return result;
        }
        else
        {
            return null;
        }
    }
    public String GetImageName()
    {
        return this.imagename;
    }
    public String GetImageType()
    {
        return this.imagetype;
    }
    public String GetInputDoc()
    {
        return this.inputdoc;
    }
    /**
     * Unlike the other AsFile getters, an empty inputdoc is an error here: the message is appended
     * and IllegalArgumentException is thrown.
     */
    private File GetInputDocAsFile() throws IllegalArgumentException
    {
        if (!this.inputdoc.equals(""))
        {
            File result = new File(this.inputdoc);
            return result;
        }
        else
        {
            IllegalArgumentException e =
                new IllegalArgumentException(Messages.getString("No value provided for {0}.","inputdoc"));
            AppendToLastMessage(e);
            throw e;
        }
    }
    public String GetLicense()
    {
        return this.license;
    }
    /**
     * Turns a null log file into an empty string, and callers test for that string instead of for
     * null.
     */
    public String GetLogFile()
    {
        if (this.logfile != null)
        {
            return this.logfile.getPath();
        }
        else
        {
            return "";
        }
    }
    public String GetOutputDoc()
    {
        return this.outputdoc;
    }
    private File GetOutputDocAsFile()
    {
        if (!this.outputdoc.equals(""))
        {
            File result = new File(this.outputdoc);
            return result;
        }
        else
        {
            return null;
        }
    }
    public String GetOutputType()
    {
        return this.outputtype;
    }
    public int GetPadding()
    {
        return this.padding;
    }
    public int GetPointSize()
    {
        return this.pointsize;
    }
    public String GetVerbosity()
    {
        return this.verbosity;
    }


    /**
     * set methods
     */

    /**
     * set the background based on the passed in parameter string
     * @param bg background color string
     */
    public void SetBackground(String bg) throws IllegalArgumentException
    {
        // On any rejected value, bg is reset to white before the exception is thrown, so the field
        // stays usable even if the caller ignores the error. The exact string transparent is
        // accepted without a colour lookup.
        if (bg.trim().equals(""))
        {
            this.bg = "white";
            IllegalArgumentException e =
                new IllegalArgumentException(Messages.getString("No value provided for {0}.","bg")
                + " " + Messages.getString("Will use default value of {0}.","white"));
            AppendToLastMessage(e);
            throw e;
        }
        else
        {
            if (!bg.equals("transparent"))
            {
                // ColorDictionary.resolveColor returns null for a name it cannot resolve, and null
                // is what triggers the fallback to white.
                Color bc = ColorDictionary.resolveColor(bg);
                if (bc == null)
                {
                    this.bg = "white";
                    IllegalArgumentException e =
                        new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.",
                        new String[] {bg, "bg"}) + " " +
                        Messages.getString("Will use default value of {0} instead.","white"));
                    AppendToLastMessage(e);
                    throw e;
                }
            }
            this.bg = bg;
        }
    } // end SetBackground method


    /**
     * set the break width
     * @param breakwidth int indicating where to make a break for line wrapping
     */
    public void SetBreakWidth(int breakwidth) throws IllegalArgumentException
    {
        // validate the passed in value for breakwidth
        // needs to be an int greater than or equal to 0
        if (breakwidth < 0)
        {
            this.breakwidth = 0;
            IllegalArgumentException e =
                new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.",
                new String[] {"" + breakwidth, "breakwidth"}) + " " +
                Messages.getString("Will use default value of {0} instead.", "0"));
            AppendToLastMessage(e);
            throw e;
        }

        // set the new value for breakwidth
        this.breakwidth = breakwidth;
    } // end SetBreakWidth method


    /**
     * called from processCommandlineArgs method
     * @param breakwidth breakwidth string value
     */
    private void SetBreakWidthAsString(String breakwidth) throws NumberFormatException, IllegalArgumentException
    {
        // Blank input sets 0 and throws IllegalArgumentException. Text that is not an integer sets
        // 0, appends its own message instead of parseInt's, and rethrows the
        // NumberFormatException. Negative numbers are reported by SetBreakWidth. For example,
        // -breakwidth abc leaves breakwidth at 0.
        if (breakwidth.trim().equals(""))
        {
            this.breakwidth = 0;
            IllegalArgumentException e =
                new IllegalArgumentException(Messages.getString("No value provided for {0}.","breakwidth") + " " +
                Messages.getString("Will use default value of {0}.","0"));

            AppendToLastMessage(e);
            throw e;
        }
        else
        {
            try
            {
                SetBreakWidth(Integer.parseInt(breakwidth));
            }
            catch (NumberFormatException e)
            {
                this.breakwidth = 0;
                AppendToLastMessage(
                    Messages.getString("\"{0}\" is not a valid argument for {1}.",
                    new String[]{"" + breakwidth, "breakwidth"}) + " " +
                    Messages.getString("Will use default value of {0} instead.", "0"));

                throw e;
            }
            catch (IllegalArgumentException e)
            {
                throw e;
            }
        }
    } // end SetBreakWidthAsString method


    /**
     * set the dpi
     * @param dpi the dpi value
     */
    public void SetDPI(int dpi) throws IllegalArgumentException
    {
        // validate the passed in value for dpi
        // needs to be an int greater than 0
        if (dpi < 0)
        {
            this.dpi = 96;
            IllegalArgumentException e =
                new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.",
                new String[] {"" + dpi, "dpi"}) + " " +
                Messages.getString("Will use default value of {0} instead.","96"));
            AppendToLastMessage(e);
            throw e;
        }
        else if (dpi == 0)
        {
            Toolkit tk = java.awt.Toolkit.getDefaultToolkit();
            if (GraphicsUtilities.isHeadless())
            {
                this.dpi = 72;
            }
            else
            {
                this.dpi = tk.getScreenResolution();
            }
            IllegalArgumentException e =
                new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.",
                new String[] {"" + dpi, "dpi"}) + " " +
                Messages.getString("Will use default value of {0} instead.","" + this.dpi));
            AppendToLastMessage(e);
            throw e;
        }
        else
        {
            // set the new value for dpi
            this.dpi = dpi;
        }
    } // end SetDPI method


    /**
     * called from processCommandlineArgs method
     * @param dpi dpi string value
     */
    private void SetDPIAsString(String dpi) throws NumberFormatException, IllegalArgumentException
    {
        // Same pattern as SetBreakWidthAsString, with 96 as the fallback. -dpi 0 reaches SetDPI
        // and ends with the screen or headless resolution, while -dpi abc ends with 96.
        if (dpi.trim().equals(""))
        {
            this.dpi = 96;
            IllegalArgumentException e =
                new IllegalArgumentException(Messages.getString("No value provided for {0}.","dpi") + " " +
                Messages.getString("Will use default value of {0}.","96"));

            AppendToLastMessage(e);
            throw e;
        }
        else
        {
            try
            {
                SetDPI(Integer.parseInt(dpi));
            }
            catch (NumberFormatException e)
            {
                this.dpi = 96;
                AppendToLastMessage(
                    Messages.getString("\"{0}\" is not a valid argument for {1}.",
                    new String[]{"" + dpi, "dpi"}) + " " +
                    Messages.getString("Will use default value of {0} instead.", "96"));

                throw e;
            }
            catch (IllegalArgumentException e)
            {
                throw e;
            }
        }
    } // end SetDPIAsString method


    /**
     * set the fontmapping string
     * @param fontmapping string
     */
    public void SetFontMapping(String fontmapping)
    {
        // validate the passed in value for fontmapping
        // needs to be an existing file
        if (fontmapping.trim().equals(""))
        {
            this.fontmapping = "";
            IllegalArgumentException e =
                new IllegalArgumentException(Messages.getString("The {0} value is empty.","fontmapping") + " " +
                Messages.getString("Will not use a {0} file.","fontmapping") + " " +
                Messages.getString("Will use last valid font settings."));

            AppendToLastMessage(e);
            throw e;
        }

        // The default name is matched exactly and resolved against the working directory.
        if (fontmapping.equals("FontMapping.opt"))
        {
            // the default file was given
            File defaultFontMappingFile = new File(fontmapping);
            if (defaultFontMappingFile.exists())
            {
                this.fontmapping = fontmapping;
            }
            else
            {
                IllegalArgumentException e =
                    new IllegalArgumentException(Messages.getString("\"{0}\" does not exist.","FontMapping.opt") + " " +
                    Messages.getString("Will not use a {0} file.","fontmapping") + " " +
                    Messages.getString("Will use last valid font settings."));

                AppendToLastMessage(e);
                throw e;
            }
        }
        else
        {
            File fontMappingFile = new File(fontmapping);
            if (fontMappingFile.exists())
            {
                this.fontmapping = fontmapping;
            }
            else
            {
                // the passed in filename does not exist
                File defaultFontMappingFile = new File("FontMapping.opt");
                if (defaultFontMappingFile.exists())
                {
                    this.fontmapping = "FontMapping.opt";
                    IllegalArgumentException e =
                        new IllegalArgumentException(Messages.getString("\"{0}\" does not exist.",fontMappingFile.toString()) + " " +
                        Messages.getString("Will use default value of {0} instead.",defaultFontMappingFile.toString()));
                    AppendToLastMessage(e);
                    throw e;
                }
                else
                {
                    IllegalArgumentException e =
                        new IllegalArgumentException(
                        Messages.getString("\"{0}\" is not an existing file, and \"{1}\" does not exist to use as a default.",
                        new String[]{fontMappingFile.toString(),"FontMapping.opt"}) + " " +
                        Messages.getString("Will use last valid font settings."));

                    AppendToLastMessage(e);
                    throw e;
                }
            }
        }
    } // end SetFontMapping method


    /**
     * set the charmap file
     * @param charmap charmap file name
     */
    public void SetCharMap(String charmap) throws IllegalArgumentException
    {
        // The charmap path is stored through the static DSIProductInfo setter, not in a field.
        // Blank input or a file that does not exist clears the setting and throws, so a bad value
        // never leaves an older charmap in place.
        if (charmap.trim().equals(""))
        {
            DSIProductInfo.setCharMapFile("");
            IllegalArgumentException e =
                new IllegalArgumentException(Messages.getString("The {0} value is empty.","charmap") + " " +
                Messages.getString("Will not use a {0} file.","charmap") + " ");

            AppendToLastMessage(e);
            throw e;
        }
        else
        {
            File charMapFile = new File(charmap);
            if (charMapFile.exists())
            {
                DSIProductInfo.setCharMapFile(charmap);
            }
            else
            {
                DSIProductInfo.setCharMapFile("");
                IllegalArgumentException e =
                    new IllegalArgumentException(Messages.getString("\"{0}\" is not an existing file.",charmap) + " " +
                    Messages.getString("Will not use a {0} file.","charmap") + " ");

                AppendToLastMessage(e);
                throw e;
            }
        }
    } // end SetCharMap method


    /**
     * set the operator dictionary file
     * @param filepath operator dictionary file name
     */
    public void SetOperatorDictionary(String filepath) throws IllegalArgumentException
    {
        // Same rules as SetCharMap, stored through the static OperatorDictionary setter.
        if (filepath.trim().equals(""))
        {
            OperatorDictionary.setOpDictFile("");
            IllegalArgumentException e =
                new IllegalArgumentException(Messages.getString("The {0} value is empty.","opdict") + " " +
                Messages.getString("Will not use a {0} file.","opdict") + " ");

            AppendToLastMessage(e);
            throw e;
        }
        else
        {
            File opDictFile = new File(filepath);
            if (opDictFile.exists())
            {
                OperatorDictionary.setOpDictFile(filepath);
            }
            else
            {
                OperatorDictionary.setOpDictFile("");
                IllegalArgumentException e =
                    new IllegalArgumentException(Messages.getString("\"{0}\" is not an existing file.",filepath) + " " +
                    Messages.getString("Will not use a {0} file.","opdict") + " ");

                AppendToLastMessage(e);
                throw e;
            }
        }
    } // end SetOperatorDictionary method


    /**
     * set the fontmetrics
     * @param fontmetrics true for font metrics, false for no aligning attributes
     */
    public void SetFontMetrics(boolean fontmetrics)
            throws IllegalArgumentException
    {
        // Asking for metrics while outputtype is images, in any letter case, stores false and
        // throws; any other output type stores true. Asking for false always stores false.
        if (fontmetrics)
        {
            if ("images".equalsIgnoreCase(this.outputtype))
            {
                this.fontmetrics = false;
                IllegalArgumentException e =
                    new IllegalArgumentException(
                    Messages.getString("{0} is set to \"{1}\".",
                    new String[]{"outputtype", "images"}) + " " +
                    Messages.getString("Will use {0} as the {1} value.",
                    new String[] {"false", "fontmetrics"}));

                AppendToLastMessage(e);
                throw e;
            }
            else // "mathml".equalsIgnoreCase(this.outputtype)
            {
                this.fontmetrics = true;
            }
        }
        else
        if (!fontmetrics)
        {
            this.fontmetrics = false;
        }
    } // end SetFontMetrics method


    /**
     * called from processCommandlineArgs method
     * @param fontmetrics fontmetrics string value
     */
    private void SetFontMetricsAsString(String fontmetrics)
            throws IllegalArgumentException
    {
        // Only the exact lower-case strings true and false are recognised. Anything else first
        // resets to the default for the output type (false for images, true otherwise) and then
        // throws, except blank input, which forces false. For example, TRUE with mathml output
        // leaves fontmetrics true and reports the value as invalid.
        if (fontmetrics.equals("true"))
        {
            try
            {
                SetFontMetrics(true);
            }
            catch (IllegalArgumentException e)
            {
                throw e;
            }
        }
        else
        if (fontmetrics.equals("false"))
        {
            this.fontmetrics = false;
        }
        else
        {
            // set the default
            if (this.outputtype.equals("images"))
            {
                this.fontmetrics = false;
            }
            else
            {
                this.fontmetrics = true;
            }

            if (fontmetrics.trim().equals(""))
            {
                this.fontmetrics = false;
                IllegalArgumentException e =
                    new IllegalArgumentException(Messages.getString("No value provided for {0}.","fontmetrics") + " " +
                    Messages.getString("Will use {0} as the {1} value.",
                    new String[]{"" + this.fontmetrics, "fontmetrics"}));

                AppendToLastMessage(e);
                throw e;
            }
            else
            {
                IllegalArgumentException e =
                    new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.",
                    new String[] {fontmetrics, "fontmetrics"}) + " " +
                    Messages.getString("Will use {0} as the {1} value.",
                    new String[] {"" + this.fontmetrics, "fontmetrics"}));

                AppendToLastMessage(e);
                throw e;
            }
        }
    } // end SetFontMetricsAsString method


    /**
     * set the foreground based on the passed in parameter string
     * @param fg foreground color string
     */
    public void SetForeground(String fg) throws IllegalArgumentException
    {
        if (fg.trim().equals(""))
        {
            this.fg = "black";
            IllegalArgumentException e =
                new IllegalArgumentException(Messages.getString("No value provided for {0}.","fg") + " " +
                Messages.getString("Will use default value of {0}.","black"));

            AppendToLastMessage(e);
            throw e;
        }
        else
        {
            // There is no special transparent value here; the string must resolve through
            // ColorDictionary, or black is used and the error is thrown.
            Color fc = ColorDictionary.resolveColor(fg);
            if (fc == null)
            {
                this.fg = "black";
                IllegalArgumentException e =
                    new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.",
                    new String[] {fg, "fg"}) + " " +
                    Messages.getString("Will use default value of {0} instead.","black"));

                AppendToLastMessage(e);
                throw e;
            }
            this.fg = fg;
        }
    }


    /**
     * set the image folder
     * @param imagefolder image folder string
     */
    public void SetImageFolder(String imagefolder) throws IllegalArgumentException
    {
        // check for invalid characters
        if (!imagefolder.trim().equals(""))
        {
            // Rejects the characters * ? " < > | in a folder path; slashes and colons are allowed
            // because this is a directory path. The fallback is the folder derived from inputdoc,
            // which must already be set. Without it the field is left unchanged and only the error
            // is thrown.
            if (imagefolder.indexOf("*")>=0 ||
                imagefolder.indexOf("?")>=0 ||
                imagefolder.indexOf("\"")>=0 ||
                imagefolder.indexOf("<")>=0 ||
                imagefolder.indexOf(">")>=0 ||
                imagefolder.indexOf("|")>=0)
            {
                // set a default value
                if (!this.inputdoc.equals(""))
                {
                    SetDefaultFolder(GetInputDocAsFile(), "_images", false, false);

                    // report the error
                    IllegalArgumentException e =
                        new IllegalArgumentException(
                        Messages.getString("A directory path cannot contain any of the following characters:") + "\\n \\t * ? \" < > |" + "\n" +
                        Messages.getString("Will use \"{0}\" as the name of the image folder.",this.imagefolder));

                    AppendToLastMessage(e);
                    throw e;
                }
                else
                {
                    // report the error
                    IllegalArgumentException e =
                        new IllegalArgumentException(
                        Messages.getString("A directory path cannot contain any of the following characters:") + "\\n \\t * ? \" < > |" + "\n" +
                        Messages.getString("Cannot set default without a valid {0} value.","inputdoc"));

                    AppendToLastMessage(e);
                    throw e;
                }
            }
            else
            {
                // set the image folder
                this.imagefolder = imagefolder;
            }
        }
        else
        {
            // set a default value
            if (!this.inputdoc.equals(""))
            {
                SetDefaultFolder(GetInputDocAsFile(), "_images", false, false);

                // report the error
                IllegalArgumentException e =
                    new IllegalArgumentException(
                    Messages.getString("No value provided for {0}.","imagefolder") + " " +
                    Messages.getString("Will use \"{0}\" as the name of the image folder.",this.imagefolder));

                AppendToLastMessage(e);
                throw e;
            }
            else
            {
                // report the error
                IllegalArgumentException e =
                    new IllegalArgumentException(
                    Messages.getString("No value provided for {0}.","imagefolder") + " " +
                    Messages.getString("Cannot set default without a valid {0} value.","inputdoc"));

                AppendToLastMessage(e);
                throw e;
            }
        }
    } // end SetImageFolder method


    /**
     * set the image name
     * @param imagename the image name
     */
    public void SetImageName(String imagename) throws IllegalArgumentException
    {
        // check for invalid characters
        if (!imagename.trim().equals(""))
        {
            // File names are checked more strictly than folder paths: slashes, backslashes and
            // colons are also rejected, so the image name cannot point into another directory and
            // images stay in imagefolder.
            if (imagename.indexOf("?")>=0 ||
                imagename.indexOf("\\")>=0 ||
                imagename.indexOf("/")>=0 ||
                imagename.indexOf(":")>=0 ||
                imagename.indexOf("*")>=0 ||
                imagename.indexOf("?")>=0 ||
                imagename.indexOf("\"")>=0 ||
                imagename.indexOf("<")>=0 ||
                imagename.indexOf(">")>=0 ||
                imagename.indexOf("|")>=0)
            {
                // set a default value
                if (!this.inputdoc.equals(""))
                {
                    // The fallback strips up to two extensions from the input name, as
                    // processCommandlineArgs does: report.html gives report.
                    File inputFile = GetInputDocAsFile();
                    String input = inputFile.getName();

                    // eliminate any extension
                    int dot = input.lastIndexOf('.');
                    if (dot >= 0)
                    {
                        input = input.substring(0, dot); // remove all extensions
                    }

                    // output the new filename
                    this.imagename = setExtension(input, null);

                    // report the error
                    IllegalArgumentException e =
                        new IllegalArgumentException(
                        Messages.getString("A file name cannot contain any of the following characters:") + "\\n \\t \\ / : * ? \" < > |" + "\n" +
                        Messages.getString("Will use \"{0}\" as the default image name.",this.imagename));

                    AppendToLastMessage(e);
                    throw e;
                }
                else
                {
                    // report the error
                    IllegalArgumentException e =
                        new IllegalArgumentException("imagename: " +
                        Messages.getString("A file name cannot contain any of the following characters:") + "\\n \\t \\ / : * ? \" < > |" + "\n" +
                        Messages.getString("Cannot set default without a valid {0} value.","inputdoc"));

                    AppendToLastMessage(e);
                    throw e;
                }
            }
            else
            {
                // set the imagename
                this.imagename = imagename;
            }
        }
        else
        {
            // set a default value
            if (!this.inputdoc.equals(""))
            {
                File inputFile = GetInputDocAsFile();
                String input = inputFile.getName();

                // eliminate any extension
                int dot = input.lastIndexOf('.');
                if (dot >= 0)
                {
                    input = input.substring(0, dot); // remove all extensions
                }

                // output the new filename
                this.imagename = setExtension(input, null);

                // report the error
                IllegalArgumentException e =
                    new IllegalArgumentException(
                    Messages.getString("No value provided for {0}.","imagename") + " " +
                    Messages.getString("Will use \"{0}\" as the default image name.",this.imagename));

                AppendToLastMessage(e);
                throw e;
            }
            else
            {
                // report the error
                IllegalArgumentException e =
                    new IllegalArgumentException(
                    Messages.getString("No value provided for {0}.","imagename") + " " +
                    Messages.getString("Cannot set default without a valid {0} value.","inputdoc"));

                AppendToLastMessage(e);
                throw e;
            }
        }
    } // end SetImageName method


    /**
     * set the image type
     * @param imagetype the image type
     */
    public void SetImageType(String imagetype)
     throws IllegalArgumentException
    {
        // gif and png are accepted in any case and stored as typed. Blank input or any other value
        // stores gif and throws. The stored case carries into the image file names, while
        // makeImage receives the type lower-cased.
        if ("gif".equalsIgnoreCase(imagetype) || "png".equalsIgnoreCase(imagetype))
        {
            this.imagetype = imagetype;
        }
        else
        if (imagetype.trim().equals(""))
        {
            this.imagetype = "gif";
            IllegalArgumentException e =
                new IllegalArgumentException(Messages.getString("No value provided for {0}.","imagetype") + " " +
                Messages.getString("Will use default value of {0}.","gif"));

            AppendToLastMessage(e);
            throw e;
        }
        else
        {
            this.imagetype = "gif";
            IllegalArgumentException e =
                new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.",
                new String[] {imagetype, "imagetype"}) + " " +
                Messages.getString("Will use default value of {0} instead.","gif"));
            AppendToLastMessage(e);
            throw e;
        }
    } // end SetImageType method


    /**
     * set the inputdoc
     * @param inputdoc input document string
     */
    public void SetInputDoc(String inputdoc)
     throws IllegalArgumentException
    {
        // inputFileFound is cleared first, so a failed or empty call leaves it false even after an
        // earlier success, while inputdoc keeps its earlier value. An empty string is neither
        // stored nor reported.
        this.inputFileFound = false;

        // verify the input file
        if (!inputdoc.equals(""))
        {
            File inputDocFile = new File(inputdoc);
            if (inputDocFile.exists())
            {
                this.inputdoc = inputdoc;
                this.inputFileFound = true;
            }
            else
            {
                // report the error
                IllegalArgumentException e =
                    new IllegalArgumentException(Messages.getString("\"{0}\" is not an existing file.",
                    inputDocFile.toString()));
                AppendToLastMessage(e);
                throw e;
            }
        }
    } // end SetInputDoc method


    /**
     * set the license
     * @param license string containing license path/product key
     */
    public void SetLicense( String license )
     throws LicenseException, StringIndexOutOfBoundsException
    {
        // The license string is stored before validation, so it stays set even when the checkout
        // throws. A successful call checks the license out and straight back in, which leaves
        // licenseSrcFound false; callers that need the license held call checkOutLicense again.
        this.license = license;
        try
        {
            checkOutLicense();
            checkInLicense();
        }
        catch (StringIndexOutOfBoundsException e)
        {
            AppendToLastMessage(e);
            throw e;
        }
        catch (LicenseException e)
        {
            AppendToLastMessage(e);
            throw e;
        }
    }


    /**
     * set the log file
     * @param logfile log file name
     */
    public void SetLogFile(String logfile) throws IllegalArgumentException
    {
        // A non-empty name is stored before the file is opened, so logfile stays set even if
        // opening fails, and that failure is only appended to lastMessage. An empty name restores
        // the original streams unless muted, then throws to report that standard error is used.
        if (!logfile.equals(""))
        {
            try
            {
                this.logfile = new File(logfile);
                openLogFile(this.logfile);
            }
            catch (FileNotFoundException e)
            {
                AppendToLastMessage(e);
            }
        }
        else
        {
            this.logfile = null;
            if (!this.verbosity.equals("mute"))
            {
                System.setErr(this.originalSystemErr); // switch back to original system error stream
                System.setOut(this.originalSystemOut); // switch back to original system out stream
            }

            // report the error
            IllegalArgumentException e =
                new IllegalArgumentException(Messages.getString("The {0} value is empty.","logfile") + " " +
                Messages.getString("Will use {0}.","StdErr"));
            AppendToLastMessage(e);
            throw e;
        }
    } // end SetLogFile method


    /**
     * set the output document
     * @param outputdoc output document name
     */
    public void SetOutputDoc(String outputdoc) throws IllegalArgumentException
    {
        // check for invalid characters
        if (!outputdoc.trim().equals(""))
        {
            // Same character rules as SetImageFolder. The fallback is the input name plus _out
            // with its extension, for example report.html gives report_out.html, and it needs
            // inputdoc to be set.
            if (outputdoc.indexOf("*")>=0 ||
                outputdoc.indexOf("?")>=0 ||
                outputdoc.indexOf("\"")>=0 ||
                outputdoc.indexOf("<")>=0 ||
                outputdoc.indexOf(">")>=0 ||
                outputdoc.indexOf("|")>=0)
            {
                // set a default value
                if (!this.inputdoc.equals(""))
                {
                    File outputdocFile = AppendToFileName(GetInputDocAsFile(), "_out", true, false);
                    this.outputdoc = outputdocFile.getName();

                    // report the error
                    IllegalArgumentException e =
                        new IllegalArgumentException("outputdoc: " +
                        Messages.getString("A file name cannot contain any of the following characters:") + "\\n \\t \\ / : * ? \" < > |" + "\n" +
                        Messages.getString("Will use {0} as the {1} value.",
                        new String[]{this.outputdoc, "outputdoc"}));
                    AppendToLastMessage(e);
                    throw e;
                }
                else
                {
                    // report the error
                    IllegalArgumentException e =
                        new IllegalArgumentException("outputdoc: " +
                        Messages.getString("A file name cannot contain any of the following characters:") + "\\n \\t \\ / : * ? \" < > |" + "\n" +
                        Messages.getString("Cannot set default without a valid {0} value.","inputdoc"));
                    AppendToLastMessage(e);
                    throw e;
                }
            }
            else
            {
                this.outputdoc = outputdoc;
            }
        }
        else
        {
            // set a default value
            if (!this.inputdoc.equals(""))
            {
                File outputdocFile = AppendToFileName(GetInputDocAsFile(), "_out", true, false);
                this.outputdoc = outputdocFile.getName();

                // report the error
                IllegalArgumentException e =
                    new IllegalArgumentException(
                    Messages.getString("No value provided for {0}.","outputdoc") + " " +
                    Messages.getString("Will use {0} as the {1} value.",
                    new String[]{this.outputdoc, "outputdoc"}));
                AppendToLastMessage(e);
                throw e;
            }
            else
            {
                // report the error
                IllegalArgumentException e =
                    new IllegalArgumentException(
                    Messages.getString("No value provided for {0}.","outputdoc") + " " +
                    Messages.getString("Cannot set default without a valid {0} value.","inputdoc"));
                AppendToLastMessage(e);
                throw e;
            }
        }
    } // end SetOutputDoc method


    /**
     * set the outputtype based on the passed in parameter
     * @param outputtype string indicating whether to use MathML or image tags
     */
    public void SetOutputType(String outputtype)
     throws IllegalArgumentException
    {
        // mathml and images are accepted in any case and stored as typed. Choosing images also
        // turns off fontmetrics, because the metric attributes are written only in mathml mode. An
        // empty string or any other value stores mathml and throws.
        if ("mathml".equalsIgnoreCase(outputtype) || "images".equalsIgnoreCase(outputtype))
        {
            this.outputtype = outputtype;
            if ("images".equalsIgnoreCase(this.outputtype))
            {
               if (this.fontmetrics)
               {
                   // set the fontmetrics to false if the
                   // outputtype is to write out to images
                   this.fontmetrics = false;
               }
            }
        }
        else
        if (outputtype.equals(""))
        {
            this.outputtype = "mathml";

            // report the error
            IllegalArgumentException e =
                new IllegalArgumentException(Messages.getString("No value provided for {0}.","outputtype") + " " +
                Messages.getString("Will use default value of {0}.","mathml"));

            AppendToLastMessage(e);
            throw e;
        }
        else
        {
            this.outputtype = "mathml";
            IllegalArgumentException e =
                new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.",
                new String[] {outputtype, "outputtype"}) + " " +
                Messages.getString("Will use default value of {0} instead.","mathml"));
            AppendToLastMessage(e);
            throw e;
        }
    } // end SetOutputType method


    /**
     * set the padding
     * @param padding int value indicating the distance around the equation and its bounding box edge
     */
    public void SetPadding(int padding) throws IllegalArgumentException
    {
        // validate the passed in value for padding
        // needs to be an int greater than or equal to 0
        if (padding < 0)
        {
            this.padding = 0;
            IllegalArgumentException e =
                new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.",
                new String[] {"" + padding, "padding"}) + " " +
                Messages.getString("Will use default value of {0} instead.", "0"));
            AppendToLastMessage(e);
            throw e;
        }

        // set the new value for padding
        this.padding = padding;
    } // end SetPadding method


    /**
     * called from processCommandlineArgs method
     * @param padding padding string value
     */
    private void SetPaddingAsString(String padding) throws NumberFormatException, IllegalArgumentException
    {
        // Same pattern as SetBreakWidthAsString, with 0 as the fallback.
        if (padding.trim().equals(""))
        {
            this.padding = 0;
            IllegalArgumentException e =
                new IllegalArgumentException(Messages.getString("No value provided for {0}.","padding") + " " +
                Messages.getString("Will use default value of {0}.","0"));

            AppendToLastMessage(e);
            throw e;
        }
        else
        {
            try
            {
                SetPadding(Integer.parseInt(padding));
            }
            catch (NumberFormatException e)
            {
                this.padding = 0;
                AppendToLastMessage(
                    Messages.getString("\"{0}\" is not a valid argument for {1}.",
                    new String[]{"" + padding, "padding"}) + " " +
                    Messages.getString("Will use default value of {0} instead.", "0"));

                throw e;
            }
            catch (IllegalArgumentException e)
            {
                throw e;
            }
        }
    } // end SetPaddingAsString method


    /**
     * set the point size
     * @param pointsize point size
     */
    public void SetPointSize(int pointsize) throws IllegalArgumentException
    {
        // validate the passed in value for pointsize
        // needs to be an int greater than 0
        if (pointsize <= 0)
        {
            this.pointsize = 12;
            IllegalArgumentException e =
                new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.",
                new String[] {"" + pointsize, "pointsize"}) + " " +
                Messages.getString("Will use default value of {0} instead.","12"));
            AppendToLastMessage(e);
            throw e;
        }

        // set the new value for pointsize
        this.pointsize = pointsize;
    } // end SetPointSize method


    /**
     * called from processCommandlineArgs method
     * @param pointsize pointsize string value
     */
    private void SetPointSizeAsString(String pointsize) throws NumberFormatException, IllegalArgumentException
    {
        // Same pattern as SetBreakWidthAsString, with 12 as the fallback.
        if (pointsize.trim().equals(""))
        {
            this.pointsize = 12;
            IllegalArgumentException e =
                new IllegalArgumentException(Messages.getString("No value provided for {0}.","pointsize") + " " +
                Messages.getString("Will use default value of {0}.","12"));

            AppendToLastMessage(e);
            throw e;
        }
        else
        {
            try
            {
                SetPointSize(Integer.parseInt(pointsize));
            }
            catch (NumberFormatException e)
            {
                this.pointsize = 12;
                AppendToLastMessage(
                    Messages.getString("\"{0}\" is not a valid argument for {1}.",
                    new String[]{"" + pointsize, "pointsize"}) + " " +
                    Messages.getString("Will use default value of {0} instead.", "12"));

                throw e;
            }
            catch (IllegalArgumentException e)
            {
                throw e;
            }
        }
    } // end SetPointSizeAsString method


    /**
     * set the verbosity based on the passed in parameter
     * @param verbosity string indicating what type of messages to display
     */
    public void SetVerbosity(String verbosity) throws IllegalArgumentException
    {
        // verbosity is reset to normal before the check, so any rejected value leaves normal in
        // place and the error message names normal as the value used.
        this.verbosity = "normal"; // default value

        // mute is matched exactly. Both streams go to an in-memory buffer, so nothing reaches the
        // console or the log file until verbosity changes again.
        if (verbosity.equals("mute"))
        {
            this.verbosity = verbosity;
            // redirect the output streams to nothing
            ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(bytestream, true);

            System.setErr(ps);
            System.setOut(ps);
        }
        else if (verbosity.equals("normal") || verbosity.equals("debug"))
        {
            this.verbosity = verbosity;
            // change to the log file, if provided
            if (this.logfile == null)
            {
                System.setErr(this.originalSystemErr); // switch back to original system error stream
                System.setOut(this.originalSystemOut); // switch back to original system out stream
            }
            else
            {
                try
                {
                    // append new output to end of existing logfile
                    OutputStream os = new BufferedOutputStream(new FileOutputStream(this.logfile, true));
                    PrintStream ps = new PrintStream(os, true);

                    // The previous error stream is closed only when it is not the original console
                    // stream, which must stay open so that it can be restored later.
                    if (System.err != this.originalSystemErr)
                    {
                        System.err.close();
                    }
                    System.setErr(ps);
                    System.setOut(ps);
                }
                catch (FileNotFoundException e)
                {
                    AppendToLastMessage(e);
                }
            }
        }
        else
        {
            // A blank or unknown value redirects the streams in the same way as normal and then
            // throws, so the error message still reaches the chosen destination.
            if (verbosity.trim().equals(""))
            {
                // change to the log file, if provided
                if (this.logfile == null)
                {
                    System.setErr(this.originalSystemErr); // switch back to original system error stream
                    System.setOut(this.originalSystemOut); // switch back to original system out stream
                }
                else
                {
                    try
                    {
                        // append new output to end of existing logfile
                        OutputStream os = new BufferedOutputStream(new FileOutputStream(this.logfile, true));
                        PrintStream ps = new PrintStream(os, true);

                        System.setErr(ps);
                        System.setOut(ps);
                    }
                    catch (FileNotFoundException e)
                    {
                        AppendToLastMessage(e);
                    }
                }

                // report the error
                IllegalArgumentException e =
                    new IllegalArgumentException(Messages.getString("No value provided for {0}.","verbosity") + " " +
                    Messages.getString("Will use default value of {0}.",this.verbosity));
                AppendToLastMessage(e);
                throw e;
            }
            else
            {
                // change to the log file, if provided
                if (this.logfile == null)
                {
                    System.setErr(this.originalSystemErr); // switch back to original system error stream
                    System.setOut(this.originalSystemOut); // switch back to original system out stream
                }
                else
                {
                    try
                    {
                        // append new output to end of existing logfile
                        OutputStream os = new BufferedOutputStream(new FileOutputStream(this.logfile, true));
                        PrintStream ps = new PrintStream(os, true);

                        System.setErr(ps);
                        System.setOut(ps);
                    }
                    catch (FileNotFoundException e)
                    {
                        AppendToLastMessage(e);
                    }
                }

                // report the error
                IllegalArgumentException e =
                    new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.",
                    new String[] {verbosity, "verbosity"}) + " " +
                    Messages.getString("Will use default value of {0} instead.",this.verbosity));
                AppendToLastMessage(e);
                throw e;
            }
        }
    } // end SetVerbosity method


    /**
     * set the read options filename
     * @param readoptions readoptions filename
     */
    public void ReadOptions(String readoptions) throws Exception
    {
        // An empty name does nothing. An existing file is recorded and parsed by readXML, which
        // reports its own parse errors; only a missing file throws.
        if (!readoptions.equals(""))
        {
            this.readOptionsFile = new File(readoptions);
            if (this.readOptionsFile.exists())
            {
                this.readoptions = readoptions;
                readXML(this.readOptionsFile);
            }
            else
            {
                // report the error
                IllegalArgumentException e =
                    new IllegalArgumentException(Messages.getString("\"{0}\" is not an existing file.",
                    readOptionsFile.toString()));
                AppendToLastMessage(e);
                throw e;
            }
        }
    } // end ReadOptions method


    /**
     * set the save options filename
     * @param saveoptions saveoptions filename
     */
    public void SaveOptions(String saveoptions) throws Exception
    {
        // The name is stored and the options written at once. writeXML reports its own write
        // failures, so the catch here sees only exceptions that escape its IOException handling.
        if (!saveoptions.equals(""))
        {
            try
            {
                this.saveOptionsFile = new File(saveoptions);
                this.saveoptions = saveoptions;
                writeXML(this.saveOptionsFile);
            }
            catch (Exception e)
            {
                AppendToLastMessage(e);
                throw e;
            }
        }
    } // end SaveOptions method


    /**
     * Created on first use by getImageWriter and reused for every equation in every run on this
     * object.
     */
    private ImageWriter myImageWriter;

    /**
     * initialize the image writer
     * @return the imagewriter
     */
    private ImageWriter getImageWriter()
    {
        if (myImageWriter == null)
        {
            myImageWriter = new ImageWriter();
        }

        // set the font mapping file
        if ((this.fontmapping != "") && GetFontMappingAsFile().exists())
        {
            FontBroker.setFontMappingFile(this.fontmapping);
        }
        FontBroker.setFontModel(FontBroker.PREFER_SYSTEM_FONTS);

        return myImageWriter;
    } // end getImageWriter method
}
