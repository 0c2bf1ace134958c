/*
 * Runs a Swing frame holding a read-only MathML source area and a preview canvas, and edits that
 * source through a structure editor dialog created on first use. The Edit button, or a
 * double-click on an existing preview, loads the current source into the dialog and shows it; a
 * close with exit code 1 calls updateSrcAndImage, which copies formatted MathML and a rendered
 * image back. The File menu reads and writes the source area, and the wait cursor set before
 * showing the editor is cleared by notifyEditorShown or by a license failure.
 */
package com.telberen.mathflow.standalone.editor;

import com.telberen.mathflow.sdk.editor.StructureEditorAboutBox;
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

import welmefen.app.StructureConfigurationInfo;
import welmefen.constants.UIConstants;
import welmefen.util.DSIProductInfo;

public class StandaloneStructureEditorApplication extends JFrame implements ActionListener
{
    private static final long serialVersionUID = 1L;

    /**
     * Null until createEditor succeeds; afterwards the same dialog is reused for every edit, and
     * updateSrcAndImage does nothing while it is null.
     */
    StandaloneStructureEditorDialog editorDialog;
    /**
     * Holds the MathML that the editor loads and that Save writes; it starts with an empty math
     * element.
     */
    private JTextArea srcInput = new JTextArea(8, 5);
    private ImageCanvas imgCanvas = new ImageCanvas();

    private JFileChooser fileChooser = new JFileChooser();
    private StructureEditorAboutBox aboutBox;


    // UI stuff

    private static final Dimension DEFAULT_SIZE = new Dimension( 150, 200);
    private static final Font TITLE_FONT = new Font( "Helvetica", Font.PLAIN, 12 );

    /**
     * Uses the platform look and feel except on Linux, where Swing's default stays; a failure is
     * only printed and does not stop startup.
     */
    static
    {
        try
        {
            if( !System.getProperty("os.name").toLowerCase().startsWith("linux") )
            {
            	UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
        }
        catch( Exception e )
        {
            System.out.println( "Could not set System L&F: " + e );
        }
    }

    public StandaloneStructureEditorApplication()
    {
        // the About box shows the version the editors set
        DSIProductInfo.setVersionInfo( 6, 0 );
        setTitle( "Structure Editor Application" );

        initUI();
    }

    private void initUI()
    {
        JMenuBar menubar = createMenuBar();
        setJMenuBar( menubar );

        getContentPane().setBackground( UIConstants.MAIN_PANEL_BACKGROUND );
        getContentPane().setLayout( new GridBagLayout() );

        GridBagConstraints c = new GridBagConstraints();

        Border raisedBorder = BorderFactory.createRaisedBevelBorder();
        Border loweredBorder = BorderFactory.createLoweredBevelBorder();
        Border compoundBorder = BorderFactory.createCompoundBorder( raisedBorder, loweredBorder );

        // Init source panel.
        JPanel srcPanel = new JPanel();
        srcPanel.setBackground( UIConstants.MAIN_PANEL_BACKGROUND );
        srcPanel.setLayout( new BorderLayout() );
        Border srcBorder = BorderFactory.createTitledBorder( compoundBorder, "MathML source", TitledBorder.LEFT, TitledBorder.ABOVE_TOP, TITLE_FONT, Color.blue );
        srcPanel.setBorder( srcBorder );

        String mml = "<math>\n</math>";
        srcInput.setFont( new Font( "Dialog", Font.PLAIN, 12 ) );
        srcInput.setText( mml );
        srcInput.setEditable( false );
        JScrollPane srcPane = new JScrollPane( srcInput );
        srcPanel.add( srcPane, BorderLayout.CENTER );

        // Init image panel.
        JPanel imgPanel = new JPanel();
        imgPanel.setBackground( UIConstants.MAIN_PANEL_BACKGROUND );
        imgPanel.setLayout( new BorderLayout() );
        Border imgBorder = BorderFactory.createTitledBorder( compoundBorder, "Preview image", TitledBorder.LEFT, TitledBorder.ABOVE_TOP, TITLE_FONT, Color.blue );
        imgPanel.setBorder( imgBorder );

        imgCanvas.setBackground( Color.white );
        imgCanvas.setOpaque( true );
        imgPanel.add( imgCanvas, BorderLayout.CENTER );

        // Init button panel.
        JPanel buttonPanel = new JPanel();
        buttonPanel.setBackground( UIConstants.MAIN_PANEL_BACKGROUND );
        buttonPanel.setLayout( new GridBagLayout() );

        // These constraints apply only to the Edit button inside the button panel; GridBagLayout
        // copies constraints when a component is added, so c can be reset afterward for the
        // content pane.
        c.insets = new Insets(2, 10, 2, 10);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.NONE;

        JButton editButton = new JButton( "Edit Equation..." );
        editButton.setBackground( UIConstants.MAIN_PANEL_BACKGROUND );
        editButton.addActionListener( this );
        buttonPanel.add( editButton, c );

        c.insets = new Insets(5,5,10,5);
        c.weightx = 1.0;
        c.weighty = 1.0;
        // Rows 0 and 1 both get weighty 1.0, so spare height is shared evenly between source and
        // preview, while the button row at weighty 0 keeps its natural height.
        c.gridy = 0;
        c.anchor = GridBagConstraints.NORTH;
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;

        getContentPane().add( srcPanel, c );

        // fill is not reset here, so the preview panel keeps BOTH from the source panel and
        // stretches in both directions.
        c.insets = new Insets(0,5,10,5);
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.gridy = 1;
        c.anchor = GridBagConstraints.NORTH;
        c.gridwidth = GridBagConstraints.REMAINDER;

        getContentPane().add( imgPanel, c );

        c.insets = new Insets(5,5,5,5);
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.gridy = 2;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;

        getContentPane().add( buttonPanel, c );

        imgCanvas.addMouseListener( new MouseAdapter()
        {
            public void mouseClicked( MouseEvent evt )
            {
                // Requiring an image means a double-click opens the editor only after an edit has
                // been accepted at least once; before that the Edit button is the only way in.
                if( evt.getClickCount() == 2 && imgCanvas.getImage() != null )
                {
                    showEditor();
                }
            }
        } );

        addWindowListener( new WindowAdapter()
        {
            public void windowClosing( WindowEvent e )
            {
                System.exit( 0 );
            }
        } );
    }

    private JMenuBar createMenuBar()
    {
        JMenuBar menubar = new JMenuBar();
        menubar.setBackground( UIConstants.MAIN_PANEL_BACKGROUND );

        JMenu fileMenu = new JMenu( "File" );
        fileMenu.setBackground( UIConstants.MAIN_PANEL_BACKGROUND );
        JMenuItem openMenu = new JMenuItem( "Open MathML..." );
        openMenu.setBackground( UIConstants.MAIN_PANEL_BACKGROUND );
        openMenu.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_O, InputEvent.CTRL_MASK ) );
        // No action command is set, so each item sends its own label; actionPerformed matches
        // those exact strings, so renaming an item means changing the match too.
        openMenu.addActionListener( this );
        fileMenu.add( openMenu );
        JMenuItem saveMenu = new JMenuItem( "Save MathML..." );
        saveMenu.setBackground( UIConstants.MAIN_PANEL_BACKGROUND );
        saveMenu.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_S, InputEvent.CTRL_MASK ) );
        saveMenu.addActionListener( this );
        fileMenu.add( saveMenu );
        fileMenu.addSeparator();
        JMenuItem quitMenu = new JMenuItem( "Quit" );
        quitMenu.setBackground( UIConstants.MAIN_PANEL_BACKGROUND );
        quitMenu.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_Q, InputEvent.CTRL_MASK ) );
        quitMenu.addActionListener( this );
        fileMenu.add( quitMenu );

        JMenu helpMenu = new JMenu( "Help" );
        helpMenu.setBackground( UIConstants.MAIN_PANEL_BACKGROUND );
        JMenuItem aboutMenu = new JMenuItem( "About MathFlow SDK Structure Editor" );
        aboutMenu.setBackground( UIConstants.MAIN_PANEL_BACKGROUND );
        aboutMenu.addActionListener( this );
        helpMenu.add( aboutMenu );

        menubar.add( fileMenu );
        menubar.add( helpMenu );

        return menubar;
    }

    private boolean createEditor()
    {
        /*
        Create configuration info. 

        The help location here is set as an example.
        */

        StructureConfigurationInfo config = new StructureConfigurationInfo();

        // Help location set to the structure editor help under ../docs.
        config.setHelp(1, "../docs/help/html/structure/index.htm");

        // The key string and modality 0 go straight to the dialog constructor, which may throw
        // LicenseException.
        try
        {
            editorDialog = new StandaloneStructureEditorDialog(this, "telberen.lic", 
                    0, 
                    config);
        }
        catch( LicenseException e )
        {
            // The wait cursor from showEditor must be reset here because the dialog never appears,
            // so notifyEditorShown will not run.
            setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );

            // The license is not valid.
            if( e.getCode() == 1 )
            {
                String msg = "Your MathFlow SDK license has expired.";
                
                JOptionPane.showMessageDialog(
                    this, msg,
                    "MathFlow SDK Warning", JOptionPane.WARNING_MESSAGE);
                
                // Returning false tells showEditor not to touch editorDialog, which is still null.
                return false;
            }
            else if( e.getCode() == 0 )
            {
                String msg = "Your MathFlow SDK license is not valid.";
                
                JOptionPane.showMessageDialog(
                    this, msg,
                    "MathFlow SDK Warning", JOptionPane.WARNING_MESSAGE);
                
                return false;
            }
        }

        return true;
    }

    private void showEditor()
    {
        // Show wait cursor.
        setCursor( new Cursor( Cursor.WAIT_CURSOR ) );

        // Starts true so an existing dialog is reused without another license check.
        boolean editorCreated = true;

        // Create the editor on first use.

        if( editorDialog == null )
        {
            editorCreated = createEditor();
        }

        if( editorCreated )
        {
            // Load MathML into this editor
            // before showing the editor dialog.
            editorDialog.setMathML( srcInput.getText() );

            // Places the dialog 30 pixels right and down from the frame's screen position;
            // getLocationOnScreen needs the frame to be showing, which holds because this is
            // reached from its own controls.
            Point loc = getLocationOnScreen();

            editorDialog.setLocation( loc.x + 30, loc.y + 30 );
            // Size is reset to 700x500 on every open, discarding any resize made last time.
            editorDialog.setSize( 700, 500 );
            editorDialog.setVisible( true );
        }
    }

    /**
     * Called by the editor dialog when it closes with exit code 1.
     */
    public void updateSrcAndImage()
    {
        if( editorDialog != null )
        {
            // Set MathML source to the source area.
            String src = editorDialog.getMathML();

            srcInput.setText( src );

            // Set image to the image area.
            Image eqImage = editorDialog.getEquationImage(
                    18,
                    "yellow");

            // All three calls use the same 18 so that the width and ascent describe the image just
            // returned; the canvas needs them to centre and align it.
            int nWidth = editorDialog.getPreferredWidthAt( 18 );
            int nAscent = editorDialog.getPreferredAscentAt( 18 );

            imgCanvas.setImage(eqImage, nWidth, nAscent);

            // Repaint image area.
            imgCanvas.repaint();
        }
    }

    /**
     * Called from each dialog's componentShown listener, so it runs every time the editor becomes
     * visible, not just the first.
     */
    public void notifyEditorShown()
    {
        /*
        Set cursor back to default after
        the editor dialog is shown.
        */

        setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
    }

    /**
     * Dispatches on the menu and button labels; a command matching none of the branches is
     * ignored. The About item is matched by prefix, so its wording after About can change freely.
     */
    public void actionPerformed( ActionEvent evt )
    {
        String cmd;
        cmd = evt.getActionCommand();

        if( cmd.equals( "Edit Equation..." ) )
        {
            showEditor();
        }
        else if( cmd.equals( "Open MathML..." ) )
        {
            loadMathML();
        }
        else if( cmd.equals( "Save MathML..." ) )
        {
            saveMathML();
        }
        else if( cmd.equals( "Quit" ) )
        {
            System.exit( 0 );
        }
        else if( cmd.startsWith( "About" ) )
        {
            showAboutBox();
        }
    }

    /**
     * Replaces the source area with the chosen file's text; the preview is not redrawn until the
     * next accepted edit.
     */
    private void loadMathML()
    {
        int returnVal = fileChooser.showOpenDialog( this );

        if( returnVal == JFileChooser.APPROVE_OPTION )
        {
            File file = fileChooser.getSelectedFile();
            String src = "";

            try
            {
                BufferedReader in = new BufferedReader( new FileReader( file ) );
                String s;

                try
                {
                    // readLine drops each line terminator and a newline is added back, so CRLF
                    // files come in with plain newlines and the text always ends in a newline
                    // unless the file is empty.
                    while( ( s = in.readLine() ) != null ) 
                    {
                        src += s + "\n";
                    }
                }
                finally
                {
                    in.close();
                }
            }
            catch( Exception e )
            {
                // On any failure the message goes only to standard output and the source area
                // keeps its old text, since return skips the setText.
                System.out.println( "Can't open the file: " + file );
                return;
            }

            srcInput.setText( src );
        }
    }

    private void saveMathML()
    {
        int returnVal = fileChooser.showSaveDialog( this );

        if( returnVal == JFileChooser.APPROVE_OPTION )
        {
            File file = fileChooser.getSelectedFile();

            try
            {
                // FileOutputStream replaces an existing file's contents; println appends the
                // platform line separator after the text.
                PrintWriter out = new PrintWriter( new FileOutputStream( file ) );
                out.println( srcInput.getText() );
                out.flush();
                out.close();
                // PrintWriter swallows IOExceptions, so checkError after close is the only way to
                // see a failed write; throwing routes that case into the same error dialog as an
                // open failure.
                if( out.checkError() )
                {
                    throw new IOException( "Write error" );
                }
            }
            catch( Exception e )
            {
                System.out.println( "Can't save the file: " + file );
                JOptionPane.showMessageDialog(
                    this, "Can't save the file: " + file,
                    "Save MathML", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private void showAboutBox()
    {
        // Built once and reused, but recentred on every call so it follows the frame.
        if( aboutBox == null )
        {
            aboutBox = new StructureEditorAboutBox( this );
        }

        // For a 700x500 frame at (200,100) and a 300x200 box the box lands at (400,250); a box
        // larger than the frame gets negative offsets and overhangs it.
        Rectangle   r1 = getBounds();
        Rectangle   r2 = aboutBox.getBounds();
        
        aboutBox.setLocation(
            r1.x + ( r1.width - r2.width ) / 2,
            r1.y + ( r1.height - r2.height ) / 2 );
        
        aboutBox.setVisible( true );
    }

    /**
     * Draws the preview so its baseline sits on the canvas's vertical middle and its width is
     * centred, using the width and ascent handed in with the image rather than the image's own
     * size.
     */
    private class ImageCanvas extends JComponent
    {
        private static final long serialVersionUID = 1L;
        private Image image;
        private int width;
        private int ascent;

        protected void paintComponent( Graphics g )
        {
            // Fills the background only when opaque, which initUI sets so the white background
            // shows.
            if( isOpaque() )
            {
                g.setColor( getBackground() );
                g.fillRect( 0, 0, getWidth(), getHeight() );
            }

            // Example: a 600x200 canvas with width 120 and ascent 30 draws the image at (240, 70),
            // so its baseline falls at y 100.
            int imageX = ( getWidth() - width ) / 2;
            int baseY = getHeight() / 2;

            if( image != null )
            {
                g.drawImage( image,
                    imageX,
                    baseY - ascent,
                    this );
            }
            else
            {
                // With no image yet, a red placeholder is drawn with its baseline on the same
                // middle line, 20 pixels from the left.
                g.setFont( new Font( "Dialog", Font.PLAIN, 24 ) );
                g.setColor( Color.red );
                g.drawString( "No preview image", 20, baseY );
            }

            super.paintComponent( g );
        }

        public void setImage( Image newImage, int newWidth, int newAscent )
        {
            image = newImage;
            width = newWidth;
            ascent = newAscent;
        }

        public Image getImage()
        {
            return image;
        }

        /**
         * Keeps the preview at least 150 wide and 200 high when the GridBagLayout has too little
         * room for preferred sizes.
         */
        public Dimension getMinimumSize()
        {
            return DEFAULT_SIZE;
        }
    }

    /**
     * Sizes and places the frame before showing it; the editor dialog is not created until the
     * first edit.
     */
    public static void main(String[] argv)
    {        
        StandaloneStructureEditorApplication app =
                new StandaloneStructureEditorApplication();
        
        app.setSize(700, 500);
        app.setLocation(200, 100);
        app.setVisible(true);
    }

}
