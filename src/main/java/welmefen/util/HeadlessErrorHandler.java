/*
 * Error handler without a window: it writes through a HeadlessOutputHandler, flushes file or
 * console output after each print, and sets a flag that reset or clearError clears along with the
 * buffer.
 */
package welmefen.util;

public class HeadlessErrorHandler extends HeadlessOutputHandler implements ErrorHandlerInterface {
  
  private boolean errorOccurred = false;
  
  
  
  public HeadlessErrorHandler(String errfile) { super(errfile); }
  
  
  
  public HeadlessErrorHandler(StringBuffer sb) { super(sb); }
  
  
  
  public HeadlessErrorHandler() {}
  
  
  
  public void print(String text) {
    super.print(text);
    if (fileOut || commandLineOut) outstrm.flush();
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
