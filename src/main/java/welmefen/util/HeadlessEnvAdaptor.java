/*
 * Implements the graphics adaptor with plain Java 2D calls that need no screen; images are ARGB
 * buffered images of the given size, and the component argument is ignored.
 */
package welmefen.util;

import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.image.BufferedImage;

public class HeadlessEnvAdaptor implements GraphicsEnvAdaptor  {
  
  
  
  public boolean isHeadless() {
    return GraphicsEnvironment.isHeadless();
  }
  
  
  
  public boolean canDisplay(Font f, char c) {
    return f.canDisplay(c);
  }
  
  
  public Image createImage(int ww, int hh, Component c) {
    return new BufferedImage(ww,hh,BufferedImage.TYPE_INT_ARGB);
  }
  
  
}
