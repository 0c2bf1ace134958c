package com.telberen.mathflow.standalone.editor;

import com.telberen.mathflow.sdk.editor.StyleEditorAboutBox;
import com.telberen.mathflow.sdk.license.LicenseException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import welmefen.app.StyleConfigurationInfo;
import welmefen.constants.UIConstants;
import welmefen.util.DSIProductInfo;

/**
 * A simple stand-alone application which demonstrates how to
 * call the style editor window.
 * <p>
 * The MathML equation in the top panel of the application window is
 * displayed by the style editor dialog, when the user clicks the
 * "Edit Equation..." button. While editing an equation, for example
 * by changing the font of any portion of it, the dialog will change
 * the equation's MathML source. Therefore, when the user
 * closes the dialog, the application uses the following methods:
 * <ul>
 * <li> <code>getFormattedMathML</code>: to get the MathML
 * source for the equation and place it in the top panel.
 * <li> <code>getEquationImage</code>: to get an AWT image of
 * the equation, and then display this image in the lower panel.
 * </ul>
 *
 * @see com.telberen.mathflow.standalone.editor.StandaloneStyleEditorDialog
 */
public class StandaloneStyleEditorApplication extends JFrame implements ActionListener
{
	/**
	 * Non-serializable per-instance state; fixed at 1 so the serialized form stays stable.
	 */
	private static final long serialVersionUID = 1L;
   /**
    * Null until createEditor succeeds for the first time, then reused for every later edit. A
    * failed license check leaves it null, so the next attempt tries again.
    */
   StandaloneStyleEditorDialog editorDialog;

   /** Necessary initialization to display this application as a
    *  Swing JFrame window.
    */
   static
   {
      // This runs when the class is initialized, before any instance fields such as srcInput and
      // fileChooser are built, so those components pick up the chosen look and feel.
      try
      {
         // Use the system look and feel, except on Linux.
         if( !System.getProperty("os.name").toLowerCase().startsWith("linux") )
         {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
         }
      }
      catch( Exception e )
      {
         // A failure is only logged, and the application continues with the default look and feel.
         System.out.println("Could not set System L&F: " + e);
      }
   }

   // Top panel components
   private JTextArea srcInput = new JTextArea(8, 5);

   /**
    * This canvas shows "No preview image" until the first edit session closes and
    * updateSrcAndImage gives it an image.
    */
   private ImageCanvas imgCanvas = new ImageCanvas();

   private JFileChooser fileChooser = new JFileChooser();

   private StyleEditorAboutBox aboutBox;
   /**
    * Minimum size reported by ImageCanvas, so the preview row keeps some room when the frame is
    * small.
    */
   private static final Dimension DEFAULT_SIZE = new Dimension(150, 200);
   private static final Font TITLE_FONT = new Font("Helvetica",Font.PLAIN,12);

   /**
    * Creates a new application frame.  
    */
   public StandaloneStyleEditorApplication()
   {
      super();
      // the About box shows the version the editors set
      DSIProductInfo.setVersionInfo(6, 0);
      setTitle("Style Editor Application");
      initUI();
   }
   
   /**
    * Create and lay out all of the UI components used.
    * <p>
    * Note that when we show the style editor dialog, we set
    * this application to "wait" cursor, and then restore it
    * after the editor dialog is shown. 
    */
   private void initUI()
   {
      // Menu items send their label text as the action command, which actionPerformed dispatches
      // on.
      JMenuBar menubar = createMenuBar();
      setJMenuBar(menubar);
      
      // Some basic data structures for the layout.
      GridBagConstraints c = new GridBagConstraints();
      Border raisedBorder = BorderFactory.createRaisedBevelBorder();
      Border loweredBorder = BorderFactory.createLoweredBevelBorder();
      Border compoundBorder = BorderFactory.createCompoundBorder(raisedBorder, loweredBorder);
      getContentPane().setBackground(UIConstants.MAIN_PANEL_BACKGROUND);
      getContentPane().setLayout(new GridBagLayout());
		
      // Top panel with MathML source
      JPanel srcPanel = new JPanel();
      srcPanel.setBackground(UIConstants.MAIN_PANEL_BACKGROUND);
      srcPanel.setLayout(new BorderLayout());
		Border srcBorder = BorderFactory.createTitledBorder(compoundBorder, "MathML source",
                                                          TitledBorder.LEFT, TitledBorder.ABOVE_TOP, TITLE_FONT,Color.blue);
      srcPanel.setBorder(srcBorder);

		// The initial equation is an empty math element, so no preview exists until the user edits
		// it once.
		String mml =
   		"<math>\n"+
		   "</math>";

      srcInput.setFont(new Font("Dialog", Font.PLAIN, 12));
      srcInput.setText(mml);      
      // Read-only; the text changes only through loadMathML or after the editor closes.
      srcInput.setEditable(false);
      JScrollPane srcPane = new JScrollPane(srcInput);
      srcPanel.add(srcPane, BorderLayout.CENTER);

      // Middle panel with MathML image
      JPanel imgPanel = new JPanel();
      imgPanel.setBackground(UIConstants.MAIN_PANEL_BACKGROUND);
      imgPanel.setLayout(new BorderLayout());      
		Border imgBorder = BorderFactory.createTitledBorder(compoundBorder, "Preview image", 
                                                          TitledBorder.LEFT, TitledBorder.ABOVE_TOP, TITLE_FONT,Color.blue);
      imgPanel.setBorder(imgBorder);
      imgCanvas.setBackground(Color.white);
      imgCanvas.setOpaque(true);
      imgPanel.add(imgCanvas, BorderLayout.CENTER);

      // Bottom panel with buttons
      JPanel buttonPanel = new JPanel();
      buttonPanel.setBackground(UIConstants.MAIN_PANEL_BACKGROUND);
      buttonPanel.setLayout(new GridBagLayout());
      // The same constraints object is reused for every add. Each field that must differ is
      // reassigned, and any field left alone carries over.
      c.insets = new Insets(2,10,2,10);
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.anchor = GridBagConstraints.CENTER;
      c.fill = GridBagConstraints.NONE;
      JButton editButton = new JButton("Edit Equation...");
      editButton.setBackground(UIConstants.MAIN_PANEL_BACKGROUND);
      editButton.addActionListener(this);
      buttonPanel.add(editButton, c);      

      // Now do the primary layout.
      c.insets = new Insets(5,5,10,5);
      // Source and preview rows both have weighty 1.0, so they split extra height equally. The
      // button row below has weighty 0 and keeps its preferred height.
      c.weightx = 1.0;
      c.weighty = 1.0;
      c.gridy = 0;
      c.anchor = GridBagConstraints.NORTH;
      c.fill = GridBagConstraints.BOTH;
      c.gridwidth = GridBagConstraints.REMAINDER;
      getContentPane().add(srcPanel, c);
		
      // fill is not reset here, so the preview panel still uses BOTH from the source panel above.
      c.insets = new Insets(0,5,10,5);
      c.weightx = 1.0;
      c.weighty = 1.0;
      c.gridy = 1;
      c.anchor = GridBagConstraints.NORTH;
      c.gridwidth = GridBagConstraints.REMAINDER;
      getContentPane().add(imgPanel, c);
            
      c.insets = new Insets(5,5,5,5);
      c.weightx = 1.0;
      c.weighty = 0.0;
      c.gridy = 2;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.gridwidth = GridBagConstraints.REMAINDER;
      getContentPane().add(buttonPanel, c);
      
      // Some listener set up.
      imgCanvas.addMouseListener(new MouseAdapter()
                                   {
                                      public void mouseClicked(MouseEvent e)
                                      {
                                         // if necessary, show the editor dialog, if the user
                                         // double-clicks on the equation image panel.
                                         if( e.getClickCount() == 2 )
                                         {
                                            // Double-click opens the editor only when a preview
                                            // image exists, that is, after at least one edit
                                            // session.
                                            if( imgCanvas.getImage() != null )
                                               showEditor();
                                         }
                                      }
                                   });
                                            
      addWindowListener(new WindowAdapter()
                        {
                           public void windowClosing(WindowEvent e)
                           {
                              System.exit(0);
                           }
                        });
   }

   /**
    * Create and lay out the application menu bar.
    */
   private JMenuBar createMenuBar()
   {
      JMenuBar menubar = new JMenuBar();
      menubar.setBackground(UIConstants.MAIN_PANEL_BACKGROUND);

      // initiate the application menu bar.
      JMenu fileMenu = new JMenu("File");
      fileMenu.setBackground(UIConstants.MAIN_PANEL_BACKGROUND);

      // create a Open menu item in the menu bar
      JMenuItem openMenu = new JMenuItem("Open MathML...");
      openMenu.setBackground(UIConstants.MAIN_PANEL_BACKGROUND);
      openMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
      openMenu.addActionListener(this);
      fileMenu.add(openMenu);

      // create a Save menu item in the menu bar
      JMenuItem saveMenu = new JMenuItem("Save MathML...");
      saveMenu.setBackground(UIConstants.MAIN_PANEL_BACKGROUND);
      saveMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
      saveMenu.addActionListener(this);
      fileMenu.add(saveMenu);

      // create a Quit menu item in the menu bar
      fileMenu.addSeparator();
      JMenuItem quitMenu = new JMenuItem("Quit");
      quitMenu.setBackground(UIConstants.MAIN_PANEL_BACKGROUND);
      quitMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_MASK));
      quitMenu.addActionListener(this);
      fileMenu.add(quitMenu);

      // create a Help menu item in the menu bar
      JMenu helpMenu = new JMenu("Help");
      helpMenu.setBackground(UIConstants.MAIN_PANEL_BACKGROUND);
      JMenuItem aboutMenu = new JMenuItem("About MathFlow SDK Style Editor");
      aboutMenu.setBackground(UIConstants.MAIN_PANEL_BACKGROUND);
      aboutMenu.addActionListener(this);
      helpMenu.add(aboutMenu);

      // Add the menu items to the menu bar
      menubar.add(fileMenu);
      menubar.add(helpMenu);
      
      return menubar;
   }


   //////////////////////////////////////////////////////////////////////////////////////////////
   // MathEditorDialog functionality

   /**
    * Create the style editor dialog.
    *
    * @return  A boolean indicating whether the method succeeds or fails
    */
   private boolean createEditor()
   {
      // Use the default configuration settings, with the help
      // location pointing to the style editor help pages.
      StyleConfigurationInfo config = new StyleConfigurationInfo();
      config.setHelp(1, "../docs/help/html/style/index.htm");

      try
      {
         // Creating the dialog is where the license is checked. A LicenseException means no
         // dialog, and editorDialog stays null.
         editorDialog = new StandaloneStyleEditorDialog(this, "telberen.lic", 0, config);
      }
      // Catch the possible exceptions if a problem occurs with getting
      // a license.
      catch(LicenseException e)
      {
         // Set the cursor back to normal and display a warning message in a JOptionPane
         setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

         // Code 1 gets the expired message and code 0 the invalid message. The cursor has already
         // been reset because the dialog will never show, so notifyEditorShown will not run.
         if( e.getCode() == 1 )
         {
            String msg = "Your MathFlow SDK license has expired.";
            JOptionPane.showMessageDialog(this, msg, "MathFlow SDK Warning", JOptionPane.WARNING_MESSAGE);
            return(false);
         }
         else if( e.getCode() == 0 )
         {
            String msg = "Your MathFlow SDK license is not valid.";
            JOptionPane.showMessageDialog(this, msg, "MathFlow SDK Warning", JOptionPane.WARNING_MESSAGE);
            return(false);
         }
      }
      return(true);
   }

   /**
    * Show the style editor dialog so that the user can edit
    * the expression.
    */
   private void showEditor()
   {
      // The wait cursor stays on until notifyEditorShown runs from the dialog's componentShown
      // listener, or until createEditor fails.
      setCursor(new Cursor(Cursor.WAIT_CURSOR));
      boolean editorCreated = true;

      // If user has not yet displayed the style editor window 
      // (or the editor failed to be created), then create
      // the editor dialog.
      if( editorDialog == null )
         editorCreated = createEditor();

      if( editorCreated )
      {
         // Pass the MathML source from the source JTextArea to
         // the dialog.  The dialog will change this source as
         // the user edits the equation.
         editorDialog.setMathML(srcInput.getText());
      
         // Now show the dialog.  Note that we disable this frame's
         // cursor setting of "wait" when the dialog component is
         // shown (and not here, since we cannot really tell when the
         // editor "opens").
         Point loc = getLocationOnScreen();
         // Places the dialog 30 pixels right and down from the frame's top-left corner.
         // getLocationOnScreen needs the frame to be showing, which holds because this is only
         // reached from UI events.
         editorDialog.setLocation(loc.x+30,loc.y+30);
         editorDialog.setVisible(true);
      }
   }

   /**
    * This method is called by StandaloneStyleEditorDialog after the equation editing dialog is closed.
    * Here we will get the current equation's MathML source and an image
    * of the edited equation.
    */
   public void updateSrcAndImage()
   {
      // This can be reached before any dialog exists; in that case nothing changes.
      if( editorDialog != null )
      {
         // Get the current MathML source.
         String src = editorDialog.getMathML();

         // and put it into the TextArea
         srcInput.setText(src);

         // Get the image of the equation from the editor.
         Image eqImage = editorDialog.getEquationImage(18, "yellow");

         // Get the sizing of the equation image.
         int width = editorDialog.getPreferredWidthAt(18);
         // Image, width and ascent are all requested at size 18, so the metrics match the image
         // that paintComponent positions.
         int ascent = editorDialog.getPreferredAscentAt(18);

         // And display the image in the application's lower panel.
         imgCanvas.setImage(eqImage, width, ascent);
         imgCanvas.repaint();
      }
   }

   /**
    *  Set this frame to the "default" (normal rather than wait) cursor. 
    */
   public void notifyEditorShown()
   {
      // Called every time the dialog becomes visible, not only the first time.
      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
   }


   //////////////////////////////////////////////////////////////////////////////////////////////
   // Application functionality for managing equations

   /**
    *  Handle the menu bar and button events.
    */
   public void actionPerformed(ActionEvent e)
   {
      // Dispatch depends on the button and menu labels: renaming one without changing the matching
      // string here breaks that action.
      String cmd = e.getActionCommand();

      if( cmd.equals( "Edit Equation..." ) )
         showEditor();
      else if( cmd.equals( "Open MathML..." ) )
         loadMathML();
      else if( cmd.equals( "Save MathML..." ) )
         saveMathML();
      else if( cmd.equals( "Quit" ) )
         System.exit(0);
      else if( cmd.startsWith( "About" ) )
         showAboutBox();      
   }

   /**
    * Load an MathML expression from the file specified by the user
    * the file-open dialog.
    */
   private void loadMathML()
   {
      // The same chooser is used for open and save, so it remembers the last directory between the
      // two.
      int returnVal = fileChooser.showOpenDialog(this);
      
      // If the user clicked OK, then read in the MathML expression.
      if( returnVal == JFileChooser.APPROVE_OPTION ) 
      {
         File file = fileChooser.getSelectedFile();
         String src = "";

         // Read in the file's contents
         BufferedReader in = null;
         try
         {
            in = new BufferedReader(new FileReader(file));
            String s;
            
            // Each line gets "\n" appended, so line endings are normalized and the text always
            // ends with a newline. An empty file gives "".
            while( (s = in.readLine()) != null )
               src += s + "\n";
            in.close();
         }
         catch( Exception e )
         {
            // On any read error the source field keeps its previous text and the user sees no
            // dialog.
            if( in != null )
            {
               try { in.close(); } catch( IOException ce ) { }
            }
            System.out.println("Can't open the file: " + file);
            return;
         }
         
         // Finally set the MathML expression into the source field.
         srcInput.setText(src);
      }
   }

   /**
    * Save the current equation to a file specified by the
    * user in the file-save dialog.
    */
   private void saveMathML()
   {
      int returnVal = fileChooser.showSaveDialog(this);
      
      // If the user selected a file to write, create a FileOutputStream
      if( returnVal == JFileChooser.APPROVE_OPTION )
      {
         File file = fileChooser.getSelectedFile();
           
         // Write out the file
         try
         {
            // FileOutputStream replaces an existing file's contents without asking.
            PrintWriter out = new PrintWriter(new FileOutputStream(file));

            out.println(srcInput.getText());
            out.flush();
            boolean failed = out.checkError();
            out.close();
            if( failed )
               throw new IOException("Write error");
         }
         catch( Exception e )
         {
            // A failed save is printed to standard output and reported to the user.
            System.out.println("Can't save the file: " + file);
            JOptionPane.showMessageDialog(this, "Can't save the file: " + file, "Save MathML", JOptionPane.ERROR_MESSAGE);
         }
      }
   }
   
   /**
    * This method shows a simple about box dialog.
    */
   private void showAboutBox()
   {
      // The about box is built once and reused, so later opens only recenter it.
      if( aboutBox == null )
	      aboutBox = new StyleEditorAboutBox(this);
      Rectangle r1 = getBounds();
      Rectangle r2 = aboutBox.getBounds();
      // Centers the box on the frame. Example: frame (200,100) sized 700x500 and box 300x200 give
      // (400,250).
      aboutBox.setLocation(r1.x+(r1.width-r2.width)/2, r1.y+(r1.height-r2.height)/2);      
      aboutBox.setVisible(true);
   }

   /**
    * The application uses this subclass of JComponent to
    * show the lower-half of the main frame.
    */
	private class ImageCanvas extends JComponent
	{
		private static final long serialVersionUID = 1L;
		private Image image;
      private int width, ascent;

      /**
       * Either draw the equation image, or draw a message
       * that says "No preview image".
       */
		protected void paintComponent(Graphics g)
		{
			// The canvas is set opaque in initUI, so the whole area is cleared to white before
			// drawing.
			if( isOpaque() )
			{
				g.setColor(getBackground());
				g.fillRect(0, 0, getWidth(), getHeight());
			}			
			
			// Centers the image horizontally. Example: canvas 400 wide and image width 100 give ww
			// = 150. An image wider than the canvas gets a negative ww and is clipped on the left.
			int ww = (getWidth() - width)/2;
			int hh = getHeight()/2;

         if( image != null )
         {
            // Puts the equation baseline at the vertical center. Example: height 300 and ascent 20
            // draw the image top at y = 130, with the baseline at 150.
            g.drawImage(image, ww, hh-ascent, this);
         }
         else
         {
            g.setFont(new Font("Dialog", Font.PLAIN, 24));
            g.setColor(Color.red);
            g.drawString("No preview image",20,hh);
         }
         super.paintComponent(g);
		}

      /**
       * Set the image to display, along with the image's sizing information
       */
      public void setImage(Image img, int imgWidth, int imgAscent)
      {
         image = img;
         width = imgWidth;
         ascent = imgAscent;
      }
      
      public Image getImage()
      {
         return image;
      }
      
      public Dimension getMinimumSize()
      {
         return(DEFAULT_SIZE);
      }
	}
	
   /**
    * This is where the program begins.
    */
   public static void main(String[] argv)
   {
      /* Now we create the frame and show it. */
      StandaloneStyleEditorApplication app = new StandaloneStyleEditorApplication();
      app.setSize(700,500);
      app.setLocation(200,100);
      app.setVisible(true);
   }
}
