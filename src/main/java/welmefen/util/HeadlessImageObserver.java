/*
 * Image observer that wakes a HeadlessMediaTracker on each update and stops further updates once a
 * frame, the full image, an error or an abort is reported.
 */
package welmefen.util;

import java.awt.Image;
import java.awt.image.ImageObserver;

public class HeadlessImageObserver  implements ImageObserver {
  
  
  HeadlessMediaTracker tracker = null;
  
  
  
  public HeadlessImageObserver(){}
  
  
  
  HeadlessImageObserver(HeadlessMediaTracker hmt){
    tracker = hmt;
  }
  
  
  
  public boolean imageUpdate(Image img, int infoflags,  int x, int y, int width, int height){
    if(tracker != null){
      tracker.setDone();
    }
    return (infoflags & (ImageObserver.FRAMEBITS|ImageObserver.ALLBITS|ImageObserver.ERROR|ImageObserver.ABORT)) == 0;
  }
  
  
}
