/*
 * Turns an image into a black mask whose alpha follows brightness, so a white background fades out
 * while darker marks stay visible.
 */
package welmefen.util;

import java.awt.Color;
import java.awt.image.RGBImageFilter;

public class TransparentBackgroundFilter 
  extends RGBImageFilter
{

  public TransparentBackgroundFilter()
  {
    // The result ignores x and y, so the filter may rewrite an indexed image's color table instead
    // of each pixel.
    canFilterIndexColorModel = true;
  } // TransparentBackgroundFilter()


  @Override
  public int filterRGB(int x, int y, int rgb)
  {
    Color col_in = new Color(rgb);
    int r_in = col_in.getRed();
    int g_in = col_in.getGreen();
    int b_in = col_in.getBlue();
    
    int grayness;
    int r_out;
    int g_out;
    int b_out;
    int a_out;
    
    r_out = 0;
    g_out = 0;
    b_out = 0;
    a_out = 0;
    
    grayness = (r_in + b_in + g_in)/3;
    
    // White gives grayness 255 and alpha 0; 210 gives alpha 45.
    if(r_in > 205 && g_in > 205 && b_in > 205)
    {
    	// Near-white pixels become mostly transparent
    	a_out = 255 - grayness;
    }
    else // Other pixels get extra opacity so they stay visible
    {
    	// Gray 128 gives 177; black gives 305, clamped to 255.
    	a_out = 255 - grayness + 50;
    	if(a_out > 255) a_out = 255;
    }

    return new Color(r_out,g_out,b_out,a_out).getRGB();
  } // filterRGB()

} // class TransparentBackgroundFilter
