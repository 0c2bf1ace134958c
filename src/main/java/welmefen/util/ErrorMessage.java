/*
 * Shows a warning dialog with the given text and a localized title; the JOptionPane dialog is
 * modal, so doErrMessage returns only after the user closes it.
 */
package welmefen.util;

import com.telberen.koij.SystemInfo;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import welmefen.resources.Messages;

public class ErrorMessage {
  
  
  
  public static void doErrMessage(String errstr) {
    
    JOptionPane pane = new JOptionPane(errstr,
      JOptionPane.WARNING_MESSAGE);    
    JDialog dialog = pane.createDialog(null, Messages.getString("MathFlow Warning"));
    
    // On everything except Solaris, bring the dialog to front
    if (!SystemInfo.OS_NAME.startsWith("sun")) dialog.toFront();
    
    dialog.setVisible(true);    
  }
}
