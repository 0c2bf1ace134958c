/*
 * Blocks for up to one second until the toolkit reports an image fully prepared; its observer
 * calls setDone on each update so that waitForImage checks again.
 */
package welmefen.util;

import java.awt.Image;
import java.awt.Toolkit;

public class HeadlessMediaTracker {
  
  
  Toolkit toolkit = null;
  Image image = null;
  HeadlessImageObserver myImgObserver = null;
  
  
  
  public HeadlessMediaTracker(Toolkit tk,Image img){
    toolkit = tk;
    image = img;
    myImgObserver =  new HeadlessImageObserver(this);
  }
  
  
  
  public synchronized boolean waitForImage(){
    long end = System.currentTimeMillis() + 1000;
    while(!toolkit.prepareImage(image,-1,-1 ,myImgObserver)){
      long timeout = end - System.currentTimeMillis();
      if(timeout <= 0) return false;
      try {
        // Waiting on this object's monitor releases it so setDone can notify; false is returned on
        // timeout or interrupt.
        wait(timeout);
      }
      catch (InterruptedException ie) {
        return false;
      }
    }
    return true;
  }
  
  
  
  synchronized void setDone(){
    notifyAll();
  }
  
  
}
