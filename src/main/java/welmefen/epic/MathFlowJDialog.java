/*
 * Adapts the SDK structure editor dialog for use inside the host editor. When the class loads, it
 * sets the version info and, on Windows without Java rendering, tries three ways to load the
 * native library in turn. The constructor, doModal and GetFormattedMathML act only when an editor
 * license exists and the license cookie equals OUT_COOKIE. MathML comes in through setMathML,
 * which filters it, and goes out through GetFormattedMathML, which tags the root element, replaces
 * empty templates and filters it back. The edit count and the vck switch are saved through the
 * options that readExportOptions and writeExportOptions read and write.
 */
package welmefen.epic;

import com.arbortext.epic.ADocument;
import com.arbortext.epic.Application;
import com.arbortext.epic.ui.Window;
import com.telberen.koij.SystemInfo;
import com.telberen.mathflow.sdk.editor.StructureEditorDialog;
import com.telberen.mathflow.sdk.license.LicenseException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import welmefen.resources.Messages;
import welmefen.util.ApplicationInfo;
import welmefen.util.CharFilter;
import welmefen.util.DSIProductInfo;
import welmefen.util.ErrorMessage;
import welmefen.util.GraphicsUtilities;
import welmefen.util.HelpInfo;
import welmefen.util.UIManager;
import welmefen.util.VersionCheck;
import welmefen.util.VersionInfo;

public class MathFlowJDialog extends StructureEditorDialog {
  private static final Logger logger = LoggerFactory.getLogger(MathFlowJDialog.class);
  private static final long serialVersionUID = 4563318092555165002L;

  /**
   * Written into the image-file attribute of the root element of every licensed GetFormattedMathML
   * result.
   */
  private static final String ATIEPIC = "x-ati:DesignScience";

  /* Magic value used to check if the license is valid. */
  private static int OUT_COOKIE = 870249;

  /* Legacy toolbar config file */
  private final String old_toolbar_configfile = DSIProductInfo.getEpicCustomDir()+"/lib/mathflow/auxiliary/toolbar.xml";

  static boolean isWindows = false;
  /**
   * Count of editing sessions that changed the equation, shared by all dialogs. It is saved as
   * editorCount and set back to zero when a version report is due.
   */
  private static int editorCount = 0;
  /**
   * While true, versionCheck does nothing; readExportOptions loads it from the vck option.
   */
  private static boolean vc_kill = false;

  static {
    // Runs when the class loads, before any constructor or version check.
    DSIProductInfo.setVersionInfo(3,0);

    if (SystemInfo.OS_NAME.startsWith("windows")) {

      // First attempt: the DLL under the custom directory.
      String libname = DSIProductInfo.getEpicCustomDir() + "\\lib\\dll\\"
        + "MathFlow" + ".dll";

      // When Java rendering is on, no native library is loaded at all.
      if (!DSIProductInfo.isJavaRendering()) {
      try {
        System.load(libname);
      }
      catch(UnsatisfiedLinkError ule) {
        logger.debug("error loading {}", libname, ule);
        /*
          Try loading from a path that looks similar to:

          C:\\Program Files\\MathFlow 3.0 for Arbortext\\Arbortext5.2\\custom\\lib\\dll\\MathFlow.dll
          Then fall back on library path.
        */
        float epicVersion = DSIProductInfo.getEpicVersion();
        // An unknown host version reads as 0.0 and is treated as 5.2, so the path ends in
        // Arbortext5.2.
        if (epicVersion == 0.0F) {
            /* default when the Epic version is unknown */
            epicVersion = 5.2F;
        }

        // Second attempt fills an install path with the product version and the host version; for
        // example, version 3.0 and host 5.2 give ...MathFlow 3.0 for
        // Arbortext\Arbortext5.2\custom\lib\dll\MathFlow.dll.
        libname = "C:\\Program Files\\MathFlow "
            + VersionInfo.getVersion()
            + " for Arbortext\\Arbortext" + epicVersion
            + "\\custom\\lib\\dll\\" + "MathFlow" + ".dll";
        try {
          System.load(libname);
        }
        catch(UnsatisfiedLinkError ule2) {
          logger.debug("error loading {}", libname, ule2);
          try {
            // Last attempt searches java.library.path for the platform file for the name MathFlow.
            // Both Exception and Error are caught, so a failed load does not stop class
            // initialization.
            System.loadLibrary("MathFlow");            
          }
          catch(Exception e3) {
            logger.error("error loading {}", "MathFlow", e3);
          }
          catch(Error e4) {
            logger.error("error loading {}", "MathFlow", e4);
          }
        }
      }
      catch (Exception e) {
          // A SecurityException from the first load ends up here and skips both fallbacks.
          logger.error("error loading {}", libname, e);
      }
      }

      UIManager.initMathFlowLookAndFeel();
    }

    OUT_COOKIE = 870249;
    vc_kill = false;
  }

    /**
     * Native hooks backed by the loaded library; fixZOrder picks one of them by host version.
     */
    private native void FixZOrder(String title, String title2, String dll);
    private native void FixZOrder2( String title, String title2, String dll);

    public MathFlowJDialog(String mathML) throws LicenseException 
    {
        super(new JFrame());
        // The dialog is owned by a new frame that stays hidden.
        getParent().setVisible(false); 

        // If either check fails, the same message is shown and init never runs.
        if(MathFlowLicense.hasEditor())
        {
            if(MathFlowLicense.getCookie() != OUT_COOKIE){ 
                showErrorMessage(Messages.getString("The MathFlow Editor has no available licenses"));
            }
            else{
                init(mathML);
            }
        }
        else{
            showErrorMessage(Messages.getString("The MathFlow Editor has no available licenses"));
        }
    }

    private void init(String mathML)
    {

        //set the the image in the frame in case there is no java icon
        //for this platform
        try {
                // A missing icon resource makes the ImageIcon constructor throw; only that
                // NullPointerException is caught and logged.
                ImageIcon ii = new ImageIcon(this.getClass().getResource("MF-icon.gif")); 
                ((JFrame)this.getParent()).setIconImage(ii.getImage());
        }
        catch (NullPointerException npe) {
            logger.debug("error setting icon", npe);
        }

        // The preferences file is set only when a preference directory is known and before init is
        // called; otherwise optionsInfo keeps the file it had.
        if(ApplicationInfo.getPrefDir().length() > 0) {
            optionsInfo.setFile(ApplicationInfo.getPrefDir() + ApplicationInfo.getPrefFileName());
	      }

        init();

        // This is the override below, so the input is filtered before it reaches the superclass.
        setMathML(mathML);
    }

    // required by ancestor

    protected void versionCheck()
    {
        if (!vc_kill) {
            VersionCheck.setDS_Product("MFARB");
            VersionCheck.setDS_ProdVer(VersionInfo.getVersion());
            // The OS code is the first three letters in upper case; for example, "windows 10"
            // gives WIN.
            VersionCheck.setDS_OS(SystemInfo.OS_NAME.toUpperCase().substring(0, 3));
            VersionCheck.setDS_OSVer(SystemInfo.OS_VERSION);
            VersionCheck.setDS_UserTime(userTime.toString());
            VersionCheck.setLastSend(lastSend);
            VersionCheck.setSendInterval(sendInterval);

            VersionCheck.setMF_HAppVers("" + DSIProductInfo.getEpicVersion());
            VersionCheck.setMF_JREVers(SystemInfo.JAVA_VERSION);

            VersionCheck.SetMFLicenseInfo();
            // The count is handed over before it may be set back to zero.
            VersionCheck.setMF_EqCount("" + editorCount);
        
            // Set back to zero only when a send is due, so the next report counts from there.
            if (VersionCheck.shouldSend(lastSend, sendInterval)) {
                editorCount = 0;
            }

            String retval = VersionCheck.versionCheck(lastSend, sendInterval);
            // A non-null result becomes the new lastSend; null leaves the old value.
            if (retval != null) {
                lastSend = retval;
	        }
        }
    }

    protected void updateEditorPanel() {

        // The legacy toolbar file is added only when no new-style preferences were loaded.
        if (!newPrefLoaded) {
            addCustomToolbar(old_toolbar_configfile);
        }

        // add ATI error handler
        setErrorHandler(new ErrorHandlerDialog(this));

        // The toolbar and error handler are set before the call goes to the superclass.
        super.updateEditorPanel();
    }

    protected void closeEditorWindow() {
        // save size and location for next time
        setInitialSize(getSize());
        // Stored before writeExportOptions runs, and that call also adds one to editorCount if the
        // equation changed.
        setInitialPosition(getLocationOnScreen());

        writeExportOptions();

        disposeHiddenWindows();
        
        closeErrorHandler();

        // The host window captured by doModal is brought forward once and then cleared.
        if (epicwindow != null) {
	          epicwindow.bringToFront();
	          epicwindow = null;
        }
    }

    private void fixZOrder() 
    {
        // Runs on every activation and does nothing unless the host version is at least 5.0 and
        // the OS name starts with windows.
        if (!(DSIProductInfo.getEpicVersion() >= 5.0F) || !SystemInfo.OS_NAME.startsWith("windows")) {
            return;
        }

        String ewTitle = ((ADocument)Application.getActiveDocument()).getName();

        String epic5 = "Epic Editor";
        String epic52 = "Arbortext Editor";
        String epicName;
    
        if (DSIProductInfo.getEpicVersion() >= 5.2F) {
            epicName = epic52;
        }
        else {
            epicName = epic5;
        }

        // Only hosts below 5.2 use the document name; for example, document d on a 5.1 host gives
        // epic5 + " - d". From 5.2 on, the title is just epic52.
        if (!(DSIProductInfo.getEpicVersion() >= 5.2F)) {
          if (ewTitle == null || ewTitle.trim().equals("")) {
              ewTitle = epicName;
          } else {
              ewTitle = epicName + " - " + ewTitle;
          }
        }
        else {
	        ewTitle = epicName;
        }

        // Path of jawt.dll under the running Java home; for example, a java.home of C:\jre gives
        // C:\jre\bin\jawt.dll.
        String jawtDLLPath = System.getProperty("java.home");

        jawtDLLPath = jawtDLLPath + "\\bin\\jawt.dll";

        // Exception and Error are both swallowed, so a native method that cannot be found does not
        // stop activation.
        try {
          if (DSIProductInfo.getEpicVersion() >= 5.2F) {
      	      FixZOrder2("EpicFrameWnd", ewTitle, jawtDLLPath);        
          }
          else {
      	      FixZOrder("EpicFrameWnd", ewTitle, jawtDLLPath);        
          }
        }
        catch (Exception e) {
          logger.debug("error fixing Z order", e);
        }
        catch (Error er) {
          logger.debug("error fixing Z order", er);
        }
  }

    protected void readExportOptions() {  
        super.readExportOptions();

        // View 1 is never restored; a saved currentView of 1 opens as 0.
        if (currentView == 1) {
            currentView = 0;
        }

        String option = optionsInfo.getOption("editorCount");
        if (option != null) {
            // A value that is not numeric throws NumberFormatException out of this method.
            editorCount = Integer.parseInt(option);
        }

        option = optionsInfo.getOption("vck");
        if (option != null) {
            // Any vck value other than "true", in any case, clears vc_kill.
            vc_kill = "true".equalsIgnoreCase(option);
        }

        // Only when no help executable is set yet is helpExe read from the default .mfeditorrc
        // under the custom directory.
        if (HelpInfo.getHelpExecutable() == null) {
          String defaultPrefFile = DSIProductInfo.getEpicCustomDir() + "/lib/mathflow/.mfeditorrc";
          Hashtable<String, String> options = loadOptionsFromFile(defaultPrefFile);
          if (options != null && !options.isEmpty()) {
              String value = options.get("helpExe");
              if (value != null) {
                  HelpInfo.setHelpExecutable(value);
              }
          }
        }
    }

    protected void writeExportOptions() {
        // Options are set only when optionsInfo exists; the superclass write runs in both cases.
        if (optionsInfo != null) {
            optionsInfo.setOption("product", VersionInfo.getProduct());
            optionsInfo.setOption("version", VersionInfo.getVersion());
            optionsInfo.setOption("release", VersionInfo.getRelease());

	          if (isEquationTainted()) {
	              // Adds one per call that finds a changed equation.
	              ++editorCount;
	          }
            optionsInfo.setOption("editorCount", "" + editorCount);
            // vck is written back only when the options already hold it, so it is never added.
            if (optionsInfo.getOption("vck") != null) {
	              optionsInfo.setOption("vck", "" + vc_kill);
            }

            if (   MathFlowLicense.getHostID() != null
                && MathFlowLicense.getHostID().length() > 0)
            {
                optionsInfo.setOption("lmhostid", MathFlowLicense.getHostID());
            }
        }
        super.writeExportOptions();
    }

    /**
     * Reads key=value lines and splits each at the first '='. A line with no '=', or with '=' as
     * its last character, is skipped, and a later duplicate key overwrites an earlier one. For
     * example, "a=b=c" stores a as "b=c", "a=" is skipped and "=x" stores an empty key. Returns
     * null when the file cannot be opened or read, and an empty table when it holds no pairs.
     */
    private Hashtable<String, String> loadOptionsFromFile(String fileName) {
       
        Hashtable<String, String> options = new Hashtable<String, String>();

        try {
            BufferedReader in = new BufferedReader(new FileReader(fileName));
            String line;

            try {
                do {
                  line = in.readLine();
                  if (line != null) {
                    int i = line.indexOf("=");
                    if (i >= 0 && i < line.length()-1) {
                      String key = line.substring(0,i);
                      String value = line.substring(i+1);
                      options.put(key,value);
                    }
                  }
                } while (line != null);
            }
            finally {
                // The reader is closed even when a read throws.
                in.close();
            }
            return options;
        }
        catch(Exception e) {
          logger.debug("error loading options file", e);
        }

        return null;
    }

protected void showErrorMessage(String msg)
{
  ErrorMessage.doErrMessage(msg);

}


/** Shows the editor's about box. */
protected void showAboutBox()    {
  // In a headless environment no about box is built.
  if (GraphicsUtilities.isHeadless()) {
    return;
  }

  // Built once per dialog and reused; loadImage runs only at that first build.
  if (mfab == null) {
    mfab = new MathFlowJAboutBox(this);
    mfab.loadImage();
  }

  // not brought to front on sun platforms
  if (!com.telberen.koij.SystemInfo.OS_NAME.startsWith("sun")) {
      mfab.toFront();
  }

  // The box sees this dialog as its parent, so it remembers no host window.
  mfab.windowShow();  
}

  private MathFlowJAboutBox mfab;
  private Window epicwindow;
  protected void processWindowActivatedEvent() {
      // Every activation runs fixZOrder before the superclass handling.
      fixZOrder();

      super.processWindowActivatedEvent();
  }


  /**
   * Runs the editor dialog modally.  Returns true if the dialog's
   * callback info is 1, false otherwise or when no editor license
   * is available.
   */
  public boolean doModal() {
    if(MathFlowLicense.hasEditor() && MathFlowLicense.getCookie() == OUT_COOKIE) {

        // Captured before the blocking show so that closeEditorWindow can bring it forward.
        epicwindow = Application.getActiveWindow();

        // this blocks and feeds events back to the dialog from the gui thread
        setVisible(true);

        if (getCallbackInfo() == 1) {
            return true;
        }
        else {
            return false;
        }
    }
    else {
        return false;
    }


  }

  public void setMathML(String mathml) {

    // removeATICT runs before filterIn; GetFormattedMathML ends with the matching filterOut.
    mathml = MathFlowUtil.removeATICT(mathml);

    mathml = CharFilter.filterIn(mathml);

    super.setMathML(mathml);
  }

  /*
  An empty equation is returned as an empty mrow inside a math element
  that declares the MathML namespace.
  */

  public String GetFormattedMathML(String prefix) {
        String mathtag = "math";
        String mrowtag = "mrow";
        String xmlns = "xmlns";

        // A null prefix is treated as no prefix. With prefix m, the tags become m:math and m:mrow
        // and the namespace attribute becomes xmlns:m.
        if (prefix == null) {
            prefix = "";
        }

        if (prefix.length() > 0) {
            mathtag = prefix + ":" + mathtag;
            mrowtag = prefix + ":" + mrowtag;
            xmlns = xmlns + ":" + prefix;
        }

        if (MathFlowLicense.hasEditor() && MathFlowLicense.getCookie() == OUT_COOKIE) {

            String rawML = getFormattedMathML(0, 1, 1, prefix, 1);

            // An empty equation from the editor is replaced by the namespaced empty form built
            // from the prefixed tags.
            if (rawML.equals("<math><mrow></mrow></math>")) {
		  rawML = "<"+mathtag+" "+xmlns+"=\"http://www.w3.org/1998/Math/MathML\"><"+mrowtag+"></"+mrowtag+"></"+mathtag+">";
            }

            // The attribute goes in before the first '>', that is, into the root start tag; for
            // example, <math> becomes <math ATTR="ATIEPIC value">.
            int idx = rawML.indexOf(">");
            if (idx != -1) {
                rawML =  rawML.substring(0, idx) + " " + DSIProductInfo.getImageFileAttr() 
                    + "=\"" + ATIEPIC + "\"" + rawML.substring(idx);
            } 

            // Empty template elements, in both the long and the self-closing form, become an mi
            // holding U+25A1, the white square.
            String tagPrefix = prefix.length() > 0 ? prefix + ":" : "";
            String template1 = "<" + tagPrefix + "template></" + tagPrefix + "template>";
            String template2 = "<" + tagPrefix + "template/>";

            String replacement = "<" + tagPrefix + "mi>&#x25A1;</" + tagPrefix + "mi>";

            rawML = rawML.replaceAll(template1, replacement);
            rawML = rawML.replaceAll(template2, replacement);

            return CharFilter.filterOut(rawML.trim());
        }
        else {
	          // Without a valid license, this always returns the empty namespaced equation, never
	          // the editor content.
	          return "<"+mathtag+" "+xmlns+"=\"http://www.w3.org/1998/Math/MathML\"><"+mrowtag+"></"+mrowtag+"></"+mathtag+">";
        }
  }

  public String GetFormattedMathML(String prefix, String numrefrep) {
        String out = GetFormattedMathML(prefix);
        // Only "decimal", in any case, converts character references to decimal; any other value
        // leaves the output as it is.
        if (numrefrep.toLowerCase().equals("decimal") ) {
          out = CharFilter.convertToDecimalReferences(out);
        }
        return out;
  }

  public static void main(String[] argv) {
      // Standalone entry point: the first argument is the custom directory, and the license file
      // sits under it.
      DSIProductInfo.setEpicCustomDir(argv[0]);
      DSIProductInfo.setLicenseSource(argv[0]+"\\lib\\mathflow\\dessci.lic");
      MathFlowLicense.checkOutLicense("Editor");
      
      MathFlowJDialog win = null;
      try {
          win = new MathFlowJDialog("<math><mrow><mi\n>x</mi></mrow></math>");
      } catch (LicenseException e) {
          System.out.println("Internal SDK license invalid");
          e.printStackTrace(System.out);
      }
      boolean out = win.doModal();
      System.out.println("Out: " + out);
      if(out)
      {
        System.out.println(win.GetFormattedMathML("m"));
      }
      MathFlowLicense.checkInLicense("Editor");
      System.exit(0);
    }
}
