/*
 * Sends error text through an OutputHandler, either to its own window or to a file or the command
 * line, and remembers that an error was printed. Every constructor except the StringBuffer and
 * Color ones ends in the four-argument one, which swaps in a read-only text area of the given rows
 * and columns, 10 by 45 by default. reset and clearError empty the buffer and clear the flag.
 */
package welmefen.util;

import java.awt.Color;
import java.awt.Frame;
import java.awt.TextArea;

import welmefen.resources.Messages;

public class ErrorHandler extends OutputHandler implements ErrorHandlerInterface {
  
  private static final long serialVersionUID = 1L;
  private boolean errorOccurred = false;
  
  
  public ErrorHandler(String errfile,Frame baseframe,int h,int w) {
    super(errfile,baseframe);
    setTitle(Messages.getString("Error"));
    if (textareaOut) {
      remove(outtext);
      outtext = new TextArea(h,w);
      outtext.setEditable(false);
      add("Center",outtext);
      pack();
    }
  }
  
  
  public ErrorHandler(Frame baseframe,int h,int w) { this(null,baseframe,h,w); }
  
  public ErrorHandler(String errfile,Frame baseframe) { this(errfile,baseframe,10,45); }
  
  public ErrorHandler(Frame baseframe) { this(null,baseframe,10,45); }
  
  public ErrorHandler(String errfile) { this(errfile,null); }
  
  public ErrorHandler(StringBuffer sb) { super(sb); }
  
  public ErrorHandler() { this(null,null); }
  
  public ErrorHandler(Color bg) { super(bg,Messages.getString("Error")); }
  
  
  /**
   * Flushes at once so file or console output is not held back in the stream; in window mode the
   * window pops up on the first message instead.
   */
  public void print(String text) {
    super.print(text);
    if (fileOut || commandLineOut) outstrm.flush();
    else if (textareaOut && !isShowing()) setVisible(true);
    errorOccurred = true;
  }
  
  
  public void reset() {
    super.reset();
    clearError();
  }
  
  
  public boolean errorOccurred() { return errorOccurred; }
  
  public void clearError() {
    sb = new StringBuffer();
    errorOccurred = false;
  }
  
  
}
