/*
 * A button whose preferred size is at least UIConstants.BUTTON_SIZE on each side, since each side
 * takes the larger of the label's natural size and that constant.
 */
package welmefen.util;

import java.awt.Dimension;

import javax.swing.JButton;

import welmefen.constants.UIConstants;

public class FixedSizeButton extends JButton {
  
  private static final long serialVersionUID = 1L;
  
  public FixedSizeButton(String label) { super(label); }
  
  public Dimension getPreferredSize() {
    
    Dimension oldSize = super.getPreferredSize();
    
    // When neither side is larger, the shared BUTTON_SIZE object itself is returned, so callers
    // must not change it.
    if (oldSize.width > UIConstants.BUTTON_SIZE.width && oldSize.height > UIConstants.BUTTON_SIZE.height)
      return oldSize;
    else if (oldSize.width > UIConstants.BUTTON_SIZE.width)
      return new Dimension(oldSize.width,UIConstants.BUTTON_SIZE.height);
    else if (oldSize.height > UIConstants.BUTTON_SIZE.height)
      return new Dimension(UIConstants.BUTTON_SIZE.width,oldSize.height);
    else
      return UIConstants.BUTTON_SIZE;
  }
}
