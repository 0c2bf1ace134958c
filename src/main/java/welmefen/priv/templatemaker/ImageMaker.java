/*
 * Turns a list of image files into source text for int arrays plus per-image metrics. initFromFile
 * opens the output writer and fills parallel lists of descriptions and file names. Each loop(true)
 * call, from main or from the control's Do Next, runs doNext, which decodes the next file, shows
 * it and calls stamp to write its entry. File names and descriptions are consumed one each per
 * image, and ctr numbers the entries. Once the list is used up, loop closes the writer and exits.
 */
package welmefen.priv.templatemaker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import welmefen.symfonts.GIFData;

public class ImageMaker extends Frame {

    private static final long serialVersionUID = 1L;
    
	/**
	 * initFromFile must run before loop because loop reads the enumeration it sets. loop(true)
	 * handles only the first image; the control window steps through the rest.
	 */
	public static void main(String[] args) {
		ImageMaker me = new ImageMaker();
		new IMControl(me);
		me.initFromFile(args);
		me.loop(true);
	}

    boolean clickmode = true;
    Vector<String> imageVector = new Vector<String>();
    Vector<String> descVector = new Vector<String>();
    Enumeration<String> en=null;
    Enumeration<String> desc_en=null;
    /**
     * Index of the first entry written; stamp adds one after every image, even when writing
     * failed.
     */
    int ctr=111;
    FileWriter fw;
    Image img;
    
  public ImageMaker() {
	  super();

    this.setLayout(new BorderLayout(5, 5));
    this.setBackground( Color.red );
    this.setBounds( 400, 300, 200, 200 );

	
    this.setVisible(true);
    // Add the window listener
    this.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent we) {
            try {
                fw.close();
            } catch (Exception ex) {
                // ignore
            }
            System.exit(0);
        }
    });
  }
  
  
  
  private void initFromFile(String[] args) {
      try {
          // If opening fails, fw stays null; each later write then throws inside stamp and is
          // reported there.
          fw = new FileWriter("c:/bar");
      } catch (Exception e) {
          System.err.println("Problems creating output file: " + e);
          
      }
      
      final String defaultFilename = "C:/dev/cosmo/src17/welmefen/priv/templatemaker/images.txt";

      String filename = defaultFilename;
      if (args.length>0 && args[0]!=null)
          filename=args[0];

      // Lines alternate: a description, then an image file name
      descVector.removeAllElements();
      imageVector.removeAllElements();
      try {
          BufferedReader testFile =
              new BufferedReader(
                                 new InputStreamReader(
                                                       new FileInputStream(filename)));

              try {

                  String line = testFile.readLine();
                  boolean descLine = true;
                  while (line!=null) {
                      // Blank lines are skipped only where a description is expected; the line
                      // after a description is always taken as a file name. E.g. "A", "a.gif", "",
                      // "B", "b.gif" gives descriptions A and B and files a.gif and b.gif.
                      if (descLine) {
                          if (!"".equals(line)) {
                              descVector.addElement(line);
                              descLine=false;
                          }

                      } else {
                          imageVector.addElement(line);
                          descLine=true;
                      }
                      line = testFile.readLine();
                  }

              } finally {
                  testFile.close();
              }
      } catch (IOException e) {
          // On a read error the lists keep what was read so far, and the enumerations are still
          // built from them.
          System.out.println("Problems reading from file: " + filename);
          e.printStackTrace();
      }

      en = imageVector.elements();
      desc_en = descVector.elements();
  }


  public void loop(boolean clickmode) {

      // The parameter, not the clickmode field, picks the mode; in click mode a call after the
      // last file closes the writer and exits.
      if (!clickmode) {
          while (en.hasMoreElements()) {
              doNext();
          }
          try {
              fw.close();
          } catch (Exception ex) {
              // ignore
          }
          System.out.println();
          System.exit(0);
      } else if (en.hasMoreElements()) {
          doNext();
      } else {
          try {
             fw.close();
          } catch (Exception ex) {
             // ignore
          }
          System.out.println();
          System.exit(0);
      }
  }

  private void doNext() {
      String filename = en.nextElement();
      try {
          FileInputStream fis = new FileInputStream(filename);
          try {
              ByteArrayOutputStream baos = new ByteArrayOutputStream();
              int count = 0;
              int c;
              while((c=fis.read())>=0) {
                  baos.write(c);
                  count++;
              }
              System.out.println("read " + count + " bytes");
              byte[] ba = baos.toByteArray();
              img = getToolkit().createImage(ba);
              MediaTracker tracker = new MediaTracker(this);
              try {
                  tracker.addImage(img, 0);
                  // Blocks until the image is decoded, so stamp reads the real width and height
                  // instead of -1.
                  tracker.waitForID(0);
              } catch (InterruptedException e) {
                  System.out.println("loading interrupted");
              }
          } finally {
              fis.close();
          }

      } catch (Exception e) {
          // A failed load still reaches stamp, so the description list advances together with the
          // file list.
          img = null;
          System.out.println("problems reading image from file " + filename);
          e.printStackTrace();
      }


      stamp();
      repaint();
  }


  public void stamp() {
      System.out.print(".");
      try {
          // Taken first in the try, so one description is consumed per image even if a later step
          // throws.
          String desc = desc_en.nextElement();
          GIFData gifData = new GIFData(img);
          int[] ints = gifData.getInts();
          int nbytes = gifData.getNBytes();

          fw.write("  cue[" + ctr + "]=\"" + desc + "\";\n");
          // Ascent is written as half the height by integer division, e.g. a height of 15 gives 7.
          fw.write("  w[" + ctr + "]=" + img.getWidth(this) + ";\n" +
                   "  a[" + ctr + "]=" + (img.getHeight(this)/2) + ";\n" +
                   "  h[" + ctr + "]=" + img.getHeight(this) + ";\n" +
                   "  b[" + ctr + "]=" + nbytes + ";\n" +
                   "  int img" + ctr + "[]= {" + "\n");

          int ncols = 6;
          final int nints = ints.length;
          for (int i=0; i<nints; i++) {
              if (i==0)
                  fw.write("  ");
                  // Runs for every element; only the two-space indent before it depends on i==0.
                  fw.write("0x" + Hexer.toPaddedHexString(ints[i],8));
              if (i<nints-1)
                  fw.write(",");
              // Breaks after every sixth value except the last, e.g. 8 values give a row of 6 and
              // a row of 2, with commas after all but the final value.
              if (i%ncols == ncols-1 && i<nints-1)
                  fw.write("\n  ");
          }
          fw.write("\n  };\n");

          fw.write("  images[" + ctr + "]=" + "img" + ctr + ";\n\n");
      } catch (Exception ex) {
          System.err.println("Problems writing image " + ctr + ": " + ex);
      }

      ctr++;
  } // end stamp



  
  public void paint(Graphics g){
      g.setColor(Color.red);
      // Paints a red 1000 by 1000 area first so the previous image is cleared, then draws at
      // (50,50) unless no image loaded.
      g.fillRect(0,0,1000,1000);
      if(img == null){
          System.out.println("couldn't paint null image");
          return;
      }
      System.out.println("drawing img=" + img);
      g.drawImage(img,50,50,this);
  }
  
  
}
