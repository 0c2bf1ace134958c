package com.telberen.mathflow.sdk.composer;

import com.telberen.mathflow.sdk.license.LicenseConstants;
import com.telberen.mathflow.sdk.license.LicenseException;
import com.telberen.mathflow.sdk.license.LicenseInterface;
import com.telberen.mathflow.sdk.license.LicenseSource;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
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
import welmefen.parser.html.RStatus;
import welmefen.resources.Messages;
import welmefen.util.DSIProductInfo;
import welmefen.util.GraphicsUtilities;

/**
 * EquationComposer renders MathML equations to GIF or PNG image files.
 *
 * @see ImageWriter
 */
public class EquationComposer implements LicenseConstants, ComposerConstants {

    private File readOptionsFile = null;
    private File saveOptionsFile = null;
    /**
     * These are captured at construction, so a redirect made before this instance exists counts as
     * the original stream.
     */
    private PrintStream originalSystemErr = System.err;
    private PrintStream originalSystemOut = System.out;
    private String lastMessage             = "";
    /**
     * True only between a successful checkout and the next check-in.
     */
    private boolean licenseSrcFound        = false; //assume this until proven otherwise
    /**
     * Set only by SetMathML or LoadMathML on non-empty input.
     */
    private boolean mathMLFound = false; //assumes this until proven otherwise

    /**
     * Null until processCommandlineArgs runs; readXML treats null as use through the API.
     */
    private Hashtable<String, String> existingOptionsHT;

    private static String errorString = "";

    private LicenseSource licenseSource;

    private ImageWriter myImageWriter;   //for generating the image

    private String     license      = "";
    private String     mathml       = "";        // string representation of MathML
    private String     mathmlfile   = "";        // name of MathML file
    private String     imagefolder  = "";
    private String     imagename    = "img";
    private String     imagetype    = "gif";
    private int        pointsize    = 12;
    private int        dpi          = 96;
    private String     bg           = "white";
    private String     fg           = "black";
    private int        breakwidth   = 0;
    private int        padding      = 0;
    private String     fontmapping  = "";
    private File       logfile      = null;
    private String     verbosity    = "normal";
    private String     readoptions  = "";
    private String     saveoptions  = "";


    //------------------------------
    //    Command-line processing
    //------------------------------
 
    // displays help information
    private static void usage() {
        // These default strings are independent of the field initializers, so both must change
        // together.
        Messages.cprintln ("");
        Messages.cprintln (Messages.getString("Usage:") + " EquationComposer " + "-" + "license" +
               " <" + Messages.getString("filename") + " | " + Messages.getString("product_key") + ">" + " -" + "mathml" + " <'" + Messages.getString("MathML_string") + "'>" + " | -" + "mathmlfile" + " <" + Messages.getString("filename") + "> [" + Messages.getString("options") + "]");
        Messages.cprintln ("");
        Messages.cprintln ("   ", "-" + "license" + " <" + Messages.getString("filename") + " | " + Messages.getString("product_key") + ">");
        Messages.cprintln ("      ", Messages.getString("specifies the path and filename for the license file or a product key"));
        Messages.cprintln ("   ", "-" + "mathml" + " <'" + Messages.getString("MathML_string") + "'>");
        Messages.cprintln ("      ", Messages.getString("specifies the MathML string"));
        Messages.cprintln ("   ", "-" + "mathmlfile" + " <" + Messages.getString("filename") + ">");
        Messages.cprintln ("      ", Messages.getString("specifies the path and filename for the MathML file (overrides -mathml)"));
        Messages.cprintln ("");
        Messages.cprintln (Messages.getString("options include:"));
        Messages.cprintln ("   ", "-" + "imagefolder" + " <" + Messages.getString("dirpath") + ">");
        Messages.cprintln ("      ", Messages.getString("specifies the path to a directory that will contain the image files"));
        Messages.cprintln ("   ", "-" + "imagename" + " <" + Messages.getString("filename") + ">");
        Messages.cprintln ("      ", Messages.getString("specifies the file name for the resulting image"));
        Messages.cprintln ("   ", "-" + "imagetype" + " <gif | png>");
        Messages.cprintln ("      ", Messages.getString("specifies the format for the image"));
        Messages.cprintln ("   ", "-" + "antialiasingoff");
        Messages.cprintln ("      ", Messages.getString("specifies whether we want to turn off the anti-aliasing for rendering"));
        Messages.cprintln ("   ", "-" + "pointsize" + " <" + Messages.getString("int") + ">");
        Messages.cprintln ("      ", Messages.getString("specifies the base font point size for the equation"));
        Messages.cprintln ("   ", "-" + "dpi" + " <" + Messages.getString("int") + ">");
        Messages.cprintln ("      ", Messages.getString("specifies the resolution of the resulting image in dots per inch"));
        Messages.cprintln ("   ", "-" + "bg" +
               " <" + Messages.getString("CSS color name") + " | " +  "transparent" + " | "  + "#rrggbb>");
        Messages.cprintln ("      ", Messages.getString("specifies the background color for the equation"));
        Messages.cprintln ("   ", "-" + "fg" +
               " <" + Messages.getString("CSS color name") + " | " + "#rrggbb>");
        Messages.cprintln ("      ", Messages.getString("specifies the foreground color for the equation"));
        Messages.cprintln ("   ", "-" + "breakwidth" + " <" + Messages.getString("int") + ">");
        Messages.cprintln ("      ", Messages.getString("specifies the width for line wrapping long equations"));
        Messages.cprintln ("   ", "-" + "padding" + " <" + Messages.getString("int") + ">");
        Messages.cprintln ("      ", Messages.getString("specifies the padding around the border of an equation image"));
        Messages.cprintln ("   ", "-" + "fontmapping" + " <" + Messages.getString("filename") + ">");
        Messages.cprintln ("      ", Messages.getString("specifies the path and file name for the font mapping file"));
        Messages.cprintln ("   ", "-" + "charmap" + " <" + Messages.getString("filename") + ">");
        Messages.cprintln ("      ", Messages.getString("specifies the full path and file name for a character mapping file"));
        Messages.cprintln ("   ", "-" + "logfile" + " <" + Messages.getString("filename") + ">");
        Messages.cprintln ("      ", Messages.getString("specifies the path and file name for a log file"));
        Messages.cprintln ("   ", "-" + "opdict" + " <" + Messages.getString("filename") + ">");
        Messages.cprintln ("      ", Messages.getString("specifies the path and file name for an operator dictionary file"));
        Messages.cprintln ("   ", "-" + "verbosity" + " <" + "mute" + " | " +
               "normal" + " | " + "debug" + ">");
        Messages.cprintln ("      ", Messages.getString("specifies what processing messages should be displayed"));
        Messages.cprintln ("   ", "-" + "readoptions" + " <" + Messages.getString("filename") + ">");
        Messages.cprintln ("      ", Messages.getString("specifies the path and file name of an XML file for reading in options values"));
        Messages.cprintln ("   ", "-" + "saveoptions" + " <" + Messages.getString("filename") + ">");
        Messages.cprintln ("      ", Messages.getString("specifies the path and file name of an XML file for saving out options values"));
        Messages.cprintln ("");
        Messages.cprintln ("   ", Messages.getString("options default to:"));
        Messages.cprintln ("      ", "imagefolder" + " = " +  "none");
        Messages.cprintln ("      ", "imagename"   + " = " +  "img");
        Messages.cprintln ("      ", "imagetype"   + " = " +  "gif");
        Messages.cprintln ("      ", "pointsize"    + " = " + "12");
        Messages.cprintln ("      ", "dpi"         + " = " + "96");
        Messages.cprintln ("      ", "bg"  + " = " + "white");
        Messages.cprintln ("      ", "fg"  + " = " + "black");
        Messages.cprintln ("      ", "breakwidth"  + " = " + "0");
        Messages.cprintln ("      ", "padding"     + " = " + "0");
        Messages.cprintln ("      ", "fontmapping" + " = " +  "none");
        Messages.cprintln ("      ", "charmap" + " = " +  "none");
        Messages.cprintln ("      ", "logfile"     + " = " +  "none");
        Messages.cprintln ("      ", "opdict"      + " = " +  "none");
        Messages.cprintln ("      ", "verbosity"   + " = " +  "normal");
        Messages.cprintln ("      ", "readoptions" + " = " +  "none");
        Messages.cprintln ("      ", "saveoptions" + " = " +  "none");
    }

    // processes command-line arguments
    private void processCommandlineArgs(String[] cmdLineArgs) {
        LinkedList<String> args = new LinkedList<String>(Arrays.asList(cmdLineArgs));
        int numArgs = args.size();
        // An option given last reads this empty value instead of running past the end.
        args.add("");

        String optionsFileName = "";

        //loop args to populate the existing options into hashtable for omitting overwriting the ones in xml, if any
        existingOptionsHT = new Hashtable<String, String>();
        // Records which options the command line names, keyed by the lower-cased canonical name.
        // The value is always "true"; only presence is tested. The options-file visitors skip any
        // option recorded here, so a file never applies a value the command line also gives. The
        // aliases -background, -foreground, -size and -imgtype are not recorded. For those, the
        // file's value is applied first and then replaced when the final loop runs the alias.
        for (int i = 0; i < numArgs; i++) {
            String arg = String.valueOf(args.get(i));
            // An empty argument is skipped because substring(1) of "" throws. Option names match
            // in any case, after dropping the leading '-' or '/'.
            if (!arg.equals("")) {
                String argLowerCase = arg.substring(1).toLowerCase();
                if ((IsCmdLinePrefix(arg) && argLowerCase.equals("license")) ||
                    (IsCmdLinePrefix(arg) && argLowerCase.equals("mathml")) ||
                    (IsCmdLinePrefix(arg) && argLowerCase.equals("mathmlfile")) ||
                    (IsCmdLinePrefix(arg) && argLowerCase.equals("imagefolder")) ||
                    (IsCmdLinePrefix(arg) && argLowerCase.equals("imagename")) ||
                    (IsCmdLinePrefix(arg) && argLowerCase.equals("imagetype")) ||
                    (IsCmdLinePrefix(arg) && argLowerCase.equals("pointsize")) ||
                    (IsCmdLinePrefix(arg) && argLowerCase.equals("dpi")) ||
                    (IsCmdLinePrefix(arg) && argLowerCase.equals("bg")) ||
                    (IsCmdLinePrefix(arg) && argLowerCase.equals("fg")) ||
                    (IsCmdLinePrefix(arg) && argLowerCase.equals("breakwidth")) ||
                    (IsCmdLinePrefix(arg) && argLowerCase.equals("padding")) ||
                    (IsCmdLinePrefix(arg) && argLowerCase.equals("fontmapping")) ||
                    (IsCmdLinePrefix(arg) && argLowerCase.equals("charmap")) ||
                    (IsCmdLinePrefix(arg) && argLowerCase.equals("logfile")) ||
                    (IsCmdLinePrefix(arg) && argLowerCase.equals("opdict")) ||
                    (IsCmdLinePrefix(arg) && argLowerCase.equals("verbosity"))) {
                    existingOptionsHT.put(argLowerCase, "true");
                }          
            }
        }

        //process the cmdline optoin -verbosity
        for (int i = 0; i < numArgs; i++) {
            // Verbosity is applied before anything else can print, so "mute" also silences
            // messages from the license and file steps below. Errors are dropped here because the
            // final loop calls SetVerbosity again and reports them once.
            String arg = String.valueOf(args.get(i));
            if (IsCmdLinePrefix(arg) && arg.substring(1).toLowerCase().equals("verbosity")) {
                try {
                    this.SetVerbosity(String.valueOf(args.get(i+1)));
                } catch (IllegalArgumentException e) {
                    this.ClearLastMessage();
                }
            } else if (IsCmdLinePrefix(arg) && arg.substring(1).toLowerCase().equals("readoptions")) {
                // If -readoptions is given more than once, the last one supplies the early
                // verbosity and logfile.
                optionsFileName = String.valueOf(args.get(i+1));
            }
        }


        //as if the xml file contains  -verbosity or -logfile, process them if the cmdLine does not have them
        if (!optionsFileName.equals("") &&
            (existingOptionsHT.get("verbosity") == null || existingOptionsHT.get("logfile") == null) ) {
            // Only verbosity and logfile are taken from the file this early. They must be in
            // effect before the log opens and before the license step prints. The rest of the file
            // is read later by ReadOptions, after license and MathML.
            File optionsFile = new File(optionsFileName);
            if (optionsFile.exists()) {
                determineMessageOptions(optionsFile);
            }
        }

        //process cmdLine option -logfile
        for (int i = 0; i < numArgs; i++) {
            // -logfile must come after -verbosity because openLogFile redirects the streams only
            // when verbosity is not "mute".
            String arg = String.valueOf(args.get(i));
            if (IsCmdLinePrefix(arg) && arg.substring(1).toLowerCase().equals("logfile")) {
                try {
                    this.SetLogFile(String.valueOf(args.get(i+1)));
                } catch (IllegalArgumentException e) {
                    this.ShowError(this.GetLastMessage());
                    this.ClearLastMessage();
                }
            }
        }

        //process cmdLine option -license before the remaining options
        for (int i = 0; i < numArgs; i++) {
            String arg = String.valueOf(args.get(i));
            if (IsCmdLinePrefix(arg) && arg.substring(1).toLowerCase().equals("license")) {
                String val = String.valueOf(args.get(i+1));
                try {
                    // SetLicense checks out and immediately checks back in, which leaves
                    // licenseSrcFound false. The second checkout right after it holds a seat and
                    // sets licenseSrcFound to true. The test for a valid license before image
                    // generation depends on that. The seat is released by checkInLicense once
                    // options are saved.
                    this.SetLicense(val);
                    //checks out the license here for startups from command line
                    this.checkOutLicense();
                } catch (LicenseException e) {
                    this.ShowError(this.GetLastMessage());
                    this.ClearLastMessage();
                } catch (StringIndexOutOfBoundsException e) {
                    this.ShowError(this.GetLastMessage());
                    this.ClearLastMessage();
                }
            }
        }

        //process mathmlfile before mathml since it overrides -mathml
        for (int i = 0; i < numArgs; i++) {
            // -mathmlfile runs before -mathml because LoadMathML sets mathMLFound on success, and
            // the -mathml pass runs only while it is still false. A file that fails to load leaves
            // mathMLFound false, so -mathml is then used as a fallback.
            String arg = String.valueOf(args.get(i));
            if (IsCmdLinePrefix(arg) && arg.substring(1).toLowerCase().equals("mathmlfile")) {
                try {
                    this.LoadMathML(String.valueOf(args.get(i+1)));
                } catch (IOException e) {
                    this.ShowError(this.GetLastMessage());
                    this.ClearLastMessage();
                } catch (IllegalArgumentException e) {
                    this.ShowError(this.GetLastMessage());
                    this.ClearLastMessage();
                }
            }
        }

        //loop through args for -mathml, but only in case -mathmlfile wasn't found...
        if (!mathMLFound) {
            for (int i = 0; i < numArgs; i++) {
                String arg = String.valueOf(args.get(i));
                if (IsCmdLinePrefix(arg) && arg.substring(1).toLowerCase().equals("mathml")) {
                    String val = String.valueOf(args.get(i+1));
                    try {
                        this.SetMathML(val);
                    } catch (IllegalArgumentException e) {
                        this.ShowError(this.GetLastMessage());
                        this.ClearLastMessage();
                    }
                }
            }
        }

        //load options from file before the remaining options
        for (int i = 0; i < numArgs; i++) {
            // The options file is read after license and MathML and before the remaining options.
            // For every option handled in the final loop, the command-line value is therefore
            // applied last and wins over the file.
            String arg = String.valueOf(args.get(i));
            if (IsCmdLinePrefix(arg) && arg.substring(1).toLowerCase().equals("readoptions")) {
                String val = String.valueOf(args.get(i+1));
                try {
                    this.ReadOptions(val);
                } catch (Exception e) {
                    this.ShowError(this.GetLastMessage());
                    this.ClearLastMessage();
                }
            }
        }

        //loop through remaining args as normal
        for (int i = 0; i < numArgs; i++) {
            String arg = String.valueOf(args.get(i));
            try {
                // -verbosity is applied a second time so that an invalid value is now reported.
                // With a log file set, "normal" or "debug" reopens the log in append mode here.
                if (IsCmdLinePrefix(arg) && arg.substring(1).toLowerCase().equals("verbosity")) {
                    this.SetVerbosity(String.valueOf(args.get(i+1)));
                } else if (IsCmdLinePrefix(arg) && arg.substring(1).toLowerCase().equals("imagefolder")) {
                    this.SetImageFolder(String.valueOf(args.get(i+1)));
                } else if (IsCmdLinePrefix(arg) && arg.substring(1).toLowerCase().equals("imagename")) {
                    this.SetImageName(String.valueOf(args.get(i+1)));
                } else if (IsCmdLinePrefix(arg) &&
                           (arg.substring(1).toLowerCase().equals("imagetype") ||
                            arg.substring(1).toLowerCase().equals("imgtype"))) {
                    this.SetImageType(String.valueOf(args.get(i+1)));
                } else if (IsCmdLinePrefix(arg) &&
                           (arg.substring(1).toLowerCase().equals("bg") ||
                            arg.substring(1).toLowerCase().equals("background"))) {
                    this.SetBackground(String.valueOf(args.get(i+1)));
                } else if (IsCmdLinePrefix(arg) &&
                           (arg.substring(1).toLowerCase().equals("fg") ||
                            arg.substring(1).toLowerCase().equals("foreground"))) {
                    this.SetForeground(String.valueOf(args.get(i+1)));
                } else if (IsCmdLinePrefix(arg) &&
                           (arg.substring(1).toLowerCase().equals("pointsize") ||
                            arg.substring(1).toLowerCase().equals("size"))) {
                    this.SetPointSizeAsString(String.valueOf(args.get(i+1)));
                } else if (IsCmdLinePrefix(arg) && arg.substring(1).toLowerCase().equals("dpi")) {
                    this.SetDPIAsString(String.valueOf(args.get(i+1)));
                } else if (IsCmdLinePrefix(arg) && arg.substring(1).toLowerCase().equals("breakwidth")) {
                    this.SetBreakWidthAsString(String.valueOf(args.get(i+1)));
                } else if (IsCmdLinePrefix(arg) && arg.substring(1).toLowerCase().equals("padding")) {
                    this.SetPaddingAsString(String.valueOf(args.get(i+1)));
                } else if (IsCmdLinePrefix(arg) && arg.substring(1).toLowerCase().equals("fontmapping")) {
                    this.SetFontMapping(String.valueOf(args.get(i+1)));
                } else if (IsCmdLinePrefix(arg) && arg.substring(1).toLowerCase().equals("charmap")) {
                    this.SetCharMap(String.valueOf(args.get(i+1)));
                } else if (IsCmdLinePrefix(arg) && arg.substring(1).toLowerCase().equals("opdict")) {
                    this.SetOperatorDictionary(String.valueOf(args.get(i+1)));
                } else if (IsCmdLinePrefix(arg) && arg.substring(1).toLowerCase().equals("antialiasingoff")) {
                    // This option takes no value. The setting lives in FontBroker, not in this
                    // instance, and SaveOptions does not write it.
                    FontBroker.setAntialiasingEnabled(false);
                }

            } catch (NumberFormatException e) {
                // NumberFormatException extends IllegalArgumentException, so this catch must stay
                // ahead of the IllegalArgumentException one or the code does not compile. Each
                // failure is shown and cleared so that messages do not pile up across options.
                this.ShowError(this.GetLastMessage());
                this.ClearLastMessage();
            } catch (IllegalArgumentException e) {
                this.ShowError(this.GetLastMessage());
                this.ClearLastMessage();
            } catch (Exception e) {
                this.ShowError(this.GetLastMessage());
                this.ClearLastMessage();
            }
        }

        // licenseSrcFound is true here only if a checkout succeeded, either from -license or from
        // the options file's license element, and nothing has checked in since. Both failures
        // below exit with status 1.
        if (!licenseSrcFound || license.length() == 0) {
            this.ShowError(Messages.getString("error: A valid license is required"));
            System.exit(1);
        } else
            if (!mathMLFound) {
                this.ShowError(Messages.getString("error: No MathML source file or MathML found...") + "\n" +
                               Messages.getString("use -{0} to specify a MathML filename or -{1} to specify the MathML directly",
                               new String[]{"mathmlfile", "mathml"}));
                System.exit(1);
            } else {
                //look for the -saveoptions argument
                for (int i = 0; i < numArgs; i++) {
                    // -saveoptions is looked at only after license and MathML are confirmed, so a
                    // run that exits above never writes the options file. The file is written
                    // before main generates the image, so it is written even if rendering later
                    // fails.
                    String arg = String.valueOf(args.get(i));

                    if (IsCmdLinePrefix(arg) && arg.substring(1).toLowerCase().equals("saveoptions")) {
                              String val = String.valueOf(args.get(i+1));
                              try {
                                  this.saveoptions = val;
                              } catch (Exception e) {
                                  this.ShowError(this.GetLastMessage());
                                  this.ClearLastMessage();
                              }
                    }
                }

                if (this.saveoptions.length() > 0) {
                    try {
                        this.SaveOptions(this.saveoptions);
                    } catch (Exception e) {
                        this.ShowError(this.GetLastMessage());
                        this.ClearLastMessage();
                    }
                }

                // Releases the seat held since the -license step. GenerateImageFile checks out its
                // own seat.
                checkInLicense();

            }

    }

    // opens a log file and redirects System.err and System.out
    private void openLogFile(File log) throws FileNotFoundException {
        // The log is opened with truncation, unlike SetVerbosity, which reopens it in append mode.
        // System.err and System.out share one stream. Autoflush on the PrintStream fires on
        // println, so text from print stays in the BufferedOutputStream until a flush or a close.
        // Under "mute" the streams are left on the mute buffer and the log receives nothing.
        try {
            OutputStream os = new BufferedOutputStream(new FileOutputStream(log));
            java.io.PrintStream ps = new java.io.PrintStream(os, true);
            //turn the logfile options autoflush to ON
            if (!this.verbosity.equals("mute")) {
                System.setErr(ps);
                System.setOut(ps);
            }
        } catch (FileNotFoundException e) {
            throw e;
        }
    }

    // closes the opened log file handle
    private void closeLogFile() {
        // Closes whatever System.err is now: the log stream when logging is active, or the mute
        // buffer under "mute". Closing also flushes buffered output, and System.out shares that
        // stream.
        System.err.close();
    }

    // appends the provided exception message to the end of the internal last message string for display at the end of the application run
    private void AppendToLastMessage(Exception e) {
        // Under "mute" nothing is collected, so GetLastMessage stays empty. Each entry ends in a
        // newline.
        if (!this.verbosity.equals("mute")) {
            this.lastMessage += e.getMessage() + "\n";
        }
    }

    // appends the provided text message to the end of the internal last message string for display at the end of the application run
    private void AppendToLastMessage(String addmsg) {
        if (!this.verbosity.equals("mute")) {
            this.lastMessage += addmsg + "\n";
        }
    }

    //returns the last message created during a large internal operation (mainly used for exceptions)
    public String GetLastMessage() {
        return this.lastMessage;
    }

    //clears the last message created during a large internal operation (mainly used for exceptions)
    public void ClearLastMessage() {
        this.lastMessage = "";
    }

    // displays the provided message to System.err if the verbosity level is not set to mute
    private void ShowError(String msg) {
        // Prints to whatever System.err is now: the console, the log file or the mute buffer.
        if (!this.verbosity.equals("mute")) {
            System.err.println(msg);
        }
    }

    // determines out the log file and verbosity options from the options file without generating the error messages - then redirects the streams
    private void determineMessageOptions(File file) {
        // Applies only verbosity and logfile from the file, each only if the command line lacks
        // it. Verbosity errors are dropped here because OptionsVisitor later re-applies and
        // reports them; logfile errors are shown.
        if (file != null) {
            CHTMLDocumentNode dn = new CHTMLDocumentNode(0, file);
            if (file.exists()) {
                if (dn.Read(0, file) == RStatus.Ok) {
                    if (existingOptionsHT.get("verbosity") == null) {
                        VerbosityVisitor verbosityVisitor = new VerbosityVisitor();
                        dn.DoForAll(verbosityVisitor,null);
                    }
                    if (existingOptionsHT.get("logfile") == null) {
                        LogFileVisitor logfileVisitor = new LogFileVisitor();
                        dn.DoForAll(logfileVisitor,null);
                    }
                }
            }
        }
    }
         
    // reads the options XML file (if provided) into this instance
    private void readXML(File file) {
        // existingOptionsHT is null only when ReadOptions is called on an instance that never ran
        // processCommandlineArgs. Only in that case are verbosity and logfile applied here. On the
        // command-line path, determineMessageOptions has already handled them. logfile is read
        // only by LogFileVisitor, never by OptionsVisitor.
        if (file != null) {
            CHTMLDocumentNode dn = new CHTMLDocumentNode(0, file);
            if (file.exists()) {
                if (dn.Read(0, file) == RStatus.Ok) {
                    if (existingOptionsHT == null) {
                        VerbosityVisitor verbosityVisitor = new VerbosityVisitor();
                        dn.DoForAll(verbosityVisitor,null);
                    }
                    if (existingOptionsHT == null) {
                        LogFileVisitor logfileVisitor = new LogFileVisitor();
                        dn.DoForAll(logfileVisitor,null);
                    }
                    OptionsVisitor optionsVisitor = new OptionsVisitor();
                    // OptionsVisitor applies verbosity again, and also checks out the license
                    // named in the file unless the command line gave one.
                    dn.DoForAll(optionsVisitor,null);
                    ShowError(Messages.getString("Imported the readoptions file.") + "\n"); 
                } else {
                    ShowError(Messages.getString("error: could not parse the options file") + "\n"); 
                }
            } else {
                ShowError(Messages.getString("error: could not find the options file") + "\n"); 
            }
        }
    }

    // saves the current options to the specified options XML file
    private void writeXML(File file) {
        // Tag names written here are the ones the visitors read back. license, imagetype,
        // pointsize, dpi, bg, fg, breakwidth, padding and verbosity are always written; the other
        // options only when non-empty. The MathML and the readoptions and saveoptions paths are
        // not saved. An IOException is shown and appended, not rethrown.
        if (file != null) {
            try {
                BufferedWriter outputSaveOptions = new BufferedWriter(new FileWriter(file));
                try {
                    outputSaveOptions.write(ComposerUtils.makeTag("options", false)); outputSaveOptions.newLine();
                    outputSaveOptions.write(ComposerUtils.wrapInTags("license", license)); outputSaveOptions.newLine();
                    if (!this.GetImageFolder().equals("")) {
                        outputSaveOptions.write(ComposerUtils.wrapInTags("imagefolder", imagefolder)); outputSaveOptions.newLine();
                    }
                    if (!this.GetImageName().equals("")){
                        outputSaveOptions.write(ComposerUtils.wrapInTags("imagename", imagename)); outputSaveOptions.newLine();
                    }
                    outputSaveOptions.write(ComposerUtils.wrapInTags("imagetype", imagetype)); outputSaveOptions.newLine();
                    outputSaveOptions.write(ComposerUtils.wrapInTags("pointsize", pointsize)); outputSaveOptions.newLine();       
                    outputSaveOptions.write(ComposerUtils.wrapInTags("dpi", dpi)); outputSaveOptions.newLine();
                    outputSaveOptions.write(ComposerUtils.wrapInTags("bg", bg)); outputSaveOptions.newLine();
                    outputSaveOptions.write(ComposerUtils.wrapInTags("fg", fg)); outputSaveOptions.newLine();
                    outputSaveOptions.write(ComposerUtils.wrapInTags("breakwidth", breakwidth)); outputSaveOptions.newLine();
                    outputSaveOptions.write(ComposerUtils.wrapInTags("padding", padding)); outputSaveOptions.newLine();
                    if (!this.GetCharMap().equals("")) {
                        outputSaveOptions.write(ComposerUtils.wrapInTags("charmap", this.GetCharMap())); outputSaveOptions.newLine();
                    }
                    if (this.GetOperatorDictionary() != null && !this.GetOperatorDictionary().equals("")){
                        outputSaveOptions.write(ComposerUtils.wrapInTags("opdict", this.GetOperatorDictionary())); outputSaveOptions.newLine();
                    }
                    if (!this.GetFontMapping().equals("")) {
                        outputSaveOptions.write(ComposerUtils.wrapInTags("fontmapping", fontmapping)); outputSaveOptions.newLine();
                    }
                    if (!this.GetLogFile().equals("")) {
                        outputSaveOptions.write(ComposerUtils.wrapInTags("logfile", logfile.toString())); outputSaveOptions.newLine();
                    }
                    outputSaveOptions.write(ComposerUtils.wrapInTags("verbosity", verbosity)); outputSaveOptions.newLine(); 
                    outputSaveOptions.write(ComposerUtils.makeTag("options", true)); 
                    outputSaveOptions.flush();
                } finally {
                    // close runs even when a write throws. An IOException from close reaches the
                    // same outer catch.
                    outputSaveOptions.close();
                }
            } catch (IOException e) {
                this.ShowError(Messages.getString("error: could not write the output options file"));
                this.AppendToLastMessage(e);
            }
        }
    }

    /**
     * Returns true if the argument starts with a dash or forward slash, and false otherwise.
     * @param arg the command-line argument
     * @return true if the argument starts with a prefix, false otherwise
     */
    protected boolean IsCmdLinePrefix(String arg) {
        // The length check keeps charAt(0) from throwing on an empty argument. Values are scanned
        // as well: a value starting with '-' or '/' whose remainder is an option name is taken as
        // that option. "/tmp/out" matches nothing, but "/dpi" would.
        if (arg.length() == 0)
            return false;
            
        return (arg.charAt(0) == '-' || arg.charAt(0) == '/');
    }

    // displays the current options to System.err
    private void displayOptions() {
        // Writes straight to System.err regardless of verbosity; it is called only under "debug".
        System.err.println(Messages.getString("Options Used:"));
        System.err.println(Messages.getString("============="));
        System.err.print("license" + " = ");
        System.err.println(this.GetLicense());
        if (mathmlfile.length() > 0) {
            System.err.print("mathmlfile" + " = ");
            System.err.println(mathmlfile);
        } else {
            System.err.print("mathml" + " = ");
            System.err.println(mathml);
        }
        if (this.GetImageFolder().length() > 0) {
            System.err.print("imagefolder" + " = ");
            System.err.println(this.GetImageFolder());
        }
        if (this.GetImageName().length() > 0){
            System.err.print("imagename" + " = ");
            System.err.println(this.GetImageName());
        }
        System.err.print("imagetype" + " = ");
        System.err.println(this.GetImageType()); 
        System.err.print("pointsize" + " = ");
        System.err.println(this.GetPointSize());       
        System.err.print("dpi" + " = ");
        System.err.println(this.GetDPI());
        System.err.print("bg" + " = ");
        System.err.println(this.GetBackground());
        System.err.print("fg" + " = ");
        System.err.println(this.GetForeground());
        System.err.print("breakwidth" + " = ");
        System.err.println(this.GetBreakWidth());
        System.err.print("padding" + " = ");
        System.err.println(this.GetPadding());
        if (this.GetFontMapping().length() > 0) {
            System.err.print("fontmapping" + " = ");
            System.err.println(this.GetFontMapping());
        }
        if (this.GetCharMap().length() > 0) {
            System.err.print("charmap" + " = ");
            System.err.println(this.GetCharMap());
        }
        if (this.GetOperatorDictionary().length() > 0) {
            System.err.print("opdict" + " = ");
            System.err.println(this.GetOperatorDictionary());
        }
        if (this.GetLogFile().length() > 0) {
            System.err.print("logfile" + " = ");
            System.err.println(this.GetLogFile());
        }
        System.err.print("verbosity" + " = ");
        System.err.println(this.GetVerbosity());
        if (readoptions.length() > 0) {
            System.err.print("readoptions" + " = ");
            System.err.println(readoptions);
        }
        if (this.saveoptions.length() > 0) {
            System.err.print("saveoptions" + " = ");
            System.err.println(this.saveoptions);
        }
    }


    //------------------------------
    //          Utilities
    //------------------------------

    /**
     * Returns a new File by appending the given value to the file name.
     * @param path the absolute path for the resulting file name
     * @param appendValue the value to append to the file name
     * @param includeExt true if the file extension should be included, and false otherwise
     * @param isImage true if the appendValue is meant for an image file, and false otherwise
     * @return a newly created File representing the file name with the appended value
     */
    protected File AppendToFileName(File path, String appendValue, boolean includeExt, boolean isImage) {
        // Works on the absolute path. Example with "/out/eq.gif", appendValue "_2" and imagetype
        // "PNG": an image with extension gives "/out/eq_2.png"; includeExt false gives
        // "/out/eq_2"; a non-image with extension keeps "gif" and gives "/out/eq_2.gif". The type
        // test ignores case, and anything other than png yields gif.
        String tempPath = path.getAbsolutePath();
        String extension = "";
        int dot = tempPath.lastIndexOf('.');
        if (dot >= 0) {
            extension = tempPath.substring(dot + 1, tempPath.length());
            tempPath = tempPath.substring(0, dot);
        }
        tempPath += appendValue;
        if (includeExt) {
            if (isImage) {
                String imgtype = this.GetImageType();
                if ("png".equalsIgnoreCase(imgtype)) {
                    tempPath = setExtension(tempPath, "png");
                } else {
                    tempPath = setExtension(tempPath, "gif");
                }
            } else {
                tempPath = setExtension(tempPath, extension);
            }
        } else {
            tempPath = setExtension(tempPath, null);
        }
        return new File(tempPath);
    }

    // sets the specified extension onto the file name, replacing extension, if necessary
    private String setExtension(String path, String suffix) {
        // A null suffix removes everything from the last dot. Otherwise the text after the last
        // dot is replaced, or a suffix is added when there is no dot: ("a.txt", "png") gives
        // "a.png"; ("a", "png") gives "a.png"; ("a.txt", null) gives "a".
        int dot = path.lastIndexOf('.');
        if (suffix == null) {
            if (dot >= 0) {
                path = path.substring(0, dot);
            }
        } else {
            if (dot >= 0) {
                path = path.substring(0, dot) + "." + suffix;
            } else {
                path += "." + suffix;
            }
        }
        return path;
    }

    /**
     * Entry point for Equation Composer.
     *
     * @param args array of command-line arguments
     * <pre>
     * Usage: EquationComposer -license &lt;filename&gt; -mathml &lt;MathML_string&gt;
     *        | -mathmlfile &lt;filename&gt; [options]
     *
     *      -license &lt;filename&gt;
     *          specifies the path and filename for the license file
     *      -mathml &lt;MathML_string&gt;
     *          specifies the MathML string
     *      -mathmlfile &lt;filename&gt;
     *          specifies the path and filename for the MathML file (overrides -mathml)
     *
     *   options include:
     *
     *      -imagefolder &lt;dirpath&gt;
     *          specifies the path to a directory that will contain the image files
     *      -imagename &lt;filename&gt;
     *          specifies the file name for the resulting image
     *      -imagetype &lt;gif | png&gt;
     *          specifies the format for the image
     *      -antialiasingoff 
     *          specifies whether we want to turn off the antialiasing for rendering
     *      -pointsize &lt;int&gt;
     *          specifies the base font point size for the equation
     *      -dpi &lt;int&gt;
     *          specifies the resolution of the resulting image in dots per inch
     *      -bg &lt;CSS_color_name | transparent | #rrggbb&gt;
     *          specifies the background color for the equation
     *      -fg &lt;CSS_color_name | #rrggbb&gt;
     *          specifies the foreground color for the equation
     *      -breakwidth &lt;int&gt;
     *          specifies the width for line wrapping long equations
     *      -padding &lt;int&gt;
     *          specifies the padding around the border of an equation image
     *      -fontmapping &lt;filename&gt;
     *          specifies the path and file name for the font mapping file
     *      -charmap &lt;filename&gt;
     *          specifies the full path and file name for a character mapping file
     *      -logfile &lt;filename&gt;
     *          specifies the path and file name for a log file
     *      -opdict &lt;filename&gt;
     *          specifies the path and file name for an operator dictionary file
     *      -verbosity &lt;mute | normal | debug&gt;
     *          specifies what processing messages should be displayed
     *      -readoptions &lt;filename&gt;
     *          specifies the path and file name of an XML file for reading in options values
     *      -saveoptions &lt;filename&gt;
     *          specifies the path and file name of an XML file for saving out options values
     *
     *   options default to:
     *      imagefolder = none
     *      imagename = img
     *      imagetype = gif
     *      pointsize = 12
     *      dpi = 96
     *      bg = white
     *      fg = black
     *      breakwidth = 0
     *      padding = 0
     *      fontmapping = none
     *      charmap = none
     *      logfile = none
     *      opdict = none
     *      verbosity = normal
     *      readoptions = none
     *      saveoptions = none
     * </pre>
     *
     * @see ComposerConstants
     */
    public static void main(String[] args) {
        // With no arguments, usage is printed and the exit status is 0. Missing license or MathML
        // exits with 1 inside processCommandlineArgs; every later outcome, including a failed
        // render, exits with 0.
        if (args.length < 1) {
            usage();
            System.exit(0);
        }
        EquationComposer app = new EquationComposer();

        //process the command-line args
        app.processCommandlineArgs(args);
        //end process command-line args

        try {
            app.GenerateImageFile();
        } catch (LicenseException e) {
            app.ShowError(app.GetLastMessage());
            app.ClearLastMessage();
        } catch (Exception e) {
            app.ShowError(app.GetLastMessage());
            app.ClearLastMessage();
        }

        // After success, the pending message is the notice GenerateImageFile appended. After a
        // failure, it was already shown and cleared above.
        app.ShowError(app.GetLastMessage());
        app.ClearLastMessage();

        // Closing flushes log output that print calls left buffered.
        if (!app.GetLogFile().equals("")) {
            app.closeLogFile();
        }

        System.exit(0);

    }


    //------------------------------
    //       LicenseException
    //------------------------------

    /**
     * Checks out a seat for Equation Composer.
     * Typically performed internally, when an image is generated.
     */
    private void checkOutLicense() throws LicenseException, StringIndexOutOfBoundsException {
        if (license == null) {
            throw new LicenseException(Messages.getString("Null is not allowed as a license for {0}", "Equation Composer for Java"));
        }

        // A key gets type 1 only with '-' at indexes 7 and 14: "ABCDEFG-HIJKLM-NOP" is type 1. A
        // value of 7 characters or fewer is type 0. A value of 8 to 14 characters with '-' at
        // index 7 makes charAt(14) throw StringIndexOutOfBoundsException. That exception is
        // rethrown unchanged, and callers report it like a LicenseException.
        int licenseType = 0;      //type 1 only for keys with dashes at positions 7 and 14
        try {
            if (license.length() > 7) {
                if (license.charAt(7) == '-' && license.charAt(14) == '-') {
                    licenseType = 1;
                } else {
                    licenseType = 0;
                }
            }
        } catch (StringIndexOutOfBoundsException e) {
            throw e;
        }

        // Version info is set only while no product is recorded (getProduct() returns -1), so a
        // value set earlier in this JVM is kept. The state lives in DSIProductInfo, not in this
        // instance.
        if (DSIProductInfo.getProduct() == -1) {
            DSIProductInfo.setVersionInfo(6, 0);
        }

        // Each checkout replaces licenseSource. checkInLicense always acts on the most recent one.
        licenseSource = new LicenseSource(license, licenseType);
        int licenseStatus = licenseSource.getLicenseInstance().getLicenseStatus("EquationComposerForJava");

        // Only status 3 counts as checked out. Status 0, status 2 and any other value clear
        // licenseSrcFound and throw a LicenseException with code 0, 2 or 1 respectively. The
        // default label sits between cases, but every branch ends in break or throw, so nothing
        // falls through.
        switch (licenseStatus) {
            case 3:
                licenseSrcFound = true;
                break;
            default:
                licenseSrcFound = false;
                // errorString is static, so it is shared by all instances and holds the text of
                // the latest failure.
                errorString = Messages.getString("The license for {0} has expired", "Equation Composer for Java");
                LicenseException eexp = new LicenseException(errorString, 1);
                throw eexp;

            case 2:
                licenseSrcFound = false;
                errorString = Messages.getString("The license for {0} could not be checked out", "Equation Composer for Java");
                LicenseException enav = new LicenseException(errorString, 2);
                throw enav;

            case 0:
                licenseSrcFound = false;
                errorString = Messages.getString("The license for {0} is invalid", "Equation Composer for Java");
                LicenseException einv = new LicenseException(errorString, 0);
                throw einv;

        }
    }

    /**
     * Check in a seat for Equation Composer.
     * Typically performed internally, when an image is generated.
     */
    private void checkInLicense() {
        // licenseSource is assigned only in checkOutLicense, so a checkout must have run on this
        // instance before this method is called. licenseSrcFound is cleared even when there is no
        // license instance.
        LicenseInterface licenseInstance = licenseSource.getLicenseInstance();
        if (licenseInstance != null) {
            licenseInstance.checkInLicense("EquationComposerForJava");
        }
        licenseSrcFound = false;
    }

    //-----------------------------------------
    //                generateImage
    //-----------------------------------------

    /**
     * Returns an <code>Image</code> object created from rendering the currently loaded MathML.
     * This method is only available for the licensed version of Equation Composer for Java.
     * @return an <code>Image</code> object of the MathML
     * @throws LicenseException either the license is invalid, the license has expired, or a new one cannot be checked out
     */
    public Image GenerateImageData() throws LicenseException {

        try {
            this.checkOutLicense();
        } catch (LicenseException e) {
            this.AppendToLastMessage(e);
            throw e;
        } catch (StringIndexOutOfBoundsException e) {
            this.AppendToLastMessage(e);
            throw e;
        }
        // The seat was checked out just above, so it is checked back in before throwing.
        if (!mathMLFound) {
            this.checkInLicense();
            IllegalArgumentException e = new IllegalArgumentException(Messages.getString("MathML is required"));
            this.AppendToLastMessage(e);
            throw e;
        }

        if (verbosity.equals("debug")) {
            displayOptions();
        }

        // An in-memory image gets a white background instead of "transparent". The field itself is
        // overwritten, so later renders and SaveOptions on this instance also see "white".
        if (bg.equals("transparent")) {
            bg = "white";
        }

        Image image = getImageWriter().getImage(mathml);
        this.checkInLicense();

        return image;
    }

    /**
     * Generates an image file and writes it to the specified path.
     * @throws LicenseException either the license is invalid, the license has expired, or a new one cannot be checked out
     * @throws Exception general exception
     */
    public void GenerateImageFile() throws LicenseException, Exception {

        try {
            this.checkOutLicense();
        } catch (LicenseException e) {
            this.AppendToLastMessage(e);
            throw e;
        } catch (StringIndexOutOfBoundsException e) {
            this.AppendToLastMessage(e);
            throw e;
        }
        if (!mathMLFound) {
            this.checkInLicense();
            IllegalArgumentException e = new IllegalArgumentException(Messages.getString("MathML is required"));
            this.AppendToLastMessage(e);
            throw e;
        }

        if (verbosity.equals("debug")) {
            displayOptions();
        }

        // imageFolderCreated is true only if the folder already exists or mkdirs succeeds.
        // Otherwise the image is written under the bare file name in the working directory, and no
        // error is raised.
        boolean imageFolderCreated = false;
        File imageFolderFile = this.GetImageFolderAsFile();
        if (imageFolderFile != null) {
            imageFolderCreated = imageFolderFile.exists();
            if (!imageFolderCreated) {
                imageFolderCreated = imageFolderFile.mkdirs();
            }
        }

        // If the user passed in a name containing the extension, strip it off to append the image type
        String fileName = imagename;
        // The extension is stripped only when the last dot begins exactly ".gif" or ".png"
        // (case-sensitive) and nothing follows those four characters. Examples with imagetype
        // "png": "eq.gif" gives "eq.png". "eq.GIF" gives "eq.GIF.png". "a.gifx" is 5 characters
        // from the dot, so it is kept and gives "a.gifx.png". The imagename field itself is
        // overwritten, so GetImageName returns the stripped name afterwards.
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0 && (fileName.lastIndexOf(".gif") == dot || fileName.lastIndexOf(".png") == dot)) {
            String extension = fileName.substring(dot, fileName.length());
            if (extension.length() == 4) {
                imagename = fileName.substring(0, dot);
            }
        }
        // imagetype keeps the case it was given, so "PNG" gives "img.PNG"; the writer is handed it
        // in lower case, the only form ImageWriter knows.
        fileName = imagename + "." + imagetype;

        File filePath = null;
        if (imageFolderCreated) {
            filePath = new File(imagefolder, fileName);
        } else {
            filePath = new File(fileName);
        }
        
        boolean imageCreated = false;
        try {
            // The seat is checked in right after rendering, before the result is examined. The
            // AWTException and OutOfMemoryError handlers also check in before rethrowing.
            imageCreated = getImageWriter().makeImage(mathml, filePath.getAbsolutePath(), imagetype.toLowerCase());
            this.checkInLicense();

            if (!imageCreated) {
                Exception e = new Exception(Messages.getString("error generating image -- check MathML"));
                this.AppendToLastMessage(e);
                throw e;
            } else {
                this.AppendToLastMessage("\n" + Messages.getString("Successfully generated image {0}.", "\""+ imagename + "." + imagetype+"\"") + "\n");
            }

        } catch (AWTException ae) {
            this.checkInLicense();
            this.AppendToLastMessage(ae);
            throw ae;
        } catch (OutOfMemoryError err) {
            // OutOfMemoryError is an Error, not an Exception. It is turned into an Exception
            // carrying heap-size advice, so callers that catch Exception, such as main, receive
            // it.
            this.checkInLicense();
            Exception e = new Exception(Messages.getString("The image is too large, please increase the Java heap size."));
            this.AppendToLastMessage(e);
            throw e;
        }

    }


    //-------------------------------------------
    //          height, width, ascent
    //-------------------------------------------

    /**
     * Returns the height of the equation image.
     * @return the image height in pixels
     */
    public int GetHeight() {
        // Returns -1 until the first render or paint creates the ImageWriter. Afterwards the value
        // reflects the last equation rendered.
        if (myImageWriter != null) {
            return myImageWriter.getEquationHeight();
        } else {
            return -1;
        }
    }

    /**
     * Returns the width of the equation image.
     * @return the image width in pixels
     */
    public int GetWidth() {
        if (myImageWriter != null) {
            return myImageWriter.getEquationWidth();
        } else {
            return -1;
        }
    }

    /**
     * Returns the ascent of the equation image.
     * @return the image ascent in pixels
     */
    public int GetAscent() {
        if (myImageWriter != null) {
            return myImageWriter.getEquationAscent();
        } else {
            return -1;
        }
    }
    
    /**
     * Returns the baseline of the equation image.
     * @return the image baseline in pixels
     */
    public int GetBaseline() {
        if (myImageWriter != null) {
            // Height minus ascent is the depth below the baseline: height 40 and ascent 28 give
            // 12.
            return myImageWriter.getEquationHeight() - myImageWriter.getEquationAscent();
        } else {
            return -1;
        }
    }


    /**
     * Paints an equation at the given position to the given graphics context.
     * This method is only available for the licensed version of Equation Composer for Java.
     * @param g the <code>Graphics</code> object to paint on
     * @param x the X-coordinate for the upper-left corner of the equation
     * @param y the Y-coordinate for the upper-left corner of the equation
     * @throws LicenseException either the license is invalid, the license has expired, or a new one cannot be checked out
     */
    //-----------------------------------------
    //                paintEquation
    //-----------------------------------------
    public void PaintEquation(Graphics g, int x, int y) throws LicenseException {
        try {
            this.checkOutLicense();
        } catch (LicenseException e) {
            this.AppendToLastMessage(e);
            throw e;

        } catch (StringIndexOutOfBoundsException e) {
            this.AppendToLastMessage(e);
            throw e;

        }

        // MathML presence is not checked here; this paints whatever mathml currently holds.
        getImageWriter().paintEquation(mathml, g, x, y);

        this.checkInLicense();
    }


    //----------------------------
    //       Getters/Setters
    //----------------------------

    //Returns an ImageWriter ready for use
    private ImageWriter getImageWriter() {
        
        // One ImageWriter is created per instance and reused. Every call re-applies all current
        // settings, so setter changes made since the last render take effect on the next one.
        if (this.myImageWriter == null) {
            this.myImageWriter = new ImageWriter();
        }
        
        // && short-circuits before GetFontMappingAsFile, which returns null for an empty path.
        // Clearing fontmapping later does not undo a mapping already handed to FontBroker.
        if (fontmapping != "" && this.GetFontMappingAsFile().exists()) {
            FontBroker.setFontMappingFile(fontmapping);
        }
        
        FontBroker.setFontModel(FontBroker.PREFER_SYSTEM_FONTS);
        
        this.myImageWriter.setPointsize(pointsize);
        this.myImageWriter.setDPI(dpi);

        // A color name that cannot be resolved falls back to black for the foreground and white
        // for the background at render time, whatever the setters did.
        Color fc = ColorDictionary.resolveColor(fg);
        if (fc == null) {
            this.myImageWriter.setFGColor(Color.BLACK.getRed(), Color.BLACK.getGreen(), Color.BLACK.getBlue());
        } else {
            this.myImageWriter.setFGColor(fc.getRed(), fc.getGreen(), fc.getBlue());
        }

        // In transparent mode the background passed to setTransparentBGColor is rgb(245,245,245).
        // When the foreground is exactly that gray, it is rgb(244,244,244) instead. This keeps the
        // transparent background color different from the foreground color.
        if (bg.equals("transparent")) {
            if (fc.getRed()==245 && fc.getGreen()==245 && fc.getBlue()==245) {
                this.myImageWriter.setTransparentBGColor(244, 244, 244);
            } else {
                this.myImageWriter.setTransparentBGColor(245, 245, 245);
            }
            
        } else {
            Color bc = ColorDictionary.resolveColor(bg);
            if (bc == null) {
                this.myImageWriter.setBGColor(Color.WHITE.getRed(), Color.WHITE.getGreen(), Color.WHITE.getBlue());
            } else {
                this.myImageWriter.setBGColor(bc.getRed(), bc.getGreen(), bc.getBlue());
            }
        }

        this.myImageWriter.setPadding(padding);
        this.myImageWriter.setBreakWidth(breakwidth);

        return this.myImageWriter;
    }

    /**
     * Returns the background color string as specified by user (not translated into an RGB integer value).
     * @return String background color
     */
    public String GetBackground() {
        return bg;
    }

    /**
     * Sets the background color.  May be specified as a CSS color name, as a hex string beginning with #,
     * or with the string literal "transparent" (all lower-case).  In the case of a hex string,
     * the value must be a six-digit hex string: two digits each to indicate red, green, and blue, respectively.
     * @param bg background color
     * @throws IllegalArgumentException if the specified value is empty or is not valid
     */
    public void SetBackground(String bg) throws IllegalArgumentException {
        // Every setter in this class stores its default before throwing, so a caller that catches
        // the exception and continues still has a usable value. The message names the default.
        // Only the empty test trims; the value is stored as given. "transparent" is accepted only
        // in lower case; any other value must resolve through ColorDictionary.
        if (bg.trim().equals("")) {
            this.bg = "white";
            IllegalArgumentException e =
                    new IllegalArgumentException(Messages.getString("No value provided for {0}.", "bg")
                                                 + " " + Messages.getString("Will use default value of {0}.", "white"));
            this.AppendToLastMessage(e);
            throw e;
        }

        if (!bg.equals("transparent")) {
            Color bc = ColorDictionary.resolveColor(bg);
            if (bc == null) {
                this.bg = "white";
                IllegalArgumentException e =
                        new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[]{bg, "bg"})
                                                     + " " + Messages.getString("Will use default value of {0} instead.", "white"));
                this.AppendToLastMessage(e);
                throw e;
            }
        }
        this.bg = bg;
    }

    /**
     * Returns the break width of the equation image. The value is measured in pixels, and line wrapping will be invoked
     * when the equation width exceeds this value.
     * @return the break width in pixels
     */
    public int GetBreakWidth() {
        return breakwidth;
    }

    /**
     * Sets the break width of the resulting image. Line wrapping will be invoked when the equation width
     * exceeds this value. To turn off line wrapping, set the break width to 0.
     * @param breakwidth the break width for the image
     * @throws IllegalArgumentException if the specified value is not a non-negative integer
     */
    public void SetBreakWidth(int breakwidth) throws IllegalArgumentException {
        // 0 turns line wrapping off. A negative value stores 0 and throws.
        if (breakwidth < 0) {
            this.breakwidth = 0;
            IllegalArgumentException e =
                    new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[]{"" + breakwidth, "breakwidth"})
                                                 + " " + Messages.getString("Will use default value of {0} instead.", "0"));
            this.AppendToLastMessage(e);
            throw e;
        } else {
            this.breakwidth = breakwidth;
        }
    }

    /**
     * Sets the break width of the resulting image.
     * @param breakwidth the value for the break width
     * @throws NumberFormatException if the string is not an integer
     * @throws IllegalArgumentException if the string cannot be converted to a non-negative integer
     */
    private void SetBreakWidthAsString(String breakwidth) throws NumberFormatException, IllegalArgumentException {
        if (breakwidth.trim().equals("")) {
            this.breakwidth = 0;
            IllegalArgumentException e =
                    new IllegalArgumentException(Messages.getString("No value provided for {0}.", "breakwidth")
                                                 + " " + Messages.getString("Will use default value of {0}.", "0"));
            this.AppendToLastMessage(e);
            throw e;
        }

        // A parse failure stores 0, appends a message and rethrows. Integer.parseInt rejects
        // surrounding spaces, so " 5" fails. An IllegalArgumentException from SetBreakWidth has
        // already appended its message, so it is rethrown as is.
        try {
            this.SetBreakWidth(Integer.parseInt(breakwidth));
        } catch (NumberFormatException e) {
            this.breakwidth = 0;
            this.AppendToLastMessage(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[]{"" + breakwidth, "breakwidth"})
                                                     + " " + Messages.getString("Will use default value of {0} instead.", "0"));
            throw e;
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Returns the resolution in dots per inch.
     * @return the resolution in dots per inch
     */
    public int GetDPI() {
        return dpi;
    }

    /**
     * Sets the dpi (dots per inch) integer value. The specified value must be a positive integer.
     * A negative value resets the dpi to 96; 0 sets it to the screen resolution (72 when headless).
     * In both cases an exception is thrown.
     * @param dpi the dpi value
     * @throws IllegalArgumentException if the specified value is not a positive integer
     */
    public void SetDPI(int dpi) throws IllegalArgumentException {
        // A negative value stores 96. Zero stores the screen resolution, or 72 when headless. Both
        // cases throw after storing.
        if (dpi < 0) {
            this.dpi = 96;
            IllegalArgumentException e =
                    new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[]{"" + dpi, "dpi"})
                                                 + " " + Messages.getString("Will use default value of {0} instead.", "96"));
            this.AppendToLastMessage(e);
            throw e;

        } else {
            // Example: passing 0 on a headless machine stores 72 and throws with "Will use default
            // value of 72 instead."
            if (dpi == 0) {
                Toolkit tk = Toolkit.getDefaultToolkit();
                if (GraphicsUtilities.isHeadless()) {
                    this.dpi = 72;
                } else {
                    this.dpi = tk.getScreenResolution();
                }
                IllegalArgumentException e =
                        new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[]{"" + dpi, "dpi"})
                                                     + " " + Messages.getString("Will use default value of {0} instead.", "" + this.dpi));
                this.AppendToLastMessage(e);
                throw e;
            } else {
                this.dpi = dpi;
            }
        }
    }

    /**
     * Sets the dpi (dots per inch) value.  The passed in string value must be a positive integer.
     *
     * @param dpi the value for the resolution of the image in dots per inch
     * @throws NumberFormatException if the string is not an integer
     * @throws IllegalArgumentException if the string cannot be converted to a positive integer
     */
    private void SetDPIAsString(String dpi) throws NumberFormatException, IllegalArgumentException {
        if (dpi.trim().equals("")) {
            this.dpi = 96;
            IllegalArgumentException e =
                    new IllegalArgumentException(Messages.getString("No value provided for {0}.", "dpi")
                                                 + " " + Messages.getString("Will use default value of {0}.", "96"));
            this.AppendToLastMessage(e);
            throw e;
        }
        
        // Same pattern as breakwidth: a parse failure stores 96; the subclass catch must precede
        // IllegalArgumentException.
        try {
            this.SetDPI(Integer.parseInt(dpi));
        } catch (NumberFormatException e) {
            this.dpi = 96;
            this.AppendToLastMessage(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[]{"" + dpi, "dpi"})
                                                      + " " + Messages.getString("Will use default value of {0} instead.", "96"));
            throw e;
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Returns the string value for the file path which contains the font mapping information. 
     * @return a string value for the path to the font mapping file
     */
    public String GetFontMapping() {
        return this.fontmapping;
    }

    /**
     * Returns the File for the file path which contains the font mapping information. 
     * @return the font mapping file, or null if none is set
     */
    private File GetFontMappingAsFile() throws NullPointerException {
        if (!this.fontmapping.equals("")) {
            File result = new File(this.fontmapping);
            return result;
        } else {
            return null;
        }
    }

    /**
     * Sets the file path which contains the font mapping information. 
     * @param fontmapping the path to the font mapping file
     * @throws IllegalArgumentException if no path value is provided or the file does not exist
     */
    public void SetFontMapping(String fontmapping) {
        // Relative names, "FontMapping.opt" included, resolve against the working directory. A
        // missing file switches to "FontMapping.opt" when that exists; otherwise the previous
        // value is kept. Both cases throw.
        if (fontmapping.trim().equals("")) {
            this.fontmapping = "";
            IllegalArgumentException e =
                    new IllegalArgumentException(Messages.getString("The {0} value is empty.", "fontmapping")
                                                 + " " + Messages.getString("Will not use a {0} file.", "fontmapping")
                                                 + " " + Messages.getString("Will use last valid font settings."));
            this.AppendToLastMessage(e);
            throw e;
        } else {
            if (fontmapping.equals("FontMapping.opt")) {
                File defaultFontMappingFile = new File(fontmapping);
                if (!defaultFontMappingFile.exists()) {
                    IllegalArgumentException e =
                            new IllegalArgumentException(Messages.getString("\"{0}\" does not exist.", "FontMapping.opt")
                                                         + " " + Messages.getString("Will not use a {0} file.", "fontmapping")
                                                         + " " + Messages.getString("Will use last valid font settings."));
                    this.AppendToLastMessage(e);
                    throw e;
                } else {
                    this.fontmapping = fontmapping;
                }
            } else {
                File fontMappingFile = new File(fontmapping);
                if (!fontMappingFile.exists()) {
                    File defaultFontMappingFile = new File("FontMapping.opt");
                    if (defaultFontMappingFile.exists()) {
                        this.fontmapping = "FontMapping.opt";
                        IllegalArgumentException e =
                                new IllegalArgumentException(Messages.getString("\"{0}\" does not exist.", fontMappingFile.toString())
                                                             + " " + Messages.getString("Will use default value of {0} instead.", defaultFontMappingFile.toString()));
                        this.AppendToLastMessage(e);
                        throw e;                        
                    } else {
                        IllegalArgumentException e =
                                new IllegalArgumentException(Messages.getString("\"{0}\" is not an existing file, and \"{1}\" does not exist to use as a default.", new String[]{fontMappingFile.toString(), "FontMapping.opt"})
                                                             + " " + Messages.getString("Will use last valid font settings."));
                        this.AppendToLastMessage(e);
                        throw e;
                    }
                } else {
                    this.fontmapping = fontmapping;
                }
            }
        }
    }
    
    
    /**
     * Returns the string value for the file path which contains the character map information. 
     * @return a string value for the path to the char map file
     */
    public String GetCharMap() {
        return DSIProductInfo.getCharMapFile();
    }
    
    /**
     * Sets the file path which contains the character map information. 
     * @param charmap the path to the char map file
     * @throws IllegalArgumentException if the value is empty or the provided file does not exist
     */
    public void SetCharMap(String charmap) throws IllegalArgumentException {
        // The path is held by DSIProductInfo, not by this instance. A failure clears it to "",
        // unlike SetFontMapping, which keeps the previous value.
        if (charmap.trim().equals("")) {
            DSIProductInfo.setCharMapFile("");
            IllegalArgumentException e =
                    new IllegalArgumentException(Messages.getString("The {0} value is empty.", "charmap")
                                                 + " " + Messages.getString("Will not use a {0} file.", "charmap")
                                                 + " ");
            this.AppendToLastMessage(e);
            throw e;
        } else {
            File charMapFile = new File(charmap);
            if (!charMapFile.exists()) {
                DSIProductInfo.setCharMapFile("");
                IllegalArgumentException e =
                        new IllegalArgumentException(Messages.getString("\"{0}\" is not an existing file.", charmap)
                                                     + " " + Messages.getString("Will not use a {0} file.", "charmap")
                                                     + " ");
                this.AppendToLastMessage(e);
                throw e;                        
            } else {
                DSIProductInfo.setCharMapFile(charmap);
            }
        }
    }

    /**
     * Returns the string value for the file path of the operator dictionary. 
     * @return a string value for the path to the operator dictionary file, or an empty string if none is set
     */
    public String GetOperatorDictionary() {
        // Never returns null, so callers can test length directly.
        if (OperatorDictionary.getOpDictFile() != null) {
            return OperatorDictionary.getOpDictFile();
        } else {
            return "";
        }
    }
    
    /**
     * Sets the file path of the operator dictionary. 
     * @param filepath the path to the operator dictionary file
     * @throws IllegalArgumentException if the value is empty or the provided file does not exist
     */
    public void SetOperatorDictionary(String filepath) throws IllegalArgumentException {
        // Held by OperatorDictionary rather than this instance. A failure clears it to "".
        if (filepath.trim().equals("")) {
            OperatorDictionary.setOpDictFile("");
            IllegalArgumentException e =
                    new IllegalArgumentException(Messages.getString("The {0} value is empty.", "opdict")
                                                 + " " + Messages.getString("Will not use a {0} file.", "opdict")
                                                 + " ");
            this.AppendToLastMessage(e);
            throw e;
        } else {
            File opDictFile = new File(filepath);
            if (!opDictFile.exists()) {
                OperatorDictionary.setOpDictFile("");
                IllegalArgumentException e =
                        new IllegalArgumentException(Messages.getString("\"{0}\" is not an existing file.", filepath)
                                                     + " " + Messages.getString("Will not use a {0} file.", "opdict")
                                                     + " ");
                this.AppendToLastMessage(e);
                throw e;                        
            } else {
                OperatorDictionary.setOpDictFile(filepath);
            }
        }
    }

    /**
     * Returns the foreground color string as specified by user (not translated into an RGB integer value).
     * @return String foreground color
     */
    public String GetForeground() {
        return fg;
    }

    /**
     * Sets the foreground color.  May be specified as a CSS color name or as a hex string beginning with #.
     * In the case of a hex string, the value must be a six-digit hex string: two digits each to indicate red,
     * green, and blue, respectively.
     *
     * @param fg The foreground color to be set.
     * @throws IllegalArgumentException if the specified value is not valid
     */
    public void SetForeground(String fg) throws IllegalArgumentException {
        // Unlike bg, "transparent" is not accepted; the value must resolve through
        // ColorDictionary.
        if (fg.trim().equals("")) {
            this.fg = "black";
            IllegalArgumentException e =
                    new IllegalArgumentException(Messages.getString("No value provided for {0}.", "fg")
                                                 + " " + Messages.getString("Will use default value of {0}.", "black"));
            this.AppendToLastMessage(e);
            throw e;
        }
        
        Color fc = ColorDictionary.resolveColor(fg);
        if (fc == null) {
            this.fg = "black";
            IllegalArgumentException e =
                    new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[]{fg, "fg"})
                                                 + " " + Messages.getString("Will use default value of {0} instead.", "black"));
            this.AppendToLastMessage(e);
            throw e;
        } else {
            this.fg = fg;
        }
    }

    /**
     * Returns the internal string representation of the path to the image folder.
     * @return the path to image folder
     */
    public String GetImageFolder() {
        return imagefolder;
    }

    /**
     * Returns the path to the image folder.
     * @return the File instance representing the path to the image folder
     */
    private File GetImageFolderAsFile() {
        if (!imagefolder.equals("")) {
            File result = new File(imagefolder);
            return result;
        } else {
            return null;
        }
    }

    /**
     * Sets the image folder for the resulting equation image.
     * @param imagefolder the path to the directory for storing the image file
     */

    public void SetImageFolder(String imagefolder) {
        // An empty path is accepted and means the working directory. Path separators are allowed;
        // a rejected character leaves the folder empty.
        if (imagefolder.indexOf("*") >= 0 || imagefolder.indexOf("?") >= 0 ||
            imagefolder.indexOf("\"") >= 0 || imagefolder.indexOf("<") >= 0 ||
            imagefolder.indexOf(">") >= 0 || imagefolder.indexOf("|") >= 0) {
            this.imagefolder = "";
            IllegalArgumentException e =
                    new IllegalArgumentException(Messages.getString("A directory path cannot contain any of the following characters:") + "\\n \\t * ? \" < > |"
                                                 + "\n" + Messages.getString("Will use the current directory as the default image folder."));
            this.AppendToLastMessage(e);
            throw e;
        } else {
            this.imagefolder = imagefolder;
        }
    }

    /**
     * Returns the path to the image name. The extension of the image name will be communicated through
     * the image type parameter.
     * @return a string representing the image name
     */
    public String GetImageName() {
        return imagename;
    }

    /**
     * Sets the path and name of the resulting image file.
     * @param imagename the value for the the path and name of the resulting image file
     * @throws IllegalArgumentException if the name is empty or contains invalid characters
     */
    public void SetImageName(String imagename) throws IllegalArgumentException {
        if (imagename.trim().equals("")) {
            this.imagename = "img";
            IllegalArgumentException e =
                    new IllegalArgumentException(Messages.getString("No value provided for {0}.", "imagename")
                                                 + " " + Messages.getString("Will use \"{0}\" as the default image name.", this.imagename));
            this.AppendToLastMessage(e);
            throw e;
        }
        // Separators and ':' are rejected so the name stays a bare file name; the directory comes
        // only from imagefolder.
        if (imagename.indexOf("?") >= 0 || imagename.indexOf("\\") >= 0 ||
            imagename.indexOf("/") >= 0 || imagename.indexOf(":") >= 0 ||
            imagename.indexOf("*") >= 0 || imagename.indexOf("?") >= 0  ||
            imagename.indexOf("\"") >= 0 || imagename.indexOf("<") >= 0 ||
            imagename.indexOf(">") >= 0 || imagename.indexOf("|") >= 0) {

            this.imagename = "img";
            IllegalArgumentException e =
                    new IllegalArgumentException(Messages.getString("A file name cannot contain any of the following characters:") + "\\n \\t \\ / : * ? \" < > |" 
                                                 + "\n" + Messages.getString("Will use \"{0}\" as the default image name.", this.imagename));
            this.AppendToLastMessage(e);
            throw e;
        } else {
            this.imagename = imagename;
        }
    }

    /**
     * Returns the image type, either &quot;gif&quot; or &quot;png&quot;.
     * @return String indicating the image type
     */
    public String GetImageType() {
        return imagetype;
    }

    /**
     * Sets the image type for the resulting equation image.
     * @param imagetype must be either gif or png (not case sensitive)
     * @throws IllegalArgumentException if the specified value is not valid
     */
    public void SetImageType(String imagetype) throws IllegalArgumentException {
        // The check ignores case, but the value is stored as given. An empty or other value stores
        // "gif" and throws.
        if (!"gif".equalsIgnoreCase(imagetype) && !"png".equalsIgnoreCase(imagetype)) {
            if (imagetype.trim().equals("")) {
                this.imagetype = "gif";
                IllegalArgumentException e =
                        new IllegalArgumentException(Messages.getString("No value provided for {0}.", "imagetype")
                                                     + " " + Messages.getString("Will use default value of {0}.", "gif"));
                this.AppendToLastMessage(e);
                throw e;
            } else {
                this.imagetype = "gif";
                IllegalArgumentException e =
                        new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[]{imagetype, "imagetype"})
                                                     + " " + Messages.getString("Will use default value of {0} instead.", "gif"));
                this.AppendToLastMessage(e);
                throw e;
            }
        } else {
            this.imagetype = imagetype;
        }
    }

    /**
     * Returns the license for Equation Composer.
     * @return the license source (path or key string)
     */
    public String GetLicense() {
        return license;
    }

    /**
     * Sets the license for Equation Composer. The argument must be a license file path or a product key string.
     * Using this method results in a call to {@link #checkOutLicense()} to determine if the license is valid or not.
     * 
     * @param license the license file path or product key
     * @throws LicenseException when license cannot be checked out or is invalid
     * @throws StringIndexOutOfBoundsException StringIndexOutOfBoundsException
     */
    public void SetLicense(String license) throws LicenseException, StringIndexOutOfBoundsException {
        // The value is stored before validation, so a rejected license stays in the field and is
        // what SaveOptions writes. Checking out and immediately in validates the license without
        // holding a seat; licenseSrcFound is false on return.
        this.license = license;
        try {
            this.checkOutLicense();
            this.checkInLicense();
        } catch (StringIndexOutOfBoundsException e) {
            this.AppendToLastMessage(e);
            throw e;
        } catch (LicenseException e) {
            this.AppendToLastMessage(e);
            throw e;
        }
    }

    /**
     * Returns the path for the log file.
     * @return the log file path
     */
    public String GetLogFile() {
        if (logfile != null) {
            return logfile.getPath();
        } else {
            return "";
        }
    }

    /**
     * Sets a file location where all logging data will be redirected.
     * @param logfile the path to the logging file
     * @throws IllegalArgumentException if a file is not provided
     */
    public void SetLogFile(String logfile) throws IllegalArgumentException {
        // The path is stored before opening. If opening fails, the path stays set, the streams are
        // unchanged, and the error only goes into the last message. An empty value restores the
        // streams captured when this instance was constructed (unless muted) and then throws.
        if (!logfile.equals("")) { 
            try {
                this.logfile = new File(logfile);
                this.openLogFile(this.logfile);
            } catch (FileNotFoundException e) {
                this.AppendToLastMessage(e);
            }
        } else {
            this.logfile = null;
            if (!this.verbosity.equals("mute")) {
                System.setErr(originalSystemErr);
                System.setOut(originalSystemOut);
            }

            IllegalArgumentException e =
                    new IllegalArgumentException(Messages.getString("The {0} value is empty.", "logfile")
                                                 + " " + Messages.getString("Will use {0}.", "StdErr"));
            this.AppendToLastMessage(e);
            throw e;
        }
    }

    /**
     * Returns the MathML string used to generate the equation image.
     * @return the MathML string
     */
    public String GetMathML() {
        return mathml;
    }

    /**
     * Sets the MathML string for the equation.
     * @param mathml MathML source string to be used to create the equation
     * @throws IllegalArgumentException if the MathML is not specified
     */
    public void SetMathML(String mathml) throws IllegalArgumentException {
        // SetMathML and LoadMathML each clear the other's source, so mathml, mathmlfile and
        // mathMLFound describe only the latest call. A whitespace-only value is stored but counts
        // as missing.
        mathMLFound = false; //assume this until proven otherwise
        mathmlfile = ""; //reset the filename holder
        this.mathml = mathml;

        if (!mathml.trim().equals("")) {
            mathMLFound = true;
        } else {
            IllegalArgumentException e =
                    new IllegalArgumentException(Messages.getString("No value provided for {0}.", "mathml"));
            this.AppendToLastMessage(e);
            throw e;
        }
    }

    /**
     * Loads the MathML for the equation from a file.
     * @param mathmlfile the path to the file which contains the MathML
     * @throws IllegalArgumentException if a MathML file is not found
     * @throws IOException if there are errors in handling the mathml file
     */
    public void LoadMathML(String mathmlfile) throws IllegalArgumentException, IOException {
        mathMLFound = false; //assume this until proven otherwise
        this.mathml = "";    //reset the mathml string

        if (!mathmlfile.equals("")) {
            File mathMLFile = new File(mathmlfile);
            if (!mathMLFile.exists()) {
                IllegalArgumentException e =
                        new IllegalArgumentException(Messages.getString("\"{0}\" is not an existing file.", mathMLFile.toString()));
                this.AppendToLastMessage(e);
                throw e;
            } else {
                try {
                    FileInputStream fis = new FileInputStream(mathmlfile);
                    try {
                        // The buffer is sized from available() and filled by reading until it is
                        // full or the stream ends. The bytes are decoded as UTF-8.
                        int x = fis.available();
                        byte b[] = new byte[x];
                        int n = 0;
                        while (n < x) {
                            int r = fis.read(b, n, x - n);
                            if (r < 0) {
                                break;
                            }
                            n += r;
                        }
                        // mathmlfile is set only after a successful read.
                        this.mathmlfile = mathmlfile;
                        this.mathml = new String(b, 0, n, "UTF-8");

                        mathMLFound = true;
                    } finally {
                        fis.close();
                    }
                } catch (FileNotFoundException e) {
                    this.AppendToLastMessage(Messages.getString("{0} file not found","mathml"));
                    throw e;
                } catch (IOException e) {
                    this.AppendToLastMessage("IO Exception");
                    throw e;
                }
            }
        } else {
            IllegalArgumentException e =
                    new IllegalArgumentException(Messages.getString("No value provided for {0}.", "mathmlfile"));
            this.AppendToLastMessage(e);
            throw e;
        }
    }
    
    /**
     * Returns the padding around the border of the equation image. The value is measured in pixels.
     * @return the padding value
     */
    public int GetPadding() {
        return padding;
    }
    
    /**
     * Sets the padding around the equation image. The value must be a non-negative integer.
     * @param padding the padding value for the image
     * @throws IllegalArgumentException if the specified value is not a non-negative integer
     */
    public void SetPadding(int padding) throws IllegalArgumentException {
        if (padding < 0) {
            this.padding = 0;
            IllegalArgumentException e =
                    new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[]{"" + padding, "padding"})
                                                 + " " + Messages.getString("Will use default value of {0} instead.", "0"));
            this.AppendToLastMessage(e);
            throw e;
        } else {
            this.padding = padding;
        }
    }

    /**
     * Sets the padding around the equation image.
     * @param padding the value for the padding around the resulting image
     * @throws NumberFormatException if the string is not an integer
     * @throws IllegalArgumentException if the string cannot be converted to a non-negative integer
     */
    private void SetPaddingAsString(String padding) throws NumberFormatException, IllegalArgumentException {
        if (padding.trim().equals("")) {
            this.padding = 0;
            IllegalArgumentException e =
                    new IllegalArgumentException(Messages.getString("No value provided for {0}.", "padding")
                                                 + " " + Messages.getString("Will use default value of {0}.", "0"));
            this.AppendToLastMessage(e);
            throw e;
        }

        try {
            this.SetPadding(Integer.parseInt(padding));
        } catch (NumberFormatException e) {
            this.padding = 0;
            this.AppendToLastMessage(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[]{"" + padding, "padding"})
                                                     + " " + Messages.getString("Will use default value of {0} instead.", "0"));
            throw e;
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Returns the base font point size for the equation.
     * @return the base font point size
     */
    public int GetPointSize() {
        return pointsize;
    }

    /**
     * Sets the base font point size, which is used to scale the equation image.
     * @param pointsize the base font point size for the image
     * @throws IllegalArgumentException if the specified value is not a positive integer
     */
    public void SetPointSize(int pointsize) throws IllegalArgumentException {
        // Zero is rejected here, unlike padding and breakwidth, where 0 is valid.
        if (pointsize <= 0) {
            this.pointsize = 12;
            IllegalArgumentException e =
                    new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[]{"" + pointsize, "pointsize"})
                                                 + " " + Messages.getString("Will use default value of {0} instead.", "12"));
            this.AppendToLastMessage(e);
            throw e;
        } else {
            this.pointsize = pointsize;
        }
    }

    /**
     * Sets the base font point size, which is used to scale the equation image.
     * @param pointsize the value for the base point size
     * @throws NumberFormatException if the string is not an integer
     * @throws IllegalArgumentException if the string cannot be converted to a positive integer
     */
    private void SetPointSizeAsString(String pointsize) throws NumberFormatException, IllegalArgumentException {
        if (pointsize.trim().equals("")) {
            this.pointsize = 12;
            IllegalArgumentException e =
                    new IllegalArgumentException(Messages.getString("No value provided for {0}.", "pointsize")
                                                 + " " + Messages.getString("Will use default value of {0}.", "12"));
            this.AppendToLastMessage(e);
            throw e;
        }
        
        try {
            this.SetPointSize(Integer.parseInt(pointsize));
        } catch (NumberFormatException e) {
            this.pointsize = 12;
            this.AppendToLastMessage(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[]{"" + pointsize, "pointsize"})
                                                     + " " + Messages.getString("Will use default value of {0} instead.", "12"));
            throw e;
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Returns true if the antialiasing is used for FontBroker, and false otherwise.
     * @return true if fonts are antialiased, and false otherwise
     */
    public boolean GetUseAntialias() {
        return FontBroker.isAntialiasingEnabled();
    }

    /**
     * Sets if the antialiasing is used for FontBroker.
     * @param b true if fonts are antialiased, and false otherwise
     */
    public void SetUseAntialias(boolean b) {
        FontBroker.setAntialiasingEnabled(b); 
    }

    /**
     * Returns the level of verbosity of the processing messages.
     * @return the verbosity string
     */
    public String GetVerbosity() {
        return verbosity;
    }

    /**
     * Sets the level of verbosity of the processing messages. Valid values are
     * mute (no messages displayed) or normal (basic messages are displayed) or debug (all messages displayed).
     * <p>
     * Here are the definitions for the accepted levels:
     *    <ul>
     *    <li>mute - no processing errors or messages are displayed
     *    <li>normal - only the major processing messages get displayed
     *    <li>debug - all processing messages are displayed
     *    </ul>
     * @param verbosity the value for the messaging level
     * @throws IllegalArgumentException if the string is not a recognized level
     */
    public void SetVerbosity(String verbosity) throws IllegalArgumentException {
        // Verbosity is reset to "normal" first, so an empty or unrecognized value leaves "normal".
        // Values are case-sensitive: "Mute" is rejected.
        this.verbosity = "normal";

        if (verbosity.equals("mute")) {
            this.verbosity = verbosity;

            // Under "mute", System.out and System.err write into a buffer that nothing keeps, so
            // all output in the JVM from then on is discarded.
            ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
            java.io.PrintStream ps = new java.io.PrintStream(bytestream, true);
            System.setErr(ps);
            System.setOut(ps);
        } else if (verbosity.equals("normal") ||
                   verbosity.equals("debug") ) {
            
            this.verbosity = verbosity;

            if (this.logfile == null) {
                System.setErr(originalSystemErr);
                System.setOut(originalSystemOut);
            } else {
                try {
                    // The log is reopened in append mode, so lines already written survive, unlike
                    // openLogFile, which truncates.
                    OutputStream os = new BufferedOutputStream(new FileOutputStream(this.logfile, true));
                    java.io.PrintStream ps = new java.io.PrintStream(os, true);
                    if (System.err != originalSystemErr) {
                        System.err.close();
                    }
                    System.setErr(ps);
                    System.setOut(ps);
                } catch (FileNotFoundException e) {
                    AppendToLastMessage(e);
                }
            }


        } else if (verbosity.trim().equals("")) {
            if (this.logfile == null) {
                System.setErr(originalSystemErr);
                System.setOut(originalSystemOut);
            } else {
                try {
                    OutputStream os = new BufferedOutputStream(new FileOutputStream(this.logfile, true));
                    java.io.PrintStream ps = new java.io.PrintStream(os, true);
                    System.setErr(ps);
                    System.setOut(ps);
                } catch (FileNotFoundException e) {
                    AppendToLastMessage(e);
                }
            }

            IllegalArgumentException e =
                    new IllegalArgumentException(Messages.getString("No value provided for {0}.", "verbosity")
                                                 + " " + Messages.getString("Will use default value of {0}.", this.verbosity));
            this.AppendToLastMessage(e);
            throw e;
        } else {
            if (this.logfile == null) {
                System.setErr(originalSystemErr);
                System.setOut(originalSystemOut);
            } else {
                 try {
                     OutputStream os = new BufferedOutputStream(new FileOutputStream(this.logfile, true));
                     java.io.PrintStream ps = new java.io.PrintStream(os, true);
                     System.setErr(ps);
                     System.setOut(ps);
                 } catch (FileNotFoundException e) {
                     AppendToLastMessage(e);
                 }
            }

            IllegalArgumentException e =
                    new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[]{verbosity, "verbosity"})
                                                 + " " + Messages.getString("Will use default value of {0} instead.", this.verbosity));
            this.AppendToLastMessage(e);
            throw e;
        }
    }

    public void ReadOptions(String readoptions) throws Exception {
        // An empty name does nothing. readoptions is recorded only when the file exists.
        if (!readoptions.equals("")) {
            readOptionsFile  = new File(readoptions);
            if (!readOptionsFile.exists()) {         
                IllegalArgumentException e =
                    new IllegalArgumentException(Messages.getString("\"{0}\" is not an existing file.", readOptionsFile.toString()));
                this.AppendToLastMessage(e);
                throw e;
            } else {
                this.readoptions = readoptions;
                this.readXML(readOptionsFile);
            }
        }
    } 

    public void SaveOptions(String saveoptions) throws Exception {
        // An empty name does nothing. Errors are appended, not thrown.
        if (!saveoptions.equals("")) {
            try {
                saveOptionsFile = new File(saveoptions);
                this.saveoptions = saveoptions;             
                this.writeXML(saveOptionsFile);
            } catch (Exception e) {
                this.AppendToLastMessage(e);
            }
        } 
    } 

    //--------------------------
    //   The Inner VisitorClasses
    //--------------------------

    private class VerbosityVisitor extends CVisitor {
        
        /**
         * Elements are handled only until a second element named "options" has been seen;
         * everything after that is ignored.
         */
        int optionsTagCount = 0;
        
        public VerbosityVisitor() {
        }
        
        public boolean DoElementNode(CHTMLElementNode node, CHTMLNode next) {
            String[] name = new String[]{""};
            node.GetNameWithoutNamespace(name);

            if (optionsTagCount < 2) {
                try {
                    if (name[0].equalsIgnoreCase("options")) {
                        optionsTagCount++;                       
                    } else if (name[0].equalsIgnoreCase("verbosity")) {
                        if (EquationComposer.this.existingOptionsHT != null) {
                            if (EquationComposer.this.existingOptionsHT.get("verbosity") == null) {
                                // Errors are dropped because OptionsVisitor applies verbosity
                                // again later and reports them.
                                EquationComposer.this.SetVerbosity(this.getOptionContent(node));
                            }
                        } else {
                            EquationComposer.this.SetVerbosity(this.getOptionContent(node));
                        }
                    }  
                } catch (IllegalArgumentException e) {
                    EquationComposer.this.ClearLastMessage();
                }
            }
            
            return true;
        }

        /**
         * Returns the first child only when it is a text node, untrimmed. An empty element, or one
         * whose first child is an element, yields "", which the setters treat as a missing value.
         * " png " fails SetImageType because it is not trimmed.
         */
        private String getOptionContent(CHTMLElementNode node) {
            String option = "";
            CHTMLNode child = node.GetFirst();
            if (child != null) {
                if (child instanceof CHTMLTextNode) {
                    option = ((CHTMLTextNode)child).GetText();
                }
            }
            return option;
        }        
    }

    private class LogFileVisitor extends CVisitor {
        
        int optionsTagCount = 0;
        
        public LogFileVisitor() {
        }
        
        public boolean DoElementNode(CHTMLElementNode node, CHTMLNode next) {
            String[] name = new String[]{""};
            node.GetNameWithoutNamespace(name);

            if (optionsTagCount < 2) {
                try {
                    if (name[0].equalsIgnoreCase("options")) {
                        optionsTagCount++;                   
                    } else if (name[0].equalsIgnoreCase("logfile")) {
                        if (EquationComposer.this.existingOptionsHT != null) {
                            if (EquationComposer.this.existingOptionsHT.get("logfile") == null) {
                                // This is the only place where the options file's logfile is
                                // applied.
                                EquationComposer.this.SetLogFile(this.getOptionContent(node));
                            }
                        } else {
                            EquationComposer.this.SetLogFile(this.getOptionContent(node));
                        }
                    }
                } catch (NumberFormatException e) {
                    EquationComposer.this.ShowError(EquationComposer.this.GetLastMessage());
                    EquationComposer.this.ClearLastMessage();
                } catch (IllegalArgumentException e) {
                    EquationComposer.this.ShowError(EquationComposer.this.GetLastMessage());
                    EquationComposer.this.ClearLastMessage();
                }
            }

            return true;
        }

        private String getOptionContent(CHTMLElementNode node) {
            String option = "";
            CHTMLNode child = node.GetFirst();
            if (child != null) {
                if (child instanceof CHTMLTextNode) {
                    option = ((CHTMLTextNode)child).GetText();
                }
            }
            return option;
        }        
    }

    private class OptionsVisitor extends CVisitor {
       
        int optionsTagCount = 0;
        
        public OptionsVisitor() {
        }
        
        public boolean DoElementNode(CHTMLElementNode node, CHTMLNode next) {
            String[] name = new String[]{""};
            node.GetNameWithoutNamespace(name);

            if (optionsTagCount < 2) {
                try {
                    if (name[0].equalsIgnoreCase("options")) {
                        optionsTagCount++;                        
                    } else if (name[0].equalsIgnoreCase("license")) {
                        if (EquationComposer.this.existingOptionsHT != null) {
                            if (EquationComposer.this.existingOptionsHT.get("license") == null) {
                                // Mirrors the command line: SetLicense checks in again, so the
                                // checkout that follows is what holds the seat and leaves
                                // licenseSrcFound true.
                                EquationComposer.this.SetLicense(this.getOptionContent(node));
                                EquationComposer.this.checkOutLicense(); //checks out the license here if called from XML
                            }
                        } else {
                            EquationComposer.this.SetLicense(this.getOptionContent(node));
                            EquationComposer.this.checkOutLicense(); //checks out the license here if called from XML
                        }
                    } else if (name[0].equalsIgnoreCase("verbosity")) {
                        if (EquationComposer.this.existingOptionsHT != null) {
                            if (EquationComposer.this.existingOptionsHT.get("verbosity") == null) {
                                EquationComposer.this.SetVerbosity(this.getOptionContent(node));
                            }
                        } else {
                            EquationComposer.this.SetVerbosity(this.getOptionContent(node));
                        }
                    } else if (name[0].equalsIgnoreCase("imagefolder")) {
                        if (EquationComposer.this.existingOptionsHT != null) {
                            if (EquationComposer.this.existingOptionsHT.get("imagefolder") == null) {
                                EquationComposer.this.SetImageFolder(this.getOptionContent(node));
                            }
                        } else {
                            EquationComposer.this.SetImageFolder(this.getOptionContent(node));
                        }
                    } else if (name[0].equalsIgnoreCase("imagename")) {
                        if (EquationComposer.this.existingOptionsHT != null) {
                            if (EquationComposer.this.existingOptionsHT.get("imagename") == null) {
                                EquationComposer.this.SetImageName(this.getOptionContent(node));
                            }
                        } else {
                            EquationComposer.this.SetImageName(this.getOptionContent(node));
                        }
                    } else if (name[0].equalsIgnoreCase("imagetype")) {
                        if (EquationComposer.this.existingOptionsHT != null) {
                            if (EquationComposer.this.existingOptionsHT.get("imagetype") == null) {
                                EquationComposer.this.SetImageType(this.getOptionContent(node));
                            }
                        } else {
                            EquationComposer.this.SetImageType(this.getOptionContent(node));
                        }
                    } else if (name[0].equalsIgnoreCase("imgtype")) {
                        if (EquationComposer.this.existingOptionsHT != null) {
                            // Aliases are checked against the canonical key, so "imgtype" defers
                            // to a command-line -imagetype.
                            if (EquationComposer.this.existingOptionsHT.get("imagetype") == null) {
                                EquationComposer.this.SetImageType(this.getOptionContent(node));
                            }
                        } else {
                            EquationComposer.this.SetImageType(this.getOptionContent(node));
                        }
                    } else if (name[0].equalsIgnoreCase("background")) {
                        if (EquationComposer.this.existingOptionsHT != null) {
                            if (EquationComposer.this.existingOptionsHT.get("bg") == null) {
                                EquationComposer.this.SetBackground(this.getOptionContent(node));
                            }
                        } else {
                            EquationComposer.this.SetBackground(this.getOptionContent(node));
                        }
                    } else if (name[0].equalsIgnoreCase("bg")) {
                        if (EquationComposer.this.existingOptionsHT != null) {
                            if (EquationComposer.this.existingOptionsHT.get("bg") == null) {
                                EquationComposer.this.SetBackground(this.getOptionContent(node));
                            }
                        } else {
                            EquationComposer.this.SetBackground(this.getOptionContent(node));
                        }
                    } else if (name[0].equalsIgnoreCase("foreground")) {
                        if (EquationComposer.this.existingOptionsHT != null) {
                            if (EquationComposer.this.existingOptionsHT.get("fg") == null) {
                                EquationComposer.this.SetForeground(this.getOptionContent(node));
                            }
                        } else {
                            EquationComposer.this.SetForeground(this.getOptionContent(node));
                        }
                    } else if (name[0].equalsIgnoreCase("fg")) {
                        if (EquationComposer.this.existingOptionsHT != null) {
                            if (EquationComposer.this.existingOptionsHT.get("fg") == null) {
                                EquationComposer.this.SetForeground(this.getOptionContent(node));
                            }
                        } else {
                            EquationComposer.this.SetForeground(this.getOptionContent(node));
                        }
                    } else if (name[0].equalsIgnoreCase("pointsize")) {
                        if (EquationComposer.this.existingOptionsHT != null) {
                            if (EquationComposer.this.existingOptionsHT.get("pointsize") == null) {
                                EquationComposer.this.SetPointSizeAsString(this.getOptionContent(node));
                            }
                        } else {
                            EquationComposer.this.SetPointSizeAsString(this.getOptionContent(node));
                        }
                    } else if (name[0].equalsIgnoreCase("size")) {
                        if (EquationComposer.this.existingOptionsHT != null) {
                            if (EquationComposer.this.existingOptionsHT.get("pointsize") == null) {
                                EquationComposer.this.SetPointSizeAsString(this.getOptionContent(node));
                            }
                        } else {
                            EquationComposer.this.SetPointSizeAsString(this.getOptionContent(node));
                        }
                    } else if (name[0].equalsIgnoreCase("dpi")) {
                        if (EquationComposer.this.existingOptionsHT != null) {
                            if (EquationComposer.this.existingOptionsHT.get("dpi") == null) {
                                EquationComposer.this.SetDPIAsString(this.getOptionContent(node));
                            }
                        } else {
                            EquationComposer.this.SetDPIAsString(this.getOptionContent(node));
                        }
                    } else if (name[0].equalsIgnoreCase("breakwidth")) {
                        if (EquationComposer.this.existingOptionsHT != null) {
                            if (EquationComposer.this.existingOptionsHT.get("breakwidth") == null) {
                                EquationComposer.this.SetBreakWidthAsString(this.getOptionContent(node));
                            }
                        } else {
                            EquationComposer.this.SetBreakWidthAsString(this.getOptionContent(node));
                        }
                    } else if (name[0].equalsIgnoreCase("padding")) {
                        if (EquationComposer.this.existingOptionsHT != null) {
                            if (EquationComposer.this.existingOptionsHT.get("padding") == null) {
                                EquationComposer.this.SetPaddingAsString(this.getOptionContent(node));
                            }
                        } else {
                            EquationComposer.this.SetPaddingAsString(this.getOptionContent(node));
                        }
                    } else if (name[0].equalsIgnoreCase("fontmapping")) {
                        if (EquationComposer.this.existingOptionsHT != null) {
                            if (EquationComposer.this.existingOptionsHT.get("fontmapping") == null) {
                                EquationComposer.this.SetFontMapping(this.getOptionContent(node));
                            }
                        } else {
                            EquationComposer.this.SetFontMapping(this.getOptionContent(node));
                        } 
                    } else if (name[0].equalsIgnoreCase("charmap")) {
                        if (EquationComposer.this.existingOptionsHT != null) {
                            if (EquationComposer.this.existingOptionsHT.get("charmap") == null) {
                                EquationComposer.this.SetCharMap(this.getOptionContent(node));
                            }
                        } else {
                            EquationComposer.this.SetCharMap(this.getOptionContent(node));
                        }
                    } else if (name[0].equalsIgnoreCase("opdict")) {
                        if (EquationComposer.this.existingOptionsHT != null) {
                            if (EquationComposer.this.existingOptionsHT.get("opdict") == null) {
                                EquationComposer.this.SetOperatorDictionary(this.getOptionContent(node));
                            }
                        } else {
                            EquationComposer.this.SetOperatorDictionary(this.getOptionContent(node));
                        } 
                    }

                } catch (NumberFormatException e) {
                    // A failure skips only this element; the remaining elements are still handled.
                    EquationComposer.this.ShowError(EquationComposer.this.GetLastMessage());
                    EquationComposer.this.ClearLastMessage();
                } catch (IllegalArgumentException e) {
                    EquationComposer.this.ShowError(EquationComposer.this.GetLastMessage());
                    EquationComposer.this.ClearLastMessage();
                } catch (LicenseException e) {
                    EquationComposer.this.ShowError(EquationComposer.this.GetLastMessage());
                    EquationComposer.this.ClearLastMessage();
                } catch (Exception e) {
                    EquationComposer.this.ShowError(EquationComposer.this.GetLastMessage());
                    EquationComposer.this.ClearLastMessage();
                }
            }

            return true;
        }
        
        private String getOptionContent(CHTMLElementNode node) {
            String option = "";
            CHTMLNode child = node.GetFirst();
            if (child != null) {
                if (child instanceof CHTMLTextNode) {
                    option = ((CHTMLTextNode)child).GetText();
                }
            }
            return option;
        }
    }
}
