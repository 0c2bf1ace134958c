/*
 * Forwards settings from the host application (paths, attribute names, license sources, help mode)
 * into static configuration holders, logging each change at trace level. License calls go to a
 * shared license instance, and the about box is built once and then reused by every later call.
 */
package welmefen.xmetal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import welmefen.constants.OperatorDictionary;
import welmefen.util.ApplicationInfo;
import welmefen.util.DSIProductInfo;
import welmefen.util.HelpInfo;

/**
 * The MathFlowUtil class contains XMetaL-specific methods.
 *
 */
public class MathFlowUtil {

  private static final Logger logger = LoggerFactory.getLogger(MathFlowUtil.class);

  public void SetApplicationPath (String path) {
    DSIProductInfo.setXMetaLCustomDir(path);
    DSIProductInfo.setVersionInfo(4,0);
    // The char map path is the given path followed by MathFlow, auxiliary and charmap.txt, joined
    // with ApplicationInfo.FILE_SEPARATOR.
    DSIProductInfo.setCharMapFile(path + ApplicationInfo.FILE_SEPARATOR + "MathFlow" + ApplicationInfo.FILE_SEPARATOR + "auxiliary" + ApplicationInfo.FILE_SEPARATOR + "charmap.txt");
  }

  public void SetHostVersion (String version) {
    DSIProductInfo.setXMVersion(version);

    logger.trace("set host version to '{}'", version);
  }

  public void SetImageFileAttr (String attrname) {
    DSIProductInfo.setImageFileAttr(attrname);

    logger.trace("set image file attribute to '{}'", attrname);
  }

  public void SetVAlignAttr (String attrname) {
    DSIProductInfo.setVAlignAttr(attrname);

    logger.trace("set vertical align attribute to '{}'", attrname);
  }

  public void SetOpDictFile (String filename) {
    OperatorDictionary.setOpDictFile(filename);

    logger.trace("set operator dictionary to '{}'", filename);
  }

  public void SetDocumentationPath (String path) {
    HelpInfo.setHelpURL(path);

    logger.trace("set documentation path to '{}'", path);
  }

  public void SetLicenseSource (String licsrc) {
    DSIProductInfo.setLicenseSource(licsrc);

    logger.trace("set license source to '{}'", licsrc);
  }
  
  public void SetSecondLicenseSource (String licsrc) {
    DSIProductInfo.setSecondLicenseSource(licsrc);

    logger.trace("set second license source to '{}'", licsrc);
  }
  
  public void SetUserHomeDirectory (String userhome_env) {
    // The argument names an environment variable rather than a directory; if that variable is
    // unset, the home directory stays as it was and only a warning is logged.
    String env_val = System.getenv(userhome_env);
    if (env_val != null) {
      ApplicationInfo.setUserHomeDirectory(env_val);
    
      logger.trace("user home directory set to '{}'", env_val);
    } else {
      logger.warn("'{}' environment variable not defined", userhome_env);
    }
  }
  
  public void CheckOutLicense() {
    MathFlowLicense.getInstance().checkOutLicense(welmefen.license.MathFlowLicense.EDITOR_FEATURE);
  }

  public void CheckInLicense() {
    MathFlowLicense.getInstance().checkInLicenses();
  }
  
  public int LicenseStatus(String featureName) {
    return MathFlowLicense.getInstance().LicenseStatus(featureName);
  }

  /**
   * Static, so one about box is shared by all instances; it is created lazily by DisplayAbout.
   */
  static MathFlowJAboutBox mfab;

  public void DisplayAbout() {
    if (mfab == null) {
      logger.trace("creating MathFlowJAboutBox");
      mfab = new MathFlowJAboutBox ();

      // The image is loaded only when the box is first created.
      mfab.loadImage();

      logger.trace("loaded MathFlowJAboutBox image");
    }

    // Each later call brings the existing box to the front and shows it again.
    mfab.toFront();
    mfab.setVisible(true);

    logger.trace("made MathFlowJAboutBox visible");
  }

  public void SetUsingJavaHelp(boolean b) {
    // True selects help type 0 and false selects 2; these are the only two values this method can
    // set.
    if (b) {
      HelpInfo.setHelpType(0);
    } else {
      HelpInfo.setHelpType(2);
    }
  }

  public String getHelpIndex() {
    return HelpInfo.getAbsoluteTopicURL();
  }

  public void displayJavaHelp() {
    HelpInfo.launchHelp(null, "O606", "");
  }
}
