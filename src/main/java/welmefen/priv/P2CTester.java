/*
 * Interactive AWT harness that checks the conversion of presentation MathML into content MathML.
 * Test cases are held in four parallel vectors (description, input markup, expected normalized
 * markup, expected content markup), filled from a built-in case or from a file. setEquation parses
 * the expected trees and then the input into the shared PEquation, so eq ends up showing the
 * input. paint and the "check all" button then copy, normalize and convert that input and compare
 * the result with the expected content tree, printing any differences. start must build the
 * widgets, eq and parser before loading tests, because setEquation writes to all of them.
 */
package welmefen.priv;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import welmefen.app.Handler;
import welmefen.app.PEquation;
import welmefen.fonts.FontBroker;
import welmefen.parser.Parser;
import welmefen.parser.mathml.P2CConverter;
import welmefen.parser.mathml.P2CConverterException;
import welmefen.schema.Box;
import welmefen.schema.ContentBox;
import welmefen.schema.MScripts;
import welmefen.schema.Normalizer;
import welmefen.util.ErrorHandler;
import welmefen.util.OutputHandler;
import welmefen.util.VersionInfo;

/**
 * Main window, and also the listener for the File and View menus, the test-number field and the
 * two checkbox menu items.
 */
public class P2CTester extends java.awt.Frame
		implements java.awt.event.ActionListener, java.awt.event.ItemListener
{
	private static final long serialVersionUID = 1L;

	/**
	 * The four vectors are indexed in step: element i of each belongs to test i, so every loader
	 * must add to all four together.
	 */
	Vector<String> mathMLVector = new Vector<String>();
	Vector<String> normalizedVector = new Vector<String>();
	Vector<String> answerVector = new Vector<String>(); 
    Vector<String> descVector = new Vector<String>();
    /**
     * Index of the current test, shared by the buttons, the number field, setEquation and the
     * messages of both tree checks.
     */
    int idx=0;

    Parser parser;
    PEquation eq;
    Handler handler;
    ErrorHandler err;
    
    Button nextButton, prevButton, speedButton;
    TextField numInput;
    Label description;

    Frame rawframe = new Frame("Raw MathML Source");
    Frame presentationframe = new Frame("Presentation Source");
    Frame normalizedframe = new Frame("Normalized Presentation Source");
    Frame contentframe = new Frame("Converted Content Source");
    /**
     * Each output frame is wrapped by an OutputHandler; paint resets and refills them, and the
     * View menu only makes them visible.
     */
    OutputHandler oh_raw = new OutputHandler(rawframe);
    OutputHandler oh_presentation = new OutputHandler(presentationframe);
    OutputHandler oh_normalized = new OutputHandler(normalizedframe);
    OutputHandler oh_content = new OutputHandler(contentframe);


     /**
      * Start time in milliseconds, recorded in main.
      */
     static long time=0;

     Runtime rt = Runtime.getRuntime();

     boolean report = false;

     /**
      * Trees of the current test: rawRoot and answerRoot are set by setEquation, the others by
      * paint or "check all"; rawRoot stays null until a test is parsed, which paint uses to skip
      * its work.
      */
     Box rawRoot, presentationRoot, normalizedRoot, contentRoot, answerNormalizedRoot, answerRoot;


     private class TDWindowAdapter extends WindowAdapter
     {
          /**
           * Closing the main window ends the whole program, including the output frames.
           */
          public void windowClosing(WindowEvent e)
              { System.exit(0); }
     }

     /**
      * One adapter per button; the action is picked by the name string given at construction,
      * which must match the literals tested below.
      */
     private class TDButtonAdapter extends MouseAdapter
     {
          String name;
          public TDButtonAdapter( String thisname ) { name = thisname; }
          public void mouseClicked(MouseEvent e)
          {
        	  if( name.equals("next") )
              {
        		  // Wraps to the first test, e.g. with 3 tests idx goes 2 to 3 and is reset to 0.
        		  // With no tests idx becomes 1, and setEquation returns early on the empty
        		  // vectors.
        		  idx++;
	              if( idx == mathMLVector.size() ) idx = 0;
              }
        	  else if( name.equals("prev") )
              {
                  idx--;
        	      // Wraps to the last test. With no tests loaded this gives -1, which setEquation
        	      // ignores.
        	      if( idx < 0 ) idx = mathMLVector.size() -1;
              }
        	  else if (name.equals("check all"))
        	  {
        		  // Runs every test through the same steps as paint, but prints only mismatches
        		  // and progress instead of filling the output windows.
        		  System.out.println("Checking equations..");
                  idx = 0;
                  while (idx < mathMLVector.size())
        		  {
        			  // setEquation parses the input last, so eq.root below is the presentation
        			  // tree of test idx.
        			  setEquation( idx );
        			  eq.redraw();

                      presentationRoot = eq.root.getCopy();

                      try {
                    	  normalizedRoot = eq.root.getCopy();
                    	  Normalizer.normalize(normalizedRoot);
                      }
                      catch (Exception ne) { System.out.println("Normalization failed: " + ne);	};

                      // parse normalized into content
                      try {
						  // The converter's output is read back from eq.markupRoot. Here
						  // normalizedRoot itself is passed, while paint converts a copy of it.
						  P2CConverter.convert(normalizedRoot, eq.markupRoot);
    					 contentRoot = eq.markupRoot.getCopy();
    					 // treeEqualityCheck has already printed the first differing node; both
    					 // debug dumps follow it.
    					 if (treeEqualityCheck((ContentBox)contentRoot, (ContentBox)answerRoot) != true)
                         {
                         	contentRoot.printDebug();
                         	answerRoot.printDebug();
                         }
					} catch (P2CConverterException pce) {
						System.out.println("P2C conversion failed: " + pce);
					}



                     System.out.print("#" + idx + ".. ");
                     // Integer division makes this true only for multiples of ten, e.g. idx 13
                     // gives 10*1 = 10, so a newline follows #0, #10, #20 and so on.
                     if (10*(idx/10) == idx) System.out.println();
                     idx++;
        		  }
                  // Returns to the first test after the run.
                  idx = 0;

        	  }

              // Runs for every button, so "next" and "prev" also print this line before showing
              // the selected test.
              System.out.println("\n Testing finished.");
              setEquation(idx);
              P2CTester.this.repaint();
          }
     }

     /**
      *  Respond to menu commands
      */
     public void actionPerformed(ActionEvent e)
     {
        // The command is the label of the chosen menu item, or the text typed into numInput when
        // Enter is pressed there.
        String action = e.getActionCommand();
        if( action.equals("Open") )
        {
            FileDialog fd = new FileDialog(this, VersionInfo.getProduct() + ": Open", FileDialog.LOAD);
            fd.setDirectory("c:\\");
            fd.setVisible(true);
            if ( ((fd.getDirectory() != null) && (fd.getFile() != null)) ){
                String cur_filename = fd.getFile();
                // A name ending in ".*.*" loses those 4 characters, e.g. "tests.txt.*.*" becomes
                // "tests.txt".
                if ( cur_filename.endsWith(".*.*") ) {
                    cur_filename = cur_filename.substring(0, cur_filename.length() - 4);
                    fd.setFile(cur_filename);
                }
                String cur_directory = fd.getDirectory();
                System.out.println("Loading from file: "+ cur_directory + cur_filename);
                initFromFile(cur_directory + cur_filename);

                P2CTester.this.repaint();
            }
        }
        else if( action.equals("Raw MathML Source") ) oh_raw.setVisible(true);
        else if( action.equals("Presentation Source") ) oh_presentation.setVisible(true);
        else if( action.equals("Normalized Source") ) oh_normalized.setVisible(true);
        else if( action.equals("Content Source") ) oh_content.setVisible(true);
        else if( action.equals("Exit") ) System.exit(0);
        else if( (e.getID() & 8L) != 0 )
        {
	        int n;
	        try { n = Integer.parseInt( action ); }
	        catch (NumberFormatException nfe) { return; }
	        // Non-numeric or out-of-range input is ignored, so idx always stays a valid index into
	        // the vectors.
	        if( n < 0 || n >= mathMLVector.size() ) return;
	        idx = n;
            setEquation( idx );
	        P2CTester.this.repaint();
        }
     }

     /**
      * Reads a test file of records: a non-empty description line, then three <math>...</math>
      * blocks in order (input, expected normalized, expected content). Blank lines before a
      * description are skipped; a block may span lines, which are joined with no separator.
      */
     private void initFromFile( String fileName )
     {
		// Clearing all four vectors and idx makes a newly opened file replace the previous tests
		// rather than extend them.
		descVector.removeAllElements();
     	mathMLVector.removeAllElements();
     	normalizedVector.removeAllElements();
     	answerVector.removeAllElements();
    	idx = 0;

		BufferedReader testFile = null;
     	try {
            try {
                try {
                    testFile = new BufferedReader(new InputStreamReader( new FileInputStream(fileName), "UTF-8"));
                }
                catch (UnsupportedEncodingException uee) {
                    // Falls back to the platform's default charset if UTF-8 is reported as
                    // unsupported.
                    testFile = new BufferedReader(new InputStreamReader( new FileInputStream(fileName) ) );
                }
    	     	String line = testFile.readLine();
    	     	int endTagIdx;
    	     	// Parser state cycles description, input, normalized, then content (all flags
    	     	// false), then back to description.
    	     	boolean descLine = true;
    	    	boolean inputLine = false;
    	    	boolean normalizedLine = false;
    	    	String example = "";
    	     	while (line != null)
    	     	{
    	     		if (descLine)
    	     		{
                        if(!"".equals(line))
    	     			{
                            descVector.addElement(line);
    	     			    descLine = false;
    	     			    inputLine = true;
    	     			}
    	     		}
    	     		else
    	     		{
        	     		endTagIdx = line.indexOf("</math>");
        	     		if (endTagIdx != -1)
        	     		{
        	     			// The 7 is the length of "</math>", so the end tag is kept. For
        	     			// "<math><mi>x</mi></math> rest" the tag starts at 16, the block is
        	     			// the first 23 characters and " rest" begins the next block.
        	     			example += line.substring(0,endTagIdx + 7);
							if (normalizedLine)
							{
								normalizedVector.addElement(example);
								example = line.substring(endTagIdx + 7);
								normalizedLine = false;
							}
            				else if (inputLine)
        	     			{
        	     				mathMLVector.addElement(example);
        	     				example = line.substring(endTagIdx + 7);
                                inputLine = false;
        	     				normalizedLine = true;
        	     			}
        	     			else
        	     			{
        	     				// Third block of a record: the expected content markup. The next
        	     				// non-empty line is taken as the next description.
        	     				answerVector.addElement(example);
                                example = line.substring(endTagIdx + 7);
        						descLine = true;
        	     			}
        	     		}
        	     		else
        	     		{
        	     			example += line;
        	     		}
    	     		}
    	     		line = testFile.readLine();

    	     	}
            }
            finally {
                // Closed in finally so the file is released after a read error as well.
                if( testFile != null) testFile.close();
            }
     	} catch (java.io.IOException e) {
     	    // A read error can leave the vectors with unequal lengths. The setEquation(idx)
     	    // call below then fails.
     	    System.out.println("Problems reading options from file: "+fileName);
     	    System.out.println("Going on anyway...");
     	}
         // Shows the first test of the newly loaded file.
         setEquation( idx );
     }



    /**
     * Without arguments a single built-in test (x plus y) is loaded; otherwise the first argument
     * is read as a test file path.
     */
    void initTests( String[] argv )
    {
    	if (argv.length == 0){
   			descVector.addElement("x + y z");
   			mathMLVector.addElement("<math><mi>x</mi><mo>+</mo><mi>y</mi></math>");
			normalizedVector.addElement("<math><mrow><mi>x</mi><mo>+</mo><mi>y</mi></mrow></math>");
   			answerVector.addElement("<math><apply><plus/><ci>x</ci><ci>y</ci></apply></math>");

    	} else {
    		initFromFile(argv[0]);
    	}
    	
     }

    // events on CheckboxMenuItems
    public void itemStateChanged(ItemEvent e)
    {
        // The cast holds because this listener is added only to the two CheckboxMenuItems built in
        // start; each toggle copies its state onto eq and repaints.
        Object obj = e.getSource();
        CheckboxMenuItem cbmi = (CheckboxMenuItem)obj;
        if( cbmi.getLabel().equals("Linebreaks") ) eq.autoLinebreakEnabled = cbmi.getState();
        else if( cbmi.getLabel().equals("Allow Cut") ) eq.allow_cut = cbmi.getState();
        P2CTester.this.repaint();
    }

     public static void main( String[] argv )
     {
          // Start time is taken before any window is built.
          time = System.currentTimeMillis();
          P2CTester me = new P2CTester();
          me.start(argv);
     }


     /**
      * Reruns the whole pipeline on every repaint and refills the four output windows, then
      * compares the converted tree with the expected content tree.
      */
     public void paint(Graphics g)
     {
         // redraw
         eq.redraw();
         eq.repaint();
         if (rawRoot == null) return;



         // After setEquation, eq.root is the presentation tree of the input, so these copies never
         // alter what eq displays.
         presentationRoot = eq.root.getCopy();

         // normalize
         try {
             normalizedRoot = eq.root.getCopy();
             // Normalization works in place on its copy; a failure is printed and normalizedRoot
             // keeps the unnormalized copy.
             Normalizer.normalize(normalizedRoot);
         }
         catch (Exception ne) { System.out.println("Normalization failed: " + ne);	};


         // convert a copy of the normalized tree into content
         try {
             // A further copy is converted so that normalizedRoot, printed below, keeps its
             // normalized form.
             Box tmpRoot = normalizedRoot.getCopy();
			 P2CConverter.convert(tmpRoot, eq.markupRoot);
			 contentRoot = eq.markupRoot.getCopy();
		} catch (P2CConverterException pce) {
			System.out.println("P2C conversion failed: " + pce);
		}

         // first, put text into oh widgets and display
         oh_raw.reset();
         // rawRoot was copied in setEquation, so the raw view still shows the parsed input after
         // conversion has written into eq.markupRoot.
         rawRoot.print("", oh_raw);

         oh_presentation.reset();
         presentationRoot.print("", oh_presentation);


         oh_normalized.reset();
         normalizedRoot.print("", oh_normalized);

         oh_content.reset();
         contentRoot.print("", oh_content);

         // check for tree equality
         if (treeEqualityCheck((ContentBox)contentRoot, (ContentBox)answerRoot) != true)
         {
         	contentRoot.printDebug();
         	answerRoot.printDebug();
         }
         
     }


    /**
     * The order of the three parses matters: each gives eq fresh roots, and the input is parsed
     * last so that eq is left holding it for display and for paint. Returns at once when no tests
     * are loaded.
     */
    public void setEquation( int index )
    {
    	if( mathMLVector.isEmpty() ) return;
    	String neweq;
        numInput.setText(index+"");

        String dstring = descVector.elementAt(index);
        int cols = 200;
        int i;
        // Pads the description with spaces to 200 characters, e.g. the 7-character "x + y z" gets
        // 193 spaces.
        if( dstring.length() < cols ) {
            for(i=dstring.length(); i < cols; i++) dstring += " ";
        }
        description.setText(dstring);
    	



        // parse normalized
        neweq = normalizedVector.elementAt(index);
        // Parse errors are printed and the partly built tree is kept; a null parser fails here too
        // and is caught the same way.
        eq.setRoot(new Box(eq), new ContentBox(eq));
        eq.initBG();
        try {
            parser.parse(neweq, "", eq.markupRoot, err);
        } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }

        // Copy of the presentation tree built from the expected normalized markup.
        answerNormalizedRoot = eq.root.getCopy();

        // parse content of testcase into one tree
        neweq = answerVector.elementAt(index);
        eq.setRoot(new Box(eq), new ContentBox(eq));
        eq.initBG();
        try {
            parser.parse(neweq, "", eq.markupRoot, err);
        } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        // Holds the markup root object itself rather than a copy.
        answerRoot = eq.markupRoot;  

        // parse presentation
        neweq = mathMLVector.elementAt(index);
        eq.setRoot(new Box(eq), new ContentBox(eq));
        eq.initBG();
        try {
            parser.parse(neweq, "", eq.markupRoot, err);
            // Actions are registered only for the input tree, the one left on screen.
            eq.registerActions();
        } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        // fill in the raw mathml to root
        rawRoot = eq.markupRoot.getCopy();
     }


     /**
      * Builds menus, output windows and the button bar, then the handler, eq and parser, and only
      * then loads the tests, because setEquation needs numInput, description, eq and parser.
      */
     void start( String[] argv )
     {
          addWindowListener(new TDWindowAdapter());
          setLayout(new BorderLayout(5,5));

          setSize(600,400);

          setBackground(Color.white);
          MenuBar mb = new MenuBar();
          Menu filemenu = new Menu("File");
          filemenu.add(new MenuItem("Open"));
          // In AWT a MenuItem labelled "-" is shown as a separator.
          filemenu.add(new MenuItem("-"));
          filemenu.add(new MenuItem("Exit"));
          filemenu.addActionListener(this);
          mb.add(filemenu);
          
          Menu parmmenu = new Menu("Parameters");
          CheckboxMenuItem cbmi = new CheckboxMenuItem("Linebreaks");
          cbmi.addItemListener(this);
          parmmenu.add(cbmi);
          cbmi = new CheckboxMenuItem("Allow Cut");
          cbmi.addItemListener(this);
          parmmenu.add(cbmi);
          mb.add(parmmenu);
          
          Menu viewmenu = new Menu("View");
          // These labels must match the strings tested in actionPerformed.
          viewmenu.add(new MenuItem("Raw MathML Source"));
          viewmenu.add(new MenuItem("Presentation Source"));
          viewmenu.add(new MenuItem("Normalized Source"));
          viewmenu.add(new MenuItem("Content Source"));
          viewmenu.addActionListener(this);
          mb.add(viewmenu);
          setMenuBar(mb);

          Color oh_color = new Color(255, 245, 197);
          oh_raw.setBackground( oh_color );
          oh_raw.setColor(oh_color);
          oh_raw.setTitle("Raw MathML Source");
          oh_raw.setSize(400, 300);

          oh_presentation.setBackground( oh_color );
          oh_presentation.setColor(oh_color);
          oh_presentation.setTitle("Presentation Source");
          oh_presentation.setSize(400, 300);

          oh_normalized.setBackground( oh_color );
          oh_normalized.setColor(oh_color);
          oh_normalized.setTitle("Normalized Source");
          oh_normalized.setSize(400, 300);

          oh_content.setBackground( oh_color );
          oh_content.setColor(oh_color);
          oh_content.setTitle("Content Source");
          oh_content.setSize(400, 300);

          Panel p = new Panel();
          p.setLayout(new FlowLayout(FlowLayout.LEFT));
          p.setBackground(new Color(220, 220, 220));
          String bname = "prev";
          prevButton = new Button(bname);
          prevButton.setFont(new Font("TimesRoman",Font.PLAIN,14));
          // Clicks are handled by a MouseListener, so only mouse clicks trigger the button, not
          // keyboard activation.
          prevButton.addMouseListener( new TDButtonAdapter(bname) );
          p.add( prevButton );

          bname = "next";
          nextButton = new Button(bname);
          nextButton.setFont(new Font("TimesRoman",Font.PLAIN,14));
          nextButton.addMouseListener( new TDButtonAdapter(bname) );
          p.add( nextButton );
          
          bname = "check all";
          speedButton = new Button(bname);
          speedButton.setFont(new Font("TimesRoman",Font.PLAIN,14));
          speedButton.addMouseListener( new TDButtonAdapter(bname) );
          p.add( speedButton );

          Label l = new Label("Test #");
          l.setAlignment(Label.RIGHT);
          p.add( l );
          
          numInput = new TextField(3);
          numInput.setFont(new Font("TimesRoman",Font.PLAIN,14));
          // Pressing Enter in the field sends its text to actionPerformed as the command, which
          // selects that test number.
          numInput.addActionListener(this);
          p.add( numInput );

          description = new Label();
          description.setAlignment(Label.LEFT);
          p.add( description );
          
          add( p, BorderLayout.NORTH ); // North

          // *** Handler stuff ***
          handler = new Handler();
          handler.setParameters(this, argv);
          err = new ErrorHandler();

          // *** Peq stuff ***
          eq = new PEquation( handler );
          eq.autoLinebreakEnabled = false;

          eq.setControls(true);

          eq.setPadding(5);
          eq.allow_cut = false;
          eq.registerControls();
          eq.setPointSize(36);
          eq.fixSize(400,200);
          FontBroker.initialize( true );
          add(eq, BorderLayout.CENTER);

          try {
        	  // The parser class is loaded by name. Failures are only printed, leaving parser
        	  // null; setEquation's catch blocks then absorb the resulting exceptions.
        	  parser = (Parser) (Class.forName( "welmefen.parser.mathml.mathml" ).newInstance());
        	  parser.init( handler );
          }
          catch( java.lang.InstantiationException instex ) { System.out.println(instex); }
          catch (java.lang.IllegalAccessException illaccex) { System.out.println(illaccex); }
          catch (java.lang.ClassNotFoundException classnotfound) { System.out.println(classnotfound); }

          initTests(argv);
        setEquation( idx );

        setVisible( true );
        repaint();
     }


     /**
      * Recursively compares a converted content tree with the expected one: node names (both null
      * counts as equal), child counts, leaf data, then each child pair. On the first mismatch at a
      * node it prints the current test and returns false; at a parent, every child pair is still
      * checked and the results are combined.
      */
     public boolean treeEqualityCheck( ContentBox a, ContentBox b )
     {
    	 boolean areSame = true;
    	 
    	 if ((a.name != null) && (b.name != null)) {
    		 areSame &= a.name.equals(b.name);
    		 if (!areSame)
    			 {
    				 System.out.println("\nProblem in test " + idx + ": " + descVector.elementAt(idx));
    				 System.out.println("node " + a.name + " differs from " + b.name);
    				 return false;
    			 }
    	 }
         else if (a.name == null && b.name == null) { // do nothing
         }
         else 
        {
            System.out.println("\nProblem in test " + idx + ": " + descVector.elementAt(idx));
            System.out.println("node " + a.name + " differs from " + b.name);
            return false;
        }

    	 areSame &= a.getNumChildren() == b.getNumChildren();
    	 if (!areSame)
		 {
			 System.out.println("\nProblem in test " + idx + ": " + descVector.elementAt(idx));
			 System.out.println("node " + a.name + " differs in number of children from " + b.name);
			 return false;
		 }
    	 
    	 if (a.getNumChildren() == 0)
    	 {
    		 if ((a.getAData() != null) && (b.getAData() != null))
    		 {
    			 areSame &= a.getAData().equals(b.getAData());
        		 if (!areSame)
        		 {
        			 System.out.println("\nProblem in test " + idx + ": " + descVector.elementAt(idx));
        			 System.out.println("node data " + a.getAData() + " differs from " + b.getAData());
        			 return false;
        		 }
    		 }
    		 else if ((a.getAData() == null) && (b.getAData() == null)) {
    			 // do nothing
    		 }
    		 else 
    		 {
    			 System.out.println("\nProblem in test " + idx + ": " + descVector.elementAt(idx));
    			 System.out.println("node data " + a.getAData() + " differs from " + b.getAData());
    			 return false;
    		 }
    	 }

    	 for (int i = 0; i < a.getNumChildren(); i++)
    	 {
    		try {	
    			// If either child is not a ContentBox, the cast throws and that pair is left out
    			// of the result.
    			areSame &= treeEqualityCheck((ContentBox)a.getChild(i), (ContentBox)b.getChild(i));
    		} catch (ClassCastException cce)
    		{
    			// children that are not content boxes are skipped
    		};
    	 }
    	 return areSame;
    }

     /**
      * Compares two presentation trees by exact runtime class, child count and leaf data. An
      * MScripts node whose child count differs by exactly one, e.g. 3 against 2, is accepted.
      */
     public boolean normalizedTreeEqualityCheck( Box a, Box b )
     {
    	 boolean areSame = true;
    	 
    	 areSame &= a.getClass().getName().equals(b.getClass().getName());
		 if (!areSame)
		 {
			 System.out.println("\nNormalization problem in test " + idx + ": " + descVector.elementAt(idx));
			 System.out.println("node " + a + " differs from " + b);
			 return false;
		 }

		 	areSame &= a.getNumChildren() == b.getNumChildren();
		 	if (!areSame)
		 	{
		 		if (a instanceof MScripts && Math.abs(a.getNumChildren()-b.getNumChildren())==1)
		 		{
		 			// pass! 
		 		}
		 		else 
		 		{
		 			System.out.println("\nNormalization problem in test " + idx + ": " + descVector.elementAt(idx));
		 			System.out.println("node " + a + " differs in number of children from " + b);
		 			return false;
		 		}
		 	}
    	 
    	 	// Reset because the MScripts tolerance above leaves areSame false.
    	 	areSame = true;
		 	if (a.getNumChildren() == 0)
		 	{
		 		if ((a.getAData() != null) && (b.getAData() != null))
		 		{
		 			areSame &= a.getAData().equals(b.getAData());
		 			if (!areSame)
		 			{
		 				System.out.println("\nNormalization problem in test " + idx + ": " + descVector.elementAt(idx));
		 				System.out.println("node data " + a.getAData() + " differs from " + b.getAData());
		 				return false;
		 			}
		 		}
		 		else if ((a.getAData() == null) && (b.getAData() == null)) {
		 			// do nothing
		 		}
		 		else 
		 		{
		 			System.out.println("\nNormalization problem in test " + idx + ": " + descVector.elementAt(idx));
		 			System.out.println("node data " + a.getAData() + " differs from " + b.getAData());
		 			return false;
		 		}
		 	}


		 	// i and j advance together and the loop stops at the end of the shorter child list, so
		 	// with 3 against 2 children only two pairs are compared.
		 	for (int i = 0, j = 0; i < a.getNumChildren() && j < b.getNumChildren(); i++, j++)
		 	{
		 		Box achild = a.getChild(i);
		 		Box bchild = b.getChild(j);
		 		// Nodes whose class is exactly welmefen.schema.Box are skipped. Subclasses of Box
		 		// are still compared.
		 		if (achild.getClass().getName().equals("welmefen.schema.Box")) { i++; if (i >= a.getNumChildren()) break; achild = a.getChild(i); }
		 		if (bchild.getClass().getName().equals("welmefen.schema.Box")) { j++; if (j >= b.getNumChildren()) break; bchild = b.getChild(j); }
		 		areSame &= normalizedTreeEqualityCheck(achild, bchild);
		 	}


    	 return areSame;
     }
}
