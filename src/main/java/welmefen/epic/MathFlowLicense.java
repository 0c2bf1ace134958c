/*
 * Gives the package static access to one shared license object from welmefen.license. When the
 * class loads, the static block configures that object with the feature names, the expected
 * license file under the custom directory and the host-id program for the current OS. Every other
 * method hands its call straight to that instance. Because the custom directory is read at that
 * moment, it has to be set before this class is first used.
 */
package welmefen.epic;

import com.telberen.koij.SystemInfo;

import welmefen.util.DSIProductInfo;

/**
   * This class is an interface from other classes which need to
   * perform license processing to the MathFlowLicense class.
   * It eliminates some lower level details that are irrelevant
   * when only EpicEditor/MathFlow is in use.  
   */

public class MathFlowLicense {

  private static welmefen.license.MathFlowLicense mfinstance;
  
  static {

    // Built once, here; getInstance returns this same object.
    mfinstance = welmefen.license.MathFlowLicense.getInstance();
    mfinstance.setEditorFeature("Editor");
    mfinstance.setDraftFeature("DraftComposition");
    mfinstance.setEPSFeature("EPScomposition");
    mfinstance.setMPFeature("HTMLcomposition");
    mfinstance.setExchangeFeature("WordExchange");
    mfinstance.setExpectedLicenseFile(DSIProductInfo.getEpicCustomDir()
            +"/lib/mathflow/telberen.lic");
    // An OS name that does not start with windows gets the sun4_u5 program path.
    if (SystemInfo.OS_NAME.startsWith("windows"))
      mfinstance.setLMHostIDExec(DSIProductInfo.getEpicCustomDir()
                +"\\lib\\mathflow\\resources\\windows\\lmhostid.exe");
    else
      mfinstance.setLMHostIDExec(DSIProductInfo.getEpicCustomDir()
                +"/lib/mathflow/resources/sun4_u5/lmhostid");
  }
  
  public static welmefen.license.MathFlowLicense getInstance() {
    return mfinstance;
  }
  
  public static boolean hasEditor() {
    return mfinstance.hasEditor();
  }

  public static boolean hasDraft() {
    return mfinstance.hasDraft();
  }

  public static boolean hasImage() {
    return mfinstance.hasImage();
  }

  public static boolean hasEPS() {
    return mfinstance.hasEPS();
  }

  public static boolean hasMP() {
    return mfinstance.hasMP();
  }

  public static boolean hasImport() {
    return mfinstance.hasImport();
  }

  public static int getCookie() {
    return mfinstance.getCookie();
  }

  public static String getHostID() {
    return mfinstance.getHostID();
  }

  public static String reportStatus() {
    return mfinstance.reportStatus();
  }

  /**
   * The feature name is passed through unchanged; the standalone runs in the editor dialog check
   * out and check in "Editor".
   */
  public static void checkOutLicense(String featureName) {
    mfinstance.checkOutLicense(featureName);
  }

  public static void checkInLicense(String featureName) {
    mfinstance.checkInLicense(featureName);
  }
}
