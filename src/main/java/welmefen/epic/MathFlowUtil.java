package welmefen.epic;

import com.telberen.koij.SystemInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import welmefen.constants.OperatorDictionary;
import welmefen.util.DSIProductInfo;
import welmefen.util.GraphicsUtilities;
import welmefen.util.VersionInfo;

/**
 * Static helpers for the MathFlow integration. Loading this class loads the native library and,
 * when a display is available, builds the about box.
 */
public class MathFlowUtil 
{


   /** The name of the MathPlayer library we need to find */
   public static final String MATHPLAYER_LIB_NAME = "MathFlow";

   /**
    * The logger
    */
   private static final Logger logger = LoggerFactory.getLogger(MathFlowUtil.class);
   
   /**
    * The MathFlow About Box
   */
   private static MathFlowJAboutBox mfab;
    
   private static int zoomPercentage = 100;
   
   static 
   {
      // make sure these are set
      DSIProductInfo.setVersionInfo(3,0);

      String libname;

      // The native library is loaded only on Windows, and only when rendering is not done in Java.
      // Lookup order is the custom directory, then a fixed install path, then java.library.path.
      if (SystemInfo.OS_NAME.startsWith("windows")) {
         libname = DSIProductInfo.getEpicCustomDir() +
               "\\lib\\dll\\" + MATHPLAYER_LIB_NAME + ".dll";

         if (!DSIProductInfo.isJavaRendering()) {
            try {
               // Every load failure below is logged and never rethrown, so the static initializer
               // always completes even when the library is absent.
               System.load(libname);
            } catch (UnsatisfiedLinkError ule) {
               logger.debug("error loading {}", libname, ule);
               float epicVersion = DSIProductInfo.getEpicVersion();
               if (epicVersion == 0.0f) {
                  // no version reported, fall back to a default
                  epicVersion = 6f;
               }

               // With a reported version of 6 the float prints as "6.0", so this path ends in
               // ...6.0\custom\lib\dll\MathFlow.dll.
               String Libname2 = "C:\\Program Files\\MathFlow " 
                     + VersionInfo.getVersion() + " for Arbortext\\Arbortext" 
                     + epicVersion + "\\custom\\lib\\dll\\" + MATHPLAYER_LIB_NAME + ".dll";
               try {
                  System.load(Libname2);
               } catch (UnsatisfiedLinkError usl) {
                  logger.debug("error loading {}", Libname2, usl);
                  try {
                     // Error is caught as well as Exception, so nothing from this last attempt
                     // escapes the static initializer.
                     System.loadLibrary(MATHPLAYER_LIB_NAME);
                  } catch (Exception e2) {
                     logger.error("error loading {}", MATHPLAYER_LIB_NAME, e2);
                  } catch (Error err2b) {
                     logger.error("error loading {}", MATHPLAYER_LIB_NAME, err2b);
                  }
               }
            } catch (Exception ex) {
               // Reached for non-link failures of the first load, such as a SecurityException. The
               // two fallbacks are not tried in that case.
               logger.error("error loading {}", libname, ex);
            }
         }
      }      

      // Skipped when headless. showLicenseInfo then builds the box on first use.
      if (!GraphicsUtilities.isHeadless()) {
         mfab = new MathFlowJAboutBox();
         mfab.loadImage();
      }
   }  // static

   /**
    * Call this to set the location of the operator dictionary file.
    *
    * @param filepath
    */
   public static void setOpDictFile(String filepath)
   {
      OperatorDictionary.setOpDictFile(filepath);
   }

   private static native void windowToFront(String text1, String text2);

   /** Find processing instructions and XML declarations.<br>
     Cut them out and save all the rest of the pieces.
    */
   public static String removePI(String ml)
   {
      // "<?xml version='1.0'?><math/>" becomes "<math/>". Text between instructions is copied
      // unchanged.
      int start = ml.indexOf("<?");
      int end  = 0;
      StringBuffer cleanML = new StringBuffer();

      while( start >= 0 )
      {
         cleanML.append(ml.substring(end,start));
         end = ml.indexOf("?>",start);
         if( end < 0 )
         {
            end = start;
            break;
         }
         end = end+2;
         start = ml.indexOf("<?",end);
      }
      cleanML.append(ml.substring(end));

      return cleanML.toString();
   }


   /** Find ATICT, Arbortext's namespace sqeezed into MathML markup,
    * and cut it out.
    */
   public static String removeATICT(String ml)
   {
      int start = ml.indexOf("<atict:");
      int end  = 0;
      int end2 = 0;
      StringBuffer cleanML = new StringBuffer();

      while( start >= 0 )
      {
         cleanML.append(ml.substring(end,start));
         // If the first "/>" ends at the same place as the first ">", the atict tag is
         // self-closing. Otherwise the cut runs to the end of the next "</atict:" tag.
         end = ml.indexOf("/>",start)+2;
         end2 = ml.indexOf(">",start)+1;
         if( end != end2 )
         {
         /* handle the </atict: stuff */
             end = ml.indexOf("</atict:",start);
             if( end < 0 )
             {
                end = start;
                break;
             }
             end = ml.indexOf(">",end)+1;
         }
         start = ml.indexOf("<atict:",end);
      }
      cleanML.append(ml.substring(end));

      return cleanML.toString();
   }

   /** shows the mathflow about dialog
   */
   public static void showLicenseInfo()
   {
      if (GraphicsUtilities.isHeadless()) {
         return;
      }

      if (mfab == null){
         mfab = new MathFlowJAboutBox();
         mfab.loadImage();
      }

      // don't bring to front on Sun platforms
      if (!SystemInfo.OS_NAME.startsWith("sun")) {
         mfab.toFront();
      }

      mfab.windowShow();
   }

   /** Set the zoom factor to use when converting between layout and 
    * font metric coordinates
    * 
    * @param zoomF the factor (as a percentage) to use
    */
   public static void setZoomPercentage(int zoomF)
   {
      // A percentage, where 100 means no scaling, and no range is checked. MathMLFilter multiplies
      // point sizes by it, so 12pt at 150 renders at 18pt.
      zoomPercentage = zoomF;
   }

   /** get the zoom factor to use when converting between layout and 
    * font metric coordinates
    * 
    * @return the factor (as a percentage) to use
    */
   public static int getZoomPercentage()
   {
      return zoomPercentage;
   }
}
