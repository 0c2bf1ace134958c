/*
 * Starts the wizard application and turns the user's form settings into one conversion run. main
 * builds the frame object, a Handler, a Scanner and empty option holders, then checks the license
 * Key. Only when the status allows does it create the PublisherFrame that holds the form. start
 * reads the form into UIOptions and ScannerOptions, then runs processInput, processMacros,
 * processOutput and processImages in that order. Each step reports through the shared procErrs
 * handler. Scanning only begins if no error was recorded. The steps must keep their order because
 * processImages depends on the doImages flag and output handler that processOutput sets.
 */
package welmefen.wizard;

import com.telberen.koij.SystemInfo;

import java.awt.Dialog;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.swing.JOptionPane;

import welmefen.app.Handler;
import welmefen.license.ExpiredFrame;
import welmefen.license.Key;
import welmefen.license.KeyInputDialog;
import welmefen.resources.Messages;
import welmefen.util.ApplicationInfo;
import welmefen.util.ErrorHandler;
import welmefen.util.OutputHandler;
import welmefen.util.VersionInfo;

/*
 * Publisher 
 * 
 * main class for app 
 *
 */
public class Publisher extends java.awt.Frame {
    private static final long serialVersionUID = 1L;
    /**
     * Main form window; it is assigned only on the accepted license branch of main, so it stays
     * null otherwise.
     */
    private PublisherFrame pf;
    /**
     * These three are filled in by main rather than a constructor, and start passes sopts and
     * uiopts through every processing step.
     */
    private ScannerOptions sopts;
    private UIOptions uiopts;
    private Scanner scanner;

    private String storedHelpPath;

    /**
     * Error sink for one start call; it is recreated on each call, and every process step prints
     * to it so that start can test errorOccurred afterwards.
     */
    private ErrorHandler procErrs;
    /**
     * Static because main is static and stores the status before any frame exists.
     */
    private static int licenseStatus;
    /**
     * Created when the class loads, so main can query the license before building any window.
     */
    private static Key k = new Key();

    /**
     * Builds the collaborators in a fixed order, decides from the license status which window to
     * show, and finally copies the key string into the scanner options.
     */
    public static void main(String[] argv) {
        Publisher p = new Publisher();
        Handler h = new Handler();    // sets up the handlers before the license key is checked
        h.setParameters( p, null );

        // The scanner keeps the handler built just above, so it exists whether or not the license
        // is accepted.
        p.scanner = new Scanner( h );
        p.sopts = new ScannerOptions();
        p.uiopts = new UIOptions();


        VersionInfo.setWebEQVersionInfo(0); // Define WebEQ version for internal use

        // Only status 2 leads to the main frame; every other value falls to the default branch.
        licenseStatus = k.getLicenseStatus();
        switch ( licenseStatus ){
            case 2:
                // Eval keys only record the eval flag and the expiration text; the licensee name,
                // org and key are not copied in this branch.
                if ( k.isEvalEdition() ) {
                    ApplicationInfo.setEvalEdition(true);
                    ApplicationInfo.setExpirationDate( k.getEvalString() );
                } else {
                    // The dialog appears only when both name and org are empty; if either has text
                    // it is skipped.
                    if ( k.getNameString().length() == 0 && k.getOrgString().length() == 0 ){
                        // if nothing registered yet, pop up modal dialog to get licensee info
                        Dialog d = new KeyInputDialog( new Frame(), k, k.getKeyString() );
                        d.setLocation( 200, 200 ); // arbitrary
                        d.setVisible( true );
                    }
                    // for first time; or if info changed on dialog, do this
                    ApplicationInfo.setLicenseeName( k.getNameString() );
                    ApplicationInfo.setLicenseeOrg( k.getOrgString() );
                    ApplicationInfo.setRegistrationKey( k.getKeyString() );
                }

                // The command-line arguments go to the frame unchanged.
                p.pf = new PublisherFrame(p, argv);    // main frame

                break;

            // For any status other than 2 no PublisherFrame is made, so pf stays null.
            default:
                ExpiredFrame ef = new ExpiredFrame();
                ef.setVisible(true);
        }

        // now finish setting up the scanner options
        p.sopts.setKeyString( k.getKeyString() );
    }


    /**
     * Runs one conversion: it reads the form, validates the output name, runs the four process
     * steps, and then scans only if procErrs recorded no error.
     */
    public void start() {
        procErrs = new ErrorHandler(pf, 10, 80);
        // create procErrs above here, in case the getFields call wants to report any problems.
        try {
            // Fills both option objects from the form; a ParameterException thrown here skips all
            // processing.
            pf.getFields(uiopts, sopts);

            // Header declarations MATH_STYLESHEET_NAMESPACE (4) and MOZILLA_NAMESPACE (1) need a
            // file name ending in "xml", so for example "eq.html" is rejected with a dialog before
            // anything is read.
            if( (sopts.getHeaderDeclaration() == ScannerOptions.MATH_STYLESHEET_NAMESPACE ||
                sopts.getHeaderDeclaration() == ScannerOptions.MOZILLA_NAMESPACE)
                && ( uiopts.outfile != null /*if outfile is null, its being sent to the TextArea for save*/ )
                && !uiopts.outfile.endsWith("xml") ) {
                String message = Messages.getString("You must save the output as a XML file.");
                JOptionPane.showMessageDialog(pf, message,
                    Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
                return;
            }
        } catch(ParameterException pex) {
            // The handler is closed right after printing so the message shows before returning.
            procErrs.println(pex.toString());
            procErrs.close();
            return;
        }

        // processOutput must run before processImages, which reads the doImages flag it sets.
        processInput(uiopts, sopts);
        processMacros(uiopts, sopts);
        processOutput(uiopts, sopts);
        processImages(uiopts, sopts);
        procErrs.close();
        // procErrs is closed first, so any output is flushed before the test decides whether to
        // stop.
        if (procErrs.errorOccurred())
            return;

        // make visible after any errors, otherwise viewer's console will hide
        // messages and user will assume we gave up w/o a msg
        if (!sopts.getOut().isFileOutput())
            sopts.getOut().setVisible(true);

        // Errors during scanning go to a separate handler built from the user's error file;
        // procErrs only covers setup.
        sopts.setErr(
            new ErrorHandler(uiopts.errorfile, pf));

        // By this point in, out, err, macro definitions and image paths are all set on sopts.
        scanner.process(sopts);
    } // start




    /**
     * Sets the scanner's Reader from either the source URL or the text typed on screen; the URL
     * wins when both are given.
     */
    private void processInput(UIOptions uiopts, ScannerOptions sopts) {
        // With neither source, no Reader is set and the alert goes to procErrs.
        if( uiopts.srcfile == null && uiopts.eq == null ) {
            procErrs.println(Messages.getString("Alert: you must either specify source file or input from screen"));
            return;
        }

        if (uiopts.srcfile != null) {
            try {
                BufferedReader in = null;
                try{
                    in = new BufferedReader(new InputStreamReader( uiopts.srcfile.openStream(),"UTF-8"));
                }catch (UnsupportedEncodingException ex){
                    // Need to catch exception in case UTF-8 is not supported by the JVM.
                    // Unlikely, but just in case.
                    in = new BufferedReader(new InputStreamReader( uiopts.srcfile.openStream()));
                }
                // The reader is handed to the options open; processInput never closes it.
                sopts.setIn(in);
            } catch (Exception ex) {
                // Any failure opening the URL, including an I/O error, prints the file part of the
                // URL and stops this step.
                procErrs.println(Messages.getString("Bad source file:"));
                procErrs.println();
                procErrs.println(uiopts.srcfile.getFile());
                procErrs.close();
                return;
            }
        } else {
            // Reader can be a file on web or entered input string
            sopts.setIn(new StringReader(uiopts.eq));
        }
    }


    /**
     * Loads the whole macro file as UTF-8 text into macroDefs, with trailing line breaks removed;
     * with no macro file set, macroDefs stays null.
     */
    private void processMacros(UIOptions uiopts, ScannerOptions sopts) {
        // Reset first so a macro file from an earlier run does not carry over.
        sopts.setMacroDefs( null );

        // A null or empty path means no macros.
        if( uiopts.macrofile != null && uiopts.macrofile.length() > 0 ) {
            // build macrokeys string
            InputStream min = null;
            String macro_string = "";

            try {
                min = new FileInputStream( uiopts.macrofile );
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                int len;
                // Reads in 1024-byte chunks until read returns -1.
                while( true ){
                    try{
                        len = min.read(buffer);
                        if (len == -1)
                            break;
                        bytes.write(buffer, 0, len);
                    }catch( IOException ex ){
                        // A read error keeps the bytes read so far and stops the loop; the partial
                        // text is still used.
                        procErrs.println( ex.getMessage() );
                        break;
                    }
                }
                // Bytes are decoded only after the whole file is collected, so a multi-byte
                // character split across two chunks still decodes.
                macro_string = bytes.toString("UTF-8");

            } catch( Exception ex ) {
                // Reached when the file cannot be opened, for example when it does not exist.
                procErrs.println( Messages.getString("Bad macro file:") + uiopts.macrofile );
                procErrs.close();
                return;
            } finally {
                try{
                    // Close failures are ignored; the text has already been decoded.
                    if( min != null) min.close();
                }catch( IOException ee ){
                }
            }

            // strip trailing new line char (if any)
            try{
                // Removes '\n' and '\r' from the end, for example "a\r\n" becomes "a\r" and then
                // "a"; an empty file, or one holding only line breaks, makes charAt(-1) throw and
                // is reported below.
                int len = macro_string.length() - 1;
                char last = macro_string.charAt( len );
                while( last == '\n' || last == '\r' ){
                    macro_string = macro_string.substring( 0, len );
                    len--;
                    last = macro_string.charAt( len );
                }
            }catch( Exception e ){
                // An empty macro file ends up here rather than being treated as having no macros.
                procErrs.println( Messages.getString("problem with macro file:") + uiopts.macrofile );
                procErrs.close();
                return;
            }

            // Only reached when the text holds at least one non-line-break character.
            sopts.setMacroDefs( macro_string );
        }

    }

    /**
     * processOutput
     */
    private void processOutput( UIOptions uiopts, ScannerOptions sopts ) {

        // A null outfile gives an output handler that is not file output; start later makes that
        // viewer visible.
        sopts.setOut(new OutputHandler(uiopts.outfile, pf));

        // Warn that raw unicode output may not show in the text area
        if( !sopts.getOut().isFileOutput() && sopts.getUnicode() == 2 ){
            // Unicode mode 2 warns only when writing to the on-screen text area, not to a file.
            String message = Messages.getString("The TextArea may not show some raw unicode characters.");
            JOptionPane.showMessageDialog(pf, message,
                Messages.getString("Warning"), JOptionPane.WARNING_MESSAGE);

        }

	// Choose what to write from the output type
        String outtypelc = uiopts.outtype.toLowerCase();
        // Matching is case-insensitive on the lowercased name, and the "mathml" test comes first,
        // so a type containing both "mathml" and "applet" takes the MathML branch; other names
        // leave both flags as they were.
        if( outtypelc.indexOf("mathml") != -1 ){
            sopts.setDoMathML( true );
            sopts.setWriteAppletTags( false );
        }else if( outtypelc.indexOf("applet") != -1 ){
            sopts.setWriteAppletTags( true );
        }else if( outtypelc.equals("images only") ){
            sopts.setWriteAppletTags( false );
            sopts.setDoMathML( false );
        }

        // Images are produced only for "images only" or types beginning "applets with".
        boolean di = ( outtypelc.equals("images only") || outtypelc.startsWith("applets with") );
        sopts.setDoImages( di );
        // An image type of "none" cannot be used for images, so png is chosen instead.
        if( sopts.getDoImages() == true && sopts.getImgType().equals("none") ){
            sopts.setImgType( "png" );
        }

    }



    /**
     * processImages
     */
    private void processImages( UIOptions uiopts, ScannerOptions sopts ) {
	// When images are on, this splits the output path into a directory and a base name, checks and
	// creates the optional user image subdirectory, and strips the extension from the base name.
	if( sopts.getDoImages() ){

            if( uiopts.outfile != null ){
                // For "out/page.html" with "/" as the separator, last is 3, so the base is
                // "page.html" and the dir is "out/"; with no separator, last is -1, so the dir is
                // "".
                int last = uiopts.outfile.lastIndexOf( ApplicationInfo.FILE_SEPARATOR );
                try{
                    sopts.setDefaultImgBase( uiopts.outfile.substring( last + 1 ));
                    sopts.setDefaultImgDir( uiopts.outfile.substring( 0, last + 1 ));
                }catch( StringIndexOutOfBoundsException e ){}
            }else{
                // Output to the text area uses "untitled"; that name has no '.', so the extension
                // step below sets both defaults to null.
                sopts.setDefaultImgBase( "untitled" );
                sopts.setDefaultImgDir( "./" );
            }

	    // The user image dir is processed only when it is non-empty.
	    if( sopts.getUserImgDir() != null && !sopts.getUserImgDir().equals("") ){

                // Sanitize userImgDir
                if( !sopts.getUserImgDir().endsWith( ApplicationInfo.FILE_SEPARATOR )){
                    // Makes sure the dir ends with a separator, for example "img" becomes "img/".
                    String tmp = sopts.getUserImgDir();
                    tmp += ApplicationInfo.FILE_SEPARATOR;
                    sopts.setUserImgDir( tmp );
                }

                // A user dir that repeats the output dir is made relative, for example "out/img/"
                // under "out/" becomes "img/".
                if( sopts.getDefaultImgDir().length() > 0 && sopts.getUserImgDir().startsWith( sopts.getDefaultImgDir() )){
                    String tmp = sopts.getUserImgDir().substring( sopts.getDefaultImgDir().length() );
                    sopts.setUserImgDir( tmp );
                }
                else {
                    boolean isdrive = false;
                    try{
                        String ostype = SystemInfo.OS_NAME;
                        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

                        // Detects a Windows or OS/2 drive path such as "C:\..."; a path shorter
                        // than three characters throws and is treated as no drive.
                        isdrive = ( abc.indexOf( sopts.getUserImgDir().toUpperCase().charAt( 0 )) != -1 &&
                            sopts.getUserImgDir().charAt(1) == ':' &&
                            ApplicationInfo.FILE_SEPARATOR.charAt(0) == sopts.getUserImgDir().charAt(2) &&
                            ( ostype.startsWith( "windows" ) || ostype.startsWith( "os/2" ) ));
                    }catch( StringIndexOutOfBoundsException soobe ){
                        isdrive = false;
                    }

                    // Absolute paths, whether a drive path or one starting with the separator, are
                    // rejected because the image dir has to be under the output dir.
                    if( isdrive || ApplicationInfo.FILE_SEPARATOR.charAt(0) == sopts.getUserImgDir().charAt(0) ){
                        procErrs.println( Messages.getString("The Image directory must be a subdirectory of the output file directory." ));
                        procErrs.close();
                        return;
                    }
                }

                // The userImgDir is a relative directory and must be a subdirectory
                // of the out directory. If it doesn't exist, create it. Once the dir
                // exists, append userImgDir to defaultImgDir.

                // Check if the directory exists, if not create it.
                File newdir = new File( sopts.getDefaultImgDir() + sopts.getUserImgDir() );
                // An existing path is accepted only if it is a directory; a missing one is created
                // with mkdir, which makes just the last level.
                if( newdir.exists() ){
                    if( !newdir.isDirectory() ){
                        procErrs.print( Messages.getString("The Image Dir. option must be a directory.") );
                        procErrs.close();
                        return;
                    }
                    String tmp = sopts.getDefaultImgDir() + sopts.getUserImgDir();
                    sopts.setDefaultImgDir( tmp );
                }else{
                    // don't allow a recursive mkdir
                    if( !newdir.mkdir() ){
                        // mkdir fails when a parent directory is missing, and both lines explain
                        // that case.
                        procErrs.println( Messages.getString("Could not create the directory specified by the Image Dir. option." ));
                        procErrs.println( Messages.getString("You may need to create one or more of the parent directories." ));
                        procErrs.close();
                        return;
                    }
                    String tmp = sopts.getDefaultImgDir() + sopts.getUserImgDir();
                    sopts.setDefaultImgDir( tmp );
                }

                // Keeps defaultImgDir ending with a separator so later file names can be appended
                // directly.
                if( !sopts.getDefaultImgDir().endsWith( ApplicationInfo.FILE_SEPARATOR )){
                    sopts.setDefaultImgDir( sopts.getDefaultImgDir() + ApplicationInfo.FILE_SEPARATOR );
                }

                // if the file separator is other than '/',
                // make sure UserImgDir uses '/' as its separator

                if( ApplicationInfo.FILE_SEPARATOR.charAt(0) != '/' ){
                    // Rewrites separators to '/', for example "img\sub\" becomes "img/sub/", with
                    // a '/' added when the result is non-empty and lacks one.
                    String tmpuid = "";
                    char cc = '\0';
                    for( int i=0; i<sopts.getUserImgDir().length(); i++ ){
                        cc = sopts.getUserImgDir().charAt(i);
                        if( cc == ApplicationInfo.FILE_SEPARATOR.charAt(0) ) tmpuid += "/";
                        else tmpuid += cc;
                    }
                    // add a slash if it's not already the last character
                    if( !tmpuid.equals("") && !tmpuid.endsWith("/") ) tmpuid = tmpuid + "/";
                    sopts.setUserImgDir( tmpuid );
                }


            }

	    // strip the extension from the file base; an image extension
	    // (jpg, jpeg or png) gets a user alert
            int pt = sopts.getDefaultImgBase().lastIndexOf( '.' );
            // For base "page.html", pt is 4, ext becomes "html" and the base becomes "page".
            String ext = "";
            if( pt != -1 ){
                try{
                    ext = sopts.getDefaultImgBase().substring( pt+1 ).toLowerCase();
                    sopts.setDefaultImgBase( sopts.getDefaultImgBase().substring( 0, pt ));
                }catch( StringIndexOutOfBoundsException e ){}

                // An image extension on the output name turns images off and prints an alert
                // without closing procErrs.
                if( ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") ){
                    sopts.setDoImages( false );
                    procErrs.println( Messages.getString( "Alert: you have to save the output as a HTML file, with images embedded." ));
                    return;
                }

            }else{
		// turn off default flags so don't output "null" images
                sopts.setDefaultImgBase( null );
		// With no '.' in the base, for example "untitled", both defaults are cleared.
		sopts.setDefaultImgDir( null );
            }

	}
    }


    /**
     * These return the live option objects that main built and start fills in, not copies.
     */
    public ScannerOptions getScannerOptions() {
        return sopts;
    }

    public UIOptions getUIOptions() {
        return uiopts;
    }


    /**
     * Stores the path as given; getStoredHelpPath returns null until this is called.
     */
    public void setStoredHelpPath( String shp ){
        storedHelpPath = shp;
    }

    public String getStoredHelpPath(){
        return storedHelpPath;
    }



} // Publisher
