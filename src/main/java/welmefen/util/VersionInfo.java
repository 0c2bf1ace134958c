package welmefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import welmefen.constants.InfoConstants;

/**
 * A class to set/get the version of the DSI Product.
 */
public class  VersionInfo
	implements InfoConstants
{
  private static String productName       = "";
  private static String productVersion    = "";
  private static String releaseVersion    = "";

  /**
   * Get the product name
   * @return a String value for the product name
   */
  public static String getProduct()
  {
    return productName;
  }

  /**
   * Set the product name
   * @param name a String value for the product name
   */
  public static void setProduct(String name)
  {
    productName = name;
  }

  /**
   * Get the Product Version number
   * @return A String value for the Product Version (eg, 3.0,4.1.5)
   */
  public static String getVersion()
  {
    return productVersion;
  }

  /**
   * Set the Product's Version Number
   * @param version A String value of the Product Version number
   */
  public static void setVersion(String version)
  {
    productVersion = version;
  }

  /**
   * Get the Product Release Version number
   * @return A String value for the Product Release Version (eg, 4alpha, beta 2.1)
   */
  public static String getRelease()
  {
    return releaseVersion;
  }

  /**
   * Set the Product's Release Version Number
   * @param version A String value of the Product's Release Version number
   */
  public static void setRelease(String version)
  {
    releaseVersion = version;
  }

  /**
   * Get the ProductName and Version in a single concatenated string
   * @return A String of form "Product Name Version Release" (eg, WebEQ 3.0 alpha 2)
   */
  public static String getProductAndVersion()
  {
    // The release is appended with no separator, so it carries its own: "WebEQ" "3.7" ".2" gives
    // "WebEQ 3.7.2".
    return getProduct() + " " + getVersion() + getRelease();
  }


  
  /**
   * Set the Product Name, version Number and Release Version Number
   * from the Manifest file in the jar.
   * @param product Used by MathFlow Version Information
   * @return boolean True if Version Information was retrieved
   */
  public static boolean setVersionInfoFromJar(int product)
  {
      // The product name is set even when this returns false. Version and release then keep their
      // earlier values.
      setProduct("MathFlow");

      try {
          Manifest mf = new Manifest();
          // Class.getResourceAsStream resolves through the class loader, which returns the first
          // META-INF/MANIFEST.MF on its path.
          InputStream in = VersionInfo.class.getResourceAsStream("/META-INF/MANIFEST.MF");
          if (in == null)
              return false;
          try {
              mf.read(in);
          } finally {
              in.close();
          }
          Attributes atts = mf.getMainAttributes();

          // Both attributes are required. If either is missing, version and release are left
          // unchanged.
          if ((atts.getValue("Implementation-Version")==null)||
              (atts.getValue("Product-Version")) ==null)
              return false;

          setVersion(atts.getValue("Product-Version"));
          // With Implementation-Version V, the result reads "MathFlow <Product-Version> (V)".
          setRelease(" ("+atts.getValue("Implementation-Version")+")");
      } catch (IOException e) {
          return false;
      }

      return true;
  }

 /**
   * Set the Version Information for MathFlow Epic.
   * @param product Used by MathFlow Version Information
   */
  public static void setMFEpicVersionInfo(int product)
  {
    setProduct("MathFlow");   
    setVersion("2.1");
    setRelease("");
  }
  

  /**
   * Set the Version Information for MathFlow XMetaL
   * @param product Used by MathFlow Version Information
   */
  public static void setMFXMetaLVersionInfo(int product)
  {
    setProduct("MathFlow");
    setVersion("2.1");
    setRelease("");
  }

  /**
   * Set the Version Information for MathFlow Xpp
   * @param product Used by MathFlow Version Information
   */
  public static void setMFXppVersionInfo(int product)
  {
    setProduct("MathFlow");
    setVersion("2.1");
    setRelease("");
    
  }

  /**
   * Set the Version Information for WebEQ Products
   * @param product Used by MathFlow Version Information
   */
  public static void setWebEQVersionInfo(int product)
  {
    setProduct("WebEQ");
    setVersion("3.7");
    setRelease(".2");
  }

  /**
   * Set the Version Information for MathFlow SDK
   * @param product Used by MathFlow Version Information
   */
  public static void setMFSDKVersionInfo(int product)
  {
    setProduct("MathFlow SDK");
    setVersion("2.1");
    setRelease("");
  }


  /**
   * Get whether the product is set up as an evaluation version
   * @return true if an evaluation version, false if normal version
   */
  public static boolean getEvaluationFlag()
  {
    // Always false.
    return false;
  }
  

}
