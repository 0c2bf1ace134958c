/*
 * Routes headless checks, font glyph checks and image creation through a single GraphicsEnvAdaptor
 * chosen when the class loads; font metrics come straight from the default toolkit instead.
 */
package welmefen.util;

import com.telberen.koij.SystemInfo;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Toolkit;

import welmefen.resources.Messages;

public class GraphicsUtilities {
  
  static GraphicsEnvAdaptor gea = null;
  
  
  
  static {
    
    // The adaptor is loaded by name through reflection. If the Java version is below 1.4 or
    // loading fails, gea stays null and the Error thrown below makes class initialization fail, so
    // no method of this class can be used.
    try {
      if (SystemInfo.JAVA_NUMERICAL_VERSION >= 1.4) {
        gea = (GraphicsEnvAdaptor) Class.forName("welmefen.util.HeadlessEnvAdaptor").newInstance();
      } else {
        // There is no old version support
      }
    } catch (InstantiationException ie) {
      gea = null;
    } catch(IllegalAccessException iae) {
      gea = null;
    } catch(ClassNotFoundException cnfe) {
      gea = null;
    }
    if(gea == null) throw new Error(Messages.getString("Unsupported Java Virtual Machine. Java 1.4 or higher is required."));
  }
  
  
  
  public static boolean isHeadless() { return gea.isHeadless(); }
  
  
  
  public static boolean canDisplay(Font f, char c) { return gea.canDisplay(f,c); }
  
  
  
  public static FontMetrics getFontMetrics( Font f )
  {
    return Toolkit.getDefaultToolkit().getFontMetrics( f );
  }
  
  
  
  public static Image createImage(int ww, int hh, Component c) { return gea.createImage(ww,hh,c); }
  
  
  
  public static Image createImage(int ww, int hh) { return gea.createImage(ww,hh,null); }
  
  
}
