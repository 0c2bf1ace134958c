/*
 * Answers GraphicsEnvAdaptor queries for a normal AWT display: it is never headless, it counts
 * only characters that FontMapper puts in block 0 as displayable, and it gets images from a
 * component.
 */
package welmefen.util;

import java.awt.Component;
import java.awt.Font;
import java.awt.Image;

import welmefen.constants.FontMapper;

public class AWTEnvAdaptor implements GraphicsEnvAdaptor {

     /* (non-Javadoc)
      * @see welmefen.util.GraphicsEnvAdaptor#isHeadless()
      */
     public boolean isHeadless() { return false; }

     /**
      * The font argument is ignored, so the answer depends on the character alone.
      */
     public boolean canDisplay(Font f, char c) {
               int ii = FontMapper.getFontBlock(c);  
               // only characters in block 0 are displayable
               return (ii == 0);

     }

     public Image createImage(int ww, int hh, Component c) {
          if (c == null) return null;
          return c.createImage(ww, hh);
     }
}
