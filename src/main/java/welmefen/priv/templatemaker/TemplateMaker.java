/*
 * Renders MathML formulas and writes each one as source text for an int array with its metrics.
 * The constructor sets up a PEquation view with fixed padding, margin, point size and colors,
 * initializes FontBroker and creates a mathml parser. initFromFile opens the writer and splits the
 * template file into descriptions and MathML strings. Each loop(true) call runs doNext, which
 * parses the next formula into a new root, lays it out, sizes and repaints the view, and calls
 * stamp to write the entry numbered by ctr. When the list is used up, loop closes the writer and
 * exits.
 */
package welmefen.priv.templatemaker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import welmefen.app.Handler;
import welmefen.app.PEquation;
import welmefen.fonts.FontBroker;
import welmefen.parser.Parser;
import welmefen.parser.mathml.mathml;
import welmefen.schema.Box;
import welmefen.schema.ContentBox;
import welmefen.symfonts.GIFData;
import welmefen.util.ErrorHandler;

/**
 * Utility to create template formulas from mathML.
 *
 * Insert formulas in file "templates.txt", and a descriptive name in a line above each formula, e.g.:
   first line = "Basic Line"
   second line = "<math><mrow><mi>a</mi><mfenced><mi>x</mi></mfenced></mrow></math>"
 */


public class TemplateMaker extends Frame {

    private static final long serialVersionUID = 1L;
    
	public static void main(String[] args) {
		TemplateMaker me = new TemplateMaker();
		new TMControl(me);
		me.initFromFile(args);
		me.loop(true);

        // Printed only after the first loop call returns; with no formulas, loop exits before this
        // line is reached.
        System.out.println("init finished");
	}

    boolean clickmode = true;
    Parser parser;
    PEquation eq;
    Handler handler;
    ErrorHandler err;
    Vector<String> mathMLVector = new Vector<String>();
    Vector<String> descVector = new Vector<String>();
    Enumeration<String> en=null;
    Enumeration<String> desc_en=null;
    /**
     * Index of the first entry written; stamp adds one after every formula, even when writing
     * failed.
     */
    int ctr=0;
    FileWriter fw;
    Color bgcolor = new Color(236,233,216);
    Color fgcolor = Color.black;
    
  public TemplateMaker() {
	  super();

    this.setLayout(new BorderLayout(5, 5));
    this.setBackground( bgcolor );
    this.setBounds( 400, 300, 200, 200 );

	
    this.setVisible(true);
    
    this.handler = new Handler();    
    this.handler.setParameters(this, null);
    err = new ErrorHandler();
    this.eq = new PEquation(this.handler);
    eq.autoLinebreakEnabled = false;
    eq.setPadding( 2 );
    eq.setLeftMargin( 0 );
    eq.setPointSize( 24 );
    eq.setControls( false );
    eq.initBG( bgcolor );
    eq.initFG( fgcolor );
    eq.setVAlign("top");
    FontBroker.initialize( true );
    this.add( eq, "Center" );
    parser = new mathml();
    parser.init(handler);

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
          // If opening fails, fw stays null; later writes throw inside stamp and are reported
          // there.
          fw = new FileWriter("foo");
      } catch (Exception e) {
          System.err.println("Problems creating output file: " + e);
          
      }
      
      final String defaultFilename = "C:/dev/cosmo/JavaCodeMain/welmefen/priv/templatemaker/templates.txt";

      String filename = defaultFilename;
      if (args.length>0 && args[0]!=null)
          filename=args[0];


      // Lines alternate: a description, then MathML up to the closing </math> tag
      descVector.removeAllElements();
      mathMLVector.removeAllElements();
      try {
          BufferedReader testFile =
              new BufferedReader(
                                 new InputStreamReader(
                                                       new FileInputStream(filename)));

              try {

                  String line = testFile.readLine();
                  boolean descLine = true;
                  String example = "";
                  while (line!=null) {
                      if (descLine) {
                          if (!"".equals(line)) {
                              descVector.addElement(line);
                              descLine=false;
                          }

                      } else {
                          // Lines are joined with no separator until one contains the end tag,
                          // e.g. "<math>", "<mi>x</mi>", "</math>" become
                          // "<math><mi>x</mi></math>".
                          int endTagIdx = line.indexOf("</math>");
                          if (endTagIdx!=-1) {
                              example +=
                                  line.substring(0,endTagIdx+7);
                              mathMLVector.addElement(example);
                              // Any text after the end tag on that line starts the buffer for the
                              // next formula.
                              example = line.substring(endTagIdx+7);
                              descLine = true;
                          } else {
                              example += line;
                          }
                      }
                      line = testFile.readLine();
                  }

              } finally {
                  testFile.close();
              }
      } catch (IOException e) {
          // On a read error the lists keep what was read so far, and the enumerations are built
          // from them.
          System.out.println("Problems reading options from file: " + filename);
      }

      en = mathMLVector.elements();
      desc_en = descVector.elements();
  }


  public void loop(boolean clickmode) {

      // The parameter, not the clickmode field, picks the mode; in click mode a call after the
      // last formula closes the writer and exits.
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
      String mml = en.nextElement();
      // Each formula gets a new Box and ContentBox pair through setRoot before parsing into
      // eq.markupRoot.
      eq.setRoot( new Box( eq ), new ContentBox( eq ) );
      eq.initBG( bgcolor );
      eq.initFG( fgcolor );
      try {
          parser.parse( mml, "", eq.markupRoot, err );
          eq.root.layout();
          // Fixes the view one pixel larger than its preferred size in each direction, e.g. 120 by
          // 40 becomes 121 by 41; validate then lays out the frame again.
          eq.fixSize( eq.getPreferredWidth() + 1, eq.getPreferredHeight() + 1 );
          validate();
      } catch( Exception e ) {
          // A parse or layout error is only printed; the view is still redrawn and stamped, so the
          // formula keeps its slot.
          System.out.println( e );
          e.printStackTrace();
      }
      eq.redraw();
      eq.repaint();
      repaint();

      stamp();
  }



  public void stamp() {
      System.out.print(".");
      try {
          GIFData gifData = new GIFData(eq.getFace());
          int[] ints = gifData.getInts();
          int nbytes = gifData.getNBytes();

          fw.write("  cue[" + ctr + "]=\"" + desc_en.nextElement() + "\";\n");
          // Width, ascent and height come from the view's preferred metrics rather than from the
          // encoded image.
          fw.write("  w[" + ctr + "]=" + eq.getPreferredWidth() + ";\n" +
                   "  a[" + ctr + "]=" + eq.getPreferredAscent() + ";\n" +
                   "  h[" + ctr + "]=" + eq.getPreferredHeight() + ";\n" +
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
              // Breaks after every sixth value except the last, e.g. 8 values give rows of 6 and
              // 2.
              if (i%ncols == ncols-1 && i<nints-1)
                  fw.write("\n  ");
          }
          fw.write("\n  };\n");

          fw.write("  images[" + ctr + "]=" + "img" + ctr + ";\n\n");
      } catch (Exception ex) {
          System.err.println("Problems writing template " + ctr + ": " + ex);
      }

      ctr++;
  } // end stamp
}
