/*
 * Shows error text in a nonmodal dialog and records that an error happened. The constructor swaps
 * the inherited text area for a read-only one of the requested rows and columns. Each print opens
 * the dialog if it is hidden and sets the error flag, which stays set until clearError or reset.
 */
package welmefen.epic;

import java.awt.Dialog;

import javax.swing.JTextArea;

import welmefen.resources.Messages;
import welmefen.util.ErrorHandlerInterface;

/**
 * 
 * An <code>ErrorHandlerInterface</code> implementation with a simple nonmodal dialog display.
 * 
 */
public class ErrorHandlerDialog extends OutputHandlerDialog implements ErrorHandlerInterface {

  private static final long serialVersionUID = 1L;
  private boolean errorOccurred = false;


  public ErrorHandlerDialog(Dialog basedialog, int height, int width) {
    super(basedialog);

    setTitle(Messages.getString("Error")); //$NON-NLS-1$
    setModal(false);

    // Takes the inherited text area out of the content pane so that only the sized, read-only area
    // added below is displayed.
    remove(this.outtext);
    this.outtext = new JTextArea(height, width);
    this.outtext.setEditable(false);
    getContentPane().add(Messages.getString("Center"), this.outtext); //$NON-NLS-1$

    pack();
  }

  public ErrorHandlerDialog(Dialog basedialog) {
    // Defaults to 10 rows by 45 columns.
    this (basedialog, 10, 45);
  }

  /*********************
   * Interface methods *
   *********************/

  @Override
  public void print(String text) {

    super.print(text);

    if (!this.isShowing()) {
      this.setVisible(true);
    }

    // Set on every print, including empty text.
    this.errorOccurred = true;
  }

  @Override
  public void reset() {
    super.reset();
    this.clearError();
  }

  @Override
  public boolean errorOccurred() {
    return this.errorOccurred;
  }

  @Override
  public void clearError() {
    // Swaps the inherited buffer sb for an empty one.
    this.sb = new StringBuffer();
    this.errorOccurred = false;
  }

}
